/*
 * Keeps process-wide state for the app: the logged-in user, the current and default currency, the
 * theme, the locale and the font scale. Each is cached in a field and, when the field is empty,
 * reloaded from default shared preferences or queried from the content provider. Login finds the
 * user and passes it to setCurrentUser, which saves it and refreshes the haveSyncAgents flag.
 * onCreate logs out, loads the saved premium flag, the language and the font scale, starts a
 * billing check and registers lifecycle callbacks. Those callbacks cancel the background backup
 * that onTrimMemory schedules once the UI is hidden.
 */
package com.midabex.homebuh;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.LocaleList;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.multidex.MultiDexApplication;
import android.util.DisplayMetrics;
import android.util.Log;

import com.github.omadahealth.lollipin.lib.managers.LockManager;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.midabex.homebuh.util.IabHelper;
import com.midabex.homebuh.util.IabResult;
import com.midabex.homebuh.util.Inventory;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint({"InlinedApi", "DefaultLocale"})
public class HBApp extends MultiDexApplication {
	// If stopActivityTransitionTimer is not called within this many milliseconds after
	// startActivityTransitionTimer, the app is treated as having gone to the background.
	private final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000;
	// Set to true only by the timer task and reset to false by stopActivityTransitionTimer.
	public boolean wasInBackground;
	public List<AsyncTask<?, ?, ?>> taskList;
	private Timer mActivityTransitionTimer;
	private TimerTask mActivityTransitionTimerTask;
	// Static so that attachBaseContext, which runs before onCreate, can share it; it stays null
	// unless loadLang finds a saved language.
	static Locale locale;
	// -1 means no saved scale, and updateConfig then leaves the system font scale as it is.
	static float fontScale = -1;
	// The user, currency, short-name and theme caches use null to mean "not loaded yet", and their
	// getters reload them lazily.
	private String currentUser = null;
	private String currentCurrency = null;
	private String defaultCurrency = null;
	private String currencyShort = null;
	private Integer currentTheme = null;
	private Boolean m_demo = false;
	private Tracker tracker = null;
	public Boolean isRestarting = false;
	public Boolean isFinishing = false;
	public Boolean wizzard_showed = false;
	
	// Starts from the saved savedPState value in onCreate and is replaced once the billing query
	// succeeds.
	private boolean _isPremium = false;
	
	// Each call puts a new Timer and task into the fields, so stopActivityTransitionTimer can
	// cancel only the most recent pair.
	public void startActivityTransitionTimer() {
		this.mActivityTransitionTimer = new Timer();
		this.mActivityTransitionTimerTask = new TimerTask() {
			public void run() {
				// Runs on the timer's own thread 2000 ms after scheduling, then sends the widget
				// refresh broadcast.
				HBApp.this.wasInBackground = true;
                updateAllWidgets();
			}
		};
		
		this.mActivityTransitionTimer.schedule(mActivityTransitionTimerTask, 
										this.MAX_ACTIVITY_TRANSITION_TIME_MS);
	}
	
	public void stopActivityTransitionTimer() {
		if (this.mActivityTransitionTimerTask != null) {
			this.mActivityTransitionTimerTask.cancel();
		}
		
		if (this.mActivityTransitionTimer != null) {
			this.mActivityTransitionTimer.cancel();
		}
		
		this.wasInBackground = false;
	}
	
