/*
 * Turns a RepeatedDateSchedule into localized text: the time of day plus either "every day", a
 * list of day-of-month numbers, or a list of weekday names. Any other Schedule is rendered with
 * its toString, and parsing always throws. Weekday labels live in two static caches shared by all
 * instances; each is rebuilt whenever the locale from UserContext differs from the one it was
 * built for. The time uses the formatter's own locale, while day labels and the Italian check
 * follow the UserContext locale.
 */
package com.ibm.servicestation.utils;

import com.ibm.servicestation.i18n.I18n;
import com.ibm.servicestation.jobs.Day;
import com.ibm.servicestation.jobs.RepeatedDateSchedule;
import com.ibm.servicestation.jobs.Schedule;
import com.ibm.servicestation.security.UserContext;

import java.text.DateFormatSymbols;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ScheduleFormat extends Format {
    static final String COPYRIGHT = "IBM Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright IBM Corp. 2011, 2022";
    
    private static final long serialVersionUID = 1L;
    
    private final Locale locale;

    private static Map<Day, String> lookupForDays;

    private static Map<Day, String> lookupForOnDays;

    private static Locale scheduleLocale;

    private static Locale scheduleLocaleOnDays;

    /**
     * DateFormatSymbols.getWeekdays is indexed by the Calendar day constants, so Calendar.SUNDAY
     * (1) picks Sunday's name and index 0 is never used.
     */
    private static synchronized String labelForDay(Day day) {
        if (lookupForDays == null || scheduleLocale == null || !scheduleLocale.equals(UserContext.getLocale())) {
            scheduleLocale = UserContext.getLocale();
            DateFormatSymbols symbols = new DateFormatSymbols(scheduleLocale);
            lookupForDays = new HashMap<Day, String>();
            lookupForDays.put(Day.SUNDAY, symbols.getWeekdays()[Calendar.SUNDAY]);
            lookupForDays.put(Day.MONDAY, symbols.getWeekdays()[Calendar.MONDAY]);
            lookupForDays.put(Day.TUESDAY, symbols.getWeekdays()[Calendar.TUESDAY]);
            lookupForDays.put(Day.WEDNESDAY, symbols.getWeekdays()[Calendar.WEDNESDAY]);
            lookupForDays.put(Day.THURSDAY, symbols.getWeekdays()[Calendar.THURSDAY]);
            lookupForDays.put(Day.FRIDAY, symbols.getWeekdays()[Calendar.FRIDAY]);
            lookupForDays.put(Day.SATURDAY, symbols.getWeekdays()[Calendar.SATURDAY]);

        }

        return lookupForDays.get(day);
    }

    /**
     * Same rebuild-on-locale-change scheme, filled from I18n keys; these labels serve only the
     * first weekday in Italian output.
     */
    private static synchronized String labelForOnDay(Day day) {

        if (lookupForOnDays == null || scheduleLocaleOnDays == null
                || !scheduleLocaleOnDays.equals(UserContext.getLocale())) {
            scheduleLocaleOnDays = UserContext.getLocale();
            lookupForOnDays = new HashMap<Day, String>();
            lookupForOnDays.put(Day.SUNDAY, I18n.bind("scheduleOnSun"));
            lookupForOnDays.put(Day.MONDAY, I18n.bind("scheduleOnMon"));
            lookupForOnDays.put(Day.TUESDAY, I18n.bind("scheduleOnTue"));
            lookupForOnDays.put(Day.WEDNESDAY, I18n.bind("scheduleOnWed"));
            lookupForOnDays.put(Day.THURSDAY, I18n.bind("scheduleOnThu"));
            lookupForOnDays.put(Day.FRIDAY, I18n.bind("scheduleOnFri"));
            lookupForOnDays.put(Day.SATURDAY, I18n.bind("scheduleOnSat"));

        }

        return lookupForOnDays.get(day);
    }

    public ScheduleFormat() {
        this(UserContext.getLocale());
    }

    public ScheduleFormat(Locale locale) {
        this.locale = locale;
    }

    /**
     * Anything that is not a Schedule is rejected with IllegalArgumentException.
     */
    @Override
    public StringBuffer format(Object object, StringBuffer appendTo, FieldPosition pos) {
        if (object instanceof RepeatedDateSchedule)
            return format((RepeatedDateSchedule) object, appendTo, pos);
        else if (object instanceof Schedule)
            return appendTo.append(object.toString());

        throw new IllegalArgumentException("Cannot format given Object as a Schedule");
    }

    public final String format(RepeatedDateSchedule schedule) {
        return format(schedule, new StringBuffer(), null).toString();
    }

    public StringBuffer format(RepeatedDateSchedule schedule, StringBuffer appendTo, FieldPosition pos) {

        int hour = schedule.getHour();
        int minute = schedule.getMinute();
        Day[] dayOfWeek = schedule.getDayOfWeek();
        Set<Byte> dayOfMonth = schedule.getDayOfMonth();
        // An empty, missing or complete set means no restriction: 0 or 7 weekdays count as the
        // whole week, 0 or 31 days as the whole month.
        boolean allWeek = dayOfWeek == null || dayOfWeek.length == 0 || dayOfWeek.length == 7;
        boolean allMonth = dayOfMonth == null || dayOfMonth.size() == 0 || dayOfMonth.size() == 31;
         
        // A 12-hour pattern with marker: hour 14 and minute 5 give "02:05 PM" in an English
        // locale. Only hour and minute are set, so the rest of the calendar date never appears.
        String pattern = "hh:mm a";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, locale);
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        Date d = cal.getTime();
        
        String time = simpleDateFormat.format(d);
        // A restricted week always selects the weekly branch, and then any day-of-month set is
        // ignored.
        if (allMonth && allWeek) {

            appendTo.append(I18n.bind("labelScheduleRunsEveryDay", time));
        } else if (allWeek) {
            // Starting with a space lets the first number skip the comma: days 1 and 15 give " 1,
            // 15", in the Set's iteration order.
            StringBuffer buff = new StringBuffer(" ");

            for (Byte day: dayOfMonth) {
                buff.append((buff.charAt(buff.length() - 1) != ' ' ? ", " : "") + day);
            }
            appendTo.append(I18n.bind("labelScheduleRunsMonthly", time, buff.toString()));
        } else {
            // For Italian only the first weekday uses its "on" label, and the text is the time
            // followed by the days instead of the bound weekly message, e.g. time, a space, the
            // Monday "on" label, ", " and Wednesday's name.
            boolean isItalian = Locale.ITALIAN.getLanguage().equals(UserContext.getLocale().getLanguage());
            String labelForDay = isItalian ? labelForOnDay(dayOfWeek[0]) : labelForDay(dayOfWeek[0]);
            StringBuffer buff = new StringBuffer(labelForDay);

            for (int i = 1; i < dayOfWeek.length; i++)
                buff.append(", ").append(labelForDay(dayOfWeek[i]));

            if (isItalian) {
                appendTo.append(time + " " + buff.toString());
            } else {
                appendTo.append(I18n.bind("labelScheduleRunsWeekly", time, buff.toString()));
            }

        }

        return appendTo;

    }

    /**
     * Parsing is not offered; every call throws UnsupportedOperationException.
     */
    @Override
    public Object parseObject(String source, ParsePosition pos) {
        throw new UnsupportedOperationException();
    }
}
