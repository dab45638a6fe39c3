/*
 * Provides the screen for creating, duplicating or editing one currency-exchange record, which
 * holds an account, a source and a target currency, an amount for each side, a date and a note.
 * onCreate2 looks up the views, fills the three spinners from the currency and account providers,
 * and picks the mode from the intent action. It then loads the source record or applies defaults,
 * and restores any saved instance state. The Save handler validates the form and writes a row
 * through the content resolver, then remembers the chosen account for the next new exchange.
 * mState and mUri are set during onCreate2 and read later by the Save handler and the options
 * menu.
 */
package com.midabex.homebuh;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.midabex.homebuh.calculator2.Calculator;

import java.util.Calendar;

public class ExchangeEditor extends BaseActivity {
    private static final int STATE_EDIT = 0;
    private static final int STATE_INSERT = 1;
    /**
     * Menu item id for the delete entry, which is matched again in onOptionsItemSelected.
     */
    private static final int DEL_ID = 17;

    private Spinner mCurrencyIn;
    private Spinner mCurrencyOut;
    private EditText mNote;
    private EditText mMoneyOut;
    private EditText mMoneyIn;

    /**
     * STATE_EDIT makes Save update mUri, and STATE_INSERT makes it insert into the intent's data
     * URI; the delete menu entry is also shown only in STATE_EDIT.
     */
    private int mState;
    /**
     * Stays null for a plain insert. In the duplicate case it holds the source row only while
     * loading and is then cleared. After a successful insert it holds the new row.
     */
    private Uri mUri = null;

    /**
     * The loader reads these columns by position (3 account id, 5 and 7 currency ids, 8 date, 9
     * and 10 amounts, 11 note), so reordering this array changes which value fills which field.
     */
    private static final String[] PROJECTION = new String[]{
            "_id",
            "Account",
            "Image",
            "Account_id",
            "NumCurrencyIn",
            "NumCurrencyIn_id",
            "NumCurrencyOut",
            "NumCurrencyOut_id",
            "MyDate",
            "MoneyIn",
            "MoneyOut",
            "Note"
    };

    @Override
    public void onCreate2(Bundle savedInstanceState) {
        super.onCreate2(savedInstanceState);

        // Without a current currency the activity closes before any layout or view lookup happens.
        if (getCurrentCurrency() == null) {
            finish();
            return;
        }

        setTitle(R.string.exchange_edit_title);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        final Intent intent = getIntent();

        setContentView(R.layout.exchange_editor);

        mAccount = (Spinner) findViewById(R.id.account);
        mCurrencyIn = (Spinner) findViewById(R.id.numcurrencyin);
        mCurrencyIn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long rowID) {
                // With exactly two currencies, picking the one already selected on the other side
                // flips the other spinner to the remaining one. For example, if out is at position
                // 1 and in is set to 1, out moves to 0. With three or more currencies nothing is
                // adjusted, and the Save check catches equal currencies.
                if (mCurrencyIn.getAdapter().getCount() == 2 && position == mCurrencyOut.getSelectedItemPosition())
                    mCurrencyOut.setSelection(position == 0 ? 1 : 0);
            }

