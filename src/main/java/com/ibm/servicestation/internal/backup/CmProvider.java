package com.ibm.servicestation.internal.backup;

import com.ibm.esa.config.IConfigurationAdmin;
import com.ibm.servicestation.core.Activator;
import com.ibm.servicestation.utils.Memento;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Base64;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import org.eclipse.osgi.util.NLS;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.cm.Configuration;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Backup/restore Configuration Admin properties.
 */
public class CmProvider extends BackupProvider {
static final String COPYRIGHT =
	"Acme Confidential"+
	"\nTechnical Support Appliance Version 2 Release 11 Modification 0"+
	"\n(C) Copyright Acme Corp. 2011, 2022";

private static final String SERVICE_PID_FILTER = "(service.pid={0})";
private static final String UTF8 = "UTF8";

	/** Property names that should be encoded for safe transport. */
private Set<String> encode;

	/** Property names that should not be recorded. */
private Set<String> excludes;

	/** Ready configurations; map of String PID to Dictionary of properties. */
private Map<String,Dictionary<String,Object>> ready = new HashMap<String,Dictionary<String,Object>>();

/** {@inheritDoc} */
@Override
public void commit() throws Exception {
	// With nothing staged, no tracker is opened and no configuration is touched.
	if (ready.isEmpty())
		return;
	ServiceTracker<IConfigurationAdmin, IConfigurationAdmin> st = new ServiceTracker<IConfigurationAdmin, IConfigurationAdmin>(
		Activator.context, IConfigurationAdmin.class.getName(), null);
	st.open();
	try {
		IConfigurationAdmin cm = st.getService();
		if (cm == null)
			throw new IllegalArgumentException("Configuration admin not available");
		for (Map.Entry<String,Dictionary<String,Object>> entry : ready.entrySet()) {
			// A null location leaves the configuration to be bound by the first bundle that uses
			// it.
			Configuration c = cm.getConfiguration(entry.getKey(), null);
			c.update(entry.getValue());
		}
	} finally {
		st.close();
	}
}

	/**
	 * Is this property a candidate for encoding?
	 * @param name property name to check
	 * @return true if the property is to be encoded
	 */
private boolean encode(String name) {
	return (encode != null) && encode.contains(name);
}

	/**
	 * Get the configurations matching the given filter using Configuration Admin.
	 * @param filter filter string
	 * @return list of matching configurations or null
	 */
private Configuration[] getConfigurations(String filter) throws IOException, InvalidSyntaxException {
	ServiceTracker<IConfigurationAdmin, IConfigurationAdmin> st = new ServiceTracker<IConfigurationAdmin, IConfigurationAdmin>(
		Activator.context, IConfigurationAdmin.class.getName(), null);
	st.open();
	try {
		IConfigurationAdmin cm = st.getService();
		if (cm == null)
			throw new IllegalArgumentException("Configuration admin not available");
		return cm.listConfigurations(filter);
	} finally {
		st.close();
	}
}

	/**
	 * Should the property name be excluded from being recorded?
	 * @param name property name to check
	 * @return true if the property is to be excluded
	 */
private boolean exclude(String name) {
	// The PID is already kept as the child's "pid" attribute, so it is never recorded as a
	// property.
	if ("service.pid".equals(name))
		return true;
	if ((excludes != null) && excludes.contains(name))
		return true;
	return false;
}

/** {@inheritDoc} */
@Override
public void prepare(Memento memento) throws Exception {
		// Load memento into ready configurations
	ready.clear();
	// Only PIDs this provider names are restored; other children in the memento are ignored.
	for (String pid : getPids()) {
		Memento m = findMemento(
			memento.getChildren(getElementName()),
			"pid",
			pid);
		if (m != null) {	// Does this PID exist in the memento?
			Dictionary<String,Object> d = recoverProperties(m);
			if (d != null)
				ready.put(pid, d);
		}
	}
}

/** {@inheritDoc} */
@Override
public void record(Memento memento) throws Exception {
	for (String pid : getPids())
		recordChild(memento, pid);
}

