package com.midabex.homebuh;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentUris;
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

public class CreditorsBackListFragment extends BaseListFragment {
	private static final String TAG = "CreditorsList";
	private static final String[] PROJECTION = new String[] { "_id", "Note", "Money",
			"MyDate", "Rate", "Account_id", "Image", "Account" };
	
	private static final String[] PROJECTION_SUM = new String[] {			   				   
		      "_count", "_sum"
	};	
	String creditorid;
	Boolean isCreditors=true;

	@Override
	public void updateFooter() {		
		Double total = 0.0;
		Long count = (long) 0;
  	    // The filter column follows isCreditors, so this must run after onCreateView has set
  	    // isCreditors and creditorid. creditorid is joined into the selection as it stands, with
  	    // no quoting.
  	    Cursor cursor = baseActivity.getContentResolver().query(isCreditors ? HomeBuh.CreditorsBack.CONTENT_URI : HomeBuh.DebtorsBack.CONTENT_URI, PROJECTION_SUM, (isCreditors ? "CiklCred" : "CiklDebt")+"="+creditorid, null, null);
		 if (cursor != null) {
			try {
			    if (cursor.moveToFirst()) {		
						 // The column indexes follow PROJECTION_SUM: 0 is _count, 1 is _sum. With
						 // a null cursor or no first row, the footer shows 0 and 0.0.
						 total = cursor.getDouble(1);
						 				       				
						 count = cursor.getLong(0);										
				}
			} finally {
				cursor.close();
			}
		 }
		 ((TextView)footer.findViewById(R.id.footer_count)).setText(getText(R.string.misc_total_count).toString()+" "+count);
		 ((TextView)footer.findViewById(R.id.footer_total)).setText(getText(R.string.misc_total_sum).toString()+" "+Constants.Currency(total,baseActivity.currencyShort));
	} 
	
	@Override
	public void onStop() {
		super.onStop();
		baseActivity.setResult(Activity.RESULT_OK, null);
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		if (intentData == null){
			 intentData = HomeBuh.CreditorsBack.CONTENT_URI;
		}
		// Any URI other than the CreditorsBack one switches the whole fragment to debtor mode.
		// That mode picks the title, the extra key, the filter column and the footer URI.
		isCreditors = intentData.equals(HomeBuh.CreditorsBack.CONTENT_URI);
		
		if (isCreditors)
			setTitle(R.string.title_creditorsback);
		else 
			setTitle(R.string.title_debtorsback);
		
		final Intent intent = baseActivity.getIntent();
		// The extra key matches the filter column name. Editors launched from here get the same
		// key back, so new records stay tied to this creditor or debtor.
		creditorid = intent.getStringExtra(isCreditors ? "CiklCred" : "CiklDebt");
		// Without an id there is no filter to apply, so the host activity is closed. The adapter
		// and footer are never built on this path.
		if (creditorid==null){
			baseActivity.finish();
			return baseView;
		}
		((HBApp)baseActivity.getApplication()).getCurrentCurrency();
	        		
		addEmptyMessage(R.string.misc_new_record);
        
        m_adapter = new SimpleCursorAdapter(baseActivity, R.layout.creditorsback_list_item, null, 
        									new String[] {"Account", "MyDate", "Note", "Money" }, 
        									new int[] {R.id.account, R.id.mydate, R.id.note, R.id.money }) {
            @Override
            public void setViewText(TextView v, String text) {            
            	// The indexes below follow PROJECTION: 1 Note, 2 Money, 3 MyDate, 6 Image.
            	// Reordering PROJECTION breaks them.
            	Cursor cursor = this.getCursor();
            	if(v.getId() == R.id.account){
            		// Show the account image, if any, to the left of the account name
            		v.setCompoundDrawablePadding(cursor.isNull(6) ? 0 : (int) (3 * baseActivity.scale + 0.5f));
            		// The drawable is set only when Image is not null and ACCOUNT_IMAGES_GET
            		// returns a resource for it. Otherwise the left drawable is cleared, so
            		// recycled rows do not keep an old icon.
            		v.setCompoundDrawablesWithIntrinsicBounds((!cursor.isNull(6) ? (Constants.ACCOUNT_IMAGES_GET(cursor.getInt(6))!=null ? getResources().getDrawable(Constants.ACCOUNT_IMAGES_GET(cursor.getInt(6))) : null) : null), null, null, null);
            	}
 
                if (v.getId() == R.id.mydate) {
                    long date = getCursor().getLong(3);
                    text = Constants.unix2str(baseActivity, date);
                }else
                	if (v.getId() == R.id.money){
                		Double summa = getCursor().getDouble(2);
                		text = Constants.Currency(summa,baseActivity.currencyShort);
                	}else
                		if (v.getId() == R.id.note){
                			// A null or blank note hides the view. It is set back to VISIBLE
                			// otherwise, because list rows are reused.
                			v.setVisibility(getCursor().isNull(1) || text.trim().isEmpty() ? View.GONE : View.VISIBLE);
                		}
                // Pass it up to the default implementation.
                super.setViewText(v, text);
            }
        };
        		
		footer = View.inflate(baseActivity, R.layout.accountslist_footer, null);
		initFooter(footer);
		// Depending on the setting, the footer is either linked through linkFooterView or added to
		// the list. This must happen before setListAdapter.
		if (showListFooter)
			linkFooterView(footer);
		else
			baseListView.addFooterView(footer);
		setListAdapter(m_adapter);
        // Start a background query to load the records list.
        baseActivity.createCursorAsync(this, PROJECTION, (isCreditors ? "CiklCred" : "CiklDebt")+"="+creditorid, null);

		return baseView;
	}
	
