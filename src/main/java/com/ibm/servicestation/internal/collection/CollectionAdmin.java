package com.ibm.servicestation.internal.collection;

import com.ibm.esa.config.IManagedService;
import com.ibm.esa.inventory.IInventoryReporter;
import com.ibm.servicestation.audit.AuditLog;
import com.ibm.servicestation.audit.AuditLogRecord;
import com.ibm.servicestation.collection.ICollectionAdmin;
import com.ibm.servicestation.core.Messages;
import com.ibm.servicestation.health.Health;
import com.ibm.servicestation.health.IHealthProvider;
import com.ibm.servicestation.health.MultiHealth;
import com.ibm.servicestation.jobs.AbstractJob;
import com.ibm.servicestation.jobs.IJob;
import com.ibm.servicestation.jobs.IJobConstants;
import com.ibm.servicestation.jobs.IJobHistorian;
import com.ibm.servicestation.jobs.IJobHistoryEntry;
import com.ibm.servicestation.jobs.MutexLock;
import com.ibm.servicestation.jobs.RepeatedDateSchedule;
import com.ibm.servicestation.jobs.Schedule;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.model.IModelApi;
import com.ibm.servicestation.model.ScopePermission;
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
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.component.ComponentContext;

/**
 * Starts the collection jobs: the full collection and transmission, on request and by the
 * schedule of its configuration, and the data snapshot, a collection that is only kept, on a
 * user's request.
 */
public class CollectionAdmin implements ICollectionAdmin, IManagedService, IHealthProvider, IJob, IJobConstants {

	static final String COPYRIGHT =
			"Example Corp Confidential\n" +
					"Technical Support Appliance Version 2 Release 11 Modification 0\n" +
					"(C) Copyright Example Corp. 2011, 2022";

	/**
	 * Writes one audit record when a collection job is scheduled and one when it finishes; a data
	 * snapshot has records of its own.
	 */
	public class AuditLogger extends JobChangeAdapter {

		private final boolean snapshot;

		public AuditLogger(boolean snapshot) {
			this.snapshot = snapshot;
		}

		@Override
		public void done(IJobChangeEvent event) {
			IStatus status = event.getResult();
			AuditLogRecord rec = null;
			if (status.isOK()) {
				rec = new AuditLogRecord(IStatus.OK, snapshot ? "labelAuditDataSnapshotRunCompleteSuccess"
						: "labelAuditCollectionRunCompleteSuccess");
			} else if (status.matches(IStatus.CANCEL)) {
				rec = new AuditLogRecord(IStatus.CANCEL, snapshot ? "labelAuditDataSnapshotRunCompleteCancel"
						: "labelAuditCollectionRunCompleteCancel");
			} else if (status.matches(IStatus.WARNING) && !snapshot) {
				rec = new AuditLogRecord(IStatus.WARNING, "labelAuditCollectionRunCompleteWarning");
				rec.addChild(new AuditLogRecord(status));
			} else {
				// A data snapshot has no record for warnings.
				rec = new AuditLogRecord(IStatus.ERROR, snapshot ? "labelAuditDataSnapshotRunCompleteError"
						: "labelAuditCollectionRunCompleteErrors");
				rec.addChild(new AuditLogRecord(status));
			}
			AuditLog.instance().log(rec);
		}

		@Override
		public void scheduled(IJobChangeEvent event) {
			String initiator = (String) event.getJob().getProperty(IJobConstants.JOB_INITIATOR_QN);
			if (snapshot) {
				AuditLog.instance().log(IStatus.OK, "labelAuditDataSnapshotRunInitiated", initiator);
			} else if (isSystemInitiated(initiator)) {
				AuditLog.instance().log(IStatus.OK, "labelAuditCollectionRunInitiatedBySystem");
			} else {
				AuditLog.instance().log(IStatus.OK, "labelAuditCollectionRunInitiated", initiator);
			}
		}
	}

	private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	private boolean alive;
	private ComponentContext context;
	private String pid;
	private SimpleDictionary properties;
	private ServiceRegistration<?> registration;
	private Schedule schedule;
	private Timer timer;
	private String jobName;
	private IModelApi api;
	private volatile IJobHistorian historian;
	private volatile IInventoryReporter reporter;
	private volatile ServiceReference<?> contact;

	/**
	 * A null initiator counts as the system, the same as "System".
	 */
	private static boolean isSystemInitiated(String initiator) {
		return initiator == null || "System".equals(initiator); //$NON-NLS-1$
	}

