/*
 * Activity screen for creating or editing one planned expense or income entry. onCreate2 builds
 * the form and reads the first path segment of the intent's data URI to pick expense or income
 * mode. It reads the intent action to pick edit or insert mode. Fields are filled first from the
 * stored record or from defaults and intent extras, and saved instance state is applied last. The
 * save button validates the input, turns the period choice into a day count, computes the stored
 * sum, writes through the content resolver, stores the chosen account and category in preferences,
 * and can reopen a fresh insert screen. Weekday choices live in the bitmask mDays, which
 * updateDays mirrors onto seven buttons.
 */
package com.midabex.homebuh;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.support.v4.content.ContextCompat;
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
import android.widget.SimpleAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.midabex.homebuh.calculator2.Calculator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("NewApi")
public class PlanEditor extends BaseActivity {
	/**
	 * The record is read back by column index, so this order matters: 1 category, 2 parent
	 * category, 3 note, 4 account, 5 money, 6 date, 7 unit, 8 weekday mask, 9 quantity, 10
	 * currency, 11 period in days.
	 */
	private static final String[] PROJECTION = new String[] { BaseColumns._ID,
			"Category_id", "CategoryParent_id", "Note",
			"Account_id", "Money", "MyDate", "Unit_id", "Days",
			"Quantity", "NumCurrency", "Period", };
	public CheckBox mMultiply;
	public EditText mNote;
	public EditText mDays2=null;
	public EditText mQuantity=null;
	public Button mD0=null;
	public Button mD1=null;
	public Button mD2=null;
	public Button mD3=null;
	public Button mD4=null;
	public Button mD5=null;
	public Button mD6=null;
	/**
	 * Set by the "more" button just before it triggers the save button. Every validation failure
	 * that ends in a plain return resets it, so a later ordinary save does not reopen the editor.
	 */
	Boolean addMore=false;
	/**
	 * 0 means edit and 1 means insert. The options menu reads it to offer delete only when
	 * editing.
	 */
	private int mState;
	/**
	 * Weekday bitmask: 1 is the Monday button, 2 Tuesday, doubling up to 64 for Sunday. For
	 * example Monday plus Wednesday is 1+4=5, and 127 sets all seven days.
	 */
	private int mDays=0;
	/**
	 * Holds the record being edited. After an insert it holds the URI returned by the provider,
	 * which is then sent back as the result.
	 */
	private Uri mUri = null;
	private Spinner mPeriod;