	@Override
	public void reloadData(){
		// The old cursor is dropped first, so the list is empty until the async query delivers the
		// new one.
		m_adapter.changeCursor(null);
		baseActivity.createCursorAsync(this, PROJECTION, (isCreditors ? "CiklCred" : "CiklDebt")+"="+creditorid, null);
	}
	
	@SuppressLint("InlinedApi")
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// This is our one standard application action -- inserting a
		// new record into the list.
		super.onCreateOptionsMenu(menu, inflater);
		
		baseActivity.createCurrencyInMenu(menu);
		
		// The insert item is added only when the add button is off or the floating button is off.
		// Its id, Menu.FIRST + 1, is what onOptionsItemSelected handles.
		if(!showAddBtn || !showFab) {
		menu.add(Menu.NONE, Menu.FIRST + 1, Menu.NONE, R.string.menu_insert)
				.setIcon(Constants.ADD_ACTION_ICON)
				.setShowAsAction(showAddBtn ? MenuItem.SHOW_AS_ACTION_WITH_TEXT |
				    	  MenuItem.SHOW_AS_ACTION_ALWAYS : MenuItem.SHOW_AS_ACTION_NEVER);
		}
		// Generate any additional actions that can be performed on the
		// overall list. This allows other applications to extend
		// our menu with their own actions.
		Intent intent = new Intent(null, intentData);
		intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
		menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0, new ComponentName(baseActivity, CreditorsBackListFragment.class), null, intent, 0, null);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Dynamically add the available actions on the selected record.
		// First check whether the list has any items... if not, clear
		// the alternative menu items and bail out.
		boolean haveItems;
		// With no rows there is no record to build an edit URI from, so the alternative group is
		// removed instead.
		haveItems = getListAdapter() != null && getListAdapter().getCount() > 0;
		if (haveItems) {
			// Build menu...  always starts with the EDIT action...
			Uri uri = ContentUris.withAppendedId(intentData, getSelectedItemId());
			Intent[] specifics = new Intent[1];
			specifics[0] = new Intent(Intent.ACTION_EDIT, uri);
			MenuItem[] items = new MenuItem[1];

			// ... is followed by whatever other actions are available...
			Intent intent = new Intent(null, uri);
			intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
			// The items array has one slot, matching the single specific EDIT intent. items[0]
			// stays null if no activity handles it, hence the check below.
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
		switch (item.getItemId()) {
		case Menu.FIRST + 1:
			// Launch activity to insert a new item
			baseActivity.launchSubActivity(CreditorsBackEditor.class, 1, null, null, new Intent(Intent.ACTION_INSERT, intentData).putExtra(isCreditors ? "CiklCred" : "CiklDebt", creditorid));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			Log.e(TAG, "bad menuInfo", e);
			return;
		}
		// If the menu info is not from an adapter, the menu is left empty.
		Cursor cursor = (Cursor) getListAdapter().getItem(info.position);
		// Setup the menu header
		if (cursor == null || info.id == -1L) {
			// For some reason the requested item isn't available, do nothing
			return;
		}
		
		mRecordTitle = Constants.unix2str(baseActivity, cursor.getLong(3))+" (" + Constants.Currency(cursor.getDouble(2),baseActivity.currencyShort) + ")";
		
		menu.setHeaderTitle(mRecordTitle);

		// These ids (9, 5, 1) must match the cases in onContextItemSelected.
		menu.add(Menu.NONE, 9, 0, R.string.menu_dublicate);
		menu.add(Menu.NONE, 5, 0, R.string.menu_change);
		menu.add(Menu.NONE, 1, 0, R.string.menu_delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			Log.e(TAG, "bad menuInfo", e);
			return false;
		}
		Uri noteUri = ContentUris.withAppendedId(intentData, info.id);
		switch (item.getItemId()) {
			case 1: {
				deleteRecord(noteUri);
				return true;
			}
			case 5: {
				// Launch activity to view/edit the currently selected item
				baseActivity.launchSubActivity(CreditorsBackEditor.class, 1, null, null, new Intent(Intent.ACTION_EDIT, noteUri).putExtra((isCreditors ? "CiklCred" : "CiklDebt"), creditorid));
				return true;
			}
			case 9: {
				// A duplicate is an insert on the list URI. The source record is passed as a
				// string extra, not as the intent data.
				baseActivity.launchSubActivity(CreditorsBackEditor.class, 1, null, null, new Intent(Intent.ACTION_INSERT_OR_EDIT, intentData).putExtra("dublicateUri", noteUri.toString()).putExtra(isCreditors ? "CiklCred" : "CiklDebt", creditorid));
				return true;
			}
		}
		return false;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Uri uri = ContentUris.withAppendedId(intentData, id);
		final String action = baseActivity.getIntent().getAction();
		// In pick mode the result is set and the activity is finished, so the picked record
		// reaches the caller before onStop runs.
		if (Intent.ACTION_PICK.equals(action) || Intent.ACTION_GET_CONTENT.equals(action)) {
			// The caller is waiting for us to return a record selected by
			// the user.  They have clicked on one, so return it now.
			baseActivity.setResult(Activity.RESULT_OK, new Intent().setData(uri));
			baseActivity.finish();
		} else
			// Launch activity to view/edit the currently selected item
			baseActivity.launchSubActivity(CreditorsBackEditor.class, 1, null, null, new Intent(Intent.ACTION_EDIT, uri).putExtra(isCreditors ? "CiklCred" : "CiklDebt", creditorid));
	}
}
