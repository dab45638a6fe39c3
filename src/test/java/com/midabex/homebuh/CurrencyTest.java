/*
 * Robolectric tests of currencies: adding a default currency, exchange between currencies, copying
 * old data into a new currency, switching the list currency from the menu, and deleting the
 * default from the currency tab. setUp runs AsyncTasks inline and creates user Ann, RUB as the
 * default currency (list entry 1) and the account Wallet. editor() opens a new-currency editor on
 * a given list entry. balance() reads Wallet's total in one currency through the accounts
 * provider.
 */
package com.midabex.homebuh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Currencies and exchange through the app's editors and lists. */
@RunWith(RobolectricTestRunner.class)
public class CurrencyTest {

	ContentResolver cr;
	String rub, acc;

	@Before
	public void setUp() {
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		cr = Fixture.app().getContentResolver();
		Fixture.user("Ann");
		rub = Fixture.currency(1, "RUB", true);
		acc = Fixture.account("Wallet");
	}

	@Test
	public void newDefaultCurrencyLeavesOneDefault() {
		CurrencyEditor a = editor(2);
		// Picking list entry 2 fills in its code, 840.
		assertEquals("Code: 840", ((TextView) a.findViewById(R.id.curcode)).getText().toString());
		((CheckBox) a.findViewById(R.id.curdef)).setChecked(true);
		Fixture.click(a, R.id.button1);

		Cursor c = cr.query(HomeBuh.Currency.CONTENT_URI, new String[]{"CurrencyList"}, "CurDefault=1", null, null);
		// Saving a new default leaves exactly one CurDefault=1 row: the new currency, with list id
		// 2.
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(2, c.getLong(0));
		c.close();
		// with USD as the default, RUB is rated the other way round
		assertEquals("1", Fixture.value(HomeBuh.Currency.CONTENT_URI, "mRate", "CurrencyList=1"));
	}

	@Test
	public void exchangeMovesMoneyBetweenCurrencies() {
		String usd = Fixture.currency(2, "USD", false);
		ExchangeEditor a = Robolectric.buildActivity(ExchangeEditor.class,
				new Intent(Intent.ACTION_INSERT, HomeBuh.Exchange.CONTENT_URI)).setup().get();
		// setSpinnerId picks spinner rows by id; idle lets their listeners run before the amounts
		// are typed.
		a.setSpinnerId((Spinner) a.findViewById(R.id.numcurrencyout), Long.valueOf(rub));
		a.setSpinnerId((Spinner) a.findViewById(R.id.numcurrencyin), Long.valueOf(usd));
		Fixture.idle();
		Fixture.type(a, R.id.moneyout, "900");
		Fixture.type(a, R.id.moneyin, "10");
		Fixture.click(a, R.id.button1);

		// The 900 RUB paid out and the 10 USD received land on Wallet's per-currency totals.
		assertEquals(-900, balance(rub), 0.001);
		assertEquals(10, balance(usd), 0.001);
	}

	@Test
	public void copyOldBelarusianRubles() {
		String byr = Fixture.currency(19, "BYR", false);
		// The expense and the rate are both in BYR, list entry 19; list entry 181 is the currency
		// the editor creates next.
		Fixture.movement(HomeBuh.Expenses.CONTENT_URI, acc, Fixture.category(HomeBuh.Category.CATEGORYEXPENSES_URI, "Food"), byr, 250000, 1400000000L);
		Fixture.rate(byr, 1400000000L, 300);

		CurrencyEditor a = editor(181);
		Fixture.click(a, R.id.button1);
		// the editor offers to copy the old currency's data
		Fixture.dialogButton(AlertDialog.BUTTON_POSITIVE);

		// amounts / 10000; the rate of 1 RUB = 300 BYR becomes 1 RUB = 0.03 BYN
		String byn = Fixture.value(HomeBuh.Currency.CONTENT_URI, "_id", "CurrencyList=181");
		Fixture.app().setCurrentCurrency(byn, null);
		assertEquals(25, Double.parseDouble(Fixture.value(HomeBuh.Expenses.CONTENT_URI, "Money", null)), 0.0001);
		assertEquals(0.03, Double.parseDouble(Fixture.value(HomeBuh.Rate.CONTENT_URI, "Rate", "MyCurrency=" + byn)), 0.0001);
	}

