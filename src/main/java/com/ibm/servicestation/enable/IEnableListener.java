package com.ibm.servicestation.enable;

/**
 * EnableListener is a functional interface whose functional method is
 * updated(EnableEvent).
 * 
 */
public interface IEnableListener {
    String COPYRIGHT = "Confidential\nExample Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

    /**
     * Receives each change. getDelta() gives the bits that differ.
     */
    public void updated(EnableEvent event);
}
