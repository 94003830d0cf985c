/*
 * Records product and system version details into a child of the given memento named after this
 * node. The product info service is obtained through a service tracker opened only for the
 * duration of the call and closed in finally. A fixed product name is written first, then one
 * child for each value the service reports. Any failure is printed and logged, and children added
 * before it stay in place.
 */
package com.ibm.servicestation.internal.sysinfo;

import com.ibm.servicestation.core.Activator;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.product.IProductInfo;
import com.ibm.servicestation.utils.Memento;

import java.lang.invoke.MethodHandles;

import org.osgi.util.tracker.ServiceTracker;

/**
 * Information about the ServiceStation version
 * 
 */
public class ProductInfoNode extends SysInfoNode {
    static final String COPYRIGHT = 
    "Example Systems Confidential\n" + 
    "Technical Support Appliance Version 2 Release 11 Modification 0\n" +
    "(C) Copyright Example Systems 2011, 2022";
    
    private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

    private static final String PRODUCT_SERVICE_STATION = "ServiceStation";

    /**
     * Record the product information in the specified memento
     * 
     * @param memento the parent for node information
     */
    @Override
    public void record(Memento memento) {

        // Unnamed nodes record nothing.
        if (name == null)
            return;

        // create this node's memento
        Memento m = memento.createChild(name);

        ServiceTracker<IProductInfo, IProductInfo> st = new ServiceTracker<IProductInfo, IProductInfo>(Activator.context,
                IProductInfo.class.getName(), null);
        st.open();

        try {
            // When no product info service is tracked this is null. The first call on it then
            // throws and is caught below, so only productName gets recorded.
            IProductInfo pi = st.getService();

            // The product name is a constant rather than a value read from the service.
            m.createChild("productName", PRODUCT_SERVICE_STATION);
            m.createChild("systemName", pi.getSystemName());
            m.createChild("systemSerial", pi.getSystemSerial());
            m.createChild("manufacturer", pi.getSystemManufacturer());
            m.createChild("productVersion", pi.getProductVersion());
            m.createChild("entityId", pi.getEntityId());
            m.createChild("sensorVersion", pi.getSensorVersion());
            m.createChild("smcliVersion", pi.getSmcliVersion());
            m.createChild("xcliVersion", pi.getXcliVersion());
            m.createChild("dscliVersion", pi.getDscliVersion());
            m.createChild("db2Version", pi.getDB2Version());
            m.createChild("websphereLibertyVersion", pi.getWebsphereLibertyVersion());
            m.createChild("mcpVersion", pi.getMcpUpdateVersion());
            m.createChild("dismgrVersion", pi.getDiscmgrVersion());
            m.createChild("patchLevel", pi.getPatchLevel());

        } catch (Throwable t) {
            t.printStackTrace();
            logger.error("Unexpected error: " + t, t);
        } finally {
            // Closing the tracker releases the service obtained above, even when recording failed.
            st.close();
        }
    }
}
