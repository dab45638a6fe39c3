/*
 * Shows planned expenses or incomes for the current currency as an expandable list, with one group
 * per planned date and the plan records for that date as its children. The group cursor is loaded
 * asynchronously through baseActivity, and the adapter fetches each group's children on demand by
 * matching MyDate. A footer shows the count and sum for the active filter. Activating a plan from
 * the context menu runs in two steps. First a temporary event is inserted and opened in the editor
 * with request code 13. Then resultOk or resultCancel uses the activate_* fields to copy the event
 * into real records, move the plan's date forward and delete the event.
 */
package com.midabex.homebuh;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

/**
 * Whether expenses or incomes are shown is decided once in onCreateView from intentData, and every
 * query, table prefix and target URI below branches on isExpenses.
 */
public class PlanExpandableListFragment extends BaseExpandableListFragment {

	private static final String TAG = "PlanList";

	/**
	 * Child-row columns; bindChildView and the context menu read them by the index noted beside
	 * each name, so reordering entries breaks those reads.
	 */
	private static final String[] PROJECTION = new String[] {
		"_id", // 0
		"Category", // 1
		"CategoryParent", // 2
		"Note", // 3
		"Account", // 4
		"Image", // 5
		"Money", // 6
		"MyDate", // 7
		"Unit", // 8
		"Quantity", // 9
		"Period", // 10
		"Days", // 11
	};


	/**
	 * updateFooter reads column 0 as the record count and column 1 as the money total.
	 */
	private static final String[] PROJECTION_SUM = new String[] {
		"_count",
		"_sum",
	};

	/**
	 * Group-row columns: bindGroupView formats index 1 as a date and index 2 as money, and
	 * getChildrenCursor uses index 1 to select children.
	 */
	private static final String[] PROJECTION_GROUP = new String[] {
		"_id",
		"MyDate",
		"_sum",
	};


	/**
	 * Defaults to true, but onCreateView overwrites it before any query runs.
	 */
	Boolean isExpenses = true;

	/**
	 * Period labels filled in onCreateView, indexed by bindChildView's switch; period_manual is a
	 * format string that receives the day count of a non-standard period.
	 */
	private String[] periods = null;
	private String period_manual = null;

	@Override
	public String getFilterPrefsName() {
		// Keeps separate stored filter settings for planned expenses and planned incomes by
		// prefixing the base name.
		return (isExpenses? "PlanExpensesGroup" : "PlanIncomesGroup" ) + super.getFilterPrefsName();
	}

