/*
 * Lists account transfers in an expandable list grouped by date, with a footer showing the total
 * count of records that match the current filter. The group rows (_id, MyDate) are loaded
 * asynchronously from the transfer-group Uri, and each group's rows are queried separately with an
 * equality filter on that group's MyDate. The options menu opens TransferEditor to add a record
 * and TransferFilter to edit the filter; the filter's result bundle is kept in mFilterBundle,
 * applied, and the list reloaded. Child rows offer duplicate, change and delete through a context
 * menu, and a click returns or edits the record Uri built from intentData plus the row id.
 */
package com.midabex.homebuh;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentUris;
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

@SuppressWarnings("deprecation")
public class TransferExpandableListFragment extends BaseExpandableListFragment {

	private static final String TAG = "TransferList";

	private static final int MENU_DELETE = 1;
	private static final int MENU_ADD = 2;
	private static final int MENU_FILTER = 3;
	private static final int MENU_CHANGE = 5;
	private static final int MENU_DUBLICATE = 9;

	private static final int REQUEST_ADD = 1;
	private static final int REQUEST_FILTER = 25;

	/**
	 * Columns are read by position in bindChildView and onCreateContextMenu, for example 6 for the
	 * amount and 9 and 10 for the image ids, so the order here must match those indices.
	 */
	private static final String[] PROJECTION = new String[] {
		"_id", // 0
		"AccountIn", // 1
		"AccountOut", // 2
		"AccountIn_id", // 3
		"AccountOut_id", // 4
		"MyDate", // 5
		"MyMoney", // 6
		"Note", // 7
		"NumCurrency", // 8
		"AccountIn_image", // 9
		"AccountOut_image", // 10
	};

	/**
	 * The single count column, read at index 0 by updateFooter.
	 */
	private static final String[] PROJECTION_SUM = new String[] {
		"_count" // 0
	};

	/**
	 * Both getChildrenCursor and bindGroupView read MyDate at index 1.
	 */
	private static final String[] PROJECTION_GROUP = new String[] {
		"_id", // 0
		"MyDate", // 1
	};

	@Override
	public String getFilterPrefsName() {
		// Wraps the base name, so a base name "X" yields "AccountTransferGroupXv2".
		return "AccountTransferGroup" + super.getFilterPrefsName() + "v2";
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
		super.onCreateView(layoutInflater, viewGroup, savedInstanceState);
		// Used when no data Uri was given; record Uris, insert intents and alternative menu
		// intents are all built from it.
		if (intentData == null)
			intentData = HomeBuh.AccountTransfer.CONTENT_URI;
		HBApp app = (HBApp) baseActivity.getApplication();
		app.getCurrentCurrency();

		// Filter state is restored before updateFooter runs below, because that method queries
		// with mFilter.
		loadFilter(savedInstanceState);
		addEmptyMessage(R.string.misc_new_record);

		// The adapter starts with no group cursor; rows appear only after the asynchronous group
		// load completes.
		m_adapter = new SimpleCursorTreeAdapter(baseActivity, null,
				R.layout.expenses_list_item_group, new String[] {"MyDate"}, new int[] {R.id.mydate},
				R.layout.transferlist_item, new String[] {"AccountIn", "AccountOut", "Note", "MyMoney"},
				new int[] {R.id.account_in, R.id.account_out, R.id.note, R.id.total}) {

		    @Override
		    protected Cursor getChildrenCursor(Cursor groupCursor) {
		    	// Children match their group exactly, e.g. a group with MyDate 86400 gives the
		    	// filter "MyDate=86400"; the long is concatenated unquoted.
		    	String filter = "MyDate=" + groupCursor.getLong(1);
		    	return createChildCursor(PROJECTION, filter, null);
		    }

		    @Override
		    protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
		        TextView txtView = (TextView) view.findViewById(R.id.mydate);
		        // The formatted date is set here, and setViewText skips R.id.mydate so the super
		        // call cannot overwrite it with the raw number.
		        txtView.setText(Constants.unix2str(baseActivity,cursor.getLong(1)));
		        setListHeaderColor((View)txtView.getParent());
		        super.bindGroupView(view, context, cursor, isExpanded);
		    }

		    @Override
		    public void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
		    	((TextView)view.findViewById(R.id.account_in)).setTag(cursor.isNull(9) ? null : cursor.getInt(9));
		    	((TextView)view.findViewById(R.id.account_out)).setTag(cursor.isNull(10) ? null : cursor.getInt(10));
		    	((TextView)view.findViewById(R.id.note)).setVisibility((!cursor.isNull(7) && !cursor.getString(7).trim().isEmpty()) ? View.VISIBLE : View.GONE);
		    	((TextView)view.findViewById(R.id.total)).setText(Constants.Currency(cursor.getDouble(6), baseActivity.currencyShort));
		    	super.bindChildView(view, context, cursor, isLastChild);
		    }

