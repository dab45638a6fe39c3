/*
 * Stand-in for the LolliPin library (not served by Maven Central): holds the app lock and the
 * lock screen class it starts. Written from the app's calls.
 */
package com.github.omadahealth.lollipin.lib.managers;

import android.content.Context;

public class LockManager<T extends AppLockActivity> {

    private static LockManager sInstance;

    private AppLock mAppLock;

    @SuppressWarnings("unchecked")
    public static <T extends AppLockActivity> LockManager<T> getInstance() {
        if (sInstance == null) {
            sInstance = new LockManager();
        }
        return sInstance;
    }

    public void enableAppLock(Context context, Class<T> activityClass) {
        mAppLock = new AppLock(context.getApplicationContext(), activityClass);
    }

    public AppLock getAppLock() {
        return mAppLock;
    }
}
