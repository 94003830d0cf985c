package com.ibm.servicestation.model;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.utils.IPUtils;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Counts the distinct IP addresses covered by a list of scope elements, after each element's own
 * exclusions are removed and overlapping results are merged.
 */
public class ScopeSet extends ModelObjectBase {
	private static final Log logger =
	        Log.getLog(MethodHandles.lookup().lookupClass());
	
	private List<ScopeElement> elements_;
	private boolean missing_;
	
	/**
	 * A new set is enabled until setEnabled(false) is called.
	 */
	private boolean enabled_ = true;

	public void addScopeElement(ScopeElement scopeElement) {
		if(elements_ == null) {
			elements_ = new ArrayList<ScopeElement>();
		}
		elements_.add(scopeElement);
	}

	/**
	 * Returns the live internal list, or null if no element was ever added.
	 */
	public List<ScopeElement> getScopeElements() {
		return elements_;
	}
	
	/**
	 * @return Returns the missing.
	 */
	public boolean isMissing() {
		return missing_;
	}
	
	/**
	 * @param missing The missing to set.
	 */
	public void setMissing(boolean missing) {
		this.missing_ = missing;
	}

	/**
	 * Replaces the scope elements with the given list.
	 * 
	 * @param scopeElements
	 */
	public void setScopeElements(List<ScopeElement> scopeElements) {
		// Copies entries into a fresh internal list, so later changes to the caller's list are not
		// seen. An empty list leaves elements_ null, and the count is then 0. A null argument
		// throws.
		elements_ = null;
		for(ScopeElement scopeElement : scopeElements) {
			addScopeElement(scopeElement);
		}
	}

	/**
	 * @return the boolean indicating whether this scope set is enabled
	 */
	public boolean isEnabled() {
		return enabled_;
	}

	/**
	 * @param enabled the status to set
	 */
	public void setEnabled(boolean enabled) {
		enabled_ = enabled;
	}

	/**
	 * 
	 * @return scopeSetCount
	 */
	public long getScopeSetCount() {		
		
		/*
		 * Build a cumulative IpRangeScope list containing the scope element
		 * count for each scope element in this scope set.
		 */
		ArrayList<IpRangeScope> cumulativeRangeScopeList = 
			new ArrayList<IpRangeScope>();
		
		List<ScopeElement> scopeElements = getScopeElements();
        if(scopeElements != null) {
			
			/*
			 * getScopeElementRanges will return an ArrayList<IpRangeScope>,
			 * but we want to end up with a single List<IpRangeScope> containing 
			 * the union of all of these ArrayList<IpRangeScope>s.
			 * 
			 * We will add the objects from each ArrayList<IpRangeScope> to a 
			 * new List<IpRangeScope>.
			 */
			for(ScopeElement element : scopeElements) {
				ArrayList<IpRangeScope> scopeElementRangeScopeList = 
					getScopeElementRanges(element);
				
				cumulativeRangeScopeList.addAll(scopeElementRangeScopeList);
			}
				
			/*
			 * Sort the ArrayList<IpRangeScope> by starting IP address using
			 * an instance of SortByStartingIpAddress.
			 */
			ArrayList<IpRangeScope> mergedRangeList = null;
			// mergeRangeList reads index 0, so an empty list must not reach it. A single range
			// needs no sorting or merging.
			if(cumulativeRangeScopeList.size() > 1) {
				Collections.sort(cumulativeRangeScopeList, 
						new SortByStartingIpAddress());
			
				// Merge overlapping and adjacent IP ranges together.
				mergedRangeList = mergeRangeList(cumulativeRangeScopeList);
			} else {
				mergedRangeList = cumulativeRangeScopeList;
			}
			
			long count = 0;
			for(IpRangeScope ipRangeScope : mergedRangeList) {
				String startIp = ipRangeScope.getStart();
				String endIp = ipRangeScope.getEnd();
				
				count += IPUtils.ipToLong(endIp) 
					- IPUtils.ipToLong(startIp) + 1;
			}
		    
			return count;
		} else {
			// No scope elements - no IP count
			return 0;
		}
	}

