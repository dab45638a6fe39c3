/*
 * Robolectric tests that drive the expense editor, the expense lists, the expense filter, the
 * subcategory editor and the limit on entries. They check both the rows the content provider then
 * holds and what the list adapters show. Before each test the provider gets a user, a default RUB
 * and a second USD currency, a Cash account and two looked-up expense categories. Where one screen
 * starts another, the test creates it with Fixture.follow and hands its result back with
 * Fixture.returnResult before checking the caller.
 */
package com.midabex.homebuh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Expenses and incomes: the editor, the lists, the filter, categories and the trial limit. */
@RunWith(RobolectricTestRunner.class)
public class ExpensesTest {

	/**
	 * Row ids as strings; usd is the currency that is not the default, and food and transport are
	 * expense categories.
	 */
	private String usd, account, food, transport;

	@Before
	public void setUp() {
		// AsyncTasks then run their work on the calling thread, so whatever the screens load that
		// way is done by the time the test checks it.
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		// The user comes first: Fixture makes it the current user, and the rows inserted below
		// belong to the current user.
		Fixture.user("Ann");
		// RUB is the default, so Fixture makes it the current currency; USD is only added.
		Fixture.currency(1, "RUB", true);
		usd = Fixture.currency(2, "USD", false);
		account = Fixture.account("Cash");
		// Categories are not inserted but looked up by name among the rows the user already sees;
		// a name with no row gives null.
		food = Fixture.category(HomeBuh.Category.CATEGORYEXPENSES_URI, "Food");
		transport = Fixture.category(HomeBuh.Category.CATEGORYEXPENSES_URI, "Transport");
	}

	/**
	 * One expense of the given amount, dated today, in whatever currency is current, on the Cash
	 * account.
	 */
	private void expense(String category, double money) {
		Fixture.movement(HomeBuh.Expenses.CONTENT_URI, account, category, Fixture.app().getCurrentCurrency(), money, Fixture.today());
	}

	/** Picks a row of an autocomplete field as a tap on its drop-down does. */
	static void pick(BaseActivity.AutoCompleteTextViewCustom field, String id) {
		ListAdapter a = field.getAdapter();
		for (int i = 0; i < a.getCount(); i++)
			if (a.getItemId(i) == Long.parseLong(id)) {
				// Passing false keeps the text change from filtering the drop-down again; the text
				// is the cursor's column at filterFieldIndex, as a tap would show it.
				field.setText(((Cursor) a.getItem(i)).getString(field.filterFieldIndex), false);
				// The listener gets a null parent and view, so this works only while it reads just
				// the position and id.
				field.getOnItemClickListener().onItemClick(null, null, i, a.getItemId(i));
				return;
			}
		// Reached when no row of the adapter carries the id.
		fail("no row " + id);
	}

	/** The text a grouped list shows in a child row's view. */
	static String childText(ExpandableListFragment f, int group, int child, int viewId) {
		ExpandableListAdapter a = f.getExpandableListAdapter();
		// A fresh child view is built with nothing to recycle, so the text is what the adapter
		// binds for that child now.
		View v = a.getChildView(group, child, false, null, f.getExpandableListView());
		return ((TextView) v.findViewById(viewId)).getText().toString();
	}

