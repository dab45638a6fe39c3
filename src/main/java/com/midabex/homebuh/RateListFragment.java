/*
 * Lists currency rates from intentData through a SimpleCursorAdapter that starts with no cursor;
 * createCursorAsync supplies it later, and reloadData drops it and asks again. bindView shows a
 * date header in a row only when that row's MyDate differs from the row above, using the shared
 * fields mydate (last date seen) and mydatepos (last row bound). Taps and the context menu's
 * change item open RateEditor on the row's URI, menu item 2 opens it to insert, and the context
 * delete goes through deleteRecord.
 */
package com.midabex.homebuh;

import android.annotation.SuppressLint;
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

/**
 * Shows currency rates as a flat list, newest date first. The date header is shown inside an
 * item only when its MyDate differs from the previous row.
 */
public class RateListFragment extends BaseListFragment {
	private static final String TAG = "RateList";
	/**
	 * bindView, setViewText and the context menu read columns by index (1 currency, 3 rate, 4
	 * MyDate), so this order must be kept.
	 */
	private static final String[] PROJECTION = new String[] {
		"_id", // 0
		"MyCurrency", // 1
		"MyCurrency_id", // 2
		"Rate", // 3
		"MyDate" // 4
	};

	@Override
	public void updateFooter() {
		((TextView)footer.findViewById(R.id.footer_count)).setText(getText(R.string.misc_total_count).toString()+" "+getListAdapter().getCount());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Without a data URI from the caller, all rates are shown; row ids are appended to this
		// URI for editing and deleting.
		if (intentData==null) intentData=HomeBuh.Rate.CONTENT_URI;
		addEmptyMessage(R.string.misc_new_record);
		m_adapter = new SimpleCursorAdapter(baseActivity, R.layout.rate_list_item, null,
				new String[] {
					"MyCurrency",
					"Rate"
				},
				new int[] {
					R.id.currency,
					R.id.rate
				}
		) {
			@Override
			public void bindView(View view, Context context, Cursor cursor) {
				// the date header is shown only on the first item of each date
				TextView txtDate = ((TextView)view.findViewById(R.id.mydate));
				// mydate is trusted only when the previous bind was the row just above this one.
				if ((mydatepos+1!=cursor.getPosition())&&((!cursor.isFirst())&&(!cursor.isBeforeFirst())))
				{
					// Rows can be bound out of order while scrolling. For example, binding row 5
					// right after row 2 gives 2+1 != 5, so the date is read from row 4 and the
					// cursor is moved back to row 5 before super.bindView reads it.
					cursor.moveToPrevious();
					mydate = cursor.getLong(4);
					cursor.moveToNext();
				}
				mydatepos=cursor.getPosition();
				// The first row always gets a header; a row with the same date as the one above
				// hides the whole header container.
				if ((!cursor.isFirst())&&(cursor.getLong(4) == mydate)) ((View)txtDate.getParent()).setVisibility(View.GONE);
				else {
					mydate = cursor.getLong(4);
					txtDate.setText(Constants.unix2str(baseActivity,(long)cursor.getLong(4)));	//unixtime = getLong(4) - ref to MyDate column
					setListHeaderColor((View)txtDate.getParent());
					((View)txtDate.getParent()).setVisibility(View.VISIBLE);
				}
				super.bindView(view, context, cursor);
			}
			@Override
			public void setViewText(TextView view, String text) {
				// Rates keep four decimals, as RateEditor shows them.
				if (view.getId() == R.id.rate) text = Constants.MYMONEYFORMATTER4.format(getCursor().getDouble(3));
				super.setViewText(view, text);
			}
		};
		// The footer is added before setListAdapter because older ListView versions accept
		// addFooterView only before an adapter is set.
		footer = View.inflate(baseActivity, R.layout.accountslist_footer, null);
		initFooter(footer);
		if (showListFooter)
			linkFooterView(footer);
		else
			baseListView.addFooterView(footer);
		setListAdapter(m_adapter);
		// The adapter has no cursor yet, so this first count is 0.
		updateFooter();

		baseActivity.createCursorAsync(this, PROJECTION, null, null);
		return baseView;
	}

	@Override
	public void reloadData() {
		// Clearing mydate keeps a date from the old cursor from hiding the first header;
		// changeCursor also closes the old cursor.
		mydate = 0l;
		m_adapter.changeCursor(null);
		baseActivity.createCursorAsync(this, PROJECTION, null, null);
	}

	@SuppressLint("InlinedApi")
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The insert item is not added when both the add button and the FAB are shown.
		if (!(showAddBtn && showFab))
			menu.add(0, 2, 0, R.string.menu_insert)
			.setIcon(Constants.ADD_ACTION_ICON)
			.setShowAsAction(showAddBtn ? MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT : MenuItem.SHOW_AS_ACTION_NEVER);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 2:
				baseActivity.launchSubActivity(RateEditor.class, 1, null, null, new Intent(Intent.ACTION_INSERT, intentData));
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info;
        try {
             info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            Log.e(TAG, "bad menuInfo", e);
            return;
        }
        Cursor cursor = (Cursor) getListAdapter().getItem(info.position);
        // A missing cursor or an id of -1 (such as the footer row) gives no menu.
        if (cursor == null || info.id==-1) {
            // For some reason the requested item isn't available, do nothing
            return;
        }
		// Title format: Currency (Rate, date).
		mRecordTitle = cursor.getString(1)+" ("+Constants.MYMONEYFORMATTER4.format(cursor.getDouble(3))+", "+Constants.unix2str(baseActivity, cursor.getLong(4))+")";
		menu.setHeaderTitle(mRecordTitle);
		menu.add(baseMenuGroupId, 5, Menu.NONE, R.string.menu_change);
		menu.add(baseMenuGroupId, 1, Menu.NONE, R.string.menu_delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info;
        if (item.getGroupId() != baseMenuGroupId) return false;
        try {
             info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            Log.e(TAG, "bad menuInfo", e);
            return false;
        }
        // The record URI is the list's URI plus the row's _id.
        Uri uri = ContentUris.withAppendedId(intentData, info.id);
        switch (item.getItemId()) {
            case 1:
            	deleteRecord(uri);
                return true;
            case 5:
            	baseActivity.launchSubActivity(RateEditor.class, 1, null, null, new Intent(Intent.ACTION_EDIT, uri));
                return true;
        }
        return false;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
        // The id comes from the cursor's _id column, which makes this the same URI the context
        // menu's change item builds.
        Uri uri = ContentUris.withAppendedId(intentData, id);
		baseActivity.launchSubActivity(RateEditor.class, 1, null, null, new Intent(Intent.ACTION_EDIT, uri));
	}

}
