/*
 * Provides the shared steps of a data collection job. It gathers logs, system information and
 * provider output into directories chosen by the caller, passes each file it produces to an
 * ICollectionProxy, and manages the persisted "last" archive in the data directory. A subclass
 * sets rootdir_ to its run directory and then calls exportLogs, exportSystemInfo and export with
 * sub-monitors, all writing to the same proxy. Each service lookup opens a ServiceTracker on the
 * Activator bundle context for one call only and closes it in a finally block.
 * pruneRawDataDirectory spares rootdir_, so rootdir_ must be set before it is called.
 */
package com.ibm.servicestation.internal.collection;

import com.ibm.servicestation.collection.ICollectionProvider;
import com.ibm.servicestation.collection.ICollectionProxy;
import com.ibm.servicestation.connectivity.IEntityIdProvider;
import com.ibm.servicestation.core.Activator;
import com.ibm.servicestation.core.Messages;
import com.ibm.servicestation.internal.sysinfo.SysInfoNode;
import com.ibm.servicestation.jobs.AbstractJob;
import com.ibm.servicestation.jobs.IJobConstants;
import com.ibm.servicestation.logging.ILogDownload;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.product.IProductInfo;
import com.ibm.servicestation.utils.ArchiveFormat;
import com.ibm.servicestation.utils.FileHelper;
import com.ibm.servicestation.utils.Locations;
import com.ibm.servicestation.utils.NativeCommand;
import com.ibm.servicestation.utils.OsgiUtils;
import com.ibm.servicestation.utils.Profile;
import com.ibm.servicestation.utils.Progress;
import com.ibm.servicestation.utils.XMLMemento;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.invoke.MethodHandles;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

/**
 * A class that represents a Data Collection job.
 */
public abstract class BaseCollectionJob extends AbstractJob implements IJobConstants {

   static final String COPYRIGHT =
         "Example Corp Confidential\n" +
               "Technical Support Appliance Version 2 Release 11 Modification 0\n" +
               "(C) Copyright Example Corp. 2011, 2022";

   /** Default archive name when entity id not set */
   protected static final String DEFAULT_ARCHIVE_NAME = "EntityIdNotSet"; //$NON-NLS-1$

   /** Name to use when storing the last collection archive taken, without the extension. */
   protected static final String FILENAME_LAST_ARCHIVE = "last"; //$NON-NLS-1$

   /** Number of ticks to allow for exporting items. */
   protected static final int EXPORT_TICKS = 5000;

   /**
    * Default number of ticks to allow for work within export. Individual export
    * methods may choose to break up the ticks if they have finer grained work.
    * However, we advertise to the monitor that each call consumes that many
    * ticks.
    */
   protected static final int WORK_TICKS = 1000;

   /** Sets the number of raw data sets to keep */
   protected static final int NUM_RAWDATA_FILES_TO_KEEP = 4;

   private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

   /**
    * Owning admin. It is also passed to setFamily, and subclasses ask it for the contact, reporter
    * and model API.
    */
   protected final CollectionAdmin parent_;

   /**
    * Job pid, also handed to setJobPid; used by toString.
    */
   protected final String pid_;
   /** Temporary directory where data is stored during data collection */
   protected File rootdir_;

   /**
    * Creates a job instance.
    *
    * @param name
    *           name of the job instance
    */
   public BaseCollectionJob(CollectionAdmin parent, String pid, String name) {
      super(name);
      setJobPid(pid);
      setFamily(parent);
      parent_ = parent;
      pid_ = pid;
   }

