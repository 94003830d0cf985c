/*
 * Schedules and runs the inventory cleanup job as an OSGi component, and reports its state through
 * health and audit records. Configuration updates set the job name and schedule, register the
 * component as an `IJob` service, and call `updateJob`. `updateJob` arms a one-shot timer only
 * when a schedule, a model API and the ENABLED flag are all present; otherwise it records why in
 * `state` and cancels queued jobs. A system-started job re-arms the timer when it finishes, which
 * keeps the schedule repeating. `getHealth` reads `state`, the job historian and the running job
 * family to build one combined health report.
 */
package com.ibm.servicestation.internal.inventory;

import com.ibm.esa.config.IManagedService;
import com.ibm.servicestation.audit.AuditLog;
import com.ibm.servicestation.audit.AuditLogRecord;
import com.ibm.servicestation.core.Messages;
import com.ibm.servicestation.enable.EnableEvent;
import com.ibm.servicestation.enable.IEnableConstants;
import com.ibm.servicestation.enable.IEnableListener;
import com.ibm.servicestation.health.Health;
import com.ibm.servicestation.health.IHealthConstants;
import com.ibm.servicestation.health.IHealthProvider;
import com.ibm.servicestation.health.MultiHealth;
import com.ibm.servicestation.inventory.IInventoryAdmin;
import com.ibm.servicestation.inventory.InventoryCleanupJob;
import com.ibm.servicestation.jobs.Day;
import com.ibm.servicestation.jobs.IJob;
import com.ibm.servicestation.jobs.IJobConstants;
import com.ibm.servicestation.jobs.IJobHistorian;
import com.ibm.servicestation.jobs.IJobHistoryEntry;
import com.ibm.servicestation.jobs.MutexLock;
import com.ibm.servicestation.jobs.RepeatedDateSchedule;
import com.ibm.servicestation.jobs.Schedule;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.model.IModelApi;
import com.ibm.servicestation.model.IModelApiConstants;
import com.ibm.servicestation.model.IModelApiListener;
import com.ibm.servicestation.model.ModelApiEvent;
import com.ibm.servicestation.security.Action;
import com.ibm.servicestation.security.UserContext;
import com.ibm.servicestation.security.UserPermission;
import com.ibm.servicestation.utils.ConfigAdminDesignateBean;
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
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.component.ComponentContext;

