/*
 * Adds the IP addresses carried by a VMware sensor event to two dynamic scope sets, one for Linux
 * and one for Windows. process reads both comma-separated address lists, gets the model API
 * through an OSGi ServiceTracker and derives the two scope set names from the current discovery
 * scope set name. It looks up both sets, then treats a set as enabled when some access entry is
 * restricted to its pid. For each enabled set, addScopesToPartitionScopeSet keeps distinct
 * addresses that createScopeElement accepts and imports them through the model API. Any exception
 * in process is logged, and the tracker is always closed.
 */
package com.ibm.servicestation.internal.events;

import com.ibm.servicestation.core.Activator;
import com.ibm.servicestation.external.support.events.ExternalEvent;
import com.ibm.servicestation.internal.discovery.DiscoveryJob;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.model.AccessEntry;
import com.ibm.servicestation.model.IModelApiProvider;
import com.ibm.servicestation.model.IpAddressScope;
import com.ibm.servicestation.model.ModelApiException;
import com.ibm.servicestation.model.ScopeElement;
import com.ibm.servicestation.model.ScopeSet;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

import org.osgi.util.tracker.ServiceTracker;

/**
 * 
 *  This processes Dynamic Scope Set IP addresses that are passed with the VMware Sensor
 */
public class VmwareSensorEvent {
	private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	public static void process(ExternalEvent event) {

		// A missing key yields an empty string, so that list adds nothing.
		String  ipLinuxString        = event.getString("scopeset.vmwaredynamic.linux.ips", "");
		String  ipWindowsString        = event.getString("scopeset.vmwaredynamic.windows.ips", "");

		logger.debug("Linux virtual machines: " + ipLinuxString);
		logger.debug("Windows virtual machines: " + ipWindowsString);

		
		// Splitting an empty string gives one empty element, and addScopesToPartitionScopeSet
		// skips empty entries; trailing commas produce no elements.
		String[] ipLinuxArray = ipLinuxString.split(",");
		String[] ipWindowsArray = ipWindowsString.split(",");

		
        ServiceTracker<IModelApiProvider, IModelApiProvider> serviceTracker = null;
        try {
            // Each call opens its own tracker and the finally block closes it, so the service is
            // held only while this event is handled.
            serviceTracker = new ServiceTracker<IModelApiProvider, IModelApiProvider>(Activator.getContext(), IModelApiProvider.class.getName(), null);
            serviceTracker.open();
            IModelApiProvider modelApi = serviceTracker.getService();
            // Throwing here sends control to the catch below, which logs the message and ends
            // processing.
            if (modelApi == null)
                throw new NullPointerException("Model API not found"); 
            
 			String vmwareScopeSetName = DiscoveryJob.getCurrentDiscoveryScopeSetName();
             
			// For example, "site_VmwareCrt_" becomes "site_LINUX_VmwareCrt_" and
			// "site_WINDOWS_VmwareCrt_"; every occurrence of the token is replaced.
			String linuxScopeSetName = vmwareScopeSetName.replaceAll("_VmwareCrt_", "_LINUX_VmwareCrt_");
			String windowsScopeSetName = vmwareScopeSetName.replaceAll("_VmwareCrt_", "_WINDOWS_VmwareCrt_");

	        ScopeSet linuxScopeSet = null;
	        ScopeSet windowsScopeSet = null;

	        List<ScopeSet> scopeSetList = modelApi.getScopeSets(true);
	        // The two tests are independent, and a later set with the same name replaces an
	        // earlier match.
	        for (ScopeSet scopeSet : scopeSetList) {
	        	if (scopeSet.getName().equals(linuxScopeSetName)) {
	        		linuxScopeSet = scopeSet;
	        	}
	        	if (scopeSet.getName().equals(windowsScopeSetName)) {
	        		windowsScopeSet = scopeSet;
	        	}
	        }

	        // Both sets must exist; if either is missing, neither is populated.
	        if ((linuxScopeSet == null) || (windowsScopeSet == null)) { 
	        	logger.error("VMware population scopes skipped for Scope Set["+  vmwareScopeSetName + 
						"] Scope Set partitions not found missing["
						+ ( (linuxScopeSet == null) ? "LINUX" : "")
						+ ( (windowsScopeSet == null)   ? " WINDOWS" : "")
						+ 	"]"
						);        	
	        	return;
	        }

	        //Check access entries for active Scope Sets
	        boolean isLinuxEnabled = false;
	        boolean isWindowsEnabled = false;
	        List<AccessEntry> accessEntryList = modelApi.getAccessEntries();
	        // An entry whose scope restriction is null restricts nothing and enables neither set;
	        // because of the else-if, one entry can enable at most one set.
	        for (AccessEntry accessEntry : accessEntryList) {
				String scopeRestrictionPid = accessEntry.getScopeRestrictionPid();
				if (scopeRestrictionPid == null)
					continue;	//No restrictions
				if (scopeRestrictionPid.equals(linuxScopeSet.getPid()))  
					isLinuxEnabled = true;
				else if (scopeRestrictionPid.equals(windowsScopeSet.getPid()))  
					isWindowsEnabled = true;
				// Once both flags are set, further entries cannot change the result.
				if (isLinuxEnabled && isWindowsEnabled)
					break;	//Found both ScopeSets
	        }
	        
	        // add "active" IP addresses to the scope set
	        if (isLinuxEnabled) {
	        	addScopesToPartitionScopeSet(ipLinuxArray, linuxScopeSet, modelApi);
	        	logger.info("Linux virtual machines processed for VMware Dynamic Scope Set: " 
	        			+ linuxScopeSet.getName());
	        }
	        else {
	        	logger.debug("Linux scope set is currently disabled.");        
	        }
	        
	        if (isWindowsEnabled) {
	        	addScopesToPartitionScopeSet(ipWindowsArray, windowsScopeSet, modelApi);
	        	logger.info("Windows virtual machines processed for VMware Dynamic Scope Set: " 
	        			+ windowsScopeSet.getName());
	        }
	        else {
	        	logger.debug("Windows scope set is currently disabled.");        
	        }
	        
        }
		catch (Exception ex) {
			logger.error("Exception processing VMware creation" + ex.getMessage());
		}
		finally {
	            if (serviceTracker != null)
	                try { serviceTracker.close(); } catch (Exception e) {}
		}
	}


	
	private static void addScopesToPartitionScopeSet(String[] ipArray, ScopeSet virtualMachineScopeSet, IModelApiProvider modelApi) {
		HashSet<String> entrySet = new HashSet<String>();
		String trimmedIpAddress;
		ScopeElement ssElement = null;

		ArrayList<ScopeElement> virtualMachineScopeElementList = new ArrayList<ScopeElement>();
		
		for (String ipAddress : ipArray) {
			trimmedIpAddress = ipAddress.trim();  // remove leading or trailing white space
			if (trimmedIpAddress.isEmpty())
				continue;

			// Deduplication happens before validation, so an invalid address repeated in the list
			// is reported only once.
			if (entrySet.add(trimmedIpAddress) == false) {continue;} // no duplicates allowed

    		// ScopeElement in the scope set MUST be IpAddress type
    		ssElement = createScopeElement(trimmedIpAddress);

        	if (ssElement == null) {
				logger.error("ScopeSet element not added; element is not a valid IP address: " + trimmedIpAddress);
				continue;  // done processing this scope element
        	}
        	logger.debug("VMware Dynamic Scope Set adding virtual machine scope [" + ssElement.getDisplayName()
        			+ "] to virtual machine scope set [" + virtualMachineScopeSet.getName() + "]");
        	virtualMachineScopeElementList.add(ssElement);
        	virtualMachineScopeSet.addScopeElement(ssElement);
		}
        
        // The import runs only when at least one element was built. If it fails, the elements
        // already added to the in-memory set stay there, and the count is logged only on success.
        if (virtualMachineScopeElementList.size() > 0) {
        	try {
        		modelApi.importScopeElementsAppend(virtualMachineScopeSet.getPid(), virtualMachineScopeElementList);    			
        		logger.info("Virtual machines added to VMware Dynamic Scope Set: " 
        				+ virtualMachineScopeSet.getName() + "    count: " + virtualMachineScopeElementList.size());
        	} catch (ModelApiException e) {
        			logger.warn("Unable to add all scope elements", e);
        	}
            
        }
        // At 400 or more elements this only logs a warning; nothing here limits how many elements
        // are added.
        if ((virtualMachineScopeSet.getScopeElements() != null ) && (virtualMachineScopeSet.getScopeElements().size() >= 400)) {
        	logger.warn("VMware Scope Set populating exceeds 400 IP addresses" + virtualMachineScopeSet.getName());  // 400 IPs is a warning, not an error
        }

	}

	/**
	 * createScopeElement - creates an IP address scope element, or returns null if the address is not a valid IPv4 address
	 * @param scope the IP address
	 * @return the scope element, or null
	 */
	private static ScopeElement createScopeElement(String scope) {
		
		// just create the right thing to stick in SStation model
		IpAddressScope iab = new IpAddressScope();
		// verify its a valid IP address
        String IPADDRESS_PATTERN =
        		"^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])" +
        		"\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";

		Pattern pattern = Pattern.compile(IPADDRESS_PATTERN);
    	// if it matches - fill in the element
    	
		if (pattern.matcher(scope).matches()) {
				
			// The same text serves as the element's address, display name and name.
			iab.setIpAddress(scope);
			iab.setDisplayName(scope);
			iab.setName(scope);
    		return iab;
		}
		// For a non-matching address the element created above is discarded.
		return null;
	}


}
