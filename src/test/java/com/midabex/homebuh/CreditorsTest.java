/*
 * Robolectric tests of the creditors section: a debt with repayments, the payment schedule
 * computed in the debt editor, and the status filter of the debt list. setUp runs AsyncTasks
 * inline and creates user u, RUB as default, the account Card and the person Bob. debt() inserts
 * debts directly, and debts() picks the debt rows out of the list.
 */
package com.midabex.homebuh;

import android.content.ContentValues;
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

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Creditors and debtors, their repayments and the payment table. */
@RunWith(RobolectricTestRunner.class)
public class CreditorsTest {

	String card;
	String bob;

	@Before
	public void setUp() {
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		Fixture.user("u");
		Fixture.currency(1, "RUB", true);
		card = Fixture.account("Card");
		ContentValues v = new ContentValues();
		v.put("Category", "Bob");
		// Bob is a row in the creditors category table, and his id goes into the Category column
		// of the inserted debts.
		bob = Fixture.id(Fixture.app().getContentResolver().insert(HomeBuh.Category.CREDITORS_URI, v));
	}

	@Test
	public void debtWithTwoRepayments() {
		ActivityController<BaseNavigationActivity> nav = Fixture.section(HomeBuh.Creditors.CONTENT_URI);
		content(nav).fab.performClick();
		CreditorsEditor editor = Fixture.follow(nav.get());
		// the typed name selects the one person of that name
		Fixture.type(editor, R.id.category_auto, "Bob");
		Fixture.type(editor, R.id.mymoney, "1000");
		// "Return credit" saves the debt and opens its repayments
		Fixture.click(editor, R.id.return_credit);
		Fixture.returnResult(nav, editor);
		for (String money : new String[] { "300", "200" }) {
			content(nav).fab.performClick();
			CreditorsBackEditor back = Fixture.follow(nav.get());
			Fixture.type(back, R.id.mymoney, money);
			Fixture.click(back, R.id.button1);
			Fixture.returnResult(nav, back);
		}
		assertTrue(content(nav) instanceof CreditorsBackListFragment);
		assertEquals("Count: 2", Fixture.text(content(nav).getView(), R.id.footer_count));
		// The two rows add up to 300 + 200 = 500.
		assertEquals("Total: RUB500.00", Fixture.text(content(nav).getView(), R.id.footer_total));

		nav.get().onBackPressed();
		Fixture.idle();
		List<View> debts = debts(nav);
		assertEquals(1, debts.size());
		assertEquals("RUB500.00", Fixture.text(debts.get(0), R.id.total));
		// Rest is 1000 − 300 − 200 = 500.
		assertEquals("RUB500.00", Fixture.text(debts.get(0), R.id.rest));
	}

	@Test
	public void payTable() {
		ActivityController<BaseNavigationActivity> nav = Fixture.section(HomeBuh.Creditors.CONTENT_URI);
		content(nav).fab.performClick();
		CreditorsEditor editor = Fixture.follow(nav.get());
		Fixture.type(editor, R.id.mymoney, "1200");
		Fixture.type(editor, R.id.percent, "12");
		((Spinner) editor.findViewById(R.id.percentstr)).setSelection(1);
		// Lets the spinner's selection listener run before the period is typed.
		Fixture.idle();
		Fixture.type(editor, R.id.period, "12");
		((CheckBox) editor.findViewById(R.id.annuitet)).setChecked(true);
		Fixture.click(editor, R.id.table_back);
		BaseListActivity table = Fixture.follow(editor);
		List<View> months = Fixture.rows(Fixture.content(table));
		assertEquals(12, months.size());
		for (View month : months)
			assertEquals("106.62", Fixture.text(month, R.id.money));
		// 106.62 matches 1200 × 0.01 / (1 − 1.01^−12), a rate of 1% a month over 12 months; the
		// payments carry 79.42 of interest.
		assertEquals("Total: 1,279.42 ( 1,200.00 + 79.42 ) ", Fixture.text(Fixture.content(table).getView(), R.id.footer_total));

		((CheckBox) editor.findViewById(R.id.annuitet)).setChecked(false);
		Fixture.click(editor, R.id.table_back);
		table = Fixture.follow(editor);
		months = Fixture.rows(Fixture.content(table));
		for (View month : months)
			assertTrue(Fixture.text(month, R.id.percent).startsWith("( 100.00 + "));
		// Without annuity, each month repays 1200 / 12 = 100.00 of principal plus that month's
		// interest, and nothing remains after month 12.
		assertEquals("Remaining: 0.00", Fixture.text(months.get(11), R.id.rest));

		// without interest the annuity is the sum in equal parts
		Fixture.type(editor, R.id.percent, "0");
		((CheckBox) editor.findViewById(R.id.annuitet)).setChecked(true);
		Fixture.click(editor, R.id.table_back);
		months = Fixture.rows(Fixture.content(Fixture.follow(editor)));
		// Without interest: 1200 / 12 = 100.00.
		assertEquals("100.00", Fixture.text(months.get(0), R.id.money));
	}

	@Test
	public void filterByStatus() {
		debt(500, 0);
		debt(700, 1);
		ActivityController<BaseNavigationActivity> nav = Fixture.section(HomeBuh.Creditors.CONTENT_URI);
		assertEquals(2, debts(nav).size());

		shadowOf(nav.get()).clickMenuItem(3);
		CreditorsFilter filter = Fixture.follow(nav.get());
		((CheckBox) filter.findViewById(R.id.use_status)).setChecked(true);
		((Spinner) filter.findViewById(R.id.status)).setSelection(1);
		Fixture.click(filter, R.id.button1);
		Fixture.returnResult(nav, filter);
		List<View> debts = debts(nav);
		assertEquals(1, debts.size());
		assertEquals("RUB700.00", Fixture.text(debts.get(0), R.id.money));
	}

	void debt(double money, int status) {
		ContentValues v = new ContentValues();
		v.put("Account", card);
		v.put("Category", bob);
		v.put("NumCurrency", Fixture.app().getCurrentCurrency());
		v.put("Money", money);
		v.put("MyDate", Fixture.today());
		// Interest and annuity fields are zero, so the debt is a plain amount.
		v.put("DebtPercent", 0);
		v.put("PercentStr", 0);
		v.put("PercentPeriod", 0);
		v.put("PercentPeriodStr", 0);
		v.put("DebtTypeAnn", 0);
		v.put("DebtStatus", status);
		Fixture.app().getContentResolver().insert(HomeBuh.Creditors.CONTENT_URI, v);
	}

	static BaseListFragment content(ActivityController<BaseNavigationActivity> nav) {
		return (BaseListFragment) Fixture.content(nav.get());
	}

	/** The debt rows of the list (the date headers left out). */
	static List<View> debts(ActivityController<BaseNavigationActivity> nav) {
		List<View> debts = new ArrayList<View>();
		for (View row : Fixture.rows(content(nav)))
			if (row.findViewById(R.id.rest) != null)
				debts.add(row);
		return debts;
	}
}
