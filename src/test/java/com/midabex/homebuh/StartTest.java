/*
 * Runs the app from a clean start and through its main menu. The first test follows the chain
 * HomeBuhActivity starts: a demo screen, then a login which, finding no users, starts a wizard
 * that adds a user, a currency and an account. The login then returns its result to the home
 * screen, and a second start with a stored start screen skips the login. The second test seeds
 * data, builds the menu, selects each item and checks the intent, dialog or screen it leads to,
 * ending with both activation paths refused. Each started activity is launched by hand from its
 * recorded intent, and the pause and resume calls mimic Android's order.
 */
package com.midabex.homebuh;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start, the first run through the wizard, the login and the main menu (mode 2). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() {
		// AsyncTasks run on the calling thread, so their results land before the next assertion.
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
	}

	@Test
	public void firstRunThroughWizardToMainScreen() {
		HomeBuhActivity home = Robolectric.buildActivity(HomeBuhActivity.class).setup().get();
		Fixture.idle();
		ShadowActivity sh = shadowOf(home);

		// mode 2, no key: the demo screen is on top; Continue closes it
		DemoHomebuh demo = (DemoHomebuh) Fixture.launch(sh.getNextStartedActivityForResult().intent).get();
		Fixture.click(demo, R.id.button1);
		assertTrue(demo.isFinishing());

		// under it the login, which finds no users and starts the wizard
		ShadowActivity.IntentForResult login = sh.getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		// The queue is cleared so that later reads see only what happens from here on.
		sh.clearNextStartedActivities();
		ActivityController<?> loginC = Fixture.launch(login.intent);
		LoginActivity loginA = (LoginActivity) loginC.get();

		ActivityController<? extends Activity> w1 = Fixture.launch(shadowOf(loginA).getNextStartedActivity());
		assertTrue(w1.get() instanceof Wizzard1);
		ActivityController<? extends Activity> w2 = next(w1.get(), R.id.button4);
		assertTrue(w2.get() instanceof Wizzard2);

		// step 1: add a user; back from the editor with one, the step moves on by itself
		Activity userEditor = next(w2.get(), R.id.button2).get();
		assertTrue(userEditor instanceof UserEditor);
		// The page is paused while its editor is in front and resumed after the editor finishes;
		// on that resume the page finishes and starts Wizzard3 by itself.
		w2.pause();
		Fixture.type(userEditor, R.id.name, "Anna");
		Fixture.click(userEditor, R.id.button1);
		assertTrue(userEditor.isFinishing());
		w2.resume();
		assertTrue(w2.get().isFinishing());
		ActivityController<? extends Activity> w3 = Fixture.launch(shadowOf(w2.get()).getNextStartedActivity());
		assertTrue(w3.get() instanceof Wizzard3);

		// step 2: Next refuses with no currency and opens the editor instead
		Activity curEditor = next(w3.get(), R.id.button4).get();
		// Next on this page opens CurrencyEditor while the page stays open, since no currency
		// exists yet.
		assertFalse(w3.get().isFinishing());
		assertTrue(curEditor instanceof CurrencyEditor);
		w3.pause();
		// Saving without typing anything is enough; after resume the page lists a currency
		// starting with "1. ".
		Fixture.click(curEditor, R.id.button1);
		assertTrue(curEditor.isFinishing());
		w3.resume();
		assertTrue(((TextView) w3.get().findViewById(R.id.currency)).getText().toString().startsWith("1. "));
		ActivityController<? extends Activity> w4 = next(w3.get(), R.id.button4);
		assertTrue(w4.get() instanceof Wizzard4);

		// step 3: add an account
		Activity accEditor = next(w4.get(), R.id.button2).get();
		assertTrue(accEditor instanceof AccountEditor);
		w4.pause();
		Fixture.type(accEditor, R.id.account, "Wallet");
		Fixture.click(accEditor, R.id.button1);
		assertTrue(accEditor.isFinishing());
		w4.resume();
		assertEquals("Wallet", ((TextView) w4.get().findViewById(R.id.accounts)).getText().toString());
		Activity w5 = next(w4.get(), R.id.button4).get();
		assertTrue(w5 instanceof Wizzard5);
		// the closing page is none of the three numbered steps
		assertEquals(View.GONE, w5.findViewById(R.id.step_textView).getVisibility());
		Fixture.click(w5, R.id.button4);
		assertTrue(w5.isFinishing());
		// Finishing the last page starts nothing, and control returns to the login below it.
		assertNull(shadowOf(w5).getNextStartedActivity());

		// back on the login: the new user logs in, and the main screen is built
		loginC.pause().resume();
		Fixture.click(loginA, R.id.button3);
		assertTrue(loginA.isFinishing());
		// The login's result is handed to the home screen by hand, as Android would on return; the
		// home screen then builds the accounts view, titled with the user's name.
		sh.receiveResult(login.intent, shadowOf(loginA).getResultCode(), shadowOf(loginA).getResultIntent());
		Fixture.idle();
		assertNotNull(home.findViewById(R.id.mAccounts));
		assertEquals("Anna", home.getActionBar().getTitle().toString());

		// a returning user ("auto" login) goes straight in, here to the drawer's start screen
		Fixture.app().logout(false);
		PreferenceManager.getDefaultSharedPreferences(home).edit().putString("showAtStart", "1").commit();
		sh.clearNextStartedActivities();
		HomeBuhActivity again = Robolectric.buildActivity(HomeBuhActivity.class).setup().get();
		Fixture.idle();
		assertNull(shadowOf(again).getNextStartedActivity());
		assertNotNull(again.getFragmentManager().findFragmentById(R.id.content_frame));
	}

	@Test
	public void mainMenuItemsReachTheirTargets() {
		Fixture.user("Anna");
		Fixture.currency(1, "RUB", true);
		Fixture.account("Wallet");
		HomeBuhActivity home = Robolectric.buildActivity(HomeBuhActivity.class).setup().get();
		Fixture.idle();
		ShadowActivity sh = shadowOf(home);

		// the drawer's menu holds every item too
		Menu drawerMenu = new PopupMenu(home, new View(home)).getMenu();
		home.getMenuInflater().inflate(R.menu.main_menu, drawerMenu);
		assertTrue(home.onPrepareOptionsMenu(drawerMenu));
		Menu menu = new PopupMenu(home, new View(home)).getMenu();
		home.onCreateOptionsMenu(menu);
		home.onPrepareOptionsMenu(menu);
		// In this state premium and gp_comment are hidden, while buy, activate and update are
		// shown.
		assertFalse(menu.findItem(R.id.premium).isVisible());
		assertFalse(menu.findItem(R.id.gp_comment).isVisible());
		assertTrue(menu.findItem(R.id.buy).isVisible() && menu.findItem(R.id.activate).isVisible() && menu.findItem(R.id.update).isVisible());

		select(home, menu, R.id.settigns);
		assertEquals(PrefsActivity.class.getName(), sh.getNextStartedActivityForResult().intent.getComponent().getClassName());
		select(home, menu, R.id.db_backup);
		Intent backup = sh.getNextStartedActivityForResult().intent;
		// The backup item opens the generic list activity, with the backup list URI as its data.
		assertEquals(BaseListActivity.class.getName(), backup.getComponent().getClassName());
		assertEquals(HomeBuh.BACKUPLIST_CONTENT_URI, backup.getData());
		select(home, menu, R.id.about);
		assertEquals(AboutHomebuh.class.getName(), sh.getNextStartedActivity().getComponent().getClassName());
		select(home, menu, R.id.db_reset);
		assertEquals(ClearDB.class.getName(), sh.getNextStartedActivity().getComponent().getClassName());
		select(home, menu, R.id.share_friends);
		Intent chooser = sh.getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps a plain-text share intent.
		assertEquals("text/plain", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		select(home, menu, R.id.help);
		assertEquals(home.getString(R.string.help_url), sh.getNextStartedActivity().getDataString());
		select(home, menu, R.id.buy);
		assertEquals(home.getString(R.string.a_demo_buy), sh.getNextStartedActivity().getDataString());

		select(home, menu, R.id.db_pack);
		Dialog pack = ShadowDialog.getLatestDialog();
		assertEquals(home.getText(R.string.misc_pack_now), shadowOf(pack).getTitle());
		// The pack dialog is shown, runs and is dismissed during the idle in select, so it has a
		// title but is no longer showing.
		assertFalse(pack.isShowing());	// shown, packed, dismissed

		select(home, menu, R.id.update);
		assertEquals(home.getString(R.string.update_latest), Fixture.dialogMessage());

		// activation: the server is not here, and an offline key that isReg does not accept is refused
		select(home, menu, R.id.activate);
		Activity act = Fixture.follow(home);
		assertTrue(act instanceof ActivateHomebuh);
		Fixture.type(act, R.id.code, "1234512345");
		Fixture.type(act, R.id.email, "anna@example.org");
		Fixture.click(act, R.id.button1);
		// Online activation ends in the connection error message.
		assertEquals(act.getString(R.string.a_conn_error), Fixture.dialogMessage());
		// The offline link is reached with a synthetic ACTION_UP touch at 0,0.
		act.findViewById(R.id.offline).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		Activity off = Fixture.follow(act);
		String dev = Fixture.app().dev();
		// The device id must not be all zeros and must appear in the offline instructions.
		assertFalse(dev.matches("0+"));
		assertTrue(((TextView) off.findViewById(R.id.activate_offline_desc2)).getText().toString().contains(dev));
		Fixture.type(off, R.id.code, "ABCDEF0123456789");
		Fixture.click(off, R.id.button1);
		assertEquals(off.getString(R.string.activate_offline_bad2), Fixture.dialogMessage());
		// After the refused key, isReg still returns false.
		assertFalse(Constants.isReg(false, off));
	}

	static void select(Activity a, Menu menu, int id) {
		// The item must be handled (true); the idle then lets dialogs and tasks it started run.
		assertTrue(a.onOptionsItemSelected(menu.findItem(id)));
		Fixture.idle();
	}

	/** Clicks a button and opens the activity it started. */
	static ActivityController<? extends Activity> next(Activity a, int button) {
		// Fails if the click started nothing; otherwise launches the started activity and returns
		// its controller.
		Fixture.click(a, button);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertNotNull(i);
		return Fixture.launch(i);
	}
}
