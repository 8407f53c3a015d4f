/*
 * Shows the change/refill screen as a two-page pager, a ViewChangeRefillChange page and a
 * ViewChangeRefillRefill page, with tab titles taken from string resources. The Context-only
 * constructor inflates the layout, fetches the shared ModbusCommand and Communication instances
 * and the preference helper, and then builds the pager.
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

public class ViewChangeRefill extends LinearLayout{
	private ViewPager changeRefill = null;
	private PagerTabStrip pagerTabStrip = null;
	private Context context = null;
	private List<View> viewList = null;
	private List<String> tabList = null;
	SharePreferenceUtil spUtil = null;
	ModbusCommand command = null;
	Communication comm = null;


	public ViewChangeRefill(Context context) {
		super(context);
		inflate(context, R.layout.main_change_refill, this);
		this.context = context;
		// initData runs first, so the helpers exist before any page is built.
		initData();
		initView();
	}
	public ViewChangeRefill(Context context, AttributeSet attrs) {
		// Only the Context-only constructor inflates and builds the pager; this constructor leaves
		// every field null.
		super(context, attrs);
	}
	
	public void initData(){
		command = ModbusCommand.getInstance();
		comm = Communication.getInstance();
		spUtil = new SharePreferenceUtil(context, Constants.SP_NAME);
	}

	public void initView() {
		changeRefill = (ViewPager) findViewById(R.id.main_change_refill_mode);
		pagerTabStrip = (PagerTabStrip) findViewById(R.id.main_change_refill_tab);
		pagerTabStrip.setTabIndicatorColorResource(R.color.pagerTabStrip_TabIndicator);

		ViewChangeRefillChange changePage = new ViewChangeRefillChange(context);
		ViewChangeRefillRefill refillPage = new ViewChangeRefillRefill(context);

		viewList = new ArrayList<View>();
		viewList.add(changePage);
		viewList.add(refillPage);

		// Titles are added in the same order as the pages, change before refill.
		tabList = new ArrayList<String>();
		tabList.add(getResources().getString(R.string.vp_change_refill_change_label));
		tabList.add(getResources().getString(R.string.vp_change_refill_refill_label));

		changeRefill.setAdapter(new MyPagerAdapter(context,viewList,tabList));
	}

}
