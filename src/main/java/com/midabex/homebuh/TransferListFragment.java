/*
 * Shows account transfers from intentData, which falls back to the transfer content URI, loading
 * PROJECTION rows through baseActivity.createCursorAsync and drawing them with a
 * SimpleCursorAdapter. When a row's MyDate differs from the row before it, the adapter shows a
 * date header above it. A footer shows the row count. The options menu offers insert (id 2) and
 * filter (id 3), and the context menu offers duplicate, change and delete. Editors open through
 * TransferEditor with request code 1, and an OK result for that code reloads the list and notifies
 * the account URIs.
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

public class TransferListFragment extends BaseListFragment {
	private static final String TAG = "TransferList";

	/**
	 * Column order matters: the adapter and the context menu read by index (1 AccountIn, 2
	 * AccountOut, 5 MyDate, 6 MyMoney, 7 Note, 9 and 10 the account images).
	 */
	private static final String[] PROJECTION = new String[] { "_id", "AccountIn", "AccountOut",
			"AccountIn_id", "AccountOut_id", "MyDate", "MyMoney", "Note", "NumCurrency",
			"AccountIn_image", "AccountOut_image" };

	@Override
	public String getFilterPrefsName() {
		// The prefix keeps this list's saved filter under its own preferences name.
		return "AccountTransfer" + super.getFilterPrefsName();
	}

	@Override
	public void updateFooter() {

		// Обновить footer
		TextView ss = (TextView) footer.findViewById(R.id.footer_count);
		// A null cursor counts as 0 rows, so this is safe to call before the query finishes.
		ss.setText(getText(R.string.misc_total_count).toString() + " " + String.valueOf(getListAdapter().getCount()));

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		if (intentData == null) {
			// Если Uri не пришел, то получим его
			intentData = HomeBuh.AccountTransfer.CONTENT_URI;
		}

		// The filter is restored before the cursor query at the end of this method starts.
		loadFilter(savedInstanceState);

		addEmptyMessage(R.string.misc_new_record);
		// Адаптер списка переводов с заголовками дат
		m_adapter = new SimpleCursorAdapter(baseActivity, R.layout.transferlist_item, null, new String[] { "AccountIn", "AccountOut", "Note",
				"MyMoney" }, new int[] { R.id.account_in, R.id.account_out, R.id.note, R.id.total }) {
			@Override
			public void bindView(View view, final Context context, Cursor cursor) {

				// mydate and mydatepos hold the date and position of the last bound row, so the
				// header can be decided without rereading the previous row each time.
				final TextView dt = (TextView) view.findViewById(R.id.mydate);

				// !!!! ВСЕ это используем при разных сортировках, а не только по дате
				if (mydatepos + 1 != cursor.getPosition() && !cursor.isFirst() && !cursor.isBeforeFirst()) {
					// Получаем предыдущую дату из предыдущей позиции и возвращаемся назад
					cursor.moveToPrevious();
					mydate = cursor.getLong(5);
					cursor.moveToNext();
				}
				// This position is recorded before the comparison so the next sequential row can
				// reuse mydate.
				mydatepos = cursor.getPosition();

				// Определяем, есть ли запись до этой
				if (cursor.isFirst() || cursor.getLong(5) != mydate) {
					// Запишем время и возьмем цвета
					mydate = cursor.getLong(5);
					dt.setText(Constants.unix2str(baseActivity, cursor.getLong(5)));
					setListHeaderColor((View) dt.getParent());
					((View) dt.getParent()).setVisibility(View.VISIBLE);
				} else {
					((View) dt.getParent()).setVisibility(View.GONE);
				}

				// The header is settled first, and the superclass then fills the mapped columns
				// through setViewText below.
				super.bindView(view, context, cursor);
			}

			@Override
			public void setViewText(TextView v, String text) {

				// The adapter positions its cursor on the row being bound, so the extra columns
				// here belong to the same row.
				Cursor cursor = getCursor();

				if (v.getId() == R.id.account_in) {
					// Three units are scaled by baseActivity.scale and rounded. With a scale of
					// 1.5, 4.5 + 0.5 gives 5 px. There is no padding when the image column is
					// null.
					v.setCompoundDrawablePadding(cursor.isNull(9) ? 0 : (int) (baseActivity.scale * 3 + 0.5f));
					// A left icon is set only when the image column is non-null and
					// ACCOUNT_IMAGES_GET maps it. Otherwise the drawable is cleared, since views
					// are reused.
					v.setCompoundDrawablesWithIntrinsicBounds((!cursor.isNull(9) && Constants.ACCOUNT_IMAGES_GET(cursor.getInt(9)) != null) ? getResources().getDrawable(Constants.ACCOUNT_IMAGES_GET(cursor.getInt(9))) : null,
							null, null, null);
				} else if (v.getId() == R.id.account_out) {
					v.setCompoundDrawablePadding(cursor.isNull(10) ? 0 : (int) (baseActivity.scale * 3 + 0.5f));
					v.setCompoundDrawablesWithIntrinsicBounds((!cursor.isNull(10) && Constants.ACCOUNT_IMAGES_GET(cursor.getInt(10)) != null) ? getResources().getDrawable(Constants.ACCOUNT_IMAGES_GET(cursor.getInt(10))) : null,
							null, null, null);
				} else if (v.getId() == R.id.total) {
					// The raw string is replaced by the MYMONEY formatting of the double amount.
					text = Constants.MYMONEY(cursor.getDouble(6));
				} else if (v.getId() == R.id.note) {
					// A null or blank note hides the view. 0 is View.VISIBLE, which restores a
					// recycled view.
					v.setVisibility(cursor.isNull(7) || text.trim().isEmpty() ? View.GONE : 0);
				}

				super.setViewText(v, text);
			}
		};

		// Подготавливаем footer перед назначением адаптера
		footer = View.inflate(baseActivity, R.layout.accountslist_footer, null);
		// The footer is wired before setListAdapter, because older ListView versions reject
		// addFooterView after an adapter is set.
		initFooter(footer);
		if (showListFooter) {
			linkFooterView(footer);
		} else {
			baseListView.addFooterView(footer);
		}

		setListAdapter(m_adapter);

		// The adapter has no cursor yet, so this shows 0 until the async load delivers rows.
		updateFooter();

		// Запускаем в отдельном потоке
		baseActivity.createCursorAsync(this, PROJECTION, null, null);

		return baseView;
	}

	@Override
	public void reloadData() {
		// The remembered date is cleared so nothing from the old cursor carries over. The null
		// check allows this call before onCreateView has built the adapter.
		mydate = 0L;
		if (m_adapter != null) {
			m_adapter.changeCursor(null);
			baseActivity.createCursorAsync(this, PROJECTION, null, null);
		}
	}

	@SuppressLint("InlinedApi")
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Добавляем dropdown - список в ActionBar
		// Если это fragment для фрагментной активити то показываем список
		if (baseActivity instanceof BaseListActivity) {
			// The currency selector is added only when the host is a BaseListActivity.
			baseActivity.createCurrencyInMenu(menu);
		}
		super.onCreateOptionsMenu(menu, inflater);
		// Insert is added unless both the add button and the FAB are enabled. It sits in the
		// action bar when showAddBtn is set and in the overflow otherwise.
		if (!showAddBtn || !showFab) {
			menu.add(0, 2, 0, R.string.menu_insert).setIcon(Constants.ADD_ACTION_ICON).setShowAsAction(showAddBtn ? MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT : MenuItem.SHOW_AS_ACTION_NEVER);
		}
		menu.add(0, 3, 0, R.string.misc_filter).setIcon(Constants.FILTER_ACTION_ICON).setShowAsAction(showAddBtn ? MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT : MenuItem.SHOW_AS_ACTION_NEVER);

		// Add any additional actions for each item type
		Intent intent = new Intent(null, intentData);
		intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
		// Adds any activities that declare alternative actions for the list URI.
		menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0, new ComponentName(baseActivity, TransferListFragment.class), null, intent, 0, null);

	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// With no rows, the per-item alternative group is removed.
		boolean haveItems = getListAdapter() != null && getListAdapter().getCount() > 0;

		if (haveItems) {
			// The URI targets the currently selected row.
			Uri uri = ContentUris.withAppendedId(intentData, getSelectedItemId());

			Intent[] specifics = new Intent[1];
			specifics[0] = new Intent(Intent.ACTION_EDIT, uri);
			MenuItem[] items = new MenuItem[1];

			// Build menu...  always starting with the EDIT action...
			Intent intent = new Intent(null, uri);
			intent.addCategory(Intent.CATEGORY_ALTERNATIVE);

			// items[0] receives the menu item created for specifics[0], the EDIT intent, if one
			// resolved.
			menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0,
					null, specifics, intent, 0, items);
			if (items[0] != null) {
				// Для пунктов меню не с Action Bar
				items[0].setShortcut('1', 'e');
				items[0].setIcon(Constants.EDIT_ACTION_ICON);
			}
		} else {
			menu.removeGroup(Menu.CATEGORY_ALTERNATIVE);
		}

	};

	@Override
	public void resultOk(Intent intent, Integer requestCode) {
		// Code 1 is the TransferEditor result. Besides reloading, it notifies both account URIs so
		// their observers refresh. Other codes, such as 2 from the filter, go to the superclass.
		if (requestCode == 1) {
			reloadData();
			((Context) baseActivity).getContentResolver().notifyChange(HomeBuh.Accounts.CONTENT_URI, null);
			((Context) baseActivity).getContentResolver().notifyChange(HomeBuh.AccountsDetailsByDate.CONTENT_URI, null);
		} else {
			super.resultOk(intent, requestCode);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;

		switch (item.getItemId()) {
			case 2:

				baseActivity.launchSubActivity(TransferEditor.class, 1, null, null, new Intent(Intent.ACTION_INSERT, intentData));

				return true;
			case 3:

				// The current filter bundle is handed to TransferFilter, or null if no filter is
				// set.
				intent = mFilterBundle != null ? new Intent().putExtras(mFilterBundle) : null;

				baseActivity.launchSubActivity(TransferFilter.class, 2, null, null, intent);

				return true;

		}
		return super.onOptionsItemSelected(item);
	}

	// ---------------------------------------------------
	// ---------------------------------------------------
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo2) {

		Cursor cursor;
		AdapterView.AdapterContextMenuInfo menuInfo;
		try {
			// Non-adapter menu info is logged and ignored.
			menuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo2;
		} catch (ClassCastException e) {
			Log.e(TAG, "bad menuInfo", e);
			return;
		}

		cursor = (Cursor) getListAdapter().getItem(menuInfo.position);
		// An id of -1 means no data row lies behind the long press.
		if (cursor == null || menuInfo.id == -1) {
			// For some reason the requested item is not available, do nothing
			return;
		}

		// The title reads as AccountOut - AccountIn (amount).
		mRecordTitle = cursor.getString(2) + " - " + cursor.getString(1) + " (" + Constants.MYMONEY(cursor.getDouble(6)) + ")";
		menu.setHeaderTitle(mRecordTitle);

		// Using baseMenuGroupId lets onContextItemSelected skip items that belong to other menus.
		menu.add(baseMenuGroupId, 9, 0, R.string.menu_dublicate);
		menu.add(baseMenuGroupId, 5, 0, R.string.menu_change);
		menu.add(baseMenuGroupId, 1, 0, R.string.menu_delete);

	}

	@Override
	public boolean onContextItemSelected(MenuItem item2) {
		AdapterView.AdapterContextMenuInfo menuInfo;
		// Returning false leaves foreign items to other handlers.
		if (item2.getGroupId() != baseMenuGroupId) {
			return false;
		}

		try {
			menuInfo = (AdapterView.AdapterContextMenuInfo) item2.getMenuInfo();
		} catch (ClassCastException e) {
			Log.e(TAG, "bad menuInfo", e);
			return false;
		}

		Uri myUri = ContentUris.withAppendedId(intentData, menuInfo.id);

		switch (item2.getItemId()) {
			case 1:
				deleteRecord(myUri);
				return true;

			case 9:
				// Дублируем
				baseActivity.launchSubActivity(TransferEditor.class, 1, null, null, new Intent(Intent.ACTION_INSERT_OR_EDIT, intentData).putExtra("dublicateUri", myUri.toString()));
				return true;

			case 5:
				// Редактирование записи
				baseActivity.launchSubActivity(TransferEditor.class, 1, null, null, new Intent(Intent.ACTION_EDIT, myUri));
				return true;

		}
		return false;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Uri url = ContentUris.withAppendedId(intentData, id);

		String action = baseActivity.getIntent().getAction();
		// In pick or get-content mode, the tapped record's URI becomes the activity result.
		// Otherwise the editor opens.
		if (Intent.ACTION_PICK.equals(action) || Intent.ACTION_GET_CONTENT.equals(action)) {
			// The caller is waiting for us to return a record selected by
			// the user.  The have clicked on one, so return it now.
			baseActivity.setResult(Activity.RESULT_OK, new Intent().setData(url));
			baseActivity.finish();
		} else {
			// Launch activity to view/edit the currently selected item
			baseActivity.launchSubActivity(TransferEditor.class, 1, null, null, new Intent(Intent.ACTION_EDIT, url));
		}
	}

}
