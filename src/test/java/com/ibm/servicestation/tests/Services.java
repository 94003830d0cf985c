package com.ibm.servicestation.tests;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.eclipse.core.runtime.jobs.Job;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.util.tracker.ServiceTracker;

import com.ibm.servicestation.security.IUserAdmin;
import com.ibm.servicestation.security.UserContext;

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
}
