/*
 * Robolectric tests that open the accounts section of the navigation screen, drive its editors,
 * filter and tabs through Fixture helpers, then read the shown totals. setUp runs AsyncTasks
 * inline and gives every test a user, RUB as the default currency and the account Card. Tab 0
 * lists accounts, tab 1 movements and tab 2 transfers. The static helpers insert expenses, incomes
 * and transfers straight through the content resolver, and find rows and clickable views for the
 * tests.
 */
package com.midabex.homebuh;

import android.content.ContentValues;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The drawer's Accounts section (accounts, movements by date, transfers). */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

	String card;

	@Before
	public void setUp() {
		// Runs AsyncTask work on the calling thread, so list contents are ready after each step.
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		Fixture.user("u");
		Fixture.currency(1, "RUB", true);
		card = Fixture.account("Card");
	}

	@Test
	public void balancesOfAnAccount() {
		ActivityController<BaseNavigationActivity> nav = Fixture.section(HomeBuh.Accounts.CONTENT_URI);
		((BaseListFragment) Fixture.tab(nav.get(), 0)).fab.performClick();
		AccountEditor editor = Fixture.follow(nav.get());
		Fixture.type(editor, R.id.account, "wallet");
		Fixture.type(editor, R.id.edit_money, "1000");
		Fixture.click(editor, R.id.button1);
		Fixture.returnResult(nav, editor);
		// The editor returns the new account's URI as its result action; the last segment is the
		// id used for the movements.
		String wallet = Uri.parse(shadowOf(editor).getResultIntent().getAction()).getLastPathSegment();
		movement(HomeBuh.Expenses.CONTENT_URI, wallet, 200, 0);
		movement(HomeBuh.Incomes.CONTENT_URI, wallet, 50, 0);
		transfer(card, wallet, 100);
		Fixture.idle();

		View row = row(nav, "Wallet");
		// Wallet: opening 1000 − expense 200 + income 50 + transfer in 100 = 950. The incomes and
		// expenses columns count only the movements.
		assertEquals("RUB950.00", Fixture.text(row, R.id.total));
		assertEquals("RUB50.00", Fixture.text(row, R.id.incomes));
		assertEquals("RUB200.00", Fixture.text(row, R.id.expenses));
		// The footer sums all accounts: Wallet 950 plus Card −100 after its transfer out gives
		// 850.
		assertEquals("Exp.: 200.00\nInc.: 50.00\nTotal: 850.00", Fixture.text(Fixture.tab(nav.get(), 0).getView(), R.id.footer_total));

		// a zero opening balance removes it
		tap(row.findViewById(R.id.incomes));
		editor = Fixture.follow(nav.get());
		Fixture.type(editor, R.id.edit_money, "0");
		Fixture.click(editor, R.id.button1);
		Fixture.returnResult(nav, editor);
		// Without the opening balance: −200 + 50 + 100 = −50.
		assertEquals("RUB-50.00", Fixture.text(row(nav, "Wallet"), R.id.total));
	}

	@Test
	public void sameNameIsRefused() {
		ActivityController<BaseNavigationActivity> nav = Fixture.section(HomeBuh.Accounts.CONTENT_URI);
		((BaseListFragment) Fixture.tab(nav.get(), 0)).fab.performClick();
		AccountEditor editor = Fixture.follow(nav.get());
		Fixture.type(editor, R.id.account, "card");
		Fixture.click(editor, R.id.button1);
		// Typed in lower case, card still clashes with Card. The editor stays open and no account
		// is added.
		assertEquals(editor.getString(R.string.account_edit_account_exists), Fixture.dialogMessage());
		assertFalse(editor.isFinishing());
		assertEquals(1, Fixture.list(Fixture.tab(nav.get(), 0)).getAdapter().getCount());
	}

	@Test
	public void filterNarrowsMovements() {
		String cash = Fixture.account("Cash");
		movement(HomeBuh.Expenses.CONTENT_URI, card, 10, 0);
		movement(HomeBuh.Expenses.CONTENT_URI, cash, 20, 0);
		// Dated ten days back; this is the Cash movement that the date-from condition leaves out
		// below.
		movement(HomeBuh.Expenses.CONTENT_URI, cash, 30, -10);
		ActivityController<BaseNavigationActivity> nav = Fixture.section(HomeBuh.Accounts.CONTENT_URI);
		showTab(nav, 1);
		assertEquals(3, Fixture.list(Fixture.tab(nav.get(), 1)).getAdapter().getCount());

		// Menu item 3 opens the movements filter.
		shadowOf(nav.get()).clickMenuItem(3);
		AccountFilter filter = Fixture.follow(nav.get());
		((CheckBox) filter.findViewById(R.id.use_account)).setChecked(true);
		Fixture.select((Spinner) filter.findViewById(R.id.account), cash);
		((CheckBox) filter.findViewById(R.id.use_date_from)).setChecked(true);
		Fixture.click(filter, R.id.button1);
		Fixture.returnResult(nav, filter);

		List<View> rows = Fixture.rows(Fixture.tab(nav.get(), 1));
		assertEquals(1, rows.size());
		assertEquals("Cash", Fixture.text(rows.get(0), R.id.account));
		// Of Card 10, Cash 20 and Cash 30 ten days back, only Cash 20 passes both the account and
		// the date-from condition.
		assertEquals("RUB20.00", Fixture.text(rows.get(0), R.id.expenses));
	}

	@Test
	public void transferMovesTheAmount() {
		String cash = Fixture.account("Cash");
		ActivityController<BaseNavigationActivity> nav = Fixture.section(HomeBuh.Accounts.CONTENT_URI);
		showTab(nav, 2);
		((BaseListFragment) Fixture.tab(nav.get(), 2)).fab.performClick();
		TransferEditor editor = Fixture.follow(nav.get());
		Fixture.type(editor, R.id.mymoney, "30");
		Fixture.select((Spinner) editor.findViewById(R.id.account_out), card);
		Fixture.select((Spinner) editor.findViewById(R.id.account_in), card);
		Fixture.click(editor, R.id.button1);
		// The same account on both sides is refused with a dialog, and the editor stays open for
		// another choice.
		assertEquals(editor.getString(R.string.transfer_edit_same_accounts), Fixture.dialogMessage());
		Fixture.select((Spinner) editor.findViewById(R.id.account_in), cash);
		Fixture.click(editor, R.id.button1);
		Fixture.returnResult(nav, editor);

		showTab(nav, 0);
		// A transfer of 30 takes the source to −30 and the target to 30.
		assertEquals("RUB-30.00", Fixture.text(row(nav, "Card"), R.id.total));
		assertEquals("RUB30.00", Fixture.text(row(nav, "Cash"), R.id.total));
	}

	/** An expense or income of today plus the given days, without a category. */
	static void movement(Uri table, String account, double money, int days) {
		// days × 86400 seconds shifts the date by whole days, so −10 gives ten days before today.
		Fixture.movement(table, account, null, Fixture.app().getCurrentCurrency(), money, Fixture.today() + days * 86400L);
	}

	static void transfer(String from, String to, double money) {
		ContentValues v = new ContentValues();
		v.put("AccountOut", from);
		v.put("AccountIn", to);
		v.put("NumCurrency", Fixture.app().getCurrentCurrency());
		v.put("MyMoney", money);
		v.put("MyDate", Fixture.today());
		Fixture.app().getContentResolver().insert(HomeBuh.AccountTransfer.CONTENT_URI, v);
	}

	static void showTab(ActivityController<BaseNavigationActivity> nav, int i) {
		((TabFragment) Fixture.content(nav.get())).mViewPager.setCurrentItem(i);
		// Idle lets the newly shown tab load before its rows are read.
		Fixture.idle();
	}

	/** The row of an account in the accounts tab. */
	static View row(ActivityController<BaseNavigationActivity> nav, String account) {
		for (View row : Fixture.rows(Fixture.tab(nav.get(), 0)))
			if (account.equals(Fixture.text(row, R.id.account)))
				return row;
		// Fails the test, naming the account, when no row shows it.
		throw new AssertionError("no row " + account);
	}

	/** A tap on a view goes to the nearest view that takes clicks. */
	static void tap(View v) {
		// Climbs from a child, such as the incomes text, to the parent that holds the click
		// listener.
		while (!v.hasOnClickListeners())
			v = (View) v.getParent();
		v.performClick();
	}
}
