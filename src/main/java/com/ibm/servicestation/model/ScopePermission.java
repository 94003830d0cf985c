/*
 * Permission on a named resource, narrowed to a scope set and a scope; the shorter constructors
 * fill any level not given with the string "<<NONE>>". implies first applies the parent's check,
 * and only then compares the scope set and the scope using nameImplies.
 */
package com.ibm.servicestation.model;

import com.ibm.servicestation.security.Action;
import com.ibm.servicestation.security.UserPermission;

import java.security.Permission;

public class ScopePermission extends UserPermission
{
	static final String COPYRIGHT = "Example Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

	private static final long serialVersionUID = 1L;

	private String scopeset;
	private String scope;

	public ScopePermission(final String name, final Action action, final Action... others) {
		this(name, "<<NONE>>", "<<NONE>>", action, others);
	}

	public ScopePermission(final String name, final String scopeset, final Action action, final Action... others) {
		this(name, scopeset, "<<NONE>>", action, others);
	}

	public ScopePermission(final String name, final String scopeset, final String scope, final Action action, final Action... others) {
		super(name, action, others);
		this.scopeset = scopeset;
		this.scope = scope;
	}

	@Override
	public boolean implies(final Permission permission) {
		if (super.implies(permission)) {
			final ScopePermission that = (ScopePermission) permission;

			// Both the scope set and the scope must satisfy nameImplies; when the parent check
			// fails, the cast is skipped and false is returned.
			return nameImplies( scopeset, that.scopeset ) && nameImplies( scope, that.scope );
		}
		return false;
	}

	@Override
	public String toString() {
		return String.format("ScopePermission [getName()=%s, getActionSet()=%s, scopeset=%s, scope=%s]",
										getName(), getActionSet(), scopeset, scope);
	}
}
