package com.ibm.servicestation.utils;

import com.ibm.servicestation.logging.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.invoke.MethodHandles;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Functionality to support .tar archives.
 */
public class TarArchiver {
	static final String COPYRIGHT =
		"IBM Confidential\n" +
		"Technical Support Appliance Version 2 Release 11 Modification 0\n" +
		"(C) Copyright IBM Corp. 2011, 2022";

	private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	/**
	 * Command options (short + long version) for the TAR command.
	 */
	private enum Option {
		APPEND('r', "append"),
		CREATE('c', "create"),
		EXTRACT('x', "extract"),
		LIST('t', "list"),
		FILE('f', "file"),
		DIRECTORY('C', "directory"),
		LIST_FILE('T', "files-from"),
		/**
		 * Compress resulting ARCHIVE using xz(1) program.
		 */
		XZ('J', "xz");

		/**
		 * The short form of the command option.
		 */
		private final Character shortCmdOpt;

		/**
		 * The long form of the command option.
		 */
		private final String longCmdOpt;

		/**
		 * Constructor.
		 * 
		 * @param shortCmdOpt The short variant of the command option.
		 * @param longCmdOpt  The long variant of the command option.
		 */
		private Option(final Character shortCmdOpt, final String longCmdOpt) {
			this.shortCmdOpt = shortCmdOpt;
			this.longCmdOpt = longCmdOpt;
		} // Option(Character, String)

		/**
		 * Gets the command option with short syntax.
		 * 
		 * @return The short command option.
		 */
		private String getShortCmdOpt() {
			// Yields, for example, "-x" for EXTRACT.
			return("-" + shortCmdOpt);
		} // getShortCmdOpt()

		/**
		 * Gets the command option with long syntax.
		 * 
		 * @return The long command option.
		 */
		private String getLongCmdOpt() {
			return("--" + longCmdOpt);
		} // getLongCmdOpt()

		/**
		 * Gets the command option with short syntax if available, otherwise with long syntax.
		 * 
		 * @return The command option.
		 */
		public String getCmdOpt() {
			// The short form is used whenever its character is set. The long form is used only
			// when that character is null.
			return((shortCmdOpt != null) ? getShortCmdOpt() : getLongCmdOpt());
		} // getCmdOpt()
	} // enum Option

	/**
	 * Archive.
	 */
	private final File archive_;

	/**
	 * Constructor.
	 * 
	 * @param archive Archive file (must be specified).
	 */
	public TarArchiver(final File archive) {
		super();

		// Checked here so that archive_ is never null in the other methods.
		if (archive == null) {
			throw(new NullPointerException("Archive must be specified."));
		} // if (Indirectly confirm that a file archive was passed)

		this.archive_ = archive;
	} // TarArchiver(File)

	/**
	 * Gets the file name of the archive.
	 * 
	 * @return The file archive.
	 */
	public File getArchive() {
		return(this.archive_);
	} // getArchive()

