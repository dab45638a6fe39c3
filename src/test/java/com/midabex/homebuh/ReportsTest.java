/*
 * Covers exchange rates and the report list. setUp makes AsyncTasks run inline and creates a user,
 * a default RUB currency, a second USD currency and one account. The rate test enters a USD rate
 * through RateEditor and reads it back from the first tab. The report test seeds two expenses, an
 * income, a start balance and two rates. report() then builds each of four reports through its
 * filter screen, waits for the viewer intent, checks that the stored file is encrypted, and
 * returns the HTML that ReportView loads. Finally the list is emptied, one report from its context
 * menu and the rest with delete all, leaving the report folder empty.
 */
package com.midabex.homebuh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.function.BooleanSupplier;

/** Rates (Currency section, first tab) and the four reports of ReportListFragment. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
	/**
	 * The two dates are ten days (864000 seconds) apart; the rate report's difference of 0.5000
	 * comes from the rates dated on these two days.
	 */
	static final long D1 = 1704844800L; // 2024-01-10 UTC
	static final long D2 = 1705708800L; // 2024-01-20 UTC

	String rub, usd, acc;

	@Before
	public void setUp() {
		// AsyncTask work runs on the calling thread, so results exist right after the clicks that
		// start them.
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		Fixture.user("Ann");
		rub = Fixture.currency(1, "RUB", true);
		usd = Fixture.currency(2, "USD", false);
		acc = Fixture.account("Cash");
	}

	/** The report is written on a thread of its own, which no looper runs: polls for its result. */
	static void waitFor(BooleanSupplier done) {
		// Up to 3000 rounds with a 10 ms sleep, about 30 seconds, before failing. Each round first
		// idles, so work posted by the report thread can run.
		for (int i = 0; i < 3000; i++) {
			Fixture.idle();
			if (done.getAsBoolean()) return;
			try { Thread.sleep(10); } catch (InterruptedException e) { }
		}
		fail("timed out");
	}

	@Test
	public void rateFromEditorShowsInRateTab() {
		ActivityController<BaseNavigationActivity> nav = Fixture.section(HomeBuh.Currency.CONTENT_URI);
		RateListFragment list = (RateListFragment) Fixture.tab(nav.get(), 0);
		list.fab.performClick();
		RateEditor ed = Fixture.follow(nav.get());
		// The rate is entered for USD, the currency that is not the default.
		Fixture.select((Spinner) ed.findViewById(R.id.numcurrency), usd);
		Fixture.type(ed, R.id.rate, "75.5");
		ed.findViewById(R.id.button1).performClick();
		Fixture.returnResult(nav, ed);
		assertEquals(1, list.getListAdapter().getCount());
		View row = Fixture.rows(list).get(0);
		assertEquals("USD", Fixture.text(row, R.id.currency));
		// The typed 75.5 is listed with four decimals as 75.5000.
		assertEquals("75.5000", Fixture.text(row, R.id.rate));
	}

	/** Builds one report through its filter screen (four decimals ticked where it has the box) and returns the HTML ReportView shows. */
	static String report(ActivityController<BaseNavigationActivity> nav, int id, Class<? extends Activity> filter) {
		// The menu item must be handled and must open the given filter class, or the asserts below
		// fail.
		assertTrue(shadowOf(nav.get()).clickMenuItem(id));
		Activity f = Fixture.follow(nav.get());
		assertTrue(filter.isInstance(f));
		CheckBox digits = (CheckBox) f.findViewById(R.id.digits);
		// Filters without the digits box produce two decimals, and the HTML check below depends on
		// that difference.
		if (digits != null)
			digits.setChecked(true);
		f.findViewById(R.id.button1).performClick();
		Fixture.returnResult(nav, f);
		// A one-element array lets the lambda keep the intent it found, since a lambda may only
		// capture effectively final locals.
		Intent[] view = new Intent[1];
		waitFor(() -> (view[0] = shadowOf(nav.get()).getNextStartedActivity()) != null);
		// The file is written under the Reports folder of the backupPath preference.
		assertTrue(view[0].getData().getPath().startsWith(
				android.preference.PreferenceManager.getDefaultSharedPreferences(nav.get()).getString("backupPath", "") + "/Reports/"));
		// encryptFiles is on by default: the file holds no plain HTML
		assertTrue(view[0].getData().getPath().endsWith(".encr"));
		try {
			assertFalse(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(view[0].getData().getPath()))).contains("<html>"));
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
		// The viewer is built from that same intent; because the file holds no plain HTML, the
		// HTML it loads into the WebView must come from reading the encrypted file.
		ReportView shown = Robolectric.buildActivity(ReportView.class, view[0]).setup().get();
		String html = shadowOf((WebView) shown.findViewById(R.id.report_web)).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains(digits != null ? "decimals: 4" : "decimals: 2"));
		return html;
	}

	@Test
	public void reportsHoldTheSums() {
		String food = Fixture.category(HomeBuh.Category.CATEGORYEXPENSES_URI, "Food");
		String salary = Fixture.category(HomeBuh.Category.CATEGORYINCOMES_URI, "Salary");
		Fixture.movement(HomeBuh.Expenses.CONTENT_URI, acc, food, rub, 100, D1);
		Fixture.movement(HomeBuh.Expenses.CONTENT_URI, acc, food, rub, 50.25, D2);
		Fixture.movement(HomeBuh.Incomes.CONTENT_URI, acc, salary, rub, 1000, D1);
		// The start balance of 500 is dated one day (86400 seconds) before D1.
		Fixture.startBalance(acc, rub, 500, D1 - 86400);
		Fixture.rate(usd, D1, 75.5);
		Fixture.rate(usd, D2, 76);

		ActivityController<BaseNavigationActivity> nav = Fixture.section(HomeBuh.REPORTLIST_CONTENT_URI);
		ReportListFragment reports = (ReportListFragment) Fixture.content(nav.get());

		// Expenses are 100 + 50.25 = 150.25, and the income of 1000 less those gives 849.75.
		String html = report(nav, 21, ExpIncRepFilter.class);
		assertTrue(html, html.contains("<td class=\"tfr\">150.25 RUB</td>"));
		assertTrue(html, html.contains("<td class=\"tfr\">849.75 RUB</td>"));
		html = report(nav, 23, BydateRepFilter.class);
		assertTrue(html, html.contains("<td class=\"tr\">1,000.00 RUB</td>"));
		assertTrue(html, html.contains("<td class=\"tfr\">849.75 RUB</td>"));
		// Adding the start balance: 500 + 1000 - 150.25 = 1349.75.
		html = report(nav, 22, RestRepFilter.class);
		assertTrue(html, html.contains("<td class=\"tfr\">1,349.75 RUB</td>"));
		html = report(nav, 20, RateReportFilter.class);
		// The USD rates of 75.5 and then 76 differ by 0.5, shown with four decimals.
		assertTrue(html, html.contains("76.0000RUB</td><td class=\"tr\">0.5000</td>"));
		assertTrue(html, html.contains("75.5000RUB</td>"));

		// all four are listed; one is deleted from its context menu, the rest with "delete all"
		assertEquals(4, reports.getListAdapter().getCount());
		// A menu item built with 1, whose menu info carries position 0, reaches
		// onContextItemSelected as a long press would, and one report is removed.
		reports.onContextItemSelected(new BaseListActivity.MenuItemAbstract(1) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
			}
		});
		assertEquals(3, reports.getListAdapter().getCount());
		// The delete all item asks first; the positive button confirms it, clearing both the list
		// and the files in reportFolder.
		assertTrue(shadowOf(nav.get()).clickMenuItem(16));
		Fixture.dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, reports.getListAdapter().getCount());
		assertEquals(0, reports.reportFolder.list().length);
	}
}
