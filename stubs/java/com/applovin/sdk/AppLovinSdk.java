// Stand-in for the AppLovin SDK (an ad service, not rebuilt here): initialisation on the main
// thread, the user service and a plain mediation debugger dialog.
package com.applovin.sdk;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AppLovinSdk {
    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    private static AppLovinSdk instance;
    private Context context;
    private String mediationProvider;

    public static AppLovinSdk getInstance(Context context) {
        if (instance == null) instance = new AppLovinSdk();
        instance.context = context;
        return instance;
    }

    public static void initializeSdk(Context context, SdkInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onSdkInitialized(new AppLovinSdkConfiguration(context)));
    }

    public void setMediationProvider(String mediationProvider) {
        this.mediationProvider = mediationProvider;
    }

    public AppLovinUserService getUserService() {
        return new AppLovinUserService();
    }

    /**
     * Unlike the real SDK's debugger screen listing mediated networks, this stub only shows a
     * plain dialog naming the stored provider.
     */
    public void showMediationDebugger() {
        new AlertDialog.Builder(context)
                .setTitle("Mediation Debugger")
                .setMessage("Mediation provider: " + mediationProvider + "\nNo mediated networks in this build.")
                .setPositiveButton("Close", null)
                .show();
    }
}
