/*
 * Factory-restore confirmation dialog. On confirm, and only when the shared ModbusCommand allows
 * writing, it resets the saved pump names and chemical pump settings. It then fills the command's
 * coil and holding-register arrays with defaults, queues block writes over those arrays plus one
 * final two-coil write, and starts communication. The result comes back through
 * CommandBackOperate: dataOperate reports success, broadcasts the reboot action and closes the
 * dialog, while errorOperate only shows the error code. The Communication and ModbusCommand
 * singletons are fetched in onCreate, which always runs before a button can be clicked.
 */
package com.sysato.kspf04aplus.mywidget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.sysato.kspf04aplus.activity.R;
import com.sysato.kspf04aplus.comman.Constants;
import com.sysato.kspf04aplus.comman.MyApplication;
import com.sysato.kspf04aplus.comman.MyHandler;
import com.sysato.kspf04aplus.communication.CommandBackOperate;
import com.sysato.kspf04aplus.communication.Communication;
import com.sysato.kspf04aplus.communication.ModbusCommand;
import com.sysato.kspf04aplus.util.SharePreferenceUtil;

import java.util.ArrayList;

public class DialogRestoreSystem extends Dialog implements android.view.View.OnClickListener, CommandBackOperate {
	private Context context = null;

	private Button btnCancel = null;
	private Button btnSave = null;
	private TextView tvTitle = null;
	private TextView tvTitleContent = null;

	/**
	 * Opened on Constants.SP_NAME by both constructors; onClick writes the restored pump defaults
	 * through it.
	 */
	private SharePreferenceUtil spUtil = null;

	/**
	 * Both are assigned in onCreate, so onClick and restoreRegister depend on the dialog having
	 * been created first.
	 */
	private Communication comm = null;
	private ModbusCommand command = null;

