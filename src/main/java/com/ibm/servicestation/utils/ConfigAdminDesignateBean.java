package com.ibm.servicestation.utils;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.eclipse.osgi.util.NLS;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

/**
 * This class wraps the {@link ConfigurationAdmin} service for retrieving /
 * storing specified configuration information for a particular bundle.
 *
 */
public class ConfigAdminDesignateBean {
  static final String  COPYRIGHT = "Northwind Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Northwind Ltd. 2011, 2022"; //$NON-NLS-1$

  public static final String OBSCURED_PASSWORD = "********"; //$NON-NLS-1$

  private String                pid;
  /**
   * Local copy of the settings. load replaces it, and save merges it into the stored dictionary. A
   * null value marks a key for removal on the next save.
   */
  private Map<String, Object>   props               = new HashMap<String, Object>();
  private ConfigurationAdmin    configAdmin;

  private static final String   SERVICE_PID_FILTER  = "(service.pid={0})";                //$NON-NLS-1$

  /***
   * Creates the bean wrapper for the specified persistent ID.
   *
   * @param pid The bundle persistent ID.
   */
  public ConfigAdminDesignateBean(String pid) {
    this.pid = pid;
  }

  /***
   * Returns the specified property for this bean. If the property is not
   * found, null is returned.
   *
   * @param key The property key
   *
   * @return The retrieved property value, or null if not found.
   */
  public Object get(String key) {
    return props.get(key);
  }

  /***
   * Retrieves the specified integer / numeric setting value.
   *
   * @param key The property key
   * @param def The default property value if not found.
   *
   * @return The retrieved property value, or default if not found / not an Integer.
   */
  public Integer get(String key, Integer def) {
    Object v = props.get(key);
    // Only an Integer qualifies, so a stored Long or the String "5" returns def.
    if (v instanceof Integer) {
      return (Integer)v;
    } else {
      return def;
    }
  }

  /***
   * Retrieves the specified property as an object.
   *
   * @param key The property key
   * @param def The default property value if not found.
   *
   * @return The retrieved property value, or default if not found.
   */
  public Object get(String key, Object def) {
    Object v = props.get(key);
    if (v == null) {
      return def;
    } else {
      return v;
    }
  }

  /***
   * Retrieves the specified string setting value. Values that are not
   * strings or arrays are converted to strings.
   *
   * @param key The property key
   * @param def The default property value if not found.
   *
   * @return The retrieved property value, or default if not found / an array.
   */
  public String get(String key, String def) {
    // Arrays and missing keys both yield def. Other types come back through toString, so an
    // Integer 42 gives "42".
    Object v = props.get(key);
    if (v instanceof String) {
      return (String)v;
    } else if (v instanceof Object[] || v == null) {
      return def;
    } else {
      return v.toString();
    }
  }

  /***
   * Loads the initial settings for this bean. If the settings do not exist,
   * an empty result set is loaded.
   *
   * @throws IOException In case of I/O related errors.
   */
  public void load() throws IOException {
    load(false);
  }

  /***
   * Loads the initial settings for this bean.
   *
   * @param create Create the configuration if it does not exist.
   * @throws IOException In case of I/O related errors.
   */
  public void load(boolean create) throws IOException {
    // Cleared first so keys that are no longer stored do not survive from an earlier load.
    props.clear();
    // The helper uses the admin given through setConfigAdmin when there is one, otherwise the
    // tracked service. It throws IllegalStateException if neither is available.
    ConfigAdminHelper cm  = new ConfigAdminHelper(configAdmin);

    cm.open();     // Open the config admin service

    try {
      Configuration config  = null;

      // Only getConfiguration creates a missing configuration. The listing path below finds
      // existing ones only and leaves props empty otherwise.
      if (create) {
        config  = cm.getConfiguration(pid);
      } else {
        try {
          Configuration[] configs = cm.listConfigurations
                (NLS.bind(SERVICE_PID_FILTER, pid));

          // Only the first match is used.
          if (configs != null)
            config  = configs[0];
        } catch (InvalidSyntaxException ex) {
          // treated as not found
        }
      }

      if (config != null) {
        Dictionary d  = config.getProperties();
        if (d != null) {
          Enumeration<String> e = d.keys();
          while (e.hasMoreElements()) {
            String key  = e.nextElement();
            props.put(key, d.get(key));
          }
        }
      }
    } finally {
      cm.close();
    }
  }

  /***
   * Store the specified bean property.
   *
   * @param key The property key
   * @param value The property value. A value of null means that the property would be removed
   */
  public void put(String key, Object value) {
    props.put(key, value);
  }

  /***
   * Save the current settings for this bean.
   *
   * @return If any setting changed and the settings were saved.
   * @throws IOException In case of I/O related errors.
   */
  public boolean save() throws IOException {
    boolean dirty   = false;
    ConfigAdminHelper cm    = new ConfigAdminHelper(configAdmin);

    cm.open();          // Open the config admin service

    try {
      Configuration config  = cm.getConfiguration(pid);
      Dictionary d          = config.getProperties();

      if (d == null) {
        d = new Hashtable();
      }

      for (Map.Entry<String, Object> entry : props.entrySet()) {
        String  key   = entry.getKey();
        Object  value = entry.getValue();

        // A null value deletes the key, and it counts as a change only if the key was actually
        // stored.
        if (value == null) {
          if (d.remove(key) != null) {
            dirty = true;
          }
        } else {
          // put returns the previous value, so storing an equal value leaves dirty false. Arrays
          // compare by identity, so an array value always counts as changed.
          Object old = d.put(key, value);
          if (!value.equals(old)) {
            dirty = true;
          }
        }
      }

      // update is called only when something changed, so an unchanged save stores nothing and
      // returns false.
      if (dirty) {
        config.update(d);
      }
    } finally {
      cm.close();
    }

    return dirty;
  }

  /***
   * Stores the config admin instance.
   *
   * @param configAdmin The config admin instance for the specific bundle context.
   */
  public void setConfigAdmin(ConfigurationAdmin configAdmin) {
    this.configAdmin = configAdmin;
  }
}
