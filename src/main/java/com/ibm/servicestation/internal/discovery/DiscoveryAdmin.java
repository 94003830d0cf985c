/*
 * Runs discovery as an OSGi declarative-services component. It also acts as a managed service and
 * as an IJob service, and it starts every kind of discovery job on the Eclipse job framework.
 * activate must run first, because updated(Dictionary) reads the activation properties and the
 * component context. updated(Dictionary) turns properties into a list of RepeatedDateSchedule
 * objects, and updateJob then arms one java.util.Timer per enabled schedule that has a next run.
 * Each timer starts a "System" job, and that job's done listener calls updateJob again, which
 * re-arms the timers. Enable events, model API binding and job results change the State field, and
 * getHealth reports it. getDiscoveryProfile picks a discovery profile name from the scope set's
 * display-name suffix.
 */
package com.ibm.servicestation.internal.discovery;

import com.ibm.esa.config.IManagedService;
import com.ibm.servicestation.audit.AuditLog;
import com.ibm.servicestation.audit.AuditLogRecord;
import com.ibm.servicestation.collection.ICollectionAdmin;
import com.ibm.servicestation.core.Activator;
import com.ibm.servicestation.core.Messages;
import com.ibm.servicestation.discovery.DiscoveryEvent;
import com.ibm.servicestation.discovery.IDiscoveryAdmin;
import com.ibm.servicestation.discovery.IDiscoveryListener;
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
import com.ibm.servicestation.jobs.RepeatedDateSchedule;
import com.ibm.servicestation.jobs.Schedule;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.model.DiscoveryProfile;
import com.ibm.servicestation.model.IModelApi;
import com.ibm.servicestation.model.IModelApiConstants;
import com.ibm.servicestation.model.IModelApiListener;
import com.ibm.servicestation.model.ModelApiEvent;
import com.ibm.servicestation.model.ModelObjectBase;
import com.ibm.servicestation.model.ScopeElement;
import com.ibm.servicestation.model.ScopePermission;
import com.ibm.servicestation.model.ScopeSet;
import com.ibm.servicestation.security.Action;
import com.ibm.servicestation.security.ISecurityConstants;
import com.ibm.servicestation.security.UserContext;
import com.ibm.servicestation.utils.DateTimeFormat;
import com.ibm.servicestation.utils.EventSupport;
import com.ibm.servicestation.utils.FileAccessControlList;
import com.ibm.servicestation.utils.I18nUtils;
import com.ibm.servicestation.utils.NativeCommand;
import com.ibm.servicestation.utils.ScheduleFormat;
import com.ibm.servicestation.utils.SimpleDictionary;
import com.ibm.servicestation.utils.StringHelper;
import com.ibm.servicestation.utils.TaddmCredentialProperties;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Dictionary;
import java.util.Iterator;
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
import org.osgi.util.tracker.ServiceTracker;

/**
 * Holds one shared state for every job it creates: the schedule list, the enable mask, State, the
 * timer list and the alive flag. Jobs are grouped under this instance as their family, so
 * getDiscoveryJobs and cancelJobs can find or cancel them through the Eclipse job manager.
 */
