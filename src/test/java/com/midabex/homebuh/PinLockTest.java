package com.midabex.homebuh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.github.omadahealth.lollipin.lib.managers.AppLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The PIN lock: set in the settings, asked at a cold start, a wrong PIN refused, the right one
 * opens the app; disabled with the PIN.
 */
@RunWith(RobolectricTestRunner.class)
public class PinLockTest {

	@Test
	public void pinIsAskedAtColdStart() {
		Fixture.user("Anna");
		UsersTest.addUser("Boris", "secret", "secret");

		// Settings: "enable PIN" asks for the other protected user's password first, then opens the
		// lock screen in its "new PIN" mode, and the PIN is entered twice
		ActivityController<PrefsActivity> prefsController = Robolectric.buildActivity(PrefsActivity.class).setup();
		PrefsActivity prefs = prefsController.get();
		Preference pin = prefs.findPreference("pincode");
		pin.getOnPreferenceClickListener().onPreferenceClick(pin);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ask.findViewById(R.id.password_edit)).setText("secret");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		ShadowActivity.IntentForResult enable = shadowOf(prefs).getNextStartedActivityForResult();
		assertEquals(PinActivity.class.getName(), enable.intent.getComponent().getClassName());
		PinActivity setPin = Robolectric.buildActivity(PinActivity.class, enable.intent).setup().get();
		type(setPin, "1234");
		type(setPin, "1234");
		assertTrue(setPin.isFinishing());
		shadowOf(prefs).receiveResult(enable.intent, shadowOf(setPin).getResultCode(), null);
		assertEquals(prefs.getText(R.string.pincode_disable), pin.getTitle());
		prefsController.pause().stop().destroy();

		// a cold start: HBApp.onCreate logs out, then the launcher activity starts
		Fixture.app().logout(false);
		ActivityController<HomeBuhActivity> home = Robolectric.buildActivity(HomeBuhActivity.class).setup();
		Intent unlock = started(home.get(), PinActivity.class);
		assertEquals(AppLock.UNLOCK_PIN, unlock.getIntExtra(AppLock.EXTRA_TYPE, -1));
		PinActivity lock = Robolectric.buildActivity(PinActivity.class, unlock).setup().get();

		type(lock, "4321");
		assertFalse(lock.isFinishing());

		type(lock, "1234");
		assertTrue(lock.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());

		// back in the app, it does not ask again
		home.pause().resume();
		ShadowLooper.idleMainLooper();
		assertNull(started(home.get(), PinActivity.class));

		// disabling it asks for the PIN
		prefs = Robolectric.buildActivity(PrefsActivity.class).setup().get();
		pin = prefs.findPreference("pincode");
		pin.getOnPreferenceClickListener().onPreferenceClick(pin);
		ShadowActivity.IntentForResult disable = shadowOf(prefs).getNextStartedActivityForResult();
		PinActivity confirm = Robolectric.buildActivity(PinActivity.class, disable.intent).setup().get();
		type(confirm, "1234");
		shadowOf(prefs).receiveResult(disable.intent, shadowOf(confirm).getResultCode(), null);
		assertFalse(Constants.isPinLockEnabled());
		assertEquals(prefs.getText(R.string.pincode_enable), pin.getTitle());
	}

	/** Presses the keypad buttons of the lock screen. */
	private static void type(Activity lock, String pin) {
		ViewGroup keypad = lock.findViewById(R.id.pin_code_keypad);
		for (char c : pin.toCharArray())
			for (int i = 0; i < keypad.getChildCount(); i++) {
				ViewGroup row = (ViewGroup) keypad.getChildAt(i);
				for (int j = 0; j < row.getChildCount(); j++) {
					View key = row.getChildAt(j);
					if (key instanceof Button && ((Button) key).getText().toString().equals(String.valueOf(c)))
						key.performClick();
				}
			}
	}

	/** The latest start of the given activity since the last call (the starts are taken newest first), or null. */
	private static Intent started(Activity from, Class<?> cls) {
		Intent found = null;
		for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; )
			if (found == null && i.getComponent().getClassName().equals(cls.getName()))
				found = i;
		return found;
	}
}
