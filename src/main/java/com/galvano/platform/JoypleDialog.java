/*
 * A confirm dialog built through the nested Builder: the Builder collects title, content texts,
 * colours, button labels and listeners, and create() copies them into a new dialog through private
 * setters. Nothing is drawn until onCreate runs on first show; it inflates the layout, sets
 * localized default button labels and then calls init to apply the stored values. init chooses a
 * one-button or two-button row from which listeners exist. Every button shares one click handler
 * that dismisses while cancelable and then routes to the negative or positive listener.
 */
package com.galvano.platform;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvano.android.database.LanguageDataAdapter;

public class JoypleDialog extends Dialog {

    private RelativeLayout _layoutBtn1;
    private RelativeLayout _layoutBtn2;
    private RelativeLayout _btnConfirm1;
    private RelativeLayout _btnConfirm2;
    private RelativeLayout _btnCancel2;

    private TextView _txtConfirm1;
    private TextView _txtConfirm2;
    private TextView _txtCancel2;

    private TextView _txtTitle;
    private TextView _txtMainContent;
    private TextView _txtSubContent;

    private CharSequence _title;
    private CharSequence _mainContent;
    private CharSequence _subContent;
    private CharSequence _txtPositive;
    private CharSequence _txtNegative;
    private DialogInterface.OnClickListener _positiveListener;
    private DialogInterface.OnClickListener _negativeListener;

    /**
     * The colour fields hold -1 when the caller chose no colour, which keeps the layout's own text
     * colour; the Builder overloads without a colour pass -1.
     */
    private int _titleColor;
    private int _mainContentColor;
    private int _subContentColor;

    /**
     * Read by the shared click handler to decide whether a click dismisses; init forces it true
     * when no listener is set so that the lone button can still close the dialog.
     */
    private boolean _cancelable;

    private JoypleDialog(Context context) {
        super(context);
    }

    /**
     * These private setters only store values; create is their caller, and init reads the values
     * once, when the dialog is first created.
     */
    private void setTitle(@ColorInt int titleColor, CharSequence title) {
        _titleColor = titleColor;
        _title = title;
    }

    private void setMainContent(@ColorInt int mainContentColor, CharSequence mainContent) {
        _mainContentColor = mainContentColor;
        _mainContent = mainContent;
    }

    private void setSubContent(@ColorInt int subContentColor, CharSequence subContent) {
        _subContentColor = subContentColor;
        _subContent = subContent;
    }

    @Override
    public void setCancelable(boolean cancelable) {
        _cancelable = cancelable;
    }
    private void setPositiveListener(CharSequence txtPositive, DialogInterface.OnClickListener positiveListener) {
        _txtPositive = txtPositive;
        _positiveListener = positiveListener;
    }

    private void setNegativeListener(CharSequence txtNegative, DialogInterface.OnClickListener negativeListener) {
        _txtNegative = txtNegative;
        _negativeListener = negativeListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A non-focusable window does not take input focus from the activity below while it is
        // shown; show() makes it focusable again, so the dialog is modal once on screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        setContentView(JR.layout("joyple_dialog"));
        _layoutBtn1 = (RelativeLayout) findViewById(JR.id("joyple_dialog_confirm_1_layout"));
        _layoutBtn2 = (RelativeLayout) findViewById(JR.id("joyple_dialog_confirm_2_layout"));
        _btnConfirm1 = (RelativeLayout) findViewById(JR.id("joyple_dialog_confirm_1_btn"));
        _btnConfirm2 = (RelativeLayout) findViewById(JR.id("joyple_dialog_confirm_2_btn"));
        _btnCancel2 = (RelativeLayout) findViewById(JR.id("joyple_dialog_cancel_2_btn"));

        _txtConfirm1 = (TextView) findViewById(JR.id("joyple_dialog_confirm_1_text"));
        // Default labels from the localized string table; init replaces them when the Builder
        // supplied non-empty button texts.
        _txtConfirm1.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_common_confirm_btn_title"));

        _txtConfirm2 = (TextView) findViewById(JR.id("joyple_dialog_confirm_2_text"));
        _txtConfirm2.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_common_confirm_btn_title"));

        _txtCancel2 = (TextView) findViewById(JR.id("joyple_dialog_cancel_2_text"));
        _txtCancel2.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_common_cancel_btn_title"));

        _txtTitle = (TextView) findViewById(JR.id("joyple_dialog_title_txt"));

        _txtMainContent = (TextView) findViewById(JR.id("joyple_dialog_main_content_txt"));

        _txtSubContent = (TextView) findViewById(JR.id("joyple_dialog_sub_content_txt"));

        // Must run after every findViewById above, because it dereferences the button and text
        // views.
        init();
    }