	protected synchronized void activate(ComponentContext ctx) {
		this.alive = true;
		this.context = ctx;
		this.properties = new SimpleDictionary(ctx.getProperties());
		this.pid = (String) properties.get(Constants.SERVICE_PID);
		if (logger.isDebugEnabled()) {
			logger.debug(NLS.bind(Messages.service_activate, this, properties));
		}
	}

	/**
	 * Unregisters the schedule, stops the timer, then cancels the running jobs and waits for them.
	 */
	protected void deactivate(ComponentContext ctx) {
		if (logger.isDebugEnabled()) {
			logger.debug(NLS.bind(Messages.service_deactivate, this));
		}
		this.alive = false;
		if (this.registration != null) {
			this.registration.unregister();
			this.registration = null;
		}
		stopTimer();
		IJobManager jm = Job.getJobManager();
		jm.cancel(this);
		try {
			jm.join(this, null);
		} catch (Exception e) {
			// ignore
		}
		this.context = null;
	}

	/**
	 * Starts a full collection and transmission. A user needs the right to run the transmission
	 * schedule.
	 */
	public Job startFullCollectionJob(String initiator) {
		if (!isSystemInitiated(initiator)) {
			UserContext.authorize(new ScopePermission("/transmission/schedule", Action.EXECUTE)); //$NON-NLS-1$
		}
		CollectTransmitJob job = new CollectTransmitJob(this, pid, jobName);
		if (isSystemInitiated(initiator)) {
			job.setCheckEnable(true);
			// The timer fires once, so each system run arms it again for the next performance.
			job.addJobChangeListener(new JobChangeAdapter() {
				@Override
				public void done(IJobChangeEvent event) {
					logger.debug("Rescheduling"); //$NON-NLS-1$
					updateJob();
				}
			});
		}
		return schedule(job, initiator, new AuditLogger(false));
	}

	/**
	 * Starts a data snapshot: the collection is made and kept as the "last" archive, neither
	 * reported nor transmitted. It needs the right to run the data snapshot schedule.
	 */
	public Job startCollectDataJob(String initiator) {
		UserContext.authorize(new UserPermission("/datasnapshot/schedule", Action.EXECUTE)); //$NON-NLS-1$
		return schedule(new CollectDataJob(this, pid, jobName), initiator, new AuditLogger(true));
	}

	private Job schedule(AbstractJob job, String initiator, AuditLogger auditLogger) {
		job.setInitiator(initiator);
		job.addJobChangeListener(auditLogger);
		job.setUser(true);
		job.setPriority(Job.LONG);
		job.setRule(new MutexLock());
		job.schedule();
		return job;
	}

	public void updated(Dictionary<String, ?> props) throws ConfigurationException {
		if (!this.alive) {
			return;
		}
		if (logger.isDebugEnabled()) {
			logger.debug(NLS.bind(Messages.service_updated, this, props));
		}

		// Configuration values override the component's properties.
		SimpleDictionary p = new SimpleDictionary(this.properties);
		if (props != null) {
			p.putAll(props);
		}

		String jobName = null;
		Schedule schedule = null;

		Object o = p.get("job.name"); //$NON-NLS-1$
		if (o == null) {
			o = p.get("service.description"); //$NON-NLS-1$
		}
		if (o instanceof String) {
			jobName = (String) o;
		}

		// Without a configuration the collection runs weekly; a configuration without a
		// job.schedule has no schedule.
		if (props == null) {
			schedule = getDefaultSchedule();
		} else {
			o = p.get("job.schedule"); //$NON-NLS-1$
			if (o instanceof String) {
				schedule = Schedule.getScheduleFor((String) o);
			}
		}

		if (StringHelper.isEmpty(jobName)) {
			throw new ConfigurationException("job.name", Messages.null_or_empty_reason); //$NON-NLS-1$
		}

		this.schedule = schedule;
		this.jobName = jobName;

		if (this.registration == null) {
			this.registration = this.context.getBundleContext().registerService(IJob.class.getName(), this, p);
		} else {
			this.registration.setProperties(p);
		}

		updateJob();
	}

	private Schedule getDefaultSchedule() {
		logger.debug("Collection schedule not yet configured, initialize with default schedule"); //$NON-NLS-1$
		return new RepeatedDateSchedule("0|0|*|*|sun"); //$NON-NLS-1$
	}

