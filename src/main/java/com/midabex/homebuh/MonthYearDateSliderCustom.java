/*
 * Month-and-year DateSlider dialog with a custom layout and a title that shows the chosen month
 * name and year.
 */
package com.midabex.homebuh;

import android.content.Context;

import com.googlecode.android.widgets.DateSlider.DateSlider;

import java.util.Calendar;

public class MonthYearDateSliderCustom extends DateSlider
{
  public MonthYearDateSliderCustom(Context context, DateSlider.OnDateSetListener listener, Calendar initialTime)
  {
    // Builds a slider with no bounds: null is passed for both the minimum and maximum time.
    this(context, listener, initialTime, null, null);
  }

  public MonthYearDateSliderCustom(Context context, DateSlider.OnDateSetListener listener, Calendar initialTime, Calendar minTime, Calendar maxTime)
  {
    super(context, R.layout.monthyeardateslider_custom, listener, initialTime, minTime, maxTime);
  }

  protected void setTitle()
  {
    if (mTitleText != null)
    {
      Calendar time = getTime();
      // The title becomes the slider title, a colon, the month name from Constants.months (indexed
      // by the zero-based Date month) and the calendar's four-digit year from %tY.
      mTitleText.setText(getContext().getString(R.string.dateSliderTitle) + String.format(": %s %tY", new Object[] { Constants.months[time.getTime().getMonth()], time }));
    }
  }
}
