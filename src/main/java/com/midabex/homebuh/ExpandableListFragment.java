package com.midabex.homebuh;

import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * List fragment over an ExpandableListView (the @android:id/list of def_expandable_list), the
 * fragment counterpart of ExpandableListActivity.
 */
public class ExpandableListFragment extends BaseListFragment implements ExpandableListView.OnChildClickListener
{

	private ExpandableListView mList = null;
	private ExpandableListAdapter mAdapter = null;

	// Binds the list of the just inflated baseView; getView() is not set yet at that point.
	public void onContentChanged()
	{
		mList = (ExpandableListView) baseView.findViewById(android.R.id.list);
		View emptyView = baseView.findViewById(android.R.id.empty);
		if (emptyView != null)
			mList.setEmptyView(emptyView);
		mList.setOnChildClickListener(this);
	}

	public void setListAdapter(ExpandableListAdapter adapter)
	{
		mAdapter = adapter;
		mList.setAdapter(adapter);
	}

	public ExpandableListAdapter getExpandableListAdapter()
	{
		return mAdapter;
	}

	public ExpandableListView getExpandableListView()
	{
		return mList;
	}

	public long getSelectedPosition()
	{
		return mList.getSelectedPosition();
	}

	public long getSelectedId()
	{
		return mList.getSelectedId();
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
	{
		return false;
	}
}
