package com.ibm.servicestation.utils;

import com.ibm.servicestation.logging.Log;

import java.lang.invoke.MethodHandles;

/**
 * Grants a named user access to files through their POSIX access control lists. Like the root
 * operations of {@link FileHelper}, the command runs under "sudo -u root" and is judged only by its
 * exit code.
 */
public class FileAccessControlList {

	static final String COPYRIGHT = "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Acme Corp. 2011, 2022"; //$NON-NLS-1$

	private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	/**
	 * Gives the user the permissions on the file or folder, leaving the other entries as they are.
	 *
	 * @param path the file or folder
	 * @param user the user name
	 * @param perms the permissions, such as "r", "rw" or "rwx"
	 * @return the exit code of setfacl, -1 if it could not run
	 */
	public static int set(String path, String user, String perms) {
		return setfacl(new String[] { "sudo", "-u", "root", "/usr/bin/setfacl", "-m", "u:" + user + ":" + perms, path }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}

	/**
	 * Gives the user the permissions on the folder and everything beneath it.
	 *
	 * @param path the file or folder
	 * @param user the user name
	 * @param perms the permissions, such as "r", "rw" or "rwx"
	 * @return the exit code of setfacl, -1 if it could not run
	 */
	public static int setRecursive(String path, String user, String perms) {
		return setfacl(new String[] { "sudo", "-u", "root", "/usr/bin/setfacl", "-R", "-m", "u:" + user + ":" + perms, path }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
	}

	private static int setfacl(String[] commandArgs) {
		NativeCommand nativeCommand = new NativeCommand();
		int exitCode = nativeCommand.execWait(commandArgs);
		if (exitCode != FileHelper.SUCCESS) {
			logger.warn("setfacl failed (" + exitCode + "): " + String.join(" ", commandArgs) + ": " + nativeCommand.getCommandOutput()); //$NON-NLS-1$
		}
		return exitCode;
	}
}
