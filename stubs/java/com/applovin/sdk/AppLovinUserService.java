// Stand-in for the AppLovin SDK (an ad service, not rebuilt here): a plain two-button consent
// dialog that keeps the answer and tells its listener when it closes.
package com.applovin.sdk;

import android.app.Activity;
import android.app.AlertDialog;

public class AppLovinUserService {
    public interface OnConsentDialogDismissListener {
        void onDismiss();
    }

    public void showConsentDialog(Activity activity, OnConsentDialogDismissListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle("Personalised ads")
                .setMessage("May ads be chosen for you from your use of this app?")
                .setPositiveButton("Allow", (dialog, which) -> keepAnswer(activity, true))
                .setNegativeButton("Deny", (dialog, which) -> keepAnswer(activity, false))
                .setOnDismissListener(dialog -> listener.onDismiss())
                .setCancelable(false)
                .show();
    }

    private static void keepAnswer(Activity activity, boolean granted) {
        AppLovinPrivacySettings.preferences(activity).edit().putBoolean(AppLovinPrivacySettings.KEY_CONSENT, granted).commit();
    }
}
