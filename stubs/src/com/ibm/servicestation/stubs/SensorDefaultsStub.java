/*
 * Stand-in for the discovery manager's sensor settings as the core finds them on disk: the sensor
 * defaults serviceStationSensor.properties in the discovery manager's plug-in folder, and the state
 * folder of the appliance's discovery manager bundle (com.ibm.servicestation.taddm) in the
 * appliance workspace, where the appliance keeps its overrides of those defaults. When activated it
 * lays out the defaults from this bundle's discoverymanager/ folder and makes the state folder,
 * leaving whatever is already there.
 */
package com.ibm.servicestation.stubs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.osgi.service.component.ComponentContext;

public class SensorDefaultsStub {

	private static final String DEFAULTS = "/opt/ibm/taddm/dist/osgi/plugins/serviceStationSensor.properties";
	private static final String STATE_DIR = "/opt/ibm/servicestation/workspace/.metadata/.plugins/com.ibm.servicestation.taddm";

	protected void activate(ComponentContext ctx) throws IOException {
		File defaults = new File(DEFAULTS);
		if (!defaults.exists()) {
			defaults.getParentFile().mkdirs();
			try (InputStream in = ctx.getBundleContext().getBundle().getEntry("discoverymanager/serviceStationSensor.properties")
					.openStream()) {
				Files.copy(in, defaults.toPath());
			}
		}
		new File(STATE_DIR).mkdirs();
	}
}
