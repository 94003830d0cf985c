/*
 * Backs up and restores the appliance by calling registered backup provider services, and reports
 * backup health from the time since the last backup. `activate` must run before `backup` or
 * `startRestoreJob`, because `checkAlive` throws until `alive` is set. `backup` holds a job rule
 * while `record` asks each provider, in rank order, to write into one shared zip stream.
 * `startRestoreJob` copies the input to a temporary zip, schedules a `RestoreJob` on it and audits
 * the result. The last backup time is loaded from a properties file at activation and rewritten by
 * `setLastUpdatedBackupTime`. `getHealth` derives a severity from that time, or from the license
 * acceptance time when no backup exists.
 */
package com.ibm.servicestation.internal.backup;

import com.ibm.servicestation.audit.AuditLog;
import com.ibm.servicestation.audit.AuditLogRecord;
import com.ibm.servicestation.backup.BackupException;
import com.ibm.servicestation.backup.IBackup;
import com.ibm.servicestation.backup.IBackupProvider;
import com.ibm.servicestation.core.Activator;
import com.ibm.servicestation.core.Messages;
import com.ibm.servicestation.health.Health;
import com.ibm.servicestation.health.IHealthConstants;
import com.ibm.servicestation.health.IHealthProvider;
import com.ibm.servicestation.health.MultiHealth;
import com.ibm.servicestation.jobs.MutexLock;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.logging.LogLevel;
import com.ibm.servicestation.utils.BackupAgeConfiguration;
import com.ibm.servicestation.utils.DateTimeFormat;
import com.ibm.servicestation.utils.Duration;
import com.ibm.servicestation.utils.FileHelper;
import com.ibm.servicestation.utils.OsgiUtils;
import com.ibm.servicestation.utils.Profile;
import com.ibm.servicestation.utils.Progress;
import com.ibm.servicestation.utils.StringHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Properties;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Backup service
 */
public class BackupConfiguration implements IBackup,IHealthProvider,IHealthConstants {
    static final String COPYRIGHT = "Example Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

    private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

    /**
     * Progress units given to each provider in `record`, so the task total is WORK times the
     * provider count; for example, 3 providers give 3000 units.
     */
    private static int WORK = 1000;

    /**
     * Set true in `activate` and false in `deactivate`; `checkAlive` reads it to reject calls
     * outside that window.
     */
    private boolean alive;

    /**
     * Assigned in `activate`; it names the `RestoreJob` and appears in `toString`, and is null
     * before activation.
     */
    private String jobName;

    /**
     * Appended to the state location path as a string, so the leading slash acts as the path
     * separator.
     */
    private static final String BACKUP_AGE_INFORMATION_FILE = "/backupage.properties";
    
    // The age is only ever updated when the backup is taken.
    private int backupAge = -1;
    /**
     * Epoch milliseconds of the last backup, or -1 when none is known; `calculateBackupAge` treats
     * any value not above zero as no backup.
     */
    private long lastBackupUpdateTime = -1;
    
    /**
     * -1 or null means unknown, and `calculateLicenseAcceptanceAge` then returns -1.
     */
    private Long licenseAcceptanceTime = -1L;

    /**
     * OSGi framework start
     * 
     * @param ctx
     *            OSGi component context
     */
    protected void activate(ComponentContext ctx) {
        alive = true;
        // The component properties are used only in the debug message below.
        Dictionary<String, ?> props = ctx.getProperties();
        jobName = Messages.restore_job_name;
        // Restores the persisted backup time, so health after a restart still reflects backups
        // taken before it.
        loadBackupAgeInfo();
        if (logger.isDebugEnabled())
            logger.debug(NLS.bind(Messages.service_activate, this, props));
    }