	/**
	 * 
	 * @param scopeElement a single scope element from this profile
	 * @return an array range of ip addresses (start & end ips)
	 */
	private ArrayList<IpRangeScope> getScopeElementRanges(ScopeElement scopeElement) {
		// Every range placed in rangeList is a newly created IpRangeScope. Trimming here and
		// merging later therefore change these copies, not the scope element's own range.
		ArrayList<IpRangeScope> rangeList = new ArrayList<IpRangeScope>();
		// First add the initial range to the list
		IpRangeScope rangeScope = null;
		// Type codes 0, 1 and 2 are tied to IpAddressScope, IpRangeScope and IpNetworkScope by the
		// casts. A code that disagrees with the element's class throws ClassCastException.
		if (scopeElement.getType() == IModelApiConstants.ADDRESS_SCOPE) {
			IpAddressScope ipAddressScope = (IpAddressScope) scopeElement;
			String ipAddress = ipAddressScope.getIpAddress();
			rangeScope = new IpRangeScope();
			rangeScope.setStart(ipAddress);
			rangeScope.setEnd(ipAddress);
			
		} else if (scopeElement.getType() == IModelApiConstants.RANGE_SCOPE) {
			IpRangeScope originalRangeScope = (IpRangeScope) scopeElement;
			String startIp = originalRangeScope.getStart();
			String endIp = originalRangeScope.getEnd();
			rangeScope = new IpRangeScope();
			
			// Swap the start and end IP's in the case of an
			// incorrect range being detected.
			if (IPUtils.ipToLong(startIp) > IPUtils.ipToLong(endIp)) {
				rangeScope.setStart(endIp);
				rangeScope.setEnd(startIp);
			} else {
			    rangeScope.setStart(startIp);
				rangeScope.setEnd(endIp);
			}
			
		} else if (scopeElement.getType() == IModelApiConstants.NETWORK_SCOPE) {
			IpNetworkScope networkScope = (IpNetworkScope) scopeElement;
			String[] networkRange = 
			    IPUtils.subnetToRange(networkScope.getIpAddress(), networkScope.getSubnetMask());
			rangeScope = new IpRangeScope();
			rangeScope.setStart(networkRange[0]);
			rangeScope.setEnd(networkRange[1]);
			
		} else {
			// An unknown type adds no range, so it contributes 0 to the count.
			logger.error("Unsupported scope element type: " + scopeElement.getType());
			return rangeList;
		}
		
		rangeList.add(rangeScope);
		
		/*
		 * Now process all exclusions for this scope element to truncate
		 * the range(s) present in rangeList.
		 */
		List<ScopeElement> exclusionList = scopeElement.getExclusions();
		if (exclusionList != null) {
			// Exclusions of any type other than 0, 1 or 2 are skipped without a log entry.
			for (ScopeElement exclusion : exclusionList) {
				if (exclusion.getType() == IModelApiConstants.ADDRESS_SCOPE) {
					this.processIpAddressExclusion((IpAddressScope) exclusion, rangeList);
					
				} else if (exclusion.getType() == IModelApiConstants.RANGE_SCOPE) {
					this.processIpRangeExclusion((IpRangeScope) exclusion, rangeList);
					
				} else if (exclusion.getType() == IModelApiConstants.NETWORK_SCOPE) {
					IpNetworkScope networkExclusion = (IpNetworkScope) exclusion;
					String[] rangeIpArray = 
						IPUtils.subnetToRange(networkExclusion.getIpAddress(), 
								networkExclusion.getSubnetMask());
					IpRangeScope newExclusion = new IpRangeScope();
					newExclusion.setStart(rangeIpArray[0]);
					newExclusion.setEnd(rangeIpArray[1]);

					this.processIpRangeExclusion(newExclusion, rangeList);
				}
			}
		}
		
		return rangeList;
	}
	
