/*
 * Shows one month's budget lines, for expenses or income depending on the list's content URI. A
 * month button sits in the list header, with a second copy in the empty view, and swipes step
 * between months. Every month change goes through updatePeriod(true), which rewrites mFilterBundle
 * with the period and type, applies it, and reloads the cursor asynchronously. Footer totals come
 * from a separate summary query over the same filter. Row clicks and menus open the budget editor,
 * the copy screen and the filter screen; resultOk handles request code 1 and leaves the others to
 * the base class.
 */
package com.midabex.homebuh;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.googlecode.android.widgets.DateSlider.DateSlider;

import java.util.Calendar;
import java.util.Date;

public class BudgetListFragment extends BaseListFragment {


	private static final String TAG = "BudgetList";
	
	/**
	 * The adapter and context menu read columns by index in this order: 1 Category, 2
	 * CategoryParent, 3 Note, 4 Executed, 5 Actual, 6 MoneyPlan.
	 */
	private static final String[] PROJECTION = new String[] { "_id", "Category",
		"CategoryParent", "Note", "Executed", "Actual", 
		"MoneyPlan", "MyYear", "MyMonth", "Remain" };

	/**
	 * updateFooter reads these by index: 0 row count, 1 plan sum, 2 actual sum.
	 */
	private static final String[] PROJECTION_SUM = new String[] { 
		"_count", "_sum", "SumActual",
	};
	

	private Button mPeriod;
	private Button mPeriod2;
	public Date myDate = null;
	/**
	 * Set from intentData in onCreateView; true selects the BudgetExp table and URI, false the
	 * BudgetInc ones.
	 */
	Boolean isExpenses =true;
	private View header=null;
	
	@Override
	public String getFilterPrefsName() {
	    
		// The prefix keeps expense and income filter preferences apart, so each list restores its
		// own filter.
		return (isExpenses ? "BudgetExp" : "BudgetInc")+super.getFilterPrefsName();
	}

	@Override
	public void updateFooter() {
		Double total =  Double.valueOf(0);
		Double actual =  Double.valueOf(0);
		
		Long cnt=Long.valueOf(0);
		// Appends to mFilter a NOT EXISTS test against a non-deleted row of the same table,
		// aliased b. That row must match the outer row's name, numcurrency, myyear and mymonth and
		// have category equal to c._id. The outer table is named explicitly in each comparison.
		Cursor Cur = baseActivity.getContentResolver().query(
				isExpenses ? HomeBuh.BudgetExp.CONTENT_URI : HomeBuh.BudgetInc.CONTENT_URI,
                PROJECTION_SUM, mFilter+" and not exists (select _id from "+ (isExpenses ? "BudgetExp" : "BudgetInc") +
                " as b where b.name="+ (isExpenses ? "BudgetExp" : "BudgetInc") +".name"+
          		" and b.deleted=0 and b.numcurrency="+ (isExpenses ? "BudgetExp" : "BudgetInc") +".numcurrency and b.myyear="+
          		(isExpenses ? "BudgetExp" : "BudgetInc") +".myyear and b.mymonth="+
          		(isExpenses ? "BudgetExp" : "BudgetInc") +".mymonth and b.category=c._id)", null, null);
		
		// With no cursor or no row, count and sums stay at zero and the footer still shows those
		// zeros.
		if (Cur != null) {
        	try {
        	    if (Cur.moveToFirst()) {
        	    	actual = Cur.getDouble(2);
        	    	total = Cur.getDouble(1);
        	    	cnt = Cur.getLong(0);
        	    }
        	    
        	} finally {
        	    Cur.close();
        	}
        }
		
		TextView footer_count =  (TextView)footer.findViewById(R.id.footer_count);
		footer_count.setText(getText(R.string.misc_total_count).toString()+" "+cnt);
		
		final TextView foot  = (TextView)footer.findViewById(R.id.footer_total);
		String myu=baseActivity.currencyShort;
    	
		// The plan total is formatted with the currency symbol; the actual sum follows in
		// parentheses as a bare amount.
		foot.setText(getText(R.string.misc_total_sum).toString()+" "+Constants.Currency(total,myu)+ " ("+Constants.MYMONEY(actual) +")");
	       

	}

