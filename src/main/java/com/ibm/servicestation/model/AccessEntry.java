/*
 * Describes one access entry: an authentication class name, an optional scope set restriction, a
 * password-change time and a map of named properties. The property map is created only when the
 * first non-null value is stored. The typed getters fall back to a caller default whenever the
 * map, the key or a value of the right type is missing. Sort order and user name live in that map
 * rather than in fields, and OrderByOrder sorts entries by the order property.
 */
package com.ibm.servicestation.model;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class AccessEntry extends ModelObjectBase {

    static final String COPYRIGHT = "Example Vendor Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Vendor Inc. 2011, 2022";

    /**
     * Compares by the difference of getOrder values, so the sort is ascending: orders 3 and 1 give
     * 2, placing 1 first, and an entry with no order (-1) sorts before one with order 0.
     */
    public static Comparator<AccessEntry> OrderByOrder = new Comparator<AccessEntry>() {
        @Override
        public int compare(AccessEntry o1, AccessEntry o2) {
            return o1.getOrder() - o2.getOrder();
        }
    };

    private ScopeSet scopeset;
    private String authClass;
    private Map<String, Object> properties;

    /**
     * -1 means no change time has been recorded yet.
     */
    private long passwordLastchanged = -1L;

    public AccessEntry() {
    }

    public String getAuthClassName() {
        return authClass;
    }

    /**
     * Returns the text after the last dot, so "a.b.Cred" gives "Cred". A name with no dot is
     * returned whole, and a null class name gives null.
     */
    public String getAuthClassSimpleName() {
        String s = null;
        if (authClass != null) {
            int p = authClass.lastIndexOf('.');
            if (p > -1) {
                try {
                    s = authClass.substring(p + 1);
                } catch (Exception e) {
                }
            } else {
                s = authClass;
            }
        }
        return s;
    }

    /**
     * A value stored as another type, such as the String "5", is treated like a missing key and
     * yields defval.
     */
    public int getInt(String name, int defval) {
        Object val = null;
        if (properties != null) {
            val = properties.get(name);
        }
        if (val instanceof Integer) {
            return ((Integer) val).intValue();
        } else {
            return defval;
        }
    }

    /**
     * -1 signals that no order has been set; setOrder only ever stores non-negative values.
     */
    public int getOrder() {
        return getInt(IModelApiConstants.PROPERTY_ORDER, -1);
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public Object getProperty(String name, Object defval) {
        Object val = null;
        if (properties != null) {
            val = properties.get(name);
        }
        if (val != null) {
            return val;
        } else {
            return defval;
        }
    }

    public ScopeSet getScopeRestriction() {
        return scopeset;
    }

    /**
     * Null when no scope restriction is set.
     */
    public String getScopeRestrictionPid() {
        if (scopeset == null) {
            return null;
        } else {
            return scopeset.getPid();
        }
    }

    public String getString(String name, String defval) {
        Object val = null;
        if (properties != null) {
            val = properties.get(name);
        }
        if (val instanceof String) {
            return (String) val;
        } else {
            return defval;
        }
    }

    public long getPasswordLastchanged() {
        return passwordLastchanged;
    }

    public void setPasswordLastchanged(long passwordLastchanged) {
        this.passwordLastchanged = passwordLastchanged;
    }

    public String getUserName() {
        return getString(IModelApiConstants.PROPERTY_USERNAME, null);
    }

    public void setAuthClassName(String authClass) {
        this.authClass = authClass;
    }

    /**
     * A negative order removes the property, so setOrder(-5) leaves getOrder returning -1.
     */
    public void setOrder(int order) {
        if (order < 0) {
            setProperty(IModelApiConstants.PROPERTY_ORDER, null);
        } else {
            setProperty(IModelApiConstants.PROPERTY_ORDER, new Integer(order));
        }
    }

    /**
     * Keeps the caller's map itself, so later setProperty calls modify that same map.
     */
    public void setProperties(Map<String, Object> properties) {
        this.properties = properties;
    }

    /**
     * Null removes the key. With no map yet, a null value returns without creating one.
     */
    public void setProperty(String name, Object value) {
        if (properties == null) {
            if (value == null) {
                return;
            }
            properties = new HashMap<String, Object>();
        }
        if (value == null) {
            properties.remove(name);
        } else {
            properties.put(name, value);
        }
    }

    public void setScopeRestriction(ScopeSet scopeset) {
        this.scopeset = scopeset;
    }

    @Override
    public String toString() {
        StringBuffer s = new StringBuffer();
        s.append(getClass().getSimpleName());
        s.append(" [displayName=");
        s.append(displayName);
        s.append(", pid=");
        s.append(pid);
        s.append(", name=");
        s.append(name);
        s.append(",order=");
        s.append(getOrder());
        s.append(",class=");
        s.append(authClass);
        s.append(",scope=");
        s.append(scopeset);
        s.append(",properties=");
        s.append(properties);
        return s.toString();
    }
}