	/**
	 * File compression.
	 */
	@SuppressWarnings("boxing")
	public TarArchiver compress(final ArchiveFormat archiveFormat, final boolean keep) throws IOException {
		// Returns this unchanged for null or TAR. On success it returns a new TarArchiver on the
		// .xz file. It returns null if xz exits with 0 but no .xz file exists. Only TAR_XZ is
		// supported; any other format throws IOException.
		TarArchiver result = null;

		if ((archiveFormat == null) || archiveFormat.equals(ArchiveFormat.TAR)) {
			TarArchiver.logger.warn("Ignoring inconsequent compression request.");

			result = this;
		} else { // if (Ignore request if target file format is TAR or format was not specified)
			// Measure duration process
			long took = System.currentTimeMillis();

			NativeCommand cmd = null;

			final List<String> cmdLine = new ArrayList<String>();

			final StringBuilder cmdLineStr = new StringBuilder();

			int rc = 0;

			File newArchive = null;

			if (ArchiveFormat.TAR_XZ.equals(archiveFormat)) {
				cmdLine.add("xz"); // xz(1) processor

				if (keep) {
					// Without -k, xz(1) removes its input, so this instance then points to a file
					// that no longer exists.
					cmdLine.add("-k"); // Keep the original file
				} // if (Keep uncompressed source file)

				cmdLine.add(getArchive().getPath());
			} else { // if (Only support compression of TAR files to XZ format)
				throw(new IOException("Format unsupported (" + archiveFormat.name() + ")."));
			} // else (New archive format)

			// Build command line as string mostly for logging purposes
			for (String cmdLineElement : cmdLine) {
				// Spaces join the elements for the log only; the list itself is what goes to exec.
				cmdLineStr.append(((cmdLineStr.length() > 0) ? " " : "") + cmdLineElement);
			}

			// Execute compression
			TarArchiver.logger
				.info("TAR archive will be compressed. Command: " + cmdLineStr.toString());

			try {
				cmd = new NativeCommand();

				rc = cmd.exec(cmdLine.toArray(new String[cmdLine.size()]));
			} catch (Exception e) {
				throw new IOException("Command execution thrown an exception (" +
					cmdLineStr.toString() + ").", e);
			}

			// A non-zero exit code becomes an IOException that carries the command output.
			if (rc != 0) {
				throw new IOException("Compression command failed (cmd: " + cmdLineStr + ") (rc: " +
					rc + ") Output:\n" + cmd.getCommandOutput());
			} // if (Command didn't execute successfully)

			// If command execution was successful, verify result
			newArchive = new File(getArchive().getPath() + ".xz");

			// The name follows xz(1): "/tmp/a.tar" becomes "/tmp/a.tar.xz".
			if (newArchive.exists()) {
				/**
				 * New archive.
				 */
				result = new TarArchiver(newArchive);

				// Finished after measuring the overall process duration; print result
				took = (System.currentTimeMillis() - took);

				// Above 1000 ms the time is shown in whole seconds, truncated. So 2500 ms prints
				// "2 seconds", while exactly 1000 ms prints "1000 milliseconds".
				TarArchiver.logger
					.info("Archive successfully compressed after " +
						(((took) > 1_000) ? ((took) / 1_000) + " seconds" : took + " milliseconds") +
						" (" + newArchive.getPath() + ").");
			} else { // if (Archive was unexpectedly not found)
				TarArchiver.logger
					.error("Unexpected: the compressed archive file was not found:\n" +
						newArchive.getPath());
			} // else (Archive not found or access not possible)
		} // else (Compress archive)

		return(result);
	} // compress(ArchiveFormat)

	/**
	 * Extracts the archive file to the specified directory via non-root access.
	 * 
	 * @param targetDir The target directory for the extracted files.
	 * 
	 * @throws IOException Thrown if issues occurred during extraction process.
	 */
	public void extract(final File targetDir) throws IOException {
		extract(targetDir, false); // Extract via non-root access
	} // extract(File)

	/**
	 * Extracts the archive file to the specified directory via root access.
	 * 
	 * @param targetDir The target directory for the extracted files.
	 * 
	 * @throws IOException Thrown if issues occurred during extraction process.
	 */
	public void extractUsingRoot(final File targetDir) throws IOException {
		extract(targetDir, true); // Extract via root access
	} // extractUsingRoot(File)

