package com.ibm.servicestation.tests;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The services of the started appliance, as the test bundle sees them.
 */
public class Services {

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
}
