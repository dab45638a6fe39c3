/*
 * Shows a section's lists as swipeable tabs, one child list fragment per tab. onCreateView picks
 * the tab titles from intentData, and getItem builds the matching page fragment for each position,
 * so the two must keep the same order. BasePagerAdapter adds, attaches and detaches pages under
 * tags made by makeFragmentName. reloadData, resultOk and resultCancel find pages again by the
 * same tag and forward the call. The adapter is set in onViewCreated, which runs after
 * onCreateView has filled tabTitles.
 */
package com.midabex.homebuh;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.example.android.common.view.SlidingTabLayout;

import java.util.ArrayList;

/**
 * Shows the lists of a section as tabs: a {@link ViewPager} with a
 * {@link com.example.android.common.view.SlidingTabLayout} title strip.
 */
public class TabFragment extends BaseListFragment {

	static final String LOG_TAG = "SlidingTabsBasicFragment";

	/**
	 * Tab strip shown above {@link #mViewPager}.
	 */
	private SlidingTabLayout mSlidingTabLayout;

	/**
	 * A {@link ViewPager} which will be used in conjunction with the {@link SlidingTabLayout} above.
	 */
	public ViewPager mViewPager;

	/**
	 * When true, onViewCreated opens the third tab (index 2) once and then clears the flag.
	 */
	public Boolean moveToCurrency = false;

	public TabFragment() {
	}

	/**
	 * Built in onCreateView; its size is the page count. It stays empty when intentData matches no
	 * known section, so getItem is never called then.
	 */
	private ArrayList<String> tabTitles = null;

	// Tag under which a page fragment is stored in the fragment manager.
	public static String makeFragmentName(int viewId, long index) {
		// Every page lookup in this class uses this tag, with the pager id and
		// getItemId(position). For example, position 1 gives "android:switcher:<viewpager id>:1".
		return "android:switcher:" + viewId + ":" + index;
	}

	/**
	 * Queues all fragment changes from one pager update in a single transaction. It opens the
	 * transaction on first need and commits it in finishUpdate. Pages leaving the window are
	 * detached, not removed, so they stay in the manager under their tag and keep their state.
	 */
	class BasePagerAdapter extends PagerAdapter {
		private final FragmentManager mFragmentManager;
		private FragmentTransaction mCurTransaction = null;

		/**
		 * The page whose options menu is shown; every other page has its menu hidden.
		 */
		public Fragment mCurrentPrimaryItem = null;

		public BasePagerAdapter(FragmentManager fm) {
			mFragmentManager = fm;
		}

		@Override
		public int getCount() {
			return tabTitles.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object fragment) {
			return ((Fragment) fragment).getView() == view;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return tabTitles.get(position);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			if (mCurTransaction == null) {
				mCurTransaction = mFragmentManager.beginTransaction();
			}

			final long itemId = getItemId(position);

			// Do we already have this fragment?
			String name = makeFragmentName(R.id.viewpager, itemId);
			Fragment fragment = mFragmentManager.findFragmentByTag(name);

			if (fragment != null) {
				// A page that was detached earlier is re-attached rather than rebuilt, which keeps
				// its state.
				mCurTransaction.attach(fragment);
			} else {
				fragment = getItem(position);
				mCurTransaction.add(container.getId(),
						fragment,
						makeFragmentName(R.id.viewpager, itemId));
			}
			// New or re-attached pages start with their menu hidden until setPrimaryItem makes one
			// current.
			if (fragment != mCurrentPrimaryItem) {
				fragment.setMenuVisibility(false);
			}
			return fragment;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			if (mCurTransaction == null) {
				mCurTransaction = mFragmentManager.beginTransaction();
			}
			mCurTransaction.detach((Fragment) object);
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			if (mCurTransaction != null) {
				mCurTransaction.commitAllowingStateLoss();
				mCurTransaction = null;
				// Runs the commit right away so that tag lookups made just after a page change
				// find the fragments.
				mFragmentManager.executePendingTransactions();
			}
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			Fragment fragment = (Fragment) object;
			if (fragment != mCurrentPrimaryItem) {
				if (mCurrentPrimaryItem != null) {
					mCurrentPrimaryItem.setMenuVisibility(false);
				}
				if (fragment != null) {
					fragment.setMenuVisibility(true);
				}
				mCurrentPrimaryItem = fragment;
			}
			// Each time a page becomes primary, this tab fragment is registered as the activity's
			// baseListFragment, which routes resultOk, resultCancel and reloadData through the
			// forwarding methods below.
			baseActivity.baseListFragment = TabFragment.this;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		tabTitles = new ArrayList<String>();
		// The order of titles here must match the positions handled in getItem. For the debtors
		// section, tab 0 is creditors and tab 1 is debtors.
		if (intentData.equals(HomeBuh.Category.DEBTORS_URI)) {
			setTitle(R.string.title_fio_deb_cre);
			tabTitles.add(getText(R.string.title_creditors_2).toString());
			tabTitles.add(getText(R.string.title_debtors_2).toString());
		}
		if (intentData.equals(HomeBuh.Accounts.CONTENT_URI)) {
			setTitle(R.string.title_accounts_list);
			tabTitles.add(getText(R.string.title_accounts_tab_simple).toString());
			tabTitles.add(getText(R.string.title_accounts_tab_detail).toString());
			tabTitles.add(getText(R.string.title_transfer).toString());
		}

		if (intentData.equals(HomeBuh.Currency.CONTENT_URI)) {
			setTitle(R.string.title_currency);
			tabTitles.add(getText(R.string.title_rate).toString());
			tabTitles.add(getText(R.string.title_exchange).toString());
			tabTitles.add(getText(R.string.title_currency2).toString());
		}

		baseView = inflater.inflate(R.layout.fragments_tab, container, false);
		// This fragment has no list of its own; its pages hold the lists.
		baseListView = null;
		return baseView;
	}

