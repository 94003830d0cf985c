/*
 * Stand-in for the appliance's primary system, the machine the appliance runs on as the service
 * agent program presents it: an IHealthProvider registered with the machine's host name as
 * system.name. Its health names the machine and its operating system.
 */
package com.ibm.servicestation.stubs;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;

import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;

import com.ibm.servicestation.health.Health;
import com.ibm.servicestation.health.IHealthConstants;
import com.ibm.servicestation.health.IHealthProvider;

public class PrimarySystemStub implements IHealthProvider, IHealthConstants {

	static final String SYSTEM_NAME = "system.name";

	private String name;
	private ServiceRegistration<IHealthProvider> registration;

	protected void activate(ComponentContext ctx) throws UnknownHostException {
		name = InetAddress.getLocalHost().getHostName();
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put(SYSTEM_NAME, name);
		registration = ctx.getBundleContext().registerService(IHealthProvider.class, this, props);
	}

	protected void deactivate(ComponentContext ctx) {
		registration.unregister();
	}

	@Override
	public Health getHealth() {
		return new Health(OK, MAIN_TYPE, 0,
				name + ": " + System.getProperty("os.name") + " " + System.getProperty("os.version"));
	}
}
