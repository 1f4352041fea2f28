package com.galvano.platform.account.api.ui;

import android.content.Context;

import com.galvano.android.database.LanguageDataAdapter;
import com.galvano.platform.JoypleDialog;

/**
 * An error message in the SDK's dialog, with one button that closes it; shown with an error code,
 * the code follows the message.
 */
public class AsyncErrorDialog {
    private final Context context;
    private final String message;

    public AsyncErrorDialog(Context context, String message) {
        this.context = context;
        this.message = message;
    }

    public void show() {
        // No sub-content, so only the message shows.
        new JoypleDialog.Builder(context).setMainContent(message).create().show();
    }

    /**
     * The sub-content is the localized support hint with the code in brackets. Code 401 gives
     * "<hint> (401)".
     */
    public void show(int errorCode) {
        new JoypleDialog.Builder(context).setMainContent(message)
                .setSubContent(LanguageDataAdapter.getInstance().getLocalizeString("ui_possible_contact_custmer_support")
                        + " (" + errorCode + ")")
                .create().show();
    }
}
