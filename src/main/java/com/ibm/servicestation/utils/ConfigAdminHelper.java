package com.ibm.servicestation.utils;

import com.ibm.esa.config.IConfigurationAdmin;
import com.ibm.servicestation.core.Activator;
import com.ibm.servicestation.core.Messages;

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
import org.osgi.util.tracker.ServiceTracker;

/**
 * This class tracks the config admin service and delegates the
 * configuration admin calls to it.
 *
 */
public class ConfigAdminHelper extends ServiceTracker<IConfigurationAdmin, IConfigurationAdmin>
  implements ConfigurationAdmin {

  static final String COPYRIGHT = "Northwind Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Northwind Ltd. 2011, 2022"; //$NON-NLS-1$
  /**
   * NLS.bind fills in {0}, so the PID "a.b" gives "(service.pid=a.b)". A PID that makes the filter
   * invalid is reported as not found.
   */
  private static final String PID_FILTER  = "(service.pid={0})";  //$NON-NLS-1$

  /**
   * Optional admin supplied by the caller. When it is null, every call goes to the tracked
   * service.
   */
  private ConfigurationAdmin configAdmin;

  /**
   * Fetches the details of the specified configuration. It's a convenience method
   * for quickly fetching raw information, otherwise various
   * management and helper classes are necessary.
   *
   * @param pid The Persistent ID of the config dictionary.
   * @return A map containing the configuration details or null if the
   *         configuration does not exist.
   * @throws IOException In case of I/O related errors.
   */
  @SuppressWarnings("unchecked")
  public static Map<String, Object> fetchConfiguration(String pid) throws IOException {
    Dictionary          d   = null;
    // With null, all calls use the tracked IConfigurationAdmin service. open must run first or
    // getService finds nothing.
    ConfigAdminHelper   cm  = new ConfigAdminHelper(null);
    Configuration config;

    cm.open();          // Open the config admin service

    try {
      config  = cm.findConfiguration(pid);
      // A missing configuration and one without properties both return null, so callers cannot
      // tell them apart.
      if (config == null)
        return null;

      d       = config.getProperties();
      if (d == null)
        return null;

      // A fresh map is returned, so changes to it do not touch the stored configuration until
      // updateConfiguration is called.
      Map<String, Object> map = new HashMap<String, Object>();
      Enumeration<String> e   = d.keys();

      while (e.hasMoreElements()) {
        String  key = e.nextElement();
        map.put(key, d.get(key));
      }

      return map;
    } finally {
      cm.close();
    }
  }

  /**
   * Updates the specified configuration details.
   *
   * @param pid   The Persistent ID of the config dictionary.
   * @param props A map containing the configuration details.
   * @return If the configuration was changed and updated
   * @throws IOException In case of I/O related errors.
   */
  public static boolean updateConfiguration(String pid, Map<String, Object> props) throws IOException {
    return updateConfiguration(pid, props, false);
  }

  /**
   * Updates the specified configuration details.
   *
   * @param pid   The Persistent ID of the config dictionary.
   * @param props A map containing the configuration details, A value of null would
   *              indicate deletion of the corresponding key.
   * @param force Currently unused.
   * @return If the configuration was changed and updated
   * @throws IOException In case of I/O related errors.
   */
  @SuppressWarnings("unchecked")
  public static boolean updateConfiguration(String pid, Map<String, Object> props, boolean force) throws IOException {
    boolean ret             = false;
    ConfigAdminHelper cm    = new ConfigAdminHelper(null);

    cm.open();     // Open the config admin service

    try {
      // getConfiguration creates the configuration when it does not exist, so updating a new PID
      // stores it.
      Configuration config  = cm.getConfiguration(pid);
      Dictionary d          = config.getProperties();

      if (d == null)
        d = new Hashtable();

      // Same merge rule as ConfigAdminDesignateBean.save: null removes a key, other values
      // overwrite, and update runs only if something changed.
      for (Map.Entry<String, Object> entry : props.entrySet()) {
        String  key   = entry.getKey();
        Object  value = entry.getValue();

        if (value == null) {
          if (d.remove(key) != null)
            ret = true;
        } else {
          Object old = d.put(key, value);
          if (!value.equals(old))
            ret = true;
        }
      }

      if (ret)
        config.update(d);
    } finally {
      cm.close();
    }

    return ret;
  }

  /***
   *
   * @param configAdmin   The optional configuration admin interface that might have been
   *                      traced by the config admin of the particular bundle context, if
   *                      accessing from a bundle plug-in.
   */
  public ConfigAdminHelper(ConfigurationAdmin configAdmin) {
    // Tracks IConfigurationAdmin in the bundle context held by Activator, with no extra filter or
    // customizer. That context must be available when a helper is built.
    super(Activator.context, IConfigurationAdmin.class.getName(), null);
    this.configAdmin  = configAdmin;
  }

  @Override
  public Configuration createFactoryConfiguration(String factoryPid) throws IOException {
    return getAdmin().createFactoryConfiguration(factoryPid);
  }

  @Override
  public Configuration createFactoryConfiguration(String factoryPid, String location) throws IOException {
    return getAdmin().createFactoryConfiguration(factoryPid, location);
  }

  /**
   * Retrieves the configuration information for the
   * specified Persistent ID (PID).
   *
   * @param pid The Persistent ID
   * @return The specified configuration or null if it does not exist.
   * @throws IOException In case of I/O related errors.
   */
  public Configuration findConfiguration(String pid) throws IOException {
    // Filter syntax errors are swallowed and reported as not found.
    try {
      Configuration[] configs = listConfigurations(NLS.bind(PID_FILTER, pid));

      // A null or empty result means not found, and only the first match is returned.
      if (configs != null && configs.length > 0)
        return configs[0];
    } catch (InvalidSyntaxException e) {
      // treated as not found
    }

    return null;
  }

  /**
   * The injected admin wins over the tracked one. With neither, calls fail with
   * IllegalStateException rather than returning null.
   */
  private ConfigurationAdmin getAdmin() {
    ConfigurationAdmin ca  = configAdmin;
    if (ca == null)
      ca  = getService();
    if (ca == null)
      throw new IllegalStateException(Messages.no_config_admin_found);
    return ca;
  }

  @Override
  public Configuration getConfiguration(String pid) throws IOException {
    return getAdmin().getConfiguration(pid);
  }

  @Override
  public Configuration getConfiguration(String pid, String location) throws IOException {
    return getAdmin().getConfiguration(pid, location);
  }

  @Override
  public Configuration[] listConfigurations(String filter) throws IOException, InvalidSyntaxException {
    return getAdmin().listConfigurations(filter);
  }
}
