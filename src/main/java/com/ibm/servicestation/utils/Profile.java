package com.ibm.servicestation.utils;

/**
 * Times a piece of work: its text is the time from open to close (or to now while open).
 */
public class Profile {

	static final String COPYRIGHT = "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Acme Corp. 2011, 2022"; //$NON-NLS-1$

	private long start = System.currentTimeMillis();
	private long end;

	public void open() {
		start = System.currentTimeMillis();
		end = 0;
	}

	public void close() {
		end = System.currentTimeMillis();
	}

	@Override
	public String toString() {
		long stop = (end == 0) ? System.currentTimeMillis() : end;
		return DateTimeFormat.Compact.format(new Duration(start, stop));
	}
}
