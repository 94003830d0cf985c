/*
 * Delivers posted SystemHealthEvent objects to the registered ISystemHealthListener services on
 * one background thread, while also tracking those listeners. post queues an event only while the
 * tracker is open. run takes events from the queue, and deliver passes each one to every listener
 * tracked at that moment, printing any listener failure instead of propagating it. close clears
 * the alive flag, stops tracking, empties the queue and queues the poison event so that a worker
 * blocked in take wakes up and leaves its loop.
 */
package com.ibm.servicestation.internal.health;

import com.ibm.servicestation.health.ISystemHealthListener;
import com.ibm.servicestation.health.SystemHealthEvent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

public class SystemHealthEventSupport extends ServiceTracker<ISystemHealthListener, ISystemHealthListener> implements Runnable {

	static final String COPYRIGHT =
		"Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Acme Corp. 2011, 2022";

	private BlockingQueue<SystemHealthEvent> events;
	private Thread thread;
	/**
	 * Written by open and close on the caller's thread and read by the worker thread, so it is
	 * volatile to keep the loop condition visible across threads.
	 */
	private volatile boolean alive;
	private SystemHealthEvent poison;
	
	public SystemHealthEventSupport(BundleContext context) {
		super(context, ISystemHealthListener.class.getName(), null);
		events = new LinkedBlockingQueue<SystemHealthEvent>();
		// Queued only by close; because alive is already false by then, deliver drops it and no
		// listener sees it.
		poison = new SystemHealthEvent(null, 999);
	}
	
	@Override
	public ISystemHealthListener addingService(ServiceReference<ISystemHealthListener> reference) {
		System.out.println("***** YO! Listener added! *****");
		return super.addingService(reference);
	}
	
	
	@Override
	public void close() {
		alive = false;
		super.close();
		events.clear();
		// If the put is interrupted, the poison is still offered and the thread's interrupt status
		// is restored.
		try { events.put(poison); } catch (InterruptedException e) { events.offer(poison); Thread.currentThread().interrupt(); }
		thread = null;
	}

	private void deliver(SystemHealthEvent event) {
		if (!alive) return;

		// A fresh snapshot is taken for each event; it is null when no listener is tracked.
		ServiceReference<ISystemHealthListener>[] refs = getServiceReferences();
		if (refs != null) {
			ServiceReference<ISystemHealthListener> ref;
			ISystemHealthListener listener;
			for (int ii = 0; ii < refs.length; ii++) {
				ref = refs[ii]; 
				listener = getService(ref);
				try {
					listener.updated(event);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}
	
	@Override
	public void open() {
		if (alive) {
			throw new IllegalStateException("Already started");
		}
		// The flag is set before the thread starts, so run's loop condition holds when the worker
		// first checks it.
		alive = true;
		thread = new Thread(this);
		thread.start();

		super.open();
	}
	
	public void post(SystemHealthEvent event) {
		if (alive) {
			try {
				// Events posted before open or after close are dropped without notice.
				events.put(event);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
		
	/**
	 * Every exception, including an interrupt, is printed; only a cleared alive flag ends the
	 * loop.
	 */
	public void run() {
		SystemHealthEvent event;
		while (alive) {
			try {
				event = events.take();
				deliver(event);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}		
	}
	
}
