/*
 * Lists the category records selected by the first path segment of intentData: top-level expense
 * or income categories, debtor or creditor names, or the subcategories of one parent. For
 * subcategory lists it adds a header row with the parent's name, which is re-read when the footer
 * is refreshed. Rows load asynchronously with the columns "_id" and "Category". Clicks and menus
 * open CategoryEditor, hide or delete a row, return a picked URI to the caller, or open a child
 * list. A child list is a new fragment that replaces content_frame and is pushed onto the back
 * stack.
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
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class CategoryListFragment extends BaseListFragment
{
	private static final String TAG = "CategoryList";
	/**
	 * Set from the URI path in onCreateView; drill-down into subcategories is offered only for the
	 * two top-level kinds.
	 */
	Boolean isCategoryExpenses=false;
	Boolean isCategoryIncomes=false;
	/**
	 * True for debtor and creditor lists, which only changes the wording of the delete dialog.
	 */
	Boolean isFIO=false;
	/**
	 * Set only for subcategory lists; header is non-null only when this parent row was also found.
	 */
	Uri parentCategory=null;
	View header=null;

	@Override
	public void updateFooter()
	{

		((TextView) footer.findViewById(R.id.footer_count)).setText(getText(R.string.misc_total_count).toString()+" "+String.valueOf(getListAdapter().getCount()));
		if(header!=null)
		{
			// Re-queries the parent's name so the header shows it after the parent has been
			// edited.
			Cursor c = baseActivity.getContentResolver().query(parentCategory,new String[]{"Category"}, null, null, null);
			if(c != null)
			{
				try
				{
					if(c.moveToFirst())((TextView)header.findViewById(R.id.parent)).setText(c.getString(0));
				}
				finally
				{
					c.close();
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		// Without a URI from the host, the general category collection is listed.
		if(intentData==null)
			intentData = HomeBuh.Category.CONTENT_URI;
		// The first path segment, such as "SubCategoryExpenses" for a URI ending in a parent id,
		// decides the list kind and the title.
		final String scheme=intentData.getPathSegments().get(0);
		if(scheme.equals("CategoryExpenses"))
		{
			isCategoryExpenses=true;
			setTitle(R.string.title_category_exp);
		}
		else if(scheme.equals("CategoryIncomes"))
		{
			isCategoryIncomes=true;
			setTitle(R.string.title_category_inc);
		}
		else if(scheme.equals("CategoryDebtors"))
		{
			// Debtor and creditor lists set no title here.
			isFIO=true;
		}
		else if(scheme.equals("CategoryCreditors"))
		{
			isFIO=true;
		}
		else if(scheme.equals("SubCategoryExpenses"))
		{
			setTitle(R.string.title_subcategory_exp);
			// The last path segment is the parent's id, so the parent's record URI is built from
			// the expense category collection.
			String id=intentData.getLastPathSegment();
			parentCategory = Uri.withAppendedPath(HomeBuh.Category.CATEGORYEXPENSES_URI, id);

			Cursor cursor=baseActivity.getContentResolver().query(parentCategory, new String[] {"Category"}, null, null, null);
			if(cursor != null)
			{
				try
				{
					if(cursor.moveToFirst())
					{
						// The header is added only when the parent row exists, so a missing parent
						// leaves header null and the list has no header row.
						header=View.inflate(baseActivity, R.layout.subcategory_header, null);
						((TextView)header.findViewById(R.id.parent)).setText(cursor.getString(0));
						baseListView.addHeaderView(header);
					}
				}
				finally
				{
					cursor.close();
				}
			}
		}
		else if(scheme.equals("SubCategoryIncomes"))
		{
			setTitle(R.string.title_subcategory_inc);
			String id=intentData.getLastPathSegment();
			// Same as the expense branch, but the parent is read from the income category
			// collection.
			parentCategory = Uri.withAppendedPath(HomeBuh.Category.CATEGORYINCOMES_URI, id);

			Cursor cursor=baseActivity.getContentResolver().query(parentCategory, new String[] {"Category"}, null, null, null);
			if(cursor != null)
			{
				try
				{
					if(cursor.moveToFirst())
					{
						header=View.inflate(baseActivity, R.layout.subcategory_header, null);
						((TextView)header.findViewById(R.id.parent)).setText(cursor.getString(0));
						baseListView.addHeaderView(header);
					}
				}
				finally
				{
					cursor.close();
				}
			}
		}

		addEmptyMessage(R.string.misc_new_record);
		// The adapter starts with no cursor; createCursorAsync supplies the rows later.
		m_adapter = new SimpleCursorAdapter(baseActivity, R.layout.category_item, null, new String[] {"Category"}, new int[] {R.id.category});
		footer=View.inflate(baseActivity, R.layout.accountslist_footer, null);
		initFooter(footer);
		// The footer is either linked as a separate view or appended to the list as a footer row.
		if(showListFooter) linkFooterView(footer);
		else baseListView.addFooterView(footer);
		setListAdapter(m_adapter);
		baseActivity.createCursorAsync(this, new String[] {"_id","Category"}, null, null);

		baseListView.setDivider(null);
		baseListView.setDividerHeight(0);

		return baseView;
	}

	@Override
	public void reloadData()
	{
		// Does nothing before onCreateView has created the adapter; otherwise it detaches the old
		// cursor and starts a fresh load.
		if(m_adapter!=null)
		{
			m_adapter.changeCursor(null);
			baseActivity.createCursorAsync(this, new String[] {"_id","Category"}, null, null);
		}
	}

	@SuppressLint("InlinedApi")
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		// Item 2 (insert) is added unless both showAddBtn and showFab are set, and it appears in
		// the action bar only when showAddBtn is set.
		if(!showAddBtn || !showFab) menu.add(0, 2, 0, R.string.menu_insert).setIcon(Constants.ADD_ACTION_ICON).setShowAsAction(showAddBtn ? MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT : MenuItem.SHOW_AS_ACTION_NEVER);

		// Adds alternative actions that other activities offer for the whole collection URI.
		Intent intent = new Intent(null, intentData);
		intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
		menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0, new ComponentName(baseActivity, BaseListActivity.class), null, intent, 0, null);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		boolean haveItems = getListAdapter()!=null && getListAdapter().getCount() > 0;
		if (haveItems)
		{
			// Builds the selected row's URI so an edit action, plus any alternatives for that
			// record, can be offered.
			Uri uri = ContentUris.withAppendedId(intentData, getSelectedItemId());
			Intent[] specifics = new Intent[] {new Intent(Intent.ACTION_EDIT, uri)};
			MenuItem[] items = new MenuItem[1];
			Intent intent = new Intent(null, uri);
			intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
			menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0, null, specifics, intent, 0, items);
			if (items[0] != null)
			{
				// The edit item, when one resolves, gets the '1'/'e' shortcuts and the edit icon.
				items[0].setShortcut('1','e');
				items[0].setIcon(Constants.EDIT_ACTION_ICON);
			}
		}
		else
			menu.removeGroup(Menu.CATEGORY_ALTERNATIVE);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId()!=2) return super.onOptionsItemSelected(item);
		baseActivity.launchSubActivity(CategoryEditor.class, 1, null, null, new Intent(Intent.ACTION_INSERT, intentData));
		return true;
	}

	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		AdapterView.AdapterContextMenuInfo info;
		try
		{
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		}
		catch (ClassCastException e)
		{
			Log.e(TAG, "bad menuInfo", e);
			return;
		}

		// The header row is recognised by position 0 and id -1; it offers only a change item, in
		// group 0 rather than baseMenuGroupId.
		if(header!=null && info.position==0 && info.id==-1)
		{
			menu.setHeaderTitle(((TextView)header.findViewById(R.id.parent)).getText().toString());
			menu.add(0, 5, 0, R.string.menu_change);
		}
		else
		{
			// One is subtracted when a header exists so that the list position indexes the cursor
			// adapter.
			Cursor cursor=(Cursor) getListAdapter().getItem(info.position - (header!=null ? 1 : 0));
			// Rows with id -1, such as the footer, get no menu.
			if((cursor!=null)&&(info.id!=-1))
			{
				// Column 1 is "Category" in the projection requested from createCursorAsync.
				menu.setHeaderTitle(cursor.getString(1));
				mRecordTitle = cursor.getString(1);
				// The subcategory item is offered only in top-level expense or income lists.
				if(isCategoryExpenses || isCategoryIncomes)
					menu.add(baseMenuGroupId, 7, 0, R.string.menu_subcategory);
				menu.add(baseMenuGroupId, 5, 0, R.string.menu_change);
				menu.add(baseMenuGroupId, 1, 0, R.string.menu_delete);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Items outside baseMenuGroupId are left to other handlers.
		if(item.getGroupId() != baseMenuGroupId) return false;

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

		switch(item.getItemId())
		{
		case 1:
		{
			View v = baseActivity.getLayoutInflater().inflate(
					R.layout.account_delete_dialog, (ViewGroup) baseView.findViewById(R.id.root_layout));
			((TextView) v.findViewById(R.id.message)).setText(
					isFIO ? R.string.dbtname_list_delete :
							(isCategoryExpenses || isCategoryIncomes) ? R.string.category_list_delete : R.string.subcategory_list_delete);
			// When this box is checked, the record is hidden with Hidden set to 1 instead of being
			// deleted.
			final CheckBox accOnly = (CheckBox) v.findViewById(R.id.acc_only);
			accOnly.setText(
					isFIO ? R.string.dbtname_list_only_acc :
							(isCategoryExpenses || isCategoryIncomes) ? R.string.category_list_only_acc : R.string.subcategory_list_only_acc);

			BaseActivity baseActivity = CategoryListFragment.this.baseActivity;
			new AlertDialog.Builder(baseActivity)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							// The row's id is appended to the list's URI, so the delete or update
							// targets that record only.
							Uri uri = ContentUris.withAppendedId(intentData, info.id);
							if(accOnly.isChecked())
							{
								ContentValues values = new ContentValues();
								values.put("Hidden", 1);
								CategoryListFragment.this.baseActivity.getContentResolver().update(uri, values, null, null);
							}
							else CategoryListFragment.this.baseActivity.getContentResolver().delete(uri, null, null);
						}
					})
					.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
						}
					})
					.setView(v)
					.show()
					.setOwnerActivity(baseActivity);
			return true;
		}
		case 5:
			BaseActivity baseActivity1 = CategoryListFragment.this.baseActivity;
			Integer requestCode1 = 1;
			Uri uri1;
			// The header row, at position 0 with id -1, edits the parent category rather than a
			// list row.
			if(parentCategory != null && info.position==0 && info.id==-1) uri1 = parentCategory;
			else uri1 = ContentUris.withAppendedId(intentData, info.id);
			baseActivity1.launchSubActivity(CategoryEditor.class, requestCode1, null, null, new Intent(Intent.ACTION_EDIT, uri1));
			return true;
		case 7:
			final CategoryListFragment subFr = new CategoryListFragment();
			// Expense categories open the expense subcategory list for this id, and every other
			// case opens the income list.
			subFr.intentData = Uri.withAppendedPath((isCategoryExpenses ? HomeBuh.Category.SUBCATEGORYEXPENSES_URI : HomeBuh.Category.SUBCATEGORYINCOMES_URI), Long.toString(info.id));
			try
			{
				getFragmentManager()
						.beginTransaction()
						.replace(R.id.content_frame, subFr)
						.addToBackStack(subFr.intentData.toString()).commit();
			}
			catch (Exception e){}

			return true;
		}
		return false;
	}

	@Override
	public void onListItemClick(ListView lv, View v, int position, long id)
	{
		// A header click opens the parent in the editor; the id -1 check below then stops further
		// handling, and it also skips footer clicks.
		if(header!=null && position==0 && id==-1) baseActivity.launchSubActivity(CategoryEditor.class, 1, null, null, new Intent(Intent.ACTION_EDIT, parentCategory));
		if(id==-1)
			return;
		final Uri uri = ContentUris.withAppendedId(intentData, id);
		String action = baseActivity.getIntent().getAction();
		// When the host activity was started to pick an item, the record URI is returned to the
		// caller and the activity closes.
		if(Intent.ACTION_PICK.equals(action) || Intent.ACTION_GET_CONTENT.equals(action))
		{
			baseActivity.setResult(Activity.RESULT_OK, new Intent().setData(uri));
			baseActivity.finish();
		}
		else
		{
			// Top-level expense or income rows open their subcategory list; subcategory, debtor
			// and creditor rows open the editor.
			if(isCategoryExpenses || isCategoryIncomes)
			{
				final CategoryListFragment subFr = new CategoryListFragment();
				subFr.intentData = Uri.withAppendedPath((isCategoryExpenses ? HomeBuh.Category.SUBCATEGORYEXPENSES_URI : HomeBuh.Category.SUBCATEGORYINCOMES_URI), Long.toString(id));
				try
				{
					getFragmentManager()
							.beginTransaction()
							.replace(R.id.content_frame, subFr)
							.addToBackStack(subFr.intentData.toString()).commit();
				}
				catch (Exception e){}
			}
			else baseActivity.launchSubActivity(CategoryEditor.class, 1, null, null, new Intent(Intent.ACTION_EDIT, uri));
		}
	}
}
