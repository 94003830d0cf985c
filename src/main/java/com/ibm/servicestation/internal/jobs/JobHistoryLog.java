/*
 * Writes job statuses and framework log entries as XML elements into a pair of rolling files,
 * activity.xml and activity1.xml, in the logs directory. getLog first turns an IStatus into a
 * FrameworkLogEntry tree. getElement then converts that tree into nested activityEntry elements,
 * each with a timestamp and an optional stack trace. One shared instance, made on first use, owns
 * the file pair and serialises writes through its synchronized log method.
 */
package com.ibm.servicestation.internal.jobs;

import com.ibm.esa.utils.XMLHelper;
import com.ibm.servicestation.utils.Locations;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.osgi.framework.log.FrameworkLogEntry;
import org.osgi.framework.BundleException;

public class JobHistoryLog {

	static final String COPYRIGHT = "Sample Vendor Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Sample Vendor 2011, 2022"; //$NON-NLS-1$

	// XML schema
	public static final String AUDIT_ENTRY_ELEMENT = "activityEntry";
	public static final String ARG_ELEMENT = "arg";
	public static final String TIMESTAMP_ATTR = "ts";
	public static final String MESSAGE_ID_ATTR = "msgid";
	public static final String ARGS_ATTR = "args";
	public static final String SEQ_ATTR = "seq";
	public static final String TYPE_ATTR = "type";
	public static final String VALUE_ATTR = "value";
	public static final String STRING_TYPE = "string";
	public static final String CALENDAR_TYPE = "calendar";
	public static final String DATE_TYPE = "date";
	public static final String INT_TYPE = "int";
	public static final String LONG_TYPE = "long";
	public static final String FLOAT_TYPE = "float";

	private File[] rollingFiles;
	private static final XMLHelper xmlHelper = new XMLHelper();
	/**
	 * Size limit passed to XMLHelper.writeToRollingFiles, which uses it to switch between the two
	 * files.
	 */
	static private int ROLLING_FILE_SIZE = 50000;
	private static JobHistoryLog instance;
	
	/**
	 * Creates the single instance on the first call; synchronized so that concurrent first calls
	 * get the same object.
	 */
	public static synchronized JobHistoryLog instance()
	{
		if (instance == null)
		{
			instance = new JobHistoryLog();
		}
		return instance;
	}
	private JobHistoryLog()
	{
		File logPath = Locations.getLogsDir();
		// Creates the logs directory if it is absent, so the first write has a place to go.
		if (!logPath.exists()) {
			logPath.mkdirs();
		}

		rollingFiles = new File[2];
		rollingFiles[0] = new File(logPath, "activity.xml");
		rollingFiles[1] = new File(logPath, "activity1.xml");
	}
	
	private XMLHelper.Element getElement(int level, FrameworkLogEntry logEntry) {
		XMLHelper.Element e = xmlHelper.createElement(AUDIT_ENTRY_ELEMENT);
		// The timestamp is the time of conversion, not of the original event, and each child
		// element takes its own.
		long ts = System.currentTimeMillis();
		e.setAttribute(TIMESTAMP_ATTR, String.valueOf(ts));
		e.setAttribute("entry", logEntry.getEntry());
		e.setAttribute("severity", String.valueOf(logEntry.getSeverity()));
		e.setAttribute("message", logEntry.getMessage());
		Throwable t = logEntry.getThrowable();
		if (t != null) {
			XMLHelper.Element stk = xmlHelper.createElement("stackTrace");
			stk.setAttribute("severity", String.valueOf(logEntry.getStackCode()));
			// The trace is wrapped in a CDATA section inside the element's text.
			stk.setText("<![CDATA["+getStackTrace(t)+"]]>");
			e.addContent(stk);
		}
		FrameworkLogEntry[] children = logEntry.getChildren();
		if (children != null) {
			// Children are converted recursively and nested inside the parent element.
			for (FrameworkLogEntry child : children) {
				level = 1;
				e.addContent(getElement(level, child));
			}
		}
	     return e;
	}

	private FrameworkLogEntry getLog(IStatus status) {
		StringBuffer entry = new StringBuffer();
		// The entry text is "plugin severity code"; plugin "p" with severity ERROR (4) and code 0
		// gives "p 4 0".
		entry.append(status.getPlugin()).append(" ");
		entry.append(status.getSeverity()).append(" ");
		entry.append(status.getCode());
		Throwable t = status.getException();
		ArrayList<FrameworkLogEntry> childlist = new ArrayList<FrameworkLogEntry>();
		// stackCode 1 marks a CoreException; its own status is logged as the first child, ahead of
		// any multi-status children.
		int stackCode = (t instanceof CoreException) ? 1 : 0;
		if (stackCode == 1) {
			IStatus coreStatus = ((CoreException)t).getStatus();
			if (coreStatus != null) {
				childlist.add(getLog(coreStatus));
			}
		}
		if (status.isMultiStatus()) {
			IStatus[] children = status.getChildren();
			for (IStatus child : children) {
				childlist.add(getLog(child));
			}
		}
		// An empty child list becomes null rather than an empty array.
		FrameworkLogEntry[] children = childlist.size() == 0 ? null : childlist.toArray(new FrameworkLogEntry[childlist.size()]);
		return new FrameworkLogEntry(entry.toString(), status.getMessage(), stackCode, t, children);
	}

	/**
	 * Synchronized so that concurrent writes to the rolling files don't interleave.
	 */
	public synchronized void log(FrameworkLogEntry logEntry)
	{
		if(logEntry == null) return;
		xmlHelper.writeToRollingFiles(rollingFiles, getElement(0, logEntry), ROLLING_FILE_SIZE);
	}

	public void log(IStatus status) {
		if (status == null) return;
		log(getLog(status));
	}

	private String getStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		// Appends the trace of the unwrapped root exception under "Root exception:" when getRoot
		// finds one.
		Throwable root = getRoot(t);
		if (root != null) {
			pw.println("Root exception:");
			root.printStackTrace(pw);
		}
		return sw.toString();
	}

	/**
	 * Unwraps a BundleException's nested exception or an InvocationTargetException's target, and
	 * repeats while the result is still one of those types. An InvocationTargetException around a
	 * BundleException around an IOException returns the IOException. Returns null when t is
	 * neither type.
	 */
	private Throwable getRoot(Throwable t) {
		Throwable root = null;
		if (t instanceof BundleException) {
			root = ((BundleException) t).getNestedException();
		}
		if (t instanceof InvocationTargetException) {
			root = ((InvocationTargetException) t).getTargetException();
		}
		if ((root instanceof InvocationTargetException) || (root instanceof BundleException)) {
			Throwable deeplyNested = getRoot(root);
			if (deeplyNested != null) {
				root = deeplyNested;
			}
		}
		return root;
	}

}
