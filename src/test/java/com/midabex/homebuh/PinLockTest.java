package com.midabex.homebuh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;

import com.github.omadahealth.lollipin.lib.managers.AppLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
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
		ActivityController<PrefsActivity> settings = Robolectric.buildActivity(PrefsActivity.class).setup();
		Preference pin = settings.get().findPreference("pincode");
		pin.getOnPreferenceClickListener().onPreferenceClick(pin);
		Fixture.answer(R.id.password_edit, "secret");
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		PinActivity setPin = Fixture.follow(settings.get());
		type(setPin, "1234");
		type(setPin, "1234");
		assertTrue(setPin.isFinishing());
		Fixture.returnResult(settings, setPin);
		assertEquals(settings.get().getText(R.string.pincode_disable), pin.getTitle());
		settings.pause().stop().destroy();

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
		Fixture.idle();
		assertNull(started(home.get(), PinActivity.class));

		// disabling it asks for the PIN
		settings = Robolectric.buildActivity(PrefsActivity.class).setup();
		pin = settings.get().findPreference("pincode");
		pin.getOnPreferenceClickListener().onPreferenceClick(pin);
		PinActivity confirm = Fixture.follow(settings.get());
		type(confirm, "1234");
		Fixture.returnResult(settings, confirm);
		assertFalse(Constants.isPinLockEnabled());
		assertEquals(settings.get().getText(R.string.pincode_enable), pin.getTitle());
	}

	/** Presses the keypad buttons of the lock screen. */
	private static void type(Activity lock, String pin) {
		Fixture.press(lock, pin.split(""));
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
