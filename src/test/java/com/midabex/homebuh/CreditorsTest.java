package com.midabex.homebuh;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import static com.midabex.homebuh.AccountsTest.finish;
import static com.midabex.homebuh.AccountsTest.follow;
import static com.midabex.homebuh.AccountsTest.idle;
import static com.midabex.homebuh.AccountsTest.list;
import static com.midabex.homebuh.AccountsTest.open;
import static com.midabex.homebuh.AccountsTest.rows;
import static com.midabex.homebuh.AccountsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Issue 14: creditors and debtors, their repayments and the payment table. */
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
		bob = Fixture.id(Fixture.app().getContentResolver().insert(HomeBuh.Category.CREDITORS_URI, v));
	}

	@Test
	public void debtWithTwoRepayments() throws Exception {
		Activity nav = open(HomeBuh.Creditors.CONTENT_URI);
		content(nav).fab.performClick();
		CreditorsEditor editor = (CreditorsEditor) follow(nav);
		type(editor, "Bob");
		((EditText) editor.findViewById(R.id.mymoney)).setText("1000");
		// "Return credit" saves the debt and opens its repayments
		finish(editor, R.id.return_credit);
		for (String money : new String[] { "300", "200" }) {
			content(nav).fab.performClick();
			CreditorsBackEditor back = (CreditorsBackEditor) follow(nav);
			((EditText) back.findViewById(R.id.mymoney)).setText(money);
			finish(back, R.id.button1);
		}
		assertTrue(content(nav) instanceof CreditorsBackListFragment);
		assertEquals("Count: 2", text(content(nav).getView(), R.id.footer_count));
		assertEquals("Total: RUB500.00", text(content(nav).getView(), R.id.footer_total));

		nav.onBackPressed();
		idle();
		List<View> debts = debts(nav);
		assertEquals(1, debts.size());
		assertEquals("RUB500.00", text(debts.get(0), R.id.total));
		assertEquals("RUB500.00", text(debts.get(0), R.id.rest));
	}

	@Test
	public void payTable() throws Exception {
		Activity nav = open(HomeBuh.Creditors.CONTENT_URI);
		content(nav).fab.performClick();
		CreditorsEditor editor = (CreditorsEditor) follow(nav);
		((EditText) editor.findViewById(R.id.mymoney)).setText("1200");
		((EditText) editor.findViewById(R.id.percent)).setText("12");
		((Spinner) editor.findViewById(R.id.percentstr)).setSelection(1);
		idle();
		((EditText) editor.findViewById(R.id.period)).setText("12");
		((CheckBox) editor.findViewById(R.id.annuitet)).setChecked(true);
		editor.findViewById(R.id.table_back).performClick();
		Activity table = follow(editor);
		List<View> months = rows(list(fragment(table)));
		assertEquals(12, months.size());
		for (View month : months)
			assertEquals("106.62", text(month, R.id.money));
		assertEquals("Total: 1,279.42 ( 1,200.00 + 79.42 ) ", text(fragment(table).getView(), R.id.footer_total));

		((CheckBox) editor.findViewById(R.id.annuitet)).setChecked(false);
		editor.findViewById(R.id.table_back).performClick();
		table = follow(editor);
		months = rows(list(fragment(table)));
		for (View month : months)
			assertTrue(text(month, R.id.percent).startsWith("( 100.00 + "));
		assertEquals("Remaining: 0.00", text(months.get(11), R.id.rest));
	}

	@Test
	public void filterByStatus() throws Exception {
		debt(500, 0);
		debt(700, 1);
		Activity nav = open(HomeBuh.Creditors.CONTENT_URI);
		assertEquals(2, debts(nav).size());

		org.robolectric.Shadows.shadowOf(nav).clickMenuItem(3);
		CreditorsFilter filter = (CreditorsFilter) follow(nav);
		((CheckBox) filter.findViewById(R.id.use_status)).setChecked(true);
		((Spinner) filter.findViewById(R.id.status)).setSelection(1);
		finish(filter, R.id.button1);
		List<View> debts = debts(nav);
		assertEquals(1, debts.size());
		assertEquals("RUB700.00", text(debts.get(0), R.id.money));
	}

	void debt(double money, int status) throws Exception {
		ContentValues v = new ContentValues();
		v.put("Account", card);
		v.put("Category", bob);
		v.put("NumCurrency", Fixture.app().getCurrentCurrency());
		v.put("Money", money);
		v.put("MyDate", AccountsTest.today());
		v.put("DebtPercent", 0);
		v.put("PercentStr", 0);
		v.put("PercentPeriod", 0);
		v.put("PercentPeriodStr", 0);
		v.put("DebtTypeAnn", 0);
		v.put("DebtStatus", status);
		Fixture.app().getContentResolver().insert(HomeBuh.Creditors.CONTENT_URI, v);
	}

	static BaseListFragment content(Activity a) {
		return (BaseListFragment) a.getFragmentManager().findFragmentById(R.id.content_frame);
	}

	static Fragment fragment(Activity a) {
		return a.getFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** The debt rows of the list (the date headers left out). */
	static List<View> debts(Activity nav) {
		List<View> debts = new ArrayList<View>();
		for (View row : rows(list(content(nav))))
			if (row.findViewById(R.id.rest) != null)
				debts.add(row);
		return debts;
	}

	/** Types a person's name and waits for the name lookup, which runs on its own thread, to match it. */
	static void type(CreditorsEditor editor, String name) throws InterruptedException {
		BaseActivity.AutoCompleteTextViewCustom person = (BaseActivity.AutoCompleteTextViewCustom) editor.findViewById(R.id.category_auto);
		person.setText(name);
		for (int i = 0; i < 500 && person.selectedId == Long.MIN_VALUE; i++) {
			Thread.sleep(20);
			idle();
		}
	}
}
