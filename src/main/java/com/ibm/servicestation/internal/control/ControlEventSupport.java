/*
 * Delivers control events to registered listeners asynchronously on one background thread. post
 * puts events on a blocking queue, and run takes them in order and passes each one to every
 * listener; a listener that throws is printed and skipped, so delivery goes on. open must be
 * called before post has any effect, and close drops pending events and queues a sentinel that
 * ends the loop.
 */
package com.ibm.servicestation.internal.control;

import com.ibm.servicestation.control.ControlEvent;
import com.ibm.servicestation.control.IControlListener;

import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.LinkedBlockingQueue;

public class ControlEventSupport implements Runnable {
	
	final static String  COPYRIGHT = "Acme Confidential\n" + //$NON-NLS-1$
	"Technical Support Appliance Version 2 Release 11 Modification 0\n" +
	"(C) Copyright Acme Ltd. 2011, 2022";
	
	private BlockingQueue<ControlEvent> events;
	private Thread thread;
	private volatile boolean alive;
	private Set<IControlListener> listeners;
	/**
	 * Sentinel matched by identity in run; close queues it to wake a thread blocked in take.
	 */
	private ControlEvent poison;
	
	public ControlEventSupport() {
		super();
		events = new LinkedBlockingQueue<ControlEvent>();
		listeners = new CopyOnWriteArraySet<IControlListener>();
		poison = new ControlEvent(null, 999);
	}
	
	public void addListener(IControlListener listener) {
		listeners.add(listener);
	}
	
	public void close() {
		// Cleared first, so deliver stops between listeners and post drops any new events.
		alive = false;
		events.clear();
		try {
			events.put(poison);
		} catch (InterruptedException debug) {
			events.offer(poison);
			Thread.currentThread().interrupt();
		}
		thread = null;
	}
	
	private void deliver(ControlEvent event) {
		for (IControlListener listener : listeners) {
			if (!alive)
				break;
			deliver(listener, event);
		}
	}
	
	public void deliver(IControlListener listener, ControlEvent event) {
		try {
			listener.updated(event);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	public void open() {
		if (alive)
			throw new IllegalStateException("Already started"); //$NON-NLS-1$
		// Each open gets a fresh queue, so no event queued before the last close is ever
		// delivered.
		events = new LinkedBlockingQueue<ControlEvent>();
		alive = true;
		thread = new Thread(this);
		thread.start();
	}
	
	public void post(ControlEvent event) {
		if (!alive)
			return;
		try {
			events.put(event);
		} catch (InterruptedException ix) {
			ix.printStackTrace();
		}
	}
	
	public void removeListener(IControlListener listener) {
		listeners.remove(listener);
	}
	
	public void run() {
		// Local copy: a later open replaces the field, but this thread keeps taking from the queue
		// it started with.
		BlockingQueue<ControlEvent> queue = events;
		while (alive) {
			try {
				ControlEvent event = queue.take();
				if (event == poison)
					break;
				deliver(event);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
