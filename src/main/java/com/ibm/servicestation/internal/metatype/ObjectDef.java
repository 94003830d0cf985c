/*
 * Describes one object class as attribute definitions kept in insertion order and indexed by name.
 * addAttributeDef rejects a missing name or label and a duplicate name, and keeps the list and the
 * map in step. getAttributeDefs filters the list by each attribute's required flag. Description,
 * label and name come from MetaTypeDef.
 */
package com.ibm.servicestation.internal.metatype;

import com.ibm.servicestation.metatype.IAttributeDef;
import com.ibm.servicestation.metatype.IObjectDef;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ObjectDef extends MetaTypeDef implements IObjectDef {

	final static String COPYRIGHT = "Example Corp. Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

	
	/**
	 * ads keeps insertion order for listing, and adsByName holds the same entries for lookup by
	 * name.
	 */
	private List<IAttributeDef> ads;
	private Map<String,IAttributeDef> adsByName;
	
	
	public ObjectDef() {
		this.ads = new ArrayList<IAttributeDef>();
		this.adsByName = new HashMap<String, IAttributeDef>();
	}

	
	
	public void addAttributeDef(IAttributeDef ad) {
		final String name = ad.getName();
        if (name == null) {
        	throw new IllegalArgumentException("Missing attribute name");
        }
		
        final String label = ad.getLabel();
        if (label == null) {
        	throw new IllegalArgumentException("Missing attribute label for: "+name);
        }
        
        if (adsByName.containsKey(name)) {
        	throw new IllegalArgumentException("Duplicate attribute name: "+name);
        }
        
        // Both collections are updated only after all checks pass, so they always hold the same
        // attributes.
        ads.add(ad);
        adsByName.put(name, ad);
	}

	
	
	public AttributeDef createAttributeDef() {
		return new AttributeDef();
	}
	

	@Override
	public IAttributeDef getAttributeDef(String id) {
		return adsByName.get(id);
	}

	@Override
	public List<IAttributeDef> getAttributeDefs(int filter) {
		// 0: all attributes
		if (filter == 0) {
			// The result is a read-only view of the live list, not a copy, so attributes added
			// later show through it.
			return Collections.unmodifiableList(this.ads);
		}
		
		// Any filter value other than 0, 1 or 2 matches nothing, so the list stays empty and null
		// is returned.
		List<IAttributeDef> list = new ArrayList<IAttributeDef>();
		
		// 2: optional attributes only, 1: required attributes only
		if (filter == 2) {
			for (IAttributeDef ad : this.ads){
				if (!ad.isRequired()) {
					list.add(ad);
				}
			}
		} else if (filter == 1) {
			for (IAttributeDef ad : this.ads) {
				if (ad.isRequired()) {
					list.add(ad);
				}
			}
		}
		
		// Returns null rather than an empty list; for example, filter 1 on a definition with no
		// required attributes yields null.
		return list.isEmpty() ? null : list;
	}
	
	

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("ObjectDef [description=");
		builder.append(description);
		builder.append(", label=");
		builder.append(label);
		builder.append(", name=");
		builder.append(name);
		builder.append("]");
		return builder.toString();
	}

	
	

}
