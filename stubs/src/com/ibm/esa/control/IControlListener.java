/*
 * Stand-in for the service agent program's control listener interface (not available here): a
 * whiteboard service the control service tells of its changes.
 */
package com.ibm.esa.control;

public interface IControlListener {

	void controlChanged(ControlEvent event);
}
