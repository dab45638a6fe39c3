/*
 * Shows expense or income records as a list grouped by date, with a footer showing the record
 * count and total. The table is chosen by the fragment's data URI, which defaults to expenses.
 * onCreateView builds an adapter that shows a date header only on the first row of each date,
 * decorates single columns, and starts an asynchronous cursor load. updateFooter queries the
 * aggregate count and sum under the same filter. Menu and list actions open the editor to insert,
 * edit or duplicate, or open the filter screen with the current filter. When a caller is picking a
 * record, a list click returns that record's URI instead.
 */
package com.midabex.homebuh;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProviderClient;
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

public class ExpensesListFragment extends BaseListFragment {
	private static final String TAG = "ExpensesList";
	  
	  /**
	   * Columns are read by index below: 2 parent category, 3 note, 5 account image, 6 money, 7
	   * date, 8 unit.
	   */
	  private static final String[] PROJECTION = new String[] {
	      "_id", // 0
	      "Category", // 1
	      "CategoryParent", // 2
	      "Note", // 3
	      "Account", //4
	      "Image", //5
	      "Money", // 6
	      "MyDate", // 7
	      "Unit", //8
	      "Quantity" //9
	  };
	  /**
	   * The provider answers this projection with one aggregate row: count at index 0 and sum at
	   * index 1.
	   */
	  private static final String[] PROJECTION_SUM = new String[] {
		  "_count", // 0
		  "_sum" // 1
	  };
	  Boolean isExpenses=true;
		 /**
		  * The prefix keeps saved expense and income filters under separate preference names.
		  */
		 public String getFilterPrefsName() {
		    	return (isExpenses?"Expenses":"Incomes")+super.getFilterPrefsName();
		    }
		    
	
	public void updateFooter()
	{
		 
		   // These zero values are shown when the query returns null or an empty cursor.
		   Double sum=(double) 0;
		   Long count=(long) 0;
		   
		   
		 
		   
		   // Uses the same mFilter selection as the list, so the footer totals match the rows
		   // shown.
		   Cursor cursor=baseActivity.getContentResolver().query((isExpenses)?HomeBuh.Expenses.CONTENT_URI:HomeBuh.Incomes.CONTENT_URI,PROJECTION_SUM ,mFilter,null,null);
		 
		   if (cursor!=null)
		   {
		    try 
			 {
		     if (cursor.moveToFirst())
		     {
		    	 sum=cursor.getDouble(1);
		    	 count=cursor.getLong(0);
		     }
			 } finally 	{
		           cursor.close();
		       }
		   }
		   ((TextView)footer.findViewById(R.id.footer_count)).setText(getText(R.string.misc_total_count).toString()+" "+ count);
		   ((TextView)footer.findViewById(R.id.footer_total)).setText(getText(R.string.misc_total_sum).toString()+" "+ Constants.Currency(sum,baseActivity.currencyShort));
		 
		      
	   
	}
	
	
	 @Override
	  public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
	  {
	    super.onCreateView(inflater,container,savedInstanceState);
	    if (intentData == null) {
	    	intentData = HomeBuh.Expenses.CONTENT_URI;
	    }
	    
	    ((HBApp)baseActivity.getApplication()).getCurrentCurrency();
	    // Only an exact match with the Expenses URI counts as expenses; any other data URI is
	    // treated as incomes.
	    isExpenses=((intentData.equals(HomeBuh.Expenses.CONTENT_URI)));
	    // The filter is loaded here, ahead of updateFooter and the cursor request below, both of
	    // which depend on it.
	    loadFilter(savedInstanceState);
	    addEmptyMessage(R.string.misc_new_record);
	    m_adapter = new SimpleCursorAdapter(
	    baseActivity, R.layout.expenses_list_item, null, new String[] { "Account","Category", "Note","Money","Quantity" },
	    new int[] { R.id.account,R.id.category, R.id.note,R.id.total,R.id.quantity}){
	    
	      public void bindView(View view, Context context, Cursor cursor){
	    	  TextView tv=(TextView)view.findViewById(R.id.mydate);
	    	  
	    	  // mydate holds the date of the last bound row and mydatepos its position. If this
	    	  // row is not the next one after it, for example position 10 after 5 while scrolling,
	    	  // the previous row's date is re-read. If it is the next one, for example 5 after 4,
	    	  // the cached date is reused.
	    	  if (mydatepos+1!=cursor.getPosition()&& (!cursor.isFirst())&&(!cursor.isBeforeFirst()))
	    	  {
	    		  cursor.moveToPrevious();
	    		  mydate=cursor.getLong(7);
	    		  cursor.moveToNext();
	    	  }
	    	  mydatepos=cursor.getPosition();
	    	  // A header is shown on the first row or whenever the date differs from the previous
	    	  // row. For example, rows 4 and 5 with the same date show a header only on row 4.
	    	  if (cursor.isFirst()||(cursor.getLong(7)!=mydate))
		    	  {
	    		  mydate=cursor.getLong(7);
		    	  tv.setText(Constants.unix2str(baseActivity,cursor.getLong(7)));
		    	  setListHeaderColor((View)tv.getParent());
		    	  ((View)tv.getParent()).setVisibility(View.VISIBLE); 
		    	  }
		    	   else ((View)tv.getParent()).setVisibility(View.GONE);
	    	  
	    	  
	    	  
	        super.bindView(view, context, cursor);
	      }
	      public void setViewText(TextView v, String text) {
	    	  Cursor c=this.getCursor();
	    	if (v.getId()==R.id.account) 
	    	{
	    		// Rows with an account image get padding of 3 scaled by baseActivity.scale and
	    		// rounded. Rows without one get no padding and no icon.
	    		v.setCompoundDrawablePadding(c.isNull(5)?0:(int) (3.0f*baseActivity.scale+0.5f));
	    		v.setCompoundDrawablesWithIntrinsicBounds((!c.isNull(5)&& Constants.ACCOUNT_IMAGES_GET(c.getInt(5))!=null)?getResources().getDrawable(Constants.ACCOUNT_IMAGES_GET(c.getInt(5))):null, null, null, null);
	    	}
	    		else
	    	if (v.getId()==R.id.category) 
	    	{
	    		// A subcategory is shown under its parent as "Parent / Child".
	    		if (!c.isNull(2)) text=c.getString(2)+" / "+text;
	    	}else
	    	if (v.getId()==R.id.quantity) 
	    	{
	    		// Visibility is reset first because row views are reused. The unit is appended
	    		// when present; without a unit a quantity of "1" is hidden.
	    		v.setVisibility(View.VISIBLE);
	    		if (!c.isNull(8)) text+=" "+c.getString(8);
	    		else if (text.equals("1")) v.setVisibility(View.GONE);
	    	}else
	    	if (v.getId()==R.id.total) 
	    	{
	    		// The raw text is replaced with column 6 formatted in the short currency form.
	    		text=Constants.Currency(c.getDouble(6),baseActivity.currencyShort);
	    	}else
	    	if (v.getId()==R.id.note) 
	    	{
	    		// The note line disappears when the column is null or holds only whitespace.
	    		v.setVisibility(c.isNull(3)||text.trim().isEmpty()?View.GONE:View.VISIBLE);
	    	}
	    	
	        super.setViewText(v, text);
	      }
	    };
	    
	    footer=View.inflate(baseActivity, R.layout.accountslist_footer, null);
	    initFooter(footer);
	    // The footer is either linked through linkFooterView or attached as a ListView footer,
	    // depending on showListFooter.
	    if (showListFooter) linkFooterView(footer);
	    else baseListView.addFooterView(footer);
	    setListAdapter(m_adapter);
	  
	    
	    updateFooter();
	    
	    setTitle((isExpenses) ? R.string.title_expenses : R.string.title_incomes);
	    baseActivity.createCursorAsync(this, PROJECTION, null, null);
	    return baseView;
	  }
	 public void reloadData()
	 {
		 // Resetting mydate and detaching the old cursor makes date grouping start fresh when the
		 // new cursor arrives.
		 mydate=(long) 0;
		 this.m_adapter.changeCursor(null);
		 baseActivity.createCursorAsync(this, PROJECTION, null, null);
	 }
	  @SuppressLint("InlinedApi")
	@Override
	    public void onCreateOptionsMenu(Menu menu,MenuInflater mi) {
	       super.onCreateOptionsMenu(menu,mi);

	       baseActivity.createCurrencyInMenu(menu);

	        // The insert item is left out only when both showAddBtn and showFab are set.
	        if (!(showAddBtn&&showFab)) menu.add(0, 2, 0, R.string.menu_insert)
	                .setIcon(Constants.ADD_ACTION_ICON)
	                .setShowAsAction(showAddBtn ?  MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT : MenuItem.SHOW_AS_ACTION_NEVER);
	        
	         menu.add(0, 3, 0, R.string.misc_filter).setIcon(Constants.FILTER_ACTION_ICON).setShowAsAction( !showAddBtn ? MenuItem.SHOW_AS_ACTION_NEVER : MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	        
	        // Adds alternative actions that other components offer for the whole list URI.
	        Intent intent = new Intent(null, intentData);
	        intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
	        menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0,new ComponentName(baseActivity, ExpensesListFragment.class),
	                null, intent, 0, null);



	    }

