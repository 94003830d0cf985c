package com.ibm.servicestation.utils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream that writes through to another one and leaves it open: close() only flushes,
 * so a writer that closes its stream (an ObjectOutputStream, say) can write into a stream that
 * goes on, such as one entry of a zip file.
 */
public class NonClosingOutputStream extends FilterOutputStream {

	static final String COPYRIGHT = "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Acme Corp. 2011, 2022"; //$NON-NLS-1$

	public NonClosingOutputStream(OutputStream out) {
		super(out);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}

	@Override
	public void close() throws IOException {
		flush();
	}
}
