package com.ibm.servicestation.internal.backup;

import com.ibm.servicestation.backup.IBackupProvider;
import com.ibm.servicestation.control.IControl;
import com.ibm.servicestation.core.Activator;
import com.ibm.servicestation.core.Messages;
import com.ibm.servicestation.jobs.AbstractJob;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.logging.LogLevel;
import com.ibm.servicestation.security.IAuthorization;
import com.ibm.servicestation.security.UserContext;
import com.ibm.servicestation.utils.Duration;
import com.ibm.servicestation.utils.OsgiUtils;
import com.ibm.servicestation.utils.Profile;
import com.ibm.servicestation.utils.Progress;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

/**
 * A Job to apply the configuration of all BackupConfiguration providers
 * that were discovered to the running instance.
 */
@SuppressWarnings("deprecation")
public class RestoreJob extends AbstractJob {
    /**
     * Copyright.
     */
    static final String COPYRIGHT = "Example Corp Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

    /** Logger */
    private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

    /** The file in which the backup is recorded */
    private final File file;

    /** Number of work units with a single backup provider */
    private static int WORK = 100;

    /** Providers retrieved from the service tracker */
    private ServiceReference<IBackupProvider>[] providerRefs;

    /** Providers which have passed the prepare operation and have not been committed */
    private final LinkedList<ServiceReference<IBackupProvider>> ready = new LinkedList<ServiceReference<IBackupProvider>>();

    /** The open zip file */
    private ZipFile zfile;

    /** A tracker for all backup providers */
    private final ServiceTracker<IBackupProvider, IBackupProvider> tracker;

    /**
     * The authorization of the thread that created the job. The providers run under it on the
     * job's thread, which a pooled worker does not inherit from that thread.
     */
    private final IAuthorization authorization;
    
    /** Delay before restart is initiated */
    private static final Duration DELAY = new Duration( 0, 0, 0, 30 )  ;

    /**
     * Backup providers should be provided via a service. We want to use this name for trace
     * and audit messages, so try to extract some meaningful information from the service
     * reference. Otherwise it will be the service ID.
     *
     * @param ref the provider's service reference
     * @return the display name of the provider
     */
    private static String getDisplayName(ServiceReference<IBackupProvider> ref) {
        // Uses the "backup.label" property when present. Otherwise the name is built from the
        // service id, for example "Provider 42".
        String desc = (String) ref.getProperty("backup.label");
        if (desc == null) {
            return "Provider " + ref.getProperty("service.id");
        }
        return desc;
    }
    
    /**
     * Sleep for 10 seconds, then schedule the restart as a job
     * 
     */
    protected static void scheduleRestart( ) {
        
        // Sleep for a while
        try {
            // An interrupt only ends the wait early, and the restart is still requested.
            Thread.sleep( 10*1000 ) ;
        }catch( InterruptedException ite ) {
            ; // empty block
        }
        
        // Use the control service to schedule a restart 
        ServiceTracker<IControl, IControl> tracker = new ServiceTracker<IControl, IControl>(  
                Activator.context, 
                IControl.class.getName( ), 
                null  ) ;
        // The tracker is opened for this one lookup and is always closed in the finally block.
        tracker.open( ); 
            try {
                IControl control = tracker.getService( ) ;
                // The restart is requested with DELAY, which applies on top of the 10-second sleep
                // above.
                control.restart( "System", DELAY.getTime( ) ) ;
                logger.debug( "Restart job queued");
            }finally {
                tracker.close( );
            }
    }

    /**
     * Constructor
     *
     * @param parent the job family
     * @param name the job name
     * @param file the backup file to restore
     */
    public RestoreJob(BackupConfiguration parent, String name, File file) {
        super(name);
        setFamily(parent);
        this.file = file;
        // The tracker is created closed. run opens it and closes it when it finishes.
        tracker = new ServiceTracker<IBackupProvider, IBackupProvider>(Activator.context, IBackupProvider.class.getName(), null);
        authorization = UserContext.getAuthorization();
    }