   /**
    * Looks up the persisted last archive in the data directory. Among files named "last." followed
    * by any ArchiveFormat extension, the one modified most recently is returned, so when two such
    * files exist, the one written later wins. Returns null when no such file exists.
    */
   public static File getLastArchiveFile() {
      File last = null;

      FilenameFilter filenameFilter = new FilenameFilter() {

         @Override
         public boolean accept(File dir, String name) {
            boolean accept = false;
            // The generic archive-name filter runs first. The name must then equal "last." plus
            // exactly one format's extension, and the assignment inside the condition leaves
            // accept true only when a match caused the break.
            if (ArchiveFormat.getWholeFilenameFilter().accept(dir, name)) {
               for (ArchiveFormat archiveFormat : ArchiveFormat.values()) {
                  if (accept = name.equals(FILENAME_LAST_ARCHIVE + "." + archiveFormat.getFilenameExtension())) { //$NON-NLS-1$
                     break;
                  }
               }
            }
            return accept;
         }
      };

      File[] files = Locations.getDataDir().listFiles(filenameFilter);
      if (files.length > 0)
         last = files[0];
      // With two or more matches, the loop starts from the first listed file and replaces it
      // whenever a later-modified one appears, so the order of the listing does not affect the
      // result.
      if (files.length > 1) {
         for (File f : files) {
            if (f.lastModified() > last.lastModified()) {
               last = f;
            }
         }
      }

      return last;
   }

   /**
    * Returns the fixed location where the last archive of the given format is stored, whether or
    * not that file exists yet. A null format is rejected up front instead of failing inside the
    * name concatenation.
    */
   public static File getFileForStoringLastArchive(ArchiveFormat archiveFormat) {
      if (archiveFormat == null)
         throw new NullPointerException("Archive format must be specified."); //$NON-NLS-1$
      return new File(Locations.getDataDir(), FILENAME_LAST_ARCHIVE + "." + archiveFormat.getFilenameExtension()); //$NON-NLS-1$
   }

   /**
    * Builds "name.extension" inside datadir; for example, an entity id of AB_12 gives AB_12
    * followed by the format's extension.
    */
   protected static File getArchiveFile(File datadir, String name, ArchiveFormat format) {
      return new File(datadir, name + "." + format.getFilenameExtension());
   }

   /**
    * Export the logs for this job.
    *
    * @param cwd
    *           directory to export logs into
    */
   protected void exportLogs(IProgressMonitor monitor,
         ICollectionProxy proxy, File cwd) throws Exception {
      if (logger.isDebugEnabled()) {
         logger.debug(NLS.bind("Export logs: {0} dir: {1}", this, cwd)); //$NON-NLS-1$
      }
      // The target directory may not exist yet, and both the temporary zip and the extracted
      // entries are placed inside it.
      cwd.mkdirs();

      IProgressMonitor progress = Progress.monitorFor(monitor);
      progress.beginTask("Export logs", -1); //$NON-NLS-1$
      Profile profile = new Profile();
      try {
         profile.open();

         Progress.checkCanceled(progress);
         // Logs are first written to a uniquely named temporary zip in cwd and then unpacked entry
         // by entry. The finally block deletes the temporary zip, so only the extracted files
         // remain.
         File tmpfile = File.createTempFile("logs_", ".zip", cwd); //$NON-NLS-1$ //$NON-NLS-2$
         try {
            downloadLogs(tmpfile);
            exportZip(proxy, cwd, tmpfile);
         } finally {
            tmpfile.delete();
         }
      } finally {
         profile.close();
         progress.done();
      }
   }

   /**
    * Extracts every entry of the zip under cwd, keeping each entry's relative path, and exports
    * each extracted file through the proxy. A failure on one entry is logged and the loop
    * continues, so a partial log set is still collected; the zip is closed in every case.
    */
   protected void exportZip(ICollectionProxy proxy, File cwd, File file) throws IOException {
      ZipFile zipfile = new ZipFile(file);

      try {
         for (Enumeration<? extends ZipEntry> entries = zipfile.entries(); entries
               .hasMoreElements();) {
            ZipEntry entry = entries.nextElement();
            File target = null;
            try {
               // An entry named app/trace.log becomes cwd/app/trace.log; Path.append joins the
               // segments.
               target = new Path(cwd.getAbsolutePath()).append(entry.getName()).toFile();
               if (logger.isDebugEnabled()) {
                  logger.debug("Copy from: " + entry.getName() + " to: " + target); //$NON-NLS-1$ //$NON-NLS-2$
               }
               InputStream is = new BufferedInputStream(zipfile.getInputStream(entry));
               try {
                  FileHelper.copy(target, is);
                  proxy.export(target);
               } finally {
                  is.close();
               }
            } catch (Exception e) {
               logger.warn("Error copying from: " + entry.getName() + " to: " + target, e); //$NON-NLS-1$ //$NON-NLS-2$
            }
         }
      } finally {
         zipfile.close();
      }
   }

