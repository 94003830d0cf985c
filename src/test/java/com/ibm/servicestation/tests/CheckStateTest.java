/*
 * Drives one CheckState through three countries in turn: validate returns null for an accepted
 * code and a message for a rejected one, and the country set beforehand decides which list of
 * codes applies.
 */
package com.ibm.servicestation.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.ibm.servicestation.validation.AbstractCountryValidator;
import com.ibm.servicestation.validation.CheckState;

/**
 * CheckState looks US states and Canadian provinces up in the data files the core bundle ships.
 */
@RunWith(OsgiRunner.class)
public class CheckStateTest {

	@Test
	public void stateCodesFromTheBundlesDataFiles() {
		CheckState check = new CheckState();
		check.setCountry(AbstractCountryValidator.US);
		// Lower-case "ny" is accepted, so the lookup does not depend on case.
		assertNull(check.validate("ny", Locale.US));
		assertEquals("Invalid 2-letter US state abbrevation.", check.validate("ON", Locale.US));
		// A three-letter code gets a different message from a well-formed code that is not on the
		// list.
		assertEquals("Please use standard 2-letter US state abbrevation.", check.validate("NYC", Locale.US));

		check.setCountry(AbstractCountryValidator.CA);
		assertNull(check.validate("ON", Locale.CANADA));
		assertEquals("Invalid 2-letter province Canadian abbrevation.", check.validate("NY", Locale.CANADA));

		// For a country other than US and CA, even a three-letter code passes.
		check.setCountry("DE");
		assertNull(check.validate("XYZ", Locale.GERMANY));
	}
}
