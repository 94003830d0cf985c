/*
 * Builds identifier strings from an optional prefix, the current time in milliseconds and a hashed
 * random value, all joined by underscores; FileHelper.createTempFile uses the result as a temp
 * file name.
 */
package com.ibm.servicestation.utils;

public final class Guid {

	static final String COPYRIGHT = "Example Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";
    
    public static String create(){
        return create(null);
    }
    
    public static String create(String prefix){
        Double rand = new Double( Math.random() * Integer.MAX_VALUE );

        int rani = Math.abs( rand.hashCode() );
        long now = System.currentTimeMillis();
        StringBuffer s = new StringBuffer();
        // A null prefix drops both the prefix and its underscore, so the result starts with the
        // hex time.
        if(prefix != null){
            s.append(prefix);
            s.append('_');
        }
        s.append( Long.toHexString( now ) );
        s.append('_');
        s.append( Integer.toHexString( rani ) );

        return s.toString();
    }
}
