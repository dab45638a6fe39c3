/*
 * Edits a single creditor or debtor record, chosen by the first path segment of the intent URI,
 * and stores it through the content resolver. onCreate2 finds the views, fills the spinners and
 * the category list, and loads an existing row into the form when editing or duplicating. It then
 * restores any saved instance state. The listeners keep the rate row, the period labels and the
 * payment-table button in step with the fields. The save button checks each field, writes the row,
 * records a currency rate when needed, and may offer to close the debt once the repaid total
 * covers the principal. The return button runs the same save with listCreditorsBack set, so that
 * save skips the close prompt and adds an extra to the result intent.
 */
package com.midabex.homebuh;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.midabex.homebuh.calculator2.Calculator;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Serves both creditors and debtors; isCreditors picks the category URI, the preference keys, the
 * titles and the dialog strings for each mode.
 */
@SuppressLint("NewApi") public class CreditorsEditor extends BaseActivity {
  /**
   * The order of these columns matters, because the edit-mode load reads them by index: 0 _id, 1
   * Category_id, 2 Note and so on up to 14 DebtTypeAnn.
   */
  private static final String[] PROJECTION = new String[] {
	"_id",
	"Category_id",
	"Note",
	"Account_id",
	"Money",
	"MyDate",
	"NumCurrency",
	"PercentPeriod",
	"PercentPeriodStr",
	"PercentStr",
	"Total",
	"DebtStatus",
	"DebtPercent",
	"Rate",
	"DebtTypeAnn"
  };
  private Spinner mPercentStr,mPeriodStr;
  /**
   * 0 when updating an existing row and 1 when inserting; the save button and the options menu
   * both branch on it.
   */
  private int mState;
  /**
   * Row being edited; null for a new record and in duplicate mode after the template is loaded,
   * and set to the inserted row's URI after a save.
   */
  private Uri mUri = null;
  public EditText mPercent = null,mPeriod=null,mTotal=null,mNote=null;
  public Button mTableBack;
  public CheckBox mAnnuitet,mComplete;
  /**
   * Stays true when the intent has no data URI, so the editor then works in creditor mode.
   */
  Boolean isCreditors=true;
  /**
   * True only while the return button is running the save click; it suppresses the close-debt
   * prompt and adds the Cikl extra to the result intent.
   */
  Boolean listCreditorsBack=false;

  /**
   * Rebuilds the category autocomplete adapter from either the creditor or the debtor category
   * list.
   */
  @Override public void fillCategory() {
	if (mCategoryAuto!=null) {
	  SimpleCursorAdapter adapter=(SimpleCursorAdapter)mCategoryAuto.getAdapter();
	  // Passing null to changeCursor drops and closes the previous adapter's cursor before a new
	  // query replaces it.
	  if (adapter!=null) adapter.changeCursor(null);
	}
	Cursor acurcs = getContentResolver().query(isCreditors?HomeBuh.Category.CREDITORS_URI:HomeBuh.Category.DEBTORS_URI,Constants.PROJECTION_CATEGORY, null, null, null);
    SimpleCursorAdapter acursadapter = new SimpleCursorAdapter(this,R.layout.custom_autotext_item, acurcs, new String[] {"Category"}, new int[] {android.R.id.text1});
    mCategoryAuto.setAdapter(acursadapter);
    acursadapter.notifyDataSetChanged();
  }
  
