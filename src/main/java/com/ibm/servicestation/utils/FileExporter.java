package com.ibm.servicestation.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Adds files to a zip. Each entry is named by the zip prefix followed by the file's path relative
 * to the base path, for example prefix "logs" and base "/ws/logs" give "/ws/logs/a/b.log" the
 * entry "logs/a/b.log". Subclasses choose the files by overriding {@link #accept(File)}.
 */
public class FileExporter {

	static final String COPYRIGHT = "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Acme Corp. 2011, 2022"; //$NON-NLS-1$

	private final ZipOutputStream out;
	private final String zipPrefix;
	private final File base;
	private final boolean recursive;

	/**
	 * @param recursive
	 *            whether the files of sub-folders are exported too
	 */
	public FileExporter(ZipOutputStream out, String zipPrefix, String basePath, boolean recursive) {
		this.out = out;
		this.zipPrefix = zipPrefix;
		this.base = new File(basePath);
		this.recursive = recursive;
	}

	/**
	 * Exports a file, or the accepted files of a folder in name order. A file that does not exist
	 * adds nothing.
	 */
	public void export(File file) throws IOException {
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files == null)
				return;
			Arrays.sort(files);
			for (File f : files) {
				if (f.isDirectory()) {
					if (recursive)
						export(f);
				} else if (accept(f)) {
					write(f);
				}
			}
		} else if (accept(file)) {
			write(file);
		}
	}

	/**
	 * Whether a file (never a folder) is exported: any regular file is.
	 */
	public boolean accept(File file) {
		return file.isFile();
	}

	private void write(File file) throws IOException {
		String name = base.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
		ZipEntry entry = new ZipEntry(zipPrefix + "/" + name); //$NON-NLS-1$
		entry.setTime(file.lastModified());
		out.putNextEntry(entry);
		Files.copy(file.toPath(), out);
		out.closeEntry();
	}
}