	/**
	 * Maps a tab position to a new page fragment for the current section. Positions past the first
	 * two fall to the last branch. The "groupListByDate" preference (default true) chooses between
	 * the grouped and flat variants of the transfer and exchange lists.
	 */
	private Fragment getItem(int position) {
		if (intentData.equals(HomeBuh.Category.DEBTORS_URI)) {
			CategoryListFragment categoryListFragment = new CategoryListFragment();
			if (position==0) categoryListFragment.intentData = HomeBuh.Category.CREDITORS_URI; else
				categoryListFragment.intentData = HomeBuh.Category.DEBTORS_URI;

			return categoryListFragment;
		}

		if (intentData.equals(HomeBuh.Accounts.CONTENT_URI)) {
			if (position==0)
				return new AccountsListFragment();
			else if (position==1)
				return new AccountsDetailListFragment();
			                         //отчеты в хронологическом порядке
			else if (PreferenceManager.getDefaultSharedPreferences(baseActivity).getBoolean("groupListByDate", true))
			    {
				return new TransferExpandableListFragment();
			    }
			else {
			    return new TransferListFragment();
			}
		}

		if (intentData.equals(HomeBuh.Currency.CONTENT_URI)) {
			if (position==0)
				return new RateListFragment();
			else if (position==1) //отчеты в хронологическом порядке
				if (PreferenceManager.getDefaultSharedPreferences(baseActivity).getBoolean("groupListByDate", true))
				{
					return new ExchangeExpandableListFragment();
				}
				else {
		        	return new ExchangeListFragment();
				}
			else
				return new CurrencyListFragment();
		}
		return null;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		mViewPager = (ViewPager) view.findViewById(R.id.viewpager);
		// The pager uses the fragment manager of this fragment's host, so page tags live in that
		// manager.
		mViewPager.setAdapter(new BasePagerAdapter(getFragmentManager()));
		mSlidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);
		mSlidingTabLayout.setViewPager(mViewPager);

		if (moveToCurrency) {
			mViewPager.setCurrentItem (2);
			moveToCurrency = false;
		}
	}

	@Override
	public void reloadData() {
		for (int i = 0; i < tabTitles.size(); i++) {
			// Only pages already created, whether attached or detached, are reloaded; the rest are
			// built later with fresh data.
			Fragment fragment = getFragmentManager().findFragmentByTag(makeFragmentName(R.id.viewpager, getItemId(i)));
			if (fragment == null || !(fragment instanceof BaseListFragment)) continue;

			((BaseListFragment) fragment).reloadData();
		}
	}

	@Override
	public void resultCancel(Intent data, Integer requestCode) {
		Fragment fragment = getFragmentManager().findFragmentByTag(
				makeFragmentName(R.id.viewpager, mViewPager.getCurrentItem()));
		if (fragment == null || !(fragment instanceof BaseListFragment)) return;
		((BaseListFragment) fragment).resultCancel(data, requestCode);
	}

	@Override
	public void resultOk(Intent data, Integer requestCode) {
		Fragment fragment = getFragmentManager().findFragmentByTag(
				makeFragmentName(R.id.viewpager, mViewPager.getCurrentItem()));
		if (fragment == null || !(fragment instanceof BaseListFragment)) return;
		((BaseListFragment) fragment).resultOk(data, requestCode);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public static long getItemId(int position) {
		return position;
	}

}
