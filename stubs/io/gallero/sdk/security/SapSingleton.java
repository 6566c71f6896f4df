// Stand-in for the licence check, which is not part of this library's source. It answers
// unlicensed: no key is made or read here. Only a test's own call to setLicensed may change that.
package io.gallero.sdk.security;

import android.util.Log;

import io.gallero.sap.SdkFeature;

public final class SapSingleton {
    private static final SapSingleton INSTANCE = new SapSingleton();

    private volatile boolean licensed = false;

    private SapSingleton() {
    }

    public static SapSingleton getInstance() {
        return INSTANCE;
    }

    /** Logs the refusal when unlicensed. */
    public boolean checkLicenseStatus(SdkFeature feature) {
        if (!licensed) {
            Log.e("SapSingleton", "No valid license for " + feature + ": the SDK features are disabled.");
        }
        return licensed;
    }

    public boolean checkLicenseStatusSilently(SdkFeature feature) {
        return licensed;
    }

    /** For tests only. */
    public void setLicensed(boolean licensed) {
        this.licensed = licensed;
    }
}
