/*
 * Stand-in for the LolliPin library (not served by Maven Central): the PIN lock's settings and
 * state. The PIN is kept as a SHA-256 hash and the last-active time under "LAST_ACTIVE_MILLIS",
 * both in the default SharedPreferences. Written from the app's calls.
 */
package com.github.omadahealth.lollipin.lib.managers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;

public class AppLock {

    public static final String EXTRA_TYPE = "type";
    public static final int ENABLE_PINLOCK = 0;
    public static final int UNLOCK_PIN = 4;

    private static final String PASSCODE = "PASSCODE";
    private static final String LAST_ACTIVE_MILLIS = "LAST_ACTIVE_MILLIS";

    private final Context mContext;
    private final Class<? extends AppLockActivity> mActivityClass;
    private final Set<Class<?>> mIgnoredActivities = new HashSet<Class<?>>();
    private int mLogoId;
    /**
     * Kept only in this object and 0 until setTimeout runs, so any time since the last activity
     * locks; LolliPin stores the timeout in SharedPreferences with a ten-second default.
     */
    private long mTimeout;

    AppLock(Context context, Class<? extends AppLockActivity> activityClass) {
        mContext = context;
        mActivityClass = activityClass;
    }

    public Class<? extends AppLockActivity> getActivityClass() {
        return mActivityClass;
    }

    public void setLogoId(int logoId) {
        mLogoId = logoId;
    }

    int getLogoId() {
        return mLogoId;
    }

    public void setShouldShowForgot(boolean showForgot) {
        // The lock screen of this stand-in has no "forgot" button.
    }

    public void addIgnoredActivity(Class<?> clazz) {
        mIgnoredActivities.add(clazz);
    }

    public void setTimeout(long timeout) {
        mTimeout = timeout;
    }

    public boolean isFingerprintAuthEnabled() {
        // No fingerprint sign-in here.
        return false;
    }

    public boolean isPasscodeSet() {
        return getPrefs().contains(PASSCODE);
    }

    public boolean shouldLockSceen(Activity activity) {
        if (!isPasscodeSet() || mIgnoredActivities.contains(activity.getClass())) {
            return false;
        }
        long lastActive = getPrefs().getLong(LAST_ACTIVE_MILLIS, 0);
        return lastActive <= 0 || System.currentTimeMillis() - lastActive > mTimeout;
    }

    public void setLastActiveMillis() {
        getPrefs().edit().putLong(LAST_ACTIVE_MILLIS, System.currentTimeMillis()).apply();
    }

    public void disableAndRemoveConfiguration() {
        getPrefs().edit().remove(PASSCODE).remove(LAST_ACTIVE_MILLIS).apply();
    }

    void setPasscode(String passcode) {
        getPrefs().edit().putString(PASSCODE, hash(passcode)).apply();
    }

    boolean checkPasscode(String passcode) {
        return hash(passcode).equals(getPrefs().getString(PASSCODE, null));
    }

    private SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    private static String hash(String passcode) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return Base64.encodeToString(digest.digest(passcode.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}
