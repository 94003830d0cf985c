package com.ibm.servicestation.utils;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.RandomStringUtils;

/**
 * Holds tokens with their creation times in an unsynchronized map.
 */
public class CacheCSRFToken {

	/**
	 * Cached tokens with their creation times
	 */
	HashMap<String, Long> cache_ = new HashMap<String, Long>();
	
	/**
	 *  constant for the token expiry time in milliseconds
	 */
	private final long EXPIRING_TIME_DEFAULT = 5 * 60 * 1000;
	
	/**
	 *  constant for maximum number of tokens 
	 */
	private final long MAX_TOKENS = 50;
	
	static final String COPYRIGHT =
			"Example Vendor Confidential\n"
					+ "Technical Support Appliance Version 2 Release 11 Modification 0\n"
					+ "(C) Copyright Example Vendor 2011, 2022";

	public void put(String token) {
		// Once more than 50 tokens are held the whole map is dropped. Example: with 51 stored, the
		// next put leaves only the new token.
		if (cache_.size() > MAX_TOKENS) {
			cache_ = new HashMap<String, Long>();
		}

		cache_.put(token,System.currentTimeMillis());
	}

	/**
	 * Returns whether the token is cached
	 * @param token the token to look up
	 * @return true if the token is found in the cache
	 */
	public boolean get(String token)  {
		Long values =  cache_.get(token);
		return values!=null;
	}
	
	
	/**
	 * Removes the token from the cache
	 * @param token the token to remove
	 * @return true if the token was found in the cache
	 */
	public boolean remove(String token)  {
		 return (cache_.remove(token)!=null);
	}
	
	/**
	 * Removes expired tokens
	 */
	public void removeExpired()  {
		
		List<String>removeList = new ArrayList<String>();
		for (String key : cache_.keySet()) {
			   long timeEnlapsed = calculateElapsedTime(cache_.get(key));
			   // An age of exactly 300000 ms is kept; only older entries are removed.
			   if (timeEnlapsed > EXPIRING_TIME_DEFAULT) {
				   removeList.add(key);
			   }
		}
		// Removal is deferred to this loop so the map is not changed while its key set is being
		// iterated.
		for (String removeItem : removeList) {
			   cache_.remove(removeItem);
		}
	}
	
	public static String generateRandomCSRFToken()
	{
		// 20 characters, letters and digits only, drawn using SecureRandom.
		return RandomStringUtils.random(20, 0, 0, true, true, null, new SecureRandom());
	}
	
	public int size()
	{
		return cache_.size();
	}
	
	private long calculateElapsedTime(long createdTime) {
		 return (System.currentTimeMillis() - createdTime);
	}

}
