package com.welsazo.android.api;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.welsazo.android.common.util.StringUtil;
import com.welsazo.android.streamzoo.R;

public final class Dialogs {
    /**
     * Builds a cancelable one-button dialog titled with the app name. The icon is set only when
     * iconId > 0 and the message only when it is not blank. onOk may be null.
     */
    public static Dialog createDialog(Context context, int iconId, String message, final Runnable onOk) {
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
                // The dialog is closed before onOk runs, so the callback starts with it already
                // off screen.
                dialog.dismiss();
                if (onOk != null) {
                    onOk.run();
                }
            }
        });
        builder.setCancelable(true);
        return builder.create();
    }

    /**
     * A messageId of 0 or less means the dialog has no message.
     */
    public static Dialog createDialogFromResource(Context context, int iconId, int messageId, final Runnable onOk) {
        String message = null;
        if (messageId > 0) {
            message = context.getString(messageId);
        }
        return createDialog(context, iconId, message, onOk);
    }

    /**
     * Two-button dialog. The title is set only when titleId > 0. The message is set whenever it is
     * non-null, even when it is empty. Any of the three tasks may be null.
     */
    public static Dialog createConfirmDialog(Context context, int titleId, String message, int okButtonTitle, int cancelButtonTitle, final Runnable positiveTask, final Runnable negativeTask, final Runnable onCancelTask) {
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

        // Back or an outside tap runs onCancelTask, not negativeTask, so callers can tell a
        // dismissal from a "no".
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

}
