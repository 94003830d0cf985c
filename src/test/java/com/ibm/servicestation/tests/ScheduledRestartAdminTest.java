package com.ibm.servicestation.tests;

import static com.ibm.servicestation.tests.Services.audited;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.service.cm.Configuration;

import com.ibm.esa.config.IConfigurationAdmin;
import com.ibm.servicestation.control.IControl;
import com.ibm.servicestation.control.IScheduledRestartAdmin;
import com.ibm.servicestation.enable.EnableEvent;
import com.ibm.servicestation.enable.IEnable;
import com.ibm.servicestation.enable.IEnableConstants;
import com.ibm.servicestation.health.Health;
import com.ibm.servicestation.internal.control.ScheduledRestartAdmin;
import com.ibm.servicestation.jobs.IJobHistorian;
import com.ibm.servicestation.jobs.IJobHistoryEntry;
import com.ibm.servicestation.jobs.MutexLock;
import com.ibm.servicestation.security.AuthorityLevel;
import com.ibm.servicestation.security.IUserAdmin;
import com.ibm.servicestation.security.UserAccount;
import com.ibm.servicestation.security.UserContext;
import com.ibm.servicestation.security.UserGroup;
import com.ibm.servicestation.utils.DateTimeFormat;

/**
 * The scheduled restart: a schedule in its configuration arms a timer while the appliance is
 * enabled, whose run restarts the appliance through the control service; a user may start a run,
 * one without the permission is refused; health and job history show the runs.
 */
@RunWith(OsgiRunner.class)
public class ScheduledRestartAdminTest implements IEnableConstants {

	private static final String PID = "com.ibm.servicestation.schedrestart";

	private IControl control;
	private ScheduledRestartAdmin admin;
	private Configuration config;
	private Dictionary<String, Object> written;
	private File sudoLog;
	private int sudoLines;
	private long start;
	private UserGroup visitors;
	private UserAccount visitor;

	@Before
	public void setUp() throws Exception {
		// The restarts must reach the sudo stand-in only, never the machine's own.
		File project = new File(System.getProperty("bundles")).getAbsoluteFile().getParentFile().getParentFile();
		File sudo = null;
		for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
			File f = new File(dir, "sudo");
			if (sudo == null && f.isFile() && f.canExecute())
				sudo = f.getCanonicalFile();
		}
		assertEquals(new File(project, "stubs/bin/sudo").getCanonicalFile(), sudo);
		String log = System.getenv("SUDO_STUB_LOG");
		sudoLog = log != null ? new File(log) : new File(project, "target/sudo.log");
		sudoLines = sudoLog.isFile() ? Files.readAllLines(sudoLog.toPath()).size() : 0;

