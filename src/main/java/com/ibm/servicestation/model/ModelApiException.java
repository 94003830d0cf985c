package com.ibm.servicestation.model;

/**
 * A failure reported by a discovery manager, with one of the ERR_ codes of
 * {@link IModelApiConstants}.
 */
public class ModelApiException extends Exception
{
	static final String COPYRIGHT = "Example Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public ModelApiException(final int errorCode, final String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public ModelApiException(final int errorCode, final String message, final Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	/**
	 * @return the error code, e.g. {@link IModelApiConstants#ERR_DUPLICATE_SCOPE}
	 */
	public int getErrorCode() {
		return errorCode;
	}
}
