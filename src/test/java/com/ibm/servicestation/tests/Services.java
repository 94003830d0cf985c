package com.ibm.servicestation.tests;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.felix.service.command.CommandProcessor;
import org.apache.felix.service.command.CommandSession;

import org.eclipse.core.runtime.jobs.Job;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.cm.Configuration;
import org.osgi.util.tracker.ServiceTracker;

import com.ibm.esa.config.IConfigurationAdmin;
import com.ibm.servicestation.audit.IAuditLogEntry;
import com.ibm.servicestation.health.Health;
import com.ibm.servicestation.health.IHealthProvider;
import com.ibm.servicestation.internal.audit.AuditLogModel;
import com.ibm.servicestation.security.IUserAdmin;
import com.ibm.servicestation.security.UserContext;
import com.ibm.servicestation.utils.Locations;

/**
 * The services of the started appliance, as the test bundle sees them.
 */
public class Services {

	/** Work a test runs, which may throw. */
	public interface Work {
		void run() throws Exception;
	}

	/** A condition a test waits for, which may throw. */
	public interface Check {
		boolean holds() throws Exception;
	}

	public static BundleContext context() {
		return FrameworkUtil.getBundle(Services.class).getBundleContext();
	}

	/**
	 * The service of that type, waiting up to 20 seconds for it; fails when there is none.
	 */
	public static <T> T get(Class<T> type) throws InterruptedException {
		ServiceTracker<T, T> st = new ServiceTracker<T, T>(context(), type, null);
		st.open();
		T service = st.waitForService(20000);
		if (service == null)
			throw new AssertionError("No service " + type.getName());
		return service;
	}

	/**
	 * Runs the work with the keys set to the values (a null value: removed) in the configuration of
	 * that pid, waiting up to 20 seconds for it, then puts back what was there.
	 */
	public static void configured(String pid, Work work, String... keysAndValues) throws Exception {
		IConfigurationAdmin ca = get(IConfigurationAdmin.class);
		Configuration[] found = null;
		for (int i = 0; i < 200 && found == null; i++) {
			found = ca.listConfigurations("(service.pid=" + pid + ")");
			if (found == null)
				Thread.sleep(100);
		}
		assertNotNull("No configuration " + pid, found);
		Configuration config = found[0];
		Dictionary<String, Object> saved = config.getProperties();
		Dictionary<String, Object> changed = new Hashtable<String, Object>();
		for (Enumeration<String> keys = saved.keys(); keys.hasMoreElements();) {
			String key = keys.nextElement();
			changed.put(key, saved.get(key));
		}
		for (int i = 0; i < keysAndValues.length; i += 2) {
			if (keysAndValues[i + 1] == null)
				changed.remove(keysAndValues[i]);
			else
				changed.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		config.update(changed);
		try {
			work.run();
		} finally {
			config.update(saved);
		}
	}

	/**
	 * Runs the work with the authorization of the user admin, then clears the authorization.
	 */
	public static void asAdmin(Work work) throws Exception {
		IUserAdmin users = get(IUserAdmin.class);
		UserContext.setAuthorization(users.getAuthorization(users.getUserByName("admin"), "passw0rd"));
		try {
			work.run();
		} finally {
			UserContext.setAuthorization(null);
		}
	}

	/**
	 * Waits until the check holds, looking every 100 ms; fails when it does not within millis.
	 */
	public static void await(String what, long millis, Check check) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!check.holds()) {
			if (System.currentTimeMillis() > end)
				fail("Not seen: " + what);
			Thread.sleep(100);
		}
	}

	/** Waits up to 2 minutes for the job to end; fails when it does not. */
	public static void finish(Job job) throws Exception {
		assertTrue("Not done: " + job, job.join(120000, null));
	}

	/** What the console prints for the command, typed at it. */
	public static String console(String command) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		CommandSession session = get(CommandProcessor.class).createSession(new ByteArrayInputStream(new byte[0]), out, out);
		try {
			session.execute(command);
		} finally {
			session.close();
		}
		return out.toString(Charset.defaultCharset());
	}

	/** The audit log as its three rolling files hold it now, newest first. */
	public static AuditLogModel auditLog() throws Exception {
		File logs = Locations.getLogsDir();
		AuditLogModel model = new AuditLogModel(null);
		model.readRolling(new File[] { new File(logs, "auditlog0.xml"), new File(logs, "auditlog1.xml"),
				new File(logs, "auditlog2.xml") });
		return model;
	}

	/**
	 * The newest audit record of that label written since the time, waiting up to 5 seconds for it.
	 */
	public static IAuditLogEntry audited(String label, long since) throws Exception {
		for (int i = 0; i < 50; i++) {
			for (IAuditLogEntry e : auditLog()) {
				if (label.equals(e.getLabel()) && e.getCreated() >= since)
					return e;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("not audited: " + label);
	}

	/** The health provider of that component, waiting up to 20 seconds for it. */
	public static IHealthProvider health(String component) throws Exception {
		ServiceTracker<IHealthProvider, IHealthProvider> st = new ServiceTracker<IHealthProvider, IHealthProvider>(
				context(), context().createFilter("(&(objectClass=" + IHealthProvider.class.getName()
						+ ")(component.name=" + component + "))"), null);
		st.open();
		IHealthProvider provider = st.waitForService(20000);
		assertNotNull(component, provider);
		return provider;
	}

	/** The messages of a health and its children, one a line. */
	public static String messages(Health h) {
		if (h == null)
			return "";
		StringBuilder s = new StringBuilder(String.valueOf(h.getMessage()));
		if (h.getChildren() != null) {
			for (Health child : h.getChildren())
				s.append('\n').append(messages(child));
		}
		return s.toString();
	}
}