public class InventoryAdmin implements IInventoryAdmin, IManagedService,
		IModelApiListener, IHealthProvider, IHealthConstants, IJob, IJobConstants,
		IModelApiConstants, IEnableListener, IEnableConstants {

	static final String COPYRIGHT = "Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

	/**
	 * Turns the job lifecycle into audit entries: one when the job is scheduled and one when it
	 * finishes.
	 */
	public class AuditLogger extends JobChangeAdapter {
		@Override
		public void done(IJobChangeEvent event) {
			IStatus status = event.getResult();
			AuditLogRecord rec = null;
			// Severities are tested in order OK, warning, cancel. Any other result falls to the
			// error record, and warnings and errors carry the job's status as a child record.
			if (status.isOK()) {
				rec = new AuditLogRecord(IStatus.OK, "labelAuditInventoryCleanupCompleteSuccess");
			} else if (status.matches(IStatus.WARNING)) {
				rec = new AuditLogRecord(IStatus.WARNING, "labelAuditInventoryCleanupCompleteWarnings");
				rec.addChild(new AuditLogRecord(status));
			} else if (status.matches(IStatus.CANCEL)) {
				rec = new AuditLogRecord(IStatus.CANCEL, "labelAuditInventoryCleanupCompleteCancel");
			} else {
				rec = new AuditLogRecord(IStatus.ERROR, "labelAuditInventoryCleanupCompleteErrors");
				rec.addChild(new AuditLogRecord(status));
			}
			AuditLog.instance().log(rec);
		}

		@Override
		public void scheduled(IJobChangeEvent event) {	
			
			Job job = event.getJob();
			String initiator = (String) job.getProperty(IJobConstants.JOB_INITIATOR_QN);

			// A null or "System" initiator gives the system label; any other value names the
			// initiator in the entry.
			if (isSystemInitiated(initiator)) {
				AuditLog.instance().log(IStatus.OK, "labelAuditInventoryCleanupInitiatedBySystem");
			} else {
				AuditLog.instance().log(IStatus.OK, "labelAuditInventoryCleanupInitiated", initiator);
			}
		}
		
	}

	
	private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	private boolean alive;
	private IModelApi api;
	private String pid;
	private IJobHistorian historian;
	private ComponentContext context;
	/**
	 * Bit flags from the last `EnableEvent`. At 0 no bit is set, so no timer is armed until an
	 * event sets ENABLED.
	 */
	private int enable = 0;
	private SimpleDictionary properties;
	private ServiceRegistration<?> registration;
	private Schedule schedule;
	/**
	 * Written only by `updateJob` and read by `getHealth`; it stays NOT_READY until the first
	 * `updateJob` call.
	 */
	private State state = State.NOT_READY;
	/**
	 * Holds at most one pending run at a time; `stopTimer` cancels and drops it before a new one
	 * is created.
	 */
	private Timer timer;
	private String jobName;
	private static boolean isSystemInitiated(String initiator) {
		return initiator == null || "System".equals(initiator);
	}
	private static final int DEFFAULT_INVENTORY_EXPIRATION_AGE = 60;
	private static final String CONFIG_EXPIRY_AGE_KEY = "expiryAge";

	/**
	 * True only when every bit of the mask is set: flags 0b0110 with mask 0b0010 gives true, but
	 * with mask 0b0011 gives false.
	 */
	private static boolean isSet(int flags, int mask) {
		return (flags & mask) == mask;
	}

	private enum State {
		NOT_CONFIGURED, NOT_READY, OK, SCHEDULE_DISABLED, SYSTEM_SUSPENDED
	}

	/**
	 * Caches the component properties as the base that each configuration update is merged over,
	 * and takes the PID used for history and expiry lookups.
	 */
	protected synchronized void activate(ComponentContext ctx) {
		this.alive = true;	
		this.context = ctx;
		this.properties = new SimpleDictionary(ctx.getProperties());
		this.pid = (String) properties.get(Constants.SERVICE_PID);
		
		if (logger.isDebugEnabled()) {
			logger.debug(NLS.bind(Messages.service_activate, this, properties));
		}
	}

	public Job[] getInventoryJobs() {
		// Finds every job whose family is this instance, which `startInventoryCleanup` sets on
		// each job it creates.
		return Job.getJobManager().find(this);
	}

	public Job startInventoryCleanup(String initiator) {
		logger.debug("IInventoryAdmin : startInventoryCleanup");
		// User-started runs are checked for EXECUTE permission before any job is built; system
		// runs skip the check.
		if (!isSystemInitiated(initiator)) {
			UserContext.authorize(new UserPermission("/admin/inventorycleanup", Action.EXECUTE));
		}

		final InventoryCleanupJob job = new InventoryCleanupJob(this, pid, this.jobName);

		job.setInitiator(initiator);
		// The family ties the job to `getInventoryJobs`, `cancelJobs` and the join in
		// `deactivate`.
		job.setFamily(this);

		// The same test as `isSystemInitiated`. Only system runs get the rescheduling listener, so
		// a user-started run never re-arms the timer.
		if (initiator == null || "System".equals(initiator)) {
			job.setCheckEnable(true);
			job.addJobChangeListener(new JobChangeAdapter() {
				@Override
				public void done(IJobChangeEvent event) {
					logger.debug("Rescheduling");
					// After deactivation no new timer is created, even for a job that finishes
					// late.
					if (alive) {
						updateJob();
					}
				}
			});
		}
		job.addJobChangeListener(new AuditLogger());
		job.setUser(true);
		// Read fresh from configuration on every run, so an expiry change applies to the next job
		// without a restart.
		job.setExpiryAge(getExpiryAge());
		job.setPriority(Job.LONG); // lower priority
		job.setRule(new MutexLock());
		job.schedule();

		return job;
	}

	public void updated(Dictionary<String,?> props) throws ConfigurationException {
		// Called whenever a configuration changes. Props is null if
		// deconfigured.
		if (!this.alive) {
			return;
		}

		if (logger.isDebugEnabled()) {
			logger.debug(NLS.bind(Messages.service_updated, this, props));
		}

		// Configuration values override the activation properties in a copy, so keys absent from
		// the update keep their component values.
		SimpleDictionary p = new SimpleDictionary(this.properties);
		if (props != null) {
			p.putAll(props);
		}

		String jobName = null;
		Schedule schedule = null;

		// set the job name
		Object o = p.get("job.name");
		// "service.description" is the fallback name when "job.name" is absent. A non-string value
		// leaves the name null and fails the check below.
		if (o == null) {
			o = p.get("service.description");
		}
		if (o instanceof String) {
			jobName = (String) o;
		}

		// set the schedule
		if (props == null) {
			schedule = getDefaultSchedule();
		} else {
			o = p.get("job.schedule");
			if (o instanceof String) {
				schedule = Schedule.getScheduleFor((String) o);
			}
		}
		
		if (StringHelper.isEmpty(jobName)) {
			// Thrown before any field changes, so a bad update keeps the previous name, schedule
			// and registration.
			throw new ConfigurationException("job.name", Messages.null_or_empty_reason);
		}
			
		this.schedule = schedule;
		this.jobName = jobName;
		
		// Register if not already done
		if (this.registration == null) {
			// The first valid update publishes the service with the merged properties; later ones
			// only refresh those properties.
			this.registration = this.context.getBundleContext().registerService(IJob.class.getName(), this, p);
		} else {
			this.registration.setProperties(p);
		}
		
		// Schedule next
		updateJob();
	}

	private Schedule getDefaultSchedule() {
		logger.debug("Inventory cleanup schedule not yet configured, initialize with default schedule");
		RepeatedDateSchedule s = new RepeatedDateSchedule();
		s.setDayOfWeek(new Day[] { Day.SUNDAY });
		return s;
	}

	/**
	 * Always drops the pending timer first, so repeated calls never leave two runs armed.
	 */
	private synchronized void updateJob() {
		logger.debug("updateJob()");

		// cleanup timers
		stopTimer();

		boolean enabled = isSet(this.enable, ENABLED);
		if ((schedule != null) && (api != null) && enabled) {
			Calendar now = Calendar.getInstance();
			// A null next time means the schedule has no future run; the state then becomes
			// SCHEDULE_DISABLED and no timer is set.
			Calendar next = schedule.getNextPerformance(now);
			if (next == null) {
				this.state = State.SCHEDULE_DISABLED;
				logger.debug("updateJob() - schedule disabled");
			} else {
				this.state = State.OK;
				logger.debug("updateJob() - next time " + next.getTime());
				// add job trigger based on schedule 
				this.timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						startInventoryCleanup("System");
					}
				}, next.getTime());
			}
			
		} else {
			// When several reasons apply, the first match wins: system suspension, then no
			// configuration, then no schedule. With none of these, the cause is a missing API or a
			// cleared ENABLED bit, shown as NOT_READY.
			if (isSet(this.enable, SYSTEM_SUSPENDED)) {
				this.state = State.SYSTEM_SUSPENDED;
			} else if (isSet(this.enable, NOT_CONFIGURED)) {
				this.state = State.NOT_CONFIGURED;
			} else if (this.schedule == null) {
				this.state = State.SCHEDULE_DISABLED;
			} else {
				this.state = State.NOT_READY;
			}

			// cancel any queued jobs
			cancelJobs(false);
		}
	}

	public void updated(final EnableEvent event) {
		// The code is stored before `updateJob` runs, so the new flags decide whether to arm the
		// timer. Event types other than the two below only store the flags.
		this.enable = event.getCode();

		int type = event.getType();
		if (type == WORLD_CHANGED) {
			updateJob();
		} else if (type == ENABLE_CHANGED) {
			final int delta = event.getDelta();
			// a delta of 0xC000 does not require rescheduling
			if (delta != DEBUG) {
				updateJob();
			}
		}

	}

	public Schedule getSchedule() {
		return this.schedule;
	}

	public ArrayList<Schedule> getScheduleList() {
		return null;
	}

	public Job runNow(String initiator) {
		logger.debug("Run Now");

		return null;
	}

	protected void setApi(IModelApi api) {
		this.api = api;
		// in case update was called prior to API availability
		updateJob();
	}

	public Health getHealth() {
		if (!alive) {
			return null;
		}

		Health health = null;
		// The container starts with an OK status; each case below adds a child entry describing
		// the current state.
		MultiHealth multi = new MultiHealth("inventory", 0, Messages.health_ok, "labelStatusHealthOk", null);
		// read once: an update of the configuration may replace it meanwhile
		Schedule schedule = this.schedule;

		// set definitive health status
		switch (this.state) {
		// For the OK state, two entries are added: the next run time computed from now, and a
		// readable form of the schedule.
		case OK:
			// record time of our next event
			if (schedule != null) {
				Calendar now = Calendar.getInstance();
				Calendar next = schedule.getNextPerformance(now);
				health = new Health(OK, "inventory", 0,
						NLS.bind(Messages.health_next_run, DateTimeFormat.Compact.format(next)), 
						"labelStatusNextRun", StringHelper.strToArray(DateTimeFormat.Compact.format(next)));
				multi.add(health);

				ScheduleFormat format = new ScheduleFormat();
				health = new Health(OK, "inventory", 0,
						NLS.bind(Messages.health_runs_at, format.format(schedule)),
						"labelHealthRunsAt", StringHelper.strToArray(format.format(schedule)));
				multi.add(health);
			}
			break;
		case SYSTEM_SUSPENDED:
			health = new Health(MINOR, "inventory", 0, Messages.health_suspended,
					"labelHealthSuspended", null);
			multi.add(health);
			break;
		case SCHEDULE_DISABLED:
			health = new Health(MINOR, "inventory", 0, Messages.health_inven_cleanup_schedule_disabled,
					"labelHealthInvenCleanupScheduleDisabled", null);
			multi.add(health);
			break;
		case NOT_CONFIGURED:
			health = new Health(MINOR, "inventory", 0, Messages.health_not_configured,
					"labelHealthNotConfigured", null);
			multi.add(health);
			break;
		default:
			health = new Health(SEVERE, "inventory", 0, Messages.health_not_ready,
					"labelHealthNotReady", null);
			multi.add(health);
			break;
		}

		// add the result of the last inventory cleanup
		if (this.historian != null) {
			// Looked up by the service PID, which `InventoryCleanupJob` is given at creation.
			IJobHistoryEntry entry = this.historian.getLastJobHistory(pid);
			IStatus result = null;
			if (entry != null) {
				result = entry.getResult();
			}
			// add the result of the last inventory cleanup, whether or not inventory cleanup is properly set up
			if (result != null) {				
				multi.add(new Health("inventory",
						NLS.bind(Messages.health_last_inventory_cleanup_result, result.getMessage()), result,
						"labelHealthLastInventoryCleanupResult", StringHelper.strToArray(I18nUtils.resolveI18nLabelByMessage(result.getMessage()))));
			}
		}
		
		// Listed only while at least one cleanup job is queued or running; for example, two jobs
		// give an INFO entry with the count "2".
		Job[] jobs = getInventoryJobs();
		if (jobs != null && jobs.length > 0) {
			multi.add(new Health(INFO, "inventory", 0,
					NLS.bind(Messages.health_inventory_cleanup_num_jobs, jobs.length),
					"labelHealthInventoryCleanupNumJobs", StringHelper.strToArray(jobs.length+"")));
		}

		return multi;
	}

	public void updated(ModelApiEvent event) {
		// Model API events cause no action here, whether or not the component is alive.
		if (!this.alive) {
			return;
		}
	}

	protected void deactivate(ComponentContext ctx) {
		if (logger.isDebugEnabled()) {
			logger.debug(NLS.bind(Messages.service_deactivate, this));
		}

		// Cleared first so that `updated` calls and job-done listeners stop rescheduling while
		// shutdown runs.
		this.alive = false;

		if (this.registration != null) {
			this.registration.unregister();
			this.registration = null;
		}
		stopTimer();
		// stop any active jobs
		cancelJobs(true);

		this.context = null;
	}

	public IModelApi getApi() {
		return this.api;
	}

	// ----- local methods -----

	private synchronized void cancelJobs(boolean wait) {
		stopTimer();

		IJobManager jm = Job.getJobManager();
		// Cancels by family, so every job from `startInventoryCleanup` on this instance is
		// affected.
		jm.cancel(this);

		if (wait) {
			try {
				jm.join(this, null);
			} catch (Exception e) {
				// ignore
			}
		}
	}

	private synchronized void stopTimer(){
		if(this.timer != null){
			this.timer.cancel();
			this.timer = null;
		}
	}
	
	/**
	 * Falls back to the default of 60 when the key is absent or reading fails. For example, "90"
	 * gives 90, while "abc" throws NumberFormatException, which is logged, and 60 is used.
	 */
	private int getExpiryAge() {
		int expiryAge = DEFFAULT_INVENTORY_EXPIRATION_AGE;
		try {
			ConfigAdminDesignateBean invenBean = new ConfigAdminDesignateBean(this.pid);
			invenBean.load();
			if (invenBean.get(CONFIG_EXPIRY_AGE_KEY) != null) {
				expiryAge = Integer.parseInt((String) invenBean.get(CONFIG_EXPIRY_AGE_KEY));
			}
		} catch (Exception e) {
			logger.error("Unable to read expiry age for a CDM object from configuration", e);
		}
		return expiryAge;
	}

	protected void setHistorian(IJobHistorian historian) {
		this.historian = historian;
	}

	protected void unsetHistorian(IJobHistorian historian) {
		// Clears the historian whatever argument is passed; `getHealth` then leaves out the
		// last-result entry.
		this.historian = null;
	}
}
