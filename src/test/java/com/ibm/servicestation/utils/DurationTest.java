package com.ibm.servicestation.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

/**
 * A duration between two instants is the same whichever is given first; ages compare and count
 * whole days as the password and backup checks use them; the compact text form.
 */
public class DurationTest {

	@Test
	public void betweenInstantsInEitherOrder() {
		long now = 1_700_000_000_000L;
		long past = now - (2 * 24 + 5) * 3600_000L;
		Duration age = new Duration(now, past);
		assertEquals(age.getMillis(), new Duration(past, now).getMillis());
		assertEquals(2, age.getDays());
		assertEquals(53 * 3600_000L, age.getTime());

		Calendar start = Calendar.getInstance();
		start.setTimeInMillis(past);
		Calendar end = Calendar.getInstance();
		end.setTimeInMillis(now);
		assertEquals(age.toMillis(), new Duration(end, start).toMillis());
		assertEquals(age.toMillis(), new Duration(start, end).toMillis());

		// UserAdmin: older than the maximum age, younger than the minimum age.
		assertTrue(age.compareTo(new Duration(2, 0, 0, 0)) > 0);
		assertTrue(age.compareTo(new Duration(3, 0, 0, 0)) < 0);
		assertEquals(0, age.compareTo(new Duration(0, 53, 0, 0)));
		assertEquals(15_000L, new Duration(0, 0, 0, 15).getMillis());
	}

	@Test
	public void compactForm() {
		assertEquals("1d", DateTimeFormat.Compact.format(new Duration(1, 0, 0, 0)));
		assertEquals("2h 30s", DateTimeFormat.Compact.format(new Duration(0, 2, 0, 30)));
		Duration d = new Duration();
		assertEquals("0ms", DateTimeFormat.Compact.format(d));
		d.setTime(61_250);
		assertEquals("1m 1s 250ms", DateTimeFormat.Compact.format(d));
		assertEquals("", DateTimeFormat.Compact.format((Duration) null));
		assertEquals("", DateTimeFormat.Compact.format((Calendar) null));
	}
}
