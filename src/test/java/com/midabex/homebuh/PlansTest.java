/*
 * Robolectric tests for expense plans, the events they yield when due, monthly budgets and copying
 * a month's budget. Before each test the provider gets a user, a default RUB currency, a Cash
 * account and two looked-up expense categories. Plans and budget lines are inserted straight into
 * the provider. Tests then open the app, the plan list or the budget list and drive the screens
 * Fixture starts. They check the Expenses and PlanExpensesEvent tables, a plan's stored MyDate and
 * the budget rows the lists draw.
 */
package com.midabex.homebuh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Calendar;

/** Plans and their due events, budgets and the budget copy. */
@RunWith(RobolectricTestRunner.class)
public class PlansTest {

	/**
	 * Ids of the seeded rows as strings, taken from insert URIs or name lookups.
	 */
	private String rub, account, food, transport;

	@Before
	public void setUp() {
		// Background AsyncTask work runs inline, so lists and events are ready once the main
		// looper idles.
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		Fixture.user("Ann");
		rub = Fixture.currency(1, "RUB", true);
		account = Fixture.account("Cash");
		food = Fixture.category(HomeBuh.Category.CATEGORYEXPENSES_URI, "Food");
		transport = Fixture.category(HomeBuh.Category.CATEGORYEXPENSES_URI, "Transport");
	}

	/** Today's month, moved by the given number of months, as (year, 1-based month). */
	private static int[] month(int add) {
		Calendar cal = Constants.nowC();
		// add rolls the year as needed, so month(1) in December gives next year's January.
		cal.add(Calendar.MONTH, add);
		// Calendar.MONTH is zero-based, hence the +1.
		return new int[] { cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1 };
	}

	/**
	 * One budget line: MoneyPlan is the planned amount for the category, in RUB, in the given year
	 * and month.
	 */
	private Uri budget(String category, double plan, int[] ym) {
		ContentValues v = new ContentValues();
		v.put("MyYear", ym[0]);
		v.put("MyMonth", ym[1]);
		v.put("Category", category);
		v.put("NumCurrency", rub);
		v.put("MoneyPlan", plan);
		return Fixture.app().getContentResolver().insert(HomeBuh.BudgetExp.CONTENT_URI, v);
	}

	/** The text a list row shows in one of its views. */
	private static String rowText(BaseListFragment f, int position, int viewId) {
		// Fixture.rows skips header views, so position 0 is the first budget or event row.
		return Fixture.text(Fixture.rows(f).get(position), viewId);
	}

	private static Cursor row(Uri uri, String... columns) {
		Cursor c = Fixture.app().getContentResolver().query(uri, columns, null, null, null);
		// The cursor is left on its first row once there is one; the caller reads and closes it.
		assertTrue(c.moveToFirst());
		return c;
	}

	@Test
	public void monthlyPlanDueTodayYieldsAnEventAtStartAndOkWritesTheExpense() {
		long today = Fixture.today();
		// A plan dated today, so it is already due when the app starts.
		Uri plan = monthlyPlan(today);

		HomeBuhActivity home = Robolectric.buildActivity(HomeBuhActivity.class).setup().get();
		Fixture.idle();
		ShadowActivity.IntentForResult started;
		// The app start launches several screens for result; they are taken in order until the
		// first BaseListActivity, the one that carries the due events.
		do {
			started = Shadows.shadowOf(home).getNextStartedActivityForResult();
		} while (!started.intent.getComponent().getClassName().equals(BaseListActivity.class.getName()));
		assertEquals(HomeBuh.PlanExpensesEvent.CONTENT_URI, started.intent.getData());

		Activity events = Robolectric.buildActivity(BaseListActivity.class, started.intent).setup().get();
		PlanEventListFragment f = (PlanEventListFragment) Fixture.content(events);
		// Exactly one event, for the single due plan.
		assertEquals(1, f.getListAdapter().getCount());
		assertEquals("Food", rowText(f, 0, R.id.category));
		// button1 of the event list confirms the events: it writes the expense and closes the
		// list.
		f.baseView.findViewById(R.id.button1).performClick();
		assertTrue(events.isFinishing());

		// Expenses is read through its Category_id column, the category's row id.
		Cursor e = row(HomeBuh.Expenses.CONTENT_URI, "Money", "MyDate", "Category_id");
		assertEquals(1, e.getCount());
		assertEquals(25.0, e.getDouble(0), 0);
		assertEquals(today, e.getLong(1));
		assertEquals(food, e.getString(2));
		e.close();
		// Confirming moves the plan's date forward by one calendar month.
		assertEquals(monthLater(today), planDate(plan));
	}

