/*
 * Base activity for the app's screens. It themes and sizes the window, either full screen or as a
 * dialog on large layouts, and fills entry widgets (currency, account, category, subcategory,
 * unit, rate, date) from content-provider queries. It also routes sub-activity results:
 * launchSubActivity maps a random request code to a callback number in _callbackMap.
 * onActivityResult looks that number up, and resultOk/resultCancel either act on it at once
 * (refill a widget and select the new id) or park it for recheckSubActivityResult to hand to the
 * attached fragment. List fragments load cursors on a background thread through AsyncCursor tasks
 * kept in the application's taskList. Long.MIN_VALUE means "no selection" throughout.
 */
package com.midabex.homebuh;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.view.ContextThemeWrapper;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Every fill, save and restore method checks its widget field for null first, so a screen only
 * gets the behaviour for the widgets it assigns.
 */
@SuppressLint({ "UseSparseArrays", "DefaultLocale",
		"unchecked", "NewApi", "InflateParams" })
public class BaseActivity extends com.github.omadahealth.lollipin.lib.PinActivity {
	// Bundle key for _callbackMap. onSaveInstanceState writes the map under this key and onCreate
	// reads it back, so request codes issued before recreation still find their callback numbers.
	private static final String RESULTCALLBACK_CONTENT = "resultcallback";

	/** broken samsung devices **/
	public boolean isBrokenSamsungDevice() {
		// The theme id comes from the application; the comparisons below unbox it to an int.
		Integer ct = ((HBApp) getApplication()).getCurrentTheme();

		// Only non-Holo themes on Samsung devices running API 21 to 22 inclusive count as broken.
		// For those, onCreateDialog builds the date picker on a Holo Light dialog theme instead of
		// the activity's own.
		if (ct != android.R.style.Theme_Holo_Light
				&& ct != android.R.style.Theme_Holo
				&& Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
			return isBetweenAndroidVersions(
					Build.VERSION_CODES.LOLLIPOP,
					Build.VERSION_CODES.LOLLIPOP_MR1);
		} else {
			return false;
		}
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// The wrapped context replaces the base before super runs, so every later resource lookup
		// by the activity goes through HBContextWrapper's result.
		super.attachBaseContext(HBContextWrapper.wrap(newBase));
	}

	// Upper-cases only the first character, using the default locale. Null and "" are returned
	// unchanged; "rate" becomes "Rate".
	public static String capitalize(String txt) {
		if (txt == null || txt.length() == 0)
			return txt;
		else
			return txt.substring(0, 1).toUpperCase() + txt.substring(1);
	}

	// Sizes the window from the visible display frame. A portrait 1080x1920 frame gives a 993x993
	// square, because 1080*0.92 is truncated to 993. A landscape 1920x1080 frame gives 1344 wide
	// and 972 high. If 70% of the width falls below 90% of the height, the width is raised to the
	// height so the window is never taller than wide.
	public static void setDialogWhenLarge(Activity a) {

		// set dialog width/height:
		android.graphics.Rect gr = new android.graphics.Rect();
		android.view.Window gw = a.getWindow();
		gw.getDecorView().getWindowVisibleDisplayFrame(gr);

		int nh = gr.height();
		int nw = gr.width();

		// Portrait: a square whose side is 92% of the frame width.
		if (nw < nh) {
			nh = (int) (nw * 0.92f);
			nw = nh;
		} else {
			// Landscape: 90% of the height and 70% of the width.
			nh = (int) (nh * 0.9f);
			nw = (int) (nw * 0.7f);
			if (nw < nh)
				nw = nh;
		}

		// show only the title in the actionbar:
		a.getActionBar().setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_TITLE);

