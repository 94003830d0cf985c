/*
 * Gathers inventory, logs and system data into a per-run temporary directory, packs them through a
 * CollectionProxy into a tar.xz archive, then reports that archive and runs every registered
 * transmit provider, retrying failed channels. run refuses to start unless the contact service
 * carries a company property. It then exports through the model API and the base-class helpers,
 * builds a "last" archive that combines MDC data with the new archive, and loops over reporting
 * and transmit until both succeed or the model API's retry count is used up. The temporary
 * directory and the working copy of the archive are removed in finally on every path.
 */
package com.ibm.servicestation.internal.collection;

import com.ibm.esa.inventory.IInventoryReporter;
import com.ibm.servicestation.audit.AuditLog;
import com.ibm.servicestation.core.Activator;
import com.ibm.servicestation.core.Messages;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.model.IModelApi;
import com.ibm.servicestation.model.ModelApiException;
import com.ibm.servicestation.transmit.ITransmitProvider;
import com.ibm.servicestation.utils.ArchiveFormat;
import com.ibm.servicestation.utils.FileHelper;
import com.ibm.servicestation.utils.Locations;
import com.ibm.servicestation.utils.Progress;
import com.ibm.servicestation.utils.TarArchiver;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Collection job that adds remote reporting and provider transmission, with timed retries, to the
 * base collection flow.
 */
public class CollectTransmitJob extends BaseCollectionJob {
    static final String COPYRIGHT = "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n" + //
            "(C) Copyright Acme Corp. 2011, 2022";

    /** Constructor for collection jobs. */
    public CollectTransmitJob(CollectionAdmin parent, String pid, String name) {
        super(parent, pid, name);
    }