	/**
	 * Drops the pending trigger, then arms one for the next performance of the schedule, if any.
	 */
	private synchronized void updateJob() {
		stopTimer();
		if (!this.alive || this.schedule == null) {
			logger.debug("updateJob() - no schedule"); //$NON-NLS-1$
			return;
		}
		Calendar next = this.schedule.getNextPerformance(Calendar.getInstance());
		if (next == null) {
			logger.debug("updateJob() - schedule disabled"); //$NON-NLS-1$
			return;
		}
		logger.debug("updateJob() - next time " + next.getTime()); //$NON-NLS-1$
		this.timer = new Timer();
		this.timer.schedule(new TimerTask() {
			@Override
			public void run() {
				startFullCollectionJob("System"); //$NON-NLS-1$
			}
		}, next.getTime());
	}

	private synchronized void stopTimer() {
		if (this.timer != null) {
			this.timer.cancel();
			this.timer = null;
		}
	}

	public Schedule getSchedule() {
		return this.schedule;
	}

	/**
	 * The transmission schedule's next run, or that it is disabled, the result of the last run and
	 * the collection jobs waiting or running.
	 */
	public Health getHealth() {
		if (!this.alive) {
			return null;
		}
		MultiHealth multi = new MultiHealth("transmission", 0, Messages.health_ok, "labelStatusHealthOk", null); //$NON-NLS-1$ //$NON-NLS-2$
		Schedule schedule = this.schedule;
		Calendar next = schedule == null ? null : schedule.getNextPerformance(Calendar.getInstance());
		if (next == null) {
			multi.add(new Health(Health.MINOR, "transmission", 0, Messages.health_transmission_schedule_disabled, //$NON-NLS-1$
					"labelHealthTransmissionScheduleDisabled", null)); //$NON-NLS-1$
		} else {
			multi.add(new Health(Health.OK, "transmission", 0, NLS.bind(Messages.health_next_run, DateTimeFormat.Compact.format(next)), //$NON-NLS-1$
					"labelStatusNextRun", StringHelper.strToArray(DateTimeFormat.Compact.format(next)))); //$NON-NLS-1$
			ScheduleFormat format = new ScheduleFormat();
			multi.add(new Health(Health.OK, "transmission", 0, NLS.bind(Messages.health_runs_at, format.format(schedule)), //$NON-NLS-1$
					"labelHealthRunsAt", StringHelper.strToArray(format.format(schedule)))); //$NON-NLS-1$
		}
		IJobHistorian historian = this.historian;
		IJobHistoryEntry entry = historian == null ? null : historian.getLastJobHistory(this.pid);
		IStatus result = entry == null ? null : entry.getResult();
		if (result != null) {
			multi.add(new Health("transmission", NLS.bind(Messages.health_last_result, result.getMessage()), result, //$NON-NLS-1$
					"labelHealthLastResult", StringHelper.strToArray(I18nUtils.resolveI18nLabelByMessage(result.getMessage())))); //$NON-NLS-1$
		}
		Job[] jobs = Job.getJobManager().find(this);
		if (jobs.length > 0) {
			multi.add(new Health(Health.INFO, "transmission", 0, NLS.bind(Messages.health_transmission_num_jobs, jobs.length), //$NON-NLS-1$
					"labelHealthTransmissionNumJobs", StringHelper.strToArray(jobs.length + ""))); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return multi;
	}

	public ArrayList<Schedule> getScheduleList() {
		return null;
	}

	public Job runNow(String initiator) {
		return null;
	}

	/**
	 * @return the registration contact, whose properties tell whether the appliance is registered
	 */
	public ServiceReference<?> getContact() {
		return this.contact;
	}

	public IInventoryReporter getReporter() {
		return this.reporter;
	}

	public IModelApi getApi() {
		return this.api;
	}

	protected void setApi(IModelApi api) {
		this.api = api;
	}

	protected void setContact(ServiceReference<?> ref) {
		this.contact = ref;
	}

	protected void unsetContact(ServiceReference<?> ref) {
		if (this.contact == ref) {
			this.contact = null;
		}
	}

	protected void setHistorian(IJobHistorian historian) {
		this.historian = historian;
	}

	protected void unsetHistorian(IJobHistorian historian) {
		if (this.historian == historian) {
			this.historian = null;
		}
	}

	protected void setReporter(IInventoryReporter reporter) {
		this.reporter = reporter;
	}

	/**
	 * A reporter of a higher ranking is bound before the one it replaces is unbound.
	 */
	protected void unsetReporter(IInventoryReporter reporter) {
		if (this.reporter == reporter) {
			this.reporter = null;
		}
	}
}
