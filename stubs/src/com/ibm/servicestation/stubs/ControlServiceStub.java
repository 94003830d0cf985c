/*
 * Stand-in for the service agent program's control service: it keeps whether the machine is
 * suspended, tells every IControlListener service when that changes (type 1 suspended, 0
 * resumed), and records each restart and shutdown request in a log in its bundle's data area
 * instead of acting on it.
 */
package com.ibm.servicestation.stubs;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Date;

import org.osgi.service.component.ComponentContext;
import org.osgi.util.tracker.ServiceTracker;

import com.ibm.esa.control.ControlEvent;
import com.ibm.esa.control.IControlListener;
import com.ibm.esa.control.IControlService;

public class ControlServiceStub implements IControlService {

	static final String LOG_NAME = "control.log";

	private int status;
	private File log;
	private ServiceTracker<IControlListener, IControlListener> listeners;

	protected void activate(ComponentContext ctx) {
		log = ctx.getBundleContext().getDataFile(LOG_NAME);
		listeners = new ServiceTracker<IControlListener, IControlListener>(ctx.getBundleContext(), IControlListener.class, null);
		listeners.open();
	}

	protected void deactivate(ComponentContext ctx) {
		listeners.close();
	}

	@Override
	public synchronized int getControlStatus() {
		return status;
	}

	@Override
	public void restart() {
		record("restart");
	}

	@Override
	public void shutdown() {
		record("shutdown");
	}

	@Override
	public void suspend() {
		setStatus(1);
	}

	@Override
	public void resume() {
		setStatus(0);
	}

	private void setStatus(int newStatus) {
		synchronized (this) {
			if (status == newStatus)
				return;
			status = newStatus;
		}
		for (IControlListener listener : listeners.getTracked().values())
			listener.controlChanged(new ControlEvent(newStatus));
	}

	private synchronized void record(String request) {
		try (FileWriter w = new FileWriter(log, true)) {
			w.write(new Date() + " " + request + "\n");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
