/*
 * Seeds default configuration for a fixed set of PIDs and processes startup data in a background
 * job started when the component activates. activate builds the provider array and then schedules
 * ConfigJob. That job asks each provider in turn to write its defaults through the injected
 * configuration admin, then checks the startup data directory for a password-reset marker. The
 * admin references are injected by the set/unset methods and read from the job thread. The job
 * reports itself as part of this instance's family, so deactivate can cancel it and wait for it.
 * Exceptions from either phase are logged, and the job still returns OK status.
 */
package com.ibm.servicestation.internal.config;

import com.ibm.esa.config.IConfigurationAdmin;
import com.ibm.servicestation.audit.AuditLog;
import com.ibm.servicestation.audit.IAuditLogConstants;
import com.ibm.servicestation.core.Messages;
import com.ibm.servicestation.jobs.RepeatedDateSchedule;
import com.ibm.servicestation.jobs.Schedule;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.security.AccountOption;
import com.ibm.servicestation.security.ISecurityConstants;
import com.ibm.servicestation.security.IUserAdmin;
import com.ibm.servicestation.security.UserAccount;
import com.ibm.servicestation.utils.Locations;
import com.ibm.servicestation.utils.Progress;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.util.Dictionary;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobManager;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.osgi.util.NLS;
import org.osgi.service.component.ComponentContext;

public class AutoConfig implements ISecurityConstants, IAuditLogConstants {

    final static String COPYRIGHT = "Vendor Confidential\n"
            + "Example Product Version 2 Release 11 Modification 0\n" + "(C) Copyright Example Corp. 2011, 2022";

    private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

    /**
     * Name of the marker file looked up in the startup data directory; its mere presence triggers
     * an administrator password reset on startup.
     */
    private static final String PASSWORD_RESET_DATA_FILE = "pwreset";

    private boolean alive;
    private IConfigurationAdmin configAdmin;
    /**
     * Filled in activate before the job is scheduled, so the job thread iterates an array that is
     * already built.
     */
    private ConfigProvider[] providers;
    private IUserAdmin userAdmin;

    /**
     * Called when the component activates; it only prepares and schedules work, so activation
     * returns without waiting for configuration to finish.
     */
    protected void activate(ComponentContext ctx) {
        if (logger.isDebugEnabled())
            logger.debug(NLS.bind(Messages.service_activate, this));
        alive = true;

        providers = getDefaultProviders();

        // Perform auto-configuration and startup data processing in a
        // background job.
        ConfigJob job = new ConfigJob();
        job.setPriority(Job.SHORT);
        // Marks the job as a system job rather than one a user started.
        job.setUser(false);
        job.schedule();
    }

    /**
     * Called when the component deactivates; cancel and join match ConfigJob because its belongsTo
     * accepts this instance as its family.
     */
    protected void deactivate(ComponentContext ctx) {
        if (logger.isDebugEnabled())
            logger.debug(NLS.bind(Messages.service_deactivate, this));
        alive = false;

        // Cancel any job still running
        IJobManager jm = Job.getJobManager();
        jm.cancel(this);
        try {
            // Blocks until the job has finished. A null monitor means no progress reporting, and
            // any exception, including an interrupt, is swallowed so deactivation always
            // completes.
            jm.join(this, null);
        } catch (Exception e) {
            // Squash any exception
        }
    }

    /**
     * Providers run in array order. Each one writes defaults only when its PID has no stored
     * configuration, so repeated startups leave existing settings untouched.
     */
    private void doAutoConfigure() {
        if (providers != null) {
            for (ConfigProvider provider : providers) {
                logger.debug("Auto-configuring provider: " + provider.toString());
                provider.configure(configAdmin);
            }
        }
    }

    private void doStartupDataProcessing() {
        File dir = Locations.getStartupDataDir();
        processPasswordReset(dir);
    }

