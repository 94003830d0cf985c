/*
 * Each test writes overrides through one SensorProperties instance and checks them through a new
 * one, so every assertion reads what the first instance stored rather than what one object
 * remembers.
 */
package com.ibm.servicestation.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.ibm.servicestation.discovery.SensorProperties;
import com.ibm.servicestation.discovery.SensorProperties.SensorProperty;

/**
 * The discovery manager's sensor settings: its defaults (the stand-in's copy) and this appliance's
 * overrides, each test starting with no override and putting the overrides file back after.
 */
@RunWith(OsgiRunner.class)
public class SensorPropertiesTest {

	@Test
	public void anOverrideWinsOverTheDefaultUntilRemoved() throws Exception {
		// The try block closes the FixedFile even when an assertion fails, so a failing test still
		// ends with its file.
		try (FixedFile overrides = new FixedFile(SensorProperties.OVERRIDDEN_PROPERTIES_FILE, "")) {
			SensorProperties settings = new SensorProperties();
			assertEquals("23", settings.getValueOf(SensorProperty.TELNET_PORT));
			assertFalse(settings.isValueOverriddenFor(SensorProperty.TELNET_PORT));

			// The padded value " 2323 " must come back as "2323" below, so the spaces are trimmed
			// on the way in or out.
			settings.overrideValueOf(SensorProperty.TELNET_PORT, " 2323 ");
			settings.overrideValueOf(SensorProperty.SMB_PORT, "1445");
			// A second override on SMB_PORT gives the removal below another key that must survive
			// it.
			SensorProperties overridden = new SensorProperties();
			assertTrue(overridden.isValueOverriddenFor(SensorProperty.TELNET_PORT));
			assertEquals("2323", overridden.getValueOf(SensorProperty.TELNET_PORT));
			// The default stays readable while an override is in force.
			assertEquals("23", overridden.getDefaultValueOf(SensorProperty.TELNET_PORT));
			assertEquals("1445", overridden.getValueOf(SensorProperty.SMB_PORT));
			// Files.getPosixFilePermissions throws UnsupportedOperationException on a file system
			// without POSIX attributes, so this check needs one.
			assertEquals("rwxr-xr-x", PosixFilePermissions.toString(Files.getPosixFilePermissions(overrides.file().toPath())));

			// Only TELNET_PORT is removed, so SMB_PORT must still read "1445".
			settings.removeOverriddenValueOf(SensorProperty.TELNET_PORT);
			SensorProperties removed = new SensorProperties();
			assertFalse(removed.isValueOverriddenFor(SensorProperty.TELNET_PORT));
			assertEquals("23", removed.getValueOf(SensorProperty.TELNET_PORT));
			assertEquals("1445", removed.getValueOf(SensorProperty.SMB_PORT));
		}
	}

	@Test
	public void aBlankOverrideLeavesTheDefault() throws Exception {
		try (FixedFile overrides = new FixedFile(SensorProperties.OVERRIDDEN_PROPERTIES_FILE, "")) {
			// A value of only spaces, "  ", is not stored as an override, so SMB_PORT keeps its
			// default "445".
			new SensorProperties().overrideValueOf(SensorProperty.SMB_PORT, "  ");
			SensorProperties settings = new SensorProperties();
			assertFalse(settings.isValueOverriddenFor(SensorProperty.SMB_PORT));
			assertEquals("445", settings.getValueOf(SensorProperty.SMB_PORT));
		}
	}
}
