package com.ibm.servicestation.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A scope set counts the distinct addresses of its address, range and network elements after each
 * element's exclusions are taken out.
 */
public class ScopeSetTest {

	private static IpAddressScope address(String a) {
		return IpAddressScope.fromExternalForm(a);
	}

	private static IpRangeScope range(String r) {
		return IpRangeScope.fromExternalForm(r);
	}

	private static IpNetworkScope network(String n) {
		return IpNetworkScope.fromExternalForm(n);
	}

	@Test
	public void countsDistinctAddressesLessExclusions() {
		assertEquals(0, new ScopeSet().getScopeSetCount());
		ScopeSet single = new ScopeSet();
		single.addScopeElement(network("10.0.1.0/255.255.255.0"));
		assertEquals(256, single.getScopeSetCount());

		ScopeSet set = new ScopeSet();
		// 10.0.0.1-10 without .3 (splits the range) and without .8-.20 (given backwards): 6 left
		IpRangeScope r = range("10.0.0.1-10.0.0.10");
		r.addExclusion(address("10.0.0.3"));
		r.addExclusion(range("10.0.0.20-10.0.0.8"));
		set.addScopeElement(r);
		// inside the range: counted once
		set.addScopeElement(address("10.0.0.5"));
		// a /24 without its upper /25: 128
		IpNetworkScope n = network("10.0.1.0/255.255.255.0");
		n.addExclusion(network("10.0.1.128/255.255.255.128"));
		set.addScopeElement(n);
		// a backwards range and one overlapping it: 10.0.2.1-15, 15
		set.addScopeElement(range("10.0.2.10-10.0.2.1"));
		set.addScopeElement(range("10.0.2.5-10.0.2.15"));
		// an excluded single address leaves nothing
		IpAddressScope gone = address("10.0.3.1");
		gone.addExclusion(address("10.0.3.1"));
		set.addScopeElement(gone);
		assertEquals(6 + 128 + 15, set.getScopeSetCount());
	}
}
