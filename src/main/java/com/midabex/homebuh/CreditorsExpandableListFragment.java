/*
 * Shows creditor or debtor records (chosen by the list URI) as an expandable list, with one group
 * per date and the records of that date as children, plus a footer of totals. onCreateView sets
 * the mode flag, builds a SimpleCursorTreeAdapter and asks the activity to load the group cursor
 * asynchronously; each group then opens its own child cursor for rows with the same MyDate.
 * updateFooter walks every record matching the current filter to add up amounts, payments and
 * remaining debt. Interest-bearing records flagged as annual get their remainder from
 * PayTableListFragment.calcRest, and all others use a flat percentage. Menus and clicks open
 * CreditorsEditor, CreditorsFilter or a CreditorsBackListFragment, passing the record URI built
 * from intentData.
 */
package com.midabex.homebuh;

import android.annotation.SuppressLint;
import android.app.Activity;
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

import java.sql.Date;
import java.util.Calendar;

public class CreditorsExpandableListFragment extends BaseExpandableListFragment {

	private static final String TAG = "CreditorsList";

	/**
	 * Child-row columns; bindChildView reads them by these indices, so any reordering must be
	 * mirrored there.
	 */
	private static final String[] PROJECTION = new String[] {
		"_id", // 0
		"Category", // 1
		"Note", // 2
		"Account", // 3
		"Image", // 4
		"Money", // 5
		"MyDate", // 6
		"PercentPeriod", // 7
		"PercentPeriodStr", // 8
		"DebtPercent", // 9
		"PercentStr", // 10
		"DebtStatus", // 11
		"Total", // 12
		"DebtTypeAnn", // 13
    };

	/**
	 * Group-row columns: a date (index 1) that keys the child query and a precomputed sum (index
	 * 2).
	 */
	private static final String[] PROJECTION_GROUP = new String[] {
		"_id", // 0
		"MyDate", // 1
		"_sum", // 2
    };

	/**
	 * Footer columns in a different order from PROJECTION, so updateFooter uses its own indices
	 * (e.g. PercentStr is 4 here but 10 there).
	 */
	private static final String[] PROJECTION_SUM = new String[] {
		"Money", // 0
		"PercentPeriod", // 1
		"PercentPeriodStr", // 2
		"DebtPercent", // 3
		"PercentStr", // 4
		"Total", // 5
		"DebtTypeAnn", // 6
		"_id", // 7
		"MyDate", // 8
    };

	/**
	 * Set in onCreateView from intentData; any URI other than the creditors one is treated as
	 * debtors.
	 */
	Boolean isCreditors = true; 

	/**
	 * Prefixes the base name so creditors and debtors keep separate filter preferences, e.g.
	 * "Debtors" followed by the inherited name.
	 */
	public String getFilterPrefsName() {
		return (isCreditors ? "Creditors" : "Debtors") + super.getFilterPrefsName();
	}

