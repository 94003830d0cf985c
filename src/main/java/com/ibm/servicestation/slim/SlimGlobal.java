/*
 * Holds global settings as a mutable bean: enable and auto-configure flags, a modification
 * timestamp, a useTPC flag and database connection details (host, port, name, schema, user,
 * password). It can be cloned as a field-by-field copy and serialized, and toString prints every
 * field but passes the password through StringHelper.password first.
 */
package com.ibm.servicestation.slim;

import com.ibm.servicestation.utils.StringHelper;

import java.io.Serializable;

public class SlimGlobal implements Cloneable, Serializable
{
	private static final String COPYRIGHT = "Example Confidential\n"
		+ "Service Station Version 1 Release 1\n"
		+ "(C) Copyright Example Corp. 2011";

	private static final long serialVersionUID = 1L;
	public static final int DEFAULT_PORT = 9549;
	
	private boolean autoConfig;
	private boolean enable;
	/**
	 * Stays -1 until setLastModified is called, which separates a never-set timestamp from a real
	 * one.
	 */
	private long lastModified = -1;
	private boolean useTPC;
	private String tpcDbHost;
	private int tpcDbPort;
	private String tpcDbName;
	private String tpcDbSchema;
	private String tpcDbUser;
	/**
	 * getTpcDbPassword returns this as stored; only toString masks it, through
	 * StringHelper.password.
	 */
	private String tpcDbPassw;

	@Override
	public SlimGlobal clone()
	{
		try
		{
			// Object.clone copies each field; all fields are primitives or immutable Strings, so
			// the copy shares nothing mutable with the original.
			return (SlimGlobal) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			// Unreachable because the class implements Cloneable; throwing Error keeps the checked
			// exception out of the override's signature.
			throw new Error();
		}
	}

	public long getLastModified()
	{
		return this.lastModified;
	}

	/**
	 * The accessor names say devices, but this pair reads and writes the autoConfig field.
	 */
	public boolean isAutoConfigDevices()
	{
		return this.autoConfig;
	}

	public boolean isEnable()
	{
		return this.enable;
	}

	public boolean isUseTPC()
	{
		return this.useTPC;
	}

	public void setAutoConfigDevices(boolean autoConfig)
	{
		this.autoConfig = autoConfig;
	}

	public void setEnable(boolean enable)
	{
		this.enable = enable;
	}

	public void setLastModified(long lastModified)
	{
		this.lastModified = lastModified;
	}

	public void setUseTPC(boolean useTPC)
	{
		this.useTPC = useTPC;
	}

	public String getTpcDbHost()
	{
		return this.tpcDbHost;
	}

	public void setTpcDbHost(String tpcDbHost)
	{
		this.tpcDbHost = tpcDbHost;
	}

	public int getTpcDbPort()
	{
		return this.tpcDbPort;
	}

	public void setTpcDbPort(int tpcDbPort)
	{
		this.tpcDbPort = tpcDbPort;
	}

	public String getTpcDbName()
	{
		return this.tpcDbName;
	}

	public void setTpcDbName(String tpcDbName)
	{
		this.tpcDbName = tpcDbName;
	}

	public String getTpcDbSchema()
	{
		return this.tpcDbSchema;
	}

	public void setTpcDbSchema(String tpcDbSchema)
	{
		this.tpcDbSchema = tpcDbSchema;
	}

	public String getTpcDbUser()
	{
		return this.tpcDbUser;
	}

	public void setTpcDbUser(String tpcDbUser)
	{
		this.tpcDbUser = tpcDbUser;
	}

	public String getTpcDbPassword()
	{
		return this.tpcDbPassw;
	}

	public void setTpcDbPassword(String tpcDbPassw)
	{
		this.tpcDbPassw = tpcDbPassw;
	}

	@Override
	public String toString()
	{
		return String.format(
			"SlimGlobal [autoConfig=%s, enable=%s, lastModified=%s, useTPC=%s, tpcDbHost=%s, tpcDbPort=%s, tpcDbName=%s, tpcDbSchema=%s, tpcDbUser=%s, tpcDbPassw=%s]",
			autoConfig, enable, lastModified, useTPC, tpcDbHost, tpcDbPort,
			tpcDbName, tpcDbSchema, tpcDbUser, StringHelper.password(tpcDbPassw));
	}

	
}
