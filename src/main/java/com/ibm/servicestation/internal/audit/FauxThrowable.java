package com.ibm.servicestation.internal.audit;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Class used to capture a serialized throwable.
 */
public class FauxThrowable extends Throwable {
	/**
	 * Stands in for a throwable read back from an audit file. It holds only the recorded class
	 * name, message and stack trace text.
	 */
	final static String COPYRIGHT = 
    	    "Example Confidential\n" + 
    	    "Technical Support Appliance Version 2 Release 11 Modification 0\n" + 
    	    "(C) Copyright Example Corp. 2011, 2022";
	private static final long serialVersionUID = 1L;
	private String stackTrace;
	private String message;
	private String className;

	/**
	 * @param className
	 *            The className to set.
	 */
	public void setClassName(String className) {
		this.className = className;
	}

	/*
	 * @see java.lang.Throwable#getMessage()
	 */
	@Override
	public String getMessage() {
		return message;
	}

	/*
	 * @see java.lang.Throwable#getStackTrace()
	 */
	@Override
	public StackTraceElement[] getStackTrace() {
		// Always empty, because the trace exists only as text.
		return new StackTraceElement[0];
	}

	/*
	 * @see java.lang.Throwable#printStackTrace(java.io.PrintStream)
	 */
	@Override
	public void printStackTrace(PrintStream s) {
		// Prints the stored trace text verbatim and prints nothing when no trace was set.
		if (stackTrace != null)
			s.println(stackTrace);
	}

	/*
	 * @see java.lang.Throwable#printStackTrace(java.io.PrintWriter)
	 */
	@Override
	public void printStackTrace(PrintWriter s) {
		if (stackTrace != null)
			s.println(stackTrace);
	}

	/**
	 * @param message
	 *            The message to set.
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * @param trace
	 *            The stackTrace to set.
	 */
	public void setStackTrace(String trace) {
		stackTrace = trace;
	}

	@Override
	public String toString() {
		// Same form as Throwable.toString, with the recorded class name in place of the real
		// class.
		String msg = getMessage();
		String name = className;
		if (msg == null)
			return name;
		return name + ": " + msg;
	}
}
