/*
 * Records each Eclipse job's runs in the bundle's OSGi preferences, one node per run under
 * JobHistorys/<pid>/<run id>, and returns that history newest first. A listener added by
 * activate() follows every job. scheduled() caches an entry on the job in state 0, running() saves
 * it as state 1 and opens a Profile, and done() saves it as state 2 with the result, clears the
 * cache and trims the pid to its 10 newest runs. getJobHistory and getLastJobHistory pass each
 * stored run through cleanUp, which closes runs whose job is gone. Both readers throw
 * IllegalStateException unless called between activate() and deactivate().
 */
package com.ibm.servicestation.internal.jobs;

import com.ibm.servicestation.core.Activator;
import com.ibm.servicestation.core.Messages;
import com.ibm.servicestation.jobs.IJobConstants;
import com.ibm.servicestation.jobs.IJobHistorian;
import com.ibm.servicestation.jobs.IJobHistoryEntry;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.utils.Profile;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Dictionary;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.IJobManager;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.osgi.util.NLS;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

public class JobHistorian implements IJobHistorian, IJobConstants {
	
	static final String COPYRIGHT = "Sample Vendor Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Sample Vendor 2011, 2022"; //$NON-NLS-1$
	
	private static final String JOB_HISTORYS = "JobHistorys"; //$NON-NLS-1$
	
	/**
	 * Scans every job the job manager holds, since find(null) matches all families, and returns
	 * the first one whose JOB_PID_QN and JOB_ID_QN properties equal pid and id. Returns null when
	 * either argument is null or no job matches.
	 */
	private static Job findJob(String pid, String id) {
		Job job = null;
		if ((pid != null) && (id != null)) {
			IJobManager jm = Job.getJobManager();
			Job[] jobs = jm.find(null);
			for (Job j : jobs) {
				String i = (String) j.getProperty(JOB_ID_QN);
				String p = (String) j.getProperty(JOB_PID_QN);
				if (pid.equals(p) && id.equals(i)) {
					job = j;
					break;
				}
			}
		}
		return job;
	}

	/**
	 * Joins the parts with '/', e.g. ("JobHistorys", "p", "42") gives "JobHistorys/p/42", the form
	 * getNode expects for a path below the preferences root.
	 */
	private static String path(String... parts) {
		StringBuffer s = new StringBuffer();
		if (parts.length > 0) {
			s.append(parts[0]);
			for (int i = 1; i < parts.length; i++) {
				s.append('/');
				s.append(parts[i]);
			}
		}
		return s.toString();
	}
	
	/**
	 * Receives lifecycle events for every job of the job manager. Only scheduled, running and done
	 * touch the history; the other callbacks only trace.
	 */
	private class JobChangeListener implements IJobChangeListener {
		
		/* (non-Javadoc)
		 * @see org.eclipse.core.runtime.jobs.IJobChangeListener#aboutToRun(org.eclipse.core.runtime.jobs.IJobChangeEvent)
		 */
		@Override
		public void aboutToRun(IJobChangeEvent event) {
			Job job = event.getJob();
			if (logger.isTraceEnabled()) {
				logger.trace("Job about to run: " + job); //$NON-NLS-1$
			}
		}

		/* (non-Javadoc)
		 * @see org.eclipse.core.runtime.jobs.IJobChangeListener#awake(org.eclipse.core.runtime.jobs.IJobChangeEvent)
		 */
		@Override
		public void awake(IJobChangeEvent event) {
			Job job = event.getJob();
			if (logger.isTraceEnabled()) {
				logger.trace("Job awake: " + job); //$NON-NLS-1$
			}
		}

		/* (non-Javadoc)
		 * @see org.eclipse.core.runtime.jobs.IJobChangeListener#done(org.eclipse.core.runtime.jobs.IJobChangeEvent)
		 */
		@Override
		public void done(IJobChangeEvent event) {
			Job job = event.getJob();
			IStatus result = event.getResult();
			if (logger.isTraceEnabled()) {
				logger.trace("Job done: " + job + " result: " + result); //$NON-NLS-1$//$NON-NLS-2$
			}
			// Passing true builds a fresh entry if the job has none cached, so a run whose earlier
			// events were missed is still recorded.
			JobHistoryEntry entry = getEntry(job, true);
			entry.setState(2);
			entry.setCompletionTime(Calendar.getInstance());
			entry.setResult(result);
			// Holds the same monitor that cleanUp uses to re-read and close stale runs, so the two
			// never write the same run at once.
			synchronized (JobHistorian.this) {
				updateEntry(entry);
			}
			// The next run of this job instance gets its own entry and run id.
			job.setProperty(JOB_HISTORY_ENTRY_QN, null);
			// Leaves only the 10 highest run ids for this pid in the store.
			pruneHistory(entry.getJobPid(), 10);
			
			// This is the Profile that running() opened; it is closed only after the finished
			// entry has been saved.
			Profile profile = (Profile) job.getProperty(JOB_PROFILE_QN);
			if (profile != null) {
				profile.close();
				if (logger.isTraceEnabled()) {
					logger.trace(NLS.bind(Messages.job_history_profile, job.getName(), profile));
				}
			
			}
		}

