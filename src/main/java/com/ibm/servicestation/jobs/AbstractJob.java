package com.ibm.servicestation.jobs;

import com.ibm.servicestation.core.Activator;
import com.ibm.servicestation.enable.IEnable;
import com.ibm.servicestation.enable.IEnableConstants;
import com.ibm.servicestation.logging.Log;

import java.lang.invoke.MethodHandles;
import java.util.Calendar;
import java.util.List;

import org.eclipse.core.runtime.jobs.Job;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * The base of the jobs of this bundle. What others need to know about a job (its pid, initiator,
 * status messages and retry state) is kept in its job properties, named in {@link IJobConstants}.
 */
public abstract class AbstractJob extends Job {

	static final String COPYRIGHT = "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Acme Corp. 2011, 2022"; //$NON-NLS-1$

	private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	/**
	 * True when the IEnable service is there and its code has the ENABLED bit.
	 */
	private static boolean isSystemEnabled() {
		BundleContext ctx = Activator.context;
		ServiceReference<IEnable> ref = ctx.getServiceReference(IEnable.class);
		if (ref == null) {
			return false;
		}
		IEnable enable = ctx.getService(ref);
		try {
			return enable != null && (enable.getCode() & IEnableConstants.ENABLED) == IEnableConstants.ENABLED;
		}
		finally {
			ctx.ungetService(ref);
		}
	}

	private Object family;
	private boolean checkEnable;

	public AbstractJob(String name) {
		super(name);
	}

	@Override
	public boolean belongsTo(Object family) {
		return this.family == family;
	}

	/**
	 * Null or "System" when the system started the job.
	 */
	public String getInitiator() {
		return (String) getProperty(IJobConstants.JOB_INITIATOR_QN);
	}

	/**
	 * @param checkEnable true to run only while the system is enabled; a run found not enabled
	 *        when it is about to start is skipped
	 */
	public void setCheckEnable(boolean checkEnable) {
		this.checkEnable = checkEnable;
	}

	/**
	 * @param family the object the job belongs to, for the job manager's find, cancel and join
	 */
	public void setFamily(Object family) {
		this.family = family;
	}

	public void setInitiator(String initiator) {
		setProperty(IJobConstants.JOB_INITIATOR_QN, initiator);
	}

	/**
	 * @param pid the pid the job's runs are recorded under by the job historian
	 */
	public void setJobPid(String pid) {
		setProperty(IJobConstants.JOB_PID_QN, pid);
	}

	/**
	 * @param pending true while the job waits to retry
	 */
	public void setRetryPending(boolean pending) {
		setProperty(IJobConstants.JOB_RETRY_PENDING_QN, String.valueOf(pending));
	}

	/**
	 * @param time when the next retry is due
	 */
	public void setRetrySchedule(Calendar time) {
		setProperty(IJobConstants.JOB_RETRY_SCHEDULE_QN, time);
	}

	/**
	 * @param messages the job's current status messages; null clears them
	 */
	public void setStatusMessages(List<String> messages) {
		setProperty(IJobConstants.JOB_STATUS_MESSAGES_QN, messages);
	}

	@Override
	public boolean shouldRun() {
		if (checkEnable && !isSystemEnabled()) {
			logger.debug("System not enabled, job skipped: " + this); //$NON-NLS-1$
			return false;
		}
		return true;
	}

}
