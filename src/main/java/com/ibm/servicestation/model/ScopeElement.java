/*
 * Base for scope entries that belong to a scope set, hold an optional list of nested exclusions
 * and carry a numeric position. Subclasses supply the type code, the external string form, the
 * JSON and the validity rule.
 */
package com.ibm.servicestation.model;

import java.util.ArrayList;
import java.util.List;

public abstract class ScopeElement extends ModelObjectBase
{
	static final String COPYRIGHT = "Example Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

	private String scopeSetPid_;
	private List<ScopeElement> exclusionsList_;
	private int index_;

	@Override
	public String getName() {
		// A null or empty name falls back to the external form, such as an address scope's
		// address.
		final String name = super.getName();
		if (name == null || "".equals(name)) {
			return toExternalForm();
		}
		return name;
	}

	public String getScopeSetPid() {
		return scopeSetPid_;
	}

	public abstract int getType();

	public void setScopeSetPid(final String scopeSetPid) {
		scopeSetPid_ = scopeSetPid;
	}

	/**
	 * Returns null, not an empty list, until an exclusion is added.
	 */
	public List<ScopeElement> getExclusions() {
		return exclusionsList_;
	}

	public void addExclusion(final ScopeElement exclusionScopeElement) {
		if (exclusionsList_ == null) {
			exclusionsList_ = new ArrayList<ScopeElement>();
		}
		exclusionsList_.add(exclusionScopeElement);
	}

	public void addExclusions(final List<ScopeElement> exclusionScopeElementsList) {
		if (exclusionsList_ == null ) {
			// The passed list itself is kept without copying, so later additions through this
			// element also change the caller's list.
			exclusionsList_ = exclusionScopeElementsList; //Set exlusions here
		} else {
			exclusionsList_.addAll(exclusionScopeElementsList);
		}
	}

	public abstract String toJson();

	public abstract String toExternalForm();

	public int getIndex() {
		return index_;
	}

	/**
	 * A null or empty string leaves the index unchanged; a non-numeric string throws
	 * NumberFormatException.
	 */
	public void setIndex(final String index)
	{
		if (index != null && !index.isEmpty()) {
			this.index_ = Integer.parseInt(index);
		}
	}

	public abstract boolean isValid();
}
