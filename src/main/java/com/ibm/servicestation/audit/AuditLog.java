package com.ibm.servicestation.audit;

import com.ibm.servicestation.internal.audit.AuditLogEntry;
import com.ibm.servicestation.internal.audit.AuditLogLock;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.utils.Locations;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.runtime.IStatus;

/**
 * Writes audit records as XML entries to the rolling files auditlog0.xml, auditlog1.xml and
 * auditlog2.xml in the logs directory. Records are appended to the most recently written file;
 * once it holds 10 MiB the next file (wrapping around) is emptied and written instead.
 */
public class AuditLog {
	static final String COPYRIGHT = "Example Confidential" +
	"\nTechnical Support Appliance Version 2 Release 11 Modification 0" +
	"\n(C) Copyright Example Corp. 2011, 2022";

	private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	private static final String FILE_PREFIX = "auditlog";
	private static final String FILE_SUFFIX = ".xml";
	private static final int MAX_FILE_SIZE = 10 * 1024 * 1024;
	private static final int NUM_FILES = 3;

	/**
	 * Wraps the contents of one audit file, a sequence of auditEntry elements, in a root element
	 * so that it parses as one XML document.
	 */
	public static class StreamWrapper extends InputStream {
		private static final byte[] HEAD = "<auditLog>\n".getBytes(StandardCharsets.US_ASCII);
		private static final byte[] TAIL = "</auditLog>\n".getBytes(StandardCharsets.US_ASCII);

		private final InputStream in;
		private int headPos = 0;
		private int tailPos = -1;

		public StreamWrapper(InputStream in) {
			this.in = in;
		}

		@Override
		public int read() throws IOException {
			if (headPos < HEAD.length)
				return HEAD[headPos++];
			if (tailPos < 0) {
				int c = in.read();
				if (c != -1)
					return c;
				tailPos = 0;
			}
			if (tailPos < TAIL.length)
				return TAIL[tailPos++];
			return -1;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (len == 0)
				return 0;
			if (headPos < HEAD.length) {
				int n = Math.min(len, HEAD.length - headPos);
				System.arraycopy(HEAD, headPos, b, off, n);
				headPos += n;
				return n;
			}
			if (tailPos < 0) {
				int n = in.read(b, off, len);
				if (n != -1)
					return n;
				tailPos = 0;
			}
			if (tailPos < TAIL.length) {
				int n = Math.min(len, TAIL.length - tailPos);
				System.arraycopy(TAIL, tailPos, b, off, n);
				tailPos += n;
				return n;
			}
			return -1;
		}

		@Override
		public void close() throws IOException {
			in.close();
		}
	}

	private static AuditLog instance;

	/**
	 * Lazily created single instance.
	 */
	public static synchronized AuditLog instance() {
		if (instance == null)
			instance = new AuditLog();
		return instance;
	}

	private final File[] files;
	private int current;

	private AuditLog() {
		File logPath = Locations.getLogsDir();
		if (!logPath.exists())
			logPath.mkdirs();

		files = new File[NUM_FILES];
		for (int i = 0; i < NUM_FILES; i++)
			files[i] = new File(logPath, FILE_PREFIX + i + FILE_SUFFIX);

		// Carry on with the most recently written file.
		long lastModified = 0;
		for (int i = 0; i < NUM_FILES; i++) {
			if (files[i].lastModified() > lastModified) {
				lastModified = files[i].lastModified();
				current = i;
			}
		}
	}

	/**
	 * Writes the record and its children.
	 * 
	 * @return the id of the written entry, or null when it could not be written
	 */
	public String log(AuditLogRecord record) {
		synchronized (AuditLogLock.INSTANCE) {
			boolean append = true;
			if (files[current].length() >= MAX_FILE_SIZE) {
				current = (current + 1) % NUM_FILES;
				append = false;
			}
			try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(files[current], append),
					StandardCharsets.UTF_8))) {
				return AuditLogEntry.write(record, "", pw);
			} catch (IOException e) {
				logger.error("Unable to write the audit log: " + record.getLabel(), e);
				return null;
			}
		}
	}

	/**
	 * Writes a record of the given severity (an IStatus severity), label and bindings.
	 */
	public String log(int severity, String label, Object... bindings) {
		return log(new AuditLogRecord(severity, label, bindings));
	}

	/**
	 * Writes an OK record with the given label.
	 */
	public String log(String label) {
		return log(IStatus.OK, label);
	}
}
