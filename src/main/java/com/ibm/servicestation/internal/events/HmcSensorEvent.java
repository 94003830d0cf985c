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
 *  Processes SUSPECT FOUND events from the HMC_wrap_dynamic_sensor.
 *  The event carries the IP addresses of the AIX, Linux and VIOS partitions, which are added to the
 *  matching partition scope sets of the current HMC dynamic scope set when those scope sets are enabled.
 */
public class HmcSensorEvent {

	private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	private static final String HMC_DYNAMIC_SCOPE_SET_EYECATCHER = "_HMCCrt_";
	

	/**
	 * Exceptions from the model API lookup through the imports are logged here and not rethrown to
	 * the event service.
	 */
	public static void process(ExternalEvent event) {

		String  ipAixString       	 = event.getString("scopeset.hmcdynamic.aix.ips", "");
		String  ipLinuxString        = event.getString("scopeset.hmcdynamic.linux.ips", "");
		String  ipViosString		   = event.getString("scopeset.hmcdynamic.vios.ips", "");

		// list of IP addresses for each of these type LPARs
		String[] ipAixArray = ipAixString.split(",");
		String[] ipLinuxArray = ipLinuxString.split(",");
		String[] ipViosArray = ipViosString.split(",");
		
		// Java's split keeps a lone empty string but drops trailing empties: "" gives [""] (length
		// 1) and "a,b," gives 2. Empty entries are skipped when adding, so these logged lengths
		// can exceed what is added.
		logger.debug("AIX partitions (" + ipAixArray.length + "): " + ipAixString);
		logger.debug("Linux partitions (" + ipLinuxArray.length + "): " + ipLinuxString);
		logger.debug("VIOS partitions (" + ipViosArray.length + "): " + ipViosString);
		
		ServiceTracker<IModelApiProvider, IModelApiProvider> serviceTracker = null;
        try {
        	
        	// Load the ModelApi Service here
	        serviceTracker = new ServiceTracker<IModelApiProvider, IModelApiProvider>(Activator.getContext(), IModelApiProvider.class.getName(), null);
	        // A tracker is opened for each event and closed in the finally block.
	        serviceTracker.open();
	        IModelApiProvider modelApi = serviceTracker.getService();
	        if (modelApi == null)
	        		throw new NullPointerException("Model API not found");
	        
	        
			/*
			 * Get the current scopeset name in order to get the current partition (children) scope sets
			 * The partition scope set names are derived from the base scopeset name
			 */
	        
			String hmcScopeSetName = DiscoveryJob.getCurrentDiscoveryScopeSetName();
			 // Only names ending in the marker are handled. Any other current scope set causes the
			 // whole event to be ignored.
			 if (!hmcScopeSetName.endsWith(HMC_DYNAMIC_SCOPE_SET_EYECATCHER)) {
				logger.warn("Not processing a dynamic scope set.  Ignore this event: " + hmcScopeSetName);
				return;
			}
			logger.debug("Processing HMC dynamic scope set: " + hmcScopeSetName);


			  // The marker has no regex metacharacters, so replaceAll acts literally and puts the
			  // type before every occurrence: "Lab_HMCCrt_" becomes "Lab_AIX_HMCCrt_".
			  String strPartAix = hmcScopeSetName.replaceAll(HMC_DYNAMIC_SCOPE_SET_EYECATCHER, "_AIX"+HMC_DYNAMIC_SCOPE_SET_EYECATCHER);
			  String strPartLinux = hmcScopeSetName.replaceAll(HMC_DYNAMIC_SCOPE_SET_EYECATCHER, "_LINUX"+HMC_DYNAMIC_SCOPE_SET_EYECATCHER);
			  String strPartVIOS = hmcScopeSetName.replaceAll(HMC_DYNAMIC_SCOPE_SET_EYECATCHER, "_VIOS"+HMC_DYNAMIC_SCOPE_SET_EYECATCHER);
		
			  ScopeSet aixScopeSet = null;
			  ScopeSet linuxScopeSet = null;
			  ScopeSet viosScopeSet = null;
			  
	          logger.debug("Finding hidden partition scope sets");
	        //See if we have the three scopesets partitions.

	        StringBuilder builderScopeSetsMessageText = new StringBuilder();
	        // If several scope sets carry the same derived name, the last one in the list is used.
	        List<ScopeSet> scopeSetList = modelApi.getScopeSets(true);
	        for (ScopeSet scopeSetLoop : scopeSetList) {
	        	builderScopeSetsMessageText.append("scope set: " + scopeSetLoop.toString() + "\n");
				if (scopeSetLoop.getName().equals(strPartVIOS))
					viosScopeSet = scopeSetLoop;
				if (scopeSetLoop.getName().equals(strPartLinux))
					linuxScopeSet = scopeSetLoop;
				if (scopeSetLoop.getName().equals(strPartAix))
					aixScopeSet = scopeSetLoop;
	        }
	        logger.debug("Scope sets scanned: \n" + builderScopeSetsMessageText.toString());
			
			// All three partition sets must exist. If any is missing, none are populated, even the
			// ones that were found.
			if ((linuxScopeSet == null) || (aixScopeSet == null) || (viosScopeSet == null)) {
				logger.debug("HMC population scopes skipped for Scope Set["+  hmcScopeSetName + 
						"] Scope Set partitions not found missing["
						+ ( (linuxScopeSet == null) ? "LINUX" : "")
						+ ( (aixScopeSet == null)   ? " AIX" : "")
						+ ( (viosScopeSet == null)  ? " VIOS" : "")
						+ 	"]"
						);        
				return;		//Leave now, do not process any of the HMC partition scope sets.
			}

	        //Check for active access entries on the partition scope sets
	        boolean isAixEnabled = false;
	        boolean isLinuxEnabled = false;
	        boolean isViosEnabled = false;

	        // A partition set counts as enabled when at least one access entry restricts scope to
	        // its pid. Entries without a restriction enable nothing.
	        List<AccessEntry> accessEntryList = modelApi.getAccessEntries();
	        StringBuilder builderAccessEntriesMessageText = new StringBuilder();
	        for (AccessEntry accessEntry : accessEntryList) {
	        	builderAccessEntriesMessageText.append("access entry: " + accessEntry.toString() + "\n");
				String scopeRestrictionPid = accessEntry.getScopeRestrictionPid();
				if (scopeRestrictionPid == null)
					continue;	//No restrictions
				// Because of the else-if chain, one entry enables at most one partition set.
				if (scopeRestrictionPid.equals(aixScopeSet.getPid()))  
					isAixEnabled = true;
				else if (scopeRestrictionPid.equals(linuxScopeSet.getPid()))  
					isLinuxEnabled = true;
				else if (scopeRestrictionPid.equals(viosScopeSet.getPid()))  
					isViosEnabled = true;
				}
	        logger.debug("Access entries scanned: \n" + builderAccessEntriesMessageText + "\n");
		

	        //Process the scope sets
	        if (isAixEnabled) {
				int aixCount = addScopesToPartitionScopeSet(ipAixArray, aixScopeSet, modelApi);
				logger.info("AIX partitions added to HMC Dynamic Scope Set: " + aixScopeSet.getName() + "    count: " + aixCount);
	        }
	        else {
	        	logger.debug("AIX scope set is currently disabled.");        
	        }
	        
	        if (isLinuxEnabled) {
		        int linuxCount = addScopesToPartitionScopeSet(ipLinuxArray, linuxScopeSet, modelApi);
				logger.info("Linux partitions added to HMC Dynamic Scope Set: " + linuxScopeSet.getName() + "    count: " + linuxCount);
	        }
	        else {
	        	logger.debug("Linux scope set is currently disabled.");        
	        }
	        
	        if (isViosEnabled) {
		        int viosCount = addScopesToPartitionScopeSet(ipViosArray, viosScopeSet, modelApi);
				logger.info("VIOS partitions added to HMC Dynamic Scope Set: " + viosScopeSet.getName() + "    count: " + viosCount);
	        }
	        else {
	        	logger.debug("VIOS scope set is currently disabled.");        
	        }

        }
        catch (Exception ex) {
        	// Only the exception message is logged, without a stack trace.
        	logger.error("Exception processing HMC creation" + ex.getMessage());
        	return;
        }
        finally {
            // The tracker is closed on every path, including the early returns, and failures while
            // closing are ignored.
            if (serviceTracker != null)
            	try {
            		serviceTracker.close();
            	}
            	catch (Exception e) {}
		}
	}


