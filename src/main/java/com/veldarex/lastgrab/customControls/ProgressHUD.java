/*
 * Builds a loading dialog in code, without a layout file: a vertical LinearLayout with a rounded,
 * semi-opaque black background that holds a spinner above a message. The window's own background
 * is made transparent so only that box shows. The static show() creates, configures and displays
 * one HUD in a single call, and setMessage() can change the text later.
 */
package com.veldarex.lastgrab.customControls;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The loading HUD: a small dark box with a spinner and an optional message, over a dimmed screen.
 */
public class ProgressHUD extends Dialog {

    private ProgressBar mSpinner;
    private TextView mMessage;

    public ProgressHUD(Context context) {
        super(context);
        // Android only accepts window features before any content is set, so this must stay ahead
        // of setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER);
        // Sizes are given in dp so the box scales with screen density: at density 2.0, 20 dp
        // becomes 40 px.
        int padding = dp(context, 20);
        container.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xCC000000);
        background.setCornerRadius(dp(context, 10));
        container.setBackground(background);

        mSpinner = new ProgressBar(context);
        container.addView(mSpinner);

        mMessage = new TextView(context);
        mMessage.setTextColor(Color.WHITE);
        mMessage.setGravity(Gravity.CENTER);
        mMessage.setPadding(0, dp(context, 10), 0, 0);
        container.addView(mMessage);

        setContentView(container);
        if (getWindow() != null) {
            // Without a transparent window background, the dialog's default frame would show
            // around the rounded box.
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getWindow().setGravity(Gravity.CENTER);
        }
    }

    private static int dp(Context context, int dp) {
        // applyDimension returns a float, and the cast truncates it: 20 dp at density 1.33 gives
        // 26.6, so 26 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Creates the HUD with the message and shows it.
     */
    public static ProgressHUD show(Context context, CharSequence message, boolean indeterminate, boolean cancelable,
                                   OnCancelListener cancelListener) {
        ProgressHUD dialog = new ProgressHUD(context);
        dialog.mSpinner.setIndeterminate(indeterminate);
        dialog.setMessage(message);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        dialog.show();
        return dialog;
    }

    /**
     * Shows the message under the spinner; an empty message hides the text.
     */
    public void setMessage(CharSequence message) {
        mMessage.setText(message);
        // TextUtils.isEmpty is true for both null and an empty string, and GONE also drops the
        // view's top padding.
        mMessage.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
    }
}
