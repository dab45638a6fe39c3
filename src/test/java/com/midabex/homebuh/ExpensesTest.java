package com.midabex.homebuh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Date;

/** Expenses and incomes: the editor, the lists, the filter, categories and the trial limit. */
@RunWith(RobolectricTestRunner.class)
public class ExpensesTest {

	private String usd, account;
	private long food, transport;

	@Before
	public void setUp() {
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		Fixture.user("Ann");
		Fixture.currency(1, "RUB", true);
		usd = Fixture.currency(2, "USD", false);
		account = Fixture.account("Cash");
		food = category("Food");
		transport = category("Transport");
	}

	static ContentResolver resolver() {
		return Fixture.app().getContentResolver();
	}

	/** A top-level expense category of the new user's defaults. */
	static long category(String name) {
		Cursor c = resolver().query(HomeBuh.Category.CATEGORYEXPENSES_URI, new String[] { "_id" }, "Category=?", new String[] { name }, null);
		assertTrue(c.moveToFirst());
		long id = c.getLong(0);
		c.close();
		return id;
	}

	/** Today as the editors store it. */
	static long today() {
		try {
			return Constants.str2unix(Fixture.app(), android.text.format.DateFormat.getDateFormat(Fixture.app()).format(new Date()));
		} catch (java.text.ParseException e) {
			throw new RuntimeException(e);
		}
	}

	private Uri expense(long category, double money) {
		ContentValues v = new ContentValues();
		v.put("Account", account);
		v.put("Category", category);
		v.put("NumCurrency", Fixture.app().getCurrentCurrency());
		v.put("Money", money);
		v.put("MyDate", today());
		v.put("Quantity", 1.0);
		return resolver().insert(HomeBuh.Expenses.CONTENT_URI, v);
	}

	/** Picks a row of an autocomplete field as a tap on its drop-down does. */
	static void pick(BaseActivity.AutoCompleteTextViewCustom field, long id) {
		ListAdapter a = field.getAdapter();
		for (int i = 0; i < a.getCount(); i++)
			if (a.getItemId(i) == id) {
				field.setText(((Cursor) a.getItem(i)).getString(field.filterFieldIndex), false);
				field.getOnItemClickListener().onItemClick(null, null, i, id);
				return;
			}
		fail("no row " + id);
	}

	static String getText(int id) {
		return Fixture.app().getText(id).toString();
	}

