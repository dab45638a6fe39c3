/*
 * Edits or creates a single expense or income row: onCreate2 wires every widget, fills it from the
 * intent, an existing row, preferences or saved state, and installs the save handler. The intent's
 * data URI decides between expenses and incomes and is also where inserts go. Category and
 * subcategory pickers track a selected id, with Long.MIN_VALUE meaning nothing is chosen, and the
 * save handler relies on that. Saving validates the input, writes the row, stores the row's unit
 * on the chosen category, records any exchange rate, and then finishes, optionally reopening a
 * fresh editor for another entry.
 */
package com.midabex.homebuh;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.midabex.homebuh.calculator2.Calculator;

import java.util.Calendar;

/**
 * Activity behind both the expense and the income editor; isExpenses, picked from the data URI in
 * onCreate2, switches titles, category URIs, preference keys and the table that the "more" limit
 * counts.
 */
@SuppressLint("NewApi")
public class ExpensesEditor extends BaseActivity {

    /**
     * Columns read when loading an existing or duplicated row; the loader reads them by the index
     * in each trailing comment, so new columns must go at the end or the indices must be updated.
     */
    private static final String[] PROJECTION = new String[] {
      "_id", // 0
      "Category_id", // 1
      "CategoryParent_id", // 2
      "Note", // 3
      "Account_id", // 4
      "Money", // 5
      "MyDate", // 6
      "Unit_id", // 7
      "Rate", // 8
      "Quantity", // 9
      "NumCurrency" // 10
    };
    /**
     * Menu item id for delete; that item is added only while editing an existing row.
     */
    private static final int MENU_ITEM_DELETE = 17;
    /**
     * 0 means editing the row at mUri (the save updates it), 1 means inserting into the intent's
     * data URI; it also decides whether the delete menu item appears.
     */
    private int mState;
    /**
     * Row being edited; for duplicates it only serves as the source to copy from and is cleared
     * again before saving.
     */
    private Uri mUri = null;
    public EditText mNote;
    public EditText mQuantity = null;
    public CheckBox mMultiply;
    /**
     * Set true only by the "more" button just before it triggers the save button; every validation
     * failure resets it, so a later plain save never reopens the editor.
     */
    Boolean addMore=false;

