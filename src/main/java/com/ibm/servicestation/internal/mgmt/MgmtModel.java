/*
 * Collects management providers under unique aliases and merges their attributes. getItems asks
 * each provider in the order added and keeps only items at or below the requested path, then sorts
 * the result by path. getItem scans that result for an exact path match. A provider that throws is
 * printed and skipped, so the others still contribute.
 */
package com.ibm.servicestation.internal.mgmt;

import com.ibm.servicestation.core.Activator;
import com.ibm.servicestation.mgmt.IMgmtAttribute;
import com.ibm.servicestation.utils.BeanBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xml.sax.SAXException;

public class MgmtModel {

	final static String COPYRIGHT = "Example Corp. Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

	
	


	public static MgmtModel load(String file) throws IOException, SAXException {
		BeanBuilder bb = new BeanBuilder(Activator.getDefault().getBundle(),file);
		MgmtModel bean = new MgmtModel();
		bb.buildBean(bean);
		return bean;
	}

	/**
	 * providers keeps the order of addition for querying, and providerByAlias is used only to
	 * reject duplicate aliases.
	 */
	private List<MgmtProvider> providers;
	private Map<String,MgmtProvider> providerByAlias;

	
	
	public MgmtModel() {
		this.providers = new ArrayList<MgmtProvider>();
		this.providerByAlias = new HashMap<String, MgmtProvider>();
	}

	
	
	
	public void addProvider(MgmtProvider bean) {

		final String alias = bean.alias;
        if (alias == null) {
        	throw new IllegalArgumentException("Missing alias");
        }

        // Duplicates are rejected before either structure changes, so both always hold the same
        // providers.
        if (this.providerByAlias.containsKey(alias)) {
        	throw new IllegalArgumentException("Duplicate alias");
        }
        
        this.providerByAlias.put(alias, bean);
        this.providers.add(bean);
	}

	
	public IMgmtAttribute createItem() {
		return new MgmtAttribute();
	}

	
	
	/**
	 * Every provider created here is a StaticProvider.
	 */
	public MgmtProvider createProvider() {
		return new StaticProvider();
	}
	
	
	
	
	

	
	
	/**
	 * Returns the item whose path is exactly path, or null.
	 */
	public IMgmtAttribute getItem(String path) {
		if (path == null) {
			return null;
		}
		IMgmtAttribute item;
		// getItems has already kept only the path and what lies below it, sorted, so this returns
		// the first item whose path equals the argument.
		for (Iterator<IMgmtAttribute> it = getItems(path); it.hasNext();) {
			item = it.next();
			if (path.equals(item.getAbsolutePath())) {
				return item;
			}
		}
		return null;
	}
	
	
	
	// order by path of mgmt item
	public static Comparator<IMgmtAttribute> OrderByPath = new Comparator<IMgmtAttribute>() {
		@Override
		public int compare(IMgmtAttribute first, IMgmtAttribute second) {
			final String firstPath = first.getAbsolutePath();
			final String secondPath = second.getAbsolutePath();
			
			// Null paths sort after all others, and two nulls compare equal; null against "a"
			// gives 1, so "a" comes first.
			if (firstPath == null) {
				return (secondPath == null) ? 0 : 1;					
			} else {
				if (secondPath == null) {
					return -1;
				}
			}
			
			return firstPath.compareTo(secondPath);
		}
	};
	
	
	
	
	/**
	 * True when itemPath is path itself or lies below it, e.g. "a/b/c" is under "a/b" but not under
	 * "a/bc". Every path is under a null or empty path.
	 */
	private static boolean isUnder(String itemPath, String path) {
		if (path == null || path.isEmpty()) {
			return true;
		}
		return itemPath != null && (itemPath.equals(path) || itemPath.startsWith(path + "/"));
	}
	
	
	public Iterator<IMgmtAttribute> getItems(String path) {
		List<IMgmtAttribute> list;
		final List<IMgmtAttribute> all = new ArrayList<IMgmtAttribute>();
		for (MgmtProvider provider : this.providers) {
			try {
				// The path is passed to the provider and each result is checked again here, so a
				// provider that returns items outside the path is still limited.
				list = provider.getItems(path);
				if (list != null) {
					for (IMgmtAttribute item : list) {
						if (isUnder(item.getAbsolutePath(),path)) {
							all.add(item);
						}
					}
				}
			} catch (Throwable t) {
				// Catching Throwable means errors as well as exceptions from one provider are
				// printed and skipped, not propagated.
				t.printStackTrace();
			}			
		}
		
		// The sort is in place and uses String.compareTo, which orders by char value, so "a/B"
		// comes before "a/b".
		Collections.sort(all,OrderByPath);		
		
		return all.iterator();
	}
	
	
	


}
