/*
 * Stand-in for the service agent program's inventory reporter (com.ibm.esa.inventory
 * IInventoryReporter), which sends the appliance's inventory archives to the vendor's support.
 * This one sends nothing: it keeps a copy of each archive it is given, named "<time>_<archive
 * name>", in the folder "inventory" of its bundle's state folder in the workspace, and acknowledges
 * it.
 */
package com.ibm.servicestation.stubs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.osgi.service.component.ComponentContext;

import com.ibm.esa.inventory.IInventoryReporter;
import com.ibm.servicestation.utils.Locations;

public class InventoryReporterStub implements IInventoryReporter {

	static final String FOLDER = "inventory";

	private File folder;

	protected void activate(ComponentContext ctx) {
		folder = Locations.getStateLocation(ctx.getBundleContext().getBundle()).append(FOLDER).toFile();
	}

	@Override
	public synchronized boolean reportInventory(File inventory, String source) throws IOException {
		folder.mkdirs();
		Files.copy(inventory.toPath(), new File(folder, System.currentTimeMillis() + "_" + inventory.getName()).toPath());
		return true;
	}
}
