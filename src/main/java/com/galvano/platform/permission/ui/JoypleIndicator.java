package com.galvano.platform.permission.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A row of page dots under the permission pager: the dot of the current page shows the selected
 * drawable, every other dot the normal one.
 */
public class JoypleIndicator extends LinearLayout {
    private int normalDrawable;
    private int selectedDrawable;

    public JoypleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * Replaces the dots with count new ones, the first selected.
     */
    public void createIndicatorPanel(int count, int normalDrawable, int selectedDrawable) {
        // Stored first, because selectIndicator reads them below.
        this.normalDrawable = normalDrawable;
        this.selectedDrawable = selectedDrawable;
        removeAllViews();
        // 4 dp in pixels, truncated: at density 2.625 it is 10 pixels each side.
        int margin = (int) (4 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < count; i++) {
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.setMargins(margin, 0, margin, 0);
            addView(new ImageView(getContext()), params);
        }
        // With count 0 there are no dots, and this selects nothing.
        selectIndicator(0);
    }

    /**
     * A position outside 0 to count - 1 leaves every dot normal.
     */
    public void selectIndicator(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            ((ImageView) getChildAt(i)).setImageResource(i == position ? selectedDrawable : normalDrawable);
        }
    }
}
