package com.galvano.platform.account.ui.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Scroller;

/**
 * Slides its content right to reveal a menu laid out off-screen to the left.
 */
public class SlideMenu extends RelativeLayout {

    private FrameLayout _menu = null;
    private boolean _isShowMenu = false;
    private Scroller _scroller;
    private Context _context;
    private Drawable _menuShadow;

    public SlideMenu(Context context) {
        this(context, null);
    }

    // XML 파일에서 reference할때 쓰임.
    public SlideMenu(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initView(context);
    }

    public void setMenu(@LayoutRes int resId) {
        setMenu(LayoutInflater.from(getContext()).inflate(resId, null));
    }

    /**
     * Only the first call has effect; later calls keep the existing menu.
     */
    public void setMenu(View view) {
        if (null == _menu) {
            // empty framelayout 생성
            _menu = new FrameLayout(_context);
            addView(_menu);
            if (null != view) {
                // Called on the new, empty frame, so nothing is removed there.
                _menu.removeView(view);
            }
            _isShowMenu = false;
            _menu.addView(view);
        }
    }

    public void setMenuShadow(@DrawableRes int resId) {
        setMenuShadow(getResources().getDrawable(resId));
    }

    public void setMenuShadow(Drawable shadowLeft) {
        _menuShadow = shadowLeft;
        invalidate();
    }

    public boolean isShowMenu() {
        return _isShowMenu;
    }

    // 메뉴 보여주기.
    public void openMenu() {
        // Fully open means scrollX equals minus the menu width; the check avoids restarting a
        // finished scroll.
        if (null != _menu && getScrollX() != -_menu.getMeasuredWidth()) {
            _isShowMenu = true;
            // 현재 scrollX 위치에서 changeX의 값만큼 스크롤한다.
            _scroller.startScroll(getScrollX(), 0, -_menu.getMeasuredWidth() - getScrollX(), 0);
            // Redraws so computeScroll starts pulling frames from the scroller.
            invalidate();
        }
    }

    // 메뉴 숨기기.
    public void closeMenu() {
        if (getScrollX() != 0) {
            _isShowMenu = false;
            // Scrolls back to 0, where the menu is off-screen again.
            _scroller.startScroll(getScrollX(), 0, -getScrollX(), 0);
            invalidate();
        }
    }

    private void initView(Context context) {
        _context = context;
        // 처음과 끝에 slow motion을 적용시켜주는 interpolator를 사용한다.
        _scroller = new Scroller(context, new AccelerateDecelerateInterpolator());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (null != _menu) {
            // Places the menu just left of the visible area, so a negative scrollX brings it into
            // view.
            _menu.layout(-_menu.getMeasuredWidth(), 0, 0, b);
        }
    }

    // Called by a parent to request that a child update its values for mScrollX and mScrollY if necessary.
    @Override
    public void computeScroll() {
        // If it is value of computeScrollOffset is true, then an animation should continue.
        if (_scroller.computeScrollOffset()) {
            // Returns the current X offset in the scroll.
            scrollTo(_scroller.getCurrX(), 0);
            // Requests the next frame until the scroller reports it has finished.
            postInvalidate();
        }
    }

    // Draw a child of this View Group, followed by the menu shadow at its right edge.
    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // The shadow is drawn for every child, not only the menu, at each child's right edge.
        boolean result = super.drawChild(canvas, child, drawingTime);
        // background shadow 가 있는 경우에는 
        if (_menuShadow != null) {
            int shadowWidth = _menuShadow.getIntrinsicWidth();
            // 현재 child 뷰의 right 값(==그리기 시작할 x 좌표.) 
            int childRight = child.getRight();
            // Uses the drawable's intrinsic width; a drawable with no intrinsic width (-1) gives
            // an empty area.
            _menuShadow.setBounds(childRight, child.getTop(), childRight + shadowWidth, child.getBottom());
            _menuShadow.draw(canvas);
        }
        return result;
    }
}
