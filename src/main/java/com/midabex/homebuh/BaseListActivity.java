/*
 * Creates a bare FrameLayout as the activity's content and picks a list fragment by matching the
 * intent's data URI. It hands that URI to the fragment in intentData and adds the fragment to the
 * frame. MenuItemAbstract carries only an id, so code with no real menu item, such as the FAB in
 * BaseListFragment, can call onOptionsItemSelected with one. onDestroy dismisses progressDialog if
 * it is still showing.
 */
package com.midabex.homebuh;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Hosts one list fragment in @id/content_frame, chosen by the intent data: the backup list, the
 * due plan events, a loan's payment table or the subcategories of a category. The navigation
 * activities build their own content and only inherit from it.
 */
public class BaseListActivity extends BaseActivity {

	// report progress, shown and dismissed by ReportListFragment
	public ProgressDialog progressDialog = null;

	/**
	 * Stand-in menu item, so the add button can be handled as the menu item with the same id.
	 */
	public static class MenuItemAbstract implements MenuItem {
		/**
		 * The only state kept; the other getters return fixed defaults, and the setters ignore
		 * their arguments and return this where the interface asks for a MenuItem.
		 */
		private int itemId;

		public MenuItemAbstract(int itemId) {
			this.itemId = itemId;
		}

		public int getItemId() { return itemId; }
		/**
		 * Always group 0, so only the item id tells these items apart.
		 */
		public int getGroupId() { return 0; }
		public int getOrder() { return 0; }
		public MenuItem setTitle(CharSequence title) { return this; }
		public MenuItem setTitle(int title) { return this; }
		public CharSequence getTitle() { return null; }
		public MenuItem setTitleCondensed(CharSequence title) { return this; }
		public CharSequence getTitleCondensed() { return null; }
		public MenuItem setIcon(Drawable icon) { return this; }
		public MenuItem setIcon(int iconRes) { return this; }
		public Drawable getIcon() { return null; }
		public MenuItem setIntent(Intent intent) { return this; }
		public Intent getIntent() { return null; }
		public MenuItem setShortcut(char numericChar, char alphaChar) { return this; }
		public MenuItem setNumericShortcut(char numericChar) { return this; }
		public char getNumericShortcut() { return 0; }
		public MenuItem setAlphabeticShortcut(char alphaChar) { return this; }
		public char getAlphabeticShortcut() { return 0; }
		public MenuItem setCheckable(boolean checkable) { return this; }
		public boolean isCheckable() { return false; }
		public MenuItem setChecked(boolean checked) { return this; }
		public boolean isChecked() { return false; }
		public MenuItem setVisible(boolean visible) { return this; }
		public boolean isVisible() { return true; }
		public MenuItem setEnabled(boolean enabled) { return this; }
		public boolean isEnabled() { return true; }
		public boolean hasSubMenu() { return false; }
		public SubMenu getSubMenu() { return null; }
		public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener menuItemClickListener) { return this; }
		/**
		 * Returns null, so this item suits handlers that read only the item id, not handlers that
		 * read the menu info.
		 */
		public ContextMenu.ContextMenuInfo getMenuInfo() { return null; }
		public void setShowAsAction(int actionEnum) { }
		public MenuItem setShowAsActionFlags(int actionEnum) { return this; }
		public MenuItem setActionView(View view) { return this; }
		public MenuItem setActionView(int resId) { return this; }
		public View getActionView() { return null; }
		public MenuItem setActionProvider(ActionProvider actionProvider) { return this; }
		public ActionProvider getActionProvider() { return null; }
		public boolean expandActionView() { return false; }
		public boolean collapseActionView() { return false; }
		public boolean isActionViewExpanded() { return false; }
		public MenuItem setOnActionExpandListener(OnActionExpandListener listener) { return this; }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The navigation activities set their own content; a restored fragment is put back by
		// the fragment manager.
		if (isFinishing() || this instanceof BaseNavigationActivity) {
			return;
		}
		// The frame is built even on restore, because the fragment manager puts a restored
		// fragment back into content_frame.
		FrameLayout frame = new FrameLayout(this);
		frame.setId(R.id.content_frame);
		setContentView(frame);
		if (savedInstanceState != null) {
			return;
		}

		// The intent must carry a data URI with at least one path segment; the equals calls and
		// getPathSegments().get(0) below rely on it.
		Uri data = getIntent().getData();
		BaseListFragment newFragment = null;
		// These are separate ifs, not else-ifs, so a later match replaces an earlier one, and the
		// subcategory test on the first path segment runs for every URI.
		if (data.equals(HomeBuh.BACKUPLIST_CONTENT_URI)) {
			newFragment = new BackupListFragment();
		}
		if (data.equals(HomeBuh.PlanExpensesEvent.CONTENT_URI)
				|| data.equals(HomeBuh.PlanIncomesEvent.CONTENT_URI)) {
			newFragment = new PlanEventListFragment();
		}
		if (data.equals(HomeBuh.PAYTABLELIST_CONTENT_URI)) {
			newFragment = new PayTableListFragment();
		}
		// SubCategoryExpenses/<parent id> or SubCategoryIncomes/<parent id>
		String table = data.getPathSegments().get(0);
		if (table.equals(HomeBuh.Category.SUBCATEGORYEXPENSES_URI.getLastPathSegment())
				|| table.equals(HomeBuh.Category.SUBCATEGORYINCOMES_URI.getLastPathSegment())) {
			newFragment = new CategoryListFragment();
		}
		// A URI that matches none of the tests leaves newFragment null, and the activity then
		// shows only the empty frame.
		if (newFragment != null) {
			// Set before the transaction because the fragment reads intentData when it builds its
			// filter, loads its data and saves its state.
			newFragment.intentData = data;
			getFragmentManager().beginTransaction()
					.add(R.id.content_frame, newFragment)
					.commit();
		}
	}

	@Override
	protected void onDestroy() {
		// Dismissed before super.onDestroy, so a report progress dialog that is still showing does
		// not outlive the activity's window.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}
}
