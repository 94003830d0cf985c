package com.ibm.servicestation.control;

/**
 * A whiteboard listener told what happened to the appliance; a new listener is first told
 * {@link IControlConstants#CONTROL_STARTED}.
 */
public interface IControlListener {

	String COPYRIGHT = "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Acme Ltd. 2011, 2022"; //$NON-NLS-1$

	void updated(ControlEvent event);
}