public class DiscoveryAdmin implements IDiscoveryAdmin, IManagedService, IModelApiListener,
		IHealthProvider, IHealthConstants, IJob, IJobConstants, IModelApiConstants, IEnableListener, IEnableConstants, ISecurityConstants
{

	/**
	 * Posts a DiscoveryEvent to the registered IDiscoveryListeners when a job starts running and
	 * again when it finishes. The event carries this service's registration reference, the job's
	 * initiator and whether it was a full discovery.
	 */
	public class EventPoster extends JobChangeAdapter
	{

		@Override
		public void done(IJobChangeEvent event)
		{
			// Assumes the job this listener is attached to is a DiscoveryJob. The cast fails for
			// any other Job type.
			DiscoveryJob job = (DiscoveryJob) event.getJob();
			// registration is set only after the first successful updated(Dictionary), so the
			// reference comes from that IJob registration.
			support.post(new DiscoveryEvent(registration.getReference(),
					DiscoveryEvent.DISCOVERY_DONE, job.getInitiator(), job.isFullDiscovery()));
		}

		@Override
		public void running(IJobChangeEvent event)
		{
			DiscoveryJob job = (DiscoveryJob) event.getJob();
			support.post(new DiscoveryEvent(registration.getReference(),
					DiscoveryEvent.DISCOVERY_RUNNING, job.getInitiator(), job.isFullDiscovery()));
		}

	}

	/*
	 * Will trigger an immediate full collection job if a *full discovery job* just completed
	 * without error.
	 */
	public class CollectionJobTrigger extends JobChangeAdapter
	{

		/**
		 * Acts only when both hold: the job is a full discovery and its result status is OK.
		 * Warnings, errors and cancellation never start a collection.
		 */
		@Override
		public void done(IJobChangeEvent event)
		{
			DiscoveryJob job = (DiscoveryJob) event.getJob();
			if (job.isFullDiscovery() && event.getResult().isOK())
			{
				logger.info("A full discovery job has successfully finished, "
						+ "and a request to trigger an immediate collection job has been received. Triggering it...");
				@SuppressWarnings("rawtypes")
				ServiceTracker serviceTracker = null;
				try
				{
					// Opens a short-lived tracker just to look up the collection service, and the
					// finally block closes it. If no such service is registered, getService
					// returns null, and the resulting exception is caught and logged below.
					serviceTracker = new ServiceTracker(Activator.context,
							ICollectionAdmin.class.getName(), null);
					serviceTracker.open();
					@SuppressWarnings("unchecked")
					// raw types needed
					ICollectionAdmin collectionAdmin =
													 (ICollectionAdmin) serviceTracker.getService();
					// The collection job is always started as "System", whoever started the
					// discovery.
					Job collectionJob =
									  collectionAdmin.startFullCollectionJob("System");
					logger.info("Full collection job triggered (" + collectionJob.getName() + ").");
				}
				catch (Exception e)
				{
					logger.error(
							"An exception was caught while trying to trigger a collection job.", e);
				}
				finally
				{
					try
					{
						// Close failures are swallowed, so an error in cleanup cannot hide the
						// outcome that was already logged.
						if (serviceTracker != null)
						{
							serviceTracker.close();
						}
					}
					catch (Exception e)
					{
						// Ignore
					}
				}
			}
		}
	}

	/**
	 * Writes audit records for discovery jobs. There is one record when a job is scheduled and one
	 * when it ends.
	 */
	public class AuditLogger extends JobChangeAdapter
	{

		@Override
		public void done(IJobChangeEvent event)
		{
			Job job = event.getJob();
			IStatus status = event.getResult();

			AuditLogRecord rec = null;
			// Result statuses are checked in order: OK, then WARNING, then CANCEL. Anything else,
			// such as ERROR, falls into the error record. Only the warning and error records get
			// the full status attached as a child record.
			if (status.isOK())
			{
				rec =
					new AuditLogRecord(IStatus.OK, "labelAuditDiscoveryRunCompleteSuccess",
							I18nUtils.resolveI18nLabelByMessage(job.getName()));
			}
			else if (status.matches(IStatus.WARNING))
			{
				rec =
					new AuditLogRecord(IStatus.WARNING, "labelAuditDiscoveryRunCompleteWarnings",
							I18nUtils.resolveI18nLabelByMessage(job.getName()));
				rec.addChild(new AuditLogRecord(status));
			}
			else if (status.matches(IStatus.CANCEL))
			{
				rec =
					new AuditLogRecord(IStatus.CANCEL, "labelAuditDiscoveryRunCompleteCancel",
							I18nUtils.resolveI18nLabelByMessage(job.getName()));
			}
			else
			{
				rec =
					new AuditLogRecord(IStatus.ERROR, "labelAuditDiscoveryRunCompleteErrors",
							I18nUtils.resolveI18nLabelByMessage(job.getName()));
				rec.addChild(new AuditLogRecord(status));
			}
			AuditLog.instance().log(rec);
		}

		@Override
		public void scheduled(IJobChangeEvent event)
		{
			Job job = event.getJob();
			// The initiator is read from the job property JOB_INITIATOR_QN. A missing property
			// counts as system-initiated and logs the label without a user name.
			String initiator = (String) job.getProperty(IJobConstants.JOB_INITIATOR_QN);
			if (DiscoveryAdmin.isSystemInitiated(initiator))
			{
				AuditLog.instance().log(IStatus.OK,
						"labelAuditDiscoveryRunInitiatedBySystem",
						I18nUtils.resolveI18nLabelByMessage(job.getName()));
			}
			else
			{
				AuditLog.instance().log(IStatus.OK, "labelAuditDiscoveryRunInitiated",
						I18nUtils.resolveI18nLabelByMessage(job.getName()), initiator);
			}
		}
	}

	/**
	 * Treats a null initiator the same as "System". Every start method uses this test, or the same
	 * test inline, to skip authorization and to add the reschedule listener.
	 */
	private static boolean isSystemInitiated(String initiator)
	{
		return (initiator == null || "System".equals(initiator));
	}

	/**
	 * Readiness that getHealth reports. updateJob sets it, and shouldRun checks it. OK means at
	 * least one timer was armed on the most recent successful scheduling pass.
	 */
	private enum State
	{
		NOT_CONFIGURED, NOT_EMBEDDED, NOT_READY, OK, SCHEDULE_DISABLED, SYSTEM_SUSPENDED
	}

	private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	/**
	 * Set true in activate and false in deactivate. The done listeners and updated check it so
	 * that nothing is rescheduled after deactivation.
	 */
	private boolean alive;

	// Reference to the api
	private IModelApi api;

	// The declarative services component context
	private ComponentContext context;

	/**
	 * True for null, "" and whitespace-only strings such as "   ".
	 */
	private static boolean isNullOrEmpty(String s)
	{
		return (s == null || "".equals(s.trim()));
	}

	// Values for the enable mask
	private int enable = 0;

	// Reference to the job historian
	private IJobHistorian historian;

	/**
	 * Job name taken from "job.name", or from "service.description" if that is missing. It is set
	 * only when updated(Dictionary) succeeds and is passed to the full and scheduled jobs.
	 */
	private String jobName_;

	// Our (managed) service pid
	private String pid;

	// Our managed service properties
	private SimpleDictionary properties;

	/**
	 * True only when every bit of mask is set in flags. For example, flags 0b0110 with mask 0b0010
	 * gives true, but with mask 0b0011 it gives false.
	 */
	private static boolean isSet(int flags, int mask)
	{
		return ((flags & mask) == mask);
	}

	/**
	 * Null until the first successful configuration update registers this object as an IJob
	 * service. deactivate unregisters it and sets it back to null.
	 */
	private ServiceRegistration<?> registration;

	// Schedule array
	private ArrayList<Schedule> scheduleList_;

	// Job state
	private State state = State.NOT_READY;

	// Timers of the scheduled discovery jobs
	private ArrayList<Timer> timerList;

	/**
	 * Listener dispatcher created in activate and closed in deactivate. EventPoster uses it, so
	 * events can only be posted while the component is active.
	 */
	private EventSupport<DiscoveryEvent, IDiscoveryListener> support;

	/**
	 * Keeps a copy of the component properties as the base that every later updated(Dictionary)
	 * merges into. The pid comes from the standard "service.pid" property.
	 */
	protected void activate(ComponentContext ctx)
	{
		alive = true;
		context = ctx;
		properties = new SimpleDictionary(ctx.getProperties());
		pid = (String) properties.get("service.pid");

		// Each posted event reaches a listener through IDiscoveryListener.updated.
		support = new EventSupport<DiscoveryEvent, IDiscoveryListener>()
		{
			@Override
			protected void deliver(IDiscoveryListener listener, DiscoveryEvent event)
			{
				listener.updated(event);
			}
		};
		support.open();

		if (logger.isDebugEnabled())
		{
			logger.debug(NLS.bind(Messages.service_activate, this, properties));
		}
	}

	/**
	 * Stops the timers and cancels the running discovery jobs.
	 *
	 * @param wait whether to block until the jobs are done
	 */
	private synchronized void cancelJobs(boolean wait)
	{
		// Timers are stopped first, so no new scheduled job can start while running ones are being
		// cancelled.
		stopTimer();

		// cancel actual job instances
		IJobManager jm = Job.getJobManager();

		// first cancel
		jm.cancel(this);

		// deactivate passes true so it returns only after this family's jobs have ended. updateJob
		// passes false and does not wait. Failures while joining are ignored.
		if (wait)
		{
			// block until done
			try
			{
				jm.join(this, null);
			}
			catch (Exception e)
			{
				// don't care
			}
		}
	}

	/**
	 * Checks if this service is alive.
	 *
	 * @throws IllegalStateException if this service is not alive
	 */
	protected final void checkAlive()
	{
		if (!alive)
			throw new IllegalStateException(NLS.bind(Messages.no_service, pid));
	}

	/** Clean up this service */
	protected void deactivate(ComponentContext ctx)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug(NLS.bind(Messages.service_deactivate, this));
		}

		// Cleared before the jobs are cancelled, so the done listeners of cancelled system jobs
		// see alive == false and do not re-arm the timers.
		alive = false;
		state = State.NOT_READY;
		// Cancels the timers and running jobs, then waits until those jobs have ended.
		cancelJobs(true);
		if (registration != null)
		{
			registration.unregister();
			registration = null;
		}
		// Runs again to clear any timer list built while the jobs were being joined.
		stopTimer();

		if (support != null)
		{
			support.close();
			support = null;
		}

		context = null;
	}

	/*
	 * Gets the model API.
	 *
	 * @return The API
	 */
	protected IModelApi getApi()
	{
		return api;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.servicestation.discovery.IDiscoveryAdmin#getDiscoveryJobs()
	 */
	public Job[] getDiscoveryJobs()
	{
		// Returns every job whose family matches this instance, as the Eclipse job manager's
		// find(family) does.
		return Job.getJobManager().find(this);
	}

	public Health getHealth()
	{
		// Returns null after deactivate instead of a health report.
		if (!alive)
			return null;
		// The root entry always starts as health OK. Each case below adds one or more child
		// entries, MINOR or SEVERE depending on State.
		MultiHealth multi =
						  new MultiHealth("discovery", 0,
								  Messages.health_ok, "labelStatusHealthOk", null); //$NON-NLS-1$

		switch (state)
		{
			case OK:
			{
				// In the OK state, each enabled RepeatedDateSchedule adds three entries: its name,
				// its next run and its run pattern. Schedules of any other type, or that are
				// disabled, are skipped.
				if (scheduleList_ != null)
				{
					for (Schedule _schedule : scheduleList_)
					{
						RepeatedDateSchedule _repeatedSchedule = null;
						// A schedule that is not a RepeatedDateSchedule throws ClassCastException
						// here. It is skipped by continue instead of ending the report.
						try
						{
							_repeatedSchedule = (RepeatedDateSchedule) _schedule;
							if (!_repeatedSchedule.isEnabled())
							{
								continue;
							}
						}
						catch (Exception e)
						{
							continue;
						}

						multi.add(new Health(OK,
								"discovery", 0, NLS.bind(
										Messages.health_schedule_name,
										_repeatedSchedule.getScheduleName()),
								"labelHealthScheduleName",
								StringHelper.strToArray(I18nUtils.resolveI18nLabelByMessage(_repeatedSchedule
										.getScheduleName()))));

						// The next run is worked out from the current time on every call, so it
						// can differ from the time the armed timer uses.
						Calendar now = Calendar.getInstance();
						Calendar next = _schedule.getNextPerformance(now);

						multi.add(new Health(OK,
								"discovery", 0, NLS.bind(
										Messages.health_next_run,
										DateTimeFormat.Compact.format(next)),
								"labelStatusNextRun",
								StringHelper
										.strToArray(DateTimeFormat.Compact.format(next))));

						ScheduleFormat format = new ScheduleFormat(); // default locale
						multi.add(new Health(OK,
								"discovery", 0, NLS.bind(
										Messages.health_runs_at, format.format(_schedule)),
								"labelHealthRunsAt", StringHelper.strToArray(format
										.format(_schedule))));
					}
				}
				break;
			}
			case SYSTEM_SUSPENDED:
			{
				multi.add(new Health(MINOR, "discovery",
						0, Messages.health_suspended, "labelHealthSuspended", null));
				break;
			}
			case SCHEDULE_DISABLED:
			{
				multi.add(new Health(MINOR, "discovery",
						0, Messages.health_disco_schedule_disabled,
						"labelHealthDiscoScheduleDisabled", null));
				break;
			}
			case NOT_CONFIGURED:
			{
				multi.add(new Health(MINOR, "discovery",
						0, Messages.health_not_configured, "labelHealthNotConfigured", null));
				break;
			}
			case NOT_EMBEDDED:
			{
				multi.add(new Health(MINOR, "discovery",
						0, Messages.health_not_embedded, "labelHealthNotEmbedded", null));
				break;
			}
			// Covers NOT_READY, the state right after activation and after deactivate, and reports
			// it as SEVERE.
			default:
			{
				multi.add(new Health(SEVERE, "discovery",
						0, Messages.health_not_ready, "labelHealthNotReady", null));
				break;
			}
		}

		// Add historian status, if possible
		if (historian != null)
		{
			// The last history entry is looked up by this service's pid. Nothing is added when
			// there is no entry or the entry has no result.
			IJobHistoryEntry entry = historian.getLastJobHistory(pid);

			IStatus result = null;
			if (entry != null)
			{
				result = entry.getResult();
			}
			if (result != null)
			{
				multi.add(new Health("discovery", NLS.bind(
									 Messages.health_last_discovery_result, result.getMessage()), result,
						"labelHealthLastDiscoveryResult",
						StringHelper.strToArray(I18nUtils.resolveI18nLabelByMessage(result.getMessage()))));
			}
		}

		// Look for jobs
		Job[] jobs = getDiscoveryJobs();
		// The job-count entry appears only while at least one discovery job of this family exists.
		if (jobs != null && jobs.length > 0)
		{
			multi.add(new Health(INFO, "discovery",
					0, NLS.bind(Messages.health_disco_num_jobs, jobs.length),
					"labelHealthDiscoNumJobs", StringHelper.strToArray(jobs.length + "")));
		}

		return multi;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.servicestation.discovery.IDiscoveryAdmin#getSchedule()
	 */
	public Schedule getSchedule()
	{
		// Returns the schedule whose id is the key "fulldiscovery", meaning the properties key
		// "fulldiscovery" together with its ".pids" and ".schedule" entries. It returns null for a
		// null or empty list, when no schedule has that id, or when any entry is not a
		// RepeatedDateSchedule.
		if (scheduleList_ == null || scheduleList_.size() <= 0)
		{
			return null;
		}
		@SuppressWarnings("unused")
		RepeatedDateSchedule scheduleDate = null;
		try
		{
			for (Schedule schedule : scheduleList_)
			{
				scheduleDate = (RepeatedDateSchedule) schedule;

				if ("fulldiscovery".equals(scheduleDate
						.getScheduleId()))
				{
					return schedule;
				}
			}
		}
		catch (Exception e)
		{
			return null;
		}
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.servicestation.discovery.IDiscoveryAdmin#getScheduleList()
	 */
	public ArrayList<Schedule> getScheduleList()
	{
		return scheduleList_;
	}

	/**
	 * Same as startFullDiscoveryJob(initiator) with no collection trigger.
	 */
	public Job runNow(String initiator)
	{
		return startFullDiscoveryJob(initiator);
	}

	/**
	 * Sets the model API.
	 *
	 * @param api The API
	 */
	protected void setApi(IModelApi api)
	{
		// Binding or unbinding the model API runs updateJob again, because a null api leads to a
		// non-running state.
		this.api = api;
		updateJob();
	}

	/**
	 * Sets the job historian.
	 *
	 * @param historian The job historian
	 */
	protected void setHistorian(IJobHistorian historian)
	{
		this.historian = historian;
	}

	protected boolean shouldRun(DiscoveryScheduleJob job)
	{
		String initiator = job.getInitiator();

		// Only the exact initiator "System" is blocked when State is not OK. A null initiator, or
		// a user, always passes.
		if ("System".equals(initiator) && state != State.OK)
		{
			logger.debug("Discovery scheduled job should not run"); //$NON-NLS-1$
			return false;
		}
		return true;
	}

	public Job startDiscoveryJob(String initiator, String runName, ScopeElement element)
	{
		// Checks the EXECUTE permission for this one element within its scope set, even for
		// "System" callers.
		UserContext.authorize(new ScopePermission("/admin/discovery/scopes", element
				.getScopeSetPid(), element.getPid(), Action.EXECUTE));

		return startSingleDiscoveryRun(initiator, runName, null, element);
	}

	private Job startSingleDiscoveryRun(String initiator, String name, ScopeSet set,
			ScopeElement scope)
	{

		// Create the job
		SingleDiscoveryJob job = new SingleDiscoveryJob(this, name);
		// Only one of set and scope is non-null: the ScopeSet overload passes the set, and the
		// ScopeElement overload passes the element.
		job.setScopeSet(set);
		job.setScope(scope);
		job.setInitiator(initiator);
		// All listeners are attached before schedule(), so AuditLogger also receives the scheduled
		// event. Unlike the system-started job types, these single runs get no reschedule listener
		// and no enable check.
		job.addJobChangeListener(new AuditLogger()); // start of job
		job.addJobChangeListener(new EventPoster());
		job.setUser(true);
		job.setPriority(Job.LONG);
		job.setRule(new MutexLock());
		job.schedule();
		if (logger.isDebugEnabled())
		{
			logger.debug(NLS.bind(Messages.job_created, job));
		}
		return job;
	}

	public Job startDiscoveryJob(String initiator, String runName, ScopeSet set)
	{
		UserContext.authorize(new ScopePermission("/admin/discovery/scopes", set.getPid(),
				Action.EXECUTE));

		return startSingleDiscoveryRun(initiator, runName, set, null);
	}

	public Job startFullDiscoveryJob(String initiator)
	{
		return startFullDiscoveryJob(initiator, false);
	}

	public Job startFullDiscoveryJob(String initiator, boolean triggerFullCollectionJob)
	{
		// Users need the schedule EXECUTE permission. They also need the transmission permission
		// when a collection is to follow.
		if (! isSystemInitiated(initiator))
		{
			UserContext.authorize(new ScopePermission("/admin/discovery/schedule", Action.EXECUTE));
			if (triggerFullCollectionJob)
			{
				UserContext.authorize(new ScopePermission("/transmission/schedule", Action.EXECUTE));
			}
		}

		// Create the job
		FullDiscoveryJob job = new FullDiscoveryJob(this, pid, jobName_);
		job.setInitiator(initiator);
		// System runs check the enable state and, when they finish, re-arm the timers through
		// updateJob while the service is still alive.
		if (null == initiator || "System".equals(initiator))
		{
			job.setCheckEnable(true);
			job.addJobChangeListener(new JobChangeAdapter()
			{
				@Override
				public void done(IJobChangeEvent event)
				{
					logger.debug("Rescheduling");
					if (alive)
						updateJob();
				}
			});
		}

		job.addJobChangeListener(new AuditLogger()); // start of job
		job.addJobChangeListener(new EventPoster());
		// The collection trigger is attached only on request. It fires only after a successful
		// full discovery.
		if (triggerFullCollectionJob)
		{
			logger.debug("As requested, a full collection job will be initiated by the system if the full discovery job completes successfully.");
			job.addJobChangeListener(new CollectionJobTrigger());
		}
		job.setUser(true); // Indicate this is a user job
		job.setPriority(Job.LONG);
		job.setRule(new MutexLock());
		// Scheduling comes after every listener is in place, so no job event is missed.
		job.schedule();

		return job;
	}

	private synchronized void stopTimer()
	{
		// Each Timer is cancelled and the list dropped. A TimerTask that has not yet fired never
		// runs.
		if (timerList != null)
		{
			for (Timer timer : timerList)
			{
				timer.cancel();
			}
			timerList = null;
		}
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("DiscoveryService [alive="); //$NON-NLS-1$
		builder.append(alive);
		builder.append(", api="); //$NON-NLS-1$
		builder.append(api);
		builder.append(", scheduleList_="); //$NON-NLS-1$
		builder.append(scheduleList_);
		builder.append(", pid="); //$NON-NLS-1$
		builder.append(pid);
		builder.append(", properties="); //$NON-NLS-1$
		builder.append(properties);
		builder.append("]"); //$NON-NLS-1$
		return builder.toString();
	}

	/**
	 * Unsets the model API.
	 *
	 * @param api The API
	 */
	protected void unsetApi(IModelApi api)
	{
		this.api = null;
		updateJob();
	}

	/**
	 * Unsets the job historian.
	 *
	 * @param historian The job historian
	 */
	protected void unsetHistorian(IJobHistorian historian)
	{
		this.historian = null;
	}

	/**
	 * Applies a configuration update. Parse errors leave the previous schedules and job name in
	 * place, because the fields are assigned only after validation.
	 */
	@SuppressWarnings({"unchecked", "boxing", "rawtypes"})
	public void updated(Dictionary<String, ?> props) throws ConfigurationException
	{
		if (!alive)
			return;
		if (logger.isDebugEnabled())
		{
			logger.debug(NLS.bind(Messages.service_updated, this, props));
		}

		// Starts from the activation properties and overlays the incoming ones. A null props
		// re-applies only the activation properties.
		SimpleDictionary p = new SimpleDictionary(properties);
		if (props != null)
		{
			p.putAll(props);
		}

		String jobName = null;
		ArrayList<Schedule> scheduleList = new ArrayList<Schedule>();

		// "job.name" wins over "service.description". A non-String value leaves the name null,
		// which fails the check below.
		Object o = p.get("job.name");
		if (o == null)
		{
			o = p.get("service.description");
		}
		if (o instanceof String)
		{
			jobName = (String) o;
		}

		// Each String key with a String value is treated as a possible schedule id whose value is
		// the display name. Keys such as "job.name" are also visited, but they are dropped because
		// they have no ".pids" or ".schedule" partner.
		Iterator keys = p.keySet().iterator();
		while (keys.hasNext())
		{
			Object keyObject = keys.next();

			String key = null;
			String scheduleName = null;
			Object scheduleNameObject = p.get(keyObject);
			if (keyObject instanceof String && scheduleNameObject instanceof String)
			{
				key = keyObject.toString();

				scheduleName = scheduleNameObject.toString();

				// Scopeset ID, schedule and enabled properties end with .pids, .schedule or .enabled, we ignore those
				if (key.endsWith(".pids")
						|| key.endsWith(".schedule")
						|| key.endsWith(".enabled"))
					continue;

				// Example: "fulldiscovery"="Nightly", "fulldiscovery.pids"="a,b" and
				// "fulldiscovery.schedule"=<schedule text> together produce one schedule with id
				// "fulldiscovery" and name "Nightly".
				Object scopeSetsObject = p.get(key + ".pids");

				Object scheduleObject = p.get(key + ".schedule");

				Object scheduleEnabledObject = p.get(key + ".enabled");

				// A schedule needs both its ".pids" and ".schedule" entries. The ".enabled" entry
				// is optional.
				if (scopeSetsObject == null || scheduleObject == null)
				{
					logger.debug("Missing info for schedule[" + scheduleName
							+ "], verify properties");
					continue;
				}

				// Schedule.getScheduleFor must return a RepeatedDateSchedule for this cast to
				// succeed.
				RepeatedDateSchedule scheduleDate = (RepeatedDateSchedule) Schedule.getScheduleFor((String) scheduleObject);
				scheduleDate.setScheduleName(scheduleName);
				scheduleDate.setDiscoveryScopes(scopeSetsObject.toString());
				scheduleDate.setScheduleId(key);
				// Only a Boolean TRUE value enables the schedule. The String "true", or a missing
				// entry, leaves it disabled.
				scheduleDate.setEnabled(Boolean.TRUE.equals(scheduleEnabledObject));
				scheduleList.add(scheduleDate);
				logger.debug("Schedule added to schedule List schedule[" + key + "] Scope Sets["
						+ scopeSetsObject.toString() + " schedule[" + scheduleObject.toString()
						+ "]");
			}
		}

		// The ConfigurationException names "job.name" as the failing property.
		if (isNullOrEmpty(jobName))
			throw new ConfigurationException("job.name",
					Messages.null_or_empty_reason);

		scheduleList_ = scheduleList;
		jobName_ = jobName;

		// The first valid update registers this object as an IJob service with the merged
		// properties. Later updates only replace those properties.
		if (registration == null)
		{
			registration = context.getBundleContext().registerService(IJob.class.getName(),
					this, p);
		}
		else
		{
			registration.setProperties(p);
		}
		updateJob();
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.servicestation.enable.IEnableListener#updated(com.ibm.servicestation.enable.EnableEvent)
	 */
	public void updated(EnableEvent event)
	{
		// The enable mask is replaced by the event's code before any check, so isSet in updateJob
		// sees the new bits.
		enable = event.getCode();
		int type = event.getType();

		if (type == WORLD_CHANGED)
		{
			// New enable service was added, just update
			updateJob();
		}
		else if (type == ENABLE_CHANGED)
		{
			int delta = event.getDelta();
			// A change whose delta is only the DEBUG bit does not reschedule. Any other change
			// does.
			if (delta != IEnableConstants.DEBUG)
				updateJob(); // update
		}
	}

	public void updated(ModelApiEvent event)
	{
		if (!alive)
			return;
	}

	/**
	 * Reschedules the timers of the enabled schedules, or updates the state and cancels the jobs
	 * when discovery cannot run.
	 */
	private synchronized void updateJob()
	{
		logger.debug("updateJob()");
		// Every call starts by cancelling all armed timers and rebuilds them from the current
		// schedules, so calling it again never leaves duplicate timers.
		stopTimer();

		// Enable code
		boolean enabled = isSet(enable, ENABLED);
		boolean embedded = isSet(enable, EMBEDDED);

		// True when the list is null, empty or has no enabled schedule.
		boolean allDisabled = true;
		if (scheduleList_ != null)
		{
			for (Schedule schedule : scheduleList_)
			{
				RepeatedDateSchedule scheduleDate = (RepeatedDateSchedule) schedule;
				if (scheduleDate.isEnabled())
				{
					allDisabled = false;
					break;
				}
			}
		}

		// Timers are armed only when four things hold together: at least one schedule is enabled,
		// the model API is bound, and both the ENABLED and EMBEDDED bits are set.
		if (!allDisabled && api != null && enabled && embedded)
		{

			// We will create a job here if schedule is enable
			timerList = new ArrayList<Timer>();

			// This check looks at every schedule, disabled ones included. State becomes
			// SCHEDULE_DISABLED, with an empty timer list, only when none of them has a next run.
			boolean noNextPerformance = true;
			for (Schedule schedule : scheduleList_)
			{
				Calendar now = Calendar.getInstance();
				Calendar next = schedule.getNextPerformance(now);
				if (next != null)
				{
					noNextPerformance = false;
					break;
				}
			}

			if (noNextPerformance)
			{
				// No schedule has a next performance
				logger.debug("updateJob() - next job of all schedules are null, setting as disable the status of schedule");
				state = State.SCHEDULE_DISABLED;
				return;
			}

			// A schedule is skipped only when it has a name and is disabled. Each schedule that is
			// not skipped and has a next run gets its own timer.
			for (Schedule schedule : scheduleList_)
			{
				RepeatedDateSchedule scheduleDate = (RepeatedDateSchedule) schedule;
				if (scheduleDate.getScheduleName() != null && !scheduleDate.isEnabled())
				{
					logger.debug("updateJob() - schedule [" + scheduleDate.getScheduleName()
							+ "] is disabled, "
							+ "excluding " + " schedule job");
					continue;
				}

				Calendar now = Calendar.getInstance();
				Calendar next = schedule.getNextPerformance(now);

				if (next != null)
				{
					state = State.OK;
					logger.debug("updateJob() - next time " + next.getTime() + "schedule name["
							+ scheduleDate.getScheduleName() + "]");
					// One Timer per schedule fires once at the next run time. Repetition comes
					// from the system job's done listener calling updateJob, which arms fresh
					// timers.
					Timer jobTimer = new Timer();
					timerList.add(jobTimer);
					// The task starts a "System" scheduled job for this schedule's name and scope
					// sets.
					jobTimer.schedule(new TimerTask()
					{
						@Override
						public void run()
						{
							/*
							 * Start the discovery job
							 */
							startScheduledDiscoveryJob("System",
									scheduleDate.getScheduleName(),
									scheduleDate.getDiscoveryScopesets());
						}
					}, next.getTime());
				}
				else
				{
					logger.debug("updateJob() - no next performance for scheduleName["
							+ scheduleDate.getScheduleName() + "]");
				}
			}

		}
		else
		{
			// Disabled
			if (isSet(enable, SYSTEM_SUSPENDED))
			{
				// Checked in order: SYSTEM_SUSPENDED, then NOT_CONFIGURED, then not embedded, then
				// all schedules disabled. For example, a suspended system with every schedule
				// disabled reports SYSTEM_SUSPENDED. An unbound api with the ENABLED bit set falls
				// through to NOT_READY.
				state = State.SYSTEM_SUSPENDED;
			}
			else if (isSet(enable, NOT_CONFIGURED))
			{
				state = State.NOT_CONFIGURED;
			}
			else if (!embedded)
			{
				state = State.NOT_EMBEDDED;
			}
			else if (allDisabled)
			{
				state = State.SCHEDULE_DISABLED;
			}
			else
			{
				state = State.NOT_READY;
			}

			// Cancel any running jobs
			cancelJobs(false);
		}
	}


	/**
	 * Install root that the datamover script path and the custom profile file path below are built
	 * from.
	 */
	static final String TADDM_HOME = "/opt/ibm/taddm";
	private static final String DATAMOVER_SH = TADDM_HOME + "/dist/bin/datamover.sh";
	public static final String DEFAULT_USER = "administrator";

	/**
	 * Profile file whose modification time decides whether the custom profiles are reinstalled.
	 */
	private static final String TSA_CUSTOM_DISCOVERY_PROFILE_FILE = TADDM_HOME + "/dist/osgi/plugins/tsa_custom_profile.xml";

	public static final String BLANK_CHAR = " ";

	/**
	 * Scope set display-name suffixes used in getDiscoveryProfile. Each LPAR and VM token ends
	 * with its base token, which is why the longer suffixes are tested first.
	 */
	private static final String HMC_DYNAMIC_SCOPE_SET_TOKEN = "_HMCCrt_";
	private static final String HMC_DYNAMIC_SCOPE_SET_AIX_LPAR_TOKEN = "_AIX" + HMC_DYNAMIC_SCOPE_SET_TOKEN;
	private static final String HMC_DYNAMIC_SCOPE_SET_LINUX_LPAR_TOKEN = "_LINUX" + HMC_DYNAMIC_SCOPE_SET_TOKEN;
	private static final String HMC_DYNAMIC_SCOPE_SET_VIOS_LPAR_TOKEN = "_VIOS" + HMC_DYNAMIC_SCOPE_SET_TOKEN;

	private static final String VMWARE_DYNAMIC_SCOPE_SET_TOKEN = "_VmwareCrt_";
    private static final String VMWARE_DYNAMIC_SCOPE_SET_LINUX_VM_TOKEN = "_LINUX" + VMWARE_DYNAMIC_SCOPE_SET_TOKEN;
    private static final String VMWARE_DYNAMIC_SCOPE_SET_WINDOWS_VM_TOKEN = "_WINDOWS" + VMWARE_DYNAMIC_SCOPE_SET_TOKEN;

	/**
	 * Custom profile names that are replaced on reinstall. The last entry acts as the change
	 * marker in updateCustomDiscoveryProfile, so the order matters.
	 */
	private static final String [] CUSTOM_PROFILES_ARRAY =
	{
		"TSA Discovery",
		"TSA HMC Dynamic Discovery",
		"TSA HMC Dynamic Discovery AIX LPAR",
		"TSA HMC Dynamic Discovery Linux LPAR",
		"TSA HMC Dynamic Discovery VIOS LPAR",
		"TSA VMware Dynamic Discovery",
        "TSA VMware Dynamic Discovery Linux VM",
        "TSA VMware Dynamic Discovery Windows VM"
	};


	/**
	 * Returns the name of the custom profile that matches the scope set's display-name suffix, but
	 * only if a profile of that name is installed. Otherwise it returns "Level 3 Discovery", which
	 * also covers any error, including an unsupported scopeObject type.
	 */
	public String getDiscoveryProfile(ModelObjectBase scopeObject)
	{
		ServiceTracker<IModelApi, IModelApi> stm = null;
		try
		{
			// The model API is looked up through its own short-lived tracker here, and the finally
			// block closes it.
			stm =
					 new ServiceTracker<IModelApi, IModelApi>(Activator.context, IModelApi.class.getName(), null);
			stm.open();
			IModelApi api = stm.getService();
			java.util.List<DiscoveryProfile> discoveryProfileList = api.getProfilesUserThread(false);
			// Reinstalls the custom profiles if the file is newer. The list is then read again, so
			// the name lookup below sees any reinstalled profiles.
			updateCustomDiscoveryProfile(discoveryProfileList);
			discoveryProfileList = api.getProfilesUserThread(false);

			String scopeSetName = null;
			// A ScopeElement is mapped to its parent scope set through the scope set pid, so both
			// types are matched by the set's display name.
			if (scopeObject instanceof ScopeSet)
			{
				ScopeSet scopeSet = (ScopeSet) scopeObject;
				scopeSetName = scopeSet.getDisplayName();
				logger.debug("getDiscoveryProfile() - scope set name: " + scopeSetName);
			}
			else if (scopeObject instanceof ScopeElement)
			{
				ScopeElement scopeElement = (ScopeElement) scopeObject;
				String scopeSetPid = scopeElement.getScopeSetPid();
				ScopeSet scopeSet = api.getScopeSetUserThread(scopeSetPid);
				scopeSetName = scopeSet.getDisplayName();
				logger.debug("getDiscoveryProfile() - scope set name for scope element: " + scopeSetName);
			}
			else
			{
				// Caught by the Throwable handler below, so the caller gets the fallback name
				// instead of an exception.
				throw new IllegalArgumentException("Invalid object type");
			}

			String scopeSetDiscoveryProfile = null;

	        // Example: "prod_AIX_HMCCrt_" matches HMC_DYNAMIC_SCOPE_SET_AIX_LPAR_TOKEN before
	        // HMC_DYNAMIC_SCOPE_SET_TOKEN can match. A name with no known suffix maps to "TSA
	        // Discovery".
	        if (scopeSetName.endsWith(HMC_DYNAMIC_SCOPE_SET_AIX_LPAR_TOKEN))
	        {
	        	scopeSetDiscoveryProfile = "TSA HMC Dynamic Discovery AIX LPAR";
	        }
	        else if (scopeSetName.endsWith(HMC_DYNAMIC_SCOPE_SET_LINUX_LPAR_TOKEN))
	        {
	        	scopeSetDiscoveryProfile = "TSA HMC Dynamic Discovery Linux LPAR";
	        }
	        else if (scopeSetName.endsWith(HMC_DYNAMIC_SCOPE_SET_VIOS_LPAR_TOKEN))
	        {
	        	scopeSetDiscoveryProfile = "TSA HMC Dynamic Discovery VIOS LPAR";
	        }
	        else if (scopeSetName.endsWith(VMWARE_DYNAMIC_SCOPE_SET_LINUX_VM_TOKEN))
            {
                scopeSetDiscoveryProfile = "TSA VMware Dynamic Discovery Linux VM";
            }
            else if (scopeSetName.endsWith(VMWARE_DYNAMIC_SCOPE_SET_WINDOWS_VM_TOKEN))
            {
                scopeSetDiscoveryProfile = "TSA VMware Dynamic Discovery Windows VM";
            }
	        else if (scopeSetName.endsWith(HMC_DYNAMIC_SCOPE_SET_TOKEN))
	        {
	            scopeSetDiscoveryProfile = "TSA HMC Dynamic Discovery";
	        }
	        else if (scopeSetName.endsWith(VMWARE_DYNAMIC_SCOPE_SET_TOKEN))
            {
                scopeSetDiscoveryProfile = "TSA VMware Dynamic Discovery";
            }
	        else
	        {
	        	scopeSetDiscoveryProfile = "TSA Discovery";
	        }


			// Names are compared exactly. Not finding the chosen profile leads to the fallback
			// below.
			for (DiscoveryProfile discoveryProfile : discoveryProfileList)
			{
				if (discoveryProfile.getName().equals(scopeSetDiscoveryProfile))
				{
					logger.debug("getDiscoveryProfile() - profile found: " + scopeSetDiscoveryProfile);
					return scopeSetDiscoveryProfile;
				}
			}
		}
		catch (Throwable t)
		{
			logger.error("getDiscoveryProfile() - Error handing TSA custom discovery profile for scope object: " +
					scopeObject.toString(), t);
		}
		finally
		{
			if (stm != null)
			{
				stm.close();
			}
		}

		logger.error("getDiscoveryProfile() - requested profile not found for scope object: " +
				scopeObject.toString());
		// Fallback used both when no matching profile is installed and after any error.
		return "Level 3 Discovery";
	}


	/**
	 * Compares the installed marker profile's last-modified value with the file's modification
	 * time. If the file is newer, it deletes every installed custom profile and imports the file
	 * again. Errors are logged and not rethrown.
	 */
	private void updateCustomDiscoveryProfile(java.util.List<DiscoveryProfile> discoveryProfileList)
	{
		long installedCustomProfileLastModified = 0;
		try
		{
			// If the marker profile is not installed, the stored value stays 0, so any existing
			// file triggers an install.
			int profileIndex = CUSTOM_PROFILES_ARRAY.length - 1;
			String lastProfileName = CUSTOM_PROFILES_ARRAY[profileIndex]; // Use last custom discovery profile to see if a change occurred
			for (DiscoveryProfile profile : discoveryProfileList)
			{
				if (profile.getName().equals(lastProfileName))
				{
					installedCustomProfileLastModified = profile.getLastModified();
					logger.debug("updateCustomDiscoveryProfile() - last modified: " + installedCustomProfileLastModified);
					break;
				}
			}

			// Called before the file is checked, with the arguments "tsa" and "r".
			FileAccessControlList.set(TSA_CUSTOM_DISCOVERY_PROFILE_FILE, "tsa", "r");

			File sensorProfileFile = new File(TSA_CUSTOM_DISCOVERY_PROFILE_FILE); // Is this file available?
			// File.lastModified returns 0 when the file does not exist, which is how the branch
			// below detects a missing file.
			long discoveryProfileLastModified = sensorProfileFile.lastModified();
			if (discoveryProfileLastModified > 0)
			{
				// Example: marker value 1000 and file time 2000 means reinstall. A file time of
				// 1000 or less means up-to-date.
				if (discoveryProfileLastModified > installedCustomProfileLastModified)
				{
					// Deletion goes through the api field set by setApi, not through the tracker's
					// instance in getDiscoveryProfile.
					for (DiscoveryProfile profile : discoveryProfileList)
					{
						for (String tsaCustomProfileName : CUSTOM_PROFILES_ARRAY)
						{
							String profileName = profile.getName();
							if (profileName.equals(tsaCustomProfileName))
							{
								String profilePid = profile.getPid();

								logger.debug("updateCustomDiscoveryProfile() - "
										+ "obsolete custom discovery profile being deleted - " +
													profileName);
								// If we found it, we need to delete it in order to update the old one
								api.deleteDiscoveryProfile(profilePid); // Delete the old one
								break;
							}
						}
					}

					logger.debug("updateCustomDiscoveryProfile() - "
							+ "custom discovery profile installing - " + TSA_CUSTOM_DISCOVERY_PROFILE_FILE);

					// The outcome is only logged. The caller still re-reads the profile list
					// either way.
					boolean success = installCustomDiscoveryProfile(TSA_CUSTOM_DISCOVERY_PROFILE_FILE);
					logger.debug("updateCustomDiscoveryProfile() - "
							+ "custom discovery profile completion - success: " + success);
				}
				else
				{
					logger.debug("updateCustomDiscoveryProfile() - "
							+ "custom discovery profile is up-to-date - "
							+ TSA_CUSTOM_DISCOVERY_PROFILE_FILE);
					return;
				}
			}
			else
			{
				logger.debug("updateCustomDiscoveryProfile() - "
						+ "unable to find plug-in version of custom discovery profile - " +
						TSA_CUSTOM_DISCOVERY_PROFILE_FILE);
			}
		}
		catch (Throwable t)
		{
			logger.error("updateCustomDiscoveryProfile() - error updating custom discovery profile - "
					+ TSA_CUSTOM_DISCOVERY_PROFILE_FILE, t);
		}
	}


	/**
	 * Builds a datamover import command for the profile file, with the default user and the stored
	 * credential. It runs the command as another account through sudo and returns true only for
	 * exit code 0.
	 */
	private boolean installCustomDiscoveryProfile(String discoveryProfileFile)
	{
		String taddmPasswd = TaddmCredentialProperties.getInstance().getTADDMPassword();
        String datamoverCommand = DATAMOVER_SH + " -u " + DEFAULT_USER + " -p " + taddmPasswd + BLANK_CHAR +
				"-a" + BLANK_CHAR + "import" + BLANK_CHAR + "-t" +
				BLANK_CHAR + "profile" + BLANK_CHAR + "-f" + BLANK_CHAR + discoveryProfileFile;

        String cmd = "sudo -u taddmusr " + datamoverCommand;

        NativeCommand nativeCommand = new NativeCommand();
        int rc = nativeCommand.exec(cmd);
        logger.debug("installCustomDiscoveryProfile() - return code: " + rc + "\n" +
			"   " + nativeCommand.getCommandOutput());
        return (rc == 0);
	}


	/**
	 * Started by the timer tasks with "System". It can also be started by a user, who then needs
	 * the schedule EXECUTE permission.
	 */
	public Job startScheduledDiscoveryJob(String initiator, String scheduleName, String scopeSets)
	{
		if (! isSystemInitiated(initiator))
		{
			UserContext.authorize(new ScopePermission("/admin/discovery/schedule", Action.EXECUTE));
		}

		// Create the job
		DiscoveryScheduleJob job = new DiscoveryScheduleJob(this, pid, jobName_);

		// The job's name is set to the schedule name, so audit records and events show which
		// schedule ran.
		job.setScopeSetsPids(scopeSets);
		job.setScheduleName(scheduleName);
		job.setName(scheduleName);
		job.setInitiator(initiator);

		// System runs get the enable check and the done listener that re-arms all timers. Without
		// that listener, a schedule would fire only once.
		if (null == initiator || "System".equals(initiator))
		{
			job.setCheckEnable(true);
			job.addJobChangeListener(new JobChangeAdapter()
			{
				@Override
				public void done(IJobChangeEvent event)
				{
					if (alive)
						updateJob();
				}
			});
		}

		job.addJobChangeListener(new AuditLogger()); // start of job
		job.addJobChangeListener(new EventPoster());
		job.setUser(true); // Indicate this is a user job
		job.setPriority(Job.LONG);
		job.setRule(new MutexLock());
		job.schedule();

		return job;
	}


	/**
	 * Authorization and reschedule handling follow the other start methods. This job runs over a
	 * list of scope sets.
	 */
	public Job startHMCDiscoveryJob(String initiator, String name, java.util.List<ScopeSet> hmcScopeSet)
	{
		if (! isSystemInitiated(initiator))
		{
			UserContext.authorize(new ScopePermission("/admin/discovery/scopes", Action.EXECUTE));
		}

		// Create the job
		HMCDiscoveryJob job = new HMCDiscoveryJob(this, pid);

		job.setScopeSet(hmcScopeSet);
		job.setName(name);
		job.setInitiator(initiator);

		// Uses isSystemInitiated, which gives the same result as the inline null-or-"System" test
		// in the full and scheduled starters.
		if (isSystemInitiated(initiator))
		{
			job.setCheckEnable(true);
			job.addJobChangeListener(new JobChangeAdapter()
			{
				@Override
				public void done(IJobChangeEvent event)
				{
					if (alive)
						updateJob();
				}
			});
		}

		job.addJobChangeListener(new AuditLogger()); // start of job
		job.addJobChangeListener(new EventPoster());
		job.setUser(true); // Indicate this is a user job
		job.setPriority(Job.LONG);
		job.setRule(new MutexLock());
		job.schedule();

		return job;
	}


	/**
	 * Like the list overload, but also narrows the job to one scope element, which is wrapped in a
	 * one-element list.
	 */
	public Job startHMCDiscoveryJob(String initiator, String name, ScopeElement hmcScopeElement, java.util.List<ScopeSet> hmcScopeSetList)
	{
		if (! isSystemInitiated(initiator))
		{
			UserContext.authorize(new ScopePermission("/admin/discovery/scopes", Action.EXECUTE));
		}

		// Create the job
		HMCDiscoveryJob job = new HMCDiscoveryJob(this, pid);

		ArrayList<ScopeElement> scopeElementArray = new ArrayList<ScopeElement>();
		scopeElementArray.add(hmcScopeElement);
		job.setScopeElement(scopeElementArray);

		job.setScopeSet(hmcScopeSetList);
		job.setName(name);
		job.setInitiator(initiator);

		if (isSystemInitiated(initiator))
		{
			job.setCheckEnable(true);
			job.addJobChangeListener(new JobChangeAdapter()
			{
				@Override
				public void done(IJobChangeEvent event)
				{
					if (alive)
						updateJob();
				}
			});
		}

		job.addJobChangeListener(new AuditLogger()); // start of job
		job.addJobChangeListener(new EventPoster());
		job.setUser(true); // Indicate this is a user job
		job.setPriority(Job.LONG);
		job.setRule(new MutexLock());
		job.schedule();

		return job;
	}

	// vmware job
  public Job startVMwareDiscoveryJob(String initiator, String name, java.util.List<ScopeSet> vmwareScopeSetList)
    {
        // Like startHMCDiscoveryJob with a scope set list, but creates a VMwareDiscoveryJob. Only
        // non-system callers are checked for the scopes EXECUTE permission.
        if (! isSystemInitiated(initiator))
        {
            UserContext.authorize(new ScopePermission("/admin/discovery/scopes",
					Action.EXECUTE));
        }

        // Create the job
        VMwareDiscoveryJob job = new VMwareDiscoveryJob(this, pid);

        job.setScopeSet(vmwareScopeSetList);
        job.setName(name);
        job.setInitiator(initiator);

        if (isSystemInitiated(initiator))
        {
            job.setCheckEnable(true);
            job.addJobChangeListener(new JobChangeAdapter()
            {
                @Override
                public void done(IJobChangeEvent event)
                {
                    if (alive)
                        updateJob();
                }
            });
        }

        job.addJobChangeListener(new AuditLogger()); // start of job
        job.addJobChangeListener(new EventPoster());
        job.setUser(true); // Indicate this is a user job
        job.setPriority(Job.LONG);
        job.setRule(new MutexLock());
        job.schedule();

        return job;
    }

  /**
   * Like the scope set overload, but also passes one scope element, wrapped in a single-element
   * list, to the job.
   */
  public Job startVMwareDiscoveryJob(String initiator, String name, ScopeElement vmwareScopeElement, java.util.List<ScopeSet> vmwareScopeSetList)
  {
      if (! isSystemInitiated(initiator))
      {
          UserContext.authorize(new ScopePermission("/admin/discovery/scopes",
					Action.EXECUTE));
      }

      // Create the job
      VMwareDiscoveryJob job = new VMwareDiscoveryJob(this, pid);

      ArrayList<ScopeElement> scopeElementArray = new ArrayList<ScopeElement>();
      scopeElementArray.add(vmwareScopeElement);
      job.setScopeElement(scopeElementArray);

      job.setScopeSet(vmwareScopeSetList);
      job.setName(name);
      job.setInitiator(initiator);

      if (isSystemInitiated(initiator))
      {
          job.setCheckEnable(true);
          job.addJobChangeListener(new JobChangeAdapter()
          {
              @Override
              public void done(IJobChangeEvent event)
              {
                  if (alive)
                      updateJob();
              }
          });
      }

      job.addJobChangeListener(new AuditLogger()); // start of job
      job.addJobChangeListener(new EventPoster());
      job.setUser(true); // Indicate this is a user job
      job.setPriority(Job.LONG);
      job.setRule(new MutexLock());
      job.schedule();

      return job;
  }

}