    /**
     * Length of one sleep slice in milliseconds. The retry wait is slept in these one-minute
     * slices so that cancellation is checked between them. Because the wait is a whole number of
     * minutes, it always divides evenly.
     */
    int ITERATION_SLEEP_TIME = 60000;
    private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    protected IStatus run(IProgressMonitor monitor) {
        IProgressMonitor progress = Progress.monitorFor(monitor);

        if (logger.isDebugEnabled())
            logger.debug("Collection job started: " + this);

        // Total work budget for the progress monitor. Each phase takes EXPORT_TICKS or WORK_TICKS
        // from it, and every retry pass takes more.
        int ticks = 8000;
        progress.beginTask(getName(), ticks);
        IStatus status = Status.OK_STATUS;

        //Flag that indicates if the TSA is registered or not
        boolean isTsaRegistered = false;

        //A company property on the contact service indicates that the appliance is registered.
        ServiceReference<?> contact = parent_.getContact();
        // The company property is read as proof of registration; a missing contact service counts
        // as unregistered.
        if (contact != null && contact.getProperty("contact.company") != null) {
            isTsaRegistered = true;
        }

        if (!isTsaRegistered) {
            //The job is stopped while the appliance is not registered
            logger.error("Transmission job was stopped due that TSA is not registered yet.");
            status = new Status(IStatus.ERROR, "com.ibm.servicestation.core", Messages.collection_error_registration_needed);
            return status;
        }

        File datadir = Locations.getDataDir();

        ArchiveFormat archiveFormat = ArchiveFormat.TAR_XZ;
        File archive = getArchiveFile(datadir, getArchiveFileName(), archiveFormat);
        logger.debug("Collection archive file name: " + archive.getAbsolutePath());

        //Used to keep a working copy of the archive file when transmission errors occur
        File archiveCopy = null;

        Date now = new Date();
        // The millisecond timestamp names this run's temporary directory, so concurrent or
        // successive runs do not share one. The same Date is handed to the proxy.
        long batch = now.getTime();

        //Temp area where data is gathered before it goes into the archive.
        this.rootdir_ = new File(datadir, String.valueOf(batch));
        File logsdir = new File(rootdir_, "logs");
        File invdir = new File(rootdir_, "inventory");
        File sysdir = new File(rootdir_, "system");
        // Only the inventory and system directories are created here; logsdir is only used as a
        // path.
        invdir.mkdirs();
        sysdir.mkdirs();

        // The device is stripped so that the prefix test below compares bare segments on
        // drive-letter systems too.
        final IPath logsPrefix = new Path(logsdir.getAbsolutePath()).setDevice(null);

        final CollectionProxy proxy = new CollectionProxy(archive, archiveFormat, now) {
            @Override
            protected String createArchivePath(File file) {
                // Worked case: with prefix /data/123/logs, the file /data/123/logs/a/b.log maps to
                // "a/b.log", while /data/123/inventory/x.xml maps to just "x.xml". Files outside
                // logs are therefore flattened to their file name.
                IPath path = new Path(file.getAbsolutePath()).setDevice(null);
                if (logsPrefix.isPrefixOf(path)) {
                    // Files under the logs directory keep their path relative to it
                    path = path.removeFirstSegments(logsPrefix.segmentCount());
                    return path.toPortableString();
                }
                return path.lastSegment();
            }
        };
        try {
            Progress.checkCanceled(progress);
            // With no reporter, nothing is exported and the status is ERROR. finally still closes
            // the proxy and removes the temporary directory.
            if (parent_.getReporter() == null) {
                status = new Status(IStatus.ERROR, "com.ibm.servicestation.core", Messages.collection_no_reporter_found);
            } else {
                Progress.checkCanceled(progress);

                //Allows to destroy temporary files
                pruneRawDataDirectory(NUM_RAWDATA_FILES_TO_KEEP);

                IModelApi api = parent_.getApi();
                if (api == null) {
                    status = new Status(IStatus.ERROR, "com.ibm.servicestation.core", Messages.no_model_api_found);
                    // Returning here still runs finally, so the proxy and temporary directory are
                    // cleaned up.
                    return status;
                } else {
                    // perform database maintenance prior to snapshot
                    api.performDBMaintenance(false);
                    // Database maintenance runs before the inventory export so that the snapshot
                    // reflects the maintained state.
                    api.exportInventory(Progress.subMonitorFor(progress, EXPORT_TICKS), proxy, invdir);
                }

                Progress.checkCanceled(progress);
                exportLogs(Progress.subMonitorFor(progress, WORK_TICKS), proxy, logsdir);
                Progress.checkCanceled(progress);
                exportSystemInfo(Progress.subMonitorFor(progress, WORK_TICKS), proxy, sysdir);
                Progress.checkCanceled(progress);
                export(Progress.subMonitorFor(progress, EXPORT_TICKS), proxy, false);
                Progress.checkCanceled(progress);

                // When nothing was collected, the status stays OK. No archive is written and
                // nothing is reported or transmitted.
                if (proxy.isEmpty()) {
                    logger.warn(Messages.collection_returned_nothing);
                } else {
                    //We flush data into the archive file
                    proxy.writeToDisk();

                    //Build the "last" collection archive
                    try {
                        // Only TAR_XZ is handled. Any other format throws into the inner catch,
                        // which only logs, so reporting still goes ahead.
                        switch (archiveFormat) {
                        case TAR_XZ: {
                            // The tar file is the uncompressed staging file. The tar.xz beside it
                            // is the stored "last" archive.
                            File lastTar = getFileForStoringLastArchive(ArchiveFormat.TAR);
                            File lastTarXz = getFileForStoringLastArchive(ArchiveFormat.TAR_XZ);
                            TarArchiver tarArchiver = new TarArchiver(lastTar);

                            //Remove old archives
                            if (lastTar.exists()) {
                                lastTar.delete();
                            }

                            if (lastTarXz.exists()) {
                                lastTarXz.delete();
                            }

                            // The "last" archive is rebuilt only when the MDC directory has
                            // entries. Each of those entries is whitelisted, and then the new
                            // collection archive is appended.
                            if (Locations.getMdcDataDir().list().length > 0) {
                                //Add data from mdc directory
                                logger.info("Building \"last\" collection archive: adding the MDC data that was sent to Acme...");
                                File mdcSourceDirectory = Locations.getMdcDataDir();
                                File[] whiteListArray = mdcSourceDirectory.listFiles();
                                ArrayList<File> whiteList = new ArrayList<File>(Arrays.asList(whiteListArray));
                                tarArchiver.createOrAppend(Locations.getMdcDataDir(), false, whiteList);

                                // Add the collection archive
                                logger.info("Building \"last\" collection archive: adding the collection file that will be sent to Acme...");
                                tarArchiver.createOrAppend(archive.getParentFile(), false, archive);
                                // The compressed result replaces lastTarXz, so the log line below
                                // names the file that was actually produced.
                                lastTarXz = tarArchiver.compress(ArchiveFormat.TAR_XZ, false).getArchive();
                            } else {
                                logger.info("Last collection archive will be untouched.");
                                // FileHelper.copy takes the destination first, as the .copy step
                                // below shows. With no MDC data, the new collection archive is
                                // copied into the last-archive location.
                                FileHelper.copy(lastTarXz, archive);
                            }

                            logger.info("\"Last\" collection archive built (" + lastTarXz.getName() + ").");
                            break;
                        }

                        default:
                            throw new UnsupportedOperationException("Unimplemented format (" + archiveFormat.name() + ").");
                        }
                    } catch (Exception ex) {
                        // A failure while building the "last" archive is logged only. It never
                        // stops reporting or transmission.
                        logger.error("Unexpected error saving last archive", ex);
                    }

                    // The reporter is read again because it may have gone away during the export.
                    IInventoryReporter reporter = parent_.getReporter();
                    if (reporter == null) {
                        status = new Status(IStatus.ERROR, "com.ibm.servicestation.core", Messages.collection_no_reporter_found);
                    } else {
                        boolean sendInventory = true;
                        int reportInventoryIteration = 1;
                        // Each channel keeps its own success flag. A channel that has succeeded is
                        // skipped on later passes, so only the failed one is retried.
                        boolean tsaInventorySuccess = false;
                        boolean transmitProviderSuccess = false;

                        //Setup for remote transmission
                        //Copy the archive just in case there are errors on transmission and the inventory needs to be retransmitted
                        archiveCopy = new File(archive.getParentFile(), archive.getName() + ".copy");
                        // The destination comes first: this makes archiveCopy a snapshot of the
                        // archive before any report attempt.
                        FileHelper.copy(archiveCopy, archive);

                        while (sendInventory) {
                            // On a retry pass where providers had not all succeeded, the base
                            // export is run again into the proxy, which was reset after the wait.
                            if (reportInventoryIteration > 1 && !transmitProviderSuccess) {
                                export(Progress.subMonitorFor(progress, EXPORT_TICKS), proxy, false);
                            }

                            // Cleared on every pass and set again only when a retry is scheduled.
                            // Once the retry count is exceeded, the loop ends with the last
                            // status.
                            sendInventory = false;
                            if (!tsaInventorySuccess) {
                                logger.debug("Reporting inventory iteration " + reportInventoryIteration);
                                status = proxy.reportInventory(Progress.subMonitorFor(progress, WORK_TICKS), reporter, pid_);
                                logger.debug("Report inventory status: " + status.getSeverity());
                                // WARNING counts as failure just as ERROR does. Any other
                                // severity, such as OK or INFO, marks the report as sent.
                                if (status.getSeverity() == IStatus.ERROR || status.getSeverity() == IStatus.WARNING) {
                                    logger.warn("TSA inventory transmission failed");
                                } else {
                                    logger.debug("TSA inventory transmission successful.");
                                    tsaInventorySuccess = true;
                                }
                            }

                            if (!transmitProviderSuccess) {
                                transmitProviderSuccess = transmit(Progress.subMonitorFor(progress, WORK_TICKS));
                            }

                            //If the TSA inventory or the transmission providers failed, a new iteration is needed
                            if (!tsaInventorySuccess || !transmitProviderSuccess) {
                                // Both settings are read again on every failing pass, so changes
                                // made during a wait apply to the next decision.
                                int retryCount = api.getTransmissionRetryCount();
                                int retryWaittime = api.getTransmissionRetryWaittime();

                                //Convert minutes into milliseconds
                                retryWaittime = retryWaittime * 60 * 1000;
                                logger.debug("Transmission retry wait time: " + retryWaittime);
                                logger.debug("Transmission retry count: " + retryCount);

                                // reportInventoryIteration starts at 1, so a retry count of 3
                                // allows three retries and four attempts, while 0 allows none. If
                                // only the providers keep failing, status still holds the
                                // successful report result.
                                if (reportInventoryIteration <= retryCount) {
                                    // Write transmission status in failed and audit logs
                                    AuditLog.instance().log(IStatus.WARNING, "labelAuditTransmissionCompleteConnectionError");

                                    if (!tsaInventorySuccess) {
                                        //If the archive was not sent successfully then it will be restored from the working copy.
                                        FileHelper.copy(archive, archiveCopy);
                                    }

                                    // The pending flag and the scheduled time are set before
                                    // sleeping and the flag is cleared after, so the retry state
                                    // is visible while the job waits.
                                    setRetryPending(true);
                                    Calendar c = Calendar.getInstance();
                                    c.add(Calendar.MILLISECOND, retryWaittime);
                                    setRetrySchedule(c);

                                    logger.debug("Sleeping for " + retryWaittime + " milliseconds. Intervals of " + ITERATION_SLEEP_TIME
                                            + " milliseconds.");
                                    int timeWaited = 0;
                                    // A cancellation seen after any slice throws
                                    // OperationCanceledException. That ends the job as cancelled
                                    // and deletes the archive. An interrupt during sleep falls
                                    // into the generic catch instead.
                                    while (timeWaited < retryWaittime) {
                                        Thread.sleep(ITERATION_SLEEP_TIME);
                                        timeWaited += ITERATION_SLEEP_TIME;
                                        Progress.checkCanceled(progress);
                                    }
                                    logger.debug("Done sleeping");
                                    // The proxy is reset before the next pass re-exports and
                                    // reports again.
                                    proxy.reset();
                                    setRetryPending(false);
                                    sendInventory = true;
                                    reportInventoryIteration++;
                                }
                            }
                        }
                    }
                }
            }
        } catch (OperationCanceledException ex) {
            // A cancelled run deletes its partial archive and reports CANCEL_STATUS instead of an
            // error.
            logger.debug(NLS.bind(Messages.job_canceled, this));
            status = Status.CANCEL_STATUS;
            FileHelper.remove(archive);
        } catch (ModelApiException ex) {
            logger.error(Messages.collection_unexpected_error, ex);
            Throwable cause = ex.getCause();
            // The model API can wrap a cancellation, so the cause is unwrapped to report CANCEL
            // rather than ERROR. The archive is deleted either way.
            if (cause instanceof OperationCanceledException) {
                status = Status.CANCEL_STATUS;
            } else {
                status = new Status(IStatus.ERROR, "com.ibm.servicestation.core", Messages.collection_unexpected_error, ex);
            }
            FileHelper.remove(archive);
        } catch (Exception ex) {
            logger.error(Messages.collection_unexpected_error, ex);
            status = new Status(IStatus.ERROR, "com.ibm.servicestation.core", Messages.collection_unexpected_error, ex);
            FileHelper.remove(archive);
        } finally {
            // Cleanup runs on every exit, including the early returns above: the proxy is closed,
            // the monitor finished and the temporary tree removed.
            proxy.close();
            progress.done();
            FileHelper.remove(rootdir_);

            //Remove working copy archive
            if (archiveCopy != null && archiveCopy.exists()) {
                archiveCopy.delete();
            }
        }

        return status;
    }

