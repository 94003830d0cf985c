/*
 * Checks the health that the OSGi services report, with each test run inside the framework by
 * OsgiRunner. One test compares the overall health's children with what each registered
 * IHealthProvider returns, one follows the registration health as the contact configuration and
 * the entity id file change, and one follows the notification health as receivers come and go
 * while debug is on. The await helper polls a health source until a message appears or disappears,
 * and without disables a component of the stubs bundle for one piece of work. Each test puts back
 * the configuration, files, registrations and debug flag it changed, in finally blocks.
 */
package com.ibm.servicestation.tests;

import static com.ibm.servicestation.tests.Services.messages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.component.runtime.ServiceComponentRuntime;
import org.osgi.service.component.runtime.dto.ComponentDescriptionDTO;

import com.ibm.esa.config.IConfigurationAdmin;
import com.ibm.servicestation.connectivity.IEntityIdProvider;
import com.ibm.servicestation.enable.IEnableAdmin;
import com.ibm.servicestation.health.Health;
import com.ibm.servicestation.health.IHealthConstants;
import com.ibm.servicestation.health.IHealthProvider;
import com.ibm.servicestation.health.ISystemHealth;
import com.ibm.servicestation.model.IModelApi;
import com.ibm.servicestation.notification.IRemoteNotificationReceiver;
import com.ibm.servicestation.notification.ReceiverSettings;
import com.ibm.servicestation.tests.Services.Work;
import com.ibm.servicestation.utils.Locations;

/**
 * The appliance's health as other bundles read it: the overall health of every provider and of
 * the primary system, the registration's health from the contact and the entity id, and the
 * notification receivers' health while debugging.
 */
@RunWith(OsgiRunner.class)
public class HealthTest implements IHealthConstants {

	/**
	 * Symbolic name of the bundle whose components get disabled and whose state location holds the
	 * entity id file.
	 */
	private static final String STUBS = "com.ibm.servicestation.stubs";
	/**
	 * PID of the contact configuration that the registration health reads its company and contact
	 * lines from.
	 */
	private static final String CONTACT = "com.ibm.esa.DefaultContact";

	/**
	 * The health, once its messages hold the text (or no longer hold it), waiting up to 20 seconds.
	 */
	private static Health await(Callable<Health> health, String text, boolean present) throws Exception {
		// The deadline is fixed once, so the total wait is about 20 seconds however slow each
		// health call is; the loop fails only on a pass that finds the text still wrong after the
		// deadline.
		long end = System.currentTimeMillis() + 20000;
		Health h;
		// The health is fetched anew on every pass and kept in h, so the value returned is the one
		// whose messages matched; present true waits for the text to appear, false waits for it to
		// go.
		while (messages(h = health.call()).contains(text) != present) {
			if (System.currentTimeMillis() > end)
				fail((present ? "No \"" : "Still \"") + text + "\" in " + messages(h));
			Thread.sleep(100);
		}
		return h;
	}

	/**
	 * Sorted so that the provider order does not matter when two lists are compared; duplicates
	 * are kept, so each type must also occur the same number of times.
	 */
	private static List<String> types(List<Health> healths) {
		List<String> types = new ArrayList<String>();
		for (Health h : healths)
			types.add(h.getType());
		Collections.sort(types);
		return types;
	}

	/**
	 * Throwing AssertionError makes a missing bundle fail the test with its name, rather than
	 * passing null on to the component runtime.
	 */
	private static Bundle stubs() {
		for (Bundle b : Services.context().getBundles()) {
			if (STUBS.equals(b.getSymbolicName()))
				return b;
		}
		throw new AssertionError("No bundle " + STUBS);
	}

	/**
	 * Runs the work with a component of the stand-ins disabled, as the console's scr:disable does.
	 */
	private static void without(String component, Work work) throws Exception {
		ServiceComponentRuntime scr = Services.get(ServiceComponentRuntime.class);
		ComponentDescriptionDTO description = scr.getComponentDescriptionDTO(stubs(), component);
		// getValue blocks until the runtime has finished disabling, so the work starts only once
		// the component is gone; the health may still lag behind, which is why callers use await.
		scr.disableComponent(description).getValue();
		try {
			work.run();
		} finally {
			// Re-enabled in finally so that a failing assertion inside the work does not leave the
			// component disabled for later tests.
			scr.enableComponent(description).getValue();
		}
	}

	@Test
	public void overallHoldsEveryProvidersHealthAndFollowsTheirChanges() throws Exception {
		ISystemHealth system = Services.get(ISystemHealth.class);
		Services.get(IModelApi.class);
		Health overall = system.getOverall();
		assertEquals("Overall", overall.getType());
		List<Health> expected = new ArrayList<Health>();
		// The expected list is built by asking every registered provider directly; providers that
		// return null are left out, because the overall health is expected to hold no child for
		// them.
		for (ServiceReference<IHealthProvider> ref : Services.context().getServiceReferences(IHealthProvider.class, null)) {
			Health h = Services.context().getService(ref).getHealth();
			if (h != null)
				expected.add(h);
		}
		// Only the types are compared, not the severities or messages, since those can change
		// between the two reads.
		assertEquals(types(expected), types(overall.getChildren()));
		assertTrue(types(overall.getChildren()).containsAll(Arrays.asList(MAIN_TYPE, DISCOVERY_MGR_TYPE, REGISTRATION_TYPE)));

		String noPrimary = "No primary system is available.";
		// Checked first so that the later await really sees a change caused by disabling the
		// component.
		assertFalse(messages(system.getOverall()).contains(noPrimary));
		// Without the primary system component the overall turns SEVERE and loses its MAIN_TYPE
		// child; after the component is re-enabled, the await below waits for the message to go
		// again, so later tests find a primary system.
		without(STUBS + ".primarysystem", () -> {
			Health h = await(system::getOverall, noPrimary, true);
			assertEquals(SEVERE, h.getSeverity());
			assertFalse(types(h.getChildren()).contains(MAIN_TYPE));
		});
		await(system::getOverall, noPrimary, false);
	}

