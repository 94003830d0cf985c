/*
 * Records discovery schedule entries from the configuration admin service into a child of the
 * given memento named after this node. It fetches one configuration by a fixed id through a
 * service tracker that stays open only for that lookup, and copies its properties into a
 * SimpleDictionary. Each base key (a string key without a dot and with a string value) is then
 * paired with its sibling keys "<key>.schedule" and "<key>.enabled". A "schedule" child is written
 * only when both siblings exist. Errors raised while walking the properties are logged, not
 * thrown.
 */
package com.ibm.servicestation.internal.sysinfo;

import com.ibm.esa.config.IConfigurationAdmin;
import com.ibm.servicestation.core.Activator;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.utils.Memento;
import com.ibm.servicestation.utils.SimpleDictionary;

import java.lang.invoke.MethodHandles;
import java.util.Dictionary;

import org.osgi.service.cm.Configuration;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Information about the discovery schedule
 * 
 */
public class DiscoveryScheduleNode extends SysInfoNode {
    static final String COPYRIGHT = 
    "Example Systems Confidential\n" + 
    "Technical Support Appliance Version 2 Release 11 Modification 0\n" +
    "(C) Copyright Example Systems 2011, 2022";
    
    private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

    /**
     * Record the discovery schedules in the specified memento
     * 
     * @param memento the parent for node information
     */
    @Override
    public void record(Memento memento) {

        // A node without a name records nothing, not even an empty child.
        if (name == null)
            return;

        // create this node's memento
        Memento m = memento.createChild(name);

        Configuration config = getConfiguration("com.ibm.servicestation.DiscoverySchedule");
        Dictionary<String, Object> props = config != null ? config.getProperties() : null;

        SimpleDictionary p = new SimpleDictionary(props);

        if (props != null) {
            p.putAll(props);
        }

        try {
            for (Object o : p.keySet()) {
                String value = null;
                Object objValue = p.get(o);
                Object objSchedule = null;
                Object objEnabled = null;

                // Keys containing a dot hold the attributes of a schedule, so only base keys start
                // an entry. For example, key "daily" with value "Daily scan" picks up
                // "daily.schedule" and "daily.enabled".
                if (o instanceof String && objValue instanceof String && !o.toString().contains(".")) {
                    value = objValue.toString();
                    objSchedule = p.get(o.toString() + ".schedule");
                    objEnabled = p.get(o.toString() + ".enabled");

                    // Entries missing either attribute are skipped without any message.
                    if (objSchedule != null && objEnabled != null) {
                        // The schedule text is passed as the second argument of the child, and the
                        // base key's value becomes its "name".
                        Memento child = m.createChild("schedule", objSchedule.toString());

                        // Boolean.valueOf yields true only for "true" in any letter case, so any
                        // other text, such as "yes" or "1", is recorded as "disabled".
                        String state = (Boolean.valueOf(objEnabled.toString())).booleanValue() ? "enabled" : "disabled";

                        child.setString("name", value);
                        child.setString("state", state);
                    }
                }
            }

        } catch (Throwable t) {
            // Catching Throwable keeps one bad property from aborting the record; children added
            // before the error remain in the memento.
            logger.error("Unexpected error: " + t, t);
        }
    }

    /**
     * The tracker is opened for this single lookup and closed in finally, so no service stays
     * held. If no configuration admin is tracked, getService returns null and the call on it
     * throws; that is caught here and null is returned.
     */
    private Configuration getConfiguration(String filter) {
        ServiceTracker<IConfigurationAdmin, IConfigurationAdmin> st = new ServiceTracker<IConfigurationAdmin, IConfigurationAdmin>(
                Activator.context, IConfigurationAdmin.class.getName(), null);
        st.open();

        try {
            IConfigurationAdmin cm = st.getService();
            return cm.getConfiguration(filter);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            st.close();
        }
    }
}