	/**
	 * Recomputes the footer from a fresh filtered query rather than from the adapter, so totals
	 * cover collapsed groups too.
	 */
	public void updateFooter() {
		
		Double total_summ = 0.0;
		Double total_payed = 0.0;
		Double total_rest = 0.0;
		Long total_count = 0L;
		
  		// calcRest needs the concrete provider object, obtained locally through a client on the
  		// rates URI.
  		ContentProviderClient client = this.baseActivity.getContentResolver().acquireContentProviderClient(
				HomeBuh.Rate.CONTENT_URI);
  		HomeBuhProvider provider = (HomeBuhProvider) client.getLocalContentProvider();
  		
		Cursor sumCursor = this.baseActivity.getContentResolver().query(isCreditors ? HomeBuh.Creditors.CONTENT_URI : HomeBuh.Debtors.CONTENT_URI, PROJECTION_SUM, mFilter, null, null);
		if (sumCursor != null) {
			try {
				if (sumCursor.moveToFirst()) {
					// Walks rows by count with moveToNext at the end of each pass; an empty result
					// leaves all totals at zero.
					for (int i = 0; i < sumCursor.getCount(); i++) {
						Double mrest = sumCursor.getDouble(0);
						total_summ += mrest;
						// PercentStr of 1 marks the annual-interest mode whose remainder comes
						// from the payment schedule.
						if(sumCursor.getInt(4) == 1) {
							
							// Payments start on the first day of the month after the record date
							Calendar mycal = Calendar.getInstance(Constants.UTC);
							mycal.clear();
							// MyDate is stored in seconds, hence the multiplication to
							// milliseconds.
							mycal.setTime(new java.sql.Date(sumCursor.getLong(8)*1000));
							// Moves to day 1 of the record's month, then one month on, so a record
							// dated the 15th gives the 1st of the next month as the schedule
							// start.
							mycal.set(mycal.get(Calendar.YEAR), mycal.get(Calendar.MONTH), 1);
							
							mycal.add(Calendar.MONTH, 1);
							
							// Scales the period by 12 when PercentPeriodStr is 1, so a period of 3
							// becomes 36; otherwise it is used as is.
							Double etalon = sumCursor.getDouble(1) * (sumCursor.getInt(2) == 1 ? 12 : 1);
							mrest = PayTableListFragment.calcRest(sumCursor.getString(7), provider, isCreditors, sumCursor.getDouble(0),
									etalon, sumCursor.getDouble(3), mycal.getTime(), sumCursor.getInt(6) == 1);
							total_rest += mrest;
						} else {
							// Flat interest is added only for positive amounts: Money 1000 at 10%
							// with Total 300 paid gives 1100 - 300 = 800 remaining.
							if(sumCursor.getDouble(0) > 0) {
								mrest += mrest *  sumCursor.getDouble(3)/100;
							}
							// In this branch the paid Total is subtracted here; in the calcRest
							// branch the remainder is added unchanged.
							total_rest += (mrest - sumCursor.getDouble(5));
						}
						total_payed += sumCursor.getDouble(5);
						total_count += 1;
						sumCursor.moveToNext();
					}
				}
			} finally {
				sumCursor.close();
			}
		}
		client.release();

		((TextView) this.footer.findViewById(R.id.footer_count))
		.setText(this.getText(R.string.misc_total_count).toString() + " " + total_count);

		((TextView) this.footer.findViewById(R.id.footer_total))
		.setText(this.getText(R.string.misc_total_sum).toString() + " " + Constants.Currency(total_summ, this.baseActivity.currencyShort)+"\n"+
				this.getText(R.string.creditors_total_payed).toString() + " " + Constants.Currency(total_payed, this.baseActivity.currencyShort)+"\n"+
				this.getText(R.string.creditors_total_rest).toString() + " " + Constants.Currency(total_rest, this.baseActivity.currencyShort));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The base call must run first; it sets up baseActivity, baseListView and baseView used
		// below.
		super.onCreateView(inflater, container, savedInstanceState);

        // With no data URI supplied, the list defaults to creditors.
        if(this.intentData == null) {
        	this.intentData = HomeBuh.Creditors.CONTENT_URI;
        }
    	
		((HBApp) this.baseActivity.getApplication()).getCurrentCurrency();
		
        // Decided before the filter is loaded and before any query, because getFilterPrefsName and
        // the URI choices below read it.
        this.isCreditors = this.intentData.equals(HomeBuh.Creditors.CONTENT_URI);
        
        loadFilter(savedInstanceState);

        // The names of the cursor columns to display in the view
        String[] fromName = new String[] { "Account", "Category", "Note", "Money", "Total", "Total", "PercentStr" };
        String[] fromDate = new String[] { "MyDate", "_sum" };
        // The view IDs that will display the cursor columns
        int[] toName = new int[] { R.id.account, R.id.category, R.id.note, R.id.money, R.id.total, R.id.rest,R.id.percent  };
        int[] toDate = new int[] { R.id.mydate, R.id.sum };
        // Creates the backing adapter for the ListView.
        addEmptyMessage(R.string.misc_new_record);
        // Created with a null group cursor; the cursor arrives later from createGroupCursorAsync
        // at the end of this method.
        m_adapter = new SimpleCursorTreeAdapter(
        		baseActivity, null, R.layout.expenses_list_item_group, fromDate, toDate, 
        		R.layout.creditors_list_item, fromName, toName) {
        	
            protected Cursor getChildrenCursor(Cursor groupCursor) {
            	// Children are the records whose MyDate equals the group's date, column 1 of
            	// PROJECTION_GROUP.
            	return createChildCursor(PROJECTION, "MyDate" + "=" + groupCursor.getLong(1), null);
            }
            
			protected void bindGroupView (View view, Context context, Cursor cursor, boolean isExpanded) {
				TextView mydateView = ((TextView) view.findViewById(R.id.mydate));
				// Date and sum are formatted here because setViewText ignores mydate and sum, so
				// the adapter's default text never replaces this.
				mydateView.setText( Constants.unix2str(baseActivity, cursor.getLong(1)) );
				((TextView) view.findViewById(R.id.sum)).setText(
						Constants.Currency(cursor.getDouble(2), baseActivity.currencyShort));
				setListHeaderColor((View)mydateView.getParent());
				super.bindGroupView(view, context, cursor, isExpanded);
			}
            
			// Custom text is set before the super call; super then runs setViewText, which skips
			// the ids filled here and draws the account icon from the tag stored below.
			public void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
	            ((TextView) view.findViewById(R.id.account)).setTag(cursor.isNull(4) ? null : cursor.getInt(4));
				((TextView) view.findViewById(R.id.note)).setVisibility(cursor.isNull(2) || cursor.getString(2).trim().isEmpty() ? View.GONE : View.VISIBLE);


				((TextView) view.findViewById(R.id.total)).setText(Constants.Currency(cursor.getDouble(12), baseActivity.currencyShort));
				((TextView) view.findViewById(R.id.money)).setText(Constants.Currency(cursor.getDouble(5), baseActivity.currencyShort));
				TextView rest = ((TextView) view.findViewById(R.id.rest));
				// Same annual-mode test as updateFooter, but with PROJECTION indices: 10 for
				// PercentStr, 6 for MyDate, 7 and 8 for the period, 9 for the rate, 13 for
				// DebtTypeAnn.
				if(!cursor.isNull(10) && cursor.getInt(10) == 1) 
				{
		    		ContentProviderClient client = baseActivity.getContentResolver().acquireContentProviderClient(
		    				HomeBuh.Rate.CONTENT_URI);
		    		HomeBuhProvider provider = (HomeBuhProvider) client.getLocalContentProvider();

					Calendar mycal = Calendar.getInstance(Constants.UTC);
					mycal.clear();
					mycal.setTime(new java.sql.Date(cursor.getLong(6)*1000));
					mycal.set(mycal.get(Calendar.YEAR), mycal.get(Calendar.MONTH), 1);
					mycal.add(Calendar.MONTH, 1);
					
					Double etalon = cursor.getDouble(7) * (cursor.getInt(8) == 1 ? 12 : 1);
					rest.setText(Constants.Currency(PayTableListFragment.calcRest(cursor.getString(0), provider, isCreditors, cursor.getDouble(5), 
							etalon, cursor.getDouble(9), mycal.getTime(), cursor.getInt(13) == 1 ), baseActivity.currencyShort));
					client.release();
				}
				else
				{
					Double sum = cursor.getDouble(5);
					// Flat interest only for positive amounts, then the paid Total is subtracted,
					// matching the footer's non-annual branch.
					sum = (cursor.getDouble(5) > 0 ? (sum + sum*cursor.getDouble(9)/100) : sum);
					rest.setText(Constants.Currency(sum - cursor.getDouble(12), baseActivity.currencyShort));
				}

				TextView percent = ((TextView) view.findViewById(R.id.percent));
				TextView period = ((TextView) view.findViewById(R.id.period));
				// Views are recycled, so visibility is reset to visible before deciding whether to
				// hide it.
				percent.setVisibility(View.VISIBLE);
				period.setVisibility(View.VISIBLE);
				// A null or zero rate hides both the percent and period views.
				if(cursor.isNull(9) || cursor.getDouble(9) == 0) {
					percent.setVisibility(View.GONE);
					period.setVisibility(View.GONE);
				} else {
					percent.setText(Constants.MYMONEY(cursor.getDouble(9)) + "% " + (cursor.getInt(10) == 1 ? (getText(R.string.creditors_edit_percent_year) + " ") : ""));
					period.setText(CreditorsEditor.periodString(baseActivity, cursor.getInt(7), cursor.getInt(8) == 1));
				}

				TextView completed = ((TextView) view.findViewById(R.id.completed));
				// The completed marker shows only when DebtStatus is present and non-zero.
				if(cursor.isNull(11) || cursor.getInt(11) == 0) {
					completed.setVisibility(View.GONE);
				} else {
					completed.setVisibility(View.VISIBLE);
				}
	            super.bindChildView(view, context, cursor, isLastChild);
			}
            
			public void setViewText(TextView v, String text) {
				// Called by the adapter for each bound column; returning early keeps text already
				// set in bindGroupView or bindChildView.
				int id = v.getId();
				// These views are filled in bindGroupView / bindChildView
				if (id == R.id.mydate || id == R.id.total || id == R.id.money || id == R.id.rest || id == R.id.sum
						|| id == R.id.percent) {
					return;
				}
				if (id == R.id.account) {
					// Converts 3 dp to pixels with rounding, e.g. scale 2.0 gives (int)6.5 = 6.
					v.setCompoundDrawablePadding((v.getTag() == null ? 0 : (int)(3 * baseActivity.scale + 0.5f)));
					v.setCompoundDrawablesWithIntrinsicBounds( 
							v.getTag() == null || Constants.ACCOUNT_IMAGES_GET((Integer)v.getTag()) == null ? null : 
								getResources().getDrawable(Constants.ACCOUNT_IMAGES_GET((Integer)v.getTag())) , null, null, null);
				}
				
				super.setViewText(v, text);
			}
        };