    /**
     * Calls transmit on each registered ITransmitProvider in turn. It returns false if any
     * provider reports failure, and true when all succeed or none are registered. The tracker is
     * opened for this call only and closed in finally.
     */
    @SuppressWarnings("unchecked")
    private boolean transmit(IProgressMonitor progress) throws OperationCanceledException {
        boolean success = true;
        ServiceReference<ITransmitProvider>[] providerRefs;

        @SuppressWarnings("rawtypes")
        ServiceTracker<ITransmitProvider, ITransmitProvider> st = new ServiceTracker(Activator.context, ITransmitProvider.class.getName(), null);
        st.open();

        try {
            providerRefs = st.getServiceReferences();
            // Finding no providers is only a warning. success stays true, so the caller does not
            // retry for this reason.
            if (providerRefs == null || providerRefs.length == 0) {
                logger.warn("No transmission providers found.");
            } else {
                if (logger.isDebugEnabled()) {
                    for (final ServiceReference<ITransmitProvider> ref : providerRefs) {
                        logger.debug("Transmit provider: " + ref);
                    }
                }

                // Each provider gets WORK_TICKS of this sub-monitor.
                progress.beginTask(Messages.collection_task, WORK_TICKS * providerRefs.length);
                for (final ServiceReference<ITransmitProvider> ref : providerRefs) {
                    ITransmitProvider provider = st.getService(ref);
                    Progress.checkCanceled(progress);
                    // A failure does not stop the loop. The remaining providers are still called,
                    // and the failure is only recorded in success.
                    boolean transmitSuccess = provider.transmit();
                    if (!transmitSuccess) {
                        success = false;
                    }
                }
            }
        } finally {
            st.close();
            progress.done();
        }

        return success;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("CollectionJob [pid=");
        builder.append(pid_);
        builder.append("]");
        return builder.toString();
    }
}
