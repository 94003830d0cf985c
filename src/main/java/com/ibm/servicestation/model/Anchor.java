/*
 * Holds an anchor's IP address, root-server flag and optional scope-set restriction as a simple
 * bean. OrderByAddress sorts by the address string, treating a null address as empty so it sorts
 * first. clone gives a shallow copy, so the copy shares the same ScopeSet object.
 */
package com.ibm.servicestation.model;

import com.ibm.servicestation.core.Copyright;

import java.util.Comparator;

public class Anchor implements Cloneable
{
	private static final String COPYRIGHT = Copyright.IBM_COPYRIGHT;
	private String ipAddress;
	private boolean rootServer;
	private ScopeSet scopeset;

	//--------------------------------------------------------------------------------
	// Make these comparable
	//--------------------------------------------------------------------------------
	public static Comparator<Anchor> OrderByAddress = new Comparator<Anchor>()
	{
		@Override
		public int compare(Anchor b0, Anchor b1)
		{
			return b0.getComparable().compareTo(b1.getComparable());
		}
	};
	
	private String getComparable()
	{
		String s = getIpAddress();
		if (s == null) s = "";
		return s;
	}
	
	public Anchor()
	{ }
	
	public Anchor(String address)
	{ ipAddress = address; }
	
	//--------------------------------------------------------------------------------
	// Make these cloneable
	//--------------------------------------------------------------------------------
	@Override
	public Object clone()
	{
		// The class implements Cloneable, so super.clone cannot throw here; the Error covers that
		// unreachable branch.
		try
		{ return super.clone(); }
		catch (CloneNotSupportedException e)
		{ throw new Error(); }
	}
	
	public String getIpAddress()
	{ return ipAddress; }

	public ScopeSet getScopeRestriction()
	{ return scopeset; }
	
	/**
	 * Returns null when no restriction is set, so callers do not need to check getScopeRestriction
	 * themselves.
	 */
	public String getScopeRestrictionPid()
	{
		if (scopeset == null)
			return null;
		else
			return scopeset.getPid();
	}

	public boolean isRootServer()
	{ return rootServer; }
	
	public void setIpAddress(String address)
	{ ipAddress = address; }

	public void setRootServer(boolean rootServer)
	{ this.rootServer = rootServer; }

	public void setScopeRestriction(ScopeSet scopeset)
	{ this.scopeset = scopeset; }
	
	@Override
	public String toString()
	{
		return String.format("Anchor [ipAddress=%s, scope=%s, rootServer=%s]",
				ipAddress, scopeset, rootServer);
	}
}
