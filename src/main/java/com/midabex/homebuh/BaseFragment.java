/*
 * Keeps the parent activity's baseFragment pointing at this fragment while it is resumed, and
 * clears it on pause. After resuming, the fragment asks the activity to recheck sub-activity
 * results. resultOk and resultCancel are empty hooks for subclasses.
 */
package com.midabex.homebuh;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class BaseFragment extends Fragment
{

	// parent activity
	public BaseActivity baseActivity = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		baseActivity = ((BaseActivity) getActivity());
		return null;
	}

	@Override
	public void onResume()
	{
		// This is set before recheckSubActivityResult runs, so the activity sees this fragment as
		// current while it rechecks results.
		baseActivity.baseFragment = this;
		super.onResume();
		baseActivity.recheckSubActivityResult();
	}

	@Override
	public void onPause()
	{
		baseActivity.baseFragment = null;
		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// An exception thrown while saving state is printed and not passed on.
		try
		{
			super.onSaveInstanceState(outState);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if (outState == null)
			return;
	}

	public void resultOk(Intent result, Integer requestCode)
	{
	}

	public void resultCancel(Intent result, Integer requestCode)
	{
	}
}
