/*
 * Checks, inside a running OSGi framework, what the core bundle's start-up configuration does. The
 * first test polls Config Admin until each default configuration appears and checks its values. It
 * then edits one configuration, deletes two, plants an old discovery configuration, restarts the
 * core bundle and checks what was rewritten, moved over or left alone. The second test changes the
 * admin password, places an empty marker file in the start-up data folder, restarts, and checks
 * that the marker is consumed, the password reset and the reset audited. Both tests put the
 * appliance back in finally blocks, because every test shares the same framework state.
 */
package com.ibm.servicestation.tests;

import static com.ibm.servicestation.tests.Services.auditLog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Dictionary;
import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.service.cm.Configuration;

import com.ibm.esa.config.IConfigurationAdmin;
import com.ibm.servicestation.audit.IAuditLogEntry;
import com.ibm.servicestation.internal.audit.AuditLogModel;
import com.ibm.servicestation.jobs.RepeatedDateSchedule;
import com.ibm.servicestation.security.AccountOption;
import com.ibm.servicestation.security.IUserAdmin;
import com.ibm.servicestation.security.UserAccount;
import com.ibm.servicestation.utils.Locations;

/**
 * At start the auto-configuration writes the default configurations where none exists, moving the
 * schedule of the old full discovery configuration over, and honours the start-up password reset
 * marker.
 */
@RunWith(OsgiRunner.class)
public class AutoConfigTest {

	/**
	 * PIDs of the configurations the start-up writes; OLD_DISCOVERY is only planted by the test,
	 * so that the restart has a schedule to move into DISCOVERY.
	 */
	private static final String PRIMARY_PATH = "com.ibm.servicestation.PrimaryConnectivityPath";
	private static final String DISCOVERY = "com.ibm.servicestation.DiscoverySchedule";
	private static final String COLLECTION = "com.ibm.servicestation.FullCollectionJob";
	private static final String CLOCK = "com.ibm.servicestation.SystemClock";
	private static final String RESTART = "com.ibm.servicestation.schedrestart";
	private static final String INVENTORY = "com.ibm.servicestation.inventory";
	private static final String OLD_DISCOVERY = "com.ibm.servicestation.FullDiscoveryJob";

	/**
	 * The filter matches a single service.pid, so the first element is the configuration;
	 * listConfigurations returns null, not an empty array, when nothing matches, which makes this
	 * return null too.
	 */
	private static Configuration find(IConfigurationAdmin ca, String pid) throws Exception {
		Configuration[] configs = ca.listConfigurations("(service.pid=" + pid + ")");
		return configs == null ? null : configs[0];
	}

	/**
	 * The properties of the configuration, waiting up to 20 seconds for the auto-configuration
	 * job to write it.
	 */
	private static Dictionary<String, Object> await(IConfigurationAdmin ca, String pid) throws Exception {
		// 200 polls of 100 ms give the 20 seconds; polling is needed because the configurations
		// are written by a job after start, which may not have run yet when the test begins.
		for (int i = 0; i < 200; i++) {
			Configuration c = find(ca, pid);
			if (c != null)
				return c.getProperties();
			Thread.sleep(100);
		}
		throw new AssertionError("No configuration " + pid);
	}

