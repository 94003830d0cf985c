/*
 * Administrative contract with one operation that switches debug mode on or off.
 */
package com.ibm.servicestation.enable;

public interface IEnableAdmin {
    String COPYRIGHT = "Confidential\nExample Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";
    
    void setDebug(boolean debug);
}
