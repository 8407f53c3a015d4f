/*
 * Shows a 24-hour time-picker dialog and returns the chosen hour and minute to a caller-supplied
 * InterfaceDialogConfirmCancel. The caller sets the dialog ID, the listener and an optional fixed
 * minute through setters. Confirm packs the time into a map and calls confirmOperate with that ID,
 * while cancel only dismisses. setCurrentTime, setTvTitle and setTvTitleContent touch views found
 * in onCreate, so they work only after the dialog has been created.
 */
package com.sysato.kspf04aplus.mywidget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;

import com.sysato.kspf04aplus.activity.R;
import com.sysato.kspf04aplus.comman.MyApplication;

import java.util.HashMap;
import java.util.Map;

public class DialogTimeSetup extends Dialog implements android.view.View.OnClickListener, TimePicker.OnTimeChangedListener {
	private static final String TAG = "WorkActivity";

	private Context context = null;
	private Button btnCancel = null;
	private Button btnSave = null;
	private TextView tvTitle = null;
	private TextView tvTitleContent = null;
	private TimePicker timePicker = null;
	/**
	 * Must be set through setConfirmCancel before confirm is pressed, since onClick calls it
	 * directly.
	 */
	InterfaceDialogConfirmCancel operate = null;

	/**
	 * When isMinuteFixed is true, onTimeChanged forces the minute back to this value.
	 */
	private int minuteFixed = 0;
	private boolean isMinuteFixed = false;
	/**
	 * Passed back in confirmOperate so one listener can tell several dialogs apart; defaults to 0.
	 */
	private int dialogID = 0;

	public DialogTimeSetup(Context context) {
		super(context);

		this.context = context;
	}

	public DialogTimeSetup(Context context, int theme) {
		super(context, theme);

		this.context = context;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_time_setup);

		btnCancel = (Button) findViewById(R.id.btn_dialog_cancel);
		btnSave = (Button) findViewById(R.id.btn_dialog_confirm);

		btnCancel.setOnClickListener(this);
		btnSave.setOnClickListener(this);

		tvTitle = (TextView) findViewById(R.id.tv_dialog_title);
		tvTitleContent = (TextView) findViewById(R.id.tv_dialog_title_content);

		tvTitle.setText("Time Setup");
		tvTitleContent.setText("Time Setup Content");

		CharSequence title = Html.fromHtml(
				context.getResources().getString(
						R.string.tv_factory_restore_title),
				new Html.ImageGetter() {
					// Wraps the drawable with bounds at its intrinsic size so it is not drawn at
					// zero size.
					public Drawable getDrawable(String source) {
						Drawable drawable= MyApplication.getContext().getResources().getDrawable(getResourceID(source));
						LevelListDrawable lld = new LevelListDrawable();
						lld.addLevel(0, 0, drawable);
						lld.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
						return lld;
					}
				}, null);

	    Window window = this.getWindow();
		android.view.WindowManager.LayoutParams params = window.getAttributes();
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// The dialog takes 90% of the screen width.
		params.width = (int) (dm.widthPixels * 0.9);
		window.setAttributes(params);

		window.setTitle(title);

		timePicker = (TimePicker) findViewById(R.id.tp_dialog_time_setup);

		timePicker.setIs24HourView(true);
		timePicker.setOnTimeChangedListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_dialog_cancel) {
			dismiss();
		} else if (v.getId() == R.id.btn_dialog_confirm) {
			// Values are Integers from the picker, hour 0–23 and minute 0–59, under the keys
			// "hour" and "minute".
			Map<String,Object> data = new HashMap<String,Object>();
			data.put("hour", timePicker.getCurrentHour());
			data.put("minute", timePicker.getCurrentMinute());
			operate.confirmOperate(dialogID, data);
			dismiss();
		}
	}

	/**
	 * Reflection lookup of an R.drawable field by name, returning 0 on any failure.
	 */
	public int getResourceID(String str) {
		int id = 0;

		try {
			id = Integer.parseInt(R.drawable.class.getField(str).get(null).toString());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return id;
	}

	/**
	 * Hour changes pass through; e.g. with minuteFixed 30, scrolling to 10:45 snaps back to 10:30.
	 */
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		// keep the minute pinned when a fixed minute is set
		if (isMinuteFixed) {
			timePicker.setCurrentMinute(minuteFixed);
		}
	}

	public void setCurrentTime(int hour, int minute) {
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(minute);
	}

	public void setMinuteIsFixed(boolean flag) {
		isMinuteFixed = flag;
	}

	public void setMinuteFixedValue(int value) {
		minuteFixed = value;
	}

	public void setDialogID(int value) {
		dialogID = value;
	}

	public void setConfirmCancel(InterfaceDialogConfirmCancel confirmCancel) {
		operate = confirmCancel;
	}

	public void setTvTitle(String title) {
		tvTitle.setText(title);
	}

	public void setTvTitleContent(String title) {
		tvTitleContent.setText(title);
	}
}
