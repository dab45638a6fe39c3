/*
 * Robolectric test that opens the calculator from a new expense's amount field, presses its
 * buttons by their labels and checks what comes back. It needs a user, a default currency and an
 * account so the expense editor can open.
 */
package com.midabex.homebuh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.midabex.homebuh.calculator2.Calculator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The calculator of the money fields, started from the expense editor with request 3. */
@RunWith(RobolectricTestRunner.class)
public class CalculatorTest {

	@Test
	public void resultLandsInAmountAndCancelKeepsIt() {
		Fixture.user("Ann");
		Fixture.currency(1, "USD", true);
		Fixture.account("Cash");
		ActivityController<ExpensesEditor> editor = Robolectric.buildActivity(ExpensesEditor.class,
				new Intent(Intent.ACTION_INSERT, HomeBuh.Expenses.CONTENT_URI)).setup();
		EditText money = (EditText) editor.get().findViewById(R.id.mymoney);

		// 12 + 3 x 2 - 0.5: products first, then sums
		Fixture.click(editor.get(), R.id.calc);
		Calculator calc = Fixture.follow(editor.get());
		Fixture.press(calc, "1", "2", "+", "3", "\u00d7", "2", "\u2212", "0", String.valueOf(Constants.decimalSeparator), "5", "=");
		Fixture.press(calc, calc.getString(R.string.ok));
		assertEquals(Activity.RESULT_OK, shadowOf(calc).getResultCode());
		Fixture.returnResult(editor, calc);
		// 12 + 3 × 2 − 0.5 = 12 + 6 − 0.5 = 17.5, shown in the editor's money format.
		assertEquals(Constants.MYMONEY(17.5), money.getText().toString());

		// cancelled: the amount stays
		Fixture.click(editor.get(), R.id.calc);
		calc = Fixture.follow(editor.get());
		Fixture.press(calc, "9", calc.getString(R.string.cancel));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(calc).getResultCode());
		// Cancel sets no result intent, so the typed 9 never reaches the field.
		assertNull(shadowOf(calc).getResultIntent());
		Fixture.returnResult(editor, calc);
		assertEquals(Constants.MYMONEY(17.5), money.getText().toString());
	}
}
