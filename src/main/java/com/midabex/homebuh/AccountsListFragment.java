/*
 * Lists accounts in an expandable list and manages their options menu, context menu, hide and
 * delete actions and a totals footer. reloadData rebuilds the adapter on each call: it reads the
 * compact display preference, passes a null cursor, and then asks the activity for the group
 * cursor with PROJECTION and the show-hidden selection. The adapter reads columns by their
 * position in PROJECTION and reads the indicator, compactMode and isBlackTheme fields from this
 * fragment. Menu actions store a preference or flip showHiden, then call reloadData and
 * invalidateOptionsMenu so both the list and the menu reflect the new state. Every edit or insert
 * is launched with request code 1, which resultOk answers by reloading.
 */
package com.midabex.homebuh;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;

public class AccountsListFragment extends BaseExpandableListFragment {
	private final static String TAG="AccountsList"; 

	/**
	 * The adapter and the context menu read these columns by index (5 start balance, 8 total, 17
	 * hidden and so on), so reordering or inserting entries shifts every getDouble and getInt call
	 * in them.
	 */
	private static final String[] PROJECTION = new String[] {
			"_id", // 0
			"Name", // 1
			"Name_id", // 2
			"Note", // 3
			"Account", // 4
			"StartBalans", // 5
			"Incomes", // 6
			"Expenses", // 7
			"Total", // 8
			"Image", // 9
			"Exchange", // 10
			"AccountTransfer", // 11
			"Creditors", // 12
			"CreditorsBack", // 13
			"Debtors", // 14
			"DebtorsBack", // 15
			"Other", // 16
			"Hidden", //17
	};

	/**
	 * Filled by reflection in onCreateView; it stays null if the lookup fails.
	 */
	Drawable  indicator = null;
	Boolean isBlackTheme;

