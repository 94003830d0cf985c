/*
 * Stand-in for the service agent program's configuration admin service: every call is handed on
 * to the framework's Config Admin. Configurations it creates are left unbound, so that they reach
 * the managed services of whichever bundle registers them, as the appliance's own admin does.
 */
package com.ibm.servicestation.stubs;

import java.io.IOException;

import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

import com.ibm.esa.config.IConfigurationAdmin;

public class ConfigurationAdminStub implements IConfigurationAdmin {

	private ConfigurationAdmin admin;

	protected void setConfigurationAdmin(ConfigurationAdmin admin) {
		this.admin = admin;
	}

	protected void unsetConfigurationAdmin(ConfigurationAdmin admin) {
		this.admin = null;
	}

	@Override
	public Configuration createFactoryConfiguration(String factoryPid) throws IOException {
		return admin.createFactoryConfiguration(factoryPid, null);
	}

	@Override
	public Configuration createFactoryConfiguration(String factoryPid, String location) throws IOException {
		return admin.createFactoryConfiguration(factoryPid, location);
	}

	@Override
	public Configuration getConfiguration(String pid, String location) throws IOException {
		return admin.getConfiguration(pid, location);
	}

	@Override
	public Configuration getConfiguration(String pid) throws IOException {
		return admin.getConfiguration(pid, null);
	}

	@Override
	public Configuration[] listConfigurations(String filter) throws IOException, InvalidSyntaxException {
		return admin.listConfigurations(filter);
	}
}
