/*
 * Shows expense or income records as an expandable list whose groups are dates and whose children
 * are the records for each date, with a totals footer and menus to add, filter, edit, duplicate
 * and delete. onCreateView picks the mode from the intent data URI, builds a tree adapter with no
 * cursor and then starts an asynchronous load of the group cursor; reloadData clears the adapter
 * and repeats that load. updateFooter runs a separate count and sum query under the current
 * mFilter. The isExpenses flag, set in onCreateView, selects the URIs, table name, preferences
 * name and title used everywhere else.
 */
package com.midabex.homebuh;

import android.annotation.SuppressLint;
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
import android.widget.ExpandableListView;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

public class ExpensesExpandableListFragment extends BaseExpandableListFragment{
	private static final String TAG="ExpensesList";
	/**
	 * Column order matters: bindChildView reads by index (2 CategoryParent, 3 Note, 5 Image, 6
	 * Money, 7 Unit, 8 Quantity), and onCreateContextMenu reads 1 Category and 6 Money.
	 */
	private static final String[] PROJECTION = new String[] { "_id", "Category", "CategoryParent", "Note", "Account", "Image", "Money", "Unit", "Quantity"};
	/**
	 * updateFooter reads index 0 as the count and index 1 as the sum.
	 */
	private static final String[] PROJECTION_SUM = new String[] { "_count", "_sum" };
	/**
	 * Index 1 (MyDate) keys each group's children query and is formatted as the header date; index
	 * 2 is the group's sum.
	 */
	private static final String[] PROJECTION_GROUP = new String[] { "_id", "MyDate", "_sum" };
	/**
	 * Stays true until onCreateView compares the intent data with the expenses URI.
	 */
	Boolean isExpenses=true;
	@Override
	public String getFilterPrefsName() {
		// The prefix keeps the expenses and incomes filters in separate preferences.
		return (isExpenses?"Expenses":"Incomes")+super.getFilterPrefsName();
	}
	@Override
	public void updateFooter(){
		// These zero defaults are shown when the query returns null or no rows.
		Double sumTotal=0.00;
		Long countTotal=0l;
		// mFilter is passed as the whole selection with no arguments, so the totals follow the
		// same filter string as the list.
		Cursor cur = baseActivity.getContentResolver().query(isExpenses ? HomeBuh.Expenses.CONTENT_URI:HomeBuh.Incomes.CONTENT_URI, PROJECTION_SUM,
				    							mFilter,
				    							null,			
				    							null);
		if(cur!=null){
			try{
				if (cur.moveToFirst()) {
					sumTotal = cur.getDouble(1);
					countTotal = cur.getLong(0);
				}
			}finally{
				cur.close();
			}
			
		}
		((TextView)footer.findViewById(R.id.footer_count)).setText(getText(R.string.misc_total_count).toString()+" "+countTotal);
		((TextView)footer.findViewById(R.id.footer_total)).setText(getText(R.string.misc_total_sum).toString()+" "+Constants.Currency(sumTotal, baseActivity.currencyShort) );
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater,container, savedInstanceState);
		// Without intent data the fragment opens in expenses mode.
		if (intentData == null) {
        	intentData = HomeBuh.Expenses.CONTENT_URI;
		}
		((HBApp)baseActivity.getApplication()).getCurrentCurrency();
		// Any URI other than the expenses URI puts the fragment in incomes mode.
		isExpenses = intentData.equals(HomeBuh.Expenses.CONTENT_URI);
		
		loadFilter(savedInstanceState);
        addEmptyMessage(R.string.misc_new_record);
		