	/**
	 * When true, list, footer and menu queries use the selection "Hidden is not null"; when false
	 * they pass no selection.
	 */
	Boolean showHiden=false;
	Boolean compactMode=false;
	/**
	 * Shows a confirm dialog whose checkbox chooses between setting Hidden to 1 on del_uri and
	 * deleting del_uri outright. When finish is true the activity closes after either action;
	 * choosing no does nothing.
	 */
	public  static void removeAccount(final Activity baseActivity,final ViewGroup mainView,final Uri del_uri,final Boolean finish) {
		View content = baseActivity.getLayoutInflater().inflate(
				R.layout.account_delete_dialog,
				(ViewGroup) mainView.findViewById(R.id.root_layout));
		TextView message = (TextView) content.findViewById(R.id.message);
		message.setText(R.string.account_list_delete);

		final CheckBox accOnly = (CheckBox) content.findViewById(R.id.acc_only);
		accOnly.setText(R.string.account_list_only_acc);

		new AlertDialog.Builder(baseActivity)
		.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						{
							// either hide the account or delete it completely
							if (accOnly.isChecked()) {
								ContentValues values = new ContentValues();
								values.put("Hidden", 1);
								baseActivity.getContentResolver().update(del_uri, values, null, null);
							} else baseActivity.getContentResolver().delete(del_uri, null, null);
							if (finish) baseActivity.finish();
						}
					}
				})
		.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {}
		})
		.setView(content).show().setOwnerActivity(baseActivity);
	}

	@Override
	@SuppressLint("SetTextI18n")
	 public void updateFooter() {
		Double total=0D;
		Double expenses=0D;
		Double incomes=0D;
		Long count=0L;
		// Uses the same selection as the list, so the footer follows the show-hidden toggle.
		Cursor s=baseActivity.getContentResolver().query(HomeBuh.AccountsDetailsSum.CONTENT_URI,
				null,
                showHiden ? "Hidden is not null": null, null,null);
		if (s!=null){
			try {
				// Columns read: 0 count, 2 incomes, 3 expenses, 4 total. A null or empty cursor
				// leaves all of them at 0.
				if (s.moveToFirst()){
					total=s.getDouble(4);
					expenses=s.getDouble(3);
					incomes=s.getDouble(2);
					count=s.getLong(0);
				}
			} finally {
				s.close();
			}
		}
		((TextView) footer.findViewById(R.id.footer_count)).setText(getText(R.string.misc_total_count).toString()+" "+count.toString());
		((TextView) footer.findViewById(R.id.footer_total)).setText(getText(R.string.misc_expense_short).toString()+" "+Constants.MYMONEY(expenses)+"\n"
				+getText(R.string.misc_income_short).toString()+" "+Constants.MYMONEY(incomes)+"\n"+
				getText(R.string.misc_total_short).toString()+" "+Constants.MYMONEY(total));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		Integer theme = ((HBApp)baseActivity.getApplication()).getCurrentTheme();
		// Only these two framework themes count as dark, and on them the adapter uses the
		// alternate red.
		isBlackTheme = (theme == android.R.style.Theme_Material || theme == android.R.style.Theme_Holo);

		if (intentData == null)
			intentData = HomeBuh.Accounts.CONTENT_URI;
		addEmptyMessage(R.string.misc_new_record);

		footer = View.inflate(baseActivity,R.layout.accountslist_footer, null);
		initFooter(footer);
		// The footer is linked as a separate view or added as a list footer, depending on
		// showListFooter.
		if (showListFooter) 
			linkFooterView(footer);
		else	
			baseListView.addFooterView(footer);

		// keep the default group indicator to draw it manually in the group rows
		try {
			// Reads the private default group indicator by reflection before it is cleared below,
			// so the adapter can draw it inside its own row layout. If the field is absent,
			// indicator stays null and groups that have children show no indicator image.
			final Field f = ExpandableListView.class.getDeclaredField("mGroupIndicator");
			f.setAccessible(true);
			indicator = (Drawable)f.get(baseListView);
		} catch (final NoSuchFieldException e) {e.printStackTrace();} 
			catch (final IllegalAccessException e) {e.printStackTrace();}
		((ExpandableListView) baseListView).setGroupIndicator(null);
		autoExpandRowCount=0;

		baseListView.setDivider(null);
		baseListView.setDividerHeight(0);

		reloadData();
		return baseView;
	}
	
	@Override
	public void reloadData() {
		// changeCursor(null) on the old adapter closes its cursor before the adapter is replaced.
		if (m_adapter != null)
			m_adapter.changeCursor(null);

		String display_Mode=PreferenceManager.getDefaultSharedPreferences(getActivity()).
				getString("shortListAccountsMode", "1");
		// Only the value "2" selects compact mode; the default "1" or any other value gives the
		// detailed layouts.
		if (display_Mode.equals("2")) compactMode=true;
		else compactMode=false;

		m_adapter = new AccountsListAdapter(this,baseActivity,
				// Pass in the cursor to bind to.
				null,
				// Layout to use for group
				compactMode ? R.layout.accountslist_group_item2 : R.layout.accountslist_group_item,
				// Field from group cursor used to populate the text.
				new String[] {
						"Account",
						"Note",
						"Incomes",
						"Expenses",
						"Total",
						"Other",
				},
				// Fields to show in group views
				new int[] { R.id.account,R.id.note,R.id.incomes,R.id.expenses,R.id.total,R.id.other},
				// Layout to use for children.
				compactMode ? R.layout.accountslist_child_item2 : R.layout.accountslist_child_item,
				// Field from children cursor used to populate the text.
				new String[] {
                        "Expenses",
                        "Incomes",
                        "Exchange",
                        "AccountTransfer",
                        "Creditors",
                        "CreditorsBack",
                        "Debtors",
                        "DebtorsBack",
                        "StartBalans"
				},
				// Fields to show in children views
				new int[] {R.id.expenses,R.id.incomes,R.id.exchange,R.id.accounttransfer,R.id.creditors,R.id.creditorsback,R.id.debtors,R.id.debtorsback,R.id.startbalans}
				);
		setListAdapter(m_adapter);

          // The adapter starts with no cursor; the group cursor is requested here with the same
          // selection rule as the footer.
          baseActivity.createGroupCursorAsync(this, PROJECTION,
				showHiden ? "Hidden is not null": null, null,
                intentData);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu,MenuInflater inflater) {
		if (baseActivity instanceof BaseListActivity) {
			baseActivity.createCurrencyInMenu(menu);
		}	
		super.onCreateOptionsMenu(menu, inflater);

		// Insert is added unless both showAddBtn and showFab are true; it goes in the action bar
		// only when showAddBtn is set.
		if (!showAddBtn || !showFab)
		menu.add(0, 2, 0, R.string.menu_insert)
		.setIcon(Constants.ADD_ACTION_ICON)
		.setShowAsAction(showAddBtn ? MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT : MenuItem.SHOW_AS_ACTION_NEVER);

		// The id is 27 while hidden accounts are shown and 26 otherwise; both ids run the same
		// toggle.
		menu.add(0, showHiden ? 27 : 26, 0, showHiden ? R.string.menu_unshow_hidden : R.string.menu_show_hidden)
				.setIcon(Constants.FILTER_ACTION_ICON)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		// Order value "1" checks item 29 and any other value checks item 28, so exactly one of the
		// two is checked.
		final Boolean sortDebit = PreferenceManager.getDefaultSharedPreferences(getActivity()).
				getString("account_order", "1").equals("1");
		Menu subMenu = menu.addSubMenu(Menu.NONE, 30, Menu.NONE, R.string.account_sort);
		subMenu.add(Menu.NONE, 29, Menu.NONE, R.string.account_sort1).setCheckable(sortDebit)
				.setChecked(sortDebit).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		subMenu.add(Menu.NONE, 28, Menu.NONE, R.string.account_sort2).setCheckable(!sortDebit)
				.setChecked(!sortDebit).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		final Boolean compactView = PreferenceManager.getDefaultSharedPreferences(getActivity()).
				getString("shortListAccountsMode", "1").equals("2");
		Menu subMenu2 = menu.addSubMenu(Menu.NONE, 31, Menu.NONE, R.string.accountsview_pref);
		subMenu2.add(Menu.NONE, 32, Menu.NONE, R.string.accountsview_short).setCheckable(!compactView)
				.setChecked(!compactView).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		subMenu2.add(Menu.NONE, 33, Menu.NONE, R.string.accountsview_detail).setCheckable(compactView)
				.setChecked(compactView).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		Intent intent = new Intent(null, intentData);
		intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
		menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0,new ComponentName(baseActivity, BaseListActivity.class), null, intent, 0, null);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	    // With items, the selected item's id builds the edit alternative; with none, every
	    // alternative action is removed.
	    final boolean haveItems = getListAdapter() != null && getListAdapter().getCount() > 0;

	    if (haveItems) {
	        Uri uri = ContentUris.withAppendedId(intentData, getSelectedItemId());

	        Intent[] specifics = new Intent[1];
	        specifics[0] = new Intent(Intent.ACTION_EDIT, uri);
	        MenuItem[] items = new MenuItem[1];

	        // Build menu...  always starting with the EDIT action...
	        Intent intent = new Intent(null, uri);
	        intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
	        menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0, null, specifics, intent, 0, items);
	        // ... and, if we found anything, set the icon and number:
	        if (items[0] != null) {
	            items[0].setShortcut('1', 'e');
		        items[0].setIcon(Constants.EDIT_ACTION_ICON);
	        }
	    } else {
	        menu.removeGroup(Menu.CATEGORY_ALTERNATIVE);
	    }
	}	
	@Override
	public void resultOk(Intent intent,Integer requestCode){
		// Request code 1 is used by every AccountEditor launch in this fragment and its adapter;
		// after one returns, the list reloads and observers of the per-date details URI are
		// notified.
		if (requestCode != 1)	
			super.resultOk(intent,requestCode);
		else {
			reloadData();
		    baseActivity.getContentResolver().notifyChange(HomeBuh.AccountsDetailsByDate.CONTENT_URI, null);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 2:
			// While the premium button is visible, insert opens PremiumActivity instead of the
			// editor.
			if (premiumBtn != null && premiumBtn.getVisibility() != View.GONE) {
				startActivity(new Intent(baseActivity,PremiumActivity.class));
				return true;
			} else {
				// Launch activity to insert a NEW item
				baseActivity.launchSubActivity(AccountEditor.class, 1, null, null, new Intent(Intent.ACTION_INSERT, intentData));
				return true;
			}
        case 26:
        case 27:
            // Flipping the flag changes the selection for the next reload, and invalidating the
            // menu swaps the toggle's id and title.
            showHiden = !showHiden;
            reloadData();
            baseActivity.invalidateOptionsMenu();
            return true;
            case 28:
				// The preference is written before reloadData, so the reload and the rebuilt menu
				// see the new value.
				PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().
						putString("account_order", "2").apply();
				reloadData();
				baseActivity.invalidateOptionsMenu();
				return true;
			case 29:
				PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().
						putString("account_order", "1").apply();
				reloadData();
				baseActivity.invalidateOptionsMenu();
				return true;
			case 32:
				PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().
						putString("shortListAccountsMode", "1").apply();
				reloadData();
				baseActivity.invalidateOptionsMenu();
				return true;
			case 33:
				PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().
						putString("shortListAccountsMode", "2").apply();
				reloadData();
				baseActivity.invalidateOptionsMenu();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,ContextMenu.ContextMenuInfo menuInfo) {

		ExpandableListView.ExpandableListContextMenuInfo info = null;
		// Tries to get the position of the current item in the adapter
		try {
			info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			Log.e(TAG, "bad menuInfo", e);
			return;
		}
		// Only group rows get a menu; child rows, which repeat their group's account, get none.
		if (ExpandableListView.getPackedPositionType(info.packedPosition) != ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
			return;
		}
		int adapterIndex = ExpandableListView.getPackedPositionGroup(info.packedPosition);
		final Cursor groupCursor = (Cursor) getExpandableListAdapter().getGroup(adapterIndex);
		if (groupCursor == null || info.id == -1L) { return; }

		menu.setHeaderTitle(groupCursor.getString(4));
		// Column 17 picks the opposite action: show for a hidden account, hide otherwise.
		if (groupCursor.getInt(17)!=0){
			menu.add(baseMenuGroupId, 25, 0, R.string.menu_show);
		} else {
			menu.add(baseMenuGroupId, 24, 0, R.string.menu_hide);
		}
		menu.add(baseMenuGroupId, 5, 0, R.string.menu_change);
		menu.add(baseMenuGroupId, 1, 0, R.string.menu_delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Items from other menu groups are left to whichever fragment added them.
		if (item.getGroupId() != baseMenuGroupId) return false;

		ExpandableListView.ExpandableListContextMenuInfo info=null;
		// Tries to get the position of the current item in the adapter
		try {
			info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			Log.e(TAG, "bad menuInfo", e);
			return false;
		}

		final Uri uri2;
        switch (item.getItemId()) {
    	case 24:
			uri2 = ContentUris.withAppendedId(intentData, info.id);
        	  {
				  ContentValues values = new ContentValues();
				  values.put("Hidden", 1);
				  baseActivity.getContentResolver().update(uri2, values, null, null);
          }
          return true;
    	case 25:
			uri2 = ContentUris.withAppendedId(intentData, info.id);
    		{
 			  ContentValues values = new ContentValues();
			  values.put("Hidden", 0);
            baseActivity.getContentResolver().update(uri2, values, null, null);
          }
          return true;
        case 1:
			uri2 = ContentUris.withAppendedId(intentData, info.id);
        	// finish is false, so this activity stays open after the dialog.
        	removeAccount(baseActivity,(ViewGroup)baseView,uri2,false);
    		return true;
    	case 5:
			uri2 = ContentUris.withAppendedId(intentData, info.id);
    		baseActivity.launchSubActivity(AccountEditor.class, 1,
    				null,
    				null,
    				new Intent(Intent.ACTION_EDIT, uri2));
    		return true;
        }
        return false;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Uri uri2 = ContentUris.withAppendedId(intentData, id);

		String action = baseActivity.getIntent().getAction();
		// When started to pick an account, the clicked account's URI is returned as the result and
		// the activity closes; otherwise the account opens in the editor.
		if (Intent.ACTION_PICK.equals(action) || Intent.ACTION_GET_CONTENT.equals(action)) {
			baseActivity.setResult(Activity.RESULT_OK, new Intent().setData(uri2));
			baseActivity.finish();
		} else {
			baseActivity.launchSubActivity(AccountEditor.class,1,null,null,new Intent(Intent.ACTION_EDIT, uri2));
		}	
	}
	
}
