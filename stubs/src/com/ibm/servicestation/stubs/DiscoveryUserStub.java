/*
 * Stand-in for the appliance OS's accounts as the core finds them on disk: the home folders of the
 * discovery user taddmusr (whose .ssh folder holds the scope sets' SSH keys) and of the appliance
 * user tsa (where the keys are backed up). When activated it makes /home/taddmusr and /home/tsa,
 * leaving whatever is already there. The accounts themselves (users taddmusr and tsa, groups
 * taddmusr and tsagroup), to which the core gives these files, are the machine's.
 */
package com.ibm.servicestation.stubs;

import java.io.File;

import org.osgi.service.component.ComponentContext;

public class DiscoveryUserStub {

	private static final String[] HOMES = { "/home/taddmusr", "/home/tsa" };

	protected void activate(ComponentContext ctx) {
		for (String home : HOMES)
			new File(home).mkdirs();
	}
}
