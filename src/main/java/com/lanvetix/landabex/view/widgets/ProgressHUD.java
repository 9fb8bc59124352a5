/*
 * Builds and shows a borderless progress dialog, with a spinner and an optional message.
 */
package com.lanvetix.landabex.view.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvetix.landabex.R;

/**
 * A small dialog with a spinner and an optional message.
 */
public class ProgressHUD extends Dialog {

    public ProgressHUD(Context context) {
        super(context);
    }

    /**
     * Builds, shows and returns the HUD. An empty message hides the text.
     */
    public static ProgressHUD show(Context context, CharSequence message, boolean indeterminate,
                                   boolean cancelable, OnCancelListener cancelListener) {
        ProgressHUD dialog = new ProgressHUD(context);
        // The title feature must be requested before setContentView, or the window would keep its
        // title area.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.progress_hud);
        // The transparent window background leaves only the layout's own drawing visible around
        // the spinner.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ProgressBar spinner = (ProgressBar) dialog.findViewById(R.id.progressHudSpinner);
        spinner.setIndeterminate(indeterminate);

        TextView messageView = (TextView) dialog.findViewById(R.id.progressHudMessage);
        if (message == null || message.length() == 0) {
            messageView.setVisibility(View.GONE);
        } else {
            messageView.setText(message);
        }

        dialog.setCancelable(cancelable);
        // A null listener is accepted, and cancelling then only dismisses the dialog.
        dialog.setOnCancelListener(cancelListener);
        dialog.show();
        // The caller keeps this reference and must dismiss the dialog when the work ends, because
        // nothing here closes it.
        return dialog;
    }
}
