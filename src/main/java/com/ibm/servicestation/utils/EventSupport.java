package com.ibm.servicestation.utils;

import com.ibm.servicestation.core.Activator;
import com.ibm.servicestation.logging.Log;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.ParameterizedType;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.osgi.util.tracker.ServiceTracker;

/**
 * Delivers posted events, one at a time in the order posted, on a thread of its own to every
 * registered service of the listener type L (whiteboard). L is taken from the type arguments of
 * the subclass, so an instance is made as a subclass that names both, e.g.
 * {@code new EventSupport<MyEvent, IMyListener>() { protected void deliver(...) {...} }}.
 *
 * @param <E> the event type
 * @param <L> the listener service type
 */
public abstract class EventSupport<E, L> implements Runnable {
	static final String COPYRIGHT = "Example Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

	private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	/**
	 * Put on the queue by close so that a worker blocked in take() returns.
	 */
	private static final Object POISON = new Object();

	private final String listenerClass;
	private final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
	private ServiceTracker<L, L> tracker;
	private Thread thread;
	private volatile boolean alive;

	public EventSupport() {
		ParameterizedType type = (ParameterizedType) getClass().getGenericSuperclass();
		listenerClass = ((Class<?>) type.getActualTypeArguments()[1]).getName();
	}

	/**
	 * Hands one event to one listener; a listener that throws is logged and the others still get
	 * the event.
	 */
	protected abstract void deliver(L listener, E event);

	public synchronized void open() {
		if (alive) {
			throw new IllegalStateException("Already started"); //$NON-NLS-1$
		}
		alive = true;
		tracker = new ServiceTracker<L, L>(Activator.context, listenerClass, null);
		tracker.open();
		thread = new Thread(this, "Events to " + listenerClass); //$NON-NLS-1$
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Stops the delivery; events not yet delivered are dropped.
	 */
	public synchronized void close() {
		if (!alive) {
			return;
		}
		alive = false;
		events.clear();
		events.add(POISON);
		tracker.close();
		thread = null;
	}

	/**
	 * Queues the event for delivery. Events posted before open or after close are dropped.
	 */
	public void post(E event) {
		if (alive) {
			events.add(event);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void run() {
		ServiceTracker<L, L> listeners = tracker;
		while (alive) {
			Object event;
			try {
				event = events.take();
			} catch (InterruptedException e) {
				continue;
			}
			if (event == POISON) {
				break;
			}
			for (L listener : listeners.getTracked().values()) {
				if (!alive) {
					break;
				}
				try {
					deliver(listener, (E) event);
				} catch (Throwable t) {
					logger.error("Event delivery failed: " + event, t); //$NON-NLS-1$
				}
			}
		}
	}
}
