/*
 * Static helpers that build Android alert dialogs and show toasts. createDialog makes an
 * app-titled dialog with one OK button, createConfirmDialog a two-button dialog, and
 * createButtonDialog a vertical list of custom buttons. In each, a tap closes the dialog before
 * running the chosen callback, and null callbacks are skipped. The create methods return the
 * dialog without showing it; the showMessage variants build one and show it.
 */
package com.welsazo.android.api;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import com.welsazo.android.common.util.StringUtil;
import com.welsazo.android.streamzoo.R;

public final class Dialogs {
    /**
     * An iconId of 0 or less means no icon, and a blank message is left out. No cancel listener is
     * set, so back or an outside tap just closes the dialog.
     */
    public static AlertDialog createDialog(Context context, int iconId, String message, final Runnable onOk) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (iconId > 0) {
            builder.setIcon(iconId);
        }
        builder.setTitle(R.string.app_name);
        if (StringUtil.isNotBlank(message)) {
            builder.setMessage(message);
        }
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (onOk != null) {
                    onOk.run();
                }
            }
        });
        builder.setCancelable(true);
        return builder.create();
    }

    public static AlertDialog createDialogFromResource(Context context, int iconId, int messageId, final Runnable onOk) {
        String message = null;
        // A messageId of 0 or less leaves message null, giving a dialog with only the title and
        // OK.
        if (messageId > 0) {
            message = context.getString(messageId);
        }
        return createDialog(context, iconId, message, onOk);
    }

    /**
     * The title is set only when titleId is positive. Unlike createDialog, any non-null message is
     * used, including an empty one. Back or an outside tap runs onCancelTask, not negativeTask.
     */
    public static AlertDialog createConfirmDialog(Context context, int titleId, String message, int okButtonTitle, int cancelButtonTitle, final Runnable positiveTask, final Runnable negativeTask, final Runnable onCancelTask) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if (titleId > 0) {
            builder.setTitle(titleId);
        }

        if (message != null) {
            builder.setMessage(message);
        }

        builder.setPositiveButton(okButtonTitle, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (positiveTask != null) {
                    positiveTask.run();
                }

            }
        });

        builder.setNegativeButton(cancelButtonTitle, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (negativeTask != null) {
                    negativeTask.run();
                }
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                if (onCancelTask != null) {
                    onCancelTask.run();
                }
            }
        });
        builder.setCancelable(true);
        return builder.create();

    }


    /** Shows a one-button message dialog (no icon). */
    public static void showMessage(Context context, String message) {
        // Passing 0 as the icon means no icon is set.
        createDialog(context, 0, message, null).show();
    }

    public static void showMessage(Context context, int messageId) {
        createDialogFromResource(context, 0, messageId, null).show();
    }

    public static void showToast(Context context, int messageId) {
        Toast.makeText(context, messageId, Toast.LENGTH_SHORT).show();
    }

    public static void showLongToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /** One choice of a button dialog: its label, what it runs, and the button layout to inflate. */
    public static final class DialogButton {
        private final String label;
        private final Runnable action;
        /**
         * A layoutId of 0 means no layout is inflated and a plain Button is used.
         */
        private final int layoutId;

        public DialogButton(String label, Runnable action, int layoutId) {
            this.label = label;
            this.action = action;
            this.layoutId = layoutId;
        }

        public DialogButton(String label, Runnable action) {
            this(label, action, 0);
        }

        public String getLabel() { return label; }
        public Runnable getAction() { return action; }
        public int getLayoutId() { return layoutId; }
    }

    /**
     * A dialog listing the buttons; a tap closes it and runs that button's action, leaving it
     * otherwise (back, outside tap) runs onCancel. The title is set when not blank.
     */
    public static AlertDialog createButtonDialog(Context context, List<DialogButton> buttons, String title,
            final Runnable onCancel, boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (StringUtil.isNotBlank(title)) {
            builder.setTitle(title);
        }
        // The buttons appear top to bottom in list order inside this layout.
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        builder.setView(list);
        builder.setCancelable(cancelable);
        // Runs only on back or an outside tap; a button tap calls dismiss rather than cancel, so
        // onCancel does not run then.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (onCancel != null) {
                    onCancel.run();
                }
            }
        });
        // Created before the loop so that each click listener can capture the dialog and close it.
        final AlertDialog dialog = builder.create();
        for (final DialogButton button : buttons) {
            View view = button.getLayoutId() != 0 ? LayoutInflater.from(context).inflate(button.getLayoutId(), list, false) : null;
            // An inflated view is used only when it is a TextView, which includes Button. When the
            // layoutId is 0 or the layout's root is some other view, that view is discarded and a
            // new Button is made.
            TextView text = view instanceof TextView ? (TextView) view : new Button(context);
            text.setText(button.getLabel());
            text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (button.getAction() != null) {
                        button.getAction().run();
                    }
                }
            });
            list.addView(text);
        }
        return dialog;
    }
}