	/**
	 * 
	 * @param exclusion IpAddressScope
	 * @param rangeList the cumulative list of IpRangeScope(s) to be updated
	 * with the specified exclusion 
	 */
	private void processIpAddressExclusion(
			IpAddressScope exclusion, ArrayList<IpRangeScope> rangeList) {
		String ipExclusionAddress = exclusion.getIpAddress();
		long ipExclusionAddressLong = IPUtils.ipToLong(ipExclusionAddress);
		
		// Ranges in rangeList do not overlap, so the address can fall in at most one of them. The
		// loop must stop after changing the list, because the for-each iterator fails on the next
		// call once the list has been modified.
		for (IpRangeScope rangeScope : rangeList) {
		
			String startIp = rangeScope.getStart();
			String endIp = rangeScope.getEnd();
			long startIpLong = IPUtils.ipToLong(startIp);
			long endIpLong = IPUtils.ipToLong(endIp);
			
			// Five possible cases:
			
			// Case 1: The ipExclusionAddressLong lies outside this
			// IpRangeScope, so check the next one.
			if (ipExclusionAddressLong < startIpLong ||
			    ipExclusionAddressLong > endIpLong) {
				continue;
				
			// Case 2: The ipExclusionAddressLong is equal to both startIpLong and
			// equal to endIpLong (it's an exact hit).
			} else if (ipExclusionAddressLong == startIpLong &&
					   ipExclusionAddressLong == endIpLong) {
				// Remove the IpRangeScope from the list
				rangeList.remove(rangeScope);

				// Case 3: The ipExclusionAddressLong matches the start IP
			} else if (ipExclusionAddressLong == startIpLong) {
				String newStartIp = 
					IPUtils.longToIp(ipExclusionAddressLong + 1);
				rangeScope.setStart(newStartIp);
				
			// Case 4: The ipExclusionAddressLong matches the end IP
			} else if (ipExclusionAddressLong == endIpLong) {
				String newEndIp = 
					IPUtils.longToIp(ipExclusionAddressLong - 1);
				rangeScope.setEnd(newEndIp);
				
			// Case 5: The ipExclusionAddressLong lies within the range,
			// but needs to be excluded from the range which results
			// in two new ranges formed from the single entry.
			} else {
				String newEndIp = 
					IPUtils.longToIp(ipExclusionAddressLong - 1);
				rangeScope.setEnd(newEndIp);
				
				String newStartIp = 
					IPUtils.longToIp(ipExclusionAddressLong + 1);
				IpRangeScope newIpRangeScope = new IpRangeScope();
				newIpRangeScope.setStart(newStartIp);
				newIpRangeScope.setEnd(endIp);
				rangeList.add(newIpRangeScope);
			}
			
			break;
		}
	}