            public void onNothingSelected(AdapterView<?> arg0) {

            }

        });
        mCurrencyOut = (Spinner) findViewById(R.id.numcurrencyout);
        mCurrencyOut.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long rowID) {
                // Mirror of the rule on the incoming spinner, so either side can trigger the swap.
                if (mCurrencyOut.getAdapter().getCount() == 2 && position == mCurrencyIn.getSelectedItemPosition())
                    mCurrencyIn.setSelection(position == 0 ? 1 : 0);
            }

            public void onNothingSelected(AdapterView<?> arg0) {

            }

        });
        mNote = (EditText) findViewById(R.id.note);
        mNote.setSelectAllOnFocus(true);
        mDate = (EditText) findViewById(R.id.edit_date);
        mDate.setSelectAllOnFocus(true);
        mMoneyIn = (EditText) findViewById(R.id.moneyin);
        mMoneyOut = (EditText) findViewById(R.id.moneyout);
        ((ImageButton) findViewById(R.id.calcin)).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // mMoney records which amount field the calculator was opened for;
                // onSaveInstanceState keeps this choice as the calcin flag. The current text is
                // passed through makeCalcString under request code 3.
                mMoney = mMoneyIn;
                launchSubActivity(
                        Calculator.class,
                        3,
                        Constants.makeCalcString(mMoneyIn.getText()
                                .toString().trim()), null, null);

            }

        });
        ((ImageButton) findViewById(R.id.calcout)).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                mMoney = mMoneyOut;
                launchSubActivity(
                        Calculator.class,
                        3,
                        Constants.makeCalcString(mMoneyOut.getText()
                                .toString().trim()), null, null);

            }

        });

        // DropDown
        Cursor currs = getContentResolver().query(HomeBuh.Currency.CONTENT_URI, Constants.PROJECTION_CURRENCY,
                null, null, null);
        // Each currency spinner gets its own cursor and adapter, although both list the same
        // NameFull column.
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
                android.R.layout.simple_spinner_item, currs,
                new String[]{"NameFull"},
                new int[]{android.R.id.text1});
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mCurrencyIn.setAdapter(adapter);

        currs = getContentResolver().query(HomeBuh.Currency.CONTENT_URI, Constants.PROJECTION_CURRENCY,
                null, null, null);
        adapter = new SimpleCursorAdapter(this,
                android.R.layout.simple_spinner_item, currs,
                new String[]{"NameFull"},
                new int[]{android.R.id.text1});
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mCurrencyOut.setAdapter(adapter);

        Cursor accs = getContentResolver().query(HomeBuh.Accounts.CONTENT_URI,
                Constants.PROJECTION_ACCOUNT, null, null, null);

        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item,
                accs, new String[]{"Account"},
                new int[]{android.R.id.text1}) {

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                TextView title = (TextView) view;
                title.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                // Column 2 of the account cursor is treated as an image index. Padding is 3 times
                // scale rounded to the nearest int, for example 2.0 gives 6, and it is 0 when
                // there is no image. No drawable is set if the column is null or the index maps to
                // nothing.
                title.setCompoundDrawablePadding(cursor.isNull(2) ? 0 : (int) (3 * scale + 0.5f));
                title.setCompoundDrawablesWithIntrinsicBounds(
                        cursor.isNull(2) || Constants.ACCOUNT_IMAGES_GET(cursor.getInt(2)) == null ? null : getResources().getDrawable(Constants.ACCOUNT_IMAGES_GET(cursor.getInt(2))),
                        null,
                        null,
                        null
                );
                super.bindView(view, context, cursor);
            }


        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mAccount.setAdapter(adapter);

        ((ImageButton) findViewById(R.id.date_dialog)).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Opens the date picker dialog under id 1.
                showDialog(1);
            }

        });

        // Do some setup based on the action being performed.
        final String action = intent.getAction();

        // In the duplicate mode the source row comes from the "dublicateUri" extra and the state
        // is STATE_INSERT, so Save always creates a new row rather than changing the source.
        if (Intent.ACTION_INSERT_OR_EDIT.equals(action)) {
            // Duplicate an existing record as a new entry.
            mState = STATE_INSERT;
            mUri = Uri.parse(intent.getStringExtra("dublicateUri"));

        } else if (Intent.ACTION_EDIT.equals(action)) {
            // Requested to edit: set that state, and the data being edited.
            mState = STATE_EDIT;
            mUri = intent.getData();
        } else if (Intent.ACTION_INSERT.equals(action)) {
            // Requested to insert: set that state.
            mState = STATE_INSERT;
        } else {
            // Whoops, unknown action! Bail.
            Log.e("HomeBuh", "Unknown action, exiting");
            finish();
            return;
        }


        // Loads an existing row for both the edit and the duplicate cases; a null cursor closes
        // the screen.
        if (mUri != null) {
            final Cursor c = getContentResolver().query(mUri, PROJECTION, null, null, null);
            if (c == null) {
                Log.e("HomeBuh", "Record not found, exiting");
                finish();
                return;
            }
            try {
                // An empty cursor leaves every field blank, and Save still works afterwards.
                if (c.moveToFirst()) {
                    setSpinnerId(mAccount, c.getLong(3));            // Account
                    setSpinnerId(mCurrencyOut, c.getLong(7));               // Currency Out
                    setSpinnerId(mCurrencyIn, c.getLong(5));                // Currency In

                    if (!c.isNull(11))
                        mNote.setTextKeepState(c.getString(11));    // Note

                    // Dates are stored as a unix value and shown through unix2str; Save converts
                    // them back with str2unix.
                    if (!c.isNull(8))
                        mDate.setText(Constants.unix2str(this, c.getLong((8))));    // Date

                    if (!c.isNull(9))
                        mMoneyIn.setText(Constants.MYMONEY(c.getDouble(9)));    // Sum In
                    if (!c.isNull(10))
                        mMoneyOut.setText(Constants.MYMONEY(c.getDouble(10)));    // Sum Out
                }
            } finally {
                c.close();
            }
        } else {
            // For a new record the fields default to today's date in the locale date format, zero
            // amounts and the account saved by the last successful Save. A stored value of 0 means
            // none was saved, so the spinner keeps its first entry.
            java.text.DateFormat df = DateFormat.getDateFormat(this);
            mDate.setText(df.format(Calendar.getInstance().getTime()));
            mMoneyIn.setText(Constants.MYMONEY(0));
            mMoneyOut.setText(Constants.MYMONEY(0));

            SharedPreferences vvv = PreferenceManager.getDefaultSharedPreferences(this);
            Long paccountID = vvv.getLong("savedexchangepaccountID", 0);
            if (paccountID > 0) {
                setSpinnerId(mAccount, paccountID);
            }
        }
        // For a duplicate, the copy keeps the loaded account, currencies, amounts and note but
        // gets today's date. Clearing mUri here means no row is treated as the edited one.
        if (Intent.ACTION_INSERT_OR_EDIT.equals(action)) {
            mMoneyOut.requestFocus();
            mUri = null;
            String date = android.text.format.DateFormat
                    .getDateFormat(this).format(
                            Calendar.getInstance().getTime());
            mDate.setText(date);
        }
        // Saved state is applied after the record or the defaults, so values from before a
        // configuration change win over the freshly loaded ones.
        if (savedInstanceState != null) {
            setSpinnerId(mAccount, savedInstanceState.getLong("account"));
            setSpinnerId(mCurrencyIn, savedInstanceState.getLong("currencyin"));
            setSpinnerId(mCurrencyOut, savedInstanceState.getLong("currencyout"));
            mNote.setTextKeepState(savedInstanceState.getString("note"));
            mDate.setTextKeepState(savedInstanceState.getString("mydate"));
            mMoneyIn.setTextKeepState(savedInstanceState.getString("moneyin"));
            mMoneyOut.setTextKeepState(savedInstanceState.getString("moneyout"));
            // Restores which amount field the calculator was last opened for.
            if (savedInstanceState.getBoolean("calcin", false))
                mMoney = mMoneyIn;
            if (savedInstanceState.getBoolean("calcout", false))
                mMoney = mMoneyOut;
        }

        ((Button) findViewById(R.id.button1)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The currencies are compared by row id, and the same currency on both sides is
                // refused before any parsing happens.
                if (mCurrencyIn.getSelectedItemId() == mCurrencyOut.getSelectedItemId()) {
                    new AlertDialog.Builder(ExchangeEditor.this)
                            .setMessage(R.string.exchange_edit_same_curr)
                            .setNeutralButton(R.string.ok, null)
                            .show().setOwnerActivity(ExchangeEditor.this);
                    return;
                }

                Long mydate;

                double moneyin;
                double moneyout;

                // Any exception while parsing either amount or the date shows one generic error
                // and saves nothing.
                try {
                    moneyin = Constants.parse(mMoneyIn.getText().toString());
                    moneyout = Constants.parse(mMoneyOut.getText().toString());
                    mydate = Constants.str2unix(ExchangeEditor.this, mDate.getText().toString());

                    // A zero amount on either side is refused, and focus goes to the offending
                    // field.
                    if (moneyin == 0) {
                        mMoneyIn.requestFocus();
                        new AlertDialog.Builder(ExchangeEditor.this)
                                .setMessage(R.string.zero_sum)
                                .setNeutralButton(R.string.ok, null)
                                .show().setOwnerActivity(ExchangeEditor.this);
                        return;
                    }
                    if (moneyout == 0) {
                        mMoneyOut.requestFocus();
                        new AlertDialog.Builder(ExchangeEditor.this)
                                .setMessage(R.string.zero_sum)
                                .setNeutralButton(R.string.ok, null)
                                .show().setOwnerActivity(ExchangeEditor.this);
                        return;
                    }

                } catch (Exception ex) {
                    new AlertDialog.Builder(ExchangeEditor.this)
                            .setMessage(R.string.misc_error)
                            .setNeutralButton(R.string.ok, null)
                            .show().setOwnerActivity(ExchangeEditor.this);
                    return;
                }

                ContentValues values = new ContentValues();
                values.put("Account", mAccount
                        .getSelectedItemId());
                values.put("NumCurrencyOut", mCurrencyOut.getSelectedItemId());
                values.put("NumCurrencyIn", mCurrencyIn.getSelectedItemId());
                values.put("MyDate",
                        mydate);
                values.put("MoneyIn", moneyin);
                values.put("MoneyOut", moneyout);

                // The note is trimmed, and a note that is empty after trimming is stored as NULL
                // rather than as an empty string.
                if (mNote.getText().toString().trim().length() > 0)
                    values.put("Note", mNote.getText()
                            .toString().trim());
                else
                    values.putNull("Note");

                // Edit mode updates mUri in place. Otherwise the row is inserted into the intent's
                // data URI, and the returned URI replaces mUri.
                if (mState == STATE_EDIT) {
                    getContentResolver().update(mUri, values, null, null);
                } else {
                    mUri = getContentResolver().insert(intent.getData(), values);
                }
                // The caller gets RESULT_OK with the row URI as the action string. If the insert
                // returned null, no result is set but the screen still closes.
                if (mUri != null)
                    setResult(RESULT_OK,
                            new Intent().setAction(mUri.toString()));


                // The account is remembered after edits as well as inserts, and becomes the
                // default for the next new exchange.
                SharedPreferences vv = PreferenceManager.getDefaultSharedPreferences(ExchangeEditor.this);
                vv.edit().putLong("savedexchangepaccountID", mAccount.getSelectedItemId()).commit();

                ExchangeEditor.this.finish();
            }
        });
        ((Button) findViewById(R.id.button2)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Cancel closes the screen without setting a result, so nothing is written.
                ExchangeEditor.this.finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back is routed through the Cancel button, using callOnClick from API 15 and performClick
        // on older versions.
        if (Build.VERSION.SDK_INT >= 15)
            findViewById(R.id.button2).callOnClick();
        else
            findViewById(R.id.button2).performClick();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        // mMoneyIn is null when onCreate2 finished early for a missing currency, and this check
        // skips saving views that were never looked up.
        if (mMoneyIn != null) {
            out.putLong("currencyout", mCurrencyOut.getSelectedItemId());
            out.putLong("currencyin", mCurrencyIn.getSelectedItemId());
            out.putString("note", mNote.getText().toString());
            out.putString("moneyin", mMoneyIn.getText().toString());
            out.putString("moneyout", mMoneyOut.getText().toString());
        }
        // Only the field that matches mMoney gets its flag, and onCreate2 reads these flags back
        // to restore the calculator target.
        if (mMoney != null) {
            if (mMoney == mMoneyIn) out.putBoolean("calcin", true);
            if (mMoney == mMoneyOut) out.putBoolean("calcout",
                    true);
        }
        super.onSaveInstanceState(out);
    }

    /**
     * For creating menu entries
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Delete is offered only when an existing row is being edited, which relies on mState
        // having been set in onCreate2.
        if (mState == STATE_EDIT) {
            menu
                    .add(0, DEL_ID, 0, R.string.menu_delete)
                    .setShortcut('1', 'd')
                    .setIcon(Constants.DEL_ACTION_ICON);
        }
        return true;
    }

    /**
     * For handling menu callbacks
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // Deletes the row in mUri, then still passes the item on to the superclass.
            case DEL_ID:
                deleteRecord(mUri);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

}
