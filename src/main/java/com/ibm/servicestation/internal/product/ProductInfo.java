/*
 * Exposes product version strings, system identity and the entity id, with getters that throw
 * IllegalStateException unless the component is active. Values are pushed in through the set
 * methods and cleared by their unset counterparts. Each getter returns a cached field, except
 * getEntityId, which asks the entity id provider again on every call. setPrimarySystem takes
 * serial and manufacturer from that provider, so they are filled only if the provider was set
 * before it. The system name comes from the static hostname reported by a native command and falls
 * back to the reference's "system.name" property.
 */
package com.ibm.servicestation.internal.product;

import com.ibm.servicestation.connectivity.IEntityIdProvider;
import com.ibm.servicestation.core.Messages;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.product.IProductInfo;
import com.ibm.servicestation.updatebase.IUpdateAdmin;
import com.ibm.servicestation.utils.NativeCommand;

import java.lang.invoke.MethodHandles;
import java.util.Dictionary;

import org.eclipse.osgi.util.NLS;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;

/**
 * Provide information about the current product.
 */
public class ProductInfo implements IProductInfo {
	static final String COPYRIGHT = "Example Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

	// Logging
	private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	/**
	 * Run by setPrimarySystem; its trimmed output becomes the system name only when the exit
	 * status is 0.
	 */
	public final String HOSTNAMECTL_STATUS_STATIC_COMMAND = "hostnamectl status --static";
	private boolean alive;

	private String systemName;
	private String systemSerial;
	private String systemManufacturer;
	private String version;
	private String sensor_version;
	private String smcli_version;
	private String dscli_version;
	private String xcli_version;
	private String mcp_update_version;
	private String db2_version;
	private String websphere_version;
	private String discmgr_version;
	private String efix_version;
	private String patch_level;
	private String entityId;

	/**
	 * Assigned by setEntityId and cleared by unsetEntityId; getEntityId and setPrimarySystem both
	 * read it.
	 */
	IEntityIdProvider eiProvider = null;

	/**
	 * Activate the service.
	 *
	 * @param ctx
	 *            Component context.
	 */
	protected void activate(ComponentContext ctx) {
		// alive is set before the debug log because binding the message formats this through
		// toString, whose getters call checkAlive and would throw otherwise.
		alive = true;
		@SuppressWarnings("unchecked")
		Dictionary<?, ?> props = ctx.getProperties();

		if (logger.isDebugEnabled()) {
			logger.debug(NLS.bind(Messages.service_activate, this, props));
		}
	}

	/**
	 * Check if the service is alive (as in active)
	 *
	 * @throws IllegalStateException
	 */
	private void checkAlive() {
		if (!alive)
			throw new IllegalStateException();
	}

