/*
 * Reports each scope set from the IModelApi service as one management attribute at alias/pid/name,
 * holding the set's name. A service tracker is opened on each call and closed in the finally
 * block. If anything fails, the error is printed and the items collected so far are returned.
 */
package com.ibm.servicestation.internal.mgmt;

import com.ibm.servicestation.core.Activator;
import com.ibm.servicestation.mgmt.IMgmtAttribute;
import com.ibm.servicestation.model.IModelApi;
import com.ibm.servicestation.model.ScopeElement;
import com.ibm.servicestation.model.ScopeSet;

import java.util.ArrayList;
import java.util.List;

import org.osgi.util.tracker.ServiceTracker;

public class ScopeProvider extends MgmtProvider {

	final static String COPYRIGHT = "Example Corp. Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";
	
	
	@Override
	public List<IMgmtAttribute> getItems(String path) {

		final List<IMgmtAttribute> items = new ArrayList<IMgmtAttribute>();
		
		final ServiceTracker<IModelApi,IModelApi> st = 
				new ServiceTracker<>(Activator.context,IModelApi.class.getName(),null);
		st.open();
		try {
			final IModelApi api = st.getService();
			final List<ScopeSet> sets = api.getScopeSets(true);
			if (sets != null) {
				for (ScopeSet set : sets){
					addItems(items,set);
				}
			}
			
		} catch (Exception e) {
			// The partial list is returned, so a failure while adding the third set still yields
			// the attributes of the first two.
			e.printStackTrace();
			return items;
		} finally {
			st.close();
		}		
		
		return items;
	}
	
	

	/**
	 * For alias "scopes" and set pid "s1", this adds "scopes/s1/name". No metadata locator is set,
	 * so getMeta on the item returns null.
	 */
	private void addItems(List<IMgmtAttribute> items, ScopeSet set) {
		
		final String path = this.alias + "/" + set.getPid();
		
		MgmtAttribute item;
		
		item = new MgmtAttribute();
		item.setPath(path + "/name");
		item.setValue(set.getName());
		items.add(item);
	}
	
	
	/**
	 * Adds two attributes for the element, alias/pid/name holding its display name and
	 * alias/pid/value holding its external form.
	 */
	private void addItems(List<IMgmtAttribute> items, ScopeElement elem) {
		
		final String path = this.alias + "/" + elem.getPid();
		
		MgmtAttribute item;
		
		item = new MgmtAttribute();
		item.setPath(path + "/name");
		item.setValue(elem.getDisplayName());
		items.add(item);
		
		item = new MgmtAttribute();
		item.setPath(path + "/value");
		item.setValue(elem.toExternalForm());
		items.add(item);
	}	
	
	
	
	
}
