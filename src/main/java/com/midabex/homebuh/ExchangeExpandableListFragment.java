/*
 * Shows exchange records as an expandable list grouped by date. The group cursor (_id, MyDate) is
 * requested asynchronously from the ExchangeGroup URI, and each expanded group builds its own
 * child cursor filtered on that group's MyDate. Child rows show the account with its image, both
 * amounts with currency codes, and a note that is hidden when blank. The footer counts records
 * matching mFilter with a separate query. Clicks and menus append a child's id to intentData; the
 * resulting URI is returned to a picking caller, opened in ExchangeEditor for insert, edit or
 * duplicate, or passed to deleteRecord.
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

public class ExchangeExpandableListFragment extends BaseExpandableListFragment {
	private static final String TAG = "ExchangeList";

	/**
	 * Columns are read by index elsewhere: Account at 1, currency codes at 2 and 3, MoneyIn at 7,
	 * MoneyOut at 8, Note at 9 and Image at 10. Inserting or reordering columns shifts every one
	 * of those reads.
	 */
	private static final String[] PROJECTION = new String[] {		
		"_id", // 0
		"Account", // 1
		"NumCurrencyIn", // 2
		"NumCurrencyOut", // 3
		"NumCurrencyIn_id", // 4
		"NumCurrencyOut_id", // 5
		"MyDate", // 6
		"MoneyIn", // 7
		"MoneyOut", // 8
		"Note", // 9
		"Image" // 10
	};
	/**
	 * MyDate must stay at index 1, because getChildrenCursor and bindGroupView read it as
	 * getLong(1).
	 */
	private static final String[] PROJECTION_GROUP = new String[] {
		"_id",
		"MyDate"
	};
	/**
	 * Asks the provider for a row count instead of rows; only the first column of the first row is
	 * read.
	 */
	private static final String[] PROJECTION_SUM = new String[] { 
			"_count"
	};

	@Override
	public void updateFooter() {
		// Stays 0 when the query returns null or no rows, so the footer then shows a zero total.
		Long counts = 0l;
		Cursor cursor = baseActivity.getContentResolver().query(HomeBuh.Exchange.CONTENT_URI,
				PROJECTION_SUM, mFilter, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					counts=cursor.getLong(0);
				}
			} finally {
				cursor.close();
			}
		}
	
		((TextView)footer.findViewById(R.id.footer_count)).setText(getText(R.string.misc_total_count).toString() + " " + counts);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Falls back to the exchange table when no data URI was supplied; every record URI built
		// later appends an id to intentData.
		if (intentData==null) intentData=HomeBuh.Exchange.CONTENT_URI;
		addEmptyMessage(R.string.misc_new_record);
		// Created with a null group cursor, so the list shows nothing until a group cursor is
		// handed to the adapter.
		m_adapter = new SimpleCursorTreeAdapter(baseActivity, 
				null,
				R.layout.expenses_list_item_group, 
				new String[] { "MyDate" }, // <root> column name
				new int[] { R.id.mydate },	// <root> view id name
				R.layout.exchangelist_item, 
				new String[] { 
					"Account",
					"MoneyIn",
					"MoneyOut",
					"Note"
				},			 // <leaf> item column name
				new int[] { 
					R.id.account,			// <leaf> -> <account> 
					R.id.moneyin,				// <leaf> -> <moneyin> 
					R.id.moneyout,				// <leaf> -> <moneyout> 
					R.id.note					// <leaf> -> <note> 
				} ) { 				
			// <leaf> item. item has properties: Account, NumCurrencyIn, MoneyIn, NumCurrencyOut, MoneyOut, Note
			@Override
			protected Cursor getChildrenCursor(Cursor groupCursor) {
				// Selects the child rows whose MyDate equals the group's value; a group with
				// MyDate 1700000000 yields the selection MyDate=1700000000. The value is
				// concatenated into the string, not passed as a selection argument.
				String mydate = "MyDate"+"="+groupCursor.getLong(1);
				// getLong(1) - ref to group view item
				return createChildCursor(PROJECTION, mydate, null);
			}
			@Override 
			public void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {			
				((TextView)view.findViewById(R.id.account)).setTag(cursor.isNull(10) ? null : cursor.getInt(10));
				((TextView)view.findViewById(R.id.note)).setVisibility(cursor.isNull(9)|| cursor.getString(9).trim().isEmpty() ? View.GONE : View.VISIBLE);
				((TextView)view.findViewById(R.id.moneyin)).setText(Constants.Currency(cursor.getDouble(7), cursor.getString(2)));				
				((TextView)view.findViewById(R.id.moneyout)).setText(Constants.Currency(cursor.getDouble(8), cursor.getString(3)));				
				super.bindChildView(view, context, cursor, isLastChild);
			}
			@Override 
			protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {				
				//<root> item has property: mydate
				TextView txtDate =((TextView)view.findViewById(R.id.mydate));
				txtDate.setText(Constants.unix2str(baseActivity,(long)cursor.getLong(1)));	//unixtime = getLong(1) - ref to MyDate column of the group cursor
				setListHeaderColor((View)txtDate.getParent());
				super.bindGroupView(view, context, cursor, isExpanded);
			}
			@Override 
		    public void setViewText(TextView view, String text) {
				// date and money views are filled in bindGroupView/bindChildView
				if ((view.getId() != R.id.mydate) && (view.getId() != R.id.moneyin) && (view.getId() != R.id.moneyout)) {
					if ((view.getId() == R.id.account)) {						
						// Adds padding only when an image id is present: 3 scaled units rounded to
						// the nearest pixel, e.g. scale 2.0 gives (int)(6.0+0.5)=6.
						view.setCompoundDrawablePadding(view.getTag()==null ? 0 : (int) (baseActivity.scale * 3f + 0.5f));
						// No icon is shown when the tag is null or the id maps to no drawable;
						// otherwise the drawable sits left of the account text.
						view.setCompoundDrawablesWithIntrinsicBounds((view.getTag()==null)||(Constants.ACCOUNT_IMAGES_GET((Integer)view.getTag())==null) ? null : getResources().getDrawable(Constants.ACCOUNT_IMAGES_GET((Integer)view.getTag())), null, null, null);							
					}
					super.setViewText(view, text);
				} 
		    }
		};
		// The footer is either linked through the base class or added as a list footer, depending
		// on showListFooter. It must exist before updateFooter writes the count into it.
		footer = View.inflate(baseActivity, R.layout.accountslist_footer, null);
		initFooter(footer);
		if (showListFooter)
			linkFooterView(footer);
		else
			baseListView.addFooterView(footer);
		setListAdapter(m_adapter);	
		updateFooter();

		// Prepare the loader.  Either re-connect with an existing one,
		// or start a new one.
		baseActivity.createGroupCursorAsync(this, PROJECTION_GROUP, null, null, HomeBuh.ExchangeGroup.CONTENT_URI);

		return baseView;
	}
	
    @Override
    public void reloadData() {
        //просто меняем курсор, без пересоздания объектов
        m_adapter.changeCursor(null);
        // Repeats the group query from onCreateView, so grouping and projection stay the same
        // after a reload; the list stays empty until the new cursor arrives.
        baseActivity.createGroupCursorAsync(this, PROJECTION_GROUP, null, null, HomeBuh.ExchangeGroup.CONTENT_URI);
    }

	@Override
	public String getFilterPrefsName() {
		// The prefix keeps this list's filter preferences apart from others built on the same base
		// name.
		return "ExchangeGroup"+super.getFilterPrefsName();
	}

	@SuppressLint("InlinedApi")
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The insert item is added unless both showAddBtn and showFab are set. With showAddBtn it
		// shows in the action bar with text; otherwise it goes to the overflow menu.
		if (!(showAddBtn && showFab))
			menu.add(0, 2, 0, R.string.menu_insert)
			.setIcon(Constants.ADD_ACTION_ICON)
			.setShowAsAction(showAddBtn ? MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT : MenuItem.SHOW_AS_ACTION_NEVER);
		
        // Generate any additional actions that can be performed on the
        // overall list.	
        Intent intent = new Intent(null, intentData);
        intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
        // Adds items for activities that handle CATEGORY_ALTERNATIVE on the list URI; the given
        // component itself is left out of the results.
        menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0,
                new ComponentName(baseActivity, ExchangeExpandableListFragment.class), null, intent, 0, null); 
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Item actions are offered only when the adapter has groups and the current selection is a
		// child row, not a date header.
		boolean haveItems = (getExpandableListAdapter() != null && getExpandableListAdapter().getGroupCount() > 0) && 
			(ExpandableListView.getPackedPositionType(getSelectedPosition()) == ExpandableListView.PACKED_POSITION_TYPE_CHILD);
		if (haveItems) {
	        Uri uri = ContentUris.withAppendedId(intentData, getSelectedItemId());

			// Generate any additional actions that can be performed on the
			// selected item. This allows other applications to extend
			// our menu with their own actions.
			Intent[] specifics = new Intent[1];
			// The explicit edit intent becomes the first generated item, which items[0] receives
			// so it can get a shortcut and an icon.
			specifics[0] = new Intent(Intent.ACTION_EDIT, uri);
			MenuItem[] items = new MenuItem[1];
			Intent intent = new Intent(null, uri);
			intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
			menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0, null, specifics, intent, 0, items);
			// items[0] stays null when nothing resolves the edit intent.
			if (items[0] != null) items[0].setShortcut('1', 'e').setIcon(Constants.EDIT_ACTION_ICON);
		} else {
			// If the list is empty, then disable specifics
	        menu.removeGroup(Menu.CATEGORY_ALTERNATIVE); 	        	
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Id 2 is the insert item added in onCreateOptionsMenu; it opens the editor on the
			// table URI.
			case 2:
				baseActivity.launchSubActivity(ExchangeEditor.class, 1, null, null, new Intent(Intent.ACTION_INSERT, intentData));
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
        ExpandableListView.ExpandableListContextMenuInfo info;
        try {
             info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            Log.e(TAG, "bad menuInfo", e);
            return;
        }

        // Only child rows get a context menu; a long press on a date header adds no items.
        if (ExpandableListView.getPackedPositionType(info.packedPosition)!=ExpandableListView.PACKED_POSITION_TYPE_CHILD) return;
        int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
        int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
        // getChild returns the child cursor moved to the pressed row, so the column reads below
        // describe that record.
        Cursor cursor = (Cursor) getExpandableListAdapter().getChild(groupPos, childPos);
        if (cursor == null || info.id==-1) {
            // For some reason the requested item isn't available, do nothing
            return;
        }
		// The title is the account followed, in parentheses, by the outgoing amount and code, a
		// dash, and the incoming amount and code.
		String sTitle = cursor.getString(1)+" ("+Constants.MYMONEY(cursor.getDouble(8))+cursor.getString(3)+"-"+ Constants.MYMONEY(cursor.getDouble(7))+cursor.getString(2)+")"; 
		mRecordTitle = sTitle;
		menu.setHeaderTitle(mRecordTitle);
		// Item ids 9, 5 and 1 are handled in onContextItemSelected; baseMenuGroupId marks these
		// items as this fragment's own.
		menu.add(baseMenuGroupId, 9, Menu.NONE, R.string.menu_dublicate);
		menu.add(baseMenuGroupId, 5, Menu.NONE, R.string.menu_change);
		menu.add(baseMenuGroupId, 1, Menu.NONE, R.string.menu_delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
        // Items from other groups are left to other handlers by returning false.
        if (item.getGroupId() != baseMenuGroupId) return false;
        ExpandableListView.ExpandableListContextMenuInfo info;
        try {
             info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            Log.e(TAG, "bad menuInfo", e);
            return false;
        }
        // Get the selected item out the Adapter
        Uri uri = ContentUris.withAppendedId(intentData, info.id);
        switch (item.getItemId()) {
            case 1:
            	deleteRecord(uri);
                return true;
            case 5:
            	baseActivity.launchSubActivity(ExchangeEditor.class, 1, null, null, new Intent(Intent.ACTION_EDIT, uri));
                return true;
            // Duplicate opens the editor in insert-or-edit mode on the table URI and passes the
            // source record's URI as the dublicateUri extra.
            case 9:
            	baseActivity.launchSubActivity(ExchangeEditor.class, 1, null, null,
            		new Intent(Intent.ACTION_INSERT_OR_EDIT, intentData).putExtra("dublicateUri", uri.toString()));
                return true;
        }
        return false;
	}
	
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
			int childPosition, long id) { 
        Uri uri = ContentUris.withAppendedId(intentData, id);

		String action = baseActivity.getIntent().getAction();
		// When the activity was started to pick a record, a click ends it with the record URI as
		// its result instead of opening the editor.
		if (Intent.ACTION_PICK.equals(action) || Intent.ACTION_GET_CONTENT.equals(action)) {
			// The caller is waiting for us to return a record selected by
			// the user.  They have clicked on one, so return it now.
			baseActivity.setResult(Activity.RESULT_OK, new Intent().setData(uri));
			baseActivity.finish();
		} else {
			// Launch activity to view/edit the currently selected item
			baseActivity.launchSubActivity(ExchangeEditor.class, 1, null, null, new Intent(Intent.ACTION_EDIT, uri));
		}
				
		// Returning true marks the click as handled.
		return true;
	}
}
