package com.midabex.homebuh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ContextMenu;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/** Rates (Currency section, first tab) and the four reports of ReportListFragment. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
	static final long D1 = 1704844800L; // 2024-01-10 UTC
	static final long D2 = 1705708800L; // 2024-01-20 UTC

	String rub, usd, acc;

	@Before
	public void rows() {
		Fixture.user("Ann");
		rub = Fixture.currency(1, "RUB", true);
		usd = Fixture.currency(2, "USD", false);
		acc = Fixture.account("Cash");
	}

	static void waitFor(BooleanSupplier done) {
		for (int i = 0; i < 1000; i++) {
			ShadowLooper.idleMainLooper();
			if (done.getAsBoolean()) return;
			try { Thread.sleep(10); } catch (InterruptedException e) { }
		}
		fail("timed out");
	}

	static ActivityController<BaseNavigationActivity> open(Uri section) {
		ActivityController<BaseNavigationActivity> c = Robolectric.buildActivity(BaseNavigationActivity.class,
				new Intent(Fixture.app(), BaseNavigationActivity.class).setData(section)).setup();
		ShadowLooper.idleMainLooper();
		return c;
	}

	/** Runs the started sub-activity with the given screen work and returns its result to the caller, as Android does. */
	static <T extends Activity> T runForResult(ActivityController<BaseNavigationActivity> caller, Class<T> cls, java.util.function.Consumer<T> work) {
		Intent start = shadowOf(caller.get()).getNextStartedActivityForResult().intent;
		shadowOf(caller.get()).getNextStartedActivity();
		assertEquals(cls.getName(), start.getComponent().getClassName());
		T sub = Robolectric.buildActivity(cls, start).setup().get();
		work.accept(sub);
		caller.pause();
		shadowOf(caller.get()).receiveResult(start, shadowOf(sub).getResultCode(), shadowOf(sub).getResultIntent());
		caller.resume();
		return sub;
	}

	@Test
	public void rateFromEditorShowsInRateTab() {
		ActivityController<BaseNavigationActivity> nav = open(HomeBuh.Currency.CONTENT_URI);
		RateListFragment list = (RateListFragment) nav.get().getFragmentManager()
				.findFragmentByTag(TabFragment.makeFragmentName(R.id.viewpager, 0));
		list.fab.performClick();
		runForResult(nav, RateEditor.class, ed -> {
			Spinner cur = (Spinner) ed.findViewById(R.id.numcurrency);
			for (int i = 0; i < cur.getCount(); i++)
				if (cur.getItemIdAtPosition(i) == Long.parseLong(usd)) cur.setSelection(i);
			((EditText) ed.findViewById(R.id.rate)).setText("75.5");
			ed.findViewById(R.id.button1).performClick();
		});
		waitFor(() -> list.getListAdapter().getCount() == 1);
		View row = list.getListAdapter().getView(0, null, list.getListView());
		assertEquals("USD", ((TextView) row.findViewById(R.id.currency)).getText().toString());
		assertEquals("75.5000", ((TextView) row.findViewById(R.id.rate)).getText().toString());
	}

	static ContentValues money(String acc, String cat, double money, long date) {
		ContentValues v = new ContentValues();
		v.put("Account", acc);
		v.put("Category", cat);
		v.put("Money", money);
		v.put("MyDate", date);
		v.put("Quantity", 1);
		return v;
	}

	/** Builds one report through its filter screen (four decimals ticked) and returns the HTML ReportView shows. */
	static String report(ActivityController<BaseNavigationActivity> nav, ReportListFragment reports, int id, Class<? extends Activity> filter) {
		assertTrue(shadowOf(nav.get()).clickMenuItem(id));
		runForResult(nav, filter, f -> {
			((CheckBox) f.findViewById(R.id.digits)).setChecked(true);
			f.findViewById(R.id.button1).performClick();
		});
		Intent[] view = new Intent[1];
		waitFor(() -> (view[0] = shadowOf(nav.get()).getNextStartedActivity()) != null);
		assertTrue(view[0].getData().getPath().startsWith(
				android.preference.PreferenceManager.getDefaultSharedPreferences(nav.get()).getString("backupPath", "") + "/Reports/"));
		// encryptFiles is on by default: the file holds no plain HTML
		assertTrue(view[0].getData().getPath().endsWith(".encr"));
		try {
			assertFalse(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(view[0].getData().getPath()))).contains("<html>"));
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
		ReportView shown = Robolectric.buildActivity(ReportView.class, view[0]).setup().get();
		String html = shadowOf((WebView) shown.findViewById(R.id.report_web)).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("decimals: 4"));
		return html;
	}

	@Test
	public void reportsHoldTheSums() {
		android.content.ContentResolver cr = Fixture.app().getContentResolver();
		ContentValues v = new ContentValues();
		v.put("Category", "Food");
		String food = Fixture.id(cr.insert(HomeBuh.Category.CATEGORYEXPENSES_URI, v));
		v.put("Category", "Salary");
		String salary = Fixture.id(cr.insert(HomeBuh.Category.CATEGORYINCOMES_URI, v));
		cr.insert(HomeBuh.Expenses.CONTENT_URI, money(acc, food, 100, D1));
		cr.insert(HomeBuh.Expenses.CONTENT_URI, money(acc, food, 50.25, D2));
		cr.insert(HomeBuh.Incomes.CONTENT_URI, money(acc, salary, 1000, D1));
		v = new ContentValues();
		v.put("AccountSB", acc);
		v.put("NumCurrency", rub);
		v.put("MyDate", D1 - 86400);
		v.put("StartBalans", 500);
		cr.insert(HomeBuh.StartBalans.CONTENT_URI, v);
		for (long d : new long[] { D1, D2 }) {
			v = new ContentValues();
			v.put("MyCurrency", usd);
			v.put("MyDate", d);
			v.put("Rate", d == D1 ? 75.5 : 76);
			cr.insert(HomeBuh.Rate.CONTENT_URI, v);
		}

		ActivityController<BaseNavigationActivity> nav = open(HomeBuh.REPORTLIST_CONTENT_URI);
		ReportListFragment reports = (ReportListFragment) nav.get().getFragmentManager().findFragmentById(R.id.content_frame);

		String html = report(nav, reports, 21, ExpIncRepFilter.class);
		assertTrue(html, html.contains("<td class=\"tfr\">150.25 RUB</td>"));
		assertTrue(html, html.contains("<td class=\"tfr\">849.75 RUB</td>"));
		html = report(nav, reports, 23, BydateRepFilter.class);
		assertTrue(html, html.contains("<td class=\"tr\">1,000.00 RUB</td>"));
		assertTrue(html, html.contains("<td class=\"tfr\">849.75 RUB</td>"));
		html = report(nav, reports, 22, RestRepFilter.class);
		assertTrue(html, html.contains("<td class=\"tfr\">1,349.75 RUB</td>"));
		html = report(nav, reports, 20, RateReportFilter.class);
		assertTrue(html, html.contains("76.0000RUB</td><td class=\"tr\">0.5000</td>"));
		assertTrue(html, html.contains("75.5000RUB</td>"));

		// all four are listed; one is deleted from its context menu, the rest with "delete all"
		assertEquals(4, reports.getListAdapter().getCount());
		reports.onContextItemSelected(new BaseListActivity.MenuItemAbstract(1) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
			}
		});
		assertEquals(3, reports.getListAdapter().getCount());
		assertTrue(shadowOf(nav.get()).clickMenuItem(16));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(0, reports.getListAdapter().getCount());
		assertEquals(0, reports.reportFolder.list().length);
	}
}