    /**
     * Execute the commit phase of all providers known as a result of the prepare phase.
     * All known providers will have their commit phase executed no matter what
     * happened in previous commit phases.
     *
     * @param progress
     * @param multi the status collecting the result of each commit
     */
    private void commit(IProgressMonitor progress, MultiStatus multi) {
        // Prepare returned true, so every provider in providerRefs also passed prepare. Each
        // failure is caught so later providers still commit. A cancel check throws
        // OperationCanceledException and stops the remaining commits, which are then rolled back.
        progress.subTask(Messages.restore_job_commit_task);
        for (ServiceReference<IBackupProvider> ref : providerRefs) {
            IBackupProvider provider = tracker.getService(ref);
            String name = getDisplayName(ref);
            Progress.checkCanceled(progress);
            try {
                provider.commit();
                multi.add(new Status(IStatus.OK, "com.ibm.servicestation.core", NLS.bind(Messages.restore_job_commit_ok, name)));
            }
            catch (Throwable t) {
                String msg = NLS.bind(Messages.restore_job_commit_error, name);
                logger.error(msg, t);
                multi.add(new Status(IStatus.ERROR, "com.ibm.servicestation.core", msg, t));
            }
            ready.remove(ref);
            // Each phase reports WORK per provider, which matches the WORK * 2 per provider passed
            // to beginTask.
            progress.worked(WORK);
        }
    }

    /**
     * Run the prepare phase, then either commit or roll back all providers.
     *
     * @param progress
     * @return the collected status of all providers
     * @throws Exception
     */
    private IStatus doRestore(IProgressMonitor progress) throws Exception {
        // Starts as OK. The children added later raise the overall severity.
        MultiStatus status = new MultiStatus("com.ibm.servicestation.core", IStatus.OK, new IStatus[] {}, "Restored", null);
        boolean prepared;
        try {
            prepared = prepare(progress, status);
        }
        catch (OperationCanceledException e) {
            rollback(progress, status);
            throw e;
        }
        if (prepared) {
            try {
                commit(progress, status);
            }
            catch (OperationCanceledException e) {
                // The commits made stay in the status, so the restart is still scheduled.
                rollback(progress, status);
                status.add(Status.CANCEL_STATUS);
            }
        }
        else {
            rollback(progress, status);
        }
        return status;
    }

    /**
     * Execute the prepare phase of all providers in the order by service ranking.
     * If a prepare phase fails, then commit will not be
     * called on any backup provider.  Note that a provider may say there was nothing
     * to do. If one fails, stop preparing any further providers,
     * which means that the commit does not need to be executed.
     *
     * @param progress
     * @param multi the status collecting non-OK results
     * @return result of the prepare
     */
    private boolean prepare(IProgressMonitor progress, MultiStatus multi) {
        progress.subTask(Messages.restore_job_prepare_task);
        for (ServiceReference<IBackupProvider> ref : providerRefs) {
            IBackupProvider provider = tracker.getService(ref);
            String name = getDisplayName(ref);
            Progress.checkCanceled(progress);
            IStatus status = null;
            try {
                // A thrown exception becomes an ERROR status, so a provider that throws is handled
                // like one that returns an error.
                status = provider.prepare(zfile);
            }
            catch (Throwable t) {
                String msg = NLS.bind(Messages.restore_job_prepare_error, name);
                logger.error(msg, t);
                status = new Status(IStatus.ERROR, "com.ibm.servicestation.core", msg, t);
            }

            // Normalize the status
            status = fix(status, name);
            if (status.getSeverity() == IStatus.OK) {
                if (logger.isDebugEnabled()) {
                    logger.debug(NLS.bind(Messages.restore_job_prepare_ok, name));
                }
            }
            else if (status.getSeverity() == IStatus.ERROR) {
                // Stops at the first ERROR. The failing provider is not added to ready, so it is
                // not rolled back.
                multi.add(status);
                return false;

            }
            else {
                // WARNING, INFO and CANCEL severities are kept in multi, but the provider still
                // counts as prepared.
                multi.add(status);
            }
            // addFirst stores the providers in reverse order, so rollback undoes the last one
            // prepared first. For example, preparing A, B, C leads to rolling back C, B, A.
            ready.addFirst(ref);
            progress.worked(WORK);
        }
        return true;
    }

    /**
     * Replace a missing status with OK and turn an INFO-coded status into a
     * "nothing to prepare" message with an OK code.
     *
     * @param status the status returned by the provider (may be null)
     * @param name the display name of the provider
     * @return the adjusted status
     */
    private IStatus fix(IStatus status, String name) {

        if (status == null) {
            status = Status.OK_STATUS;
        }

        else {
            int code = status.getCode();
            // This tests the status code, not the severity. The severity, plugin and exception are
            // kept, and the code becomes OK.
            if (code == IStatus.INFO) {
                status = new Status(status.getSeverity(), status.getPlugin(), IStatus.OK,
                        NLS.bind(Messages.restore_prepare_nothing, name), status.getException());
            }
        }
        return status;
    }

