/*
 * Stand-in for the LolliPin library (not served by Maven Central): fingerprint sign-in for the
 * lock screen. There is no fingerprint hardware here, so it is never available.
 * Written from the app's calls.
 */
package com.github.omadahealth.lollipin.lib.managers;

import android.hardware.fingerprint.FingerprintManager;
import android.widget.ImageView;
import android.widget.TextView;

public class FingerprintUiHelper {

    public interface Callback {
    }

    public static class FingerprintUiHelperBuilder {

        public FingerprintUiHelperBuilder(FingerprintManager fingerprintManager) {
        }

        public FingerprintUiHelper build(ImageView icon, TextView errorTextView, Callback callback) {
            return new FingerprintUiHelper();
        }
    }

    public boolean isFingerprintAuthAvailable() {
        return false;
    }

    public void startListening() {
    }
}
