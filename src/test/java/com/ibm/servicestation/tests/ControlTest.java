/*
 * Drives the IControl service inside the OSGi framework with the thread's user authorization set
 * through UserContext, and checks three results of each call: the events a registered
 * IControlListener receives in a queue, the audit records, and the lines the sudo program of the
 * stubs bundle logs. setUp first proves that sudo on the PATH is that program and remembers how
 * many log lines exist, so only commands from the current test are read. Power commands run as
 * jobs of the control's family, which tests join to wait for the delay. tearDown cancels and joins
 * those jobs, resumes a suspended control as admin, and removes the users a test created.
 */
package com.ibm.servicestation.tests;

import static com.ibm.servicestation.tests.Services.audited;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.jobs.Job;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.ServiceRegistration;

import com.ibm.servicestation.control.IControl;
import com.ibm.servicestation.control.IControlConstants;
import com.ibm.servicestation.control.IControlListener;
import com.ibm.servicestation.health.Health;
import com.ibm.servicestation.health.IHealthProvider;
import com.ibm.servicestation.security.AuthorityLevel;
import com.ibm.servicestation.security.IUserAdmin;
import com.ibm.servicestation.security.UserAccount;
import com.ibm.servicestation.security.UserContext;
import com.ibm.servicestation.security.UserGroup;

/**
 * Restarting, shutting down, suspending and resuming the appliance through the control service:
 * the power commands reach the sudo stand-in after their delay, the listeners hear of each step,
 * each step is audited, a pending shutdown wins over a restart and a user without the permission
 * is refused.
 */
@RunWith(OsgiRunner.class)
public class ControlTest implements IControlConstants {

	/**
	 * Milliseconds before a requested restart or shutdown runs.
	 */
	private static final long DELAY = 1000;

	/**
	 * Event types in arrival order, filled by the listener and taken by next().
	 */
	private final BlockingQueue<Integer> events = new LinkedBlockingQueue<>();
	private IControl control;
	private ServiceRegistration<IControlListener> listener;
	private File sudoLog;
	/**
	 * Number of sudo log lines before the test, where sudoCommands starts reading.
	 */
	private int sudoLines;
	private long start;
	private UserGroup visitors;
	private UserAccount visitor;

