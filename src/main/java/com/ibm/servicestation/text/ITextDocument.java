/*
 * Contract for reading and replacing a document's whole text as one string, where either direction
 * can fail with TextDocumentException; two property-key constants are shared with implementers.
 */
package com.ibm.servicestation.text;

public interface ITextDocument {
	static final String COPYRIGHT = "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0" //$NON-NLS-1$
			+ "\n(C) Copyright Acme Ltd. 2011, 2022"; //$NON-NLS-1$

	public static final java.lang.String TEXT_REQUIRES_RESTART = "text.requiresRestart"; //$NON-NLS-1$
	public static final java.lang.String TEXT_LABEL = "text.label"; //$NON-NLS-1$

	public String getText() throws TextDocumentException;

	public void setText(String fileManagerText) throws TextDocumentException;
}