	/**
	 * Internal backend for extract().
	 * 
	 * @param targetDir The target directory for the extracted files.
	 * @param useRoot   Indicate if root access is used for extraction.
	 * 
	 * @throws IOException Thrown if issues occurred during extraction process.
	 */
	@SuppressWarnings("boxing")
	private void extract(final File targetDir, final boolean useRoot) throws IOException {
		// Validate archive and target directory
		if ((this.archive_ != null) && this.archive_.exists() && this.archive_.isFile()) {
			// Checks run in this order. The archive must be an existing regular file, else
			// FileNotFoundException. The target must be non-null, else IllegalArgumentException.
			// The target must also be an existing directory, else FileNotFoundException.
			if (targetDir != null) {
				if (targetDir.exists() && targetDir.isDirectory()) {
					/**
					 * Command entries if extraction is performed via non-root access.
					 */
					final String[] cmdEntriesNonRoot = { "tar", "-x", "-f", this.archive_.getPath(), "-C",
						targetDir.getPath() };

					/**
					 * Command entries if extraction is performed via root access.
					 */
					final String[] cmdEntriesUsingRoot = { "sudo", "-u", "root", "tar", "-x", "-f",
						this.archive_.getPath(), "-C", targetDir.getPath() };

					/**
					 * Command line for logging purposes.
					 */
					final StringBuilder cmdLine = new StringBuilder();

					/**
					 * Executor for command execution.
					 */
					final NativeCommand cmd = new NativeCommand();

					/**
					 * Return code from command execution.
					 */
					int rc = 0;

					// Measure duration of extraction process
					long took = System.currentTimeMillis();

					/**
					 * Command entries used for the extraction.
					 */
					String[] cmdEntries;

					// Begin extraction
					TarArchiver.logger
						.info("Extracting tar archive (" + this.archive_.getPath() + ")...");

					// Build command line for logging purposes
					cmdEntries = (useRoot ? cmdEntriesUsingRoot : cmdEntriesNonRoot);

					// Only the chosen variant is logged. The root variant is the same tar call
					// with "sudo -u root" in front.
					for (String cmdEntry : cmdEntries) {
						cmdLine.append(((cmdLine.length() > 0) ? " " : "") + cmdEntry);
					} // for (Iteration of command entries)

					// Execute extraction
					try {
						rc = cmd.exec(cmdEntries);
					} catch (Exception e) {
						throw(new IOException("Command execution thrown an exception (" +
							cmdLine.toString() + ").", e));
					} // try/catch (Error while executing extraction command)

					if (rc != 0) {
						throw(new IOException("Extraction command failed (cmd: " + cmdLine + ") (rc: " + rc +
							") Output:\n" + cmd.getCommandOutput()));
					} // if (Command didn't execute successfully)

					// Extraction finished after measuring duration; print result
					took = (System.currentTimeMillis() - took);

					TarArchiver.logger
						.info("Archive successfully extracted after " +
							(((took) > 1_000) ? ((took) / 1_000) + " seconds" : took + " milliseconds") +
							".");
				} else { // if (Target folder doesn't exist)
					throw(new FileNotFoundException(
						"Unable to extract: target folder does not exist (" + targetDir.getPath() + ")."));
				} // else (Target directory doesn't exist)
			} else { // if (No target folder specified)
				throw(new IllegalArgumentException("Unable to extract: target folder is null."));
			} // else (Invalid target directory specified)
		} else { // if (Archive file not found)
			throw(new FileNotFoundException("Unable to extract: source file does not exist (" +
				((this.archive_ == null) ? "null" : this.archive_.getPath()) + ")"));
		} // else (Invalid source file specified)
	} // extract()

	/**
	 * Append source file or directory to archive. The archive will be created if it
	 * doesn't exist yet.
	 * 
	 * @param dir       Directory to be added to the archive (if non-inclusive)
	 * @param inclusive Set to .true. to specify that the directory itself should
	 *                  be included.
	 * 
	 * @throws IOException Thrown in case of error.
	 */
	public void createOrAppend(final File dir, final boolean inclusive) throws IOException {
		/**
		 * No white list: include everything.
		 */
		Collection<File> whiteList = null; // Include everything

		this.createOrAppend(dir, inclusive, false, whiteList);
	} // createOrAppend(File, boolean)

	/**
	 * Append or create archive with only an individual file.
	 */
	public void createOrAppend(final File dir, final boolean inclusive, final File child)
			throws IOException {
		// Archives a single child of dir; it is included only if its canonical path lies below
		// dir.
		createOrAppend(dir, inclusive, false, Arrays.asList(child));
	} // createOrAppend(File, boolean, File)

