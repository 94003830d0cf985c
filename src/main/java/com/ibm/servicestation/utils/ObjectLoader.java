/*
 * Caches one value produced by the subclass's load and hands it out through getObject, loading it
 * on first use or after reload clears it. Once cached, each call builds a Duration from the
 * current time and the last load time and reloads when that exceeds the configured period. All
 * access methods are synchronized, so at most one load runs at a time.
 */
package com.ibm.servicestation.utils;

/**
 * lazy-load an object when it is needed
 * 
 */
public abstract class ObjectLoader<T> {
    static final String COPYRIGHT = "IBM Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright IBM Corp. 2011, 2022";
    
    private T object;
    private long last;
    private Duration duration;

    public ObjectLoader() {
    }

    public ObjectLoader(Duration period) {
        this.duration = period;
    }

    /**
     * A load that returns null leaves nothing cached, so the next call loads again.
     */
    public synchronized T getObject() throws Exception {
        if (object == null) {
            object = load();
            last = System.currentTimeMillis();
        } else {
            Duration d = new Duration(System.currentTimeMillis(), last);
            if (d.compareTo(duration) > 0) {
                object = load();
                last = System.currentTimeMillis();
            }
        }
        return object;
    }

    /**
     * Only drops the cached value; the load happens on the next getObject, and getLoadedTime keeps
     * reporting the previous load time until then.
     */
    public synchronized void reload() {
        object = null;
    }

    public synchronized long getLoadedTime() {
        return last;
    }

    /**
     * Provide an implementation of this method that loads your object.
     */
    protected abstract T load() throws Exception;

}
