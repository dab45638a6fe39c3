/*
 * Lists planned expenses or planned incomes for the current currency, choosing the table by
 * whether intentData equals the PlanExpenses URI, and shows a count and sum footer. Rows are
 * grouped under date headers and their period, category, quantity and money columns are
 * reformatted while binding. Activating a plan from the context menu inserts a plan event row,
 * works out the plan's next date and opens ExpensesEditor with request 13. resultOk then moves or
 * deletes the plan and copies the event into Expenses or Incomes, while resultCancel only deletes
 * the event. The activate_* fields carry state between those calls and are kept across recreation
 * by onSaveInstanceState.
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

import java.util.Calendar;
import java.util.Date;

public class PlanListFragment extends  BaseListFragment
{
	private static final String TAG = "PlanList";

	/**
	 * Period in days of the plan being activated, read from column 7 of the plan row; 0 means a
	 * one-time plan, which resultOk deletes.
	 */
	int activate_period;
	/**
	 * Next occurrence of the activated plan in Unix seconds; stays 0 when no next date was
	 * computed.
	 */
	long activate_next_date;

	/**
	 * Plan row being activated; set before the event insert so resultOk can update or delete it.
	 */
	Uri activate_uri;
	/**
	 * Event row inserted on activation; null if the insert returned null, in which case resultOk
	 * does nothing.
	 */
	Uri activate_event_uri;

	/**
	 * Reassigned in onCreateView from intentData; picks the table name in every query and filter
	 * prefix.
	 */
	Boolean 		isExpenses=true;


	@Override
	public String getFilterPrefsName() 
	{
		// Separate prefixes keep the filter settings of planned expenses and planned incomes
		// apart.
		return (isExpenses?"PlanExpenses":"PlanIncomes") + super.getFilterPrefsName();
	}
	
	@Override
	public void updateFooter()
	{
		Double 		run_total=(double)0;
		long		run_count=0;
		// The footer totals only rows in the currently selected currency, the same restriction the
		// list query uses.
		String 		where=(isExpenses?"PlanExpenses":"PlanIncomes")+"."+"NumCurrency"+"="+baseActivity.getCurrentCurrency();

		// A stored filter of length 0 or 1 is ignored; otherwise it is ANDed with the currency
		// clause.
		if (mFilter!=null && mFilter.length()>1) where=mFilter+" and ( "+where+" )";
		// The sum projection yields one row with the count in column 0 and the sum in column 1; a
		// null or empty cursor leaves both at 0.
		Cursor cur = baseActivity.getContentResolver().query(isExpenses?HomeBuh.PlanExpenses.CONTENT_URI:HomeBuh.PlanIncomes.CONTENT_URI, PROJECTION_SUM, where, null, null);
		if (cur!=null) try
		{
			if (cur.moveToFirst())
			{
				run_total=cur.getDouble(1);
				run_count =cur.getLong(0);
			}
		}
		finally
		{
			cur.close();
		}

		TextView		sum=(TextView)footer.findViewById(R.id.footer_count);
		sum.setText(getText(R.string.misc_total_count).toString()+" "+run_count);
		sum=(TextView)footer.findViewById(R.id.footer_total);
		sum.setText(getText(R.string.misc_total_sum).toString()+" "+Constants.Currency(run_total, baseActivity.currencyShort));	
	}
	
	/**
	 * Column order is relied on by index in bindView and setViewText: 3 Note, 5 Image, 6 Money, 7
	 * MyDate, 8 Unit, 10 Period.
	 */
	private static final String[] PROJECTION = new String[] {
	        "_id", // 0
	        "Category", // 1
	        "CategoryParent", // 2
	        "Note", // 3
	        "Account", // 4
	        "Image", // 5
	        "Money", // 6
	        "MyDate", // 7
	        "Unit", // 8
	        "Quantity", // 9
	        "Period", // 10
	        "Days", // 11
	    };
	private static final String[] PROJECTION_SUM = new String[] {
	        "_count",
	        "_sum",
	    };

    /**
     * Labels indexed 0 to 6 for the periods 0, 1, 7, 30, 91, 365 days and any other count; filled
     * in onCreateView because getText needs the fragment attached.
     */
    private String[] periods = null;
    private String period_manual = null;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        // Restores the activation state so a request 13 result that arrives after recreation still
        // knows which plan and event it belongs to.
        if (savedInstanceState != null)
        {
        	activate_period=savedInstanceState.getInt("activate_period");
        	activate_next_date=savedInstanceState.getLong("activate_next_date");
        	if (savedInstanceState.getString("activate_uri")!=null) activate_uri=Uri.parse(savedInstanceState.getString("activate_uri"));
        	if (savedInstanceState.getString("activate_event_uri")!=null) activate_event_uri=Uri.parse(savedInstanceState.getString("activate_event_uri"));
           	
        }
        
        periods = new String[] {
                (String)getText(R.string.plan_edit_period_once),
                (String)getText(R.string.plan_edit_period_dayly),
        		(String)getText(R.string.plan_edit_period_weekly),
                (String)getText(R.string.plan_edit_period_monthly),
                (String)getText(R.string.plan_edit_period_quadly),
                (String)getText(R.string.plan_edit_period_yearly),
        		(String)getText(R.string.plan_edit_period_manual),                
          };
        period_manual=(String)getText(R.string.plan_edit_period_manual2);
           
    	// Defaults to planned expenses when no data URI was supplied.
    	if (intentData==null) intentData=HomeBuh.PlanExpenses.CONTENT_URI;
    	
		((HBApp)baseActivity.getApplication()).getCurrentCurrency();
		
		isExpenses=intentData.equals(HomeBuh.PlanExpenses.CONTENT_URI);
		
		loadFilter(savedInstanceState);
		
		addEmptyMessage(R.string.misc_new_record);		

        // Inflate an adapter to use
        
        m_adapter = new SimpleCursorAdapter(baseActivity, R.layout.plan_list_item, null, 
        		new String[] { "Account", "Category", "Note", "Money", "Quantity", "Period" },
        			new int[] { R.id.account, R.id.category, R.id.note, R.id.total, R.id.quantity, R.id.period }) 
        			{
					@Override
					public void bindView(View view, Context context, Cursor cursor) 
					{
						// A date header row is shown only on the first row of a run of equal
						// MyDate values, by comparing with the date kept from the previously bound
						// row.
						TextView newDate=(TextView)view.findViewById(R.id.mydate);
						// need remember saved value into second row
						if (mydatepos+1!=cursor.getPosition() && !cursor.isFirst() && !cursor.isBeforeFirst())
						{
							cursor.moveToPrevious();
							mydate=cursor.getLong(7);
							cursor.moveToNext();
						}
						mydatepos=cursor.getPosition();
						if (cursor.isFirst() || cursor.getLong(7)!=mydate)
						{
							mydate=cursor.getLong(7);
							newDate.setText(Constants.unix2str(baseActivity,cursor.getLong(7)));
            				// The header is the parent of the date view and is recolored and made
            				// visible each time, because list item views are recycled.
            				setListHeaderColor((View)((View)newDate.getParent()));
							((View)newDate.getParent()).setVisibility(View.VISIBLE);
						}
						else
						{
							((View)newDate.getParent()).setVisibility(View.GONE);
						}
						// Called last so that setViewText, reached through super.bindView, reads
						// getCursor() positioned on this row.
						super.bindView(view, context, cursor);
					}
					@Override
					public void setViewText(TextView v, String text) 
					{
						Cursor 		cur = getCursor();
						int 		id = v.getId();
						if (id == R.id.account)
						{
							// Padding of 3 density units converted to pixels with rounding,
							// applied only when the row has an image index.
							v.setCompoundDrawablePadding(((!cur.isNull(5))?(int) (3*baseActivity.scale + 0.5f):0));
							v.setCompoundDrawablesWithIntrinsicBounds((!cur.isNull(5) && Constants.ACCOUNT_IMAGES_GET(cur.getInt(5))!=null?getResources().getDrawable(Constants.ACCOUNT_IMAGES_GET(cur.getInt(5))):null), null, null, null);
						}
						else if (id == R.id.period)
						{
							// Period holds a day count; counts outside the listed cases, for
							// example 14, show the manual label followed by period_manual
							// formatted with 14.
							switch (cur.getInt(10)) 
							{
							case 0:
								text=periods[0];
								break;
							case 1:
								text=periods[1];
								break;
							case 7:
								text=periods[2];
								break;
							case 30:
								text=periods[3];
								break;
							case 91:
								text=periods[4];
								break;
							case 365:
								text=periods[5];
								break;
							default:
								text=periods[6]+" "+String.format(period_manual,cur.getInt(10));
								break;
							}
						}
						else if (id == R.id.category)
						{
			    			// Shows the parent category first as "Parent / Child" when the row has
			    			// one.
			    			if (!cur.isNull(2)) text=cur.getString(2)+" / "+text;
						}
						else if (id == R.id.quantity)
						{
							// Visibility is reset first because recycled views may have been
							// hidden; the quantity is hidden only when it has no unit and reads
							// "1".
							v.setVisibility(View.VISIBLE);
			    			if (!cur.isNull(8)) text=text+" "+cur.getString(8);
			    			else if (text.equals("1")) v.setVisibility(View.GONE);
						}
						else if (id == R.id.total)
						{
			    			// Adapter text is replaced by the raw Money value formatted with the
			    			// short currency name.
			    			text=Constants.Currency(cur.getDouble(6),baseActivity.currencyShort);
						}
						else if (id == R.id.note)
						{
							// The note line is hidden when the note is null or only whitespace.
							v.setVisibility((cur.isNull(3) || text.trim().isEmpty()?View.GONE:View.VISIBLE));
						}
						super.setViewText(v, text);
					}    			

        };
        
        // The footer must exist before updateFooter runs below; showListFooter decides between
        // linking it outside the list and adding it as a list footer.
        footer = View.inflate(baseActivity, R.layout.accountslist_footer, null); 
        initFooter(footer);
        if (showListFooter)
        	linkFooterView(footer);
        else
        	baseListView.addFooterView(footer);
        
        setListAdapter(m_adapter);
        updateFooter();
        
        setTitle(isExpenses?R.string.title_plan_exp:R.string.title_plan_inc);
        
        // The adapter starts with a null cursor; the rows arrive through this asynchronous load
        // with the same currency restriction as the footer.
        baseActivity.createCursorAsync(this, PROJECTION, (isExpenses?"PlanExpenses":"PlanIncomes")+"."+"NumCurrency"+"="+baseActivity.getCurrentCurrency(), null);
        
        return baseView;
    }

    @Override
    public void reloadData()
    {
    	// Resetting the remembered date keeps the first header of the new data from being treated
    	// as a repeat of the old data.
    	mydate=(long)0;
		m_adapter.changeCursor(null);

        baseActivity.createCursorAsync(this, PROJECTION, (isExpenses?"PlanExpenses":"PlanIncomes")+"."+"NumCurrency"+"="+baseActivity.getCurrentCurrency(), null);
    }
        
	@SuppressLint("InlinedApi")
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu,inflater);
		baseActivity.createCurrencyInMenu(menu);
		
        // The add item, id 2, is added only when the add button or the FAB is disabled, and is
        // shown on the action bar only when showAddBtn is set.
        if (!showAddBtn || !showFab)
        	menu.add(Menu.NONE, 2, Menu.NONE, R.string.menu_insert).setIcon(Constants.ADD_ACTION_ICON).setShowAsAction(showAddBtn?MenuItem.SHOW_AS_ACTION_ALWAYS| MenuItem.SHOW_AS_ACTION_WITH_TEXT:MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(Menu.NONE, 3, Menu.NONE, R.string.misc_filter).setIcon(Constants.FILTER_ACTION_ICON).setShowAsAction(showAddBtn?MenuItem.SHOW_AS_ACTION_ALWAYS| MenuItem.SHOW_AS_ACTION_WITH_TEXT:MenuItem.SHOW_AS_ACTION_NEVER);

		// Generate any additional actions that can be performed on the
        // overall list.  In a normal install, there are no additional
        // actions found here, but this allows other applications to extend
        // our menu with their own actions.
        Intent intent = new Intent(null, intentData);
        // Lets other activities that handle this data type add alternative actions for the whole
        // list.
        intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
        menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0,
                new ComponentName(baseActivity, PlanListFragment.class), null, intent, 0, null);
	}

    @Override
	public void onPrepareOptionsMenu(Menu menu) 
    {
		super.onPrepareOptionsMenu(menu);
        
        // Item-specific alternative actions are offered only while the list has rows; otherwise
        // the group is removed.
        final boolean haveItems = getListAdapter() != null && getListAdapter().getCount() > 0;
        
        // If there is data, we allow editing of that data.
        if (haveItems) 
        {
            Uri uri = ContentUris.withAppendedId(intentData, getSelectedItemId());
            
    		// Set up a custom intent for this particular item, if one is
            // not already supplied.
            Intent[] specifics = new Intent[1];
			// The edit intent is placed first in the specifics, so items[0] receives its menu item
			// and gets the shortcut and icon.
			specifics[0] = new Intent(Intent.ACTION_EDIT, uri);
            MenuItem[] items = new MenuItem[1];
            
            Intent intent = new Intent(null, uri);
            intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
            menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0, null, specifics, intent, 0, items);
            
            if (items[0] != null) 
            {
                items[0].setShortcut('1', 'e').setIcon(Constants.EDIT_ACTION_ICON);
            }
        } 
        else 
        {
            menu.removeGroup(Menu.CATEGORY_ALTERNATIVE);
        }
		
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) 
        {
	        case 2:
					// While the premium button is visible, the add action opens the purchase
					// screen instead of the plan editor.
					if (premiumBtn!=null && premiumBtn.getVisibility()!=View.GONE)
					{
		                Intent startPurchase=new Intent(baseActivity,PremiumActivity.class);
		                startActivity(startPurchase);
					}
					else
						baseActivity.launchSubActivity(PlanEditor.class, 1, null, null, new Intent(Intent.ACTION_INSERT, intentData));
	
					return true;
	        case 3:
	        	// Opens the filter editor with request code 2, passing the current filter bundle
	        	// when one exists so it can be edited.
	        	baseActivity.launchSubActivity(ExpensesFilter.class, 2, null, null, (mFilterBundle!=null?new Intent().setData(intentData).putExtras(mFilterBundle):new Intent().setData(intentData)));
	            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info;
        try {
             info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            Log.e(TAG, "bad menuInfo", e);
            return;
        }

        // The adapter returns its cursor moved to the clicked position, so the columns below
        // describe that row.
        Cursor cur = (Cursor)getListAdapter().getItem(info.position);

        if (cur==null) {
            // For some reason the requested item isn't available, do nothing
            return;
        }

        // Rows without an id, such as the footer, get no context menu; the ids 1001, 5 and 1 are
        // handled in onContextItemSelected.
        if (info.id != -1) 
        {
        	mRecordTitle=cur.getString(1)+" ("+Constants.Currency(cur.getDouble(6), baseActivity.currencyShort)+")";
        	
        	menu.setHeaderTitle(mRecordTitle);
        	menu.add(0, 1001, 0, R.string.plan_activate);
            menu.add(0, 5, 0, R.string.menu_change);
            menu.add(0, 1, 0, R.string.menu_delete);
        }
    }

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
	    // URIs are stored as strings and only when set, matching the null checks used when
	    // restoring them.
	    savedInstanceState.putInt("activate_period", activate_period);
	    savedInstanceState.putLong("activate_next_date", activate_next_date);
	    if (activate_uri!=null) 
	    {
		    savedInstanceState.putString("activate_uri", activate_uri.toString());
	    }
	    if (activate_event_uri!=null) 
	    {
		    savedInstanceState.putString("activate_event_uri", activate_event_uri.toString());
	    }
		super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
    public boolean onContextItemSelected(MenuItem item) 
    {
        AdapterView.AdapterContextMenuInfo info;
        try 
        {
             info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } 
        catch (ClassCastException e) 
        {
            Log.e(TAG, "bad menuInfo", e);

            return false;
        }
        
        Uri uri = ContentUris.withAppendedId(intentData, info.id);
        
        switch (item.getItemId()) {
        // Activation: copies the plan into a new event row dated now, computes the plan's next
        // date and lets the user confirm the event in the editor.
        case 1001:
        	
        	activate_uri=uri;
        	
        	Calendar 		now=Constants.nowC();
        	
        	// Plan columns read below: 1 Category, 2 Note, 3 Account, 4 Money, 5 MyDate in
        	// seconds, 6 Unit, 7 Period, 8 Quantity, 9 weekday mask, 10 NumCurrency.
        	Cursor 			cur=baseActivity.getContentResolver().query(uri, PlanEventListFragment.PROJECTION_PLAN, null, null, null);
        	
	        if (cur!=null) try
	        {
	            if (cur.moveToFirst()) 
	            {
	            	activate_period=cur.getInt(7);
	            	activate_next_date=(long)0;
	            	// half is a weekday bitmask used by daily plans: Monday 1, Tuesday 2,
	            	// Wednesday 4 and so on up to Sunday 64.
	            	int				half=cur.getInt(9), pos=0;
                    Date 			date=new Date(cur.getLong(5)*1000); 
        			Calendar 		myCal=(Calendar)now.clone();
        			myCal.setTime(date);
        			
                    if (activate_period==1) 
                    {
                    	int 		i = myCal.get(Calendar.DAY_OF_WEEK);
                    	if (i!=2) 
                    	{
                    		pos+=i;
                    	}
                    }
        			
        			ContentValues			values=new ContentValues();
        			
        			values.put("Account",cur.getLong(3));
        			values.put("Category",cur.getLong(1));
        			values.put("Money",cur.getDouble(4));
        			// The event takes the current time, not the plan's scheduled date.
        			values.put("MyDate",now.getTime().getTime()/1000);
        			values.put("Quantity",cur.getDouble(8));
        			values.put("NumCurrency",cur.getLong(10));
        			if (cur.isNull(6)) values.putNull("Unit");
        			else values.put("Unit",cur.getLong(6));
        			if (cur.isNull(2)) values.putNull("Note");
        			else values.put("Note",cur.getString(2));
        			
        			
        	        // If this insert returns null, no next date is computed and the editor is not
        	        // opened.
        	        activate_event_uri = baseActivity.getContentResolver().insert((isExpenses?HomeBuh.PlanExpensesEvent.CONTENT_URI:HomeBuh.PlanIncomesEvent.CONTENT_URI), values);
        	        if (activate_event_uri!=null)
        	        {
        	            // nowD starts at the plan date, so for any repeating plan the loop
        	            // advances at least one period past it; a one-time plan keeps
        	            // activate_next_date at 0.
        	            Calendar 		nowD=(Calendar)myCal.clone();
        				if (myCal.getTime().getTime()/1000<=nowD.getTime().getTime()/1000 && activate_period>0)
        				{
        					// advance the plan date to its next occurrence
        					do
        					{
                            	// For daily plans each step adds one day; a weekday absent from
                            	// the mask pushes nowD to the following day so the loop goes on.
                            	// From Friday with mask 5 (Mon and Wed): Saturday and Sunday are
                            	// skipped, and Monday ends the loop as the next date.
                            	if (activate_period==1) 
                            	{ 
                            		myCal.add(Calendar.DAY_OF_YEAR, 1);
                            		pos=0;
                            		int 		myWeekDay = myCal.get(Calendar.DAY_OF_WEEK);
                            		if (myWeekDay==2) pos=1;
        	                		else if (myWeekDay==3) pos=2;
        	                		else if (myWeekDay==4) pos=4;
        	                		else if (myWeekDay==5) pos=8;
        	                		else if (myWeekDay==6) pos=16;
        	                		else if (myWeekDay==7) pos=32;
        	                		else if (myWeekDay==1) pos=64;
                                    // skip week days not selected in the plan
                                    if ((pos & half)!=pos)
                                    {
                                		nowD=(Calendar)myCal.clone();
                				        nowD.add(Calendar.DAY_OF_YEAR, 1);
                                    }
                            	}
                            	else if (activate_period==7) myCal.add(Calendar.WEEK_OF_MONTH, 1);
                            	else if (activate_period==30) myCal.add(Calendar.MONTH, 1);
                            	else if (activate_period==91) myCal.add(Calendar.MONTH, 3);
                            	else if (activate_period==365) myCal.add(Calendar.YEAR, 1);
                            	else myCal.add(Calendar.DAY_OF_YEAR, activate_period);
        						// The first step that is not before nowD becomes the next date,
        						// stored in seconds.
        						if (myCal.compareTo(nowD)>=0)
        							activate_next_date=myCal.getTime().getTime()/1000;
        					}
        					while (myCal.compareTo(nowD)<0);
        				}
						// Request 13 makes the editor's result come back to resultOk or
						// resultCancel, which finish the activation.
						baseActivity.launchSubActivity(ExpensesEditor.class, 13, null, null, new Intent(android.content.Intent.ACTION_EDIT, activate_event_uri));
                    	
        	        }
	            }
	        }
	        finally
	        {
	            cur.close();
	        }
        	
            return true;
            
        case 5:
            // Editing a plan uses request code 1, the same as inserting one.
            baseActivity.launchSubActivity(PlanEditor.class, 1, null, null, new Intent(Intent.ACTION_EDIT, uri));
            return true;

        case 1:
            deleteRecord(uri);
        	return true;
        	
        }
        
        return false;
    }

    /**
     * Request 13: the activated plan event was confirmed, so the plan is moved to its
     * next date (or removed) and the event is stored as a real record.
     */
	@Override
    public void resultOk(Intent intent, Integer requestCode) 
	{
        if (requestCode != 13) 
        {
            super.resultOk(intent, requestCode);
            return;
        } 
        
        if (activate_event_uri==null || activate_uri==null) return;
        
        // A one-time plan is removed once its event is confirmed; a repeating plan moves to its
        // next date only when one was computed.
        if (activate_next_date==0 && activate_period==0)
        	baseActivity.getContentResolver().delete(activate_uri, null, null);
        else
        {
        	if (activate_next_date>0)
        	{
        		ContentValues values = new ContentValues();
        		
        		values.put("MyDate", activate_next_date);
        		
        		baseActivity.getContentResolver().update(activate_uri, values, null, null);			
        	}
        }
        
        
    	// The event is read back so that changes made in the editor are what go into the real
    	// record; columns 3 Note, 6 Money, 7 MyDate, 9 Quantity, 10 Category, 11 Account, 12 Unit,
    	// 13 NumCurrency, 14 Rate.
    	Cursor 			cur=baseActivity.getContentResolver().query(activate_event_uri, PlanEventListFragment.PROJECTION, null, null, null);

        if (cur!=null) try
        {
            if (cur.moveToFirst()) 
            {
    			
    			ContentValues			values=new ContentValues();
    			
    			values.put("Account",cur.getLong(11));
    			values.put("Category",cur.getLong(10));
    			values.put("NumCurrency",cur.getLong(13));
    			if (cur.isNull(12)) values.putNull("Unit");
    			else values.put("Unit",cur.getLong(12));
    			if (cur.isNull(3)) values.putNull("Note");
    			else values.put("Note",cur.getString(3));
    			
    			values.put("MyDate",cur.getLong(7));
    			values.put("Money",cur.getDouble(6));
    			values.put("Rate",cur.getDouble(14));
    			values.put("Quantity",cur.getDouble(9));
    			
    			try
    			{
    				// An insert failure is only printed; the event row is still deleted below.
    				baseActivity.getContentResolver().insert((isExpenses?HomeBuh.Expenses.CONTENT_URI:HomeBuh.Incomes.CONTENT_URI), values);
    			}
    			catch (Exception e)
    			{
    				e.printStackTrace();
    			}
    			
                
            }
        }
        finally
        {
            cur.close();
        }
		baseActivity.getContentResolver().delete(activate_event_uri, null, null);

    }

	@Override
    public void resultCancel(Intent intent, Integer requestCode) 
    {
        if (requestCode != 13) 
        {
            super.resultCancel(intent, requestCode);
            return;
        } 
        
        // Cancelling drops the temporary event and leaves the plan's date unchanged.
        if (activate_event_uri!=null) 
        {
            baseActivity.getContentResolver().delete(activate_event_uri, null, null);
        }
    }

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) 
	{
		Uri uri = ContentUris.withAppendedId(intentData, id);

        final String action = baseActivity.getIntent().getAction();
        // When the activity was started to pick an item, the clicked plan's URI is set as its
        // result instead of opening the editor.
        if (Intent.ACTION_PICK.equals(action) || Intent.ACTION_GET_CONTENT.equals(action)) 
        {
            baseActivity.setResult(Activity.RESULT_OK, new Intent().setData(uri));
            baseActivity.finish();
        }
        else
        {
            baseActivity.launchSubActivity(PlanEditor.class, 1, null, null, new Intent(Intent.ACTION_EDIT, uri));
        }
	}

}
