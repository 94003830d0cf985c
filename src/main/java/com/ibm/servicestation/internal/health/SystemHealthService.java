/*
 * OSGi component that computes the overall system health on demand. activate opens a tracker over
 * all IHealthProvider services and starts a SystemHealthEventSupport; deactivate closes both.
 * getOverall rebuilds a MultiHealth on each call from an internal check and from every tracked
 * provider's getHealth result. The internal check needs a primary system reference bound through
 * setPrimarySystem. An exception from a provider is logged at debug level and that provider is
 * skipped.
 */
package com.ibm.servicestation.internal.health;

import com.ibm.servicestation.core.Messages;
import com.ibm.servicestation.health.Health;
import com.ibm.servicestation.health.IHealthConstants;
import com.ibm.servicestation.health.IHealthProvider;
import com.ibm.servicestation.health.ISystemHealth;
import com.ibm.servicestation.health.MultiHealth;
import com.ibm.servicestation.jobs.IJobConstants;
import com.ibm.servicestation.logging.Log;

import java.lang.invoke.MethodHandles;
import java.util.Dictionary;

import org.eclipse.osgi.util.NLS;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;
import org.osgi.util.tracker.ServiceTracker;

public class SystemHealthService implements ISystemHealth, IHealthConstants, IJobConstants {
	static final String COPYRIGHT =
		"Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Acme Corp. 2011, 2022";

	private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());
	
	/**
	 * Not volatile; getOverall throws IllegalStateException once deactivate has cleared it.
	 */
	private boolean alive;
	/**
	 * Bound by setPrimarySystem; unsetPrimarySystem clears it whatever reference is passed.
	 */
	private ServiceReference<IHealthProvider> system;
	private Health overall;
	private SystemHealthEventSupport support;
	private ServiceTracker<IHealthProvider, IHealthProvider> tracker;
	
	protected void activate(ComponentContext ctx) {
		alive = true;

		Dictionary<?, ?> props = ctx.getProperties();

		tracker = new ServiceTracker<IHealthProvider, IHealthProvider>(
				ctx.getBundleContext(), IHealthProvider.class.getName(),
				null);
		tracker.open();
		
		support = new SystemHealthEventSupport(ctx.getBundleContext());
		support.open();
		
		if (logger.isDebugEnabled()) {
			logger.debug(NLS.bind(Messages.service_activate, this, props));
		}		
	}

	private void checkAlive() {
		if (!alive) {
			throw new IllegalStateException();
		}
	}

	protected void deactivate(ComponentContext ctx) {
		if (logger.isDebugEnabled()) {
			logger.debug(NLS.bind(Messages.service_deactivate, this));
		}		
		// Cleared before the tracker is nulled, so a later getOverall fails in checkAlive instead
		// of reaching update with a null tracker.
		alive = false;
		
		if (tracker != null) {
			tracker.close();
			tracker = null;
		}
		if (support != null) {
			support.close();
			support = null;
		}
	}

	private Health getInternalHealth() {
		// Holds no entries while a primary system is bound, or one SEVERE entry when it is not;
		// update adds the result only when it is not ok.
		MultiHealth issues = new MultiHealth("monitor", 0, null);
		if (system == null) {
			issues.add(new Health(SEVERE, "monitor", 0, Messages.health_no_primary_system, "labelHealthNoPrimarySystem", null));		
		}
		return issues;
	}
	
	@Override
	public synchronized Health getOverall() {
		checkAlive();
		// The cached field is overwritten on every call; the method and update both lock this
		// object.
		overall = update();
		return overall;
	}

	protected void setPrimarySystem(ServiceReference<IHealthProvider> ref) {
		system = ref;
	}
	
	protected void unsetPrimarySystem(ServiceReference<IHealthProvider> ref) {
		system = null;
	}
		
	private synchronized Health update() {
		MultiHealth issues = new MultiHealth("Overall", 0, Messages.health_running, "labelHealthRunning", null);

		Health internal = getInternalHealth();
		if (!internal.isOk()) {
			issues.add(internal);
		}
		
		// Null when no provider is tracked, and then the result holds only the internal issues.
		ServiceReference<IHealthProvider>[] providers = tracker.getServiceReferences();
		if (providers != null) {
			IHealthProvider service;
			Health issue;
			for (ServiceReference<IHealthProvider> provider : providers) {
				// A provider that is unregistered between these two calls yields null, and the
				// exception that follows is logged like any other provider failure.
				service = tracker.getService(provider);
				try {
					issue = service.getHealth();
					// A provider that returns null adds nothing to the result.
					if (issue != null) issues.add(issue);
				} catch (Exception e) {
					logger.debug("Unexpected exception from: " + provider, e);
				}
			}
		}
		
		return issues;
	}
}