	/**
	 * 
	 * @param exclusion
	 * @param rangeList the cumulative list of IpRangeScope(s) to be updated
	 * with the specified exclusion 
	 */
	private void processIpRangeExclusion(
			IpRangeScope exclusion, ArrayList<IpRangeScope> rangeList) {
		String exclusionRangeStart = exclusion.getStart();
		String exclusionRangeEnd = exclusion.getEnd();
		long exclusionRangeStartLong = IPUtils.ipToLong(exclusionRangeStart);
		long exclusionRangeEndLong = IPUtils.ipToLong(exclusionRangeEnd);
		
		/*
		 * Swap the start and end IP's in the case of an incorrect range 
		 * being detected.
		 */
		if (exclusionRangeStartLong > exclusionRangeEndLong) {
			long tempStartLong = exclusionRangeStartLong;
			exclusionRangeStartLong = exclusionRangeEndLong;
			exclusionRangeEndLong = tempStartLong;
			
			// The swap is also written back onto the exclusion object itself, not just the local
			// longs.
			String tempStart = exclusionRangeStart;
			exclusion.setStart(exclusion.getEnd());
			exclusion.setEnd(tempStart);
		}

		// Removals go through the iterator so the loop can continue over later ranges. An
		// exclusion can cover several of them.
		for (Iterator<IpRangeScope> iterator = rangeList.iterator(); iterator.hasNext();) {
			IpRangeScope rangeScope = iterator.next();
		
			String startIp = rangeScope.getStart();
			String endIp = rangeScope.getEnd();
			long startIpLong = IPUtils.ipToLong(startIp);
			long endIpLong = IPUtils.ipToLong(endIp);
			
				// Six possible cases:
				
				// Case 1: The exclusionRangeStartLong lies below startIpLong
				// and the exclusionRangeEndLong extends beyond endIpLong.
				if (exclusionRangeStartLong < startIpLong &&
						exclusionRangeEndLong > endIpLong) {
					// Remove the IpRangeScope from the list
					iterator.remove();
					
				// Case 2: The exclusionRangeStartLong is equal to startIpLong
				// and the exclusionRangeEndLong extends beyond endIpLong.
				} else if (exclusionRangeStartLong == startIpLong &&
						exclusionRangeEndLong > endIpLong) {
					// Remove the IpRangeScope from the list
					iterator.remove();
					
				// Case 3: The exclusionRangeStartLong lies below startIpLong
				// and the exclusionRangeEndLong is equal to endIpLong.
				} else if (exclusionRangeStartLong < startIpLong &&
						exclusionRangeEndLong == endIpLong) {
					// Remove the IpRangeScope from the list
					iterator.remove();
					
				// Case 4: The exclusion IpRangeScope is equal to the given 
				// IpRangeScope:  Exact hit.
				} else if (exclusionRangeStartLong == startIpLong &&
						   exclusionRangeEndLong == endIpLong) {
					// Remove the IpRangeScope from the list
					iterator.remove();
					
				// Case 5: The exclusion IpRangeScope lies entirely outside
				// the given IpRangeScope.
				} else if (exclusionRangeStartLong > endIpLong ||
						   exclusionRangeEndLong < startIpLong) {
					// Skip over	
					
				// Case 6: Partial hits.
				} else if (exclusionRangeStartLong < startIpLong &&
						   exclusionRangeEndLong < endIpLong) {
					String newStartIp = 
						IPUtils.longToIp(exclusionRangeEndLong + 1);
					rangeScope.setStart(newStartIp);
				} else if (exclusionRangeStartLong > startIpLong &&
						   exclusionRangeEndLong > endIpLong) {
					String newEndIp = 
						IPUtils.longToIp(exclusionRangeStartLong - 1);
					rangeScope.setEnd(newEndIp);
				} else {
					// The exclusion lies within the IpRangeScope, so the
					// range is split in two around it.
					String newEndIp = 
						IPUtils.longToIp(exclusionRangeStartLong - 1);
					rangeScope.setEnd(newEndIp);
					
					String newStartIp = 
						IPUtils.longToIp(exclusionRangeEndLong + 1);
					IpRangeScope newIpRangeScope = new IpRangeScope();
					newIpRangeScope.setStart(newStartIp);
					newIpRangeScope.setEnd(endIp);
					// Adding to the list invalidates the iterator, so the loop has to stop here.
					// An exclusion inside one range cannot reach the other, non-overlapping
					// ranges.
					rangeList.add(newIpRangeScope);
					break;
				}
		}

	}
	
