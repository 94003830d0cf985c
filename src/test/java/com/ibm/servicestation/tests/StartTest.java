package com.ibm.servicestation.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.runtime.Platform;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.Bundle;

import com.ibm.servicestation.core.Activator;
import com.ibm.servicestation.core.Messages;
import com.ibm.servicestation.logging.Log;

/**
 * The appliance core starts in its host: the bundle set of the start comes up ACTIVE, the core's
 * state folder lies in the workspace, its log is written there and its messages are loaded.
 */
@RunWith(OsgiRunner.class)
public class StartTest {

	@Test
	public void coreStartsWithStateLogAndMessages() throws Exception {
		for (Bundle b : Services.context().getBundles()) {
			if (b.getHeaders().get("Fragment-Host") == null)
				assertEquals(b.getSymbolicName(), Bundle.ACTIVE, b.getState());
		}
		File workspace = Platform.getLocation().toFile();
		File state = Activator.getStateDir().toFile();
		assertEquals(new File(workspace, ".metadata/.plugins/com.ibm.servicestation.core"), state);

		Log.getLog(StartTest.class).info("start test line");
		File log = new File(workspace, "logs/servicestation0.log");
		String text = new String(Files.readAllBytes(log.toPath()));
		assertTrue(text, text.contains("INFO (com.ibm.servicestation.tests.StartTest) : start test line"));

		assertNotNull(Messages.no_service);
		assertEquals(11, Messages.ica_friendly_names.split("\\s*,\\s*").length);
	}
}
