/*
 * SAX handler that builds an ICAElement tree from the parsed XML, keeping elements down to depth
 * MAX_LEVEL. At endDocument it asks the root for the computer-system attribute maps and tags each
 * map with the cleanedUp value and a scope name. The scope comes from the IModelApi scope sets:
 * the first set with an element matching the system's contextIp by exact address, inclusive range
 * or subnet wins, and "?" marks no match. The getters give results only after a parse:
 * getComputerSystems throws before one, and getComputerSystemCount unboxes success_.
 */
package com.ibm.servicestation.internal.inventory;

import com.ibm.servicestation.core.Activator;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.model.IModelApi;
import com.ibm.servicestation.model.IpAddressScope;
import com.ibm.servicestation.model.IpNetworkScope;
import com.ibm.servicestation.model.IpRangeScope;
import com.ibm.servicestation.model.ScopeElement;
import com.ibm.servicestation.model.ScopeSet;
import com.ibm.servicestation.utils.IPUtils;

import java.lang.invoke.MethodHandles;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.osgi.util.tracker.ServiceTracker;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ICAContentHandler extends DefaultHandler {
	public static final String COPYRIGHT =
		"Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Acme Corp. 2011, 2022";

	private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());
	
	/**
	 * Elements deeper than this level are not stored; their text is appended to their level-4
	 * ancestor, which stays current while they are open.
	 */
	private static final int MAX_LEVEL = 4;
	private static final String PROPERTY_CLEANEDUP = "cleanedUp";
	private static final String PROPERTY_SCOPE = "scope";

	private String cleanedUp_;
	
	/**
	 * Null before any parse, false from startDocument until endDocument sets it true.
	 */
	private Boolean success_;

	private ICAElement rootElement_;
	private ICAElement currentElement_;
	/**
	 * Depth of the innermost open element, with the document element at 1.
	 */
	private int currentLevel_;
	private List<Map<String,String>> computerSystems_;
	
	public ICAContentHandler(String cleanedUp) {
		super();
		cleanedUp_ = null;
		success_ = null;
		rootElement_ = null;
		currentElement_ = null;
		currentLevel_ = 0;
		computerSystems_ = null;
		// A null argument becomes the four-character string "null" here.
		cleanedUp_ = String.valueOf(cleanedUp);
	}

	public int getComputerSystemCount() {
		return (success_.booleanValue() && computerSystems_ != null) ? computerSystems_.size()	: 0;	
	}
	
	public List<Map<String, String>> getComputerSystems() {
		if (success_ == null)
			throw new IllegalStateException("No XML File has been parsed yet.");
			
		return computerSystems_;
	}

	public void characters(char[] characters, int start, int length) throws SAXException {
		// Each chunk is trimmed on its own, so text that the parser delivers in several chunks is
		// joined without the whitespace at the chunk edges.
		currentElement_.appendText((new String(characters, start, length)).trim());
	}

	public void endDocument() throws SAXException {
		// Complex types that are Compute Systems are loaded on the current 
		// array referenced by the computerSystems_ variable.
		// However, any other complex types are ignored.
		
		ServiceTracker<IModelApi, IModelApi> st = null;
		List<ScopeSet> scopeSets = null;
		
		success_ = true;
		computerSystems_ = rootElement_.findComputerSystems();
		try {
			IModelApi api = null;
			// The tracker is opened only for this lookup and closed in the finally block; if the
			// lookup fails, scopeSets stays null and every system gets "?".
			st = new ServiceTracker<IModelApi, IModelApi>(Activator.context, IModelApi.class.getName(), null);
			st.open();
			api = st.getService();
			scopeSets = api.getScopeSetsUserThread(true);
		} catch (Throwable t) {
			logger.warn("Scopes could not be retrieved (" + t.getClass().getName() + ": " + t.getMessage() + ").");
		} finally {
			if (st != null) {
				try { st.close();} catch (Exception e) {}
			}
		}
		
		for (Map<String, String> computerSystem : computerSystems_) {
			String scope = null;
			
			String ip = computerSystem.get("contextIp");
			logger.debug("Looking for scope of IP: \"" + ip + "\".");
			
			// Every system map gets the cleanedUp value, whether or not a scope is found.
			computerSystem.put(PROPERTY_CLEANEDUP, cleanedUp_);
			
			if (scopeSets != null && ip != null) {
				// An unparsable system address ends the search for this system only; a scope
				// element with an unparsable address is logged and skipped.
				try {			
					long ipAsLong = IPUtils.ipToLong(ip);
					logger.debug("IP as long is: " + ipAsLong + ".");

					ScopeSet scopeSet;
					List<ScopeElement> scopeElements;					
					// Scope sets are searched in list order, and the labelled break stops both
					// loops at the first matching element.
					scopesets: for (Iterator scopeSetIterator = scopeSets.iterator(); scopeSetIterator.hasNext(); ) {
						scopeSet = (ScopeSet)scopeSetIterator.next();
						
						scopeElements = scopeSet.getScopeElements();
						if (scopeElements != null) {				
							ScopeElement scopeElement;				
							for (Iterator scopeElementIterator = scopeElements.iterator(); scopeElementIterator.hasNext(); ) {
							    scopeElement = (ScopeElement)scopeElementIterator.next();
							    try {
							    
							    // Check if the IP is the same
							    if (scopeElement instanceof IpAddressScope) {
							    	IpAddressScope ipAddressScope = (IpAddressScope)scopeElement;
							    	logger.debug("Trying \"" + scopeSet.getDisplayName() + "\" (IP: \"" + ipAddressScope.getIpAddress() + "\").");
							    	
							    	if (ip.equals(ipAddressScope.getIpAddress())) {
							    		scope = scopeSet.getDisplayName();
							    	}
							    	
							    } else if (scopeElement instanceof IpRangeScope) {
							    	// Check if the IP is contained within the range
							    	IpRangeScope ipRangeScope = (IpRangeScope)scopeElement;							    	
							    	logger.debug("Trying \"" + scopeSet.getDisplayName() + "\" (IP Range: \"" + ipRangeScope.getStart() + "\"-\"" + ipRangeScope.getEnd() + "\").");
							    	
							    	if (ipAsLong >= IPUtils.ipToLong(ipRangeScope.getStart()) &&
							    		ipAsLong <= IPUtils.ipToLong(ipRangeScope.getEnd())) {
							    		scope = scopeSet.getDisplayName();
							    	}
							    		
							    } else if (scopeElement instanceof IpNetworkScope) {
							    	// Check if the IP belongs to the subnet
							    	IpNetworkScope ipNetworkScope = (IpNetworkScope)scopeElement;
							    	
							    	String subnetMask = ipNetworkScope.getSubnetMask();
							    	String networkAddress = ipNetworkScope.getIpAddress();

							    	long subnetMaskNumber = IPUtils.ipToLong(subnetMask);
							    	long networkAddressNumber = IPUtils.ipToLong(networkAddress);
							    	
							    	if ((networkAddressNumber & subnetMaskNumber) ==
							    		(ipAsLong & subnetMaskNumber)) {
							    		scope = scopeSet.getDisplayName();
							    	}
							    }
							    } catch (Exception e) {
							    	logger.warn("Scope element of \"" + scopeSet.getDisplayName() + "\" could not be checked (" + e.getClass().getName() + ": " + e.getMessage() + ").");
							    }
							   
							    if (scope != null) break scopesets;								    
							}
						}
					}
				} catch (Exception e) {};
			}
			
			// "?" marks a system without contextIp, without scope sets, or without a matching
			// scope element.
			if (scope == null) scope = "?";
			
			computerSystem.put(PROPERTY_SCOPE, scope);
		}
		
	}

	public void endElement(String uri, String localName, String qualifiedName) throws SAXException {
		// Only closings of stored elements move up the tree; when the document element closes,
		// currentElement_ becomes null again.
		if (currentLevel_ <= MAX_LEVEL)
			currentElement_ = currentElement_.getParent();
		
		currentLevel_ --;
	}

	public void startDocument() throws SAXException {
	  success_ = false;
	}

	public void startElement(String uri, String localName, String qualifiedName, Attributes attributes) 
	throws SAXException {
		currentLevel_ ++;
		
		if (currentLevel_ <= MAX_LEVEL) {
			// Null only before the document element; the root is created once per handler, so a
			// second document parsed with the same handler attaches to the existing root.
			if (currentElement_ == null) {
				// Assign the root element.
				if (rootElement_ == null) {
					rootElement_ = new ICAElement(null, qualifiedName);
				}
				
				currentElement_ = rootElement_;
			} else {
				// Create an ICAElement for the current Element.
				currentElement_ = new ICAElement(currentElement_, qualifiedName);
			}
			
			// Load the attributes
			if (attributes != null) {
				int numberAttributes = attributes.getLength();
				for (int attributeIndex = 0; attributeIndex < numberAttributes; attributeIndex ++) {
				  // Qualified names are used as keys, so prefixed names such as xsi:type stay
				  // intact for ICAElement's lookups.
				  currentElement_.addAttribute(attributes.getQName(attributeIndex), attributes.getValue(attributeIndex));
				}
			}			
		}
	}

	/**
	 * Null until the first element has been seen.
	 */
	public ICAElement getRoot() {
		return rootElement_;
	}
}
