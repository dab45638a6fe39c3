/*
 * Lists measurement units from intentData, which defaults to the units content URI, loading `_id`
 * and Unit asynchronously into a single-column SimpleCursorAdapter with a count footer. The list
 * has no dividers. Insert, edit and row taps all open CategoryEditor with request code 1, and the
 * context menu offers change and delete. In pick or get-content mode, tapping a row returns its
 * URI as the activity result.
 */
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

public class UnitListFragment extends BaseListFragment {
	private static final String TAG = "UnitList";

	/**
	 * The context menu reads index 1 (Unit) as its title.
	 */
	private static final String[] PROJECTION = new String[] { "_id", "Unit" };

	@Override
	public void updateFooter() {
		TextView ss = (TextView) footer.findViewById(R.id.footer_count);
		ss.setText(getText(R.string.misc_total_count).toString() + " " + String.valueOf(getListAdapter().getCount()));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		if (intentData == null) { // Если Uri не пришел, то получим его
			// Falls back to the units URI when none was supplied.
			intentData = HomeBuh.Units.CONTENT_URI;
		}

		// Заголовок
		setTitle(R.string.title_units);

		addEmptyMessage(R.string.misc_new_record);
		// Адаптер списка единиц измерения
		m_adapter = new SimpleCursorAdapter(baseActivity, R.layout.category_item, null, new String[] { "Unit" }, new int[] { R.id.category });

		// Подготавливаем footer перед назначением адаптера
		footer = View.inflate(baseActivity, R.layout.accountslist_footer, null);
		// The footer is linked or added before setListAdapter, as older ListView versions require.
		initFooter(footer);
		if (showListFooter) {
			linkFooterView(footer);
		} else {
			baseListView.addFooterView(footer);
		}

		setListAdapter(m_adapter);

		// The cursor is still null here, so the count starts at 0.
		updateFooter();

		// Запускаем в отдельном потоке
		baseActivity.createCursorAsync(this, PROJECTION, null, null);

		// Removes both the divider drawable and its height, so rows sit flush.
		baseListView.setDivider(null);
		baseListView.setDividerHeight(0);

		return baseView;
	}

	@Override
	public void reloadData() {
		// Dropping the cursor empties the list until the new query delivers rows.
		m_adapter.changeCursor(null);
		baseActivity.createCursorAsync(this, PROJECTION, null, null);
	}

	@SuppressLint("InlinedApi")
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Insert is added unless both the add button and the FAB are enabled. The action-bar
		// placement follows showAddBtn.
		if (!showAddBtn || !showFab) {
			menu.add(0, 2, 0, R.string.menu_insert).setIcon(Constants.ADD_ACTION_ICON).setShowAsAction(showAddBtn ? MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT : MenuItem.SHOW_AS_ACTION_NEVER);
		}

		// Добавляем дополнительные действия
		Intent intent = new Intent(null, intentData);
		intent.addCategory(Intent.CATEGORY_ALTERNATIVE);

		// Adds any activities that declare alternative actions for the units URI.
		menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0, new ComponentName(baseActivity, UnitListFragment.class), null, intent, 0, null);

	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// With no rows, the per-item alternative group is removed.
		boolean haveItems = getListAdapter() != null && getListAdapter().getCount() > 0;

		if (haveItems) {
			Uri uri = ContentUris.withAppendedId(intentData, getSelectedItemId());

			Intent[] specifics = new Intent[1];
			specifics[0] = new Intent(Intent.ACTION_EDIT, uri);
			MenuItem[] items = new MenuItem[1];

			// Build menu...  always starting with the EDIT action...
			Intent intent = new Intent(null, uri);
			intent.addCategory(Intent.CATEGORY_ALTERNATIVE);

			// items[0] receives the menu item for the EDIT intent if one resolved, and gets its
			// shortcut and icon below.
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
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 2:

				// Units are inserted through CategoryEditor, passing the units URI.
				baseActivity.launchSubActivity(CategoryEditor.class, 1, null, null, new Intent(Intent.ACTION_INSERT, intentData));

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

		mRecordTitle = cursor.getString(1);
		menu.setHeaderTitle(mRecordTitle);

		// Ids 5 and 1 are matched in onContextItemSelected.
		menu.add(0, 5, 0, R.string.menu_change);
		menu.add(0, 1, 0, R.string.menu_delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item2) {
		AdapterView.AdapterContextMenuInfo menuInfo;

		try {
			menuInfo = (AdapterView.AdapterContextMenuInfo) item2.getMenuInfo();
		} catch (ClassCastException e) {
			Log.e(TAG, "bad menuInfo", e);
			return false;
		}

		// The target URI comes from the row id in the menu info.
		Uri myUri = ContentUris.withAppendedId(intentData, menuInfo.id);

		switch (item2.getItemId()) {
			case 5:
				// Редактирование записи
				baseActivity.launchSubActivity(CategoryEditor.class, 1, null, null, new Intent(Intent.ACTION_EDIT, myUri));
				return true;

			case 1:
				deleteRecord(myUri);
				return true;
		}
		return false;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Uri url = ContentUris.withAppendedId(intentData, id);

		String action = baseActivity.getIntent().getAction();
		// Pick or get-content mode returns the row URI as the result. Otherwise the unit opens for
		// editing.
		if (Intent.ACTION_PICK.equals(action) || Intent.ACTION_GET_CONTENT.equals(action)) {
			// The caller is waiting for us to return a record selected by
			// the user.  The have clicked on one, so return it now.
			baseActivity.setResult(Activity.RESULT_OK, new Intent().setData(url));
			baseActivity.finish();
		} else {
			// Launch activity to view/edit the currently selected item
			baseActivity.launchSubActivity(CategoryEditor.class, 1, null, null, new Intent(Intent.ACTION_EDIT, url));
		}
	}
}
