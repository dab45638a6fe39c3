/*
 * Edits or creates a money transfer between two accounts in the provider's transfer table.
 * onCreate2 fills the two account spinners and the currency spinner, then loads the record from
 * mUri or fills defaults. The action sets mState: 0 updates an existing record, 1 inserts. The OK
 * handler checks the input, writes ContentValues and returns the record URI as the result intent's
 * action. The "more" button runs the same handler with addMore set, which then starts a new insert
 * editor carrying over the date.
 */
package com.midabex.homebuh;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.midabex.homebuh.calculator2.Calculator;

import java.util.Calendar;
import java.util.Date;

@SuppressLint("NewApi")
public class TransferEditor extends BaseActivity {

    /**
     * The numbers in the trailing comments are the cursor indexes that onCreate2 reads when
     * loading a record.
     */
    private static final String[] PROJECTION = new String[] {
        "_id",            //0
        "AccountIn_id",   //1
        "AccountOut_id",  //2
        "Note",           //3
        "MyDate",         //4
        "MyMoney",        //5
        "NumCurrency"     //6
    };

    private Spinner mAccountIn, mAccountOut;
    private EditText mNote;

    /**
     * Holds the out-account selection while AccountEditor is open. fillAccounts rebuilds the
     * adapters and drops the selection, so resultOk restores it from here. It is also saved in the
     * instance state.
     */
    Long AccOut = Long.MIN_VALUE;
    private int mState;
    private Uri mUri = null;
    /**
     * Ids of the accounts on the record being loaded. fillAccounts uses them so a hidden account
     * still appears when the record refers to it.
     */
    public String mAccountInCurentId = null;
    public String mAccountOutCurentId = null;

    /**
     * Set only by the "more" button. Each validation failure clears it so that a later plain OK
     * does not open another editor.
     */
    Boolean addMore = false;

    /**
     * Rebuilds both account spinners from fresh queries. changeCursor(null) closes each adapter's
     * old cursor first.
     */
    private void fillAccounts() {
        SimpleCursorAdapter adapterIn = (SimpleCursorAdapter)mAccountIn.getAdapter();
        if (adapterIn!=null) adapterIn.changeCursor(null);

        SimpleCursorAdapter adapterOut = (SimpleCursorAdapter)mAccountOut.getAdapter();
        if (adapterOut!=null) adapterOut.changeCursor(null);

        // No new cursors are opened once the activity is finishing.
        if (isFinishing()) return;

        // Hidden accounts are listed only when they are the current record's account
        String selection = null;
        // For example, an id of 5 gives "Accounts.Hidden=0 OR Accounts._id=5". Without an id, no
        // selection is passed.
        if (mAccountInCurentId!=null)
            selection = "Accounts.Hidden=0 OR Accounts._id="+mAccountInCurentId;
        Cursor accountIn = getContentResolver().query(HomeBuh.Accounts.CONTENT_URI, Constants.PROJECTION_ACCOUNT, selection, null, null);
        adapterIn = new SimpleCursorAdapter(this,
                android.R.layout.simple_spinner_item,
                accountIn,
                new String[] {
                    "Account"
                },
                new int[] { android.R.id.text1 }){
            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                TextView tv = (TextView) view;
                tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                // Column 2 of the account projection holds an image index. The padding is 3 times
                // scale, rounded to the nearest pixel: for example, a scale of 2.0 gives (int)6.5
                // = 6.
                tv.setCompoundDrawablePadding(cursor.isNull(2)?0:(int)(scale*3.0f+0.5f));

                // The icon is set only when column 2 is non-null and maps to a drawable; otherwise
                // no icon is shown.
                tv.setCompoundDrawablesWithIntrinsicBounds(
                        (!cursor.isNull(2)&&Constants.ACCOUNT_IMAGES_GET(cursor.getInt(2))!=null)?
                                getResources().getDrawable(Constants.ACCOUNT_IMAGES_GET(cursor.getInt(2))):null,null,null,null
                        );
                super.bindView(view, context, cursor);
            }
        };
        adapterIn.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mAccountIn.setAdapter(adapterIn);

