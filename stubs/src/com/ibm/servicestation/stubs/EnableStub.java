/*
 * Stand-in for the appliance's enable service, another bundle of the appliance that tells the
 * others whether the appliance is set up and may run its schedules. This one reports an appliance
 * that is set up, with its discovery manager embedded (ENABLED | EMBEDDED); setDebug adds the debug
 * bits to that code and takes them off again. Every IEnableListener service gets a WORLD_CHANGED
 * event with the code when it appears and an ENABLE_CHANGED event on each change, delivered in
 * order on a thread of the stand-in.
 */
package com.ibm.servicestation.stubs;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;
import org.osgi.util.tracker.ServiceTracker;

import com.ibm.servicestation.enable.EnableEvent;
import com.ibm.servicestation.enable.IEnable;
import com.ibm.servicestation.enable.IEnableAdmin;
import com.ibm.servicestation.enable.IEnableConstants;
import com.ibm.servicestation.enable.IEnableListener;

public class EnableStub implements IEnable, IEnableAdmin, IEnableConstants {

	private final int code = ENABLED | EMBEDDED;
	private boolean debug;
	private ComponentContext context;
	private ServiceTracker<IEnableListener, IEnableListener> listeners;
	private ExecutorService events;

	protected void activate(ComponentContext ctx) {
		context = ctx;
		events = Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, "Enable events");
			t.setDaemon(true);
			return t;
		});
		listeners = new ServiceTracker<IEnableListener, IEnableListener>(ctx.getBundleContext(), IEnableListener.class, null) {
			@Override
			public IEnableListener addingService(ServiceReference<IEnableListener> reference) {
				IEnableListener listener = super.addingService(reference);
				post(listener, WORLD_CHANGED, getCode(), getCode());
				return listener;
			}
		};
		listeners.open();
	}

	protected void deactivate(ComponentContext ctx) {
		listeners.close();
		events.shutdownNow();
	}

	private void post(IEnableListener listener, int type, int newCode, int oldCode) {
		events.execute(() -> listener.updated(new EnableEvent(context.getServiceReference(), type, newCode, oldCode)));
	}

	@Override
	public synchronized int getCode() {
		return debug ? code | DEBUG : code;
	}

	@Override
	public void setDebug(boolean debug) {
		int oldCode;
		int newCode;
		synchronized (this) {
			oldCode = getCode();
			this.debug = debug;
			newCode = getCode();
		}
		if (newCode != oldCode) {
			for (IEnableListener listener : listeners.getTracked().values())
				post(listener, ENABLE_CHANGED, newCode, oldCode);
		}
	}
}
