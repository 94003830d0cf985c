/*
 * Typed view over a string-keyed map of paging options: depth, fetch size, position, total size
 * and whether to fetch the total size. Each option has a presence check, a getter that casts the
 * stored value, and a setter that stores it boxed under its key.
 */
package com.ibm.servicestation.model;

import java.util.HashMap;

public class ResultsProperties extends HashMap<String, Object>
{
	static final String COPYRIGHT = "Example Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

	private static final long serialVersionUID = 1L;

	public static final String  DEPTH           = "depth";
	public static final String  FETCH_SIZE      = "fetchSize";
	public static final String  FETCH_TOTAL_SIZE = "fetchTotalSize";
	public static final String  POSITION        = "position";
	public static final String  TOTAL_SIZE      = "totalSize";

	public boolean isDepth() {
		return containsKey(DEPTH);
	}

	/**
	 * Returns null when the key is absent; a non-Integer value put under this key through the map
	 * itself makes the cast throw ClassCastException.
	 */
	public Integer getDepth() {
		return (Integer) get(DEPTH);
	}

	public boolean isFetchSize() {
		return containsKey(FETCH_SIZE);
	}

	public Integer getFetchSize() {
		return (Integer) get(FETCH_SIZE);
	}

	public boolean isPosition() {
		return containsKey(POSITION);
	}

	public Integer getPosition() {
		return (Integer) get(POSITION);
	}

	public boolean isTotalSize() {
		return containsKey(TOTAL_SIZE);
	}

	public Integer getTotalSize() {
		return (Integer) get(TOTAL_SIZE);
	}

	public boolean isFetchTotalSize() {
		return containsKey(FETCH_TOTAL_SIZE);
	}

	/**
	 * Unlike the Integer getters this one unboxes, so it throws NullPointerException when the key
	 * is absent; check isFetchTotalSize first.
	 */
	public boolean getFetchTotalSize() {
		return ((Boolean) get(FETCH_TOTAL_SIZE)).booleanValue();
	}

	public void setDepth(final int depth) {
		put(DEPTH, depth);
	}

	public void setFetchSize(final int fetchSize) {
		put(FETCH_SIZE, fetchSize);
	}

	public void setFetchTotalSize(final boolean fetchTotalSize) {
		put(FETCH_TOTAL_SIZE, fetchTotalSize);
	}

	public void setPosition(final int position) {
		put(POSITION, position);
	}

	public void setTotalSize(final int totalSize) {
		put(TOTAL_SIZE, totalSize);
	}
}
