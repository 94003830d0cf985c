/*
 * Keeps a restart job timed by a configured schedule and reports its state as health.
 * updated(Dictionary) merges the new settings over the activation properties, requires a job name,
 * stores the schedule, registers or updates this object as an IJob service and calls updateJob.
 * updateJob also runs when the model API is set or the enable flags change. It arms a Timer that
 * calls startRestart("System") at the next performance time only when a schedule, the api and the
 * ENABLED flag are all present. Otherwise it records the reason in state and cancels jobs. Restart
 * jobs carry this object as their family, so the job manager can find and cancel them, and a
 * finished system job re-arms the timer.
 */
package com.ibm.servicestation.internal.control;

import com.ibm.esa.config.IManagedService;
import com.ibm.servicestation.audit.AuditLog;
import com.ibm.servicestation.audit.AuditLogRecord;
import com.ibm.servicestation.control.IScheduledRestartAdmin;
import com.ibm.servicestation.control.RestartJob;
import com.ibm.servicestation.core.Messages;
import com.ibm.servicestation.enable.EnableEvent;
import com.ibm.servicestation.enable.IEnableConstants;
import com.ibm.servicestation.enable.IEnableListener;
import com.ibm.servicestation.health.Health;
import com.ibm.servicestation.health.IHealthConstants;
import com.ibm.servicestation.health.IHealthProvider;
import com.ibm.servicestation.health.MultiHealth;
import com.ibm.servicestation.jobs.IJob;
import com.ibm.servicestation.jobs.IJobConstants;
import com.ibm.servicestation.jobs.IJobHistorian;
import com.ibm.servicestation.jobs.IJobHistoryEntry;
import com.ibm.servicestation.jobs.MutexLock;
import com.ibm.servicestation.jobs.Schedule;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.model.IModelApi;
import com.ibm.servicestation.model.IModelApiConstants;
import com.ibm.servicestation.model.IModelApiListener;
import com.ibm.servicestation.model.ModelApiEvent;
import com.ibm.servicestation.security.Action;
import com.ibm.servicestation.security.UserContext;
import com.ibm.servicestation.security.UserPermission;
import com.ibm.servicestation.utils.DateTimeFormat;
import com.ibm.servicestation.utils.I18nUtils;
import com.ibm.servicestation.utils.ScheduleFormat;
import com.ibm.servicestation.utils.SimpleDictionary;
import com.ibm.servicestation.utils.StringHelper;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Dictionary;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobManager;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.component.ComponentContext;

