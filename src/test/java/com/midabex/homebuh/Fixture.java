package com.midabex.homebuh;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Rows that tests start from, inserted through the app's provider with the columns its editors write,
 * and the steps a user takes on the app's screens, run as Android runs them.
 */
public class Fixture {

	static HBApp app() {
		return (HBApp) RuntimeEnvironment.getApplication();
	}

	static String id(Uri uri) {
		return uri.getLastPathSegment();
	}

	/** A user without a password, remembered with "auto" login, made the current user. */
	static String user(String name) {
		ContentValues v = new ContentValues();
		v.put("Name", name);
		v.put("PassExists", 0);
		v.putNull("Password");
		v.put("LastUser", 1);
		v.put("TruePass", 1);
		String id = id(app().getContentResolver().insert(HomeBuh.Users.CONTENT_URI, v));
		app().setCurrentUser(id);
		return id;
	}

	/** A currency of the current user from the CurrencyList catalogue; the default one becomes the current currency. */
	static String currency(long listId, String shortName, boolean isDefault) {
		ContentValues v = new ContentValues();
		v.put("NameCurrency", shortName);
		v.put("NameFull", shortName);
		v.put("NameShort", shortName);
		v.put("CurrencyList", listId);
		v.put("CurDefault", isDefault ? 1 : 0);
		v.put("NumCurrencyUser", 1);
		v.put("mRate", 1);
		String id = id(app().getContentResolver().insert(HomeBuh.Currency.CONTENT_URI, v));
		if (isDefault)
			app().setCurrentCurrency(id, shortName);
		return id;
	}

	/** An account of the current user. */
	static String account(String name) {
		ContentValues v = new ContentValues();
		v.put("Account", name);
		v.put("NumAccountUser", 1);
		v.put("Hidden", 0);
		return id(app().getContentResolver().insert(HomeBuh.Accounts.CONTENT_URI, v));
	}

	/** An expense or income row (table Expenses or Incomes) as the editors write it; a null category is left out. */
	static Uri movement(Uri table, String account, String category, String currency, double money, long myDate) {
		ContentValues v = new ContentValues();
		v.put("Account", account);
		if (category != null)
			v.put("Category", category);
		v.put("NumCurrency", currency);
		v.put("Money", money);
		v.put("MyDate", myDate);
		v.put("Quantity", 1.0);
		return app().getContentResolver().insert(table, v);
	}

	/** An opening balance of an account in a currency. */
	static void startBalance(String account, String currency, double money, long myDate) {
		ContentValues v = new ContentValues();
		v.put("AccountSB", account);
		v.put("NumCurrency", currency);
		v.put("MyDate", myDate);
		v.put("StartBalans", money);
		app().getContentResolver().insert(HomeBuh.StartBalans.CONTENT_URI, v);
	}

	/** A rate of a currency on a date. */
	static void rate(String currency, long myDate, double rate) {
		ContentValues v = new ContentValues();
		v.put("MyCurrency", currency);
		v.put("MyDate", myDate);
		v.put("Rate", rate);
		app().getContentResolver().insert(HomeBuh.Rate.CONTENT_URI, v);
	}

	/** A category of the current user by name; kind is CATEGORYEXPENSES_URI or CATEGORYINCOMES_URI. */
	static String category(Uri kind, String name) {
		return value(kind, "_id", "Category=?", name);
	}

	/** Today as the editors store a date. */
	static long today() {
		try {
			return Constants.str2unix(app(), android.text.format.DateFormat.getDateFormat(app()).format(new Date()));
		} catch (java.text.ParseException e) {
			throw new RuntimeException(e);
		}
	}

