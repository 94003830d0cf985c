/*
 * Holds a network scope as an address and a subnet mask, converting between those two fields and
 * an address/mask string. fromExternalForm splits that string and toExternalForm joins it again.
 * toJson also nests the JSON of any exclusions held by the base scope element. Validity accepts an
 * element that has a pid even when it has no address or mask.
 */
package com.ibm.servicestation.model;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.utils.StringHelper;

import java.lang.invoke.MethodHandles;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class IpNetworkScope extends ScopeElement
{
	static final String COPYRIGHT = "Example Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

	private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	private String ipAddress_;
	private String subnetMask_;

	public static IpNetworkScope fromExternalForm(final String externalForm) {
		final int slashIndex = externalForm.indexOf('/');
		if (slashIndex != -1) {
			try {
				final IpNetworkScope bean = new IpNetworkScope();
				bean.setIpAddress(externalForm.substring(0, slashIndex));
				bean.setSubnetMask(externalForm.substring(slashIndex+1));
				return bean;
			} catch (final Exception e) {
				logger.debug("Improper form: " + externalForm, e);
			}
		}
		return null;
	}

	public String getIpAddress() {
		return ipAddress_;
	}

	public String getSubnetMask() {
		return subnetMask_;
	}

	@Override
	public int getType() {
		return IModelApiConstants.NETWORK_SCOPE;
	}

	public void setIpAddress(final String ipAddress) {
		ipAddress_ = ipAddress;
	}

	public void setSubnetMask(final String subnetMask) {
		subnetMask_ = subnetMask;
	}

	@Override
	public String toExternalForm() {
		final StringBuffer s = new StringBuffer();

		s.append(ipAddress_);
		// A null mask yields just the address, with no trailing slash.
		if (subnetMask_ != null) {
			s.append('/');
			s.append(subnetMask_);
		}

		return s.toString();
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
		builder.append(", subnetMask=");
		builder.append(subnetMask_);
		builder.append(", getType()=");
		builder.append(getType());
		builder.append(", getValue()=");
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
			obj.put("ipAddress", ipAddress_);
			obj.put("subnetMask", subnetMask_);
			obj.put("type", getType());
			// Each exclusion's JSON string is parsed back into an object so that it nests as a
			// structure rather than as a quoted string; the key is left out when there are no
			// exclusions.
			if (getExclusions() != null && getExclusions().size() > 0) {
				final JSONArray elements = new JSONArray();
				for (final ScopeElement scope : getExclusions()) {
					elements.add(new JSONObject(scope.toJson()));
				}
				obj.put("exclusions", elements);
			}
		} catch (final JSONException e) {
			// Any put or parse failure is logged, and the partial object is still returned.
			logger.error("JSON Put failed.", e);
		}
		return obj.toString();
	}

	@Override
	public boolean isValid() {
		// A non-blank pid is enough on its own; without one, both the address and the mask must be
		// non-blank.
		if (!StringHelper.isNotBlank(getPid())) {
		if (!StringHelper.isNotBlank(getIpAddress()) ||
						!StringHelper.isNotBlank(getSubnetMask())) {
			return false;
		}}
		return true;
	}
}