	/**
	 * The first file of that name on the PATH, the one the program runs.
	 */
	private static File onPath(String name) throws Exception {
		// Scans the PATH in order, so the first executable regular file is the one a command by
		// that name starts; the canonical form lets the comparison see through links.
		for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
			File f = new File(dir, name);
			if (f.isFile() && f.canExecute())
				return f.getCanonicalFile();
		}
		return null;
	}

	private static void asAdmin() throws Exception {
		IUserAdmin users = Services.get(IUserAdmin.class);
		UserContext.setAuthorization(users.getAuthorization(users.getUserByName("admin"), "passw0rd"));
	}

	@Before
	public void setUp() throws Exception {
		// The power commands must reach the sudo stand-in only, never the machine's own.
		File project = new File(System.getProperty("bundles")).getAbsoluteFile().getParentFile().getParentFile();
		assertEquals(new File(project, "stubs/bin/sudo").getCanonicalFile(), onPath("sudo"));
		String log = System.getenv("SUDO_STUB_LOG");
		// SUDO_STUB_LOG overrides the log location, which otherwise is target/sudo.log in the
		// project.
		sudoLog = log != null ? new File(log) : new File(project, "target/sudo.log");
		sudoLines = sudo().size();

		control = Services.get(IControl.class);
		listener = Services.context().registerService(IControlListener.class, e -> events.add(e.getType()), null);
		// Registering the listener must deliver CONTROL_STARTED first, which clears that event
		// before the test reads its own.
		assertEquals(CONTROL_STARTED, next());
		start = System.currentTimeMillis();
	}

	@After
	public void tearDown() throws Exception {
		listener.unregister();
		// Nothing is left pending for later tests.
		Job.getJobManager().cancel(control);
		Job.getJobManager().join(control, null);
		if (control.isSuspended()) {
			// Resuming needs the admin's authorization, since a test may have left another user or
			// none on the thread.
			asAdmin();
			control.resume();
		}
		UserContext.setAuthorization(null);
		IUserAdmin users = Services.get(IUserAdmin.class);
		if (visitor != null)
			users.deleteUser(visitor);
		if (visitors != null)
			users.deleteGroup(visitors);
	}

	private int next() throws InterruptedException {
		// Fails the test if no event arrives within 5 seconds.
		Integer type = events.poll(5, TimeUnit.SECONDS);
		assertNotNull("no control event", type);
		return type;
	}

	/**
	 * The lines of the sudo stand-in's log.
	 */
	private List<String> sudo() throws Exception {
		return sudoLog.isFile() ? Files.readAllLines(sudoLog.toPath()) : new ArrayList<>();
	}

	/**
	 * The commands the sudo stand-in recorded since the test began.
	 */
	private List<String> sudoCommands() throws Exception {
		List<String> commands = new ArrayList<>();
		List<String> lines = sudo();
		// Reads only the lines written after the baseline in setUp.
		for (String line : lines.subList(sudoLines, lines.size())) {
			// the support user's password, which the tsahelp job sets a minute after the start
			if (!line.contains(" /usr/bin/passwd "))
				commands.add(line.substring("yyyy-mm-dd hh:mm:ss ".length()).trim());
		}
		return commands;
	}

	private void awaitJobs() throws InterruptedException {
		// Waits for every job of the control's family, and so for the delay of any pending power
		// command.
		Job.getJobManager().join(control, null);
	}

	@Test
	public void aUserRestartAndASystemShutdownRunAfterTheirDelayThroughSudo() throws Exception {
		asAdmin();
		control.restart("admin", DELAY);
		Calendar at = control.getRestartTime();
		// The restart time is DELAY after the call, so it lies between start + DELAY and now +
		// DELAY.
		assertTrue(at.getTimeInMillis() >= start + DELAY && at.getTimeInMillis() <= System.currentTimeMillis() + DELAY);
		assertNull(control.getShutdownTime());
		// Nothing reaches sudo before the delay has passed.
		assertTrue(sudoCommands().isEmpty());
		assertEquals(CONTROL_RESTART_PENDING, next());
		assertArrayEquals(new Object[] { "admin" }, audited("labelAuditControlRestartRequested", start).getBindings());
		awaitJobs();
		assertTrue(System.currentTimeMillis() >= at.getTimeInMillis());
		// A restart runs "shutdown -r now" through sudo.
		assertEquals(List.of("/usr/sbin/shutdown -r now"), sudoCommands());
		audited("labelAuditControlRestartInitiated", start);

		control.shutdown("System", DELAY);
		assertNotNull(control.getShutdownTime());
		assertEquals(CONTROL_SHUTDOWN_PENDING, next());
		audited("labelAuditControlShutdownRequestedBySystem", start);
		awaitJobs();
		// A shutdown requested by "System" runs poweroff after the earlier restart, and its time
		// is cleared once done.
		assertEquals(List.of("/usr/sbin/shutdown -r now", "/usr/sbin/poweroff"), sudoCommands());
		audited("labelAuditControlShutdownInitiated", start);
		assertNull(control.getShutdownTime());
	}

	@Test
	public void suspendAndResumeGoThroughTheControlServiceAndShowInTheHealth() throws Exception {
		IHealthProvider health = (IHealthProvider) control;
		asAdmin();
		assertFalse(control.isSuspended());
		// Health is null while the control is running normally.
		assertNull(health.getHealth());

		control.suspend();
		assertTrue(control.isSuspended());
		assertEquals(CONTROL_SUSPENDED, next());
		Health h = health.getHealth();
		// Suspending reports a health of severity 3 and type "control" with the suspended label.
		assertEquals(3, h.getSeverity());
		assertEquals("control", h.getType());
		assertEquals("labelHealthSuspended", h.getLabel());

		control.resume();
		assertFalse(control.isSuspended());
		assertEquals(CONTROL_RESUMED, next());
		assertNull(health.getHealth());
	}

	@Test
	public void aPendingShutdownWinsOverARestart() throws Exception {
		// A restart a minute off marks a restart as required and pending, in that order.
		control.restart("System", 60 * DELAY);
		assertTrue(control.isRestartRequired());
		assertEquals(CONTROL_RESTART_REQUIRED, next());
		assertEquals(CONTROL_RESTART_PENDING, next());
		audited("labelAuditControlRestartRequestedBySystem", start);

		asAdmin();
		// The shutdown cancels the pending restart, which is audited as cancelled by the system,
		// and the restart time becomes null.
		control.shutdown("admin", DELAY);
		assertEquals(CONTROL_SHUTDOWN_PENDING, next());
		assertArrayEquals(new Object[] { "admin" }, audited("labelAuditControlShutdownRequested", start).getBindings());
		audited("labelAuditControlRestartCancelBySystem", start);
		assertNull(control.getRestartTime());
		assertNotNull(control.getShutdownTime());
		try {
			// Any restart is refused with IllegalStateException while a shutdown is pending, and
			// the shutdown stays scheduled.
			control.restart("admin", DELAY);
			fail("restart while a shutdown is pending");
		} catch (IllegalStateException expected) {
		}
		assertNotNull(control.getShutdownTime());
		awaitJobs();
		// Only poweroff reaches sudo; the cancelled restart never does.
		assertEquals(List.of("/usr/sbin/poweroff"), sudoCommands());
	}

	@Test
	public void aUserWithoutThePermissionIsRefused() throws Exception {
		IUserAdmin users = Services.get(IUserAdmin.class);
		// A group and user named after nanoTime, holding only the visitor authority level;
		// tearDown deletes both.
		visitors = new UserGroup("visitors" + System.nanoTime(), "test group");
		visitors.getAuthorityLevels().add(AuthorityLevel.VISITOR);
		users.addGroup(visitors);
		visitor = new UserAccount("visitor" + System.nanoTime());
		visitor.getGroupPids().add(visitors.getPid());
		users.addUser(visitor, "Visitor-Secret1");
		UserContext.setAuthorization(users.getAuthorization(users.getUserByName(visitor.getName()), "Visitor-Secret1"));

		// Each of the four control calls must be refused with AccessControlException.
		List<Runnable> calls = List.of(() -> control.restart(visitor.getName(), DELAY),
				() -> control.shutdown(visitor.getName(), DELAY), () -> control.suspend(), () -> control.resume());
		for (Runnable call : calls) {
			try {
				call.run();
				fail("refused call passed");
			} catch (AccessControlException expected) {
			}
		}
		// Nor may a user with no authorization on the thread.
		UserContext.setAuthorization(null);
		try {
			control.restart("admin", DELAY);
			fail("restart without authorization");
		} catch (AccessControlException expected) {
		}
		// The refused calls scheduled no job, changed no state and sent no event within 500 ms.
		assertEquals(0, Job.getJobManager().find(control).length);
		assertNull(control.getShutdownTime());
		assertFalse(control.isSuspended());
		assertNull(events.poll(500, TimeUnit.MILLISECONDS));
	}
}