  /**
   * Holds two fixed percent modes with ids 0 and 1. The selected position is stored as the
   * PercentStr column and later read back through setSpinnerId.
   */
  private void fillPercent() {
	ArrayList<HashMap<String,Object>> data = new ArrayList<HashMap<String,Object>>();
	HashMap<String,Object> m;
	m = new HashMap<String,Object>();
	m.put("PercentStr", getText(R.string.creditors_edit_percent_simple));
	m.put("_id", 0L);
	data.add(m);
	m = new HashMap<String,Object>();
	m.put("PercentStr", getText(R.string.creditors_edit_percent_year));
	m.put("_id", 1L);
	data.add(m);

	SimpleAdapter sa = new SimpleAdapter(this, data, android.R.layout.simple_spinner_item,
			  new String[] {"PercentStr" },  new int[] {android.R.id.text1});
			sa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// Uses the mapped value's string form directly, so the CharSequence returned by
			// getText is shown as plain text.
			sa.setViewBinder(new SimpleAdapter.ViewBinder() {
			  public boolean setViewValue(View view, Object data, String textRepresentation) {
				((TextView) view).setText(textRepresentation);
				return true;
			  }
			});
	mPercentStr.setAdapter(sa);
  }
  /**
   * Picks one of three string resources for the period unit from the count, in either month or
   * year form. Counts ending in 1 (1, 21 … 91) take the first form, and 2–4, 22–24 … 92–94 take
   * the second. Every other count takes the third, including 0, 11–14 and anything above 94: 23
   * gives the second form, 11 and 105 give the third.
   */
  static String periodString(android.content.Context ctx, int count,Boolean isYear) {
	Set<Integer> s7= new HashSet<Integer>(); 
	int[] s7arr = {1,21,31,41,51,61,71,81,91};
	for (int i=0;i<s7arr.length;i++) {s7.add(s7arr[i]);}
	Set<Integer> s2_3_4= new HashSet<Integer>(); 
	int[] s2_3_4arr = {2,22,32,42,52,62,72,82,92};
	// Each base value adds itself and the next two, so 2 adds 2, 3 and 4 to the set.
	for (int i=0;i<s2_3_4arr.length;i++) {s2_3_4.add(s2_3_4arr[i]);s2_3_4.add(s2_3_4arr[i]+1);s2_3_4.add(s2_3_4arr[i]+2);}	
	
	if (s7.contains(count)) {
	  return ctx.getText(isYear?R.string.creditors_edit_period_year2:R.string.creditors_edit_period_mounth2).toString();
	}
	else
	if (s2_3_4.contains(count)) {
	  return ctx.getText(isYear?R.string.creditors_edit_period_year:R.string.creditors_edit_period_mounth).toString();
	}
	return ctx.getText(isYear?R.string.creditors_edit_period_year3:R.string.creditors_edit_period_mounth3).toString(); 		
  }
  /**
   * Rebuilds the period spinner so that its two labels, months and years, agree with the number
   * now typed in the period field.
   */
  private void fillPeriod() {
	ArrayList<HashMap<String,Object>> data = new ArrayList<HashMap<String,Object>>();
	HashMap<String,Object> m;	 
	int count=0;
	// The first call comes from onCreate2 before mPeriod is found, and text that is not an integer
	// also falls back to 0, which gives the third string form.
	if (mPeriod!=null) try {count=Integer.parseInt(mPeriod.getText().toString());} catch(Exception e) {count=0;}
	m = new HashMap<String,Object>();
	String mounth = periodString(this,count,false);	
	m.put("PercentPeriodStr", mounth);
	m.put("_id", 0L);
	data.add(m);
	m = new HashMap<String,Object>();
	mounth = periodString(this,count,true);
	m.put("PercentPeriodStr", mounth);
	m.put("_id", 1L);
	data.add(m); 
	SimpleAdapter sa = new SimpleAdapter(this, data, android.R.layout.simple_spinner_item,
	  new String[] {"PercentPeriodStr" }, new int[] {android.R.id.text1});
	sa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	sa.setViewBinder(new SimpleAdapter.ViewBinder() {
	  public boolean setViewValue(View view, Object data, String textRepresentation) {
	    ((TextView) view).setText(textRepresentation);
		return true;
	  }
	});
	mPeriodStr.setAdapter(sa);
  }
  private void updateTableBack() {
	// The payment table is only offered for yearly percent with non-zero percent and period
	Double per=0.0,rea_per=0.0;
	// If parsing fails, the field is rewritten as a formatted zero and the value stays 0.0, which
	// keeps the button hidden.
	try { per=Constants.parse(mPercent.getText().toString()); } catch(Exception e) {mPercent.setText(Constants.MYMONEY(0.0));}
	try { rea_per=Constants.parse(mPeriod.getText().toString()); } catch(Exception e) {mPeriod.setText(Constants.NUMERICFORMATTER.format(0.0));}
	mTableBack.setVisibility(
			(mPercentStr.getSelectedItemPosition() == 1) && (per!=0.0) && (rea_per!=0.0)? 
			        View.VISIBLE : View.GONE);
  }
  
  
  
