/*
 * Stand-in for the service agent program's entity id provider (connectivity.IEntityIdProvider):
 * the entity id under which the vendor's support knows the appliance, and the machine's serial
 * number and manufacturer. The real provider gets the id when the appliance registers with the
 * vendor, trying again on request; this one makes it at once, "EPS/" and a random UUID, and keeps
 * it in the file "entityid" of its bundle's state folder in the workspace until that file is
 * removed. The machine information is read from the firmware's DMI table (/sys/class/dmi/id); a
 * machine without one has none.
 */
package com.ibm.servicestation.stubs;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;

import org.osgi.service.component.ComponentContext;

import com.ibm.servicestation.connectivity.IEntityIdProvider;
import com.ibm.servicestation.utils.Locations;

public class EntityIdProviderStub implements IEntityIdProvider {

	static final String ID_FILE = "entityid";

	private static final String DMI = "/sys/class/dmi/id/";

	private File file;

	protected void activate(ComponentContext ctx) {
		file = Locations.getStateLocation(ctx.getBundleContext().getBundle()).append(ID_FILE).toFile();
	}

	@Override
	public synchronized String createEntityId(boolean retry) {
		String id = getEntityId();
		if (id == null) {
			id = "EPS/" + UUID.randomUUID();
			try {
				Files.write(file.toPath(), id.getBytes(StandardCharsets.UTF_8));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return id;
	}

	@Override
	public synchronized String getEntityId() {
		try {
			return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public String[] getMachineInfo() {
		try {
			return new String[] { dmi("product_serial"), dmi("sys_vendor") };
		} catch (IOException e) {
			return null;
		}
	}

	private static String dmi(String name) throws IOException {
		return new String(Files.readAllBytes(Paths.get(DMI + name)), StandardCharsets.UTF_8).trim();
	}
}
