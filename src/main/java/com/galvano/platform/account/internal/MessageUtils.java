/*
 * Shows a message as a short Android toast on the given context.
 */
package com.galvano.platform.account.internal;

import android.content.Context;
import android.widget.Toast;

public class MessageUtils {
    public static void toast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