	@Test
	public void pickerSwitchesTheListCurrency() {
		String usd = Fixture.currency(2, "USD", false);
		String food = Fixture.category(HomeBuh.Category.CATEGORYEXPENSES_URI, "Food");
		Fixture.movement(HomeBuh.Expenses.CONTENT_URI, acc, food, rub, 150, 1400000000L);
		Fixture.movement(HomeBuh.Expenses.CONTENT_URI, acc, food, usd, 7, 1400000000L);
		BaseNavigationActivity a = Fixture.section(HomeBuh.Expenses.CONTENT_URI).get();
		TextView total = (TextView) a.findViewById(R.id.footer_total);
		assertTrue(total.getText().toString(), total.getText().toString().contains("150"));

		// Menu item 10 is the currency picker; its currency_change button is pressed before its
		// spinner is set.
		View picker = Shadows.shadowOf(a).getOptionsMenu().findItem(10).getActionView();
		picker.findViewById(R.id.currency_change).performClick();
		a.setSpinnerId((Spinner) picker.findViewById(R.id.spinner1), Long.valueOf(usd));
		Fixture.idle();
		// The footer now counts only the USD expense of 7 and drops the RUB 150, and the app's
		// current currency follows the choice.
		assertTrue(total.getText().toString(), total.getText().toString().contains("7.00"));
		assertFalse(total.getText().toString(), total.getText().toString().contains("150"));
		assertEquals(usd, Fixture.app().getCurrentCurrency());
	}

	@Test
	public void deletingTheDefaultFromTheListMakesAnotherDefault() {
		String usd = Fixture.currency(2, "USD", false);
		String eur = Fixture.currency(51, "EUR", false);
		BaseNavigationActivity a = Fixture.section(HomeBuh.Currency.CONTENT_URI).get();
		((ViewPager) a.findViewById(R.id.viewpager)).setCurrentItem(2);
		Fixture.idle();
		ListView list = ((CurrencyListFragment) Fixture.tab(a, 2)).getListView();
		// context menu of the first row (RUB, the default): Change, Delete
		list.showContextMenuForChild(list.getChildAt(0));
		// Position 1 of the context menu is Delete, and the positive button confirms it.
		Shadows.shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
		Fixture.idle();
		Fixture.dialogButton(AlertDialog.BUTTON_POSITIVE);

		assertEquals(usd, Fixture.value(HomeBuh.Currency.CONTENT_URI, "_id", "CurDefault=1"));
		// After RUB is deleted, both the provider and the app report USD as the default.
		assertEquals(usd, Fixture.app().getDefaultCurrency());
		// EUR is now rated in dollars: 1 EUR = rate x USD
		assertEquals("0", Fixture.value(Uri.withAppendedPath(HomeBuh.Currency.CONTENT_URI, eur), "mRate", null));
	}

	CurrencyEditor editor(long listId) {
		CurrencyEditor a = Robolectric.buildActivity(CurrencyEditor.class,
				new Intent(Intent.ACTION_INSERT, HomeBuh.Currency.CONTENT_URI)).setup().get();
		// The editor is opened to insert, and the chosen list entry decides the code that is shown
		// and saved.
		a.setSpinnerId((Spinner) a.findViewById(R.id.curlist), listId);
		Fixture.idle();
		return a;
	}

	/** The account's balance in a currency, as the account widget asks for it. */
	double balance(String currency) {
		Cursor c = cr.query(Uri.withAppendedPath(HomeBuh.Accounts.CONTENT_URI, acc), new String[]{"Total"},
				"AccountsDetails.Currency=" + currency, null, null);
		try {
			c.moveToFirst();
			return c.getDouble(0);
		} finally {
			c.close();
		}
	}
}
