/*
 * Drives the model service and its admin service from other bundles' point of view, through the
 * Services helper. The two linking tests switch the linked provider pid away and back, and each
 * restores the default in finally so later tests find the model service registered. The scope test
 * registers a listener, makes changes as admin and compares the types of the events that arrive
 * with an expected sequence. The security test makes a group and user allowed one scope set, then
 * a hand-written authorization with two scope permissions, and checks which calls throw
 * AccessControlException.
 */
package com.ibm.servicestation.tests;

import static com.ibm.servicestation.tests.Services.messages;
import static com.ibm.servicestation.tests.Services.asAdmin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.AccessControlException;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

import com.ibm.servicestation.health.Health;
import com.ibm.servicestation.health.IHealthProvider;
import com.ibm.servicestation.model.AccessEntry;
import com.ibm.servicestation.model.DiscoveryRun;
import com.ibm.servicestation.model.IModelApi;
import com.ibm.servicestation.model.IModelApiAdmin;
import com.ibm.servicestation.model.IModelApiConstants;
import com.ibm.servicestation.model.IModelApiListener;
import com.ibm.servicestation.model.IpAddressScope;
import com.ibm.servicestation.model.IpNetworkScope;
import com.ibm.servicestation.model.IpRangeScope;
import com.ibm.servicestation.model.ModelApiEvent;
import com.ibm.servicestation.model.ScopeElement;
import com.ibm.servicestation.model.ScopePermission;
import com.ibm.servicestation.model.ScopeSet;
import com.ibm.servicestation.security.Action;
import com.ibm.servicestation.security.AuthorityLevel;
import com.ibm.servicestation.security.IAuthorization;
import com.ibm.servicestation.security.ISecurityConstants;
import com.ibm.servicestation.security.IUserAdmin;
import com.ibm.servicestation.security.UserAccount;
import com.ibm.servicestation.security.UserContext;
import com.ibm.servicestation.security.UserGroup;
import com.ibm.servicestation.tests.Services.Work;

/**
 * The discovery-manager model as other bundles use it, on the discovery-manager stand-in: linking
 * and unlinking the manager, at the console too, keeping scope sets, elements and access entries
 * with a user's authorization, the monitor behind the health, a user refused outside the scope
 * sets of his group, and the permissions a move of scopes needs.
 */
@RunWith(OsgiRunner.class)
public class ModelApiTest implements IModelApiConstants {

	/**
	 * The default provider pid; both linking tests restore it in finally.
	 */
	private static final String DEFAULT_PID = "com.ibm.servicestation.taddm.api";

	private static IHealthProvider health() throws Exception {
		// The health provider named by that implementation class; its messages tell which manager
		// is linked and what it is doing.
		return Services.health("com.ibm.servicestation.internal.model.ModelApiService");
	}

