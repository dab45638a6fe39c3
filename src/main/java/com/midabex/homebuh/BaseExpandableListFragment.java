/*
 * Drives an expandable list screen whose group cursor arrives through afterCursorLoad and whose
 * child rows come from createChildCursor, which queries intentData with the active filter applied.
 * onCreateView inflates the layout, reads the display preferences and wires the filter and
 * floating buttons. Each new group cursor replaces the adapter's cursor, opens the first groups
 * and restores a pending selection. resultOk stores the group and child ids to select when request
 * code 1 returns, and a later afterCursorLoad uses them up. Every cursor gets a content observer
 * that calls reloadData on change, so the list refreshes after edits.
 */
package com.midabex.homebuh;

import android.app.Activity;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import com.melnykov.fab.FloatingActionButton;

import java.util.Random;

public class BaseExpandableListFragment extends ExpandableListFragment
{

	/**
	 * Pending selection ids, where -1 means none. resultOk sets them and afterCursorLoad resets
	 * them once it finds the group.
	 */
	long scrollGroupId = -1;
	long scrollChildId = -1;
	// active list
	public SimpleCursorTreeAdapter m_adapter = null;
	/**
	 * Upper limit on groups opened after each load: with 25 groups and the default 10, only groups
	 * 0 to 9 are expanded.
	 */
	int autoExpandRowCount = 10;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mGestureDetector = new GestureDetector(getActivity(), new BaseListFragment.CustomGestureDetector());
		// A new random id is drawn each time the view is created.
		baseMenuGroupId = new Random().nextInt();
		if (savedInstanceState != null)
		{
			// Restores the data URI, which was saved as a string, so a recreated view queries the
			// same content.
			if (savedInstanceState.containsKey("intentData"))
				intentData = Uri.parse(savedInstanceState.getString("intentData"));
		}
		baseActivity = (BaseActivity) this.getActivity();
		baseView = (View) inflater.inflate(R.layout.def_expandable_list, container, false);
		onContentChanged();
		baseActivity.setDefaultKeyMode(Activity.DEFAULT_KEYS_SHORTCUT);
		showAddBtn = PreferenceManager.getDefaultSharedPreferences(baseActivity)
				.getBoolean("alwaysShowAdd", true);
		showFab = PreferenceManager.getDefaultSharedPreferences(baseActivity)
				.getBoolean("alwaysShowFab", true);
		// The accounts detail list hides the floating button whatever the preference says.
		if (this instanceof AccountsDetailListFragment)
			showFab = false;
		fabColor = PreferenceManager.getDefaultSharedPreferences(baseActivity).getInt("FabColor",
				ContextCompat.getColor(baseActivity, R.color.fab_primary));
		showRemoveFilterBtn = PreferenceManager.getDefaultSharedPreferences(baseActivity)
				.getBoolean("alwaysShowRemoveFilter", true);
		showListFooter = PreferenceManager.getDefaultSharedPreferences(baseActivity)
				.getBoolean("alwaysShowListFooter", true);
		footerLayout = (LinearLayout) baseView.findViewById(R.id.footer_layout);
		removeFilter = (Button) baseView.findViewById(R.id.remove_filter_btn);
		if (removeFilter != null)
		{
			removeFilter.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					// Drops the stored filter bundle and applies a null filter before reloading,
					// so the reload runs without the old filter state.
					mFilterBundle = null;
					applyFilter(null);
					reloadData();
				}
			});
		}
		baseListView = (ListView) baseView.findViewById(android.R.id.list);
		baseListView.setOnCreateContextMenuListener(this);
		fab = (FloatingActionButton) baseView.findViewById(R.id.fab);
		fab.setColorNormal(fabColor);
		fab.setColorPressed(darkenColor(fabColor));
		fab.setColorRipple(lightenColor(fabColor));
		if (!showAddBtn || !showFab)
			fab.hide(false);
		fab.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The floating button goes through the options menu handler with item id
				// Menu.FIRST + 1, so it acts like that menu entry.
				onOptionsItemSelected(new BaseListActivity.MenuItemAbstract(Menu.FIRST + 1));
			}
		});
		((HBApp) baseActivity.getApplication()).getCurrentCurrency();
		setHasOptionsMenu(true);
		return baseView;
	}

	@Override
	public void linkFooterView(View view)
	{
		if (footerLayout != null)
		{
			// The footer shows only when the preference allows it and an adapter already holds at
			// least one group; with no adapter yet, it starts hidden.
			footerLayout
					.setVisibility(
							showListFooter && getExpandableListAdapter() != null && getExpandableListAdapter().getGroupCount() > 0 ?
									View.VISIBLE	:
									View.GONE);
			footerLayout.addView(view);
		}
	}

	/**
	 * Joins the caller's selection with mFilter: with s "a=1" and filter "b=2" the query uses "b=2
	 * and ( a=1 )". A null s uses the filter alone, and a null filter keeps s unchanged. The
	 * cursor is told to watch intentData and reloads the list when that content changes.
	 */
	public Cursor createChildCursor(String[] projection, String s, String[] selectionArgs)
	{
		Cursor recordListCursor;
		Uri uri = intentData;
		if (s == null)
			s = mFilter;
		else if (mFilter != null)
			s = mFilter + " and ( " + s + " )";
		recordListCursor = baseActivity.getContentResolver()
				.query(uri, projection, s, selectionArgs, null);
		ContentObserver contentObserver = new ContentObserver(new Handler())
		{
			@Override
			public boolean deliverSelfNotifications()
			{
				return true;
			}

			@Override
			public void onChange(boolean selfChange)
			{
				reloadData();
			}
		};
		recordListCursor.registerContentObserver(contentObserver);
		recordListCursor.setNotificationUri(baseActivity.getContentResolver(), uri);
		return recordListCursor;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	// called after cursor load
	@Override
	public void afterCursorLoad(Cursor newCursor)
	{
		// If this fragment is not added - close cursor and exit
		if (!isAdded())
		{
			// A detached fragment has no adapter to own the cursor, so the cursor is closed here
			// to avoid leaking it.
			newCursor.close();
			return;
		}
		TextView emptyView = baseActivity.getEmpty(this);
		if (emptyView != null)
		{
			// The empty-list text depends on whether a filter is active and whether the add button
			// is enabled.
			if (mFilter != null)
			{
				if (showAddBtn)
					emptyView.setText(R.string.misc_filtered_empty2);
				else
					emptyView.setText(R.string.misc_filtered_empty);
			}
			else
			{
				if (showAddBtn)
					emptyView.setText(R.string.misc_new_record2);
				else
					emptyView.setText(R.string.misc_new_record);
			}
		}

		ContentObserver contentObserver = new ContentObserver(new Handler())
		{

			@Override
			public boolean deliverSelfNotifications()
			{
				return true;
			}

			@Override
			public void onChange(boolean selfChange)
			{
				reloadData();
			}
		};
		newCursor.registerContentObserver(contentObserver);
		newCursor.setNotificationUri(baseActivity.getContentResolver(), intentData);
		// Only a cursor-tree adapter takes ownership of the cursor through changeCursor, which
		// also closes the previous cursor. Otherwise the new cursor is closed at once.
		if (getExpandableListAdapter() instanceof SimpleCursorTreeAdapter)
		{
			((SimpleCursorTreeAdapter) getExpandableListAdapter()).changeCursor(newCursor);
			footerLayout
					.setVisibility(
							showListFooter && newCursor.getCount() > 0 ?
									View.VISIBLE	:
									View.GONE);
			updateFooter();
			if (premiumBtn != null)
			{
				// The premium button shows only in mode 6, for a user who is not premium, once
				// there are at least three records.
				premiumBtn
						.setVisibility(
								Constants.mode(baseActivity) == 6 &&
										!((HBApp) baseActivity.getApplication()).isPremium() &&
										recordsCount() >= 3 ?
										View.VISIBLE    : View.GONE);
			}
			int r = 0;
			// Expands the smaller of the group count and autoExpandRowCount: with 4 groups, groups
			// 0 to 3 open.
			for (; r < (newCursor.getCount() < autoExpandRowCount ? newCursor.getCount() :
					autoExpandRowCount); ++r)
			{
				getExpandableListView().expandGroup(r);
			}
		}
		else
			newCursor.close();
		// The group is matched by id rather than position, because positions change after a
		// reload. If no group matches, the ids stay pending for the next load.
		if (scrollGroupId != -1)
		{
			ExpandableListAdapter adapter = getExpandableListAdapter();
			int groupPosition = -1;
			int childPosition = -1;
			for (int i = 0; i < adapter.getGroupCount(); ++i)
			{
				if (adapter.getGroupId(i) == scrollGroupId)
				{
					groupPosition = i;
					break;
				}
			}
			if (groupPosition != -1)
			{
				if (scrollChildId != -1)
				{
					for (int i = 0; i < adapter.getChildrenCount(groupPosition); ++i)
					{
						if (adapter.getChildId(groupPosition, i) == scrollChildId)
						{
							childPosition = i;
							break;
						}
					}
				}
				// If the child is not found, the group itself is selected instead.
				if (childPosition != -1)
					getExpandableListView().setSelectedChild(groupPosition, childPosition, true);
				else
					getExpandableListView().setSelectedGroup(groupPosition);
				// reset values to default
				scrollGroupId = -1;
				scrollChildId = -1;
			}
		}
	}

	@Override
	public void onDestroy()
	{
		// Detaching the cursor before destruction lets the adapter close it.
		ExpandableListAdapter adapter = getExpandableListAdapter();
		if (adapter != null && adapter instanceof SimpleCursorTreeAdapter)
		{
			((SimpleCursorTreeAdapter) adapter).changeCursor(null);
		}
		super.onDestroy();
	}

	@Override
	public void resultOk(Intent result, Integer requestCode)
	{
		// Request codes other than 1 fall back to the base handling.
		if (requestCode.intValue() != 1)
		{
			super.resultOk(result, requestCode);
		}
		else
		{
			if (result.getAction() != null)
			{
				// The MyDate extra becomes the group id, and the child id is the last segment of
				// the action URI, so ".../42" gives 42. Without that extra, no selection is
				// pending. The list reloads either way.
				long addTimeInMilliSeconds = result.getLongExtra("MyDate", -1);
				scrollGroupId = -1;
				scrollChildId = -1;
				if (addTimeInMilliSeconds != -1)
				{
					long id = Long.parseLong(Uri.parse(result.getAction()).getLastPathSegment());
					scrollGroupId = addTimeInMilliSeconds;
					scrollChildId = id;
				}
			}
			reloadData();
		}
	}
}
