package com.midabex.homebuh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.midabex.homebuh.calculator2.Calculator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The calculator of the money fields, started from the expense editor with request 3. */
@RunWith(RobolectricTestRunner.class)
public class CalculatorTest {

	@Test
	public void resultLandsInAmountAndCancelKeepsIt() {
		Fixture.user("Ann");
		Fixture.currency(1, "USD", true);
		Fixture.account("Cash");
		Activity editor = Robolectric.buildActivity(ExpensesEditor.class,
				new Intent(Intent.ACTION_INSERT, HomeBuh.Expenses.CONTENT_URI)).setup().get();
		EditText money = (EditText) editor.findViewById(R.id.mymoney);

		// 12 + 3 x 2 - 0.5: products first, then sums
		ShadowActivity.IntentForResult call = calc(editor);
		Activity calc = Robolectric.buildActivity(Calculator.class, call.intent).setup().get();
		press(calc, "1", "2", "+", "3", "\u00d7", "2", "\u2212", "0", String.valueOf(Constants.decimalSeparator), "5", "=");
		press(calc, calc.getString(R.string.ok));
		assertEquals(Activity.RESULT_OK, shadowOf(calc).getResultCode());
		shadowOf(editor).receiveResult(call.intent, Activity.RESULT_OK, shadowOf(calc).getResultIntent());
		assertEquals(Constants.MYMONEY(17.5), money.getText().toString());

		// cancelled: the amount stays
		call = calc(editor);
		calc = Robolectric.buildActivity(Calculator.class, call.intent).setup().get();
		press(calc, "9", calc.getString(R.string.cancel));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(calc).getResultCode());
		assertNull(shadowOf(calc).getResultIntent());
		shadowOf(editor).receiveResult(call.intent, Activity.RESULT_CANCELED, null);
		assertEquals(Constants.MYMONEY(17.5), money.getText().toString());
	}

	/** Taps the editor's calculator button and returns the launch it made. */
	private static ShadowActivity.IntentForResult calc(Activity editor) {
		editor.findViewById(R.id.calc).performClick();
		return shadowOf(editor).getNextStartedActivityForResult();
	}

	/** Clicks the calculator keys labelled so, in order. */
	private static void press(Activity calc, String... keys) {
		for (String key : keys)
			assertTrue(key, press(calc.getWindow().getDecorView(), key));
	}

	private static boolean press(View v, String key) {
		if (v instanceof Button && ((Button) v).getText().toString().equals(key))
			return v.performClick();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (press(((ViewGroup) v).getChildAt(i), key))
					return true;
		return false;
	}
}