    /**
     * Requests service providers to backup
     * 
     * @param monitor
     *            progress monitor
     * @param out
     *            destination stream
     * @throws BackupException
     *             on any error
     * @throws OperationCanceledException
     *             if canceled via monitor
     */
    @Override
    public void backup(IProgressMonitor monitor, ZipOutputStream out)
            throws BackupException, OperationCanceledException {
        // Throws IllegalStateException if the component is not active.
        checkAlive();
        if (logger.isDebugEnabled())
            logger.debug(Messages.backup_begin);
        IProgressMonitor progress = Progress.monitorFor(monitor);
        // 5000 units are split as 1000 for acquiring the rule and 4000 for recording the
        // providers.
        progress.beginTask(Messages.backup_task, 5000);
        Profile profile = new Profile();
        MutexLock rule = new MutexLock();
        try {
            // `beginRule` can block until the rule is available; the wait is reported on its own
            // sub-monitor.
            Job.getJobManager().beginRule(rule, Progress.subMonitorFor(progress, 1000));
            if (logger.isDebugEnabled())
                logger.debug("Rule obtained"); //$NON-NLS-1$
            profile.open();
            record(Progress.subMonitorFor(progress, 4000), out);
        } finally {
            // Kept in finally so the rule is released even when recording fails or is cancelled.
            Job.getJobManager().endRule(rule);
            if (logger.isDebugEnabled())
                logger.debug("Rule released"); //$NON-NLS-1$
            profile.close();
            progress.done();
        }
        // Reached only on success; a BackupException or cancellation propagates out of the finally
        // block first.
        if (logger.isDebugEnabled())
            logger.debug(NLS.bind(Messages.backup_end, profile));
    }

    /**
     * Internal method to check service availability
     */
    protected final void checkAlive() {
        if (!alive)
            throw new IllegalStateException(NLS.bind(Messages.no_service, this));
    }

    /**
     * OSGi framework stop
     * 
     * @param ctx
     *            OSGi component context
     */
    protected void deactivate(ComponentContext ctx) {
        if (logger.isDebugEnabled())
            logger.debug(NLS.bind(Messages.service_deactivate, this));
        // After this, `backup` and `startRestoreJob` throw IllegalStateException.
        alive = false;
    }

        
    /**
     * {@inheritDoc}
     */
    @Override
    public Health getHealth() {

    	// Container for the statuses added below; its own initial state is OK.
    	MultiHealth multi = new MultiHealth("backup", 0, Messages.health_ok,"labelStatusHealthOk" ,null);
        
    	// Days since the last backup, or -1 when no backup time is known.
    	int backup_age = getCurrentBackupAge();
    	int licenseAcceptanceAge = -1;
    	 // Days since license acceptance, or -1 when unknown; this is consulted only when no
    	 // backup exists.
    	 licenseAcceptanceAge = calculateLicenseAcceptanceAge();
        
        // A Ready child is added on every call, ahead of the age status.
        multi.add(new Health(OK, "backup", 0, "Ready","labelHealthReady", null));
        BackupAgeConfiguration backupConfig = BackupAgeConfiguration.getInstance();
        int maxBackupAgeLimit = backupConfig.getMaxBackupAgeLimit();
        int mediumBackupAgeLimit = backupConfig.getMediumBackupAgeLimit();
          logger.trace("getHealth() Backup_age is " + backup_age);
          logger.trace("getHealth() max_age is " + maxBackupAgeLimit);
          logger.trace("getHealth() license acceptance time is " + licenseAcceptanceAge);

        // Exactly one age status is added. With a backup, an age above the maximum limit is
        // SEVERE, an age above the medium limit up to the maximum is MINOR, and an age from 0 to
        // the medium limit is OK. With no backup, the license age takes its place: above the
        // maximum is SEVERE, within (medium, maximum] is MINOR, and anything else, including -1,
        // is OK. For example, with limits 7 and 14, a backup 10 days old gives MINOR.
        if (backup_age > maxBackupAgeLimit)
            multi.add(new Health(SEVERE, "backup",  0,
            		NLS.bind(Messages.health_backup_age, 
            		DateTimeFormat.Compact.format(lastBackupUpdateTime)),"labelHealthBackupAge", 
            		StringHelper.strToArray(DateTimeFormat.Compact.format(
            		lastBackupUpdateTime))));
        
        else if(backup_age > mediumBackupAgeLimit && backup_age <= maxBackupAgeLimit)
        	multi.add(new Health(MINOR, "backup", 0,
        			NLS.bind(Messages.health_backup_age, 
        			DateTimeFormat.Compact.format(lastBackupUpdateTime)),"labelHealthBackupAge", 
        			StringHelper.strToArray(DateTimeFormat.Compact.format(
        			lastBackupUpdateTime)))); 
        
        else if(backup_age >= 0 && backup_age <= mediumBackupAgeLimit)
        	 multi.add(new Health(OK, "backup", 0,
        			 NLS.bind(Messages.health_backup_age, 
        			 DateTimeFormat.Compact.format(lastBackupUpdateTime)),"labelHealthBackupAge", 
        			 StringHelper.strToArray(DateTimeFormat.Compact.format(
        			 lastBackupUpdateTime))));
        
        else if ((backup_age < 0) && (licenseAcceptanceAge > mediumBackupAgeLimit) && 
        		(licenseAcceptanceAge <= maxBackupAgeLimit))
        	 multi.add(new Health(MINOR,"backup",0,Messages.health_backup_not_taken,"labelHealthBackupNotTaken",null));
        else if ((backup_age < 0) && (licenseAcceptanceAge > maxBackupAgeLimit))
       	 multi.add(new Health(SEVERE,"backup",0,Messages.health_backup_not_taken,"labelHealthBackupNotTaken",null));
        else if ((backup_age < 0) && (licenseAcceptanceAge >= 0 || (licenseAcceptanceAge < 0)) )
          	 multi.add(new Health(OK,"backup",0,Messages.health_backup_not_taken,"labelHealthBackupNotTaken",null));
        
        return multi;
    }

