package com.midabex.homebuh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Currencies and exchange through the app's editors and lists. */
@RunWith(RobolectricTestRunner.class)
public class CurrencyTest {

	ContentResolver cr;
	String rub, acc;

	@Before
	public void setUp() {
		cr = Fixture.app().getContentResolver();
		Fixture.user("Ann");
		rub = Fixture.currency(1, "RUB", true);
		acc = Fixture.account("Wallet");
	}

	@Test
	public void newDefaultCurrencyLeavesOneDefault() {
		CurrencyEditor a = editor(2);
		((CheckBox) a.findViewById(R.id.curdef)).setChecked(true);
		a.findViewById(R.id.button1).performClick();
		ShadowLooper.idleMainLooper();

		Cursor c = cr.query(HomeBuh.Currency.CONTENT_URI, new String[]{"CurrencyList"}, "CurDefault=1", null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(2, c.getLong(0));
		c.close();
		// with USD as the default, RUB is rated the other way round
		assertEquals("1", value(HomeBuh.Currency.CONTENT_URI, "mRate", "CurrencyList=1"));
	}

	@Test
	public void exchangeMovesMoneyBetweenCurrencies() {
		String usd = Fixture.currency(2, "USD", false);
		ExchangeEditor a = Robolectric.buildActivity(ExchangeEditor.class,
				new Intent(Intent.ACTION_INSERT, HomeBuh.Exchange.CONTENT_URI)).setup().get();
		a.setSpinnerId((Spinner) a.findViewById(R.id.numcurrencyout), Long.valueOf(rub));
		a.setSpinnerId((Spinner) a.findViewById(R.id.numcurrencyin), Long.valueOf(usd));
		ShadowLooper.idleMainLooper();
		((EditText) a.findViewById(R.id.moneyout)).setText("900");
		((EditText) a.findViewById(R.id.moneyin)).setText("10");
		a.findViewById(R.id.button1).performClick();
		ShadowLooper.idleMainLooper();

		assertEquals(-900, balance(rub), 0.001);
		assertEquals(10, balance(usd), 0.001);
	}

	@Test
	public void copyOldBelarusianRubles() {
		String byr = Fixture.currency(19, "BYR", false);
		expense(byr, 250000);
		ContentValues r = new ContentValues();
		r.put("MyCurrency", byr);
		r.put("MyDate", 1400000000L);
		r.put("Rate", 300.0);
		cr.insert(HomeBuh.Rate.CONTENT_URI, r);

		CurrencyEditor a = editor(181);
		a.findViewById(R.id.button1).performClick();
		ShadowLooper.idleMainLooper();
		// the editor offers to copy the old currency's data
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		// amounts / 10000; the rate of 1 RUB = 300 BYR becomes 1 RUB = 0.03 BYN
		String byn = value(HomeBuh.Currency.CONTENT_URI, "_id", "CurrencyList=181");
		Fixture.app().setCurrentCurrency(byn, null);
		assertEquals(25, Double.parseDouble(value(HomeBuh.Expenses.CONTENT_URI, "Money", null)), 0.0001);
		assertEquals(0.03, Double.parseDouble(value(HomeBuh.Rate.CONTENT_URI, "Rate", "MyCurrency=" + byn)), 0.0001);
	}

	@Test
	public void pickerSwitchesTheListCurrency() {
		String usd = Fixture.currency(2, "USD", false);
		expense(rub, 150);
		expense(usd, 7);
		BaseNavigationActivity a = Robolectric.buildActivity(BaseNavigationActivity.class,
				new Intent().setData(HomeBuh.Expenses.CONTENT_URI)).setup().get();
		ShadowLooper.idleMainLooper();
		TextView total = (TextView) a.findViewById(R.id.footer_total);
		assertTrue(total.getText().toString(), total.getText().toString().contains("150"));

		View picker = Shadows.shadowOf(a).getOptionsMenu().findItem(10).getActionView();
		picker.findViewById(R.id.currency_change).performClick();
		a.setSpinnerId((Spinner) picker.findViewById(R.id.spinner1), Long.valueOf(usd));
		ShadowLooper.idleMainLooper();
		assertTrue(total.getText().toString(), total.getText().toString().contains("7.00"));
		assertFalse(total.getText().toString(), total.getText().toString().contains("150"));
		assertEquals(usd, Fixture.app().getCurrentCurrency());
	}

	@Test
	public void deletingTheDefaultFromTheListMakesAnotherDefault() {
		String usd = Fixture.currency(2, "USD", false);
		String eur = Fixture.currency(51, "EUR", false);
		BaseNavigationActivity a = Robolectric.buildActivity(BaseNavigationActivity.class,
				new Intent().setData(HomeBuh.Currency.CONTENT_URI)).setup().get();
		ShadowLooper.idleMainLooper();
		((ViewPager) a.findViewById(R.id.viewpager)).setCurrentItem(2);
		ShadowLooper.idleMainLooper();
		ListView list = ((CurrencyListFragment) a.getFragmentManager().findFragmentByTag(
				TabFragment.makeFragmentName(R.id.viewpager, 2))).getListView();
		// context menu of the first row (RUB, the default): Change, Delete
		list.showContextMenuForChild(list.getChildAt(0));
		Shadows.shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
		ShadowLooper.idleMainLooper();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		assertEquals(usd, value(HomeBuh.Currency.CONTENT_URI, "_id", "CurDefault=1"));
		assertEquals(usd, Fixture.app().getDefaultCurrency());
		// EUR is now rated in dollars: 1 EUR = rate x USD
		assertEquals("0", value(Uri.withAppendedPath(HomeBuh.Currency.CONTENT_URI, eur), "mRate", null));
	}

	void expense(String currency, double money) {
		ContentValues e = new ContentValues();
		e.put("Account", acc);
		e.put("Category", value(HomeBuh.Category.CONTENT_URI, "_id", "Category='Food'"));
		e.put("NumCurrency", currency);
		e.put("MyDate", 1400000000L);
		e.put("Money", money);
		e.put("Quantity", 1.0);
		cr.insert(HomeBuh.Expenses.CONTENT_URI, e);
	}

	CurrencyEditor editor(long listId) {
		CurrencyEditor a = Robolectric.buildActivity(CurrencyEditor.class,
				new Intent(Intent.ACTION_INSERT, HomeBuh.Currency.CONTENT_URI)).setup().get();
		a.setSpinnerId((Spinner) a.findViewById(R.id.curlist), listId);
		ShadowLooper.idleMainLooper();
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

	String value(Uri uri, String column, String where) {
		Cursor c = cr.query(uri, new String[]{column}, where, null, null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}
}
