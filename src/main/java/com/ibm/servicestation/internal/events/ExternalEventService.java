package com.ibm.servicestation.internal.events;

import com.ibm.servicestation.core.Messages;
import com.ibm.servicestation.external.support.events.ExternalEvent;
import com.ibm.servicestation.external.support.events.ExternalEventResponse;
import com.ibm.servicestation.external.support.events.ExternalEventServer;
import com.ibm.servicestation.external.support.events.IExternalEventConstants;
import com.ibm.servicestation.external.support.events.IExternalEventHandler;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.utils.DateTimeFormat;
import com.ibm.servicestation.utils.Duration;
import com.ibm.servicestation.utils.StringHelper;

import java.lang.invoke.MethodHandles;
import java.util.Dictionary;

import org.eclipse.core.runtime.jobs.IJobManager;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.osgi.util.NLS;
import org.osgi.service.component.ComponentContext;

/**
 * Provides service to external events delivered by the external event server.  The server is started and
 * stopped with this component.  Upon receipt of an event, handleSend() is invoked to determine action to take
 * based on the event's topic.  Jobs belonging to this service are canceled when the service is
 * deactivated.
 */
public class ExternalEventService implements IExternalEventConstants, IExternalEventHandler {

	private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());
	
	/** Whether the component is alive.  Set in/by activate(). */
	private boolean alive_;
	/** The server that listens for external events */
	private ExternalEventServer server_;

	private final static int MAX_ATTEMPTS = 5;
	private final static Duration TIME_BETWEEN_ATTEMPTS =  new Duration(0, 0, 0, 15);

	
	/**
	 * Handles an event sent to this service.
	 * Suspect-found events are processed, chase element requests are answered and all other events are ignored.
	 */
	@Override
	public ExternalEventResponse handleSend(ExternalEvent event) {		
			if (logger.isDebugEnabled())
				logger.debug("External event received: " + toString(event));

			String topic = event.getTopic();
			// Suspect-found events get no response object; only chase-element requests return one.
			if ("/sensor/suspect/found".equals(topic)) {
				doSuspectFound(event);
				return null;
			} else if ("/chaseElement".contentEquals(topic)) {
				return doChaseElement();
			} else {
				if (logger.isDebugEnabled())
					logger.debug("External event not handled: " + toString(event));
			}
			return null;
	}

	/**
	 * alive_ is set before the server starts. startServer runs on this thread, so activation can
	 * block through every retry delay. The properties are read only for the debug message.
	 */
	protected void activate(ComponentContext ctx) {
		alive_ = true;
		Dictionary<?,?> props = ctx.getProperties();
		startServer();
		if (logger.isDebugEnabled())
			logger.debug(NLS.bind(Messages.service_activate, this, props));
	}

	protected final void checkAlive() {
		if (!alive_)
			throw new IllegalStateException(NLS.bind(Messages.no_service, this));
	}

	/**
	 * The order matters: mark the service dead first so checkAlive rejects callers, then close the
	 * server so no new events arrive, then cancel and wait for this service's jobs.
	 */
	protected void deactivate(ComponentContext ctx) {
		if (logger.isDebugEnabled())
			logger.debug(NLS.bind(Messages.service_deactivate, this));
		alive_ = false;
		if (server_ != null) {
			server_.close(); 
			server_ = null;			
		}
		cancelJobs(true);
	}

	/**
	 * Cancels jobs whose family is this service. With wait set, it blocks until they finish, and
	 * any exception from the join is dropped.
	 */
	private synchronized void cancelJobs(boolean wait) {
		IJobManager jm = Job.getJobManager();
		jm.cancel(this);
		if (wait)
			try {
				jm.join(this, null);
			} catch (Exception e) {/*ignore*/}
	}


	/**
	 * Synchronized on the service, so suspect-found events are handled one at a time and never
	 * overlap a chase-element reply. Events without an ip.address value are dropped before the
	 * source is examined.
	 */
	private synchronized void doSuspectFound(ExternalEvent event) {

		String source = event.getSource();
		String address = event.getString("ip.address", null);
		if (StringHelper.isEmpty(address)) {
			logger.debug("IP address field is missing or empty");
			return;
		}

		/* 
		 * Only SUSPECT FOUND events from the HMC and VMware sensors are processed
		 */
		if (source.equals("HMC_wrap_dynamic_sensor")) {
			HmcSensorEvent.process(event);
			logger.debug("SUCCESS - Processed by HMC Dynamic Scope Creation");
		} else if (source.equals("VMware_sensor")) {
			VmwareSensorEvent.process(event);
			logger.debug("SUCCESS - Processed by VMware Dynamic Scope Creation");
		} else {
			logger.error("FAIL - Unknown sensor type: " + source);
		}

	}

	private synchronized ExternalEventResponse doChaseElement() {
		return new ExternalEventResponse(0, "Chase element processed");
	}
	
	/** Opens a socket for listening for external events, retrying with increasing delays */
	private void startServer() {
		server_ = new ExternalEventServer(this);

		for (int tries = 1;; tries++) {
			if (logger.isDebugEnabled())
				logger.debug("Starting external event server. attempt = " + tries);
			try {
				server_.open("127.0.0.1", 4444);
				System.out.println("EVENT receiver listening on port: 127.0.0.1:4444");						
				if (logger.isDebugEnabled())
					logger.debug("External event server listening on: 127.0.0.1:4444");			
				return;
			} catch (Exception e) {
				logger.warn("External event server could not be started. attempt = " + tries, e);
				// open is tried MAX_ATTEMPTS + 1 = 6 times before giving up. server_ stays
				// non-null after the last failure, so deactivate still closes it.
				if (tries > MAX_ATTEMPTS) {
					logger.error("Starting of external event server aborted after " + tries + " attempts");
					return;
				}
				// The delay grows linearly with the attempt number: attempt n waits n ×
				// TIME_BETWEEN_ATTEMPTS, so the five waits add up to 15 intervals.
				long ms = TIME_BETWEEN_ATTEMPTS.getMillis() * tries;
				if (logger.isDebugEnabled()) {
					Duration d = new Duration();
					d.setTime(ms);
					logger.debug("Will try to restart in: " + DateTimeFormat.Compact.format(d));
				}
				try {
					Thread.sleep(ms);
				} catch (InterruptedException e1) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}
	
	/**
	 * Masks every occurrence of the "password" property's text in the event's string form before
	 * it is logged. Only String values are masked, and a null event gives null.
	 */
	private String toString(ExternalEvent event) {
		if (event == null)
			return null;
		String s = event.toString();
		Object p = event.getProperty("password");
		if (p instanceof String) {
			String pw = (String)p;
			return s.replace(pw, StringHelper.password(pw));
		}
		return s;
	}
	
}
