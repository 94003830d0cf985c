/*
 * Formats java.util.logging records as a single line, "date [thread] priority (logger) : message",
 * followed by the trimmed stack trace when the record carries a throwable. Each call to format
 * builds the line through private helpers that produce the date, thread name, priority label and
 * stack trace text. The date format is held statically and shared by all instances under a class
 * lock.
 */
package com.ibm.servicestation.internal.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * The ServiceStation simple formatter.
 * <p>
 * Creates string representation of log records.
 * 
 */
public class SimpleFormatter extends Formatter {

	// format: time [thread name] priority (logger name) : message
	static final String COPYRIGHT = "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Acme Corp. 2011, 2022";
	/**
	 * Created lazily in getDate; every use holds the SimpleFormatter class lock because
	 * SimpleDateFormat keeps mutable state.
	 */
	private static DateFormat format;

	public SimpleFormatter() {
		super();
	}

	@Override
	public String format(LogRecord rec) {
		Level level = rec.getLevel();
		String date = getDate(rec.getMillis());
		String threadName = getThreadName(rec.getThreadID());
		String priority = getPriority(level);
		String name = rec.getLoggerName();
		// The raw message is used and parameters are not substituted; null becomes an empty
		// string.
		String msg = rec.getMessage();
		if (msg == null)
			msg = "";
		Throwable t = rec.getThrown();

		StringBuffer s = new StringBuffer();
		s.append(date).append(" [").append(threadName).append("] ").append(priority).append(" (").append(name)
				.append(") : ").append(msg.trim()).append("\n");
		if (t != null) {
			s.append(getStackTrace(t).trim()).append("\n");
		}

		return s.toString();
	}

	private String getStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		try {
			t.printStackTrace(pw);
		} finally {
			try {
				pw.close();
			} catch (Exception e) {
			} // ignore
		}
		return sw.toString();
	}

	private String getDate(long millis) {
		synchronized (SimpleFormatter.class) {
			if (format == null)
				format = new SimpleDateFormat("yyyy.MM.dd_HH.mm.ss_z");
			return format.format(new Date(millis));
		}
	}

	private String getPriority(Level level) {
		String s = null;

		// Only exact matches get a label, so FINER, FINEST, CONFIG and other levels all print as
		// TRACE.
		if (Level.FINE.equals(level)) {
			s = "DEBUG";
		} else if (Level.WARNING.equals(level)) {
			s = "WARN";
		} else if (Level.SEVERE.equals(level)) {
			s = "ERROR";
		} else if (Level.INFO.equals(level)) {
			s = "INFO";
		} else { // trace
			s = "TRACE";
		}

		return s;
	}

	/**
	 * Falls back to the numeric id, for example "42", when no live thread has that id.
	 */
	private String getThreadName(long threadId) {
		// look the thread up from the root thread group
		ThreadGroup tg = Thread.currentThread().getThreadGroup();
		ThreadGroup parent = tg;
		while (parent.getParent() != null) {
			parent = parent.getParent();
		}

		// activeCount is only an estimate, so threads started meanwhile may be missed and unused
		// slots stay null.
		int cnt = parent.activeCount();
		Thread[] threads = new Thread[cnt];
		parent.enumerate(threads);

		for (Thread thread : threads) {
			if (thread != null && thread.getId() == threadId) {
				return thread.getName();
			}
		}

		return String.valueOf(threadId);
	}
}
