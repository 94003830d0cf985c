/*
 * Holds a single IP address as a scope element. Its external form is the address string itself, so
 * fromExternalForm and toExternalForm pass it through unchanged. It writes its common fields plus
 * the address to JSON and reports the address scope type.
 */
package com.ibm.servicestation.model;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.utils.StringHelper;

import java.lang.invoke.MethodHandles;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class IpAddressScope extends ScopeElement
{
	static final String COPYRIGHT = "Example Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

	private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	private String ipAddress_;

	/**
	 * Accepts any string, including null, without checking that it is an address.
	 */
	public static IpAddressScope fromExternalForm(final String externalForm) {
		final IpAddressScope bean = new IpAddressScope();
		bean.setIpAddress(externalForm);
		return bean;
	}

	public String getIpAddress() {
		return ipAddress_;
	}

	@Override
	public int getType() {
		return IModelApiConstants.ADDRESS_SCOPE;
	}

	@Override
	public String toExternalForm() {
		return ipAddress_;
	}

	public void setIpAddress(final String ipAddress) {
		ipAddress_ = ipAddress;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append(this.getClass().getSimpleName());
		builder.append(" [");
		builder.append("displayName=");
		builder.append(displayName);
		builder.append(", guid=");
		builder.append(pid);
		builder.append(", name=");
		builder.append(name);
		builder.append(",ipAddress=");
		builder.append(ipAddress_);
		builder.append(", getType()=");
		builder.append(getType());
		builder.append(", toExternalForm()=");
		builder.append(toExternalForm());
		builder.append("]");
		return builder.toString();
	}

	@Override
	public String toJson() {
		final JSONObject obj = new JSONObject();
		try {
			obj.put("displayName", displayName);
			obj.put("pid", pid);
			obj.put("name", name);
			// Exclusions inherited from the base element are not written to this JSON.
			obj.put("ipAddress", ipAddress_);
			obj.put("type", getType());
		} catch (final JSONException e) {
			// A failed put is only logged; the object built so far is still returned.
			logger.error("JSON Put failed.", e);
		}
		return obj.toString();
	}

	@Override
	public boolean isValid() {
		// Invalid only when pid and address are both blank; either one alone makes the element
		// valid.
		if (!StringHelper.isNotBlank(getPid()) && !StringHelper.isNotBlank(getIpAddress())) {
			return false;
		}
		return true;
	}
}
