/*
 * Tests the permission collection PolicyModel builds for a user group from its authority levels
 * and scope set pids. Each constant pairs a service path with an action in one permission class. A
 * grant with the right path in the other class would not imply the check.
 */
package com.ibm.servicestation.internal.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.security.Permission;
import java.security.PermissionCollection;

import org.junit.Test;

import com.ibm.servicestation.model.ScopePermission;
import com.ibm.servicestation.security.Action;
import com.ibm.servicestation.security.AuthorityLevel;
import com.ibm.servicestation.security.UserGroup;
import com.ibm.servicestation.security.UserPermission;

/**
 * Each authority level is granted the checks the services make for it, in the permission class
 * they check with, and refused the others; discovery and visitor grants on scopes stop at the
 * group's scope sets.
 */
public class PolicyModelTest {

	/**
	 * This is the only constant built without an action.
	 */
	private static final Permission SHUTDOWN = new UserPermission("/admin/shutdown/restart");
	private static final Permission SCHEDULED_RESTART = new UserPermission("/schedrestart", Action.EXECUTE);
	private static final Permission INVENTORY_CLEANUP = new UserPermission("/admin/inventorycleanup", Action.EXECUTE);
	/**
	 * Transmission is checked as a ScopePermission although its path lies outside discovery.
	 */
	private static final Permission TRANSMISSION = new ScopePermission("/transmission/schedule", Action.EXECUTE);
	private static final Permission DISCOVERY_SCHEDULE = new ScopePermission("/admin/discovery/schedule", Action.EXECUTE);
	private static final Permission NEW_SCOPE_SET = new ScopePermission("/admin/discovery/scopes", Action.CREATE);
	/**
	 * READ and DELETE share a path, so one path separates visitor and discovery readers from the
	 * administrator.
	 */
	private static final Permission HISTORY_READ = new ScopePermission("/admin/discovery/history", Action.READ);
	private static final Permission HISTORY_DELETE = new ScopePermission("/admin/discovery/history", Action.DELETE);

	/**
	 * A null level leaves the group with no authority level. Each scopeSets string is added as a
	 * scope set pid.
	 */
	private static PermissionCollection grants(AuthorityLevel level, String... scopeSets) {
		UserGroup group = new UserGroup("g", "");
		if (level != null)
			group.getAuthorityLevels().add(level);
		for (String s : scopeSets)
			group.getScopeSetPids().add(s);
		return PolicyModel.permissionsFor(group);
	}

	/**
	 * The four-argument form names a scope set and the scope "scope1" inside it.
	 */
	private static Permission deleteScope(String scopeSet) {
		return new ScopePermission("/admin/discovery/scopes", scopeSet, "scope1", Action.DELETE);
	}

	@Test
	public void eachLevelPassesItsChecksAndIsRefusedTheOthers() {
		// The administrator group has no scope set pids, yet it may delete in any scope set.
		PermissionCollection admin = grants(AuthorityLevel.ADMINISTRATOR);
		for (Permission p : new Permission[] { SHUTDOWN, SCHEDULED_RESTART, INVENTORY_CLEANUP, TRANSMISSION,
				DISCOVERY_SCHEDULE, NEW_SCOPE_SET, HISTORY_DELETE, deleteScope("any") })
			assertTrue(p.toString(), admin.implies(p));

		// Discovery may schedule and read history, but may not delete history or create scope
		// sets.
		PermissionCollection discovery = grants(AuthorityLevel.DISCOVERY);
		assertTrue(discovery.implies(DISCOVERY_SCHEDULE));
		assertTrue(discovery.implies(HISTORY_READ));
		for (Permission p : new Permission[] { SHUTDOWN, SCHEDULED_RESTART, INVENTORY_CLEANUP, TRANSMISSION,
				NEW_SCOPE_SET, HISTORY_DELETE })
			assertFalse(p.toString(), discovery.implies(p));

		PermissionCollection visitor = grants(AuthorityLevel.VISITOR);
		assertTrue(visitor.implies(HISTORY_READ));
		assertTrue(visitor.implies(new UserPermission("/inventorysummary", Action.READ)));
		// The same path with UPDATE is refused, so visitor grants are read-only.
		assertFalse(visitor.implies(new UserPermission("/inventorysummary", Action.UPDATE)));
		for (Permission p : new Permission[] { SHUTDOWN, SCHEDULED_RESTART, INVENTORY_CLEANUP, TRANSMISSION,
				DISCOVERY_SCHEDULE, NEW_SCOPE_SET, HISTORY_DELETE })
			assertFalse(p.toString(), visitor.implies(p));

		// A group with no level cannot even read history. A null group yields null rather than an
		// empty collection, so callers must test for null before calling implies.
		assertFalse(grants(null).implies(HISTORY_READ));
		assertNull(PolicyModel.permissionsFor(null));
	}

	@Test
	public void scopeGrantsStopAtTheGroupsScopeSets() {
		// Delete, update and credential creation hold inside set1 only; the same checks in set2
		// are refused.
		PermissionCollection discovery = grants(AuthorityLevel.DISCOVERY, "set1");
		assertTrue(discovery.implies(deleteScope("set1")));
		assertTrue(discovery.implies(new ScopePermission("/admin/discovery/scopes", "set1", Action.UPDATE)));
		assertTrue(discovery.implies(new ScopePermission("/admin/discovery/credentials", "set1", Action.CREATE)));
		assertFalse(discovery.implies(deleteScope("set2")));
		assertFalse(discovery.implies(new ScopePermission("/admin/discovery/credentials", "set2", Action.CREATE)));

		// A visitor may read a scope in its own set, but may neither delete it nor read in another
		// set.
		PermissionCollection visitor = grants(AuthorityLevel.VISITOR, "set1");
		assertTrue(visitor.implies(new ScopePermission("/admin/discovery/scopes", "set1", "scope1", Action.READ)));
		assertFalse(visitor.implies(deleteScope("set1")));
		assertFalse(visitor.implies(new ScopePermission("/admin/discovery/scopes", "set2", "scope1", Action.READ)));
	}
}
