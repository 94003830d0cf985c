/*
 * Stand-in for the service agent program's registration data: the contact and the location of the
 * appliance's owner, kept in Config Admin as the configurations com.ibm.esa.DefaultContact and
 * com.ibm.esa.DefaultLocation. Each is a ManagedService registered with that service.pid whose
 * service properties are the configuration's properties (e.g. contact.company), brought up to
 * date whenever the configuration changes; with no configuration it carries only its service.pid.
 */
package com.ibm.servicestation.stubs;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.component.ComponentContext;

public class RegistrationDataStub {

	static final String CONTACT = "com.ibm.esa.DefaultContact";
	static final String LOCATION = "com.ibm.esa.DefaultLocation";

	private final Data contact = new Data(CONTACT);
	private final Data location = new Data(LOCATION);

	protected void activate(ComponentContext ctx) {
		contact.register(ctx.getBundleContext());
		location.register(ctx.getBundleContext());
	}

	protected void deactivate(ComponentContext ctx) {
		contact.unregister();
		location.unregister();
	}

	private static class Data implements ManagedService {

		private final String pid;
		private ServiceRegistration<ManagedService> registration;

		Data(String pid) {
			this.pid = pid;
		}

		synchronized void register(BundleContext bc) {
			registration = bc.registerService(ManagedService.class, this, properties(null));
		}

		synchronized void unregister() {
			registration.unregister();
			registration = null;
		}

		@Override
		public synchronized void updated(Dictionary<String, ?> config) {
			if (registration != null)
				registration.setProperties(properties(config));
		}

		private Hashtable<String, Object> properties(Dictionary<String, ?> config) {
			Hashtable<String, Object> props = new Hashtable<String, Object>();
			if (config != null) {
				for (Enumeration<String> keys = config.keys(); keys.hasMoreElements();) {
					String key = keys.nextElement();
					props.put(key, config.get(key));
				}
			}
			props.put(Constants.SERVICE_PID, pid);
			return props;
		}
	}
}
