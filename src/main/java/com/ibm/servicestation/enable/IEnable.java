/*
 * Contract for objects that expose a single integer code through getCode.
 */
package com.ibm.servicestation.enable;

public interface IEnable {
    String COPYRIGHT = "Confidential\nExample Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";
    
    int getCode();
}
