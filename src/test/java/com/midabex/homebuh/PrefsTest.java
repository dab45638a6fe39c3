package com.midabex.homebuh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** Settings: a changed start screen restarts the app, which then starts on that screen. */
@RunWith(RobolectricTestRunner.class)
public class PrefsTest {

	@Test
	public void startScreenFollowsThePreference() {
		Fixture.user("Anna");
		Fixture.currency(1, "USD", true);
		HomeBuhActivity home = Robolectric.buildActivity(HomeBuhActivity.class).setup().get();
		assertNotNull(home.findViewById(R.id.mAccounts));

		// Settings from the menu: the start screen becomes the accounts list
		shadowOf(home).clickMenuItem(R.id.settigns);
		ShadowActivity.IntentForResult settings = shadowOf(home).getNextStartedActivityForResult();
		PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class, settings.intent).setup().get();
		ListPreference start = (ListPreference) prefs.findPreference("showAtStart");
		if (start.getOnPreferenceChangeListener().onPreferenceChange(start, "1"))
			start.setValue("1");
		assertEquals(prefs.getResources().getStringArray(R.array.start_fragment)[1], start.getSummary());
		prefs.onBackPressed();

		// back in the app, which restarts itself
		shadowOf(home).receiveResult(settings.intent, shadowOf(prefs).getResultCode(), shadowOf(prefs).getResultIntent());
		ShadowLooper.idleMainLooper();
		assertTrue(home.isFinishing());
		AlarmManager alarms = (AlarmManager) Fixture.app().getSystemService(Context.ALARM_SERVICE);
		assertEquals(HomeBuhActivity.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation)
				.getSavedIntent().getComponent().getClassName());

		home = Robolectric.buildActivity(HomeBuhActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		assertNull(home.findViewById(R.id.mAccounts));
		assertTrue(home.getFragmentManager().findFragmentById(R.id.content_frame) instanceof TabFragment);
	}
}