	@Test
	public void registrationNeedsContactLocationAndEntityId() throws Exception {
		IHealthProvider registration = Services.health("com.ibm.servicestation.internal.registration.Registration");
		IEntityIdProvider ids = Services.get(IEntityIdProvider.class);
		Configuration contact = Services.get(IConfigurationAdmin.class).getConfiguration(CONTACT);
		// getProperties is null when the configuration had no properties yet; the finally block
		// then deletes the configuration instead of restoring it.
		Dictionary<String, Object> contactBefore = contact.getProperties();
		File idFile = Locations.getStateLocation(stubs()).append("entityid").toFile();
		// The entity id file's old content is kept, or null when it did not exist, so that it can
		// be put back or removed afterwards.
		byte[] idBefore = idFile.exists() ? Files.readAllBytes(idFile.toPath()) : null;
		try {
			Hashtable<String, Object> props = new Hashtable<String, Object>();
			props.put("contact.company", "Example Widgets");
			props.put("contact.email", "[not provided]");
			contact.update(props);
			// The configuration update reaches the registration asynchronously, so the test waits
			// for the company line before reading the severity.
			await(registration::getHealth, "Company: Example Widgets", true);
			assertNotNull(ids.createEntityId(false));
			Health ok = registration.getHealth();
			assertEquals(REGISTRATION_TYPE, ok.getType());
			assertEquals(OK, ok.getSeverity());
			assertEquals("OK\nCompany: Example Widgets", messages(ok));

			// With the id file removed, the health is read right away and drops to MINOR,
			// repeating the submit message twice before the company line.
			Files.delete(idFile.toPath());
			Health noId = registration.getHealth();
			assertEquals(MINOR, noId.getSeverity());
			assertEquals("The registration could not be submitted.\nThe registration could not be submitted.\nCompany: Example Widgets",
					messages(noId));

			// Removing the company makes the health print "Company: null", and the new contact
			// email adds a Contact line.
			props.remove("contact.company");
			props.put("contact.email", "it@example.com");
			contact.update(props);
			assertEquals("The registration could not be submitted.\nThe registration could not be submitted.\nCompany: null\nContact: it@example.com",
					messages(await(registration::getHealth, "Contact: it@example.com", true)));

			// With the registration data component disabled the health is SEVERE, reports that
			// registration is not configured, and has no children.
			without(STUBS + ".registrationdata", () -> {
				Health none = await(registration::getHealth, "Registration is not configured.", true);
				assertEquals(SEVERE, none.getSeverity());
				assertNull(none.getChildren());
			});
		} finally {
			if (contactBefore == null)
				contact.delete();
			else
				contact.update(contactBefore);
			if (idBefore == null)
				Files.deleteIfExists(idFile.toPath());
			else
				Files.write(idFile.toPath(), idBefore);
		}
	}

	@Test
	public void notificationReceiversAreReportedWhileDebugging() throws Exception {
		IHealthProvider notification = Services.health("com.ibm.servicestation.internal.notification.NotificationConfiguration");
		IEnableAdmin enable = Services.get(IEnableAdmin.class);
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		// The protocol property names the receiver in the messages; its settings (enabled, port
		// 162) appear as "snmp: enabled (on 162)".
		props.put(IRemoteNotificationReceiver.NOTIFICATION_PROTOCOL, "snmp");
		ServiceRegistration<IRemoteNotificationReceiver> receiver = Services.context().registerService(
				IRemoteNotificationReceiver.class, () -> new ReceiverSettings(true, 162), props);
		ServiceRegistration<IRemoteNotificationReceiver> broken = null;
		try {
			// With debug off, the notification provider reports no health at all.
			assertNull(notification.getHealth());
			enable.setDebug(true);
			Health h = await(notification::getHealth, "snmp: enabled (on 162)", true);
			assertEquals(NOTIFICATION_TYPE, h.getType());
			assertEquals(OK, h.getSeverity());
			// The notification health also reaches the overall health's messages while debug is
			// on.
			assertTrue(messages(Services.get(ISystemHealth.class).getOverall()).contains("snmp: enabled (on 162)"));

			// This receiver has no protocol property and throws when asked for its settings; the
			// next assertion shows that the messages stay the same.
			broken = Services.context().registerService(IRemoteNotificationReceiver.class, () -> {
				throw new IllegalStateException("receiver down");
			}, new Hashtable<String, Object>());
			assertEquals("Running\nsnmp: enabled (on 162)", messages(notification.getHealth()));
			// Set to null after unregistering so that the finally block does not unregister it a
			// second time, which OSGi rejects with IllegalStateException.
			receiver.unregister();
			receiver = null;
			// With only the throwing receiver left, the health is MINOR with "No providers".
			Health none = notification.getHealth();
			assertEquals(MINOR, none.getSeverity());
			assertEquals("No providers", none.getMessage());

			enable.setDebug(false);
			long end = System.currentTimeMillis() + 20000;
			// The loop stops at the deadline without failing; the assertNull after it is what
			// fails when the health never goes back to null.
			while (notification.getHealth() != null && System.currentTimeMillis() < end)
				Thread.sleep(100);
			assertNull(notification.getHealth());
		} finally {
			// Debug is switched off again even when an assertion failed, so later tests start with
			// debug off.
			enable.setDebug(false);
			if (receiver != null)
				receiver.unregister();
			if (broken != null)
				broken.unregister();
		}
	}
}
