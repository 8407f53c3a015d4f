package com.sysato.kspf04aplus.comman;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages over a fixed list of views; the optional titles, paired by position, feed a PagerTabStrip.
 */
public class MyPagerAdapter extends PagerAdapter {

    private List<View> viewList = null;
    private List<String> titleList = null;

    public MyPagerAdapter(Context context, List<View> viewList) {
        this.viewList = viewList;
    }

    public MyPagerAdapter(Context context, List<View> viewList, List<String> titleList) {
        this.viewList = viewList;
        this.titleList = titleList;
    }

    @Override
    public int getCount() {
        return viewList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = viewList.get(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * Without a title list there is no title, as in the base class.
     */
    @Override
    public CharSequence getPageTitle(int position) {
        if (titleList == null) {
            return null;
        }
        return titleList.get(position);
    }
}
