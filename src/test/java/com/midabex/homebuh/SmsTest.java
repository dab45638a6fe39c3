/*
 * Checks bank SMS parsing. A granted permission ticks parsesms, and the templates list opens from
 * settings. parseSMS returns null until the first template is ticked, then a Bundle holding the
 * type, account, sum, balance and date read from the text. A second test checks that a long press
 * on the first row of the template editor shows no dialog.
 */
package com.midabex.homebuh;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SmsTest {

	static final String SMS = "Card 1234 purchase 150,50 05.03.2024 Shop Balance: 1000,00";

	@Test
	public void templatesParseBankSms() {
		Fixture.user("Ann");
		PrefsActivity p = Robolectric.buildActivity(PrefsActivity.class).setup().get();
		// the SMS permission, once granted, ticks "parsesms"
		p.onRequestPermissionsResult(1235678, new String[] { Manifest.permission.RECEIVE_SMS }, new int[] { PackageManager.PERMISSION_GRANTED });
		assertTrue(((CheckBoxPreference) p.findPreference("parsesms")).isChecked());

		// "parsesmstemplates" opens the templates list
		Fixture.clickPreference(p, "parsesmstemplates");
		SMSTemplatesList list = Fixture.follow(p);

		// no bank is enabled yet
		assertNull(SMSTemplatesList.parseSMS(list, SMS));
		// Ticking the check on the first row is all that turns the same text from no match into a
		// match.
		list.getListView().getChildAt(0).findViewById(R.id.check).performClick();

		Bundle b = SMSTemplatesList.parseSMS(list, SMS);
		assertEquals(R.drawable.a_exp, b.getInt("type"));
		assertEquals("1234", b.getString("%ACCOUNT%"));
		// The comma is read as a decimal point: 150,50 becomes 150.5 and 1000,00 becomes 1000.0.
		assertEquals(150.5, b.getDouble("%SUM%"), 0.001);
		assertEquals(1000.0, b.getDouble("%BALANCE%"), 0.001);
		// 2024-03-05 00:00 UTC in seconds
		assertEquals(1709596800L, b.getLong("%DATE%"));

		// A text without the purchase sum and the balance yields null, not a partial Bundle.
		assertNull(SMSTemplatesList.parseSMS(list, "Card 1234 blocked 05.03.2024"));
	}

	@Test
	public void aLongPressOnTheTemplateHeaderOpensNoMenu() {
		Fixture.user("Ann");
		SMSTemplateEdit e = Robolectric.buildActivity(SMSTemplateEdit.class, new Intent(Intent.ACTION_INSERT)).setup().get();
		e.getListView().showContextMenuForChild(e.getListView().getChildAt(0));
		assertNull(ShadowDialog.getLatestDialog());
	}
}
