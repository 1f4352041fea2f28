package com.galvano.platform.account.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The text field of the account screens' layouts.
 */
public class BackPressEditText extends EditText {
    public BackPressEditText(Context context) {
        super(context);
    }

    /**
     * The constructor that layout inflation calls.
     */
    public BackPressEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
