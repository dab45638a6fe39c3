/*
 * Creates or edits an account record through the content provider, along with one start-balance
 * row per currency. onCreate2 builds the icon and number spinners, loads the account when the
 * intent action is edit, inflates one start-balance row per currency row, and then applies any
 * saved instance state. The confirm handler validates the input, writes the account, and then
 * inserts, updates or deletes the start-balance rows. Each StartBalanceItem ties a currency id to
 * its date and money fields. mCurrent names the row whose date dialog is open and mMoney the money
 * field waiting for a calculator result, so onCreateDialog, onPrepareDialog and resultOk write
 * back to the right row. onSaveInstanceState stores the same keys that onCreate2 reads back.
 */
package com.midabex.homebuh;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.view.ContextThemeWrapper;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.midabex.homebuh.calculator2.Calculator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class AccountEditor extends BaseActivity
{
    /**
     * mState is STATE_EDIT when the intent action is ACTION_EDIT, with the account Uri as the
     * intent data. It is STATE_INSERT for ACTION_INSERT, where the intent data is the Uri later
     * passed to insert.
     */
    private static final int STATE_EDIT = 0;
    private static final int STATE_INSERT = 1;
    /**
     * Menu item id for delete; it is added only in edit state and handled in
     * onOptionsItemSelected.
     */
    private static final int CATEGORY_DEL_ACTION = 17;

    /**
     * Column order matters: the load code reads index 1 as the name, 2 the note, 3 the image
     * index, 4 the one-based account number and 5 the hidden flag.
     */
    private static final String[] PROJECTION =
    {
        "_id", "Account", "Note", "Image", "NumAccountUser", "Hidden"
    };

    /**
     * Index 0, the currency id, becomes StartBalanceItem.currency and the filter for its start
     * balance; index 1 is the label shown beside the row.
     */
    private static final String[] PROJECTION_CURRENCY =
    {
        "_id", "NameFull"
    };

    /**
     * Read as index 0 the row id (kept so a later save can update or delete it), 1 the amount, and
     * 2 the date as unix time.
     */
    private static final String[] PROJECTION_STARTBALANS =
    {
        "_id", "StartBalans", "MyDate"
    };

    private int mState;
    /**
     * Stays null on insert until the confirm handler stores the Uri returned by insert. In edit,
     * its last path segment is the account id used in the start-balance and duplicate-name
     * queries.
     */
    private Uri mUri = null;
    private EditText mAccount;
    private EditText mNote;
    private Spinner mImage;
    private Spinner mAccountNum;
    private CheckBox mHidden;
    /**
     * Hidden flag as loaded from the database, kept apart from the checkbox so confirm knows
     * whether the stored flag must be cleared first.
     */
    Boolean isHidden = false;

    /**
     * Row whose date dialog is open; the date button sets it before showDialog(1), and the dialog
     * callbacks read it.
     */
    private StartBalanceItem mCurrent = null;
    /**
     * One entry per currency row, in the currency query's order; it is filled in onCreate2 and
     * walked by confirm and onSaveInstanceState.
     */
    List<StartBalanceItem> mSBList;
    private LinearLayout mSBLayout;

    /**
     * Order matters here: adapters are attached before the account is loaded so setSelection has
     * items to select, and saved state is applied after the defaults and database values so it
     * overrides both.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onCreate2(Bundle savedInstanceState) {
        super.onCreate2(savedInstanceState);
        setTitle(R.string.account_edit_title);

        final Intent intent = getIntent();

        setContentView(R.layout.account_editor);

        mAccount = (EditText) findViewById(R.id.account);
        mAccount.setSelectAllOnFocus(true);
        mNote = (EditText) findViewById(R.id.note);
        mNote.setSelectAllOnFocus(true);
        mAccountNum = (Spinner) findViewById(R.id.accountnum);
        mSBLayout = (LinearLayout) findViewById(R.id.startbalans_layout);
        mImage = (Spinner) findViewById(R.id.spinner_image);
        mHidden = (CheckBox) findViewById(R.id.hidden);


        // Position x in the icon spinner is the image index stored in the Image column; position 0
        // means no image.
        ArrayList<Map<String, ?>> dataimg = new ArrayList<Map<String, ?>>();

        for(int x=0; x<Constants.ACCOUNT_IMAGES.length; x++)
        {
            Map m = new HashMap();
            m.put("Icon", Constants.ACCOUNT_IMAGES_GET(x));
            dataimg.add(m);
        }
        SimpleAdapter adapterimg = new SimpleAdapter(this, dataimg, 
                android.R.layout.simple_spinner_item, new String[] {"Icon"}, new int[] {android.R.id.text1})
        {
            // The closed spinner shows only the icon, reusing convertView as an ImageView;
            // position 0 draws nothing.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) 
            {
                if(convertView == null) 
                {
                    convertView = new ImageView(AccountEditor.this);
                    convertView.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                }

                if(position > 0)
                {
                    ((ImageView) convertView).setImageResource(Constants.ACCOUNT_IMAGES_GET(position));
                }
                
                else
                {
                    ((ImageView) convertView).setImageDrawable(null);
                }
                
                return convertView;
            }
            
            public View getDropDownView(int position, View convertView, ViewGroup parent)
            {
                // Density converts dp to pixels, rounded by adding 0.5 before truncation: at
                // density 2.0, 6 dp gives 12.5, which becomes 12 px.
                float scale = getResources().getDisplayMetrics().density;
                if(convertView == null) 
                {
                    convertView = new TextView(AccountEditor.this);
                    convertView.setLayoutParams(new AbsListView.LayoutParams(
                            AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                    ((TextView) convertView).setPadding(0, (int) (6 * scale + 0.5f), 0, (int) (6 * scale + 0.5f));

                    ((TextView) convertView).setGravity(Gravity.CENTER);
                }

                // Icon rows put the drawable above empty text. Position 0 instead shows the
                // no-image label with equal top and bottom padding.
                if(position > 0)
                {
                    ((TextView) convertView).setCompoundDrawablesWithIntrinsicBounds(null, 
                        AccountEditor.this.getResources().getDrawable(Constants.ACCOUNT_IMAGES_GET(position)), 
                            null, null);
                    ((TextView) convertView).setText(null);
                    
                    ((TextView) convertView).setPadding(0, (int) (10 * scale + 0.5f), 0,  0);
                }
                else
                {
                    ((TextView) convertView).setCompoundDrawablesWithIntrinsicBounds(null,
                            null, null, null);
                    
                    ((TextView) convertView).setText(R.string.misc_no_image);
                    
                    ((TextView) convertView).setPadding(0, (int) (10 * scale + 0.5f), 0,  (int) (10 * scale + 0.5f));
                }
                return convertView;
            }
        };
        
        mImage.setAdapter(adapterimg);
        
        ArrayList<Map<String, ?>> data = new ArrayList<Map<String, ?>>();
        int count = 1;

        // Counts accounts whose Hidden is not null to offer numbers 1..count: with 3 such accounts
        // the spinner lists 1, 2, 3. count stays 1 only when the query returns no cursor.
        Cursor cursor = getContentResolver().query(
                HomeBuh.Accounts.CONTENT_URI, 
                    new String[]{"NumAccountUser"}, 
                        "Hidden is not null", null, null);
        
        if (cursor != null) 
        {
            try 
            {
                count = cursor.getCount();
            } 
            finally 
            {
                cursor.close();
            }
        }
        
        for(int x=0; x<count; x++)
        {
            Map m = new HashMap();
            m.put("Num", Integer.toString(x + 1));
            data.add(m);
        }
        
        SimpleAdapter adapter = new SimpleAdapter(this, data, 
                android.R.layout.simple_spinner_item, new String[] {"Num"}, new int[] {android.R.id.text1});
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
        mAccountNum.setAdapter(adapter);
        // The binder writes the string form of "Num" into the text view; returning true tells
        // SimpleAdapter the view is already bound.
        adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation)
            {
                ((TextView) view).setText(textRepresentation);
                return true;
            }
        });
        
        // Do some setup based on the action being performed.
        final String action = intent.getAction();
        // Any action other than edit or insert finishes before any view is filled or any listener
        // is attached.
        if (Intent.ACTION_EDIT.equals(action)) {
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
        
        if(mUri != null)
        {
            // This is a little tricky: we may be resumed after previously being
            // paused/stopped.  We want to put the new text in the text view,
            // but leave the user where they were (retain the cursor position
            // etc).  This version of setText does that for us.
            Cursor cursor1 = getContentResolver().query(
                    mUri, 
                        PROJECTION, null, null, null);
            
            if(cursor1 == null) 
            {
                Log.e("HomeBuh", "Record not found, exiting");
                finish();
                return;
            }
            
            try 
            {
                if (cursor1.moveToFirst())
                {
                    mAccount.setTextKeepState(cursor1.getString(1));

                    // Account numbers start from 1, while list positions - from 0
                    int z = cursor1.getInt(4) - 1;
                    if(z > mAccountNum.getCount() - 1) z = mAccountNum.getCount() - 1;
                    
                    mAccountNum.setSelection(z);

                    if(!cursor1.isNull(2))
                    {
                        mNote.setTextKeepState(cursor1.getString(2));
                    }
                    
                    // A null image or an index outside 0..length-1 falls back to position 0, the
                    // no-image entry.
                    if(!cursor1.isNull(3) && cursor1.getInt(3) >= 0 && cursor1.getInt(3) < Constants.ACCOUNT_IMAGES.length)
                    {
                        mImage.setSelection(cursor1.getInt(3));
                    }
                    else
                    {
                        mImage.setSelection(0);
                    }
                    
                    // Any non-zero Hidden value counts as hidden, both for isHidden and for the
                    // checkbox.
                    isHidden = cursor1.getInt(5) == 0 ? false : true;
                    
                    mHidden.setChecked(cursor1.getInt(5) == 0 ? false : true);
                }
            } 
            finally 
            {
                cursor1.close();
            }
        }
        else
        {
            // A new account gets one number past the existing count, and that number is selected:
            // with 3 entries, "4" is added and selected. The hidden box is removed because hiding
            // only applies when editing.
            Map m = new HashMap();
            m.put("Num", Integer.toString(data.size() + 1));
            data.add(m);
            adapter.notifyDataSetChanged();
            mAccountNum.setSelection(data.size() - 1);
            mHidden.setChecked(false);
            mHidden.setVisibility(View.GONE);
        }
        
        // Start balans
        mSBList = new ArrayList<StartBalanceItem>();
        Cursor c = getContentResolver().query(
                HomeBuh.Currency.CONTENT_URI, 
                    PROJECTION_CURRENCY, null, null, null);
        
        if (c != null) 
        {
            try 
            {
                // Each currency row gets its own inflated view and item, added to mSBLayout in
                // query order.
                while (c.moveToNext())
                {
                    StartBalanceItem cp = new StartBalanceItem();
                    mSBList.add(cp);
                    
                    cp.currency = c.getString(0);

                    final View view = View.inflate(this, R.layout.startbalans_item, null);
                    mSBLayout.addView(view);
                    cp.mDate = (EditText) view.findViewById(R.id.edit_date);
                    cp.mDate.setSelectAllOnFocus(true);
                    cp.mMoney = (EditText) view.findViewById(R.id.edit_money);
                    
                    cp.mCalc = (ImageButton) view.findViewById(R.id.calc);
                    // The row's money field is stored as the button's tag, so the click reads it
                    // directly instead of searching mSBList.
                    cp.mCalc.setTag(cp.mMoney);
                    cp.mCalc.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Remembering the target field lets resultOk, under request code 3,
                            // put the calculator result into this row's money field.
                            mMoney = (EditText) v.getTag();

                            launchSubActivity(Calculator.class, 3, Constants.makeCalcString(((EditText)v.getTag()).getText().toString().trim()), null, null);
                        }
                    });
                    
                    cp.mDateEdit = (ImageButton) view.findViewById(R.id.date_dialog);
                    cp.mDateEdit.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Finds the item whose date button was clicked by comparing view
                            // identity with each row's button.
                            for (StartBalanceItem p : mSBList)
                            {
                                if (v == p.mDateEdit)
                                {
                                    mCurrent = p;
                                    showDialog(1);
                                    break;
                                }
                            }
                        }
                    });
                    ((TextView) view.findViewById(R.id.currency_name)).setText(c.getString(1));

                    // Defaults are today's date in the device's short date format and zero money;
                    // both are overwritten below when a stored start balance exists.
                    java.text.DateFormat df = DateFormat.getDateFormat(this);
                    String datef = df.format(Calendar.getInstance().getTime());
                    cp.mDate.setText(datef);
                    cp.mMoney.setText(Constants.MYMONEY(0.0));
                    
                    if(mState == STATE_EDIT)
                    {
                        // Only the first matching row for this account and currency is used.
                        // Keeping its id in startbalance means a later save updates or deletes
                        // that row instead of inserting a new one.
                        Cursor c0 = getContentResolver().query(
                                HomeBuh.StartBalans.CONTENT_URI, 
                                    PROJECTION_STARTBALANS, 
                                        "AccountSB=" + mUri.getLastPathSegment().toString() +
                                            " AND NumCurrency=" + c.getString(0), null, null);
                        
                        if (c0 != null) 
                        {
                            try 
                            {
                                if(c0.moveToFirst()) 
                                {
                                    cp.mDate.setText(Constants.unix2str(this, c0.getLong(2)));
                                    
                                    cp.mMoney.setText(Constants.MYMONEY(c0.getDouble(1)));
                                    
                                    cp.startbalance = c0.getLong(0);
                                }
                            } 
                            finally 
                            {
                                c0.close();
                            }
                        }
                    }
                }
            } 
            finally 
            {
                c.close();
            }
            
            // Restored values override both the defaults and the database values. The currency-id
            // suffix on each key keeps each row's date and money apart.
            if (savedInstanceState != null) 
            {
                mAccount.setTextKeepState(savedInstanceState.getString("account"));
                mNote.setTextKeepState(savedInstanceState.getString("note"));
                mImage.setSelection(savedInstanceState.getInt("image"));
                mAccountNum.setSelection(savedInstanceState.getInt("accountnumuser"));
                
                if(savedInstanceState.containsKey("accounthidden"))
                {
                    mHidden.setChecked(savedInstanceState.getBoolean("accounthidden"));
                }
                
                for(StartBalanceItem p : mSBList)
                {
                    p.mDate.setTextKeepState(savedInstanceState.getString("start_balans_date" + p.currency));
                    p.mMoney.setTextKeepState(savedInstanceState.getString("start_balans_money" + p.currency));
                    
                    // Marks again which money field awaits the calculator, for when the activity
                    // was recreated while the calculator was open.
                    if(savedInstanceState.getBoolean("calcMoney" + p.currency, false))
                    {
                        mMoney = p.mMoney;
                    }
                }
            } 

            // Setup the buttons
            Button confirmButton = (Button) findViewById(R.id.button1);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String text = mAccount.getText().toString().trim();
                    // Only new names are capitalized; an edited name is kept as typed apart from
                    // trimming.
                    if(mState != STATE_EDIT)
                    {
                        text = BaseActivity.capitalize(text);
                    }
                    
                    if(text.length() < 1)
                    {
                        mAccount.requestFocus();
                        new AlertDialog.Builder(AccountEditor.this)
                            .setMessage(R.string.account_edit_account_empty)
                            .setNeutralButton(R.string.ok, null)
                            .show()
                            .setOwnerActivity(AccountEditor.this);
                        return;
                    }
                    
                    if(mState == STATE_EDIT)
                    {
                        // For a hidden account, the Hidden column is first set to 0, and the save
                        // stops if that update does not touch exactly one row. The flag is set
                        // back at the end only if the box is still checked.
                        if(isHidden)
                        {
                            ContentValues values = new ContentValues();
                            
                            values.put("Hidden", 0);
                            
                            if(getContentResolver().update(mUri, values, null, null) != 1)
                            {
                                return;
                            }
                        }
                    }
                    
                    // Duplicate check on the name for the current user; in edit, the account's own
                    // id is excluded, so saving "Cash" unchanged does not match itself. The name
                    // goes in as a selection argument.
                    Cursor cursor = getContentResolver().query(
                            HomeBuh.Accounts.CONTENT_URI, 
                                new String[]{"_id"}, 
                                    (mUri == null ? "" : ("Accounts._id!=" + 
                                        mUri.getLastPathSegment().toString() + " AND ")) + 
                                            "Accounts.Account=? AND Users._id=" + getCurrentUser(), new String[]{text}, null);
                    
                    if (cursor != null) 
                    {
                        try 
                        {
                            if(cursor.moveToFirst()) 
                            {
                                new AlertDialog.Builder(AccountEditor.this)
                                    .setMessage(R.string.account_edit_account_exists)
                                    .setNeutralButton(R.string.ok, null)
                                    .show()
                                    .setOwnerActivity(AccountEditor.this);
                                
                                return;
                            }
                        } 
                        finally 
                        {
                            cursor.close();
                        }
                    }
                    
                    // Every row is parsed before the account or any start balance is written. One
                    // unreadable amount or date shows an error and returns.
                    for(StartBalanceItem p : mSBList)
                    {
                        try
                        {
                            p.money = Constants.parse(p.mMoney.getText().toString());
                            p.date = Constants.str2unix(AccountEditor.this, p.mDate.getText().toString());
                        }
                        catch (Exception e)
                        {
                            new AlertDialog.Builder(AccountEditor.this)
                                .setMessage(R.string.misc_error)
                                .setNeutralButton(R.string.ok, null)
                                .show()
                                .setOwnerActivity(AccountEditor.this);
                            
                            return;
                        }
                    }
                    
                    ContentValues values = new ContentValues();
                    values.put("Account", text);
                    // Spinner positions are zero-based and stored numbers one-based, so position 2
                    // is saved as 3.
                    values.put("NumAccountUser", mAccountNum.getSelectedItemPosition() + 1);

                    if(mNote.getText().toString().trim().length() > 0)
                    {
                        values.put("Note", mNote.getText().toString().trim());
                    }
                    else
                    {
                        values.putNull("Note");
                    }
                    
                    // Position 0 is the no-image entry and is stored as NULL; loading a NULL
                    // selects position 0 again.
                    if(mImage.getSelectedItemPosition() > 0)
                    {
                        values.put("Image", mImage.getSelectedItemPosition());
                    }
                    else
                    {
                        values.putNull("Image");
                    }

                    if (mState == STATE_EDIT) 
                    {
                        // Update the account
                        getContentResolver().update(
                                mUri, values, null, null);
                    } 
                    else 
                    {
                        // Insert new account
                        mUri = getContentResolver().insert(
                                intent.getData(), values);
                    }
                    
                    // If insert returns null, no result is set and no start balance is written,
                    // but the activity still finishes.
                    if(mUri != null)
                    {
                        // The result carries the account Uri as the intent's action string.
                        setResult(Activity.RESULT_OK, (new Intent()).setAction(mUri.toString()));
                        
                        for(StartBalanceItem p : mSBList)
                        {
                            ContentValues sbvalues = new ContentValues();
                            
                            // Each start-balance row is keyed by the account id and the currency
                            // id.
                            sbvalues.put("AccountSB", mUri.getLastPathSegment().toString());
                            
                            sbvalues.put("MyDate", p.date);
                            sbvalues.put("StartBalans", p.money);
                            sbvalues.put("NumCurrency", p.currency);
                            
                            // For an existing row, a zero amount deletes it and any other amount
                            // updates it. With no existing row, only a non-zero amount is
                            // inserted. For example, an existing 100 changed to 0 is deleted, and
                            // a new 0 is skipped.
                            if(p.startbalance != null)
                            {
                                if(p.money == 0)
                                {
                                    getContentResolver().delete(
                                            ContentUris.withAppendedId(HomeBuh.StartBalans.CONTENT_URI, p.startbalance), null, null);
                                }
                                else
                                {
                                    getContentResolver().update(ContentUris.withAppendedId(HomeBuh.StartBalans.CONTENT_URI, p.startbalance), sbvalues, null, null);
                                }
                            }
                            else
                            {
                                if(p.money != 0)
                                {
                                    getContentResolver().insert(HomeBuh.StartBalans.CONTENT_URI, sbvalues);
                                }
                            }
                            
                        }
                        
                        // Re-applies the hidden flag after everything else is saved; only in edit
                        // state, since the box is gone on insert.
                        if(mState == STATE_EDIT && mHidden.isChecked())
                        {
                            ContentValues values1 = new ContentValues();
                            
                            values1.put("Hidden", 1);
                            
                            getContentResolver().update(mUri, values1, null, null);
                        }
                    }
                    
                    finish();
                    
                    
                }
            });

            Button cancelButton = (Button) findViewById(R.id.button2);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            });
        }
        else
        {
            Log.e("HomeBuh", "Currency not defined, exiting");
            finish();
            return;
        }
    }

    @Override
    public void onBackPressed()
    {
        // callOnClick exists from API 15, and older versions use performClick. Both run the cancel
        // listener, which only finishes.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
        {
            findViewById(R.id.button2).callOnClick();
        }
        else
        {
            findViewById(R.id.button2).performClick();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) 
    {
        super.onSaveInstanceState(outState);
        
        // The null checks cover early exits in onCreate2: after an unknown action or a missing
        // record, mSBList is still null, and an unknown action also leaves the fields unset.
        if(mAccountNum != null)
        {
            outState.putInt("accountnumuser", mAccountNum.getSelectedItemPosition());
        }
        if(mAccount != null)
        {
            outState.putString("account", mAccount.getText().toString());
        }
        if(mNote != null)
        {
            outState.putString("note", mNote.getText().toString());
        }
        if(mImage != null)
        {
            outState.putInt("image", mImage.getSelectedItemPosition());
        }
        
        if(mSBList != null)
        {
            for(StartBalanceItem p : mSBList)
            {
                outState.putString("start_balans_date" + p.currency, p.mDate.getText().toString());
                outState.putString("start_balans_money" + p.currency, p.mMoney.getText().toString());
                
                // Only the row awaiting the calculator gets a calcMoney key; the other rows read
                // the default false on restore.
                if(mMoney == p.mMoney)
                {
                    outState.putBoolean("calcMoney" + p.currency, true);
                }
            }
        }
        
        if(mHidden != null)
        {
            outState.putBoolean("accounthidden", mHidden.isChecked());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        super.onCreateOptionsMenu(menu);

        // Build the menus that are shown when editing.
        if (mState == STATE_EDIT) 
        {
            menu.add(0, CATEGORY_DEL_ACTION, 0, R.string.menu_delete).setIcon(Constants.DEL_ACTION_ICON);
        }
        
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        switch (item.getItemId()) 
        {
            case CATEGORY_DEL_ACTION:
                // Delete the account that is currently being edited.
                AccountsListFragment.removeAccount(AccountEditor.this, (ViewGroup) mAccount.getRootView(), mUri, true);
            break;
        }
        
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) 
    {
        switch (id) {
            case 1:
                // If the row's date text does not parse, the calendar keeps the current date and
                // the exception is only printed.
                Calendar c = Calendar.getInstance();

                try
                {
                    java.text.DateFormat df = DateFormat.getDateFormat(this);
                    c.setTime(df.parse(mCurrent.mDate.getText().toString()));
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
                
                ContextWrapper context = this;
                
                // On devices reported by isBrokenSamsungDevice, the dialog runs under a Holo Light
                // dialog theme.
                if(isBrokenSamsungDevice())
                {
                    context = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog);
                }
                
                return new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() 
                {
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) 
                    {
                        Calendar c = Calendar.getInstance();
                        // Formats the picked date in the same short date format used for the
                        // default text.
                        c.set(year, monthOfYear, dayOfMonth);

                        java.text.DateFormat df = DateFormat.getDateFormat(AccountEditor.this);

                        String dateTxt = df.format(c.getTime());

                        if(dateTxt != null && mCurrent != null && mCurrent.mDate != null)
                        {
                            mCurrent.mDate.setText(dateTxt);
                        }
                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        }
        
        return null;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // The dialog built for id 1 is reused, so each time it is shown the picker is reset to the
        // current row's date; opening another row's dialog therefore shows that row's date. A
        // parse failure leaves today's date.
        switch (id) {
            case 1:
                final DatePickerDialog dateDlg = (DatePickerDialog)dialog;
                final Calendar c = Calendar.getInstance();

                try
                {
                    java.text.DateFormat df = DateFormat.getDateFormat(this);
                    c.setTime(df.parse(mCurrent.mDate.getText().toString()));
                }
                catch(Exception ex)
                {
                }
                dateDlg.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                break;
        }
    }

    @Override
    public void resultOk(Intent data, Integer reqid)
    {
        switch(reqid)
        {
            case 3:
                // With no target field, the calculator result is dropped.
                if(mMoney == null) return;
                try
                {
                    String text = data.getAction();
                    
                    double doforce = 1.0;
                
                    // A leading minus, either an ASCII hyphen or char code 8722, is stripped and
                    // applied as a factor: "-12.5" parses "12.5" and yields -12.5. A one-character
                    // string is parsed as it is.
                    if(text.length() > 1 && (text.charAt(0) == 8722 || text.charAt(0) == '-'))
                    {
                        text = text.substring(1);
                        doforce = -1.0;
                    }

                    double dovalue = Constants.MYMONEYFORMATTER.parse(text).doubleValue() * doforce;
                    // An infinite or NaN result is treated as an error; the catch below logs it
                    // and leaves the field unchanged.
                    if(dovalue == Double.POSITIVE_INFINITY || dovalue == Double.NEGATIVE_INFINITY || Double.isNaN(dovalue)) throw new IllegalArgumentException("Zero money");
                    // Tiny magnitudes snap to 0.0, so a result like 0.00004 is shown as zero.
                    if(Math.abs(dovalue) < 0.0001) dovalue = 0.0;
                    mMoney.setText(Constants.MYMONEY(dovalue));
                }
                catch(Exception err)
                {
                    Log.e("HomeBuh", err.toString());
                }
            break;
            default:
                super.resultOk(data, reqid);
            break;
        }
    }
    
    /**
     * Per-currency row state: the widgets, the id of any stored start balance, and the parsed
     * values that confirm writes.
     */
    private class StartBalanceItem
    {
        /**
         * Holds the currency row's id as text; it is used both in the provider filter and as the
         * suffix of saved-state keys.
         */
        public String currency = null;
        /**
         * Id of the existing start-balance row, or null when none was found; this decides between
         * update or delete and insert.
         */
        public Long startbalance = null;
        /**
         * Filled from the fields by the confirm handler just before saving; date is unix time from
         * str2unix.
         */
        Double money;
        Long date;
        
        public EditText mDate = null;
        public EditText mMoney = null;
        
        public ImageButton mDateEdit = null;
        public ImageButton mCalc = null;
    }
}