   /**
    * Fills zipFile with logs from the ILogDownload service returned by the tracker. If no service
    * is registered, a warning is logged and no zip stream is written. The zip stream is closed
    * before the tracker, and an IOException from that close is swallowed so it does not replace an
    * exception already thrown by the download.
    */
   protected void downloadLogs(File zipFile) throws Exception {
      ZipOutputStream zos = null;
      ServiceTracker<ILogDownload, ILogDownload> st = new ServiceTracker<ILogDownload, ILogDownload>(
            Activator.context,
            ILogDownload.class.getName(), null);
      st.open();
      try {
         ILogDownload dl = st.getService();
         if (dl == null) {
            logger.warn("No download log service"); //$NON-NLS-1$
         } else {
            zos = new ZipOutputStream(new FileOutputStream(zipFile));
            dl.downloadLogs(null, zos);
         }
      } finally {
         if (zos != null) {
            try {
               zos.close();
            } catch (IOException e) {
            }
         }
         st.close();
      }
   }

   /**
    * Derives the archive base name from the entity id. It first asks the IProductInfo service,
    * which may report none, then asks an IEntityIdProvider to create an id, and finally falls back
    * to DEFAULT_ARCHIVE_NAME.
    */
   protected String getArchiveFileName() {
      BundleContext bc = Activator.context;
      String entityId = null;
      ServiceReference<?> sr = bc.getServiceReference(IProductInfo.class.getName());
      if (sr != null) {
         IProductInfo pi = (IProductInfo) bc.getService(sr);
         try {
            entityId = pi.getEntityId(); // this may be null
         } finally {
            // The service reference is released in finally, even when getEntityId throws.
            bc.ungetService(sr);
         }
      }

      if (entityId == null) {
         ServiceTracker<IEntityIdProvider, IEntityIdProvider> st = new ServiceTracker<IEntityIdProvider, IEntityIdProvider>(
               Activator.context,
               IEntityIdProvider.class.getName(), null);
         st.open();
         try {
            IEntityIdProvider eProvider = st.getService();
            if (eProvider != null) {
               entityId = eProvider.createEntityId(false);
            }
         } finally {
            st.close();
         }
         logger.debug("Created Entity Id during collection: " + entityId);
      }

      if (entityId == null) {
         entityId = DEFAULT_ARCHIVE_NAME;
      } else {
         // A slash would turn the id into a path, so AB/12 becomes AB_12 and stays a single file
         // name.
         entityId = entityId.replace('/', '_');
      }
      return entityId;
   }