	static Fragment listOf(Activity a) {
		ShadowLooper.idleMainLooper();
		return a.getFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** The text a grouped list shows in a child row's view. */
	static String childText(ExpandableListFragment f, int group, int child, int viewId) {
		ExpandableListAdapter a = f.getExpandableListAdapter();
		View v = a.getChildView(group, child, false, null, f.getExpandableListView());
		return ((TextView) v.findViewById(viewId)).getText().toString();
	}

	@Test
	public void foreignCurrencyExpenseWritesRateAndListsInCurrentCurrency() {
		ExpensesEditor e = Robolectric.buildActivity(ExpensesEditor.class,
				new Intent(Intent.ACTION_INSERT, HomeBuh.Expenses.CONTENT_URI)).setup().get();
		e.setSpinnerId(e.mNumCurrency, Long.valueOf(usd));
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, e.findViewById(R.id.ratelayout).getVisibility());
		e.mRate.setText("2");
		e.mMoney.setText("10");
		pick(e.mCategoryAuto, food);
		e.findViewById(R.id.button1).performClick();
		assertTrue(e.isFinishing());

		Cursor r = resolver().query(HomeBuh.Rate.CONTENT_URI, Constants.PROJECTION_RATE, "MyCurrency=" + usd, null, null);
		assertTrue(r.moveToFirst());
		assertEquals(2.0, r.getDouble(1), 0);
		r.close();
		Uri saved = Uri.parse(Shadows.shadowOf(e).getResultIntent().getAction());
		Cursor c = resolver().query(saved, new String[] { "Rate", "NumCurrency", "Money" }, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(2.0, c.getDouble(0), 0);
		assertEquals(usd, c.getString(1));
		c.close();

		// the currency used becomes the current one, and the list shows the expense in it
		assertEquals(usd, Fixture.app().getCurrentCurrency());
		Activity list = Robolectric.buildActivity(BaseNavigationActivity.class,
				new Intent().setData(HomeBuh.Expenses.CONTENT_URI)).setup().get();
		ExpensesExpandableListFragment f = (ExpensesExpandableListFragment) listOf(list);
		assertEquals(1, f.getExpandableListAdapter().getGroupCount());
		assertEquals(Constants.Currency(10, "USD"), childText(f, 0, 0, R.id.total));
	}

	@Test
	public void filterByCategoryNarrowsTheList() {
		PreferenceManager.getDefaultSharedPreferences(Fixture.app()).edit().putBoolean("groupListByDate", false).commit();
		expense(food, 5);
		expense(transport, 7);
		ActivityController<BaseNavigationActivity> lc = Robolectric.buildActivity(BaseNavigationActivity.class,
				new Intent().setData(HomeBuh.Expenses.CONTENT_URI)).setup();
		ExpensesListFragment f = (ExpensesListFragment) listOf(lc.get());
		assertEquals(2, f.getListAdapter().getCount());

		ShadowActivity list = Shadows.shadowOf(lc.get());
		list.clickMenuItem(3);
		ShadowActivity.IntentForResult started = list.getNextStartedActivityForResult();
		ExpensesFilter filter = Robolectric.buildActivity(ExpensesFilter.class, started.intent).setup().get();
		filter.mUseCategory.setChecked(true);
		pick(filter.mCategoryAuto, food);
		filter.findViewById(R.id.button1).performClick();
		assertTrue(filter.isFinishing());

		lc.pause();
		list.receiveResult(started.intent, Shadows.shadowOf(filter).getResultCode(), Shadows.shadowOf(filter).getResultIntent());
		lc.resume();
		ShadowLooper.idleMainLooper();
		assertEquals(1, f.getListAdapter().getCount());
		assertEquals("Food", ((Cursor) f.getListAdapter().getItem(0)).getString(1));
		assertEquals(getText(R.string.misc_total_count) + " 1", ((TextView) f.footer.findViewById(R.id.footer_count)).getText().toString());
	}

	@Test
	public void subcategoryAddedFromEditorShowsUnderItsCategory() {
		ActivityController<ExpensesEditor> ec = Robolectric.buildActivity(ExpensesEditor.class,
				new Intent(Intent.ACTION_INSERT, HomeBuh.Expenses.CONTENT_URI)).setup();
		ExpensesEditor e = ec.get();
		pick(e.mCategoryAuto, food);
		e.mSubCategoryAuto.setText("snacks", false);
		e.findViewById(R.id.addsubcategory).performClick();

		ShadowActivity.IntentForResult started = Shadows.shadowOf(e).getNextStartedActivityForResult();
		assertEquals(CategoryEditor.class.getName(), started.intent.getComponent().getClassName());
		CategoryEditor ce = Robolectric.buildActivity(CategoryEditor.class, started.intent).setup().get();
		ce.findViewById(R.id.button1).performClick();
		assertTrue(ce.isFinishing());
		ec.pause();
		Shadows.shadowOf(e).receiveResult(started.intent, Shadows.shadowOf(ce).getResultCode(), Shadows.shadowOf(ce).getResultIntent());
		ec.resume();
		assertEquals("Snacks", e.mSubCategoryAuto.getText().toString());
		assertEquals(food, (long) e.mCategoryAuto.selectedId);

		// the drill-down of Food lists it
		Activity sub = Robolectric.buildActivity(BaseListActivity.class,
				new Intent().setData(Uri.withAppendedPath(HomeBuh.Category.SUBCATEGORYEXPENSES_URI, Long.toString(food)))).setup().get();
		BaseListFragment f = (BaseListFragment) listOf(sub);
		boolean found = false;
		for (int i = 0; i < f.getListAdapter().getCount(); i++)
			found |= "Snacks".equals(((Cursor) f.getListAdapter().getItem(i)).getString(1));
		assertTrue(found);
	}

	@Test
	public void the301stExpenseIsRefusedWhileUnregistered() {
		for (int i = 0; i < 299; i++)
			expense(food, 1);
		ActivityController<BaseNavigationActivity> lc = Robolectric.buildActivity(BaseNavigationActivity.class,
				new Intent().setData(HomeBuh.Expenses.CONTENT_URI)).setup();
		BaseListFragment f = (BaseListFragment) listOf(lc.get());
		// the 300th still opens the editor
		f.fab.performClick();
		assertEquals(ExpensesEditor.class.getName(), Shadows.shadowOf(lc.get()).getNextStartedActivity().getComponent().getClassName());

		expense(food, 1);
		f.fab.performClick();
		ShadowLooper.idleMainLooper();
		assertNull(Shadows.shadowOf(lc.get()).getNextStartedActivity());
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertNotNull(d);
		assertEquals(getText(R.string.demo_300_limit), Shadows.shadowOf(d).getMessage().toString());

		// the editor's "more" is refused too, and nothing is written
		ExpensesEditor e = Robolectric.buildActivity(ExpensesEditor.class,
				new Intent(Intent.ACTION_INSERT, HomeBuh.Expenses.CONTENT_URI)).setup().get();
		e.mMoney.setText("3");
		pick(e.mCategoryAuto, food);
		e.findViewById(R.id.more).performClick();
		assertFalse(e.isFinishing());
		Cursor c = resolver().query(HomeBuh.Expenses.CONTENT_URI, new String[] { "_count" }, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(300, c.getInt(0));
		c.close();
	}

	@Test
	public void drawerSectionForExpensesShowsAnInsertedRow() {
		PreferenceManager.getDefaultSharedPreferences(Fixture.app()).edit().putString("showAtStart", "2").commit();
		expense(food, 42);
		HomeBuhActivity home = Robolectric.buildActivity(HomeBuhActivity.class).setup().get();
		Fragment f = listOf(home);
		assertTrue(f instanceof ExpensesExpandableListFragment);
		ExpensesExpandableListFragment ef = (ExpensesExpandableListFragment) f;
		assertEquals(1, ef.getExpandableListAdapter().getGroupCount());
		assertEquals("Food", childText(ef, 0, 0, R.id.category));
		assertEquals(Constants.Currency(42, "RUB"), childText(ef, 0, 0, R.id.total));
	}
}