    /**
     * Order matters: widgets and lists are built first, then values come from the existing row or
     * from insert defaults, then the duplicate override, and saved instance state goes last so it
     * wins over everything.
     */
    @Override
    public void onCreate2(Bundle icicle) {
        super.onCreate2(icicle);
        // With no current currency the currency spinner can't be preset, so the editor closes at
        // once.
        if (getCurrentCurrency() == null) {
            finish();
            return;
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        final Intent intent = getIntent();

        // Without data isExpenses keeps its inherited value; plan expense events count as
        // expenses, and any other first path segment means incomes.
        final Uri tabledb = intent.getData();
        if (tabledb != null)
            isExpenses = (tabledb.getPathSegments().get(0).equals("Expenses") || tabledb.getPathSegments().get(0).equals("PlanExpensesEvent"));
        setContentView(R.layout.expenses_editor);
        mAccount = (Spinner) findViewById(R.id.account);
        mCategoryAuto = (AutoCompleteTextViewCustom) findViewById(R.id.category_auto);
        mCategoryAuto.setSelectAllOnFocus(true);
        // Completion suggestions come from the expense or the income category table and are
        // filtered by column 1, named Category.
        mCategoryAuto.filterUri = isExpenses ? HomeBuh.Category.CATEGORYEXPENSES_URI : HomeBuh.Category.CATEGORYINCOMES_URI;
        mCategoryAuto.filterProjection = Constants.PROJECTION_CATEGORY;
        mCategoryAuto.filterFieldIndex = 1;
        mCategoryAuto.filterFieldName = "Category";
        mCategoryAuto.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The subcategory id is captured before fillSubCategory rebuilds the list and is
                // reapplied afterwards, so picking a category does not silently drop an earlier
                // subcategory choice.
                Long catId = mSubCategoryAuto.selectedId;
                mCategoryAuto.selectedId = id;
                mCategoryAuto.updateButton.run();
                Cursor c = (Cursor) mCategoryAuto.getAdapter().getItem(position);

                //Update YM
                if (!c.isNull(3)) setSpinnerId(mUnit, c.getLong(3));
                // When column 3 of the picked row is set, the unit spinner moves to that id; the
                // save handler later writes the chosen unit back onto the category row.
                fillSubCategory();
                setAutoTextId(mSubCategoryAuto, catId);
            }
        });
        // Called by the category field when its selection may have changed; it rebuilds the
        // subcategory list only when the subcategory field's enabled state disagrees with whether
        // a category id is selected.
        mCategoryAuto.updateSubList = new Runnable() {
            @Override
            public void run() {
                if ((mCategoryAuto.selectedId == Long.MIN_VALUE && mSubCategoryAuto.isEnabled())
                    || (mCategoryAuto.selectedId != Long.MIN_VALUE && !mSubCategoryAuto.isEnabled())) {
                    Long catId = mSubCategoryAuto.selectedId;
                    fillSubCategory();
                    setAutoTextId(mSubCategoryAuto, catId);
                }
            }
        };
        mSubCategoryAuto = (AutoCompleteTextViewCustom) findViewById(R.id.subcategory_auto);
        mSubCategoryAuto.setSelectAllOnFocus(true);
        mSubCategoryAuto.filterProjection = Constants.PROJECTION_CATEGORY;
        mSubCategoryAuto.filterFieldIndex = 1;
        mSubCategoryAuto.filterFieldName = "Category";
        mSubCategoryAuto.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                mSubCategoryAuto.selectedId = id;
                mSubCategoryAuto.updateButton.run();
                Cursor c = (Cursor) mSubCategoryAuto.getAdapter().getItem(position);

                //Update YM
                if (!c.isNull(3)) setSpinnerId(mUnit, c.getLong(3));
            }
        });

        // The button beside the category field either creates a new category from the typed text
        // (no id matched but text is present) or opens the full drop-down list.
        mCategoryAuto.dropDownButton = (ImageButton)findViewById(R.id.addcategory);
        mCategoryAuto.dropDownButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Example: typing "Pets" with no match leaves selectedId at Long.MIN_VALUE, so
                // CategoryEditor opens in insert mode with "Pets" in newCategoryValue.
                if ((mCategoryAuto.selectedId == null || mCategoryAuto.selectedId == Long.MIN_VALUE) && mCategoryAuto.getText().toString().trim().length() > 0)
                    launchSubActivity(CategoryEditor.class, 4, null, null, new Intent(Intent.ACTION_INSERT, isExpenses ? HomeBuh.Category.CATEGORYEXPENSES_URI : HomeBuh.Category.CATEGORYINCOMES_URI).putExtra("newCategoryValue", mCategoryAuto.getText().toString().trim()));
                else mCategoryAuto.showDropDownAll();
            }
        });
        mSubCategoryAuto.dropDownButton = (ImageButton)findViewById(R.id.addsubcategory);
        mSubCategoryAuto.dropDownButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // A subcategory can only be created under a selected category; the new row is
                // inserted at the subcategory URI with the parent id appended.
                Long catId = mCategoryAuto.selectedId;
                if (catId == Long.MIN_VALUE) return;
                if ((mSubCategoryAuto.selectedId == null || mSubCategoryAuto.selectedId == Long.MIN_VALUE) && mSubCategoryAuto.getText().toString().trim().length()>0 )
                    launchSubActivity(CategoryEditor.class, 5, null, null, new Intent(Intent.ACTION_INSERT, Uri.withAppendedPath(isExpenses ? HomeBuh.Category.SUBCATEGORYEXPENSES_URI : HomeBuh.Category.SUBCATEGORYINCOMES_URI, Long.toString(catId))).putExtra("newCategoryValue", mSubCategoryAuto.getText().toString().trim()));
                else mSubCategoryAuto.showDropDownAll();
            }
        });
        mUnit = (Spinner)findViewById(R.id.unit);
        mNumCurrency = (Spinner)findViewById(R.id.numcurrency);
        // Choosing the default currency zeroes and hides the rate; any other currency shows the
        // rate field and loads a rate for the current date.
        mNumCurrency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                Cursor c = (Cursor) mNumCurrency.getSelectedItem();
                if (c == null)
                    return;
                // Column 0 of the currency cursor is compared as a string with
                // getDefaultCurrency().
                if (c.getString(0).equals(getDefaultCurrency())) {
                    mRate.setText(Constants.MYMONEY(0.0));
                    findViewById(R.id.ratelayout).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.ratelayout).setVisibility(View.VISIBLE);
                    loadRate();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });
        // Currency choices for the spinner; item ids come from the cursor's _id, and the save code
        // compares them with the default and current currency ids.
        Cursor pcur = getContentResolver().query(HomeBuh.Currency.CONTENT_URI, Constants.PROJECTION_CURRENCY, null, null, null);
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, pcur, new String[]{"NameFull"}, new int[]{android.R.id.text1});
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mNumCurrency.setAdapter(adapter);

        // Lists are filled once here; loading a row refills the account and subcategory lists
        // after their parent values are set.
        fillAccount();
        fillUnit();
        fillCategory();
        fillSubCategory();
        mNote = (EditText) findViewById(R.id.note);
        mNote.setSelectAllOnFocus(true);
        mDiscount = (EditText) findViewById(R.id.discount);
        // Raises the discount by one percentage point, capped at 100; example: 99.5 becomes 100.5
        // and is clamped to 100. Unparsable text resets it to 1.
        findViewById(R.id.inc_discount).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                double dSum;
                try {
                    dSum = Constants.parse(mDiscount.getText().toString());
                    dSum++;
                    if (dSum < 100)
                        mDiscount.setText(Constants.MYMONEY(dSum));
                    else
                        mDiscount.setText(Constants.MYMONEY(100.0));
                } catch (Exception e) {
                    mDiscount.setText(Constants.MYMONEY(1.0));
                }
            }

        });
        // Lowers the discount by one point, floored at 0; example: 0.5 becomes -0.5 and is stored
        // as 0. Unparsable text resets it to 1.
        findViewById(R.id.dec_discount).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                double dSum;
                try {
                    dSum = Constants.parse(mDiscount.getText().toString());
                    dSum--;
                    if (dSum > 0)
                        mDiscount.setText(Constants.MYMONEY(dSum));
                    else
                        mDiscount.setText(Constants.MYMONEY(0.0));
                } catch (Exception e) {
                    mDiscount.setText(Constants.MYMONEY(1.0));
                }
            }

        });
        mRate = (EditText) findViewById(R.id.rate);
        mQuantity = (EditText) findViewById(R.id.quantity);
        mMultiply = (CheckBox) findViewById(R.id.multiply);

        // The multiply row is shown only when the quantity parses to something other than 1 or 0;
        // unparsable text counts as 1 and hides it.
        mQuantity.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                double dSum = 1;
                try {
                    dSum = Constants.parse(mQuantity.getText().toString());
                } catch (Exception e) {
                }
                ((View) mMultiply.getParent()).setVisibility(dSum != 1 && dSum != 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        // Adds one to the quantity with no upper bound and formats it with three-decimal
        // precision; unparsable text becomes 1.
        findViewById(R.id.inc_quantity).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                double dSum;
                try {
                    dSum = Constants.parse(mQuantity.getText().toString());
                    dSum++;
                    mQuantity.setText((Constants.MYMONEYFORMATTER3.format(dSum)));
                } catch (Exception e) {
                    mQuantity.setText(Constants.MYMONEYFORMATTER3.format(1.0));
                }
            }

        });
        // Subtracts one but never leaves the quantity at or below zero: 1 becomes 1 again while
        // 1.5 becomes 0.5.
        findViewById(R.id.dec_quantity).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                double dSum;
                try {
                    dSum = Constants.parse(mQuantity.getText().toString());
                    dSum--;
                    if (dSum > 0)
                        mQuantity.setText(Constants.MYMONEYFORMATTER3.format(dSum));
                    else
                        mQuantity.setText(Constants.MYMONEYFORMATTER3.format(1.0));
                } catch (Exception e) {
                    mQuantity.setText(Constants.MYMONEYFORMATTER3.format(1.0));
                }
            }

        });
        // With multiply checked the amount field is labelled as a unit price, otherwise as a sum,
        // which matches how the save handler computes Money.
        mMultiply.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ((TextView) findViewById(R.id.mymoneydescr)).setText(isChecked ? R.string.misc_price : R.string.misc_sum);
            }
        });
        setTitle(R.string.expenses_edit_title);
        // Incomes have no discount; a layout tag of "1" keeps the discount row's space (INVISIBLE)
        // instead of collapsing it.
        if (!isExpenses) {
            setTitle(R.string.incomes_edit_title);

            View v = findViewById(R.id.discountlayout);
            v.setVisibility((v.getTag() != null && v.getTag().equals("1")) ? View.INVISIBLE : View.GONE);

            ((TextView) findViewById(R.id.account_descr)).setText(R.string.creditors_edit_account);
            mMultiply.setText(R.string.incomes_edit_multiply);
        }
        ((ImageButton) findViewById(R.id.addaccount)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Request codes passed to launchSubActivity tell the returning editors apart: 3
                // calculator, 4 category, 5 subcategory, 6 account, 7 unit.
                launchSubActivity(AccountEditor.class, 6, Intent.ACTION_INSERT, HomeBuh.Accounts.CONTENT_URI, null);
            }
        });
        ((ImageButton) findViewById(R.id.addunit)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                launchSubActivity(CategoryEditor.class, 7, Intent.ACTION_INSERT, HomeBuh.Units.CONTENT_URI, null);
            }
        });
        mDate = (EditText) findViewById(R.id.edit_date);
        mDate.setSelectAllOnFocus(true);
        // Every edit of the date text reloads the exchange rate, so the rate follows the entry's
        // date.
        mDate.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                loadRate();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        mMoney = (EditText) findViewById(R.id.mymoney);
        // Opens the calculator with the current amount converted by Constants.makeCalcString as
        // its input.
        findViewById(R.id.calc).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                launchSubActivity(Calculator.class, 3, Constants.makeCalcString(mMoney.getText().toString().trim()), null, null);
            }
        });

        findViewById(R.id.date_dialog).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDialog(1);
            }
        });
        // ACTION_EDIT edits the URI, ACTION_INSERT starts empty, ACTION_INSERT_OR_EDIT duplicates
        // the row named by the "dublicateUri" extra as a new insert; any other action closes the
        // editor.
        String action = intent.getAction();
        if (!Intent.ACTION_INSERT_OR_EDIT.equals(action)) {
            if (Intent.ACTION_EDIT.equals(action)) {
                mState = 0;
                // Requested to edit: set that state, and the data being edited.
                mUri = intent.getData();
            } else if (Intent.ACTION_INSERT.equals(action)) {
                mState = 1;
            } else {
                // Unknown action, bail out.
                Log.e("HomeBuh", "Unknown action, exiting");
                finish();
                return;
            }
        } else {
            mState = 1;
            mUri = Uri.parse(intent.getStringExtra("dublicateUri"));
        }
        // A null cursor closes the editor; a cursor without rows leaves the defaults of the
        // widgets in place.
        if (mUri != null) {
            Cursor cur = getContentResolver().query(mUri, PROJECTION, null, null, null);
            if (cur == null) {
                Log.e("HomeBuh", "Record not found, exiting");
                finish();
                return;
            }
            try {
                if (cur.moveToFirst()) {
                    // The account id is set before fillAccount so the refilled list can take it
                    // into account, then the spinner is moved to the same id.
                    mAccountCurentId = cur.getString(4);
                    fillAccount();
                    setSpinnerId(mAccount, cur.getLong(4));
                    // A null CategoryParent_id means Category_id is top-level; otherwise the
                    // parent fills the category field and Category_id becomes the subcategory
                    // after the list is rebuilt for that parent.
                    if (cur.isNull(2))
                        setAutoTextId(mCategoryAuto, cur.getLong(1));
                    else {
                        setAutoTextId(mCategoryAuto, cur.getLong(2));
                        fillSubCategory();
                        setAutoTextId(mSubCategoryAuto, cur.getLong(1));
                    }

                    setSpinnerId(mNumCurrency, cur.getLong(10));
                    setSpinnerId(mUnit, cur.getLong(7));

                    if (!cur.isNull(3))
                        mNote.setTextKeepState(cur.getString(3));
                    if (!cur.isNull(6))
                        mDate.setText(Constants.unix2str(ExpensesEditor.this, cur.getLong(6)));
                    if (!cur.isNull(5))
                        mMoney.setText((Constants.MYMONEY(cur.getDouble(5))));
                    if (!cur.isNull(8))
                        mRate.setText((Constants.MYMONEY(cur.getDouble(8))));
                    if (!cur.isNull(9))
                        mQuantity.setText((Constants.MYMONEYFORMATTER3.format(cur.getDouble(9))));
                }
            } finally {
                cur.close();
            }
            // Stored Money is already net of discount, so the discount restarts at 0; otherwise
            // saving again would take the discount off twice.
            mDiscount.setText(Constants.MYMONEY(0.0));
        } else {
            // New entry defaults: current currency, today's date in the locale's date format
            // (unless the mDate extra overrides it), zero amount, extra-supplied or zero discount,
            // quantity 1.
            setSpinnerId(mNumCurrency, Long.parseLong(getCurrentCurrency()));
            String currentDate = DateFormat.getDateFormat(ExpensesEditor.this).format(Calendar.getInstance().getTime());
            mDate.setText(currentDate);
            if (intent.getStringExtra("mDate") != null)
                mDate.setText(intent.getStringExtra("mDate"));
            mMoney.setText(Constants.MYMONEY(0.0));
            mDiscount.setText(Constants.MYMONEY(0.0));
            if (intent.getStringExtra("mDiscount") != null)
                mDiscount.setText(intent.getStringExtra("mDiscount"));
            if (intent.hasExtra("mMultiply"))
                mMultiply.setChecked(intent.getBooleanExtra("mMultiply", false));
            mQuantity.setText((Constants.MYMONEYFORMATTER3.format(1.0)));
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ExpensesEditor.this);
            // The last account and category used are remembered separately for expenses and
            // incomes; 0 means none was saved, so the category field is cleared.
            Long lastAccountId = settings.getLong(isExpenses ? "savedexpaccountID" : "savedincaccountID", 0);
            if (lastAccountId > 0)
                setSpinnerId(mAccount, lastAccountId);
            Long lastCategoryId = settings.getLong(isExpenses ? "savedexpcategoryID" : "savedinccategoryID", 0);
            if (lastCategoryId > 0)
                setAutoTextId(mCategoryAuto, lastCategoryId);
            else
                mCategoryAuto.setText("");
        }
        // A duplicate keeps the copied values but becomes a fresh entry: mUri is cleared so
        // nothing links to the source, the date resets to today, and focus goes to the amount.
        if (Intent.ACTION_INSERT_OR_EDIT.equals(action)) {
            mMoney.requestFocus();
            mUri = null;
            mDate.setText(DateFormat.getDateFormat(ExpensesEditor.this).format(Calendar.getInstance().getTime()));
        }

        // Saved state is applied last so it overrides the loaded or default values; any exception
        // stops restoring the remaining fields and is ignored.
        if (icicle != null) {
            try {
                setSpinnerId(mAccount, icicle.getLong("account"));

                setAutoTextId(mCategoryAuto, icicle.getLong("category"));
                // When the saved id no longer resolves, the typed but unsaved category text is put
                // back instead.
                if (mCategoryAuto.selectedId == Long.MIN_VALUE) {
                    String text = icicle.getString("category_text");
                    if (text != null)
                        mCategoryAuto.setTextKeepState(text);
                }

                fillSubCategory();
                setAutoTextId(mSubCategoryAuto, icicle.getLong("subcategory"));
                if (mSubCategoryAuto.selectedId == Long.MIN_VALUE) {
                    String text = icicle.getString("subcategory_text");
                    if (text != null)
                        mSubCategoryAuto.setTextKeepState(text);
                }

                setSpinnerId(mUnit, icicle.getLong("unit"));

                setSpinnerId(mNumCurrency, icicle.getLong("numcurrency"));
                mNote.setTextKeepState(icicle.getString("note"));
                mDate.setTextKeepState(icicle.getString("mydate"));
                mMoney.setTextKeepState(icicle.getString("mymoney"));
                mQuantity.setTextKeepState(icicle.getString("quantity"));
                mDiscount.setTextKeepState(icicle.getString("discount"));
                mRate.setTextKeepState(icicle.getString("rate"));
                mMultiply.setChecked(icicle.getBoolean("multiply"));

            } catch (Exception e) {
            }

        }

        ((Button) findViewById(R.id.button1)).setOnClickListener(new View.OnClickListener() {

            // Validation runs before anything is written; each failure focuses the field, shows a
            // message, clears addMore and returns without saving.
            @Override
            public void onClick(View v) {
                double dSum, Quantity, Discount, Rate;
                Long mydate;
                // Parse failures are turned into IllegalArgumentException so they reach the outer
                // catch, which shows the general error message.
                try {
                    try {
                        dSum = Constants.parse(mMoney.getText().toString());
                    } catch (Exception e) {
                        mMoney.requestFocus();
                        throw (new IllegalArgumentException("Zero money"));
                    }
                    try {
                        Rate = Constants.parse(mRate.getText().toString());
                        // A foreign currency needs a nonzero rate; for the default currency the
                        // rate is not checked.
                        if (Long.parseLong(getDefaultCurrency()) != mNumCurrency.getSelectedItemId() && Rate == 0) {

                            mRate.requestFocus();
                            new AlertDialog.Builder(ExpensesEditor.this).setMessage(R.string.zero_rate)
                                    .setNeutralButton(R.string.ok, null).show().setOwnerActivity(ExpensesEditor.this);
                            addMore = false;
                            return;
                        }
                    } catch (Exception e) {
                        mRate.requestFocus();
                        throw (new IllegalArgumentException("Zero money"));
                    }
                    Quantity = Constants.parse(mQuantity.getText().toString());
                    Discount = Constants.parse(mDiscount.getText().toString());
                    mydate = Constants.str2unix(ExpensesEditor.this, mDate.getText().toString());

                    // Zero amount and zero quantity are refused; a negative value parses and
                    // passes these checks.
                    if (dSum == 0) {
                        mMoney.requestFocus();
                        new AlertDialog.Builder(ExpensesEditor.this).setMessage(R.string.zero_sum)
                                .setNeutralButton(R.string.ok, null).show().setOwnerActivity(ExpensesEditor.this);
                        addMore = false;
                        return;
                    }
                    if (Quantity == 0) {
                        mQuantity.requestFocus();
                        new AlertDialog.Builder(ExpensesEditor.this).setMessage(R.string.zero_quantity)
                                .setNeutralButton(R.string.ok, null).show().setOwnerActivity(ExpensesEditor.this);
                        addMore = false;
                        return;
                    }
                    // An empty category is an error; typed text with no matching id asks whether
                    // to create it, and "yes" triggers the same create path as the button beside
                    // the field.
                    if (mCategoryAuto.selectedId == Long.MIN_VALUE) {
                        if (mCategoryAuto.getText().toString().trim().length() <= 0) {
                            mCategoryAuto.requestFocus();
                            throw (new IllegalArgumentException("Zero money"));
                        }
                        new AlertDialog.Builder(ExpensesEditor.this).setMessage(String.format(getText(R.string.category_nonexists).toString(), mCategoryAuto.getText().toString().trim())).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                                // View.callOnClick exists from API level 15; earlier versions use
                                // performClick instead.
                                if (Build.VERSION.SDK_INT >= 15) mCategoryAuto.dropDownButton.callOnClick(); else mCategoryAuto.dropDownButton.performClick();
                            }
                        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                                mCategoryAuto.requestFocus();
                            }
                        }).setCancelable(false).show().setOwnerActivity(ExpensesEditor.this);
                        addMore = false;
                        return;
                    }
                    // A subcategory is optional: only text typed without a matching id blocks
                    // saving.
                    if (mSubCategoryAuto.selectedId == Long.MIN_VALUE && mSubCategoryAuto.getText().toString().trim().length() > 0) {
                        new AlertDialog.Builder(ExpensesEditor.this).setMessage(String.format(getText(R.string.subcategory_nonexists).toString(), mSubCategoryAuto.getText().toString().trim())).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (Build.VERSION.SDK_INT >= 15) mSubCategoryAuto.dropDownButton.callOnClick(); else mSubCategoryAuto.dropDownButton.performClick();
                            }
                        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                                mSubCategoryAuto.requestFocus();
                            }
                        }).setCancelable(false).show().setOwnerActivity(ExpensesEditor.this);
                        addMore = false;
                        return;
                    }
                    // Long.MIN_VALUE is AdapterView.INVALID_ROW_ID, meaning no account is selected
                    // (for example an empty list), so the account editor opens instead of saving.
                    if (mAccount.getSelectedItemId() == Long.MIN_VALUE) {
                        scrollToView(mAccount);
                        if (Build.VERSION.SDK_INT >= 15) findViewById(R.id.addaccount).callOnClick(); else ((ImageButton) findViewById(R.id.addaccount)).performClick();
                        return;
                    }
                } catch (Exception e) {
                    // Any exception from parsing, date conversion or the currency id comparison
                    // ends up here with one general error message.
                    new AlertDialog.Builder(ExpensesEditor.this).setMessage(R.string.misc_error)
                            .setNeutralButton(R.string.ok, null).show().setOwnerActivity(ExpensesEditor.this);
                    addMore = false;
                    return;
                }
                // The row is built from the validated values; Rate is still assigned here because
                // every path that skips the assignment throws or returns.
                ContentValues values = new ContentValues();
                values.put("Account", mAccount.getSelectedItemId());
                Long unitid = getSelectionIdForSpinner(mUnit);
                if (unitid == Long.MIN_VALUE)
                    values.putNull("Unit");
                else
                    values.put("Unit", unitid);
                // A chosen subcategory is stored as the entry's category; otherwise the top-level
                // category id is used.
                Long categoryid = mSubCategoryAuto.selectedId;
                if (categoryid == Long.MIN_VALUE)
                    categoryid = mCategoryAuto.selectedId;
                values.put("Category", categoryid);
                // A rate is stored only for a foreign currency with a positive rate; otherwise the
                // column is set to null.
                if (Rate > 0 && Long.parseLong(getDefaultCurrency()) != mNumCurrency.getSelectedItemId())
                    values.put("Rate", Rate);
                else
                    values.putNull("Rate");
                values.put("NumCurrency", mNumCurrency.getSelectedItemId());
                values.put("MyDate", mydate);
                // Money is the net total: amount times quantity (only when multiply is checked)
                // minus the discount percentage. Example: amount 10, quantity 3, discount 5,
                // checked: 30 − 1.5 = 28.5; unchecked: 10 − 0.5 = 9.5, with Quantity 3 still
                // stored.
                values.put("Money", dSum * (mMultiply.isChecked() ? Quantity : 1) - dSum * (mMultiply.isChecked() ? Quantity : 1) * Discount / 100);
                values.put("Quantity", Quantity);
                if (mNote.getText().toString().trim().length() > 0)
                    values.put("Note", mNote.getText().toString().trim());
                else
                    values.putNull("Note");
                // Edit mode updates mUri in place; insert mode adds to the intent's data URI and
                // keeps the new row's URI for the result.
                if (mState == 0) {
                    getContentResolver().update(mUri, values, null, null);
                } else {
                    mUri = getContentResolver().insert(intent.getData(), values);
                }
                // The caller gets the row URI as the result intent's action and the entry date as
                // an extra; if an insert returned null no result is set.
                if (mUri != null) {
                    Intent mIntent = new Intent();
                    mIntent.setAction(mUri.toString());
                    mIntent.putExtra("MyDate", mydate);
                    setResult(RESULT_OK, mIntent);
                }
                // Remembers the account and the top-level category, never the subcategory, for the
                // next new entry of the same kind.
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ExpensesEditor.this);
                settings.edit().putLong(isExpenses ? "savedexpaccountID" : "savedincaccountID",  mAccount.getSelectedItemId())
                        .putLong(isExpenses ? "savedexpcategoryID" : "savedinccategoryID", mCategoryAuto.selectedId).commit();

                //Update YM
                ContentValues valuesyhm = new ContentValues();
                // Writes the entry's unit (or null) onto the category row that was saved with the
                // entry, so choosing that category later preselects the unit.
                if (unitid == Long.MIN_VALUE)
                    valuesyhm.putNull("Unit");
                else
                    valuesyhm.put("Unit", unitid);
                getContentResolver().update(Uri.withAppendedPath(HomeBuh.Category.CONTENT_URI, Long.toString(categoryid)), valuesyhm, null, null);
                //Update Rate
                if (Rate > 0 && Long.parseLong(getDefaultCurrency()) != mNumCurrency.getSelectedItemId()) {
                    // Adds the rate under the entry's date and currency to the rate table; a
                    // failed insert is ignored because the entry itself is already saved.
                    ContentValues valuesRate = new ContentValues();
                    valuesRate.put("MyDate", mydate);
                    valuesRate.put("Rate", Rate);
                    valuesRate.put("MyCurrency", mNumCurrency.getSelectedItemId());
                    try {
                        getContentResolver().insert(HomeBuh.Rate.CONTENT_URI, valuesRate);

                    } catch (Exception e) {

                    }

                }
                // The used currency becomes the current one, so the next new entry starts with it.
                setCurrency(Long.toString( mNumCurrency.getSelectedItemId()));
                finish();
                // After "more", a fresh insert editor opens for the same kind, carrying over
                // multiply, discount and date but not amount, category or note.
                if (addMore)
                	startActivity(new Intent(ExpensesEditor.this,ExpensesEditor.class)
                	.setData(isExpenses ? HomeBuh.Expenses.CONTENT_URI : HomeBuh.Incomes.CONTENT_URI)
                	.setAction(Intent.ACTION_INSERT)
                	.putExtra("mMultiply", mMultiply.isChecked())
                	.putExtra("mDiscount", mDiscount.getText().toString())
                	.putExtra("mDate", mDate.getText().toString()));

            }
        });
        ((Button) findViewById(R.id.button2)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Entries for planned events hide the "more" button, since the follow-up editor would
        // insert into the plain Expenses or Incomes table.
        if (tabledb.getPathSegments().get(0).equals("PlanExpensesEvent") || tabledb.getPathSegments().get(0).equals("PlanIncomesEvent"))
            ((Button) findViewById(R.id.more)).setVisibility(View.GONE);
        ((Button) findViewById(R.id.more)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
				// In mode 2 or 5 with isReg returning false, new entries are refused once 300 or
				// more non-deleted rows of this kind exist.
				if ((Constants.mode(ExpensesEditor.this) == 2 || Constants.mode(ExpensesEditor.this) == 5) && !Constants.isReg(false, ExpensesEditor.this)) {
					// getLocalContentProvider gives the provider instance only when it runs in
					// this process, so the raw count query goes straight to it.
					ContentProviderClient cl = getContentResolver().acquireContentProviderClient(HomeBuh.Rate.CONTENT_URI);
					HomeBuhProvider ob = (HomeBuhProvider) cl.getLocalContentProvider();
					Cursor c = ob.runRawQuery("select count(*) from " + (isExpenses ? "Expenses" : "Incomes") + " where deleted=0");
					if (c != null) {
						// Cursor and client are released on both the refusal path and the normal
						// path.
						if (c.moveToFirst() && c.getInt(0) >= 300) {
							new AlertDialog.Builder(ExpensesEditor.this).setCancelable(false)
									.setMessage(getText(R.string.demo_300_limit)).setNeutralButton(R.string.ok, null)
									.show();
							c.close();
							cl.release();
							return;
						}
						c.close();
					}
					cl.release();
				}
                // addMore must be set before the save button's handler runs, because that handler
                // reads it after finishing.
                addMore = true;
                if (Build.VERSION.SDK_INT >= 15) findViewById(R.id.button1).callOnClick(); else ((Button)findViewById(R.id.button1)).performClick();

            }
        });
    }

    /**
     * Back is routed through the cancel button so both leave the editor the same way.
     */
    @Override
    public void onBackPressed() {
        if (Build.VERSION.SDK_INT >= 15) findViewById(R.id.button2).callOnClick(); else findViewById(R.id.button2).performClick();
    }

    /**
     * Only note, quantity and multiply are written here; the other keys that onCreate2 restores
     * are not put by this method, and getLong and getString return 0 and null for absent keys.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (mNote != null) {
            outState.putString("note", mNote.getText().toString());
            outState.putString("quantity", mQuantity.getText().toString());
            outState.putBoolean("multiply", mMultiply.isChecked());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * The delete item appears only when editing an existing row (mState 0).
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        if (mState == 0)
            menu.add(0, MENU_ITEM_DELETE, 0, R.string.menu_delete)
                    .setShortcut('1', 'd').setIcon(Constants.DEL_ACTION_ICON);
        return true;
    }

    /**
     * Delete acts on mUri, which is set only in edit mode, matching when the item is offered.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_ITEM_DELETE:
                deleteRecord(mUri);
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