	/**
	 * Append or create archive with a white list of files.
	 */
	public void createOrAppend(final File dir, final boolean inclusive,
			final Collection<File> whiteList) throws IOException {
		createOrAppend(dir, inclusive, false, whiteList);
	} // createOrAppend(File, boolean, Collection<File>)

	/**
	 * Append source file or directory to archive. The archive will be created if it
	 * doesn't exist yet.
	 * <p>
	 * This function uses root rights for archive modification (archive is expected
	 * to be owned by root).
	 * </p>
	 */
	public void createOrAppendUsingRoot(final File dir, final boolean inclusive) throws IOException {
		/**
		 * No white list: include everything.
		 */
		Collection<File> whiteList = null; // Include everything

		this.createOrAppend(dir, inclusive, true, whiteList);
	} // createOrAppendUsingRoot(File, boolean)

	/**
	 * Append or create archive with only one individual file.
	 */
	public void createOrAppendUsingRoot(final File dir, final boolean inclusive, final File child)
			throws IOException {
		createOrAppend(dir, inclusive, true, Arrays.asList(child));
	} // createOrAppendUsingRoot(File, boolean, File)

	/**
	 * Append or create archive with a white list of files.
	 */
	public void createOrAppendUsingRoot(final File dir, final boolean inclusive,
			final Collection<File> whiteList) throws IOException {
		createOrAppend(dir, inclusive, true, whiteList);
	} // createOrAppendUsingRoot(File, boolean, Collection<File>)