		// apply dialog sizes:
		gw.setLayout(nw, nh);
	}

	// Both bounds are inclusive.
	public static boolean isBetweenAndroidVersions(int min, int max) {
		return Build.VERSION.SDK_INT >= min && Build.VERSION.SDK_INT <= max;
	}

	// Optional widgets a subclass may bind. A null field makes every method below skip that
	// widget.
	public Spinner mNumCurrency = null;
	public Spinner mAccount = null;
	// When set, fillAccount also lists this account even if it is hidden, so a record that uses a
	// hidden account can still show it as selected.
	public String mAccountCurentId = null;
	public AutoCompleteTextViewCustom mCategoryAuto = null;
	public AutoCompleteTextViewCustom mSubCategoryAuto = null;
	public Spinner mUnit = null;
	public EditText mRate = null;
	public EditText mDate = null;
	public EditText mDiscount = null;
	// Chooses the expense or income category URIs in fillCategory and fillSubCategory.
	public Boolean isExpenses = true;
	public EditText mMoney = null;
	public BaseFragment baseFragment = null;
	// baseListFragment receives parked results in recheckSubActivityResult and sees every touch
	// through its gesture detector in dispatchTouchEvent.
	public BaseListFragment baseListFragment = null;

	// Maps the request code given to startActivityForResult to the callback number passed on to
	// resultOk/resultCancel. An entry is removed only after an OK or CANCELED result.
	protected HashMap<Integer, Integer> _callbackMap = new HashMap<Integer, Integer>();

	// Set to false in onResume and true in onPause.
	public Boolean isPaused = false;
	// Short currency name. It is refreshed from the application in onCreate and onResume, and
	// whenever the currency changes.
	public String currencyShort = "";
	// Overwritten in onCreate from the "showAtStart" preference, which defaults to "0" there.
	public String showAtStart = "1";

	// Static, so the value read from resources in the latest onCreate is shared by all instances.
	public static boolean mIsLargeLayout;

	// Starts cls with a fresh Intent that has no action or data.
	public void launchSubActivity(Class<?> cls, Integer callback) {
		launchSubActivity(cls, callback, null, null, null);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// A failing restore is printed and ignored, so bad saved widget state does not crash the
		// screen.
		try {
			super.onRestoreInstanceState(savedInstanceState);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Looks up a rate only when the rate field reads zero or can't be parsed, because mr then
	// stays 0. The query keeps rows for the selected currency dated on or before the date typed in
	// mDate, newest first, so the first row is the nearest earlier rate. Example: with rates for
	// three days before and two days after the date, the earlier one is shown. It is shown in red
	// because its date differs from the requested one.
	public void loadRate() {
		if (mRate == null)
			return;

		double mr = 0;
		Long mRateDate;
		Long cur = Long.MIN_VALUE;

		try {
			mr = Constants.parse(mRate.getText().toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A non-zero rate already typed by the user is kept.
		if (mr != 0)
			return;

		// Long.MIN_VALUE is what the spinner reports when nothing is selected, and in that case
		// there is no currency to look up.
		cur = (Long) mNumCurrency.getSelectedItemId();
		if (cur == Long.MIN_VALUE)
			return;
		try {
			// A date that can't be converted to unix time ends the lookup silently.
			mRateDate = Constants.str2unix(this, mDate.getText().toString());
		} catch (Exception e) {
			return;
		}

		String selection = "MyCurrency=" + cur + " AND "
				+ "MyDate<=" + mRateDate;

		Cursor c = getContentResolver().query(HomeBuh.Rate.CONTENT_URI, Constants.PROJECTION_RATE,
				selection, null, "MyDate desc, MyCurrency");

		if (c != null) {
			try {
				if (c.moveToFirst()) {
					mRate.setText(Constants.MYMONEY(c.getDouble(1)));
					// Column 1 is the rate and column 2 its date. An exact date match gets
					// mMoney's normal colours; a fallback to an earlier date shows in red.
					if (c.getLong(2) != mRateDate) {
						mRate.setTextColor(0xFFFF0000);
					} else {
						mRate.setTextColor(mMoney.getTextColors());
					}
				}
			} finally {
				c.close();
			}
		}
	}


	// Rebuilds the account spinner. changeCursor(null) closes the old adapter's cursor before a
	// new query replaces it. If the activity is finishing, the spinner keeps the emptied adapter.
	public void fillAccount() {
		if (mAccount == null) {
			return;
		}
		
		SimpleCursorAdapter s = (SimpleCursorAdapter) mAccount.getAdapter();

		if (s != null)
			s.changeCursor(null);

		if (isFinishing())
			return;

		String myselection = null;
		// With no current id, all accounts are listed. Otherwise the visible accounts plus the
		// current one are listed.
		if (mAccountCurentId != null) {
			myselection = "Accounts.Hidden=0" + " OR "
					+ "Accounts._id=" + mAccountCurentId;
		}
		Cursor cAccount = getContentResolver().query(HomeBuh.Accounts.CONTENT_URI,
				Constants.PROJECTION_ACCOUNT, myselection, null, null);
		s = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, cAccount,
				new String[] { "Account" }, new int[] { android.R.id.text1 }) {
			@Override
			public void bindView(View view, Context context, Cursor cursor) {
				TextView tv1 = (TextView) view;
				tv1.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
				// Column 2 holds an image index. The 3 dp padding becomes pixels with rounding:
				// density 2.0 gives 6 px and density 1.5 gives 5 px. Rows without an image get no
				// padding.
				tv1.setCompoundDrawablePadding(cursor.isNull(2) ? 0 : (int) (3 * scale + 0.5f));
				
				// The icon is drawn only when column 2 is not null and ACCOUNT_IMAGES_GET maps it
				// to a resource.
				tv1.setCompoundDrawablesWithIntrinsicBounds(
						(!cursor.isNull(2)) 
							&& (Constants.ACCOUNT_IMAGES_GET(cursor.getInt(2)) != null) ?
									getResources().getDrawable(Constants.ACCOUNT_IMAGES_GET(cursor.getInt(2))): null, null, null, null);

				// The superclass then sets the Account text on the same TextView.
				super.bindView(view, context, cursor);
			}
		};
		s.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mAccount.setAdapter(s);
	}

	// Same release-then-requery pattern as fillAccount. Passing the adapter through the custom
	// setAdapter attaches the text converter and filter query, provided filterFieldIndex and
	// filterFieldName are set.
	public void fillCategory() {
		if (mCategoryAuto == null) {
			return;
		}
		
		SimpleCursorAdapter s = (SimpleCursorAdapter) mCategoryAuto.getAdapter();

		if (s != null)
			s.changeCursor(null);

		if (isFinishing())
			return;

		Cursor cTemp = getContentResolver().query(
				(isExpenses) ? (HomeBuh.Category.CATEGORYEXPENSES_URI) : (HomeBuh.Category.CATEGORYINCOMES_URI),
				Constants.PROJECTION_CATEGORY, null, null, null);

		s = new SimpleCursorAdapter(this, R.layout.custom_autotext_item, cTemp, 
				new String[] { "Category" },
				new int[] { android.R.id.text1 });
		mCategoryAuto.setAdapter(s);

		s.notifyDataSetChanged();
	}

	// filterUri is the subcategory URI plus the selected category id, and later filter queries
	// reuse it. With category 12 it ends in "/12". With no category selected it ends in the digits
	// of Long.MIN_VALUE. mCategoryAuto must therefore hold its id before this runs.
	public void fillSubCategory() {

		if (mSubCategoryAuto == null) {
			return;
		}
		
		SimpleCursorAdapter s = (SimpleCursorAdapter) mSubCategoryAuto.getAdapter();

		if (s != null)
			s.changeCursor(null);

		if (isFinishing())
			return;
			
		mSubCategoryAuto.filterUri = Uri.withAppendedPath(
				(isExpenses) ? (HomeBuh.Category.SUBCATEGORYEXPENSES_URI) : (HomeBuh.Category.SUBCATEGORYINCOMES_URI), 
				Long.toString(mCategoryAuto.selectedId));
		
		Cursor cTemp;
		
		// ExpensesFilter gets an extra first row with _id -1 and the "empty category" text. This
		// matches the row its filter query adds when nothing is typed.
		if (this instanceof ExpensesFilter) {	// check for ExpensesFilter activity
			Cursor cTemp2 = getContentResolver().query(mSubCategoryAuto.filterUri, 
					Constants.PROJECTION_CATEGORY, null, null, null);
			
			MatrixCursor d = new MatrixCursor(new String[] { "_id",
					"Category", "Parent", 
					"Unit" });

			d.addRow(new Object[] { -1, getText(R.string.expenses_edit_empty_category).toString(),
					mCategoryAuto.selectedId, null });
			
			cTemp = new MergeCursor(new Cursor[] { d, cTemp2 });
		} else {
			cTemp = getContentResolver().query(mSubCategoryAuto.filterUri,
					Constants.PROJECTION_CATEGORY, null, null, null);
		}
		
		s = new SimpleCursorAdapter(this, R.layout.custom_autotext_item, cTemp, 
				new String[] { "Category" },
				new int[] { android.R.id.text1 });
		mSubCategoryAuto.setAdapter(s);
		s.notifyDataSetChanged();

		// The field is enabled first and disabled again only when the query returned no rows.
		mSubCategoryAuto.setEnabled(true);
		if (mSubCategoryAuto.dropDownButton != null) {
			mSubCategoryAuto.dropDownButton.setEnabled(true);
		}
		
		// With no subcategories, the field stays enabled only if a category is selected and the
		// dropdown button has no tag. The button then follows the field.
		if (cTemp == null || cTemp.getCount() < 1) {
			/* if no subcategory only! */
			mSubCategoryAuto.setEnabled(mCategoryAuto.selectedId != Long.MIN_VALUE 
					&& (mSubCategoryAuto.dropDownButton == null
						|| mSubCategoryAuto.dropDownButton.getTag() == null) ? true : false);
			if (mSubCategoryAuto.dropDownButton != null) {
				mSubCategoryAuto.dropDownButton.setEnabled(mSubCategoryAuto.isEnabled() ? true : false);
			}
		}
	}

	// Builds a list of maps instead of a cursor adapter. The cursor is closed once copied, so
	// there is nothing for onDestroy to release.
	public void fillUnit() {
		if (mUnit == null) {
			return;
		}
		
		if (isFinishing())
			return;
		
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		Map<String, Object> m;
		Cursor cTemp = getContentResolver().query(HomeBuh.Units.CONTENT_URI, Constants.PROJECTION_UNIT,
				null, null, null);
		m = new HashMap<String, Object>();
		// A leading "no unit" entry with _id Long.MIN_VALUE makes choosing it read the same as no
		// selection in getSelectionIdForSpinner.
		m.put("Unit", getText(R.string.expenses_edit_empty_unit));
		m.put("_id", Long.MIN_VALUE);
		data.add(m);

		if (cTemp != null) {
			try {
				while (cTemp.moveToNext()) {
					m = new HashMap<String, Object>();
					m.put("Unit", cTemp.getString(1));
					m.put("_id", cTemp.getLong(0));
					data.add(m);
				}
			} finally {
				cTemp.close();
			}
		}
		SimpleAdapter sa = new SimpleAdapter(this, data, android.R.layout.simple_spinner_item,
				new String[] { "Unit" }, new int[] { android.R.id.text1 });
		sa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Each value is written as its string form straight into the TextView.
		sa.setViewBinder(new SimpleAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Object data, String textRepresentation) {
				TextView tv = (TextView) view;
				tv.setText(textRepresentation);
				return true;
			}
		});
		mUnit.setAdapter(sa);
	}
	
	// Hook that builds the screen. onCreate calls it when login succeeds, and resultOk case 0
	// calls it with savedState after the login screen returns OK. It does nothing here.
	public void onCreate2(Bundle savedInstanceState) {
		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {

		// The superclass state is saved first, and its failure is printed and ignored. The
		// callback map and the current widget values are then added.
		try {
			super.onSaveInstanceState(savedInstanceState);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (savedInstanceState == null)
			return;

		savedInstanceState.putSerializable(RESULTCALLBACK_CONTENT, _callbackMap);

		if (mAccount != null) {
			savedInstanceState.putLong("account", mAccount.getSelectedItemId());
		}
		// Autocomplete fields save their id. Their free text is saved too only when no id matched,
		// so typed but unmatched text survives recreation.
		if (mCategoryAuto != null) {
			savedInstanceState.putLong("category", mCategoryAuto.selectedId);
			if (mCategoryAuto.selectedId == Long.MIN_VALUE) {
				savedInstanceState.putString("category_text", mCategoryAuto.getText().toString());
			}
		}
		if (mSubCategoryAuto != null) {
			savedInstanceState.putLong("subcategory", mSubCategoryAuto.selectedId);
			if (mSubCategoryAuto.selectedId == Long.MIN_VALUE) {
				savedInstanceState.putString("subcategory_text", mSubCategoryAuto.getText().toString());
			}
		}

		if (mUnit != null) {
			// Unit uses the map-based id lookup because its adapter is a SimpleAdapter, not a
			// cursor adapter.
			savedInstanceState.putLong("unit", getSelectionIdForSpinner(mUnit));			
		}
		if (mRate != null) {
			savedInstanceState.putString("rate", mRate.getText().toString());
		}
		if (mDate != null) {
			savedInstanceState.putString("mydate", mDate.getText().toString());
		}
		if (mDiscount != null) {
			savedInstanceState.putString("discount", mDiscount.getText().toString());
		}
		if (mNumCurrency != null) {
			savedInstanceState.putLong("numcurrency", mNumCurrency.getSelectedItemId());
		}
		if (mMoney != null) {
			savedInstanceState.putString("mymoney", mMoney.getText().toString());
		}
	}

	// Returns the "_id" of a map item such as those from fillUnit. Cursor-backed spinners and an
	// empty selection give Long.MIN_VALUE.
	public Long getSelectionIdForSpinner(Spinner spinner) {
		Long id = Long.MIN_VALUE;

		Object o = spinner.getSelectedItem();
		if (o instanceof HashMap<?, ?>) {
			id = (Long) ((HashMap<String, Object>) o).get("_id");
		}

		return id;
	}

	// Selects the first item whose id matches: column 0 for cursor rows, the "_id" key for map
	// rows. Long.MIN_VALUE and ids that aren't found leave the selection unchanged.
	public void setSpinnerId(Spinner spinner, Long id) {
		if (id == Long.MIN_VALUE) {
			return;
		}

		for (int i = 0; i < spinner.getCount(); i++) {
			if (spinner.getItemAtPosition(i) instanceof Cursor) {
				if (((Cursor) spinner.getItemAtPosition(i)).getLong(0) == id) {
					spinner.setSelection(i);
					break;
				}
			} else if (spinner.getItemAtPosition(i) instanceof HashMap<?, ?>) {
				if (((HashMap<?, ?>) spinner.getItemAtPosition(i))
						.get("_id").equals(id)) {
					spinner.setSelection(i);
					break;
				}
			}
		}
	}

	// Setting the text fires the TextWatcher, which resets selectedId to Long.MIN_VALUE. That is
	// why selectedId is assigned after setText in both branches. An id that isn't found leaves the
	// field empty and unselected.
	public void setAutoTextId(AutoCompleteTextViewCustom st, Long id) {
		st.setText("");

		if (id == Long.MIN_VALUE) {
			return;
		}

		for (int i = 0; i < st.getAdapter().getCount(); i++) {
			if (st.getAdapter().getItem(i) instanceof Cursor) {
				Cursor cItem = (Cursor) st.getAdapter().getItem(i);

				if (cItem.getLong(0) == id) {
					st.setText(cItem.getString(st.filterFieldIndex));
					st.selectedId = id;
					break;
				}
			}
			if (st.getAdapter().getItem(i) instanceof HashMap<?, ?>) {
				@SuppressWarnings("rawtypes")
				HashMap cItem = (HashMap) st.getAdapter().getItem(i);

				if (cItem.get("_id").equals(id)) {
					st.setText(cItem.get(st.filterFieldName).toString());
					st.selectedId = id;
					break;
				}
			}
		}

		// Changing the text of a focused field can open its dropdown. It is dismissed, and the ""
		// tag makes the next showDropDown call return without opening, as that method clears a
		// non-null tag and returns.
		if (st.isFocused()) {
			st.dismissDropDown();
			st.setTag("");
		}
	}

	// Reuses the given Intent, retargeting it only when cls is set, or builds a new one. A random
	// non-negative request code is drawn, so -5 becomes 5. It is stored against the callback
	// number, which onActivityResult later resolves.
	public void launchSubActivity(Class<?> cls, Integer callback, String action, Uri mUri,
			Intent i) {
		if (i != null) {
			if (cls != null) {
				i.setClass(this, cls);
			}
		} else {
			i = new Intent(this, cls);
		}

		if (action != null) {
			i.setAction(action);
		}

		if (mUri != null) {
			i.setData(mUri);
		}

		Random generator = new Random();
		int correlationId = generator.nextInt();
		if (correlationId < 0)
			correlationId *= -1;
		_callbackMap.put(correlationId, callback);

		this.startActivityForResult(i, correlationId);
	}
	
	// Scroll so that the focused area of the view is on screen
	public void scrollToView(final View view) {

		// The focused area is taken in the view's own coordinates, and requestRectangleOnScreen
		// asks the parent views to scroll it into sight.
		android.graphics.Rect r = new android.graphics.Rect();
		view.getFocusedRect(r);
		view.requestRectangleOnScreen(r);
	}

	// The list fragment's gesture detector sees every touch first. In dialog mode, a touch outside
	// the window's decor hit rect acts like Back, as a tap outside a dialog would. The event is
	// still dispatched normally, and both results are ORed.
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		Boolean touchResult = false;
		
		if (baseListFragment != null && baseListFragment.mGestureDetector != null)
			touchResult = baseListFragment.mGestureDetector.onTouchEvent(ev);
		
		if (activityAsDialog) {
				android.graphics.Rect dialogBounds = new android.graphics.Rect();
				getWindow().getDecorView().getHitRect(dialogBounds);
				
				if (!dialogBounds.contains((int) ev.getX(), (int) ev.getY())) {
					onBackPressed();
				}
		}

		touchResult |= super.dispatchTouchEvent(ev);
		return touchResult;
	}

	// Result parked by resultOk/resultCancel or by onActivityResult for codes 18 and 19. It waits
	// there until recheckSubActivityResult delivers it.
	private Intent resultData = null;
	private Integer resultSubActivity = 0;
	private Integer resultCode = 0;

	// True only between a tap on the currency label and the next spinner selection. This stops
	// selections made by code in createCurrencyInMenu from switching the currency.
	private Boolean curr_clicked = false;
	// Kept across menu rebuilds. The currency observer drops it so the next build queries again.
	private SimpleCursorAdapter select_currency_adapter = null;

	// Hands the parked result to baseFragment and then baseListFragment, by result code. For codes
	// 18 and 19 on a BackupListFragment, onActivityResult2 gets the raw code instead and the
	// normal list callbacks are skipped. resultData is cleared on every exit, so a result is
	// delivered at most once.
	public void recheckSubActivityResult() {
		if (resultData != null) {
			if (baseFragment != null) {
				if (resultCode == RESULT_OK) {
					baseFragment.resultOk(resultData, resultSubActivity);
				} else if (resultCode == RESULT_CANCELED) {
					baseFragment.resultCancel(resultData, resultSubActivity);
				}
			}
			if (baseListFragment != null) {
				if (baseListFragment instanceof BackupListFragment &&
						(resultSubActivity == 18 || resultSubActivity == 19)) {
					((BackupListFragment) baseListFragment).onActivityResult2(resultSubActivity, resultCode, resultData);
					
					resultData = null;
					return;
				}
					
				if (resultCode == RESULT_OK) {
					baseListFragment.resultOk(resultData, resultSubActivity);
				} else if (resultCode == RESULT_CANCELED) {
					baseListFragment.resultCancel(resultData, resultSubActivity);
				}
			}
			resultData = null;
		}
	}

	// request is the callback number from _callbackMap, not the raw request code.
	public void resultOk(Intent data, Integer request) {
		switch (request) {
		// The login screen returned OK, so the screen is built now with the bundle kept from
		// onCreate.
		case 0:
			onCreate2(savedState);
			if (mIsLargeLayout && !(this instanceof ReportView)) {
				View button1 = findViewById(R.id.button1);
				View button2 = findViewById(R.id.button2);

				if (button1 != null && button2 != null) {
					((View) button1.getParent()).setVisibility(View.GONE);
				}
			}
			break;

		case 17:
			recreate();
			break;

		// The money value arrives as the Intent action and is parsed with MYMONEYFORMATTER.
		// Unparsable, negative or infinite values are silently ignored. Results below 0.0001 are
		// written as 0, so "0.00004" becomes 0.
		case 3:
			if (mMoney == null)
				return;

			double mRes = 0;
			String mx = data.getAction();

			try {
				double a = Constants.MYMONEYFORMATTER.parse(mx).doubleValue();
				if ((a < 0)
						|| (a == Double.POSITIVE_INFINITY)
						|| (a == Double.NEGATIVE_INFINITY)
						|| Double.isNaN(a))
					throw new IllegalArgumentException("Zero money");
				mRes = a;
			} catch (Exception e) {
				return;
			}
			
			if (mRes < 0.0001)
				mRes = 0;
			
			mMoney.setText(Constants.MYMONEY(mRes));
			break;

		// An editor returned the new record's URI as the action, and its last path segment is the
		// id: a URI ending "/25" selects 25. The widget is refilled first so the new row exists to
		// be selected.
		case 6:
			fillAccount();
			setSpinnerId(mAccount,
					Long.parseLong(Uri.parse(data.getAction()).getLastPathSegment()));
			break;

		case 4:
			fillCategory();
			setAutoTextId(mCategoryAuto,
					Long.parseLong(Uri.parse(data.getAction()).getLastPathSegment()));
			break;

		// When the "parent" extra is present, the category is filled and selected first.
		// fillSubCategory builds its URI from mCategoryAuto.selectedId, so this order decides
		// which subcategories are listed.
		case 5:
			if (data.getStringExtra("parent") != null) {
				fillCategory();
				setAutoTextId(mCategoryAuto,
						Long.parseLong(Uri.parse(data.getStringExtra("parent"))
								.getLastPathSegment()));
			}
			fillSubCategory();
			setAutoTextId(mSubCategoryAuto,
					Long.parseLong(Uri.parse(data.getAction()).getLastPathSegment()));
			break;

		case 7:
			fillUnit();
			setSpinnerId(mUnit, Long.parseLong(Uri.parse(data.getAction()).getLastPathSegment()));
			break;
			
		// Unknown callback numbers are parked for recheckSubActivityResult.
		default:
			resultData = data;

			resultCode = RESULT_OK;
			resultSubActivity = request;
			break;
		}
	}


	// A cancelled login (callback 0) closes the activity. Any other callback number is parked with
	// its data (an empty Intent when there is none, so it is still delivered) for
	// recheckSubActivityResult.
	public void resultCancel(Intent data, Integer request) {
		if (request == 0) {
			finish();
		} else {
			resultData = data != null ? data : new Intent();

			resultCode = RESULT_CANCELED;
			resultSubActivity = request;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Codes 18 and 19 don't come from launchSubActivity. They are parked with the raw result
		// code and skip the map.
		if (requestCode == 18 || requestCode == 19) {
			resultData = data;
			this.resultCode = resultCode;
			resultSubActivity = requestCode;
			
			return;
		}

		try {

			// A request code missing from the map gives null. Unboxing it in resultOk/resultCancel
			// then throws, and the catch below logs it.
			Integer correlationId = _callbackMap.get(requestCode);

			switch (resultCode) {
			case RESULT_OK:
				resultOk(data, correlationId);
				_callbackMap.remove(requestCode);
				break;

			case RESULT_CANCELED:
				resultCancel(data, correlationId);
				_callbackMap.remove(requestCode);
				break;

			// Any other result code is only logged, and its map entry stays.
			default:
				Log.e("HomeBuh", "Couldn't find callback handler for correlationId");
			}
		} catch (Exception ex) {
			// This prevents the activity from terminating due to a callback
			// misbehaving.
			Log.e("HomeBuh", "Problem processing result from sub-activity", ex);
		}
	}
	
	// Does nothing when the id is already current. Otherwise it stores the new id without a short
	// name and rereads the short name from the application.
	public void setCurrency(String new_user) {
		String user = getCurrentCurrency();
		
		if (!user.equals(new_user)) {
			((HBApp) getApplication()).setCurrentCurrency(new_user, null);
			currencyShort = ((HBApp) getApplication()).getCurrentCurrencyShort();
		}
	}
	
	// Bundle from the latest onCreate, kept so onCreate2 can get it after a deferred login.
	Bundle savedState = null;
	
	@Override
	public void onResume() {
		isPaused = false;
		super.onResume();
		
		currencyShort = ((HBApp) getApplication()).getCurrentCurrencyShort();
		
		((HBApp) getApplication()).stopActivityTransitionTimer();
		
		// Dropdowns stay suppressed until the first resume, because canShowed starts false.
		if (mCategoryAuto != null)
			mCategoryAuto.canShowed = true;
		
		if (mSubCategoryAuto != null)
			mSubCategoryAuto.canShowed = true;
		
		// Rebuilds the menu so the currency item shows the current state.
		invalidateOptionsMenu();
	}
	
	@Override
	public void onPause() {
		isPaused = true;
		super.onPause();
		
		((HBApp) getApplication()).startActivityTransitionTimer();
	}
	
	@Override
	protected void onDestroy() {
		// changeCursor(null) closes each adapter's cursor. Any failure is printed so the rest of
		// onDestroy still runs.
		try {
			if (mNumCurrency != null) {
				SimpleCursorAdapter s = (SimpleCursorAdapter) mNumCurrency.getAdapter();

				if (s != null)
					s.changeCursor(null);
			}

			if (mAccount != null) {
				SimpleCursorAdapter s = (SimpleCursorAdapter) mAccount.getAdapter();

				if (s != null)
					s.changeCursor(null);
			}

			if (mCategoryAuto != null) {
				SimpleCursorAdapter s = (SimpleCursorAdapter) mCategoryAuto.getAdapter();
	
				if (s != null)
					s.changeCursor(null);
			}
	
			if (mSubCategoryAuto != null) {
				SimpleCursorAdapter s = (SimpleCursorAdapter) mSubCategoryAuto.getAdapter();
	
				if (s != null)
					s.changeCursor(null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Detaches every pending AsyncCursor started by this activity, so its cursor is closed on
		// completion instead of handed to a destroyed fragment.
		unlinkAllLoaders(null);
		
		if (select_currency_adapter != null)
			select_currency_adapter.changeCursor(null);
		
		super.onDestroy();
	}
	
	// Decided in onCreate from the subclass and the Intent data.
	Boolean activityAsDialog = false;
	// Display density, set in onCreate and used by fillAccount for icon padding.
	float scale;
	public ActionBar actionBar;
	
	// The order matters. The theme is chosen before super.onCreate, and the window is flagged and
	// sized after it. The callback map is restored before any sub-activity can report. Then login
	// is checked before onCreate2 builds the screen.
	@Override
	public void onCreate(Bundle savedInstanceState) {

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

		showAtStart = preferences.getString("showAtStart", "0");
		mIsLargeLayout = (getApplication().getResources().getBoolean(R.bool.large_layout));
		
		Boolean large_land_layout = (getApplication().getResources().getBoolean(R.bool.large_land_layout));
		
		
		// GPlusActivity and PremiumActivity keep their manifest theme and are never treated as
		// dialogs.
		if (!(this instanceof GPlusActivity) && 
				!(this instanceof PremiumActivity)) {
			activityAsDialog = false;
			
			if (this instanceof AboutHomebuh ||
					this instanceof CurrencyEditor ||
					this instanceof RateEditor ||
					this instanceof CategoryEditor ||
					this instanceof BudgetCopy ||
					this instanceof ExpensesFilter ||
					this instanceof TransferFilter ||
					this instanceof AccountFilter ||
					this instanceof CreditorsFilter ||
					this instanceof ExpIncRepFilter ||
					this instanceof ExpIncRepFilter ||
					this instanceof RestRepFilter ||
					this instanceof RateReportFilter ||
					this instanceof BydateRepFilter ||
					this instanceof ClearDB ||
					this instanceof CreditorsBackEditor ||
					this instanceof AccountEditor ||
					this instanceof ExchangeEditor ||
					this instanceof TransferEditor) {
				activityAsDialog = true;
			}
	
			// A full-screen class still becomes a dialog when opened for plan expense events, plan
			// income events or the backup list.
			if (!activityAsDialog) {	// not dialog
				Uri mUri = getIntent().getData();
				if (mUri != null) {
					if (mUri.equals(HomeBuh.PlanExpensesEvent.CONTENT_URI) || 
							mUri.equals(HomeBuh.PlanIncomesEvent.CONTENT_URI) ||
							mUri.equals(HomeBuh.BACKUPLIST_CONTENT_URI)) {
						activityAsDialog = true;
					}
				}
			}
	
			// The first argument asks for the dialog theme only on large layouts. The second is
			// true only when none of these hold: a large landscape layout, a non-navigation
			// activity, or the home activity with showAtStart "0".
			setTheme(((HBApp) getApplication())
					.getCurrentTheme(activityAsDialog && mIsLargeLayout, 
							(large_land_layout || 
							!(this instanceof BaseNavigationActivity) || 
							(this instanceof HomeBuhActivity && showAtStart.equals("0"))) ? false : true));
		}
	
		super.onCreate(savedInstanceState);
		
		// FLAG_SECURE blocks screenshots and hides the window content in the recent-apps list
		// while PIN lock is on.
		if (Constants.isPinLockEnabled())
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, 
		    		WindowManager.LayoutParams.FLAG_SECURE);
		
		setTitle(R.string.app_name);
		
		// Stops early if the superclass or PIN check has already finished the activity.
		if (isFinishing()) {
			return;
		}
		
		if (activityAsDialog && mIsLargeLayout) {
			// set dialog-specific layout:
			setDialogWhenLarge(this);
		}
		
		currencyShort = ((HBApp) getApplication()).getCurrentCurrencyShort();
		

		savedState = savedInstanceState;
		if (savedInstanceState != null) {
			HashMap<Integer, Integer> cTemp = (HashMap<Integer, Integer>) savedInstanceState
					.getSerializable(RESULTCALLBACK_CONTENT);

			if (cTemp != null) {
				_callbackMap = cTemp;
			}
		}
		
		// The month names are loaded once into a static field and shared by all screens.
		if (Constants.months == null)
			Constants.months = getResources().getStringArray(R.array.months);

		scale = getResources().getDisplayMetrics().density;
		
		// Without a login, LoginActivity is started with callback 0. Its OK result runs onCreate2,
		// and its cancel finishes this activity.
		if (((HBApp) getApplication()).Login()) {
			onCreate2(savedInstanceState);
		} else {
			launchSubActivity(LoginActivity.class, 0);
		}
		
		// On large layouts, the container of the OK/Cancel buttons is hidden because
		// onCreateOptionsMenu puts those actions in the action bar. This runs after onCreate2 so
		// the layout exists.
		if (mIsLargeLayout) {
			if (!(this instanceof ReportView)) {
				View button1 = findViewById(R.id.button1);
				View button2 = findViewById(R.id.button2);
	
				if (button1 != null && button2 != null) {
					((View) button1.getParent()).setVisibility(View.GONE);
				}
			}
		}
		
		if (!(this instanceof ReportView)) {	
			actionBar = getActionBar();
			
			if (actionBar != null)
				actionBar.setDisplayOptions(
					ActionBar.DISPLAY_SHOW_TITLE | 
					ActionBar.DISPLAY_SHOW_HOME);
		}
	}
	

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		getIntent().getData();
	
		// Items 111, 112 and 114 stand in for button1, button2 and the "more" view. The "more"
		// item is added only if that view is visible when the menu is built.
		if (mIsLargeLayout) {
			View button1 = findViewById(R.id.button1);
			View button2 = findViewById(R.id.button2);

			if (button1 != null && button2 != null) {
				MenuItem m1 = menu.add(0, 111, 0, R.string.ok);
				m1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
					| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
				MenuItem m2 = menu.add(0, 112, 0, R.string.cancel);
				m2.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
					| MenuItem.SHOW_AS_ACTION_WITH_TEXT);

				if (findViewById(R.id.more) != null && 
					findViewById(R.id.more).getVisibility() == View.VISIBLE) {
						
					MenuItem m3 = menu.add(0, 114, 0, R.string.misc_more);
					m3.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
							| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
				}
			}
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Each item forwards to the matching view's click handler. callOnClick needs API 15, and
		// older versions fall back to performClick.
		switch(item.getItemId()) {

		case 111:
			if (Build.VERSION.SDK_INT >= 15) {
				findViewById(R.id.button1).callOnClick(); 
			} else {
				findViewById(R.id.button1).performClick();
			}
			break;
		
		case 112:
			if (Build.VERSION.SDK_INT >= 15) {
				findViewById(R.id.button2).callOnClick();
			} else {
				findViewById(R.id.button2).performClick();
			}
			break;
		
		case 114:
			if (Build.VERSION.SDK_INT >= 15) {
				findViewById(R.id.more).callOnClick();
			} else {
				findViewById(R.id.more).performClick();
			}
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	
	// Returns the current currency id as a string. createCurrencyInMenu parses it as a long.
	public final String getCurrentCurrency() {
		return ((HBApp) getApplication()).getCurrentCurrency();
	}
	
	public final String getDefaultCurrency() {
		return ((HBApp) getApplication()).getDefaultCurrency();
	}
	
	public final String getCurrentUser() {
		return ((HBApp) getApplication()).getCurrentUser();
	}
	
	// Runs one content query on a background thread for a list fragment. The constructor runs on
	// the caller's thread, so it can show the loading text and hide the footer. It also adds the
	// task to the application's taskList, which lets unlinkAllLoaders find it from any activity.
	private class AsyncCursor extends AsyncTask<Void, Void, Cursor> {
		private String[] projection;
		private String filter;
		private String[] filterArg;
		private Uri uri;

		/**
		 * Cleared by unlinkAllLoaders. A null value makes the task skip the query or close its
		 * result.
		 */
		public BaseActivity mContext;
		private BaseListFragment mFragment;
		
		AsyncCursor(BaseListFragment bFragment, 
				String[] projection, String filter, String[] filterArg) {
			// Uses the fragment's intentData as the query URI.
			this(bFragment, projection, filter, filterArg, bFragment.intentData);
		}
		
		AsyncCursor(BaseListFragment bFragment, 
				String[] projection, String filter, String[] filterArg, Uri intentData) {
			mFragment = bFragment;
			mContext = mFragment.baseActivity;
			((HBApp) getApplication()).taskList.add(this);
			
			this.projection = projection;
			this.filter = filter;
			this.filterArg = filterArg;

			// The fragment's own filter is ANDed around the caller's. "Hidden=0" with "Account=3"
			// gives "Hidden=0 and ( Account=3 )".
			if (this.filter == null) {
				this.filter = mFragment.mFilter;
			} else if (mFragment.mFilter != null) {
				this.filter = mFragment.mFilter + " and ( " + this.filter + " )";
			}
			
			TextView et = getEmpty(bFragment);
			if (et != null)
				et.setText(R.string.loading_data);
			
			if (mFragment.footerLayout != null)
				mFragment.footerLayout.setVisibility(View.GONE);
			
			uri = intentData;
		}
		
		/**
		 * The task always leaves taskList. A still-linked result goes to the fragment's
		 * afterCursorLoad; an unlinked one is closed here.
		 */
		@Override
		protected void onPostExecute(Cursor result) {
			((HBApp) getApplication()).taskList.remove(this);
			if (result != null) {
				if (mContext != null) {
					mFragment.afterCursorLoad(result);
				}
				else
					result.close();
			}
		}

		/**
		 * A failed query is logged and gives null. onPostExecute then does nothing, so the loading
		 * text stays.
		 */
		@Override
		protected Cursor doInBackground(Void... params) {
			Cursor res = null;

			if (mContext == null)
				return null;

			try {
				res = getContentResolver().query(uri, projection, filter, filterArg, null);
			} catch (Exception e) {
				Log.e("HomeBuh",Log.getStackTraceString(e));
			}

			return res;
		}
	}
	
	// With a fragment, only that fragment's tasks are unlinked. With null, every task whose
	// mContext is this activity is unlinked. Unlinked tasks stay in taskList until their own
	// onPostExecute removes them.
	private void unlinkAllLoaders(Fragment uFragment) {
		for (AsyncTask ft : ((HBApp) getApplication()).taskList) {
			if (ft instanceof AsyncCursor)
				if (uFragment != null) {
					if (((AsyncCursor) ft).mFragment == uFragment)
						((AsyncCursor) ft).mContext = null;
				} else {
					if (((AsyncCursor) ft).mContext == this)
						((AsyncCursor) ft).mContext = null;
				}
		}
	}

	// Confirms first unless the "deletewarning" preference, default true, is off. On Yes, or with
	// the preference off, the record is deleted if uri is not null and the activity finishes. No
	// only closes the dialog.
	public void deleteRecord(final Uri uri) {
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("deletewarning", true)) {

			new AlertDialog.Builder(this).setMessage(R.string.delete_warn2)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							if (uri != null)
								getContentResolver().delete(uri, null, null);

							finish();
						}
					}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).show().setOwnerActivity(this);
		} else {
			if (uri != null)
				getContentResolver().delete(uri, null, null);

			finish();
		}
	}

	public void createGroupCursorAsync(BaseListFragment bFragment, String[] projection, String filter,
			String[] filterArg, Uri intentData) {
		// The fragment's earlier load is unlinked before a new one starts, so only the newest
		// result reaches it.
		unlinkAllLoaders(bFragment);
		
		if (isFinishing())
			return;

		AsyncCursor mActiveCursor = new AsyncCursor(bFragment, projection, filter, filterArg, intentData);
		mActiveCursor.execute();
	}
	
	public void createCursorAsync(BaseListFragment bFragment, String[] projection, String filter,
			String[] filterArg) {
		// Same as createGroupCursorAsync, but the URI comes from the fragment's intentData.
		unlinkAllLoaders(bFragment);
		
		if (isFinishing())
			return;
		
		AsyncCursor mActiveCursor = new AsyncCursor(bFragment, projection, filter, filterArg);
		mActiveCursor.execute();
	}
	
	public void reloadData() {
		// when changed currency state
		if (baseListFragment != null) {
			baseListFragment.reloadData();
		}
	}
	
	// Adds the currency picker to the action bar. The adapter is built once and reused across menu
	// rebuilds.
	public void createCurrencyInMenu(Menu menu) {
		
		if (select_currency_adapter == null) {
			Cursor select_currency_cursor = getContentResolver().query(
					HomeBuh.Currency.CONTENT_URI,
					new String[] { "_id",
							"NameCurrency",
							"NameFull",
							"NameShort" }, null,
					null, null);

			if (select_currency_cursor == null)
				return;
			
			// With one currency or none, no picker is added. A single currency becomes current if
			// it isn't already, and its cursor is closed.
			if (select_currency_cursor.getCount() <= 1) {
				if (select_currency_cursor.getCount() == 1 && select_currency_cursor.moveToFirst()) {
					if (!select_currency_cursor.getString(0)
							.equals(((HBApp) getApplication()).getCurrentCurrency())) {
						((HBApp) getApplication())
								.setCurrentCurrency(
										select_currency_cursor.getString(0),
										select_currency_cursor.getString(3));
						currencyShort = select_currency_cursor.getString(3);
					}
				}
				select_currency_cursor.close();
				
				if (select_currency_adapter != null) {
					select_currency_adapter.changeCursor(null);
					select_currency_adapter = null;
				}
				
				return;
			}
			select_currency_cursor.moveToFirst();


			// When the currency table changes, the short name is refreshed, the data reloaded and
			// the adapter's cursor closed and dropped. The menu is then rebuilt, so the next call
			// queries again.
			select_currency_cursor.registerContentObserver(new ContentObserver(
					new Handler()) {
					@Override
					public void onChange(boolean selfChange) {
						currencyShort = ((HBApp) getApplication()).getCurrentCurrencyShort();
						reloadData();
						
						if (select_currency_adapter != null) {
							select_currency_adapter.changeCursor(null);
							select_currency_adapter = null;
						}
						
						invalidateOptionsMenu();
					}

					@Override
					public boolean deliverSelfNotifications() {
						return true;
					}
				});

			// Ties the cursor to the currency URI, so changes there fire the observer above.
			select_currency_cursor.setNotificationUri(this.getContentResolver(),
					HomeBuh.Currency.CONTENT_URI);
			select_currency_adapter = new SimpleCursorAdapter(this,
					android.R.layout.simple_spinner_item, select_currency_cursor,
					new String[] { "NameFull" },
					new int[] { android.R.id.text1 });
			select_currency_adapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		}	
		// Item 10 uses a custom action view holding a text label and a spinner. Tapping the label
		// opens the spinner.
		final MenuItem cItem = menu.add(0, 10, 0,
				R.string.title_currency).setActionView(R.layout.actionbar_custom);
		
		cItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			
		final View v = cItem.getActionView();
		final TextView currency_change = (TextView) v
				.findViewById(R.id.currency_change);
		final Spinner currencySpinner = (Spinner) v
				.findViewById(R.id.spinner1);
			

		currency_change
			.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					curr_clicked = true;
					currencySpinner.performClick();
				}
			});
	
		currencySpinner.setAdapter(select_currency_adapter);
		// If the stored id is not in the table, the spinner stays on its first row and that
		// currency becomes current. The label shows column 2, the full name.
		setSpinnerId(currencySpinner,
				Long.parseLong(getCurrentCurrency()));
		Cursor c = ((Cursor) currencySpinner
				.getSelectedItem());
		if (c != null) {
			if (!c.getString(0).equals(
					((HBApp) getApplication()).getCurrentCurrency())) {
				((HBApp) getApplication()).setCurrentCurrency(
						c.getString(0), c.getString(3));
				currencyShort = c.getString(3);
			}
			currency_change.setText(c.getString(2));
		}
		currency_change.setVisibility(View.VISIBLE);

		// Selections fire here also when the adapter is set. Only one that follows a tap on the
		// label, marked by curr_clicked, changes the currency and reloads the data.
		currencySpinner
			.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent,
					View view, int position, long id) {
						if (curr_clicked) {
							curr_clicked = false;
							Cursor c = ((Cursor) currencySpinner.getSelectedItem());
							if (c != null) {
								((HBApp) getApplication()).setCurrentCurrency(c.getString(0),
										c.getString(3));
								currency_change.setText(c.getString(2));
								currencyShort = c.getString(3);
								reloadData();
							}
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}

				});

	}

	// Uses the view with android.R.id.empty when it is a TextView, otherwise the view with the
	// fallback id. Either may be null.
	public TextView getEmpty(BaseListFragment bFragment) {
		return ((bFragment.baseView.findViewById(android.R.id.empty) instanceof TextView)
				? ((TextView) bFragment.baseView.findViewById(android.R.id.empty)) :
					((TextView) bFragment.baseView.findViewById(R.id.e)));
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Only dialog id 1, the date picker, is handled here; others go to the superclass.
		if (id != 1) 
			return super.onCreateDialog(id);
			
		if (mDate == null)
			return null;
			
		Calendar c = Calendar.getInstance();
		try {
			// Starts from the date in mDate, read in the locale's short date format. Text that
			// can't be parsed leaves today's date.
			c.setTime(DateFormat.getDateFormat(this).parse(mDate.getText().toString()));
		} catch (Exception e) {
			e.printStackTrace();
		}

		Dialog datetimepickerDialog;
		// The chosen date is written back in the same format, so it parses again on the next open.
		DatePickerDialog.OnDateSetListener dListener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int years, int monthOfYear, int dayOfMonth) {
				Calendar c1 = Calendar.getInstance();
				c1.set(years, monthOfYear, dayOfMonth);
				mDate.setText(DateFormat.getDateFormat(BaseActivity.this).format(c1.getTime()));
			}
		};

		Context temp = this;

		if (isBrokenSamsungDevice()) {
			temp = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog);
		}
		datetimepickerDialog = new DatePickerDialog(temp, dListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
			c.get(Calendar.DAY_OF_MONTH));
			
		return datetimepickerDialog;
	}

	// A managed dialog is created only once, so the picker is reset to the current text of mDate
	// each time it is shown.
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (id == 1) 
		{
			Calendar c = Calendar.getInstance();
			try {
				c.setTime(DateFormat.getDateFormat(this).parse(mDate.getText().toString()));
				((DatePickerDialog) dialog).updateDate(c.get(Calendar.YEAR), 
					c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	// Autocomplete field that tracks the id of the matched row in selectedId, which is
	// Long.MIN_VALUE when the text matches no row. filterFieldIndex and filterFieldName configure
	// the cursor adapter given to setAdapter, and filterUri with filterProjection drive the filter
	// query.
	@SuppressLint("NewApi")
	public static class AutoCompleteTextViewCustom extends AutoCompleteTextView {

		private Context mContext;
		public ImageButton dropDownButton = null;
		/**
		 * False until the activity's onResume sets it; showDropDown does nothing until then.
		 */
		public Boolean canShowed = false;
		public int filterFieldIndex = -1;
		public String filterFieldName = null;
		public Uri filterUri = null;
		public String[] filterProjection = null;
		/**
		 * If set, it is posted to the UI thread after every filter query.
		 */
		public Runnable updateSubList = null;
		public Long selectedId = Long.MIN_VALUE; 

		public AutoCompleteTextViewCustom(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			
			init(context);
		}

		public AutoCompleteTextViewCustom(Context context, AttributeSet attrs) {
			super(context, attrs);
			
			init(context);
		}

		public AutoCompleteTextViewCustom(Context context) {
			super(context);
			
			init(context);
		}
		
		private void init(Context context) {
			mContext = context;

			// Filtering starts after one character. Any text change resets selectedId, so an id
			// survives only when set after the text, by setAutoTextId or an exact filter match.
			setThreshold(1);
			addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable s) { }
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					selectedId = Long.MIN_VALUE;
				}
				public void onTextChanged(CharSequence s, int start, int before, int count) { }
			});
		} 
		
		@Override
		protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
			super.onFocusChanged(focused, direction, previouslyFocusedRect);

			InputMethodManager imm = (InputMethodManager) mContext
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			
			// Gaining focus while empty opens the full list. In fullscreen input mode it only
			// clears the tag, so the next show goes through.
			if (getText().toString().trim().length() == 0 && 
					focused && imm != null) {
				
				if (imm.isFullscreenMode()) {
					if (getTag() != null) {
						setTag(null);
					}
				} else {
					showDropDown();
				}
			}
		}
		
	    /**
	     * An empty constraint makes the filter query run with no selection, so typed text no
	     * longer narrows the list. The tag is cleared so this show isn't swallowed.
	     */
	    public void showDropDownAll() {
	    	if (this.getText().toString().trim().length() > 0)
	    		((SimpleCursorAdapter) getAdapter()).getFilter().filter("", this);
	    	
	    	this.setTag(null);
	    	
	    	this.showDropDown();		    	
	    }
		
	    /**
	     * The button shows "addnew" when the typed text matches no row and the button has no tag,
	     * and the drop-down arrow otherwise.
	     */
	    public Runnable updateButton = new Runnable() {
			@Override
			public void run() {
				if (dropDownButton != null) {
					if (dropDownButton.getTag() == null && 
							(selectedId == null || selectedId == Long.MIN_VALUE) &&
							getText().toString().trim().length() > 0) {
						dropDownButton.setImageResource(R.drawable.addnew);
					} else {
						dropDownButton.setImageResource(R.drawable.arrow_down_float);
					}
				}
			}
		};
		
		/**
		 * The tag works as a one-shot suppressor: a non-null tag swallows exactly one show and is
		 * cleared. Exceptions from the superclass are printed and ignored.
		 */
		@Override
		public void showDropDown() {
			if (!canShowed)
				return;
				
			if (getTag() != null) {
				setTag(null);
				
	    		return;
			}
			try {
				super.showDropDown();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void setEnabled(boolean enabled) {
			// Keeps the dropdown button's enabled state matched to the field's.
			super.setEnabled(enabled);
			
			if (dropDownButton != null) {
				dropDownButton.setEnabled(enabled);
			}
		}

		@Override
		public void dismissDropDown() {
			try {
				super.dismissDropDown();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public <T extends ListAdapter & Filterable> void setAdapter(T adapter) {
			// Only cursor adapters are configured. The converter makes the picked row's
			// filterFieldIndex column the field text.
			if (adapter != null && adapter instanceof SimpleCursorAdapter) {
				if (filterFieldIndex >= 0) {
					((SimpleCursorAdapter) adapter).setCursorToStringConverter(
						new SimpleCursorAdapter.CursorToStringConverter() {
							public CharSequence convertToString(Cursor cur) {
								return cur.getString(filterFieldIndex);
							}
						});
				}
				
				if (filterFieldName != null) {
					((SimpleCursorAdapter) adapter).setFilterQueryProvider(new FilterQueryProvider() {

						@Override
						public Cursor runQuery(CharSequence constraint) {
							String myselection = null;
							String[] filterArg = null;
							if (constraint != null && constraint.toString().trim().length() > 0) {
								myselection = filterFieldName + " like ?";
								filterArg = new String[] { constraint.toString().trim() + "%" };
							}
							
							Cursor d = mContext.getContentResolver().query(
									filterUri,
									filterProjection,
									myselection, filterArg, null);

							// For an ExpensesFilter subcategory query with no text, a -1 "empty
							// category" row is put first, matching fillSubCategory.
							if (myselection == null && mContext instanceof ExpensesFilter &&
									(filterUri.getPath().startsWith(HomeBuh.Category.SUBCATEGORYEXPENSES_URI.getPath())
									|| filterUri.getPath().startsWith(HomeBuh.Category.SUBCATEGORYINCOMES_URI.getPath()))) {
								
								MatrixCursor e = new MatrixCursor(new String[] { "_id",
										"Category", "Parent", 
										"Unit" });

								e.addRow(new Object[] { -1, 
										mContext.getText(R.string.expenses_edit_empty_category).toString(),
										((ExpensesFilter) mContext).mCategoryAuto.selectedId, null });
								
								d = new MergeCursor(new Cursor[] { e, d });
							}
							
							// No rows clears the id. A single row whose text equals the trimmed
							// input selects it: "Food" selects the only row "Food", but "Foo" does
							// not. With several rows the id stays as the text watcher left it.
							if (d == null || d.getCount() == 0) {
								selectedId = Long.MIN_VALUE;
							} else if (d.getCount() == 1) {
								d.moveToFirst();
								if (constraint != null && constraint.toString().trim().equals(d.getString(filterFieldIndex))) {
									selectedId = d.getLong(0);
								}
							}
							
							((Activity) mContext).runOnUiThread(updateButton);
							
							if (updateSubList != null) {
								((Activity) mContext).runOnUiThread(updateSubList);
							}

							return d;
						}

					});
				}
				
			}
			
			// Every adapter, configured or not, is passed on to the superclass.
			super.setAdapter(adapter);
		}
		
	}
}
