/*
 * Hosts manual mode as a two-page ViewPager under a tab strip, with a manual page and a calibrate
 * page. On construction it clears the start/stop coils of pumps 11 to 15 in the shared
 * ModbusCommand arrays, then builds both pages and pairs them with their tab titles in the
 * adapter. Every page selection refreshes names on the manual page and names and gears on the
 * calibrate page. The AttributeSet constructor neither inflates the layout nor initialises, so its
 * fields stay null.
 */
package com.sysato.kspf04aplus.activity;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.sysato.kspf04aplus.comman.MyPagerAdapter;
import com.sysato.kspf04aplus.communication.Communication;
import com.sysato.kspf04aplus.communication.ModbusCommand;

import java.util.ArrayList;
import java.util.List;

public class ViewManualMode extends LinearLayout implements ViewPager.OnPageChangeListener {

	private Context context = null;
	private ViewPager manualPumps = null;
	private PagerTabStrip pagerTabStrip = null;
	private List<String> tabList = null;
	private List<View> viewList = null;
	private ModbusCommand command = null;
	private Communication comm = null;
	private ViewManualManual manualPage = null;
	private ViewManualCalibrate calibratePage = null;

	public ViewManualMode(Context context) {
		super(context);
		this.context = context;
		inflate(context, R.layout.main_manual_mode, this);
		initData();
		initView();
	}

	/**
	 * Used when inflated from XML. No layout, pages or listener are set up here, so
	 * updateNameGears cannot be used on such an instance.
	 */
	public ViewManualMode(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Zeroing the coils only changes the local array; no command is queued or sent here.
	 */
	public void initData() {
		command = ModbusCommand.getInstance();
		comm = Communication.getInstance();
		// reset the start/stop coils of all pumps
		command.valueCoil[11] = 0;
		command.valueCoil[12] = 0;
		command.valueCoil[13] = 0;
		command.valueCoil[14] = 0;
		command.valueCoil[15] = 0;
	}

	public void initView() {
		manualPumps = (ViewPager) findViewById(R.id.main_manual_mode);
		manualPumps.setOnPageChangeListener(this);

		pagerTabStrip = (PagerTabStrip) findViewById(R.id.main_manual_pager_tab);
		pagerTabStrip.setTabIndicatorColorResource(R.color.pagerTabStrip_TabIndicator);

		manualPage = new ViewManualManual(context);
		calibratePage = new ViewManualCalibrate(context);

		// The list order must match tabList: index 0 is the manual page and index 1 is the
		// calibrate page.
		viewList = new ArrayList<>();//将要分页显示的View装入数组中
		viewList.add(manualPage);
		viewList.add(calibratePage);

		tabList = new ArrayList<>();
		tabList.add(getResources().getString(R.string.vp_manual_manual_label));
		tabList.add(getResources().getString(R.string.vp_manual_calibrate_label));

		// The adapter pairs each view with the title at the same index.
		PagerAdapter pagerAdapter = new MyPagerAdapter(
				context, viewList, tabList);

		manualPumps.setAdapter(pagerAdapter);

	}

	public void updateNameGears() {
		manualPage.updateName();
		calibratePage.updateNameGears();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// Refreshes both pages on any selection, so edits made on one page show up on the other.
		updateNameGears();
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

}
