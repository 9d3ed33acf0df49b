// Stand-in for the AppLovin SDK (an ad service, not rebuilt here): the user's consent answer,
// kept in the app's preferences.
package com.applovin.sdk;

import android.content.Context;
import android.content.SharedPreferences;

public class AppLovinPrivacySettings {
    static final String KEY_CONSENT = "has_user_consent";

    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("applovin_privacy", Context.MODE_PRIVATE);
    }

    public static boolean hasUserConsent(Context context) {
        return preferences(context).getBoolean(KEY_CONSENT, false);
    }

    public static boolean isUserConsentSet(Context context) {
        return preferences(context).contains(KEY_CONSENT);
    }
}
