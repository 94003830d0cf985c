/*
 * Stand-in for the service agent program's configuration admin interface (not available here):
 * the appliance's configuration admin service, as the core bundle calls it.
 */
package com.ibm.esa.config;

import org.osgi.service.cm.ConfigurationAdmin;

public interface IConfigurationAdmin extends ConfigurationAdmin {
}