	/**
	 * Adds the valid, distinct IP addresses to the partition scope set and imports them into the model.
	 * @param ipArray IP addresses to add
	 * @param partitionScopeSet scope set receiving the addresses
	 * @param modelApi model API used for the import
	 * @return the number of scope elements added
	 */
	private static int addScopesToPartitionScopeSet(String[] ipArray, ScopeSet partitionScopeSet, IModelApiProvider modelApi) {
		HashSet<String> entrySet = new HashSet<String>();
		String trimmedIpAddress;
		ScopeElement ssElement = null;

		ArrayList<ScopeElement> partitionScopeElementList = new ArrayList<ScopeElement>();

		// loop through all the IP addresses  
		int count = 0;

		for (String ipAddress : ipArray) {
			trimmedIpAddress = ipAddress.trim();  // remove leading or trailing white space
			if (trimmedIpAddress.isEmpty())
				continue;

			if (entrySet.add(trimmedIpAddress) == false) {continue;} // no duplicates allowed

			// ScopeElement in the scope set MUST be IpAddress type
			ssElement = createScopeElement(trimmedIpAddress);
			
			if (ssElement == null) {
				logger.error("ScopeSet element not added; element is not a valid IP address: " + trimmedIpAddress);
				continue;  // done processing this scope element
			}
			// Counts elements added to the in-memory set, whether or not the import below
			// succeeds.
			count++;
			logger.debug("HMC Dynamic Scope Set adding LPAR scope [" + ssElement.getDisplayName() + "] to partition scope set[" + partitionScopeSet.getName() + "]");
			partitionScopeElementList.add(ssElement);
			partitionScopeSet.addScopeElement(ssElement);
		}

		if (partitionScopeElementList.size() > 0) {
			try {
				// All new elements are appended in one import. On failure the error is only
				// logged, and the in-memory additions stay in place.
				modelApi.importScopeElementsAppend(partitionScopeSet.getPid(), partitionScopeElementList);
			} catch (ModelApiException e) {
				logger.warn("Unable to add all scope elements", e);
			}
		}

		// 400 is only a warning threshold. It is checked after adding, and no address is refused
		// because of it.
		if ((partitionScopeSet.getScopeElements() != null ) && (partitionScopeSet.getScopeElements().size() >= 400)) {
			logger.warn("HMC Scope Set populating is exceeding the 400 ips, will not be adding more scope elements"
					+ " to partition Scope Set " + partitionScopeSet.getName()); 
		}
		return count;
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
		String IPADDRESS_PATTERN = "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";

		// Accepts dotted-quad IPv4 with each octet from 0 to 255 and up to two leading zeros
		// ("001"). Hostnames, IPv6 and surrounding whitespace fail. The pattern is compiled on
		// every call.
		Pattern pattern = Pattern.compile(IPADDRESS_PATTERN);
		// if it matches - fill in the element

		if (pattern.matcher(scope).matches()) {

			// Address, display name and name all get the same text.
			iab.setIpAddress(scope);
			iab.setDisplayName(scope);
			iab.setName(scope);
			return iab;
		}
		return null;


	}



}
