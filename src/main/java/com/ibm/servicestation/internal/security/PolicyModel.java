package com.ibm.servicestation.internal.security;

import com.ibm.servicestation.model.ScopePermission;
import com.ibm.servicestation.security.Action;
import com.ibm.servicestation.security.AuthorityLevel;
import com.ibm.servicestation.security.ISecurityConstants;
import com.ibm.servicestation.security.UserGroup;
import com.ibm.servicestation.security.UserPermission;

import java.security.AllPermission;
import java.security.Permission;
import java.security.PermissionCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * The grants of a {@link UserGroup}, made from its authority levels and its scope sets.
 * <p>
 * A {@link UserPermission} implies only a permission of its own class, so each resource is granted
 * in the class its checks use: the discovery resources and the transmission schedule as
 * {@link ScopePermission}, everything else as {@link UserPermission}.
 * <ul>
 * <li>ADMINISTRATOR: everything.</li>
 * <li>DISCOVERY: what a VISITOR has; reading the discovery resources; running the discovery
 * schedule; every action on the scopes and credentials of the group's scope sets; the network
 * tests towards targets; the authentication status and the unknown devices.</li>
 * <li>VISITOR: reading the inventory summary, the license, the discovery history and the scopes of
 * the group's scope sets.</li>
 * </ul>
 */
public class PolicyModel implements ISecurityConstants {

	// Constant for the copyright notice
	static final String COPYRIGHT =
			"Example Confidential" +
					"\nTechnical Support Appliance Version 2 Release 11 Modification 0" +
					"\n(C) Copyright Example Corp. 2011, 2022";

	private static final String NONE = UserPermission.NONE;

	/**
	 * Get the permissions granted to a group.
	 *
	 * @param group the group.
	 * @return the read-only permissions of the group, or null if there is no group.
	 */
	public static PermissionCollection permissionsFor(UserGroup group) {
		if (group == null)
			return null;

		Grants grants = new Grants();
		for (AuthorityLevel level : group.getAuthorityLevels()) {
			switch (level) {
			case ADMINISTRATOR:
				// Every check, including those on no scope set (an access entry without a scope
				// restriction), which no UserPermission or ScopePermission name can imply.
				grants.add(new AllPermission());
				break;
			case DISCOVERY:
				addVisitor(grants, group);
				grants.add(new ScopePermission(DISCOVERY + "/" + RECURSE, NONE, NONE, Action.READ));
				grants.add(new ScopePermission(DISCOVERY_SCHEDULE, NONE, NONE, Action.EXECUTE));
				for (String scopeSetPid : group.getScopeSetPids()) {
					grants.add(new ScopePermission(DISCOVERY_SCOPES, scopeSetPid, ALL, Action.CREATE,
							Action.READ, Action.UPDATE, Action.DELETE, Action.EXECUTE));
					grants.add(new ScopePermission(DISCOVERY_CREDENTIALS, scopeSetPid, ALL, Action.CREATE,
							Action.READ, Action.UPDATE, Action.DELETE));
				}
				grants.add(new UserPermission(NETTOOLS_PING, Action.EXECUTE));
				grants.add(new UserPermission(NETTOOLS_TRACEROUTE, Action.EXECUTE));
				grants.add(new UserPermission(NETTOOLS_TESTSSH, Action.EXECUTE));
				grants.add(new UserPermission(AUTHENTICATION_STATUS, Action.READ));
				grants.add(new UserPermission(UNKNOWN_DEVICES, Action.READ));
				break;
			case VISITOR:
				addVisitor(grants, group);
				break;
			}
		}
		grants.setReadOnly();
		return grants;
	}

	private static void addVisitor(Grants grants, UserGroup group) {
		grants.add(new UserPermission(INVENTORY_SUMMARY, Action.READ));
		grants.add(new UserPermission(INVENTORY_SUMMARY_DETAILS, Action.READ));
		grants.add(new UserPermission(LICENSE_VIEW, Action.READ));
		grants.add(new ScopePermission(DISCOVERY_HISTORY, NONE, NONE, Action.READ));
		for (String scopeSetPid : group.getScopeSetPids())
			grants.add(new ScopePermission(DISCOVERY_SCOPES, scopeSetPid, ALL, Action.READ));
	}

	/**
	 * Grants kept in a list and checked one by one with their own implies.
	 */
	private static final class Grants extends PermissionCollection {

		private static final long serialVersionUID = 1L;

		private final List<Permission> permissions = new ArrayList<Permission>();

		@Override
		public void add(Permission permission) {
			if (isReadOnly())
				throw new SecurityException("Read-only permission collection");
			permissions.add(permission);
		}

		@Override
		public boolean implies(Permission permission) {
			for (Permission p : permissions)
				if (p.implies(permission)) return true;
			return false;
		}

		@Override
		public Enumeration<Permission> elements() {
			return Collections.enumeration(permissions);
		}
	}
}