	    @Override
	    public void onPrepareOptionsMenu(Menu menu) {
	    	super.onPrepareOptionsMenu(menu);

	      // Record-specific alternatives, including an edit item with shortcut keys, are only
	      // offered while the list has rows. Otherwise the whole alternative group is removed.
	      final boolean haveItems = getListAdapter() != null && getListAdapter().getCount() > 0;
	       if (haveItems ) {
	            Uri uri = ContentUris.withAppendedId(intentData, getSelectedItemId());
	            Intent[] specifics = new Intent[1];
	            specifics[0] = new Intent(Intent.ACTION_EDIT, uri);
	            MenuItem[] items = new MenuItem[1];
	            Intent intent = new Intent(null, uri);
	            intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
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
	        	// unregistered demo modes are limited to 300 records
	        	if ((Constants.mode(baseActivity)==2||Constants.mode(baseActivity)==5)&&!Constants.isReg(false,baseActivity)) 
	    	{
	    		 // Counts non-deleted rows directly through the local provider. At 300 or more the
	    		 // editor is not opened. Both exit paths close the cursor and release the client.
	    		 ContentProviderClient mProvider=baseActivity.getContentResolver().acquireContentProviderClient(HomeBuh.Rate.CONTENT_URI);
			     HomeBuhProvider mDB = (HomeBuhProvider) mProvider.getLocalContentProvider();
			     Cursor cursor = mDB.runRawQuery("select count(*) from "+(isExpenses?"Expenses":"Incomes")+" where deleted=0");
			     if (cursor!=null)
			    	 {
			    	 
			    	 if (cursor.moveToFirst())
			    	 {
			    		 if (cursor.getInt(0)>=300) 
			    		 {
			    			 new AlertDialog.Builder(baseActivity).setCancelable(false).setMessage(getText(R.string.demo_300_limit)).setNeutralButton(R.string.ok, null).show();
						     cursor.close();
						     mProvider.release();
						     return true;
			    		 }
			    	 }
			    	 cursor.close();
			    	 }
			    	 mProvider.release();
	    	}
	            // Request code 1 is used for editor launches and 2 for the filter screen.
	            baseActivity.launchSubActivity(ExpensesEditor.class, Integer.valueOf(1),null,null, new  Intent(Intent.ACTION_INSERT, intentData));
	            return true;
	        case 3:
	            // The current filter bundle pre-fills the filter screen. The data URI lets that
	            // screen tell expenses from incomes.
	            baseActivity.launchSubActivity(ExpensesFilter.class, Integer.valueOf(2),null,null, (mFilterBundle!=null)?new Intent().setData(intentData).putExtras(mFilterBundle):new Intent().setData(intentData) );
	            return true;
	    	}
	    	return super.onOptionsItemSelected(item);
	    }

	    
	    
