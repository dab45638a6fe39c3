package com.midabex.homebuh;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * HBApp as the tests run it (robolectric.properties): when Robolectric ends a test, each screen the
 * test left open is closed as Android closes it, so its cursors are closed too. Left open, they are
 * closed later by the finalizer in no set order, and an expandable list then reads a group cursor
 * whose window is already freed, which ends the test JVM.
 */
public class TestHBApp extends HBApp {

	private final List<Activity> open = new ArrayList<>();

	@Override
	public void onCreate() {
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override public void onActivityCreated(Activity a, Bundle state) { open.add(a); }
			@Override public void onActivityDestroyed(Activity a) { open.remove(a); }
			@Override public void onActivityStarted(Activity a) { }
			@Override public void onActivityResumed(Activity a) { }
			@Override public void onActivityPaused(Activity a) { }
			@Override public void onActivityStopped(Activity a) { }
			@Override public void onActivitySaveInstanceState(Activity a, Bundle state) { }
		});
		super.onCreate();
	}

	@Override
	public void onTerminate() {
		// the screen opened last is closed first
		List<Activity> left = new ArrayList<>(open);
		for (int i = left.size() - 1; i >= 0; i--) {
			ActivityController<?> c = ReflectionHelpers.getField(Shadow.extract(left.get(i)), "controller");
			if (c != null)
				c.close();
		}
		super.onTerminate();
	}
}