		/* (non-Javadoc)
		 * @see org.eclipse.core.runtime.jobs.IJobChangeListener#running(org.eclipse.core.runtime.jobs.IJobChangeEvent)
		 */
		@Override
		public void running(IJobChangeEvent event) {
			Job job = event.getJob();
			if (logger.isTraceEnabled()) {
				logger.trace("Job running: " + job); //$NON-NLS-1$
			}
			// This is the run's first write to the store: state 1 with its start time.
			JobHistoryEntry entry = getEntry(job, true);
			entry.setPerformanceTime(Calendar.getInstance());
			entry.setState(1);
			updateEntry(entry);
			
			// Kept on the job so that done() closes this same Profile.
			Profile profile = new Profile();
			profile.open();
			job.setProperty(IJobConstants.JOB_PROFILE_QN, profile);
		}

		/* (non-Javadoc)
		 * @see org.eclipse.core.runtime.jobs.IJobChangeListener#scheduled(org.eclipse.core.runtime.jobs.IJobChangeEvent)
		 */
		@Override
		public void scheduled(IJobChangeEvent event) {
			Job job = event.getJob();
			if (logger.isTraceEnabled()) {
				logger.trace("Job scheduled: " + job); //$NON-NLS-1$
			}
			// Only caches the state-0 entry on the job; nothing reaches the store until running().
			getEntry(job, true);
		}

		/* (non-Javadoc)
		 * @see org.eclipse.core.runtime.jobs.IJobChangeListener#sleeping(org.eclipse.core.runtime.jobs.IJobChangeEvent)
		 */
		@Override
		public void sleeping(IJobChangeEvent event) {
			Job job = event.getJob();
			if (logger.isTraceEnabled()) {
				logger.trace("Job sleeping: " + job); //$NON-NLS-1$
			}
		}

	}