		// The footer is built once here; updateFooter later rewrites its text views.
		footer = View.inflate(this.baseActivity, R.layout.accountslist_footer, null);
		initFooter(footer);

		// Either attaches the footer through linkFooterView or adds it to the list as a footer
		// row.
		if(showListFooter) {
			linkFooterView(footer);
		} else {
			this.baseListView.addFooterView(footer);
		}

        this.setListAdapter(m_adapter);

        // Runs straight away, using the filter loaded above, while the group cursor is still
        // loading.
        updateFooter();
        setTitle(isCreditors ? R.string.title_creditors : R.string.title_debtors);

        baseActivity.createGroupCursorAsync(this, PROJECTION_GROUP, null, null, isCreditors ? HomeBuh.CreditorsGroup.CONTENT_URI : HomeBuh.DebtorsGroup.CONTENT_URI);

        return baseView;
    }

	public void reloadData() {
		// Clearing the cursor first empties the list; SimpleCursorTreeAdapter closes the old group
		// cursor, and a new one is then requested asynchronously.
		m_adapter.changeCursor(null);
		baseActivity.createGroupCursorAsync(this, PROJECTION_GROUP, null, null, isCreditors ? HomeBuh.CreditorsGroup.CONTENT_URI : HomeBuh.DebtorsGroup.CONTENT_URI);
	}
	
	//Option Menu
	@SuppressLint("InlinedApi")
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        baseActivity.createCurrencyInMenu(menu);

        // The insert item is added unless both the add button and the floating button are on; it
        // goes in the action bar only when showAddBtn is set.
        if(!this.showAddBtn || !showFab) {
	        menu.add(Menu.NONE, 2, Menu.NONE, R.string.menu_insert)
	        .setIcon(Constants.ADD_ACTION_ICON)
	        .setShowAsAction(this.showAddBtn ? MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT : MenuItem.SHOW_AS_ACTION_NEVER);
        }
        
        menu.add(Menu.NONE, 3, Menu.NONE, R.string.misc_filter)
        .setIcon(Constants.FILTER_ACTION_ICON)
        .setShowAsAction(!this.showAddBtn ? MenuItem.SHOW_AS_ACTION_NEVER : MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        // Offers other activities that declare alternative actions for the list URI.
        Intent intent = new Intent(null, this.intentData);
        intent.addCategory(Intent.CATEGORY_ALTERNATIVE);

        // Add the alternative actions for the data
        menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0, new ComponentName(baseActivity, CreditorsExpandableListFragment.class), null, intent, 0,
                null);
    }
	@Override
    public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

        boolean haveItems = getExpandableListAdapter() != null  &&  getExpandableListAdapter().getGroupCount() > 0;
        boolean havePacked = false;
        // Record actions are offered only when the selected position is a child row, not a date
        // header.
        if(haveItems) havePacked = ExpandableListView.getPackedPositionType(getSelectedPosition()) == ExpandableListView.PACKED_POSITION_TYPE_CHILD;
        if (havePacked) {
            // Set up the menu section based on incoming data. This is a legacy
            // situation where we expect the incoming Intent to carry the
            // URI of the data to be displayed.
            Uri uri = ContentUris.withAppendedId(this.intentData, getSelectedItemId());

            Intent[] specifics = new Intent[1];
            specifics[0] = new Intent(Intent.ACTION_EDIT, uri);
            MenuItem[] items = new MenuItem[1];

            // Build menu... always starts with the EDIT action...
            Intent intent = new Intent(null, uri);
            intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
            // Fills items[0] with the EDIT entry so it can get a shortcut and icon below.
            menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0, null, specifics, intent, 0, items);

            // Give a shortcut to the edit action.
            if (items[0] != null) {
                items[0].setShortcut('1', 'e');
                items[0].setIcon(Constants.EDIT_ACTION_ICON);
            }
        } else {
            // If the list is empty, let's remove the alternative actions.
            menu.removeGroup(Menu.CATEGORY_ALTERNATIVE);
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
        	case 2:
                // While the premium button is visible, the insert action opens PremiumActivity at
                // slide 2 instead of the editor.
                if(this.premiumBtn != null && this.premiumBtn.getVisibility() != View.GONE) {
    				intent = new Intent(baseActivity, PremiumActivity.class);
    				intent.putExtra("premiumSlide", 2);
    				startActivity(intent);
    				return true;
                }
    	        // Request code 1 is the editor; resultOk handles its return.
    	        baseActivity.launchSubActivity(CreditorsEditor.class,  1, null, null, 
    	        		new Intent(Intent.ACTION_INSERT, this.intentData));
                return true;
        	case 3:
    	        // Request code 2 is the filter screen; it receives the current filter extras when
    	        // there are any.
    	        baseActivity.launchSubActivity(CreditorsFilter.class,  2, 
    	        		null, null, mFilterBundle != null ? new Intent().setData(this.intentData).putExtras(mFilterBundle) : 
    	        			new Intent().setData(this.intentData));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
	
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        ExpandableListView.ExpandableListContextMenuInfo info;
        try {
            info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            Log.e(TAG, "bad menuInfo", e);
            return;
        }
        // Only child rows get a context menu; date headers return with no items.
        if(ExpandableListView.getPackedPositionType(info.packedPosition) != ExpandableListView.PACKED_POSITION_TYPE_CHILD) return;
    	
		int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
		int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
		
		Cursor cursor = (Cursor) this.getExpandableListAdapter().getChild(groupPos, childPos);

        // Setup the menu header
        if(cursor == null || info.id == -1) return;
        // The header shows Category and the amount, e.g. "Rent (1 000)" for a record with those
        // values.
        mRecordTitle = cursor.getString(1) + " (" + Constants.Currency(cursor.getDouble(5), this.baseActivity.currencyShort) + ")";
        menu.setHeaderTitle(mRecordTitle);
        menu.add(0, 8, 0, this.isCreditors ? R.string.title_creditorsback : R.string.title_debtorsback);
        menu.add(0, 9, 0, R.string.menu_dublicate);
        menu.add(0, 5, 0, R.string.menu_change);
        menu.add(0, 1, 0, R.string.menu_delete);
    }
	
	/** {@inheritDoc} */
    public boolean onContextItemSelected(MenuItem item) {
        ExpandableListView.ExpandableListContextMenuInfo info;
        try {
             info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            Log.e(TAG, "bad menuInfo", e);
            return false;
        }
        
        // Append the id to the existing URI of the selected record.
        Uri noteUri = ContentUris.withAppendedId(this.intentData, info.id);

        switch (item.getItemId()) {
        	case 8: {
	        	CreditorsBackListFragment newFf = new CreditorsBackListFragment();
	        	newFf.intentData = this.isCreditors ? HomeBuh.CreditorsBack.CONTENT_URI : HomeBuh.DebtorsBack.CONTENT_URI;
        		// The chosen record's id is stored as a string extra on the activity's intent
        		// under a key that depends on the mode, so the next fragment can read it there.
        		this.baseActivity.getIntent().putExtra(this.isCreditors ? "CiklCred" : "CiklDebt", Long.toString(info.id));
        		// Replaces the content frame and puts the move on the back stack, named after the
        		// target URI, so Back returns to this list.
        		getFragmentManager().beginTransaction().replace(R.id.content_frame, newFf).addToBackStack(newFf.intentData.toString()).commit();
                break;
        	}
        	case 5:
	    		baseActivity.launchSubActivity(CreditorsEditor.class, 1, null, null,
	    				new Intent(Intent.ACTION_EDIT, noteUri));
	            return true;
	        case 9:
        		baseActivity.launchSubActivity(CreditorsEditor.class, 1, null, null,
        				new Intent(Intent.ACTION_INSERT_OR_EDIT, this.intentData).putExtra("dublicateUri", noteUri.toString()));
	            return true;
	        case 1:
	            deleteRecord(noteUri);
	            return true;
            default:
                break;
        }
        return false;
    }

	
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, final int groupPosition,
            final int childPosition, final long id) {
        Uri uri = ContentUris.withAppendedId(this.intentData, id);
        String action = baseActivity.getIntent().getAction();

        // If we were called from intent select, set the result.
        if (Intent.ACTION_PICK.equals(action) || Intent.ACTION_GET_CONTENT.equals(action)) {
            baseActivity.setResult(Activity.RESULT_OK, new Intent().setData(uri));
            baseActivity.finish();
        } else {
        	this.baseActivity.launchSubActivity(CreditorsEditor.class,  1, 
        			null, null, new Intent(Intent.ACTION_EDIT, uri));
        }
        return true;
    }
	@Override
	public void resultOk(Intent data, Integer requestCode) {
		super.resultOk(data, requestCode);
		// Only editor results (code 1) are checked; when the editor returns a record id under the
		// mode's key, the payments list for that record opens, as in context item 8.
		if(requestCode == 1) {
			String cikl = data.getStringExtra(this.isCreditors ? "CiklCred" : "CiklDebt");
			if(cikl != null)
			{
	        	CreditorsBackListFragment newFf = new CreditorsBackListFragment();
	        	newFf.intentData = this.isCreditors ? HomeBuh.CreditorsBack.CONTENT_URI : HomeBuh.DebtorsBack.CONTENT_URI;
        		this.baseActivity.getIntent().putExtra(this.isCreditors ? "CiklCred" : "CiklDebt", cikl);
        		getFragmentManager().beginTransaction().replace(R.id.content_frame, newFf).addToBackStack(newFf.intentData.toString()).commit();
			}
			
		}
	}
	
}