        selection = null;
        if (mAccountOutCurentId!=null)
            selection = "Accounts.Hidden=0 OR Accounts._id="+mAccountOutCurentId;
        Cursor accountOut = getContentResolver().query(HomeBuh.Accounts.CONTENT_URI, Constants.PROJECTION_ACCOUNT, selection, null, null);
        adapterOut = new SimpleCursorAdapter(this,
                android.R.layout.simple_spinner_item,
                accountOut,
                new String[] {
                    "Account"
                },
                new int[] { android.R.id.text1 }){
            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                TextView tv = (TextView) view;
                tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                tv.setCompoundDrawablePadding(cursor.isNull(2)?0:(int)(scale*3.0f+0.5f));

                tv.setCompoundDrawablesWithIntrinsicBounds(
                        (!cursor.isNull(2)&&Constants.ACCOUNT_IMAGES_GET(cursor.getInt(2))!=null)?
                                getResources().getDrawable(Constants.ACCOUNT_IMAGES_GET(cursor.getInt(2))):null,null,null,null
                        );
                super.bindView(view, context, cursor);
            }
        };
        adapterOut.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mAccountOut.setAdapter(adapterOut);
    }

    @Override
    public void resultOk(Intent data, Integer requestCode) {
        // Request 1 is the new-account editor launched below. Other request codes, such as the
        // calculator's 3, go to the base class.
        if (requestCode != 1) {
            super.resultOk(data, requestCode);
            return;
        }

        fillAccounts();
        setSpinnerId(mAccountOut, AccOut);
        // The new account's URI comes back as the result intent's action. Its last path segment is
        // the id, which becomes the in-account selection.
        Long id = Long.parseLong(Uri.parse(data.getAction()).getLastPathSegment());
        setSpinnerId(mAccountIn, id);
    }

    @Override
    public void onCreate2(Bundle savedInstanceState) {
        super.onCreate2(savedInstanceState);

        // Without a current currency there is no default for the currency spinner, so the editor
        // closes at once.
        if (getCurrentCurrency()==null) {
            finish();
            return;
        }
        setTitle(R.string.transfer_edit_title);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        final Intent intent = getIntent();


        setContentView(R.layout.transfer_editor);

        mAccountIn = (Spinner) findViewById(R.id.account_in);
        mAccountOut = (Spinner) findViewById(R.id.account_out);
        mNumCurrency = (Spinner) findViewById(R.id.numcurrency);
        Cursor currency = getContentResolver().query(HomeBuh.Currency.CONTENT_URI, Constants.PROJECTION_CURRENCY, null, null, null);
        SimpleCursorAdapter adapterCurrency = new SimpleCursorAdapter(this,
                android.R.layout.simple_spinner_item,
                currency,
                new String[] {
                    "NameFull"
                },
                new int[] { android.R.id.text1 });
        adapterCurrency.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mNumCurrency.setAdapter(adapterCurrency);

        // The first fill uses no current ids. It runs again after a record loads, with that
        // record's ids.
        fillAccounts();

        mNote = (EditText) findViewById(R.id.note);
        mNote.setSelectAllOnFocus(true);

        ImageButton newButton = (ImageButton)findViewById(R.id.new_account);
        newButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Remembers the out account before launching AccountEditor, because resultOk
                // refills the spinners.
                AccOut = mAccountOut.getSelectedItemId();
                launchSubActivity(AccountEditor.class,new Integer(1),
                        Intent.ACTION_INSERT,
                        HomeBuh.Accounts.CONTENT_URI,
                        null
                        );
            }
        });

        mDate = (EditText) findViewById(R.id.edit_date);
        mDate.setSelectAllOnFocus(true);
        mMoney = (EditText) findViewById(R.id.mymoney);

        ImageButton calcButton = (ImageButton)findViewById(R.id.calc);
        calcButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                    // Sends the current amount to the calculator under request code 3, as the
                    // intent action.
                    launchSubActivity(Calculator.class,new Integer(3),
                            Constants.makeCalcString(mMoney.getText().toString().trim()),
                            null,
                            null
                    );
                }
        });

        ImageButton dateButton = (ImageButton)findViewById(R.id.date_dialog);
        dateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(1);
            }
        });

        String action = intent.getAction();

        // mState: 0 - edit, 1 - insert
        if (Intent.ACTION_INSERT_OR_EDIT.equals(action)) {
            // Requested to insert/edit or dublicate a record
            mState = 1;
            // A duplicate loads the record named by the "dublicateUri" extra. Further down, mUri
            // is cleared so that saving inserts a new record.
            mUri = Uri.parse(intent.getStringExtra("dublicateUri"));
        } else if (Intent.ACTION_EDIT.equals(action)) {
            // Requested to edit: set that state, and the data being edited.
            mState = 0;
            mUri = intent.getData();
        } else if (Intent.ACTION_INSERT.equals(action)) {
            mState = 1;
        } else {
            // Whoops, unknown action!  Bail.
            Log.e("HomeBuh", "Unknown action, exiting");
            finish();
            return;
        }

        if (mUri != null) {
            Cursor cursor = getContentResolver().query(mUri, PROJECTION, null, null, null);
            if (cursor == null) {
                Log.e("HomeBuh", "Record not found, exiting");
                finish();
                return;
            }

            try {
                if (cursor.moveToFirst()) {
                    mAccountInCurentId = cursor.getString(1);
                    mAccountOutCurentId = cursor.getString(2);
                    // Refilled with this record's ids so that its accounts can be selected even if
                    // hidden.
                    fillAccounts();

                    setSpinnerId(mAccountIn, cursor.getLong(1));
                    setSpinnerId(mAccountOut, cursor.getLong(2));
                    setSpinnerId(mNumCurrency, cursor.getLong(6));

                    if (!cursor.isNull(3)) mNote.setTextKeepState(cursor.getString(3));
                    if (!cursor.isNull(4)) mDate.setText(Constants.unix2str(this, cursor.getLong(4)));
                    if (!cursor.isNull(5)) mMoney.setText(Constants.MYMONEY(cursor.getDouble(5)));
                }
            } finally {
                cursor.close();
            }
        }  else {
            // New records default to the current currency and today's date. The "mDate" extra,
            // passed by the "more" flow, overrides the date.
            setSpinnerId(mNumCurrency, Long.parseLong(getCurrentCurrency()));

            Date curDate = Calendar.getInstance().getTime();
            String str = DateFormat.getDateFormat(this).format( curDate );
            mDate.setText(str);
            if (intent.getStringExtra("mDate")!=null) mDate.setText(intent.getStringExtra("mDate")); // reload

            mMoney.setText(Constants.MYMONEY(0.0));
        }

        // For a duplicate, the loaded values are kept except the date, which is reset to today.
        // Clearing mUri makes OK insert into intent.getData().
        if (Intent.ACTION_INSERT_OR_EDIT.equals(action)) {
            mMoney.requestFocus();

            mUri = null;
            Date curDate = Calendar.getInstance().getTime();
            String str = DateFormat.getDateFormat(this).format( curDate );
            mDate.setText(str);
        }

        // Saved state is applied last, so it overrides both the loaded record and the defaults
        // after a restart.
        if (savedInstanceState != null) {
            setSpinnerId(mAccountIn, savedInstanceState.getLong("accountin"));
            setSpinnerId(mAccountOut, savedInstanceState.getLong("accountout"));
            AccOut = savedInstanceState.getLong("accountoutsel");
            setSpinnerId(mNumCurrency, savedInstanceState.getLong("numcurrency"));
            mNote.setTextKeepState(savedInstanceState.getString("note"));
            mDate.setTextKeepState(savedInstanceState.getString("mydate"));
            mMoney.setTextKeepState(savedInstanceState.getString("mymoney"));
        }

        Button okButton = (Button)findViewById(R.id.button1);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {


                // A transfer needs two different accounts; matching ids are rejected before any
                // parsing.
                if (mAccountIn.getSelectedItemId() == mAccountOut.getSelectedItemId()) {
                    new AlertDialog.Builder(TransferEditor.this)
                    .setMessage(R.string.transfer_edit_same_accounts)
                    .setNeutralButton(R.string.ok, null)
                    .show().setOwnerActivity(TransferEditor.this);
                    addMore = false;
                    return;
                }

                double money;
                Long str2unix;
                try {
                    // A parse failure in either the amount or the date lands in the catch below,
                    // which shows a generic error.
                    money = Constants.parse(mMoney.getText().toString());
                    str2unix = Constants.str2unix(TransferEditor.this, mDate.getText().toString());
                    // A zero amount is rejected and focus moves to the money field. For example,
                    // an input that parses to 0.0 shows the zero_sum message and nothing is saved.
                    if (money==0.0) {
                        mMoney.requestFocus();
                        new AlertDialog.Builder(TransferEditor.this)
                        .setMessage(R.string.zero_sum)
                        .setNeutralButton(R.string.ok, null)
                        .show().setOwnerActivity(TransferEditor.this);
                        addMore = false;
                        return;
                    }
                } catch (Exception e) {
                    new AlertDialog.Builder(TransferEditor.this)
                    .setMessage(R.string.misc_error)
                    .setNeutralButton(R.string.ok, null)
                    .show().setOwnerActivity(TransferEditor.this);
                    addMore = false;
                    return;
                }

                ContentValues values = new ContentValues();

                values.put("AccountIn", mAccountIn.getSelectedItemId());
                values.put("AccountOut", mAccountOut.getSelectedItemId());
                values.put("NumCurrency", mNumCurrency.getSelectedItemId());
                values.put("MyDate", str2unix);
                values.put("MyMoney", money);

                // Blank or whitespace-only notes are stored as null; other notes are trimmed.
                if (mNote.getText().toString().trim().length()>0) {
                    values.put("Note", mNote.getText().toString().trim());
                } else {
                    values.putNull("Note");
                }

                if (mState == 0) {
                    getContentResolver().update(mUri, values, null, null);
                } else {
                    // Inserts go to the URI the editor was started with. The returned URI becomes
                    // mUri and is sent back in the result.
                    mUri = getContentResolver().insert(intent.getData(), values);
                }

                if(mUri != null) {
                    setResult(RESULT_OK, (new Intent()).setAction(mUri.toString()));
                }

                // Makes the chosen currency current, so it becomes the default for the next new
                // transfer.
                setCurrency(Long.toString(mNumCurrency.getSelectedItemId()));

                finish();
                // добавить
                if (addMore)
                    startActivity(new Intent(TransferEditor.this, TransferEditor.class)
                            .setData(HomeBuh.AccountTransfer.CONTENT_URI)
                            .setAction(Intent.ACTION_INSERT)
                            .putExtra("mDate",mDate.getText().toString()));
            }
        });

        Button cancelButton = (Button)findViewById(R.id.button2);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        ((Button)findViewById(R.id.more)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addMore = true;
                // Runs the OK handler with addMore set. callOnClick is used from API 15 on and
                // performClick before that.
                if (Build.VERSION.SDK_INT>=15) findViewById(R.id.button1).callOnClick();
                else ((Button)findViewById(R.id.button1)).performClick();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back goes through the cancel button, so it closes without saving.
        if (Build.VERSION.SDK_INT>=15) findViewById(R.id.button2).callOnClick();
        else findViewById(R.id.button2).performClick();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Null when onCreate2 finished early before the views were found; then only the base state
        // is saved.
        if (mAccountIn != null) {
            outState.putLong("accountin", mAccountIn.getSelectedItemId());
            outState.putLong("accountout", mAccountOut.getSelectedItemId());
            outState.putLong("accountoutsel", AccOut);

            outState.putString("note", mNote.getText().toString());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Delete is offered only when an existing record is being edited.
        if (mState == 0) {
            menu.add(0, 17, 0, R.string.menu_delete)
            .setShortcut('1', 'd')
            .setIcon(Constants.DEL_ACTION_ICON);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case 17:
            // Item 17 is the delete entry added in onCreateOptionsMenu; it deletes the record at
            // mUri.
            deleteRecord(mUri);
            break;
        }
        return super.onOptionsItemSelected(item);
    }
}