	private
	/**
	 * 
	 * @param inputList
	 * @return mergedList of IpRangeScope objects with adjacent and overlapping
	 * IpRangeScope objects merged
	 */
	ArrayList<IpRangeScope> mergeRangeList(ArrayList<IpRangeScope> inputList) {
		
		// Expects a non-empty input sorted by start address. The merged list reuses input objects
		// and extends them in place with setEnd.
		ArrayList<IpRangeScope> mergedList = new ArrayList<IpRangeScope>();
		
		// Pre-populate merged list with entry at index 0
		mergedList.add(inputList.get(0));
		
		for (int x=1; x<inputList.size(); x++) {
			/*
			 * Two variables of interest:
			 * 
			 * lastMergedRangeScope - the last entry in the merged list
			 * thisRangeScope - the current entry in the input list of 
			 * IpRangeScope(s)
			 */
			IpRangeScope lastMergedRangeScope = 
				mergedList.get(mergedList.size() - 1);
			
			String mergedStartIp = lastMergedRangeScope.getStart();
			String mergedEndIp = lastMergedRangeScope.getEnd();
			long mergedStartIpLong = IPUtils.ipToLong(mergedStartIp);
			long mergedEndIpLong = IPUtils.ipToLong(mergedEndIp);
			
			IpRangeScope thisRangeScope = inputList.get(x);
			String thisStartIp = thisRangeScope.getStart();
			String thisEndIp = thisRangeScope.getEnd();
			long thisStartIpLong = IPUtils.ipToLong(thisStartIp);
			long thisEndIpLong = IPUtils.ipToLong(thisEndIp);
			
			/*
			 * 1. Does the lastMergedRangeScope.endIP come before the
			 * thisRangeScope.startIp?  If so, just add thisRangeScope to
			 * mergedList.
			 */
			if (thisStartIpLong > mergedEndIpLong) {
				mergedList.add(thisRangeScope);
			
			/*
			 * 2. Are the lastMergedRangeScope.endIp and the thisRangeScope
			 * right next to each other?
			 */
			} else if (mergedEndIpLong == 
				thisStartIpLong - 1) {
				lastMergedRangeScope.setEnd(thisRangeScope.getEnd());
			
			/*
			 * 3.  Do the two IP Ranges overlap?
			 */
			} else if (mergedEndIpLong >= thisStartIpLong &&
					thisEndIpLong > mergedEndIpLong) {
				
				lastMergedRangeScope.setEnd(thisRangeScope.getEnd());
			
			} else if (mergedStartIpLong <= thisStartIpLong &&
			           mergedEndIpLong >= thisEndIpLong) {
				/*
				 * 4.  The lastMergedRangeScope IP range includes
				 * the thisRangeScope IP range.
				 */
				// Do nothing;
				
			} else {
				logger.error("Unaccounted for merge case - " + 
						"lastMergedRangeScope: " + lastMergedRangeScope + "\n" +
						"                             thisRangeScope:       " + thisRangeScope);
			}
		}
		
		return mergedList;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ScopeSetBean [elements=");
		builder.append(String.valueOf(this.elements_));
		builder.append(", displayName=");
		builder.append(this.displayName);
		builder.append(", name=");
		builder.append(this.name);
		builder.append(", pid=");
		builder.append(this.pid);
		builder.append(", isMissing()=");
		builder.append(this.isMissing());
		builder.append(", isEnabled()=");
		builder.append(this.isEnabled());
		builder.append("]");
		return builder.toString();
	}
	
	/**
	 * Comparator for this class called SortByStartingIpAddress.
	 * Sorts a set of IpRangeScope objects by their starting IP address (low to
	 * high).
	 */
	private class SortByStartingIpAddress implements Comparator<IpRangeScope> {

	    // overriding the compare method
	    @Override
	    public int compare(IpRangeScope a, IpRangeScope b) {
	    	String aStartIp = a.getStart();
	    	String bStartIp = b.getStart();
	    	long aStartIpLong = IPUtils.ipToLong(aStartIp);
	    	long bStartIpLong = IPUtils.ipToLong(bStartIp);
	 		
	        // The long difference is reduced to its sign rather than cast to int, which could lose
	        // the sign.
	        long r = aStartIpLong - bStartIpLong;
	        if (r > 0) {
	            return 1;
	        } else if (r < 0) {
	            return -1;
	        }
	        return 0;
	    }
		
	}
}
