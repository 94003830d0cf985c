package com.ibm.servicestation.internal.mgmt;

import com.ibm.servicestation.mgmt.IMgmtAttribute;

import java.util.List;

/**
 * A source of management attributes, added to MgmtModel from a provider element of
 * /data/MgmtTree.xml. Every path it gives starts with its alias.
 */
public abstract class MgmtProvider {

	final static String COPYRIGHT = "Example Corp. Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

	
	protected String alias;
	
	
	/**
	 * e.g. alias "inventory", pid "a.b" and name "state" give "inventory/a.b/state"; with factory
	 * pid "f" and pid "f.1" they give "inventory/f/f.1/state".
	 */
	protected String createPath(String fpid, String pid, String name) {
		if (fpid == null) {
			return this.alias + "/" + pid + "/" + name;
		}
		return this.alias + "/" + fpid + "/" + pid + "/" + name;
	}
	
	
	/**
	 * Returns this provider's attributes; MgmtModel keeps those under path.
	 */
	public abstract List<IMgmtAttribute> getItems(String path);
	
	
	/**
	 * @param alias the alias to set
	 */
	public void setAlias(String alias) {
		this.alias = alias;
	}

}
