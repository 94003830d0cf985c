package com.ibm.servicestation.internal.metatype;

/**
 * Establishes the relationship between a configuration (pid) and an object class
 * definition (ocd.)  A designate may optionally specify a factory pid to distinguish
 * between multiple configurations created from the same factory.
 */
public class Designate {

	final static String COPYRIGHT = "Example Corp. Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

	
	/**
	 * @return the factoryPid
	 */
	public String getFactoryPid() {
		return this.factoryPid;
	}
	
	/**
	 * @return the objref
	 */
	public String getObjref() {
		return this.objref;
	}
	
	/**
	 * @return the pid
	 */
	public String getPid() {
		return pid;
	}


	public Object getValue(String name) {
		return null;
	}
	
	
	
	
	
	/**
	 * @param factoryPid the factoryPid to set
	 */
	public void setFactoryPid(String factoryPid) {
		this.factoryPid = factoryPid;
	}


	/**
	 * @param objref the objref to set
	 */
	public void setObjref(String objref) {
		this.objref = objref;
	}
	
	
	/**
	 * @param pid the pid to set
	 */
	public void setPid(String pid) {
		this.pid = pid;
	}
	
	
	/**
	 * When factoryPid is set, MetaTypeModel.addDesignate keys this designate by factoryPid and
	 * ignores pid. Otherwise pid is the key.
	 */
	protected String factoryPid;
	protected String pid;
	/**
	 * Must name an object definition already added to the model, or addDesignate rejects the
	 * designate.
	 */
	protected String objref;	
	
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("Designate [pid=");
		builder.append(pid);
		builder.append(",objref=");
		builder.append(objref);
		builder.append("]");
		return builder.toString();
	}

}
