package com.ibm.servicestation.utils;

import java.util.Comparator;

import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;

public class OsgiUtils {
    static final String COPYRIGHT = "IBM Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright IBM Corp. 2011, 2022";
    
    /**
     * Order services in the order defined by the OSGi specification.  First by the descending 
     * order of the ranking, then if similar then by the ascending order of their service.id
     * properties.
     */
    public static Comparator<ServiceReference<?>> OrderByRank = new Comparator<ServiceReference<?>>() {
        @Override
        public int compare(ServiceReference<?> sr1, ServiceReference<?> sr2) {
            Object p1 = sr1.getProperty(Constants.SERVICE_RANKING);
            Object p2 = sr2.getProperty(Constants.SERVICE_RANKING);
            // An absent or non-Integer ranking counts as 0.
            int r1 = p1 instanceof Integer ? (Integer)p1 : 0;
            int r2 = p2 instanceof Integer ? (Integer)p2 : 0;
            // Higher ranking sorts first: ranks 10 and 5 give a negative result, placing sr1 ahead.
            int compare = Integer.compare(r2, r1);
            if(compare == 0) {
                // On equal rank the lower service.id comes first, that is, the service registered
                // earlier.
                long id1 = (Long) sr1.getProperty(Constants.SERVICE_ID);
                long id2 = (Long) sr2.getProperty(Constants.SERVICE_ID);
                return (int) (id1 - id2);
            } else {
                return compare;
            }
        }
        
    };
}
