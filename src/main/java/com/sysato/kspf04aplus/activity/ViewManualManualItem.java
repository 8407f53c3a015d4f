/*
 * Shows one pump's row in manual mode, with its name, a volume field and a start/stop button, and
 * drives that pump through the shared ModbusCommand arrays. A click toggles the pump's coil and
 * volume register locally and queues write commands. It then registers this item as the callback
 * and starts the write through Communication. On success dataOperate copies the new values into
 * the row's map, relabels the button and, on a start, posts a delayed message to the handler; on
 * failure errorOperate puts back the saved values. funcCode records which operation is pending,
 * and setHandler needs to be called before a start write succeeds.
 */
package com.sysato.kspf04aplus.activity;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sysato.kspf04aplus.communication.CommandBackOperate;
import com.sysato.kspf04aplus.communication.Communication;
import com.sysato.kspf04aplus.communication.ModbusCommand;

import java.util.Map;

class ViewManualManualItem extends LinearLayout
		implements View.OnClickListener,
		AdapterView.OnItemSelectedListener, CommandBackOperate {
	private static final String TAG = "WorkActivity";
	//	view
	private TextView tvTitle = null;
	private EditText etVolume = null;
	private Button btnStart = null;
	//	handler
	private Handler handler = null;
	//	data
	private int funcCode = 0;
	/**
	 * Pump index from the row map, used as the offset into the coil and register arrays.
	 */
	private int pumpId = 0;
	private int tmpPumpGears = 0;
	/**
	 * Values saved just before a write so errorOperate can restore them if the write fails.
	 */
	private int tmpStartStop = 0;
	private int tmpPumpVolume = 0;
	/**
	 * Delay in milliseconds for the message posted after a successful start.
	 */
	private int runTime = 0;
	private boolean spFirstFlag = false;
	private Map<String,Object> map = null;
	//	obj
	private ViewManualManual manual = null;
	private Context context = null;
	private ModbusCommand command = null;
	private Communication comm = null;

	public ViewManualManualItem(Context context, ViewManualManual manual) {
		super(context);
		inflate(context, R.layout.main_manual_view, this);
		this.manual = manual;
		this.context = context;
		initUiData();
		initData();
		initView();
	}

	public void initUiData() {
		tvTitle = (TextView) findViewById(R.id.tv_pump_name);
		btnStart = (Button) findViewById(R.id.btn_manual_start);
		btnStart.setOnClickListener(this);
		etVolume = (EditText) findViewById(R.id.et_manual_volume);
	}

	public void initData() {
		command = ModbusCommand.getInstance();
		comm = Communication.getInstance();
	}

	public void initView() {

	}

	/**
	 * The map must hold "index", "name", "volume" and "startstop", and "startstop" must unbox to
	 * an int. The map is kept so dataOperate can write the confirmed values back into it.
	 */
	public void setItemData(Map<String, Object> map) {
		this.map = map;
		pumpId = Integer.valueOf(map.get("index").toString());
		tvTitle.setText(map.get("name").toString());
		etVolume.setText(map.get("volume").toString());
		if ((int) map.get("startstop") == 1) {
			btnStart.setText(R.string.btn_manual_stop);
		} else {
			btnStart.setText(R.string.btn_manual_start);
		}
	}

	public void setName(String name) {
		tvTitle.setText(name);
	}

	public void setHandler(Handler value) {
		this.handler = value;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_manual_start:
				// While canWrite is false the click does nothing and gives no feedback.
				if (command.canWrite) {
					if (etVolume.getText().length() == 0) {
						Toast.makeText(context,
								context.getResources().getString(R.string.toa_input_is_none),
								Toast.LENGTH_SHORT).show();
						break;
					}
					// Marks a start/stop toggle as pending for dataOperate and errorOperate.
					funcCode = 1;
					// coils 11.. hold the start/stop state, registers 58.. the volume of each pump
					tmpStartStop = command.valueCoil[pumpId + 11];
					tmpPumpVolume = command.valueHold[pumpId + 58];
					// Coil 0 means the pump is stopped, so this branch starts it with the typed
					// volume.
					if (command.valueCoil[pumpId + 11] == 0) {
						int tmpVolume = Integer.valueOf(etVolume.getText().toString());
						// The gear in pumpId + 80 picks one of the pump's three registers from
						// 114 + pumpId * 3 on, as calibration writes them. A value of 50 with
						// volume 20 gives 50 * 20 / 10 = 100, used below as a delay in
						// milliseconds.
						int tmpGears = command.valueHold[pumpId + 80];
						command.valueCoil[pumpId + 11] = 1;
						command.valueHold[pumpId + 58] = tmpVolume;
						// expected run time from the per-gear register and the volume
						runTime = command.valueHold[114 + pumpId * 3 + tmpGears] * tmpVolume / 10;
					} else {
						command.valueCoil[pumpId + 11] = 0;
						command.valueHold[pumpId + 58] = 0;
					}
					// The volume register is queued only for a start with a nonzero volume, and it
					// goes ahead of the coil; a stop writes only the coil.
					if (command.valueHold[pumpId + 58] > 0) {
						String cmd = String
								.format("1 6 %d", pumpId + 58);
						command.addCommand(cmd);
					}
					String cmd = String
							.format("1 5 %d", pumpId + 11);
					command.addCommand(cmd);
					// Routes the result of this write back to this item's dataOperate or
					// errorOperate.
					command.operate = this;
					comm.startWrite();
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent,
							   View view, int position, long id) {
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public void dataOperate() {
		// Runs after the queued writes succeed and acts on whichever operation funcCode marks.
		switch (funcCode) {
			case 1:
				map.put("startstop", command.valueCoil[pumpId + 11]);
				map.put("volume", command.valueHold[pumpId + 58]);
				if (command.valueCoil[pumpId + 11] == 0) {
					btnStart.setText(R.string.btn_manual_start);
					// Stopping cancels the pending reset; the message is matched by both what ==
					// pumpId and obj == btnStart.
					handler.removeMessages(pumpId, btnStart);
				} else {
					btnStart.setText(R.string.btn_manual_stop);
					if (command.valueHold[pumpId + 58] > 0) {
						Message msg = handler.obtainMessage();
						msg.what = pumpId;
						msg.obj = btnStart;
						// The message carries the pump index as what and the button as obj, and is
						// due runTime milliseconds after the start succeeds.
						handler.sendMessageDelayed(msg, runTime);
					}
				}
				map.put("startstop", command.valueCoil[pumpId + 11]);
				map.put("volume", command.valueHold[pumpId + 58]);
				break;
			case 2:
				map.put("gears", command.valueHold[pumpId + 80]);
				Toast.makeText(context,
						context.getResources().getString(R.string.toa_net_communication_success),
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
		}
		// Clearing funcCode makes a later callback with nothing pending fall through to the
		// default case.
		funcCode = 0;
	}

	@Override
	public void errorOperate(int error) {
		switch (funcCode) {
			case 1:
				// Restores the arrays to their state before the click, because the device did not
				// accept the change.
				command.valueCoil[pumpId + 11] = tmpStartStop;
				command.valueHold[pumpId + 58] = tmpPumpVolume;
				break;
			case 2:
				command.valueHold[pumpId + 80] = tmpPumpGears;
				break;
			default:
				break;
		}
		// The error code is formatted into the failure message.
		Toast.makeText(context,
				String.format(getResources().getString(R.string.toa_net_communication_failed)
						, error),
				Toast.LENGTH_SHORT).show();
		funcCode = 0;
	}
}
