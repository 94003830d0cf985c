/*
 * Reports the enabled state and port of each registered remote notification receiver as a health
 * entry, but only while the debug bit from the last enable event is set. activate opens a service
 * tracker over receiver services, getHealth takes a fresh snapshot of it on each call, and
 * deactivate closes and drops it. The alive flag is true between activate and deactivate, and
 * checkAlive throws IllegalStateException outside that window. getHealth returns null with debug
 * off, a MINOR "No providers" entry when no receiver settings could be read, and otherwise a
 * MultiHealth with one OK child per receiver.
 */
package com.ibm.servicestation.internal.notification;

import com.ibm.servicestation.core.Messages;
import com.ibm.servicestation.enable.EnableEvent;
import com.ibm.servicestation.enable.IEnableConstants;
import com.ibm.servicestation.enable.IEnableListener;
import com.ibm.servicestation.health.Health;
import com.ibm.servicestation.health.IHealthConstants;
import com.ibm.servicestation.health.IHealthProvider;
import com.ibm.servicestation.health.MultiHealth;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.notification.IRemoteNotificationReceiver;
import com.ibm.servicestation.notification.ReceiverSettings;
import com.ibm.servicestation.utils.StringHelper;

import java.lang.invoke.MethodHandles;
import java.util.Dictionary;

import org.eclipse.osgi.util.NLS;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Notification configuration health and status.
 */
public class NotificationConfiguration implements IHealthProvider, IHealthConstants, IEnableListener {
	static final String COPYRIGHT = "Example Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

	private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	/**
	 * Created and opened in activate and set to null in deactivate; getHealth reads from it.
	 */
	private ServiceTracker<IRemoteNotificationReceiver, IRemoteNotificationReceiver> tracker;
	private boolean alive;
	/**
	 * Set only by updated; until the first enable event it stays false, so getHealth returns null.
	 */
	private boolean debug;

	/**
	 * Activate the service and start tracking the remote notification receivers.
	 * 
	 * @param ctx
	 *            Component context.
	 */
	protected void activate(ComponentContext ctx) {
		alive = true;
		@SuppressWarnings("unchecked")
		Dictionary<String,?> props = ctx.getProperties();
		// The null customizer tracks the services unchanged; opening right away lets later
		// getHealth calls see receivers that were already registered.
		tracker = new ServiceTracker<IRemoteNotificationReceiver, IRemoteNotificationReceiver>(ctx.getBundleContext(),
				IRemoteNotificationReceiver.class.getName(), null);
		tracker.open();

		if (logger.isDebugEnabled()) {
			logger.debug(NLS.bind(Messages.service_activate, this, props));
		}
	}

	/**
	 * Check if the service is alive (as in active)
	 * 
	 * @throws IllegalStateException
	 */
	protected final void checkAlive() {
		if (!alive) {
			throw new IllegalStateException(NLS.bind(Messages.no_service, this));
		}
	}

	/**
	 * Deactivate the service and stop tracking the remote notification receivers.
	 * 
	 * @param ctx
	 *            Component context.
	 */
	protected void deactivate(ComponentContext ctx) {
		if (logger.isDebugEnabled()) {
			logger.debug(NLS.bind(Messages.service_deactivate, this));
		}

		alive = false;
		if (tracker != null) {
			tracker.close();
			tracker = null;
		}
	}

	/**
	 * Collect the current health of the notification receivers. Only reported
	 * while debug is enabled.
	 */
	@Override
	public Health getHealth() {
		if (!debug) {
			return null;
		}

		// Counts receivers whose settings were read; a receiver that threw is logged and skipped,
		// so if every receiver fails the result is the same as having none.
		int n = 0;
		final MultiHealth issues = new MultiHealth("notification", 0, Messages.health_running, "labelHealthRunning", null);
		ServiceReference<IRemoteNotificationReceiver>[] refs = tracker.getServiceReferences();
		if (refs != null) {
			for (ServiceReference<IRemoteNotificationReceiver> ref : refs) {
				String protocol = (String) ref.getProperty("notification.protocol");
				// A receiver that leaves between the snapshot and this call can yield null; the
				// resulting exception falls into the catch below.
				IRemoteNotificationReceiver service = tracker.getService(ref);
				try {
					ReceiverSettings nrs = service.getSettings();
					String enabled = nrs.isEnabled() ? "enabled" : "not enabled";
					// For example, protocol property "p" with an enabled receiver on port 8080
					// gives the text "p: enabled (on 8080)", and the same three values go into the
					// array argument.
					Health issue = new Health(OK, "notification", 0,
							String.format("%s: %s (on %d)", protocol, enabled, nrs.getPort()), "labelHealthNotification",
							StringHelper.strToArray(protocol, enabled, nrs.getPort() + ""));
					issues.add(issue);
					n++;
				} catch (Exception e) {
					logger.debug("Unexpected exception from: " + ref, e);
				}
			}
		}

		if (n == 0) {
			return new Health(MINOR, "notification", 0, "No providers", "labelHealthNotificationNoProviders", null);
		}

		return issues;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("NotificationAdmin []");
		return builder.toString();
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.servicestation.enable.IEnableListener#updated(com.ibm.servicestation.enable.EnableEvent)
	 */
	@Override
	public void updated(EnableEvent event) {
		int code = event.getCode();
		// Every bit of DEBUG must be present in the code; other bits set alongside it do not
		// matter.
		debug = ((code & IEnableConstants.DEBUG) == IEnableConstants.DEBUG);
		if (logger.isDebugEnabled()) {
			logger.debug("Debug changed: " + debug);
		}
	}
}