	/**
	 * Append source file or directory to archive. The archive will be created if it
	 * doesn't exist yet.
	 *
	 * @param dir       Directory to be added to the archive
	 * @param inclusive Set to .true. to specify that the directory itself should
	 *                  be included.
	 * @param usingRoot Indicate if root access should be used for appending to the archive.
	 * @param whiteList Optional: add only these children of directory (null will put everything in).
	 *
	 * @throws IOException Thrown in case of error.
	 */
	@SuppressWarnings("boxing")
	private void createOrAppend(final File dir, final boolean inclusive, final boolean usingRoot, final Collection<File> whiteList)
			throws IOException {
		// Validate input and archive file
		if (dir == null) {
			// A null dir is rejected before the root branch calls getCanonicalPath on it.
			throw(new IllegalArgumentException("Directory not specified"));
		} // if

		if (usingRoot) {
			// In root mode, existence is checked through FileHelper's root variants on the
			// canonical path rather than File.exists() and isDirectory().
			final String dirPath = dir.getCanonicalPath();
			if (!FileHelper.existsUsingRoot(dirPath) || !FileHelper.isDirectoryUsingRoot(dirPath)) {
				throw(new IllegalArgumentException("Invalid directory (" + String.valueOf(dir) + ")."));
			} // if (Invalid directory path was specified)
		} else { // if (No root required for tar archive modification)
			if ((dir == null) || !dir.exists() || !dir.isDirectory()) {
				throw(new IllegalArgumentException("Invalid directory (" + String.valueOf(dir) + ")."));
			} // if (Invalid directory path was specified)
		} // else (No root required)

		/**
		 * If set to .true. the archive is appended; otherwise it is created.
		 */
		final boolean append = this.archive_.exists();

		/**
		 * Measure overall process duration.
		 */
		long took = System.currentTimeMillis();

		/**
		 * Executor for command execution.
		 */
		NativeCommand cmd = null;

		/**
		 * Command line as list for processing purposes.
		 */
		final List<String> cmdLine = new ArrayList<String>();

		/**
		 * Command line for logging purposes.
		 */
		final StringBuilder cmdLineStr = new StringBuilder();

		/**
		 * Return code from command execution.
		 */
		int rc = 0;

		/**
		 * Target archive format.
		 */
		final ArchiveFormat archiveFormat = ArchiveFormat.fromFilename(getArchive().getName());

		/**
		 * .true. if the whole directory is archived (no white list or the white list contains the directory).
		 */
		final boolean allFiles = ((whiteList == null) || (whiteList.size() == 0) || whiteList.contains(dir));

		/**
		 * Stream for temporary file archive pattern list storage.
		 */
		OutputStream listFileFOS = null;
		BufferedWriter listFileBW = null;

		/**
		 * File archive pattern list stored in temporary file (if whiteList > 10).
		 *
		 * The file is removed as soon as the tar command has been executed.
		 */
		File listFile = null;

		// Counts only white-list entries that lie below dir. It decides where newlines go in the
		// list file and is reported in the log.
		int counter = 0;
		try {
			// The command is built in this order: optional sudo prefix, tar, mode, optional
			// compression, -f archive, -C directory, then member names. -C must come before the
			// names, because tar resolves them relative to that directory.
			if (usingRoot) {
				cmdLine.add("sudo"); // Sudo to become root
				cmdLine.add("-u");
				cmdLine.add("root");
			} // if (Root acess required)

			// Build command line for command execution
			cmdLine.add("tar"); // TAR processor

			// An existing archive is appended with -r; otherwise a new one is created with -c.
			cmdLine.add((append ? Option.APPEND : Option.CREATE).getCmdOpt());

			// A name that ArchiveFormat.fromFilename cannot map gives null and is rejected.
			// Compressed archives can only be created, never appended. TAR_XZ adds -J, and any
			// other format is refused.
			if (archiveFormat == null) {
				throw(new IOException("Format unsupported: unknown."));
			} else if (!archiveFormat.equals(ArchiveFormat.TAR)) {
				if (append) {
					throw(new UnsupportedOperationException("Cannot append to compressed archive."));
				} else if (archiveFormat.equals(ArchiveFormat.TAR_XZ)) {
					cmdLine.add(Option.XZ.getCmdOpt()); // xz(1) processor
				} else { // if (Only TAR and XZ format currently supported)
					throw(new IOException(
						"Format unsupported: " + archiveFormat.name() + "."));
				} // if (Specify ways of compression)
			} // else (TAR format)

			cmdLine.add(Option.FILE.getCmdOpt());
			cmdLine.add(getArchive().getPath());

			cmdLine.add(Option.DIRECTORY.getCmdOpt());

			// Set the command line portion to accommodate the target path
			if (allFiles) {
				// allFiles holds when the white list is null, empty or contains dir itself. With
				// inclusive, dir=/data/logs becomes "-C /data logs", so entries start with
				// "logs/". Otherwise "-C /data/logs ." stores the contents under "./". A directory
				// without a parent always takes the second form.
				if (inclusive && (dir.getParentFile() != null)) {
					cmdLine.add(dir.getParentFile().getPath()); // Back to super dir for tar command call
					cmdLine.add(dir.getName());
				} else { // if (Add contents only; skip directory)
					cmdLine.add(dir.getPath());
					cmdLine.add(".");
				} // else (Add contents only)
			} else { // if (White list should be provided)
				/**
				 * Path for entry of currently processed file.
				 */
				String filePath;

				try {
					/**
					 * Path for source directory.
					 */
					final String dirPath = dir.getCanonicalPath();

					filePath = null;
	
					// The canonical path serves both as the -C directory and as the prefix that
					// white-list entries are matched against.
					cmdLine.add(dirPath); // Use absolute directory path
	
					// Prepare TAR commands for white list provisioning
					if (whiteList.size() > 10) {
						// Try writing list entries to a temporary file
						listFile = new File(this.archive_.getParentFile(), this.archive_.getName() + ".list");
	
						// More than 10 white-list entries are written to "<archive>.list" beside
						// the archive and passed with -T, so the command line no longer grows with
						// the list. An existing file of that name is overwritten, and the platform
						// default charset is used.
						listFileFOS = new FileOutputStream(listFile);
						listFileBW = new BufferedWriter(new OutputStreamWriter(listFileFOS, Charset.defaultCharset()));
	
						// Add the arguments to identify the file pattern list file
						cmdLine.add(Option.LIST_FILE.getCmdOpt());
	
						cmdLine.add(listFile.getPath());
					} // if (Pass file list to command)
	
					// Add the white-listed entries located below the directory
					for (File file : whiteList) {
						// Each entry is canonicalised and kept only if it lies below dirPath;
						// other entries are skipped silently. Example: dirPath "/data/logs" and
						// file "/data/logs/a/b.txt" give the relative name "a/b.txt"; the + 1
						// drops the separator.
						filePath = file.getCanonicalPath();
	
						// Verify that the file is in the directory subtree
						if (filePath.startsWith(dirPath + File.separator)) {
							// Use relative path
							filePath = filePath.substring(dirPath.length() + 1);
	
							counter++;
	
							if (listFile != null) {
								// Base on listFile for file inclusions
								if (counter > 1) {
									// Entries are separated by newlines, with no newline after the
									// last one.
									listFileBW.write('\n');
								} // if (Not first entry)
	
								listFileBW.write(filePath);
							} else { // if (Pass included files via command line)
								cmdLine.add(filePath);
							} // else (If arguments are used to pass included files to the command line)
						} // if (Filter against those from the subtree)
					} // for (Iterate through file list)
	
					if (listFile != null) {
						listFileBW.flush();
					} // if
				} finally {
					// The writer is closed here, before tar runs, so the list is complete on disk
					// when tar reads it.
					if (listFileBW != null) {
						try {
							listFileBW.close();
						} catch (Exception e) {
							;
						} // try/catch (Close BufferedWriter for list file)
					} // if (Close BufferedWriter for list file)

					// Closing the BufferedWriter already closed this stream. This second close
					// covers the case where the stream opened but the writer was never created.
					if (listFileFOS != null) {
						try {
							listFileFOS.close();
						} catch (Exception e) {
							;
						} // try/catch (Close FileOutputStream for list file)
					} // if (Close FileOutputStream for list file)
				} // finally
			} // else (White list should be provided)

			// Build command line as string mostly for logging purposes
			for (String cmdLineElement : cmdLine) {
				// Each element is quoted for the log only.
				cmdLineStr
					.append(((cmdLineStr.length() > 0) ? " " : "") + "'" + cmdLineElement + "'");
			} // for (Iteration of command entries)

			try {
				if (listFile != null) {
					TarArchiver.logger
						.info("Command will be executed:\n" + cmdLineStr.toString() +
							"\nThe list contains " + counter + " file(s).");
				} // if

				cmd = new NativeCommand();

					// Execute TAR command
				rc = cmd.exec(cmdLine.toArray(new String[cmdLine.size()]));

				if (listFile != null) {
					TarArchiver.logger
						.info("...command execution finished.");
				} // if
			} catch (Exception e) {
				throw(new IOException("Command execution thrown an exception (" +
					cmdLineStr.toString() + ").", e));
			} // try/catch (Error while executing TAR command)
	
			// Command execution finished; verify result
			if (rc != 0) {
				// cmd is set at this point, because exec either returned rc or threw.
				throw(new IOException("TAR command failed (cmd: " + cmdLineStr.toString() + ") (rc: " + rc + ") Output:\n" +
					cmd.getCommandOutput())); 
			} // if (Command didn't execute successfully)
	
			// Archive was created/appended successfully; stop timer and print result
			if (allFiles) {
				// The success message is logged only for whole-directory runs.
				took = (System.currentTimeMillis() - took);
	
				TarArchiver.logger
					.info("Archive successfully created/appended after " +
						((took > 1_000) ? (took / 1_000) + " seconds" : took + " milliseconds") + " (" +
						this.archive_.getPath() + ").");
			} // if (Print default message if no custom white list provided)
		} finally {
			// The list file is removed on every path, including exceptions from tar or from the
			// white-list loop.
			if ((listFile != null) && listFile.exists()) {
				try {
					listFile.delete();
				} catch (Exception e) {
					;
				}
			} // if (Delete temporary file)
		} // finally
	} // createOrAppend()
} // class TarArchiver
