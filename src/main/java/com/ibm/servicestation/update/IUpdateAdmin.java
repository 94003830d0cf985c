/*
 * Declares update operations: fetching update info for a user, installing for a user and site in
 * an integer mode, reporting current versions of the application and tools, and converting errors
 * to IStatus.
 */
package com.ibm.servicestation.update;

import org.eclipse.core.runtime.IStatus;

public interface IUpdateAdmin
{
	static final String COPYRIGHT =
		"Example Confidential\n" +
		"Service Station Version 1 Release 1\n" +
		"(C) Copyright Example Corp. 2011";

	public UpdateInfo getUpdate(String userId) throws Exception;

	public void performUpdate(String userId, String siteId, int installMode);
	
	public String getCurrentApplicationVersion();
	
	public String getCurrentSmcliVersion();
	
	public String getCurrentXcliVersion();
	
	public String getCurrentDscliVersion();
	
	public String getCurrentSensorVersion();
	
	public IStatus getUpdateError(Throwable error);
}
