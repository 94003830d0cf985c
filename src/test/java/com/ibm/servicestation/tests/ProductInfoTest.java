package com.ibm.servicestation.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;

import com.ibm.servicestation.connectivity.IEntityIdProvider;
import com.ibm.servicestation.health.IHealthProvider;
import com.ibm.servicestation.product.IProductInfo;
import com.ibm.servicestation.utils.Locations;
import com.ibm.servicestation.utils.NativeCommand;

/**
 * The product information as other bundles read it: a version from the update service, the
 * system name from the host name command or else the primary system, the machine from the entity
 * id provider, and the entity id as it is at each call.
 */
@RunWith(OsgiRunner.class)
public class ProductInfoTest {

	@Test
	public void everyAnswerComesFromItsSource() throws Exception {
		IProductInfo info = Services.get(IProductInfo.class);
		IEntityIdProvider ids = Services.get(IEntityIdProvider.class);

		assertNotNull(info.getProductVersion());

		// hostnamectl answers where systemd runs; elsewhere (a container) the primary system names it
		NativeCommand hostnamectl = new NativeCommand();
		ServiceReference<IHealthProvider> primary = Services.context()
				.getServiceReferences(IHealthProvider.class, "(system.name=*)").iterator().next();
		String name = hostnamectl.execWait("hostnamectl status --static") == 0 ? hostnamectl.getCommandOutput().trim()
				: (String) primary.getProperty("system.name");
		assertNotNull(name);
		assertEquals(name, info.getSystemName());

		String[] machine = ids.getMachineInfo();
		boolean known = machine != null && machine.length == 2;
		assertEquals(known ? machine[0] : "UNKNOWN", info.getSystemSerial());
		assertEquals(known ? machine[1] : "UNKNOWN", info.getSystemManufacturer());

		File idFile = Locations.getStateLocation(stubs()).append("entityid").toFile();
		byte[] idBefore = idFile.exists() ? Files.readAllBytes(idFile.toPath()) : null;
		try {
			Files.deleteIfExists(idFile.toPath());
			assertNull(info.getEntityId());
			String id = ids.createEntityId(false);
			assertNotNull(id);
			assertEquals(id, info.getEntityId());
		} finally {
			if (idBefore == null)
				Files.deleteIfExists(idFile.toPath());
			else
				Files.write(idFile.toPath(), idBefore);
		}
	}

	private static Bundle stubs() {
		for (Bundle b : Services.context().getBundles()) {
			if ("com.ibm.servicestation.stubs".equals(b.getSymbolicName()))
				return b;
		}
		throw new AssertionError("No stand-ins bundle");
	}
}
