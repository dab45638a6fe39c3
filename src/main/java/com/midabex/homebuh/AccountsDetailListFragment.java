/*
 * Shows account movements as an expandable list grouped by date, with a footer of totals for the
 * current filter. Group rows bind one account's incomes, expenses, total and other amount, and a
 * date header appears only on the first row of each date. A group has a child row with the
 * detailed breakdown only when one of those breakdown amounts is non-zero. The group cursor is
 * loaded asynchronously through the host activity, and the footer sums come from a separate query
 * using the filter string. The filter menu item launches AccountFilter with request code 20, and
 * resultOk applies the returned extras and reloads the list.
 */
package com.midabex.homebuh;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import java.lang.reflect.Field;

public class AccountsDetailListFragment extends
		BaseExpandableListFragment {

	/**
	 * The adapter reads these by index: 2 Image, 3 Mydate, 4 Incomes, 5 Expenses, 6 Total, 7 to 13
	 * the breakdown from StartBalans to DebtorsBack, and 14 Other.
	 */
	private static final String[] PROJECTION = new String[] {
			"_id",
			"Account",
			"Image",
			"Mydate",
			"Incomes",
			"Expenses",
			"Total",
			"StartBalans",
			"Exchange",
			"AccountTransfer",
			"Creditors",
			"CreditorsBack",
			"Debtors",
			"DebtorsBack",
			"Other"
	};

	/**
	 * ExpandableListView's own group indicator, read by reflection in onCreateView and redrawn
	 * into each group's indicator image; it stays null when reflection fails.
	 */
	Drawable indicator = null;

	/**
	 * Reads a single summary row whose columns are, in order, count, incomes, expenses and total;
	 * with no cursor or no row all four stay zero and the footer shows 0.
	 */
	public void updateFooter() {
		Double total = 0.0;
		Double expenses = 0.0;
		Double incomes = 0.0;
		Long count = 0l;

		// The current filter string is passed as the selection, so the sums follow the applied
		// filter.
		Cursor myCursor = baseActivity.getContentResolver().query(
				HomeBuh.AccountsDetailsByDateSum.CONTENT_URI, null, mFilter, null,
				null);
		if (myCursor != null) {
			try {
				if (myCursor.moveToFirst()) {
					total = myCursor.getDouble(3);
					expenses = myCursor.getDouble(2);
					incomes = myCursor.getDouble(1);
					count = myCursor.getLong(0);
				}
			} finally {
				myCursor.close();
			}
		}

		((TextView) footer.findViewById(R.id.footer_count))
				.setText(getText(R.string.misc_total_count).toString() + " "
						+ count.toString());

		((TextView) footer.findViewById(R.id.footer_total)).setText(getText(
				R.string.misc_expense_short).toString()
				+ " "
				+ Constants.MYMONEY(expenses)
				+ "\n"
				+ getText(R.string.misc_income_short).toString()
				+ " "
				+ Constants.MYMONEY(incomes)
				+ "\n"
				+ getText(R.string.misc_total_short).toString()
				+ " "
				+ Constants.MYMONEY(total));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		
		// Defaults to the by-date details URI when none was supplied; the same URI feeds the list
		// query, the menu intents and the edit URIs.
		if (intentData == null)intentData = HomeBuh.AccountsDetailsByDate.CONTENT_URI;
		
		Integer theme = ((HBApp) baseActivity.getApplication()).getCurrentTheme();
		// Dark themes use the alternate red for negative Other amounts in bindGroupView.
		final Boolean isBlackTheme =(theme == android.R.style.Theme_Material) ||
				(theme == android.R.style.Theme_Holo);
		
		// Check if we're restoring from a previous state
		loadFilter(savedInstanceState);

		// Created with a null cursor, since the group cursor arrives later from
		// createGroupCursorAsync. Amount views listed here are filled in bindGroupView and
		// bindChildView and skipped in setViewText.
		m_adapter = new SimpleCursorTreeAdapter(
				baseActivity,
				null,
				R.layout.accountsdetailslist_group_item,
				new String[] { "Account",
						"Incomes",
						"Expenses",
						"Total", 
						"Other" },
				new int[] { R.id.account, R.id.incomes, R.id.expenses, R.id.total,
						R.id.other },
				R.layout.accountsdetailslist_child_item,
				new String[] {
						"Exchange",
						"AccountTransfer",
						"Creditors",
						"CreditorsBack",
						"Debtors",
						"DebtorsBack",
						"StartBalans" }, new int[] {
						R.id.exchange, R.id.accounttransfer, R.id.creditors,
						R.id.creditorsback, R.id.debtors, R.id.debtorsback,
						R.id.startbalans }) {

			// Text colour of the first Other view bound, kept so a reused view that was turned red
			// gets its normal colour back.
			ColorStateList defcolor = null;

			@Override
			public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
					ViewGroup parent) {
				View view = super.getGroupView(groupPosition, isExpanded, convertView, parent);
				
				
				View ind = view.findViewById(R.id.indicator);
			    if (ind != null)
			    {
			        ImageView indicator = (ImageView)ind;
			        // Groups without a breakdown have no children, because getChildrenCursor
			        // returns null; INVISIBLE keeps the indicator's space so rows stay aligned.
			        if( getChildrenCount( groupPosition ) == 0 )
			        {
			        	indicator.setVisibility(View.INVISIBLE);
			        }
			        else
			        {
			            indicator.setVisibility(View.VISIBLE); 
			            // The ExpandableListView's own indicator drawable, taken by reflection
			            // below, is reused with the expanded or collapsed state. This replaces the
			            // built-in indicator that is turned off. If reflection fails the field
			            // stays null and no image is set.
			            if (AccountsDetailListFragment.this.indicator != null) {
			            // The drawable is shared, so its state is set right before each
			            // conversion: GROUP_STATE_SETS[1] for an expanded group, [0] for a
			            // collapsed one.
			            AccountsDetailListFragment.this.indicator.setState(isExpanded ? BaseListFragment.GROUP_STATE_SETS[1]: BaseListFragment.GROUP_STATE_SETS[0]);
			            indicator.setImageBitmap(drawableToBitmap(AccountsDetailListFragment.this.indicator));
			            }
			        }
			    }
			    
			    
			    return view;
			}
			
			
			// True when any of columns 7 to 13 is non-zero; the comparison is exact, so even a
			// tiny rounding remainder counts.
			Boolean hasOther(Cursor cursor)
			{
				if( 	cursor.getDouble(7) == 0 &&
						cursor.getDouble(8) == 0 &&
						cursor.getDouble(9) == 0 &&
						cursor.getDouble(10) == 0 &&
						cursor.getDouble(11) == 0 &&
						cursor.getDouble(12) == 0 &&
						cursor.getDouble(13) == 0
						){
					return false;
					}
				else return true;
			}
			
			// Returning null gives the group no children; otherwise the child cursor is built from
			// the current group row.
			protected Cursor getChildrenCursor(Cursor groupCursor) {
				if (!hasOther(groupCursor)) return null;
				return newCursorFromCurrentRow(groupCursor);
			}
			

			@Override
			public void bindChildView(View view, Context context, Cursor cursor,
					boolean isLastChild) {
				// Each breakdown amount is formatted with the short currency name, and its parent
				// row is hidden when the amount is exactly zero.
				TextView balance = (TextView) view.findViewById(R.id.startbalans);
				balance.setText(Constants.Currency(cursor.getDouble(7),
						baseActivity.currencyShort));
				((LinearLayout) balance.getParent())
						.setVisibility(cursor.getDouble(7) == 0.0 ? View.GONE
								: View.VISIBLE);

				balance = (TextView) view.findViewById(R.id.exchange);
				balance.setText(Constants.Currency(cursor.getDouble(8),
						baseActivity.currencyShort));
				((LinearLayout) balance.getParent())
						.setVisibility(cursor.getDouble(8) == 0.0 ? View.GONE
								: View.VISIBLE);

				balance = (TextView) view.findViewById(R.id.accounttransfer);
				balance.setText(Constants.Currency(cursor.getDouble(9),
						baseActivity.currencyShort));
				((LinearLayout) balance.getParent())
						.setVisibility(cursor.getDouble(9) == 0.0 ? View.GONE
								: View.VISIBLE);

				balance = (TextView) view.findViewById(R.id.creditors);
				balance.setText(Constants.Currency(cursor.getDouble(10),
						baseActivity.currencyShort));
				((LinearLayout) balance.getParent())
						.setVisibility(cursor.getDouble(10) == 0.0 ? View.GONE
								: View.VISIBLE);

				balance = (TextView) view.findViewById(R.id.creditorsback);
				// CreditorsBack and Debtors are shown with the sign flipped, so a stored 150.0
				// displays as -150; visibility still tests the stored value.
				balance.setText(Constants.Currency(cursor.getDouble(11) * -1.0,
						baseActivity.currencyShort));
				((LinearLayout) balance.getParent())
						.setVisibility(cursor.getDouble(11) == 0.0 ? View.GONE
								: View.VISIBLE);

				balance = (TextView) view.findViewById(R.id.debtors);
				balance.setText(Constants.Currency(cursor.getDouble(12) * -1.0,
						baseActivity.currencyShort));
				((LinearLayout) balance.getParent())
						.setVisibility(cursor.getDouble(12) == 0.0 ? View.GONE
								: View.VISIBLE);

				balance = (TextView) view.findViewById(R.id.debtorsback);
				balance.setText(Constants.Currency(cursor.getDouble(13),
						baseActivity.currencyShort));
				((LinearLayout) balance.getParent())
						.setVisibility(cursor.getDouble(13) == 0.0 ? View.GONE
								: View.VISIBLE);

				// The parent call runs setViewText for the mapped columns, which returns early for
				// these ids so the formatted text is kept.
				super.bindChildView(view, context, cursor, isLastChild);

			}

			@Override
			protected void bindGroupView(View view, Context context, Cursor cursor,
					boolean isExpanded) {
				TextView mydatetext = (TextView) view.findViewById(R.id.mydate);

				// Rows were not bound in order: take the date of the previous row
				if ((mydatepos + 1 != cursor.getPosition())
						&& !cursor.isFirst() && !cursor.isBeforeFirst()) {
					// Step back to read the previous row's date, then step forward again so the
					// rest of the binding reads the right row. For example, if row 7 is bound
					// right after row 3, row 6's date becomes the comparison value.
					cursor.moveToPrevious();
					mydate = cursor.getLong(3);
					cursor.moveToNext();
				}
				// Remembered so the next call can tell whether it follows directly.
				mydatepos = cursor.getPosition();

				// A row with the same date as the one before hides its header; the first row
				// always shows it and resets mydate.
				if (!cursor.isFirst()
						&& mydate.longValue() == cursor
								.getLong(3)) {
					((View) mydatetext.getParent()).setVisibility(View.GONE);
				} else {
					mydate = cursor.getLong(3);
					mydatetext.setText(Constants.unix2str(baseActivity,
							cursor.getLong(3)));
					setListHeaderColor((View) mydatetext.getParent());
					((View) mydatetext.getParent()).setVisibility(View.VISIBLE);
				}
				TextView text = (TextView) view.findViewById(R.id.account);

				// The Image index is stored as the account view's tag; setViewText, called from
				// the parent bindGroupView below, reads it to pick the icon, so it must be set
				// first.
				text.setTag(cursor.isNull(2) ? null : cursor.getInt(2));

				text = (TextView) view.findViewById(R.id.total);
				text.setText(Constants.Currency(cursor.getDouble(6),
						baseActivity.currencyShort));

				text = (TextView) view.findViewById(R.id.expenses);
				text.setText(Constants.Currency(cursor.getDouble(5),
						baseActivity.currencyShort));

				text = (TextView) view.findViewById(R.id.incomes);
				text.setText(Constants.Currency(cursor.getDouble(4),
						baseActivity.currencyShort));

				text = (TextView) view.findViewById(R.id.other);
				text.setText(Constants.Currency(cursor.getDouble(14),
						baseActivity.currencyShort));
				
				((LinearLayout) text.getParent())
				.setVisibility(hasOther(cursor) ? View.VISIBLE
						: View.GONE);
				
				
				if (defcolor == null)
					defcolor = text.getTextColors();
				
				// Amounts at or below -0.01 turn red; smaller negatives such as -0.004 keep the
				// default colour.
				if (getCursor().getDouble(14) <= -0.01)
					text.setTextColor(isBlackTheme ? Constants.balanceAlternateRedColor : Constants.balanceRedColor);
				else
					text.setTextColor(defcolor);

				((LinearLayout) (view.findViewById(R.id.expenses).getParent().getParent()))
						.setVisibility(cursor.getDouble(4) == 0.0
								&& cursor.getDouble(5) == 0.0 ? View.GONE
								: View.VISIBLE);

				super.bindGroupView(view, context, cursor, isExpanded);
			}

			@Override
			public void setViewText(TextView v, String text) {
				int id = v.getId();
				// Amount fields are already set in bindGroupView/bindChildView
				if (id == R.id.expenses || id == R.id.total || id == R.id.other
						|| id == R.id.incomes || id == R.id.creditors
						|| id == R.id.creditorsback || id == R.id.debtors
						|| id == R.id.debtorsback || id == R.id.exchange
						|| id == R.id.accounttransfer || id == R.id.startbalans) {
					return;
				}
				if (id == R.id.account) {
					// Icon padding of 3 dp is converted to pixels and rounded; scale 2.0 gives
					// (int) 6.5 = 6. There is no padding when there is no image tag.
					v.setCompoundDrawablePadding(v.getTag() == null ? 0
							: (int) (3 * baseActivity.scale + 0.5f));
					// The icon goes on the left; a null tag or no image for that index leaves no
					// drawable.
					v.setCompoundDrawablesWithIntrinsicBounds(
							((v.getTag() != null) && (Constants
									.ACCOUNT_IMAGES_GET((Integer) v.getTag()) != null)) ? getResources()
									.getDrawable(
											Constants.ACCOUNT_IMAGES_GET((Integer) v
													.getTag())) : null, null, null, null);
				}
				 super.setViewText(v, text);
			}

		};

		// Load footer
		footer = View.inflate(baseActivity, R.layout.accountslist_footer,
				null);
		this.initFooter(footer);

		// The footer is either linked to a separate footer area or added as a list footer.
		if (showListFooter) linkFooterView(footer);
		else
			baseListView.addFooterView(footer);
		try {
			// The private indicator must be read before setGroupIndicator(null) below clears it.
			Field f = ExpandableListView.class.getDeclaredField("mGroupIndicator");
			f.setAccessible(true);
			indicator = (Drawable) f.get(baseListView);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		// Remove default group indicator
		((ExpandableListView) baseListView).setGroupIndicator(null);

	
        autoExpandRowCount = 0;
		
		baseListView.setDivider(null);
		baseListView.setDividerHeight(0);
		
		
		// The adapter is attached before the async load, and the footer is filled now from its own
		// synchronous query.
		setListAdapter(m_adapter);
		updateFooter();
		baseActivity.createGroupCursorAsync(this, PROJECTION, null, null, intentData);
		return super.baseView;
	}

	@Override
	public String getFilterPrefsName() {
		// Wraps the base name so this list keeps its own saved filter settings.
		return "AccountsDetailsByDate"+super.getFilterPrefsName() + "v2";
	}


	@Override
	public void reloadData() {
		// Resetting mydate makes the first bound row compare against 0 rather than against a date
		// from the old data.
		this.mydate = 0l;
		if (m_adapter != null) {
			// The old cursor is dropped and the list stays empty until the async load delivers a
			// new one.
			m_adapter.changeCursor(null);
			baseActivity.createGroupCursorAsync(this, PROJECTION, null, null, intentData);
		}

	}

	@SuppressLint("InlinedApi")
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflate) {
		
		
		// Currency choices are added only when the host is a BaseListActivity.
		if (baseActivity instanceof BaseListActivity)
			baseActivity.createCurrencyInMenu(menu);
		
		super.onCreateOptionsMenu(menu,  inflate);
		
		// Item id 3 opens the filter; 0x6 means always shown as an action with text when
		// showAddBtn is set, otherwise never as an action.
		menu.add(0, 3, 0, R.string.misc_filter).setIcon(Constants.FILTER_ACTION_ICON)
		.setShowAsAction((showAddBtn)? 0x00000006: 0x00000000);
		
		// Generate any additional actions that can be performed on the
		// overall list. In a normal install, there are no additional
		// actions found here, but this allows other applications to extend
		// our menu with their own actions.
		Intent intent = new Intent(null, intentData);
		intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
		menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0, new ComponentName(
				this.baseActivity, AccountsDetailListFragment.class), null, intent, 0,
				null);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		boolean haveItems = getListAdapter() != null
				&& getListAdapter().getCount() > 0;

		if (haveItems) {
			// The edit URI appends the selected item's id to intentData.
			Uri uri = ContentUris.withAppendedId(intentData,
					getSelectedItemId());
			Intent[] specifics = new Intent[] { new Intent(Intent.ACTION_EDIT,
					uri) };
			MenuItem[] items = new MenuItem[1];
			// Build menu... always starts with the EDIT action...
			Intent intent = new Intent(null, uri);
			intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
			menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE,
					0, 0, null, specifics, intent, 0,
					items);

			// ... is followed by whatever other actions are available...
			if (items[0] != null) {
				// items[0] receives the EDIT item only if one resolved, so it may be null.
				items[0].setShortcut('1', 'e');
				items[0].setIcon(Constants.EDIT_ACTION_ICON);
			}

		} else {
			// With no rows there are no item actions, so the alternative group is cleared.
			menu.removeGroup(Menu.CATEGORY_ALTERNATIVE);
		}

	}

	@Override
	public void resultOk(Intent data, Integer requestCode) {
		super.resultOk(data, requestCode);
		// 20 is the request code used when AccountFilter is launched in onOptionsItemSelected.
		if (requestCode == 20) {
			mFilterBundle = data.getExtras();

			applyFilter(mFilterBundle);

			reloadData();
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 3:
			// The current filter bundle, if one has been set, is passed to the filter screen as
			// extras; otherwise no intent is passed.
			baseActivity.launchSubActivity(AccountFilter.class,
					20, null, null,
					(mFilterBundle != null ? new Intent().putExtras(mFilterBundle)
							: null));
			return true;

		}
		return super.onOptionsItemSelected(item);

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Returning false leaves context item selections unhandled here.
		return false;
	}
}
