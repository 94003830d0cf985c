/*
 * Presents an Iterable of a subtype as an Iterable of its supertype without copying, by wrapping
 * each iterator it hands out.
 */
package com.ibm.servicestation.utils;

import java.util.Iterator;

public class BridgingIterable<T, S extends T> implements Iterable<T> {

	public static <T, S extends T> Iterable<T> create(Iterable<S> wrapped) {
		return new BridgingIterable<T, S>(wrapped);
	}

	static final String COPYRIGHT =
			"Example Vendor Confidential\n"
					+ "Technical Support Appliance Version 2 Release 11 Modification 0\n"
					+ "(C) Copyright Example Vendor 2011, 2022";

	private final Iterable<S> wrapped;

	public BridgingIterable(Iterable<S> wrapped) {
		this.wrapped = wrapped;
	}

	@Override
	public Iterator<T> iterator() {
		// Each call opens a fresh iterator on the wrapped Iterable; remove leaves the underlying
		// collection unchanged.
		final Iterator<S> iter = wrapped.iterator();
		return new Iterator<T>() {

			@Override
			public boolean hasNext() {
				return iter.hasNext();
			}

			@Override
			public T next() {
				return iter.next();
			}

			@Override
			public void remove() {
			}
		};
	}

}
