/*
 * Runs one data collection and transmission pass as a background job, gated on a registered
 * contact service that has a "contact.company" property. The run method creates a timestamped raw
 * data directory and an anonymous CollectionProxy that writes to an archive named after the entity
 * id. It then fills that proxy with inventory from the model API, downloaded logs, system
 * information and every registered collection provider. It builds a "last" archive next to it,
 * reports the inventory, runs the transmit providers and retries with a timed wait while the model
 * API's retry count allows. The raw data directory and the archive copy are always removed in the
 * finally block, and the archive is deleted on cancel or error.
 */
package com.ibm.servicestation.internal.collection;

import com.ibm.esa.inventory.IInventoryReporter;
import com.ibm.servicestation.audit.AuditLog;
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
import com.ibm.servicestation.model.IModelApi;
import com.ibm.servicestation.model.ModelApiException;
import com.ibm.servicestation.product.IProductInfo;
import com.ibm.servicestation.transmit.ITransmitProvider;
import com.ibm.servicestation.utils.ArchiveFormat;
import com.ibm.servicestation.utils.FileHelper;
import com.ibm.servicestation.utils.Locations;
import com.ibm.servicestation.utils.NativeCommand;
import com.ibm.servicestation.utils.OsgiUtils;
import com.ibm.servicestation.utils.Profile;
import com.ibm.servicestation.utils.Progress;
import com.ibm.servicestation.utils.TarArchiver;
import com.ibm.servicestation.utils.XMLMemento;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

public class CollectionJob extends AbstractJob implements IJobConstants
{
	static final String COPYRIGHT =
			"Northwind Confidential\n"+
			"Technical Support Appliance Version 2 Release 5 Modification 0\n" + 
			"(C) Copyright Northwind Corp. 2011, 2019"; //$NON-NLS-1$