public class ScheduledRestartAdmin implements IScheduledRestartAdmin, IManagedService,
		IModelApiListener, IHealthProvider, IHealthConstants, IJob, IJobConstants, IModelApiConstants, IEnableListener, IEnableConstants {
	
	final static String  COPYRIGHT = "Acme Confidential\n" + //$NON-NLS-1$
	"Technical Support Appliance Version 2 Release 11 Modification 0\n" +
	"(C) Copyright Acme Ltd. 2011, 2022";
	    
    /**
     * Both null and "System" count as system-initiated; the match is case-sensitive, so "system"
     * is treated as a user.
     */
    private static boolean isSystemInitiated(String initiator) {
        return initiator == null || "System".equals(initiator); //$NON-NLS-1$
    }
    
    /**
     * This logger is for the ScheduledRestartAdmin Class.
     */
	private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

    static {
        logger.debug("ScheduledRestartAdmin - Class is being loaded."); //$NON-NLS-1$
    }

    /**
     * Set by activate and cleared by deactivate; while false, updated(Dictionary) does nothing,
     * getHealth returns null and finished jobs do not re-arm the timer.
     */
    private boolean alive;	
	private IModelApi api;
	private String pid;
    private IJobHistorian historian;
	private ComponentContext context;
	/**
	 * Bit flags copied from the latest EnableEvent code; read with isSet in updateJob.
	 */
	private int enable = 0;
	
	private static boolean isSet(int flags, int mask) {
		// True only when every bit of mask is set: flags 6 with mask 2 gives true, with mask 3
		// gives false.
		return (flags & mask) == mask;
	}
		
	private SimpleDictionary properties;
	private ServiceRegistration<?> registration;
	private Schedule schedule;
	/**
	 * Written by updateJob and read by getHealth; stays NOT_READY until the first updateJob.
	 */
	private State state = State.NOT_READY;	
	private Timer timer;	
	
	private String jobName;

	/**
	 * Added to every restart job: writes one audit record when the job is scheduled and one when
	 * it is done.
	 */
	public class AuditLogger extends JobChangeAdapter {
		
		public void done(IJobChangeEvent event) {
			IStatus status = event.getResult();
			AuditLogRecord rec = null;
			// Checked in order OK, then warning, then cancel; any other result falls to the error
			// record with the status attached as a child.
			if (status.isOK()) {
				rec = new AuditLogRecord(IStatus.OK, "labelAuditScheduledRestartCompleteSuccess"); //$NON-NLS-1$
			} else if (status.matches(IStatus.WARNING)) {
				rec = new AuditLogRecord(IStatus.WARNING, "labelAuditScheduledRestartCompleteWarnings"); //$NON-NLS-1$
				rec.addChild(new AuditLogRecord(status));
			} else if (status.matches(IStatus.CANCEL)) {
				rec = new AuditLogRecord(IStatus.CANCEL, "labelAuditScheduledRestartCompleteCancel"); //$NON-NLS-1$
			} else {
				rec = new AuditLogRecord(IStatus.ERROR, "labelAuditScheduledRestartCompleteErrors"); //$NON-NLS-1$
				rec.addChild(new AuditLogRecord(status));
			}
			AuditLog.instance().log(rec);
		}

		public void scheduled(IJobChangeEvent event) {
			Job job = event.getJob();
			// A user initiator is named in the audit record, while a system one gets the fixed
			// system label.
			String initiator = (String) job.getProperty(IJobConstants.JOB_INITIATOR_QN);
			if (isSystemInitiated(initiator)) {
				AuditLog.instance().log(IStatus.OK, "labelAuditScheduledRestartInitiatedBySystem"); //$NON-NLS-1$
			} else {
				AuditLog.instance().log(IStatus.OK, "labelAuditScheduledRestartInitiated", initiator); //$NON-NLS-1$
			}
		}
	}
	
	private enum State {
		NOT_CONFIGURED,
		NOT_READY,
		OK,
		SCHEDULE_DISABLED,
		SYSTEM_SUSPENDED;
	}
	
	/**
	 * DS callback.
	 */
	protected synchronized void activate(ComponentContext ctx) {
		logger.debug("Scheduled Restart Admin - Activating...");	//$NON-NLS-1$
		alive = true;
		context = ctx;
		// Kept as the base that each configuration update is merged over.
		properties = new SimpleDictionary(ctx.getProperties());
		// Used both for new RestartJobs and as the key for the job history shown in health.
		pid = (String) properties.get("service.pid"); //$NON-NLS-1$
		if (logger.isDebugEnabled()) {
			logger.debug("Scheduled Restart Admin - Activated - (PID: \"" + pid +"\")."); //$NON-NLS-1$
			logger.debug(NLS.bind(Messages.service_activate, this, properties));
		}
	}
		
	public Job[] getRestartJobs() {
		return Job.getJobManager().find(this);
	}
	
	/**
	 * Schedules a restart job.
	 * @param initiator the user initiating the restart, or null or "System" for a system restart
	 * @return the scheduled job
	 */
	public Job startRestart(String initiator) {
		logger.debug("Starting restart."); //$NON-NLS-1$
		// Only a user's request is checked, against EXECUTE on /schedrestart.
		if (!isSystemInitiated(initiator))
			UserContext.authorize(new UserPermission("/schedrestart", Action.EXECUTE)); //$NON-NLS-1$
		RestartJob job = new RestartJob(this, pid, jobName);
		job.setInitiator(initiator);
		// Family this is what getRestartJobs and cancelJobs match on.
		job.setFamily(this);
		// Only system restarts check the enable flags and re-arm the timer when done, so the next
		// scheduled run gets a timer; user restarts leave the timer as it is.
		if (initiator == null || "System".equals(initiator)) { //$NON-NLS-1$
			job.setCheckEnable(true);
			job.addJobChangeListener(new JobChangeAdapter() {
				public void done(IJobChangeEvent event) {
					logger.debug("Restart Job Scheduled."); //$NON-NLS-1$
					if (alive)
						updateJob();
				}
			});
		}
		job.addJobChangeListener(new AuditLogger());
		job.setUser(true);
		job.setPriority(Job.LONG);
		job.setRule(new MutexLock());
		job.schedule();
		return job;
	}

	public void updated(Dictionary<String,?> props) throws ConfigurationException {
		logger.debug("Updated(Dictionary) - Alive : " + alive + "."); //$NON-NLS-1$ //$NON-NLS-2$
		if (alive) {
			if (logger.isDebugEnabled()) {
				logger.debug(NLS.bind(Messages.service_updated, this, props));
			}
			// Copy of the activation properties overlaid with props, so keys missing from the
			// update keep their activation values.
			SimpleDictionary propDict = new SimpleDictionary(properties);
			String jobName = null;
			Schedule schedule = null;
			if (props != null)
				propDict.putAll(props);
			// job.name is preferred and service.description is the fallback; a non-String value
			// leaves jobName null, which fails below.
			Object o = propDict.get("job.name"); //$NON-NLS-1$
			if (o == null)
				o = propDict.get("service.description"); //$NON-NLS-1$
			if (o instanceof String)
				jobName = (String) o;
			// With no props the default is used, and it is null; a missing or non-String
			// job.schedule also leaves schedule null, which updateJob records as
			// SCHEDULE_DISABLED.
			if (props == null) {
				schedule = getDefaultSchedule();
			} else {
				o = propDict.get("job.schedule"); //$NON-NLS-1$
				if (o instanceof String)
					schedule = Schedule.getScheduleFor((String) o);
			}
			// Thrown before any field is assigned, so a rejected update leaves schedule, jobName
			// and the registration unchanged.
			if (StringHelper.isEmpty(jobName))
				throw new ConfigurationException("job.name", //$NON-NLS-1$
						Messages.null_or_empty_reason);
			this.schedule = schedule;
			this.jobName = jobName;
			// The first accepted update registers the service; later ones only replace its
			// properties.
			if (registration == null) {
				registration = context.getBundleContext().registerService(IJob.class.getName(), this, propDict);
			} else {
				registration.setProperties(propDict);
			}
			updateJob();
		}
	}
	
	private Schedule getDefaultSchedule() {
		logger.debug("Scheduled Restart schedule not yet configured, initialize with default schedule");
		return null;
	}

	private synchronized void updateJob() {
		logger.debug("Updating Scheduled Restart Job."); //$NON-NLS-1$
		// The old timer is always cancelled first, so at most one firing is pending.
		stopTimer();
		boolean enabled = isSet(enable, ENABLED);
		if (schedule != null && api != null && enabled) {
			Calendar now = Calendar.getInstance();
			Calendar next = schedule.getNextPerformance(now);
			// A schedule that yields no next performance gets no timer and reports
			// SCHEDULE_DISABLED.
			if (next == null) {
				state = State.SCHEDULE_DISABLED;
				logger.debug("updateJob() - schedule disabled");
			} else {
				state = State.OK;
				logger.debug("updateJob() - next time " + next.getTime());
				// Each arming starts a new Timer, and stopTimer cancels it on the next update.
				timer = new Timer();
				timer.schedule(new TimerTask() {
					public void run() {
						startRestart("System"); //$NON-NLS-1$
					}
				}, next.getTime());
			}
		} else {
            // Precedence: suspended, then not configured, then missing schedule, else NOT_READY
            // when only the api or the ENABLED flag is missing. A code holding both the suspended
            // and the not-configured bits reports SYSTEM_SUSPENDED. Restart jobs are then
            // cancelled without waiting.
            if (isSet(enable, SYSTEM_SUSPENDED))
            	state = State.SYSTEM_SUSPENDED;
            else if (isSet(enable, NOT_CONFIGURED))
            	state = State.NOT_CONFIGURED;
            else if (schedule == null)
            	state = State.SCHEDULE_DISABLED;
            else
            	state = State.NOT_READY;		
			cancelJobs(false);
		}
	}

    @Override
    public void updated(EnableEvent event) {
    	logger.debug("Updated(EnableEvent) - Alive : " + alive + "."); //$NON-NLS-1$ //$NON-NLS-2$
        // Stored before the type is checked, so an event of any other type still changes what the
        // next updateJob reads.
        enable = event.getCode();
        int type = event.getType();
        if (type == WORLD_CHANGED) {
        	updateJob();
        } else if (type == ENABLE_CHANGED){
	    	int delta = event.getDelta();
			// A delta of exactly these bits does not affect the restart schedule
	    	if (delta != DEBUG)
	    		updateJob();
        } 
    }
	
	public Schedule getSchedule() {
		return schedule;
	}
	
	public Job runNow(String initiator) {
		logger.debug("Run Now: unsupported"); //$NON-NLS-1$
		return null;
	}
	
	protected void setApi(IModelApi api) {
		this.api = api;
		updateJob();
	}
	
	public com.ibm.servicestation.health.Health getHealth() {
		if (!alive)
			return null;
		// The top-level entry is always OK; each state adds its own detail below it.
		MultiHealth multi = new MultiHealth("schedrestart", 0, Messages.health_ok, "labelStatusHealthOk", null); //$NON-NLS-1$ //$NON-NLS-2$
		// read once: an update of the configuration may replace it meanwhile
		Schedule schedule = this.schedule;
		switch(state) {
		case OK:
			if (schedule != null) {
				Calendar now = Calendar.getInstance();
				// Recomputed from the current time, not taken from the armed timer.
				Calendar next = schedule.getNextPerformance(now);				
				multi.add(new Health(OK, "schedrestart", 0, NLS.bind(Messages.health_next_run,  //$NON-NLS-1$
						DateTimeFormat.Compact.format(next)), "labelStatusNextRun", StringHelper.strToArray(DateTimeFormat.Compact.format(next)))); //$NON-NLS-1$ 
				ScheduleFormat format = new ScheduleFormat();
				multi.add(new Health(OK, "schedrestart", 0, NLS.bind(Messages.health_runs_at,  //$NON-NLS-1$
						format.format(schedule)), "labelHealthRunsAt", StringHelper.strToArray(format.format(schedule)))); //$NON-NLS-1$ 
			}
			break;
		case SYSTEM_SUSPENDED:
			multi.add(new Health(MINOR, "schedrestart", 0, Messages.health_suspended, "labelHealthSuspended", null)); //$NON-NLS-1$ //$NON-NLS-2$
			break;
		case SCHEDULE_DISABLED:
			multi.add(new Health(OK, "schedrestart", 0, Messages.health_scheduled_restart_schedule_disabled, "labelHealthScheduledRestartScheduleDisabled", null)); //$NON-NLS-1$ //$NON-NLS-2$
			break;			
		case NOT_CONFIGURED:
			multi.add(new Health(MINOR, "schedrestart", 0, Messages.health_not_configured, "labelHealthNotConfigured", null)); //$NON-NLS-1$ //$NON-NLS-2$
			break;
		default:
			multi.add(new Health(SEVERE, "schedrestart", 0, Messages.health_not_ready, "labelHealthNotReady", null)); //$NON-NLS-1$ //$NON-NLS-2$
			break;
		}
		// Shown only when a historian is bound and the last entry for this pid has a result.
		if (historian != null) {
			IJobHistoryEntry entry = historian.getLastJobHistory(pid);
			IStatus result = null;
			if (entry != null) {
				result = entry.getResult();
			}
			if (result != null) {
				multi.add(new Health("schedrestart", NLS.bind(Messages.health_last_scheduled_restart_result, result.getMessage()), result, //$NON-NLS-1$
						"labelHealthLastScheduledRestartResult", StringHelper.strToArray(I18nUtils.resolveI18nLabelByMessage(result.getMessage())))); //$NON-NLS-1$
			}
		}
		// Counts the jobs in this family that the job manager knows of; added only when there is
		// at least one.
		Job[] jobs = getRestartJobs();
		if (jobs != null && jobs.length > 0) {
			multi.add(new Health(INFO, "control", 0, NLS //$NON-NLS-1$
					.bind(Messages.health_scheduled_restart_num_jobs, Integer.valueOf(jobs.length)),"labelHealthScheduledRestartNumJobs", StringHelper.strToArray(jobs.length+""))); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return multi;
	}
	
    @Override
    public void updated(ModelApiEvent event) {
    	logger.debug("Updated(ModelApiEvent) - Alive : " + alive + "."); //$NON-NLS-1$ //$NON-NLS-2$
        // Apart from the debug log, model API events have no effect here.
        if (!alive)
            return;
	}	             		

    /**
	 * DS callback.
     */
	protected void deactivate(ComponentContext ctx) {
		if (logger.isDebugEnabled()) {
			logger.debug(NLS.bind(Messages.service_deactivate, this));
		}
		// Cleared first, so a job finishing during cancellation does not re-arm the timer and late
		// configuration updates are ignored.
		alive = false;
		if (registration != null) {
			registration.unregister();
			registration = null;
		}
		stopTimer();
		// Waits for this family's jobs to finish before the context is dropped; exceptions from
		// the join are ignored.
		cancelJobs(true);
		context = null;
	}
	
	public IModelApi getApi() {
		return api;
	}

	/**
	 * With wait false it only requests cancellation and returns at once; with wait true it joins
	 * this family's jobs.
	 */
	private synchronized void cancelJobs(boolean wait) {
		stopTimer();
		IJobManager jm = Job.getJobManager();
		jm.cancel(this);
		if (wait) {
			try {
				jm.join(this, null);
			} catch (Exception e) {}
		}
	}

	private synchronized void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
	
	protected void setHistorian(IJobHistorian historian) {
		this.historian = historian;
	}

	/**
	 * Clears the field whatever historian is passed.
	 */
	protected void unsetHistorian(IJobHistorian historian) {
		this.historian = null;
	}

	@Override
	public ArrayList<Schedule> getScheduleList() {
		return null;
	}
}