    /**
     * Logs service providers
     * 
     * @param level
     *            log level
     * @param refs
     *            array of references to providers
     */
    protected static void logProviderInfo(LogLevel level, ServiceReference<?>[] refs) {
        // A null array logs nothing; null entries inside it are written as "null".
        if (refs != null) {
            try {
                StringBuilder providersInfo = new StringBuilder();
                for (ServiceReference<?> ref : refs) {
                    if (ref != null) {
                        // `String.valueOf` turns a missing property into the text "null" instead
                        // of failing.
                        String name = String.valueOf(ref.getProperty("component.name"));
                        String description = String.valueOf(ref.getProperty("service.description"));
                        String ranking = String.valueOf(ref.getProperty("service.ranking"));
                        providersInfo.append("\n  Name: [" + name + "]. Ranking: [" + ranking + "]. Desc.: [" + description + "].");
                    } else {
                        providersInfo.append("\n  null");
                    }
                }
                logger.log(level, "Providers (" + refs.length + "): " + providersInfo, null);
            } catch (Exception e) {
                // Any failure while building the message is logged and swallowed, so the
                // diagnostics cannot abort a backup.
                logger.error("Could not log service provider information.", e);
            }
        }
    }

    /**
     * Requests service providers to backup
     * 
     * @param progress
     *            progress monitor
     * @param out
     *            destination stream
     * @throws BackupException
     *             on any error
     * @throws OperationCanceledException
     *             if canceled via monitor
     */
    @SuppressWarnings("unchecked")
    private void record(IProgressMonitor progress, ZipOutputStream out)
            throws BackupException, OperationCanceledException {
        // The tracker is created and closed within this call, so it sees only the providers
        // registered at this moment.
        ServiceTracker<IBackupProvider, IBackupProvider> st =
                new ServiceTracker<IBackupProvider, IBackupProvider>(Activator.context, IBackupProvider.class
                        .getName(), null);
        st.open();
        try {
            // Returns null when no provider is tracked, which is why the check below covers both
            // null and empty.
            ServiceReference<IBackupProvider>[] refs = st.getServiceReferences();
            if (refs == null || refs.length == 0) {
                // With no providers nothing is written to the zip, and `backup` still completes
                // normally.
                logger.info(Messages.backup_no_providers_found);
                return;
            }
            // Providers write into the zip in the order set by `OsgiUtils.OrderByRank`.
            Arrays.sort(refs, OsgiUtils.OrderByRank);
            progress.beginTask(Messages.backup_task, WORK * refs.length);

            if (logger.isDebugEnabled())
                logProviderInfo(LogLevel.DEBUG, refs);

            for (ServiceReference<IBackupProvider> ref : refs) {
                // A reference whose service can no longer be obtained is skipped, and no work is
                // reported for it.
                IBackupProvider provider = st.getService(ref);
                if (provider != null) {
                    if (logger.isDebugEnabled())
                        logger.debug("Recording provider: " + ref);
                    // Cancellation is checked between providers, so a provider that has already
                    // started is never interrupted by this loop.
                    Progress.checkCanceled(progress);
                    try {
                        provider.record(out);
                    } catch (Exception e) {
                        logger.error(NLS.bind(Messages.backup_error, e, provider));
                        // The first failing provider aborts the whole backup, and the remaining
                        // providers are not called.
                        throw new BackupException(e);
                    } finally {
                        // Work is reported in finally, so progress advances even when a provider
                        // throws.
                        progress.worked(WORK);
                    }
                }
            }
        } finally {
            // Closing the tracker releases the services obtained above.
            st.close();
            progress.done();
        }
    }

