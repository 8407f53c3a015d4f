package com.sysato.kspf04aplus.mywidget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be switched off; setCurrentItem still changes the page.
 */
public class MyViewPager extends ViewPager {

    private boolean pagingEnabled = true;

    public MyViewPager(Context context) {
        super(context);
    }

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    /**
     * While paging is off the pager ignores touches, so the pages get them and no swipe moves.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!pagingEnabled) {
            return false;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!pagingEnabled) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
