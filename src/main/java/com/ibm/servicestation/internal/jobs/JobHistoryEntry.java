/*
 * Holds one job run's record and maps it to and from an OSGi preferences node. save() writes each
 * non-null field under its own key, with times as epoch milliseconds and the result as a "Status"
 * child node whose own children nest as "Status0", "Status1" and so on. load() takes the run id
 * from the node's name, reads each key with a default, and rebuilds the result, turning any status
 * node that has children into a MultiStatus. JobHistorian fills entries through the protected
 * setters and persists them with save.
 */
package com.ibm.servicestation.internal.jobs;

import com.ibm.servicestation.core.Messages;
import com.ibm.servicestation.jobs.IJobHistoryEntry;
import com.ibm.servicestation.utils.DateTimeFormat;
import com.ibm.servicestation.utils.Duration;

import java.util.Calendar;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

public class JobHistoryEntry implements IJobHistoryEntry{
	
	static final String COPYRIGHT = "Sample Vendor Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Sample Vendor 2011, 2022"; //$NON-NLS-1$
	
	/**
	 * Key names inside a run node. save writes them and load reads the same names, so renaming one
	 * makes existing stored values unreadable.
	 */
	private static final String CLASS_NAME = "className"; //$NON-NLS-1$
	private static final String CODE = "code"; //$NON-NLS-1$
	private static final String COMPLETE_TIME = "completionTime"; //$NON-NLS-1$
	private static final String JOB_ID = "jobId"; //$NON-NLS-1$
	private static final String INITIATOR = "initiator"; //$NON-NLS-1$
	private static final String MESSAGE = "message"; //$NON-NLS-1$
	private static final String NAME = "name"; //$NON-NLS-1$
	private static final String PLUGIN_ID = "pluginId"; //$NON-NLS-1$
	private static final String RUN_TIME = "runTime"; //$NON-NLS-1$
	private static final String SCHEDULED_TIME = "scheduledTime"; //$NON-NLS-1$
	private static final String SEVERITY = "severity"; //$NON-NLS-1$
	private static final String STATE = "state"; //$NON-NLS-1$
	
	/**
	 * Name of the child node that holds the result; saveStatus also uses it as the prefix for
	 * nested child statuses.
	 */
	private static final String STATUS_PATH = "Status"; //$NON-NLS-1$
	
	/**
	 * Reads a millisecond time with -1 as the default, so a missing key, or a stored -1, gives
	 * null.
	 */
	private static Calendar getTime(Preferences node, String name) {
		Calendar c = null;
		long t = node.getLong(name, -1);
		if (t != -1) {
			c = Calendar.getInstance();
			c.setTimeInMillis(t);
		}
		return c;
	}

	/**
	 * Skips null values, which leaves any earlier value under that key in place.
	 */
	private static void put(Preferences p, String key, String value) {
		if (value != null) {
			p.put(key, value);
		}
	}

	private Calendar completionTime;
	private String className;
	private String jobId;
	private String jobPid;
	private String name;
	private String initiator;
	private Calendar runTime;
	private Calendar scheduledTime;
	/**
	 * Stays 0 until set; JobHistorian uses 0 for scheduled, 1 for running and 2 for done.
	 */
	private int state = 0;
	private IStatus result;
	
	public JobHistoryEntry() {
	}
	
	/**
	 * Builds an entry straight from a stored run node through load.
	 */
	public JobHistoryEntry(Preferences node) {
		load(node);
	}

	/* (non-Javadoc)
	 * @see com.ibm.servicestation.jobs.IJobHistoryEntry#getCompletionTime()
	 */
	@Override
	public Calendar getCompletionTime() {
		return completionTime;
	}
	
