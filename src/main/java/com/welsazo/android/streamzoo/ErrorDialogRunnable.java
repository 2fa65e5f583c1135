/*
 * Shows the reaction to a failed request on the current activity, chosen by status code. 202 opens
 * the upgrade prompt, 300 and 401 show alert dialogs whose action finishes the activity, and 700
 * shows one whose action logs out. Any other code goes to the callback's onError. With no current
 * activity nothing happens, not even the callback.
 */
package com.welsazo.android.streamzoo;

import com.welsazo.android.api.Dialogs;

final class ErrorDialogRunnable implements Runnable {
    private Throwable err = null;
    private int statusCode = 0;
    private String message = null;
    private ApiCallback callback;

    ErrorDialogRunnable(Throwable err, int statusCode, String message, ApiCallback callback) {
        this.err = err;
        this.statusCode = statusCode;
        this.message = message;
        this.callback = callback;
    }

    @Override
    public final void run() {
        if (AppState.getCurrentActivity() != null) {
            // An AuthenticatedActivity gets initHelper before any dialog or callback.
            if (AppState.getCurrentActivity() instanceof AuthenticatedActivity) {
                ((AuthenticatedActivity)AppState.getCurrentActivity()).initHelper();
            }
            if (statusCode == 202) {
                AppState.showUpgradeRequired();
            } else if (statusCode == 300) {
                Dialogs.createDialog(AppState.getCurrentActivity(),
                        android.R.drawable.ic_dialog_alert,
                        AppState.getCurrentActivity().getString(R.string.error_server_under_maintenance),
                        new Runnable() {
                            public void run() {
                                // The current activity is looked up again when the action runs, so
                                // it may not be the one that showed the dialog.
                                AppState.getCurrentActivity().finish(); }
                        }
                ).show();
            } else if (statusCode == 401) {
                Dialogs.createDialog(AppState.getCurrentActivity(),
                        android.R.drawable.ic_dialog_alert,
                        AppState.getCurrentActivity().getString(R.string.error_user_disabled),
                        new Runnable() {
                            public void run() {
                                AppState.getCurrentActivity().finish(); }
                        }
                ).show();
            } else if (statusCode == 700) {
                Dialogs.createDialog(AppState.getCurrentActivity(),
                        android.R.drawable.ic_dialog_alert,
                        AppState.getCurrentActivity().getString(R.string.error_facebook_token_invalid),
                        new Runnable() {
                            public void run() {
                                // Logout happens only if the activity current at that moment is an
                                // AuthenticatedActivity; otherwise the action does nothing.
                                if (AppState.getCurrentActivity() instanceof AuthenticatedActivity) {
                                    ((AuthenticatedActivity)AppState.getCurrentActivity()).getHelper().performLogout(0);
                                } }
                        }
                ).show();
            } else {
                // Codes without a dialog pass the original Throwable and message through.
                callback.onError(this.err, statusCode, message);
            }
        }
    }
}