	@Override
	public void updateFooter() {
		Long count = 0l;
		Double total = (double) 0;
		// The currency condition is always applied; a user filter is joined in front with "and",
		// so both must hold.
		String curflt = (isExpenses? "PlanExpenses" : "PlanIncomes") + "." + "NumCurrency" + "=" + baseActivity.getCurrentCurrency();
		// The length check skips an empty or one-character filter, leaving only the currency
		// condition.
		if(mFilter != null && mFilter.length() > 1)  curflt = mFilter + " and ( " + curflt + " )";
		Cursor cursor = baseActivity.getContentResolver().query(
				isExpenses? HomeBuh.PlanExpenses.CONTENT_URI : HomeBuh.PlanIncomes.CONTENT_URI,
						PROJECTION_SUM,
						curflt,
						null, null
				);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					total = cursor.getDouble(1);
					count  = cursor.getLong(0);
				}
			} finally {
				cursor.close();
			}
		}

		TextView count_textView = (TextView) footer.findViewById(R.id.footer_count);
		count_textView.setText( getText(R.string.misc_total_count).toString() + " " + count );
		TextView total_textView = (TextView) footer.findViewById(R.id.footer_total);

		total_textView.setText( getText(R.string.misc_total_sum).toString() + " " +
				Constants.Currency(total, baseActivity.currencyShort) );

	}

	/**
	 * State of a plan activation that is in progress. It is set in onContextItemSelected and used
	 * in resultOk or resultCancel after the editor returns, so it is saved and restored across
	 * instance state.
	 */
	int     activate_period;
	long    activate_next_date;
	Uri     activate_uri;
	Uri     activate_event_uri;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		// Restores the activation state so that a result from the event editor, request 13, can
		// still finish the activation if the fragment was recreated meanwhile.
		if(savedInstanceState != null)  {
			activate_period = savedInstanceState.getInt("activate_period");
			activate_next_date = savedInstanceState.getLong("activate_next_date");
			if(savedInstanceState.getString("activate_uri") != null)
				activate_uri = Uri.parse( savedInstanceState.getString("activate_uri") );
			if(savedInstanceState.getString("activate_event_uri") != null)
				activate_event_uri = Uri.parse( savedInstanceState.getString("activate_event_uri") );
		}

		// The order must match the switch in bindChildView: once, daily, weekly, monthly, the
		// 91-day entry, yearly, then the manual label.
		periods = new String[] {
			(String) getText(R.string.plan_edit_period_once),
			(String) getText(R.string.plan_edit_period_dayly),
			(String) getText(R.string.plan_edit_period_weekly),
			(String) getText(R.string.plan_edit_period_monthly),
			(String) getText(R.string.plan_edit_period_quadly),
			(String) getText(R.string.plan_edit_period_yearly),
			(String) getText(R.string.plan_edit_period_manual),
		};
		period_manual = (String) getText(R.string.plan_edit_period_manual2);

		if (intentData == null) { intentData = HomeBuh.PlanExpenses.CONTENT_URI; }
		((HBApp)baseActivity.getApplication()).getCurrentCurrency();
		// Any other URI counts as incomes, so intentData also decides which group, event and
		// target tables are used.
		isExpenses = intentData.equals(HomeBuh.PlanExpenses.CONTENT_URI);

		loadFilter(savedInstanceState);
		addEmptyMessage(R.string.misc_new_record);

		// Group rows bind MyDate and _sum, and child rows bind the six plan columns; several of
		// these views are then filled or adjusted by the overrides below.
		m_adapter = new SimpleCursorTreeAdapter(
				baseActivity,
				null,
				R.layout.expenses_list_item_group,
				new String[] {"MyDate", "_sum"},
				new int[] {R.id.mydate, R.id.sum},
				R.layout.plan_list_item,
				new String[] {
					"Account",
					"Category",
					"Note",
					"Money",
					"Quantity",
					"Period" },
				new int[] {
					R.id.account,
					R.id.category,
					R.id.note,
					R.id.total,
					R.id.quantity,
					R.id.period }
				) {

			@Override protected Cursor getChildrenCursor(Cursor groupCursor) {
				// Given the group, we return a cursor for all the children within that group
				long cat = groupCursor.getLong(1);
				return  createChildCursor(
						PROJECTION,
						"MyDate" + "=" + cat + " and "
						+ (isExpenses? "PlanExpenses" : "PlanIncomes") + "." + "NumCurrency"
						+ "=" + baseActivity.getCurrentCurrency(),
						null
				);
			}

			@Override
			protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
				TextView tv = (TextView) view.findViewById(R.id.mydate);
				// Text is set here before calling super; setViewText returns early for mydate and
				// sum, so the adapter does not overwrite this formatted text.
				tv.setText( Constants.unix2str(baseActivity, cursor.getLong(1) ) );
				TextView sum = (TextView) view.findViewById(R.id.sum);
				sum.setText( Constants.Currency(cursor.getDouble(2), baseActivity.currencyShort) );
				setListHeaderColor((View) tv.getParent());

				super.bindGroupView(view, context, cursor, isExpanded);
			}

			@Override
			public void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {

				TextView text = (TextView) view
						.findViewById(R.id.account);
				// Tags are stored before super.bindChildView because the adapter then calls
				// setViewText, which reads them to add the account icon, the parent category and
				// the unit.
				text.setTag(cursor.isNull(5)? null : Integer.valueOf( cursor.getInt(5) ) );

				text = (TextView) view
						.findViewById(R.id.category);
				// A non-null parent category in column 2 makes setViewText show "Parent /
				// Category".
				text.setTag(cursor.isNull(2)? null : cursor.getString(2) );

				text = (TextView) view
						.findViewById(R.id.quantity);
				// Builds quantity plus unit, for example "2 kg", or "( 2 kg )" when the layout
				// contains an isTablet view; setViewText shows this tag instead of the raw
				// quantity.
				text.setTag(
						view.findViewById(R.id.isTablet) != null?
							"( " + cursor.getString(9).toString() +
								(cursor.isNull(8)? "" : ( " " + cursor.getString(8)) ) +
							" )" : 
							cursor.getString(9).toString() +
								(cursor.isNull(8)? "" : ( " " + cursor.getString(8)) )
						
				);
				text = (TextView) view
						.findViewById(R.id.note);
				// Hides the note when it is null or blank, so empty notes take no space in the
				// row.
				text.setVisibility(cursor.isNull(3) || cursor.getString(3).trim().isEmpty() ?
						View.GONE : View.VISIBLE);

				text = (TextView) view
						.findViewById(R.id.total);
				text.setText( Constants.Currency(cursor.getDouble(6), baseActivity.currencyShort) );
				text = (TextView) view
						.findViewById(R.id.period);

				// Column 10 is a period in days. The standard values 0, 1, 7, 30, 91 and 365 map
				// to fixed labels. Any other value, for example 14, shows the manual label
				// followed by String.format(period_manual, 14).
				switch(cursor.getInt(10)) {
					case 0 :
						text.setText( periods[0] );
						break;
					case 1 :
						text.setText( periods[1] );
						break;
					case 7 :
						text.setText( periods[2] );
						break;
					case 30 :
						text.setText( periods[3] );
						break;
					case 91 :
						text.setText( periods[4] );
						break;
					case 365 :
						text.setText( periods[5] );
						break;
					default :
						text.setText( periods[6] + " " + String.format(period_manual, cursor.getInt(10)));
						break;
				}

				super.bindChildView(view, context, cursor, isLastChild);

			}

			@Override
			public void setViewText(TextView v, String text) {

				// These views are filled directly in the bind methods, so the adapter's raw column
				// text is dropped here.
				if (   v.getId() == R.id.mydate
						|| v.getId() == R.id.total
						|| v.getId() == R.id.sum
						|| v.getId() == R.id.period
				) {
					// these views are filled in bindGroupView / bindChildView
					return;
				} else if (v.getId() == R.id.account) {
					// Padding is 3 density-independent pixels, rounded to the nearest pixel; there
					// is no padding and no drawable when the row has no image or no matching image
					// resource.
					v.setCompoundDrawablePadding(v.getTag() == null ? 0 : (int) (3 * baseActivity.scale + 0.5f));
					v.setCompoundDrawablesWithIntrinsicBounds(
							v.getTag() == null || Constants.ACCOUNT_IMAGES_GET((Integer) v.getTag()) == null ?
									null :
										getResources().getDrawable( Constants.ACCOUNT_IMAGES_GET((Integer) v.getTag()) ), null, null, null
							);
				} else if (v.getId() == R.id.category) {
					// The parent category comes from the tag set in bindChildView, for example
					// "Food / Bread".
					text = v.getTag() == null? text : (String) v.getTag() + " / " + text;
				} else if (v.getId() == R.id.quantity) {
					// Visibility is reset first because list rows are recycled, and a row hidden
					// for quantity 1 could otherwise stay hidden.
					v.setVisibility(View.VISIBLE);
					text = v.getTag() == null? text : (String) v.getTag();
					// A quantity of exactly 1, in either the phone or tablet form, is hidden
					// because it adds nothing to the row.
					if(text.equals("1") || text.equals("( 1 )"))  v.setVisibility(View.GONE);
				}
				super.setViewText(v, text);
			}
		};

		footer = View.inflate(baseActivity, R.layout.accountslist_footer, null);
		initFooter(footer);

		// Either hands the footer to linkFooterView or attaches it as a list footer; in both cases
		// the footer must be inflated and initialised before updateFooter runs.
		if(showListFooter)  linkFooterView(footer);
		else  baseListView.addFooterView(footer);

		setListAdapter(m_adapter);

		updateFooter();

		setTitle( isExpenses? R.string.title_plan_exp : R.string.title_plan_inc );

		// The group cursor arrives asynchronously, so the list starts empty and is filled once the
		// query finishes.
		baseActivity.createGroupCursorAsync(
				this,
				PROJECTION_GROUP,
				(isExpenses? "PlanExpenses" : "PlanIncomes") + "." + "NumCurrency"
				+ "=" + baseActivity.getCurrentCurrency(),
				null,
				isExpenses ? HomeBuh.PlanExpensesGroup.CONTENT_URI : HomeBuh.PlanIncomesGroup.CONTENT_URI
		);
		return baseView;

	}

	@Override public void reloadData() {

		// Clears the old groups before the new asynchronous query so no stale data stays on
		// screen, for example after a currency change.
		m_adapter.changeCursor(null);

		baseActivity.createGroupCursorAsync(
				this,
				PROJECTION_GROUP,
				(isExpenses? "PlanExpenses" : "PlanIncomes") + "." + "NumCurrency"
				+ "=" + baseActivity.getCurrentCurrency(),
				null,
				isExpenses ? HomeBuh.PlanExpensesGroup.CONTENT_URI : HomeBuh.PlanIncomesGroup.CONTENT_URI
		);
	}


	@SuppressLint("InlinedApi")
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		super.onCreateOptionsMenu(menu, inflater);
		baseActivity.createCurrencyInMenu(menu);
		// Item 2, insert, is added to the menu unless both showAddBtn and showFab are set;
		// showAddBtn decides whether it appears on the action bar or only in the overflow.
		if( !showAddBtn || !showFab )  menu.add(0, 2, 0, R.string.menu_insert).setIcon(Constants.ADD_ACTION_ICON).setShowAsAction(showAddBtn ? MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT : MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(0, 3, 0, R.string.misc_filter).setIcon(Constants.FILTER_ACTION_ICON).setShowAsAction(  ! showAddBtn ? MenuItem.SHOW_AS_ACTION_NEVER : MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT );
		

		// Generate any additional actions that can be performed on the
		// overall list.  In a normal install, there are no additional
		// actions found here, but this allows other applications to extend
		// our menu with their own actions.
		Intent intent = new Intent(null, intentData);
		intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
		// Adds alternative actions offered by other components for intentData under
		// CATEGORY_ALTERNATIVE.
		menu.addIntentOptions(
				Menu.CATEGORY_ALTERNATIVE, 0, 0,
				new ComponentName(baseActivity, PlanExpandableListFragment.class), null, intent, 0, null);

	}

	@Override public void onPrepareOptionsMenu(Menu menu) {

		super.onPrepareOptionsMenu(menu);

		// If the selected item is a child item,
		// establish specific menu for Action, but not otherwise.
		boolean childSelected = false;
		// With no groups there can be no selected child, so the alternative menu group is removed.
		if(getExpandableListAdapter() != null && getExpandableListAdapter().getGroupCount() > 0) {
			final long lastChild = getSelectedPosition();
			int type = ExpandableListView.getPackedPositionType(lastChild);
			childSelected = type == ExpandableListView.PACKED_POSITION_TYPE_CHILD;
		}

		if(childSelected) {

			Uri uri = ContentUris.withAppendedId(intentData, getSelectedItemId());
			// Build menu...  always starts with the EDIT action...
			Intent[] specifics = new Intent[1];
			specifics[0] = new Intent(Intent.ACTION_EDIT, uri);
			MenuItem[] items = new MenuItem[1];

			// ... is followed by whatever other actions are available...
			Intent intent = new Intent(null, uri);
			intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
			// The edit intent is passed as a specific item so it always appears first; items[0]
			// receives its MenuItem so it can get a shortcut.
			menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0, null, specifics, intent, 0, items);

			// Give a shortcut to the edit action.
			if (items[0] != null) {
				items[0].setShortcut('1', 'e');
				items[0].setIcon(Constants.EDIT_ACTION_ICON);
			}

		} else { 

			menu.removeGroup(Menu.CATEGORY_ALTERNATIVE);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;

		BaseActivity bv = (BaseActivity)baseActivity;

		switch (item.getItemId()) {
			case 2:

				// While the premium button is visible, adding a plan opens PremiumActivity instead
				// of the editor.
				if(premiumBtn != null && premiumBtn.getVisibility() != View.GONE) {
					startActivity(new Intent(baseActivity, PremiumActivity.class));
					return true;
				}

				intent = new Intent(Intent.ACTION_INSERT, intentData);
				bv.launchSubActivity(PlanEditor.class, 1, null, null, intent);
				return true;

			case 3:

				// Passes the current filter bundle, when there is one, so the filter screen opens
				// with the existing settings.
				if(mFilterBundle != null)  intent = new Intent().setData(intentData).putExtras(mFilterBundle);
				else     intent = new Intent().setData(intentData);
				bv.launchSubActivity(ExpensesFilter.class, 2, null, null, intent);

				return true;

		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		ExpandableListView.ExpandableListContextMenuInfo info;

		try {
			info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			Log.e(TAG, "bad menuInfo", e);
			return;
		}

        int type = ExpandableListView.getPackedPositionType(info.packedPosition);
        // Group rows have no context menu; only plan records do.
        if (type != ExpandableListView.PACKED_POSITION_TYPE_CHILD) return;

        int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
        int child = ExpandableListView.getPackedPositionChild(info.packedPosition);

		// Just in case something weird has happened
		Cursor cursor = (Cursor) getExpandableListAdapter().getChild(group, child);
		if (cursor == null) {
			// For some reason the requested item isn't available, do nothing
			return;
		}

		// A row id of -1 is ignored, so no menu is shown for it.
		if(info.id == -1)  return;

		// The title combines the category from column 1 with the formatted money from column 6,
		// and it is kept in mRecordTitle.
		mRecordTitle = cursor.getString(1)  + " (" + Constants.Currency(cursor.getDouble(6), baseActivity.currencyShort) + ")";

		// Setup the menu header
		menu.setHeaderTitle(mRecordTitle);


		// Add menu items
		menu.add(0, 1001, 0, R.string.plan_activate);
		// Item ids 1001, 5 and 1 are the ones onContextItemSelected dispatches on.
		menu.add(0, 5, 0, R.string.menu_change);
		menu.add(0, 1, 0, R.string.menu_delete);

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("activate_period", activate_period);
		outState.putLong("activate_next_date", activate_next_date);
		// URIs are saved only when set, which matches the null checks in onCreateView.
		if(activate_uri != null)  outState.putString("activate_uri", activate_uri.toString() );
		if(activate_event_uri != null)  outState.putString("activate_event_uri", activate_event_uri.toString() );
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		ContextMenu.ContextMenuInfo menuInfo;
		ExpandableListView.ExpandableListContextMenuInfo info;
		try {
			menuInfo = item.getMenuInfo();
			info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			Log.e(TAG, "bad menuInfo", e);
			return false;
		}

		// Get the uri of the note from the list record
        Uri uri = ContentUris.withAppendedId(intentData, info.id);
		
		switch (item.getItemId()) {

			case 5: {

				baseActivity.launchSubActivity(
						PlanEditor.class, 1,
						null, null,
						new Intent(Intent.ACTION_EDIT, uri)); 
				return true; }

			case 1: {
				deleteRecord(uri); 
				return true; }

			case 1001: {
				// activate plan record: create an event and open it in the editor
				activate_uri = uri;
				Calendar cal0 = Constants.nowC();
				int weekDays = 0;

				Cursor c = baseActivity.getContentResolver().query(uri, PlanEventListFragment.PROJECTION_PLAN, null, null, null);
				if(c == null)  return true;
				try {
					if(c.moveToFirst()) {
						activate_period = c.getInt(7);
						activate_next_date = 0;
						weekDays = c.getInt(9);
						Calendar cal1 = (Calendar) cal0.clone();
						// Column 5 holds the plan date in seconds. cal1 and cal start from it,
						// while the event itself is dated today (cal0).
						cal1.setTime(new Date(c.getLong(5) * 1000));
						Calendar cal = (Calendar) cal1.clone();
						int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
						// For any valid day of week the sum is a single nonzero bit, so this test
						// does not change dayOfWeek.
						if(activate_period == 1 && (dayOfWeek == Calendar.MONDAY ? 1 : 0) + 
								(dayOfWeek == Calendar.TUESDAY ? 2 : 0) + 
								(dayOfWeek == Calendar.WEDNESDAY ? 4 : 0) + 
								(dayOfWeek == Calendar.THURSDAY ? 8 : 0) + 
								(dayOfWeek == Calendar.FRIDAY ? 16 : 0) + 
								(dayOfWeek == Calendar.SATURDAY ? 32 : 0) + 
								(dayOfWeek == Calendar.SUNDAY ? 64 : 0) == 0)

							dayOfWeek++;

						ContentValues contentValues = new ContentValues();
						contentValues.put("Account", c.getLong(3));
						contentValues.put("Category", c.getLong(1));
						contentValues.put("Money", c.getDouble(4));
						// The event is dated now, in seconds, and the other values are copied from
						// the plan row.
						contentValues.put("MyDate", cal0.getTime().getTime() / 1000);
						contentValues.put("Quantity", c.getDouble(8));
						contentValues.put("NumCurrency", c.getLong(10));
						if(c.isNull(6 ))  contentValues.putNull("Unit");
						else  contentValues.put("Unit", c.getLong(6));
						if(c.isNull(2 ))  contentValues.putNull("Note");
						else  contentValues.put("Note", c.getString(2));

						// Inserts a temporary event; a null result means the insert failed, and
						// then no editor opens and the plan is left as it was.
						activate_event_uri = baseActivity.getContentResolver().insert(isExpenses? 
								HomeBuh.PlanExpensesEvent.CONTENT_URI : HomeBuh.PlanIncomesEvent.CONTENT_URI, contentValues);

						if(activate_event_uri != null) {

							cal = (Calendar) cal1.clone();

							// cal was just cloned from cal1, so this holds whenever the period is
							// not 0, which means once-only plans never get a next date.
							if(cal1.getTime().getTime() / 1000  <= cal.getTime().getTime() / 1000  && activate_period > 0) {

								// advance to the next plan date
								do {

									// The loop moves cal1 forward until it reaches cal. For a
									// non-daily period one step already passes cal, for example a
									// weekly plan on the 3rd gets the 10th. For daily plans, cal
									// is pushed one day past every day missing from the weekDays
									// mask. With mask 31, Monday to Friday, a Friday plan goes to
									// Saturday (bit 32 is not in the mask, so cal becomes Sunday),
									// then Sunday (bit 64, so cal becomes Monday), then Monday
									// (bit 1 is in the mask), giving Monday as the next date.
									if(activate_period == 1) {
										cal1.add(Calendar.DAY_OF_YEAR, 1);
										dayOfWeek = cal1.get(Calendar.DAY_OF_WEEK);
										// skip days that are not in the weekday mask
										if(  (dayOfWeek == Calendar.MONDAY ? 1 : 0) + 
												(dayOfWeek == Calendar.TUESDAY ? 2 : 0) + 
												(dayOfWeek == Calendar.WEDNESDAY ? 4 : 0) + 
												(dayOfWeek == Calendar.THURSDAY ? 8 : 0) + 
												(dayOfWeek == Calendar.FRIDAY ? 16 : 0) + 
												(dayOfWeek == Calendar.SATURDAY ? 32 : 0) + 
												(dayOfWeek == Calendar.SUNDAY ? 64 : 0) != ((dayOfWeek == Calendar.MONDAY ? 1 : 0) + 
												(dayOfWeek == Calendar.TUESDAY ? 2 : 0) + 
												(dayOfWeek == Calendar.WEDNESDAY ? 4 : 0) + 
												(dayOfWeek == Calendar.THURSDAY ? 8 : 0) + 
												(dayOfWeek == Calendar.FRIDAY ? 16 : 0) + 
												(dayOfWeek == Calendar.SATURDAY ? 32 : 0) + 
												(dayOfWeek == Calendar.SUNDAY ? 64 : 0) & weekDays)) {
											cal = (Calendar) cal1.clone();
											cal.add(Calendar.DAY_OF_YEAR, 1);
										}
									}
									else {

										if(activate_period == 7)  cal1.add(Calendar.WEEK_OF_MONTH, 1);
										else if(activate_period == 30)  cal1.add(Calendar.MONTH, 1);
										else if(activate_period == 91)  cal1.add(Calendar.MONTH, 3);
										else if(activate_period == 365)  cal1.add(Calendar.YEAR, 1);
										else cal1.add(Calendar.DAY_OF_YEAR, activate_period);

									}

									// Records the step that stops the loop, so activate_next_date
									// is the first date at or after cal.
									if(cal1.compareTo(cal) >= 0)  activate_next_date = cal1.getTime().getTime() / 1000;

								} while(cal1.compareTo(cal) < 0);

							}

							// Request code 13 sends the editor's outcome to resultOk or
							// resultCancel, which complete or discard the activation.
							baseActivity.launchSubActivity(
									ExpensesEditor.class, 13,
									null, null, new Intent(Intent.ACTION_EDIT, activate_event_uri));


						}

						return true;

					}
				}
				finally {
					c.close();
				}

				return true; }

		}

		return false;
	}

	@Override
	public void resultOk(Intent data, Integer arg) {

		// Request codes other than 13 go to the base handling unchanged.
		if(arg != 13)  super.resultOk(data, arg);
		else {

			if(activate_event_uri != null && activate_uri != null) {

				// A once-only plan with no next date is deleted after use; a repeating plan gets
				// its MyDate moved to the computed next date.
				if(activate_next_date == 0 && activate_period == 0)
					baseActivity.getContentResolver().delete(activate_uri, null, null);
				else if(activate_next_date > 0) {
					ContentValues contentValues = new ContentValues();
					contentValues.put("MyDate", Long.valueOf(activate_next_date));
					baseActivity.getContentResolver().update(activate_uri, contentValues, null, null);
				}

				// copy the edited event into the real expenses / incomes
				Cursor cursor =  baseActivity.getContentResolver().query(
						activate_event_uri,
						PlanEventListFragment.PROJECTION,
						null,
						null,
						null
				);
				if(cursor != null) {

					try {
						// The event's values, possibly changed in the editor, are copied into a
						// real expense or income record, including the rate from column 14.
						if(cursor.moveToFirst()) {

							ContentValues v = new ContentValues();
							v.put("Account", cursor.getLong(11) );
							v.put("Category", cursor.getLong(10) );
							v.put("NumCurrency", cursor.getLong(13) );
							if(cursor.isNull(12))  v.putNull("Unit");
							else  v.put("Unit", cursor.getLong(12));
							if(cursor.isNull(3))  v.putNull("Note");
							else  v.put("Note", cursor.getString(3));
							v.put("MyDate", cursor.getLong(7) );
							v.put("Money", cursor.getDouble(6) );
							v.put("Rate", cursor.getDouble(14) );
							v.put("Quantity", cursor.getDouble(9) );
							// A failed insert is only printed, and the code goes on to delete the
							// temporary event.
							try {
								baseActivity.getContentResolver().insert(
										isExpenses? HomeBuh.Expenses.CONTENT_URI : HomeBuh.Incomes.CONTENT_URI,
												v);
							} catch (Exception e ) {
								e.printStackTrace();
							}
						}
					} finally {
						cursor.close();
					}

				}

				// The temporary event is always deleted after the editor returns OK, whether or
				// not the copy succeeded.
				baseActivity.getContentResolver().delete(activate_event_uri, null, null);

			}
		}
	}

	@Override
	public void resultCancel(Intent data, Integer arg) {

		// For request 13 a cancelled edit deletes the temporary event, and the plan keeps its date
		// because no update runs.
		if(arg != 13)  super.resultCancel(data, arg);
		else if(activate_event_uri != null) baseActivity.getContentResolver().delete(activate_event_uri, null, null);

	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		BaseActivity bv = (BaseActivity)baseActivity;
		Uri uri = ContentUris.withAppendedId(intentData, id);

		final String action = baseActivity.getIntent().getAction();

		// In pick or get-content mode the chosen plan URI is returned as the activity result;
		// otherwise the plan opens in the editor.
		if(Intent.ACTION_PICK.equals(action) || Intent.ACTION_GET_CONTENT.equals(action)) {
			baseActivity.setResult(Activity.RESULT_OK, (new Intent()).setData(uri));
			baseActivity.finish();
		} else
			bv.launchSubActivity(PlanEditor.class, 1, null, null, new Intent(Intent.ACTION_EDIT, uri));

		return true;
	}

}
