/*
 * Holds an address range as a scope element with a start and an end text. fromExternalForm parses
 * the "start-end" form and toExternalForm rebuilds it. toJson writes the inherited names, both
 * ends, the type and any exclusions as nested objects. isValid accepts the range when it has a
 * non-blank pid, or else when both ends are non-blank.
 */
package com.ibm.servicestation.model;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.utils.StringHelper;

import java.lang.invoke.MethodHandles;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * A range of addresses from start to end, both included; its external form is "start-end".
 */
public class IpRangeScope extends ScopeElement
{
	static final String COPYRIGHT = "Example Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

	private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	private String start_;
	private String end_;

	/**
	 * Splits at the first '-'; a form without one gives null.
	 */
	public static IpRangeScope fromExternalForm(final String externalForm) {
		final int dashIndex = externalForm.indexOf('-');
		if (dashIndex == -1) {
			logger.debug("Improper form: " + externalForm);
			return null;
		}
		final IpRangeScope bean = new IpRangeScope();
		bean.setStart(externalForm.substring(0, dashIndex));
		bean.setEnd(externalForm.substring(dashIndex + 1));
		return bean;
	}

	public String getStart() {
		return start_;
	}

	public String getEnd() {
		return end_;
	}

	@Override
	public int getType() {
		return IModelApiConstants.RANGE_SCOPE;
	}

	public void setStart(final String start) {
		start_ = start;
	}

	public void setEnd(final String end) {
		end_ = end;
	}

	@Override
	public String toExternalForm() {
		// The ends are appended as they stand, so an unset end appears as "null", and a range with
		// no ends gives "null-null".
		final StringBuffer s = new StringBuffer();
		s.append(start_);
		s.append('-');
		s.append(end_);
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
		builder.append(",start=");
		builder.append(start_);
		builder.append(", end=");
		builder.append(end_);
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
			obj.put("start", start_);
			obj.put("end", end_);
			obj.put("type", getType());
			// The exclusions key is left out when the list is null or empty. Each exclusion's own
			// JSON text is parsed back into an object, so it nests as an object rather than a
			// string.
			if (getExclusions() != null && getExclusions().size() > 0) {
				final JSONArray elements = new JSONArray();
				for (final ScopeElement scope : getExclusions()) {
					elements.add(new JSONObject(scope.toJson()));
				}
				obj.put("exclusions", elements);
			}
		} catch (final JSONException e) {
			// A failed put is only logged, and whatever fields were added before it are still
			// returned.
			logger.error("JSON Put failed.", e);
		}
		return obj.toString();
	}

	@Override
	public boolean isValid() {
		// A non-blank pid is enough. Without one, both ends must be non-blank.
		if (!StringHelper.isNotBlank(getPid())) {
			if (!StringHelper.isNotBlank(getStart()) || !StringHelper.isNotBlank(getEnd())) {
				return false;
			}
		}
		return true;
	}
}