	private static long monthLater(long myDate) {
		Calendar next = Constants.nowC();
		// MyDate holds seconds since the epoch, so it is scaled to milliseconds and back;
		// Calendar.add clamps the day, so a plan on January 31 moves to the last day of February.
		next.setTimeInMillis(myDate * 1000);
		next.add(Calendar.MONTH, 1);
		return next.getTimeInMillis() / 1000;
	}

	private static long planDate(Uri plan) {
		Cursor p = row(plan, "MyDate");
		long d = p.getLong(0);
		p.close();
		return d;
	}

	/**
	 * How many rows of a table the current user sees.
	 */
	private static int count(Uri table) {
		return Fixture.values(table, "_id").size();
	}

	/** "Activate" from the plan's context menu, then the given button of the editor it opens. */
	private static void activate(ActivityController<BaseNavigationActivity> lc, Uri plan, int button) {
		// Context menu info as a long-press on the plan row would give: no view, packed position
		// 0, and the plan's id taken from its URI.
		final ContextMenu.ContextMenuInfo info = new ExpandableListView.ExpandableListContextMenuInfo(null, 0, Long.parseLong(plan.getLastPathSegment()));
		// Item id 1001 is Activate; the anonymous item only has to supply the menu info above.
		Fixture.content(lc.get()).onContextItemSelected(new BaseListActivity.MenuItemAbstract(1001) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
		// Activating writes one event before the editor opens.
		assertEquals(1, count(HomeBuh.PlanExpensesEvent.CONTENT_URI));
		ExpensesEditor e = Fixture.follow(lc.get());
		e.findViewById(button).performClick();
		// The editor's result goes back to the plan list, which pauses and resumes around it.
		Fixture.returnResult(lc, e);
	}

	@Test
	public void activateCancelDropsTheEventAndOkCopiesItAndMovesThePlan() {
		long today = Fixture.today();
		Uri plan = monthlyPlan(today);
		ActivityController<BaseNavigationActivity> lc = Fixture.section(HomeBuh.PlanExpenses.CONTENT_URI);

		// button2 cancels: the event is removed, no expense is written and the plan keeps today's
		// date.
		activate(lc, plan, R.id.button2);
		assertEquals(0, count(HomeBuh.PlanExpensesEvent.CONTENT_URI));
		assertEquals(0, count(HomeBuh.Expenses.CONTENT_URI));
		assertEquals(today, planDate(plan));

		// button1 saves: the event is removed, its expense is written and the plan moves a month
		// on, as confirming at start does.
		activate(lc, plan, R.id.button1);
		assertEquals(0, count(HomeBuh.PlanExpensesEvent.CONTENT_URI));
		Cursor e = row(HomeBuh.Expenses.CONTENT_URI, "Money", "Category_id");
		assertEquals(1, e.getCount());
		assertEquals(25.0, e.getDouble(0), 0);
		assertEquals(food, e.getString(1));
		e.close();
		assertEquals(monthLater(today), planDate(plan));
	}

	/**
	 * A 25.0 plan on Food from Cash in RUB, active and dated myDate; Period and Days are the
	 * values these tests use for it.
	 */
	private Uri monthlyPlan(long myDate) {
		ContentValues v = new ContentValues();
		v.put("Account", account);
		v.put("Category", food);
		v.put("NumCurrency", rub);
		v.put("Money", 25.0);
		v.put("MyDate", myDate);
		v.put("Quantity", 1.0);
		v.put("Period", 30);
		v.put("Days", 127);
		v.put("Active", 1);
		return Fixture.app().getContentResolver().insert(HomeBuh.PlanExpenses.CONTENT_URI, v);
	}

	@Test
	public void budgetLineShowsTheExpensesOfItsCategoryAndMonthAsActual() {
		long today = Fixture.today();
		// Food 30 and Transport 50 this month, and Food 1000 a month earlier, which must not count
		// toward this month's Food line.
		Fixture.movement(HomeBuh.Expenses.CONTENT_URI, account, food, rub, 30, today);
		Fixture.movement(HomeBuh.Expenses.CONTENT_URI, account, transport, rub, 50, today);
		Calendar before = Constants.nowC();
		before.add(Calendar.MONTH, -1);
		Fixture.movement(HomeBuh.Expenses.CONTENT_URI, account, food, rub, 1000, before.getTimeInMillis() / 1000);
		// Food is budgeted this month, Transport only next month.
		budget(food, 100, month(0));
		budget(transport, 40, month(1));

		ActivityController<BaseNavigationActivity> lc = Fixture.section(HomeBuh.BudgetExp.CONTENT_URI);
		BudgetListFragment f = (BudgetListFragment) Fixture.content(lc.get());
		ListAdapter rows = f.getListAdapter();
		// Only the shown month's lines are listed, so Transport's budget for next month is not.
		assertEquals(1, rows.getCount());
		assertEquals("Food", rowText(f, 0, R.id.category));
		// Actual is Food's 30 this month against its plan of 100, that is 30%; the earlier 1000
		// and Transport's 50 stay out.
		assertEquals(Constants.Currency(30, "RUB") + " (" + Constants.MYMONEY(30) + "%)", rowText(f, 0, R.id.actual));

		// the menu's Filter opens BudgetFilter with the month; a category there narrows the list to its line
		budget(transport, 50, month(0));
		// Menu item 3 is the one titled Filter.
		assertEquals(lc.get().getString(R.string.misc_filter), Shadows.shadowOf(lc.get()).getOptionsMenu().findItem(3).getTitle().toString());
		Shadows.shadowOf(lc.get()).clickMenuItem(3);
		BudgetFilter filter = Fixture.follow(lc.get());
		// The filter opens with the period criterion already on, for the month the list shows.
		assertTrue(filter.mUsePeriod.isChecked());
		filter.mUseCategory.setChecked(true);
		ExpensesTest.pick(filter.mCategoryAuto, transport);
		filter.findViewById(R.id.button1).performClick();
		Fixture.returnResult(lc, filter);
		assertEquals(1, f.getListAdapter().getCount());
		assertEquals("Transport", rowText(f, 0, R.id.category));
		// The line's total is 50, the amount budgeted for Transport.
		assertEquals(Constants.Currency(50, "RUB"), rowText(f, 0, R.id.total));
	}

	@Test
	public void budgetCopyGivesTheSameLinesInTheTargetMonthAndSkipsThoseThere() {
		// This month: Food 100 and Transport 50; next month already has Food 70.
		budget(food, 100, month(0));
		budget(transport, 50, month(0));
		budget(food, 70, month(1));

		Activity a = Fixture.section(HomeBuh.BudgetExp.CONTENT_URI).get();
		BudgetListFragment f = (BudgetListFragment) Fixture.content(a);
		// Menu item 6 opens BudgetCopy.
		Shadows.shadowOf(a).clickMenuItem(6);
		BudgetCopy copy = Fixture.follow(a);
		// Copy the expense budget; button1 runs the copy and closes the screen.
		copy.mCopyExp.setChecked(true);
		copy.findViewById(R.id.button1).performClick();
		assertTrue(copy.isFinishing());

		// the next month, picked in the month dialog of the list's header
		f.getListView().getAdapter().getView(0, null, f.getListView()).findViewById(R.id.period).performClick();
		Fixture.idle();
		Dialog months = ShadowDialog.getLatestDialog();
		((View) months.findViewById(android.R.id.text1).getParent()).findViewWithTag("next").performClick();
		months.findViewById(android.R.id.button1).performClick();
		Fixture.idle();
		// Next month now has both lines: Food keeps its 70 instead of taking the copied 100, and
		// Transport gets 50 from this month.
		assertEquals(2, f.getListAdapter().getCount());
		assertEquals("Food", rowText(f, 0, R.id.category));
		assertEquals(Constants.Currency(70, "RUB"), rowText(f, 0, R.id.total));
		assertEquals("Transport", rowText(f, 1, R.id.category));
		assertEquals(Constants.Currency(50, "RUB"), rowText(f, 1, R.id.total));

		// a swipe goes back to the month copied from, which is unchanged
		f.onLeftToRightSwipe();
		Fixture.idle();
		assertEquals(2, f.getListAdapter().getCount());
		// Still two lines there, and Food still plans 100.
		assertEquals(Constants.Currency(100, "RUB"), rowText(f, 0, R.id.total));
	}
}
