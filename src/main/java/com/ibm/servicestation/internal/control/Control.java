/*
 * Component that handles system restart, shutdown, suspend and resume. Restart and shutdown run as
 * delayed jobs; suspend and resume call the injected control service directly. On Linux, restart
 * and shutdown run native commands; elsewhere they call the control service. job_ holds the one
 * pending lifecycle job. A new restart or shutdown request cancels it, recording it in
 * canceledJob_, before scheduling its own job. Per-job listeners clear job_ when the job is done
 * and audit cancellations and errors. Underlying control events are turned into local events and
 * broadcast through ControlEventSupport. Health is reported when the control service is missing or
 * suspended.
 */
package com.ibm.servicestation.internal.control;

import com.ibm.esa.control.ControlEvent;
import com.ibm.esa.control.IControlListener;
import com.ibm.esa.control.IControlService;
import com.ibm.servicestation.audit.AuditLog;
import com.ibm.servicestation.audit.AuditLogRecord;
import com.ibm.servicestation.control.IControl;
import com.ibm.servicestation.control.IControlConstants;
import com.ibm.servicestation.control.IScheduledRestartAdmin;
import com.ibm.servicestation.core.Activator;
import com.ibm.servicestation.core.Messages;
import com.ibm.servicestation.health.Health;
import com.ibm.servicestation.health.IHealthConstants;
import com.ibm.servicestation.health.IHealthProvider;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.security.UserContext;
import com.ibm.servicestation.security.UserPermission;
import com.ibm.servicestation.utils.NativeCommand;

import java.lang.invoke.MethodHandles;
import java.util.Calendar;
import java.util.Dictionary;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobManager;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;
import org.osgi.util.tracker.ServiceTracker;

public class Control implements IHealthProvider, IHealthConstants, IControl, IControlConstants, IControlListener {

    /**
     * Audits how a lifecycle job ended. Success is not audited. A cancel is audited as system
     * preemption when the job is the one recorded in canceledJob_, and as a user cancel with the
     * initiator otherwise. Any other result is audited as an error, with the status attached as a
     * child record.
     */
    public class AuditLogger extends JobChangeAdapter {

        @Override
        public void done(IJobChangeEvent event) {
            // As this service is shutting down, ignore event
            if (!alive_)
                return;

            // The cast holds because startJob attaches this listener only to LifecycleJob
            // instances.
            LifecycleJob job = (LifecycleJob)event.getJob();
            IStatus status = event.getResult();
            AuditLogRecord rec = null;
            if (status.isOK()) {
                // Nothing to audit for a successful job.
                return;
            } else if (status.matches(IStatus.CANCEL)) {
                // The job was cancelled
                String label = "labelAuditControlRestartCancel";
                if (canceledJob_ == job) {
                    // Because another job preempted this one.
                    label = "labelAuditControlRestartCancelBySystem";
                    if (job.isShutdownJob()) {
                        // Because another job preempted this shutdown job.
                        label = "labelAuditControlShutdownCancelBySystem";
                    }
                    // A system preemption is logged without an initiator, since the cancel came
                    // from a newer request rather than from the job's own user.
                    rec = new AuditLogRecord(IStatus.CANCEL, label);
                } else {
                    // Because the user manually cancelled this job
                    if (job.isShutdownJob()) {
                        // Because the user manually cancelled this shutdown
                        // job.
                        label = "labelAuditControlShutdownCancel";
                    }
                    rec = new AuditLogRecord(IStatus.CANCEL, label, job.getInitiator());

                }
            } else {
                // If the status is not OK or cancelled, the job encountered an
                // error
                String label = "labelAuditControlRestartError";
                if (job.isShutdownJob()) {
                    label = "labelAuditControlShutdownError";
                }
                rec = new AuditLogRecord(IStatus.ERROR, label);
                // The failing status becomes a child record, so the audit entry carries the error
                // details under the restart or shutdown error label.
                rec.addChild(new AuditLogRecord(status));
            }
            AuditLog.instance().log(rec);
        }

    }

    final static String COPYRIGHT = "Vendor Confidential\n"
            + "Example Product Version 2 Release 11 Modification 0\n" + "(C) Copyright Example Corp. 2011, 2022";

    private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

