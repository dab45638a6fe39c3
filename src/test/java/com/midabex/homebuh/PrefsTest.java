/*
 * Drives the settings screen, reached from the home screen's menu, in one Robolectric test whose
 * steps must run in this order. It walks the bank SMS checkbox through a denied and then a granted
 * permission result, and picks a new start screen. Returning to the home screen must finish it and
 * leave an alarm pending whose intent targets HomeBuhActivity. A fresh HomeBuhActivity built
 * afterwards must show a TabFragment instead of the accounts view, so the chosen value has to
 * persist in the default shared preferences between the two activities.
 */
package com.midabex.homebuh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Settings: bank SMS reading asks for the SMS permissions; a changed start screen restarts the app, which then starts on that screen. */
@RunWith(RobolectricTestRunner.class)
public class PrefsTest {

	@Test
	public void startScreenFollowsThePreference() {
		// With a user and a default currency in place, the first start is asserted to open on the
		// accounts view, the baseline the new start screen is compared against.
		Fixture.user("Anna");
		Fixture.currency(1, "USD", true);
		ActivityController<HomeBuhActivity> home = Robolectric.buildActivity(HomeBuhActivity.class).setup();
		assertNotNull(home.get().findViewById(R.id.mAccounts));

		// Settings from the menu: the start screen becomes the accounts list
		shadowOf(home.get()).clickMenuItem(R.id.settigns);
		PrefsActivity prefs = Fixture.follow(home.get());

		// ticking "Read bank SMS" asks for both SMS permissions; the box is ticked only on a grant
		CheckBoxPreference sms = (CheckBoxPreference) prefs.findPreference("parsesms");
		Fixture.clickPreference(prefs, "parsesms");
		// The click alone leaves the box unticked; only the permission result fed in below may
		// tick it.
		assertFalse(sms.isChecked());
		ShadowActivity.PermissionsRequest asked = shadowOf(prefs).getLastRequestedPermission();
		// The same request code and permissions are handed back to onRequestPermissionsResult,
		// just as the platform would answer this request.
		assertEquals(1235678, asked.requestCode);
		assertArrayEquals(new String[] { Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS }, asked.requestedPermissions);
		// A denial of both permissions must keep the box unticked. The same request answered with
		// grants then ticks it and stores true under the parsesms key.
		prefs.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
		assertFalse(sms.isChecked());
		prefs.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
		assertTrue(sms.isChecked());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(prefs).getBoolean("parsesms", false));

		ListPreference start = (ListPreference) prefs.findPreference("showAtStart");
		// The change listener is called by hand, as the preference framework would call it, and
		// the value is set only if the listener accepts. Value "1" must show the second entry of
		// start_fragment as the summary.
		if (start.getOnPreferenceChangeListener().onPreferenceChange(start, "1"))
			start.setValue("1");
		assertEquals(prefs.getResources().getStringArray(R.array.start_fragment)[1], start.getSummary());
		// Back finishes the settings screen so that its result can be handed to the home screen.
		prefs.onBackPressed();

		// back in the app, which restarts itself
		Fixture.returnResult(home, prefs);
		// On that result the home screen finishes itself and schedules the relaunch through
		// AlarmManager; the pending alarm's saved intent is how the restart is checked, since
		// nothing relaunches by itself in the test.
		assertTrue(home.get().isFinishing());
		AlarmManager alarms = (AlarmManager) Fixture.app().getSystemService(Context.ALARM_SERVICE);
		assertEquals(HomeBuhActivity.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation)
				.getSavedIntent().getComponent().getClassName());

		// The new instance reads the stored value: there is no accounts view, and the content is a
		// TabFragment, the screen that value "1" selects.
		HomeBuhActivity again = Robolectric.buildActivity(HomeBuhActivity.class).setup().get();
		assertNull(again.findViewById(R.id.mAccounts));
		assertTrue(Fixture.content(again) instanceof TabFragment);
	}
}