	/**
	 * Shows a short toast for message code 0 (failure) or 1 (success); any other code does
	 * nothing.
	 */
	private MyHandler handler = new MyHandler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				Toast.makeText(getContext(), "failed!",
						Toast.LENGTH_SHORT).show();
			} else if (msg.what == 1) {
				Toast.makeText(getContext(), "success!",
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	public DialogRestoreSystem(Context context) {
		super(context);

		this.context = context;

		spUtil = new SharePreferenceUtil(context, Constants.SP_NAME);
	}

	public DialogRestoreSystem(Context context, int theme) {
		super(context, theme);

		this.context = context;

		spUtil = new SharePreferenceUtil(context, Constants.SP_NAME);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_restore_system);

		btnCancel = (Button) findViewById(R.id.btn_dialog_cancel);
		btnSave = (Button) findViewById(R.id.btn_dialog_confirm);

		btnCancel.setOnClickListener(this);
		btnSave.setOnClickListener(this);

		tvTitle = (TextView) findViewById(R.id.tv_dialog_title);
		tvTitleContent = (TextView) findViewById(R.id.tv_dialog_title_content);

		tvTitle.setText(context.getResources().getString(
				R.string.tv_factory_restore_title));
		tvTitleContent.setText(context.getResources().getString(
				R.string.tv_factory_restore_title_content));

		// Builds a styled title from the HTML string, resolving each embedded image by its
		// drawable field name through getResourceID.
		CharSequence title = Html.fromHtml(
				context.getResources().getString(
						R.string.tv_factory_restore_title),
				new Html.ImageGetter() {
					public Drawable getDrawable(String source) {
						Drawable drawable = MyApplication.getContext()
								.getResources()
								.getDrawable(getResourceID(source));
						// Bounds are set to the intrinsic size because a drawable without bounds
						// is laid out with zero size inside the text.
						LevelListDrawable lld = new LevelListDrawable();
						lld.addLevel(0, 0, drawable);
						lld.setBounds(0, 0, drawable.getIntrinsicWidth(),
								drawable.getIntrinsicHeight());
						return lld;
					}
				}, null);

		Window window = this.getWindow();
		android.view.WindowManager.LayoutParams params = window.getAttributes();
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Widens the dialog to 90% of the screen, e.g. a 1280 px wide display gives 1152 px.
		params.width = (int) (dm.widthPixels * 0.9);
		window.setAttributes(params);

		window.setTitle(title);

		comm = Communication.getInstance();
		command = ModbusCommand.getInstance();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_dialog_cancel) {
			dismiss();
		} else if (v.getId() == R.id.btn_dialog_confirm) {
			// When writing is not allowed nothing happens and the dialog stays open.
			if (command.canWrite) {
				// The preference defaults are saved before any device write, so they stay reset
				// even if the later write fails.
				ArrayList<String> pumpNames = new ArrayList<String>();
				pumpNames.add("Pump1");
				pumpNames.add("Pump2");
				pumpNames.add("Pump3");
				pumpNames.add("Pump4");
				spUtil.putObject(Constants.SP_PUMP_NAME, pumpNames);
				spUtil.putInt(Constants.SP_CHEMICAL_PUMP4, 0);
				spUtil.putInt(Constants.SP_CHEMICAL_PUMP5, 0);
				// Must come before queuing, since the queued commands write ranges of the arrays
				// this fills.
				restoreRegister();
				String str = "";
				// coils are written in blocks of at most 22 (function 15)
				int num = 22 * 2 + 3;
				// 47 coils split into 2 full blocks plus a remainder of 3, queuing "1 15 0 22", "1
				// 15 22 22" and "1 15 44 3".
				int count = num / 22;
				int remainder = num % 22;
				int address = 0;
				for (int i = 0; i < count; i++) {
					address = i * 22;
					// The fields are the constant 1, the function code, the start address and the
					// item count.
					str = String.format("%d %d %d %d", 1, 15, address, 22);
					command.addCommand(str);
				}
				if (remainder > 0) {
					address = count * 22;
					str = String.format("%d %d %d %d", 1, 15, address,
							remainder);
					command.addCommand(str);
				}
				// holding registers are written in blocks of at most 22 (function 16)
				num = 22 * 15 + 20;
				// 350 registers give 15 blocks of 22 starting at 0, 22, ... 308, then the
				// remainder block "1 16 330 20" ending at register 349.
				count = num / 22;
				remainder = num % 22;
				address = 0;
				for (int i = 0; i < count; i++) {
					address = i * 22;
					str = String.format("%d %d %d %d", 1, 16, address, 22);
					command.addCommand(str);
				}
				if (remainder > 0) {
					address = count * 22;
					str = String.format("%d %d %d %d", 1, 16, address,
							remainder);
					command.addCommand(str);
				}
				// Coils 33 and 34, set to 0 by restoreRegister, are set to 1 here and sent in
				// their own two-coil write, queued after all bulk writes.
				command.valueCoil[33] = 1;
				command.valueCoil[34] = 1;
				str = String.format("%d %d %d %d", 1, 15, 33, 2);
				command.addCommand(str);
				// Registers this dialog as the command's CommandBackOperate before starting, so
				// the result reaches dataOperate or errorOperate.
				command.operate = this;
				comm.startWrite();
			}
		}
	}

	/**
	 * Reads the static R.drawable field with the given name via reflection; returns 0 when no such
	 * field exists or any lookup step throws.
	 */
	public int getResourceID(String str) {
		int id = 0;

		try {
			id = Integer.parseInt(R.drawable.class.getField(str).get(null)
					.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return id;
	}

	@Override
	public void dataOperate() {
		Toast.makeText(context, R.string.toa_net_communication_success,
				Toast.LENGTH_SHORT).show();
		Intent mIntent = new Intent(Constants.ACTION_WORK_REBOOT);
		context.sendBroadcast(mIntent);
		dismiss();
	}

	@Override
	public void errorOperate(int errorCode) {
		Toast.makeText(
				context,
				String.format(context.getResources().getString(
						R.string.toa_net_communication_failed), errorCode),
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Writes default values into the shared valueCoil and valueHold arrays of the ModbusCommand
	 * singleton; indexes not assigned here keep their current values. Every assigned coil lies in
	 * 10–46 and every register in 1–147, inside the ranges onClick queues (coils 0–46, registers
	 * 0–349).
	 */
	public void restoreRegister(){
		command.valueCoil[10] = 0;
		command.valueCoil[11] = 0;
		command.valueCoil[12] = 0;
		command.valueCoil[13] = 0;
		command.valueCoil[14] = 0;
		command.valueCoil[15] = 0;
		command.valueCoil[27] = 1;
		command.valueCoil[28] = 1;
		command.valueCoil[29] = 1;
		command.valueCoil[30] = 1;
		command.valueCoil[31] = 1;
		command.valueCoil[32] = 1;
		command.valueCoil[33] = 0;
		command.valueCoil[34] = 0;
		command.valueCoil[35] = 1;
		command.valueCoil[36] = 0;
		command.valueCoil[37] = 1;
		command.valueCoil[38] = 1;
		command.valueCoil[39] = 0;
		command.valueCoil[40] = 1;
		command.valueCoil[41] = 0;
		command.valueCoil[42] = 1;
		command.valueCoil[43] = 0;
		command.valueCoil[46] = 1;
		
		command.valueHold[1] = 1;
		command.valueHold[2] = 1;
		command.valueHold[3] = 1;
		command.valueHold[4] = 1;
		command.valueHold[5] = 1;
		command.valueHold[6] = 1;
		command.valueHold[9] = 3;
		command.valueHold[10] = 3;
		command.valueHold[11] = 3;
		command.valueHold[12] = 3;
		command.valueHold[13] = 3;
		command.valueHold[14] = 3;
		command.valueHold[17] = 17096;
		command.valueHold[18] = 0;
		command.valueHold[19] = 17096;
		command.valueHold[20] = 0;
		command.valueHold[21] = 17096;
		command.valueHold[22] = 0;
		command.valueHold[23] = 17096;
		command.valueHold[24] = 0;
		command.valueHold[25] = 17096;
		command.valueHold[26] = 0;
		command.valueHold[27] = 17096;
		command.valueHold[28] = 0;
		command.valueHold[31] = 24;
		command.valueHold[32] = 24;
		command.valueHold[33] = 24;
		command.valueHold[34] = 24;
		command.valueHold[35] = 24;
		command.valueHold[36] = 24;
		command.valueHold[42] = 8;
		command.valueHold[43] = 0;
		command.valueHold[44] = 0;
		command.valueHold[45] = 8;
		command.valueHold[46] = 4;
		command.valueHold[47] = 0;
		command.valueHold[48] = 8;
		command.valueHold[49] = 8;
		command.valueHold[50] = 0;
		command.valueHold[51] = 8;
		command.valueHold[52] = 12;
		command.valueHold[53] = 0;
		command.valueHold[54] = 8;
		command.valueHold[55] = 16;
		command.valueHold[56] = 0;
		command.valueHold[57] = 0;
		command.valueHold[58] = 0;
		command.valueHold[59] = 0;
		command.valueHold[60] = 0;
		command.valueHold[61] = 0;
		command.valueHold[62] = 0;
		command.valueHold[63] = 10000;
		command.valueHold[64] = 10000;
		command.valueHold[65] = 10000;
		command.valueHold[66] = 10000;
		command.valueHold[67] = 10000;
		command.valueHold[68] = 10000;
		command.valueHold[69] = 10000;
		command.valueHold[70] = 10000;
		command.valueHold[71] = 10000;
		command.valueHold[72] = 10000;
		command.valueHold[73] = 10000;
		command.valueHold[74] = 10000;
		command.valueHold[79] = 1;
		command.valueHold[80] = 1;
		command.valueHold[81] = 1;
		command.valueHold[82] = 1;
		command.valueHold[83] = 1;
		command.valueHold[84] = 1;
		command.valueHold[111] = 10000;
		command.valueHold[112] = 10000;
		command.valueHold[113] = 10000;
		command.valueHold[114] = 10000;
		command.valueHold[115] = 10000;
		command.valueHold[116] = 10000;
		command.valueHold[117] = 10000;
		command.valueHold[118] = 10000;
		command.valueHold[119] = 10000;
		command.valueHold[120] = 10000;
		command.valueHold[121] = 10000;
		command.valueHold[122] = 10000;
		command.valueHold[123] = 10000;
		command.valueHold[124] = 10000;
		command.valueHold[125] = 10000;
		command.valueHold[126] = 10000;
		command.valueHold[127] = 10000;
		command.valueHold[128] = 10000;
		command.valueHold[132] = 6;
		command.valueHold[134] = 60;
		command.valueHold[142] = 3;
		command.valueHold[143] = 3392;
		command.valueHold[144] = 0;
		command.valueHold[145] = 500;
		command.valueHold[146] = 650;
		command.valueHold[147] = 850;
	}
}
