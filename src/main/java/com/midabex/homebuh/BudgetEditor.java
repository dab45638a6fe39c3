/*
 * Edits one monthly budget plan row, or inserts a new one, for either expenses or incomes, chosen
 * by the first path segment of the intent data. onCreate2 builds the category and subcategory
 * auto-complete fields, the currency spinner, the month button and the amount field. It then fills
 * them in three layers, each overriding the one before: the stored row when editing (or defaults
 * when inserting), then saved instance state, then a "mydate" extra. The save button validates the
 * input, rejects a second plan for the same year, month, category and currency, and writes through
 * the content resolver. It then returns the row URI and date and can reopen a fresh insert editor.
 * myDate is the shared month, read in UTC by updatePeriod, the month dialog and the save handler.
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
import android.util.Log;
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

import com.googlecode.android.widgets.DateSlider.DateSlider;
import com.midabex.homebuh.calculator2.Calculator;

import java.util.Calendar;
import java.util.Date;

@SuppressLint("NewApi")
public class BudgetEditor extends BaseActivity {

	/**
	 * Columns are read by position in onCreate2: 1 Category_id, 2 CategoryParent_id, 3 Note, 4
	 * MoneyPlan, 5 MyYear, 6 MyMonth, 7 NumCurrency, so reordering this array breaks loading.
	 */
	private static final String[] PROJECTION = new String[] { 
		"_id", "Category_id", "CategoryParent_id", "Note",
		"MoneyPlan", "MyYear", "MyMonth", "NumCurrency" 
	};

	private static final int STATE_EDIT = 0;
	private static final int STATE_INSERT = 1;
	/**
	 * Menu item id added only in edit state and handled in onOptionsItemSelected.
	 */
	private static final int DELETE_ID = 17;

	public EditText mNote; 
	/**
	 * Only its UTC year and month are used when saving, so the day and time it carries do not
	 * affect the stored row.
	 */
	public Date myDate=null; 
	public Button mPeriod = null;
	/**
	 * Set by the More button just before it triggers the save button; validation and error paths
	 * reset it so a later plain save does not reopen the editor.
	 */
	Boolean addMore = false;
	private int mState;
	private Uri mUri = null;
	
	private DateSlider.OnDateSetListener mMonthYearSetListener = new DateSlider.OnDateSetListener() {
		// Budget periods always start on the first day of the selected month
		public void onDateSet(DateSlider view, Calendar selectedDate) {
			
			// Cleared so hour, minute and second are zero, and in UTC so the save handler reads
			// back the same year and month.
			Calendar cal = Calendar.getInstance(Constants.UTC);
			cal.clear();
			cal.set(Calendar.YEAR, selectedDate.get(Calendar.YEAR));
			cal.set(Calendar.MONTH, selectedDate.get(Calendar.MONTH));
			cal.set(Calendar.DATE, 1);
			myDate = cal.getTime();
			updatePeriod();
		}
	};
	
	@Override
	public void onCreate2(Bundle savedInstanceState) {
				
		super.onCreate2(savedInstanceState);
		
		// Later code parses the current currency with Long.parseLong, so the editor closes before
		// building any views when none is set.
		if (this.getCurrentCurrency()==null) {finish(); return;}
				
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		final Intent intent = getIntent();
		final Uri tmpUri = intent.getData();
		// A first segment of "BudgetExp" selects expenses; with no intent data isExpenses keeps
		// whatever value it already had.
		if (tmpUri!=null)
		isExpenses = ((String)tmpUri.getPathSegments().get(0)).equals("BudgetExp");

		setContentView(R.layout.budget_editor);
		
		mPeriod = (Button) findViewById(R.id.period);
		mPeriod.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Id 5 matches the only case in onCreateDialog, which builds the month slider.
				showDialog(5);
			}
		});
		
		mCategoryAuto = (AutoCompleteTextViewCustom) findViewById(R.id.category_auto);
		mCategoryAuto.setSelectAllOnFocus(true);
		mCategoryAuto.filterUri = isExpenses? HomeBuh.Category.CATEGORYEXPENSES_URI:HomeBuh.Category.CATEGORYINCOMES_URI;
		mCategoryAuto.filterProjection = Constants.PROJECTION_CATEGORY;
		mCategoryAuto.filterFieldIndex = 1;
		mCategoryAuto.filterFieldName = "Category";
		mCategoryAuto.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view,
					final int position, final long id) {
				
				// The subcategory selection is kept before fillSubCategory rebuilds the list for
				// the new category, then applied to the rebuilt field.
				Long id1 = mSubCategoryAuto.selectedId;

				mCategoryAuto.selectedId = id;
				
				mCategoryAuto.updateButton.run();
				fillSubCategory();
				
				setAutoTextId(mSubCategoryAuto, id1);
	
			}
		});
		mCategoryAuto.updateSubList = new Runnable() {
			@Override
			public void run() {
				
				// Refills only when the subcategory field's enabled state disagrees with whether a
				// category is chosen, Long.MIN_VALUE meaning none. Example: the category is
				// cleared while the subcategory is still enabled, so the list is rebuilt.
				if (mCategoryAuto.selectedId==Long.MIN_VALUE && mSubCategoryAuto.isEnabled() || 
						mCategoryAuto.selectedId!=Long.MIN_VALUE && !mSubCategoryAuto.isEnabled()) {				
				
					Long id = mSubCategoryAuto.selectedId;
						
					fillSubCategory();
					setAutoTextId(mSubCategoryAuto, id);
							
				}
				
			}
			
		};
		
	    mSubCategoryAuto = (AutoCompleteTextViewCustom) findViewById(R.id.subcategory_auto);
	    mSubCategoryAuto.setSelectAllOnFocus(true);
	    mSubCategoryAuto.filterProjection = Constants.PROJECTION_CATEGORY;
	    mSubCategoryAuto.filterFieldIndex = 1;
	    mSubCategoryAuto.filterFieldName = "Category";
	    mSubCategoryAuto.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view,
					final int position, final long id) {

				mSubCategoryAuto.selectedId = id;
				mSubCategoryAuto.updateButton.run();
	
			}
	    });
	    
	    mCategoryAuto.dropDownButton = (ImageButton)findViewById(R.id.addcategory);
	    mCategoryAuto.dropDownButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// With no chosen category, typed text opens CategoryEditor (request code 4) to
				// insert it, prefilled through "newCategoryValue"; an empty field just shows the
				// full drop-down.
				if (mCategoryAuto.selectedId==null || mCategoryAuto.selectedId == Long.MIN_VALUE) {
					
					if (mCategoryAuto.getText().toString().trim().length()>0) {
						final Uri uri = (isExpenses)? HomeBuh.Category.CATEGORYEXPENSES_URI:HomeBuh.Category.CATEGORYINCOMES_URI;
						launchSubActivity(CategoryEditor.class, 4, null, null, new Intent(Intent.ACTION_INSERT,uri)
							.putExtra("newCategoryValue", mCategoryAuto.getText().toString().trim()));
					}
					else mCategoryAuto.showDropDownAll();
					
				}
				else mCategoryAuto.showDropDownAll();
				
			}
		});
	    
	    mSubCategoryAuto.dropDownButton = (ImageButton)findViewById(R.id.addsubcategory);
	    mSubCategoryAuto.dropDownButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Long id = mCategoryAuto.selectedId;
				// A subcategory needs a parent, so the button does nothing until a category is
				// chosen.
				if (id==Long.MIN_VALUE) return;
				
				if (mSubCategoryAuto.selectedId==null || mSubCategoryAuto.selectedId == Long.MIN_VALUE) {
					
					if (mSubCategoryAuto.getText().toString().trim().length()>0) {

						Uri uri1 = isExpenses ? HomeBuh.Category.SUBCATEGORYEXPENSES_URI:HomeBuh.Category.SUBCATEGORYINCOMES_URI;
						// The parent id becomes the last path segment, e.g. parent 42 gives the
						// subcategory URI followed by "/42", so the new subcategory is created
						// under it.
						uri1 = Uri.withAppendedPath(uri1, Long.toString(id));
						launchSubActivity(CategoryEditor.class, 5, null, null, new Intent(Intent.ACTION_INSERT,uri1)
							.putExtra("newCategoryValue", mSubCategoryAuto.getText().toString().trim()));
					}
					else mSubCategoryAuto.showDropDownAll();
				}
				else
					mSubCategoryAuto.showDropDownAll();
				
			}
		});

		
		mNumCurrency = (Spinner) findViewById(R.id.numcurrency);
		// The currency cursor is handed to the spinner adapter, which reads it for as long as the
		// spinner shows it.
		final Cursor cursor = getContentResolver().query(HomeBuh.Currency.CONTENT_URI, Constants.PROJECTION_CURRENCY, 
				null, null, null);
		final SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, 
				android.R.layout.simple_spinner_item, cursor, new String[] { "NameFull" }, 
				new int[] { android.R.id.text1 });
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mNumCurrency.setAdapter(adapter);
		
		fillCategory();
		fillSubCategory();
		
		mNote = (EditText) findViewById(R.id.note);
		mNote.setSelectAllOnFocus(true);
		
		setTitle(R.string.budget_edit_title);
		
	    if (!isExpenses) setTitle(R.string.budgetinc_edit_title);

		mMoney = (EditText) findViewById(R.id.mymoney);

		((ImageButton)findViewById(R.id.calc)).setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Request code 3; the current amount text is passed through
				// Constants.makeCalcString.
				launchSubActivity(Calculator.class, 3, Constants.makeCalcString(mMoney.getText().toString().trim()), null, null);
			}
		});
		
				
		final String action = intent.getAction();
		// In edit mode the intent data is the row URI. In insert mode mUri stays null, so loading
		// is skipped and the intent data is later used as the insert target.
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

		if (mUri != null) {

			final Cursor cursor1 = getContentResolver().query(mUri, PROJECTION, null, null, null);

			if (cursor1 == null) {
				Log.e("HomeBuh", "Record not found, exiting");
				finish();
				return;
			}

			try {
				if (cursor1.moveToFirst()) {
					
					final Calendar cal = Calendar.getInstance(Constants.UTC);
					cal.clear();
					// MyMonth is stored 1-based while Calendar months are 0-based: MyMonth 3 with
					// MyYear 2020 gives March 1, 2020 in UTC.
					cal.set(cursor1.getInt(5), cursor1.getInt(6)-1, 1);
					myDate = cal.getTime();
					
					// A null parent means Category_id is a top-level category. Otherwise the
					// parent goes in the category field and Category_id in the subcategory field,
					// after fillSubCategory loads the parent's children.
					if (cursor1.isNull(2)) setAutoTextId(mCategoryAuto, cursor1.getLong(1));
					else {
						setAutoTextId(mCategoryAuto, cursor1.getLong(2));
						fillSubCategory();
						setAutoTextId(mSubCategoryAuto, cursor1.getLong(1));
					}
					
					setSpinnerId(mNumCurrency, cursor1.getLong(7));

					if (!cursor1.isNull(3)) mNote.setTextKeepState(cursor1.getString(3));
					if (!cursor1.isNull(4)) mMoney.setText(Constants.MYMONEY(cursor1.getDouble(4)));
				}
			} finally {
				cursor1.close();
			}
		} else {
			// New rows default to the current currency, the current time as month, a zero amount
			// and an empty category.
			setSpinnerId(mNumCurrency, Long.parseLong(getCurrentCurrency()));

			myDate = Constants.now();
			mMoney.setText(Constants.MYMONEY(0.0d));
			mCategoryAuto.setText("");
		}

		
		mSubCategoryAuto.setTag("");
		mSubCategoryAuto.requestFocus();

		// Values saved before recreation override what was loaded from the row or defaults.
		if (savedInstanceState != null) {
			
			setAutoTextId(mCategoryAuto,savedInstanceState.getLong("category"));
			
			// If the saved id matches no entry (selectedId stays Long.MIN_VALUE), the typed free
			// text is restored so unsaved input is not lost.
			if (mCategoryAuto.selectedId==Long.MIN_VALUE) {
				String t = savedInstanceState.getString("category_text");
				if (t!=null) mCategoryAuto.setTextKeepState(t);
			}						
			
			fillSubCategory();
			setAutoTextId(mSubCategoryAuto,savedInstanceState.getLong("subcategory"));
			
			if (mSubCategoryAuto.selectedId==Long.MIN_VALUE) {
				String t = savedInstanceState.getString("subcategory_text");
				if (t!=null) mSubCategoryAuto.setTextKeepState(t);
			}						
			
			setSpinnerId(mNumCurrency,savedInstanceState.getLong("numcurrency"));
		

			mNote.setTextKeepState(savedInstanceState.getString("note"));
			myDate = new Date(savedInstanceState.getLong("mydate"));

			mMoney.setTextKeepState(savedInstanceState.getString("mymoney"));
		}
		
		// Applied last, so this extra wins over both the stored row and saved state; the More
		// chain uses it to keep the same month.
		if (intent.hasExtra("mydate")) {
			myDate = new Date(intent.getLongExtra("mydate", myDate.getTime()));
		}
		updatePeriod();

		((Button) findViewById(R.id.button1)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {

				double _mymoney = 0d;
				
				try {
					// Parse failures and the checks below all throw into the catch, which shows a
					// generic error; zero is accepted, only negative amounts are refused.
					_mymoney = Constants.parse(mMoney.getText().toString());
					if (_mymoney<0) {mMoney.requestFocus(); throw new IllegalArgumentException("Zero money");}

					// A typed category that matches no entry prompts the user to create it. Yes
					// clicks the drop-down button, which opens CategoryEditor; nothing is saved
					// this time.
					if (mCategoryAuto.selectedId==Long.MIN_VALUE) {
						
						if (mCategoryAuto.getText().toString().trim().length()<=0) {
							mCategoryAuto.requestFocus(); 
							throw new IllegalArgumentException("Zero money");
						}
						
						new AlertDialog.Builder(BudgetEditor.this)
											.setMessage(String.format(getText(R.string.category_nonexists).toString(),mCategoryAuto.getText().toString().trim()))
											.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
												
												@Override
												public void onClick(DialogInterface dialog, int which) {
													// callOnClick exists only from API 15; performClick
													// is the fallback on older devices.
													if (Build.VERSION.SDK_INT>=15) mCategoryAuto.dropDownButton.callOnClick();
													else mCategoryAuto.dropDownButton.performClick();
												}
											}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
												
												@Override
												public void onClick(DialogInterface dialog, int which) {
													mCategoryAuto.requestFocus();
												}
											}).setCancelable(false).show().setOwnerActivity(BudgetEditor.this);
						addMore = false;
						return;

					}

					// An empty subcategory is allowed and saves against the category alone;
					// non-empty unmatched text prompts creation like the category case.
					if (mSubCategoryAuto.selectedId==Long.MIN_VALUE && (mSubCategoryAuto.getText().toString().trim().length()>0)) {
						
						new AlertDialog.Builder(BudgetEditor.this)
											.setMessage(String.format(getText(R.string.subcategory_nonexists).toString(),mSubCategoryAuto.getText().toString().trim()))
											.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
												
												@Override
												public void onClick(DialogInterface dialog, int which) {
													if (Build.VERSION.SDK_INT>=15) mSubCategoryAuto.dropDownButton.callOnClick();
													else mSubCategoryAuto.dropDownButton.performClick();
												}
											}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
												
												@Override
												public void onClick(DialogInterface dialog, int which) {
													mSubCategoryAuto.requestFocus();
												}
											}).setCancelable(false).show().setOwnerActivity(BudgetEditor.this);
						addMore = false;
						return;

					}
					
					
				} catch (Exception adfa) {
					new AlertDialog.Builder(BudgetEditor.this).setMessage(R.string.misc_error)
							.setNeutralButton(R.string.ok, null).show().setOwnerActivity(BudgetEditor.this);
					addMore = false;
					return;
				}
				
				// The row is stored against the subcategory when one is chosen, else the category.
				// str is only the label in the duplicate message, e.g. "Food: Bread".
				Long id = mSubCategoryAuto.selectedId; String str;
				
				if (id==Long.MIN_VALUE) {
					id=mCategoryAuto.selectedId; str = mCategoryAuto.getText().toString();
				}
				else {
					str = mCategoryAuto.getText().toString()+": "+mSubCategoryAuto.getText().toString();
				}

				// Read in UTC, matching how the month listener and the edit loader built myDate.
				Calendar cal = Calendar.getInstance(Constants.UTC);
				cal.setTime(myDate);
				
				// Look for an existing budget entry for the same month, category and currency
				Cursor cursor = getContentResolver().query(isExpenses? HomeBuh.BudgetExp.CONTENT_URI:HomeBuh.BudgetInc.CONTENT_URI, 
						new String[] {"_id"}, 
						"MyYear"+"="+String.valueOf(cal.get(Calendar.YEAR))+" AND "
								+"MyMonth"+"="+String.valueOf(cal.get(Calendar.MONTH)+1)+" AND "
								+(isExpenses? "BudgetExp":"BudgetInc")+"."+"Category"+"="+String.valueOf(id)+" AND "
								+"NumCurrency"+"="+mNumCurrency.getSelectedItemId(), 
					null, null);
				
				if (cursor!=null) {
					
					try {
						
						// Only the first match is checked. When editing, a match whose _id equals
						// the row's own last path segment is that same row, not a duplicate:
						// editing row 7 and finding 7 proceeds to update.
						if (cursor.moveToFirst() && !(mState==STATE_EDIT && cursor.getString(0).equals(mUri.getLastPathSegment()))) {
							mCategoryAuto.requestFocus();
							new AlertDialog.Builder(BudgetEditor.this)
							.setMessage(String.format((String)getText(R.string.budget_dub),str,((TextView)mNumCurrency.getSelectedView()).getText().toString()))
							.setNeutralButton(R.string.ok, null).show().setOwnerActivity(BudgetEditor.this);
							return;
						}
						
					} finally {
						cursor.close();
					}
					
				}
				
				
				final ContentValues values = new ContentValues();

				
				// Stored 1-based: Calendar.MONTH 11 is written as MyMonth 12.
				values.put("MyYear", cal.get(Calendar.YEAR));
				values.put("MyMonth", cal.get(Calendar.MONTH)+1);				
				values.put("Category", id);
				values.put("NumCurrency", mNumCurrency.getSelectedItemId());				
				
				values.put("MoneyPlan", _mymoney);
				
				// A blank or whitespace-only note is stored as NULL.
				if (mNote.getText().toString().trim().length()>0)
					values.put("Note", mNote.getText().toString().trim());
				else values.putNull("Note");

				 
				if (mState == STATE_EDIT) {
					
					getContentResolver().update(mUri, values, null, null);

				} else {

					// A null result from insert leaves mUri null and leads to the error dialog
					// below.
					mUri = getContentResolver().insert(intent.getData(), values);
				}

				if (mUri != null) {
					
					// The result carries the row URI as its action and the month as millis in
					// "mydate"; the chosen currency becomes the current one.
					setResult(RESULT_OK, new Intent().setAction(mUri.toString()).putExtra("mydate", myDate.getTime()));
					setCurrency(Long.toString(mNumCurrency.getSelectedItemId()));
					finish();
					
					// The new insert editor reuses this editor's type and month, so several plans
					// can be entered in a row.
					if (addMore) {
					startActivity(new Intent(BudgetEditor.this, BudgetEditor.class).setData(isExpenses? HomeBuh.BudgetExp.CONTENT_URI:HomeBuh.BudgetInc.CONTENT_URI)
							.setAction(Intent.ACTION_INSERT).putExtra("mydate", myDate.getTime()));
					}
				} else {
					new AlertDialog.Builder(BudgetEditor.this).setMessage(R.string.misc_error).setNeutralButton(R.string.ok,
							null).show().setOwnerActivity(BudgetEditor.this);
					addMore = false;
				}
			}
		});

		((Button) findViewById(R.id.button2)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {
				finish();
			}
		});
		
		Button more = (Button)findViewById(R.id.more);
		more.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				addMore = true;
				if (Build.VERSION.SDK_INT>=15) findViewById(R.id.button1).callOnClick();
				else ((Button) findViewById(R.id.button1)).performClick();
				
			}
		});

		// Hidden when Constants.mode returns 6 and the app is not premium.
		more.setVisibility((Constants.mode( this)==6) &&
				!((HBApp)getApplication()).isPremium()?Button.GONE:Button.VISIBLE);
		
	}
	
	@Override
	public void onBackPressed() {
		// Back goes through the cancel button's handler, which finishes the activity.
		if (Build.VERSION.SDK_INT>=15) findViewById(R.id.button2).callOnClick();
		else findViewById(R.id.button2).performClick();
	}
	
	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		// Only the note is written here; the other keys that onCreate2 reads back are not written
		// in this method.
		if (mNote!=null) outState.putString("note", mNote.getText().toString());
		super.onSaveInstanceState(outState);
	}

	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Delete is offered only for an existing row, since mUri is null while inserting.
		if (mState == STATE_EDIT) {
			menu.add(0, DELETE_ID, 0, R.string.menu_delete).setShortcut('1', 'd').setIcon(Constants.DEL_ACTION_ICON);
		}

		return true;
	}
    
	public void updatePeriod(){
		
    	Calendar cal1 = Calendar.getInstance(Constants.UTC);
    	cal1 .setTime(myDate);
    	
    	int y = cal1.get(Calendar.YEAR);
    	
    	    // Constants.months is indexed by the 0-based Calendar.MONTH, e.g. 0 for the first
    	    // month.
    	    mPeriod.setText(Constants.months[cal1.get(Calendar.MONTH)]+" "+y);

    }
	
	 protected Dialog onCreateDialog(final int id) {
	        switch (id) {
            case 5:
            	// Year and month are copied from the UTC myDate into a default-zone calendar, set
            	// to day 15 with zero time, which seeds the month slider.
            	Calendar cal =  Calendar.getInstance();
            	Calendar cal1 = Calendar.getInstance(Constants.UTC);
            	cal1.setTime(myDate);
            	cal.clear();
            	cal.set(Calendar.YEAR, cal1.get(Calendar.YEAR));
            	cal.set(Calendar.MONTH, cal1.get(Calendar.MONTH));
            	cal.set(Calendar.DAY_OF_MONTH, 15);
 
            	return new MonthYearDateSliderCustom(this,mMonthYearSetListener, cal);
	        }

	        return null;
	 }
	 
	 public boolean onOptionsItemSelected(final MenuItem item) {
			switch (item.getItemId()) {
			case DELETE_ID:
				// mUri is the edited row, and the menu item exists only in edit state.
				deleteRecord(mUri);
				break;
			}
			return super.onOptionsItemSelected(item);
		}
	 	 
}