	@Test
	public void foreignCurrencyExpenseWritesRateAndListsInCurrentCurrency() {
		ExpensesEditor e = Robolectric.buildActivity(ExpensesEditor.class,
				new Intent(Intent.ACTION_INSERT, HomeBuh.Expenses.CONTENT_URI)).setup().get();
		e.setSpinnerId(e.mNumCurrency, Long.valueOf(usd));
		// Idling lets the spinner's selection handling run before the rate row is checked.
		Fixture.idle();
		assertEquals(View.VISIBLE, e.findViewById(R.id.ratelayout).getVisibility());
		e.mRate.setText("2");
		e.mMoney.setText("10");
		pick(e.mCategoryAuto, food);
		// button1 saves, and the editor finishing shows the save went through.
		e.findViewById(R.id.button1).performClick();
		assertTrue(e.isFinishing());

		// Saving in USD also writes the typed rate 2 to the Rate table for that currency; the zero
		// delta demands the exact value.
		assertEquals(2.0, Double.parseDouble(Fixture.value(HomeBuh.Rate.CONTENT_URI, "Rate", "MyCurrency=?", usd)), 0);
		// The editor hands back the saved row's URI as the result intent's action string, not its
		// data, hence getAction.
		Uri saved = Uri.parse(Shadows.shadowOf(e).getResultIntent().getAction());
		Cursor c = Fixture.app().getContentResolver().query(saved, new String[] { "Rate", "NumCurrency", "Money" }, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(2.0, c.getDouble(0), 0);
		assertEquals(usd, c.getString(1));
		c.close();

		// the currency used becomes the current one, and the list shows the expense in it
		assertEquals(usd, Fixture.app().getCurrentCurrency());
		// groupListByDate is left at its default here, and the cast relies on that giving the
		// grouped fragment; the other tests set it to false for a flat list.
		ExpensesExpandableListFragment f = (ExpensesExpandableListFragment) Fixture.content(
				Fixture.section(HomeBuh.Expenses.CONTENT_URI).get());
		assertEquals(1, f.getExpandableListAdapter().getGroupCount());
		assertEquals("Food", childText(f, 0, 0, R.id.category));
		// The amount is shown as typed, 10 in USD, not multiplied by the rate into 20.
		assertEquals(Constants.Currency(10, "USD"), childText(f, 0, 0, R.id.total));
	}

	@Test
	public void filterByCategoryNarrowsTheList() {
		// commit writes at once, so the list built below already reads the flat layout.
		PreferenceManager.getDefaultSharedPreferences(Fixture.app()).edit().putBoolean("groupListByDate", false).commit();
		expense(food, 5);
		expense(transport, 7);
		ActivityController<BaseNavigationActivity> lc = Fixture.section(HomeBuh.Expenses.CONTENT_URI);
		ExpensesListFragment f = (ExpensesListFragment) Fixture.content(lc.get());
		// Both seeded expenses, Food 5 and Transport 7, are listed before filtering.
		assertEquals(2, f.getListAdapter().getCount());

		// Menu item 3 is the Filter entry; it starts ExpensesFilter, which follow then creates.
		Shadows.shadowOf(lc.get()).clickMenuItem(3);
		ExpensesFilter filter = Fixture.follow(lc.get());
		filter.mUseCategory.setChecked(true);
		pick(filter.mCategoryAuto, food);
		filter.findViewById(R.id.button1).performClick();
		assertTrue(filter.isFinishing());

		// Handing the filter's result back pauses and resumes the list, after which it shows only
		// matching rows.
		Fixture.returnResult(lc, filter);
		assertEquals(1, f.getListAdapter().getCount());
		// Column 1 of the list cursor holds the category name.
		assertEquals("Food", ((Cursor) f.getListAdapter().getItem(0)).getString(1));
		// The footer counts the filtered rows: the label followed by " 1".
		assertEquals(Fixture.app().getString(R.string.misc_total_count) + " 1", Fixture.text(f.footer, R.id.footer_count));
	}

	@Test
	public void aListStartedToPickReturnsTheTappedExpense() {
		PreferenceManager.getDefaultSharedPreferences(Fixture.app()).edit().putBoolean("groupListByDate", false).commit();
		Uri picked = Fixture.movement(HomeBuh.Expenses.CONTENT_URI, account, food, Fixture.app().getCurrentCurrency(), 5, Fixture.today());
		// With ACTION_PICK a tap on a row is expected to finish the section with that row as the
		// result.
		Activity a = Robolectric.buildActivity(BaseNavigationActivity.class,
				new Intent(Intent.ACTION_PICK, HomeBuh.Expenses.CONTENT_URI)).setup().get();
		ExpensesListFragment f = (ExpensesListFragment) Fixture.content(a);
		// performItemClick counts header views as positions, so adding the header count taps the
		// first expense.
		Shadows.shadowOf(f.getListView()).performItemClick(f.getListView().getHeaderViewsCount());
		assertTrue(a.isFinishing());
		// The result's data ends in the inserted row's id.
		assertEquals(Fixture.id(picked), Fixture.id(Shadows.shadowOf(a).getResultIntent().getData()));
	}

	@Test
	public void subcategoryAddedFromEditorShowsUnderItsCategory() {
		ActivityController<ExpensesEditor> ec = Robolectric.buildActivity(ExpensesEditor.class,
				new Intent(Intent.ACTION_INSERT, HomeBuh.Expenses.CONTENT_URI)).setup();
		ExpensesEditor e = ec.get();
		pick(e.mCategoryAuto, food);
		// Typed in lower case; the check below expects it back capitalised.
		e.mSubCategoryAuto.setText("snacks", false);
		// With Food picked, this opens CategoryEditor for a new subcategory with the typed name.
		e.findViewById(R.id.addsubcategory).performClick();

		Activity ce = Fixture.follow(e);
		assertTrue(ce instanceof CategoryEditor);
		ce.findViewById(R.id.button1).performClick();
		assertTrue(ce.isFinishing());
		Fixture.returnResult(ec, ce);
		// The returned subcategory reads "Snacks", first letter raised, and Food stays the
		// selected category.
		assertEquals("Snacks", e.mSubCategoryAuto.getText().toString());
		assertEquals(food, String.valueOf(e.mCategoryAuto.selectedId));

		// the drill-down of Food lists it
		Activity sub = Robolectric.buildActivity(BaseListActivity.class,
				new Intent().setData(Uri.withAppendedPath(HomeBuh.Category.SUBCATEGORYEXPENSES_URI, food))).setup().get();
		BaseListFragment f = (BaseListFragment) Fixture.content(sub);
		boolean found = false;
		// The new row may sit anywhere among Food's subcategories, so every row's name in column 1
		// is scanned.
		for (int i = 0; i < f.getListAdapter().getCount(); i++)
			found |= "Snacks".equals(((Cursor) f.getListAdapter().getItem(i)).getString(1));
		assertTrue(found);
	}

	@Test
	public void the301stExpenseIsRefusedWhileUnregistered() {
		// 299 expenses leave room for one more under the 300 the limit message names.
		for (int i = 0; i < 299; i++)
			expense(food, 1);
		ActivityController<BaseNavigationActivity> lc = Fixture.section(HomeBuh.Expenses.CONTENT_URI);
		BaseListFragment f = (BaseListFragment) Fixture.content(lc.get());
		// the 300th still opens the editor
		f.fab.performClick();
		// With 299 rows the add button still starts the editor.
		assertEquals(ExpensesEditor.class.getName(), Shadows.shadowOf(lc.get()).getNextStartedActivity().getComponent().getClassName());

		// The 300th is inserted directly; from now on the add button must refuse.
		expense(food, 1);
		f.fab.performClick();
		// Idle so the refusal dialog is shown before its message is read.
		Fixture.idle();
		assertNull(Shadows.shadowOf(lc.get()).getNextStartedActivity());
		assertEquals(Fixture.app().getString(R.string.demo_300_limit), Fixture.dialogMessage());

		// the editor's "more" is refused too, and nothing is written
		ExpensesEditor e = Robolectric.buildActivity(ExpensesEditor.class,
				new Intent(Intent.ACTION_INSERT, HomeBuh.Expenses.CONTENT_URI)).setup().get();
		e.mMoney.setText("3");
		pick(e.mCategoryAuto, food);
		e.findViewById(R.id.more).performClick();
		assertFalse(e.isFinishing());
		// Still 300 rows: the refused save wrote nothing.
		assertEquals(300, Fixture.values(HomeBuh.Expenses.CONTENT_URI, "_id").size());
	}
}
