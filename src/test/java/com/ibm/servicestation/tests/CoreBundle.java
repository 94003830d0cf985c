package com.ibm.servicestation.tests;

import static org.junit.Assert.assertEquals;

import org.osgi.framework.Bundle;

import com.ibm.servicestation.security.IUserAdmin;

/**
 * Restarts the core bundle in the running framework, as a restart of the appliance core does: its
 * components are deactivated and activated again.
 */
class CoreBundle {

	static void restart() throws Exception {
		Bundle core = null;
		for (Bundle b : Services.context().getBundles()) {
			if ("com.ibm.servicestation.core".equals(b.getSymbolicName()))
				core = b;
		}
		core.stop();
		core.start();
		assertEquals(Bundle.ACTIVE, core.getState());
		Services.get(IUserAdmin.class);
	}
}
