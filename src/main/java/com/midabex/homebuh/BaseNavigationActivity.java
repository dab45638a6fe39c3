/*
 * Builds a side drawer that lists the app's data tables, and shows the chosen table as a fragment
 * or opens another activity for it. onCreate fills three parallel arrays of URIs, titles and
 * icons, indexed by drawer position: 19 entries normally, 16 when showAtStart is "0". It counts
 * currency rows into nCur and either uses the layout's own drawer or grafts one into the window
 * decor so it covers the action bar. selectItem turns a position's URI into a fragment or
 * sub-activity and records currentSelection, which survives recreation through the saved state.
 * updateDrawerList re-runs the shown entry when the currency count changes.
 */
package com.midabex.homebuh;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BaseNavigationActivity extends BaseListActivity {
	/**
	 * Comes from drawer_main or, failing that, from the inflated decor layout; stays null when
	 * onCreate returns early, which is why several callbacks check it first.
	 */
	public DrawerLayout mDrawerLayout;
	public ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;

	private CharSequence mDrawerTitle;
	private CharSequence mTitle;
	/**
	 * Index is the drawer position; mTablesTitles and mTablesIcons must keep the same order and
	 * length or titles, icons and targets go out of step.
	 */
	public Uri[] mTablesUri;

	/**
	 * True when the content frame has a nonzero left margin: the drawer stays open with no scrim,
	 * and the toggle is never attached as listener.
	 */
	public boolean isDrawerLocked = false;
    /**
     * -1 means nothing is shown yet; selectItem replaces the fragment only when the position
     * differs, so resetting this to -1 forces a rebuild of the same entry.
     */
    public int currentSelection = -1;
	private static final String CURSEL_CONTENT = "currentSelection";

	/**
	 * Row count of the currency table; above 1 the currency entry shows a TabFragment instead of
	 * CurrencyListFragment.
	 */
	int nCur = 0;

	/**
	 * Set when the drawer is grafted into the window decor; then open/close leave the title alone
	 * and row 0 gets a status-bar-high header.
	 */
	private boolean overActionBar = false;
	private List<String> mTablesTitlesList = new ArrayList<String>();
	private String[] mTablesTitles = null;
	private Integer[] mTablesIcons = null;
	/**
	 * One-shot flag handed to the next currency TabFragment, then cleared; newCurrency holds a
	 * count received while paused, -1 meaning none pending.
	 */
	private Boolean moveToCurrency = false;
	private int newCurrency = -1;

	/**
	 * While paused, only stores the count for onResume. Otherwise, if the count changed and
	 * something is shown, clears currentSelection so selectItem does not skip the rebuild.
	 * Example: nCur 1 becomes 2 while entry 14 is shown; currentSelection goes 14 to -1, and
	 * selectItem(14) now builds a TabFragment with moveToCurrency set.
	 */
	public void updateDrawerList(int newCur) {
		if (isPaused==true) {
			newCurrency = newCur;
		} else {
			if (newCur != nCur && currentSelection!=-1) {
				int sel = currentSelection;
				currentSelection = -1;
				nCur = newCur;
				moveToCurrency = true;
				selectItem(sel);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The drawer may never have been built, so a pending count is applied only when it exists.
		if (mDrawerLayout!=null && newCurrency>=0) {
			updateDrawerList(newCurrency);
			newCurrency = -1;
		}
	}


	/**
	 * Returns 0 when hasOnScreenSystemBar reports a height gap, and also when the platform
	 * status_bar_height dimension is not found; otherwise that dimension in pixels.
	 */
	public int getStatusBarHeight() {
		int result = 0;
		if (!hasOnScreenSystemBar()) {
			int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
			if (resourceId > 0) {
				result = getResources().getDimensionPixelSize(resourceId);
			}
		}
		return result;
	}


	/**
	 * Compares the raw display height, read by reflection, with the height the app gets. Example:
	 * raw 1920 and getHeight 1776 give true. If reflection fails, raw stays 0, the difference is
	 * negative and the result is false.
	 */
	private boolean hasOnScreenSystemBar() {
		Display display = getWindowManager().getDefaultDisplay();
		int rawDisplayHeight = 0;
		try {
			Method getRawHeight = Display.class.getMethod("getRawHeight");
			rawDisplayHeight = (Integer) getRawHeight.invoke(display);
		} catch (Exception ex) {
		}
		int UIRequestedHeight = display.getHeight();
		return rawDisplayHeight - UIRequestedHeight > 0;
	}

	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Nothing more to set up if the base class already finished the activity.
		if (isFinishing() == true) {
			return;
		}
		// The home activity with showAtStart "0" stops before any content view, leaving every
		// drawer field null.
		Boolean isHome = ((this instanceof HomeBuhActivity));
		if (isHome && showAtStart.equals("0")) {
			return;
		}

		setContentView(R.layout.drawer_main);
		
		mTitle = mDrawerTitle = getTitle();
		// The two branches differ only in the last three entries (sync, backup, settings), which
		// exist only when showAtStart is not "0".
		if (!showAtStart.equals("0")) {
			mTablesUri = new Uri[] { HomeBuh.Accounts.CONTENT_URI,
					HomeBuh.Expenses.CONTENT_URI, HomeBuh.PlanExpenses.CONTENT_URI,
					HomeBuh.BudgetExp.CONTENT_URI, HomeBuh.Incomes.CONTENT_URI,
					HomeBuh.PlanIncomes.CONTENT_URI, HomeBuh.BudgetInc.CONTENT_URI,
					HomeBuh.Creditors.CONTENT_URI, HomeBuh.Debtors.CONTENT_URI,
					HomeBuh.Category.CATEGORYEXPENSES_URI, HomeBuh.Category.CATEGORYINCOMES_URI,
					HomeBuh.Units.CONTENT_URI, HomeBuh.Category.DEBTORS_URI, HomeBuh.Users.CONTENT_URI,
					HomeBuh.Currency.CONTENT_URI, HomeBuh.REPORTLIST_CONTENT_URI, HomeBuh.Sync.CONTENT_URI,
					HomeBuh.BACKUPLIST_CONTENT_URI, HomeBuh.SETTINGS_CONTENT_URI };
			mTablesTitles = new String[] {
					getText(R.string.title_accounts_list).toString(),
					getText(R.string.title_expenses).toString(),
					getText(R.string.title_plan_exp).toString(),
					getText(R.string.title_budged_exp).toString(),
					getText(R.string.title_incomes).toString(),
					getText(R.string.title_plan_inc).toString(),
					getText(R.string.title_budget_inc).toString(),
					getText(R.string.title_creditors).toString(),
					getText(R.string.title_debtors).toString(),
					getText(R.string.title_category_exp).toString(),
					getText(R.string.title_category_inc).toString(),
					getText(R.string.title_units).toString(),
					getText(R.string.title_fio_deb_cre).toString(),
					getText(R.string.login_users).toString(),
					getText(R.string.title_currency).toString(),
					getText(R.string.title_reports).toString(),
					getText(R.string.menu_sync).toString(),
					getText(R.string.misc_backup).toString(),
					getText(R.string.misc_settigs).toString() };

			mTablesIcons = new Integer[] { R.drawable.accounts,
					R.drawable.expenses, R.drawable.plan_expenses,
					R.drawable.budget_expenses, R.drawable.incomes,
					R.drawable.plan_incomes, R.drawable.budget_incomes,
					R.drawable.creditors, R.drawable.debtors,
					R.drawable.category_expense, R.drawable.category_incomes,
					R.drawable.units, R.drawable.name_creditors,
					R.drawable.users, R.drawable.currency,
					R.drawable.reports, R.drawable.ic_sync_grey600_48dp, R.drawable.ic_cloud_outline_grey600_48dp,
					R.drawable.ic_settings_grey600_48dp };

		} else {
			mTablesUri = new Uri[] { HomeBuh.Accounts.CONTENT_URI,
					HomeBuh.Expenses.CONTENT_URI, HomeBuh.PlanExpenses.CONTENT_URI,
					HomeBuh.BudgetExp.CONTENT_URI, HomeBuh.Incomes.CONTENT_URI,
					HomeBuh.PlanIncomes.CONTENT_URI, HomeBuh.BudgetInc.CONTENT_URI,
					HomeBuh.Creditors.CONTENT_URI, HomeBuh.Debtors.CONTENT_URI,
					HomeBuh.Category.CATEGORYEXPENSES_URI, HomeBuh.Category.CATEGORYINCOMES_URI,
					HomeBuh.Units.CONTENT_URI, HomeBuh.Category.DEBTORS_URI, HomeBuh.Users.CONTENT_URI,
					HomeBuh.Currency.CONTENT_URI, HomeBuh.REPORTLIST_CONTENT_URI };
			mTablesTitles = new String[] {
					getText(R.string.title_accounts_list).toString(),
					getText(R.string.title_expenses).toString(),
					getText(R.string.title_plan_exp).toString(),
					getText(R.string.title_budged_exp).toString(),
					getText(R.string.title_incomes).toString(),
					getText(R.string.title_plan_inc).toString(),
					getText(R.string.title_budget_inc).toString(),
					getText(R.string.title_creditors).toString(),
					getText(R.string.title_debtors).toString(),
					getText(R.string.title_category_exp).toString(),
					getText(R.string.title_category_inc).toString(),
					getText(R.string.title_units).toString(),
					getText(R.string.title_fio_deb_cre).toString(),
					getText(R.string.login_users).toString(),
					getText(R.string.title_currency).toString(),
					getText(R.string.title_reports).toString() };

			mTablesIcons = new Integer[] { R.drawable.accounts,
					R.drawable.expenses, R.drawable.plan_expenses,
					R.drawable.budget_expenses, R.drawable.incomes,
					R.drawable.plan_incomes, R.drawable.budget_incomes,
					R.drawable.creditors, R.drawable.debtors,
					R.drawable.category_expense, R.drawable.category_incomes,
					R.drawable.units, R.drawable.name_creditors,
					R.drawable.users, R.drawable.currency,
					R.drawable.reports };
		}
		// A null cursor leaves nCur at 0, so the currency entry then shows CurrencyListFragment.
		Cursor cur = getContentResolver().query(HomeBuh.Currency.CONTENT_URI,
				new String[] { "_id" }, null, null, null);
		if (cur != null) {
			try {
				nCur = cur.getCount();
			} finally {
				cur.close();
				cur = null;
			}
		}

		mTablesTitlesList.addAll(Arrays.asList(mTablesTitles));

		final int statusBar = getStatusBarHeight();

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		if (mDrawerLayout == null) {

			// No drawer in the layout: wrap the window decor so the drawer overlays the action bar
			mDrawerLayout = (DrawerLayout) ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.decor, null);

			// The decor's first child is moved into the inflated layout's content frame, then the
			// drawer layout is put in its place, so the drawer spans the action bar too.
			ViewGroup oldDecor = (ViewGroup) getWindow().getDecorView();
			View contentView = oldDecor.getChildAt(0);

			oldDecor.removeView(contentView);
			FrameLayout contentFrame = (FrameLayout) mDrawerLayout
					.findViewById(R.id.content);
			contentFrame.addView(contentView);

			ViewGroup contentFrame2 = (ViewGroup) findViewById(R.id.content_frame);
			oldDecor.addView(mDrawerLayout);

			overActionBar = true;

			mDrawerLayout.setFitsSystemWindows(true);
			mDrawerList = (ListView) findViewById(R.id.left_drawer);

			ViewGroup.MarginLayoutParams marginDraw = (ViewGroup.MarginLayoutParams) mDrawerList
					.getLayoutParams();

			// A negative top margin lifts the list under the status bar; the header row in the
			// adapter restores that height for the first item.
			if (statusBar > 0) {
				marginDraw.setMargins(0, -statusBar, 0, 0);
			}
		}

		mDrawerList = (ListView) findViewById(R.id.left_drawer);
		ViewGroup contentFrame = (ViewGroup) findViewById(R.id.content_frame);
		
		int curSel = 0;
		// After recreation the saved position is reused as both currentSelection and curSel, so
		// selectItem keeps the existing fragment. Otherwise the intent's data URI picks the entry,
		// and an unknown URI gives -1.
		if (savedInstanceState != null) {
			currentSelection = savedInstanceState.getInt(CURSEL_CONTENT, -1);
			curSel = currentSelection;
		}
		else {
			curSel = 0;
			Uri data = getIntent().getData();
	        if (data != null) {
	        	curSel = Arrays.asList(mTablesUri).indexOf(data);
	        }
		}

		if (curSel==-1) {
			curSel = 0;
		}
		
		ViewGroup.MarginLayoutParams marginFrame = (ViewGroup.MarginLayoutParams) contentFrame
				.getLayoutParams();
		
		// A left margin on the content frame means the layout reserves room for a permanent
		// drawer. Otherwise a half-transparent grey scrim is used and the action bar icon is made
		// transparent.
		if (marginFrame.leftMargin != 0) {
			mDrawerLayout.setScrimColor(0);
			isDrawerLocked = true;
		} else {
			mDrawerLayout.setScrimColor(Color.argb(128, 128, 128, 128));
			getActionBar().setIcon(
					new ColorDrawable(getResources().getColor(
							android.R.color.transparent)));
		}
		
		// Rows at these positions show their separator view; every other row hides it.
		final Set<Integer> separators = new HashSet<Integer>();
		separators.add(0);
		separators.add(3);
		separators.add(6);
		separators.add(8);
		separators.add(12);
		separators.add(15);

		mDrawerList.setAdapter(new ArrayAdapter<String>(this,
				R.layout.drawer_list_item, android.R.id.text1, mTablesTitlesList) {
			// Icons are looked up by the same position as the titles. The header view is hidden
			// except on row 0 when the drawer overlays the action bar and a status bar height is
			// known; there it is given that height as minimum so the first entry clears the status
			// bar.
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				v.findViewById(R.id.separator).setVisibility(
						separators.contains(position) ? View.VISIBLE
								: View.GONE);

				LinearLayout headerLayout = (LinearLayout) v.findViewById(R.id.header);
				headerLayout.setVisibility(View.GONE);
				ImageView imageView = (ImageView) v.findViewById(R.id.image);
				imageView.setImageResource(mTablesIcons[position]);
				imageView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
				
				if (position == 0 && overActionBar && statusBar > 0) {
					headerLayout.setVisibility(View.VISIBLE);
					headerLayout.setMinimumHeight(statusBar );

				}

				return v;
			}
		});
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
		// The home button toggles the drawer only when it can be closed.
		if (!isDrawerLocked) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setHomeButtonEnabled(true);
		}
		// Opening or closing invalidates the menu so onPrepareOptionsMenu can hide items. The
		// title is swapped only when the drawer does not cover the action bar.
		mDrawerToggle = new ActionBarDrawerToggle(this,
		mDrawerLayout,
		R.string.drawer_open,
		R.string.drawer_close
		) {
			public void onDrawerClosed(View view) {
				if (overActionBar == false) {
					getActionBar().setTitle(mTitle);
				}
				invalidateOptionsMenu();
			}

			public void onDrawerOpened(View drawerView) {
				if (overActionBar == false) {
					getActionBar().setTitle(mDrawerTitle);
				}
				invalidateOptionsMenu();
			}
		};
		if (isDrawerLocked == false)
			mDrawerLayout.setDrawerListener(mDrawerToggle);
		
		// Runs last because it needs the list, the drawer layout and all three arrays in place.
		selectItem(curSel);
	}

	@Override
	public void onBackPressed() {
		// An open, unlocked drawer is closed first. Next, a fragment back stack entry is popped.
		// Only with neither, or with no drawer built, does the default back action run.
		int count = 0;
		if (mDrawerLayout != null) {
			if (isDrawerLocked == false && mDrawerLayout.isDrawerOpen(mDrawerList)) {
		    	mDrawerLayout.closeDrawer(mDrawerList);
		    	return;
			}
			count = getFragmentManager().getBackStackEntryCount();
		}
    	if (count==0) {
			super.onBackPressed();
    	}		
    	else {
			getFragmentManager().popBackStack();	
    	}
	}

	/**
	 * Any exception from selectItem is discarded, so a failing click leaves the screen as it was.
	 */
	private class DrawerItemClickListener implements
			ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> listView, View view,
				int position, long id) {
			try {
				selectItem(position);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Hides every item while the drawer is open unless it is locked; the condition reduces to
		// !drawerOpen || isDrawerLocked.
		if (mDrawerLayout != null) {
			boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);
			Integer i = 0;
			while (i < menu.size()) {

				menu.getItem(i).setVisible(!drawerOpen || (drawerOpen && isDrawerLocked));
				i += 1;
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle consumes home-button clicks that open or close the drawer.
		if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		switch (item.getItemId()) {
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Settings, backup, users and sync open activities instead. For these the checked row is put
	 * back on currentSelection so the highlight stays on the table still shown, and the method
	 * returns before any fragment change. Each passes its own request code to launchSubActivity.
	 */
	void selectItem(int position) {
		Intent intent = null;

		Uri data = mTablesUri[position];
		if (data.equals(HomeBuh.SETTINGS_CONTENT_URI)) {
			
			mDrawerList.setItemChecked(currentSelection, true);

			if (isDrawerLocked == false) {
				mDrawerLayout.closeDrawer(mDrawerList);
				mDrawerList.setSelection(currentSelection);
			}
			
			launchSubActivity(PrefsActivity.class, Integer.valueOf(12),
					null, null, null);
			return;
		}
		if (data.equals(HomeBuh.BACKUPLIST_CONTENT_URI)) {

			mDrawerList.setItemChecked(currentSelection, true);
			if (isDrawerLocked == false) {
				mDrawerLayout.closeDrawer(mDrawerList);
				mDrawerList.setSelection(currentSelection);
			}
			launchSubActivity(BaseListActivity.class, Integer.valueOf(15),
					null, HomeBuh.BACKUPLIST_CONTENT_URI,null);
			return;
		}
		if (data.equals(HomeBuh.Users.CONTENT_URI)) {
			mDrawerList.setItemChecked(currentSelection, true);
			if (isDrawerLocked == false) {
				mDrawerLayout.closeDrawer(mDrawerList);
				mDrawerList.setSelection(currentSelection);
			}
			launchSubActivity(LoginActivity.class, Integer.valueOf(17),"login",
					null, null);
			return;
		}
		if (data.equals(HomeBuh.Sync.CONTENT_URI)) {
			mDrawerList.setItemChecked(currentSelection, true);
			if (isDrawerLocked == false) {
				mDrawerLayout.closeDrawer(mDrawerList);
				mDrawerList.setSelection(currentSelection);
			}

			// When Constants.mode returns 6 and the app is not premium, the premium screen opens
			// with premiumSlide 1 instead of sync.
			if (Constants.mode(this) == 6 && !((HBApp)getApplication()).isPremium()) {
				intent = new Intent(this, PremiumActivity.class);
				intent.putExtra("premiumSlide", 1);
				startActivity(intent);
			}
			else 
				launchSubActivity(SyncActivity.class, Integer.valueOf(14));
			return;
		}
		
		// Choosing the entry already shown skips the rebuild and only refreshes the highlight
		// below.
		if (currentSelection != position) {
			
			// Removes any of the three fragments whose tags are built from R.id.viewpager and
			// TabFragment.getItemId(0..2).
			for (int i = 0; i < 3; i++) {
			    String tag = TabFragment.makeFragmentName(R.id.viewpager, TabFragment.getItemId(i));
			    Fragment pagerFragment = getFragmentManager().findFragmentByTag(tag); 
			    if (pagerFragment != null) {
			    	FragmentTransaction ft = getFragmentManager().beginTransaction();
			    	ft.remove(pagerFragment);
			    	ft.commit();
			    } 
			}

		    Fragment newFragment = null;
			
			// These checks are independent ifs; each URI matches at most one of them, and only the
			// debtor-name, account and currency entries set the title here.
			if (data.equals(HomeBuh.Category.DEBTORS_URI)) {
				setTitle(mTablesTitles[position]);
				newFragment = new TabFragment();

			}
			if (data.equals(HomeBuh.Category.CATEGORYEXPENSES_URI)
					|| data.equals(HomeBuh.Category.CATEGORYINCOMES_URI)) {
				newFragment = new CategoryListFragment();
			}
			if (data.equals(HomeBuh.Accounts.CONTENT_URI)) {
				setTitle(mTablesTitles[position]);
				newFragment = new TabFragment();
			}
			if (data.equals(HomeBuh.Currency.CONTENT_URI)) {
				setTitle(mTablesTitles[position]);
				// With more than one currency a TabFragment is built and takes the one-shot flag;
				// the flag is cleared at once so later rebuilds don't repeat it.
				if (nCur > 1) {
					newFragment = new TabFragment();
					((TabFragment) newFragment).moveToCurrency = moveToCurrency;
					moveToCurrency = false;
				} else
					newFragment = new CurrencyListFragment();
			}
			if (data.equals(HomeBuh.Units.CONTENT_URI)) {
				newFragment = new UnitListFragment();
			}
			if (data.equals(HomeBuh.PlanExpenses.CONTENT_URI)
					|| data.equals(HomeBuh.PlanIncomes.CONTENT_URI)) {
		        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		        // The groupListByDate preference, true when unset, chooses between the expandable
		        // date-grouped list and the flat list; the same choice recurs for creditors and
		        // expenses.
		        if (appPrefs.getBoolean("groupListByDate", true)==true) {
			    	newFragment = new PlanExpandableListFragment();
			    }
		        else
		        	newFragment = new PlanListFragment();
			}
			if (data.equals(HomeBuh.Creditors.CONTENT_URI)
					|| data.equals(HomeBuh.Debtors.CONTENT_URI)) {
		        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		        if (appPrefs.getBoolean("groupListByDate", true)==true) {
				    newFragment = new CreditorsExpandableListFragment();
				}
		        else
		        	newFragment = new CreditorsListFragment();
			}
			if (data.equals(HomeBuh.BudgetExp.CONTENT_URI)
					|| data.equals(HomeBuh.BudgetInc.CONTENT_URI)) {
				newFragment = new BudgetListFragment();
			}
			if (data.equals(HomeBuh.Expenses.CONTENT_URI)
					|| data.equals(HomeBuh.Incomes.CONTENT_URI)) {
		        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		        if (appPrefs.getBoolean("groupListByDate", true)==true) {
			        newFragment = new ExpensesExpandableListFragment();
		        }
		        else
		        	newFragment = new ExpensesListFragment();
			}
			// Every fragment built above gets the entry's URI; the cast requires each of them to
			// extend BaseListFragment.
			if (newFragment != null) {
				((BaseListFragment) newFragment).intentData = data;
				
			}
			// The reports entry matches none of the checks above, so it arrives here with
			// newFragment null and gets a fragment whose intentData is null.
			if (data.equals(HomeBuh.REPORTLIST_CONTENT_URI)) {
				newFragment = new ReportListFragment();
				((BaseListFragment) newFragment).intentData = null;
			}
			
			
			FragmentManager fm = getFragmentManager();
			// At most one back stack entry is popped, synchronously, before the replacement;
			// deeper stacks keep their older entries.
			if (fm.getBackStackEntryCount() > 0) {
				getFragmentManager().popBackStackImmediate();
				fm.beginTransaction().commit();
			}
			// The tag combines R.id.content_frame and the position, so each drawer entry has its
			// own fragment tag.
			fm.beginTransaction()
					.replace(R.id.content_frame, newFragment, TabFragment.makeFragmentName(R.id.content_frame, position))
					.commit();
		    
			currentSelection = position;
		}
			
		// Runs for both new and repeated selections, so the highlight, scroll and drawer close
		// happen even when nothing was replaced.
		mDrawerList.setItemChecked(position, true);
		mDrawerList.smoothScrollToPosition(position);
		if (isDrawerLocked == false) {
			mDrawerLayout.closeDrawer(mDrawerList);
		}

		// Below Lollipop on a large layout, the menu is invalidated again 100 ms later.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP
				&& mIsLargeLayout == true) {
			android.os.Handler handler = new android.os.Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					invalidateOptionsMenu();
				}
			}, 100);
		}

	}

	@Override
	public void setTitle(CharSequence title) {
		// Stored so onDrawerClosed can restore this title after the drawer title was shown.
		mTitle = title;
		getActionBar().setTitle(mTitle);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Lock mode is applied after creation: a locked drawer is forced open, an unlocked one
		// starts closed. The toggle exists whenever the drawer layout does, since onCreate builds
		// both on the same path.
		if (mDrawerLayout != null) {
			if (isDrawerLocked == false) {
				mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED,
						mDrawerList);
				mDrawerLayout.closeDrawer(mDrawerList);
			} else {
				mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN,
						mDrawerList);
				mDrawerLayout.openDrawer(mDrawerList);
			}

			mDrawerToggle.syncState();
			invalidateOptionsMenu();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mDrawerToggle != null)
			mDrawerToggle.onConfigurationChanged(newConfig);
	}

	  @Override
	  public void onSaveInstanceState(Bundle outState) {
		  // An exception from the base class is printed and ignored so the selected position is
		  // still written.
		  try {
		    super.onSaveInstanceState(outState);
		  }
		  catch (Exception e) {
			  e.printStackTrace();
		  }

		    if (outState == null) {
		      return;
		    }

		    // Read back in onCreate under the same key, with -1 as default.
		    outState.putInt(CURSEL_CONTENT, currentSelection);
		  }
}
