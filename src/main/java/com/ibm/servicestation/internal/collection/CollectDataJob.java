/*
 * Runs one full data collection. It first requires a registered contact, then creates a
 * timestamped run directory and a TAR_XZ archive named from the entity id through a
 * CollectionProxy. The archive is filled with model API inventory, logs, system info and provider
 * output, in that order. When anything was collected, the archive is written and a separate "last"
 * archive is rebuilt, adding MDC data when present. Cancellation or errors remove the archive and
 * return CANCEL or ERROR, and the run directory, once created, is deleted on every exit.
 */
package com.ibm.servicestation.internal.collection;

import com.ibm.servicestation.core.Messages;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.model.IModelApi;
import com.ibm.servicestation.model.ModelApiException;
import com.ibm.servicestation.utils.ArchiveFormat;
import com.ibm.servicestation.utils.FileHelper;
import com.ibm.servicestation.utils.Locations;
import com.ibm.servicestation.utils.Progress;
import com.ibm.servicestation.utils.TarArchiver;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.ServiceReference;

/**
 * A class that represents a Data Collection job.
 */
public class CollectDataJob extends BaseCollectionJob {

   static final String COPYRIGHT =
         "Example Corp Confidential\n" +
               "Technical Support Appliance Version 2 Release 11 Modification 0\n" +
               "(C) Copyright Example Corp. 2011, 2022";

   private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

   /**
    * Creates a job instance.
    *
    * @param name
    *           name of the job instance
    */
   public CollectDataJob(CollectionAdmin parent, String pid, String name) {
      super(parent, pid, name);
   }

