/*
 * Stand-in for the appliance's update service (updatebase.IUpdateAdmin), which knows the versions
 * of the appliance and of the programs installed with it: here they are the component properties
 * version.<name> of its descriptor (OSGI-INF/updateadmin.xml). It offers no updates; the members
 * the core never calls are not supported.
 */
package com.ibm.servicestation.stubs;

import java.util.Dictionary;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.osgi.service.component.ComponentContext;

import com.ibm.servicestation.updatebase.IUpdateAdmin;
import com.ibm.servicestation.updatebase.UpdateContent;
import com.ibm.servicestation.updatebase.UpdateInfo;

public class UpdateAdminStub implements IUpdateAdmin {

	private Dictionary<String, Object> props;

	protected void activate(ComponentContext ctx) {
		props = ctx.getProperties();
	}

	private String version(String name) {
		return (String) props.get("version." + name);
	}

	@Override
	public String getCurrentFullApplicationVersion() {
		return version("full");
	}

	@Override
	public String getCurrentSmcliVersion() {
		return version("smcli");
	}

	@Override
	public String getCurrentXcliVersion() {
		return version("xcli");
	}

	@Override
	public String getCurrentDscliVersion() {
		return version("dscli");
	}

	@Override
	public String getCurrentMcpUpdateVersion() {
		return version("mcpupdate");
	}

	@Override
	public String getCurrentDB2Version() {
		return version("db2");
	}

	@Override
	public String getCurrentDiscmgrVersion() {
		return version("discmgr");
	}

	@Override
	public String getCurrentSensorVersion() {
		return version("sensor");
	}

	@Override
	public String getCurrentWebsphereLibertyVersion() {
		return version("liberty");
	}

	@Override
	public String getCurrentPatchLevel() {
		return version("patchlevel");
	}

	@Override
	public String getCurrentEfixVersion() {
		return version("efix");
	}

	@Override
	public UpdateContent getUpdateContent(String updateId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<UpdateInfo> getUpdate(String productKey, boolean refresh) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isDevelopmentMode() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void performUpdate(String productKey, String updateId, int reflashSectionsAvailable) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getCurrentApplicationVersion() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getCurrentMdcVersion() {
		throw new UnsupportedOperationException();
	}

	@Override
	public IStatus getUpdateError(Throwable e) {
		throw new UnsupportedOperationException();
	}
}
