package com.ibm.servicestation.security;

/**
 * This exception is used to specify that some operation regarding the change of a user's name or password violates a policy.<br>
 * <br>
 * 
 * 
 */
public class PolicyException extends RuntimeException {
    /**
     * Extends RuntimeException, so it is unchecked: the throws clauses that name it are
     * documentation only, and callers are not required to catch it.
     */
    static final String COPYRIGHT = "Sample Vendor Confidential\n" + "Technical Support Appliance Version 2 Release 11 Modification 0\n" + "(C) Copyright Sample Vendor Ltd. 2011, 2022";
    private static final long serialVersionUID = 1L;

    /**
     * Creates a new exception using a specific message.
     * 
     * @param msg A message describing the exception reason.
     */
    public PolicyException(String msg) {
        super(msg);
    }
}