		    @Override
		    public void setViewText(TextView textView, String text) {
		        int id = textView.getId();
		        // Date and total are already set in the bind methods
		        if (id == R.id.mydate || id == R.id.total)
		        	return;
		        if (id == R.id.account_in || id == R.id.account_out) {
					// Converts 3 dp to pixels with rounding, e.g. scale 2.0 gives 6.5, truncated
					// to 6; the padding is zero when there is no image.
					textView.setCompoundDrawablePadding(textView.getTag() == null ? 0 : (int)(baseActivity.scale * 3 + 0.5f));
					// An icon is drawn only when the tag is present and ACCOUNT_IMAGES_GET returns
					// a resource for it.
					textView.setCompoundDrawablesWithIntrinsicBounds(
							textView.getTag() == null || Constants.ACCOUNT_IMAGES_GET((Integer)textView.getTag()) == null ? 
									null : getResources().getDrawable(Constants.ACCOUNT_IMAGES_GET((Integer)textView.getTag())), 
									null, null, null);
		        }
				super.setViewText(textView, text);
		    }
		};
		footer = View.inflate(baseActivity, R.layout.accountslist_footer, null);
		initFooter(footer);
		// The footer is either linked as a separate view or appended inside the list, depending on
		// showListFooter.
		if (showListFooter)
			linkFooterView(footer);
		else
			baseListView.addFooterView(footer);
		setListAdapter(m_adapter);
		updateFooter();
		baseActivity.createGroupCursorAsync(this, PROJECTION_GROUP, null, null, HomeBuh.AccountTransferGroup.CONTENT_URI);
		return baseView;
	}

	@Override
	public void reloadData() {
		if (m_adapter != null) {
			// Dropping the current cursor empties the list until the new group query arrives;
			// before onCreateView has built the adapter, this method does nothing.
			m_adapter.changeCursor(null);
			baseActivity.createGroupCursorAsync(this, PROJECTION_GROUP, null, null, HomeBuh.AccountTransferGroup.CONTENT_URI);
		}
	}

	@Override
	public void updateFooter() {
		// The count stays 0 when the query returns null or no row.
		Long use = 0L;
		// Counts all transfers under mFilter across every date, not per group.
		Cursor c = baseActivity.getContentResolver().query(HomeBuh.AccountTransfer.CONTENT_URI, PROJECTION_SUM, mFilter, null, null);
		if (c != null) {
			try {
				if (c.moveToFirst())
					use = c.getLong(0);
			} finally {
				c.close();
			}
		}
		TextView tv = (TextView)footer.findViewById(R.id.footer_count);
    	tv.setText(getText(R.string.misc_total_count).toString() + " " + String.valueOf(use));
	}	

	@SuppressLint("InlinedApi")
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		if (baseActivity instanceof BaseListActivity)
			baseActivity.createCurrencyInMenu(menu);
		super.onCreateOptionsMenu(menu, menuInflater);
		// The insert item is added whenever either the add button or the FAB is hidden, and is
		// shown as an action only when showAddBtn is true.
		if (!showAddBtn || !showFab)
			menu.add(0, MENU_ADD, 0, R.string.menu_insert) 
				.setIcon(Constants.ADD_ACTION_ICON)
				.setShowAsAction(showAddBtn ? 
						(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT) : 
						MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(0, MENU_FILTER, 0, R.string.misc_filter) 
			.setIcon(Constants.FILTER_ACTION_ICON)
			.setShowAsAction(showAddBtn ? 
					(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT) : 
					MenuItem.SHOW_AS_ACTION_NEVER);

        // Lets other activities that handle the collection Uri add themselves as alternative menu
        // entries.
        Intent intent = new Intent(null, intentData);
        intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
        menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0, new ComponentName(baseActivity, TransferExpandableListFragment.class), null, intent, 0, null);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Edit options apply only when the selection is a child (record) row; for group rows or an
		// empty list, the alternative group is removed.
		boolean validPosition = (getExpandableListAdapter() != null && getExpandableListAdapter().getGroupCount() > 0 && 
				 ExpandableListView.getPackedPositionType(getSelectedPosition()) == ExpandableListView.PACKED_POSITION_TYPE_CHILD);

		if (validPosition) {
			Uri uri = ContentUris.withAppendedId(intentData, getSelectedItemId());
			Intent[] specifics = new Intent[] {
				new Intent(Intent.ACTION_EDIT, uri)
			};
			MenuItem[] items = new MenuItem[1];

			Intent intent = new Intent(null, uri);
			intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
			// The items array receives the entry created for the specific ACTION_EDIT intent, so
			// only that entry gets the shortcut and icon.
			menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0, null, specifics, intent, 0, items);
			if (items[0] != null) {
				items[0].setShortcut('1', 'e');
				items[0].setIcon(Constants.EDIT_ACTION_ICON);
			}
		} else {
			menu.removeGroup(Menu.CATEGORY_ALTERNATIVE);
		}
	}

	@Override
	public void resultOk(Intent data, Integer requestCode) {
		super.resultOk(data, requestCode);
		switch (requestCode) {
		case REQUEST_ADD:
			// After an add or edit, observers of the account and per-date account views are told
			// to refresh.
			baseActivity.getContentResolver().notifyChange(HomeBuh.Accounts.CONTENT_URI, null);
			baseActivity.getContentResolver().notifyChange(HomeBuh.AccountsDetailsByDate.CONTENT_URI, null);
			break;
		case REQUEST_FILTER:
			// The returned extras are kept so that the next filter launch is prefilled with them.
			mFilterBundle = data.getExtras();
			applyFilter(mFilterBundle);
			reloadData();
			break;
		}
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_ADD:
				baseActivity.launchSubActivity(TransferEditor.class, REQUEST_ADD, null, null, new Intent(Intent.ACTION_INSERT,intentData));
                return true;
            case MENU_FILTER:
				// Passes the previous filter bundle, or no intent at all on first use.
				baseActivity.launchSubActivity(TransferFilter.class, REQUEST_FILTER, null, null, 
						mFilterBundle != null ? new Intent().putExtras(mFilterBundle) : null);
                return true;
        }
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		ExpandableListView.ExpandableListContextMenuInfo info;
		try {
			info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			Log.e(TAG, "bad menuInfo", e);
			return;
		}
		
		// Only record rows get a context menu; group headers return with no items.
		if (ExpandableListView.getPackedPositionType(info.packedPosition) != ExpandableListView.PACKED_POSITION_TYPE_CHILD)
			return;

		int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
		int child = ExpandableListView.getPackedPositionChild(info.packedPosition); 
		Cursor cursor = (Cursor) getExpandableListAdapter().getChild(group, child);		
		if (cursor == null || info.id == -1)
			return;
		// Titles the menu as "outgoing - incoming (amount)", using PROJECTION columns 2, 1 and 6.
		mRecordTitle = cursor.getString(2) + " - " + cursor.getString(1) + " (" + Constants.MYMONEY(cursor.getDouble(6)) + ")";
		menu.setHeaderTitle(mRecordTitle);
		// Items are tagged with baseMenuGroupId so that onContextItemSelected can ignore
		// selections from other menus.
		menu.add(baseMenuGroupId, MENU_DUBLICATE, 0, R.string.menu_dublicate);
		menu.add(baseMenuGroupId, MENU_CHANGE, 0, R.string.menu_change);
		menu.add(baseMenuGroupId, MENU_DELETE, 0, R.string.menu_delete);
    }

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getGroupId() != baseMenuGroupId)
			return false;

		ExpandableListView.ExpandableListContextMenuInfo menuInfo;
		try {
			menuInfo = (ExpandableListView.ExpandableListContextMenuInfo)item.getMenuInfo();
		} catch (ClassCastException e) {
			Log.e(TAG, "bad menuInfo", e);
			return false;
		}

		// menuInfo.id is the child row's _id, so the Uri addresses a single transfer.
		final Uri uri = ContentUris.withAppendedId(intentData, menuInfo.id);
		switch (item.getItemId()) {
		case MENU_DELETE:
			deleteRecord(uri);
			return true;
		case MENU_CHANGE:
			baseActivity.launchSubActivity(TransferEditor.class, REQUEST_ADD, null, null, new Intent(Intent.ACTION_EDIT,uri));
			return true;
		case MENU_DUBLICATE:
			// Duplicating opens the editor on the collection and passes the source record's Uri as
			// the "dublicateUri" extra.
			baseActivity.launchSubActivity(TransferEditor.class, REQUEST_ADD, null, null,
					new Intent(Intent.ACTION_INSERT_OR_EDIT, intentData).putExtra("dublicateUri", uri.toString()));
			return true;
		}
		return false;
	}

    @Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
    	final Uri url = ContentUris.withAppendedId(intentData, id);
	    final String action = baseActivity.getIntent().getAction();
	    // In pick mode the record Uri is set as the result and the activity is finished.
	    if (Intent.ACTION_PICK.equals(action) || Intent.ACTION_GET_CONTENT.equals(action)) {
	    	// The caller is waiting for a record selected by the user,
	    	// so return its Uri to the caller.
	    	baseActivity.setResult(Activity.RESULT_OK, new Intent().setData(url));
	    	baseActivity.finish();
	    } else {
	    	// Launch activity to view/edit the currently selected item
			baseActivity.launchSubActivity(TransferEditor.class, REQUEST_ADD, null, null, new Intent(Intent.ACTION_EDIT, url));
	    }
	    return true;
	}
}