	/**
	 * Polls every 100 ms for up to 20 seconds until the health messages contain the text, and
	 * fails showing the messages last seen.
	 */
	private static void awaitHealth(IHealthProvider health, String text) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!messages(health.getHealth()).contains(text)) {
			if (System.currentTimeMillis() > end)
				fail("No \"" + text + "\" in " + messages(health.getHealth()));
			Thread.sleep(100);
		}
	}

	/**
	 * Passes only if the work throws AccessControlException; any other exception is passed on and
	 * fails the test.
	 */
	private static void assertRefused(Work work) throws Exception {
		try {
			work.run();
			fail("Not refused");
		} catch (AccessControlException e) {
		}
	}

	/**
	 * getScopeElements may be null, as for a set emptied by a move; that case gives an empty list.
	 */
	private static List<String> forms(ScopeSet set) {
		List<String> forms = new ArrayList<String>();
		if (set.getScopeElements() != null) {
			for (ScopeElement e : set.getScopeElements())
				forms.add(e.toExternalForm());
		}
		return forms;
	}

	@Test
	public void linkAndUnlinkTheDiscoveryManager() throws Exception {
		IModelApiAdmin admin = Services.get(IModelApiAdmin.class);
		// Looks up the model service before the checks; the value is not used.
		Services.get(IModelApi.class);
		IHealthProvider health = health();
		assertEquals(DEFAULT_PID, admin.getLinkedProviderPID());
		assertEquals(DEFAULT_PID, Services.context().getServiceReference(IModelApi.class).getProperty("service.pid"));
		assertTrue(messages(health.getHealth()).contains("Using embedded IN-MEMORY discovery manager"));
		try {
			// setLinkedProviderPID answers the pid linked before, here the default.
			assertEquals(DEFAULT_PID, admin.setLinkedProviderPID("no.such.manager"));
			assertEquals("no.such.manager", admin.getLinkedProviderPID());
			// With no provider under that pid, no model service is registered, and health reports
			// severity 3.
			assertNull(Services.context().getServiceReference(IModelApi.class));
			Health none = health.getHealth();
			assertEquals(3, none.getSeverity());
			assertEquals("Discovery manager provider not available", none.getMessage());

			assertEquals("no.such.manager", admin.setLinkedProviderPID(DEFAULT_PID));
			assertNotNull(Services.context().getServiceReference(IModelApi.class));
			// Unlinking answers the pid that was linked; afterwards no pid is linked at all and no
			// model service is registered.
			assertEquals(DEFAULT_PID, admin.setUnlinkedProviderPID(DEFAULT_PID));
			assertNull(Services.context().getServiceReference(IModelApi.class));
			assertNull(admin.getLinkedProviderPID());
			assertEquals("No discovery manager identified.", health.getHealth().getMessage());
		} finally {
			// Relinks the default in finally, so the last assertion and later tests find the
			// service again.
			admin.setLinkedProviderPID(DEFAULT_PID);
		}
		assertNotNull(Services.context().getServiceReference(IModelApi.class));
	}

	@Test
	public void consoleShowsTheModelAndUnlinksTheManager() throws Exception {
		IModelApiAdmin admin = Services.get(IModelApiAdmin.class);
		Services.get(IModelApi.class);
		// mainfo prints the link state; maulink below unlinks the current provider.
		String info = Services.console("mainfo");
		assertTrue(info, info.contains("Linked provider: " + DEFAULT_PID) && info.contains("Provider service available: true")
				&& info.contains("Using embedded IN-MEMORY discovery manager"));
		try {
			String unlinked = Services.console("maulink");
			assertTrue(unlinked, unlinked.contains("Unlinked provider: " + DEFAULT_PID));
			assertNull(Services.context().getServiceReference(IModelApi.class));
		} finally {
			admin.setLinkedProviderPID(DEFAULT_PID);
		}
		assertNotNull(Services.context().getServiceReference(IModelApi.class));
	}

	@Test
	public void scopeSetsElementsAndAccessEntriesPostEvents() throws Exception {
		IModelApi api = Services.get(IModelApi.class);
		BlockingQueue<ModelApiEvent> events = new LinkedBlockingQueue<ModelApiEvent>();
		// The listener only queues events; the test thread reads them later, each with a 10-second
		// timeout.
		IModelApiListener listener = events::add;
		ServiceRegistration<IModelApiListener> reg = Services.context().registerService(IModelApiListener.class, listener, null);
		Thread.sleep(500); // events of the earlier tests still on their way
		// Drops whatever arrived so far, so only the events of this test are counted.
		events.clear();
		String n = String.valueOf(System.nanoTime());
		try {
			asAdmin(() -> {
				ScopeSet set = api.addScopeSet("set " + n);
				ScopeSet other = api.addScopeSet("other " + n);

				IpAddressScope a = IpAddressScope.fromExternalForm("10.1.0.5");
				api.addScopeElement(set.getPid(), a, null);
				IpRangeScope r = IpRangeScope.fromExternalForm("10.1.0.1-10.1.0.9");
				api.addScopeElement(set.getPid(), r, Arrays.asList((ScopeElement) IpAddressScope.fromExternalForm("10.1.0.3")));
				IpNetworkScope net = IpNetworkScope.fromExternalForm("10.1.1.0/255.255.255.0");
				api.addScopeElement(set.getPid(), net, null);
				ScopeSet stored = api.getScopeSet(set.getPid());
				assertEquals(Arrays.asList("10.1.0.5", "10.1.0.1-10.1.0.9", "10.1.1.0/255.255.255.0"), forms(stored));
				assertEquals(8 + 256, stored.getScopeSetCount());

				// Fetched anew by pid, changed and stored; the same pid then answers the new
				// address.
				IpAddressScope moved = (IpAddressScope) api.getScopeElement(a.getPid());
				moved.setIpAddress("10.1.0.50");
				api.updateScopeElement(set.getPid(), moved, null);
				assertEquals("10.1.0.50", api.getScopeElement(a.getPid()).toExternalForm());
				// The arguments are element pids, then the destination set, then the source set,
				// as the check after shows: net ends up in other.
				api.moveScopes(Arrays.asList(net.getPid()), other.getPid(), set.getPid());
				assertEquals(Arrays.asList("10.1.1.0/255.255.255.0"), forms(api.getScopeSet(other.getPid())));
				assertEquals(other.getPid(), api.getScopeElement(net.getPid()).getScopeSetPid());

				api.importScopeElements(other.getPid(), Arrays.asList(IpAddressScope.fromExternalForm("10.2.0.1"),
						IpAddressScope.fromExternalForm("10.2.0.2")));
				// After the import the set holds only the two imported addresses, so the moved
				// network is no longer in it.
				assertEquals(Arrays.asList("10.2.0.1", "10.2.0.2"), forms(api.getScopeSet(other.getPid())));
				api.pruneScopeElements(other.getPid());

				// Disabling answers true and gives the set's update event.
				assertTrue(api.toggleScopeSetStatus(set.getPid(), set.getName(), false));
				assertFalse(api.getScopeSet(set.getPid()).isEnabled());
				// Deleting the range gives the scope deletion event and leaves only the moved
				// address in the set.
				assertTrue(api.deleteScopeElement(r));
				assertEquals(Arrays.asList("10.1.0.50"), forms(api.getScopeSet(set.getPid())));

				AccessEntry entry = new AccessEntry();
				entry.setName("entry " + n);
				entry.setAuthClassName("com.example.SshAuth");
				entry.setProperty(PROPERTY_USERNAME, "root");
				// The entry is restricted to the set, and the copy read back must carry that set's
				// pid.
				entry.setScopeRestriction(set);
				api.addAccessEntry(entry);
				// addAccessEntry gives the passed object its pid, which the update and delete
				// below depend on.
				assertNotNull(entry.getPid());
				AccessEntry copy = api.getAccessEntry("entry " + n, "com.example.SshAuth");
				assertEquals(set.getPid(), copy.getScopeRestrictionPid());
				entry.setProperty(PROPERTY_USERNAME, "discoverer");
				assertTrue(api.updateAccessEntry(entry));
				assertEquals("discoverer", api.getAccessEntry("entry " + n, "com.example.SshAuth").getUserName());
				assertTrue(api.deleteAccessEntry(entry));
				assertNull(api.getAccessEntry("entry " + n, "com.example.SshAuth"));

				assertTrue(api.deleteScopeSet(set));
				assertTrue(api.deleteScopeSet(other));
				assertNull(api.getScopeSet(set.getPid()));
			});

			List<Integer> types = new ArrayList<Integer>();
			ServiceReference<?> source = Services.context().getServiceReference(IModelApi.class);
			ModelApiEvent event;
			// Stops after 10 counted events, or when no event arrives for 10 seconds.
			while (types.size() < 10 && (event = events.poll(10, TimeUnit.SECONDS)) != null) {
				// The type is a bit mask; events with the discovery run bit are skipped.
				if ((event.getType() & ModelApiEvent.DISCOVERY_RUN) != 0)
					continue; // the runs of the other tests
				types.add(event.getType());
				assertEquals(source, event.getServiceReference());
			}
			// The expected sequence has no entries for the move, import, prune or access entry
			// calls, only set and scope additions, updates and deletions, in the order the work
			// made them.
			assertEquals(Arrays.asList(ModelApiEvent.SCOPE_SET_ADDED, ModelApiEvent.SCOPE_SET_ADDED, ModelApiEvent.SCOPE_ADDED,
					ModelApiEvent.SCOPE_ADDED, ModelApiEvent.SCOPE_ADDED, ModelApiEvent.SCOPE_UPDATED,
					ModelApiEvent.SCOPE_SET_UPDATED, ModelApiEvent.SCOPE_DELETED, ModelApiEvent.SCOPE_SET_DELETED,
					ModelApiEvent.SCOPE_SET_DELETED), types);
		} finally {
			reg.unregister();
		}
	}

	@Test
	public void monitorFollowsTheLinkedManager() throws Exception {
		// Links the default first, so this test works even if another test left a different link.
		Services.get(IModelApiAdmin.class).setLinkedProviderPID(DEFAULT_PID);
		IModelApi api = Services.get(IModelApi.class);
		IHealthProvider health = health();
		awaitHealth(health, "Discovery manager idle");
		String n = String.valueOf(System.nanoTime());
		asAdmin(() -> {
			ScopeSet set = api.addScopeSet("monitor " + n);
			api.addScopeElement(set.getPid(), IpAddressScope.fromExternalForm("10.4.0.1"), null);
			DiscoveryRun run = api.startDiscovery("monitor " + n, Arrays.asList((Object) set), LEVEL1_DISCOVERY);
			// Once started, the health message names the run; after the status leaves
			// RUNNING_STATUS, or after 20 seconds, it must go back to idle.
			awaitHealth(health, "Discovery running: monitor " + n);
			long end = System.currentTimeMillis() + 20000;
			while (api.getDiscoveryStatus() == RUNNING_STATUS && System.currentTimeMillis() < end)
				Thread.sleep(100);
			awaitHealth(health, "Discovery manager idle");
			// The run and the set are removed, so later tests do not see them.
			api.deleteDiscoveryRun(run.getRunId(), true);
			api.deleteScopeSet(set);
		});
	}

	@Test
	public void userIsRefusedOutsideTheScopeSetsOfHisGroup() throws Exception {
		IModelApi api = Services.get(IModelApi.class);
		IUserAdmin users = Services.get(IUserAdmin.class);
		String n = String.valueOf(System.nanoTime());
		List<ScopeSet> sets = new ArrayList<ScopeSet>();
		// Filled inside the lambda, since a lambda can only use local variables that are
		// effectively final.
		List<String> moved = new ArrayList<String>();
		asAdmin(() -> {
			sets.add(api.addScopeSet("own " + n));
			sets.add(api.addScopeSet("foreign " + n));
			IpAddressScope scope = IpAddressScope.fromExternalForm("10.5.0.1");
			api.addScopeElement(sets.get(0).getPid(), scope, null);
			moved.add(scope.getPid());
		});
		ScopeSet own = sets.get(0);
		ScopeSet foreign = sets.get(1);
		// The group has only the discovery authority and only the own set.
		UserGroup group = new UserGroup("discoverers " + n, "");
		group.setAuthorityLevels(EnumSet.of(AuthorityLevel.DISCOVERY));
		group.getScopeSetPids().add(own.getPid());
		users.addGroup(group);
		UserAccount user = new UserAccount("discoverer" + n);
		user.getGroupPids().add(group.getPid());
		users.addUser(user, "Sc0pe-Guard!7");
		// From here on, calls run with this user's authorization until it is reset in finally.
		UserContext.setAuthorization(users.getAuthorization(user));
		try {
			// Allowed on the own set; on the foreign set, adding an element there, and adding a
			// new set are each refused.
			assertTrue(api.toggleScopeSetStatus(own.getPid(), own.getName(), false));
			assertRefused(() -> api.toggleScopeSetStatus(foreign.getPid(), foreign.getName(), false));
			assertRefused(() -> api.addScopeElement(foreign.getPid(), IpAddressScope.fromExternalForm("10.5.0.2"), null));
			assertRefused(() -> api.addScopeSet("new " + n));
		} finally {
			// Resets the authorization and removes the user and group even when an assertion
			// fails.
			UserContext.setAuthorization(null);
			users.deleteUser(user);
			users.deleteGroup(group);
		}
		// A move needs DELETE on the source set and UPDATE on the destination, given in that order.
		Permission[] grants = { new ScopePermission(ISecurityConstants.DISCOVERY_SCOPES, own.getPid(), ISecurityConstants.ALL, Action.DELETE),
				new ScopePermission(ISecurityConstants.DISCOVERY_SCOPES, foreign.getPid(), ISecurityConstants.ALL, Action.UPDATE) };
		UserContext.setAuthorization(new IAuthorization() {
			@Override
			public boolean canAuthorize(Permission permission) {
				// One grant is enough for any single check; a move asks for both permissions
				// separately.
				return grants[0].implies(permission) || grants[1].implies(permission);
			}

			@Override
			public void authorize(Permission permission) {
				if (!canAuthorize(permission))
					throw new AccessControlException("Refused", permission);
			}
		});
		try {
			// Into own from foreign needs DELETE on foreign and UPDATE on own, neither granted, so
			// it is refused; the move back from own to foreign matches both grants.
			assertRefused(() -> api.moveScopes(moved, own.getPid(), foreign.getPid()));
			api.moveScopes(moved, foreign.getPid(), own.getPid());
		} finally {
			UserContext.setAuthorization(null);
		}
		asAdmin(() -> {
			// own stays disabled from the toggle the user was allowed; foreign is still enabled
			// because that toggle was refused.
			assertFalse(api.getScopeSet(own.getPid()).isEnabled());
			assertTrue(api.getScopeSet(foreign.getPid()).isEnabled());
			// The move left own with no elements, answered as null rather than an empty list.
			assertNull(api.getScopeSet(own.getPid()).getScopeElements());
			assertEquals(1, api.getScopeSet(foreign.getPid()).getScopeElements().size());
			api.deleteScopeSet(own);
			api.deleteScopeSet(foreign);
		});
	}
}
