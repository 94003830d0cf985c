/*
 * Stand-in for the appliance's web server as the core finds it on disk: its keystore folder, its
 * configuration server.xml with the defaultKeyStore element, and its securityUtility that encodes
 * a password. When activated it lays them out at the web server's fixed paths from this bundle's
 * webserver/ folder, leaving whatever is already there.
 */
package com.ibm.servicestation.stubs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.osgi.framework.Bundle;
import org.osgi.service.component.ComponentContext;

public class WebServerStub {

	private static final String KEYSTORE_DIR = "/opt/ibm/servicestation/keystore";
	private static final String SERVER_XML = "/opt/ibm/servicestation/liberty/usr/servers/tsa/server.xml";
	private static final String SECURITY_UTILITY = "/opt/ibm/taddm/dist/external/wlp/bin/securityUtility";

	protected void activate(ComponentContext ctx) throws IOException {
		Bundle bundle = ctx.getBundleContext().getBundle();
		new File(KEYSTORE_DIR).mkdirs();
		layOut(bundle, "webserver/server.xml", new File(SERVER_XML));
		layOut(bundle, "webserver/securityUtility", new File(SECURITY_UTILITY)).setExecutable(true, false);
	}

	private static File layOut(Bundle bundle, String entry, File file) throws IOException {
		if (!file.exists()) {
			file.getParentFile().mkdirs();
			try (InputStream in = bundle.getEntry(entry).openStream()) {
				Files.copy(in, file.toPath());
			}
		}
		return file;
	}
}