    @Override
    public void show() {
        super.show();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // When cancelable is false the dialog stays on screen after the listener returns, so
            // closing it is up to the listener.
            if (_cancelable) dismiss();

            int resId = v.getId();
            // The two-button cancel, or the lone button of a dialog with only a negative listener,
            // counts as negative: negative gets which=0, positive gets which=1.
            if (resId == _btnCancel2.getId() || _positiveListener == null) {
                if (_negativeListener != null) {
                    _negativeListener.onClick(JoypleDialog.this, 0);
                }
            } else {
                if (_positiveListener != null) {
                    _positiveListener.onClick(JoypleDialog.this, 1);
                }
            }
        }
    };


    private void init() {

        _btnConfirm1.setOnClickListener(onClickListener);
        _btnConfirm2.setOnClickListener(onClickListener);
        _btnCancel2.setOnClickListener(onClickListener);

        // An empty title is made INVISIBLE rather than GONE, so its space in the layout stays;
        // empty main and sub contents below are GONE and take no space.
        if (TextUtils.isEmpty(_title)) {
            _txtTitle.setVisibility(View.INVISIBLE);
        } else {
            _txtTitle.setText(_title);
            if (_titleColor != -1) {
                _txtTitle.setTextColor(_titleColor);
            }
        }

        if (TextUtils.isEmpty(_mainContent)) {
            _txtMainContent.setVisibility(View.GONE);
        } else {
            _txtMainContent.setText(_mainContent);
            if (_mainContentColor != -1) {
                _txtMainContent.setTextColor(_mainContentColor);
            }
        }

        if (TextUtils.isEmpty(_subContent)) {
            _txtSubContent.setVisibility(View.GONE);
        } else {
            _txtSubContent.setText(_subContent);
            if (_subContentColor != -1) {
                _txtSubContent.setTextColor(_subContentColor);
            }
        }

        if (_positiveListener != null || _negativeListener != null) {

            // Empty or null labels keep the localized defaults set in onCreate; the positive label
            // goes on both confirm buttons because either row may be the one shown.
            if(!TextUtils.isEmpty(_txtPositive)) {
                _txtConfirm1.setText(_txtPositive);
                _txtConfirm2.setText(_txtPositive);
            }

            if(!TextUtils.isEmpty(_txtNegative)) {
                _txtCancel2.setText(_txtNegative);
            }

            // Two buttons only when both listeners exist; with one listener the single confirm
            // button is shown and calls that listener.
            if (_positiveListener != null && _negativeListener != null) {
                _layoutBtn1.setVisibility(View.GONE);
                _layoutBtn2.setVisibility(View.VISIBLE);
            } else {
                _layoutBtn1.setVisibility(View.VISIBLE);
                _layoutBtn2.setVisibility(View.GONE);
            }
        } else {
            // With no listeners the lone button must close the dialog, so cancelable is forced
            // true whatever the Builder said.
            _cancelable = true;
            _layoutBtn1.setVisibility(View.VISIBLE);
            _layoutBtn2.setVisibility(View.GONE);
        }

    }


    /**
     * Collects dialog settings; each create call makes a new dialog from the values held at that
     * moment.
     */
    public static class Builder {
        private CharSequence _title;
        private CharSequence _mainContent;
        private CharSequence _subContent;
        private CharSequence _txtPositiveBtn;
        private CharSequence _txtNegativeBtn;
        private int _titleColor;
        private int _mainContentColor;
        private int _subContentColor;
        /**
         * Defaults to true, so a dialog built without setCancelable closes on any button click.
         */
        private boolean _cancelable = true;
        private OnClickListener _positiveListener;
        private OnClickListener _negativeListener;
        private Context _context;

        public Builder(Context context) {
            _context = context;
        }

        /**
         * Routes through the colour overload with -1, meaning no colour override.
         */
        public Builder setTitle(String title) {
            return setTitle(-1, title);
        }

        public Builder setTitle(@ColorInt int titleColor, CharSequence title) {
            _titleColor = titleColor;
            _title = title;
            return this;
        }

        public Builder setMainContent(CharSequence mainContent) {
            return setMainContent(-1, mainContent);
        }

        public Builder setMainContent(@ColorInt int mainContentColor, CharSequence mainContent) {
            _mainContentColor = mainContentColor;
            _mainContent = mainContent;
            return this;
        }

        public Builder setSubContent(CharSequence subContent) {
            return setSubContent(-1, subContent);
        }

        public Builder setSubContent(@ColorInt int subContentColor, CharSequence subContent) {
            _subContentColor = subContentColor;
            _subContent = subContent;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            _cancelable = cancelable;
            return this;
        }

        /**
         * A null label keeps the localized default text; whether a positive button path exists
         * depends only on the listener being non-null.
         */
        public Builder setPositiveButton(OnClickListener positiveListener) {
            return setPositiveButton(null, positiveListener);
        }

        public Builder setPositiveButton(CharSequence textPositive, OnClickListener positiveListener) {
            _txtPositiveBtn = textPositive;
            _positiveListener = positiveListener;
            return this;
        }

        public Builder setNegativeButton(OnClickListener negativeListener) {
            return setNegativeButton(null, negativeListener);
        }

        public Builder setNegativeButton(CharSequence textNegative, OnClickListener negativeListener) {
            _txtNegativeBtn = textNegative;
            _negativeListener = negativeListener;
            return this;
        }

        /**
         * Copies the Builder values into a new dialog that ignores touches outside its window; the
         * values take effect in onCreate, so they are fixed once the dialog is first shown.
         */
        public JoypleDialog create() {
            JoypleDialog dialog = new JoypleDialog(_context);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setTitle(_titleColor, _title);
            dialog.setMainContent(_mainContentColor, _mainContent);
            dialog.setSubContent(_subContentColor, _subContent);
            dialog.setCancelable(_cancelable);
            dialog.setPositiveListener(_txtPositiveBtn, _positiveListener);
            dialog.setNegativeListener(_txtNegativeBtn, _negativeListener);

            return dialog;
        }
    }


}