    /**
     * Scheduled restore job that will apply the xml
     * 
     * @param initiator
     *            potential initiator of the restore
     * @param in
     *            input stream containing backup information; it may be passed
     *            directly to interested providers
     */
    @Override
    public Job startRestoreJob(final String initiator, InputStream in) {
        checkAlive();
        try {
            // The stream is copied to a temporary zip, and the job restores from that file; the
            // file is deleted when the job finishes or when scheduling fails.
            final File tmp = File.createTempFile("backup_", ".zip");
            try {
                FileHelper.copy(tmp, in);
                RestoreJob job = new RestoreJob(this, jobName, tmp);

                job.setInitiator(initiator);
                final String finalInitiator = initiator;
                job.addJobChangeListener(new JobChangeAdapter() {

                    @Override
                    public void done(IJobChangeEvent event) {
                        Job job = event.getJob();
                        IStatus status = event.getResult();
                        AuditLogRecord rec = null;
                        // OK and INFO both count as success, and any other severity not listed is
                        // recorded as an error.
                        switch (status.getSeverity()) {
                        case IStatus.OK:
                        case IStatus.INFO:
                            rec = new AuditLogRecord(IStatus.OK, "labelAuditRestoreCompleteSuccess", job.getName()); //$NON-NLS-1$
                            break;
                        case IStatus.WARNING:
                            rec = new AuditLogRecord(IStatus.WARNING, "labelAuditRestoreCompleteWarnings", job.getName()); //$NON-NLS-1$
                            break;
                        case IStatus.CANCEL:
                            rec = new AuditLogRecord(IStatus.CANCEL, "labelAuditRestoreCompleteCancel", job.getName()); //$NON-NLS-1$
                            break;
                        default: // Error
                            rec = new AuditLogRecord(IStatus.ERROR, "labelAuditRestoreCompleteErrors", job.getName()); //$NON-NLS-1$
                            break;
                        }
                        // Each child of a MultiStatus becomes its own audit child; any other
                        // status is attached as a single child.
                        if (status instanceof MultiStatus) {
                            MultiStatus ms = (MultiStatus) status;
                            for (IStatus kid : ms.getChildren())
                                rec.addChild(new AuditLogRecord(kid));
                        } else
                            rec.addChild(new AuditLogRecord(status));
                        AuditLog.instance().log(rec);
                        // The temporary zip is deleted after every outcome, including
                        // cancellation.
                        tmp.delete();
                    }

                    @Override
                    public void scheduled(IJobChangeEvent event) {
                        // Logs the initiation when the job is scheduled, using the initiator
                        // captured from the method argument.
                        AuditLog.instance().log(IStatus.OK, "labelAuditRestoreInitiated", finalInitiator); //$NON-NLS-1$
                    }
                });
                // A user job with LONG priority, running under its own `MutexLock` rule.
                job.setUser(true);
                job.setPriority(Job.LONG);
                job.setRule(new MutexLock());
                job.schedule();
                return job;
            } catch (Exception e) {
                // Failures after the temp file exists delete it and return null instead of a job.
                logger.error(NLS.bind(Messages.restore_job_error, e), e);
                tmp.delete();
                return null;
            }
        } catch (Exception e) {
            // Reached when the temp file cannot be created; the caller gets null.
            logger.error(NLS.bind(Messages.restore_job_error, e), e);
            return null;
        }
    }