	/**
	 * Deactivate the service.
	 *
	 * @param ctx
	 *            Component context.
	 */
	protected void deactivate(ComponentContext ctx) {
		// Logging happens while alive is still true, for the same toString reason as in activate.
		if (logger.isDebugEnabled()) {
			logger.debug(NLS.bind(Messages.service_deactivate, this));
		}
		alive = false;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.ibm.servicestation.product.IProductInfo#getEntityId()
	 */
	@Override
	public String getEntityId() {
		checkAlive();
		// Refreshes the cached id from the provider; if the provider throws, the error is logged
		// and the previous id is returned.
		if (eiProvider != null) {
			setEntityId(eiProvider);
		}
		return entityId;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.ibm.servicestation.product.IProductInfo#getProductVersion()
	 */
	@Override
	public String getProductVersion() {
		checkAlive();
		return version;
	}

	@Override
	public String getSensorVersion() {
		checkAlive();
		return sensor_version;
	}

	@Override
	public String getSmcliVersion() {
		checkAlive();
		return smcli_version;
	}

	@Override
	public String getDscliVersion() {
		checkAlive();
		return dscli_version;
	}

	@Override
	public String getXcliVersion() {
		checkAlive();
		return xcli_version;
	}

	@Override
	public String getMcpUpdateVersion() {
		checkAlive();
		return mcp_update_version;
	}

	@Override
	public String getDB2Version() {
		checkAlive();
		return db2_version;
	}

	@Override
	public String getWebsphereLibertyVersion() {
		checkAlive();
		return websphere_version;
	}

	@Override
	public String getDiscmgrVersion() {
		checkAlive();
		return discmgr_version;
	}

	@Override
	public String getEfixVersion() {
		checkAlive();
		return efix_version;
	}

	@Override
	public String getPatchLevel() {
		checkAlive();
		return patch_level;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.ibm.servicestation.product.IProductInfo#getSystemName()
	 */
	@Override
	public String getSystemName() {
		checkAlive();
		return systemName;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.ibm.servicestation.product.IProductInfo#getSystemSerial()
	 */
	@Override
	public String getSystemSerial() {
		checkAlive();
		return systemSerial;
	}

	/**
	 * Set the primary system data.
	 *
	 * @param ref
	 *            Service reference.
	 */
	protected void setPrimarySystem(ServiceReference<?> ref) {
		if (eiProvider != null) {
			final String[]machinfo = eiProvider.getMachineInfo();
			// The array must hold exactly two entries, serial then manufacturer; a null result or
			// any other length sets both to "UNKNOWN". With no provider, the previous values stay
			// (null after unsetPrimarySystem).
			if (machinfo != null && machinfo.length == 2) {
				systemSerial = machinfo[0];
				systemManufacturer = machinfo[1];
			} else {
				systemSerial = "UNKNOWN";
				systemManufacturer = "UNKNOWN";
			}
		}

		logger.debug("Serial Number: " + systemSerial
				+ " Manufacturer: " + systemManufacturer);
		String hostname = "";

		try {
			NativeCommand nativeCommand = new NativeCommand();
			// A non-zero exit status or any exception leaves hostname empty, which selects the
			// property fallback below.
			if (nativeCommand.execWait(HOSTNAMECTL_STATUS_STATIC_COMMAND) == 0) {
				hostname = nativeCommand.getCommandOutput().trim();
			}

		} catch (Exception e) {
			hostname = "";
		}

		// For example, output "  host1\n" trims to "host1" and is used; empty output uses the
		// reference property, which is null if that property is absent.
		if (hostname != null && !hostname.isEmpty()) {
			systemName = hostname;
		} else {
			systemName = (String) ref.getProperty("system.name");
		}
	}

	/**
	 * Set the update administrator in order to retrieve the current application
	 * version.
	 *
	 * @param ua
	 *            Update administrator.
	 */
	protected void setUpdateAdmin(IUpdateAdmin ua) {
		// Fields are assigned in sequence, so if one call throws, the earlier fields keep their
		// new values and the later ones keep their old ones; the error is logged and not rethrown.
		try {
			this.version = ua.getCurrentFullApplicationVersion();
			this.sensor_version = ua.getCurrentSensorVersion();
			this.smcli_version = ua.getCurrentSmcliVersion();
			this.dscli_version = ua.getCurrentDscliVersion();
			this.xcli_version = ua.getCurrentXcliVersion();
			this.mcp_update_version = ua.getCurrentMcpUpdateVersion();
			this.db2_version = ua.getCurrentDB2Version();
			this.websphere_version = ua.getCurrentWebsphereLibertyVersion();
			this.discmgr_version = ua.getCurrentDiscmgrVersion();
			this.efix_version = ua.getCurrentEfixVersion();
			this.patch_level = ua.getCurrentPatchLevel();
		} catch (Throwable e) {
			logger.error("Error retrieving product version information", e);
		}

	}

	/**
	 * Set the entity id
	 *
	 * @param ei
	 *            ID provider object.
	 */
	protected void setEntityId(IEntityIdProvider ei) {
		this.eiProvider = ei;

		try {
			// The provider is already replaced at this point, so if this call fails, entityId
			// keeps its prior value while later refreshes use the new provider.
			this.entityId = ei.getEntityId();
		} catch (Throwable e) {
			logger.error("Error retrieving current application version", e);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Every getter here calls checkAlive, so this throws IllegalStateException while inactive,
		// and getEntityId also queries the provider.
		StringBuilder builder = new StringBuilder();
		builder.append("ProductInfo [");
		builder.append("getEntityId()=");
		builder.append(getEntityId());
		builder.append(", getProductVersion()=");
		builder.append(getProductVersion());
		builder.append(", getSystemName()=");
		builder.append(getSystemName());
		builder.append(", getSystemSerial()=");
		builder.append(getSystemSerial());
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Unset the primary system data.
	 *
	 * @param ref
	 *            Service reference.
	 */
	protected void unsetPrimarySystem(ServiceReference<?> ref) {
		// setPrimarySystem fills these three fields again on the next bind.
		systemName = null;
		systemSerial = null;
		systemManufacturer = null;
	}

	/**
	 * Unset the update administrator.
	 *
	 * @param ua
	 *            Update administrator.
	 */
	protected void unsetUpdateAdmin(IUpdateAdmin ua) {
		this.version = null;
	}

	/**
	 * Unset the entity id
	 *
	 * @param ei
	 *            ID provider object.
	 */
	protected void unsetEntityId(IEntityIdProvider ei) {
		// With the provider cleared, getEntityId returns null without any query until setEntityId
		// is called again.
		this.eiProvider = null;
		this.entityId = null;
	}

	@Override
	public String getSystemManufacturer() {
		checkAlive();
		return systemManufacturer;
	}
}