    /**
     * Wall-clock time of the planned run. For example, a delay of 60000 ms gives a time one minute
     * from now, matching the delay later passed to schedule.
     */
    private static Calendar getPerformanceTime(long delay) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis() + delay);
        return c;
    }

    /**
     * A job in state NONE is neither waiting, sleeping nor running, so it no longer counts as
     * pending.
     */
    private static boolean isActiveJob(Job job) {
        return job != null && job.getState() != Job.NONE;
    }

    private boolean alive_;
    private IControlService control_;
    private String pid_;
    private boolean restartRequired_;
    private LifecycleJob job_;
    private LifecycleJob canceledJob_;
    private ControlEventSupport support_ = new ControlEventSupport();
    private ServiceReference<?> reference_;

    protected void activate(ComponentContext ctx) {
        alive_ = true;
        reference_ = ctx.getServiceReference();
        Dictionary<?, ?> props = ctx.getProperties();
        pid_ = (String)props.get("service.pid");
        AuditLog.instance().log("labelAuditSystemIsOn");
        support_.open();
        support_.post(createEvent(CONTROL_STARTED));
        if (logger.isDebugEnabled())
            logger.debug(NLS.bind(Messages.service_activate, this, props));
    }

    private void checkAlive() {
        if (!alive_)
            throw new IllegalStateException(NLS.bind(Messages.no_service, pid_));
    }

    private void checkControl() {
        if (control_ == null)
            throw new IllegalStateException(Messages.control_control_service_not_found);
    }

    /**
     * Called from the job's done listener. The reference is cleared only if the finished job is
     * still the current one, so a job that was replaced does not clear its replacement.
     */
    synchronized void clearJob(LifecycleJob job) {
        if (job == job_)
            job_ = null;
    }

    @Override
    public void controlChanged(com.ibm.esa.control.ControlEvent event) {
        // Convert underlying ESA control events to local ones
        if (logger.isDebugEnabled())
            logger.debug("ESA control event received: " + event);

        // Event type 0 is posted as resumed and type 1 as suspended; other types are ignored.
        switch (event.getType()) {
        case 0:
            support_.post(createEvent(CONTROL_RESUMED));
            break;

        case 1:
            support_.post(createEvent(CONTROL_SUSPENDED));
            break;

        }
    }

    private com.ibm.servicestation.control.ControlEvent createEvent(int type) {
        return new com.ibm.servicestation.control.ControlEvent(reference_, type);
    }

    protected void deactivate(ComponentContext ctx) {
        if (logger.isDebugEnabled())
            logger.debug(NLS.bind(Messages.service_deactivate, this));
        // Cleared first so that AuditLogger ignores done events from jobs cancelled during
        // shutdown.
        alive_ = false;
        support_.close();

        // Cancel any job still running
        IJobManager jm = Job.getJobManager();
        // Matches lifecycle jobs because startJob sets this instance as their family; join then
        // waits for them to end.
        jm.cancel(this);
        try {
            jm.join(this, null);
        } catch (Exception e) {
            // Squash any exception
        }
    }

    /**
     * Runs on the job thread. The initiation is audited before the action, because a successful
     * restart may end the process.
     */
    void doRestart(LifecycleJob job) throws Exception {
        checkControl();

        // Audit that restart job is being initiated.
        AuditLog.instance().log(IStatus.OK, "labelAuditControlRestartInitiated");
        if (Platform.OS_LINUX.equalsIgnoreCase(Platform.getOS())) {
            logger.warn(Messages.control_restart_linux);
            // On Linux we currently use a direct system command to perform
            // reboot.
            NativeCommand nativeCommand = new NativeCommand();
            int rc = nativeCommand.execWait("sudo -u root /usr/sbin/shutdown -r now"); //$NON-NLS-1$
            if (rc != 0) {
                logger.error("Restart error: " + rc + " Msg: " + nativeCommand.getCommandOutput()); //$NON-NLS-1$
                // Any nonzero return code other than 143 fails the job, which AuditLogger then
                // audits as a restart error; 143 is only logged.
                if (rc != 143)
                    // Do not signal error if system is already restarting
                    throw new Exception(NLS.bind(Messages.control_restart_error, nativeCommand.getCommandOutput()));
            }
        } else {
            control_.restart();
        }
    }

    void doShutdown(LifecycleJob job) throws Exception {
        checkControl();

        // Audit that shutdown job is being initiated.
        AuditLog.instance().log(IStatus.OK, "labelAuditControlShutdownInitiated");
        if (Platform.OS_LINUX.equalsIgnoreCase(Platform.getOS())) {
            logger.warn(Messages.control_shutdown_linux);
            // On Linux we currently use a direct system command to perform
            // shutdown.
            NativeCommand nativeCommand = new NativeCommand();
            // Any nonzero return code fails the job with the command output in the message.
            int rc = nativeCommand.exec("sudo -u root /usr/sbin/poweroff"); //$NON-NLS-1$
            if (rc != 0)
                throw new Exception(NLS.bind(Messages.control_shutdown_error, nativeCommand.getCommandOutput()));
        } else {
            control_.shutdown();
        }
    }

    /* (non-Javadoc)
     * @see com.ibm.servicestation.health.IHealthProvider#getHealth() */
    @Override
    public Health getHealth() {
        // Returns null when the control service is present and not suspended, meaning there is
        // nothing to report.
        if (control_ == null)
            return new Health(SEVERE, "control", 0, Messages.health_no_control_service,
                    "labelHealthNoControlService", null);
        int status = control_.getControlStatus();
        if (status == 1)
            return new Health(SEVERE, "control", 0, Messages.health_suspended,
                    "labelHealthSuspended", null);
        return null;
    }

    /* (non-Javadoc)
     * @see com.ibm.servicestation.control.IControl#getRestartTime() */
    @Override
    public synchronized Calendar getRestartTime() {
        checkAlive();
        if (isActiveJob(job_))
            return job_.getRestartTime();

        // Look up the restart schedule to determine the next restart time.
        // This is null for no schedule
        ScheduledRestartAdmin admin;
        ServiceTracker<IScheduledRestartAdmin,IScheduledRestartAdmin> serviceTracker = null;
        Calendar nextRestartTime = null;
        try {
            serviceTracker = new ServiceTracker<>(Activator.context, IScheduledRestartAdmin.class.getName(), null);
            serviceTracker.open();
            // The tracked service is cast to the concrete ScheduledRestartAdmin to reach
            // getSchedule.
            admin = (ScheduledRestartAdmin)serviceTracker.getService();
            if (admin != null && admin.getSchedule() != null) {
                Calendar now = Calendar.getInstance();
                nextRestartTime = admin.getSchedule().getNextPerformance(now);
            }
        } catch (Exception e) {
            logger.error("The next scheduled restart performance could not be retrieved.", e); //$NON-NLS-1$
        } finally {
            if (serviceTracker != null) {
                try {
                    serviceTracker.close();
                } catch (Exception e) {
                }
            }
        }
        return nextRestartTime;
    }

    /* (non-Javadoc)
     * @see com.ibm.servicestation.control.IControl#getShutdownTime() */
    @Override
    public synchronized Calendar getShutdownTime() {
        checkAlive();
        // Only an active job carries a shutdown time; with no pending job, the result is null.
        if (isActiveJob(job_))
            return job_.getShutdownTime();
        return null;
    }

    /* (non-Javadoc)
     * @see com.ibm.servicestation.control.IControl#isRestartRequired() */
    @Override
    public boolean isRestartRequired() {
        checkAlive();
        // This class only ever sets the flag to true, in markRestartRequired.
        return restartRequired_;
    }

    /* (non-Javadoc)
     * @see com.ibm.servicestation.control.IControl#isSuspended() */
    @Override
    public boolean isSuspended() {
        checkAlive();
        // Status value 1 is the same value getHealth reports as suspended.
        return control_ != null && control_.getControlStatus() == 1;
    }

    /* (non-Javadoc)
     * @see com.ibm.servicestation.control.IControl#markRestartRequired() */
    @Override
    public void markRestartRequired() {
        checkAlive();
        if (logger.isDebugEnabled())
            logger.debug("Restart required marked");

        restartRequired_ = true;
        // Listeners are told right away, even though no restart job is scheduled here.
        support_.post(createEvent(CONTROL_RESTART_REQUIRED));
    }

    /* (non-Javadoc)
     * @see com.ibm.servicestation.control.IControl#restart() */
    @Override
    public synchronized void restart(String initiator, long delay) {
        checkAlive();
        checkControl();

        // System-initiated restarts need no permission check
        if (!isSystemInitiated(initiator))
            UserContext.authorize(new UserPermission("/admin/shutdown/restart"));

        logger.info(Messages.control_restart_requested);

        // Mark that a restart is required
        if (isSystemInitiated(initiator))
            markRestartRequired();

        if (job_ != null) {
            if (job_.getType() == LifecycleJob.Type.SHUTDOWN)
                // A pending shutdown takes priority over a restart
                throw new IllegalStateException("Shutdown is pending, restart request is ignored.");
            // Recorded before cancel so that, when the cancelled job's done event arrives,
            // AuditLogger audits it as preempted by the system rather than cancelled by a user.
            canceledJob_ = job_;
            // cancel returns false when the job is already running; the marker is then reset and
            // the running job is left alone.
            if (!job_.cancel()) {
                canceledJob_ = null;
                throw new IllegalStateException("Job is running, restart request is ignored.");
            }
        }

        job_ = startJob(LifecycleJob.Type.RESTART, Messages.control_restart_job, initiator, delay);

        // Audit that restart job is being scheduled
        if (isSystemInitiated(initiator)) {
            AuditLog.instance().log(IStatus.OK, "labelAuditControlRestartRequestedBySystem");
        } else {
            AuditLog.instance().log(IStatus.OK, "labelAuditControlRestartRequested", initiator);
        }
        support_.post(createEvent(CONTROL_RESTART_PENDING));
    }

    /* (non-Javadoc)
     * @see com.ibm.servicestation.control.IControl#resume() */
    @Override
    public void resume() {
        checkAlive();
        checkControl();

        UserContext.authorize(new UserPermission("/admin/shutdown/resume"));
        control_.resume();
    }

    protected void setControl(IControlService cs) {
        this.control_ = cs;
    }

    /**
     * While active, a new listener first gets a STARTED event directly, so it does not miss the
     * one posted in activate; only then is it registered.
     */
    protected synchronized void setListener(com.ibm.servicestation.control.IControlListener listener) {
        if (alive_)
            support_.deliver(listener, createEvent(CONTROL_STARTED));
        support_.addListener(listener);
    }

    /* (non-Javadoc)
     * @see com.ibm.servicestation.control.IControl#shutdown() */
    @Override
    public synchronized void shutdown(String initiator, long delay) {
        checkAlive();
        checkControl();

        UserContext.authorize(new UserPermission("/admin/shutdown/shutdown"));
        logger.info(Messages.control_shutdown_requested);

        if (job_ != null) {
            canceledJob_ = job_;
            if (!job_.cancel()) {
                canceledJob_ = null;
                throw new IllegalStateException("Job is running, shutdown request is ignored.");
            }
        }

        job_ = startJob(LifecycleJob.Type.SHUTDOWN, Messages.control_shutdown_job, initiator, delay);
        // Audit that shutdown job is being scheduled
        if (isSystemInitiated(initiator)) {
            AuditLog.instance().log(IStatus.OK, "labelAuditControlShutdownRequestedBySystem");
        } else {
            // This initiator was set on the job from the same argument in startJob.
            AuditLog.instance().log(IStatus.OK, "labelAuditControlShutdownRequested", job_.getInitiator());
        }
        support_.post(createEvent(CONTROL_SHUTDOWN_PENDING));
    }

    /**
     * Both listeners are attached before schedule, so the job's done event always reaches them.
     * The performance time and the schedule delay come from the same delay value.
     */
    private LifecycleJob startJob(LifecycleJob.Type type, String name, String initiator, long delay) {
        LifecycleJob job = new LifecycleJob(this, type, name);
        job.addJobChangeListener(new AuditLogger());
        job.addJobChangeListener(new JobChangeAdapter() {

            @Override
            public void done(IJobChangeEvent event) {
                LifecycleJob job = (LifecycleJob)event.getJob();
                clearJob(job);
            }

        });

        // The family lets deactivate cancel and join every lifecycle job through this instance.
        job.setFamily(this);
        job.setUser(true);
        job.setPriority(Job.LONG);
        job.setInitiator(initiator);

        job.setPerformanceTime(getPerformanceTime(delay));
        job.schedule(delay);

        return job;
    }

    private boolean isSystemInitiated(String initiator) {
        // A null initiator counts as system-initiated, the same as the literal "System".
        return initiator == null || "System".equals(initiator);
    }

    /* (non-Javadoc)
     * @see com.ibm.servicestation.control.IControl#suspend() */
    @Override
    public void suspend() {
        checkAlive();
        checkControl();

        // Suspend needs the control service and its own permission; the resulting state change
        // arrives later through controlChanged.
        UserContext.authorize(new UserPermission("/admin/shutdown/suspend"));
        control_.suspend();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Control [pid=");
        builder.append(pid_);
        builder.append("]");
        return builder.toString();
    }

    protected void unsetControl(IControlService cs) {
        this.control_ = null;
    }

    /**
     * Removes the listener without sending it any final event.
     */
    protected synchronized void unsetListener(com.ibm.servicestation.control.IControlListener listener) {
        support_.removeListener(listener);
    }

}
