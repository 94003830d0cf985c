package com.ibm.servicestation.internal.mgmt;

import com.ibm.servicestation.metatype.IAttributeDef;
import com.ibm.servicestation.metatype.IMetaTypeInfo;
import com.ibm.servicestation.metatype.IObjectDef;
import com.ibm.servicestation.mgmt.IMgmtAttribute;

public class MgmtAttribute implements IMgmtAttribute {

	final static String COPYRIGHT = "Example Corp. Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

	
	private String path;
	private Object value;
	
	// meta type locator parts
	private String pid;
	/**
	 * With pid, locates metadata. pid picks the object definition through IMetaTypeInfo, and name
	 * picks the attribute in it.
	 */
	private String name;
	
	@Override
	public String getAbsolutePath() {
		return this.path;
	}

	
	/**
	 * Uses the null locale. toString calls this, so printing an attribute queries the metatype
	 * info.
	 */
	private String getLabel() {
		final IAttributeDef ad = getMeta(null);
		return ad != null ? ad.getLabel() : null;
	}
	
	
	@Override
	public IAttributeDef getMeta(String locale) {
		if (this.pid != null) {
			if (this.name != null) {
				final IMetaTypeInfo mti = MgmtAdmin.getMetaTypeInfo();
				if (mti != null) {
					final IObjectDef od = mti.getObjectDef(this.pid, locale);
					if (od != null) {
						return od.getAttributeDef(this.name);
					}					
				}
			}
		}
		
		return null;
	}
	
	

	/**
	 * @return the path
	 */
	public String getPath() {
		return this.path;
	}
	

	/**
	 * @return the value
	 */
	@Override
	public Object getValue() {
		return this.value;
	}
	
	
	
	/**
	 * @param pid the pid to set
	 * @param name the name to set
	 */
	public void setMetaLocator(String pid, String name) {
		this.pid = pid;
		this.name = name;
	}
	
	
	
	/**
	 * @param fpid the factoryPid to set
	 * @param pid the pid to set
	 * @param name the name to set
	 */
	public void setMetaLocator(String fpid, String pid, String name) {
		// A factory pid wins over pid, because factory designates are registered under the factory
		// pid.
		if (fpid == null) {
			setMetaLocator(pid,name);
		} else {
			setMetaLocator(fpid,name);
		}
	}
	
	
	
	
	/**
	 * @param path the path to set
	 */
	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * @param value the value to set
	 */
	public void setValue(Object value) {
		this.value = value;
	}

	
	

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("MgmtAttribute [path=");
		builder.append(path);
		builder.append(", getValue()=");
		builder.append(getValue());
		builder.append(", getLabel()=");
		builder.append(getLabel());
		builder.append("]");
		return builder.toString();
	}
	

}
