// Stand-in for the AppLovin SDK (an ad service, not rebuilt here): the consent dialog applies
// while the user has not answered it.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdkConfiguration {
    public enum ConsentDialogState { UNKNOWN, APPLIES, DOES_NOT_APPLY }

    private final ConsentDialogState consentDialogState;

    AppLovinSdkConfiguration(Context context) {
        consentDialogState = AppLovinPrivacySettings.isUserConsentSet(context) ? ConsentDialogState.DOES_NOT_APPLY : ConsentDialogState.APPLIES;
    }

    public ConsentDialogState getConsentDialogState() {
        return consentDialogState;
    }
}
