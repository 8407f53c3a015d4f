/*
 * Edits the aquarium volume, the weekly change amount and the checkbox flag kept in coil 35 and
 * holding registers 142 to 145 of the shared ModbusCommand arrays. Each 32-bit value spans two
 * registers, high word first, and is stored in thousandths of the shown unit; initData joins the
 * halves and initView shows them with derived daily and per-dose figures. Read queues a coil read
 * and a four-register read. Save parses the fields, writes them into the arrays, queues the writes
 * plus a coil 34 set, and starts the exchange, with funcCode choosing how dataOperate handles the
 * result.
 */
package com.sysato.kspf04aplus.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sysato.kspf04aplus.comman.Constants;
import com.sysato.kspf04aplus.communication.CommandBackOperate;
import com.sysato.kspf04aplus.communication.Communication;
import com.sysato.kspf04aplus.communication.ModbusCommand;
import com.sysato.kspf04aplus.util.SharePreferenceUtil;

import java.util.Locale;

public class ViewChangeRefillChange extends LinearLayout implements
		View.OnClickListener, CommandBackOperate,CompoundButton.OnCheckedChangeListener {

	Context context = null;
	CheckBox cbAWCEnable = null;
	EditText etAquarimVolume = null;
	EditText etWeeklyChange = null;
	TextView tvWeeklyChangePer = null;
	TextView tvDailyChange = null;
	TextView tvSingleChange = null;
	Button btnRead = null;
	Button btnWrite = null;
	
	/**
	 * 1 while a read is pending, 2 while a save is pending, and 0 again after either callback.
	 */
	int funcCode = 0;
	int awcEnable;
	int aquarimVolume;
	int weeklyChange;
	
	SharePreferenceUtil spUtil = null;
	ModbusCommand command = null;
	Communication comm = null;

	public ViewChangeRefillChange(Context context) {
		super(context);
		inflate(context, R.layout.main_change_refill_change, this);
		this.context = context;
		command = ModbusCommand.getInstance();
		comm = Communication.getInstance();
		spUtil = new SharePreferenceUtil(context, Constants.SP_NAME);
		// The order is fixed: initData needs command, and initView needs the widgets that
		// initUiData finds.
		initUiData();
		initData();
		initView();
	}

	public ViewChangeRefillChange(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void initUiData(){
		cbAWCEnable = (CheckBox) findViewById(R.id.cb_awc_enable);
		cbAWCEnable.setOnCheckedChangeListener(this);
		
		etAquarimVolume = (EditText) findViewById(R.id.et_aquarius_capacity);
		etWeeklyChange = (EditText) findViewById(R.id.et_weekly_change);
		tvWeeklyChangePer = (TextView) findViewById(R.id.tv_weekly_change_percent);
		tvDailyChange = (TextView) findViewById(R.id.tv_change_daily_dose);
		tvSingleChange = (TextView) findViewById(R.id.tv_change_per_dose);

		btnRead = (Button) findViewById(R.id.btn_change_read);
		btnWrite = (Button) findViewById(R.id.btn_change_save);
		
		btnRead.setOnClickListener(this);
		btnWrite.setOnClickListener(this);
	}
	
	public void initData(){
		awcEnable = command.valueCoil[35];
		// For example, registers 0x0001 and 0x86A0 join to 100000, which shows as 100.0.
		aquarimVolume = (command.valueHold[142] << 16)
				+ command.valueHold[143];
		weeklyChange = (command.valueHold[144] << 16)
				+ command.valueHold[145];
	}

	public void initView() {
		if(awcEnable == 0){
			cbAWCEnable.setChecked(false);
		}else{
			cbAWCEnable.setChecked(true);
		}
		// The fields are parsed back with Float.parseFloat, so they take a point whatever the locale.
		etAquarimVolume.setText(String.format(Locale.US, "%.1f",
				aquarimVolume / 1000.0));
		etWeeklyChange.setText(String.format(Locale.US, "%.1f",
				weeklyChange / 1000.0));
		
		// A volume of 0 skips this step and leaves the percent text unchanged; otherwise integer
		// division applies, so 50000 * 100 / 200000 = 25.
		if (aquarimVolume != 0) {
			tvWeeklyChangePer.setText(String.format(" %d",
					(weeklyChange * 100) / aquarimVolume));
		}
		// Both figures use the raw thousandths with integer division, so 16800 gives 2400 daily
		// and 100 per dose.
		tvDailyChange.setText(String.format(" %d",
				weeklyChange / 7));
		tvSingleChange.setText(String.format(" %d",
				weeklyChange / 168));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_change_read) {
			if(command.canWrite){
				
				funcCode = 1;
				// Function 1 reads coil 35, then function 3 reads holding registers 142 to 145.
				String addCmd = String.format("%d %d %d %d", 1,
						1,
						35, 1);
				command.addCommand(addCmd);
				
				addCmd = String.format("%d %d %d %d", 1,
						3,
						142, 4);
				command.addCommand(addCmd);
				
				command.operate = this;
				comm.startWrite();
			}
		} else if (v.getId() == R.id.btn_change_save) {
			if(command.canWrite){
				funcCode = 2;
				
				if(cbAWCEnable.isChecked()){
					awcEnable = 1;
				}else{
					awcEnable = 0;
				}
				
				// Empty or non-numeric text is refused and nothing is sent; "12.5" becomes 12500.
				try {
					aquarimVolume = (int) (Float.parseFloat(etAquarimVolume
							.getText().toString()) * 1000);
					weeklyChange = (int) (Float.parseFloat(etWeeklyChange.getText()
							.toString()) * 1000);
				} catch (NumberFormatException e) {
					Toast.makeText(context, R.string.toa_input_is_error, Toast.LENGTH_SHORT).show();
					return;
				}
				
				// The queued commands carry only addresses and counts, so the values to send go
				// into the shared arrays first.
				command.valueCoil[35] = awcEnable;
				// For example, 100000 splits into 0x0001 and 0x86A0.
				command.valueHold[142] = (aquarimVolume >> 16);
				command.valueHold[143] = (aquarimVolume & 0xffff);
				command.valueHold[144] = (weeklyChange >> 16);
				command.valueHold[145] = (weeklyChange & 0xffff);
				
				String addCmd = String.format("%d %d %d %d", 1,
						16,
						142, 4);
				command.addCommand(addCmd);
				addCmd = String.format("%d %d %d", 1,
						5,
						35);
				command.addCommand(addCmd);
				
				// Coil 34 is set to 1 and queued after the data writes.
				command.valueCoil[34] = 1;
				addCmd = String.format("%d %d %d", 1,
						5,
						34);
				command.addCommand(addCmd);
				
				command.operate = this;
				comm.startWrite();
			}
		}
	}

	@Override
	public void dataOperate() {
		if(funcCode == 1){
			// After a read the fields are reloaded from the arrays; after a save they already hold
			// the parsed values, so only the display is refreshed.
			initData();
			initView();
		}else if(funcCode == 2){
			initView();
		}
		
		Toast.makeText(context, R.string.toa_net_communication_success, Toast.LENGTH_SHORT).show();
		
		funcCode = 0;
	}

	@Override
	public void errorOperate(int error) {
		Toast.makeText(context, String.format(getResources().getString(R.string.toa_net_communication_failed), error), Toast.LENGTH_SHORT).show();
		
		funcCode = 0;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Keeps awcEnable in step with the box, although onClick also rereads isChecked before
		// saving.
		if(buttonView.getId() == R.id.cb_awc_enable){
			if(isChecked){
				awcEnable = 1;
			}else{
				awcEnable = 0;
			}
		}
	}
}
