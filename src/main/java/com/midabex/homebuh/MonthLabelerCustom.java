/*
 * Labels DateSlider steps by month, each a TimeObject that spans one whole calendar month and is
 * named from Constants.months.
 */
package com.midabex.homebuh;

import com.googlecode.android.widgets.DateSlider.TimeObject;
import com.googlecode.android.widgets.DateSlider.labeler.Labeler;
import com.googlecode.android.widgets.DateSlider.labeler.Util;

import java.util.Calendar;

public class MonthLabelerCustom extends Labeler {
	private final String mFormatString;

	public MonthLabelerCustom(String formatString)
    {
		super(180, 60);
		mFormatString = formatString;
	}

	public TimeObject add(long time, int months)
    {
		return timeObjectfromCalendar(Util.addMonths(time, months));
	}

	protected TimeObject timeObjectfromCalendar(Calendar calendar)
    {
		return getMonth(calendar, mFormatString);
	}

	/**
	 * Mutates the given calendar: first to day 1 at 00:00:00.000 for the start, then to the last
	 * day (getActualMaximum of DAY_OF_MONTH, 29 for a leap-year February) at 23:59:59.999 for the
	 * end. The zero-based MONTH field indexes Constants.months directly.
	 */
	public static TimeObject getMonth(Calendar calendar, String formatString)
    {
	    int year = calendar.get(1);
	    int month = calendar.get(2);
	    calendar.set(year, month, 1, 0, 0, 0);
	    calendar.set(14, 0);
	    long start = calendar.getTimeInMillis();
	    calendar.set(year, month, calendar.getActualMaximum(5), 23, 59, 59);
	    calendar.set(14, 999);
	    long end = calendar.getTimeInMillis();

	    return new TimeObject(Constants.months[month], start, end);
	  }
   }
