/*
 * Holds a sensor's default and current timeout as strings, stored and returned exactly as given
 * with no parsing or range checks, beside the name inherited from ModelObjectBase.
 */
package com.ibm.servicestation.model;

public class SensorTimeout extends ModelObjectBase {
	
    private String defaultTimeout_;
    private String currentTimeout_;
    
    /**
     * @return the defaultTimeout_
     */
    public String getDefaultTimeout() {
        return defaultTimeout_;
    }
    
    /**
     * @param defaultTimeout the defaultTimeout to set
     */
    public void setDefaultTimeout(String defaultTimeout) {
        this.defaultTimeout_ = defaultTimeout;
    }

    /**
     * @return the currentTimeout.
     */
    public String getCurrentTimeout() {
        return currentTimeout_;
    }

    /**
     * @param currentTimeout the currentTimeout to set.
     */
    public void setCurrentTimeout(String currentTimeout) {
        this.currentTimeout_ = currentTimeout;
    }

    @Override
    public String toString() {
        // Reads the fields directly, so a null timeout prints as "null"; name comes from the base
        // class.
        return "SensorTimeout - " +
                "name()=" + name + ", " +
                "defaultTimeout()=" + this.defaultTimeout_ + ", " +
                "currentTimeout()=" + this.currentTimeout_;
    }
}