	/**
	 * Use Configuration Admin to get the properties of the PID.
	 * @param memento memento to store the properties in
	 * @param pid PID to query
	 * @return the newly created memento child
	 */
protected Memento recordChild(Memento memento, String pid) throws Exception {
	// The child is created even when no configuration exists, so prepare later finds it and stages
	// an empty property table for that PID.
	Memento m = memento.createChild(getElementName());
	m.setString("pid", pid);
	Configuration[] configs = getConfigurations(NLS.bind(SERVICE_PID_FILTER, pid));
	if (configs != null)
		recordProperties(m, configs[0]);
	return m;
}

	/**
	 * Check if this string is encoded as Base64.
	 * @param iData string to check
	 * @return true if the string is Base64 encoded
	 */
private static boolean isBase64(String iData) {
	int col = 0;
	int len = iData.length();
	for (int i = 0; i < len; i++) {
		char c = iData.charAt(i);
		if ((c == '=') || (getValue(c) != -1)) {
			// Base64 text may be wrapped only into lines of exactly 76 characters, so a line break
			// is accepted only once 76 symbols have been counted or at the very start.
			if (++col >= 76)
				col = 0;
		} else if (Character.isWhitespace(c) && (col == 0))
			; // whitespace is allowed at the start of a line
		else
			return false;
	}
	return true;
}

	/**
	 * Figure out the Base64 index of a character.
	 * @param c character to examine
	 * @return Base64 index or -1
	 */
private static int getValue(char c) {
	if ((c >= 'A') && (c <= 'Z'))
		return c - 'A';
	if ((c >= 'a') && (c <= 'z'))
		return 26 + (c - 'a');
	if ((c >= '0') && (c <= '9'))
		return 52 + (c - '0');
	if (c == '+')
		return 62;
	if (c == '/')
		return 63;
	// Padding counts as a valid symbol, so isBase64 accepts '=' anywhere.
	if (c == '=')
		return 0;
	return -1;
}

	/**
	 * Recreate the hashtable of properties from the memento.
	 * @param memento memento to process
	 * @return the hashtable
	 */
private Hashtable<String,Object> recoverProperties(Memento memento) {
	Hashtable<String,Object> d = new Hashtable<String,Object>();
	Memento[] props = memento.getChildren("property");
	if (props != null) {
		for (Memento p : props) {
			String name = p.getString("name");
			// One missing or bad name aborts the whole restore instead of skipping the property.
			if (!isValidName(name))
				throw new IllegalArgumentException("Missing or bad name.");
			Object obj = p.getObject();
			if (obj != null) {
				if (encode(name)) {
					String s = obj.toString();
					if (isBase64(s)) {
						try {
							// Values that fail the Base64 check are restored exactly as stored,
							// without decoding.
							obj = new String(Base64.getDecoder().decode(s), UTF8);
						} catch (UnsupportedEncodingException e) {
							/* Shouldn't occur... */
						}
					}
				}
				d.put(name, obj);
			}
		}
	}
	return d;
}

/** {@inheritDoc} */
@Override
public void rollback() {
}

	/**
	 * Record the properties from the Configuration object.
	 * @param memento memento to store the properties in
	 * @param config configuration to scan
	 */
private void recordProperties(Memento memento, Configuration config) {
	Dictionary<String,Object> d = config.getProperties();
	Enumeration<String> e = d.keys();
	while (e.hasMoreElements()) {
		String name = e.nextElement();
		if (exclude(name))
			continue;
		Object value = d.get(name);
		if (encode(name)) {
			String s = value.toString();
			try {
				// Non-string values are encoded through toString(), so they come back as strings;
				// for example "a,b" is recorded as "YSxi".
				value = Base64.getEncoder().encodeToString(s.getBytes(UTF8));
			} catch (UnsupportedEncodingException e1) {
				/* Shouldn't occur... */
			}
		}
		memento.createChild("property", value).setString("name", name);
	}
}

	/**
	 * @param props the properties that should be encoded for safe transport
	 */
public void setEncode(String props) {
	// Repeated calls add to the set rather than replace it; each comma-separated name is trimmed.
	if (encode == null)
		encode = new HashSet<String>();
	String[] ar = props.split(",");
	for (String p : ar)
		encode.add(p.trim());
}

	/**
	 * @param props the properties that should not be recorded
	 */
public void setExclude(String props) {
	// Repeated calls add to the set rather than replace it; each comma-separated name is trimmed.
	if (excludes == null)
		excludes = new HashSet<String>();
	String[] ar = props.split(",");
	for (String p : ar)
		excludes.add(p.trim());
}

}
