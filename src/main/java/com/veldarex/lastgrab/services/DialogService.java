/*
 * Shows an AlertDialog whose message, title, button texts and callbacks come from public fields
 * that the caller sets before calling createDialog. The DialogTypeModel value picks the layout: a
 * yes/no question, a titled message that runs the positive callback when it closes, or a rate-us
 * prompt that writes its outcome to SettingsService. Any other type returns without showing
 * anything.
 */
package com.veldarex.lastgrab.services;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.veldarex.lastgrab.R;
import com.veldarex.lastgrab.models.DialogTypeModel;

/**
 * Builds the app's dialogs from the public fields; the runnables are taken when the dialog is
 * created.
 */
public class DialogService {

    public String simpleMessage;
    public String simpleMessageTitle;
    public String okText;
    public String cancelText;
    public Runnable onPositibeRun;
    public Runnable onNegativeRun;

    public void createDialog(DialogTypeModel type, final Context context) {
        // The callbacks are copied into locals here, so changing the fields afterwards, or reusing
        // this instance for another dialog, leaves the buttons of one already shown unchanged.
        final Runnable positiveRun = onPositibeRun;
        final Runnable negativeRun = onNegativeRun;
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(simpleMessage);
        switch (type) {
            case DIALOG_QUESTION_YES_NO:
                builder.setPositiveButton(okText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        run(positiveRun);
                    }
                });
                builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        run(negativeRun);
                    }
                });
                break;
            case DIALOG_SIMPLE_MESSAGE_WITH_TITLE_WITH_RUNNABLE_ON_DISMISS:
                builder.setTitle(simpleMessageTitle);
                // A null listener lets OK simply close the dialog. The dismiss listener below then
                // runs the callback on any close, including back or cancel, not just on OK.
                builder.setPositiveButton(R.string.ok, null);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        run(positiveRun);
                    }
                });
                break;
            case DIALOG_SIMPLE_MESSAGE_RATE_US:
                // rate: never asked again, opens the store page; later: asked again after a while
                builder.setTitle(simpleMessageTitle);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The rated flag is saved before the store page opens.
                        SettingsService.settings.applicationWasRated = true;
                        SettingsService.saveSettings();
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + context.getPackageName())));
                        run(positiveRun);
                    }
                });
                builder.setNegativeButton(R.string.avbryt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Seconds since the epoch are stored as an int, in the same form
                        // storeCampaigns uses. Neither callback runs on this button.
                        SettingsService.settings.lastTimeReminded = (int) (System.currentTimeMillis() / 1000);
                        SettingsService.saveSettings();
                    }
                });
                break;
            default:
                return;
        }
        builder.show();
    }

    private void run(Runnable runnable) {
        // Callbacks are optional, so a null one is skipped.
        if (runnable != null) {
            runnable.run();
        }
    }
}
