/*
 * Runs the main screen of a home-accounting app and the start-up work around it. onCreate runs
 * first and handles registration or demo, run counting and window setup; onCreate2 then runs
 * license checks chosen by Constants.mode, a background check for due plan events, the setup
 * wizard, update checks and review prompts. After that it builds either a tile menu (showAtStart
 * "0") or opens a drawer section. License callbacks post their results through mHandler to
 * displayResult, which opens dialogs built in onCreateDialog. PlanEventsCheck tasks register in
 * HBApp.taskList so that onPause and onResume can detach and reattach this activity, and their
 * list screens report back through resultOk and resultCancel with request codes 16 and 23.
 */
package com.midabex.homebuh;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.samsung.zirconia.LicenseCheckListener;
import com.samsung.zirconia.Zirconia;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class HomeBuhActivity extends BaseNavigationActivity {
	/**
	 * Holds the dialog with id 9 while PackDBTask runs; its dismiss listener sets the field back
	 * to null.
	 */
	private ProgressDialog mProgressDialog;
	// Generate your own 20 random bytes, and put them here.
	private static final byte[] SALT = new byte[] {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
	};

	/**
	 * Created only in onCreate2, when a license check is about to start; displayResult posts to
	 * it, so a license result can only be shown after it exists.
	 */
	private Handler mHandler;

	/**
	 * Expected Signature.toCharsString() text of a signing certificate; signedWithDebugKey
	 * compares the package's first signature with this and with DEBUGKEY2.
	 */
	static final String DEBUGKEY1 = "308201e53082014ea00302010202044fcde862300d06092a864886f70d01010505003037310b30090603550406130255533110300e060355040a1307416e64726f6964311630140603550403130d416e64726f6964204465627567301e170d3132303630353131303731345a170d3432303532393131303731345a3037310b30090603550406130255533110300e060355040a1307416e64726f6964311630140603550403130d416e64726f696420446562756730819f300d06092a864886f70d010101050003818d0030818902818100ca77251b783cfb2af4eb2101cf43785445b0e639bda0a60b48a4f82e6f812dee2160d5af58652dd253b40551b0ab2ed6dca2839ab42bd52d184d1fd225d1567e374416f06a8e1124a1f6c6b5504869d1f0b3da71f3b1b8e33684200715e51bdcb2b50c16fca1d8356ddee7a367ec074fee43ea37e6da6066a52164f4c0891a730203010001300d06092a864886f70d010105050003818100124fe78192fca4ab740352c0ff12a476e81ed0d743eba857654678e1b3d53d331c55e260f19b790f7b4a32eb71ae7cd166e6a865c81331ffbe72f14006563a9f6bb9b6877fc92b69f76ac339ddff8e9ac3f61d15cb3773baab066e40a96bed7ac49c1b1ae298b51e52190427004d778f57a91883fa27ff992dc1288f7bb396db";
	static final String DEBUGKEY2 = "308201e53082014ea00302010202044f32e2dc300d06092a864886f70d01010505003037310b30090603550406130255533110300e060355040a1307416e64726f6964311630140603550403130d416e64726f6964204465627567301e170d3132303230383231303232305a170d3432303133313231303232305a3037310b30090603550406130255533110300e060355040a1307416e64726f6964311630140603550403130d416e64726f696420446562756730819f300d06092a864886f70d010101050003818d00308189028181008ec936f640f742a30e5d8841566dcca50a583b7c6c28d2e8f78544e05403518e0d68a2b3f47db81eb72d8cac5a0eb7930b5c7d9a990bbebb81c078fdaa8c592f0b05aafdf964c5c483585f0df73477346ade598993c31f70fd749bce15b62ec86693d08df36ece1e336aafb8345d97d6570fbc8b6696defe63f3961fa28551cf0203010001300d06092a864886f70d0101050500038181008523b1aa4ffde613311a35190145b86e3edca95b385221581e872a0a39f3d19370b385fdac5b9f6201bfa207dbaa2d6b3892b038823bbd05d27ab1eb27d82560776244c8f6dc1894836c5905e3cad8a490bef19afced52b277c9a3c77c081910aad035f69fa596eff34f933262f8b2fd92d6d713a7437a7fcd2e5fd28ba3e7b6";

	/**
	 * Returns true when the first signature of the package owning cls equals either constant;
	 * returns false on a mismatch or when the package is not found. Only sigs[0] is checked.
	 * onCreate2 uses this to skip the mode 1 license check.
	 */
	public static boolean signedWithDebugKey(Context ctx, Class<?> cls) {
		boolean result = false;
		try {
			ComponentName comp = new ComponentName(ctx, cls);
			PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(comp.getPackageName(), PackageManager.GET_SIGNATURES);
			Signature sigs[] = pinfo.signatures;
			if (!DEBUGKEY1.equals(sigs[0].toCharsString()) && !DEBUGKEY2.equals(sigs[0].toCharsString())) 
				Log.d("HomeBuh", "package signed with a key other than the debug key");
			else {
				result = true;
				Log.d("HomeBuh", "package has been signed with the debug key");
			}
		} catch (android.content.pm.PackageManager.NameNotFoundException e) {
			return false; 
		}
		return result;
	}

	/**
	 * Set by the license callbacks and by doCheck; chooses the text of the license error dialog
	 * and whether its positive button retries the check or opens the store.
	 */
	boolean bRetry = false;

	/**
	 * With the drawer layout (showAtStart not "0"), an open, unlocked drawer is closed first, and
	 * otherwise one back-stack entry is popped. The exit question appears only when the stack is
	 * empty. In the tile layout count stays 0, so every back press asks.
	 */
	@Override
	public void onBackPressed() {
		int count = 0;
		if (!showAtStart.equals("0")) {
			if (isDrawerLocked || !mDrawerLayout.isDrawerOpen(mDrawerList))
				count = getFragmentManager().getBackStackEntryCount();
			else {
				mDrawerLayout.closeDrawer(mDrawerList);
				return;
			}
		}

		if (count == 0) {
			new AlertDialog.Builder(this)
			.setMessage(R.string.misc_exit)
			.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which)
				{
					try {
						// Caught so that clearing the demo flag and the backup-or-logout step
						// below still run if the base back handling throws.
						HomeBuhActivity.super.onBackPressed();
					} catch (Exception e) {
						e.printStackTrace();
					}

					((HBApp)getApplication()).setDemo(false);
					// The preference defaults to true, so a backup list is opened with the
					// backuponexit extra unless the user switched it off; otherwise the app logs
					// out directly.
					if (Boolean.valueOf(PreferenceManager.getDefaultSharedPreferences(HomeBuhActivity.this).getBoolean("backuponexit", true)))
						startActivity(new Intent(HomeBuhActivity.this, BaseListActivity.class).putExtra("backuponexit", true).setData(HomeBuh.BACKUPLIST_CONTENT_URI));
					else
						((HBApp)getApplication()).logout(false);
				}})
				.setNegativeButton(R.string.no,null)
				.show()
				.setOwnerActivity(this)
				;
		}
		else
			getFragmentManager().popBackStack();
	}

	/**
	 * mLicenseCheckerCallback and mChecker stay null unless the mode 1 check starts in onCreate2;
	 * onDestroy releases mChecker only when it is set.
	 */
	private LicenseCheckerCallback mLicenseCheckerCallback  = null;
	private LicenseChecker mChecker  = null;
	private String BASE64_PUBLIC_KEY  = "YOUR_BASE64_PUBLIC_KEY";

	/**
	 * Posts to mHandler so the dialog work runs on the thread that created it. Only modes 1, 3 and
	 * 4 act: "dont_allow" opens the license error dialog. In mode 4 any other result goes on to
	 * the DIALOG_3MFREE reminder logic.
	 */
	private void displayResult(final String result) {
		mHandler.post(new Runnable() {
			public void run() {
				setProgressBarIndeterminateVisibility(false);
				if (Constants.mode(HomeBuhActivity.this) == 4 || Constants.mode(HomeBuhActivity.this) == 3 || Constants.mode(HomeBuhActivity.this) == 1)
				{
					if (result.equals("dont_allow")) {
						showDialog(DIALOG_LICENSE_ERROR);
					}
					else if (Constants.mode(HomeBuhActivity.this) == 4)
					{
						if (Constants.isSamsung3MValid(HomeBuhActivity.this)) {
							SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(HomeBuhActivity.this);
							int remindTimes = sp.getInt("samsung3mRemindTimes", 0);
							// 82 days is 82*24*60*60*1000L = 7,084,800,000 ms; the L keeps the
							// product in long, since it passes the int limit of 2,147,483,647. The
							// first reminder appears once the span passes 82 days with remindTimes
							// 0. A second appears past 88 days (7,603,200,000 ms) with remindTimes
							// 1, and after that none. Either button of that dialog increments
							// remindTimes.
							if (Constants.samsung3mLast.getTime() - Constants.samsung3mFirst.getTime() > 82*24*60*60*1000L) {
								if (remindTimes == 0) showDialog(DIALOG_3MFREE);
								else if (Constants.samsung3mLast.getTime() - Constants.samsung3mFirst.getTime() > 88*24*60*60*1000L && remindTimes == 1) showDialog(DIALOG_3MFREE);
							}
						} else showDialog(DIALOG_3MFREE);
					}
				}
			}
		});
	}

	/**
	 * Shows the title-bar spinner and asks mChecker for a result, which later arrives in
	 * MyLicenseCheckerCallback. An exception from checkAccess is treated as a retryable denial, so
	 * the error dialog offers a retry. Called from onCreate2 and from the retry button.
	 */
	private void doCheck() {
		setProgressBarIndeterminateVisibility(true);
		try {
			mChecker.checkAccess(mLicenseCheckerCallback);
		} catch (Exception e) {
			Log.e("HomeBuh", e.toString());
			bRetry = true;
			displayResult("dont_allow");
		}
	}

	/**
	 * Sets the shared HBApp.isFinishing flag before finishing; onResume reads that flag and closes
	 * any instance that comes back to the front.
	 */
	private void exit() {
		((HBApp)getApplication()).isFinishing = true;
		finish();
	}

	/**
	 * Our callback, called by the LicenseChecker.
	 */
	private class MyLicenseCheckerCallback implements LicenseCheckerCallback
	{
		/**
		 * Stores the success under "vResponce" plus versionName, so onCreate2 skips the check for
		 * this version from then on; if the version lookup fails, the key is plain "vResponce".
		 * The commit runs before the isFinishing test, so the result is kept even when no dialog
		 * will be shown.
		 */
		public void allow(int reason)
		{
			String vResponceKey = "vResponce";
			try {
				vResponceKey += getPackageManager().getPackageInfo(HomeBuhActivity.this.getPackageName(),0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			PreferenceManager.getDefaultSharedPreferences(HomeBuhActivity.this).edit().putBoolean(vResponceKey, true).commit();
			if (isFinishing())
				return;
			displayResult("allow");
		}

		public void dontAllow(int reason)
		{
			if (isFinishing()) return;
			// Policy.RETRY means no definite answer was obtained; bRetry then makes the error
			// dialog offer a retry instead of a purchase.
			bRetry = (reason == Policy.RETRY);
			displayResult("dont_allow");
		}

		/**
		 * This is the callback that is invoked when application error occur.
		 */
		public void applicationError(int errorCode)
		{
			if (isFinishing()) return;
			// The application_error string takes the error code as its format argument; the denial
			// path that follows always counts as retryable.
			Log.e("HomeBuh", String.format(HomeBuhActivity.this.getString(R.string.application_error), errorCode));
			bRetry = true;
			displayResult("dont_allow");
		}
	}

	/**
	 * Listener for the Zirconia check started in onCreate2 for modes 3 and 4; it caches a valid
	 * result under the same per-version key as MyLicenseCheckerCallback.allow.
	 */
	private class MyLicenseCheckListener implements LicenseCheckListener
	{
		public void licenseCheckedAsValid()
		{
			Log.d("ZirconiaTest", "License is valid");
			String vResponceKey = "vResponce";
			try {
				vResponceKey += getPackageManager().getPackageInfo(HomeBuhActivity.this.getPackageName(),0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			PreferenceManager.getDefaultSharedPreferences(HomeBuhActivity.this).edit().putBoolean(vResponceKey, true).commit();
			if (isFinishing()) return;
			displayResult("allow");
		}

		public void licenseCheckedAsInvalid()
		{
			Log.d("ZirconiaTest", "License is invalid");
			if (isFinishing()) return;
			displayResult("dont_allow");
		}
	}

	/**
	 * Ids for showDialog and onCreateDialog; onCreateDialog also handles literal ids 9 (pack
	 * progress) and 13 (PIN question).
	 */
	final static int DIALOG_LICENSE_ERROR =	10;
	final static int DIALOG_3MFREE =		11;

	/**
	 * Set when the income events check is started from resultCancel code 16; PlanEventsCheck calls
	 * forceReload at the end of that chain when it is true, and forceReload clears it.
	 */
	Boolean needReload = false;

	@Override
	protected void onDestroy() {
		// Only non-null when the mode 1 license check was started.
		if (mChecker != null)
			mChecker.onDestroy();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// Menu resources differ by layout; onPrepareOptionsMenu looks up premium, buy, activate,
		// update and gp_comment in whichever one was inflated.
		if (!showAtStart.equals("0"))
			inflater.inflate(R.menu.main_menu, menu);
		else
			inflater.inflate(R.menu.old_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Premium is offered only in mode 6 while not premium. Buy and activate appear in modes 2
		// and 5 when not registered or when Constants.expiredIn is zero or more; update appears in
		// modes 2 and 5, and gp_comment in modes 1 and 6.
		menu.findItem(R.id.premium).setVisible(Constants.mode(this) == 6 && !((HBApp)this.getApplication()).isPremium());
		Log.d("debug", "isPremuim = "+((HBApp)this.getApplication()).isPremium());
		Log.d("debug", "Constants.mode(HomeBuhActivity.this) == " + Constants.mode(HomeBuhActivity.this));
		menu.findItem(R.id.buy).setVisible((Constants.mode(this) == 2 || Constants.mode(this) == 5) && (!Constants.isReg(false, this) || Constants.expiredIn >= 0));
		menu.findItem(R.id.activate).setVisible((Constants.mode(this) == 2 || Constants.mode(this) == 5) && (!Constants.isReg(false, this) || Constants.expiredIn >= 0));
		menu.findItem(R.id.update).setVisible(Constants.mode(this) == 2 || Constants.mode(this) == 5);
		menu.findItem(R.id.gp_comment).setVisible(Constants.mode(this) == 1 || Constants.mode(this) == 6);
		return true;
	}

	/**
	 * Finds the current drawer fragment by the tag TabFragment.makeFragmentName builds for
	 * content_frame and currentSelection, and reloads it only if it is a BaseListFragment. In the
	 * tile layout it just clears needReload.
	 */
	void forceReload() {
		needReload = false;

		if (!showAtStart.equals("0")) {
			String name = TabFragment.makeFragmentName(R.id.content_frame, currentSelection);

			Fragment f = getFragmentManager().findFragmentByTag(name);

			if (f != null && f instanceof BaseListFragment)
				((BaseListFragment)f).reloadData();
		}
	}

	/**
	 * Detaches this activity from every running PlanEventsCheck. A task that finishes while
	 * detached only dismisses its spinner and unregisters, and does not open a list from a paused
	 * screen.
	 */
	@Override
	public void onPause() {
		super.onPause();
		for(AsyncTask<?, ?, ?> ppc: ((HBApp)getApplication()).taskList)
		{
			if (ppc instanceof PlanEventsCheck){
				((PlanEventsCheck)ppc).mContext = null;
			}
		}
	}

	@Override
	@SuppressLint("ApplySharedPref")
	public void onResume() {
		// Read before super.onResume runs; when locking applies, the daily plan events check below
		// is skipped for this resume.
		Boolean scl = Constants.shouldLock(this);
		super.onResume();

		updateTitle();

		// The isFinishing flag set by exit() closes this instance without an animation;
		// isRestarting hands over to HBApp.restartApps instead.
		if (((HBApp)getApplication()).isFinishing)
		{
			overridePendingTransition(0, 0);
			finish();
			return;
		}
		else if (((HBApp)getApplication()).isRestarting)
		{
			overridePendingTransition(0, 0);
			((HBApp)getApplication()).restartApps(this);
			return;
		}

		// 0 means no check has been recorded, so no check runs here. A check runs when more than
		// 86,400,000 ms (24 h) have passed, e.g. last check 25 h ago gives 90,000,000. onCreate2
		// backdates the stamp by exactly 24 h when locking applies, so the first unlocked resume
		// after that always finds an interval just over 24 h.
		long lastPECheck = PreferenceManager.getDefaultSharedPreferences(this).getLong("LAST_PLANEVENTS_CHECK", 0);
		if (!scl && lastPECheck != 0)
		{
			Long dlast = (new Date()).getTime() - lastPECheck;
			Log.i("HomeBuh", "last plan events check interval - " + dlast.toString());
			if (dlast > 24*60*60*1000) {
				new PlanEventsCheck(this, HomeBuh.PlanExpensesEvent.CONTENT_URI).execute();
			}
		}

		// Reattaches running tasks, including one started just above, so their results can open
		// lists on this instance.
		for(AsyncTask<?, ?, ?> ppc: ((HBApp)getApplication()).taskList)
		{
			if (ppc instanceof PlanEventsCheck){
				((PlanEventsCheck)ppc).mContext = this;
			}
		}

		// ask once whether the PIN lock should be enabled
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// The flag is written as soon as dialog 13 is shown, so the question is asked once
		// whatever the user answers.
		Boolean sps = sp.getBoolean("pinEnableAsk", false);
		if (!sps && !Constants.isPinLockEnabled())  {
			showDialog(13);
			sp.edit().putBoolean("pinEnableAsk", true).commit();
		}

		// instDate is stored on the first resume in modes 1 and 6. The +1 screen opens once, after
		// 72 hours (259,200,000 ms), unless gplusClicked is set. Any exception here is printed and
		// ignored.
		if (Constants.mode(this) == 1 || Constants.mode(this) == 6)
			try {
				Long idate = (new Date()).getTime();
				if (sp.contains("instDate"))
					idate = sp.getLong("instDate", (new Date()).getTime());
				else
					sp.edit().putLong("instDate", idate).commit();

				Boolean show = false;
				// gplusShowed3 is set at most once, after 72 hours (259,200,000 ms), when the +1
				// screen is shown.
				if (!sp.getBoolean("gplusClicked", false))
					if ((new Date()).getTime() > idate + 72*60*60*1000 && !sp.getBoolean("gplusShowed3", false)) {
						show = true;
						sp.edit().putBoolean("gplusShowed3", true).commit();
					}
				if (show)
					startActivity(new Intent(this, GPlusActivity.class));

			} catch (Exception e) {
				e.printStackTrace();
			}

		((HBApp)getApplication()).premiumCheck();
	}

	/**
	 * A second instance that is not the task root closes itself at once, but still calls
	 * super.onCreate, since Android requires it even for an activity that is finishing.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (!isTaskRoot()){
			finish();

			super.onCreate(savedInstanceState);
			return;
		}

		((HBApp)getApplication()).isFinishing = false;

		// The exit flag is cleared before the base class runs, so a stale flag from an earlier
		// exit does not close this new instance in onResume.
		super.onCreate(savedInstanceState);

		Fabric.with(this, new Crashlytics());

        // requestWindowFeature throws if the window content already exists; the catch lets
        // start-up continue without the spinner feature.
        try {
            if (Constants.mode(this) == 1 || Constants.mode(this) == 3 || Constants.mode(this) == 4)
                requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        } catch (Exception e) {
            e.printStackTrace();
        }
		Constants.initFormatter();

		// In mode 6, on a fresh creation while not premium, nRun counts launches. Launches one and
		// two store 1 and 2; the third reads 2, opens the premium screen at slide 4 and stores 3.
		// The screen never opens this way again because nRun only grows.
		if (Constants.mode(this) == 6){
			((HBApp)getApplication()).premiumCheck();
			if (savedInstanceState == null)
			{
				if (!((HBApp)getApplication()).isPremium()){
					SharedPreferences sp5 = PreferenceManager.getDefaultSharedPreferences(this);
					int nRun = sp5.getInt("nRun", 0);
					if (nRun == 2) {
						Intent i = new Intent(HomeBuhActivity.this, PremiumActivity.class);
						i.putExtra("premiumSlide", 4);  
						startActivity(i);
					}
					nRun++;
					sp5.edit().putInt("nRun", nRun).apply();
				}
			}
		}

		// In mode 0, betaVerDate keeps the latest launch time seen; a missing value defaults to
		// now, so nothing is written on the first run.
		if (Constants.mode(this) == 0) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			Long betaVerDate = sp.getLong("betaVerDate", (new Date()).getTime());

			Date tmp = new Date();

			// Set limit date to current
			if (tmp.getTime() > betaVerDate)
			{
				PreferenceManager.getDefaultSharedPreferences(HomeBuhActivity.this).edit().putLong("betaVerDate", tmp.getTime()).apply();
			}

			Calendar dateEx = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
			dateEx.set(2012, 6, 1, 0, 0, 0);
			Long expireDate = dateEx.getTime().getTime();
		} else if (Constants.mode(this) == 5 || Constants.mode(this) == 2) {
			// In modes 2 and 5 an unregistered copy tries silent activation, and registration is
			// checked again after it. If that fails, the demo screen opens once per HBApp, and the
			// demo flag is set; onBackPressed clears it on exit.
			if (!Constants.isReg(true, this)) {
				if (!(ActivateHomebuh.silentActivate(this) && Constants.isReg(true, this))){
					if (!((HBApp)getApplication()).isDemoShowed())
					{
						((HBApp)getApplication()).setDemo(true);
						startActivity(new Intent(this, DemoHomebuh.class));
					}
				}
			}
		} 
	}

	/**
	 * Runs after the base creation. It does provider maintenance, license checks, plan events, the
	 * wizard, the main layout, update checks and review prompts, in that order.
	 */
	@Override
	@SuppressLint("NewApi")
	public void onCreate2(Bundle savedInstanceState) {
		super.onCreate2(savedInstanceState);
		
		try {
            // The cast needs the provider behind Rate.CONTENT_URI to live in this process; any
            // failure, including a null client, is printed and the rest of start-up goes on.
            ContentProviderClient cpc = getContentResolver().acquireContentProviderClient(HomeBuh.Rate.CONTENT_URI);
			((HomeBuhProvider)cpc.getLocalContentProvider()).fixSyncDate();
            ((HBApp)getApplication()).updateSyncAgents();
            cpc.release();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Same per-version key the license callbacks write, so a cached success skips both checks
		// below.
		String vResponceKey = "vResponce";
		try {
			vResponceKey += getPackageManager().getPackageInfo(getPackageName(),0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Licensing gplay
		if (Constants.mode(this) == 1 && !PreferenceManager.getDefaultSharedPreferences(this).getBoolean(vResponceKey, false) && !HomeBuhActivity.signedWithDebugKey(this, this.getClass()))
		{
			// Created before doCheck, because a callback result is posted through it.
			mHandler = new Handler();

			// Try to use more data here. ANDROID_ID is a single point of attack.
			String deviceId = ((HBApp)getApplication()).dev();
			mLicenseCheckerCallback = new MyLicenseCheckerCallback();
			// Library calls this when it's done.
			// Construct the LicenseChecker with a Policy.
			mChecker = new LicenseChecker(this, new ServerManagedPolicy(this, new AESObfuscator(SALT, getPackageName(), deviceId)), BASE64_PUBLIC_KEY); 
			// The mode 1 check runs only without a cached success and when the package is not
			// signed with either certificate in DEBUGKEY1 or DEBUGKEY2.
			this.doCheck();
		}

		// Licensing samsung
		if ((Constants.mode(this) == 4 || Constants.mode(this) == 3) && !PreferenceManager.getDefaultSharedPreferences(this).getBoolean(vResponceKey, false)) {
			// Modes 3 and 4 use the Zirconia checker; its listener feeds the same displayResult
			// path as the mode 1 checker.
			mHandler = new Handler();

			setProgressBarIndeterminateVisibility(true);

			Zirconia zirconia = new Zirconia(this);

			zirconia.doVariablesTest();
			zirconia.setLicenseCheckListener(new MyLicenseCheckListener());
			zirconia.checkLicense(false, false);
			zirconia.doVariablesTest();
		}


		// Only on a fresh creation. When locking applies, the stamp is set to now minus 24 h and
		// the check is left to the first unlocked onResume; otherwise the expense events check
		// starts now.
		if (savedInstanceState == null)
		{
			// Start activity events plan or update next period events
			getIntent();

	        if (Constants.shouldLock(this))
	        {
	            PreferenceManager.getDefaultSharedPreferences(this).edit().putLong("LAST_PLANEVENTS_CHECK", (new Date()).getTime() - 24*60*60*1000).commit();
	        }
	        else
	        	new PlanEventsCheck(this, HomeBuh.PlanExpensesEvent.CONTENT_URI).execute();
		}

		// Запуск wizzara
		{
			// showWizzard becomes true when Currency has at least one row. The wizard opens only
			// when it stays false (no rows, or a null cursor) and only once per HBApp through
			// wizzard_showed.
			Cursor cCur = getContentResolver().query(HomeBuh.Currency.CONTENT_URI, null, null, null, null);
			Boolean showWizzard = false;
			if (cCur != null){
				showWizzard = cCur.getCount() > 0;
				cCur.close();
			}
			if (!showWizzard && !((HBApp)getApplication()).wizzard_showed)
			{
				Intent wizzardIntent = new Intent();
				wizzardIntent.setClass(this, Wizzard3.class);
				startActivity(wizzardIntent);
				((HBApp)getApplication()).wizzard_showed = true;
			}
		}

		// Tile layout: each tile opens a BaseNavigationActivity for its content URI. The users
		// tile uses request code 17, which resultOk handles after a login.
		if (showAtStart.equals("0"))
		{
			setContentView(R.layout.main);

			// Captured so the click lambdas below can reach the activity's launch methods.
			final HomeBuhActivity activity = this;

			((TextView)findViewById(R.id.mUsers)).setOnClickListener(
					v -> activity.launchSubActivity(LoginActivity.class, 17, "login", null, null));
			((TextView)findViewById(R.id.mAccounts)).setOnClickListener(
					v -> activity.startActivity(new Intent(activity, BaseNavigationActivity.class).setData(HomeBuh.Accounts.CONTENT_URI)));
			((TextView)findViewById(R.id.m_currenncy)).setOnClickListener(
					v -> activity.startActivity(new Intent(activity, BaseNavigationActivity.class).setData(HomeBuh.Currency.CONTENT_URI)));
			findViewById(R.id.mCreditors).setOnClickListener(
					v -> activity.startActivity(new Intent(activity, BaseNavigationActivity.class).setData(HomeBuh.Creditors.CONTENT_URI)));
			findViewById(R.id.mDebtors).setOnClickListener(
					v -> activity.startActivity(new Intent(activity, BaseNavigationActivity.class).setData(HomeBuh.Debtors.CONTENT_URI)));
			findViewById(R.id.mExpenses).setOnClickListener(
					v -> activity.startActivity(new Intent(activity, BaseNavigationActivity.class).setData(HomeBuh.Expenses.CONTENT_URI)));
			findViewById(R.id.mUnits).setOnClickListener(
					v -> activity.startActivity(new Intent(activity, BaseNavigationActivity.class).setData(HomeBuh.Units.CONTENT_URI)));
			findViewById(R.id.mIncomes).setOnClickListener(
					v -> activity.startActivity(new Intent(activity, BaseNavigationActivity.class).setData(HomeBuh.Incomes.CONTENT_URI)));
			findViewById(R.id.mPlanExp).setOnClickListener(
					v -> activity.startActivity(new Intent(activity, BaseNavigationActivity.class).setData(HomeBuh.PlanExpenses.CONTENT_URI)));
			findViewById(R.id.mPlanInc).setOnClickListener(
					v -> activity.startActivity(new Intent(activity, BaseNavigationActivity.class).setData(HomeBuh.PlanIncomes.CONTENT_URI)));
			findViewById(R.id.mBudgetExp).setOnClickListener(
					v -> activity.startActivity(new Intent(activity, BaseNavigationActivity.class).setData(HomeBuh.BudgetExp.CONTENT_URI)));
			findViewById(R.id.mBudgetInc).setOnClickListener(
					v -> activity.startActivity(new Intent(activity, BaseNavigationActivity.class).setData(HomeBuh.BudgetInc.CONTENT_URI)));
			findViewById(R.id.mCategoryExp).setOnClickListener(
					v -> activity.startActivity(new Intent(activity, BaseNavigationActivity.class).setData(HomeBuh.Category.CATEGORYEXPENSES_URI)));
			findViewById(R.id.mCategoryInc).setOnClickListener(
					v -> activity.startActivity(new Intent(activity, BaseNavigationActivity.class).setData(HomeBuh.Category.CATEGORYINCOMES_URI)));
			findViewById(R.id.mFioDebCre).setOnClickListener(
					v -> activity.startActivity(new Intent(activity, BaseNavigationActivity.class).setData(HomeBuh.Category.DEBTORS_URI)));
			findViewById(R.id.mReports).setOnClickListener(
					v -> activity.startActivity(new Intent(activity, BaseNavigationActivity.class).setData(HomeBuh.REPORTLIST_CONTENT_URI)));

			updateTitle();
		}
		else if (savedInstanceState == null)
		{
			// Indexed by showAtStart minus one: "1" opens Accounts (index 0) and "11" the report
			// list (index 10). Without a drawer, the intent data is set for the base class to use;
			// with a drawer, selectItem opens that section. Skipped on re-creation, where the
			// restored fragments are kept.
			Uri[] starts = {
					HomeBuh.Accounts.CONTENT_URI,
					HomeBuh.Expenses.CONTENT_URI, HomeBuh.PlanExpenses.CONTENT_URI, HomeBuh.BudgetExp.CONTENT_URI,
					HomeBuh.Incomes.CONTENT_URI, HomeBuh.PlanIncomes.CONTENT_URI, HomeBuh.BudgetInc.CONTENT_URI,
					HomeBuh.Creditors.CONTENT_URI, HomeBuh.Debtors.CONTENT_URI,
					HomeBuh.Currency.CONTENT_URI, HomeBuh.REPORTLIST_CONTENT_URI
			};
			Integer pos = Integer.valueOf(Integer.parseInt(showAtStart)) - 1;
			if (mDrawerLayout == null)
				getIntent().setData(starts[pos]);
			else
				selectItem(pos);
		}

		// Checks silently in modes 2 and 5 (false, so no "already latest" message). On API 11 and
		// later it uses the thread pool, so it does not wait behind other AsyncTasks on the
		// default serial executor.
		if (Constants.mode(this) == 2 || Constants.mode(this) == 5) {
			if (Build.VERSION.SDK_INT >= 11)
				new CheckUpdate().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
			else
				new CheckUpdate().execute(false);
		}

		// The accounts permission is checked only when a Google Drive account name is stored.
		if (!PreferenceManager.getDefaultSharedPreferences(this).getString("google drive account", "").isEmpty())
			Constants.checkGetAccountsPermitions(this);

		// Up to three review prompts, at most one per fresh creation: after 72 h (259,200,000 ms),
		// then past 6 days (518,400,000) and 9 days (777,600,000) from instDate. Each is marked
		// with gplayVote1..3. First opened on day 7, the first creation shows prompt 1 and the
		// next shows prompt 2. A true gplayVote stops them all.
		if (savedInstanceState == null)
			if (Constants.mode(this) == 1 || Constants.mode(this) == 6)
			{
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
				Long idate = (new Date()).getTime();
				if (sp.contains("instDate"))
					idate = sp.getLong("instDate", (new Date()).getTime());
				else
					sp.edit().putLong("instDate", idate).commit();

				if (!sp.getBoolean("gplayVote", false)){
					Long ctime = (new Date()).getTime();
					if (ctime > idate + 72*60*60*1000){
						if (!sp.contains("gplayVote1")){
							startActivity(new Intent(this, ReviewActivity.class));
							sp.edit().putBoolean("gplayVote1", true).commit();
						} else if (!sp.contains("gplayVote2")){
							if (ctime > idate + 6*24*60*60*1000){
								startActivity(new Intent(this, ReviewActivity.class));
								sp.edit().putBoolean("gplayVote2", true).commit();
							}
						} else if (!sp.contains("gplayVote3")){
							if (ctime > idate + 9*24*60*60*1000){
								startActivity(new Intent(this, ReviewActivity.class));
								sp.edit().putBoolean("gplayVote3", true).commit();
							}
						}
					}
				}
			}
	}

	/**
	 * Shows the app name, then replaces it with the current user's Name when that row exists and
	 * the name is not blank after trimming. The selection is built from HBApp.getCurrentUser().
	 */
	private void updateTitle() {
		setTitle(R.string.app_name);

		Cursor cUser = this.getContentResolver().query(HomeBuh.Users.CONTENT_URI, new String[]{ "_id", "Name" }, "_id" +"="+((HBApp)getApplication()).getCurrentUser(), null, null);
		if (cUser != null){
			try {
				if (cUser.moveToFirst() && !cUser.isNull(1) && cUser.getString(1).trim().length() > 0)
					setTitle(cUser.getString(1).trim());
			} finally {
				cUser.close();
			}
		}
	}

	/**
	 * Dialogs built here are kept by showDialog and reused until removeDialog, so the texts and
	 * the captured values are those present when a dialog was first built.
	 */
	protected Dialog onCreateDialog(int id) {
		switch (id){
			case DIALOG_LICENSE_ERROR:
				return new AlertDialog.Builder(HomeBuhActivity.this)
				.setTitle(R.string.unlicensed_dialog_title)
				.setCancelable(false)
				.setMessage(Constants.mode(HomeBuhActivity.this) == 3 || Constants.mode(HomeBuhActivity.this) == 4?R.string.unlicensed_dialog_body_3:(bRetry?R.string.unlicensed_dialog_retry_body:R.string.unlicensed_dialog_body))
				.setPositiveButton(Constants.mode(HomeBuhActivity.this) == 3 || Constants.mode(HomeBuhActivity.this) == 4?R.string.buy_button:(bRetry?R.string.retry_button:R.string.buy_button) , new DialogInterface.OnClickListener() 
				{
					// Copies bRetry at build time, so a later change to the field does not affect
					// this button.
					boolean mRetry = bRetry;
					public void onClick(DialogInterface dialog, int which)
					{
						if (mRetry)
							doCheck();
						else
						{
							// Modes 3 and 4 use the store's own URI scheme, other modes the market
							// web address. Mode 4 uses a fixed package id rather than this
							// package's name. The app then closes through exit().
							Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(((Constants.mode(HomeBuhActivity.this) == 3 || Constants.mode(HomeBuhActivity.this) == 4)?"samsungapps://ProductDetail/":"http://market.android.com/details?id=")+(Constants.mode(HomeBuhActivity.this) == 4?"com.solrara.homebuh":getPackageName())));
							startActivity(marketIntent);
							exit();
						}
					}
				})
				.setNegativeButton(R.string.quit_button,
						new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which)
					{
						exit();
					}
				})
				.create();

			case DIALOG_3MFREE:
				// Read once when the dialog is built; each button stores remindTimes+1, which
				// displayResult compares against 0 and 1. The date shown is samsung3mFirst plus 94
				// days (8,121,600,000 ms). When not valid, either button closes the app.
				final int remindTimes = PreferenceManager.getDefaultSharedPreferences(this).getInt("samsung3mRemindTimes", 0);
				final Boolean isValid = Constants.isSamsung3MValid(this);
				return new AlertDialog.Builder(HomeBuhActivity.this)
				.setTitle(R.string.samsung_3mfree_title)
				.setCancelable(false)
				.setMessage(isValid?String.format(getText(R.string.samsung_3mfree_detail).toString(), DateFormat.getDateFormat(this).format(new Date(Constants.samsung3mFirst.getTime()+94*24*60*60*1000l))):getText(R.string.samsung_3mfree__expired))
				.setPositiveButton(R.string.a_buynow , new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which)
					{
						PreferenceManager.getDefaultSharedPreferences(HomeBuhActivity.this).edit().putInt("samsung3mRemindTimes", remindTimes+1).commit();
						Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("samsungapps://ProductDetail/com.solrara.homebuh"));
						startActivity(marketIntent);
						if (!isValid) exit();
					}
				})
				.setNegativeButton(isValid?R.string.samsung_3mfree_remind:R.string.quit_button,
						new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which)
					{
						PreferenceManager.getDefaultSharedPreferences(HomeBuhActivity.this).edit().putInt("samsung3mRemindTimes", remindTimes+1).commit();
						if (!isValid) exit();
					}
				})
				.create();
			// PIN question from onResume; yes opens preferences with request 12 and the
			// "EnablePin" key, and the reply comes back through resultOk or resultCancel code 12.
			case 13:
				return new AlertDialog.Builder(HomeBuhActivity.this)
				.setTitle(R.string.pincode_enable)
				.setCancelable(true)
				.setMessage(R.string.pin_enable_question)
				.setIcon(R.drawable.ic_lock_outline_black)
				.setPositiveButton(R.string.yes , new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which)
					{
						HomeBuhActivity.this.launchSubActivity(PrefsActivity.class, 12, "EnablePin", null, null);
					}
				})
				.setNegativeButton(R.string.no,
						null)
				.create();

			// Spinner for the database pack. Removing it on dismiss makes the next showDialog(9)
			// build a fresh dialog and set mProgressDialog again.
			case 9:
				mProgressDialog = new ProgressDialog(HomeBuhActivity.this);
				mProgressDialog.setIcon(android.R.drawable.ic_dialog_info);		       
				mProgressDialog.setTitle(R.string.misc_pack_now);
				mProgressDialog.setMessage(getText(R.string.misc_wait));
				mProgressDialog.setIndeterminate(true);
				mProgressDialog.setCancelable(false);
				mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() 
				{
					public void onDismiss(DialogInterface arg0) 
					{
						HomeBuhActivity.this.removeDialog(9);
						mProgressDialog = null;
					}
				});
				return mProgressDialog;

			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Sync requires premium in mode 6 and otherwise opens SyncActivity with request 14; on cancel,
	 * that request runs MTPUpdate.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.premium) {
			Intent i = new Intent(HomeBuhActivity.this, PremiumActivity.class);
			startActivity(i);
			return true;
		}
		if (item.getItemId() == R.id.db_sync) {
			if (Constants.mode(this) == 6 && !((HBApp)getApplication()).isPremium()) {
				Intent i = new Intent(HomeBuhActivity.this, PremiumActivity.class);
				i.putExtra("premiumSlide", 1);
				startActivity(i);
			} else
				this.launchSubActivity(SyncActivity.class, 14);
			return true;
		}
		if (item.getItemId() == R.id.update) {
			// true makes CheckUpdate report "already latest" too; this manual check uses the
			// default executor.
			new CheckUpdate().execute(true);
			return true;
		}
		if (item.getItemId() == R.id.help) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.help_url))));
			return true;
		}
		if (item.getItemId() == R.id.activate) {
			startActivity(new Intent(this, ActivateHomebuh.class));
			return true;
		}
		if (item.getItemId() == R.id.buy) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.a_demo_buy))));
			return true;
		}
		if (item.getItemId() == R.id.settigns) {
			launchSubActivity(PrefsActivity.class, 12, null, null, null);
			return true;
		}
		if (item.getItemId() == R.id.db_backup) {
			this.launchSubActivity(BaseListActivity.class, 15, null, HomeBuh.BACKUPLIST_CONTENT_URI, null);
			return true;
		}
		if (item.getItemId() == R.id.about) {
			startActivity(new Intent(this, AboutHomebuh.class));
			return true;
		}
		if (item.getItemId() == R.id.db_reset) {
			startActivity(new Intent(this, ClearDB.class));
			return true;
		}
		if (item.getItemId() == R.id.share_friends) {
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_TEXT, getText(Constants.mode(this) == 6?(R.string.share_friends_text_lite):(R.string.share_friends_text)));
			sendIntent.setType("text/plain");
			startActivity(Intent.createChooser(sendIntent, getText(R.string.share_friends)));
			return true;
		}
		if (item.getItemId() == R.id.gp_comment) {
			startActivity(new Intent(this, ReviewActivity.class));
			return true;
		}
		if (item.getItemId() == R.id.db_pack) {
			// A separate provider instance is connected on the application context for PackDBTask,
			// which packs and disconnects it; dialog 9 is shown first and dismissed when the task
			// ends.
			HomeBuhProvider prov = new HomeBuhProvider();
			prov.ConnectToDB(this.getApplicationContext());

			showDialog(9);
			new PackDBTask().execute(prov);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * onPreExecute builds the update and APK URLs from Constants.appVer on the UI thread.
	 * doInBackground downloads the update text and compares versions. onPostExecute offers the
	 * download.
	 */
	private class CheckUpdate extends AsyncTask<Boolean, Void, Boolean>
	{
		private boolean showLatest = false;
		private String ver = null;
		private String verMajor = null;
		private String updateurl = "";
		private String lastapkurl = "";
		private String update_apk_manual = "";

		private boolean major = false;

		/**
		 * Compares numerically part by part, with missing parts counting as 0: "5.2" equals
		 * "5.2.0" and "5.10" is greater than "5.9". If any part is not a number, the whole strings
		 * are compared with String.compareTo.
		 */
		private int compareVersions(String a, String b) {
			String[] pa = a.split("\\.");
			String[] pb = b.split("\\.");
			try {
				for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
					int x = i < pa.length ? Integer.parseInt(pa[i].trim()) : 0;
					int y = i < pb.length ? Integer.parseInt(pb[i].trim()) : 0;
					if (x != y) return x < y ? -1 : 1;
				}
			} catch (NumberFormatException e) {
				return a.compareTo(b);
			}
			return 0;
		}

		@Override
		protected Boolean doInBackground(Boolean... params) {
			// Without an argument, showLatest stays false.
			if(null != params && params.length > 0){
				showLatest = params[0];
			}

			boolean result = false;
			try {
				// Package
				PackageInfo pi = HomeBuhActivity.this.getPackageManager().getPackageInfo(HomeBuhActivity.this.getPackageName(), 0);

				// Load update information from internet
				URL url = new URL(updateurl);
				BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
				String str;
				String file = "";
				int k = 0;
				try {
					while ((str = in.readLine()) != null)
					{
						file += "\n" + str;
						if (k == 1) ver = str;
						if (k == 2 || k == 3) ver += "." + str;
						k++;
					}
				} finally {
					in.close();
				}
				// An update is reported only when ver was read and is newer than the installed
				// versionName. It counts as major when ver does not begin with verMajor and a dot,
				// e.g. verMajor "5" and ver "6.0.1".
				if (pi != null && ver != null)
					if (compareVersions(pi.versionName, ver) < 0) {
						result = true;
						if (!ver.startsWith(verMajor+"."))
							major = true;
					}
				Log.i("HomeBuh", "Update info: " + file);

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			verMajor = Constants.appVer(HomeBuhActivity.this);
			updateurl = String.format(HomeBuhActivity.this.getText(R.string.update_url).toString(), verMajor);
			lastapkurl = String.format(HomeBuhActivity.this.getText(R.string.update_apk).toString(), verMajor);
			update_apk_manual = HomeBuhActivity.this.getText(R.string.update_apk_manual).toString();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try{
				if(result){
					new AlertDialog.Builder(HomeBuhActivity.this)
							.setTitle(R.string.update_title)
							.setMessage(String.format(HomeBuhActivity.this.getString(R.string.update_message1), ver)
									+ (major?"":("\n"+HomeBuhActivity.this.getString(R.string.update_message2))))
							.setPositiveButton(major?R.string.update_button2:R.string.update_button, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(major?update_apk_manual:lastapkurl));
									HomeBuhActivity.this.startActivity(in);
								}
							}).setNegativeButton(R.string.cancel, null)
							.show()
							.setOwnerActivity(HomeBuhActivity.this);
				} else if (showLatest) {
					new AlertDialog.Builder(HomeBuhActivity.this)
							.setMessage(R.string.update_latest)
							.setNeutralButton(R.string.ok, null)
							.show()
							.setOwnerActivity(HomeBuhActivity.this);
				}
			} catch (Exception e){

			}
		}
	}

	/**
	 * params[0] must already be connected; the task packs the database, disconnects, waits one
	 * second and always returns 1.
	 */
	private class PackDBTask extends AsyncTask<HomeBuhProvider, Void, Long> {
		@Override
		protected Long doInBackground(HomeBuhProvider... params) {
			params[0].packDatabase();
			params[0].DisconnectFromDB();

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			return 1L;
		}

		@Override
		protected void onPostExecute(Long result) {
			super.onPostExecute(result);

			try{
				// Dismissing triggers the onDismiss listener of dialog 9, which removes it.
				// dismissDialog throws if dialog 9 was never shown, so that case is caught.
				HomeBuhActivity.this.dismissDialog(9);
			} catch (Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * A null requestCode recreates the activity. Code 0 refreshes the title in the tile layout and
	 * recreates otherwise. Code 12 with criticalChanges restarts the apps. Code 17 after a login
	 * refreshes the title and reruns the expense events check in the tile layout, and recreates
	 * otherwise. Codes 14, 15, 16 and 23 do nothing.
	 */
	@Override
    public void resultOk(Intent result, Integer requestCode) {
    	if (requestCode!= null)
	    	switch (requestCode) {
            case 0:
				if (showAtStart.equals("0"))
					updateTitle();
				else
					recreate();
		    	super.resultOk(result, requestCode);
            	break;
	    	case 12: // Display options
	    		if (result != null)
	    			if (result.getBooleanExtra("criticalChanges", false)){
	        			finish();
	        			((HBApp)getApplication()).restartApps(this);
	    			}
	    		break;
	    	case 14:
	    		break;
	    	case 15:
	    		break;
	    	case 16:
	    		break;
	    	case 17:
				if (showAtStart.equals("0")) {
					updateTitle();
					new PlanEventsCheck(this, HomeBuh.PlanExpensesEvent.CONTENT_URI).execute();
				}
				else recreate();
	    		break;
            case 23:
                break;
	    	default:
		    	super.resultOk(result, requestCode);
		    	break;
	    	}
    	else
    		recreate();
    }

	/**
	 * Preferences (12) count as success either way. Cancelling the expense events list (16) starts
	 * the income events check and marks needReload. Cancelling the income list (23) reloads the
	 * current fragment.
	 */
	@Override
	public void resultCancel(Intent result, Integer requestCode) {
		switch (requestCode) {
		case 12:
			resultOk(result, 12);
			break;
		case 14:
			MTPUpdate.updateFile(HomeBuhActivity.this, Environment.getExternalStorageDirectory().getAbsolutePath());
			break;
		case 16:
			new PlanEventsCheck(this, HomeBuh.PlanIncomesEvent.CONTENT_URI).execute();
			needReload = true;
			break;
		case 17:
			break;
        case 23:
            forceReload();
            break;
		default:
			super.resultCancel(result, requestCode);
		}
	}

	/**
	 * Static so that it reaches the activity only through mContext, which onPause sets to null and
	 * onResume restores. The expense check runs first. Found events open a list with request 16 or
	 * 23, and no events on the expense side chain to the income check.
	 */
	private static class PlanEventsCheck extends AsyncTask<Void, Void, Bundle> {
		public HomeBuhActivity mContext;
		private Uri contentUri;
		private final ProgressDialog mDialog1;
		private HBApp app;

		/**
		 * Must be built on the UI thread because it shows the spinner. Only the expense check
		 * updates LAST_PLANEVENTS_CHECK. Registering in taskList lets the activity detach and
		 * reattach the task.
		 */
		public PlanEventsCheck(HomeBuhActivity context, Uri contentUri)
		{
			if (contentUri.equals(HomeBuh.PlanExpensesEvent.CONTENT_URI))
				PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("LAST_PLANEVENTS_CHECK", (new Date()).getTime()).commit();

			this.mContext = context;
			this.contentUri = contentUri;
			mDialog1 = new ProgressDialog(context);
			mDialog1.setMessage(context.getText(R.string.planevents_check));
			mDialog1.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			try {
				mDialog1.show();
			} catch (Exception e) {

			}
			this.app = (HBApp)this.mContext.getApplication();
			this.app.taskList.add(this);
		}

		protected Bundle doInBackground(Void... args) {
			// Reads mContext once into a local, so onPause setting it to null during the call
			// cannot affect this run; a null context gives a null result.
			HomeBuhActivity ctx = mContext;
			if (ctx != null)
				return PlanEventListFragment.haveSomeEvents(ctx, contentUri);
			else
				return null;
		}

		protected void onPostExecute(Bundle result) {
			try {
				if (mDialog1 != null) mDialog1.dismiss();
			} catch (Exception e) {
			}

			// Unregistered before the context test, so a detached task is not reattached by
			// onResume.
			this.app.taskList.remove(this);

			if (mContext == null) return;

			// A non-null bundle holds the changes and is passed to the list as the "changes"
			// extra. A null result on the expense side starts the income check; on the income side
			// it ends the chain with forceReload when needReload is set.
			if (result != null) {
				if (contentUri.equals(HomeBuh.PlanExpensesEvent.CONTENT_URI))
					mContext.launchSubActivity(BaseListActivity.class, 16, null, HomeBuh.PlanExpensesEvent.CONTENT_URI,
                        new Intent(mContext, BaseListActivity.class).putExtra("changes", result));
				else
					mContext.launchSubActivity(BaseListActivity.class, 23, null, HomeBuh.PlanIncomesEvent.CONTENT_URI,
                            new Intent(mContext, BaseListActivity.class).putExtra("changes", result));
			}
			else
				if (contentUri.equals(HomeBuh.PlanExpensesEvent.CONTENT_URI))
					new PlanEventsCheck(mContext, HomeBuh.PlanIncomesEvent.CONTENT_URI).execute();
				else
				if (mContext.needReload)
					mContext.forceReload();
		}
	}
}
