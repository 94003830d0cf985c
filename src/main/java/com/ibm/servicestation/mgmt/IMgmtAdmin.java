package com.ibm.servicestation.mgmt;

import java.util.Iterator;

/**
 * Answers management attributes by path from the management tree. A path is the alias of a
 * provider followed by its segments, e.g. "inventory/com.ibm.servicestation.inventory/expiryAge".
 */
public interface IMgmtAdmin {

	static final String COPYRIGHT = "Example Corp. Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022"; //$NON-NLS-1$

	/**
	 * Returns the attribute whose path is exactly path, or null when there is none.
	 */
	IMgmtAttribute getAttribute(String path);

	/**
	 * Returns the attributes at or below path, ordered by path. A null or empty path gives every
	 * attribute of the tree.
	 */
	Iterator<IMgmtAttribute> getAttributes(String path);
}
