package com.ibm.servicestation.model;

/**
 * Common base of the model beans: the pid that identifies the object in its discovery manager, its
 * name and display name, and the time it was last modified.
 */
public abstract class ModelObjectBase
{
	static final String COPYRIGHT = "Example Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

	protected String pid;
	protected String name;
	protected String displayName;

	/**
	 * Milliseconds since the epoch, 0 while unknown.
	 */
	private long lastModified;

	public String getPid() {
		return pid;
	}

	public void setPid(final String pid) {
		this.pid = pid;
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(final String displayName) {
		this.displayName = displayName;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(final long lastModified) {
		this.lastModified = lastModified;
	}
}
