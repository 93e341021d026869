package com.zenlavex.wrapper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The host's Activity as IAP needs it: one loading dialog and the device's connectivity.
 * The host hands its Activity over once, before IAP.init.
 */
public class CreativeWrapper {

    private static Activity activity;
    private static ProgressDialog loadingDialog;

    public static void init(Activity activity) {
        CreativeWrapper.activity = activity;
        loadingDialog = null;
    }

    /** Callable from any thread; the dialog is shown on the UI thread and cannot be cancelled. */
    public static void showLoadingDialog(String title, String message) {
        activity.runOnUiThread(() -> {
            if (loadingDialog == null) {
                loadingDialog = new ProgressDialog(activity);
                loadingDialog.setCancelable(false);
            }
            loadingDialog.setTitle(title);
            loadingDialog.setMessage(message);
            loadingDialog.show();
        });
    }

    public static void hideLoadingDialog() {
        activity.runOnUiThread(() -> {
            if (loadingDialog != null) loadingDialog.dismiss();
        });
    }

    public static boolean hasInternetAccess() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
