/*
 * Edits one currency rate row or creates a new one, chosen by the Intent action: ACTION_EDIT loads
 * the row at the Intent's data URI, ACTION_INSERT starts from today's date and a zero rate, and
 * any other action closes the screen. Values saved in the instance state are applied after the
 * loaded ones. Saving parses and checks the rate and date, refuses a second row for the same
 * currency and date, then updates or inserts and hands the row URI back to the caller.
 */
package com.midabex.homebuh;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;

import java.util.Calendar;

public class RateEditor extends BaseActivity {
    /**
     * In edit mode the save updates mUri; in insert mode it inserts into the Intent's data URI.
     */
    private static final int STATE_EDIT = 0;
    private static final int STATE_INSERT = 1;

    private int mState;
    /**
     * Set from the Intent only in edit mode; in insert mode it stays null until the insert returns
     * the new row URI.
     */
    private Uri mUri = null;

    /**
     * onCreate2 reads columns by index: 1 is the currency id, 2 the rate and 3 the date, so this
     * order must be kept.
     */
    private static final String[] PROJECTION = new String[]{
            "_id",
            "MyCurrency_id",
            "Rate",
            "MyDate"
    };

    @Override
    public void onCreate2(Bundle savedInstanceState) {
        super.onCreate2(savedInstanceState);

        setTitle(R.string.title_rate);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        final Intent intent = getIntent();

        setContentView(R.layout.rate_editor_screen);

        // The BaseActivity fields are used, so their values are saved with the instance state.
        mNumCurrency = (Spinner) findViewById(R.id.numcurrency);
        mDate = (EditText) findViewById(R.id.edit_date);
        mDate.setSelectAllOnFocus(true);
        mRate = (EditText) findViewById(R.id.rate);
        mRate.setSelectAllOnFocus(true);

        // The spinner's item ids are the currency _id values, so setSpinnerId and
        // getSelectedItemId work with currency ids.
        Cursor currs = getContentResolver().query(HomeBuh.Currency.CONTENT_URI, Constants.PROJECTION_CURRENCY,
                null, null, null);
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
                android.R.layout.simple_spinner_item, currs,
                new String[]{"NameFull"},
                new int[]{android.R.id.text1});
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mNumCurrency.setAdapter(adapter);

        ((ImageButton) findViewById(R.id.date_dialog)).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                showDialog(1);
            }

        });

        final String action = intent.getAction();

        if (Intent.ACTION_EDIT.equals(action)) {
            mState = STATE_EDIT;
            mUri = intent.getData();
        } else if (Intent.ACTION_INSERT.equals(action)) {
            mState = STATE_INSERT;
        } else {
            Log.e("HomeBuh", "Unknown action, exiting");
            finish();
            return;
        }

        // Only edit mode has a URI at this point.
        if (mUri != null) {
            final Cursor c = getContentResolver().query(mUri, PROJECTION, null, null, null);
            if (c == null) {
                Log.e("HomeBuh", "Record not found, exiting");
                finish();
                return;
            }
            try {
                // If the query returns no row, the fields stay empty rather than the screen
                // closing.
                if (c.moveToFirst()) {
                    setSpinnerId(mNumCurrency, c.getLong(1));
                    // Rates keep four decimals, as the rates report can show them.
                    mRate.setText(Constants.MYMONEYFORMATTER4.format(c.getDouble(2)));
                    mDate.setText(Constants.unix2str(this, c.getLong(3)));
                }
            } finally {
                c.close();
            }
        } else {
            // Insert defaults are today's date in the device's date format and a zero rate, which
            // must be changed before saving.
            mDate.setText(DateFormat.getDateFormat(this).format(Calendar.getInstance().getTime()));
            mRate.setText(Constants.MYMONEY(0));
        }

        // This runs after the fields are filled from the database, so edits not yet saved survive
        // a recreation.
        if (savedInstanceState != null) {
            setSpinnerId(mNumCurrency, savedInstanceState.getLong("numcurrency"));
            mRate.setTextKeepState(savedInstanceState.getString("rate"));
            mDate.setTextKeepState(savedInstanceState.getString("mydate"));
        }

        ((Button) findViewById(R.id.button1)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Long mydate;
                double rate;

                // A date or rate that cannot be parsed throws, and the catch below shows the
                // general error.
                try {
                    rate = Constants.parse(mRate.getText().toString());
                    mydate = Constants.str2unix(RateEditor.this, mDate.getText().toString());

                    // A zero or negative rate is refused, and this includes the untouched insert
                    // default.
                    if (rate <= 0) {
                        mRate.requestFocus();
                        new AlertDialog.Builder(RateEditor.this)
                                .setMessage(R.string.zero_rate)
                                .setNeutralButton(R.string.ok, null)
                                .show().setOwnerActivity(RateEditor.this);
                        return;
                    }
                } catch (Exception ex) {
                    new AlertDialog.Builder(RateEditor.this)
                            .setMessage(R.string.misc_error)
                            .setNeutralButton(R.string.ok, null)
                            .show().setOwnerActivity(RateEditor.this);
                    return;
                }

                // A currency has one rate per date (the table's key), so another row with the
                // same currency and date is refused.
                Cursor c = getContentResolver().query(HomeBuh.Rate.CONTENT_URI, new String[]{"_id"},
                        "Rate.MyCurrency=? AND Rate.MyDate=?",
                        new String[]{Long.toString(mNumCurrency.getSelectedItemId()), Long.toString(mydate)}, null);
                // When the query returns a null cursor, the duplicate check is skipped and the
                // save goes ahead.
                if (c != null) {
                    try {
                        // In edit mode the row being edited matches its own currency and date, so
                        // only a different id counts as a duplicate: editing row 7 and finding row
                        // 7 saves, while finding row 9 refuses.
                        if (c.moveToFirst() && (mUri == null || c.getLong(0) != ContentUris.parseId(mUri))) {
                            new AlertDialog.Builder(RateEditor.this)
                                    .setMessage(R.string.rate_edit_exists)
                                    .setNeutralButton(R.string.ok, null)
                                    .show().setOwnerActivity(RateEditor.this);
                            return;
                        }
                    } finally {
                        c.close();
                    }
                }

                ContentValues values = new ContentValues();
                values.put("MyCurrency", mNumCurrency.getSelectedItemId());
                values.put("MyDate", mydate);
                values.put("Rate", rate);

                if (mState == STATE_EDIT) {
                    getContentResolver().update(mUri, values, null, null);
                } else {
                    // If insert returns null, mUri stays null and no result is set below.
                    mUri = getContentResolver().insert(intent.getData(), values);
                }
                // The caller receives the saved row URI as the result intent's action.
                if (mUri != null)
                    setResult(RESULT_OK,
                            new Intent().setAction(mUri.toString()));

                // The screen closes after every save, including one that sets no result.
                RateEditor.this.finish();
            }
        });
        ((Button) findViewById(R.id.button2)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                RateEditor.this.finish();
            }
        });
    }

}
