package com.ibm.servicestation.internal.backup;

import com.ibm.servicestation.utils.Memento;

import java.util.ArrayList;
import java.util.List;

/**
 * XML backupTable model
 */
public abstract class BackupProvider {
    static final String COPYRIGHT = "Example Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

    public static final String DESCRIPTION = "discription";
    
    public static final String FACTORYPID = "factoryPid";
    
    public static final String NAME  = "name";
    
    public static final String OBJECT = "object";
    
    public static final String PID = "pid";
    
    public static final String PROPERTY = "property";
    
    public static final String TYPE = "type";
    
    /**
     * Finds {@link Memento} child for which given property has given value
     * @param children array of {@link Memento} children
     * @param property property name
     * @param value property value
     * @return matching {@link Memento} or <code>null</code> if none was found
     */
    protected static Memento findMemento(Memento[] children, String property, String value) {
        // null children yield null. value must not be null, because equals is called on it; a
        // child without the property never matches.
        if (children != null)
            for (Memento child : children) {
                if (value.equals(child.getString(property)))
                    return child;
            }
        return null;
    }    

    /**
     * Tests if {@link String} looks like an identifier.
     * @param s tested {@link String}
     * @return <code>true</code> if {@link String} does not contain any
     * white space, <code>false</code> otherwise.
     */
    protected static boolean isValidName(String s) {
        // null is invalid; an empty string is valid because the loop never runs.
        if (s == null)
            return false;
        int sz = s.length();
        // Character.isWhitespace does not count the no-break space as white space.
        for (int i = 0; i < sz; i++)
            if (Character.isWhitespace(s.charAt(i)))
                return false;
        return true;
    }

    /**
     * Duplicates are kept, in insertion order.
     */
    private List<String> pids = new ArrayList<String>();

    /**
     * Adds managed service identifier
     * @param pid managed service identifier
     */
    public void addPid(String pid) {
        pids.add(pid);
    }

    /**
     * Backup data have been successfully restored
     */
    public void commit() throws Exception {
        // no action on default implementation
    }

    private String elementName;
    
    /**
     * @return backup XML element name
     */
    public String getElementName() {
        // Defaults to OBJECT while unset; setting null restores the default.
        if (elementName == null)
            return OBJECT;
        return elementName;
    }
    
    /**
     * @return list of managed service identifiers
     */
    public List<String> getPids() {
        // Returns the live list, so a caller's changes affect this provider.
        return pids;
    }

    /**
     * Loads provider data from the backup
     * @param memento source backup parent; <code>null</code> if other
     * provider has successfully loaded data for given {@link #getPids()}
     */
    public void prepare(Memento memento) throws Exception {
        // no action on default implementation
    }

    /**
     * Stores provider data to the backup
     * @param memento destination backup parent
     */
    public void record(Memento memento) throws Exception {
        // no action on default implementation
    }

    /**
     * Backup data have failed to restore
     */
    public void rollback() {
        // no action on default implementation
    }

    /**
     * Sets XML element name
     * @param name new XML element name
     */
    public void setElementName(String name) {
        elementName = name;
    }

    /**
     * Sets managed service identifier; may be invoked multiple times
     * @param pid managed service identifier
     */
    public void setPid(String pid) {
        // Adds rather than replaces, so repeated calls accumulate identifiers.
        addPid(pid);
    }

    /**
     * Convert to string
     * @return string representation
     */
    @Override
    public String toString() {
        // Shows the raw field, so it prints null while getElementName reports OBJECT.
        return String.format("BackupProvider [ pids=%s, elementName=%s]", getPids(), elementName);
    }
}
