/*
 * Tests the static generatePassword(entityId, date), where the date is a MM/dd/yyyy string, for
 * stability per input pair and for compliance with CheckPassword.
 */
package com.ibm.servicestation.internal.tsahelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;

import com.ibm.servicestation.validation.CheckPassword;

/**
 * The password of the support user: one per appliance and day, acceptable to the appliance's
 * password rules.
 */
public class TsahelpPasswordGeneratorTest {

	@Test
	public void onePasswordPerEntityIdAndDay() {
		// One day later, or a last character one higher in the id, must each change the password.
		String password = TsahelpPasswordGenerator.generatePassword("EPS/7Z1234567", "03/14/2024");
		assertEquals(password, TsahelpPasswordGenerator.generatePassword("EPS/7Z1234567", "03/14/2024"));
		assertNotEquals(password, TsahelpPasswordGenerator.generatePassword("EPS/7Z1234567", "03/15/2024"));
		assertNotEquals(password, TsahelpPasswordGenerator.generatePassword("EPS/7Z1234568", "03/14/2024"));
	}

	@Test
	public void everyPasswordPassesThePasswordRules() {
		// Both the formatter and the calendar use GMT, so the date strings do not shift with the
		// local zone.
		SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		Calendar day = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		day.set(2024, Calendar.JANUARY, 1);
		// 366 days from 1 January cover the whole of leap year 2024.
		for (int i = 0; i < 366; i++, day.add(Calendar.DATE, 1)) {
			for (String entityId : new String[] { "EPS/7Z1234567", "EPS/unknown", "", null }) {
				String password = TsahelpPasswordGenerator.generatePassword(entityId, format.format(day.getTime()));
				// validate returns null when the password is accepted; the password is the failure
				// message so a rejection shows it.
				assertNull(password, CheckPassword.instance().validate(password, Locale.US));
				// The password is exactly 12 characters from letters, digits, '+' and '='.
				assertTrue(password, password.matches("[A-Za-z0-9+=]{12}"));
			}
		}
	}
}