    /**
     * Walk through all prepared providers and execute their rollbacks.
     *
     * @param progress
     * @param multi the status collecting the result of each rollback
     */
    private void rollback(IProgressMonitor progress, MultiStatus multi) {
        // Rollback covers only providers that passed prepare and were not committed. Every rollback
        // is attempted whatever earlier ones did, and there is no cancel check here.
        progress.subTask(Messages.restore_job_rollback_task);
        for (ServiceReference<IBackupProvider> ref : ready) {
            IBackupProvider provider = tracker.getService(ref);
            String name = getDisplayName(ref);
            try {
                provider.rollback();
                multi.add(new Status(IStatus.OK, "com.ibm.servicestation.core", NLS.bind(Messages.restore_job_rollback_ok, name)));
            }
            catch (Throwable t) {
                // Log any rollback failures
                String msg = NLS.bind(Messages.restore_job_rollback_error, name);
                logger.error(msg, t);
                multi.add(new Status(IStatus.ERROR, "com.ibm.servicestation.core", msg, t));
            }
        }
    }

    /*
     * @see org.eclipse.core.runtime.jobs.Job#run(org.eclipse.core.runtime.IProgressMonitor)
     */
    @Override
    protected IStatus run(IProgressMonitor monitor) {
        IProgressMonitor progress = Progress.monitorFor(monitor);
        if (logger.isDebugEnabled()) {
            logger.debug(Messages.restore_job_begin);
        }

        IStatus status = Status.OK_STATUS;
        Profile profile = new Profile();
        IAuthorization previous = UserContext.getAuthorization();
        UserContext.setAuthorization(authorization);
        try {
            profile.open();
            tracker.open();
            Progress.checkCanceled(progress);
            // This takes a snapshot of the registered providers. Services registered later are not
            // part of this restore.
            providerRefs = tracker.getServiceReferences();

            // No providers are available
            if (providerRefs == null || providerRefs.length == 0) {
                logger.info(Messages.restore_job_no_providers_found);
            }
            else {
                // Two phases of WORK per provider each. For example, 3 providers give 600 units.
                progress.beginTask(Messages.restore_task, WORK * 2 * providerRefs.length);
                // The zip file is opened only when providers exist, and the finally block closes
                // it.
                zfile = new ZipFile(file);
                // The rank order set here is used by both prepare and commit.
                Arrays.sort(providerRefs, OsgiUtils.OrderByRank);
                if (logger.isDebugEnabled()) {
                    BackupConfiguration.logProviderInfo(LogLevel.DEBUG, providerRefs);
                }
                status = doRestore(progress);
            }
        }
        catch (OperationCanceledException e) {
            logger.debug(NLS.bind(Messages.job_canceled, this));
            // Only a cancel before the commits ends here. CANCEL_STATUS has no children, so no
            // restart is scheduled.
            status = Status.CANCEL_STATUS;
        }
        catch (Exception e) {
            logger.error(Messages.restore_job_error, e);
            status = new Status(IStatus.ERROR, "com.ibm.servicestation.core", NLS.bind(Messages.restore_job_error, e), e);
        }
        finally {
            if (zfile != null) {
                // A failure to close is ignored so that it does not replace the job status.
                try { zfile.close(); } catch (Exception e) {}
            }
            tracker.close();
            profile.close();
            progress.done();
            UserContext.setAuthorization(previous);
        }
        if (logger.isDebugEnabled()) {
            logger.debug(NLS.bind(Messages.restore_job_end, profile, status));
        }
        
        
        //
        // Schedule restart if required
        //
        boolean restartRequired = false; 
        // Any OK child means at least one commit or rollback succeeded. With no providers,
        // OK_STATUS has no children, so no restart is requested.
        IStatus[] children = status.getChildren() ;
        if ( children != null ) {
            for( int i=0 ; i< children.length ; i++ ) {
                if ( children[i].isOK( )) {
                    restartRequired = true ; 
                    break ; // that's all it takes. 
                }
            }
        }
        if ( restartRequired ) {
            if ( logger.isDebugEnabled( )) {
                logger.debug( Messages.restore_job_restart_required ) ; 
            }
            // This blocks the job thread for the 10-second sleep before run returns.
            scheduleRestart(); 
        }
        else {
            if ( logger.isDebugEnabled( )) {
                logger.debug( Messages.restore_job_no_restart_required ) ;
            }
        }
        return status;
    }
}
