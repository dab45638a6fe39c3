/*
 * Shows exchange records as a flat list in which consecutive rows with the same MyDate share one
 * date header. Each row carries its own header view, and bindView hides it unless the row's date
 * differs from the row above, tracking that date in mydate and mydatepos across calls. Rows come
 * from an asynchronous query with PROJECTION, and the footer shows the adapter's row count. Clicks
 * and menus behave as in ExchangeExpandableListFragment: a row id appended to intentData is
 * returned to a picking caller, opened in ExchangeEditor, or passed to deleteRecord.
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class ExchangeListFragment extends BaseListFragment {
	private static final String TAG = "ExchangeList";
	/**
	 * bindView and setViewText read columns by index: Account 1, currency codes 2 and 3, MyDate 6,
	 * MoneyIn 7, MoneyOut 8, Note 9, Image 10. Reordering the columns breaks those reads.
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

	@Override
	public void updateFooter() {
		((TextView)footer.findViewById(R.id.footer_count)).setText(getText(R.string.misc_total_count).toString()+" "+getListAdapter().getCount());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Falls back to the exchange table when no data URI was supplied; record URIs append ids
		// to intentData.
		if (intentData==null) intentData=HomeBuh.Exchange.CONTENT_URI;
		addEmptyMessage(R.string.misc_new_record);
		// Uses the same row layout as the grouped list's children, including the date header view
		// that bindView shows or hides.
		m_adapter = new SimpleCursorAdapter(baseActivity, R.layout.exchangelist_item, null,
				new String[] {		
					"Account",
					"MoneyIn",
					"MoneyOut",
					"Note"
	            }, 
	            new int[] {
	            	R.id.account,
	            	R.id.moneyin,
	            	R.id.moneyout,
	            	R.id.note
				}
		) {
			@Override 
		    public void bindView(View view, Context context, Cursor cursor) { 				
				// the date header is shown only on the first item of each date
				TextView txtDate = ((TextView)view.findViewById(R.id.mydate));				
				// When rows are bound out of order, as when scrolling back, mydate no longer
				// belongs to the row above, so that row's date is read directly. Binding row 7
				// right after row 6 skips this step; binding row 3 after row 10 moves to row 2 and
				// back.
				if ((mydatepos+1!=cursor.getPosition())&&((!cursor.isFirst())&&(!cursor.isBeforeFirst())))
				{
					cursor.moveToPrevious();				
					mydate = cursor.getLong(6);
					// The cursor is the adapter's shared one, so it must return to the current row
					// before the reads below and in setViewText.
					cursor.moveToNext();
				}
				mydatepos=cursor.getPosition();
				// The header is hidden when the row is not first and has the same date as the row
				// above; the first row always shows it.
				if ((!cursor.isFirst())&&(cursor.getLong(6) == mydate)) ((View)txtDate.getParent()).setVisibility(View.GONE);
				else {
					mydate = cursor.getLong(6); 
					txtDate.setText(Constants.unix2str(baseActivity,(long)cursor.getLong(6)));	//unixtime = getLong(6) - ref to MyDate column
					setListHeaderColor((View)txtDate.getParent());
					((View)txtDate.getParent()).setVisibility(View.VISIBLE);
				}
				super.bindView(view, context, cursor);
		    }
			@Override 
		    public void setViewText(TextView view, String text) {
				if (view.getId() == R.id.account) {
					// getCursor() is the cursor positioned on the row being bound, so Image is
					// read directly. The padding is 3 scaled units rounded, e.g. scale 1.5 gives
					// (int)(4.5+0.5)=5.
					view.setCompoundDrawablePadding(getCursor().isNull(10) ? 0 : (int) (baseActivity.scale * 3f + 0.5f));
					view.setCompoundDrawablesWithIntrinsicBounds((getCursor().isNull(10))||(Constants.ACCOUNT_IMAGES_GET(getCursor().getInt(10))==null) ? null : getResources().getDrawable(Constants.ACCOUNT_IMAGES_GET(getCursor().getInt(10))), null, null, null);
				} else if (view.getId() == R.id.moneyin) text = Constants.MYMONEY(getCursor().getDouble(7))+" "+getCursor().getString(2);
				else if (view.getId() == R.id.moneyout) text = Constants.MYMONEY(getCursor().getDouble(8))+" "+getCursor().getString(3);
				else if (view.getId() == R.id.note) view.setVisibility(getCursor().isNull(9)|| text.trim().isEmpty() ? View.GONE : View.VISIBLE);
				// Every view, including the rewritten amounts, is finally filled by the default
				// text setter.
				super.setViewText(view, text);
		    }
		};
		// The footer is attached one of two ways depending on showListFooter, and must exist
		// before updateFooter writes into it.
		footer = View.inflate(baseActivity, R.layout.accountslist_footer, null);
		initFooter(footer);
		if (showListFooter)
			linkFooterView(footer);
		else
			baseListView.addFooterView(footer);
		setListAdapter(m_adapter);	
		updateFooter();

		// Starts the row query; the updateFooter call above ran before any cursor was attached.
		baseActivity.createCursorAsync(this, PROJECTION, null, null);
		return baseView;
	}
	
    @Override
    public void reloadData() {
        //просто меняем курсор, без пересоздания объектов
    	mydate = 0l;
        // mydate was reset just before this, so no date from the old cursor enters the header
        // comparison for the new rows.
        m_adapter.changeCursor(null);
        baseActivity.createCursorAsync(this, PROJECTION, null, null);
    }

	@SuppressLint("InlinedApi")
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The insert item is added unless both showAddBtn and showFab are set; with showAddBtn it
		// shows in the action bar with text, otherwise in the overflow menu.
		if (!(showAddBtn && showFab))
			menu.add(0, 2, 0, R.string.menu_insert)
			.setIcon(Constants.ADD_ACTION_ICON)
			.setShowAsAction(showAddBtn ? MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT : MenuItem.SHOW_AS_ACTION_NEVER);

        // Generate any additional actions that can be performed on the
        // overall list.	
        Intent intent = new Intent(null, intentData);
        intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
        // Adds items for activities that handle CATEGORY_ALTERNATIVE on the list URI, leaving out
        // the given component.
        menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, Menu.NONE, Menu.NONE,
                new ComponentName(baseActivity, ExchangeListFragment.class), null, intent, 0, null); 
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Item actions are offered whenever the adapter has at least one row.
		boolean haveItems = (getListAdapter() != null && getListAdapter().getCount() > 0);
		if (haveItems) {
	        Uri uri = ContentUris.withAppendedId(intentData, getSelectedItemId());

			// Generate any additional actions that can be performed on the
			// selected item. This allows other applications to extend
			// our menu with their own actions.
			Intent[] specifics = new Intent[1];
			specifics[0] = new Intent(Intent.ACTION_EDIT, uri);
			MenuItem[] items = new MenuItem[1];
			Intent intent = new Intent(null, uri);
			intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
			menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0, null, specifics, intent, 0, items);
			// items[0] stays null when nothing resolves the edit intent; otherwise it gets a
			// shortcut and the edit icon.
			if (items[0] != null) items[0].setShortcut('1', 'e').setIcon(Constants.EDIT_ACTION_ICON);
		} else {
			// If the list is empty, then disable specifics
	        menu.removeGroup(Menu.CATEGORY_ALTERNATIVE);			
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 2:
				// Id 2 is the insert item from onCreateOptionsMenu.
				baseActivity.launchSubActivity(ExchangeEditor.class, 1, null, null, new Intent(Intent.ACTION_INSERT, intentData));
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
        // getItem returns the adapter's cursor moved to the pressed position, so the reads below
        // describe that row.
        Cursor cursor = (Cursor) getListAdapter().getItem(info.position);
        if (cursor == null || info.id==-1) {
            // For some reason the requested item isn't available, do nothing
            return;
        }
		// The title is the account followed, in parentheses, by the outgoing amount and code, a
		// dash, and the incoming amount and code.
		String sTitle = cursor.getString(1)+" ("+Constants.MYMONEY(cursor.getDouble(8))+cursor.getString(3)+"-"+ Constants.MYMONEY(cursor.getDouble(7))+cursor.getString(2)+")"; 
		mRecordTitle = sTitle;
		menu.setHeaderTitle(mRecordTitle);
		// Ids 9, 5 and 1 are handled in onContextItemSelected under baseMenuGroupId.
		menu.add(baseMenuGroupId, 9, Menu.NONE, R.string.menu_dublicate);
		menu.add(baseMenuGroupId, 5, Menu.NONE, R.string.menu_change);
		menu.add(baseMenuGroupId, 1, Menu.NONE, R.string.menu_delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info;
        // Items from other groups are left to other handlers.
        if (item.getGroupId() != baseMenuGroupId) return false;
        try {
             info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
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
            case 9:
            	// Duplicate opens the editor in insert-or-edit mode on the table URI, passing the
            	// source record's URI as the dublicateUri extra.
            	baseActivity.launchSubActivity(ExchangeEditor.class, 1, null, null,
                		new Intent(Intent.ACTION_INSERT_OR_EDIT, intentData).putExtra("dublicateUri", uri.toString()));
                return true;
        }
        return false;
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
        Uri uri = ContentUris.withAppendedId(intentData, id);

		String action = baseActivity.getIntent().getAction();
		// When the activity was started to pick a record, the click returns the record URI as the
		// result and finishes instead of opening the editor.
		if (Intent.ACTION_PICK.equals(action) || Intent.ACTION_GET_CONTENT.equals(action)) {
			// The caller is waiting for us to return a record selected by
			// the user.  They have clicked on one, so return it now.
			baseActivity.setResult(Activity.RESULT_OK, new Intent().setData(uri));
			baseActivity.finish();
		} else {
			// Launch activity to view/edit the currently selected item
			baseActivity.launchSubActivity(ExchangeEditor.class, 1, null, null, new Intent(Intent.ACTION_EDIT, uri));
		}
	}
	
}
