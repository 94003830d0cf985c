package com.ibm.servicestation.text;

/**
 * Extends ITextDocument, so whole-text getText and setText are also available.
 */
public interface IPropertiesDocument extends ITextDocument {
	static final String COPYRIGHT = "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0" //$NON-NLS-1$
			+ "\n(C) Copyright Acme Ltd. 2011, 2022"; //$NON-NLS-1$

	public String getValue(String key);

	/**
	 * Causes the document to be reloaded from storage.
	 */
	public void reload();
}
