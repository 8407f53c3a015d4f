/*
 * Shows the automatic-mode screen as a tabbed pager of four ViewAtuoChild pages, built with
 * indexes 0 to 3 and titled with the pump names kept in shared preferences. The Context-only
 * constructor inflates the layout, gets the preference helper and the shared ModbusCommand and
 * Communication instances, and then builds the pages. Later, setAutoCustom pushes one status value
 * to every page.
 */
package com.sysato.kspf04aplus.activity;

import android.content.Context;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.sysato.kspf04aplus.comman.Constants;
import com.sysato.kspf04aplus.comman.MyPagerAdapter;
import com.sysato.kspf04aplus.communication.Communication;
import com.sysato.kspf04aplus.communication.ModbusCommand;
import com.sysato.kspf04aplus.util.SharePreferenceUtil;

import java.util.ArrayList;
import java.util.List;

public class ViewAutoMode extends LinearLayout {

	private static final String TAG = "WorkActivity";
	private ViewPager autoPumps = null;
	private MyPagerAdapter pagerAdapter = null;
	private PagerTabStrip pagerTabStrip = null;
	private Context context = null;
	private List<View> viewList = null;
	private List<String> tabList = null;
	private ModbusCommand command = null;
	private Communication comm = null;
	SharePreferenceUtil spUtil = null;


	public ViewAutoMode(Context context) {
		super(context);
		this.context = context;
		inflate(context, R.layout.main_auto_mode, this);
		// initData must run first, because initView reads the pump names through spUtil.
		initData();
		initView();
	}

	public ViewAutoMode(Context context, AttributeSet attrs) {
		// Only the Context-only constructor inflates the layout and builds the pages; this
		// constructor leaves every field null.
		super(context, attrs);
	}

	public void initData() {
		spUtil = new SharePreferenceUtil(context, Constants.SP_NAME);
		command = ModbusCommand.getInstance();
		comm = Communication.getInstance();
	}

	public void initView() {
		autoPumps = (ViewPager) findViewById(R.id.main_auto_mode);
		pagerTabStrip = (PagerTabStrip) findViewById(R.id.main_auto_pager_tab);
		pagerTabStrip.setTabIndicatorColorResource(R.color.pagerTabStrip_TabIndicator);

		ViewAtuoChild pumpPage1 = new ViewAtuoChild(context, 0);
		ViewAtuoChild pumpPage2 = new ViewAtuoChild(context, 1);
		ViewAtuoChild pumpPage3 = new ViewAtuoChild(context, 2);
		ViewAtuoChild pumpPage4 = new ViewAtuoChild(context, 3);

		viewList = new ArrayList<View>();
		viewList.add(pumpPage1);
		viewList.add(pumpPage2);
		viewList.add(pumpPage3);
		viewList.add(pumpPage4);

		// Tab titles come from the preference store, not from the device.
		tabList = spUtil.getPumpNames();

		pagerAdapter = new MyPagerAdapter(context, viewList, tabList);
		autoPumps.setAdapter(pagerAdapter);
	}

	public void setAutoCustom(int status) {
		// Every entry in viewList is a ViewAtuoChild, so the cast holds, but initView must already
		// have built the list.
		for (int i = 0; i < viewList.size(); i++) {
			((ViewAtuoChild) viewList.get(i)).setAutoCustom(status);
		}
	}
}