	// Reconnects the local provider, closes the activity, sets an alarm that relaunches the app
	// 400 ms later and then kills the process, so the launch starts in a fresh process.
	public void restartApps(Activity activity) {
		ContentProviderClient cp = activity.getContentResolver()
				.acquireContentProviderClient(HomeBuh.Incomes.CONTENT_URI);
		HomeBuhProvider provider = null;
		
		if (cp != null) {
			// getLocalContentProvider returns an object only when the provider runs in this
			// process, so the cast reaches the real HomeBuhProvider.
			provider = (HomeBuhProvider) cp.getLocalContentProvider();
		}
		
		if (provider != null) {
			provider.reconnect();
		}
		
		if (cp != null) {
			// The client is released only after reconnect has run.
			cp.release();
		}
		
        activity.finish();
        
        Intent intent = getBaseContext().getPackageManager()
        		.getLaunchIntentForPackage(getBaseContext().getPackageName());
        		
        if (intent != null) {
        	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
		
        
		// Picks the alarm call by API level: from 23, setExactAndAllowWhileIdle still fires in
		// idle mode; from 19, plain set is inexact, so setExact is used; older levels use set.
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        PendingIntent p = PendingIntent.getActivity(getBaseContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
        
        if (Build.VERSION.SDK_INT >= 23) {
        	if (am != null) {
        		am.setExactAndAllowWhileIdle(AlarmManager.RTC, 
        				System.currentTimeMillis() + 400, p);
        	}
        } //23
        else if (Build.VERSION.SDK_INT >= 19) {
        	if (am != null) {
        		am.setExact(AlarmManager.RTC, System.currentTimeMillis() + 400, p);
        	}
        } // 19
        else {
        	if (am != null) {
        		am.set(AlarmManager.RTC, System.currentTimeMillis() + 400, p);
        	}
        } //<19
        
        // Killing our own process is what makes the relaunch start cold instead of reusing the
        // current state.
        android.os.Process.killProcess(android.os.Process.myPid());
        
	} //restartApps
	
	
	// Returns a device id of at least 16 uppercase hex characters. ANDROID_ID is used unless it is
	// null, equal to the single rejected hard-coded value, or longer than 16 characters. In those
	// cases a random id is created once and kept under "deV" for later calls.
	@SuppressLint("TrulyRandom")
	public String dev() {
		String id = null;
		
		try {
			id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			if (id != null)
				id = id.toUpperCase();
			
			if (id == null || id.equals("9774D56D682E549C") || id.length() > 16) {
				id = PreferenceManager.getDefaultSharedPreferences(this)
							.getString("deV", null);
				
				if (id == null) {
					// Long.toHexString writes no leading zeros, so a small value such as 0xABC
					// gives "ABC", which the loop below pads to "0000000000000ABC"; a negative
					// long always gives 16 digits.
					id = Long.toHexString(Long.valueOf(new SecureRandom()
								.nextLong())).toUpperCase();
					PreferenceManager.getDefaultSharedPreferences(this)
						.edit().putString("deV", id).commit();
				}
			}
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		// Any exception above can leave id null, and it then goes on to the padding as an empty
		// string.
		if (id == null) {
			id = "";
		}
		
		while (id.length() < 16) {
			id = "0" + id;
		}
		
		return id;
	}
	
	public void setDemo(Boolean demo) {
		this.m_demo = demo;
	}
	
	// In mode 5 with the demo flag off, DemoHomebuh.demoLeft updates daysleft. While daysleft is
	// above 14, the first call stores secondStartMetro and returns m_demo, and every later call
	// returns true.
	public Boolean isDemoShowed() {
		
		if (Constants.mode(this) == 5 && !m_demo) {
			DemoHomebuh.demoLeft(this);
			Boolean secondStartShown = PreferenceManager
							.getDefaultSharedPreferences(this)
								.getBoolean("secondStartMetro", false);
			
			if (DemoHomebuh.daysleft > 14) {
				if (secondStartShown)
					return true;
				else
					PreferenceManager.getDefaultSharedPreferences(this)
						.edit().putBoolean("secondStartMetro", true).commit();
			}
		}
		
		return m_demo;
	}
	
	// Clears the user and currency caches and their saved keys; the theme and the dbIsChanged flag
	// are kept.
	public void resetDB() {
		currentUser = null;
		currentCurrency = null;
		defaultCurrency = null;
		currencyShort = null;
		PreferenceManager.getDefaultSharedPreferences(this)
			.edit().remove("currentUserID").remove("currentCurrencyID")
			.remove("currentCurrencyShort").remove("haveSyncAgents")
			.commit();
	}
	
	public Boolean isDBChanged() {
		// Reads true when the key was never written, so a fresh install counts as changed.
		return PreferenceManager.getDefaultSharedPreferences(this)
							.getBoolean("dbIsChanged", true);
	}
	
	public void setDBChanged(Boolean val) {
		PreferenceManager.getDefaultSharedPreferences(this)
			.edit().putBoolean("dbIsChanged", val).commit();
	}
	
	// First makes sure backupPath names a listable directory. It tries the saved path, then a
	// fixed folder under external storage, then the app's external files directory, then internal
	// storage, and saves whichever it reaches last. It then loads the current user and returns
	// whether one was found.
	public Boolean Login() {
		String backupPath = PreferenceManager
					.getDefaultSharedPreferences(this).getString("backupPath", "");
		File backupPathFile = new File(backupPath);

		// listFiles returning null means the path is not a directory or cannot be read, so such a
		// path is replaced as well.
		if (backupPath.trim().equals("") 
				|| !backupPathFile.exists() || !backupPathFile.isDirectory() 
				|| backupPathFile.listFiles() == null) {

			backupPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/Keepsoft/homebuh5";
			backupPathFile = new File(backupPath);
			backupPathFile.mkdirs();

			if (!backupPathFile.exists() || !backupPathFile.isDirectory()
					|| backupPathFile.listFiles() == null) {
				if (getExternalFilesDir(null) != null){
					backupPath = getExternalFilesDir(null).getAbsolutePath();
					backupPathFile = new File(backupPath);
					backupPathFile.mkdirs();
				}

				if (!backupPathFile.exists() || !backupPathFile.isDirectory()
						|| backupPathFile.listFiles() == null) {
					backupPath = getFilesDir().getAbsolutePath();
					backupPathFile = new File(backupPath);
					backupPathFile.mkdirs();
				}
			}

			PreferenceManager.getDefaultSharedPreferences(this)
					.edit().putString("backupPath", backupPath).apply();
		}


		currentUser = PreferenceManager
							.getDefaultSharedPreferences(this)
								.getString("currentUserID", null);
		
		// With no saved user id, the row marked LastUser=1 is used; columns 2 and 3 are PassExists
		// and TruePass.
		if (currentUser == null) {
			Cursor cursor = getContentResolver()
					.query(HomeBuh.Users.CONTENT_URI, 
							new String[]{"_id", "Name", "PassExists", "TruePass"}, 
							"LastUser=1", 
							null, null);
			
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						// Without the PIN lock, the row is accepted only when PassExists is 0 and
						// TruePass is 1; otherwise Login fails even though the row exists.
						if (!Constants.isPinLockEnabled() && !(cursor.getInt(2) == 0 && cursor.getInt(3) == 1)) {
							return false;
						}
						
						currentUser = cursor.getString(0);
					}
				} finally {
					cursor.close();
				}
			}
			
			if (currentUser == null) {
				return false;
			} else {
				setCurrentUser(currentUser);
			}
			
		} // currentUser == null
		
		return true;
	}
	
	
	// With outLog true, TruePass is set to 0 on the user's row, so a later Login without the PIN
	// lock rejects that user until TruePass is 1 again.
	public void logout(Boolean outLog) {
		if (outLog && currentUser != null) {
			ContentValues v = new ContentValues();
			v.put("TruePass", 0);
			getContentResolver()
				.update(Uri.withAppendedPath(HomeBuh.Users.CONTENT_URI, currentUser), v, 
						null, null);
		}
		
		currentUser = null;
		
		PreferenceManager.getDefaultSharedPreferences(this)
				.edit().remove("currentUserID").apply();
		
		PreferenceManager.getDefaultSharedPreferences(this)
				.edit().remove("LAST_ACTIVE_MILLIS").apply();
	}
	