  /**
   * Runs every setup step in order. The spinners and fields must exist before stored or saved
   * values are pushed into them, and the save, cancel and return buttons are wired last.
   */
  @Override
  public void onCreate2(Bundle savedInstanceState) {
	super.onCreate2(savedInstanceState);
	// With no current currency the form cannot choose a default currency, so the activity closes
	// at once.
	if (getCurrentCurrency()==null) {finish();return;}
	
	this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	final Intent intent = getIntent();
	
	Uri dat = intent.getData();
	if (dat!=null) {
	  List<String> l = dat.getPathSegments();
	  // The first path segment, such as "Creditors", selects the mode; any other segment switches
	  // to debtor mode.
	  isCreditors = (l.get(0).equals("Creditors"));
	}
	setContentView(R.layout.creditors_editor);
	mAccount = (Spinner) findViewById(R.id.account);
	
	mCategoryAuto = (AutoCompleteTextViewCustom) findViewById(R.id.category_auto);
	mCategoryAuto.setSelectAllOnFocus(true);
	mCategoryAuto.filterUri=isCreditors?HomeBuh.Category.CREDITORS_URI:HomeBuh.Category.DEBTORS_URI;
	mCategoryAuto.filterProjection=Constants.PROJECTION_CATEGORY;
	// Matches against column 1 of the category projection, named Category, as the user types.
	mCategoryAuto.filterFieldIndex=1;
	mCategoryAuto.filterFieldName="Category";
	mCategoryAuto.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	  public void onItemClick(AdapterView<?> parent, View v,int position, long id) {
	    // The chosen row id becomes the selected category, and updateButton refreshes the side
	    // button to match.
	    mCategoryAuto.selectedId = id;
	    mCategoryAuto.updateButton.run();
	  }
	});	
	mCategoryAuto.dropDownButton = (ImageButton) findViewById(R.id.addcategory);
	mCategoryAuto.dropDownButton.setOnClickListener(new View.OnClickListener() {
	  public void onClick(View v) {
	    // Because && binds tighter than ||, the full list opens when a category is already chosen
	    // or the text is blank. Otherwise the typed name is sent to CategoryEditor (request 4) as
	    // a new category.
	    if ((mCategoryAuto.selectedId != null) && (mCategoryAuto.selectedId != Long.MIN_VALUE) || (mCategoryAuto.getText().toString().trim().length() <= 0))
	      mCategoryAuto.showDropDownAll();
	    else {
	      launchSubActivity(
	    	CategoryEditor.class, 
	    	4,
	    	null,
	        null,
	        new Intent(Intent.ACTION_INSERT, (isCreditors?HomeBuh.Category.CREDITORS_URI:HomeBuh.Category.DEBTORS_URI))
	        .putExtra("newCategoryValue", mCategoryAuto.getText().toString().trim()));
	    }
	  }
	});

	final LinearLayout periodLayout = (LinearLayout) findViewById(R.id.periodLayout);
	mPercentStr = (Spinner)findViewById(R.id.percentstr);
	mPercentStr.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	  public void onItemSelected(AdapterView arg0, View arg1, int arg2,long arg3) {
		updateTableBack();
		// Position 0 needs no period, so the period row is hidden; the other mode shows it.
		periodLayout.setVisibility(arg2 == 0?View.GONE:View.VISIBLE);
	  }
	  public void onNothingSelected(AdapterView arg0) {}
	});
	mPeriodStr = (Spinner) findViewById(R.id.periodstr);
	mPeriodStr.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { 
	  public void onItemSelected(AdapterView arg0, View arg1, int arg2,long arg3) {
		updateTableBack();
		
	  }
	  public void onNothingSelected(AdapterView arg0) {}
	});
	mNumCurrency = (Spinner) findViewById(R.id.numcurrency);
	mNumCurrency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	  public void onItemSelected(AdapterView arg0, View arg1, int arg2,long arg3) {
		Cursor s = (Cursor) mNumCurrency.getSelectedItem();
	    // Column 0 of the selected currency row is compared with the default currency. A foreign
	    // currency shows the rate row and loads a rate, while the default currency zeroes the rate
	    // and hides the row.
	    if ((s != null)&&(!s.getString(0).equals(getDefaultCurrency()))) {
		  findViewById(R.id.ratelayout).setVisibility(View.VISIBLE);
		  loadRate();
	    } else {
	      mRate.setText(Constants.MYMONEY(0.0));
		  findViewById(R.id.ratelayout).setVisibility(View.GONE);
	    }
	  }
	  public void onNothingSelected(AdapterView arg0) {}
	});
	Cursor currencys = getContentResolver().query(HomeBuh.Currency.CONTENT_URI, Constants.PROJECTION_CURRENCY, null, null, null);
	SimpleCursorAdapter cursadapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, currencys,new String[] {"NameFull"}, new int[] {android.R.id.text1});
	cursadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	mNumCurrency.setAdapter(cursadapter);
	fillAccount();
	fillCategory();
	fillPercent();
	// fillPeriod runs here before mPeriod is assigned, so its labels start from a count of 0.
	fillPeriod();
	mNote = (EditText) findViewById(R.id.note);	
	mNote.setSelectAllOnFocus(true);
	mPercent = (EditText) findViewById(R.id.percent);	
    mPercent.addTextChangedListener(new TextWatcher() {              
      @Override 
      public void afterTextChanged(Editable s) {updateTableBack();}		  
      @Override 
      public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
      @Override 
      public void onTextChanged(CharSequence s, int start, int before,int count) {}
    });

	mPeriod = (EditText) findViewById(R.id.period);			
	mPeriod.addTextChangedListener(new TextWatcher() {              
	  @Override
	  public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
	  @Override
	  public void onTextChanged(CharSequence s, int start, int before,int count) {
		// The spinner is rebuilt on every edit, so its selected position is kept first and
		// restored afterwards; this adapter's ids match positions 0 and 1.
		long id = ((Spinner) mPeriodStr).getSelectedItemPosition();
		fillPeriod();
		setSpinnerId((Spinner) mPeriodStr, id);
	  }
	  @Override 
	  public void afterTextChanged(Editable s) {updateTableBack();}
	});
	
	mRate = (EditText) findViewById(R.id.rate);	
	mTotal = (EditText) findViewById(R.id.total);
    // Total is shown read-only. It is filled from the stored row and never written back by this
    // form.
    mTotal.setEnabled(false);
	final String action = intent.getAction();	
	
	mAnnuitet = (CheckBox) findViewById(R.id.annuitet);
	mComplete = (CheckBox) findViewById(R.id.complete);
	mTableBack = (Button) findViewById(R.id.table_back);
	
	mTableBack.setOnClickListener(new View.OnClickListener() {
	  public void onClick(View v) {
		// Opens the payment table for the current principal, rate, term and start date. Any parse
		// failure returns silently, while a principal of zero or less shows the zero-sum dialog.
		double money=0.0,percent=0.0,periodN=0.0;
		Date mDate_Date;
		try {
		  money=Constants.parse(mMoney.getText().toString());
		  periodN=Constants.parse(mPeriod.getText().toString());
		  percent=Constants.parse(mPercent.getText().toString());		  
		  DateFormat df=android.text.format.DateFormat.getDateFormat(CreditorsEditor.this);
		  // The date is parsed as UTC, and the calendar below also uses UTC, so the month does not
		  // shift with the device time zone.
		  df.setTimeZone(Constants.UTC);
		  mDate_Date=df.parse(mDate.getText().toString());
		  
		  if (money<=0.0) {
			mMoney.requestFocus();
			Dialog dialog = new AlertDialog.Builder(CreditorsEditor.this).setMessage(R.string.zero_sum)
			  .setNeutralButton(R.string.ok, null).show();
			dialog.setOwnerActivity(CreditorsEditor.this);
			return;
		  }
		} catch(Exception e) {return;}		
		Bundle extras = new Bundle();
		extras.putBoolean("sameparts",mAnnuitet.isChecked());
		extras.putBoolean("periodisyear",mPeriodStr.getSelectedItemPosition()==1);
		extras.putDouble("sum", money);
		extras.putDouble("period", periodN);
		extras.putDouble("percent", percent);
		Calendar c = Calendar.getInstance(Constants.UTC); 
		c.setTime(mDate_Date);
		// The table starts one month after the entered date, and Calendar.MONTH is zero-based, so
		// a December date gives the next year with month 0.
		c.add(Calendar.MONTH, 1);
		extras.putInt("year", c.get(Calendar.YEAR));
		extras.putInt("month",c.get(Calendar.MONTH));
		extras.putBoolean("isCreditors", isCreditors);
		// Only an existing record passes its id, taken from the last segment of the edit URI.
		if (Intent.ACTION_EDIT.equals(action))
		  extras.putString("cid", intent.getData().getLastPathSegment());
		startActivity(new Intent(CreditorsEditor.this, BaseListActivity.class)
			.setData(HomeBuh.PAYTABLELIST_CONTENT_URI)
			.putExtras(extras));
	}});
	setTitle(R.string.creditors_edit_title);
	if (!isCreditors) {
	  setTitle(R.string.debtors_edit_title);
	  ((Button) findViewById(R.id.return_credit)).setText(R.string.debtors_edit_return_menu);
	  ((TextView)findViewById(R.id.percent_info)).setText(R.string.debtors_edit_percent_info);
	  ((TextView)findViewById(R.id.account_descr)).setText(R.string.expenses_edit_account);
	}
	((ImageButton) findViewById(R.id.addaccount)).setOnClickListener(new ImageButton.OnClickListener() {
	  @Override
	  public void onClick(View view) {
		// Opens AccountEditor (request 6) to insert a new account.
		launchSubActivity(
				AccountEditor.class, 
				6,
				Intent.ACTION_INSERT,
				HomeBuh.Accounts.CONTENT_URI,
				null);
		}
	});
	
	mDate = (EditText) findViewById(R.id.edit_date);
	mDate.setSelectAllOnFocus(true); 
	mDate.addTextChangedListener(new TextWatcher() {              
	  @Override
	  public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
	  @Override
	  public void onTextChanged(CharSequence s, int start, int before,int count) {}
	  @Override
	  public void afterTextChanged(Editable s) {loadRate();}
	});

	mMoney = (EditText) findViewById(R.id.mymoney);			
	((ImageButton) findViewById(R.id.calc)).setOnClickListener(new ImageButton.OnClickListener() {
	  @Override
	  public void onClick(View view) {
	    // Sends the current amount to the calculator under request code 3.
	    launchSubActivity(Calculator.class, 
	    3,Constants.makeCalcString(mMoney.getText().toString().trim()),null,null);
	  }
	});
	((ImageButton) findViewById(R.id.date_dialog)).setOnClickListener(new ImageButton.OnClickListener() {
	  @Override
	  public void onClick(View view) {showDialog(1); }
	});

	// mState: 0 - edit, 1 - insert
	if (Intent.ACTION_INSERT_OR_EDIT.equals(action)) {
	  // Duplicate mode loads the row named by the dublicateUri extra as a template; mUri is
	  // cleared further down, so saving inserts a new row.
	  mState = 1;	  
	  mUri=Uri.parse(intent.getStringExtra("dublicateUri"));	  
	} else if (Intent.ACTION_EDIT.equals(action)) {
	  mState = 0;
	  mUri = intent.getData();
	} else if (Intent.ACTION_INSERT.equals(action)) {
	  mState = 1;
	} else {Log.e("HomeBuh", "Unknown action, exiting");finish();return;	}
	
	if (mUri != null) {
	  Cursor cursor = getContentResolver().query(mUri, PROJECTION, null, null, null);
      if (cursor == null) {Log.e("HomeBuh", "Record not found, exiting");finish();return;}
      try {
        if (cursor.moveToFirst()) {
          // The record's account id is stored before fillAccount runs again, then the spinner is
          // set to that account.
          mAccountCurentId = cursor.getString(3);          
          fillAccount();
          setSpinnerId(mAccount,cursor.getLong(3));
          setAutoTextId(mCategoryAuto,cursor.getLong(1));          
	      setSpinnerId(mNumCurrency,cursor.getLong(6));
	      // An existing record keeps its currency; duplicate mode enables the spinner again below.
	      mNumCurrency.setEnabled(false);
	      // Column 9 (PercentStr) drives the percent spinner and column 8 (PercentPeriodStr)
	      // drives the period-unit spinner.
	      setSpinnerId(mPercentStr,cursor.getLong(9));
	      setSpinnerId(mPeriodStr,cursor.getLong(8));
          
          // Each field is set only when its column is non-null, so null columns leave the layout's
          // default text in place.
          if (!cursor.isNull(2)) mNote.setTextKeepState(cursor.getString(2));
          if (!cursor.isNull(5)) mDate.setText(Constants.unix2str(this, cursor.getLong(5)));
          if (!cursor.isNull(4)) mMoney.setText(Constants.MYMONEY(cursor.getDouble(4)));
          if (!cursor.isNull(8)) mRate.setText(Constants.MYMONEY(cursor.getDouble(13)));
          if (!cursor.isNull(12)) mPercent.setText(Constants.MYMONEY(cursor.getDouble(12)));
          if (!cursor.isNull(7)) mPeriod.setText(Constants.NUMERICFORMATTER.format(cursor.getDouble(7)));
          if (!cursor.isNull(10)) mTotal.setText(Constants.MYMONEY(cursor.getDouble(10)));
          if (!cursor.isNull(14)) mAnnuitet.setChecked(cursor.getInt(14)==1);
          if (!cursor.isNull(11)) mComplete.setChecked(cursor.getInt(11)==1);
        }
      } finally {
        cursor.close();
      }
	} else { // new record
	  // A new record starts in the current currency, dated today, with zero amounts.
	  setSpinnerId(mNumCurrency,Long.parseLong(getCurrentCurrency()));
	  String date = android.text.format.DateFormat.getDateFormat(this).format(Calendar.getInstance().getTime());
	  mDate.setText(date);
	  mMoney.setText(Constants.MYMONEY(0.0));
	  mTotal.setText(Constants.MYMONEY(0.0));
	  mPercent.setText(Constants.MYMONEY(0.0));
	  mPeriod.setText(("0"));
	  // Установка счета по умолчанию
	  Long tmpId = PreferenceManager.getDefaultSharedPreferences(this).getLong(isCreditors?"savedcreaccountID":"saveddebaccountID",0);
	  if (tmpId > 0L) setSpinnerId(mAccount, tmpId);
	  // Установка категории по умолчанию
	  tmpId = PreferenceManager.getDefaultSharedPreferences(this).getLong(isCreditors?"savedcrecategoryID":"saveddebcategoryID", 0);
	  if (tmpId > 0L) {
		setAutoTextId(mCategoryAuto,tmpId);
	  } else mCategoryAuto.setText("");	
	}
	// Keeps the template's values but resets what must not carry over: the row URI, the currency
	// lock, total, the completed flag and the date.
	if (Intent.ACTION_INSERT_OR_EDIT.equals(action)) {
	  mMoney.requestFocus();
	  mUri = null;
	  mNumCurrency.setEnabled(true);
	  mTotal.setText(Constants.MYMONEY(0.0));
	  mComplete.setChecked(false);
	  mDate.setText(android.text.format.DateFormat.getDateFormat(this).format(Calendar.getInstance().getTime()));
	}
	// Saved state is applied last, so it overrides values loaded from the row or the defaults.
	if (savedInstanceState != null) {
	  setSpinnerId(mAccount, savedInstanceState.getLong("account"));
	  setAutoTextId(mCategoryAuto, savedInstanceState.getLong("category"));
	  // The typed category text is restored only when no category id could be resolved, so an
	  // unsaved new name is not lost.
	  if (mCategoryAuto.selectedId==Long.MIN_VALUE) {
		String sc = savedInstanceState.getString("category_text");
		if (sc!=null) mCategoryAuto.setTextKeepState(sc);
	  } 
	  setSpinnerId(mPercentStr,savedInstanceState.getLong("percentstr"));
	  setSpinnerId(mPeriodStr,savedInstanceState.getLong("periodstr"));
	  setSpinnerId(mNumCurrency,savedInstanceState.getLong("numcurrency"));
	  
	  mNote.setTextKeepState(savedInstanceState.getString("note"));
	  mDate.setTextKeepState(savedInstanceState.getString("mydate"));
	  mMoney.setTextKeepState(savedInstanceState.getString("mymoney"));
	  mPercent.setTextKeepState(savedInstanceState.getString("percent"));
	  mPeriod.setTextKeepState(savedInstanceState.getString("period"));
	  mRate.setTextKeepState(savedInstanceState.getString("rate"));
	  mComplete.setChecked(savedInstanceState.getBoolean("status"));
	  mAnnuitet.setChecked(savedInstanceState.getBoolean("annuitet"));
	}
	((Button) findViewById(R.id.button1)).setOnClickListener(new Button.OnClickListener() {
	@SuppressLint("NewApi")
	@Override
	public void onClick(View view) {
	  // Validates the form, then writes the row. Each parse failure focuses its field and throws
	  // IllegalArgumentException; the outer catch turns that into a generic error dialog.
	  double money=0.0,rate=0.0,percent=0.0;	  
	  double periodN=0.0;
	  Long mydate,dateclose;
	  try {
	    try {money = Constants.parse(mMoney.getText().toString());} catch(Exception e) {
		  mMoney.requestFocus();
		  throw new IllegalArgumentException("Zero money");
	    }
	    try {
		  rate = Constants.parse(mRate.getText().toString());
		  // A rate is required only when the chosen currency is not the default currency; a zero
		  // rate then stops the save with its own dialog.
		  if (Long.parseLong(getDefaultCurrency()) != mNumCurrency.getSelectedItemId()) {
		    if (rate==0.0) {
		      mRate.requestFocus();
			  Dialog dialog = new AlertDialog.Builder(CreditorsEditor.this).setMessage(R.string.zero_rate)
				.setNeutralButton(R.string.ok, null).show();
			  dialog.setOwnerActivity(CreditorsEditor.this);
			  return;
		    }
	      }
	    } catch(Exception e) {
		  mRate.requestFocus();
		  throw new IllegalArgumentException("Zero money");
	    }
		try {periodN=Constants.parse(mPeriod.getText().toString());} catch(Exception e) {
		  mPeriod.requestFocus();
		  throw new IllegalArgumentException("Zero money");
		}
		// Any percent mode other than position 0 needs a non-zero period.
		if ((mPercentStr.getSelectedItemPosition() != 0)&&(periodN==0.0)) {
		  mPeriod.requestFocus();
		  throw new IllegalArgumentException("Zero money");
		}		
	    try {percent = Constants.parse(mPercent.getText().toString());} 
	    catch(Exception e) {
		  mPercent.requestFocus();
		  throw new IllegalArgumentException("Zero money");
	    }
		mydate = Constants.str2unix(CreditorsEditor.this, mDate.getText().toString());
		// The closing date is today's date formatted and parsed again, so it is stored at day
		// precision like MyDate.
		dateclose = Constants.str2unix(CreditorsEditor.this, android.text.format.DateFormat.getDateFormat(CreditorsEditor.this).format(Calendar.getInstance().getTime()));
		if (money == 0.0) {
		  mMoney.requestFocus();
		  Dialog dialog = new AlertDialog.Builder(CreditorsEditor.this).setMessage(R.string.zero_sum)
		    .setNeutralButton(R.string.ok, null).show();
		  dialog.setOwnerActivity(CreditorsEditor.this);
		  return;
		}
		// If no category id is chosen, blank text is an error. Otherwise the user is asked whether
		// to create the category; Yes presses the drop-down button, which then opens
		// CategoryEditor because text is present and no id is set.
		if (mCategoryAuto.selectedId == Long.MIN_VALUE) {
		  if (mCategoryAuto.getText().toString().trim().length()<=0) {
			mCategoryAuto.requestFocus();
			throw new IllegalArgumentException("Zero money");
		  }		  
		  
		  AlertDialog dialog = new AlertDialog.Builder(CreditorsEditor.this)
			.setMessage(String.format(
				getText(isCreditors?R.string.creditorfio_nonexists:R.string.debtorfio_nonexists).toString(),
				mCategoryAuto.getText().toString().trim()))
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int whichButton) {
				// callOnClick exists only from API 15; older versions use performClick.
				if (Build.VERSION.SDK_INT>=15) {mCategoryAuto.dropDownButton.callOnClick();}
				else mCategoryAuto.dropDownButton.performClick();
			}
		}).setNegativeButton(R.string.no,new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {
		    mCategoryAuto.requestFocus();
		}}).setCancelable(false).show();
		dialog.setOwnerActivity(CreditorsEditor.this);
		return;	
	  }
	  // If no account is chosen, the view scrolls to the account spinner and the add-account
	  // editor opens in place of saving.
	  if (mAccount.getSelectedItemId() == Long.MIN_VALUE) {
	    scrollToView(mAccount);
		if (Build.VERSION.SDK_INT>=15) {findViewById(R.id.addaccount).callOnClick();}
		else  ((ImageButton)findViewById(R.id.addaccount)).performClick();
		return;
	  }	    
	} catch (Exception ne) {
	  Dialog dialog = new AlertDialog.Builder(CreditorsEditor.this)
	    .setMessage(R.string.misc_error).setNeutralButton(R.string.ok, null).show();
	  dialog.setOwnerActivity(CreditorsEditor.this);
	  listCreditorsBack = false;
      return;
	}		
	  ContentValues values = new ContentValues();
	  values.put("Account", mAccount.getSelectedItemId());
	  values.put("Category", mCategoryAuto.selectedId);	  
	  
	  // A rate is stored only for a foreign currency with a positive rate; otherwise the column is
	  // cleared.
	  if (rate>0.0 && (Long.parseLong(getDefaultCurrency()) != mNumCurrency.getSelectedItemId())) values.put("Rate", rate);
	  else values.putNull("Rate");
	  values.put("NumCurrency", mNumCurrency.getSelectedItemId());
	  
	  values.put("MyDate", mydate);
	  values.put("Money", money);
	  
	  values.put("DebtPercent", percent);
	  values.put("PercentPeriod", periodN);
	  values.put("PercentStr", mPercentStr.getSelectedItemPosition());
	  values.put("PercentPeriodStr", mPeriodStr.getSelectedItemPosition());
	  values.put("DebtTypeAnn", mAnnuitet.isChecked());
	  
	  values.put("DebtStatus", mComplete.isChecked());
	  // A closing date is kept only while the record is marked complete.
	  if (mComplete.isChecked()) values.put("DateClose", dateclose);
	  else values.putNull("DateClose"); 
	  if (mNote.getText().toString().trim().length() > 0) values.put("Note", mNote.getText().toString().trim());
	  else values.putNull("Note");
  
	  if (mState == 0) { 
		getContentResolver().update(mUri, values, null, null);
	  } else {
		// New rows go into the collection named by the intent's data URI, and the returned URI
		// becomes mUri.
		mUri = getContentResolver().insert(intent.getData(), values);
	  }      
	  // The result action carries the saved row's URI string, and RESULT_OK is set only when a URI
	  // exists.
	  Intent i = new Intent(); i.setAction(mUri != null ? mUri.toString() : null);
	  if (mUri!=null) setResult(RESULT_OK, i);	  
	  // The account and category just used become the defaults for the next new record in this
	  // mode.
	  PreferenceManager.getDefaultSharedPreferences(CreditorsEditor.this).edit().putLong(isCreditors?"savedcreaccountID":"saveddebaccountID", mAccount.getSelectedItemId()).commit();	  
  	  PreferenceManager.getDefaultSharedPreferences(CreditorsEditor.this).edit().putLong(isCreditors?"savedcrecategoryID":"saveddebcategoryID", mCategoryAuto.selectedId).commit();	  
  	  // A foreign-currency save also adds a rate row for that date and currency; a failed insert
  	  // is ignored and the save goes on.
  	  if (rate>0.0 && (Long.parseLong(getDefaultCurrency()) != mNumCurrency.getSelectedItemId())) {
	    ContentValues values2 = new ContentValues();
		values2.put("MyDate", mydate);
		values2.put("Rate", rate);
		values2.put("MyCurrency", mNumCurrency.getSelectedItemId());
      	try {				  
		  getContentResolver().insert(HomeBuh.Rate.CONTENT_URI, values2);
	    }catch(Exception e) {}	  
  	  }				
	  setCurrency(Long.toString(mNumCurrency.getSelectedItemId()));
  	  // Re-reads the saved row to check whether it is paid off. saldo is Total minus Money, so
  	  // Money 1000 with Total 1000 gives 0 and the user is asked whether to close an open debt.
  	  if ((!listCreditorsBack)&&(mUri != null)) {
        final Uri uri = mUri;
        Cursor c = getContentResolver().query(uri, null, null, null, null);
        if (c != null) {
      	  try{
            if (c.moveToFirst()) {
          	  double total = c.getDouble(c.getColumnIndex("Total"));
          	  double money2 = c.getDouble(c.getColumnIndex("Money"));
          	  double saldo = total-money2;
          	  if ((saldo>=0.0)&&(c.getInt(c.getColumnIndex("DebtStatus"))==0)) {
          	    Dialog dialog = new AlertDialog.Builder(CreditorsEditor.this)
          		.setMessage(isCreditors?R.string.credit_complete_ask:R.string.debit_complete_ask)
          		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
          		  public void onClick(DialogInterface dialog, int whichButton) {
         			ContentValues values = new ContentValues();
         			// DateClose here is the current time in seconds, matching the unix seconds
         			// used for MyDate.
         			values.put("DateClose", System.currentTimeMillis() / 1000);
         			values.put("DebtStatus", true);
         			getContentResolver().update(uri, values, null, null);
         			CreditorsEditor.this.finish();
         		}})
         		.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
         		  public void onClick(DialogInterface dialog, int whichButton) {CreditorsEditor.this.finish();}})
  			    .show();	
          	    dialog.setOwnerActivity(CreditorsEditor.this);
          	    // Returning keeps the activity open until the user answers, and both buttons
          	    // finish it.
          	    return;		
          	  }
      	    }
      	  } finally {
      	    c.close();
      	  }
      	}  		  
  	  }
  	  // Only the return-button path adds the record id under CiklCred or CiklDebt.
  	  if (listCreditorsBack && mUri != null) i.putExtra(isCreditors?"CiklCred":"CiklDebt", mUri.getLastPathSegment());
  	  finish();
  }});
    ((Button) findViewById(R.id.button2)).setOnClickListener(new Button.OnClickListener() {
	  public void onClick(View view) {
		finish();
	  }});
  ((Button) findViewById(R.id.return_credit)).setOnClickListener(new Button.OnClickListener() {
	  public void onClick(View view) {
		// The flag is raised only while the synchronous save click runs, so ordinary saves never
		// see it.
		listCreditorsBack = true;
		if (Build.VERSION.SDK_INT>=15) {findViewById(R.id.button1).callOnClick();}
		else  ((Button)findViewById(R.id.button1)).performClick();
		listCreditorsBack = false;
  }});  	    
  
  }
  /**
   * Back goes through the cancel button, so it follows the same path as pressing Cancel.
   */
  @Override
  public void onBackPressed() {
	if (Build.VERSION.SDK_INT>=15) {findViewById(R.id.button2).callOnClick();}
	else  findViewById(R.id.button2).performClick();  
  }
  
  @Override
  protected void onSaveInstanceState(Bundle outState) {
	// mNote is null when onCreate2 closed the activity early, so the views are not touched then.
	// Spinner positions are saved as longs and restored through setSpinnerId.
	if (mNote!=null) {
	  outState.putLong("percentstr", mPercentStr.getSelectedItemPosition());
	  outState.putLong("periodstr", mPeriodStr.getSelectedItemPosition());
	  outState.putString("note", mNote.getText().toString());
	  outState.putString("percent", mPercent.getText().toString());
	  outState.putString("period", mPeriod.getText().toString());
	
      outState.putBoolean("status", mComplete.isChecked());
      outState.putBoolean("annuitet", mAnnuitet.isChecked());
   }
   super.onSaveInstanceState(outState);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    // Delete is offered only when editing an existing row; inserts and duplicates have nothing to
    // delete.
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
      // Deletes the record being edited, then passes the item on to the base class.
      case 17: {deleteRecord(mUri);break;}
    }
    return super.onOptionsItemSelected(item);
  }  
}
