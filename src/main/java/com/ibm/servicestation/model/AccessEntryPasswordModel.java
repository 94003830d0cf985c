/*
 * Keeps, per access entry name, the time its password last changed and, per scope set name,
 * whether that set is enabled, and persists both maps as one Java-serialized object. load and read
 * rebuild an instance from a file or stream. Every add and remove method sets the dirty flag
 * first, and save writes the instance to its file and clears the flag only after the write
 * succeeds. The file and dirty flag are transient, so a loaded instance has no file until setFile
 * is called, and setFile must precede save.
 */
package com.ibm.servicestation.model;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.utils.NonClosingOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.invoke.MethodHandles;
import java.util.HashMap;
import java.util.Map;

/**
 * A model of access entry password last changed time and scope set enabled status.
 * The model is serialized/deserialized with ObjectOutputStream/ObjectInputStream.
 *
 */
public class AccessEntryPasswordModel implements Serializable {

    
    static final String COPYRIGHT = "Example Vendor Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Vendor Inc. 2011, 2022";

    private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

    /**
     * A fixed value keeps streams written before fields were added readable, with any field
     * missing from the stream left null.
     */
    private static final long serialVersionUID = 1L;

    /*
     * password last changed times, keyed by access entry
     */
    private Map<String, Long> passwordChangedMap = new HashMap<String, Long>();
    
    /*
     * scope set enabled status, keyed by scope set
     */
    private Map<String, Boolean> scopeSetsEnabledStatusMap = new HashMap<String, Boolean>();

    /**
     * Transient, so it is not written by write and is null after read.
     */
    private transient File file;
    private transient boolean dirty;

    /**
     * load from file, then deserialze the object
     * 
     * @param file
     * @return
     * @throws IOException
     */
    public static AccessEntryPasswordModel load(File file) throws IOException {
        // The finally block closes the file even when the ObjectInputStream header cannot be read,
        // a case in which read closes nothing.
        InputStream fis = null;
        try {
            fis = new FileInputStream(file);
            return read(fis);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public static AccessEntryPasswordModel read(InputStream is) throws IOException {
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(is);
            // Deserialization does not run field initializers, which is why the check below is
            // needed.
            AccessEntryPasswordModel model = (AccessEntryPasswordModel) ois.readObject();
            //convert map to new version, that is add scopeSetsEnabledStatusMap
            if (model.scopeSetsEnabledStatusMap == null) {
                model.scopeSetsEnabledStatusMap = new HashMap<String, Boolean>();
            }
            return model;
        } catch (ClassNotFoundException e) {
            // A stream naming an unknown class is reported as an IOException, so callers handle
            // one exception type.
            throw new IOException(e.getMessage(), e);
        } finally {
            if (ois != null) {
                try {
                    // Closing the ObjectInputStream also closes the caller's stream, unlike write,
                    // which leaves its stream open.
                    ois.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public void addPasswordChangedTime(String name, Long lastChangedTime) {
        markDirty();
        passwordChangedMap.put(name, lastChangedTime);
    }

    /**
     * Marks the model dirty even when the name already exists and nothing changes; a name mapped
     * to null counts as existing.
     */
    public void addPasswordChangedTimeIfNotExists(String name, Long lastChangedTime) {
        markDirty();
        if (!passwordChangedMap.containsKey(name)) {
            passwordChangedMap.put(name, lastChangedTime);
        }
    }
    
    public void addScopeSetEnabledStatus(String name, boolean status) {
        markDirty();
        scopeSetsEnabledStatusMap.put(name, status);
    }
    
    public void addScopeSetEnabledStatusIfNotExists(String name, boolean status) {
        markDirty();
        if(!scopeSetsEnabledStatusMap.containsKey(name)) {
            scopeSetsEnabledStatusMap.put(name, status);
        }
    }
    
    public void removePasswordChangedTime(String name) {
        markDirty();
        passwordChangedMap.remove(name);
    }
    
    public void removeScopeSetEnabledStatus(String name) {
        markDirty();
        scopeSetsEnabledStatusMap.remove(name);
    }
    

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void markDirty() {
        dirty = true;
    }

    /**
     * Returns -1 for a name with no recorded time.
     */
    public Long getPasswordLastChanged(String name) {
        Long lastChanged = passwordChangedMap.get(name);
        lastChanged = lastChanged == null ? -1L : lastChanged.longValue();
        return lastChanged;
    }

    /**
     * Returns the live map; changes made through it do not set the dirty flag.
     */
    public Map<String, Long> getAllCredentalsPasswordChangedTime() {
        return passwordChangedMap;
    }
    
    /**
     * A scope set with no recorded status counts as enabled.
     */
    public Boolean getScopeSetEnabledStatus(String name) {
        Boolean status = scopeSetsEnabledStatusMap.get(name);
        status = (status == null ? true : status.booleanValue());
        return status;
    }
    
    public Map<String, Boolean> getAllScopeSetsEnabledstatus(){
        return scopeSetsEnabledStatusMap;
    }


    /**
     * Any failure is logged rather than thrown. Because dirty is cleared only after write returns,
     * a failed save leaves isDirty true.
     */
    public void save() {
        OutputStream fos = null;
        try {
            // Creates missing parent directories so the first save to a new location succeeds.
            file.getParentFile().mkdirs();
            fos = new FileOutputStream(file);
            write(fos);
            dirty = false;
        } catch (Exception e) {
            logger.error("Error writing account model: " + file, e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public void write(OutputStream os) throws IOException {
        ObjectOutputStream oos = null;
        try {
            //wrap a none closing output stream, so it will not close the underline stream
            oos = new ObjectOutputStream(new NonClosingOutputStream(os));
            oos.writeObject(this);
        } finally {
            if (oos != null) {
                try {
                    oos.close();
                } catch (Exception e) {
                }
            }
        }
    }

}
