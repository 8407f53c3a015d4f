/*
 * Runs a timed introduction: a ViewPager shows the inflated guide pages, and a handler advances
 * one page every 2000 ms until the pages run out, then opens LoginActivity and finishes. The
 * activity registers itself with the shared ExitApplication list on create and removes itself on
 * destroy, so the back key can close the whole app through that list.
 */
package com.sysato.kspf04aplus.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sysato.kspf04aplus.R;
import com.sysato.kspf04aplus.comman.Constants;
import com.sysato.kspf04aplus.comman.ExitApplication;
import com.sysato.kspf04aplus.comman.MyPagerAdapter;
import com.sysato.kspf04aplus.util.SharePreferenceUtil;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends Activity implements ViewPager.OnPageChangeListener {

    private static final String TAG = "WelcomActivity";
    private List<View> guideListView; // 引导界面View对象集合
    private List<ImageView> dotList; // 引导界面底部显示的小点
    private int currentIndex = 0;
    private ViewPager viewPager;

    private ExitApplication exitApp = null;
    SharePreferenceUtil spUtil = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        initView(); // 初始化控件
        initDot();
        exitApp = ExitApplication.getInstance();
        exitApp.addActivity(this);
        // The timer starts only after initView has filled guideListView and initDot has reset
        // currentIndex to 0, because the handler reads both.
        demoHandler.sendEmptyMessageDelayed(1, 2000);
    }

    /**
     * Only this timer moves currentIndex, since onPageSelected does nothing. With three pages the
     * index goes from 0 to 1 at 2 s and to 2 at 4 s, and reaching 3 at 6 s ends the guide.
     */
    private Handler demoHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                currentIndex ++;
                if (currentIndex >= guideListView.size()) {
                    // 已显示完所有引导页,跳转到登录界面
                    Intent intent = new Intent();
                    intent.setClass(GuideActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    viewPager.setCurrentItem(currentIndex);
                    // Each step re-posts the same message, so the chain stops only when the last
                    // page has been passed.
                    sendEmptyMessageDelayed(1, 2000);
                }
            }
        }

    };

    @Override
    protected void onDestroy() {
        exitApp.removeActivity(this);
        super.onDestroy();
    }

    public void initView() {
        LayoutInflater inflater = LayoutInflater.from(this);

        viewPager = (ViewPager) findViewById(R.id.guide_viewpager);

        guideListView = new ArrayList<View>();
        // Inflating against a throwaway LinearLayout with attachToRoot false lets the layout's own
        // size parameters be resolved without adding the view to that parent.
        View guide_view1 = inflater.inflate(R.layout.guide_view1, new LinearLayout(GuideActivity.this), false);
        View guide_view2 = inflater.inflate(R.layout.guide_view2, new LinearLayout(GuideActivity.this), false);
        View guide_view3 = inflater.inflate(R.layout.guide_view3, new LinearLayout(GuideActivity.this), false);
        View guide_view4 = inflater.inflate(R.layout.guide_view4, new LinearLayout(GuideActivity.this), false);
        Button startUseApp = (Button) guide_view4.findViewById(R.id.start_use_app);
        startUseApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(GuideActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        });

        // Only these three views are handed to the adapter, so guideListView.size() is 3, and that
        // size decides when the timer finishes.
        guideListView.add(guide_view1);
        guideListView.add(guide_view2);
        guideListView.add(guide_view3);

        viewPager.setAdapter(new MyPagerAdapter(this, guideListView));
        viewPager.setOnPageChangeListener(this);
    }

    public void initDot() {
        dotList = new ArrayList<ImageView>();

        currentIndex = 0;
    }

    public void initSetup(){

        spUtil = new SharePreferenceUtil(this, Constants.SP_NAME);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back asks ExitApplication to close every registered activity, then still lets the
        // default handling run.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            exitApp.exitApp();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int arg0) {
    }
}
