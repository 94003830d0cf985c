package com.ibm.servicestation.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

/**
 * The schedule rules: the next performance of a "minute|hour|day-of-month|month|day-of-week"
 * schedule, its external form as kept in the configuration, and schedules without a next run.
 */
public class RepeatedDateScheduleTest {

	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

	private static Calendar at(int year, int month, int day, int hour, int minute, int second) {
		Calendar c = Calendar.getInstance(UTC);
		c.clear();
		c.set(year, month - 1, day, hour, minute, second);
		return c;
	}

	private static void assertNext(Calendar expected, String fields, Calendar now) {
		Calendar next = new RepeatedDateSchedule(fields).getNextPerformance(now);
		assertEquals(fields + " after " + now.getTime(), expected.getTime(), next.getTime());
	}

	@Test
	public void nextPerformanceAcrossDaysAndWeeks() {
		// 2022-03-01 is a Tuesday. The discovery default runs Tuesdays at 02:15.
		assertNext(at(2022, 3, 1, 2, 15, 0), "15|2|*|*|tue", at(2022, 3, 1, 1, 0, 0));
		// At or after the time of this week's run, the next one is a week later.
		assertNext(at(2022, 3, 8, 2, 15, 0), "15|2|*|*|tue", at(2022, 3, 1, 2, 15, 0));
		assertNext(at(2022, 3, 8, 2, 15, 0), "15|2|*|*|tue", at(2022, 3, 1, 2, 15, 30));
		// Daily: later today, else tomorrow; the first field is the minute (00:01).
		assertNext(at(2022, 3, 1, 0, 1, 0), "01|00|*|*|*", at(2022, 3, 1, 0, 0, 0));
		assertNext(at(2022, 3, 2, 0, 1, 0), "01|00|*|*|*", at(2022, 3, 1, 12, 0, 0));
		// Several days of the week: the nearest one, across the week end.
		assertNext(at(2022, 3, 7, 23, 30, 0), "30|23|*|*|mon,fri", at(2022, 3, 5, 10, 0, 0));
		// The given time is not changed.
		Calendar now = at(2022, 3, 1, 1, 0, 0);
		new RepeatedDateSchedule("15|2|*|*|tue").getNextPerformance(now);
		assertEquals(at(2022, 3, 1, 1, 0, 0), now);
	}

	@Test
	public void nextPerformanceAcrossMonthEnds() {
		// The 31st skips April; the 1st comes after the end of the year.
		assertNext(at(2022, 5, 31, 0, 0, 0), "0|0|31|*|*", at(2022, 4, 15, 0, 0, 0));
		assertNext(at(2023, 1, 1, 6, 0, 0), "0|6|1,15|*|*", at(2022, 12, 20, 0, 0, 0));
		// 29 February waits for the leap year.
		assertNext(at(2024, 2, 29, 0, 0, 0), "0|0|29|2|*", at(2022, 3, 1, 0, 0, 0));
		// Day of month and day of week must both match: the next Sunday the 1st.
		assertNext(at(2022, 5, 1, 0, 0, 0), "0|0|1|*|sun", at(2022, 3, 1, 0, 0, 0));
	}

	@Test
	public void externalFormRoundTrip() {
		// The inventory default built in code is the one AutoConfig stores.
		RepeatedDateSchedule inventory = new RepeatedDateSchedule();
		inventory.setDayOfWeek(new Day[] { Day.SUNDAY });
		assertEquals("repeated-date|0|0|*|*|sun", inventory.toExternal());

		for (String fields : new String[] { "15|2|*|*|tue", "30|23|1,15|*|*", "0|12|*|2,3|mon,fri" }) {
			String external = new RepeatedDateSchedule(fields).toExternal();
			assertEquals("repeated-date|" + fields, external);
			Schedule read = Schedule.getScheduleFor(external);
			assertTrue(read instanceof RepeatedDateSchedule);
			assertEquals(external, read.toExternal());
		}
		RepeatedDateSchedule read = (RepeatedDateSchedule) Schedule.getScheduleFor("repeated-date|15|2|*|*|tue");
		assertEquals(15, read.getMinute());
		assertEquals(2, read.getHour());
		assertEquals(Day.TUESDAY, read.getDayOfWeek()[0]);
		assertTrue(read.getDayOfMonth().isEmpty());
	}

	@Test
	public void noNextRunOrNoSchedule() {
		assertNull(new RepeatedDateSchedule("0|0|30|2|*").getNextPerformance(at(2022, 1, 1, 0, 0, 0)));
		assertNull(Schedule.getScheduleFor(null));
		assertNull(Schedule.getScheduleFor(""));
		assertNull(Schedule.getScheduleFor("weekly|0|0"));
		for (String bad : new String[] { "repeated-date|0|0|*|*", "repeated-date|x|0|*|*|*", "repeated-date|0|0|*|*|sunday" }) {
			try {
				Schedule.getScheduleFor(bad);
				fail(bad);
			}
			catch (IllegalArgumentException e) {
				// expected
			}
		}
	}
}
