/*
 * Lists the planned expense or income events that have come due and lets the user post them.
 * haveSomeEvents rebuilds the event table at the given URI from the plan rows whose MyDate is at
 * or before now, steps each plan forward by its period, and returns a Bundle keyed "_id"+planId.
 * Each value is 0 for a one-off plan, or the plan's next future MyDate in unix seconds.
 * onCreateView reads a Bundle of that key form from the intent extra "changes", and
 * onSaveInstanceState keeps it across recreation. The first button copies every event into
 * Expenses or Incomes, applies the changes to the plan table and finishes; the second button only
 * finishes.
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
import android.graphics.drawable.Drawable;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.sql.Date;
import java.util.Calendar;

public class PlanEventListFragment extends BaseListFragment
{
	/**
	 * Set from intentData in onCreateView; picks the expense or income tables, the filter prefs
	 * name and the title.
	 */
	Boolean isExpenses = true;
	/**
	 * Keys are "_id" plus a plan id. A value of 0 deletes that plan; any other value becomes its
	 * new MyDate in seconds. Only the first button applies them.
	 */
	private Bundle changes;
	/**
	 * Index 0 is the row count and index 1 the money sum, as read by updateFooter.
	 */
	private static final String[]	PROJECTION_SUM	= new String[] { "_count", "_sum" };
	/**
	 * The adapter, the context menu and the first button read these columns by position, so
	 * reordering the array breaks them.
	 */
	public static final String[]	PROJECTION	= new String[] {"_id",    // 0
													"Category",               // 1
													"CategoryParent",         // 2
													"Note",                   // 3
													"Account",                // 4
													"Image",                  // 5
													"Money",                  // 6
													"MyDate",                 // 7
													"Unit",                   // 8
													"Quantity",               // 9
													"Category_id",           // 10
													"Account_id",            // 11
													"Unit_id",               // 12
													"NumCurrency",            // 13
													"Rate"                   // 14
											};
	/**
	 * haveSomeEvents reads these columns by position.
	 */
	public static final String[]	PROJECTION_PLAN	= new String[] {"_id",    // 0
													"Category_id",               // 1
													"Note",                   // 2
													"Account_id",            // 3
													"Money",                  // 4
													"MyDate",                 // 5
													"Unit_id",                   // 6
													"Period",               // 7
													"Quantity",                // 8
													"Days",                // 9
													"NumCurrency"            // 10
											};
	private static final String TAG = "PlanEventList";
	/**
	 * Deletes every existing event at uri before generating new ones, so each call replaces the
	 * previous list. Returns null if a query or the delete throws, or if no event exists
	 * afterwards; otherwise returns the plan changes.
	 */
	public static Bundle haveSomeEvents(Activity activity, Uri uri)
	{
		Cursor c = null;
		Calendar calendar = Constants.nowC();
		Boolean isExp = uri.equals(HomeBuh.PlanExpensesEvent.CONTENT_URI);
		try
		{
			// Seconds since the epoch, the unit MyDate is stored in; the name says days but the
			// value is seconds.
			Long days = calendar.getTime().getTime() / 1000;
			if (isExp) c = activity.getContentResolver().query(HomeBuh.PlanExpenses.CONTENT_URI, PROJECTION_PLAN, "MyDate" + "<=" + days, null, null);
			else c = activity.getContentResolver().query(HomeBuh.PlanIncomes.CONTENT_URI, PROJECTION_PLAN, "MyDate" + "<=" + days, null, null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		try
		{
			activity.getContentResolver().delete(uri, null, null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		Bundle planchanges=new Bundle();
		if (c != null)
		{
			try
			{
				while (c.moveToNext())
				{
					int period = c.getInt(7);
					int pdays = c.getInt(9);
					// MyDate is in seconds, so it is scaled to milliseconds for Date.
					Date mydate = new Date(c.getLong(5) * 1000);
					// A clone is walked forward so that calendar keeps holding "now" for the
					// comparisons below.
					Calendar calendartmp = (Calendar) calendar.clone();
					calendartmp.setTime(mydate);
					int weekday = calendartmp.get(Calendar.DAY_OF_WEEK);
					int weekdaycur = 0;
					// Days is a weekday bit mask: Monday 1, Tuesday 2, Wednesday 4, up to Sunday
					// 64. For any other period weekdaycur stays 0, and (0 & pdays) == 0 always
					// holds, so every occurrence is inserted.
					if (period == 1) // DAILY
					{
						if (weekday == Calendar.MONDAY) weekdaycur = 1;
						else if (weekday + 0 == Calendar.TUESDAY) weekdaycur = 2;
						else if (weekday + 0 == Calendar.WEDNESDAY) weekdaycur = 4;
						else if (weekday + 0 == Calendar.THURSDAY) weekdaycur = 8;
						else if (weekday + 0 == Calendar.FRIDAY) weekdaycur = 16;
						else if (weekday + 0 == Calendar.SATURDAY) weekdaycur = 32;
						else if (weekday + 0 == Calendar.SUNDAY) weekdaycur = 64;
					}
					do
					{
						ContentValues values = new ContentValues();
						values.put("Account", c.getLong(3)); // ACCOUNT
						values.put("Category", c.getLong(1)); // CATEGORY
						values.put("Money", c.getDouble(4)); // MONEY
						values.put("MyDate", calendartmp.getTime().getTime() / 1000); // MyDate
						values.put("Quantity", c.getDouble(8)); // QUANTITY
						values.put("NumCurrency", c.getLong(10)); // NUMCURRENCY
						if (c.isNull(6)) values.putNull("Unit"); // UNIT
						else values.put("Unit", c.getLong(6));
						if (c.isNull(2)) values.putNull("Note");// NOTE
						else values.put("Note", c.getString(2));
						// Inserts only when the day's bit is set in the mask. With pdays 31
						// (Monday to Friday), a Saturday gives 32 & 31 = 0, which is not 32, so
						// that day is skipped.
						if ((weekdaycur & pdays) == weekdaycur)
						{
							activity.getContentResolver().insert(uri, values);
						}
						// A one-off plan gets exactly one event and is marked 0 so the first
						// button deletes the plan.
						if (period == 0) // Once
						{
						    planchanges.putLong("_id"+c.getString(0), (long) 0);
							break;
						}
						else
						{
							if (period == 1) // DAILY
							{
								// Daily plans move one day at a time, and the weekday bit is
								// recomputed for the next mask check.
								calendartmp.add(Calendar.DAY_OF_YEAR, 1);
								weekday = calendartmp.get(Calendar.DAY_OF_WEEK);
								if (weekday == Calendar.MONDAY) weekdaycur = 1;
								else if (weekday + 0 == Calendar.TUESDAY) weekdaycur = 2;
								else if (weekday + 0 == Calendar.WEDNESDAY) weekdaycur = 4;
								else if (weekday + 0 == Calendar.THURSDAY) weekdaycur = 8;
								else if (weekday + 0 == Calendar.FRIDAY) weekdaycur = 16;
								else if (weekday + 0 == Calendar.SATURDAY) weekdaycur = 32;
								else if (weekday + 0 == Calendar.SUNDAY) weekdaycur = 64;
								else weekdaycur = 0;
							}
							else if (period == 7) // Once o week
							{
								// Adding one WEEK_OF_MONTH moves the date forward seven days.
								calendartmp.add(Calendar.WEEK_OF_MONTH, 1);
							}
							else if (period == 30) // Once a month
							{
								calendartmp.add(Calendar.MONTH, 1);
							}
							else if (period == 91) // Once a quarter
							{
								calendartmp.add(Calendar.MONTH, 3);
							}
							else if (period == 365) // Once at year
							{
								calendartmp.add(Calendar.YEAR, 1);
							}
							else // otherwise days
							{
								// Any other period is a count of days; for example, 14 repeats
								// every two weeks.
								calendartmp.add(Calendar.DAY_OF_YEAR, period);
							}
							// The loop runs while the date is not after now, so this branch fires
							// only on the last pass and stores the first future date. Example: a
							// monthly plan on day 10 of month 1, with now on day 15 of month 3,
							// inserts events for day 10 of months 1, 2 and 3, then stores day 10
							// of month 4.
							if (calendartmp.compareTo(calendar) > 0) // need
							// change date
							{
								planchanges.putLong("_id"+c.getString(0), calendartmp.getTime().getTime() / 1000);
							}
						}
					}
					while (calendartmp.compareTo(calendar) <= 0); // while curent
				    // day < now
				}
			}
			finally
			{
				c.close();
			}
		}
		try
		{
			// Re-reads the rebuilt table so that an empty result is reported as null rather than
			// as an empty Bundle.
			c = activity.getContentResolver().query(uri, PROJECTION, null, null, null);
			if (c != null)
			{
				if (c.getCount() == 0)
				{
					c.close();
					return null;
				}
				c.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		return planchanges;
	}
	@Override
	public String getFilterPrefsName()
	{
		// Gives expense and income event lists separate saved filter settings.
		return (isExpenses ? "PlanExpensesEvent" : "PlanIncomesEvent") + super.getFilterPrefsName();
	}
	// Short name of the currency with the given id; an event may be in another currency than the current one.
	String currencyShort(String currencyId)
	{
		String s = "";
		Cursor c = baseActivity.getContentResolver().query(Uri.withAppendedPath(HomeBuh.Currency.CONTENT_URI, currencyId), new String[] {"NameShort"}, null, null, null);
		if (c != null) try {
			if (c.moveToFirst()) s = c.getString(0);
		} finally {
			c.close();
		}
		return s;
	}
	@Override
	public void	updateFooter () {
	    Double total=0.0;
	    Long count=(long) 0;
	    Cursor c = baseActivity.getContentResolver().query(isExpenses?HomeBuh.PlanExpensesEvent.CONTENT_URI:HomeBuh.PlanIncomesEvent.CONTENT_URI, 
	                                                       PROJECTION_SUM, mFilter, null, null);
	    if (c!=null) try {
	        if (c.moveToFirst())
	        {
	            total=c.getDouble(1);
	            count=c.getLong(0);
	        }
	    } finally {
	        c.close();
	    }
	    TextView footer_count= (TextView) footer.findViewById(R.id.footer_count);
	    footer_count.setText(getText(R.string.misc_total_count).toString()+" "+count);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		baseView = inflater.inflate(R.layout.planeventlist, container, false);
		baseListView=(ListView)baseView.findViewById(android.R.id.list);
		baseListView.setOnCreateContextMenuListener(this);
		// On large layouts the row holding both buttons is hidden.
		if (BaseActivity.mIsLargeLayout) // For Large Monitor
		{
		    View button1 = baseView.findViewById(R.id.button1);
		    View button2 = baseView.findViewById(R.id.button2);
		    if (button1 != null && button2 != null)
		    {
		        ((View) button1.getParent()).setVisibility(View.GONE);
		    }
		}
		
		// Without a data URI nothing can be listed, so the activity closes with no transition
		// animation.
		if (intentData == null)
		{
		    baseActivity.overridePendingTransition(0, 0);
		    baseActivity.finish();
		    return baseView;
		}
		isExpenses=intentData.equals(HomeBuh.PlanExpensesEvent.CONTENT_URI);
		// A fresh start resets the filter and takes the changes from the intent. A restore
		// rebuilds them only from the "_id" keys written by onSaveInstanceState, skipping the
		// other saved keys.
		if (savedInstanceState == null)
		{
            resetFilter();
		            
			changes=baseActivity.getIntent().getBundleExtra("changes");
		}
		else {
		    changes=new Bundle();
		    for (String key : savedInstanceState.keySet()) {
		        if (key.startsWith("_id")) changes.putLong(key,savedInstanceState.getLong(key));
		    }
		}
		loadFilter(savedInstanceState);
		
		// Source columns map in order to the view ids; the trailing numbers are their PROJECTION
		// positions, used by the overrides below.
		m_adapter = new SimpleCursorAdapter(baseActivity, R.layout.expenses_list_item, null, new String[] { 
		        "Account",           // 4
		        "Category",          // 1
				"Note",              // 3
		        "Money",             // 6
		        "Quantity",          // 9
		 }, new int[] {  R.id.account, R.id.category, R.id.note, R.id.total,
			R.id.quantity
		})
		{
			@Override
			public void bindView(View view, Context context, Cursor c)
			{
				TextView mydate_text = (TextView) view.findViewById(R.id.mydate);
				// mydate and mydatepos remember the last bound row. When rows are bound out of
				// order, such as while scrolling up, the previous row's MyDate is read directly,
				// and the cursor is moved back before binding.
				if (mydatepos + 1 != c.getPosition() && !c.isFirst() && !c.isBeforeFirst())
				{
					c.moveToPrevious();
					mydate = c.getLong(7);
					c.moveToNext();
				}
				mydatepos = c.getPosition();
				// Shows a date header only on the first row of each run of equal MyDate values.
				// For example, if rows 5 and 6 share a date, row 6 hides its header.
				if (c.isFirst() || c.getLong(7) != mydate)
				{
					mydate = c.getLong(7);
					mydate_text.setText(Constants.unix2str(baseActivity, c.getLong(7)));
					setListHeaderColor((View)mydate_text.getParent());
					((View)mydate_text.getParent()).setVisibility(View.VISIBLE);
				}
				else ((View)mydate_text.getParent()).setVisibility(View.GONE);
				super.bindView(view, context, c);
			}
            @Override
			public void setViewText(TextView view, String text)
			{
				// The adapter's cursor is positioned on the row being bound, so the other columns
				// of that row can be read here.
				Cursor c = getCursor();
				if (view.getId() == R.id.account)
				{
					// Adds about 3dp of padding, scaled by display density and rounded, only when
					// the account has an image.
					view.setCompoundDrawablePadding(c.isNull(5) ? 0 : (int) (3 * baseActivity.scale + 0.5f));
					Drawable img = null;
					if (!c.isNull(5) && Constants.ACCOUNT_IMAGES_GET(c.getInt(5)) != null) img = getResources().getDrawable(Constants.ACCOUNT_IMAGES_GET(c.getInt(5)));
					view.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
				}
				else if (view.getId() == R.id.category)
				{
					// A category with a parent is shown as "Parent / Child".
					if (!c.isNull(2)) text = c.getString(2)+" / "+text;
				}
				else if (view.getId() == R.id.quantity)
				{
					view.setVisibility(View.VISIBLE);
					// The unit name is appended to the quantity. With no unit, a quantity of "1"
					// is hidden.
					if (!c.isNull(8)) text+=" " + c.getString(8);
					else if (text.equals("1")) view.setVisibility(View.GONE);
				}
				else if (view.getId() == R.id.total)
				{
					// The mapped text is replaced by the money amount formatted with the event's
					// own currency short name.
					text= Constants.Currency(c.getDouble(6),currencyShort(c.getString(13)));
					// A foreign-currency event with no stored rate looks up the Rate table for its
					// exact day. If there is no match, an info icon marks the missing rate.
					if (!c.getString(13).equals(((HBApp) baseActivity.getApplication()).getDefaultCurrency()) && (c.isNull(14) || c.getDouble(14)==0.0))
					{
						Cursor r = baseActivity.getContentResolver().query(HomeBuh.Rate.CONTENT_URI, Constants.PROJECTION_RATE, "MyCurrency"+"="+c.getLong(13)+" AND "+"MyDate"+"="+c.getLong(7), null,"MyDate"+" desc, "+"MyCurrency");
						if (r!=null) 
						{
							try {
								if (!r.moveToFirst())
								{
									view.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_menu_info_details, 0, 0, 0);
								}
							} finally {
								r.close();
							}
						}
					}
				}
				else if (view.getId() == R.id.note)
				{
				    // The note is hidden when it is null or blank.
				    view.setVisibility(c.isNull(3)||text.trim().isEmpty() ? View.GONE : View.VISIBLE);
				}
				super.setViewText(view, text);
			}
		};
		footer = View.inflate(baseActivity, R.layout.accountslist_footer, null);
		initFooter(footer);
		// The footer either goes in a separate footer area or is appended to the list, depending
		// on showListFooter.
		if (showListFooter) this.linkFooterView(footer); else baseListView.addFooterView(footer);
		this.setListAdapter(m_adapter);
		updateFooter();
		this.setTitle(isExpenses ? R.string.planevent_list_title : R.string.planevent_inc_list_title);
		((Button) baseView.findViewById(R.id.button1)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The events are read twice: the first pass checks rates, and the second pass
				// posts the events.
				Cursor c = baseActivity.getContentResolver().query(intentData, PROJECTION, null, null, null);
				// first make sure every foreign-currency event has a rate
				if (c != null)
				{
					try
					{
						// If any foreign-currency event has no rate of its own and no Rate row for
						// its day, the editor opens for that event and nothing is posted.
						while (c.moveToNext())
						{
							if (!c.getString(13).equals(((HBApp) baseActivity.getApplication()).getDefaultCurrency()) && (c.isNull(14) || c.getDouble(14) == 0.0))
							{
								Cursor r = baseActivity.getContentResolver().query(HomeBuh.Rate.CONTENT_URI, Constants.PROJECTION_RATE,"MyCurrency"+"="+c.getLong(13)+" AND "+"MyDate"+"="+c.getLong(7), null, "MyDate"+" desc, "+"MyCurrency");
								if (r != null)
								{
									try
									{
										// continue still runs the finally block, so r is closed
										// before the next event.
										if (r.moveToFirst()) continue;
										Uri uri = ContentUris.withAppendedId(intentData, c.getLong(0));
										baseActivity.launchSubActivity(ExpensesEditor.class, 1, null, null, new Intent(Intent.ACTION_EDIT, uri));
									}
									finally
									{
										r.close();
									}
									// Reached only after the editor has been launched, so the plan
									// changes are not applied and the activity stays open.
									return;
								}
							}
						}
						// Copies each event into a real expense or income. A foreign currency
						// takes the event's rate, or the day's rate (column 1 of PROJECTION_RATE).
						// The default currency gets no Rate.
						if (c.moveToFirst()) do
						{
							ContentValues values = new ContentValues();
							values.put("Account", c.getLong(11));
							values.put("Category", c.getLong(10));
							values.put("NumCurrency", c.getLong(13));
							if (c.isNull(12)) values.putNull("Unit");// UNIT
							else values.put("Unit", c.getLong(12));
							if (c.isNull(3)) values.putNull("Note");// NOTE
							else values.put("Note", c.getString(3));
							values.put("MyDate", c.getLong(7));// MyDate
							values.put("Money", c.getDouble(6));// MONEY
							if (!c.getString(13).equals(((HBApp) baseActivity.getApplication()).getDefaultCurrency()))
							{
								if (c.isNull(14) || c.getDouble(14) == 0.0)
								{
									Cursor r = baseActivity.getContentResolver().query(HomeBuh.Rate.CONTENT_URI, Constants.PROJECTION_RATE,"MyCurrency"+"="+c.getLong(13)+" AND "+"MyDate"+"="+c.getLong(7), null, "MyDate"+" desc, "+"MyCurrency");
									if (r != null)
									{
										try
										{
											if (r.moveToFirst()) values.put("Rate", r.getDouble(1));
										}
										finally
										{
											r.close();
										}
									}
								}
								else values.put("Rate", c.getDouble(14));
							}
							values.put("Quantity", c.getDouble(9));// QUANTITY
							// A failed insert is logged and skipped so that the remaining events
							// are still posted.
							try
							{
							    baseActivity.getContentResolver().insert(isExpenses ? HomeBuh.Expenses.CONTENT_URI
                                        : HomeBuh.Incomes.CONTENT_URI, values);
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
						while (c.moveToNext());
					}
					finally
					{
						c.close();
					}
				}
				
				// substring(3) strips "_id" to recover the plan id. A value of 0 deletes the plan;
				// any other value moves its MyDate to the next due date.
				for (String key : changes.keySet()) {
				    try
				    {
				        Long newdate = changes.getLong(key);
		                if (newdate==0) {
		                    PlanEventListFragment.this.baseActivity.getContentResolver().delete(Uri.
		                                withAppendedPath(isExpenses?HomeBuh.PlanExpenses.CONTENT_URI:HomeBuh.PlanIncomes.CONTENT_URI, 
		                                                 key.substring(3)), null, null);
		                }
		                else {
		                    ContentValues values = new ContentValues();
		                    values.put("MyDate", newdate);
		                    PlanEventListFragment.this.baseActivity.getContentResolver().update(
		                        Uri.withAppendedPath(isExpenses?HomeBuh.PlanExpenses.CONTENT_URI:HomeBuh.PlanIncomes.CONTENT_URI,
		                                             key.substring(3)), values, null, null);
		                }
		            }
		            catch (Exception e)
		            {
		                e.printStackTrace();
		            }
				}
				baseActivity.finish();
			}
		});
		((Button) baseView.findViewById(R.id.button2)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
			    baseActivity.finish();
			}
		});
		// Loads the list in the background; the adapter gets its cursor when the load finishes.
		baseActivity.createCursorAsync(this, PROJECTION, null, null);
		return baseView;
	}
	@Override
	public void reloadData() {
	    // Clearing mydate makes the first row of the new cursor start a fresh date group.
	    mydate = 0l;
	    m_adapter.changeCursor(null);
		baseActivity.createCursorAsync(this, PROJECTION, null, null);
	}
	
	@SuppressLint("InlinedApi")
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);

		// Item id 3 opens the filter in onOptionsItemSelected.
		MenuItem mItem=menu.add(Menu.NONE, 3, Menu.NONE, R.string.misc_filter);
		mItem.setIcon(Constants.FILTER_ACTION_ICON);
		mItem.setShowAsAction(showAddBtn ? MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT : MenuItem.SHOW_AS_ACTION_NEVER);
		Intent intent = new Intent(null, intentData);
		intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
		menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0, new ComponentName(baseActivity, PlanEventListFragment.class), null, intent, 0, null);
		
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		// Alternative actions are offered only when the list has rows; otherwise that menu group
		// is removed.
		boolean haveItems = this.getListAdapter() != null && this.getListAdapter().getCount() > 0;
		if (haveItems)
		{
            Uri uri = ContentUris.withAppendedId(intentData, getSelectedItemId());
            // Append to the
            // menu items for any other activities that can do stuff with it
            // as well. This does a query on the system for any activities that
            // implement the ALTERNATIVE_ACTION for our data, adding a menu item
            // for each one that is found.
            Intent[] specifics = new Intent[1];
            specifics[0] = new Intent(Intent.ACTION_EDIT, uri);
            MenuItem[] items = new MenuItem[1];
            // Offer alternative actions only for the selected event.
            Intent intent = new Intent(null, uri);
            intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
            menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0, null, specifics, intent, 0, items);
            if (items[0] != null)
            {
                // Set the shortcut and icon of the edit item.
                items[0].setShortcut('1', 'e');
                items[0].setIcon(Constants.EDIT_ACTION_ICON);
            }
		}
		else menu.removeGroup(Menu.CATEGORY_ALTERNATIVE);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
        switch (item.getItemId()) {
		case 3:
			// The filter screen gets request code 2 and is passed the current filter extras so
			// they can be edited.
			Integer what_cur = 2;
			Intent intent = mFilterBundle != null ? new Intent().setData(intentData).putExtras(mFilterBundle) : new Intent().setData(intentData);
			baseActivity.launchSubActivity(ExpensesFilter.class, what_cur, null, null, intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
    @Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		AdapterView.AdapterContextMenuInfo info; 
		try {
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			Log.e(TAG, "bad menuInfo", e);
			return;
		}
		Cursor m = (Cursor) getListAdapter().getItem(info.position);
		if (m == null ||  info.id==-1) return;
		// The header shows the category and the amount in the event's currency.
		mRecordTitle =m.getString(1)+" ("+Constants.Currency(m.getDouble(6),currencyShort(m.getString(13)))+")";
		menu.setHeaderTitle(mRecordTitle);
		// Ids 1 and 5 are the cases handled in onContextItemSelected.
		menu.add(Menu.NONE, 1, 0, R.string.planevent_list_cancel);
		menu.add(Menu.NONE, 5, 0, R.string.menu_change);
	}
	@Override
	public boolean onContextItemSelected(MenuItem aItem)
	{
		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) aItem.getMenuInfo();
		} 
		catch (ClassCastException e) {
			Log.e(TAG, "bad menuInfo", e);
			return false;
		}
		switch (aItem.getItemId())
		{
		    case 1:
		    {
				// Deletes only this event row; the plan it came from is left unchanged.
				deleteRecord(ContentUris.withAppendedId(intentData, info.id));
				return true;
			}
		    case 5:
		    {
		    	Uri uri =ContentUris.withAppendedId(intentData, info.id);
		        baseActivity.launchSubActivity(ExpensesEditor.class, 1, null, null, new Intent(Intent.ACTION_EDIT, uri));
		        return true;
		    }
		}
		return false;
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
	    Uri uri = ContentUris.withAppendedId(intentData, id);
		String action = baseActivity.getIntent().getAction();
		// In pick mode the chosen event URI is returned to the caller; otherwise the event opens
		// in the editor.
		if (Intent.ACTION_PICK.equals(action) || Intent.ACTION_GET_CONTENT.equals(action))
		{
		    baseActivity.setResult(Activity.RESULT_OK, new Intent().setData(uri));
		    baseActivity.finish();
		} else {
		    baseActivity.launchSubActivity(ExpensesEditor.class, 1, null, null, new Intent(Intent.ACTION_EDIT, uri));
		}
	}
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Writes each change under its "_id" key so that the restore path in onCreateView can
        // rebuild the Bundle.
        if (changes!=null) {
            for (String key : changes.keySet()) {
                outState.putLong(key, changes.getLong(key));
            }
        }
        super.onSaveInstanceState(outState);
    }
}