   @Override
   protected IStatus run(IProgressMonitor monitor) {
      IProgressMonitor progress = Progress.monitorFor(monitor);
      if (logger.isDebugEnabled()) {
         logger.debug("Data Collection job started: " + this); //$NON-NLS-1$
      }
      // Fixed total for the job monitor; each stage below takes a fixed sub-monitor share of it.
      int ticks = 8000;
      progress.beginTask(getName(), ticks);

      IStatus status = Status.OK_STATUS;

      // ensure TSA is registered
      boolean isTsaRegistered = false;
      // Registration means a contact service reference that carries a contact.company property.
      // Without one, the job returns ERROR before creating any directory or archive.
      ServiceReference<?> contact = parent_.getContact();
      if (contact != null && contact.getProperty("contact.company") != null) //$NON-NLS-1$
         isTsaRegistered = true;

      if (!isTsaRegistered) {
         logger.error("Data Collection job was stopped due that TSA is not registered yet."); //$NON-NLS-1$
         status = new Status(IStatus.ERROR, "com.ibm.servicestation.core", //$NON-NLS-1$
               Messages.collection_error_registration_needed);
         return status;
      }

      // Use the entity id if it is available to create the archive file name.
      File datadir = Locations.getDataDir();

      ArchiveFormat archiveFormat = ArchiveFormat.TAR_XZ;

      // The archive sits directly in the data directory, named with the entity-derived base name
      // and the TAR_XZ extension.
      File archive = getArchiveFile(datadir, getArchiveFileName(), archiveFormat);
      logger.debug("Data Collection archive file name: " + archive.getAbsolutePath());
      File archiveCopy = null;

      Date now = new Date();
      // The start time in milliseconds names the run directory, so directories from successive
      // runs sort in time order for pruning.
      long batch = now.getTime();

      // get a root dir specific to this collection
      rootdir_ = new File(datadir, String.valueOf(batch));
      // The logs directory is not created here because exportLogs creates it; inventory and system
      // are created for the model API and exportSystemInfo.
      final File logsdir = new File(rootdir_, "logs"); //$NON-NLS-1$
      final File invdir = new File(rootdir_, "inventory"); //$NON-NLS-1$
      final File sysdir = new File(rootdir_, "system"); //$NON-NLS-1$

      invdir.mkdirs();
      sysdir.mkdirs();
      // The device is stripped so that the prefix test below compares only path segments, because
      // the proxy strips the device from each file the same way.
      final IPath logsPrefix = new Path(logsdir.getAbsolutePath()).setDevice(null);

      final CollectionProxy proxy = new CollectionProxy(archive, archiveFormat, now) {
         @Override
         protected String createArchivePath(File file) {
            // files under the logs directory keep their path relative to it,
            // all others are stored by name only
            org.eclipse.core.runtime.IPath path = new org.eclipse.core.runtime.Path(file
                  .getAbsolutePath()).setDevice(null);
            if (logsPrefix.isPrefixOf(path)) {
               // For example, runDir/logs/app/trace.log is stored as app/trace.log, while
               // runDir/system/TSASystemInfo.txt is stored as just TSASystemInfo.txt.
               path = path.removeFirstSegments(logsPrefix.segmentCount());
               return path.toPortableString();
            }
            return path.lastSegment();
         }
      };

      try {
         Progress.checkCanceled(progress);
         // Without a reporter nothing is collected, and this ERROR status is returned after
         // cleanup.
         if (parent_.getReporter() == null) {
            status = new Status(IStatus.ERROR, "com.ibm.servicestation.core", //$NON-NLS-1$
                  Messages.collection_no_reporter_found);
         } else {
            // Pruning runs only after rootdir_ has been assigned above, which keeps the current
            // run directory from being deleted.
            Progress.checkCanceled(progress);

            // Check to see if extra data sets need to be pruned
            pruneRawDataDirectory(NUM_RAWDATA_FILES_TO_KEEP);

            IModelApi api = parent_.getApi();
            // A missing model API skips only the inventory. Logs, system info and providers still
            // run, and the ERROR set here is returned at the end.
            if (api == null) {
               status = new Status(IStatus.ERROR, "com.ibm.servicestation.core", //$NON-NLS-1$
                     Messages.no_model_api_found);
            } else {
               // Perform DB maintenance
               api.performDBMaintenance(false);
               // Database maintenance runs before the inventory export; a ModelApiException from
               // either is handled below.
               api.exportInventory(Progress.subMonitorFor(progress, EXPORT_TICKS), proxy, invdir);
            }
            Progress.checkCanceled(progress);
            exportLogs(Progress.subMonitorFor(progress, WORK_TICKS), proxy, logsdir);
            Progress.checkCanceled(progress);
            exportSystemInfo(Progress.subMonitorFor(progress, WORK_TICKS), proxy, sysdir);
            Progress.checkCanceled(progress);
            export(Progress.subMonitorFor(progress, EXPORT_TICKS), proxy, false);

            Progress.checkCanceled(progress);
            // An empty proxy means no stage produced a file, so neither the archive nor the last
            // archive is written.
            if (proxy.isEmpty()) {
               logger.warn(Messages.collection_returned_nothing);
            } else {
               proxy.writeToDisk();

               // Save the last collection on disk.

               try {
                  // Only TAR_XZ is handled. Any other format reaches the default branch, whose
                  // exception is caught and logged like any other failure to save the last
                  // archive.
                  switch (archiveFormat) {
                     case TAR_XZ:

                        // Always delete the previous "last" archives first.
                        File lastTar = getFileForStoringLastArchive(ArchiveFormat.TAR);
                        File lastTarXz = getFileForStoringLastArchive(ArchiveFormat.TAR_XZ);
                        // The old TAR and TAR_XZ last files are deleted before anything is
                        // appended, so the tar is built from scratch instead of extending the
                        // previous one.
                        TarArchiver tarArchiver = new TarArchiver(lastTar);
                        if (lastTar.exists()) {
                           lastTar.delete();
                        }
                        if (lastTarXz.exists()) {
                           lastTarXz.delete();
                        }
                        // With MDC data present, the last archive holds every MDC file plus the
                        // new collection archive; it is then compressed to TAR_XZ, and lastTarXz
                        // takes the compressor's result. Otherwise the new archive is copied to
                        // the TAR_XZ last location.
                        if (Locations.getMdcDataDir().list().length > 0) {
                           logger.info(
                                 "Building \"last\" collection archive: adding the MDC data that was sent to Example Corp...");
                           File mdcSourceDirectory = Locations.getMdcDataDir();
                           File[] whiteListArray = mdcSourceDirectory.listFiles();
                           ArrayList<File> whiteList = new ArrayList<File>(Arrays.asList(whiteListArray));
                           tarArchiver.createOrAppend(Locations.getMdcDataDir(), false, whiteList);

                           logger.info(
                                 "Building \"last\" collection archive: adding the collection file that will be sent to Example Corp...");
                           tarArchiver.createOrAppend(archive.getParentFile(), false, archive);

                           lastTarXz = tarArchiver.compress(ArchiveFormat.TAR_XZ, false).getArchive();
                        } else {
                           logger.info("Last collection archive will be untouched.");
                           // Make a copy as the archive
                           FileHelper.copy(lastTarXz, archive);
                        }

                        logger.info("\"Last\" collection archive built (" + lastTarXz.getName() + ").");
                        break;

                     default:
                        throw new UnsupportedOperationException("Unimplemented format (" + archiveFormat.name() + ").");
                  }
               } catch (Exception e) {
                  // A failure while saving the last archive is only logged and leaves the job
                  // status unchanged.
                  logger.error("Unexpected error saving last archive", e);
               }
            }
         }
      } catch (OperationCanceledException e) {
         // On cancellation, the partial archive is removed and CANCEL is returned; the finally
         // block still runs first.
         logger.debug(NLS.bind(Messages.job_canceled, this));
         status = Status.CANCEL_STATUS;
         FileHelper.remove(archive);
         return status;
      } catch (ModelApiException e) {
         logger.error(Messages.collection_unexpected_error, e);
         Throwable cause = e.getCause();
         // A model API error caused by cancellation reports CANCEL instead of ERROR.
         if (cause instanceof OperationCanceledException) {
            status = Status.CANCEL_STATUS;
         } else {
            status = new Status(IStatus.ERROR, "com.ibm.servicestation.core", //$NON-NLS-1$
                  Messages.collection_unexpected_error, e);
         }
         FileHelper.remove(archive);
         return status;
      } catch (Exception e) {
         logger.error(Messages.collection_unexpected_error, e);
         status = new Status(IStatus.ERROR, "com.ibm.servicestation.core", //$NON-NLS-1$
               Messages.collection_unexpected_error, e);
         FileHelper.remove(archive);
         return status;
      } finally {
         // Runs on every exit from the try: the proxy is closed, progress is ended and the whole
         // run directory is removed, so raw per-run files do not persist.
         proxy.close();
         progress.done();

         // Always cleanup session data
         FileHelper.remove(rootdir_);
         if (archiveCopy != null && archiveCopy.exists())
            archiveCopy.delete();
      }

      // Reached with OK, or with the ERROR set for a missing reporter or model API.
      return status;
   }

   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("DataCollectJob [pid="); //$NON-NLS-1$
      builder.append(pid_);
      builder.append("]"); //$NON-NLS-1$
      return builder.toString();
   }

}
