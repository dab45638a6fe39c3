/*
 * Shows the creditor or debtor list: one row per debt with its amount, paid total, remaining
 * balance and interest, grouped under date headers, plus a footer that sums every row. The intent
 * URI sets the mode, which feeds the filter prefs name, the title, the menu labels and the
 * repayment list URIs. Data arrives through createCursorAsync with PROJECTION, so the numeric
 * column indexes used throughout follow that array's order. Menus and clicks open the editor
 * (request 1), the filter (request 2) or a repayment list fragment; a request 1 result reloads the
 * cursor and can jump straight to the repayment list.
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
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.Calendar;

public class CreditorsListFragment extends BaseListFragment {
	private static final String TAG = "CreditorsList";
	/**
	 * The numeric indexes elsewhere rely on this order: 0 _id, 1 Category, 2 Note, 4 Image, 5
	 * Money, 6 MyDate, 7 PercentPeriod, 8 PercentPeriodStr, 9 DebtPercent, 10 PercentStr, 11
	 * DebtStatus, 12 Total, 13 DebtTypeAnn. Inserting or reordering a column shifts all of them.
	 */
	private static final String[] PROJECTION = 
			new String[] {
			"_id",
			"Category",
			"Note",
			"Account",
			"Image",
			"Money",
			"MyDate",
			"PercentPeriod",
			"PercentPeriodStr",
			"DebtPercent",
			"PercentStr",
			"DebtStatus",
			"Total",
			"DebtTypeAnn",
	};
	Boolean isCreditors = true;

	@Override
	public String getFilterPrefsName() {
		// The prefix keeps creditor and debtor filters in separate preference sets.
		return (isCreditors ? "Creditors":"Debtors") + super.getFilterPrefsName();
	}

	@Override
	public void updateFooter() {
		Double total = (double) 0;
		Double dolg = (double) 0;
		Double tel = (double) 0;
		Long count = (long) 0;
		// The local provider instance is passed to calcRest for the scheduled-payment calculation.
		ContentProviderClient client = baseActivity.getContentResolver().acquireContentProviderClient(HomeBuh.Rate.CONTENT_URI);
		HomeBuhProvider provider = (HomeBuhProvider) client.getLocalContentProvider();
		ListAdapter adapter = getListAdapter();
		Cursor cr = null;
		if (adapter instanceof SimpleCursorAdapter) cr = ((SimpleCursorAdapter)adapter).getCursor();
		if (cr == null) {
			client.release();
			return;
		}
		cr.moveToFirst();
		// считаем  общее число строк
		for (int i = 0; i < cr.getCount(); i++) {
			Double money = cr.getDouble(5);
			total += money;
			// When column 10 reads 1, the balance comes from the payment schedule; any other value
			// uses the simple-interest branch.
			if (cr.getInt(10) == 1) {
				Calendar cDebt = Calendar.getInstance(Constants.UTC);
				cDebt.clear();
				cDebt.setTime(new java.sql.Date(cr.getLong(6)*1000L));
				// The schedule starts on the first day of the month after MyDate (stored in
				// seconds): a debt dated 15 March gives 1 April.
				cDebt.set(cDebt.get(Calendar.YEAR), cDebt.get(Calendar.MONTH), 1);
				cDebt.add(Calendar.MONTH, 1);
				// Column 7 is multiplied by 12 when column 8 is 1 (5 becomes 60); otherwise it is
				// used as is.
				Double plateg = cr.getDouble(7)*(cr.getInt(8)==1?12:1);
				dolg += PayTableListFragment.calcRest(cr.getString(0), provider, isCreditors, cr.getDouble(5), plateg, cr.getDouble(9), cDebt.getTime(), cr.getInt(13)==1);
			}
			else {
				// Simple case: positive Money gains DebtPercent percent once, then column 12 is
				// subtracted. Money 1000, rate 10, paid 300 gives 1100 - 300 = 800. Zero or
				// negative Money gets no interest.
				Double restPl = cr.getDouble(5);
				if (cr.getDouble(5) > 0) {
					restPl = restPl + cr.getDouble(5)*cr.getDouble(9)/100;
				}
				dolg += restPl - cr.getDouble(12);
			}
			tel += cr.getDouble(12);
			count++;
			cr.moveToNext();
		}
		client.release();
		// Отображаем статистику 
		TextView text = (TextView) footer.findViewById(R.id.footer_count);
		text.setText(getText(R.string.misc_total_count).toString() + " " + count);
		text = (TextView) footer.findViewById(R.id.footer_total);
		// The grand total is formatted with the currency symbol; the bracketed paid and remaining
		// figures use MYMONEY without it.
		text.setText(getText(R.string.misc_total_sum).toString() + " " + Constants.Currency(total, baseActivity.currencyShort) + " (" + Constants.MYMONEY(tel) + " / " + Constants.MYMONEY(dolg) + ")" );
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// If no data was given in the intent (because we were started as a MAIN activity), use our default URI.
		if (intentData == null) {
			intentData = HomeBuh.Creditors.CONTENT_URI;
		}
		HBApp m = (HBApp) baseActivity.getApplication();
		m.getCurrentCurrency();

		// Any URI other than the creditors URI, such as the debtors one, switches the fragment to
		// debtors mode.
		isCreditors = intentData.equals(HomeBuh.Creditors.CONTENT_URI);
		loadFilter(savedInstanceState);
		addEmptyMessage(R.string.misc_new_record);

		// "Total" is bound twice so that both the total and rest views pass through setViewText,
		// which replaces the rest text with the computed balance.
		m_adapter = new SimpleCursorAdapter(baseActivity, R.layout.creditors_list_item,
				null,
				new String[] {"Account", "Category", "Note", "Money", "Total", "Total", "PercentStr"},
				new int[] {R.id.account, R.id.category, R.id.note, R.id.money, R.id.total, R.id.rest, R.id.percent}) {

			// Show the date header only on the first row of each date
			@Override
			public void bindView(View v, Context context, Cursor c) {

				// set date header visibility:
				TextView mydatetext = (TextView)v.findViewById(R.id.mydate);

				// mydate and mydatepos carry the previous row's date between calls. When this row
				// does not directly follow the last bound one, for example after scrolling back,
				// the cursor steps back one row to read that date and then returns, so the header
				// decision stays right.
				if (mydatepos+1 != c.getPosition() && !c.isFirst() && !c.isBeforeFirst()){
					c.moveToPrevious();
					mydate = c.getLong(6);
					c.moveToNext();
				}
				mydatepos = c.getPosition();
				// A header shows on the first row and wherever the date differs from the row
				// above; rows with the same date hide it, which groups them.
				if (c.isFirst() || c.getLong(6) != mydate) {
					mydate = c.getLong(6);

					mydatetext.setText(Constants.unix2str(baseActivity, c.getLong(6)));
					setListHeaderColor((View) mydatetext.getParent());

					((View)mydatetext.getParent()).setVisibility(View.VISIBLE);
				}
				else {
					((View)mydatetext.getParent()).setVisibility(View.GONE);
				}

				// super.bindView runs only after the cursor is back on this row; it calls
				// setViewText for each bound column.
				super.bindView(v, context, c);
			}

			@Override
			public void setViewText(TextView v, String text) {

				// Extra columns are read from the adapter's cursor, which bindView has positioned
				// on the row being bound.
				Cursor mCursor = getCursor();
				if (v.getId() == R.id.account) {
					if (mCursor.isNull(4)) {
						v.setCompoundDrawablePadding(0);
					}
					else {
						// 3 dp converted to pixels with rounding: at scale 2.0 this gives 6.
						int pad = (int)(baseActivity.scale * 3 + 0.5f);
						v.setCompoundDrawablePadding(pad);
					}
					v.setCompoundDrawablesWithIntrinsicBounds(!mCursor.isNull(4)&&Constants.ACCOUNT_IMAGES_GET(mCursor.getInt(4)) != null?

						getResources().getDrawable(Constants.ACCOUNT_IMAGES_GET(mCursor.getInt(4)))

						:null
						
					, null, null, null);
				}
				else if (v.getId() == R.id.percent) {
					// Visibility is reset first because rows are recycled. The text is then hidden
					// for a null or zero DebtPercent, replaced by a completion label when
					// DebtStatus is non-zero, or set to the rate with a yearly suffix when column
					// 10 is 1.
					v.setVisibility(View.VISIBLE);
					if ((mCursor.isNull(9) || mCursor.getDouble(9) == 0)){
						v.setVisibility(View.GONE);
					}
					else if (!mCursor.isNull(11) && mCursor.getInt(11) != 0) {
						text = getString(R.string.creditors_edit_complete);
					}
					else {
						text = Constants.MYMONEY(mCursor.getDouble(9)) + "% " + (mCursor.getInt(10)==1?getText(R.string.creditors_edit_percent_year)+" " : "");
					}
				}
				else if (v.getId() == R.id.rest) {
					Double total1 = mCursor.getDouble(5);
					Double restPl = total1;
					// The same two-branch balance calculation as updateFooter, done here for a
					// single row.
					if (!mCursor.isNull(10)&&mCursor.getInt(10) == 1) {
						ContentProviderClient client = baseActivity.getContentResolver().acquireContentProviderClient(HomeBuh.Rate.CONTENT_URI);
						HomeBuhProvider provider = (HomeBuhProvider) client.getLocalContentProvider();
						Calendar cDebt = Calendar.getInstance(Constants.UTC);
						cDebt.clear();
						cDebt.setTime(new java.sql.Date(mCursor.getLong(6)*1000L));
						cDebt.set(cDebt.get(Calendar.YEAR), cDebt.get(Calendar.MONTH), 1);
						cDebt.add(Calendar.MONTH, 1);
						Double plateg = mCursor.getDouble(7)*(mCursor.getInt(8)==1?12:1);
						text = Constants.Currency(PayTableListFragment.calcRest(mCursor.getString(0), provider, isCreditors, mCursor.getDouble(5), plateg, mCursor.getDouble(9), cDebt.getTime(), mCursor.getInt(13)==1), baseActivity.currencyShort);
						client.release();
					}
					else {
						if (mCursor.getDouble(5) > 0) {
							restPl = restPl + mCursor.getDouble(5)*mCursor.getDouble(9)/100;
						}
						text = Constants.Currency(restPl  - mCursor.getDouble(12), baseActivity.currencyShort);
					}
				}
				else if (v.getId() == R.id.total) {
					text = Constants.Currency(mCursor.getDouble(12), baseActivity.currencyShort);
				}
				else if (v.getId() == R.id.money) {
					text = Constants.Currency(mCursor.getDouble(5), baseActivity.currencyShort);
				}
				else if (v.getId() == R.id.note) {
					// A null or blank note hides its view so the row collapses.
					v.setVisibility(mCursor.isNull(2) || text.trim().isEmpty() ? View.GONE : View.VISIBLE);
				}
				super.setViewText(v, text);
			}
		};

		// The footer is built once; showListFooter decides whether it is linked as a separate view
		// or appended to the list.
		footer = View.inflate(baseActivity, R.layout.accountslist_footer, null);
		initFooter(footer);
		
		if (showListFooter) {
			linkFooterView(footer);
		} else {
			baseListView.addFooterView(footer);
		}
		
		setListAdapter(m_adapter);
		// The adapter has no cursor yet, so this call leaves the footer untouched until data is
		// loaded.
		updateFooter();

		setTitle(isCreditors ? R.string.title_creditors:R.string.title_debtors);
		
		baseActivity.createCursorAsync(this, PROJECTION, null, null);

		return baseView;
	}

	@Override
	public void reloadData() {
		// Clearing mydate and dropping the cursor before the new query makes the next bind start
		// its date grouping from scratch.
		mydate = 0L;
		m_adapter.changeCursor(null);
		baseActivity.createCursorAsync(this, PROJECTION, null, null);
	}

	@SuppressLint("InlinedApi")
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		baseActivity.createCurrencyInMenu(menu);
		
		// The insert item (id 2) is added unless both the add button and the floating button are
		// shown.
		if (!showAddBtn || !showFab) {
			MenuItem menuItem = menu.add(Menu.NONE, 2, Menu.NONE, R.string.menu_insert);
			menuItem.setIcon(Constants.ADD_ACTION_ICON);
			menuItem.setShowAsAction(showAddBtn ? MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT : MenuItem.SHOW_AS_ACTION_NEVER);
		}

		MenuItem menuItem = menu.add(Menu.NONE, 3, Menu.NONE, R.string.misc_filter);
		menuItem.setIcon(Constants.FILTER_ACTION_ICON);
		menuItem.setShowAsAction(!showAddBtn ? MenuItem.SHOW_AS_ACTION_NEVER : MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		// Generate any additional actions that can be performed on the overall list.
		// This allows other applications to extend our menu with their own actions.
		Intent intent = new Intent(null, intentData);
		intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
		menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0, new ComponentName(baseActivity, CreditorsListFragment.class), null, intent, 0, null);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		final boolean haveItems = getListAdapter() != null && getListAdapter().getCount() > 0;

		// If there are any records in the list (which implies that one of them is selected), then we need to generate the actions that can be
		// performed on the current selection.  This will be a combination of our own specific actions along with any extensions that can be
		// found.
		if (haveItems) {
			// Build menu...  always starts with the EDIT action...
			Uri uri = ContentUris.withAppendedId(intentData, getSelectedItemId());
			// specifics places the EDIT intent first, and items receives the MenuItem created for
			// it so it can be given a shortcut and icon.
			Intent[] specifics = new Intent[1];
			specifics[0] = new Intent(Intent.ACTION_EDIT, uri);
			MenuItem[] items = new MenuItem[1];

			// ... is followed by whatever other actions are available...
			Intent intent = new Intent(null, uri);
			intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
			menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0, null, specifics, intent, 0, items);

			// Give a shortcut to the edit action.
			if (items[0] != null) {
				items[0].setShortcut('1', 'e');
				items[0].setIcon(Constants.EDIT_ACTION_ICON);
			}
		} else {
			// With an empty list, there is no selected record, so the alternative actions are
			// removed.
			menu.removeGroup(Menu.CATEGORY_ALTERNATIVE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 2:{
			// While the premium button is visible, insert opens the premium screen instead of the
			// editor.
			if (premiumBtn != null && premiumBtn.getVisibility() != View.GONE) {
				Intent intent = new Intent(baseActivity, PremiumActivity.class);
				intent.putExtra("premiumSlide", 2);
				startActivity(intent);
				return true;
			}
			baseActivity.launchSubActivity(CreditorsEditor.class, 1, null, null, new Intent(Intent.ACTION_INSERT, intentData));
			return true;
		}
		case 3:
			// The current filter bundle travels as extras so CreditorsFilter can restore its
			// checkboxes; the data URI tells it whether to work on creditors or debtors.
			baseActivity.launchSubActivity(CreditorsFilter.class, 2, null, null, mFilterBundle != null ? new Intent().setData(intentData).putExtras(mFilterBundle) : new Intent().setData(intentData));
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

		Cursor cursor = (Cursor) getListAdapter().getItem(info.position);
		// Rows whose cursor is missing or whose id is -1 get no menu.
		if (cursor == null || info.id == -1) {
			// For some reason the requested item isn't available, do nothing
			return;
		}

		// Setup the menu header
		mRecordTitle = cursor.getString(1) + " (" + Constants.Currency(cursor.getDouble(5), baseActivity.currencyShort) + ")";
		menu.setHeaderTitle(mRecordTitle);
		// The item ids map to handlers in onContextItemSelected: 8 repayments, 9 duplicate, 5
		// edit, 1 delete.
		menu.add(0, 8, 0, isCreditors ? R.string.title_creditorsback:R.string.title_debtorsback);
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

		Uri noteUri = ContentUris.withAppendedId(intentData, info.id);
		switch (item.getItemId()) {
		case 1:
			deleteRecord(noteUri);
			return true;
		case 5:
			baseActivity.launchSubActivity(CreditorsEditor.class, 1, null, null, new Intent(Intent.ACTION_EDIT, noteUri));
			return true;
		case 9:
			// Duplicate opens an insert-or-edit editor on the list URI and passes the source
			// record's URI as an extra.
			baseActivity.launchSubActivity(CreditorsEditor.class, 1, null, null, new Intent(Intent.ACTION_INSERT_OR_EDIT, intentData).putExtra("dublicateUri", noteUri.toString()));
			return true;
		case 8:
			CreditorsBackListFragment plist = new CreditorsBackListFragment();
			plist.intentData = isCreditors ? HomeBuh.CreditorsBack.CONTENT_URI : HomeBuh.DebtorsBack.CONTENT_URI;
			// The selected debt id is stored in the activity intent under a mode-specific key
			// before the repayment list replaces this fragment on the back stack.
			baseActivity.getIntent().putExtra(isCreditors ? "CiklCred":"CiklDebt", Long.toString(info.id));
			getFragmentManager().beginTransaction()
			.replace(R.id.content_frame, plist)
			.addToBackStack(plist.intentData.toString())
			.commit();
			// Leaves the switch, so this case returns false like unhandled items.
			break;
		}

		return false;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Uri uri = ContentUris.withAppendedId(intentData, id);

		String action = baseActivity.getIntent().getAction();

		if (Intent.ACTION_PICK.equals(action) || Intent.ACTION_GET_CONTENT.equals(action)) {
			// The caller is waiting for us to return a record selected by the user.  They have clicked on one, so return it now.
			baseActivity.setResult(Activity.RESULT_OK, new Intent().setData(uri));
			baseActivity.finish();
		} else {
			// Launch activity to view/edit the currently selected item
			baseActivity.launchSubActivity(CreditorsEditor.class, 1, null, null, new Intent(Intent.ACTION_EDIT, uri));
		}
	}

	@Override
	public void resultOk(Intent data, Integer requestCode) {
		// Request 1 is the editor. After the reload, an id extra under the mode key opens that
		// debt's repayment list directly, just as context item 8 does.
		if (requestCode == 1) {
			reloadData();
			String uri = data.getStringExtra(isCreditors ? "CiklCred":"CiklDebt");
			if (uri != null) {
				CreditorsBackListFragment plist = new CreditorsBackListFragment();
				plist.intentData = isCreditors ? HomeBuh.CreditorsBack.CONTENT_URI : HomeBuh.DebtorsBack.CONTENT_URI;
				baseActivity.getIntent().putExtra(isCreditors ? "CiklCred":"CiklDebt", uri);
				getFragmentManager().beginTransaction()
					.replace(R.id.content_frame, plist)
					.addToBackStack(plist.intentData.toString())
					.commit();
			}
		}
		else {
			// Other request codes, including the filter's request 2, are handled by the
			// superclass.
			super.resultOk(data, requestCode);
		}
	}
}
