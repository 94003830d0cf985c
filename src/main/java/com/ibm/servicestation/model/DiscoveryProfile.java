package com.ibm.servicestation.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds the sensors that will be included in a Discovery Run when using this profile.
 */
public class DiscoveryProfile extends ModelObjectBase {

    
    static final String COPYRIGHT = "Example Vendor Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Vendor Inc. 2011, 2022";

    /** Discovery sensors included in this profile. */
    private List<DiscoverySensor> sensors;

    /** Set of profile sensor PIDs for quick lookup. */
    private Set<String> pids;

    /**
     * Adds the specified sensor to the profile.
     * 
     * @param sensor the sensor to add
     */
    public void addSensor(DiscoverySensor sensor) {
        // sensors and pids are created together, so both are null or both are set. isEnabled
        // relies on this.
        if (sensors == null) {
            sensors = new ArrayList<DiscoverySensor>();
            pids = new HashSet<String>();
        }
        sensors.add(sensor);
        pids.add(sensor.getPid());
    }

    public List<DiscoverySensor> getSensors() {
        return sensors;
    }

    /**
     * Set the sensors for the profile. The previous sensors will be removed.
     * 
     * @param list the sensors to use for this profile
     */
    public void setSensors(List<DiscoverySensor> list) {
        // Clearing both makes this a replacement, not a merge. An empty list leaves both null, so
        // getSensors returns null.
        sensors = null;
        pids = null;
        for (DiscoverySensor sensor : list) {
            addSensor(sensor);
        }
    }

    /**
     * Matches by PID, not by object identity. A profile with no sensors enables nothing.
     */
    public boolean isEnabled(DiscoverySensor sensor) {
        return pids != null && pids.contains(sensor.getPid());
    }
}
