package com.ibm.servicestation.internal.collection;

import com.ibm.esa.inventory.IInventoryReporter;
import com.ibm.servicestation.collection.ICollectionProxy;
import com.ibm.servicestation.core.Messages;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.utils.ArchiveFormat;
import com.ibm.servicestation.utils.FileHelper;
import com.ibm.servicestation.utils.Progress;
import com.ibm.servicestation.utils.TarArchiver;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Date;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

/**
 * The collection of one run. Each file handed to {@link #export(File)} is copied, under the path
 * {@link #createArchivePath(File)} gives it and dated with the time of the collection, into a
 * folder beside the archive; {@link #writeToDisk()} writes that folder's content into the
 * archive, and {@link #reportInventory(IProgressMonitor, IInventoryReporter, String)} hands the
 * archive to the inventory reporter.
 */
public class CollectionProxy implements ICollectionProxy {

	static final String COPYRIGHT =
			"Example Corp Confidential\n" +
					"Technical Support Appliance Version 2 Release 11 Modification 0\n" +
					"(C) Copyright Example Corp. 2011, 2022";

	private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	private final File archive_;

	private final ArchiveFormat format_;

	private final Date now_;

	/** The exported files, laid out as in the archive; made by the first export. */
	private File content_;

	/**
	 * @param archive
	 *           the archive to write
	 * @param format
	 *           the format of the archive
	 * @param now
	 *           the time of the collection, which the archive's entries carry
	 */
	public CollectionProxy(File archive, ArchiveFormat format, Date now) {
		archive_ = archive;
		format_ = format;
		now_ = now;
	}

	/**
	 * The path of a file in the archive: by default its name.
	 */
	protected String createArchivePath(File file) {
		return file.getName();
	}

	@Override
	public synchronized void export(File file) throws IOException {
		if (content_ == null) {
			content_ = Files.createTempDirectory(archive_.getAbsoluteFile().getParentFile().toPath(),
					archive_.getName() + ".").toFile(); //$NON-NLS-1$
		}
		String path = createArchivePath(file);
		File target = new File(content_, path);
		target.getParentFile().mkdirs();
		Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		target.setLastModified(now_.getTime());
		if (logger.isDebugEnabled()) {
			logger.debug(NLS.bind("Exported {0} as {1}", file, path)); //$NON-NLS-1$
		}
	}

	/**
	 * @return true when nothing has been exported since the proxy was made or reset
	 */
	public synchronized boolean isEmpty() {
		return content_ == null || content_.list().length == 0;
	}

	/**
	 * Writes the exported files into the archive, replacing the archive there was.
	 */
	public synchronized void writeToDisk() throws IOException {
		switch (format_) {
			case TAR:
			case TAR_XZ:
				// tar appends to an existing archive, and cannot append to a compressed one.
				FileHelper.remove(archive_);
				new TarArchiver(archive_).createOrAppend(content_, false, Arrays.asList(content_.listFiles()));
				break;
			default:
				throw new UnsupportedOperationException("Unimplemented format (" + format_.name() + ")."); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// The tar command's exit code is not known, so the result is checked here.
		if (!archive_.isFile()) {
			throw new IOException("Archive not written: " + archive_); //$NON-NLS-1$
		}
		logger.info("Collection archive written (" + archive_.getPath() + ")."); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Hands the archive on disk to the reporter.
	 * 
	 * @param pid
	 *           the pid of the job that made the collection
	 * @return OK when the reporter acknowledged the archive, ERROR when it did not or failed
	 */
	public IStatus reportInventory(IProgressMonitor monitor, IInventoryReporter reporter, String pid) {
		IProgressMonitor progress = Progress.monitorFor(monitor);
		progress.beginTask("Report inventory", -1); //$NON-NLS-1$
		try {
			if (reporter.reportInventory(archive_, pid)) {
				return Status.OK_STATUS;
			}
			logger.warn(Messages.collection_ack_failure + " " + archive_); //$NON-NLS-1$
			return new Status(IStatus.ERROR, "com.ibm.servicestation.core", Messages.collection_ack_failure); //$NON-NLS-1$
		} catch (IOException e) {
			logger.error(Messages.collection_unexpected_error, e);
			return new Status(IStatus.ERROR, "com.ibm.servicestation.core", Messages.collection_unexpected_error, e); //$NON-NLS-1$
		} finally {
			progress.done();
		}
	}

	/**
	 * Forgets the exported files, so that the collection can be made again; the archive stays.
	 */
	public synchronized void reset() {
		close();
	}

	/**
	 * Removes the exported files; the archive stays.
	 */
	public synchronized void close() {
		if (content_ != null) {
			FileHelper.remove(content_);
			content_ = null;
		}
	}
}
