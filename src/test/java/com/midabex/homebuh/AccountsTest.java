package com.midabex.homebuh;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Issue 11: the drawer's Accounts section (accounts, movements by date, transfers). */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

	static ActivityController<BaseNavigationActivity> navc;
	String card;

	@Before
	public void setUp() {
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		Fixture.user("u");
		Fixture.currency(1, "RUB", true);
		card = Fixture.account("Card");
	}

	@Test
	public void balancesOfAnAccount() throws Exception {
		Activity nav = open(HomeBuh.Accounts.CONTENT_URI);
		((BaseListFragment) tab(nav, 0)).fab.performClick();
		AccountEditor editor = (AccountEditor) follow(nav);
		((EditText) editor.findViewById(R.id.account)).setText("wallet");
		((EditText) editor.findViewById(R.id.edit_money)).setText("1000");
		finish(editor, R.id.button1);
		String wallet = Uri.parse(shadowOf(editor).getResultIntent().getAction()).getLastPathSegment();
		movement(HomeBuh.Expenses.CONTENT_URI, wallet, 200, 0);
		movement(HomeBuh.Incomes.CONTENT_URI, wallet, 50, 0);
		transfer(card, wallet, 100);
		idle();

		View row = row(list(tab(nav, 0)), "Wallet");
		assertEquals("RUB950.00", text(row, R.id.total));
		assertEquals("RUB50.00", text(row, R.id.incomes));
		assertEquals("RUB200.00", text(row, R.id.expenses));
		assertEquals("Exp.: 200.00\nInc.: 50.00\nTotal: 850.00", text(tab(nav, 0).getView(), R.id.footer_total));

		// a zero opening balance removes it
		tap(row.findViewById(R.id.incomes));
		editor = (AccountEditor) follow(nav);
		((EditText) editor.findViewById(R.id.edit_money)).setText("0");
		finish(editor, R.id.button1);
		assertEquals("RUB-50.00", text(row(list(tab(nav, 0)), "Wallet"), R.id.total));
	}

	@Test
	public void sameNameIsRefused() {
		Activity nav = open(HomeBuh.Accounts.CONTENT_URI);
		((BaseListFragment) tab(nav, 0)).fab.performClick();
		AccountEditor editor = (AccountEditor) follow(nav);
		((EditText) editor.findViewById(R.id.account)).setText("card");
		editor.findViewById(R.id.button1).performClick();
		idle();
		assertEquals(editor.getText(R.string.account_edit_account_exists), shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(editor.isFinishing());
		assertEquals(1, list(tab(nav, 0)).getAdapter().getCount());
	}

	@Test
	public void filterNarrowsMovements() throws Exception {
		String cash = Fixture.account("Cash");
		movement(HomeBuh.Expenses.CONTENT_URI, card, 10, 0);
		movement(HomeBuh.Expenses.CONTENT_URI, cash, 20, 0);
		movement(HomeBuh.Expenses.CONTENT_URI, cash, 30, -10);
		Activity nav = open(HomeBuh.Accounts.CONTENT_URI);
		((TabFragment) nav.getFragmentManager().findFragmentById(R.id.content_frame)).mViewPager.setCurrentItem(1);
		idle();
		assertEquals(3, list(tab(nav, 1)).getAdapter().getCount());

		shadowOf(nav).clickMenuItem(3);
		AccountFilter filter = (AccountFilter) follow(nav);
		((CheckBox) filter.findViewById(R.id.use_account)).setChecked(true);
		select((Spinner) filter.findViewById(R.id.account), cash);
		((CheckBox) filter.findViewById(R.id.use_date_from)).setChecked(true);
		finish(filter, R.id.button1);

		List<View> rows = rows(list(tab(nav, 1)));
		assertEquals(1, rows.size());
		assertEquals("Cash", text(rows.get(0), R.id.account));
		assertEquals("RUB20.00", text(rows.get(0), R.id.expenses));
	}

	@Test
	public void transferMovesTheAmount() {
		String cash = Fixture.account("Cash");
		Activity nav = open(HomeBuh.Accounts.CONTENT_URI);
		((TabFragment) nav.getFragmentManager().findFragmentById(R.id.content_frame)).mViewPager.setCurrentItem(2);
		idle();
		((BaseListFragment) tab(nav, 2)).fab.performClick();
		TransferEditor editor = (TransferEditor) follow(nav);
		((EditText) editor.findViewById(R.id.mymoney)).setText("30");
		select((Spinner) editor.findViewById(R.id.account_out), card);
		select((Spinner) editor.findViewById(R.id.account_in), card);
		editor.findViewById(R.id.button1).performClick();
		assertEquals(editor.getText(R.string.transfer_edit_same_accounts), shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		select((Spinner) editor.findViewById(R.id.account_in), cash);
		finish(editor, R.id.button1);

		((TabFragment) nav.getFragmentManager().findFragmentById(R.id.content_frame)).mViewPager.setCurrentItem(0);
		idle();
		assertEquals("RUB-30.00", text(row(list(tab(nav, 0)), "Card"), R.id.total));
		assertEquals("RUB30.00", text(row(list(tab(nav, 0)), "Cash"), R.id.total));
	}

	/** An expense or income of today plus the given days, written as the editors write it. */
	static void movement(Uri table, String account, double money, int days) throws ParseException {
		ContentValues v = new ContentValues();
		v.put("Account", account);
		v.put("NumCurrency", Fixture.app().getCurrentCurrency());
		v.put("Money", money);
		v.put("MyDate", today() + days * 86400L);
		Fixture.app().getContentResolver().insert(table, v);
	}

	static void transfer(String from, String to, double money) throws ParseException {
		ContentValues v = new ContentValues();
		v.put("AccountOut", from);
		v.put("AccountIn", to);
		v.put("NumCurrency", Fixture.app().getCurrentCurrency());
		v.put("MyMoney", money);
		v.put("MyDate", today());
		Fixture.app().getContentResolver().insert(HomeBuh.AccountTransfer.CONTENT_URI, v);
	}

	static long today() throws ParseException {
		return Constants.str2unix(Fixture.app(),
				android.text.format.DateFormat.getDateFormat(Fixture.app()).format(new java.util.Date()));
	}

	/** The section as the legacy tile screen starts it: BaseNavigationActivity with its URI. */
	static Activity open(Uri section) {
		navc = Robolectric.buildActivity(BaseNavigationActivity.class, new Intent().setData(section)).setup();
		idle();
		return navc.get();
	}

	static Fragment tab(Activity nav, int i) {
		return nav.getFragmentManager().findFragmentByTag(TabFragment.makeFragmentName(R.id.viewpager, i));
	}

	static ListView list(Fragment f) {
		return (ListView) f.getView().findViewById(android.R.id.list);
	}

	/** The rows of a list as it draws them (groups of an expandable list), without header or footer. */
	static List<View> rows(ListView list) {
		List<View> rows = new ArrayList<View>();
		ListAdapter adapter = list.getAdapter();
		for (int i = list.getHeaderViewsCount(); i < adapter.getCount() - list.getFooterViewsCount(); i++)
			rows.add(adapter.getView(i, null, list));
		return rows;
	}

	static View row(ListView list, String account) {
		for (View row : rows(list))
			if (account.equals(text(row, R.id.account)))
				return row;
		throw new AssertionError("no row " + account);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** A tap on a view goes to the nearest view that takes clicks. */
	static void tap(View v) {
		while (!v.hasOnClickListeners())
			v = (View) v.getParent();
		v.performClick();
	}

	static void select(Spinner spinner, String id) {
		for (int i = 0; i < spinner.getCount(); i++)
			if (spinner.getItemIdAtPosition(i) == Long.parseLong(id))
				spinner.setSelection(i);
	}

	/** The activity the navigation activity (or the given one) started last, created as Android would. */
	static Activity follow(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		try {
			Activity a = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
					.asSubclass(Activity.class), next).setup().get();
			idle();
			return a;
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Clicks a button of the sub-activity and hands its result back to the navigation activity. */
	static void finish(Activity sub, int button) {
		sub.findViewById(button).performClick();
		idle();
		ShadowActivity.IntentForResult started = shadowOf(navc.get()).getNextStartedActivityForResult();
		navc.pause();
		shadowOf(navc.get()).receiveResult(started.intent, shadowOf(sub).getResultCode(), shadowOf(sub).getResultIntent());
		navc.resume();
		idle();
	}

	static void idle() {
		ShadowLooper.idleMainLooper();
	}
}