	@Override
	public Boolean onRightToLeftSwipe() {
		// The day is pinned to 15 before stepping, so the new date lies mid-month;
		// updatePeriod(true) then relabels, refilters and reloads.
		Calendar cal=Calendar.getInstance();
		cal.setTime(myDate);
		cal.set(Calendar.DAY_OF_MONTH, 15);
		cal.add(Calendar.MONTH, 1);
		
		myDate=cal.getTime();
		updatePeriod(true);
		return true;
	}
	@Override
	public Boolean onLeftToRightSwipe() {
		// Mirror of the right-to-left swipe, stepping one month back.
		Calendar cal=Calendar.getInstance();
		cal.setTime(myDate);
		cal.set(Calendar.DAY_OF_MONTH, 15);
		cal.add(Calendar.MONTH, -1);

		myDate=cal.getTime();
		updatePeriod(true);
		return true;
	}
			
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container,
                savedInstanceState);
		
		// With no URI supplied, the list falls back to expense budgets, which also makes
		// isExpenses true below.
		if (intentData == null) {
			intentData = HomeBuh.BudgetExp.CONTENT_URI;
		}
		
		Integer theme = ((HBApp)baseActivity.getApplication()).getCurrentTheme();
		// A dark theme selects the alternate red in setViewText.
		Boolean isBlackTheme = ((theme == android.R.style.Theme_Material)||
				(theme == android.R.style.Theme_Holo));
		
		((HBApp)baseActivity.getApplication()).getCurrentCurrency();
		
		// Must be settled before loadFilter, because getFilterPrefsName depends on it.
		isExpenses=intentData.equals(HomeBuh.BudgetExp.CONTENT_URI);
		
		loadFilter(savedInstanceState);
		
		
	    header = View.inflate(baseActivity, R.layout.budget_header, null);
		
		mPeriod = (Button) header.findViewById(R.id.period);
    	mPeriod.setEnabled(true);
    	mPeriod.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				  FragmentTransaction ft = getFragmentManager().beginTransaction();
				  DialogFragment df = new MonthSelectDialog();

				  df.setTargetFragment(BudgetListFragment.this, 1);
				  df.show(ft, "dialog");
			}
		});
	    
        // A fresh start filters to the current month. After recreation, myDate is read back from
        // mFilterBundle's period key, which this class always writes whenever it builds that
        // bundle.
        if (savedInstanceState==null) {
           myDate = Constants.now();
           mFilterBundle = new Bundle();
           mFilterBundle.putLong("period", myDate.getTime());
           mFilterBundle.putBoolean("isExpenses", isExpenses);
  		   applyFilter(mFilterBundle);		
        } else {
           myDate = new Date(mFilterBundle.getLong("period"));
  		}
        
        // Runs before updatePeriod so that mPeriod2 already exists and gets its month text too.
        addEmptyMessage(R.string.misc_new_record);

        updatePeriod(false);
        
        m_adapter = new SimpleCursorAdapter(baseActivity,
                                    R.layout.budget_list_item,
                                    null,
                new String[] { "Category", "Note","MoneyPlan","Actual" },
                new int[] { R.id.category, R.id.note, R.id.total, R.id.actual }) {
        	
        	ColorStateList defcolor = null;
        		
        	
        	
        	
        	
        	// The shared row layout has a date column that budget rows do not fill, so its
        	// container is hidden on every bind before the normal column binding.
        	@Override
        	public void bindView(@NonNull View view, Context context,
                    Cursor cursor) {
        		
        		//We hide the static date column
            	View parent=(View) ((TextView) view.findViewById(R.id.mydate)).getParent();
            	parent.setVisibility(View.GONE);
            	
            	super.bindView(view, context, cursor);
            }
        	
        	@Override
            public void setViewText(TextView v, String text) {
              // Prefixes the parent category when there is one: parent "Food" and category "Lunch"
              // show as "Food / Lunch".
              if (v.getId() == R.id.category) {
            	  if (!getCursor().isNull(2)) {
            		  text = getCursor().getString(2)+" / "+text;
            		  
            	  }
        	  } else if (v.getId() == R.id.actual) {
        		  
        		// Replaces the mapped Actual text with the currency-formatted Actual plus the
        		// Executed percentage in parentheses; Actual 80 with Executed 80 reads as the
        		// formatted 80, then 80%.
        		String atext=Constants.Currency(getCursor().getDouble(5),baseActivity.currencyShort)+" ("+Constants.MYMONEY(getCursor().getDouble(4))+"%)";
        		text=atext;
        		
        		// The view's original colours are captured once, from the first view seen, so a
        		// recycled row can be set back to them.
        		if (defcolor==null) defcolor=v.getTextColors();
        		// The first band covers three cases: money was spent with no plan, income is below
        		// 100 percent, or expenses exceed 100 percent. For example, an expense row at
        		// Executed 120 takes the red branch, while one at 90 takes the fixed colour below.
        		if ((getCursor().getDouble(6) == 0 && getCursor().getDouble(5) != 0) ||
        			(!isExpenses &&  getCursor().getDouble(4) <100) ||
        			(isExpenses &&  getCursor().getDouble(4) >100)) {
        			v.setTextColor(isBlackTheme ? Constants.balanceAlternateRedColor :Constants.balanceRedColor);
          		} else if  ((!isExpenses &&  getCursor().getDouble(4) >=100) ||
        			        (isExpenses &&  getCursor().getDouble(4) <=100)) {
          			v.setTextColor(Color.argb(255,102,153 , 0 ));
          		} else {
          			v.setTextColor(defcolor);
          		}
        		
        	  } else if (v.getId() == R.id.total) {
          		// Shows MoneyPlan formatted with the currency symbol instead of its raw text.
          		String atext=Constants.Currency(getCursor().getDouble(6),baseActivity.currencyShort);
          		text=atext;
        
        		
        	  }  else if (v.getId() == R.id.note) {
					// A note that is null or only whitespace collapses its view, so the row keeps
					// no blank line.
					v.setVisibility(getCursor().isNull(3) || text.trim().isEmpty()   ? View.GONE : View.VISIBLE);
			  } 
             super.setViewText(v, text);
           }
        };

        // Depending on showListFooter, the footer is either linked as a separate view or appended
        // to the list; either way updateFooter fills it.
        footer = View.inflate(baseActivity, R.layout.accountslist_footer, null);
        initFooter(footer);
		if (showListFooter) {
			linkFooterView(footer);
		} else {
			baseListView.addFooterView(footer);
		}
                
        // Because the month header scrolls as list position 0, context menu positions are offset
        // by one further down.
        baseListView.addHeaderView(header);
        setListAdapter(m_adapter);
        
        updateFooter();
   
        setTitle(isExpenses ? R.string.title_budged_exp : R.string.title_budget_inc);
        
        // Rows arrive asynchronously; until then the adapter holds a null cursor.
        baseActivity.createCursorAsync(this,PROJECTION, null, null);
  
		return baseView;
		
	}
	
	@Override
	public void reloadData() {
		mydate=0L;
        // Dropping the old cursor first leaves the list empty until the new asynchronous query
        // delivers.
        m_adapter.changeCursor(null);
        baseActivity.createCursorAsync(this,PROJECTION, null, null);
	}
	
	@Override
	public void addEmptyMessage(int resid){
		
		// We have no layout, so we build it dynamically
		LinearLayout l=new LinearLayout(baseActivity);
		l.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		tlp.weight=1;
		l.setLayoutParams(tlp);

		TextView t=new TextView(baseActivity);
		
		ViewGroup.LayoutParams lpv =
				new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT);
		
		t.setLayoutParams(lpv);
		
		t.setText(resid);
		
		// Starts hidden; once registered as the empty view, the list shows it only while the
		// adapter has no rows.
		l.setVisibility(View.GONE);
		l.setGravity(Gravity.CENTER);
		l.setId(android.R.id.empty);
		
		t.setId(R.id.e);
		t.setGravity(Gravity.CENTER);
		
		setTextAppearance (baseActivity, t, android.R.style.TextAppearance_Medium);


		
		//Month selector header needed for empty page
		View header2 = View.inflate(baseActivity, R.layout.budget_header, null);
		// Kept in a field so updatePeriod can label this second month button as well.
		mPeriod2 = (Button) header2.findViewById(R.id.period);
		mPeriod2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				DialogFragment df = new MonthSelectDialog();
				df.setTargetFragment(BudgetListFragment.this, 1);
				df.show(ft, "dialog");
			}
		});
	    
		
		l.addView(header2);

		
		l.addView(t);
		
		
		
		((ViewGroup)(baseListView.getParent())).addView(l, 
			 ((ViewGroup)(baseListView.getParent())).indexOfChild(baseListView));
		
		// The container was inserted into the list's parent at the list's own index, so it appears
		// in the list's place when there are no rows.
		baseListView.setEmptyView(l);
			
	}
	
	@Override
	public void afterCursorLoad(Cursor cursor){
		
		super.afterCursorLoad(cursor);
		
		// The empty text depends on whether an add button is offered; if getEmpty returns null,
		// nothing changes.
		final TextView emp = baseActivity.getEmpty(this);
		if(emp!=null){
		 	if (showAddBtn) {
				emp.setText(R.string.misc_new_record2);
			} else {
				emp.setText(R.string.misc_new_record);
			}
		}
		
	}
	
	public void resultOk(Intent data, Integer requestCode) {
		
		// A result with a mydate extra moves the view to that month, and updatePeriod(true) also
		// reloads. Without it, the list is simply reloaded. Other request codes go to the base
		// class.
		switch (requestCode) {
		case 1:
			if (data.hasExtra("mydate")) {
				myDate = new Date(data.getLongExtra("mydate", myDate.getTime()));
				updatePeriod(true);
				return;
			} else {
				reloadData();
			}
			break;
		default:
			super.resultOk(data, requestCode);
		}
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    	
    	super.onCreateOptionsMenu(menu, inflater);
    	baseActivity.createCurrencyInMenu(menu);
        

        // Insert is added unless both the add button and the floating button are enabled; it sits
        // in the action bar only when showAddBtn is set.
        if (!showAddBtn || !showFab)
        menu.add(Menu.NONE, 2, Menu.NONE, R.string.menu_insert)
                .setIcon(Constants.ADD_ACTION_ICON)
                .setShowAsAction(showAddBtn ? MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT
                		: MenuItem.SHOW_AS_ACTION_NEVER);
     
        // Copy shows in the action bar only when showAddBtn is set; it opens BudgetCopy with
        // request code 1, so its result triggers a reload.
        menu.add(Menu.NONE, 6, Menu.NONE, R.string.budget_copy)
		        .setIcon(Constants.COPY_ACTION_ICON)
		        .setShowAsAction(!showAddBtn ? MenuItem.SHOW_AS_ACTION_NEVER : MenuItem.SHOW_AS_ACTION_ALWAYS
		        		| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        
        menu.add(Menu.NONE, 3, Menu.NONE, R.string.misc_filter)
		        .setIcon(Constants.FILTER_ACTION_ICON)
		        .setShowAsAction(showAddBtn ? MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT
		        		: MenuItem.SHOW_AS_ACTION_NEVER);
        
        // Generate any additional actions that can be performed on the 
        // overall list. This allows other applications to extend
        // our menu with their own actions.
        Intent intent = new Intent(null, intentData);
        intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
        menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0,
                new ComponentName(baseActivity, BudgetListFragment.class), null, intent, 0, null);
    	
    	
	}
	
	public void onPrepareOptionsMenu(Menu menu) {

    	
    	super.onPrepareOptionsMenu(menu);
    	
    	
        // Make sure there are items
        boolean haveItems = getListAdapter() != null && getListAdapter().getCount() > 0;

        if (haveItems) {
        
	        // EDIT on the selected row is the only specific intent, so items[0] receives its menu
	        // item when one resolves.
	        Uri uri = ContentUris.withAppendedId(intentData, getSelectedItemId());
	        
	        Intent[] specifics = new Intent[1];
	        
	        specifics[0] = new Intent(Intent.ACTION_EDIT, uri);
	        	        
	        MenuItem[] items = new MenuItem[1];
	        
	        // Build menu...  always starts with the EDIT action...
	        Intent intent = new Intent(null, uri);
	        intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
	        menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0, 
	                null, specifics, intent, 0, items);
	        
	        // Give a shortcut to the edit action
	        if (items[0] != null) {
	            items[0].setShortcut('1', 'e');
        		items[0].setIcon(Constants.EDIT_ACTION_ICON);

	        }
        } else {
        	// If the list is empty, don't allow any alternative options
        	menu.removeGroup(Menu.CATEGORY_ALTERNATIVE);
        }
    	
	}
	
	public int recordsCount() {
	
		// The provider is reached through the Rate URI and cast to HomeBuhProvider so a raw SQL
		// count can run directly.
		ContentProviderClient client = baseActivity.getContentResolver().acquireContentProviderClient(
				HomeBuh.Rate.CONTENT_URI);
		HomeBuhProvider localContentProvider = (HomeBuhProvider)(client.getLocalContentProvider());
		
		// The table name is the list URI's last segment lower-cased, so the count follows
		// whichever list is shown.
		String table = intentData.getLastPathSegment().toLowerCase();
		
		Calendar cal = Calendar.getInstance(Constants.UTC);
		cal.setTime(myDate);
		int year = cal.get(Calendar.YEAR);
		// Calendar months are zero-based while mymonth is one-based; a UTC date with MONTH 2
		// queries mymonth 3.
		int month = cal.get(Calendar.MONTH)+1;

		Cursor myCur = localContentProvider.runRawQuery(
				"select count(*) from "+table+" where name = "+
		         ((HBApp)baseActivity.getApplication()).getCurrentUser()+" and deleted=0 and numcurrency="+((HBApp)baseActivity.getApplication()).getCurrentCurrency()+
		        " and myyear="+year+" and mymonth="+month);

		// Returns 0 when there is no cursor or no row.
		int cnt=0;
		if (myCur != null) {
        	
        	if (myCur.moveToFirst()) {
        		cnt=myCur.getInt(0);
        	}
		    myCur.close();
		
        } 
		client.release();
		
		return cnt;
	}
	
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
        case 2:
        	// While the premium button is visible, insert opens the premium screen at slide 3
        	// instead of the editor.
        	if (premiumBtn!=null && premiumBtn.getVisibility() != View.GONE) {
	    		Intent i=new Intent(baseActivity,PremiumActivity.class);
	    		i.putExtra("premiumSlide", 3);
	    		startActivity(i);
	    		return true;
	    	}
        	Intent ins=new Intent(Intent.ACTION_INSERT,intentData);
        	// Passes the month being viewed to the editor as mydate.
        	ins.putExtra("mydate", myDate.getTime());
        	baseActivity.launchSubActivity(BudgetEditor.class, 1, null, null, ins);
            return true;
            
        case 6:
        	baseActivity.launchSubActivity(BudgetCopy.class, 1, null, null, null);
            return true;
            
        case 3:
            // Request code 2 is left to the base resultOk. The current mFilterBundle is passed
            // along, so BudgetFilter opens with its period and type preset.
            baseActivity.launchSubActivity(BudgetFilter.class, 2, null, null, 
					mFilterBundle==null ?  new Intent().setData(intentData) : 
					new Intent().setData(intentData).putExtras(mFilterBundle));

	    
			
            return true;
            
            
        }
        
       
        return super.onOptionsItemSelected(item);
     
    }

    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
       
        /*
         * The user long-pressed on a record. Check that there is actually a
         * record here before creating the menu
         */
        AdapterView.AdapterContextMenuInfo info;
        try {
             info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            Log.e(TAG, "bad menuInfo", e);
            return;
        }
        
        // Positions count the header view, so one is subtracted to index the adapter.
        Cursor cursor = (Cursor) getListAdapter().getItem(info.position - 1);
        if (cursor == null || info.id == -1) {
            // For some reason the requested item isn't available, do nothing
            return;
        }
       // The title combines Category (column 1) with the formatted MoneyPlan (column 6).
       mRecordTitle = cursor.getString(1)+" ("+Constants.Currency(cursor.getDouble(6),baseActivity.currencyShort)+")";
       
       menu.setHeaderTitle(mRecordTitle);
       menu.add(0, 5, 0, R.string.menu_change);
       menu.add(0, 1, 0, R.string.menu_delete);
       
    }
   
	 public boolean onContextItemSelected(MenuItem item) {
		    AdapterView.AdapterContextMenuInfo info;
		    try {
		         info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		    } catch (ClassCastException e) {
		        Log.e(TAG, "bad menuInfo", e);
		        return false;
		    }
		
		    // info.id is the row _id, appended to the list URI for both delete and edit.
		    Uri uri = ContentUris.withAppendedId(intentData, info.id);
		    switch (item.getItemId()) {
		        case 1:
		        	
		        	deleteRecord(uri);
		            return true;
		        case 5:
		        	baseActivity.launchSubActivity(BudgetEditor.class, 1, null, null, new Intent(Intent.ACTION_EDIT, uri));
		            return true;
		    }
		    return false;
		}
	 
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

    	
    	Uri uri = ContentUris.withAppendedId(intentData, id);

        String action =  baseActivity.getIntent().getAction();
        // In pick or get-content mode, the clicked row's URI becomes the activity result instead
        // of opening the editor.
        if (Intent.ACTION_PICK.equals(action) || Intent.ACTION_GET_CONTENT.equals(action)) {
                // The caller is waiting for us to return the record selected by
                // the user.  They have clicked on one, so return it now.
        	baseActivity.setResult( Activity.RESULT_OK, new Intent().setData(uri));
        	baseActivity.finish();
        } else {
        	baseActivity.launchSubActivity(BudgetEditor.class, 1, null, null, new Intent(Intent.ACTION_EDIT, uri));

        }

    
	}
	
	
	/**
	 * Month picker shown as a fragment dialog. It reads the month and the set listener from its
	 * target fragment, so it must be shown with setTargetFragment pointing at a
	 * BudgetListFragment. Otherwise onCreateDialog returns null.
	 */
	public static class MonthSelectDialog extends DialogFragment {
		

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			
			DateSlider.OnDateSetListener mMonthYearSetListener = null;
			Date myD=null;
			
			Fragment target=getTargetFragment();
			if (target==null) return null;
			
			if (target instanceof BudgetListFragment) {
				BudgetListFragment frag=(BudgetListFragment)target;
				myD=frag.myDate;
				mMonthYearSetListener = frag.mMonthYearSetListener;
			}

			
			if (myD!=null && mMonthYearSetListener!=null) {
		       
				Calendar myCal = Calendar.getInstance();
				myCal.setTime(myD);
				myCal.set(Calendar.DAY_OF_MONTH, 15);
				 
		        // The instance is retained across configuration changes; onDestroyView clears the
		        // dismiss message so tearing down the view does not dismiss the retained dialog.
		        setRetainInstance(true);
				return new MonthYearDateSliderCustom(getActivity(), mMonthYearSetListener, myCal);

			}
			return null;
		}
		
	    @Override
	    public void onDestroyView() {
	        if (getDialog() != null && getRetainInstance())
	            getDialog().setDismissMessage(null);
	        super.onDestroyView();
	    }  
	
	
	
	}
	
	
	/**
	 * Labels both month buttons from myDate in UTC. With isFilter true, it also rebuilds
	 * mFilterBundle from scratch, keeping only period and isExpenses, then applies it and reloads.
	 */
	public void updatePeriod(Boolean isFilter) {
		Calendar myCal = Calendar.getInstance(Constants.UTC);
		myCal.setTime(myDate);
		int myYear=myCal.get(Calendar.YEAR);
		mPeriod.setText(Constants.months[myCal.get(Calendar.MONTH)]+" "+myYear);
		if (mPeriod2!=null) mPeriod2.setText(Constants.months[myCal.get(Calendar.MONTH)]+" "+myYear);
		
		if (isFilter) {
         	mFilterBundle = new Bundle();
         	mFilterBundle.putLong("period", myDate.getTime());
     	    mFilterBundle.putBoolean("isExpenses", isExpenses);
			applyFilter(mFilterBundle);
			reloadData();
		}
		
	}
	
	private DateSlider.OnDateSetListener mMonthYearSetListener = new DateSlider.OnDateSetListener()
	{
		public void onDateSet(DateSlider view, Calendar selectedDate)
	    {
	    	// Only the day is set to 15 on the picked calendar, mid-month as in the swipes, which
	    	// keeps its own time zone and time of day; the result becomes the new period.
	    	selectedDate.set(Calendar.DAY_OF_MONTH, 15); 
	    	
	    	myDate=selectedDate.getTime();
			updatePeriod(true);
	    }
	};
}
