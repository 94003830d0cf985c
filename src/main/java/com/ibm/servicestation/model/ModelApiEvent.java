/*
 * Immutable event that carries a model change to listeners. It holds an integer type, the OSGi
 * service reference that produced it and the changed model object. Each type is built by adding an
 * action code to an object-category code.
 */
package com.ibm.servicestation.model;

import org.osgi.framework.ServiceReference;

public final class ModelApiEvent
{
	static final String COPYRIGHT = "Example Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

	// Event Types
	public static final int ADDED                 =   1;
	public static final int UPDATED               =   2;
	public static final int DELETED               =   3;

	public static final int SCOPE                 =  16;
	public static final int SCOPE_SET             =  32;
	public static final int CREDENTIALS           =  64;
	public static final int DISCOVERY_RUN         = 512;

	public static final int SCOPE_ADDED           =  (SCOPE               + ADDED   );
	public static final int SCOPE_UPDATED         =  (SCOPE               + UPDATED );
	public static final int SCOPE_DELETED         =  (SCOPE               + DELETED );

	public static final int SCOPE_SET_ADDED       =  (SCOPE_SET           + ADDED   );
	public static final int SCOPE_SET_UPDATED     =  (SCOPE_SET           + UPDATED );
	public static final int SCOPE_SET_DELETED     =  (SCOPE_SET           + DELETED );

	public static final int CREDENTIALS_ADDED     =  (CREDENTIALS         + ADDED   );
	public static final int CREDENTIALS_UPDATED   =  (CREDENTIALS         + UPDATED );
	public static final int CREDENTIALS_DELETED   =  (CREDENTIALS         + DELETED );

	public static final int DISCOVERY_RUN_ADDED   =  (DISCOVERY_RUN       + ADDED   );
	public static final int DISCOVERY_RUN_UPDATED =  (DISCOVERY_RUN       + UPDATED );
	public static final int DISCOVERY_RUN_DELETED =  (DISCOVERY_RUN       + DELETED );

	// Event members
	private final ServiceReference<?> ref_;
	private final int type_;
	private final Object bean_;

	/**
	 * No argument is checked, so the reference, the type and the model object are stored as given
	 * and any of them may be null.
	 */
	public ModelApiEvent(final ServiceReference<?> ref, final int type, final Object bean) {
		ref_ = ref;
		type_ = type;
		bean_ = bean;
	}

	public int getType() {
		return type_;
	}

	public ServiceReference<?> getServiceReference() {
		return ref_;
	}

	public Object getModelObject() {
		return bean_;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("ModelApiEvent [getModelObject()=");
		builder.append(getModelObject());
		builder.append(", getServiceReference()=");
		builder.append(getServiceReference());
		builder.append(", getType()=");
		builder.append(getType());
		builder.append("]");
		return builder.toString();
	}
}