   /**
    * Export the system state
    *
    * @param cwd
    *           directory to export the system info into
    */
   protected void exportSystemInfo(IProgressMonitor monitor,
         ICollectionProxy proxy, File cwd) throws Exception {
      if (logger.isDebugEnabled()) {
         logger.debug(NLS.bind("Export state: {0} dir: {1}", this, cwd)); //$NON-NLS-1$
      }
      IProgressMonitor progress = Progress.monitorFor(monitor);
      progress.beginTask("Export system info", -1); //$NON-NLS-1$
      PrintWriter writer = null;
      Profile profile = new Profile();
      try {
         Progress.checkCanceled(progress);

         // The system info tree is loaded and recorded into an XML memento rooted at SystemInfo.
         // It is written to a fixed file name and exported before the command output file is
         // started.
         SysInfoNode root = SysInfoNode.load();
         XMLMemento memento = XMLMemento
               .createWriteRoot("SystemInfo"); //$NON-NLS-1$
         root.record(memento);
         File f = new File(cwd, "com.ibm.servicestation.SystemInfo.xml"); //$NON-NLS-1$
         memento.write(f);
         proxy.export(f);

         // Plain-text file that collects the output of several shell commands, each preceded by
         // its own command line.
         File sysInfoLog = new File(cwd, "TSASystemInfo.txt");

         // Collect other data as well
         writer = new PrintWriter(sysInfoLog);

         NativeCommand command = new NativeCommand();
         command.exec("cat /proc/cpuinfo");
         writer.println("cat /proc/cpuinfo"); //$NON-NLS-1$
         writer.println(command.getCommandOutput());

         command.exec("free -m");
         writer.println("free -m"); //$NON-NLS-1$
         writer.write(command.getCommandOutput());

         command.exec("df -h");
         writer.println("df -h"); //$NON-NLS-1$
         writer.write(command.getCommandOutput());

         command.exec("ifconfig -a");
         writer.println("ifconfig -a"); //$NON-NLS-1$
         writer.write(command.getCommandOutput());

         // The three dd runs write zeros with synchronized writes at different block sizes: 4 MiB
         // (4096 x 1024), 100000 KiB, and 100 MiB. The output therefore reports disk write
         // throughput. The test files are created under /tmp and removed right after the runs.
         command.exec("dd bs=4096 count=1024 if=/dev/zero of=/tmp/perf1 oflag=dsync");
         writer.println("dd bs=4096 count=1024 if=/dev/zero of=/tmp/perf1 oflag=dsync"); //$NON-NLS-1$
         writer.write(command.getCommandOutput());

         command.exec("dd bs=100K count=1000 if=/dev/zero of=/tmp/perf2 oflag=dsync");
         writer.println("dd bs=100K count=1000 if=/dev/zero of=/tmp/perf2 oflag=dsync"); //$NON-NLS-1$
         writer.write(command.getCommandOutput());

         command.exec("dd bs=1M count=100 if=/dev/zero of=/tmp/perf3 oflag=dsync");
         writer.println("dd bs=1M count=100 if=/dev/zero of=/tmp/perf3 oflag=dsync"); //$NON-NLS-1$
         writer.write(command.getCommandOutput());

         command.exec("rm /tmp/perf1");
         command.exec("rm /tmp/perf2");
         command.exec("rm /tmp/perf3");

         // Closing the writer here flushes the text before the proxy exports the file; the later
         // close in finally then has no effect.
         writer.close();
         proxy.export(sysInfoLog);

      } catch (Throwable t) {
         // A failure from the XML step or any command is logged and not rethrown, so missing
         // system info does not stop the calling job.
         logger.warn("Unexpected error obtaining system info.", t); //$NON-NLS-1$
      } finally {
         if (writer != null) {
            writer.close();
         }
         profile.close();
         progress.done();
      }
   }

