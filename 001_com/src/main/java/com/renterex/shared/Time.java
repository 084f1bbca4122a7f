/*
 * Turns second counts into day, hour, minute and second parts or a coarse localized phrase, tests
 * whether an hour counts as daytime, parses hours from plain numbers or "hh a" text, and maps
 * localized day names to Calendar day constants and back. The resource bundle is loaded once at
 * class initialisation, and the unit labels are read from it then too, so a missing key fails
 * class loading rather than a later call. The parse and day-name methods read the same bundle
 * keys, which keeps them consistent with each other.
 */
package com.renterex.shared;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.ResourceBundle;

/**
* handy methods to deal with time
*
* 
*/
public class Time
{
	/** used to access messageBundle **/
	private static final ResourceBundle resource = BackupUtils.getLbMessages();

	/**
	 * Seconds per unit, so WEEKCONST is 604800.
	 */
	static final int MINCONST = 60;
	static final int HRCONST = 60*60;
	static final int DAYCONST = 60*60*24;
	static final int WEEKCONST = DAYCONST*7;

	static final String WEEKS_STR = resource.getString("weeks");
	static final String DAYS_STR = resource.getString("days");
	static final String HOURS_STR = resource.getString("hours");
	static final String MINS_STR = resource.getString("mins");
	static final String SECS_STR = resource.getString("secs");
	
	public static class DecodedTime
	{
		int days,hours,mins,secs;

		/** 
		* constructor - seconds
		*
		* 
		*/
		public DecodedTime (int seconds)
		{
			// Each step strips off the whole units already counted, for example 90061 seconds
			// gives 1 day, 3661 left, then 1 hour, 61 left, then 1 minute and 1 second; a negative
			// input gives zero or negative parts because integer division truncates toward zero.
			days = seconds / DAYCONST;
			secs = seconds - (days * DAYCONST);
			hours = secs / HRCONST;
			secs = secs - (hours * HRCONST);
			mins = secs / MINCONST;
			secs = secs - (mins * MINCONST);
		}

		/** return string that format the time **/
		public static String format(int seconds)
		{
			// A unit is only used once its count reaches two, so 7199 seconds gives "119 mins",
			// 7200 gives "2 hours" and 1209599 gives "13 days"; the count is truncated, never
			// rounded.
			if (seconds >= WEEKCONST*2)
				return (seconds / WEEKCONST) +  " " + WEEKS_STR;
			else if (seconds >= DAYCONST*2)
				return (seconds / DAYCONST) + " " + DAYS_STR;
			else if (seconds >= HRCONST*2)
				return (seconds / HRCONST) + " " + HOURS_STR;
			else if (seconds >= MINCONST*2)
				return (seconds / MINCONST) + " " + MINS_STR;
			return seconds + " " + SECS_STR;
		}

		public String formatSTD()
		{
			// Days are folded into hours, so 90061 seconds prints as "25:01:01"; the hour field
			// can grow past two digits since %02d only pads.
			return String.format("%02d:%02d:%02d", new Integer((hours + (days*24))), new Integer(mins), new Integer(secs));
		}
	};

	/**
	* return true if the hour is between 7 and 18 inclusive
	*
	* @param hour hour of the day
	**/
	public static final boolean isDay(int hour)
	{
		// Range is 7 to 18 inclusive; any other value, including out-of-range ones like 25 or -1,
		// is night.
		if (hour > 18 || hour < 7)
			return false;
		return true;
	}


	/**
	* parse hour from string
	*
	* @param hourStr 
	**/
	public static final int parseHour(String hourStr)
	{
		// 19 is returned when neither parse succeeds, and since isDay(19) is false unreadable
		// input is treated as night.
		int hour = 19;
		try {
			hour = Integer.parseInt(hourStr);
		} catch (NumberFormatException nfe) 
		{
			// The ParsePosition form returns null on failure instead of throwing; with this
			// 12-hour pattern "07 PM" gives 19 and "12 AM" gives 0.
			SimpleDateFormat sdf = new SimpleDateFormat("hh a");
			Date ret = sdf.parse(hourStr, new ParsePosition(0));
			if (ret != null)
			{
				Calendar c = Calendar.getInstance();
				c.setTime(ret);
				hour = c.get(Calendar.HOUR_OF_DAY);
			}
		}
		return hour;
	}


	/**
	* returns day of the week from String.
	*
	* @return - zero if not valid
	*
	**/
	public static int getDayOfWeekFromLocaleStr(String dayOfWeek)
	{
		// Matching is exact and case-sensitive against the localized abbreviations; a null
		// argument throws NullPointerException.
		if (dayOfWeek.equals(resource.getString("Mon")))
			return Calendar.MONDAY;
		if (dayOfWeek.equals(resource.getString("Tue")))
			return Calendar.TUESDAY;
		if (dayOfWeek.equals(resource.getString("Wed")))
			return Calendar.WEDNESDAY;
		if (dayOfWeek.equals(resource.getString("Thu")))
			return Calendar.THURSDAY;
		if (dayOfWeek.equals(resource.getString("Fri")))
			return Calendar.FRIDAY;
		if (dayOfWeek.equals(resource.getString("Sat")))
			return Calendar.SATURDAY;
		if (dayOfWeek.equals(resource.getString("Sun")))
			return Calendar.SUNDAY;
		// 0 matches no Calendar day constant, which run from SUNDAY = 1 to SATURDAY = 7.
		return 0;
	}


	/**
	* return the day of the week str according to local;
	**/
	public static String getLocaleDayStr(int dayOfWeek)
	{
		// Any number outside 1 to 7, such as the 0 returned above, yields the empty string.
		String day = "";
		switch (dayOfWeek)
		{
			case Calendar.SUNDAY: day = resource.getString("Sun"); break;
			case Calendar.MONDAY: day = resource.getString("Mon"); break;
			case Calendar.TUESDAY: day = resource.getString("Tue"); break;
			case Calendar.WEDNESDAY: day = resource.getString("Wed"); break;
			case Calendar.THURSDAY: day = resource.getString("Thu"); break;
			case Calendar.FRIDAY: day = resource.getString("Fri"); break;
			case Calendar.SATURDAY: day = resource.getString("Sat"); break;
		}
		return day;
	}

}
