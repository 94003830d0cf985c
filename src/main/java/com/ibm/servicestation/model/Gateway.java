/*
 * Holds a gateway's IP address and optional scope-set restriction as a simple bean. OrderByAddress
 * sorts by the address string, with a null address compared as empty so it comes first. clone
 * returns a shallow copy that shares the same ScopeSet.
 */
package com.ibm.servicestation.model;

import com.ibm.servicestation.core.Copyright;

import java.util.Comparator;

public class Gateway implements Cloneable
{
	private static final String COPYRIGHT = Copyright.IBM_COPYRIGHT;
	private String ipAddress;
	private ScopeSet scopeset;
	
	//--------------------------------------------------------------------------------
	// Make these comparable
	//--------------------------------------------------------------------------------
	public static Comparator<Gateway> OrderByAddress = new Comparator<Gateway>()
	{
		@Override
		public int compare(Gateway b0, Gateway b1)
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
	
	public Gateway()
	{ }
	
	public Gateway(String address)
	{ ipAddress = address; }
	
	//--------------------------------------------------------------------------------
	// Make these cloneable
	//--------------------------------------------------------------------------------
	@Override
	public Object clone()
	{
		// Cloneable is implemented, so super.clone does not throw; the Error handles that
		// unreachable branch.
		try
		{ return super.clone(); }
		catch (CloneNotSupportedException e)
		{ throw new Error(); }
	}
	
	public String getIpAddress()
	{ return ipAddress; }

	public void setIpAddress(String address)
	{ ipAddress = address; }

	public void setScopeRestriction(ScopeSet scopeset)
	{ this.scopeset = scopeset; }
	
	public ScopeSet getScopeRestriction()
	{ return scopeset; }
	
	/**
	 * Gives null rather than failing when the gateway has no scope restriction.
	 */
	public String getScopeRestrictionPid()
	{
		if (scopeset == null)
			return null;
		else
			return scopeset.getPid();
	}
	
	@Override
	public String toString()
	{
		return String.format("GatewayBean [ipAddress=%s, scope=%s]",
				ipAddress, scopeset);
	}
}
