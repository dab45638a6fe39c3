/*
 * Launches HomeBuhActivity, drains the main looper, and prints the screen on top: the activity it
 * started, if there is one, else itself. print writes a title line, then walks the view tree depth
 * first and writes the non-empty text of each visible TextView, indented.
 */
package com.midabex.homebuh;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The host's part of a start: launches HomeBuhActivity as Android would and prints the screen on top. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HBApp.class)
public class StartApp {

	@Test
	public void start() {
		Activity activity = Robolectric.buildActivity(HomeBuhActivity.class).setup().get();
		// The looper is drained first so that activities started from posted work are recorded
		// before the check.
		ShadowLooper.idleMainLooper();
		// the activity started last is the one on top
		Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
		print(next != null ? Fixture.launch(next).get() : activity);
	}

	static void print(Activity a) {
		System.out.println("Screen: " + a.getClass().getSimpleName() + " - " + a.getTitle());
		print(a.getWindow().getDecorView());
	}

	static void print(View v) {
		// An invisible or gone view is skipped together with its whole subtree.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("  " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
	}
}
