/*
 * Opens, one after another, the activities listed in screens, each with a prepared intent, and
 * judges each with a Check. The three checks used are a view that must be on screen, the activity
 * being finished, or the activity it started next. Failures are collected by simple class name and
 * reported in a single assertion, so one failing screen does not hide the others. A user, a
 * currency and an account are created first. The intent for AuthActivity is the one that
 * Auth.startOAuth2Authentication starts on the application.
 */
package com.midabex.homebuh;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dropbox.core.android.Auth;
import com.dropbox.core.android.AuthActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Every activity of the manifest that no other test opens opens with the Intent its launcher gives it
 * and shows its layout (the others open in the tests of their jobs).
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	interface Check {
		boolean ok(Activity a);
	}

	/** The view the screen looks up first is on screen. */
	static Check view(int id) {
		// The view must be present and shown; isShown is true only when the view and all of its
		// parents are visible.
		return a -> a.findViewById(id) != null && a.findViewById(id).isShown();
	}

	/** A screen without a layout hands over to the next one. */
	static Check starts(String action, Class<?> c) {
		// A null action or class skips that part of the match. getNextStartedActivity takes the
		// intent off Robolectric's queue, so each call reads it once.
		return a -> {
			Intent next = shadowOf(a).getNextStartedActivity();
			return next != null && (action == null || action.equals(next.getAction()))
					&& (c == null || next.getComponent().getClassName().equals(c.getName()));
		};
	}

	@Test
	public void everyScreenOpens() {
		Fixture.user("Ann");
		Fixture.currency(1, "USD", true);
		Fixture.account("Cash");
		// as PrefsActivity links Dropbox
		Auth.startOAuth2Authentication(Fixture.app(), Fixture.app().getString(R.string.APP_KEY));
		// The intent the library started is kept and replayed into AuthActivity below.
		Intent dropbox = shadowOf(Fixture.app()).getNextStartedActivity();

		Object[][] screens = {
				{ FinActivity.class, new Intent(), (Check) Activity::isFinishing },
				{ GPlusActivity.class, new Intent(), view(R.id.plus_one_button) },
				{ BudgetEditor.class, new Intent(Intent.ACTION_INSERT, HomeBuh.BudgetExp.CONTENT_URI).putExtra("mydate", System.currentTimeMillis()), view(R.id.period) },
				{ BudgetFilter.class, new Intent().setData(HomeBuh.BudgetExp.CONTENT_URI), view(R.id.period) },
				{ PlanEditor.class, new Intent(Intent.ACTION_INSERT, HomeBuh.PlanExpenses.CONTENT_URI), view(R.id.account) },
				{ TransferFilter.class, new Intent().setData(HomeBuh.AccountTransfer.CONTENT_URI), view(R.id.account_in) },
				{ SMSTemplateEdit.class, new Intent(Intent.ACTION_INSERT), view(R.id.fab) },
				{ SMSTemplateEdit2.class, new Intent(Intent.ACTION_INSERT), view(R.id.template) },
				{ PremiumActivity.class, new Intent().putExtra(Constants.PREMIUM_SLIDE, 1), view(R.id.premium_text) },
				{ ReviewActivity.class, new Intent(), view(R.id.review_rate) },
				{ AboutHomebuh.class, new Intent(), view(R.id.about_version) },
				{ NotificationActivity.class, new Intent(), starts(Intent.ACTION_MAIN, HomeBuhActivity.class) },
				{ AuthActivity.class, dropbox, starts(Intent.ACTION_VIEW, null) },
		};
		List<String> wrong = new ArrayList<>();
		for (Object[] s : screens) {
			// Each screen runs through the full lifecycle with its own intent; the idle lets
			// posted work run before the check.
			Activity a = Robolectric.buildActivity(((Class<?>) s[0]).asSubclass(Activity.class), (Intent) s[1]).setup().get();
			Fixture.idle();
			if (!((Check) s[2]).ok(a))
				wrong.add(((Class<?>) s[0]).getSimpleName());
		}
		// The message lists every screen that failed its check.
		assertTrue(wrong.toString(), wrong.isEmpty());
	}
}