	/**
	 * Returns null before the run has started, and uses the current time as the end while it is
	 * still running. The end is passed first and the start second, e.g. completion then runTime.
	 */
	public Duration getDuration() {
		if (runTime == null) return null;
		Calendar c = completionTime;
		if (c == null) c = Calendar.getInstance();
		return new Duration(c, runTime);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.servicestation.jobs.IJobHistoryEntry#getInitiator()
	 */
	@Override
	public String getInitiator() {
		return initiator;
	}

	/* (non-Javadoc)
	 * @see com.ibm.servicestation.jobs.IJobHistoryEntry#getJobClassName()
	 */
	@Override
	public String getJobClassName() {
		return className;
	}

	/* (non-Javadoc)
	 * @see com.ibm.servicestation.jobs.IJobHistoryEntry#getJobId()
	 */
	@Override
	public String getJobId() {
		return jobId;
	}

	/* (non-Javadoc)
	 * @see com.ibm.servicestation.jobs.IJobHistoryEntry#getJobName()
	 */
	@Override
	public String getJobName() {
		return name;
	}

	/* (non-Javadoc)
	 * @see com.ibm.servicestation.jobs.IJobHistoryEntry#getJobPid()
	 */
	@Override
	public String getJobPid() {
		return jobPid;
	}

	/* (non-Javadoc)
	 * @see com.ibm.servicestation.jobs.IJobHistoryEntry#getPerformanceTime()
	 */
	@Override
	public Calendar getPerformanceTime() {
		return runTime;
	}

	/* (non-Javadoc)
	 * @see com.ibm.servicestation.jobs.IJobHistoryEntry#getResult()
	 */
	@Override
	public IStatus getResult() {
		return result;
	}

	/**
	 * Same value as getJobId: the run id is the id assigned when the entry was created.
	 */
	public String getRunId() {
		return jobId;
	}

	/* (non-Javadoc)
	 * @see com.ibm.servicestation.jobs.IJobHistoryEntry#getScheduledTime()
	 */
	@Override
	public Calendar getScheduledTime() {
		return scheduledTime;
	}

	/* (non-Javadoc)
	 * @see com.ibm.servicestation.jobs.IJobHistoryEntry#getState()
	 */
	@Override
	public int getState() {
		return state;
	}

	public void load(Preferences node) {
		// The run id comes from the node's own name, not from a stored key.
		jobId = node.name();
		// save writes jobPid under the "jobId" key, so it is read back from there.
		jobPid = node.get(JOB_ID, null);
		name = node.get(NAME, null);
		initiator = node.get(INITIATOR, null);
		className = node.get(CLASS_NAME, null);
		// Defaults give state 0, and the getTime calls give null times, for a node that lacks
		// those keys.
		state = node.getInt(STATE, 0);
		runTime = getTime(node, RUN_TIME);
		completionTime = getTime(node, COMPLETE_TIME);
		scheduledTime = getTime(node, SCHEDULED_TIME);
		try {
			// A store failure while checking for the status node is ignored, and result keeps its
			// previous value.
			if (node.nodeExists(STATUS_PATH)) {
				result = loadStatus(node.node(STATUS_PATH));
			}
		}
		catch (BackingStoreException e) {
		}
	}

	/**
	 * Missing keys fall back to the core plugin id, code 0 and severity OK. An empty message is
	 * replaced by a standard text only for OK or CANCEL; other severities keep it empty.
	 */
	private IStatus loadStatus(Preferences node) {
		String pluginId = node.get(PLUGIN_ID, "com.ibm.servicestation.core"); //$NON-NLS-1$
		int code = node.getInt(CODE, 0);
		int severity = node.getInt(SEVERITY, IStatus.OK);
		String message = node.get(MESSAGE, ""); //$NON-NLS-1$
		if ("".equals(message)) { //$NON-NLS-1$
			if (severity == IStatus.OK) {
				message = Messages.job_history_ok;
			}
			else if (severity == IStatus.CANCEL) {
				message = Messages.job_history_canceled;
			}
		}
		String[] names = null;
		try {
			names = node.childrenNames();
		}
		catch (BackingStoreException e) {
			e.printStackTrace();
		}
		// A node with no children, or whose children can't be listed, becomes a plain Status.
		if ((names == null) || (names.length == 0)) {
			return new Status(severity, pluginId, code, message, null);
		}
		else {
			// The stored severity is not passed in; the MultiStatus takes the highest severity
			// among the children added to it.
			MultiStatus multi = new MultiStatus(pluginId, code, message, null);
			for (String name : names) {
				IStatus status = loadStatus(node.node(name));
				if (status != null) {
					multi.add(status);
				}
			}
			return multi;
		}
	}

	/**
	 * Writes only non-null strings and times, while state is written every time.
	 */
	public void save(Preferences node) {
		put(node, JOB_ID, jobPid);
		put(node, NAME, name);
		put(node, INITIATOR, initiator);
		put(node, CLASS_NAME, className);
		node.putInt(STATE, state);
		if (runTime != null) {
			node.putLong(RUN_TIME, runTime.getTimeInMillis());
		}
		if (completionTime != null) {
			node.putLong(COMPLETE_TIME, completionTime.getTimeInMillis());
		}
		if (scheduledTime != null) {
			node.putLong(SCHEDULED_TIME, scheduledTime.getTimeInMillis());
		}
		if (result != null) {
			saveStatus(node.node(STATUS_PATH), result);
		}
	}

	/**
	 * Writes severity, code, plugin id and message, then recurses into each child. For example, a
	 * MultiStatus with two children produces Status/Status0 and Status/Status1.
	 */
	private void saveStatus(Preferences node, IStatus status) {
		node.putInt(SEVERITY, status.getSeverity());
		node.putInt(CODE, status.getCode());
		put(node, PLUGIN_ID, status.getPlugin());
		put(node, MESSAGE, status.getMessage());
		IStatus[] children = status.getChildren();
		if (children.length > 0) {
			for (int i = 0; i < children.length; i++) {
				saveStatus(node.node(STATUS_PATH + i), children[i]);
			}
		}
	}

	/**
	 * @param completionTime the completionTime to set
	 */
	protected void setCompletionTime(Calendar completionTime) {
		this.completionTime = completionTime;
	}

	/**
	 * @param initiator the initiator to set
	 */
	protected void setInitiator(String initiator) {
		this.initiator = initiator;
	}
	
	/**
	 * @param className the className to set
	 */
	protected void setJobClassName(String className) {
		this.className = className;
	}

	/**
	 * @param jobId the jobId to set
	 */
	protected void setJobId(String jobId) {
		this.jobId = jobId;
	}

	/**
	 * @param name the name to set
	 */
	protected void setJobName(String name) {
		this.name = name;
	}

	/**
	 * @param jobPid the jobPid to set
	 */
	protected void setJobPid(String jobPid) {
		this.jobPid = jobPid;
	}

	/**
	 * @param runTime the runTime to set
	 */
	protected void setPerformanceTime(Calendar runTime) {
		this.runTime = runTime;
	}

	/**
	 * @param status the status to set
	 */
	protected void setResult(IStatus status) {
		this.result = status;
	}

	/**
	 * @param scheduledTime the scheduledTime to set
	 */
	protected void setScheduledTime(Calendar scheduledTime) {
		this.scheduledTime = scheduledTime;
	}

	/**
	 * @param state the state to set
	 */
	protected void setState(int state) {
		this.state = state;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Times and duration are formatted with DateTimeFormat.Compact. The duration is computed
		// when this is called, so a running entry shows the time elapsed so far.
		final StringBuilder s = new StringBuilder();
		s.append("JobHistoryEntry [completionTime="); //$NON-NLS-1$
		s.append(DateTimeFormat.Compact.format(completionTime));
		s.append(", jobPid="); //$NON-NLS-1$
		s.append(jobPid);
		s.append(", class="); //$NON-NLS-1$
		s.append(className);
		s.append(", name="); //$NON-NLS-1$
		s.append(name);
		s.append(", initiator="); //$NON-NLS-1$
		s.append(initiator);
		s.append(", runTime="); //$NON-NLS-1$
		s.append(DateTimeFormat.Compact.format(runTime));
		s.append(", scheduledTime="); //$NON-NLS-1$
		s.append(DateTimeFormat.Compact.format(scheduledTime));
		s.append(", state="); //$NON-NLS-1$
		s.append(state);
		s.append(", result="); //$NON-NLS-1$
		s.append(result);
		s.append(", getDuration()="); //$NON-NLS-1$
		s.append(DateTimeFormat.Compact.format(getDuration()));
		s.append("]"); //$NON-NLS-1$
		return s.toString();
	}
	
}