	public void updateSyncAgents() {
		
		// Writes the user id and a false flag first; a second write sets the flag to true only if
		// the Sync table returns at least one row.
		PreferenceManager.getDefaultSharedPreferences(this)
			.edit().putString("currentUserID", currentUser)
					.putBoolean("haveSyncAgents", false).apply();
		
		Cursor cursor = getContentResolver()
				.query(HomeBuh.Sync.CONTENT_URI, new String[]{"_id"}, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					PreferenceManager.getDefaultSharedPreferences(this)
							.edit().putBoolean("haveSyncAgents", true).apply();
				}
			} finally {
				cursor.close();
			}
		}
	}
	
	// Can return null when Login finds no acceptable user.
	public String getCurrentUser() {
		if (currentUser == null)
			Login();
		
		return currentUser;
	}
	
	public void setCurrentUser(String value) {
		// A null argument is ignored, so the cached user and saved keys stay unchanged.
		if (value == null) {
			return;
		}
		
		currentUser = value;
		
		updateSyncAgents();
	}
	
	// A null id clears only the in-memory fields and leaves the saved keys, so getCurrentCurrency
	// later restores the saved id. When no short name is given, it is read from the currency row
	// by id, and it becomes an empty string if none is found.
	public void setCurrentCurrency(String value, String value_short) {
		if (value == null) {
			currentCurrency = null;
			currencyShort = null;
			return;
		}
		
		currentCurrency = value;
		currencyShort = value_short;
		
		if (currencyShort == null) {
			Cursor cursor = getContentResolver().query(Uri.withAppendedPath(
					HomeBuh.Currency.CONTENT_URI, currentCurrency), new String[]{"NameShort"}, null, null, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						currencyShort = cursor.getString(0);
					}
				} finally {
					cursor.close();
				}
			}
			
		}
		
		if (currencyShort == null)
			currencyShort = "";
		
		PreferenceManager.getDefaultSharedPreferences(this)
				.edit().putString("currentCurrencyID", currentCurrency)
					.putString("currentCurrencyShort", currencyShort).apply();
	}
	
	// Tries the field first, then the saved id, then the first row of the Currency table, which
	// setCurrentCurrency also saves.
	public String getCurrentCurrency() {
		if (currentCurrency == null) {
			currentCurrency = PreferenceManager
							.getDefaultSharedPreferences(this).getString("currentCurrencyID", null);
		}
		
		if (currentCurrency == null) {
			Cursor cursor = getContentResolver()
					.query(HomeBuh.Currency.CONTENT_URI, 
							new String[]{"_id", "NameShort"}, null, null, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						setCurrentCurrency(cursor.getString(0), cursor.getString(1));
					}
				} finally {
					cursor.close();
				}
			}
		}
		
		return currentCurrency;
	}
	
	public String getCurrentCurrencyShort() {
		// Falls back to the saved short name and then to an empty string, so this never returns
		// null.
		if (currencyShort == null) {
			currencyShort = PreferenceManager.getDefaultSharedPreferences(this)
									.getString("currentCurrencyShort", null);
		}
		
		if (currencyShort == null) {
			currencyShort = "";
		}
		
		return currencyShort;
	}
	
	public void setCurrentCurrencyShort(String value) {
		if (value == null || value.isEmpty()) {
			currencyShort = "";
			PreferenceManager.getDefaultSharedPreferences(this)
					.edit().remove("currentCurrencyShort").apply();
		} else {
			currencyShort = value;
			PreferenceManager.getDefaultSharedPreferences(this)
					.edit().putString("currentCurrencyShort", currencyShort).apply();
		}
	}
	
	// Caches the id of the first row with CurDefault=1. The value is not saved, and when no row
	// matches it stays null and the query runs again on the next call.
	public String getDefaultCurrency() {
		if (defaultCurrency == null) {
			Cursor cursor = getContentResolver().query(HomeBuh.Currency.CONTENT_URI, 
					new String[]{"_id"}, "CurDefault=1", null, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						setDefaultCurrency(cursor.getString(0));
					} 
				} finally {
					cursor.close();
				}
			}
		}
		
		return defaultCurrency;
	}
	
	public void setDefaultCurrency(String value) {
		if (value == null) {
			return;
		}
		
		defaultCurrency = value;
	}
	
	
	public int getCurrentTheme() {
		return getCurrentTheme(false, false);
	}
	
	public void setCurrentTheme(int theme) {	
		currentTheme = theme;
		// Saved as a string under currentTheme2, which getCurrentTheme parses back.
		PreferenceManager.getDefaultSharedPreferences(this)
				.edit().putString("currentTheme2", String.valueOf(theme)).apply();
	}
	
	public int getCurrentTheme(Boolean transparent) {
		return getCurrentTheme(transparent, false);
	}
	
	public Boolean isBlackTheme() {
		// Called so that currentTheme is loaded before the comparison.
		getCurrentTheme();
		return (currentTheme == 1);
	}
	
	// Stored values are mapped on first load: missing (-1) is saved as 2, 3 becomes 1 and 4
	// becomes 2 in memory only, and an unparsable value is saved as 2. Theme 0 gives the device
	// default, 1 a dark style and any other value a light style. transparent wins over
	// fixAppWidgets, and before Lollipop fixAppWidgets is only honoured for theme 0. Example:
	// stored "4" on Lollipop with fixAppWidgets true becomes 2 and returns
	// Theme_Material_Light_Fix.
	public int getCurrentTheme(Boolean transparent, Boolean fixAppWidgets) {
		try  {
			if (currentTheme == null) {
				currentTheme = Integer.parseInt(PreferenceManager
							.getDefaultSharedPreferences(this)
								.getString("currentTheme2", "-1"));
				if (currentTheme == -1) 
					setCurrentTheme(2);
				if (currentTheme == 3)
					currentTheme = 1;
				if (currentTheme == 4)
					currentTheme = 2;
			}	
		} catch(Exception e) {
			setCurrentTheme(2);
		}
		
		if (currentTheme == 0) {
			if (transparent) {
				return R.style.DialogWhenLarge_Default_Transparent;
			}
			
			if (fixAppWidgets && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				return R.style.Theme_Default_Fix;
			}
			return android.R.style.Theme_DeviceDefault;	
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (currentTheme == 1) {
				if (transparent) {
					return R.style.DialogWhenLarge_Theme_Material_Transparent;
				}
				
				if (fixAppWidgets) {
					return R.style.Theme_Material_Fix;
				}
				return android.R.style.Theme_Material;
			} else {
				if (transparent) {
					return R.style.DialogWhenLarge_Theme_Material_Light_Transparent;
				}
				
				if (fixAppWidgets) {
					return R.style.Theme_Material_Light_Fix;
				}
				return android.R.style.Theme_Material_Light;
			}
		} else {
			if (currentTheme == 1) {
				if (transparent) {
					return R.style.DialogWhenLarge_Holo_Transparent;
				}
				return  android.R.style.Theme_Holo;
			} else {
				if (transparent) {
					return  R.style.DialogWhenLarge_Holo_Light_Transparent;
				}
				
				return android.R.style.Theme_Holo_Light;
			}
			
		}

	}
	
	private void loadFontscale() {
		fontScale = PreferenceManager
							.getDefaultSharedPreferences(this).getFloat("currentFontScale", -1);
	}
	
	// From API 17, returns a context built from a configuration with the saved locale, and from
	// API 24 sets the locale list as well. With no saved locale, or on an older API, the context
	// passed in is returned as it is.
	private Context updateResources(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
			&& locale != null) {
			
			Locale.setDefault(locale);
			
			Configuration configuration = context.getResources().getConfiguration();
			configuration.setLocale(locale);
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				LocaleList localeList = new LocaleList(locale);
				LocaleList.setDefault(localeList);
				configuration.setLocales(localeList);
			}
            context = context.createConfigurationContext(configuration);
		}
		
		return context;
	}

    @Override
    protected void attachBaseContext(Context base) {
        // loadLang must run first, because updateResources reads the static locale that it sets.
        loadLang(base);
        super.attachBaseContext(updateResources(base));
    }

    // Used only below API 17. It writes the locale and font scale straight into the base
    // resources, and scaledDensity is scale times density: for example 1.15 × 2.0 gives 2.3.
    private void updateConfig(Configuration config) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return;
		}
		
		if (locale != null) {
			Locale.setDefault(locale);
			config.locale = locale;
		}
		
		DisplayMetrics displayMetrics = getBaseContext()
				.getResources().getDisplayMetrics();
		if (fontScale != -1) {
			config.fontScale = fontScale;
			displayMetrics.scaledDensity = config.fontScale * displayMetrics.density;
		}
		
		getBaseContext().getResources()
				.updateConfiguration(config, displayMetrics);
	}
	
	private void loadLang(Context context) {
		String lang = PreferenceManager
				.getDefaultSharedPreferences(context)
					.getString("currentLanguage", "default");
		
		// "default" or "0" leaves locale unchanged, so the system language is used.
		if (lang.equals("default") || lang.equals("0")) {
			return;
		}
		
		locale = new Locale(lang);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    // Passes a copy so the configuration object handed in by the system is not changed.
	    updateConfig(new Configuration(newConfig));
	}
	
	
	// Sends an update broadcast to AccountWidgetProvider with its widget ids under a custom extra
	// key; any failure is ignored.
	public void updateAllWidgets() {
		try {
		    AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
		    ComponentName widgetComponent = new ComponentName(this, AccountWidgetProvider.class);
		    int[] widgetIds = widgetManager.getAppWidgetIds(widgetComponent);

		    Intent update = new Intent();
		    update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		    update.setComponent(widgetComponent);
		    update.putExtra("mywidgetproviderwidgetids", widgetIds);
		    sendBroadcast(update);
		        
		} catch(Exception e) {
		}
	}
	
	// Synchronized lazy creation, so only one tracker is built per process even when several
	// threads call this.
	synchronized public Tracker getTracker() {
		if (tracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			tracker = analytics.newTracker(R.xml.global_tracker);
			tracker.enableAdvertisingIdCollection(true);
		}
		return tracker;
	}
	
	public boolean isPremium() {
		return _isPremium;
	}
	
	private Timer backupTimer = null;
	private final Object backupLock = new Object();
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		Constants.initPinLock(this);
		// Removes the saved user id on each process start, so the first Login must look up the
		// LastUser row again.
		this.logout(false);
		this._isPremium = PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean("savedPState", false);
		GoogleAnalytics.getInstance(this).enableAutoActivityReports(this);
		// Analytics is switched off when the analyticsSend preference is false; the default is on.
		GoogleAnalytics.getInstance(this).setAppOptOut(!PreferenceManager
					.getDefaultSharedPreferences(this).getBoolean("analyticsSend", true));
		
		getTracker();
		Log.i("HomeBuh", "Google analitycs state " + !GoogleAnalytics.getInstance(this).getAppOptOut());
		
		this.taskList = new ArrayList<AsyncTask<?, ?, ?>>();
		
		loadLang(this);
		loadFontscale();
		updateConfig(getBaseContext().getResources().getConfiguration());
		
		// Runs asynchronously; until it finishes, isPremium returns the value saved by the
		// previous run.
		premiumCheck();

		registerActivityLifecycleCallbacks(new callbacks());

	}

	class callbacks implements Application.ActivityLifecycleCallbacks {

		@Override
		public void onActivityCreated(Activity activity,
									  Bundle savedInstanceState) {

		}

		@Override
		public void onActivityDestroyed(Activity activity) {

		}

		@Override
		public void onActivityPaused(Activity activity) {
			// The background backup starts its activity with this extra, and returning early keeps
			// that pause from updating the lock's last-active time.
			Boolean backuponexit = activity.getIntent().getBooleanExtra("backupinbackground", false);

			if (backuponexit) {
				return;
			}

			LockManager lockManager = LockManager.getInstance();
			// The last-active time is recorded only when a passcode is set.
			if (lockManager.getAppLock().isPasscodeSet())
				lockManager.getAppLock().setLastActiveMillis();
		}

		@Override
		public void onActivityResumed(Activity activity) {
			// Any activity that is started or resumed cancels a pending background backup.
			stopBackup();
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity,
												Bundle outState) {

		}

		@Override
		public void onActivityStarted(Activity activity) {
			stopBackup();
		}

		@Override
		public void onActivityStopped(Activity activity) {
		}

	}

	// Runs only in mode 6. Once billing setup and an inventory query succeed, premium is true if
	// any of the five listed products has a purchase with state 0, and the result is saved to
	// savedPState. A failed query leaves the previous value in place.
	public void premiumCheck() {


		if (Constants.mode(this) != 6)
			return;

		/*
		 * Base64 encoded public key
		 */
		String google_base_64 = "YOUR_BASE64_PUBLIC_KEY";

		final IabHelper mIabHelper = new IabHelper(this, google_base_64);
		mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					Log.d("HomeBuh", "Problem setting up In-app Billing: " + result);
					return;
				}


				try {
					mIabHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {

						@Override
						public void onQueryInventoryFinished(IabResult result,
								Inventory inv) {
							if (!result.isFailure()) {
								_isPremium = (inv.hasPurchase("hbl.auto.1months99") 
										&& inv.getPurchase("hbl.auto.1months99").getPurchaseState() == 0) || 
										(inv.hasPurchase("hbl.auto.1year475") 
												&& inv.getPurchase("hbl.auto.1year475").getPurchaseState() == 0) 
										|| (inv.hasPurchase("hbl.auto.1months")
												&& inv.getPurchase("hbl.auto.1months").getPurchaseState() == 0) || 
										(inv.hasPurchase("hbl.auto.1year") 
												&& inv.getPurchase("hbl.auto.1year").getPurchaseState() == 0)
												|| (inv.hasPurchase("hbl.forever") && 
												inv.getPurchase("hbl.forever").getPurchaseState() == 0);

								PreferenceManager.getDefaultSharedPreferences(HBApp.this).edit()
												.putBoolean("savedPState", _isPremium).apply();
							}
							// The helper is disposed after the query whether it succeeded or not,
							// and also in the catch below.
							mIabHelper.disposeWhenFinished();
						}
					});
				} catch (IabHelper.IabAsyncInProgressException e) {
					e.printStackTrace();
					mIabHelper.disposeWhenFinished();
				}

			}
		});

	}

	// Runs under backupLock so it cannot race with the timer task that checks and clears the same
	// field.
	private void stopBackup() {
		synchronized (backupLock) {
			if (backupTimer != null) {
				backupTimer.cancel();
				backupTimer = null;
			}
		}
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);

		// UI_HIDDEN is reported when all of the app's UI has gone to the background; the
		// backuponexit preference is on when it was never set.
		if (level == TRIM_MEMORY_UI_HIDDEN) {
			if (Boolean.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("backuponexit", true))) {
				synchronized (backupLock) {
					// Only one backup timer is pending at a time; later hides while one is waiting
					// do nothing.
					if (backupTimer == null) {
						final Timer timer = new Timer();
						backupTimer = timer;
						// back up one minute after the UI was hidden, unless an activity comes back first
						timer.schedule(new TimerTask() {
							@Override
							public void run() {
								synchronized (backupLock) {
									// Cancelling its own timer ends the timer's thread after this
									// single run.
									timer.cancel();
									// If stopBackup has cleared the field, or a newer timer has
									// replaced it, this run is no longer current and does nothing.
									if (backupTimer != timer) {
										return;
									}
									backupTimer = null;
								}

								// The backup activity is launched only when the database is marked
								// as changed.
								if (!isDBChanged()) {
									return;
								}

								// NEW_TASK is needed to start an activity from the application
								// context, and the extra lets the pause callback recognise this
								// activity.
								startActivity(new Intent(HBApp.this, BackupActivity.class)
										.putExtra("backupinbackground", true)
										.setData(HomeBuh.BACKUPLIST_CONTENT_URI)
										.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
							}
						}, new Date(System.currentTimeMillis() + 60000L));
					}
				}
			}
		}
	}
} //HBApp