		// The adapter starts with a null cursor; group rows appear only after
		// createGroupCursorAsync delivers one.
		m_adapter = new SimpleCursorTreeAdapter(baseActivity,
														null, // cursor
														R.layout.expenses_list_item_group,
														new String[] {"MyDate", "_sum"},
														new int[] { R.id.mydate, R.id.sum },
				R.layout.expenses_list_item_child,
				new String[] {"Account", "Category", "Note", "Money", "Quantity"},
				new int[] {R.id.account, R.id.category, R.id.note, R.id.total, R.id.quantity} ){
			// The selection is built from the group's date value, e.g. a group with MyDate 86400
			// loads children with "MyDate=86400".
			@Override
		     protected Cursor getChildrenCursor(final Cursor groupCursor) {
		        // Given the group, we return a cursor for all the children within that group
				return createChildCursor(PROJECTION,
						"MyDate=" + groupCursor.getLong(1),
						null);
		    }
			// Values are stored as view tags before super.bindChildView, because super then calls
			// setViewText, which combines the mapped text with these tags.
			@Override
			public void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
				((TextView)view.findViewById(R.id.account)).setTag(cursor.isNull(5) ? null : cursor.getInt(5));
				((TextView)view.findViewById(R.id.category)).setTag(cursor.isNull(2) ? null : cursor.getString(2));
				TextView tv_quantity = (TextView)view.findViewById(R.id.quantity);
				View isTablet=view.findViewById(R.id.isTablet);
				// Layouts that contain R.id.isTablet get the quantity in brackets: Quantity "2"
				// with Unit "kg" becomes "( 2 kg )", otherwise "2 kg"; a null Unit leaves just
				// "2".
				if(isTablet!=null)
					tv_quantity.setTag("( "+cursor.getString(8).toString()+(cursor.isNull(7) ? "" : " "+cursor.getString(7))+" )");
				else
					tv_quantity.setTag(cursor.getString(8).toString()+(cursor.isNull(7) ? "" : " "+cursor.getString(7)));
				((TextView)view.findViewById(R.id.note)).setVisibility( cursor.isNull(3) || cursor.getString(3).trim().isEmpty() ? View.GONE : View.VISIBLE );
				((TextView)view.findViewById(R.id.total)).setText(Constants.Currency(cursor.getDouble(6),baseActivity.currencyShort));
				super.bindChildView(view, context, cursor, isLastChild);
			}
			@Override
		    protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
				TextView tv = (TextView)view.findViewById(R.id.mydate);
				tv.setText(Constants.unix2str(baseActivity,cursor.getLong(1)));
				((TextView)view.findViewById(R.id.sum)).setText(Constants.Currency(cursor.getDouble(2),baseActivity.currencyShort));
				// Colours the header row that holds the date view.
				setListHeaderColor((View)tv.getParent());
		        super.bindGroupView(view, context, cursor, isExpanded);
		    }
			@Override
			public void setViewText(TextView v, String text) {
				int id = v.getId();
				// With a CategoryParent tag the category reads "Parent / Child", e.g. "Food /
				// Bread".
				if (id == R.id.category) {
					if(v.getTag()!=null)
						text=((String)v.getTag()).concat(" / "+text);
				}else if (id == R.id.account) {
					// Padding is 3 density units rounded to pixels: at scale 2.0, (int)(6 + 0.5)
					// gives 6 px; without a tag there is no padding and no icon.
					v.setCompoundDrawablePadding(v.getTag() != null ? (int) (3 * baseActivity.scale + 0.5f):0);
					v.setCompoundDrawablesWithIntrinsicBounds(v.getTag() != null && Constants.ACCOUNT_IMAGES_GET((Integer)v.getTag()) != null ? getResources().getDrawable(Constants.ACCOUNT_IMAGES_GET((Integer)v.getTag())):null, null, null, null);
				} else if (id == R.id.quantity) {
						// Visibility is reset first because list rows are recycled and a previous
						// row may have hidden this view.
						v.setVisibility(View.VISIBLE);
						if(v.getTag()!=null)
							text=(String) v.getTag();
						// A quantity of exactly one with no unit is hidden in both layouts.
						if(text.equals("1") || text.equals("( 1 )"))
							v.setVisibility(View.GONE);
				}else if (id == R.id.mydate || id == R.id.total || id == R.id.sum) {
					// these are already set in bindGroupView / bindChildView
					return;
				}
				super.setViewText(v, text);
			}
		};
		// The footer is either linked to a separate footer area or appended to the list itself,
		// depending on showListFooter.
		footer=View.inflate(baseActivity, R.layout.accountslist_footer, null);
		initFooter(footer);
		if(showListFooter)
			linkFooterView(footer);
		else
			baseListView.addFooterView(footer);

		setListAdapter(m_adapter);
		// No selection is passed for the groups; only the group URI differs between expenses and
		// incomes.
		baseActivity.createGroupCursorAsync(this,PROJECTION_GROUP,
                         		null,
                         		null,
                                (isExpenses ? HomeBuh.ExpensesGroup.CONTENT_URI : HomeBuh.IncomesGroup.CONTENT_URI)
                                );
		setTitle(isExpenses ? R.string.title_expenses : R.string.title_incomes);
		return baseView;
	}
	@Override
	public void reloadData() {
		// Clearing the cursor first removes the old groups while the new group cursor loads.
		m_adapter.changeCursor(null);
			baseActivity.createGroupCursorAsync(this,PROJECTION_GROUP,
	                 		null,
	                 		null,
	                        (isExpenses ? HomeBuh.ExpensesGroup.CONTENT_URI : HomeBuh.IncomesGroup.CONTENT_URI)
	                        ); 
	}
	@SuppressLint("InlinedApi")
	@Override
	public void onCreateOptionsMenu(Menu m, MenuInflater i) {
		super.onCreateOptionsMenu(m, i);
		baseActivity.createCurrencyInMenu(m);
		// The insert item (id 2) is added unless both the add button and the floating button are
		// enabled.
		if (!showAddBtn || !showFab)
			m.add(Menu.NONE, 2, 0, R.string.menu_insert).setIcon(Constants.ADD_ACTION_ICON).setShowAsAction(showAddBtn?MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT:MenuItem.SHOW_AS_ACTION_NEVER);
        m.add(Menu.NONE, 3, 0, R.string.misc_filter).setIcon(Constants.FILTER_ACTION_ICON).setShowAsAction(showAddBtn?MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT:MenuItem.SHOW_AS_ACTION_NEVER);
        // Generate any additional actions that can be performed on the
        // overall list.  In a normal install, there are no additional
        // actions found here, but this allows other applications to extend
        // our menu with their own actions.
        final Intent intent = new Intent(null, intentData);
        intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
        m.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0, new ComponentName(baseActivity, ExpensesExpandableListFragment.class), null, intent, 0, null);	
	}
	@Override
	public void onPrepareOptionsMenu(Menu m) {
		super.onPrepareOptionsMenu(m);
		// Record actions are offered only when the selected position is a child row, not a date
		// group.
		final boolean haveItems = getExpandableListAdapter()!=null && getExpandableListAdapter().getGroupCount() > 0 && ExpandableListView.getPackedPositionType(getSelectedPosition()) == ExpandableListView.PACKED_POSITION_TYPE_CHILD;
        if (haveItems) {
            // Edit action for the selected record, followed by whatever other actions are available
            final Uri uri = ContentUris.withAppendedId(intentData, getSelectedId());
            final Intent[] specifics = new Intent[1];
            specifics[0] = new Intent(Intent.ACTION_EDIT, uri);
            final MenuItem[] items = new MenuItem[1];
            final Intent intent = new Intent(null, uri);
            intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
            // addIntentOptions places the menu item for the explicit EDIT intent in items[0]; it
            // stays null when no activity handles it.
            m.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0, null, specifics, intent, 0, items);
            if(items[0]!=null){
	            items[0].setShortcut('1', 'e');
	            items[0].setIcon(Constants.EDIT_ACTION_ICON);
            }
        } else {
            // Without a selected record, any alternative actions added earlier are removed.
            m.removeGroup(Menu.CATEGORY_ALTERNATIVE);
        }
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
        case 2: // insert
        	// In modes 2 and 5 without registration, undeleted rows in the current table are
        	// counted: at 299 the editor opens, at 300 or more a dialog is shown and nothing is
        	// launched.
        	if((Constants.mode(baseActivity)==2 || Constants.mode(baseActivity)==5) && !Constants.isReg(false,baseActivity)){ // Demo на 300 записей
        		// The client is released on both the blocked and the allowed path.
        		ContentProviderClient mCR=baseActivity.getContentResolver().acquireContentProviderClient(HomeBuh.Rate.CONTENT_URI);
        		Cursor mCursor=((HomeBuhProvider)(mCR.getLocalContentProvider())).runRawQuery("select count(*) from "+(isExpenses?"Expenses":"Incomes")+" where deleted=0");
        		if (mCursor!=null){
        			if(mCursor.moveToFirst() && mCursor.getInt(0)>=300){
        	    		new AlertDialog.Builder(baseActivity)
        	    		.setCancelable(false)
        	    		.setMessage(getText(R.string.demo_300_limit))
        	    		.setNeutralButton(R.string.ok, null)
        	    		.show();
        	    		mCursor.close();
        	    		mCR.release();
        	    		return true;
        			}
            		mCursor.close();
        		}
        		mCR.release();
        	}
        	// Request code 1 is used for every editor launch; the filter screen uses 2.
        	baseActivity.launchSubActivity( ExpensesEditor.class, 1, null, null, new Intent(Intent.ACTION_INSERT, intentData) );
            return true;
        case 3: // Filter
        	// An existing filter bundle is passed as extras so the filter screen opens with the
        	// current values.
        	baseActivity.launchSubActivity( ExpensesFilter.class, 2, null, null,
        			mFilterBundle!=null ? new Intent().setData(intentData).putExtras(mFilterBundle):new Intent().setData(intentData));
            return true;
        default:
        	return super.onOptionsItemSelected(item);
        }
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
		// Only child rows get a context menu.
		if( !(ExpandableListView.getPackedPositionType(info.packedPosition) ==
                ExpandableListView.PACKED_POSITION_TYPE_CHILD) ){
		    // Empty list or a group was long-clicked
		    return;
		}
		int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
		int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
		Cursor c = (Cursor) getExpandableListAdapter().getChild(groupPos, childPos);
		if( c== null || info.id == -1){
			return;
		}
		// The header shows the category and formatted amount, e.g. "Bread (12.50)" plus the
		// currency label.
		mRecordTitle = c.getString(1) +" ("+Constants.Currency(c.getDouble(6),baseActivity.currencyShort)+")";
		menu.setHeaderTitle(mRecordTitle);
		// These ids (9, 5, 1) match the cases in onContextItemSelected.
		menu.add(Menu.NONE, 9, Menu.NONE, R.string.menu_dublicate);
        menu.add(Menu.NONE, 5, Menu.NONE, R.string.menu_change);
        menu.add(Menu.NONE, 1, Menu.NONE, R.string.menu_delete);
	}
	@Override 
	public boolean onContextItemSelected(MenuItem item) {
		ExpandableListView.ExpandableListContextMenuInfo info;
	    try {
	         info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
	    } catch (ClassCastException e) {
	         Log.e(TAG, "bad menuInfo", e);
	         return false;
	    }
	    // info.id is the child row's _id, appended to the collection URI to address one record.
	    Uri uri = ContentUris.withAppendedId(intentData, info.id);
	    switch (item.getItemId()) {
	    case 1: {
	    	deleteRecord(uri);
	        return true;
	    }
	    case 5:
	    	baseActivity.launchSubActivity(ExpensesEditor.class, 1, null, null, new Intent(Intent.ACTION_EDIT, uri));
	    	return true;
	    case 9:
	    	// Duplicating opens the editor on the collection URI and passes the source record's
	    	// URI in the "dublicateUri" extra.
	    	baseActivity.launchSubActivity(ExpensesEditor.class, 1, null, null, new Intent(Intent.ACTION_INSERT_OR_EDIT, intentData).putExtra("dublicateUri",uri.toString()));
	    	return true;
	    }
	    return false;
	}
	@Override
	 public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		Uri uri = ContentUris.withAppendedId(intentData, id);
		// When the activity was started to pick or get content, a click returns the record URI as
		// the result instead of opening the editor.
		final String action = baseActivity.getIntent().getAction();
		if (Intent.ACTION_PICK.equals(action) || Intent.ACTION_GET_CONTENT.equals(action)) {
			baseActivity.setResult(baseActivity.RESULT_OK, new Intent().setData(uri));
			baseActivity.finish();
		} else {
			baseActivity.launchSubActivity( ExpensesEditor.class, 1, null, null, new Intent(Intent.ACTION_EDIT, uri));
		}
        // The click is always reported as handled.
        return true;	
	}
}
