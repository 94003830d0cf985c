/*
 * Holds object class definitions and the designates that bind a pid or factory pid to one of them,
 * and is filled from an XML resource by a BeanBuilder that is handed a fresh instance in load. A
 * definition must be added before any designate that names it, because addDesignate looks the
 * objref up in ocdByName and rejects unknown names. Plain pids and factory pids share one
 * uniqueness check through ocdByPid, and getObjectDef resolves ids through that same map.
 */
package com.ibm.servicestation.internal.metatype;

import com.ibm.servicestation.core.Activator;
import com.ibm.servicestation.metatype.IObjectDef;
import com.ibm.servicestation.utils.BeanBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.SAXException;

public class MetaTypeModel {

	final static String COPYRIGHT = "Example Corp. Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";


	/**
	 * The resource path is resolved against the bundle of Activator.getDefault(); read and parse
	 * failures propagate as IOException or SAXException.
	 */
	public static MetaTypeModel load(String file) throws IOException, SAXException {
		BeanBuilder bb = new BeanBuilder(Activator.getDefault().getBundle(),file);
		MetaTypeModel bean = new MetaTypeModel();
		bb.buildBean(bean);
		return bean;
	}

	
	
	/**
	 * Keyed by OCD name; entries only come from addObjectDef.
	 */
	private Map<String,IObjectDef> ocdByName;
	/**
	 * Keyed by plain pid or factory pid alike, so it covers both designate kinds and enforces one
	 * namespace for them.
	 */
	private Map<String,IObjectDef> ocdByPid;
	private Map<String,Designate> serviceByPid;
	private Map<String,Designate> factoryByPid;
	

	public MetaTypeModel() {
		this.ocdByName = new HashMap<String, IObjectDef>();
		this.ocdByPid = new HashMap<String, IObjectDef>();
		this.serviceByPid = new HashMap<String, Designate>();
		this.factoryByPid = new HashMap<String, Designate>();
	}

	
	
	public void addDesignate(Designate designate) {

		final String pid;
		final Map<String,Designate> designates;		
        // A factory pid takes precedence: a designate with factoryPid "f" and pid "p" is filed
        // under "f" in factoryByPid, and "p" is not used.
        if (designate.factoryPid == null) {
        	pid = designate.pid;
        	designates = this.serviceByPid;
        } else {
        	pid = designate.factoryPid;
        	designates = this.factoryByPid;
        }
        	
        if (pid == null) {
        	throw new IllegalArgumentException("Factory pid or pid must be specified");
        }
        
        //
        // validate that the pid is unique
        // 
        if (ocdByPid.containsKey(pid)) {
        	// Because ocdByPid holds both kinds, a factory pid equal to an existing plain pid is
        	// rejected as well.
        	throw new IllegalArgumentException("Duplicate factory pid or pid: "+pid);
        }
        
        
        //
        // validate that the referenced OCD exists
        //
        final String ocdName = designate.objref;
        
        if (ocdName == null) {
        	throw new IllegalArgumentException("OCD must be specified on: "+pid);
        }
                
        
        final IObjectDef ocd = this.ocdByName.get(ocdName);        
        if (ocd == null) {
        	throw new IllegalArgumentException("OCD does not exist: "+ocdName);
        }
        
        
        // Both maps are updated only after every check has passed, so a rejected designate leaves
        // the model unchanged.
        designates.put(pid, designate);
        this.ocdByPid.put(pid, ocd);
        
	}
	
	
	
	public void addObjectDef(IObjectDef ocd) {

		final String name = ocd.getName();
        if (name == null) {
        	throw new IllegalArgumentException("Missing OCD name");
        }
        
        final String label = ocd.getLabel();
        if (label == null) {
        	throw new IllegalArgumentException("Missing OCD label for: "+name);
        }
        
        // The name is checked for uniqueness only after name and label are known to be present;
        // any rejection leaves ocdByName unchanged.
        if (this.ocdByName.containsKey(name)) {
        	throw new IllegalArgumentException("Duplicate OCD with name: "+name);
        }
        
        this.ocdByName.put(name, ocd);
		
	}

	

	
	public Designate createDesignate() {
		return new Designate();
	}

	
	public ObjectDef createObjectDef() {
		return new ObjectDef();
	}	
	
	

	public List<String> getFactoryPids() {
		// Returns null rather than an empty list when there are none; otherwise a new list in
		// HashMap key order, which callers may change without touching the model.
		if (factoryByPid.isEmpty()) {
			return null;
		}
		
		return new ArrayList<String>(this.factoryByPid.keySet());
	}

	
	
	public IObjectDef getObjectDef(String id, String locale) {
		// The id may be either a plain pid or a factory pid, since ocdByPid holds both.
		return this.ocdByPid.get(id);
	}
	
	
	public List<String> getPids() {
		if (serviceByPid.isEmpty()) {
			return null;
		}
		
		return new ArrayList<String>(this.serviceByPid.keySet());
	}
	
	
	
}