    /**
     * Converts bean to string
     * 
     * @return string representation
     */
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("BackupConfiguration [jobName="); //$NON-NLS-1$
        builder.append(jobName);
        builder.append("]"); //$NON-NLS-1$
        return builder.toString();
    }
    

	/**
	 * This is used as the integer age of the backup in days
	 */
	@Override
	public int getCurrentBackupAge() {
		   // Recomputed from `lastBackupUpdateTime` on every call; the stored `backupAge` field is
		   // not read.
		   return calculateBackupAge();
	}

	private static final String BACKUP_AGE = "backupage";
	private static final String LAST_BACKUP_TIME = "lastbackuptime";
	
	/**
	 * On startup of this component load the backup age information.
	 */
	private void loadBackupAgeInfo() {
	    // This provides a state location for a bundle to store information between sessions.
		IPath path = Activator.getDefault().getStateLocation();
		// Concatenating the path with the file name string relies on the path's string form.
		File propFile = new File(path + BACKUP_AGE_INFORMATION_FILE);
	
		// A missing file leaves both values at -1, meaning no backup is known.
		if (propFile.exists()) {
			Properties properties = new Properties();
			FileInputStream in = null;
			try {
				in = new FileInputStream(propFile);
				properties.load(in);
				String age = properties.getProperty(BACKUP_AGE);
				// A missing key makes `parseInt` receive null and throw NumberFormatException,
				// which is logged below. If the age parses but the time does not,
				// `lastBackupUpdateTime` stays -1.
				backupAge = Integer.parseInt(age);
				String lastBackupTime = properties.getProperty(LAST_BACKUP_TIME);
				lastBackupUpdateTime = Long.parseLong(lastBackupTime);
			} catch (IOException e) {
				logger.error("Error loading BackupAge.properties: " + e);
			} catch (NumberFormatException e) {
				logger.error("Error loading BackupAge.properties: " + e);
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						// Close failures are ignored, because the values have already been read.
						;
					}
				}
			}
		}
		logger.debug("Last backup age : " + backupAge);
		logger.debug("Last backup last update time : " + lastBackupUpdateTime);
	}

	/**
	 * This is integer age in days since last backup.
	 * @return age in days since backup
	 */
    private int calculateBackupAge() {
    	 // -1 is the "no backup" value that `getHealth` checks for.
    	 int ageInDays = -1;
    	if (lastBackupUpdateTime > 0) {    		
            long now = System.currentTimeMillis();
            Duration age = new Duration(now, lastBackupUpdateTime);
            return age.getDays();
    	}
    	return ageInDays;
    }     
   
    /**
     * Age in days since the license was accepted, or -1 if unknown.
     * 
     * @return license acceptance age
     */
    private int calculateLicenseAcceptanceAge() {
    	int ageInDays = -1;
    	// so how long ago did we accept the license. If we don't have 
    	// a value just return -1
    	logger.trace("calculateLicenseAcceptanceAge() licenseAcceptanceTime " + licenseAcceptanceTime);
    	// Unlike `calculateBackupAge`, a stored time of 0 counts as known here; only null and -1
    	// mean unknown.
    	if (licenseAcceptanceTime != null && licenseAcceptanceTime != -1) {
    		long now = System.currentTimeMillis();
            Duration age = new Duration(now, licenseAcceptanceTime);
            return age.getDays();    
    	}
    	return ageInDays;
    }
    
    
	/**
	 * Stores the current time in milliseconds as the last backup time
	 */
    @Override
    public void setLastUpdatedBackupTime(){
		Properties props = new Properties();
		IPath path = Activator.getDefault().getStateLocation();
		File propFile = new File(path + BACKUP_AGE_INFORMATION_FILE);
		// If creation fails, the FileInputStream below throws and is caught as an IOException, so
		// nothing is updated.
		if (!propFile.exists()) {
			try {
				propFile.createNewFile();
				logger.debug("Created file: " + propFile);
			} catch (IOException e) {
				logger.error("Error creating file: " + e);
			}
		}
		FileInputStream in = null;
		FileOutputStream out = null;
		try {
			in = new FileInputStream(propFile);
			// Existing properties are loaded first, so any other keys in the file survive the
			// rewrite.
			props.load(in);
			// Set only after the load succeeds, so a read failure leaves the in-memory time
			// unchanged.
			lastBackupUpdateTime =  System.currentTimeMillis();
			// The age is computed against the time just set, so it reflects a backup taken now.
			backupAge = calculateBackupAge();
            props.setProperty(LAST_BACKUP_TIME, Long.toString(lastBackupUpdateTime));
            props.setProperty(BACKUP_AGE, Integer.toString(backupAge));
			// The output stream truncates the file only after its contents have been loaded into
			// `props`.
			out = new FileOutputStream(propFile);
			props.store(out, null);
			logger.debug("Stored age: " + backupAge);
			logger.debug("Stored last backup time: " + lastBackupUpdateTime);
		} catch (IOException e) {
			logger.error("Error storing age and last backup time: " + e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					;
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					;
				}
			}
		}
     }      
    
	/**
	 * Sets the absolute time at which the license was accepted; the age is
	 * calculated from it.
	 * 
	 * @param licenseAcceptanceTime
	 *            the last time the license was accepted
	 */
    @Override
    public void updateLicenseAcceptanceTime(Long licenseAcceptanceTime) {
    	
    	// A null argument is accepted, and the license age is then reported as unknown.
    	this.licenseAcceptanceTime = licenseAcceptanceTime;
    	return;
    }
        
	/**
	 * This will be -1 till a backup has happened, then it will 
	 * persist across reboot due to caching on disk
	 */
    @Override
    public long getLastBackupUpdateTime(){
    	// Returns the in-memory value, which is loaded from disk at activation and updated by
    	// `setLastUpdatedBackupTime`.
    	return this.lastBackupUpdateTime;
    }
    
}
