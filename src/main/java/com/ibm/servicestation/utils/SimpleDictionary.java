package com.ibm.servicestation.utils;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.ServiceReference;

/**
 * Utility class for managing a Hashtable of objects.
 * 
 */
public class SimpleDictionary extends Hashtable<String, Object> {

    static final String COPYRIGHT = "IBM Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright IBM Corp. 2011, 2022";

    private static final long serialVersionUID = 7381187173047695947L;

    private boolean readOnly_;

    public SimpleDictionary() {
        super();
    }

    /**
     * Create a new SimpleDictionary instance.
     * @param readOnly_ indicates whether this dictionary should be read-only 
     */
    public SimpleDictionary(boolean readOnly_) {
        super();
        // The parameter shadows the field; "this." selects the field.
        this.readOnly_ = readOnly_;
    }

    /**
     * Create a new SimpleDictionary instance using values from another dictionary.
     * The resulting dictionary is not set to read-only mode.
     */
    public SimpleDictionary(Dictionary<String, ?> d) {
        this(d, false);
    }

    /**
     * Create a new SimpleDictionary instance using values from another dictionary.
     * @param readOnly_ indicates whether this dictionary should be read-only
     */
    public SimpleDictionary(Dictionary<String, ?> d, boolean readOnly_) {
        super();
        // Filled before readOnly_ is set, so a read-only copy can still be built. A null source
        // gives an empty dictionary.
        if (d != null)
            this.putAll(d);
        this.readOnly_ = readOnly_;
    }

    public synchronized void putAll(Dictionary<String, ?> d) {
        if (this.readOnly_)
            throw new UnsupportedOperationException();
        
        for (Enumeration<String> e = d.keys(); e.hasMoreElements();) {
            String key = e.nextElement();
            // Goes through put, so null keys and values are dropped and the read-only check
            // applies.
            put(key, d.get(key));
        }
    }
    
    @Override
    public synchronized void clear() {
        if (this.readOnly_)
            throw new UnsupportedOperationException();
        super.clear();
    }
    
    @Override
    public synchronized Object put(String key, Object value) {
        if (this.readOnly_)
            throw new UnsupportedOperationException();
        
        // Null keys or values are silently ignored instead of throwing. Null is then returned, as
        // if no previous value existed.
        if (key == null || value == null) // don't add nulls
            return null;
        return super.put(key, value);
    }
    
    @Override
    public synchronized void putAll(Map<? extends String, ? extends Object> map) {
        if (this.readOnly_)
            throw new UnsupportedOperationException();
        super.putAll(map);
    }
    
    /**
     * Convenience method for copying all the properties from an OSGi service reference
     * into this dictionary
     */
    public synchronized void putAll(ServiceReference<?> reference) {
    
        if(this.readOnly_)
            throw new UnsupportedOperationException();
        
        String[] keys = reference.getPropertyKeys();
        if(keys != null) {
            for(int i = 0; i < keys.length; i++) {
                String key = keys[i];
                Object val = reference.getProperty(key);
                // Null properties are skipped before put.
                if(val != null) put(key, val);
            }
        }
    }

    @Override
    public synchronized Object remove(Object key) {
        if (this.readOnly_)
            throw new UnsupportedOperationException();
        return super.remove(key);
    }

    public boolean isReadOnly() {
        return this.readOnly_;
    }
    
    public void setReadOnly() {
        // This is one-way: no method turns read-only mode off.
        this.readOnly_ = true;
    }


}