	/**
	 * Base name used for the collection archive when neither the product info service nor the
	 * entity id provider yields an entity id.
	 */
	private static final String DEFAULT_ARCHIVE_NAME = "EntityIdNotSet";
	/**
	 * Base name of the "last" archive kept in the data directory; the file extension comes from
	 * the ArchiveFormat in use.
	 */
	private static final String FILENAME_LAST_ARCHIVE = "last";
	/**
	 * Returns the most recently modified file in the data directory whose whole name is "last."
	 * plus the extension of some ArchiveFormat, or null when none exists. For example, with both
	 * last.tar and last.tar.xz present, the one with the later modification time wins.
	 */
	public static File getLastArchiveFile() {
		File last = null;
		FilenameFilter filenameFilter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				boolean accept = false;
				if(ArchiveFormat.getWholeFilenameFilter().accept(dir, name)) {
					for(ArchiveFormat archiveFormat : ArchiveFormat.values()) {
						accept = name.equals(FILENAME_LAST_ARCHIVE + "." + archiveFormat.getFilenameExtension());
						if(accept) {
							return accept;
						}
					}
				}
				return accept;
			}
		};
		// The filter first applies the generic archive name filter and then requires an exact
		// match against "last.<extension>" for one of the formats.
		File[] files = Locations.getDataDir().listFiles(filenameFilter);
		if(files.length > 0) {
			last = files[0];
		}
		// The first entry is the starting candidate, so this scan is needed only when several
		// "last" files exist; a later timestamp replaces the candidate and ties keep the earlier
		// one.
		if(files.length > 1) {
			for(File f : files) {
				if(f.lastModified() > last.lastModified()) {
					last=f;
				}
			}
		}
		return last;
	}

	/**
	 * Builds the path of the "last" archive for a format without creating the file. A null format
	 * is rejected immediately, so callers must pass an explicit format.
	 */
	public static File getFileForStoringLastArchive(ArchiveFormat archiveFormat) {
		if(archiveFormat == null) {
			throw new NullPointerException("Archive format must be specified.");
		}
		return new File(Locations.getDataDir(), FILENAME_LAST_ARCHIVE + "." + archiveFormat.getFilenameExtension());
	}
	/**
	 * Creates a {@link File} pointing to an archive from collection of the data <code>name</code>. The extension of 
	 * the newly created {@link File} is the extension of the given {@link ArchiveFormat}. No attempt is made to create 
	 * the actual archive file.
	 * @param name Basename of the archive that cannot be <code>null</code>. 
	 * @return the archive file in <code>datadir</code>
	 */
	private static File getArchiveFile(File datadir, String name, ArchiveFormat format) {
		return new File(datadir, name + "." + format.getFilenameExtension());
	}

	/**
	 * Tick counts given to sub-monitors: EXPORT_TICKS for the inventory and provider exports,
	 * WORK_TICKS for the logs, system info and reporting steps, and WORK_TICKS per provider inside
	 * export and transmit.
	 */
	private static final int EXPORT_TICKS = 5000;
	private static final int WORK_TICKS = 1000;
	/**
	 * Passed to pruneRawDataDirectory; because of how that method counts, a value of 4 keeps up to
	 * 3 other entries besides this run's directory and the "last" archive.
	 */
	private static final int NUM_RAWDATA_FILES_TO_KEEP = 4;
	/**
	 * Interval in milliseconds between cancellation checks while waiting for a retry; the retry
	 * wait is consumed in steps of this size.
	 */
	int ITERATION_SLEEP_TIME = 60000; // 1 minute

	private static Log logger = Log.getLog(CollectionJob.class);
	
	private final CollectionAdmin parent_;
	private final String pid_;
	/**
	 * Raw data directory of the current run, set in run and read by pruneRawDataDirectory, which
	 * must therefore run only after it has been assigned.
	 */
	private File rootdir_;
	
	/**
	 * Registers the pid with the job and uses the parent admin as the job family, so jobs can be
	 * looked up or canceled by their admin.
	 */
	public CollectionJob(CollectionAdmin parent, String pid, String name) 
	{
		super(name);
		setJobPid(pid);
		setFamily(parent);

		parent_ = parent;
		pid_ = pid;
	}
	
	/**
	 * Downloads all logs into a temporary zip inside cwd and unpacks each entry into cwd through
	 * exportZip, so that every entry reaches the proxy. The temporary zip is deleted whether or
	 * not the export succeeds.
	 */
	private void exportLogs(IProgressMonitor monitor, ICollectionProxy proxy, File cwd) throws Exception {
		if(logger.isDebugEnabled()) {
			logger.debug(NLS.bind("Export logs: {0} dir: {1}", this, cwd)); 
		}	

		cwd.mkdirs();

		IProgressMonitor progress = Progress.monitorFor(monitor);
		progress.beginTask("Export logs", -1);

		Profile profile = new Profile();

		try {
			profile.open();

			Progress.checkCanceled(progress);

			// The temporary zip is created in cwd, which lies under the run's raw data directory,
			// so it is also removed when that directory is deleted.
			File tmpfile = File.createTempFile("logs_", ".zip", cwd);

			try	{
				downloadLogs(tmpfile);
				// downloadLogs leaves the file empty when no log download service is available,
				// and this length check skips the unzip in that case.
				if(tmpfile.length() > 0) {
					exportZip(proxy, cwd, tmpfile);
				}
			}
			finally	{
				// Delete the temporary zip file; its entries have been exported.
				tmpfile.delete();
			}
		}
		finally {
			profile.close();
			progress.done();
		}
	}

	/**
	 * Copies every zip entry to a file under cwd and hands that file to the proxy. Any failure on
	 * a single entry is logged and that entry is skipped, so one bad entry does not stop the rest;
	 * only opening or closing the zip can throw.
	 */
	private void exportZip(ICollectionProxy proxy, File cwd, File file) throws IOException {
		ZipFile zipfile = new ZipFile(file);
		try {
			Enumeration<? extends ZipEntry> entries = zipfile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();

				File target = null;

				try {
					// The entry name is appended as a relative path, so an entry such as "a/b.log"
					// lands in cwd/a/b.log. The proxy's createArchivePath later turns this back
					// into "a/b.log" because cwd is the logs directory.
					target = new Path(cwd.getAbsolutePath()).append(entry.getName()).toFile();
					if(logger.isDebugEnabled()) {
						logger.debug("Copy from: "+ entry.getName() + " to: " + target);
					}
					InputStream is = new BufferedInputStream(zipfile.getInputStream(entry));

					try	{
						FileHelper.copy(target, is);
						proxy.export(target);
					}
					finally	{
						is.close();
					}
				}
				catch(Exception e) {
					logger.warn("Error copying from: "+ entry.getName() + " to: " + target, e);
				}
			}
		}
		finally {
			zipfile.close();
		}
	}

	/**
	 * Looks up the log download service through a short-lived ServiceTracker and lets it write
	 * into a new ZipOutputStream on zipFile. The stream and tracker are closed in finally, and a
	 * close failure of the stream is ignored.
	 */
	private void downloadLogs(File zipFile) throws Exception {
		ZipOutputStream zos = null;

		ServiceTracker<ILogDownload, ILogDownload> st = new ServiceTracker<ILogDownload, ILogDownload>(Activator.context, ILogDownload.class.getName(), null);
		st.open();
		try {
			ILogDownload dl = st.getService();

			// Without the service, no stream is opened and zipFile keeps the zero length it had
			// when created.
			if(dl == null) {
				logger.warn("No download log service");
			}
			else
			{
				zos = new ZipOutputStream(new FileOutputStream(zipFile));
				dl.downloadLogs(null, zos);
			}
		}
		finally 
		{
			if(zos != null) {
				try { zos.close(); } catch(IOException e) {}
			}
			st.close();
		}
	}
	
	/**
	 * Derives the archive base name from the entity id. It asks the product info service first,
	 * then asks the entity id provider to create one without retrying, and finally falls back to
	 * DEFAULT_ARCHIVE_NAME.
	 */
	private String getArchiveFileName() {
		
		BundleContext bc = Activator.context;

		String entityId = null;
		ServiceReference<?> sr = bc.getServiceReference(IProductInfo.class.getName());
		if (sr != null) {
			IProductInfo pi = (IProductInfo) bc.getService(sr);

			try {
				entityId = pi.getEntityId();
			} finally {
				bc.ungetService(sr);
			}
		}

		// No entity id stored, create one 
		if( entityId == null ){

				// The tracker is opened and closed only around the single createEntityId call; if
				// no provider is registered, entityId stays null.
				ServiceTracker<IEntityIdProvider, IEntityIdProvider> st = new ServiceTracker<IEntityIdProvider, IEntityIdProvider>(Activator.context, IEntityIdProvider.class.getName(), null);
				st.open();
					IEntityIdProvider eProvider = st.getService();
					if (eProvider != null) {
						entityId = eProvider.createEntityId(false);//pass retry=false during collection
					}
				st.close();
				logger.debug("Created Entity Id during collection: "+ entityId);
		}

		// Example: an entity id "ab/cd" becomes the file name base "ab_cd", so the archive stays
		// directly in the data directory.
		if( entityId == null ){
			entityId = DEFAULT_ARCHIVE_NAME; // fall back
		} else {
			// Entity id may contain '/' chars, which would act as path 
			// separators in the archive file name, so '/' is escaped. 
			entityId = entityId.replace('/', '_');
		}

		return entityId;
	
	}
	
	/**
	 * Records the system info tree as XML and runs a fixed set of shell commands, writing each
	 * command line followed by its output to TSASystemInfo.txt, then exports both files. Any
	 * Throwable is logged and swallowed, so a failure here never stops the collection.
	 */
	private void exportSystemInfo(IProgressMonitor monitor, ICollectionProxy proxy, File cwd) throws Exception
	{
		if(logger.isDebugEnabled())
		{
			logger.debug(NLS.bind("Export state: {0} dir: {1}", this, cwd)); //$NON-NLS-1$
		}

		IProgressMonitor progress = Progress.monitorFor(monitor);

		progress.beginTask("Export system info", -1);
		
		Profile profile = new Profile();
 
		try
		{
			Progress.checkCanceled(progress);

			// The XML file is exported before the command outputs are gathered, so it reaches the
			// proxy even if a later command fails.
			SysInfoNode root = SysInfoNode.load();

			XMLMemento memento = XMLMemento.createWriteRoot("SystemInfo"); //$NON-NLS-1$
			root.record(memento);

			File f = new File(cwd, "com.ibm.servicestation.SystemInfo.xml"); //$NON-NLS-1$

			memento.write(f);
			proxy.export(f);

			// Create a file named TSASystemInfo.txt with relevant linux command information
			// Included: CPU Info, Memory Info, Disk Devices, Networking, and Disk Performance

            File sysInfoLog = new File(cwd, "TSASystemInfo.txt");
            // PrintWriter on a File replaces any earlier content of TSASystemInfo.txt in this
            // directory.
            PrintWriter writer = new PrintWriter( sysInfoLog );
            
            NativeCommand command = new NativeCommand();
            
            command.exec("cat /proc/cpuinfo");
            writer.println("cat /proc/cpuinfo");
            writer.println(command.getCommandOutput());
            
            command.exec("free -m");
            writer.println("free -m");
            writer.write(command.getCommandOutput());
            
            command.exec("df -h");
            writer.println("df -h");
            writer.write(command.getCommandOutput());
            
            command.exec("ifconfig -a");
            writer.println("ifconfig -a");
            writer.write(command.getCommandOutput());
            
            // These three dd runs write 4 MiB, about 100 MB and 100 MiB with synchronous output to
            // measure write performance; their reports are captured into the text file.
            command.exec("dd bs=4096 count=1024 if=/dev/zero of=/tmp/perf1 oflag=dsync");
            writer.println("dd bs=4096 count=1024 if=/dev/zero of=/tmp/perf1 oflag=dsync");
            writer.write(command.getCommandOutput());
            
            command.exec("dd bs=100K count=1000 if=/dev/zero of=/tmp/perf2 oflag=dsync");
            writer.println("dd bs=100K count=1000 if=/dev/zero of=/tmp/perf2 oflag=dsync");
            writer.write(command.getCommandOutput());
            
            command.exec("dd bs=1M count=100 if=/dev/zero of=/tmp/perf3 oflag=dsync");
            writer.println("dd bs=1M count=100 if=/dev/zero of=/tmp/perf3 oflag=dsync");
            writer.write(command.getCommandOutput());
            
            // The test files are removed after the measurements; the output of the removals is not
            // recorded.
            command.exec("rm /tmp/perf1");
            command.exec("rm /tmp/perf2");
            command.exec("rm /tmp/perf3");
            
            writer.close();
            proxy.export(sysInfoLog);
		}
		catch(Throwable t)
		{
			// write out a log message, but otherwise ignore any error
			logger.warn("Unexpected error obtaining system info.", t); //$NON-NLS-1$
		}
		finally
		{
			profile.close();
			progress.done();
		}
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) 
	{
		// Runs the whole collection and returns the status of the last inventory report, or an
		// error or cancel status. The steps run in a fixed order: registration check, archive and
		// directory setup, pruning, inventory, logs, system info, providers, "last" archive, then
		// report, transmit and retry.
		IProgressMonitor progress = Progress.monitorFor(monitor);

		if(logger.isDebugEnabled()) {
			logger.debug("Collection job started: " + this);
		}

		// Total ticks representing the work done during collection.
		int ticks = 8000;
		// Sub-monitors below are drawn from this single task, so all steps share one progress bar.
		progress.beginTask(getName(), ticks);
		
		IStatus status = Status.OK_STATUS;

		// Check TSA registration
		boolean isTsaRegistered = false;
		// The job refuses to run without a contact service that has the company property. It
		// returns ERROR before any directory or archive is created, so the finally block is never
		// reached.
		ServiceReference<?> contact = parent_.getContact();
		if (contact != null && contact.getProperty("contact.company") != null) {
			isTsaRegistered = true;
		}

		if (!isTsaRegistered) {
			logger.error("Transmission job was stopped due that TSA is not registered yet.");
			String msg = Messages.collection_error_registration_needed;
			status = new Status(IStatus.ERROR, "com.ibm.servicestation.core", msg);
			return status;
		}

		File datadir = Locations.getDataDir();
		final ArchiveFormat archiveFormat = ArchiveFormat.TAR_XZ;
		// The archive name comes from getArchiveFileName and the format is fixed to TAR_XZ, so
		// only that branch of the later switch can run.
		File archive = getArchiveFile(datadir, getArchiveFileName(), archiveFormat);  // datadir/<entityId>.tar.xz
		logger.debug("Collection archive file name: " + archive.getAbsolutePath());
		File archiveCopy = null; //copy of the original archive file
		
		Date now = new Date();
		// The current time in milliseconds names the raw data directory, so separate runs get
		// separate directories under the data directory.
		long batch = now.getTime();

		// e.g. datadir/$TIMESTAMP/
		rootdir_ = new File(datadir, String.valueOf(batch));  

		File logsdir = new File(rootdir_, "logs");    // datadir/$TIMESTAMP/logs
		File invdir = new File(rootdir_, "inventory");// datadir/$TIMESTAMP/inventory
		File sysdir = new File(rootdir_, "system");   // datadir/$TIMESTAMP/system

		invdir.mkdirs();
		sysdir.mkdirs();

		// setDevice(null) drops any drive letter so the prefix test in createArchivePath compares
		// plain segments.
		final IPath logsPrefix = new Path(logsdir.getAbsolutePath()).setDevice(null);

		// Create the proxy that stores data to archive.
		CollectionProxy proxy = new CollectionProxy(archive, archiveFormat, now) {

			// Maps a file to its path inside the archive. Files under the logs directory keep
			// their relative path, for example logs/a/b.log becomes "a/b.log", while any other
			// file, such as inventory/x.xml, is stored by its name alone ("x.xml").
			@Override
			protected String createArchivePath(File file) {
				IPath path = new Path(file.getAbsolutePath()).setDevice(null);

				if(logsPrefix.isPrefixOf(path)) {
					path = path.removeFirstSegments(logsPrefix.segmentCount());
					return path.toPortableString();
				}

				return path.lastSegment();
			}
		};

		try
		{
			Progress.checkCanceled(progress);
			
			// A missing reporter only sets an ERROR status and skips all collection; the archive
			// is left untouched.
			if(parent_.getReporter() == null) {
				String msg = Messages.collection_no_reporter_found;
				status = new Status(IStatus.ERROR, "com.ibm.servicestation.core", msg);
			}
			else {
				Progress.checkCanceled(progress);

				// Remove raw data directories, maximum NUM_RAWDATA_FILES_TO_KEEP 
				pruneRawDataDirectory(NUM_RAWDATA_FILES_TO_KEEP);

				// Pruning has already run above, after rootdir_ was assigned and created by
				// invdir.mkdirs(), so the current run's directory is recognised and kept.
				IModelApi api = parent_.getApi();
				if(api == null) {
					String msg = Messages.no_model_api_found;
					status = new Status(IStatus.ERROR, "com.ibm.servicestation.core", msg);
				}
				else {
					// Without a model API, collection still continues with logs, system info and
					// providers, but the status is ERROR, and the retry settings later default to
					// 0.
					api.performDBMaintenance(false);
					
					api.exportInventory(Progress.subMonitorFor(progress, EXPORT_TICKS), proxy, invdir);
				}

				Progress.checkCanceled(progress);

				exportLogs(Progress.subMonitorFor(progress, WORK_TICKS),proxy, logsdir); 

				Progress.checkCanceled(progress);    

				exportSystemInfo(Progress.subMonitorFor(progress, WORK_TICKS),proxy, sysdir);

				Progress.checkCanceled(progress);

				// The first provider pass runs with afterTransmissionError false; later passes
				// within the retry loop use true.
				export(Progress.subMonitorFor(progress, EXPORT_TICKS),proxy, false);  

				Progress.checkCanceled(progress);

				// With nothing collected, no archive is written or reported and the status stays
				// as set so far.
				if(proxy.isEmpty()) {
					logger.warn(Messages.collection_returned_nothing); 
				}
				else {
					// flush the proxy data to disk
					proxy.writeToDisk();  
					
					// Build the "last" archive from the MDC data and the collection archive.
					try {
						// Builds last.tar.xz from the MDC data directory plus the new collection
						// archive. Any error is logged and does not prevent the inventory report.
						switch(archiveFormat) {
							case TAR_XZ:
								File lastTar = getFileForStoringLastArchive(ArchiveFormat.TAR);
								File lastTarXz = getFileForStoringLastArchive(ArchiveFormat.TAR_XZ);

								// The archiver is created on last.tar before the old last.tar and
								// last.tar.xz are deleted, so each build starts from empty files.
								TarArchiver tarArchiver = new TarArchiver(lastTar);
								if(lastTar.exists()) {
									lastTar.delete();
								}
								if(lastTarXz.exists()) {
									lastTarXz.delete();
								}

								// Append the MDC directory to the "last" archive.
								if(Locations.getMdcDataDir().list().length > 0) {									
									logger.info("Building \"last\" collection archive: adding the MDC data that was sent to Northwind...");
									// All files currently in the MDC data directory form the list
									// given to the archiver.
									File mdcSourceDirectory = Locations.getMdcDataDir();
									File[] whiteListArray = mdcSourceDirectory.listFiles();
									ArrayList<File> whiteList = new ArrayList<File>(Arrays.asList(whiteListArray));
									tarArchiver.createOrAppend(Locations.getMdcDataDir(), false, whiteList);

									// Append the collection archive file to the "last" archive.
									logger.info("Building \"last\" collection archive: adding the collection file that will be sent to Northwind...");
									// The collection archive is appended from its parent
									// directory, so it sits at the top level of the tar.
									tarArchiver.createOrAppend(archive.getParentFile(), false, archive);
									
									// Compress the collection archive file to build the "last" archive.
									lastTarXz = tarArchiver.compress(ArchiveFormat.TAR_XZ, false).getArchive();
								} else {
									logger.info("Last collection archive will be untouched.");
									// With an empty MDC directory, the collection archive is
									// copied as is to last.tar.xz; the target comes first in
									// FileHelper.copy.
									FileHelper.copy(lastTarXz, archive);
								}
								
								logger.info("\"Last\" collection archive built ("+ lastTarXz.getName() +").");
								break;
							default:
								throw new UnsupportedOperationException("Unimplemented format ("+ archiveFormat.name() +").");
						}
					} catch(Exception e) {
						// A failure here leaves the "last" archive incomplete or missing while the
						// run goes on to report the inventory.
						logger.error("Unexpected error saving last archive", e);
					}
					
					// get the inventory reporter... transmit the data or write to disk

					IInventoryReporter reporter = parent_.getReporter();

					if(reporter == null) {
						String msg = Messages.collection_no_reporter_found;
						status = new Status(IStatus.ERROR, "com.ibm.servicestation.core", msg);
					}
					// For the iterator loop if a network error occurs
					else {
						boolean sendInventory = true;
						int reportInventoryIteration = 1;
						boolean tsaInventorySuccess = false;
						boolean transmitProviderSuccess = false;

						// Snapshot of the archive taken before the first report, so a retry can
						// start again from the same content.
						archiveCopy=new File(archive.getParentFile(), archive.getName() + ".copy");
						FileHelper.copy(archiveCopy, archive);

						// Each pass reports the inventory until it succeeds once, then runs every
						// transmit provider. The loop continues only when either step failed and
						// the iteration number is still within the retry count from the model API.
						while (sendInventory) {
							if (reportInventoryIteration > 1) {
								// re-export the inventory
								export(Progress.subMonitorFor(progress, EXPORT_TICKS), proxy, true);
							}
							// Cleared at the start of each pass, so the loop ends unless the retry
							// branch below sets it again.
							sendInventory = false;
							
							// Once the inventory report has succeeded, later passes skip it and
							// only repeat the transmit providers; any severity other than ERROR
							// counts as success.
							if (!tsaInventorySuccess) {
								// call the inventory reporter
								logger.debug("Reporting inventory iteration " + reportInventoryIteration);
								status = proxy.reportInventory(Progress.subMonitorFor(progress, WORK_TICKS), reporter, pid_);
								logger.debug("Report inventory status: " + status.getSeverity());
								// Any severity other than IStatus.ERROR counts as a successful transmission.
								if(status.getSeverity() != IStatus.ERROR) {
									logger.debug("TSA inventory transmission successful.");
									tsaInventorySuccess = true;
								}
								else {
									logger.warn("TSA inventory transmission failed");
								}
							}

							// This receives the job's raw monitor rather than a sub-monitor of
							// progress.
							transmitProviderSuccess = transmit(monitor);

							// Both steps succeeded; sendInventory is already false, so the loop
							// ends here.
							if(tsaInventorySuccess && transmitProviderSuccess) {
								// If transmission was successful, do not retry to send
								continue;
							}
							
							// Example: a retry count of 2 gives at most three passes (iterations
							// 1, 2 and 3), and a wait of 5 minutes becomes 300000 ms.
							int retryCount = api == null ? 0 : api.getTransmissionRetryCount();
							int retryWaittime = api == null ? 0 : api.getTransmissionRetryWaittime();
							retryWaittime = retryWaittime * 60 * 1000;
							logger.debug("Transmission retry wait time: " + retryWaittime);
							logger.debug("Transmission retry count: " + retryCount);
							
							// When the retry count is exhausted, the loop ends and the status of
							// the last report is returned.
							if (reportInventoryIteration <= retryCount) { 
								AuditLog.instance().log(IStatus.WARNING, "transmission_complete_connection_error");
								
								if (!tsaInventorySuccess)
									FileHelper.copy(archive, archiveCopy);
									// The archive is restored from the snapshot only when the
									// inventory report failed; the retry flag and schedule are set
									// on every retry.
									setRetryPending(true);
									Calendar c = Calendar.getInstance();
									c.add(Calendar.MILLISECOND, retryWaittime);
									setRetrySchedule(c);
									logger.debug("Sleeping for " + retryWaittime + " milliseconds. Intervals of "+ITERATION_SLEEP_TIME+" milliseconds.");
									int timeWaited = 0;
									// With 300000 ms the loop sleeps five times for 60000 ms each
									// and checks for cancellation after every sleep. A wait of 0
									// skips the loop entirely.
									while(timeWaited <retryWaittime) {
										Thread.sleep(ITERATION_SLEEP_TIME);
										timeWaited += ITERATION_SLEEP_TIME;
										Progress.checkCanceled(progress);
									}
									logger.debug("Done sleeping");
									// The proxy is reset before the next pass re-collects the
									// provider data into it.
									proxy.reset();
									setRetryPending(false);
									sendInventory = true;
									reportInventoryIteration++;
								} 
					
						} // end while loop
						
					} //else reporter

				} //else not empty

			} //else no reporter
		}
		catch(OperationCanceledException e)
		{
			// Cancellation at any checkpoint ends the run with CANCEL_STATUS and deletes the
			// archive so no partial collection remains.
			logger.debug(NLS.bind(Messages.job_canceled, this));
			status = Status.CANCEL_STATUS;
			// Delete tar.xz file.
			FileHelper.remove(archive);			
		}
		catch(ModelApiException e)
		{
			logger.error(Messages.collection_unexpected_error, e);

			Throwable cause = e.getCause();

			// A model API failure caused by cancellation is reported as a cancel rather than an
			// error.
			if(cause instanceof OperationCanceledException) {
				status = Status.CANCEL_STATUS;
			}
			else {
				status = new Status(IStatus.ERROR, "com.ibm.servicestation.core", Messages.collection_unexpected_error, e);
			}
			// Delete tar.xz file.
			FileHelper.remove(archive);						
		}
		catch(Exception e) {
			logger.error(Messages.collection_unexpected_error, e);
			status = new Status(IStatus.ERROR, "com.ibm.servicestation.core", Messages.collection_unexpected_error, e);
			// Delete tar.xz file.
			FileHelper.remove(archive);						
		}
		finally {
			// Runs on every path after setup: it closes the proxy, removes this run's raw data
			// directory and deletes the archive snapshot if one was made.
			proxy.close();
			progress.done();
			
			// Delete the raw data directories used by this collection operation
			FileHelper.remove(rootdir_);			

			// delete copy of the collection archive file
			if (archiveCopy != null && archiveCopy.exists()) {
				archiveCopy.delete();
			}
		}
		
		return status;
	}
	
	/**
	 * Lets all registered collection providers collect their data into the ICollectionProxy.
	 * @param progress the progress monitor
	 * @param proxy the proxy that stores the collected data
	 * @param afterTransmissionError whether this collection follows a failed transmission
	 * @throws OperationCanceledException
	 */
	private void export(IProgressMonitor progress, ICollectionProxy proxy, boolean afterTransmissionError) throws OperationCanceledException
	{	
		
		// Collects from every registered collection provider in rank order into the proxy, giving
		// each one WORK_TICKS. With no providers, it only logs a warning.
		ServiceTracker<ICollectionProvider, ICollectionProvider> st = new ServiceTracker<ICollectionProvider, ICollectionProvider>(Activator.context, ICollectionProvider.class.getName(), null);
		st.open();
		try
		{
			ServiceReference<ICollectionProvider>[] providerRefs = st.getServiceReferences();

			if(providerRefs == null || providerRefs.length == 0)
			{
				logger.warn(Messages.collection_no_providers_found);
			}
			else
			{
				progress.beginTask(Messages.collection_task, WORK_TICKS*providerRefs.length);

				// Providers are sorted by OsgiUtils.OrderByRank, which sets the order in which
				// they write into the proxy.
				Arrays.sort(providerRefs, OsgiUtils.OrderByRank);

				if(logger.isDebugEnabled())
				{
					for(ServiceReference<ICollectionProvider> ref : providerRefs)
					{
						logger.debug(NLS.bind(Messages.collection_provider_found, ref)); //$NON-NLS-1$
					}
				}

				for(ServiceReference<ICollectionProvider> ref : providerRefs)
				{
					ICollectionProvider provider = st.getService(ref);

					// Cancellation is checked before each provider, so a cancel stops the
					// remaining providers and propagates to run.
					Progress.checkCanceled(progress);

					try
					{
						provider.collect(Progress.subMonitorFor(progress, WORK_TICKS), proxy, afterTransmissionError);
					}
					catch(Exception e)
					{
						// An exception from one provider is logged and the loop continues with the
						// next.
						logger.error(NLS.bind(Messages.collection_unexpected_provider_error, ref), e); 
					}
				}
			}
		}
		finally
		{
			st.close();
			progress.done();
		}
	}
	
	/**
	 * At the end of the collection, check if there are any transmission providers that need 
	 * to be executed.
	 * @param progress the progress monitor
	 * @throws OperationCanceledException
	 * @return a boolean value of whether the transmission was successful
	 */
	private boolean transmit(IProgressMonitor progress) throws OperationCanceledException {
		// Starts as true, so having no transmit providers counts as a successful transmission.
		boolean success = true;

		ServiceTracker<ITransmitProvider, ITransmitProvider> st = new ServiceTracker<ITransmitProvider, ITransmitProvider>(Activator.context, ITransmitProvider.class.getName(), null);
		st.open();
		try
		{
			ServiceReference<ITransmitProvider>[] providerRefs = st.getServiceReferences();

			if(providerRefs == null || providerRefs.length == 0)
			{
				logger.warn("No transmission providers found.");
			}
			else
			{
				if(logger.isDebugEnabled())
				{
					for(ServiceReference<ITransmitProvider> ref : providerRefs)
					{
						logger.debug("Transmit provider: "+ref); 
					}
				}
				progress.beginTask(Messages.collection_task, WORK_TICKS*providerRefs.length);

				for(ServiceReference<ITransmitProvider> ref : providerRefs)
				{
					ITransmitProvider provider = st.getService(ref);

					Progress.checkCanceled(progress);

				    // Every provider runs even after one fails; a single false makes the overall
				    // result false.
				    boolean transmitSuccess = provider.transmit();
				    
				    if (!transmitSuccess) 
				    	success = false;
					
				}
			}
		}
		finally
		{
			st.close();
			progress.done();
		}
		
		return success;
	}

	/**
	 * Deletes older entries in the data directory, keeping this run's directory, the "last"
	 * archive and numFilesToKeep - 1 other entries. Failures are logged and never abort the
	 * collection.
	 */
	private void pruneRawDataDirectory(int numFilesToKeep)
	{
		try 
		{
			File dir = Locations.getDataDir();
			File[] entries = dir.listFiles();
			// The "last" archive may be null, in which case only this run's directory is protected
			// by name.
			File last = getLastArchiveFile();

			if (entries != null && entries.length > 0)
			{
				for (int i = 0; i < entries.length; i++)	
				{
					logger.debug("Entry before sort: "+entries[i].getCanonicalPath()); //$NON-NLS-1$
				}
		    
				// Sort the dir listing (reversed lexically though timestamps)
				Arrays.sort(entries, Collections.reverseOrder());
				
				int numFilesKept = 0;
				for (int i = 0; i < entries.length; i++)	
				{
					logger.debug("Entry after sort: "+entries[i].getCanonicalPath()); //$NON-NLS-1$
					
					// Skip the raw data directory of this collection
					if (!(entries[i].getCanonicalPath().equalsIgnoreCase(rootdir_.getCanonicalPath())))
					{
						// Skip files that are the last archive file
						if (last == null || !(entries[i].getCanonicalPath().equalsIgnoreCase(last.getCanonicalPath())))
						{
							// remove old files
							if ((numFilesKept + 1) < numFilesToKeep)
							{
								// The test keeps an entry only while numFilesKept + 1 is below the
								// limit; with a limit of 4, entries one to three are kept and the
								// fourth and later are removed.
								numFilesKept++;
							}	
							else
							{
								 FileHelper.remove(entries[i]);
								 logger.debug("Entry deleted: "+entries[i].getCanonicalPath()); //$NON-NLS-1$
							}
						}
					}
				}
			}
		}
		catch (Exception e) 
		{
			logger.error("Exception caught in cleanRawDataDirectory(): "+e); //$NON-NLS-1$
		}
	}	

	/**
	 * Marks the job as canceled through the JOB_CANCELED_QN property so that others can read the
	 * cancel state from the job.
	 */
	public void canceling()
	{
		setProperty(IJobConstants.JOB_CANCELED_QN, "true"); 
	}

	/**
	 * The text includes only the pid and is used in the debug messages logged by this job.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("CollectionJob [pid=");
		builder.append(pid_);
		builder.append("]");
		return builder.toString();
	}

}