	/** One column of the first row the current user sees, or null. */
	static String value(Uri uri, String column, String where, String... args) {
		Cursor c = app().getContentResolver().query(uri, new String[] { column }, where, args.length > 0 ? args : null, null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	/** One column of every row the current user sees. */
	static List<String> values(Uri uri, String column) {
		List<String> values = new ArrayList<String>();
		Cursor c = app().getContentResolver().query(uri, new String[] { column }, null, null, null);
		while (c.moveToNext())
			values.add(c.getString(0));
		c.close();
		return values;
	}

	static void idle() {
		ShadowLooper.idleMainLooper();
	}

	/** A section as the tile screen starts it: BaseNavigationActivity with the section's URI. */
	static ActivityController<BaseNavigationActivity> section(Uri uri) {
		ActivityController<BaseNavigationActivity> c = Robolectric.buildActivity(BaseNavigationActivity.class,
				new Intent().setData(uri)).setup();
		idle();
		return c;
	}

	/** The fragment a list screen shows. */
	static Fragment content(Activity a) {
		idle();
		return a.getFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** Tab i of a section with tabs. */
	static Fragment tab(Activity a, int i) {
		return a.getFragmentManager().findFragmentByTag(TabFragment.makeFragmentName(R.id.viewpager, i));
	}

	static ListView list(Fragment f) {
		return (ListView) f.getView().findViewById(android.R.id.list);
	}

	/** The rows of a fragment's list as it draws them (groups of an expandable list), without header or footer. */
	static List<View> rows(Fragment f) {
		ListView list = list(f);
		List<View> rows = new ArrayList<View>();
		ListAdapter adapter = list.getAdapter();
		for (int i = list.getHeaderViewsCount(); i < adapter.getCount() - list.getFooterViewsCount(); i++)
			rows.add(adapter.getView(i, null, list));
		return rows;
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Creates the activity an Intent names, as Android would. */
	static ActivityController<? extends Activity> launch(Intent intent) {
		try {
			return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class), intent).setup();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** The activity started last (from the given one), created as Android would. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T follow(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull(next);
		T a = (T) launch(next).get();
		idle();
		return a;
	}

	/** Hands a finished sub-activity's result to the screen that started it, which pauses and resumes around it. */
	static void returnResult(ActivityController<? extends Activity> caller, Activity sub) {
		caller.pause();
		shadowOf(caller.get()).receiveResult(sub.getIntent(), shadowOf(sub).getResultCode(), shadowOf(sub).getResultIntent());
		caller.resume();
		idle();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static void click(Activity a, int id) {
		assertTrue(a.findViewById(id).performClick());
		idle();
	}

	/** Selects the row with this id in a spinner of rows. */
	static void select(Spinner spinner, String id) {
		for (int i = 0; i < spinner.getCount(); i++)
			if (spinner.getItemIdAtPosition(i) == Long.parseLong(id))
				spinner.setSelection(i);
	}

	/** Clicks the buttons labelled so, in order. */
	static void press(Activity a, String... keys) {
		for (String key : keys)
			assertTrue(key, press(a.getWindow().getDecorView(), key));
	}

	private static boolean press(View v, String key) {
		if (v instanceof Button && ((Button) v).getText().toString().equals(key))
			return v.performClick();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (press(((ViewGroup) v).getChildAt(i), key))
					return true;
		return false;
	}

	/** Taps a preference in the settings list. */
	static void clickPreference(PreferenceActivity settings, String key) {
		ListAdapter items = settings.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++)
			if (items.getItem(i) == settings.findPreference(key))
				shadowOf(settings.getListView()).performItemClick(i);
	}

	/** The message of the dialog shown last. */
	static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Presses a button (AlertDialog.BUTTON_*) of the dialog shown last. */
	static void dialogButton(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		idle();
	}

	/** Types into a field of the dialog shown last and presses its OK. */
	static void answer(int field, String text) {
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(field)).setText(text);
		dialogButton(AlertDialog.BUTTON_POSITIVE);
	}

	/** What HBApp does when a finished activity asked for a restart: it relaunches, logs the remembered user in again and picks the currency. */
	static void relaunch(Activity a) {
		assertTrue(a.isFinishing() && app().isRestarting);
		app().restartApps(a);
		assertTrue(app().Login());
		app().getCurrentCurrency();
	}
}
