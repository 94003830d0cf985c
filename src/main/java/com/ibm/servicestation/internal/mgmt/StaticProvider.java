/*
 * Serves fixed name and value items read from the XML model. addItem collects items into a list
 * created on first use, and getItems builds a new MgmtAttribute for each item at alias/name, in
 * the order added.
 */
package com.ibm.servicestation.internal.mgmt;

import com.ibm.servicestation.mgmt.IMgmtAttribute;

import java.util.ArrayList;
import java.util.List;

public class StaticProvider extends MgmtProvider {

	final static String COPYRIGHT = "Example Corp. Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

	
	
	
	
	/**
	 * An inner, non-static class, so every item is bound to an enclosing provider; createItem
	 * makes one for this provider.
	 */
	public class StaticItem {
		private String name;
		private String label;
		private Object value;

		/**
		 * @return the label
		 */
		public String getLabel() {
			return this.label;
		}
		
		/**
		 * @return the name
		 */
		public String getName() {
			return this.name;
		}
		
		/**
		 * @return the value
		 */
		public Object getValue() {
			return this.value;
		}
		
		
		/**
		 * @param value the label to set
		 */
		public void setLabel(String value) {
			this.label = value;
		}
		
		/**
		 * @param  value the name to set
		 */
		public void setName(String value) {
			this.name = value;
		}
				
		/**
		 * @param value the value to set
		 */
		public void setValue(Object value) {
			this.value = value;
		}
		
		
	}
	
	
	
	
	
	/**
	 * Null until the first addItem, and getItems treats null as having no items.
	 */
	private List<StaticItem> sitems;
	
	
	
	
	
	
	public void addItem(StaticItem item) {
		// Only the name is required; label and value may be null, and duplicate names are
		// accepted.
		if (item.name == null) {
			throw new IllegalArgumentException("Missing item name");
		}
		
		if (this.sitems == null) {
			this.sitems = new ArrayList<StaticItem>();
		}
		
		this.sitems.add(item);
	}
	
	
	
	public StaticItem createItem() {
		return new StaticItem();
	}
	
	
	
	
	
	

	@Override
	public List<IMgmtAttribute> getItems(String path) {
		
		final List<IMgmtAttribute> items = new ArrayList<IMgmtAttribute>();
		
		MgmtAttribute item;
		
		if (this.sitems != null) {
			for (StaticItem sitem : this.sitems) {
				item = new MgmtAttribute();
				// For alias "sys" and item name "host" the path is "sys/host". The label is not
				// copied and no metadata locator is set, so getMeta on the attribute returns null.
				item.setPath(this.alias + "/" + sitem.name);
				item.setValue(sitem.value);
				items.add(item);
			}						
		}
		
		return items;
	}
	
	
	
	

	
	


}
