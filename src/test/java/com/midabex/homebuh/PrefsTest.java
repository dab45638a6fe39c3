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
import org.robolectric.android.controller.ActivityController;

/** Settings: a changed start screen restarts the app, which then starts on that screen. */
@RunWith(RobolectricTestRunner.class)
public class PrefsTest {

	@Test
	public void startScreenFollowsThePreference() {
		Fixture.user("Anna");
		Fixture.currency(1, "USD", true);
		ActivityController<HomeBuhActivity> home = Robolectric.buildActivity(HomeBuhActivity.class).setup();
		assertNotNull(home.get().findViewById(R.id.mAccounts));

		// Settings from the menu: the start screen becomes the accounts list
		shadowOf(home.get()).clickMenuItem(R.id.settigns);
		PrefsActivity prefs = Fixture.follow(home.get());
		ListPreference start = (ListPreference) prefs.findPreference("showAtStart");
		if (start.getOnPreferenceChangeListener().onPreferenceChange(start, "1"))
			start.setValue("1");
		assertEquals(prefs.getResources().getStringArray(R.array.start_fragment)[1], start.getSummary());
		prefs.onBackPressed();

		// back in the app, which restarts itself
		Fixture.returnResult(home, prefs);
		assertTrue(home.get().isFinishing());
		AlarmManager alarms = (AlarmManager) Fixture.app().getSystemService(Context.ALARM_SERVICE);
		assertEquals(HomeBuhActivity.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation)
				.getSavedIntent().getComponent().getClassName());

		HomeBuhActivity again = Robolectric.buildActivity(HomeBuhActivity.class).setup().get();
		assertNull(again.findViewById(R.id.mAccounts));
		assertTrue(Fixture.content(again) instanceof TabFragment);
	}
}
