package com.ibm.servicestation.jobs;

import java.util.Calendar;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * Runs at a time of day on the days that match. The fields are written like those of a crontab
 * line, separated by '|': minute|hour|day-of-month|month|day-of-week, e.g. "15|2|*|*|tue" for
 * 02:15 every Tuesday. A list is comma separated ("1,15", "mon,fri"); "*" matches every value.
 * Days of the month count from 1, months from 1 (January), days of the week are named by their
 * first three letters. A day must match every field that is not "*".
 */
public class RepeatedDateSchedule extends Schedule {

	static final String COPYRIGHT = "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Acme Corp. 2011, 2022"; //$NON-NLS-1$

	static final String TYPE = "repeated-date"; //$NON-NLS-1$

	private static final String ANY = "*"; //$NON-NLS-1$

	/**
	 * Days searched for a match: eight years, the longest gap between two 29ths of February.
	 */
	private static final int MAX_DAYS = 8 * 366;

	private static Set<Byte> parseNumbers(String field) {
		Set<Byte> set = new TreeSet<Byte>();
		if (!ANY.equals(field)) {
			for (String s : field.split(",")) { //$NON-NLS-1$
				set.add(Byte.valueOf(s.trim()));
			}
		}
		return set;
	}

	private static Day parseDay(String s) {
		for (Day day : Day.values()) {
			if (abbreviation(day).equalsIgnoreCase(s.trim())) {
				return day;
			}
		}
		throw new IllegalArgumentException(s);
	}

	private static String abbreviation(Day day) {
		return day.name().substring(0, 3).toLowerCase(Locale.ENGLISH);
	}

	private static String join(Set<Byte> set) {
		if (set.isEmpty()) {
			return ANY;
		}
		StringBuilder s = new StringBuilder();
		for (Byte b : set) {
			if (s.length() > 0) {
				s.append(',');
			}
			s.append(b);
		}
		return s.toString();
	}

	private int minute;
	private int hour;
	private Set<Byte> dayOfMonth = new TreeSet<Byte>();
	private Set<Byte> month = new TreeSet<Byte>();
	private Day[] dayOfWeek = new Day[0];

	private boolean enabled = true;
	private String scheduleName;
	private String scheduleId;
	private String discoveryScopes;

	/**
	 * Every day at 00:00.
	 */
	public RepeatedDateSchedule() {
	}

	/**
	 * @param fields "minute|hour|day-of-month|month|day-of-week", e.g. "0|0|*|*|sun"
	 * @throws IllegalArgumentException if the fields are not valid
	 */
	public RepeatedDateSchedule(String fields) {
		String[] f = fields.split("\\|"); //$NON-NLS-1$
		if (f.length != 5) {
			throw new IllegalArgumentException(fields);
		}
		minute = Integer.parseInt(f[0].trim());
		hour = Integer.parseInt(f[1].trim());
		dayOfMonth = parseNumbers(f[2].trim());
		month = parseNumbers(f[3].trim());
		if (!ANY.equals(f[4].trim())) {
			String[] days = f[4].split(","); //$NON-NLS-1$
			dayOfWeek = new Day[days.length];
			for (int i = 0; i < days.length; i++) {
				dayOfWeek[i] = parseDay(days[i]);
			}
		}
	}

	/**
	 * The days of the month it runs on; empty for every day.
	 */
	public Set<Byte> getDayOfMonth() {
		return dayOfMonth;
	}

	/**
	 * The days of the week it runs on; empty for every day.
	 */
	public Day[] getDayOfWeek() {
		return dayOfWeek;
	}

	/**
	 * The scope sets a discovery schedule runs on, as set by {@link #setDiscoveryScopes(String)}.
	 */
	public String getDiscoveryScopesets() {
		return discoveryScopes;
	}

	public int getHour() {
		return hour;
	}

	public int getMinute() {
		return minute;
	}

	@Override
	public Calendar getNextPerformance(Calendar now) {
		Calendar c = (Calendar) now.clone();
		for (int i = 0; i <= MAX_DAYS; i++) {
			c.set(Calendar.HOUR_OF_DAY, hour);
			c.set(Calendar.MINUTE, minute);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			if (c.after(now) && matches(c)) {
				return c;
			}
			c.add(Calendar.DAY_OF_MONTH, 1);
		}
		return null;
	}

	public String getScheduleId() {
		return scheduleId;
	}

	public String getScheduleName() {
		return scheduleName;
	}

	public boolean isEnabled() {
		return enabled;
	}

	private boolean matches(Calendar c) {
		if (!dayOfMonth.isEmpty() && !dayOfMonth.contains(Byte.valueOf((byte) c.get(Calendar.DAY_OF_MONTH)))) {
			return false;
		}
		if (!month.isEmpty() && !month.contains(Byte.valueOf((byte) (c.get(Calendar.MONTH) + 1)))) {
			return false;
		}
		if (dayOfWeek.length > 0) {
			int dow = c.get(Calendar.DAY_OF_WEEK);
			for (Day day : dayOfWeek) {
				if (day.ordinal() + 1 == dow) {
					return true;
				}
			}
			return false;
		}
		return true;
	}

	/**
	 * @param days the days of the week to run on; empty for every day
	 */
	public void setDayOfWeek(Day[] days) {
		this.dayOfWeek = days;
	}

	public void setDiscoveryScopes(String scopes) {
		this.discoveryScopes = scopes;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setScheduleId(String id) {
		this.scheduleId = id;
	}

	public void setScheduleName(String name) {
		this.scheduleName = name;
	}

	@Override
	public String toExternal() {
		StringBuilder s = new StringBuilder(TYPE);
		s.append('|').append(minute);
		s.append('|').append(hour);
		s.append('|').append(join(dayOfMonth));
		s.append('|').append(join(month));
		s.append('|');
		if (dayOfWeek.length == 0) {
			s.append(ANY);
		} else {
			for (int i = 0; i < dayOfWeek.length; i++) {
				if (i > 0) {
					s.append(',');
				}
				s.append(abbreviation(dayOfWeek[i]));
			}
		}
		return s.toString();
	}

}
