/*
 * Stand-in for the DateSlider library (no Maven artifact): a dialog that picks a month and a
 * year and hands the chosen time to OnDateSetListener on OK. Its layout holds a title
 * (android:id/title), a month column (android:id/text1, whose tag names the Labeler class that
 * labels it) and a year column (android:id/text2), each beside buttons tagged "prev"
 * and "next", and OK/Cancel (android:id/button1, button2). Written from the app's calls.
 */
package com.googlecode.android.widgets.DateSlider;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.googlecode.android.widgets.DateSlider.labeler.Labeler;

import java.util.Calendar;

public class DateSlider extends Dialog {

    public interface OnDateSetListener {
        void onDateSet(DateSlider view, Calendar selectedDate);
    }

    protected TextView mTitleText;

    private final int mLayoutID;
    private final OnDateSetListener mListener;
    private final Calendar mMinTime;
    private final Calendar mMaxTime;
    private long mTime;
    private Labeler mMonthLabeler;
    private TextView mMonthText;
    private TextView mYearText;

    public DateSlider(Context context, int layoutID, OnDateSetListener listener,
            Calendar initialTime, Calendar minTime, Calendar maxTime) {
        super(context);
        mLayoutID = layoutID;
        mListener = listener;
        mMinTime = minTime;
        mMaxTime = maxTime;
        mTime = (initialTime != null ? initialTime : Calendar.getInstance()).getTimeInMillis();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(mLayoutID);
        mTitleText = (TextView) findViewById(android.R.id.title);
        mMonthText = (TextView) findViewById(android.R.id.text1);
        mYearText = (TextView) findViewById(android.R.id.text2);
        try {
            mMonthLabeler = (Labeler) Class.forName((String) mMonthText.getTag())
                    .getConstructor(String.class).newInstance("%tB");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        setStepButtons(mMonthText, Calendar.MONTH);
        setStepButtons(mYearText, Calendar.YEAR);
        findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onDateSet(DateSlider.this, getTime());
                }
                dismiss();
            }
        });
        findViewById(android.R.id.button2).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
        showTime();
    }

    private void setStepButtons(TextView label, final int field) {
        View column = (View) label.getParent();
        column.findViewWithTag("prev").setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                step(field, -1);
            }
        });
        column.findViewWithTag("next").setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                step(field, 1);
            }
        });
    }

    private void step(int field, int amount) {
        // The time of day is kept: the app's listeners take the month of the picked calendar as it is.
        Calendar c = getTime();
        c.add(field, amount);
        if ((mMinTime != null && c.before(mMinTime)) || (mMaxTime != null && c.after(mMaxTime))) {
            return;
        }
        mTime = c.getTimeInMillis();
        showTime();
    }

    private void showTime() {
        mMonthText.setText(mMonthLabeler.add(mTime, 0).text);
        mYearText.setText(String.valueOf(getTime().get(Calendar.YEAR)));
        setTitle();
    }

    protected Calendar getTime() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(mTime);
        return c;
    }

    protected void setTitle() {
    }
}
