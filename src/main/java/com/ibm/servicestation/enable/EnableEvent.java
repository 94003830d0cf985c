/*
 * Immutable event that holds a service reference, a type, and the new and old code bit masks.
 * getDelta XORs the two codes to show which bits changed. For example, code 0x0C00 and oldCode
 * 0x0400 give a delta of 0x0800.
 */
package com.ibm.servicestation.enable;

import org.osgi.framework.ServiceReference;

public final class EnableEvent {
    static final String COPYRIGHT = "Confidential\nExample Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";
    private final ServiceReference<?> ref;
    private final int type;
    private final int code;
    private final int oldCode;
    
    public EnableEvent(ServiceReference<?> ref, int type, int code, int oldCode) {
        this.ref = ref;
        this.type = type;
        this.code = code;
        this.oldCode = oldCode;
    }

    public int getCode() {
        return code;
    }
    
    public int getOldCode() {
        return oldCode;
    }
    
    public int getDelta() {
        return code ^ oldCode;
    }
    
    public ServiceReference<?> getServiceReference() {
        return ref;
    }

    public int getType() {
        return type;
    }
    
    @Override
	public String toString() {
		return String.format("EnableEvent [type=%s, code=0x%x, oldCode=0x%x, delta=0x%x, ref=%s]", type, code, oldCode, getDelta(), ref);
	}
}
