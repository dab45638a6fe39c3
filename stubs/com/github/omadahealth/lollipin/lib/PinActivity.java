/*
 * Stand-in for the LolliPin library (not served by Maven Central): the base activity whose
 * subclasses are guarded by the PIN lock. Written from the app's calls.
 */
package com.github.omadahealth.lollipin.lib;

import android.app.Activity;
import android.content.Intent;

import com.github.omadahealth.lollipin.lib.managers.AppLock;
import com.github.omadahealth.lollipin.lib.managers.LockManager;

public class PinActivity extends Activity {

    @Override
    protected void onResume() {
        super.onResume();
        // Shows the lock screen over this activity when the lock says so.
        AppLock appLock = LockManager.getInstance().getAppLock();
        if (appLock != null && appLock.shouldLockSceen(this)) {
            Intent intent = new Intent(this, appLock.getActivityClass());
            intent.putExtra(AppLock.EXTRA_TYPE, AppLock.UNLOCK_PIN);
            startActivity(intent);
        }
    }
}
