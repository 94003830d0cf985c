/*
 * Turns configuration admin properties into management attributes. getItems picks the factory pid
 * over the pid and asks IConfigurationAdmin for configurations matching an LDAP filter built from
 * it. Each property that passes the include and exclude sets becomes a MgmtAttribute, whose path
 * comes from createPath and whose metadata locator is the factory pid or else the pid. Filtering
 * by the requested path is left to MgmtModel, which checks every returned item.
 */
package com.ibm.servicestation.internal.mgmt;

import com.ibm.esa.config.IConfigurationAdmin;
import com.ibm.servicestation.core.Activator;
import com.ibm.servicestation.mgmt.IMgmtAttribute;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.osgi.util.NLS;
import org.osgi.framework.Constants;
import org.osgi.service.cm.Configuration;
import org.osgi.util.tracker.ServiceTracker;

public class CmProvider extends MgmtProvider {

	final static String COPYRIGHT = "Example Corp. Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

	
	
	/**
	 * NLS.bind replaces {0} with the pid, so a pid of "a.b" gives "(service.pid=a.b)".
	 */
	private static final String SERVICE_PID_FILTER = "(service.pid={0})";
	private static final String SERVICE_FACTORYPID_FILTER = "(service.factoryPid={0})";
	
	private Set<String> includes;
	private String pid;
	private String factoryPid;
	private Set<String> excludes;	
	
	
	
	/**
	 * A tracker is opened and closed on every call, so the service is looked up each time. Any
	 * exception while listing is printed and turned into null, which getItems treats as no
	 * configurations.
	 */
	private Configuration[] getConfigurations(String filter) {
		final ServiceTracker<IConfigurationAdmin,IConfigurationAdmin> st = 
				new ServiceTracker<>(Activator.context,IConfigurationAdmin.class.getName(),null);
		st.open();
		try {
			final IConfigurationAdmin cm = st.getService();
			return cm.listConfigurations(filter);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			st.close();
		}		
	}
	

	
	
	/**
	 * @return the factoryPid
	 */
	public String getFactoryPid() {
		return this.factoryPid;
	}
	
	
	@Override
	public List<IMgmtAttribute> getItems(String path) {
		
		final List<IMgmtAttribute> items = new ArrayList<>();
		
		// When a factory pid is set, every matching configuration contributes items and the pid is
		// not consulted.
		if (this.factoryPid != null) {
			final Configuration[] cfgs = getConfigurations(NLS.bind(SERVICE_FACTORYPID_FILTER,this.factoryPid));
			if (cfgs != null) {
				for (Configuration cfg : cfgs) {
					addItems(items,cfg);
				}
			}
		} else if (this.pid != null) {
			final Configuration[] cfgs = getConfigurations(NLS.bind(SERVICE_PID_FILTER,this.pid));
			if (cfgs != null) {
				// Only the first matching configuration is read.
				addItems(items,cfgs[0]);
			}
		}
		
		return items;
	}
		
	
	/**
	 * @return the pid
	 */
	public String getPid() {
		return this.pid;
	}
	
	
	
	/**
	 * @param factoryPid the factoryPid to set
	 */
	public void setFactoryPid(String factoryPid) {
		this.factoryPid = factoryPid;
	}
	

	/**
	 * @param pid the pid to set
	 */
	public void setPid(String pid) {
		this.pid = pid;
	}
	
	
	
	/**
	 * @param property the include property to set
	 */
	public void setIncludeProperty(String property) {
		// The value is split on commas without trimming, so "a, b" yields "a" and " b". An empty
		// string leaves includes null, which means every property is included.
		String[] array = property.split(",");
		if (array.length > 0 && !property.isEmpty()) {
			this.includes = new HashSet<String>(Arrays.asList(array));
		} else {
			this.includes = null;
		}
	}
	

	
	
	

	/**
	 * @param property the exclude property to set
	 */
	public void setExcludeProperty(String property) {
		// The value is split on commas without trimming, as for includes.
		String[] array = property.split(",");
		if (array.length > 0) {
			this.excludes = new HashSet<String>(Arrays.asList(array));
		} else {
			this.excludes = null;
		}
	}
	

	
	

	@SuppressWarnings("unchecked")
	private void addItems(List<IMgmtAttribute> items, Configuration cfg) {
		
		final String fpid = cfg.getFactoryPid();
		final String pid = cfg.getPid();
		final Dictionary<String,Object> props = cfg.getProperties();
		
		String name;
		MgmtAttribute item;
		
		// A property is reported only when it is included and not excluded, so exclusion wins: a
		// name listed in both sets is skipped.
		for (Enumeration<String> e = props.keys(); e.hasMoreElements();) {
			name = e.nextElement();
			
			if (includeProperty(name)) {
				if (!excludeProperty(name)) {
					item = new MgmtAttribute();
					item.setPath(createPath(fpid,pid,name));
					// MgmtAttribute keeps the factory pid as the locator when it is non-null, and
					// otherwise keeps the pid.
					item.setMetaLocator(fpid,pid,name);
					item.setValue(props.get(name));
					items.add(item);
				}
			}
		}
	}


	

	private boolean excludeProperty(String name) {

		// never include the well known naming attribute
		if (Constants.SERVICE_PID.equals(name)) {
			return true;
		}
		
		return (this.excludes != null && this.excludes.contains(name));
	}
	

	private boolean includeProperty(String name) {
		// A null include set places no restriction.
		return (this.includes == null || this.includes.contains(name));
	}
	

}
