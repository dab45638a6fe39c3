/*
 * Shows the currency table as a list and lets the user add, edit, pick or delete currencies. The
 * adapter starts with no cursor; onCreateView and reloadData ask the hosting activity to load
 * PROJECTION asynchronously, and afterCursorLoad then refreshes the navigation drawer count. Menu,
 * context-menu and click handlers turn the selected row id into a content URI under intentData and
 * open CurrencyEditor with request code 1. Deleting a currency also re-reads the row flagged
 * CurDefault=1, makes it the app default and rewrites the mRate flags of fixed CurrencyList rows
 * to match it.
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

public class CurrencyListFragment  extends BaseListFragment  {

    /**
     * Column order matters: handlers read by position, with 1 as CurDefault, 2 as NameCurrency for
     * titles, 4 as NameShort for the combined label and 5 as NumCurrencyUser.
     */
    private static final String[] PROJECTION = new String[] {
    	"_id",// 0
    	"CurDefault",// 1
        "NameCurrency",// 2   
        "NameFull",// 3
        "NameShort",// 4
        "NumCurrencyUser",// 5      
    };

	private final static String TAG = "CurrencyList";
	
    @Override
	public void updateFooter() {
		// Counts adapter rows, so it shows zero until the async cursor arrives and must be called
		// again after each load.
		TextView cnt=((TextView)footer.findViewById(R.id.footer_count));
		cnt.setText(getText(R.string.misc_total_count).toString()+" "+String.valueOf(getListAdapter().getCount()));
	}
    
    /**
     * Asks for confirmation first; nothing is deleted unless the positive button is pressed.
     */
    private void deleteCurrency(final Uri uri, String nameCurrency, String numCurrencyUser) {
		new AlertDialog.Builder(baseActivity)
			.setMessage(String.format(getText(R.string.currency_list_del_warning).toString(), nameCurrency))
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
					 // Удаление выбранной валюты
					baseActivity.getContentResolver().delete(uri, null, null);
					// Выбор валюты по умолчанию
					String newDefault = "";
					// Looks up the currency still flagged as default after the delete; column 0 is
					// its CurrencyList value, which selects the flag pattern below, and column 1
					// is its _id, stored as the app default.
					Cursor cur=baseActivity.getContentResolver().query(HomeBuh.Currency.CONTENT_URI, new String[]{"CurrencyList","_id"}, "CurDefault=1", null, null);
					if (cur!=null) {
						try {
							// If no row is flagged default, newDefault stays empty, the app
							// default is left as it was, and none of the four branches below runs.
							if (cur.moveToFirst()) {
								newDefault = cur.getString(0);
								((HBApp)baseActivity.getApplication()).setDefaultCurrency(cur.getString(1));
							}
						} finally {
							cur.close();
						}
					}
					
					//Новые текущие валюты после удаления
					ContentValues cv  = new ContentValues();
					// cv sets the mRate flag to 1 and cv2 clears it to 0; each branch below writes
					// one of them to three of the fixed CurrencyList rows.
					ContentValues cv2 = new ContentValues();
					cv.put("mRate", 1);
					cv2.put("mRate", 0);
					// Перезаписываем текущие!!!
					// Флаги курса зависят от кода валюты по умолчанию
					if (newDefault.equals("1")){
						baseActivity.getContentResolver().update(HomeBuh.Currency.CONTENT_URI, cv2, "CurrencyList="+"153", null);
				    	baseActivity.getContentResolver().update(HomeBuh.Currency.CONTENT_URI, cv2, "CurrencyList="+"51", null);
						baseActivity.getContentResolver().update(HomeBuh.Currency.CONTENT_URI, cv2, "CurrencyList="+"2", null);
						}
					if (newDefault.equals("2")){
						baseActivity.getContentResolver().update(HomeBuh.Currency.CONTENT_URI, cv, "CurrencyList="+"153", null);
						baseActivity.getContentResolver().update(HomeBuh.Currency.CONTENT_URI, cv, "CurrencyList="+"1", null);  
						baseActivity.getContentResolver().update(HomeBuh.Currency.CONTENT_URI, cv2, "CurrencyList="+"51", null);
					}
					if (newDefault.equals("51")){
						baseActivity.getContentResolver().update(HomeBuh.Currency.CONTENT_URI, cv, "CurrencyList="+"153", null);
						baseActivity.getContentResolver().update(HomeBuh.Currency.CONTENT_URI, cv, "CurrencyList="+"1", null);  
						baseActivity.getContentResolver().update(HomeBuh.Currency.CONTENT_URI, cv, "CurrencyList="+"2", null);
					}
					if (newDefault.equals("153")){
						baseActivity.getContentResolver().update(HomeBuh.Currency.CONTENT_URI, cv, "CurrencyList="+"1", null);
						baseActivity.getContentResolver().update(HomeBuh.Currency.CONTENT_URI, cv2, "CurrencyList="+"51", null); 
						baseActivity.getContentResolver().update(HomeBuh.Currency.CONTENT_URI, cv2, "CurrencyList="+"2", null);
					}
				}
			}
		)
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// User clicked cancel. Do nothing.
			}
		})
		.show().setOwnerActivity(baseActivity);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// The superclass builds baseView, baseListView and the footer fields used below, so it
    	// must run first.
    	super.onCreateView(inflater, container, savedInstanceState);

        // Without a data URI from the launching intent, the fragment falls back to the whole
        // currency table.
        if (intentData == null)
        	intentData = HomeBuh.Currency.CONTENT_URI;

        // Message shown when the list is empty.
        addEmptyMessage(R.string.misc_new_record);

		/* Initialize the list adapter; setViewText formats the cursor data. */
        m_adapter = new SimpleCursorAdapter(baseActivity,R.layout.currencylist_item, null, // Data will be placed later
	            new String[]{ "NumCurrencyUser", "NameCurrency", "NameFull", "CurDefault"},
	            new int[] { R.id.numuser, R.id.currency, R.id.shortname, R.id.note}
		) {
			// Rewrites cell text per target view before binding, using the adapter's current
			// cursor row for the extra columns.
			@Override
			public void setViewText(TextView aV, String aTxt) {
				if (aV.getId()==R.id.numuser || aV.getId()==R.id.currency) {
					// fall through
				} else if (aV.getId()==R.id.shortname) {
					// The shortname view shows NameFull and NameShort together, for example "A"
					// and "B" give "A / B".
					aTxt=aTxt+" / "+getCursor().getString(4);
				} else if (aV.getId()==R.id.note) {
					// The note view is hidden for non-default rows; for the default row
					// (CurDefault 1) its text becomes the localized default label.
					aV.setVisibility(getCursor().getLong(1)==0?View.GONE:View.VISIBLE);
					if (getCursor().getLong(1)==1)
						aTxt=getText(R.string.currency_list_default).toString();
				}
				super.setViewText(aV, aTxt);
			}
		};

    	footer=View.inflate (baseActivity, R.layout.accountslist_footer, null);
		initFooter(footer);
		
		// The footer goes either into a separate footer area or at the end of the list, depending
		// on the showListFooter setting.
		if (showListFooter)
			linkFooterView(footer);
		else	
			baseListView.addFooterView(footer);
		
		
		setListAdapter(m_adapter);
		updateFooter();
        
		// Loads the cursor off the main thread; the adapter gets it later through the base class's
		// afterCursorLoad.
		baseActivity.createCursorAsync(this,PROJECTION, null, null);
        
        return baseView;
    }

    @Override
    public void reloadData() {
    	if (m_adapter!=null) {
			// Detaching the old cursor first (changeCursor also closes it) keeps the list from
			// showing stale rows while the new query runs.
			m_adapter.changeCursor(null);
    		baseActivity.createCursorAsync(this, PROJECTION, null, null);
    	}
    }

    @Override
    public void afterCursorLoad(Cursor cursor) {
    	super.afterCursorLoad(cursor);
    	// Only navigation activities have a drawer whose item count needs the new currency total.
    	if (m_adapter!=null && baseActivity instanceof BaseNavigationActivity)
			((BaseNavigationActivity)baseActivity).updateDrawerList(m_adapter.getCount());
    }

    @SuppressLint("InlinedApi")
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	super.onCreateOptionsMenu(menu, inflater);

		//Добавляем обычные опции (используются всегда, но если кнопки записи уже размещены - не размещаем)
		if (!showAddBtn || !showFab) menu.add(0, 2, 0, R.string.menu_insert).setIcon(Constants.ADD_ACTION_ICON).setShowAsAction(showAddBtn?MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT:MenuItem.SHOW_AS_ACTION_NEVER);
		
    	// Generate any additional actions that can be performed on the
        // overall list.  In a normal install, there are no additional
        // actions found here, but this allows other applications to extend
        // our menu with their own actions.
        Intent intent = new Intent(null, intentData);
        intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
        // Lets other installed components declaring CATEGORY_ALTERNATIVE for this data URI add
        // their own actions to the menu.
        menu.addIntentOptions(
                Menu.CATEGORY_ALTERNATIVE, 0, 0,
                new ComponentName(baseActivity, CurrencyListFragment.class), null, intent, 0, null);
    }
    
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Per-item alternative actions make sense only when a row exists to act on; otherwise any
        // earlier added ones are removed.
        boolean hasItems = getListAdapter()!=null && getListAdapter().getCount()>0;
        if (hasItems) {
	        Uri uri = ContentUris.withAppendedId(intentData,getSelectedItemId());
	
	        Intent[] specifics = new Intent[1];
	        specifics[0] = new Intent(Intent.ACTION_EDIT, uri);
	        MenuItem[] items = new MenuItem[1];
	
	        Intent intent = new Intent(null, uri);
	        intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
	        // The explicit ACTION_EDIT intent is placed first, and items[0] receives the menu item
	        // created for it, if any.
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
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
	        case 2:
	    		// While the premium button is visible, the insert action opens the premium screen
	    		// instead of the editor.
	    		if (premiumBtn!=null && premiumBtn.getVisibility()!=View.GONE) {
	    			startActivity(new Intent(baseActivity, PremiumActivity.class));
	    			return true;
	    		}
		    		
    			// With eight or more currencies the user must confirm before another one is added;
    			// below that the editor opens directly.
    			if (getListAdapter().getCount()>=8 // если валют 8 и больше - то спросим, добавлять ли следующую валюту
    			) {
        			new AlertDialog.Builder(baseActivity)
    	    				.setMessage(R.string.currency_warning)
    	    				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
    	    			public void onClick(DialogInterface dialog, int whichButton) {
        	    			baseActivity.launchSubActivity(CurrencyEditor.class, 1, null, null, new Intent(Intent.ACTION_INSERT, intentData));
    	    			}
        			})
        			.setNegativeButton(R.string.no, null)
        			.show().setOwnerActivity(baseActivity);
    			}
    			else {
        			baseActivity.launchSubActivity(CurrencyEditor.class, 1, null, null, new Intent(Intent.ACTION_INSERT, intentData));
        		}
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
        if (getListAdapter() == null) return;

        Cursor cursor = (Cursor) getListAdapter().getItem(info.position);
        // A row id of -1 means no real record, so no menu is built for it.
        if (cursor != null && info.id != -1) {
            menu.setHeaderTitle(cursor.getString(2));
            menu.add(baseMenuGroupId, 5, 0, R.string.menu_change);
            // Удалять можно, только если валют больше одной
            if (cursor.getCount() > 1)
                menu.add(baseMenuGroupId, 1, 0, R.string.menu_delete);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	// Other fragments may share the context menu, so items outside this fragment's group are
    	// passed on unhandled.
    	if (item.getGroupId() != baseMenuGroupId) return false;
        AdapterView.AdapterContextMenuInfo info;
        // Получаем инфу о пункте, для которого был вызов меню
        try {
             info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            Log.e(TAG, "bad menuInfo", e);
            return false;
        }

        // Получаем из адаптера ID валюты
        Uri uri = ContentUris.withAppendedId(intentData, info.id);

        switch (item.getItemId()) {
        case 1: {
        	Cursor c=(Cursor)getListAdapter().getItem(info.position);
            // Reads the display name and user number from the clicked row before the row is
            // deleted.
            deleteCurrency(uri,c.getString(2), c.getString(5));
            return true;
        }
        case 5: {
        	baseActivity.launchSubActivity(CurrencyEditor.class, 1, null, null, new Intent(Intent.ACTION_EDIT, uri));
            return true;
        }
        
        }
        return false;
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Uri uri = ContentUris.withAppendedId(intentData, id);
        final String action=baseActivity.getIntent().getAction();
        // When launched to pick a currency, the click returns the row URI to the caller and closes
        // the activity instead of editing it.
        if (Intent.ACTION_PICK.equals(action) || Intent.ACTION_GET_CONTENT.equals(action)) {
            // The caller is waiting for us to return a currency selected by
            // the user.  The have clicked on one, so return it now.
            baseActivity.setResult(Activity.RESULT_OK, new Intent().setData(uri));
            baseActivity.finish();
        } else {
            // Launch activity to view/edit the currently selected item
        	baseActivity.launchSubActivity(CurrencyEditor.class, 1, null, null, new Intent(Intent.ACTION_EDIT, uri));
        }
    }
}
