package com.ibm.servicestation.control;

import com.ibm.servicestation.core.Activator;
import com.ibm.servicestation.core.Messages;
import com.ibm.servicestation.jobs.AbstractJob;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.utils.Progress;

import java.lang.invoke.MethodHandles;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;
import org.osgi.util.tracker.ServiceTracker;

/**
 * A run of the scheduled restart: asks the control service to restart the appliance now. The
 * restart is asked for as the system, since a user who starts the run has been checked already.
 */
public class RestartJob extends AbstractJob {

	static final String COPYRIGHT = "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Acme Ltd. 2011, 2022"; //$NON-NLS-1$

	private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	/**
	 * @param owner the admin that starts the job, its family
	 * @param pid the pid its runs are recorded under
	 * @param name the job name
	 */
	public RestartJob(IScheduledRestartAdmin owner, String pid, String name) {
		super(name);
		setFamily(owner);
		setJobPid(pid);
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		IProgressMonitor progress = Progress.monitorFor(monitor);
		progress.beginTask(getName(), 1);
		ServiceTracker<IControl, IControl> tracker = new ServiceTracker<IControl, IControl>(Activator.context,
				IControl.class.getName(), null);
		tracker.open();
		try {
			Progress.checkCanceled(progress);
			IControl control = tracker.getService();
			if (control == null)
				return new Status(IStatus.ERROR, "com.ibm.servicestation.core", Messages.control_control_service_not_found); //$NON-NLS-1$
			control.restart("System", 0); //$NON-NLS-1$
			logger.debug("Restart requested: " + this); //$NON-NLS-1$
			return Status.OK_STATUS;
		} catch (OperationCanceledException oce) {
			return Status.CANCEL_STATUS;
		} catch (Exception e) {
			logger.error(NLS.bind(Messages.control_unexpected_error, e), e);
			return new Status(IStatus.ERROR, "com.ibm.servicestation.core", NLS.bind(Messages.control_unexpected_error, e), e); //$NON-NLS-1$
		} finally {
			tracker.close();
			progress.done();
		}
	}
}
