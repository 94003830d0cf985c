/*
 * Base for providers that store a default configuration for one PID, but only when the
 * configuration admin has none stored for it. configure looks for existing configurations with a
 * service.pid filter. When it finds none, it lets the subclass fill a fresh dictionary through
 * defaultConfiguration and stores it with update. For the DiscoverySchedule PID, it first copies
 * the schedule from an existing FullDiscoveryJob configuration, then deletes that old
 * configuration. Errors are logged, never thrown to the caller.
 */
package com.ibm.servicestation.internal.config;

import com.ibm.esa.config.IConfigurationAdmin;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.utils.ConfigAdminHelper;

import java.lang.invoke.MethodHandles;
import java.util.Dictionary;
import java.util.Hashtable;

import org.eclipse.osgi.util.NLS;
import org.osgi.service.cm.Configuration;

public abstract class ConfigProvider {

    final static String COPYRIGHT = "Vendor Confidential\n"
            + "Example Product Version 2 Release 11 Modification 0\n" + "(C) Copyright Example Corp. 2011, 2022";

    private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

    private String pid;

    public ConfigProvider(String pid) {
        this.pid = pid;
    }

    public final void configure(IConfigurationAdmin admin) {
        try {
            // A null or empty result means nothing is stored for this PID. Any existing
            // configuration, even one a user edited, is left unchanged.
            Configuration[] configs = admin.listConfigurations(NLS.bind("(service.pid={0})", pid)); //$NON-NLS-1$
            if (configs == null || configs.length == 0) {
                Configuration c = admin.getConfiguration(pid, null);

                Dictionary<String, Object> props = new Hashtable<>();

                // The subclass result decides whether anything is written; with the base
                // implementation, nothing is stored.
                if (defaultConfiguration(pid, props)) {
                    // Migrate discovery schedule information from the Full
                    // Discovery Job configuration to the Discovery Schedule
                    if ("com.ibm.servicestation.DiscoverySchedule".equals(pid)) {
                        ConfigAdminHelper configHelper = new ConfigAdminHelper(admin);
                        Configuration config = configHelper.findConfiguration("com.ibm.servicestation.FullDiscoveryJob");
                        if (config != null) {
                            Dictionary<String, Object> d = config.getProperties();
                            // For example, if the old configuration holds job.schedule = S, S
                            // replaces the default fulldiscovery.schedule. If it has properties
                            // but no job.schedule, full discovery is disabled instead. If
                            // getProperties returns null, the defaults stay as they are.
                            if (d != null && d.get("job.schedule") != null) { //$NON-NLS-1$
                                props.put("fulldiscovery.schedule", d.get("job.schedule")); //$NON-NLS-1$ //$NON-NLS-2$
                            } else if (d != null && d.get("job.schedule") == null) { //$NON-NLS-1$ //$NON-NLS-2$
                                props.put("fulldiscovery.enabled", false); //$NON-NLS-1$
                            }
                        }
                        try {
                            config.delete();
                        } catch (Exception e) {
                            // ignore failed delete as we are removing the possible existence of the config
                        }
                    }
                    if (logger.isDebugEnabled())
                        logger.debug("Auto configuring: " + pid + " with: " + props); //$NON-NLS-1$ //$NON-NLS-2$
                    // The update happens after migration, so the stored dictionary already
                    // includes any carried-over schedule.
                    c.update(props);
                }
            }
        } catch (Exception e) {
            logger.error(NLS.bind("Unexpected error setting default configuration: {0}", e.getMessage()), e); //$NON-NLS-1$
        }
    }

    /**
     * Subclasses put their defaults into props and return true to have them stored; returning
     * false leaves the PID unconfigured.
     */
    protected boolean defaultConfiguration(String pid, Dictionary<String, Object> props) {
        // By default, no configuration has been performed.
        return false;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // For the anonymous subclasses created in AutoConfig, getSimpleName is empty, so the
        // output begins with " [pid=".
        builder.append(getClass().getSimpleName());
        builder.append(" [pid=");
        builder.append(pid);
        builder.append("]");
        return builder.toString();
    }
}