   /**
    * Run the various collection providers to collect data and store in the job
    * session data directory.
    */
   protected void export(IProgressMonitor progress,
         ICollectionProxy proxy, boolean afterTransmissionError) throws OperationCanceledException {
      // Each registered ICollectionProvider gets WORK_TICKS of the monitor. With three providers,
      // the task is 3000 ticks and each collect call receives a 1000-tick sub-monitor. If no
      // provider is found, a warning is logged and the method returns; the finally block still
      // closes the tracker and marks progress done.
      ServiceTracker<ICollectionProvider, ICollectionProvider> st = new ServiceTracker<ICollectionProvider, ICollectionProvider>(
            Activator.context,
            ICollectionProvider.class.getName(), null);
      st.open();
      try {
         ServiceReference<ICollectionProvider>[] providerRefs = st.getServiceReferences();
         if (providerRefs == null || providerRefs.length == 0) {
            logger.warn(Messages.collection_no_providers_found);
            return;
         }
         progress.beginTask(Messages.collection_task, WORK_TICKS * providerRefs.length);

         // Providers run in the order given by OsgiUtils.OrderByRank, not in tracker order.
         Arrays.sort(providerRefs, OsgiUtils.OrderByRank);

         if (logger.isDebugEnabled()) {
            for (ServiceReference<ICollectionProvider> ref : providerRefs) {
               logger.debug(NLS.bind(Messages.collection_provider_found, ref));
            }
         }

         for (ServiceReference<ICollectionProvider> ref : providerRefs) {
            ICollectionProvider provider = st.getService(ref);
            // Cancellation is checked before each provider, outside the try. It therefore ends the
            // whole loop instead of being logged as a provider error.
            Progress.checkCanceled(progress);
            try {
               provider.collect(Progress.subMonitorFor(progress, WORK_TICKS), proxy,
                     afterTransmissionError);
            } catch (Exception e) {
               // A failing provider is logged and skipped, and the remaining providers still run.
               logger.error(NLS.bind(Messages.collection_unexpected_provider_error, ref), e);
            }
         }
      } finally {
         st.close();
         progress.done();
      }
   }

   /**
    * Clears out the data directory except for the latest sets of data, the
    * current collection directory and the last collection archive.
    */
   protected void pruneRawDataDirectory(int numFilesToKeep) {
      // Keeps rootdir_, the newest last archive, and numFilesToKeep - 1 other entries of the data
      // directory, and deletes the rest. Any exception stops pruning and is only logged.
      try {
         File dir = Locations.getDataDir();
         File[] entries = dir.listFiles();
         File last = getLastArchiveFile();

         if (entries != null && entries.length > 0) {
            // Log the entries before sorting
            for (File element : entries) {
               logger.debug("Entry before sort: " + element.getCanonicalPath());
            }

            // Sort the entries in descending order of their paths
            Arrays.sort(entries, Collections.reverseOrder());

            // Entries are sorted by reverse lexicographic path. Run directories named by
            // equal-length millisecond timestamps therefore come newest first, and the ones kept
            // are the most recent runs. Plain files in the directory also count toward the limit.
            int numFilesKept = 0;
            // Keep the first "numFilesToKeep" most recent files and delete the
            // rest.
            for (int i = 0; i < entries.length; i++) {
               // Log the entries after sorting
               logger.debug("Entry after sort: " + entries[i].getCanonicalPath());
               // Paths are compared canonically and case-insensitively. The current run directory
               // is skipped without counting toward the limit.
               if (entries[i].getCanonicalPath().equalsIgnoreCase(rootdir_.getCanonicalPath()))
                  continue;

               // Keep the last collection archive.
               if (last != null && entries[i].getCanonicalPath().equalsIgnoreCase(
                     last.getCanonicalPath()))
                  continue;

               // Keep more collections.
               if (numFilesKept + 1 < numFilesToKeep) {
                  // The test numFilesKept + 1 < numFilesToKeep admits only numFilesToKeep - 1
                  // entries. With 4, the first three counted entries are kept and the fourth
                  // onward are deleted.
                  numFilesKept++;
               } else {
                  // Delete the file
                  FileHelper.remove(entries[i]);
                  // Log the name of the file that was deleted
                  logger.debug("Entry deleted: " + entries[i].getCanonicalPath());
               }
            }
         }
      } catch (Exception e) {
         logger.error("Exception caught in cleanRawDataDirectory(): " + e);
      }
   }

   /**
    * Called when cancellation is requested. It records the request as the JOB_CANCELED_QN property
    * with the value "true", for code that reads job properties.
    */
   public void canceling() {
      setProperty(IJobConstants.JOB_CANCELED_QN, "true");
   }

   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("CollectionJob [pid="); //$NON-NLS-1$
      builder.append(pid_);
      builder.append("]"); //$NON-NLS-1$
      return builder.toString();
   }

}
