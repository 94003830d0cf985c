/*
 * Node of an in-memory XML tree. Each node keeps its parent, qualified name, name-sorted
 * attributes, children, accumulated text, a precomputed ancestor list and its depth. The
 * constructor links the node into its parent, so the tree is built top-down by creating each child
 * with an existing parent. findComputerSystems walks the tree and asks IModelApi whether an
 * element's xsi:type names a computer-system class. It flattens each such element's attributes and
 * leaf child elements into a string map.
 */
package com.ibm.servicestation.internal.inventory;

import com.ibm.servicestation.core.Activator;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.model.IModelApi;

import java.lang.invoke.MethodHandles;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.osgi.util.tracker.ServiceTracker;

public class ICAElement {
	public static final String COPYRIGHT =
		"Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Acme Corp. 2011, 2022";

	private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());
	
	private final ICAElement parent_;

	private final String qualifieName_;
	/**
	 * A TreeMap, so attributes are visited in name order.
	 */
	private final Map<String, String> attributes_;
	private final List<ICAElement> children_;
	/**
	 * Holds the root first and the parent last; it is empty for the root.
	 */
	private final List<ICAElement> ancestors_;
	private final short level_;
	private StringBuffer text_;

	public ICAElement(ICAElement parent, String qualifiedName) {
		super();

		parent_ = parent;
		qualifieName_ = qualifiedName;
		attributes_ = new TreeMap<String, String>();
		children_ = new ArrayList<ICAElement>();
		ancestors_ = new ArrayList<ICAElement>();
		text_ = null;

		// This copies the parent's ancestor list, which is already complete because a parent is
		// always constructed before its children.
		initializeAncestorsList();

		// Example: the root gets 0, its child 1 and its grandchild 2.
		level_ = (short) (this.isRoot() ? 0 : this.getParent().getLevel() + 1);

		if (this.hasParent()) { // Add the current ICAElement to the parent.
			// The node registers itself with its parent, so children keep the order in which they
			// were created.
			this.getParent().addChild(this);
		}
	}

	public String getQualifiedName() {
		return qualifieName_;
	}

	public boolean isRoot() {
		return !this.hasParent();
	}

	public boolean hasParent() {
		return parent_ != null;
	}

	public ICAElement getParent() {
		return parent_;
	}

	public short getLevel() {
		return level_;
	}

	/*
	 * Add the XML attribute
	 */
	public void addAttribute(String name, String value) {
		attributes_.put(name, value);
	}

	public void addChild(ICAElement child) {
		children_.add(child);
	}

	public List<ICAElement> getChildren() {
		return children_;
	}

	/**
	 * Cuts from the first "com." onward, so a type "cdm:com.x.ComputerSystem" gives
	 * "com.x.ComputerSystem"; it returns null when there is no xsi:type attribute or no "com." in
	 * it.
	 */
	public String retrieveCDMClassName() {
		String cdmClassName=null;
                if( attributes_.size() > 0 ) {
					String cdmType = attributes_.get("xsi:type");
					String cdmTypeCommonPrefix = "com.";
					if ((cdmType != null) && (cdmType.indexOf(cdmTypeCommonPrefix) >= 0))
						cdmClassName = cdmType.substring(cdmType.indexOf(cdmTypeCommonPrefix));
                }
		return cdmClassName;
	}

	public void appendText(String text) {
		// The buffer is created on the first append, so getText is null for an element that
		// received no text and "" for one that received only trimmed whitespace.
		if (this.text_ == null) {
			text_ = new StringBuffer();
		}

		this.text_.append(text);
	}

	public String getText() {
		return (this.text_ != null) ? this.text_.toString() : null;
	}

	public List<ICAElement> getAncestors() {
		return this.ancestors_;
	}

	public List<ICAElement> initializeAncestorsList() {
		List<ICAElement> ancestors = this.ancestors_;

		// Fills the list once; a repeated call, or a call on the root, changes nothing.
		if (ancestors.size() == 0 && this.hasParent()) {
			ancestors.addAll(this.getParent().getAncestors());
			ancestors.add(this.getParent());
		}

		return ancestors;
	}

	public List<Map<String, String>> findComputerSystems() {
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		// A leaf element without children or attributes returns an empty list.
		boolean complex = this.children_.size() + this.attributes_.size() > 0;
		boolean isCompSys = false;
		Map<String, String> compSysMap = null;
		
		// Verify if it's a complex type and if it's a Computer System.
		if (complex) {
			
			String cdmClassName = retrieveCDMClassName();
			
			if (cdmClassName != null) {
				ServiceTracker<IModelApi, IModelApi> serviceTracker = null;
				try {
					serviceTracker = new ServiceTracker<IModelApi, IModelApi>(Activator.context, IModelApi.class.getName(), null);
				    serviceTracker.open();
					IModelApi api = serviceTracker.getService();
					// A missing model API gives a null service, and outside the framework there is
					// no context for the tracker; the resulting exception is caught and the
					// element counts as no computer system.
					isCompSys = api.isComputerSystem(cdmClassName);
				} catch (Exception e) {
					logger.warn("Couldn't verify if the device is a Computer System.", e);
					isCompSys = false;
				} finally {
					if (serviceTracker != null) {
						serviceTracker.close();
					}
				}
			}
		
			// It's a Computer System, therefore 
			// add the current element to the return list.
			if (isCompSys) {
				// Formats in the JVM default time zone.
				SimpleDateFormat discoveryDateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm z");

				compSysMap = new HashMap<String, String>();				
				result.add(compSysMap);
				
				String name, value;
				for (Map.Entry<String, String> attribute : this.attributes_.entrySet()) {
					name = attribute.getKey();
					value = attribute.getValue();
					// These attributes are left out of the system map.
					if (name.equals("xsi:schemaLocation") || name.equals("array")) {
						value = null;
					} else if (name.equals("xsi:type")) {
						// Keeps the part after the last dot: "com.x.ComputerSystem" becomes
						// "ComputerSystem".
						value = value.substring(value.lastIndexOf('.') + 1);
					} else if (name.equals("lastModified")) {
						try {
							// The value is read as epoch milliseconds; a value that does not parse
							// is kept unchanged.
							value = discoveryDateFormatter.format(Long.parseLong(value));
						} catch (Exception e) {}
					} 
					
					if (value != null) {
						compSysMap.put(name, value);
					}
				}
			}
		
			// Just iterate through the children to check for complex types
			for (ICAElement child : this.children_) {
				// Complex children are searched in turn, and any systems they contain follow this
				// element's own map in the result. Leaf children become name-to-text entries only
				// when this element is a system: a later leaf with the same name overwrites an
				// earlier one, and a leaf without text maps to null.
				boolean complexChild = child.children_.size() + child.attributes_.size() > 0;
			
				if (complexChild) {
					// It has children or attributes, therefore it's a complex type
					List<Map<String, String>> resultFromChild = child.findComputerSystems();
					result.addAll(resultFromChild);
				} else {
					if (isCompSys) {
						compSysMap.put(child.getQualifiedName(), child.getText());
					}
				}
			}
		}

		return result;
	}
}