	    @Override
	    public void onCreateContextMenu(ContextMenu menu, View view,  ContextMenu.ContextMenuInfo menuInfo) {
	        AdapterView.AdapterContextMenuInfo info;
	        try {
	            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	        } catch (ClassCastException e) {
	            Log.e(TAG, "bad menuInfo", e);
	            return;
	        }

	        Cursor cursor = (Cursor) getListAdapter().getItem(info.position);
	        if (cursor == null || info.id == -1) {
	            // The requested item isn't available, do nothing
	            return;
	        }
	        // The menu header combines the category name with the formatted amount.
	        mRecordTitle=cursor.getString(1);
	        mRecordTitle+=" (" +Constants.Currency(cursor.getDouble(6),baseActivity.currencyShort)+")";
	        menu.setHeaderTitle(mRecordTitle);

	        
	        
	        // These ids (9 duplicate, 5 change, 1 delete) are the ones dispatched in
	        // onContextItemSelected.
	        menu.add(0, 9, 0, R.string.menu_dublicate);
	        menu.add(0, 5, 0, R.string.menu_change);
	        menu.add(0, 1, 0, R.string.menu_delete);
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

	        Uri uri = ContentUris.withAppendedId(intentData, info.id);
			switch (item.getItemId()) {
			case 1: {
				deleteRecord(uri);
				return true;
			}
			case 5:{baseActivity.launchSubActivity(ExpensesEditor.class, Integer.valueOf(1),null,null, new  Intent(Intent.ACTION_EDIT, uri));
			return true;}
			
				// Duplication opens the editor in insert-or-edit mode on the list URI, with the
				// source record's URI passed as dublicateUri.
				case 9: {
					baseActivity.launchSubActivity(ExpensesEditor.class,Integer.valueOf(1), null,null,new Intent(
							Intent.ACTION_INSERT_OR_EDIT, intentData)
							.putExtra("dublicateUri", uri.toString()));
					return true;
				}
			}
			return false;
	    }
	    
	    @Override
	    public void onListItemClick(ListView list, View view, int position, long id) {
	        Uri uri = ContentUris.withAppendedId(intentData, id);
	        final String action = baseActivity.getIntent().getAction();
	        // For pick or get-content requests the record URI is set as the activity result
	        // instead of opening the editor.
	        if (Intent.ACTION_PICK.equals(action) || Intent.ACTION_GET_CONTENT.equals(action)) {
	        	baseActivity.setResult(Activity.RESULT_OK, new Intent().setData(uri));
	        	baseActivity.finish();
	        } else {
	        	baseActivity.launchSubActivity(ExpensesEditor.class, Integer.valueOf(1),null,null, new  Intent(Intent.ACTION_EDIT, uri) );
	        }
	    }
}