    /**
     * Each anonymous provider overrides defaultConfiguration, fills the dictionary and returns
     * true, which makes ConfigProvider.configure store it. The base method would store nothing.
     */
    private ConfigProvider[] getDefaultProviders() {
        ConfigProvider[] p = new ConfigProvider[] { new ConfigProvider("com.ibm.servicestation.PrimaryConnectivityPath") {

            @Override
            protected boolean defaultConfiguration(String pid, Dictionary<String, Object> props) {
                props.put("path.type", "direct");
                return true;
            }

        }, new ConfigProvider("com.ibm.servicestation.DiscoverySchedule") {

            @Override
            protected boolean defaultConfiguration(String pid, Dictionary<String, Object> props) {
                Schedule schedule = new RepeatedDateSchedule("15|2|*|*|tue"); //$NON-NLS-1$
                props.put("fulldiscovery", "Full Discovery"); //$NON-NLS-1$
                props.put("fulldiscovery.pids", "Full Discovery"); //$NON-NLS-1$
                // The schedule is stored in its external string form rather than as a Schedule
                // object, so it can be kept as a plain configuration property.
                props.put("fulldiscovery.schedule", schedule.toExternal()); //$NON-NLS-1$
                props.put("fulldiscovery.enabled", true); //$NON-NLS-1$
                return true;
            }

        }, new ConfigProvider("com.ibm.servicestation.FullCollectionJob") {

            @Override
            protected boolean defaultConfiguration(String pid, Dictionary<String, Object> props) {
                Schedule schedule = new RepeatedDateSchedule("0|0|*|*|sun"); //$NON-NLS-1$
                props.put("job.schedule", schedule.toExternal()); //$NON-NLS-1$
                props.put("state", "enabled"); //$NON-NLS-1$ //$NON-NLS-2$
                return true;
            }

        }, new ConfigProvider("com.ibm.servicestation.SystemClock") {

            @Override
            protected boolean defaultConfiguration(String pid, Dictionary<String, Object> props) {
                props.put("clock.timezone", "GB");
                props.put("clock.ntp.enable", Boolean.FALSE);
                props.put("clock.dst.auto", Boolean.TRUE);
                return true;
            }

        },
                new ConfigProvider("com.ibm.servicestation.schedrestart") {
                    @Override
                    protected boolean defaultConfiguration(String pid, Dictionary<String, Object> props) {
                        props.put("state", "disabled");
                        return true;
                    }
                },
                new ConfigProvider("com.ibm.servicestation.inventory") {
                    @Override
                    protected boolean defaultConfiguration(String pid, Dictionary<String, Object> props) {
                        props.put("expiryAge", "60");
                        props.put("enable", "true");
                        props.put("state", "enabled");
                        props.put("job.schedule", "repeated-date|0|0|*|*|sun");
                        return true;
                    }
                } };

        // Debug output numbers providers from 0 in array order, which is also the order they are
        // configured in.
        if (logger.isDebugEnabled()) {
            int cpi = 0;
            for (ConfigProvider cp : p) {
                logger.debug("ConfigProvider #" + cpi++ + ": " + cp.toString());
            }
        }

        return p;
    }

    /**
     * The reset is attempted at most once per marker, because the marker is deleted in the finally
     * block whether or not the reset succeeded.
     */
    private void processPasswordReset(File dir) {
        // Automatically reset password if this has been requested previously
        File pwdf = new File(dir, PASSWORD_RESET_DATA_FILE);

        if (!pwdf.exists()) {
            if (logger.isDebugEnabled())
                logger.debug("Password reset not required: " + pwdf);
            return;
        }

        if (logger.isDebugEnabled())
            logger.debug("Password reset required: " + pwdf);

        // Reset password, then delete file marker
        // Failure status does not prevent continuation
        boolean deleted = false;
        try {
            // The account named "admin" is given the must-change-password option before the
            // update, so the fixed password set here must be changed at the next login.
            UserAccount user = userAdmin.getUserByName("admin");
            user.getOptions().add(AccountOption.USER_MUST_CHANGE_PASSWORD);
            userAdmin.updateUser(user, "passw0rd", false, false, false);
            // Success.
            logger.info("Administrator password reset by system");
            AuditLog.instance().log(IStatus.OK, "labelAuditPasswordReset");
        } catch (Throwable t) {
            // Throwable is caught so that even an Error in the user admin path still reaches the
            // marker deletion and does not abort the job.
            logger.error(NLS.bind("Unexpected error resetting user password: {0}", t.getMessage()), t); //$NON-NLS-1$
        } finally {
            try {
                // File.delete reports most failures by returning false rather than throwing; the
                // catch covers exceptions such as a SecurityException.
                deleted = pwdf.delete();
            } catch (Exception e) {
                logger.error(NLS.bind("Error deleting user password reset file: {0}", pwdf), e); //$NON-NLS-1$
            }
        }

        // A marker left in place will trigger another reset on the next startup.
        if (!deleted) {
            logger.warn(NLS.bind("Password reset file: {0} was not deleted", pwdf)); //$NON-NLS-1$
        }
    }

    /**
     * Bind method for the configuration admin; the value is read later on the job thread by
     * doAutoConfigure.
     */
    protected void setConfigAdmin(IConfigurationAdmin ca) {
        this.configAdmin = ca;
    }

    protected void setUserAdmin(IUserAdmin ua) {
        this.userAdmin = ua;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("AutoConfig [");
        builder.append("]");
        return builder.toString();
    }

    /**
     * Unbinding clears the reference whatever instance is passed in.
     */
    protected void unsetConfigAdmin(IConfigurationAdmin ca) {
        this.configAdmin = null;
    }

    protected void unsetUserAdmin(IUserAdmin ua) {
        this.userAdmin = null;
    }

    /**
     * Background job that runs both startup phases in order: auto-configuration first, then
     * startup data processing.
     */
    private class ConfigJob extends Job {

        public ConfigJob() {
            super("Auto-Configuration"); //$NON-NLS-1$
        }

        @Override
        public boolean belongsTo(Object family) {
            // Ties the job to the enclosing AutoConfig instance so that
            // IJobManager.cancel/join(this) in deactivate find it.
            return AutoConfig.this == family;
        }

        @Override
        protected IStatus run(IProgressMonitor monitor) {
            IProgressMonitor progress = Progress.monitorFor(monitor);
            try {
                // Cancellation is checked before each phase, so a cancel from deactivate during
                // the first phase can stop the job before the second phase starts.
                Progress.checkCanceled(progress);
                doAutoConfigure();

                Progress.checkCanceled(progress);
                doStartupDataProcessing();
            } catch (Exception e) {
                logger.error("Error during auto-config / startup: " + e, e); //$NON-NLS-1$
            } finally {
                // done is called in finally so the monitor is completed even when a phase fails.
                progress.done();
            }

            return Status.OK_STATUS;
        }

    }
}
