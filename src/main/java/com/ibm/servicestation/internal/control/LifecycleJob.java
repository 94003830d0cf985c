/*
 * Runs a shutdown or a restart as a background job by calling Control's doShutdown or doRestart
 * with itself, so the control can read this job's type and performance time. The performance time
 * is set from outside through setPerformanceTime. getRestartTime and getShutdownTime return it
 * only when the type matches and null otherwise. run turns cancellation into CANCEL_STATUS and any
 * other throwable into a logged ERROR status, and closes the progress monitor on every path.
 */
package com.ibm.servicestation.internal.control;

import com.ibm.servicestation.core.Messages;
import com.ibm.servicestation.jobs.AbstractJob;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.utils.Progress;

import java.lang.invoke.MethodHandles;
import java.util.Calendar;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

public class LifecycleJob extends AbstractJob {

	final static String  COPYRIGHT = "Acme Confidential\n" + //$NON-NLS-1$
	"Technical Support Appliance Version 2 Release 11 Modification 0\n" +
	"(C) Copyright Acme Ltd. 2011, 2022";

	static public enum Type {
		RESTART,
		SHUTDOWN
	};
	
	static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());
	
	private final Control control;
	private final Type type;
	/**
	 * Null until setPerformanceTime is called; it is not set inside run.
	 */
	private Calendar performanceTime;
	
	public LifecycleJob(Control control, Type type, String name) {
		super(name);
		this.control = control;
		this.type = type;
	}
	
	public Calendar getRestartTime() {
		if (type == Type.RESTART)
			return performanceTime;
		return null;
	}
	
	public Calendar getShutdownTime() {
		if (type == Type.SHUTDOWN)
			return performanceTime;
		return null;
	}
	
	public Type getType() {
		return type;
	}
	
	public boolean isShutdownJob() {
		return (type == Type.SHUTDOWN);
	}
	
	protected IStatus run(IProgressMonitor monitor) {
		IProgressMonitor progress = Progress.monitorFor(monitor);
		if (logger.isDebugEnabled()) {
			logger.debug("Lifecycle Job started: " + this); //$NON-NLS-1$
		}
		// Declares 1000 work units, but no units are reported; the finally block marks the task
		// done.
		progress.beginTask(getName(), 1000);
		IStatus status = Status.OK_STATUS;
		try {
			// Cancellation is checked once, before the switch; its OperationCanceledException is
			// returned as CANCEL_STATUS and logged only at debug level.
			Progress.checkCanceled(progress);
			switch (type) {
			case SHUTDOWN:
				control.doShutdown(this);
				break;
			case RESTART:
				control.doRestart(this);
				break;
			}
		} catch (OperationCanceledException oce) {
			logger.debug(NLS.bind(Messages.job_canceled, this));
			return Status.CANCEL_STATUS;
		} catch (Throwable t) {
			logger.error(NLS.bind(Messages.control_unexpected_error, t), t);
			return new Status(IStatus.ERROR, "com.ibm.servicestation.core", NLS.bind(Messages.control_unexpected_error, t), t); //$NON-NLS-1$
		} finally {
			progress.done();
		}
		return status;
	}

	public void setPerformanceTime(Calendar performanceTime) {
		this.performanceTime = performanceTime;
	}
}
