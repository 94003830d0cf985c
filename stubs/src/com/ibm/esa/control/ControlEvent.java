/*
 * Stand-in for the service agent program's control event (not available here): what the control
 * service changed, type 0 resumed and 1 suspended.
 */
package com.ibm.esa.control;

public class ControlEvent {

	private final int type;

	public ControlEvent(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	@Override
	public String toString() {
		return "ControlEvent [type=" + type + "]";
	}
}