	private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());
	
	/**
	 * True only between activate() and deactivate(); checkAlive rejects reads outside that window.
	 */
	private boolean alive;
	
	/**
	 * A single instance, so deactivate() removes exactly the listener that activate() added.
	 */
	private JobChangeListener listener = new JobChangeListener();
	
	/**
	 * Hook to activate this service (from DS)
	 * 
	 * @param ctx 
	 */
	protected void activate(ComponentContext ctx) {
		alive = true;
		Dictionary<?, ?> props = ctx.getProperties();
		// From here on, every job the job manager runs is tracked.
		Job.getJobManager().addJobChangeListener(listener);
		if (logger.isDebugEnabled()) {
			logger.debug(NLS.bind(Messages.service_activate, this, props));
		}		
	}

	private void checkAlive() {
		if (!alive)
		{
			throw new IllegalStateException();
		}
	}
	
	/**
	 * A stored run still in state 1 whose job the job manager no longer holds is closed as state 2
	 * with a WARNING "Unknown" result and saved. Reading history can therefore write to the store.
	 * A job that has just ended leaves the job manager before done() saves it, so the entry is read
	 * again under the lock that done() saves under.
	 */
	private void cleanUp(JobHistoryEntry entry) throws BackingStoreException {
		int state = entry.getState();
		if (state == 1) {
			String pid = entry.getJobPid();
			String run = entry.getRunId();
			// The run id is also set as the job's JOB_ID_QN, so a live run is found by its pid and
			// run id.
			Job job = findJob(pid, run);
			if (job == null) {
				synchronized (this) {
					// Reloading under the lock means that if done() saved state 2 in the meantime,
					// the reload shows it and nothing is overwritten.
					Preferences node = getNode(path(JOB_HISTORYS, pid, run), false);
					if (node != null) {
						entry.load(node);
					}
					if (entry.getState() == 1) {
						IStatus result = new Status(
								IStatus.WARNING,
								"com.ibm.servicestation.core", //$NON-NLS-1$
								"Unknown"); //$NON-NLS-1$
						entry.setState(2);
						entry.setResult(result);
						updateEntry(entry);
						pruneHistory(pid, 10);
					}
				}
			}				
		}
	}

	/**
	 * Hook to deactivate this service (from DS)
	 * 
	 * @param ctx 
	 */
	protected void deactivate(ComponentContext ctx) {
		if (logger.isDebugEnabled()) {
			logger.debug(NLS.bind(Messages.service_deactivate, this));
		}
		alive = false;
		Job.getJobManager().removeJobChangeListener(listener);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.servicestation.jobs.IJobHistorian#getJobHistory(java.lang.String)
	 */
	@Override
	public List<IJobHistoryEntry> getJobHistory(String pid) {
		checkAlive();
		List<IJobHistoryEntry> list = null;
		String path = path(JOB_HISTORYS,pid);
		try {
			Preferences root = getNode(path, false);
			// A pid with no stored node yields null rather than an empty list.
			if (root != null) {
				list = new ArrayList<IJobHistoryEntry>();
				String[] runIds = root.childrenNames();
				// Ids sort as strings in reverse; for ids of equal length this puts the newest run
				// first.
				Arrays.sort(runIds, Collections.reverseOrder());
				for (String runId : runIds) {
					Preferences node = root.node(runId);
					JobHistoryEntry entry = new JobHistoryEntry(node);
					cleanUp(entry);
					list.add(entry);
				}
			}
		}
		catch (Exception e) {
			// Any store or cleanUp failure reaches the caller as IllegalStateException.
			throw new IllegalStateException(e);
		}		
		return list;
	}

	/* (non-Javadoc)
	 * @see com.ibm.servicestation.jobs.IJobHistorian#getLastJobHistory(java.lang.String)
	 */
	@Override
	public IJobHistoryEntry getLastJobHistory(String pid) {
		checkAlive();
		String path = path(JOB_HISTORYS,pid);
		try {
			Preferences root = getNode(path, false);
			if (root != null) {
				String[] runIds = root.childrenNames();
				Arrays.sort(runIds, Collections.reverseOrder());
				for (String runId : runIds) {
					Preferences node = root.node(runId);
					JobHistoryEntry entry = new JobHistoryEntry(node);
					cleanUp(entry);
					// The first id in reverse order is the newest run, so the loop returns on its
					// first pass.
					return entry;
				}
			}
		}
		catch (Exception e) {
			// Unlike getJobHistory, a failure here is printed and reported as null.
			e.printStackTrace();
		}		
		return null;
	}

	/**
	 * With create false, a missing path returns null instead of being created. With create true,
	 * node() creates any missing ancestors.
	 */
	private Preferences getNode(String path, boolean create) throws BackingStoreException 
	{
		Preferences root = Activator.getDefault().getPreferences();
		if (!create) {
			if (!root.nodeExists(path)) {
				return null;
			}
		}
		return root.node(path);
	}

	/**
	 * Caches the current run's entry on the job itself. The run id is the millisecond time of
	 * first creation and is also set as the job's JOB_ID_QN so findJob can locate it.
	 */
	private JobHistoryEntry getEntry(Job job, boolean create) {
		JobHistoryEntry entry;
		Calendar now = Calendar.getInstance();
		entry = (JobHistoryEntry) job.getProperty(JOB_HISTORY_ENTRY_QN);
		if ((entry == null) && create) {
			// The run id is the current time in milliseconds, taken once here and reused as the
			// scheduled time.
			String id = String.valueOf(now.getTimeInMillis());
			entry = new JobHistoryEntry();
			entry.setJobId(id);
			entry.setJobPid((String) job.getProperty(JOB_PID_QN));
			entry.setJobName(job.getName());
			entry.setState(0);
			entry.setScheduledTime(now);
			entry.setInitiator((String) job.getProperty(JOB_INITIATOR_QN));
			entry.setJobClassName(job.getClass().getName());
			job.setProperty(JOB_ID_QN, id);
			job.setProperty(JOB_HISTORY_ENTRY_QN, entry);
		}
		return entry;
	}

	/**
	 * Sorts run ids ascending and removes the first sz minus entriesSaved nodes, then flushes. For
	 * example, 13 runs with entriesSaved 10 give d = 3, so the three lowest ids go. Failures are
	 * only logged at debug level.
	 */
	private void pruneHistory(String pid, int entriesSaved) {
		String path = path(JOB_HISTORYS, pid);
		try {
			Preferences root = getNode(path, false);
			if (root != null) {
				String[] names = root.childrenNames();
				Arrays.sort(names);
				int sz = names.length;
				int d = sz - entriesSaved;
				if (d > 0) {
					for (int i = 0; i < d; i++) {
						Preferences node = root.node(names[i]);
						node.removeNode();
					}
					root.flush();
				}
			}
		}
		catch (Exception e) {
			logger.debug("Unexpected error pruning history for: " + pid, e); //$NON-NLS-1$
		}		
	}

	/**
	 * Writes the entry under JobHistorys/<pid>/<run id>, creating the node if needed, and flushes
	 * it. Store errors are logged at debug level and never reach the caller.
	 */
	private void updateEntry(JobHistoryEntry entry) {
		String path = path(JOB_HISTORYS, entry.getJobPid(), entry.getRunId());
		if (null == entry.getJobPid()) return; //entries without a pid are not persisted
		try {
			Preferences node = getNode(path, true);
			entry.save(node);
			node.flush();
		}
		catch (Exception e) {
			logger.debug("Unexpected error updating entry: " + entry, e); //$NON-NLS-1$
		}		
	}
	
}