	/**
	 * The tint follows x.isSelected() after the call, so the green MULTIPLY filter and the
	 * selected state never disagree; when the button is not selected the filter is removed.
	 */
	public void fixState(Button x, Boolean z){
		x.setSelected(z);
		if (x.isSelected())
		{
			x.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.green_text),
					android.graphics.PorterDuff.Mode.MULTIPLY);		    
		}
		else
		{
			x.getBackground().clearColorFilter();
		}
	}
	/**
	 * Each button is tested against its own bit. With mDays=5, only mD0 (bit 1) and mD2 (bit 4)
	 * come out selected and tinted.
	 */
	public void updateDays(){
		fixState(mD0, (mDays & 1 )==1);
		fixState(mD1, (mDays & 2)==2);
		fixState(mD2, (mDays & 4)==4);
		fixState(mD3, (mDays & 8)==8);
		fixState(mD4, (mDays & 16)==16);
		fixState(mD5, (mDays & 32)==32);
		fixState(mD6, (mDays & 64)==64);
	}

	@Override
	public void onCreate2(Bundle savedInstanceState) {
		super.onCreate2(savedInstanceState);

		// If your application doesn't have a currency, then close the activity.
		if (getCurrentCurrency() == null) {
			finish();
			return;
		}

		// Keeps the soft keyboard hidden when the form first opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		final Intent intent = getIntent();
		Uri data = intent.getData();
		// isExpenses becomes true only for a first segment of "PlanExpenses". With no data URI it
		// keeps whatever value it already had.
		if (data != null) {
			isExpenses = ((String) data.getPathSegments().get(0))
					.equals("PlanExpenses");
		}

		setContentView(R.layout.plan_editor);

		mAccount = (Spinner) findViewById(R.id.account);

		mDays2 = (EditText) findViewById(R.id.days); mDays2.setSelectAllOnFocus(true);
		
		mPeriod = (Spinner) findViewById(R.id.period);
        // Spinner position 1 (daily) shows the weekday buttons and position 6 (manual) shows the
        // custom day count field; any other position hides both. Button states are refreshed when
        // daily is chosen, because mDays may have changed while the row was hidden.
        mPeriod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            /** Показать в зависимости от выбора то, что нужно показать */
            public void onItemSelected(AdapterView<?> parent,
            		View v, int position, long id) {
            	//Show days selector
            	findViewById(R.id.DaysLayout).setVisibility((mPeriod.getSelectedItemPosition()==1)?View.VISIBLE:View.GONE);	
            	//Show custom days selector
            	findViewById(R.id.DaysLayout2).setVisibility((mPeriod.getSelectedItemPosition()==6)?View.VISIBLE:View.GONE);	
            	if (mPeriod.getSelectedItemPosition()==1)
            	{
            		updateDays();
            	}            	
            	
            }
            public void onNothingSelected(AdapterView<?> parent) {
    			//Hide days selector
            	findViewById(R.id.DaysLayout).setVisibility(View.GONE);	
            }
        });
        
        //create period fields
        ArrayList<Map<String, Object>> data999 = new ArrayList<Map<String, Object>>();
		// Seven fixed entries whose list position equals their _ID, 0 to 6. Both the record loader
		// and the save handler depend on these positions: 0→0 days, 1→1, 2→7, 3→30, 4→91, 5→365,
		// and 6 keeps the typed value.
		Map<String, Object> m999;
		m999 = new HashMap<String, Object>();
		m999.put("Period", getText(R.string.plan_edit_period_once));
		m999.put(BaseColumns._ID, (long) 0);
		data999.add(m999);

		m999 = new HashMap<String, Object>();
		m999.put("Period", getText(R.string.plan_edit_period_dayly));
		m999.put(BaseColumns._ID, (long) 1);
		data999.add(m999);

		m999 = new HashMap<String, Object>();
		m999.put("Period", getText(R.string.plan_edit_period_weekly));
		m999.put(BaseColumns._ID, (long) 2);
		data999.add(m999);    
		
		m999 = new HashMap<String, Object>();
		m999.put("Period", getText(R.string.plan_edit_period_monthly));
		m999.put(BaseColumns._ID, (long) 3);
		data999.add(m999);

		m999 = new HashMap<String, Object>();
		m999.put("Period", getText(R.string.plan_edit_period_quadly));
		m999.put(BaseColumns._ID, (long) 4);
		data999.add(m999);

		m999 = new HashMap<String, Object>();
		m999.put("Period", getText(R.string.plan_edit_period_yearly));
		m999.put(BaseColumns._ID, (long) 5);
		data999.add(m999);
		
		m999 = new HashMap<String, Object>();
		m999.put("Period", getText(R.string.plan_edit_period_manual));
		m999.put(BaseColumns._ID, (long) 6);
		data999.add(m999);

		SimpleAdapter adapter23 = new SimpleAdapter(this, data999,
				android.R.layout.simple_spinner_item,
				new String[] { "Period" }, new int[] { android.R.id.text1 });
		adapter23
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Each entry's text is written straight into the TextView from its string form.
		adapter23.setViewBinder(new SimpleAdapter.ViewBinder() {
			public boolean setViewValue(View view, Object data, String textRepresentation) {
				TextView v = (TextView) view;
				v.setText(textRepresentation);
				return true;
			};
		});
		mPeriod.setAdapter(adapter23);
		
		
		
		mCategoryAuto = (AutoCompleteTextViewCustom) findViewById(R.id.category_auto);
		mCategoryAuto.setSelectAllOnFocus(true);
		mCategoryAuto.filterUri = isExpenses ? HomeBuh.Category.CATEGORYEXPENSES_URI
				: HomeBuh.Category.CATEGORYINCOMES_URI;
		mCategoryAuto.filterProjection = Constants.PROJECTION_CATEGORY;
		mCategoryAuto.filterFieldIndex = 1;
		mCategoryAuto.filterFieldName = "Category";
		// The current subcategory id is kept before fillSubCategory rebuilds the subcategory list
		// for the new category, and then it is put back. A non-null column 3 in the picked row
		// presets the unit spinner.
		mCategoryAuto.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				Long subcategory = mSubCategoryAuto.selectedId;
				mCategoryAuto.selectedId = id;
				mCategoryAuto.updateButton.run();
				Cursor cr = (Cursor) mCategoryAuto.getAdapter().getItem(position);
				if (!cr.isNull(3)) {// if who cursor have defaults parameters
					setSpinnerId(mUnit, cr.getLong(3));
				}
				fillSubCategory();
				setAutoTextId(mSubCategoryAuto, subcategory);
			}
		});
		// The subcategory list is rebuilt only when its enabled state disagrees with whether a
		// category is chosen. Long.MIN_VALUE marks no selection, so the rebuild happens when there
		// is no category but the field is enabled, or a category but the field is disabled.
		mCategoryAuto.updateSubList = new Runnable() {
			public void run() {
				if ((mCategoryAuto.selectedId == Long.MIN_VALUE && mSubCategoryAuto
						.isEnabled())
						|| (mCategoryAuto.selectedId != Long.MIN_VALUE && !mSubCategoryAuto
								.isEnabled())) {
					Long subcategory = mSubCategoryAuto.selectedId;
					fillSubCategory();
					setAutoTextId(mSubCategoryAuto, subcategory);
				}
			}
		};

		mSubCategoryAuto = (AutoCompleteTextViewCustom) findViewById(R.id.subcategory_auto);
		mSubCategoryAuto.setSelectAllOnFocus(true);
		mSubCategoryAuto.filterProjection = Constants.PROJECTION_CATEGORY;
		mSubCategoryAuto.filterFieldIndex = 1;
		mSubCategoryAuto.filterFieldName = "Category";
		mSubCategoryAuto.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				mSubCategoryAuto.selectedId = id;
				mSubCategoryAuto.updateButton.run();
				Cursor cr = (Cursor) mSubCategoryAuto.getAdapter()
						.getItem(position);
				if (!cr.isNull(3)) {// if who cursor have defaults parameters
					setSpinnerId(mUnit, cr.getLong(3));
				}
			}
		});
		mCategoryAuto.dropDownButton = (ImageButton) findViewById(R.id.addcategory);
		// When text is typed but matches no known category, this opens CategoryEditor (request
		// code 4) to insert it, passing the trimmed text as newCategoryValue. Otherwise it shows
		// the whole drop-down.
		mCategoryAuto.dropDownButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if ((mCategoryAuto.selectedId == null || mCategoryAuto.selectedId == Long.MIN_VALUE)
						&& mCategoryAuto.getText().toString().trim().length() > 0) {
					launchSubActivity(
							CategoryEditor.class,
							4,
							null,
							null,
							new Intent(Intent.ACTION_INSERT,
									(isExpenses) ? HomeBuh.Category.CATEGORYEXPENSES_URI
											: HomeBuh.Category.CATEGORYINCOMES_URI)
									.putExtra("newCategoryValue",
											mCategoryAuto.getText().toString()
													.trim()));
				} else
					mCategoryAuto.showDropDownAll();
			}
		});
		mSubCategoryAuto.dropDownButton = (ImageButton) findViewById(R.id.addsubcategory);
		// Does nothing until a category is chosen. Unmatched subcategory text is inserted under
		// the chosen category's subcategory URI with request code 5; otherwise the full drop-down
		// is shown.
		mSubCategoryAuto.dropDownButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Long cid = mCategoryAuto.selectedId;
				if (cid == Long.MIN_VALUE) {
					return;
				} else {
					if ((mSubCategoryAuto.selectedId == null || mSubCategoryAuto.selectedId == Long.MIN_VALUE)
							&& mSubCategoryAuto.getText().toString().trim().length() > 0) {
						launchSubActivity(
								CategoryEditor.class,
								5,
								null,
								null,
								new Intent(
										Intent.ACTION_INSERT,
										Uri.withAppendedPath(
												(isExpenses) ? HomeBuh.Category.SUBCATEGORYEXPENSES_URI
														: HomeBuh.Category.SUBCATEGORYINCOMES_URI,
												Long.toString(cid)))
										.putExtra(
												"newCategoryValue",
												mSubCategoryAuto.getText().toString()
														.trim()));
					} else
						mSubCategoryAuto.showDropDownAll();
				}
			}
		});

		mUnit = (Spinner) findViewById(R.id.unit);
		mNumCurrency = (Spinner) findViewById(R.id.numcurrency);

		// The currency spinner uses a cursor over every currency and shows its NameFull column;
		// the spinner item id is the currency row id.
		Cursor constantsCursor1 = getContentResolver().query(HomeBuh.Currency.CONTENT_URI,
				Constants.PROJECTION_CURRENCY, null, null, null);
		SimpleCursorAdapter adapter1 = new SimpleCursorAdapter(this,
				android.R.layout.simple_spinner_item, constantsCursor1,
				new String[] { "NameFull" },
				new int[] { android.R.id.text1 });
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		mNumCurrency.setAdapter(adapter1);
		// query the spinners

		fillAccount();
		fillUnit();
		fillCategory();
		fillSubCategory();

		mNote = (EditText) findViewById(R.id.note);
		mNote.setSelectAllOnFocus(true);
		mDiscount = (EditText) findViewById(R.id.discount);
		
		ImageButton btnDiscountInc=(ImageButton) findViewById(R.id.inc_discount);
		// Adds 1 to the discount and caps it at 100, so 99.5 becomes 100. Text that cannot be
		// parsed is replaced by 1.
		btnDiscountInc.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				double m;
				try {
					m=Constants.parse(mDiscount.getText().toString());
				} catch (Exception e) {
					mDiscount.setText(Constants.MYMONEY(1.0));
					return;
				}
				m=m+1;
				if  (m<100)
					mDiscount.setText(Constants.MYMONEY(m));
				else
					mDiscount.setText(Constants.MYMONEY(100.0));				
			}
		});
		ImageButton btnDiscountDec=(ImageButton) findViewById(R.id.dec_discount);
		// Subtracts 1 and floors at 0, so 0.5 becomes 0. Text that cannot be parsed is reset to 1,
		// the same as in the increment button.
		btnDiscountDec.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				double m;
				try {
					m=Constants.parse(mDiscount.getText().toString());
				} catch (Exception e) {
					mDiscount.setText(Constants.MYMONEY(1.0));
					return;
				}
				m=m-1;
				if  (m>0)
					mDiscount.setText(Constants.MYMONEY(m));
				else
					mDiscount.setText(Constants.MYMONEY(0.0));				
			}
		});
		// Each weekday button flips its own bit with XOR. With mDays=5, one Wednesday tap gives
		// 5^4=1 and a second tap gives back 5.
		mD0=(Button) findViewById(R.id.period_monday);
		mD0.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mDays=mDays^1;
				updateDays();
			}
		});
		mD1=(Button) findViewById(R.id.period_tuesday);
		mD1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mDays=mDays^2;
				updateDays();
			}
		});
		mD2=(Button) findViewById(R.id.period_wednesday);
		mD2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mDays=mDays^4;
				updateDays();
			}
		});
		mD3=(Button) findViewById(R.id.period_thursday);
		mD3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mDays=mDays^8;
				updateDays();
			}
		});
		mD4=(Button) findViewById(R.id.period_friday);
		mD4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mDays=mDays^16;
				updateDays();
			}
		});
		mD5=(Button) findViewById(R.id.period_saturday);
		mD5.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mDays=mDays^32;
				updateDays();
			}
		});
		mD6=(Button) findViewById(R.id.period_sunday);
		mD6.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mDays=mDays^64;
				updateDays();
			}
		});
		
		
		mQuantity = (EditText) findViewById(R.id.quantity);
		mMultiply = (CheckBox) findViewById(R.id.multiply);
		// The multiply row appears only when the quantity is neither 0 nor 1. Text that cannot be
		// parsed counts as 1 and hides the row, so for example "2" shows it and "abc" hides it.
		mQuantity.addTextChangedListener(new TextWatcher() {
            
			public void afterTextChanged(Editable s) {
            	double m = 1;
        		try {
        			m=Constants.parse((mQuantity.getText().toString()));
        		} catch (final Exception e) {
        			m=1;
        		}
        		((View) mMultiply.getParent()).setVisibility((m==1 || m==0 )?View.GONE:View.VISIBLE);
            }

            public void beforeTextChanged(CharSequence s, int start, 
                  int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, 
                  int before, int count) {
            }
        });
		// Adds 1 to the quantity and formats it with MYMONEYFORMATTER3. Text that cannot be parsed
		// is reset to 1.
		ImageButton btnMyMoneyInc = (ImageButton) findViewById(R.id.inc_quantity);
		btnMyMoneyInc.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				double m;
				try {
					m=Constants.parse((mQuantity.getText().toString()));
				} catch (Exception e) {
					mQuantity.setText(Constants.MYMONEYFORMATTER3.format(1.0));
					return;
				}
				mQuantity.setText(Constants.MYMONEYFORMATTER3.format(m+1));					
			}
		});
		ImageButton btnMyMoneyDec = (ImageButton) findViewById(R.id.dec_quantity);
		// Subtracts 1 but never goes below 1: 2.5 becomes 1.5, while 1 or 0.5 becomes 1. Text that
		// cannot be parsed is reset to 1.
		btnMyMoneyDec.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				double m;
				try {
					m=Constants.parse((mQuantity.getText().toString()));
				} catch (Exception e) {
					mQuantity.setText(Constants.MYMONEYFORMATTER3.format(1.0));
					return;
				}
				m=m-1;
				if  (m>0){
					mQuantity.setText(Constants.MYMONEYFORMATTER3.format(m));					
				}
				else{
					mQuantity.setText(Constants.MYMONEYFORMATTER3.format(1.0));					
				}
			}
		});
		
		// The amount label switches to price when checked. This matches the save formula, where a
		// checked box multiplies the amount by the quantity.
		mMultiply.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				((TextView)findViewById(R.id.mymoneydescr)).setText(isChecked?R.string.misc_price:R.string.misc_sum);
			}
		});
		// first check for Expense or Income and change text
		setTitle(R.string.plan_edit_title);
		// Income mode changes the title, the account label and the multiply text, and hides the
		// discount row. The discount text is still set to 0 later and so adds nothing to the
		// income sum.
		if (!isExpenses) {
			setTitle(R.string.planinc_edit_title);
			View v = findViewById(R.id.discountlayout);
			v.setVisibility((v.getTag() == null || !v.getTag().equals("1")) ? View.GONE
					: View.INVISIBLE);// a tag of "1" keeps the layout's space
			((TextView) findViewById(R.id.account_descr))
					.setText(R.string.creditors_edit_account);
			mMultiply.setText(R.string.incomes_edit_multiply);
		}
		// Request code 6 opens AccountEditor to insert an account. The unit button below reuses
		// CategoryEditor on the Units URI with request code 7.
		ImageButton btnAddAccount = (ImageButton) findViewById(R.id.addaccount);
		btnAddAccount.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				launchSubActivity(AccountEditor.class, 6,
						Intent.ACTION_INSERT, HomeBuh.Accounts.CONTENT_URI, null);
			}
		});
		ImageButton btnAddUnit = (ImageButton) findViewById(R.id.addunit);
		btnAddUnit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				launchSubActivity(CategoryEditor.class, 7,
						Intent.ACTION_INSERT, HomeBuh.Units.CONTENT_URI, null);
			}
		});

		mDate = (EditText) findViewById(R.id.edit_date);
		mDate.setSelectAllOnFocus(true);
		mMoney = (EditText) findViewById(R.id.mymoney);

		// Opens the calculator with request code 3, seeded from the current amount text.
		ImageButton btnCalculator = (ImageButton) findViewById(R.id.calc);
		btnCalculator.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				launchSubActivity(
						Calculator.class,
						3,
						Constants.makeCalcString(mMoney.getText().toString()
								.trim()), null, null);
			}
		});
		ImageButton btnDate = (ImageButton) findViewById(R.id.date_dialog);
		btnDate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(1);
			}
		});

		// Get the intent that started this activity
		String action = intent.getAction();
		// Figure out what to do based on the intent type
		if (Intent.ACTION_EDIT.equals(action)) {
			// In edit mode the data URI is the record that is loaded and later updated. In insert
			// mode the data URI is only used at save time as the collection to insert into. Any
			// other action closes the screen.
			mState = 0; // edit
			mUri = intent.getData(); // Get the URI from the Intent
		} else if (Intent.ACTION_INSERT.equals(action)) {
			mState = 1; // insert
		} else {
			Log.e("HomeBuh",
					"Unknown action, exiting");
			finish();
			return;
		}

		// The custom day count defaults to "1". This matters because the save handler always
		// parses this field, even when a fixed period is chosen.
		mDays2.setTextKeepState("1");
		
		if (mUri != null) {
			Cursor cursor = getContentResolver().query(mUri, PROJECTION, null,
					null, null);
			if (cursor == null) {
				Log.e("HomeBuh",
						"Record not found, exiting");
				finish();
				return;
			}
			try {
				if (cursor.moveToFirst()) {
					// The record's account id is stored before fillAccount runs again, and only
					// then is the spinner moved to that account.
					mAccountCurentId = cursor.getString(4);
					fillAccount();
					setSpinnerId(mAccount, cursor.getLong(4));
					// A null parent means column 1 is a top-level category. Otherwise column 2 is
					// the parent and column 1 the subcategory, and the subcategory list has to be
					// rebuilt for that parent before the subcategory can be selected.
					if (cursor.isNull(2))
						setAutoTextId(mCategoryAuto, cursor.getLong(1));
					else {
						setAutoTextId(mCategoryAuto, cursor.getLong(2));
						fillSubCategory();
						setAutoTextId(mSubCategoryAuto, cursor.getLong(1));
					}
					
					mDays = cursor.getInt(8);

					// Turns the stored day count back into a spinner position. Any count not in
					// the list goes to manual with the count shown in the field, so 14 gives
					// position 6 and "14".
					if (cursor.getInt(11) == 0){//once
						mPeriod.setSelection(0);
					}else
					if (cursor.getInt(11) == 1){//dayly
						mPeriod.setSelection(1);
					}
					else
					if (cursor.getInt(11) == 7){//weekly
						mPeriod.setSelection(2);
					}
					else
					if (cursor.getInt(11) == 30){//monthly
						mPeriod.setSelection(3);
					}
					else
					if (cursor.getInt(11) == 91){//quadly
						mPeriod.setSelection(4);
					}
					else
					if (cursor.getInt(11) == 365){//yearly
						mPeriod.setSelection(5);
					}
					else{
						mPeriod.setSelection(6);
						mDays2.setTextKeepState(cursor.getString(11));
					}	
					
					setSpinnerId(mNumCurrency, cursor.getLong(10));
					setSpinnerId(mUnit, cursor.getLong(7));
					if (!cursor.isNull(3))
						mNote.setTextKeepState(cursor.getString(3));
					if (!cursor.isNull(6))
						mDate.setText(Constants.unix2str(this,
								cursor.getLong(6)));

					if (!cursor.isNull(5))
						mMoney.setText(Constants.MYMONEY(cursor.getDouble(5)));
					if (!cursor.isNull(9))
						mQuantity.setText(Constants.MYMONEYFORMATTER3.format(cursor.getDouble(9)));
				}
			} finally {
				cursor.close();
			}

			
			// The stored Money already has the discount taken off, so when editing the discount
			// starts at 0 to avoid applying it twice.
			mDiscount.setText(Constants.MYMONEY(0.0));
			
		} else {
			// Insert defaults: no weekdays, the current currency, and today's date in the locale's
			// short format. The extras below come from the "more" chain and carry over the date,
			// period and weekday mask.
			mDays=0;
			setSpinnerId(mNumCurrency, Long.parseLong(getCurrentCurrency()));
			String mToday = DateFormat.getDateFormat(this).format(
					Calendar.getInstance().getTime());
			mDate.setText(mToday);

			if (intent.hasExtra("mydate"))
				mDate.setText(intent.getStringExtra("mydate"));

			if (intent.hasExtra("period"))
				mPeriod.setSelection(intent.getIntExtra("period", 0));
			if (intent.hasExtra("days2"))
				mDays2.setText(intent.getStringExtra("days2"));			
			if (intent.hasExtra("days"))
				mDays=intent.getIntExtra("days", 0);
			
			mMoney.setText(Constants.MYMONEY(0.0));
			mDiscount.setText(Constants.MYMONEY(0.0));
			mQuantity.setText(Constants.MYMONEYFORMATTER3.format(1.0));

			Long savedaccountID;
			// A stored id of 0 means nothing was saved, so the spinner keeps its first entry.
			savedaccountID = (PreferenceManager
					.getDefaultSharedPreferences(this)
					.getLong((isExpenses) ? "savedexpaccountID"
							: "savedincaccountID", 0l));
			if (savedaccountID > 0)
				setSpinnerId(mAccount, savedaccountID);
			Long savedcategoryID;
			savedcategoryID = (PreferenceManager
					.getDefaultSharedPreferences(this)
					.getLong((isExpenses) ? "savedexpcategoryID"
							: "savedinccategoryID", 0l));
			if (savedcategoryID > 0)
				setAutoTextId(mCategoryAuto, savedcategoryID);
			else
				mCategoryAuto.setText("");
		}
		// Saved state is applied last, so it overrides both the loaded record and the insert
		// defaults. Typed category or subcategory text is restored only when no id could be
		// matched.
		if (savedInstanceState != null) {
			setSpinnerId(mAccount, savedInstanceState.getLong("account"));
			if (mCategoryAuto.selectedId == Long.MIN_VALUE) {
				String category = savedInstanceState
						.getString("category_text");
				if (category != null)
					mCategoryAuto.setTextKeepState(category);
			}
			fillSubCategory();
			setAutoTextId(mSubCategoryAuto,
					savedInstanceState.getLong("subcategory"));

			if (mSubCategoryAuto.selectedId == Long.MIN_VALUE) {
				String subcategory = savedInstanceState
						.getString("subcategory_text");
				if (subcategory != null)
					mSubCategoryAuto.setTextKeepState(subcategory);
			}
			setSpinnerId(mUnit, savedInstanceState.getLong("unit"));
			setSpinnerId(mNumCurrency,
					savedInstanceState.getLong("numcurrency"));
			mNote.setTextKeepState(savedInstanceState.getString("note"));
			mDate.setTextKeepState(savedInstanceState.getString("mydate"));
			mMoney.setTextKeepState(savedInstanceState.getString("mymoney"));
			mQuantity.setTextKeepState(savedInstanceState.getString("quantity"));
			mDiscount.setTextKeepState(savedInstanceState.getString("discount"));
			mDays2.setTextKeepState(savedInstanceState.getString("days2"));
			mDays=savedInstanceState.getInt("days");
			mPeriod.setSelection(savedInstanceState.getInt("period"));
			mMultiply.setChecked(savedInstanceState.getBoolean("multiply"));
		}
		// Applies mDays to the buttons once every source has had its chance to set it.
		updateDays();

		Button btn = (Button) findViewById(R.id.button1);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Boolean valid = false;
				
				// A daily period with no weekday chosen is refused. Focus moves to the Monday
				// button by making it focusable only long enough to take focus, and an alert is
				// shown.
				if (mPeriod.getSelectedItemPosition()==1 && mDays==0)
					valid=true;				
					
				if (valid ){
					mD0.setFocusable(true);
					mD0.setFocusableInTouchMode(true);
					mD0.requestFocus();
					mD0.setFocusable(false);
					mD0.setFocusableInTouchMode(false);
					(new AlertDialog.Builder(PlanEditor.this)).setMessage(R.string.plan_edit_week_day_not_set)
					.setNeutralButton(R.string.ok, null).show().setOwnerActivity(PlanEditor.this);
					addMore=false;
					return;
				}
				int days2=0;
				double money, quantity, discount;
				Long date;
				try {
					// A parse failure in any field, including a non-integer day count or an
					// unreadable date, falls to the catch below, which shows a generic error
					// alert.
					days2=Integer.parseInt(mDays2.getText().toString());
					money = Constants.parse(mMoney.getText().toString());
					quantity = Constants.parse(mQuantity.getText().toString());
					discount = Constants.parse(mDiscount.getText().toString());
					date = Constants.str2unix(PlanEditor.this, mDate.getText()
							.toString());
					// A zero amount or a zero quantity is refused with its own alert, and focus
					// moves to the field at fault.
					if (money == 0) {
						mMoney.requestFocus();
						(new AlertDialog.Builder(PlanEditor.this)).setMessage(R.string.zero_sum)
								.setNeutralButton(R.string.ok, null).show().setOwnerActivity(PlanEditor.this);
						addMore=false;
						return;
					}
					if (quantity == 0) {
						mQuantity.requestFocus();
						(new AlertDialog.Builder(PlanEditor.this)).setMessage(
								R.string.zero_quantity).setNeutralButton(
								R.string.ok, null).show().setOwnerActivity(PlanEditor.this);
						addMore=false;
						return;
					}
					// Unknown category text opens a yes/no dialog; yes clicks the category add
					// button, which creates it with the typed text. An empty category throws, so
					// the catch shows the generic error.
					if (mCategoryAuto.selectedId == Long.MIN_VALUE) {
						if (mCategoryAuto.getText().toString().trim().length() > 0)
							(new AlertDialog.Builder(PlanEditor.this))
									.setMessage(
											String
													.format(getText(
															R.string.category_nonexists)
															.toString(),
															mCategoryAuto
																	.getText()
																	.toString()
																	.trim()))
									.setPositiveButton(
											R.string.yes,
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int whichButton) {
													// callOnClick is used from API 15 on and
													// performClick on older versions, to the same
													// effect.
													if (android.os.Build.VERSION.SDK_INT >= 15 ){
												        mCategoryAuto.dropDownButton.callOnClick();
												    }
												    else
												    	mCategoryAuto.dropDownButton.performClick();	
												}
											})
									.setNegativeButton(
											R.string.no,
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int whichButton) {
													mCategoryAuto.requestFocus();
												}
											}).setCancelable(false).show().setOwnerActivity(PlanEditor.this);
						else {
							mCategoryAuto.requestFocus();
							throw new IllegalArgumentException("Zero money");
						}

						return;
					}
					// Only unmatched non-empty subcategory text stops the save. An empty
					// subcategory is allowed, and the entry is then stored under the category.
					if (mSubCategoryAuto.selectedId == Long.MIN_VALUE
							&& mSubCategoryAuto.getText().toString().trim()
									.length() > 0) {
						(new AlertDialog.Builder(PlanEditor.this))
								.setMessage(
										String
												.format(getText(
														R.string.subcategory_nonexists)
														.toString(),
														mSubCategoryAuto
																.getText()
																.toString()
																.trim()))
								.setPositiveButton(
										R.string.yes,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												if (android.os.Build.VERSION.SDK_INT >= 15 ){
											        mSubCategoryAuto.dropDownButton.callOnClick();
											    }
											    else
											    	mSubCategoryAuto.dropDownButton.performClick();	
											}
										})
								.setNegativeButton(
										R.string.no,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												mSubCategoryAuto.requestFocus();
											}
										}).setCancelable(false).show().setOwnerActivity(PlanEditor.this);

						addMore=false;
						return;
					}
					// With no account yet, the form scrolls to the account spinner and starts the
					// add-account screen instead of saving.
					if (mAccount.getSelectedItemId() == Long.MIN_VALUE)	//создаём счёт если не создан
					{
						scrollToView(mAccount);
						if (android.os.Build.VERSION.SDK_INT >= 15 ){
					        findViewById(R.id.addaccount).callOnClick();
					    }
					    else
					    ((ImageButton) findViewById(R.id.addaccount)).performClick();						
						return;
					}					
				} catch (Exception e) {
					(new AlertDialog.Builder(PlanEditor.this))
							.setMessage(R.string.misc_error)
							.setNeutralButton(R.string.ok, null).show().setOwnerActivity(PlanEditor.this);
					addMore=false;
					return;
				}
				// Turns the period position into a day count, so weekly stores 7. Manual keeps the
				// typed number, and a manual period of 1 sets every weekday (127).
				if (mPeriod.getSelectedItemPosition()==0)
					days2=0;
				if (mPeriod.getSelectedItemPosition()==1)
					days2=1;
				if (mPeriod.getSelectedItemPosition()==2)
					days2=7;	
				if (mPeriod.getSelectedItemPosition()==3)
					days2=30;
				if (mPeriod.getSelectedItemPosition()==4)
					days2=91;
				if (mPeriod.getSelectedItemPosition()==5)
					days2=365;
				if (mPeriod.getSelectedItemPosition()==6){
					if (days2==1) mDays=127;
				}
				ContentValues values = new ContentValues();
				values.put("Account", (long) mAccount.getSelectedItemId());
				Long unit = getSelectionIdForSpinner(mUnit);
				if (unit == Long.MIN_VALUE)
					values.putNull("Unit");
				else
					values.put("Unit", unit);
				// The subcategory id is stored when one is chosen; otherwise the top-level
				// category id is stored.
				Long category = mSubCategoryAuto.selectedId;
				if (category == Long.MIN_VALUE)
					category = mCategoryAuto.selectedId;
				values.put("Category", category);
				values.put("Days", (int) mDays);
				values.put("Period", (int) days2);
					
				values.put("NumCurrency", (long) mNumCurrency
						.getSelectedItemId());
				values.put("MyDate", date);
				values.put("Active", 1);// all active
				
				// For example, amount 100, quantity 3, multiply checked and discount 10 gives 300
				// - 30 = 270. With multiply unchecked it gives 100 - 10 = 90. The quantity is
				// stored either way.
				double price=(mMultiply.isChecked())?quantity: 1;
				double summa = money*price - (money * price) * discount / 100;
				values.put("Money", summa);

				values.put("Quantity", quantity);
				if (mNote.getText().toString().trim().length() > 0)
					values.put("Note", mNote.getText().toString().trim());
				else
					values.putNull("Note");

				if (mState == 0) {
					// Modify our record using the content provider
					getContentResolver().update(mUri, values, null, null);
				} else {
					// Insert replaces mUri with the new row's URI, so the result intent below
					// carries the new record's URI as its action.
					mUri = getContentResolver().insert(intent.getData(), values);
				}
				if (mUri != null)
					setResult(RESULT_OK,
							new Intent().setAction(mUri.toString()));

				// Stores the account and the top-level category for this mode. The insert branch
				// above reads them back to preselect both next time.
				PreferenceManager.getDefaultSharedPreferences(PlanEditor.this).edit()
						.putLong(
								(isExpenses) ? "savedexpaccountID"
										: "savedincaccountID",
								mAccount.getSelectedItemId())
						.putLong(
								(isExpenses) ? "savedexpcategoryID"
										: "savedinccategoryID",
								mCategoryAuto.selectedId).commit();

				// The chosen unit, or null, is also written to the stored category row itself.
				ContentValues values2 = new ContentValues();
				if (unit == Long.MIN_VALUE)
					values2.putNull("Unit");
				else
					values2.put("Unit", unit);

				getContentResolver().update(
						Uri.withAppendedPath(HomeBuh.Category.CONTENT_URI, Long.toString(category)), 
						values2, null, null);

				// Remembers the chosen currency, then closes the form. With addMore set, a new
				// insert screen opens with the same date, period, weekday mask and day count.
				setCurrency(Long.toString(mNumCurrency.getSelectedItemId()));
				finish();
				if (addMore)
					startActivity(new Intent(PlanEditor.this, PlanEditor.class)
					.setData((isExpenses)?HomeBuh.PlanExpenses.CONTENT_URI:HomeBuh.PlanIncomes.CONTENT_URI)
					.setAction(Intent.ACTION_INSERT)
					.putExtra("mydate", mDate.getText().toString())
					.putExtra("period", mPeriod.getSelectedItemPosition())
					.putExtra("days", mDays)
					.putExtra("days2", mDays2.getText().toString()));

			}
		});
		// Cancel closes the form without saving.
		Button btn2 = (Button) findViewById(R.id.button2);
		btn2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}

		});

		// Sets addMore and then runs the normal save, so a successful save reopens an empty form.
		Button btn3 = (Button) findViewById(R.id.more);
		btn3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addMore=true;
				if (android.os.Build.VERSION.SDK_INT >= 15 ){
			        findViewById(R.id.button1).callOnClick();
			    }
			    else
			    	((Button) findViewById(R.id.button1)).performClick();	
			}
		});
		// The button is hidden only when Constants.mode returns 6 and the app is not premium.
		btn3.setVisibility(((Constants.mode(this)==6 ) && ! ((HBApp)getApplication()).isPremium()) ? View.GONE:View.VISIBLE);

	}
	/**
	 * Back goes through the cancel button, so both ways out behave the same.
	 */
	@Override
	public void onBackPressed() {
	    if (android.os.Build.VERSION.SDK_INT >= 15 ){
	        findViewById(R.id.button2).callOnClick();
	    }
	        else
	        	findViewById(R.id.button2).performClick();
	    }
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// mNote is still null when onCreate2 returned before building the form, and then nothing
		// is saved here. Otherwise these fields are written before the superclass adds its own
		// state.
		if (mNote != null) {
			outState.putString("note", mNote.getText().toString());
			outState.putString("quantity", mQuantity.getText().toString());
			outState.putString("days2", mDays2.getText().toString());
			outState.putInt("days", mDays);
			outState.putInt("period", mPeriod.getSelectedItemPosition());
			outState.putBoolean("multiply", mMultiply.isChecked());
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The delete item, id 17, is added only in edit mode, when mUri names an existing record.
		if (mState == 0)
			menu.add(0, 17, 0, R.string.menu_delete)
					.setShortcut('1', 'd')
					.setIcon(Constants.DEL_ACTION_ICON);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Deletes the record being edited, then still passes the item on to the superclass.
		if (item.getItemId() == 17) {
			deleteRecord(mUri);
		}
		return super.onOptionsItemSelected(item);
	}
}