	@Test
	public void defaultsAreWrittenWhereNoConfigurationExists() throws Exception {
		IConfigurationAdmin ca = Services.get(IConfigurationAdmin.class);
		Dictionary<String, Object> inventory = await(ca, INVENTORY);
		// Inventory values are stored as strings, while the discovery and clock flags below are
		// Booleans; assertEquals uses equals, so the string "true" would not match Boolean.TRUE.
		assertEquals("60", inventory.get("expiryAge"));
		assertEquals("true", inventory.get("enable"));
		assertEquals("enabled", inventory.get("state"));
		assertEquals("repeated-date|0|0|*|*|sun", inventory.get("job.schedule"));
		assertEquals("direct", await(ca, PRIMARY_PATH).get("path.type"));
		Dictionary<String, Object> discovery = await(ca, DISCOVERY);
		assertEquals("Full Discovery", discovery.get("fulldiscovery"));
		assertEquals("Full Discovery", discovery.get("fulldiscovery.pids"));
		// Discovery and collection schedules are compared through RepeatedDateSchedule.toExternal,
		// so the check follows whatever external form that class produces.
		assertEquals(new RepeatedDateSchedule("15|2|*|*|tue").toExternal(), discovery.get("fulldiscovery.schedule"));
		assertEquals(Boolean.TRUE, discovery.get("fulldiscovery.enabled"));
		Dictionary<String, Object> collection = await(ca, COLLECTION);
		assertEquals(new RepeatedDateSchedule("0|0|*|*|sun").toExternal(), collection.get("job.schedule"));
		assertEquals("enabled", collection.get("state"));
		Dictionary<String, Object> clock = await(ca, CLOCK);
		assertEquals("GB", clock.get("clock.timezone"));
		assertEquals(Boolean.FALSE, clock.get("clock.ntp.enable"));
		assertEquals(Boolean.TRUE, clock.get("clock.dst.auto"));
		assertEquals("disabled", await(ca, RESTART).get("state"));

		// An existing configuration is left as it is; a missing one is written again, and the
		// discovery schedule takes the schedule of the old full discovery configuration.
		Dictionary<String, Object> changedClock = new Hashtable<>();
		// The update replaces every clock property with this one key, so after the restart a null
		// clock.ntp.enable shows that defaults were not merged into an existing configuration.
		changedClock.put("clock.timezone", "UTC");
		find(ca, CLOCK).update(changedClock);
		find(ca, PRIMARY_PATH).delete();
		find(ca, DISCOVERY).delete();
		Dictionary<String, Object> old = new Hashtable<>();
		old.put("job.schedule", "repeated-date|30|3|*|*|wed");
		// A null location lets Config Admin create the old configuration; the restart must then
		// find it and carry its schedule over.
		ca.getConfiguration(OLD_DISCOVERY, null).update(old);
		try {
			// Services obtained before the restart may belong to the stopped bundle, so Config
			// Admin is fetched again afterwards.
			CoreBundle.restart();
			ca = Services.get(IConfigurationAdmin.class);
			assertEquals("direct", await(ca, PRIMARY_PATH).get("path.type"));
			Dictionary<String, Object> migrated = await(ca, DISCOVERY);
			assertEquals("repeated-date|30|3|*|*|wed", migrated.get("fulldiscovery.schedule"));
			assertEquals(Boolean.TRUE, migrated.get("fulldiscovery.enabled"));
			// The old configuration is gone after the move, so moving it also deletes it.
			assertNull(find(ca, OLD_DISCOVERY));
			Dictionary<String, Object> keptClock = find(ca, CLOCK).getProperties();
			assertEquals("UTC", keptClock.get("clock.timezone"));
			assertNull(keptClock.get("clock.ntp.enable"));
		} finally {
			// The clock gets back the properties read before the change, discovery gets its
			// defaults if present, and any leftover old configuration is removed, so a later
			// restart has nothing to migrate.
			ca = Services.get(IConfigurationAdmin.class);
			find(ca, CLOCK).update(clock);
			Configuration c = find(ca, DISCOVERY);
			if (c != null)
				c.update(discovery);
			c = find(ca, OLD_DISCOVERY);
			if (c != null)
				c.delete();
		}
	}

	@Test
	public void theStartupResetMarkerResetsTheAdministratorPassword() throws Exception {
		IUserAdmin admin = Services.get(IUserAdmin.class);
		UserAccount initial = admin.getUserByName("admin");
		// Puts the admin account into a known changed state, a new password and, as asserted next,
		// no must-change-password option, so that each effect of the reset can be observed.
		admin.updateUser(initial, "Changed-Secret9", true, false, false);
		assertFalse(admin.getUserByName("admin").getOptions().contains(AccountOption.USER_MUST_CHANGE_PASSWORD));
		// Taken before the restart, so the audit search below counts only entries created during
		// this test.
		long start = System.currentTimeMillis();

		File marker = new File(Locations.getStartupDataDir(), "pwreset");
		// The marker is put in place with empty content through FixedFile before the restart; the
		// try-with-resources block closes it afterwards.
		try (FixedFile file = new FixedFile(marker, "")) {
			CoreBundle.restart();
			// The start-up deletes the marker once it has handled it, so its disappearance within
			// 20 seconds is how the test knows the reset ran.
			for (int i = 0; i < 200 && marker.exists(); i++)
				Thread.sleep(100);
			assertFalse(marker.exists());

			admin = Services.get(IUserAdmin.class);
			UserAccount reset = admin.getUserByName("admin");
			assertTrue(reset.getOptions().contains(AccountOption.USER_MUST_CHANGE_PASSWORD));
			assertEquals(IUserAdmin.PASSWORD_AGE_IN_RESET_STATE, reset.getCurrentPasswordAge());
			assertNotNull(admin.getAuthorization(reset, "passw0rd"));
			try {
				// The reset makes the changed password invalid; getAuthorization signals this with
				// SecurityException, so returning normally fails the test.
				admin.getAuthorization(reset, "Changed-Secret9");
				fail("old password still valid");
			} catch (SecurityException expected) {
			}

			AuditLogModel audit = auditLog();
			boolean logged = false;
			// The |= over every entry makes the result true if any password-reset entry was
			// created since start.
			for (IAuditLogEntry e : audit)
				logged |= "labelAuditPasswordReset".equals(e.getLabel()) && e.getCreated() >= start;
			assertTrue(logged);
		} finally {
			// Restores the must-change-password option and the original password, because
			// BackupTest's setUp authorizes as admin with that password.
			admin = Services.get(IUserAdmin.class);
			UserAccount u = admin.getUserByName("admin");
			u.getOptions().add(AccountOption.USER_MUST_CHANGE_PASSWORD);
			admin.updateUser(u, "passw0rd", false, false, false);
		}
	}
}
