/*
 * Provides the shared base of the app's list screens. onCreateView inflates def_list, reads the
 * display preferences and wires the remove-filter button, FAB and context menu; subclasses then
 * fill m_adapter and override reloadData, updateFooter and the swipe hooks. A filter screen's
 * result reaches resultOk as a bundle. applyFilter turns that bundle into the SQL string mFilter
 * and mirrors it into a per-user preferences file, which loadFilter reads back on a fresh start.
 * afterCursorLoad installs each new cursor and registers an observer, so changes notified on
 * intentData call reloadData.
 */
package com.midabex.homebuh;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.melnykov.fab.FloatingActionButton;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Random;

/**
 * List screen of the app: inflates def_list, keeps the list's filter (bundle, SQL and saved
 * preferences), its footer and add button, and registers itself with its activity while resumed
 * so sub-activity results and touches reach it.
 */
public class BaseListFragment extends ListFragment
{

	// group indicator states: collapsed, expanded
	static final int[][] GROUP_STATE_SETS = { {}, { android.R.attr.state_expanded } };

	// parent activity
	public BaseActivity baseActivity = null;
	// list uri, set by the creator before the fragment is added
	public Uri intentData = null;
	/**
	 * Root view inflated from def_list and returned by onCreateView; the other views are looked up
	 * inside it.
	 */
	public View baseView = null;
	public ListView baseListView = null;
	// active list
	public SimpleCursorAdapter m_adapter = null;
	public View footer = null;
	public LinearLayout footerLayout = null;
	/**
	 * Created by initFooter only when Constants.mode returns 6 and the user is not premium;
	 * afterCursorLoad toggles it only when it is non-null.
	 */
	public LinearLayout premiumBtn = null;
	public FloatingActionButton fab = null;
	/**
	 * Base FAB colour from the FabColor preference; darkenColor and lightenColor derive the
	 * pressed and ripple colours from it.
	 */
	public int fabColor;
	public Button removeFilter = null;
	// SQL selection built from mFilterBundle by applyFilter; null means no filter
	public String mFilter = null;
	public Bundle mFilterBundle = null;
	/**
	 * The FAB stays visible only when both showAddBtn and showFab are true.
	 */
	public Boolean showAddBtn = true;
	public Boolean showFab = true;
	public Boolean showListFooter = true;
	public Boolean showRemoveFilterBtn = true;
	// date and position of the previously bound row, for the date headers
	public Long mydate = 0L;
	public int mydatepos = -1;
	public String mRecordTitle = null;
	/**
	 * onContextItemSelected in subclasses compares an item's group with this id to ignore items
	 * added by other fragments.
	 */
	public int baseMenuGroupId;
	public GestureDetector mGestureDetector = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// CustomGestureDetector passes horizontal flings on to onRightToLeftSwipe and
		// onLeftToRightSwipe.
		mGestureDetector = new GestureDetector(getActivity(), new CustomGestureDetector());
		// Random group id for this fragment's menu items.
		baseMenuGroupId = new Random().nextInt();
		// intentData is restored from the saved state because the value the creator assigned is
		// lost when the system rebuilds the fragment.
		if (savedInstanceState != null)
		{
			if (savedInstanceState.containsKey(Constants.INTENTDATA_CONTENT))
				intentData = Uri.parse(savedInstanceState.getString(Constants.INTENTDATA_CONTENT));
		}
		// baseActivity is assigned here, so it stays null until onCreateView runs, and the other
		// methods rely on that having happened.
		baseActivity = (BaseActivity) this.getActivity();
		baseView = inflater.inflate(R.layout.def_list, container, false);
		// Key presses that the activity does not handle are tried as menu shortcuts.
		baseActivity.setDefaultKeyMode(Activity.DEFAULT_KEYS_SHORTCUT);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(baseActivity);
		showAddBtn = prefs.getBoolean("alwaysShowAdd", true);
		showFab = prefs.getBoolean("alwaysShowFab", true);
		fabColor = prefs.getInt("FabColor", ContextCompat.getColor(baseActivity, R.color.fab_primary));
		showRemoveFilterBtn = prefs.getBoolean("alwaysShowRemoveFilter", true);
		showListFooter = prefs.getBoolean("alwaysShowListFooter", true);
		footerLayout = (LinearLayout) baseView.findViewById(R.id.footer_layout);
		removeFilter = (Button) baseView.findViewById(R.id.remove_filter_btn);
		removeFilter.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The bundle is cleared first; applyFilter(null) then wipes the stored preferences
				// and hides this button, and the list reloads unfiltered.
				mFilterBundle = null;
				applyFilter(null);
				reloadData();
			}
		});
		baseListView = (ListView) baseView.findViewById(android.R.id.list);
		baseListView.setOnCreateContextMenuListener(this);
		fab = (FloatingActionButton) baseView.findViewById(R.id.fab);
		fab.setColorNormal(fabColor);
		fab.setColorPressed(darkenColor(fabColor));
		fab.setColorRipple(lightenColor(fabColor));
		// Hidden without animation when either preference is off.
		if (!showAddBtn || !showFab)
			fab.hide(false);
		fab.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// same as the "insert" menu item
				onOptionsItemSelected(new BaseListActivity.MenuItemAbstract(Menu.FIRST + 1));
			}
		});
		((HBApp) baseActivity.getApplication()).getCurrentCurrency();
		setHasOptionsMenu(true);
		return baseView;
	}

	@Override
	public void onResume()
	{
		// Set before recheckSubActivityResult so a pending result is delivered to this fragment.
		baseActivity.baseListFragment = this;
		super.onResume();
		baseActivity.recheckSubActivityResult();
	}

	@Override
	public void onPause()
	{
		// Clears the field only if it still points here, since another fragment may already have
		// registered itself in its own onResume.
		if (baseActivity.baseListFragment == this)
			baseActivity.baseListFragment = null;
		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		// Passing null closes the adapter's cursor before the fragment goes away.
		if (m_adapter != null)
			m_adapter.changeCursor(null);
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Stored as a string and parsed back with Uri.parse in onCreateView; loadFilter reads the
		// filter bundle back.
		if (intentData != null)
			outState.putString(Constants.INTENTDATA_CONTENT, intentData.toString());
		if (mFilterBundle != null)
			outState.putBundle(Constants.FILTER_CONTENT, mFilterBundle);
	}

	public void setTitle(int resId)
	{
		baseActivity.setTitle(resId);
	}

	public void addEmptyMessage(int resId)
	{
		TextView emptyText = new TextView(baseActivity);
		emptyText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		emptyText.setText(resId);
		emptyText.setVisibility(View.GONE);
		emptyText.setId(android.R.id.empty);
		emptyText.setGravity(Gravity.CENTER);
		setTextAppearance(baseActivity, emptyText, android.R.style.TextAppearance_Medium);
		((ViewGroup) baseListView.getParent()).addView(emptyText);
		baseListView.setEmptyView(emptyText);
	}

	// Name of the preferences file the list's filter is kept in; subclasses prefix their table.
	public String getFilterPrefsName()
	{
		// The current user's value is appended, so each user has a separate stored filter; a user
		// value of 3 gives Filter3.
		return "Filter" + ((HBApp) baseActivity.getApplication()).getCurrentUser();
	}

	// Restores the filter from the saved state, or on a fresh start from the preferences, and
	// applies it.
	public void loadFilter(Bundle savedInstanceState)
	{
		// A saved state wins over the preferences even when it holds no filter, which leaves
		// mFilterBundle null.
		if (savedInstanceState != null)
			mFilterBundle = savedInstanceState.getBundle(Constants.FILTER_CONTENT);
		else
		{
			Map<String, ?> saved = baseActivity.getSharedPreferences(getFilterPrefsName(), Context.MODE_PRIVATE).getAll();
			// An empty preferences file gives a null bundle, and the loop then has nothing to
			// copy; stored floats and string sets are not copied back.
			mFilterBundle = saved.isEmpty() ? null : new Bundle();
			for (Map.Entry<String, ?> e : saved.entrySet())
			{
				if (e.getValue() instanceof Long)
					mFilterBundle.putLong(e.getKey(), (Long) e.getValue());
				else if (e.getValue() instanceof Integer)
					mFilterBundle.putInt(e.getKey(), (Integer) e.getValue());
				else if (e.getValue() instanceof Boolean)
					mFilterBundle.putBoolean(e.getKey(), (Boolean) e.getValue());
				else if (e.getValue() instanceof String)
					mFilterBundle.putString(e.getKey(), (String) e.getValue());
			}
		}
		// applyFilter rewrites the same preferences from the bundle, so loading the filter also
		// saves it again.
		applyFilter(mFilterBundle);
	}

	/**
	 * Builds mFilter from the filter screen's bundle and keeps the bundle in the preferences.
	 * Columns are qualified with the list's table (the first segment of intentData); dates are
	 * compared as lower-case mydate, which the report writers rename.
	 */
	public void applyFilter(Bundle filter)
	{
		// Reset first, so a null bundle, or one with none of the known keys, leaves the list
		// unfiltered.
		mFilter = null;
		// clear() drops every stored key; the current bundle's keys are written back before
		// apply(), so the file mirrors the last filter applied.
		SharedPreferences.Editor editor = baseActivity.getSharedPreferences(getFilterPrefsName(), Context.MODE_PRIVATE).edit().clear();
		if (filter != null)
		{
			// The table is the first path segment of intentData, so account 5 on a list whose
			// first segment is T gives T.Account=5.
			String table = intentData != null ? intentData.getPathSegments().get(0) : "";
			ArrayList<String> terms = new ArrayList<String>();
			if (filter.containsKey("account"))
				terms.add(table + ".Account=" + filter.getLong("account"));
			if (filter.containsKey("accountin"))
				terms.add(table + ".AccountIn=" + filter.getLong("accountin"));
			if (filter.containsKey("accountout"))
				terms.add(table + ".AccountOut=" + filter.getLong("accountout"));
			// A bad mydatefrom throws before mydateto is read, so neither date term is added; a
			// bad mydateto keeps the from term. The other keys still apply.
			try
			{
				if (filter.containsKey("mydatefrom"))
					terms.add("mydate>=" + Constants.str2unix(baseActivity, filter.getString("mydatefrom")));
				if (filter.containsKey("mydateto"))
					terms.add("mydate<=" + Constants.str2unix(baseActivity, filter.getString("mydateto")));
			}
			catch (ParseException e)
			{
				e.printStackTrace();
			}
			// UTC, so month boundaries do not shift with the device's time zone.
			Calendar cal = Calendar.getInstance(Constants.UTC);
			// a month picked in a report filter
			if (filter.containsKey("rep_period"))
			{
				cal.setTime(new Date(filter.getLong("rep_period")));
				// Any moment in a month moves to the first of that month at 00:00:00.000 UTC;
				// dividing by 1000 gives seconds, the unit mydate is compared in.
				cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 1, 0, 0, 0);
				cal.set(Calendar.MILLISECOND, 0);
				terms.add("mydate>=" + cal.getTimeInMillis() / 1000L);
				// The upper bound is the first of the next month and is exclusive; add rolls
				// December over into January of the next year.
				cal.add(Calendar.MONTH, 1);
				terms.add("mydate<" + cal.getTimeInMillis() / 1000L);
			}
			// the budget month
			if (filter.containsKey("period"))
			{
				cal.setTime(new Date(filter.getLong("period")));
				// Calendar months count from 0, so adding 1 compares MyMonth with 1 to 12; a
				// period in the fifth month gives MyMonth=5.
				terms.add(table + ".MyYear=" + cal.get(Calendar.YEAR) + " and " + table + ".MyMonth=" + (cal.get(Calendar.MONTH) + 1));
			}
			if (filter.containsKey("category"))
			{
				// Rows match when their category, or that category's parent, is among the ids, so
				// choosing a parent category also selects its subcategories' rows.
				String ids = categoryIds(filter.getLong("category"), filter.getString("category_text"));
				terms.add("(" + table + ".Category in (" + ids + ") or Category.Parent in (" + ids + "))");
			}
			if (filter.containsKey("subcategory"))
				terms.add(table + ".Category in (" + categoryIds(filter.getLong("subcategory"), filter.getString("subcategory_text")) + ")");
			if (filter.containsKey("fio"))
				terms.add(table + ".Category=" + filter.getLong("fio"));
			// ifnull turns a missing DebtStatus into 0, so status 0 also matches rows that have
			// none.
			if (filter.containsKey("status"))
				terms.add("ifnull(" + table + ".DebtStatus,0)=" + filter.getInt("status"));
			// Terms are joined with and; account 5 with status 1 gives T.Account=5 and
			// ifnull(T.DebtStatus,0)=1.
			if (!terms.isEmpty())
				mFilter = TextUtils.join(" and ", terms);
			// Only Long, Integer, Boolean and String values are stored, the same types loadFilter
			// copies back.
			for (String key : filter.keySet())
			{
				Object value = filter.get(key);
				if (value instanceof Long)
					editor.putLong(key, (Long) value);
				else if (value instanceof Integer)
					editor.putInt(key, (Integer) value);
				else if (value instanceof Boolean)
					editor.putBoolean(key, (Boolean) value);
				else if (value instanceof String)
					editor.putString(key, (String) value);
			}
		}
		// Runs even for a null filter, so the cleared file is also saved; apply writes in the
		// background.
		editor.apply();
		// The button shows only when the filter produced at least one term and the
		// alwaysShowRemoveFilter preference is on.
		if (removeFilter != null)
			removeFilter.setVisibility(mFilter != null && showRemoveFilterBtn ? View.VISIBLE : View.GONE);
	}

	// Ids for a category filter: the chosen id, or the ids of the categories whose name contains
	// the typed text (-1 when none does).
	private String categoryIds(long id, String text)
	{
		// Long.MIN_VALUE means no id was chosen; the typed text is then searched with a LIKE on
		// Category.
		if (id != Long.MIN_VALUE)
			return String.valueOf(id);
		ArrayList<String> ids = new ArrayList<String>();
		if (text != null)
		{
			Cursor c = baseActivity.getContentResolver().query(HomeBuh.Category.CONTENT_URI, new String[] { "_id" },
					"Category LIKE ?", new String[] { "%" + text + "%" }, null);
			if (c != null)
			{
				try
				{
					while (c.moveToNext())
						ids.add(c.getString(0));
				}
				finally
				{
					c.close();
				}
			}
		}
		// When no category matches, -1 keeps the in (...) list in the SQL from being empty.
		return ids.isEmpty() ? "-1" : TextUtils.join(",", ids);
	}

	/**
	 * Unlike the remove-filter button, this does not call reloadData.
	 */
	public void resetFilter()
	{
		mFilterBundle = null;
		applyFilter(null);
	}

	// Results of sub-activities: 1 is an editor, 2 a filter screen.
	public void resultOk(Intent result, Integer requestCode)
	{
		switch (requestCode)
		{
			case 1:
				reloadData();
				break;
			case 2:
				// The filter screen's extras become the new bundle; null extras clear the filter,
				// as the remove button does.
				mFilterBundle = result.getExtras();
				applyFilter(mFilterBundle);
				reloadData();
				break;
		}
	}

	public void resultCancel(Intent result, Integer requestCode)
	{
	}

	/**
	 * Hook for subclasses to requery. The base version does nothing, so the observer, the filter
	 * button and resultOk have no visible effect until a subclass overrides it.
	 */
	public void reloadData()
	{
	}

	/**
	 * Called after each new cursor is installed, so a subclass can recompute its footer totals.
	 */
	public void updateFooter()
	{
	}

	// called after cursor load
	public void afterCursorLoad(Cursor newCursor)
	{
		// If this fragment is not added - close cursor and exit
		if (!isAdded())
		{
			// A cursor that arrives after the fragment was detached has no adapter to own it, so
			// it is closed here.
			newCursor.close();
			return;
		}
		// The empty text tells a filtered empty list from an empty one, and picks the variant that
		// mentions the add button when that button is shown.
		TextView emptyView = baseActivity.getEmpty(this);
		if (emptyView != null)
		{
			if (mFilter != null)
				emptyView.setText(showAddBtn ? R.string.misc_filtered_empty2 : R.string.misc_filtered_empty);
			else
				emptyView.setText(showAddBtn ? R.string.misc_new_record2 : R.string.misc_new_record);
		}
		// Self notifications are delivered too, so a change this app makes on intentData also
		// calls reloadData. A new observer is registered on every cursor loaded.
		newCursor.registerContentObserver(new ContentObserver(new Handler())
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
		});
		// Changes notified on intentData through the content resolver now reach the observer
		// above.
		newCursor.setNotificationUri(baseActivity.getContentResolver(), intentData);
		if (m_adapter != null)
		{
			// changeCursor closes the previous cursor, so each load replaces the old one without
			// leaking it.
			m_adapter.changeCursor(newCursor);
			if (footerLayout != null)
				footerLayout.setVisibility(showListFooter && newCursor.getCount() > 0 ? View.VISIBLE : View.GONE);
			updateFooter();
			// recordsCount runs its own query; with 3 or more rows the button appears when
			// Constants.mode returns 6 and the user is not premium.
			if (premiumBtn != null)
				premiumBtn.setVisibility(Constants.mode(baseActivity) == 6 &&
						!((HBApp) baseActivity.getApplication()).isPremium() &&
						recordsCount() >= 3 ? View.VISIBLE : View.GONE);
		}
		else
			newCursor.close();
	}

	// number of the user's records in this list, for the premium limit
	public int recordsCount()
	{
		int cnt = 0;
		// Queries intentData without mFilter, so the count is the same whatever filter is applied.
		Cursor c = baseActivity.getContentResolver().query(intentData, new String[] { "_id" }, null, null, null);
		if (c != null)
		{
			cnt = c.getCount();
			c.close();
		}
		return cnt;
	}

	public void initFooter(View footer)
	{
		// The dark or light footer colour follows the app theme.
		footer.setBackgroundColor(((HBApp) baseActivity.getApplication()).isBlackTheme() ?
				Constants.FooterListColorDark : Constants.FooterListColorLight);
		if (Constants.mode(baseActivity) == 6 && !((HBApp) baseActivity.getApplication()).isPremium())
		{
			// Added as a list footer and hidden at first; afterCursorLoad decides whether it
			// shows.
			View premiumFooter = View.inflate(baseActivity, R.layout.premium_footer, null);
			premiumBtn = (LinearLayout) premiumFooter.findViewById(R.id.premium);
			premiumBtn.setVisibility(View.GONE);
			premiumBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					startActivity(new Intent(baseActivity, PremiumActivity.class));
				}
			});
			baseListView.addFooterView(premiumFooter);
		}
	}

	public void linkFooterView(View view)
	{
		// looked up again: a subclass may have replaced baseView
		footerLayout = (LinearLayout) baseView.findViewById(R.id.footer_layout);
		if (footerLayout != null)
		{
			// Reflects the adapter at the time the view is linked; afterCursorLoad updates the
			// visibility on each later load.
			footerLayout.setVisibility(showListFooter && m_adapter != null && m_adapter.getCount() > 0 ?
					View.VISIBLE : View.GONE);
			footerLayout.addView(view);
		}
	}

	public void setListHeaderColor(View header)
	{
		header.setBackgroundColor(((HBApp) baseActivity.getApplication()).isBlackTheme() ?
				Constants.HeaderListColorDark : Constants.HeaderListColorLight);
	}

	// Unlike BaseActivity.deleteRecord this leaves the activity open.
	public void deleteRecord(final Uri uri)
	{
		// The deletewarning preference is on by default, so deleting asks for confirmation unless
		// the user turned it off.
		if (PreferenceManager.getDefaultSharedPreferences(baseActivity).getBoolean("deletewarning", true))
		{
			new AlertDialog.Builder(baseActivity).setMessage(R.string.delete_warn2)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{
							baseActivity.getContentResolver().delete(uri, null, null);
						}
					}).setNegativeButton(R.string.no, null).show();
		}
		else
			baseActivity.getContentResolver().delete(uri, null, null);
	}

	public Bitmap drawableToBitmap(Drawable drawable)
	{
		// Drawables with no intrinsic size report -1, and createBitmap rejects sizes of zero or
		// less, so each side is at least 1.
		int w = Math.max(drawable.getIntrinsicWidth(), 1);
		int h = Math.max(drawable.getIntrinsicHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(new Canvas(bitmap));
		return bitmap;
	}

	// A one-row copy of the cursor's current row, independent of the cursor's position.
	public Cursor newCursorFromCurrentRow(Cursor c)
	{
		// Capacity for a single row, since exactly one row is copied.
		MatrixCursor row = new MatrixCursor(c.getColumnNames(), 1);
		Object[] values = new Object[c.getColumnCount()];
		for (int i = 0; i < values.length; i++)
		{
			// FIELD_TYPE_NULL matches no case, so the value stays null in the copied row.
			switch (c.getType(i))
			{
				case Cursor.FIELD_TYPE_INTEGER:
					values[i] = c.getLong(i);
					break;
				case Cursor.FIELD_TYPE_FLOAT:
					values[i] = c.getDouble(i);
					break;
				case Cursor.FIELD_TYPE_STRING:
					values[i] = c.getString(i);
					break;
				case Cursor.FIELD_TYPE_BLOB:
					values[i] = c.getBlob(i);
					break;
			}
		}
		row.addRow(values);
		return row;
	}

	/**
	 * Swipe hooks return false when the fling is not handled; subclasses override them to act on
	 * it.
	 */
	public Boolean onRightToLeftSwipe()
	{
		return false;
	}

	public Boolean onLeftToRightSwipe()
	{
		return false;
	}

	// Horizontal flings go to the swipe hooks.
	public class CustomGestureDetector extends GestureDetector.SimpleOnGestureListener
	{
		/**
		 * Thresholds in pixels for the distance and in pixels per second for the fling velocity.
		 */
		static final int MIN_DISTANCE = 100;
		static final int MIN_VELOCITY = 200;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			// e1 can be null when the detector never saw the down event of the gesture.
			if (e1 == null)
				return false;
			float deltaX = e1.getX() - e2.getX();
			// The fling must be more horizontal than vertical, longer than 100 pixels and faster
			// than 200 pixels per second. From x 400 to 250 with 30 pixels of vertical travel at
			// 500 px/s, deltaX is 150, which is positive, so it counts as right to left.
			if (Math.abs(deltaX) > Math.abs(e1.getY() - e2.getY()) && Math.abs(deltaX) > MIN_DISTANCE
					&& Math.abs(velocityX) > MIN_VELOCITY)
				return deltaX > 0 ? onRightToLeftSwipe() : onLeftToRightSwipe();
			return false;
		}
	}

	// FAB pressed colour
	public static int darkenColor(int color)
	{
		// Scales each channel to 80% and keeps alpha; a red of 200 becomes 160.
		return Color.argb(Color.alpha(color), (int) (Color.red(color) * 0.8f), (int) (Color.green(color) * 0.8f),
				(int) (Color.blue(color) * 0.8f));
	}

	// FAB ripple colour
	public static int lightenColor(int color)
	{
		// Moves each channel a fifth of the way towards 255 and keeps alpha; a red of 200 becomes
		// 211.
		return Color.argb(Color.alpha(color), Color.red(color) + (255 - Color.red(color)) / 5,
				Color.green(color) + (255 - Color.green(color)) / 5, Color.blue(color) + (255 - Color.blue(color)) / 5);
	}

	@SuppressWarnings("deprecation")
	public static void setTextAppearance(Context context, TextView textView, int resId)
	{
		// Before Android M the context overload is used; from M on it is deprecated in favour of
		// the one-argument form.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			textView.setTextAppearance(context, resId);
		else
			textView.setTextAppearance(resId);
	}
}
