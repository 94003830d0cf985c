package com.ibm.servicestation.text;

import com.ibm.servicestation.logging.Log;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.nio.charset.Charset;
import java.text.Collator;

import org.apache.commons.io.FileUtils;

/**
 * Provides a convenience and encapsulation for a text document.  The file contents
 * are read and written as UTF-8.
 */
public class TextDocument implements ITextDocument, Comparable<TextDocument> {
	static final String COPYRIGHT = "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0" //$NON-NLS-1$
			+ "\n(C) Copyright Acme Ltd. 2011, 2022"; //$NON-NLS-1$

	private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	private static final Charset DEFAULT_CHARSET = Charset.forName("UTF-8");

	/**
	 * The path of the text document.
	 */
	private final String path;

	/**
	 * @param path The path of the text document.
	 */
	public TextDocument(final String path) {
		if (path != null) {
			this.path = path;
		} else {
			throw new NullPointerException("Cannot construct TextDocument instance: null path provided."); //$NON-NLS-1$
		}
	}

	/**
	 * @return The path of the text document.
	 */
	public String getPath() {
		return path;
	}

	/* (non-Javadoc)
	 * @see com.ibm.servicestation.text.ITextDocument#getText()
	 */
	@Override
	public synchronized String getText() throws TextDocumentException {
		String text = null;
		final File file = new File(path);

		try {

			if (file.exists() && file.isFile()) {

				if (file.canRead()) {
					text = FileUtils.readFileToString(file, DEFAULT_CHARSET.name());
					logger.debug("Text got from file (" + text.length() + " characters read)."); //$NON-NLS-1$ //$NON-NLS-2$
				} else {
					throw new TextDocumentException("Cannot get text: file cannot be read (" + path + ")."); //$NON-NLS-1$ //$NON-NLS-2$
				}
			} else {
				throw new TextDocumentException("Cannot get text: file does not exist (" + path + ")."); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} catch (final Exception exception) {
			throw new TextDocumentException("Cannot get text: an unexpected error occurred.", exception); //$NON-NLS-1$
		}
		return text;
	}

	/* (non-Javadoc)
	 * @see com.ibm.servicestation.text.ITextDocument#setText(java.lang.String)
	 */
	@Override
	public synchronized void setText(String text) throws TextDocumentException {
		// Remove Windows-style CR characters, if found in the text.
		text = text.replaceAll("\\r", ""); //$NON-NLS-1$ //$NON-NLS-2$

		final File file = new File(path);

		if (file.exists()) {
			final File backupFile = new File(path + ".old"); //$NON-NLS-1$

			logger.debug("Writing backup file: " + backupFile); //$NON-NLS-1$

			try {
				FileUtils.copyFile(file, backupFile);
			} catch (final Exception exception) {
				throw new TextDocumentException("Backup file cound not be written (" //$NON-NLS-1$
						+ backupFile + "): unexpected error.", exception); //$NON-NLS-1$
			}
		}

		logger.debug((file.exists() ? "Rewriting existing file" : "Writing new file") + ": " + file); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			FileUtils.write(file, text, DEFAULT_CHARSET.name());
		} catch (final Exception exception) {
			throw new TextDocumentException("File cound not be written (" + file + "): unexpected error.", exception); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	@Override
	public int compareTo(final TextDocument other) {
		return Collator.getInstance().compare(getPath(), other.getPath());
	}

	@Override
	public String toString() {
		return "[" + getClass().getName() + " " + path + "]"; //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
	}
}