		control = Services.get(IControl.class);
		admin = (ScheduledRestartAdmin) Services.get(IScheduledRestartAdmin.class);
		IConfigurationAdmin ca = Services.get(IConfigurationAdmin.class);
		for (int i = 0; i < 200 && config == null; i++) {
			Configuration[] configs = ca.listConfigurations("(service.pid=" + PID + ")");
			if (configs != null)
				config = configs[0];
			else
				Thread.sleep(100);
		}
		written = config.getProperties();
		start = System.currentTimeMillis();
	}

	@After
	public void tearDown() throws Exception {
		// What the auto-configuration wrote is put back, and no restart is left pending.
		config.update(written);
		awaitHealth("labelHealthScheduledRestartScheduleDisabled");
		admin.updated(new EnableEvent(null, WORLD_CHANGED, Services.get(IEnable.class).getCode(), 0));
		Job.getJobManager().join(admin, null);
		Job.getJobManager().cancel(control);
		Job.getJobManager().join(control, null);
		UserContext.setAuthorization(null);
		IUserAdmin users = Services.get(IUserAdmin.class);
		if (visitor != null)
			users.deleteUser(visitor);
		if (visitors != null)
			users.deleteGroup(visitors);
	}

	private void schedule(String external) throws Exception {
		Dictionary<String, Object> props = new Hashtable<>();
		props.put("job.schedule", external);
		props.put("state", "enabled");
		config.update(props);
		awaitHealth("labelStatusNextRun");
	}

	/**
	 * Waits up to 10 seconds for the health to have a child with that label: the admin takes a
	 * configuration from Config Admin before it works out the state that its health shows.
	 */
	private void awaitHealth(String label) throws InterruptedException {
		for (int i = 0; i < 100 && health(label) == null; i++)
			Thread.sleep(100);
		assertNotNull("not in the health: " + label, health(label));
	}

	/**
	 * The child of the scheduled restart's health with that label, or null.
	 */
	private Health health(String label) {
		Health h = admin.getHealth();
		assertEquals("schedrestart", h.getType());
		if (h.getChildren() != null) {
			for (Health child : h.getChildren()) {
				if (label.equals(child.getLabel()))
					return child;
			}
		}
		return null;
	}

	/**
	 * The run of this test in the job history, once its result is there.
	 */
	private IJobHistoryEntry awaitRun(long seconds) throws Exception {
		IJobHistorian historian = Services.get(IJobHistorian.class);
		for (long i = 0; i < seconds * 10; i++) {
			IJobHistoryEntry last = historian.getLastJobHistory(PID);
			if (last != null && last.getResult() != null && last.getScheduledTime().getTimeInMillis() >= start)
				return last;
			Thread.sleep(100);
		}
		throw new AssertionError("no run in the job history");
	}

	/**
	 * The restart the run asked the control service for reached the sudo stand-in (beside the
	 * support user's password, which the tsahelp job sets a minute after the start).
	 */
	private void assertRestarted() throws Exception {
		Job.getJobManager().join(control, null);
		List<String> lines = Files.readAllLines(sudoLog.toPath());
		lines = new ArrayList<>(lines.subList(sudoLines, lines.size()));
		lines.removeIf(line -> line.contains(" /usr/bin/passwd "));
		assertEquals(lines.toString(), 1, lines.size());
		assertTrue(lines.get(0).trim().endsWith(" /usr/sbin/shutdown -r now"));
		assertTrue(control.isRestartRequired());
	}

	@Test
	public void theScheduleArmsATimerWhoseRunRestartsTheAppliance() throws Exception {
		if (Calendar.getInstance().get(Calendar.SECOND) > 50)
			Thread.sleep(11000);
		Calendar due = Calendar.getInstance();
		due.add(Calendar.MINUTE, 1);
		due.set(Calendar.SECOND, 0);
		due.set(Calendar.MILLISECOND, 0);
		schedule("repeated-date|" + due.get(Calendar.MINUTE) + "|" + due.get(Calendar.HOUR_OF_DAY) + "|*|*|*");

		String next = DateTimeFormat.Compact.format(due);
		assertArrayEquals(new String[] { next }, health("labelStatusNextRun").getLabelArgs());
		assertNotNull(health("labelHealthRunsAt"));
		assertEquals(due.getTimeInMillis(), control.getRestartTime().getTimeInMillis());

		IJobHistoryEntry run = awaitRun(75);
		assertTrue(System.currentTimeMillis() >= due.getTimeInMillis());
		assertEquals("System", run.getInitiator());
		assertEquals(IStatus.OK, run.getResult().getSeverity());
		audited("labelAuditScheduledRestartInitiatedBySystem", start);
		audited("labelAuditScheduledRestartCompleteSuccess", start);
		assertRestarted();
		assertNotNull(health("labelHealthLastScheduledRestartResult"));
		// The run armed the timer for the next day.
		due.add(Calendar.DAY_OF_MONTH, 1);
		assertArrayEquals(new String[] { DateTimeFormat.Compact.format(due) }, health("labelStatusNextRun").getLabelArgs());
	}

	@Test
	public void theTimerIsArmedOnlyWhileTheApplianceIsEnabled() throws Exception {
		Calendar far = Calendar.getInstance();
		far.add(Calendar.HOUR_OF_DAY, 12);
		schedule("repeated-date|0|" + far.get(Calendar.HOUR_OF_DAY) + "|*|*|*");
		assertNotNull(health("labelStatusNextRun"));

		int[][] codes = { { SYSTEM_SUSPENDED, 2 }, { NETWORK_NOT_CONFIGURED, 2 }, { 0, 3 } };
		String[] labels = { "labelHealthSuspended", "labelHealthNotConfigured", "labelHealthNotReady" };
		for (int i = 0; i < codes.length; i++) {
			admin.updated(new EnableEvent(null, ENABLE_CHANGED, codes[i][0], ENABLED | EMBEDDED));
			assertEquals(labels[i], codes[i][1], health(labels[i]).getSeverity());
			assertEquals(null, health("labelStatusNextRun"));
		}
		admin.updated(new EnableEvent(null, ENABLE_CHANGED, ENABLED | EMBEDDED, 0));
		assertNotNull(health("labelStatusNextRun"));

		// With no schedule, the restart is disabled whatever the appliance's state.
		config.update(written);
		awaitHealth("labelHealthScheduledRestartScheduleDisabled");
		assertEquals(0, health("labelHealthScheduledRestartScheduleDisabled").getSeverity());
		assertEquals(null, control.getRestartTime());
	}

	@Test
	public void aUserMayStartARunAndOneWithoutThePermissionIsRefused() throws Exception {
		IUserAdmin users = Services.get(IUserAdmin.class);
		UserContext.setAuthorization(users.getAuthorization(users.getUserByName("admin"), "passw0rd"));
		Job job;
		// A run waits for any other job holding the mutual exclusion rule, and health counts it.
		MutexLock lock = new MutexLock();
		Job.getJobManager().beginRule(lock, null);
		try {
			job = admin.startRestart("admin");
			Thread.sleep(500);
			assertArrayEquals(new Job[] { job }, admin.getRestartJobs());
			Health waiting = health("labelHealthScheduledRestartNumJobs");
			assertEquals("control", waiting.getType());
			assertArrayEquals(new String[] { "1" }, waiting.getLabelArgs());
		} finally {
			Job.getJobManager().endRule(lock);
		}
		job.join();
		IJobHistoryEntry run = awaitRun(10);
		assertEquals("admin", run.getInitiator());
		assertEquals(IStatus.OK, run.getResult().getSeverity());
		assertArrayEquals(new Object[] { "admin" }, audited("labelAuditScheduledRestartInitiated", start).getBindings());
		assertRestarted();

		visitors = new UserGroup("visitors" + System.nanoTime(), "test group");
		visitors.getAuthorityLevels().add(AuthorityLevel.VISITOR);
		users.addGroup(visitors);
		visitor = new UserAccount("visitor" + System.nanoTime());
		visitor.getGroupPids().add(visitors.getPid());
		users.addUser(visitor, "Visitor-Secret1");
		UserContext.setAuthorization(users.getAuthorization(users.getUserByName(visitor.getName()), "Visitor-Secret1"));
		try {
			admin.startRestart(visitor.getName());
			fail("visitor started a restart");
		} catch (AccessControlException expected) {
		}
		assertEquals(0, admin.getRestartJobs().length);
	}
}
