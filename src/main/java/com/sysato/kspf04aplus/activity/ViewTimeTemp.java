/*
 * Shows a device's temperature settings and a 24-slot temperature history as a chart with limit
 * lines, runs a live clock on the time-save button, and writes clock and temperature settings back
 * through the shared ModbusCommand queue. The constructor must run initUiData before initData,
 * because initData uses the spinner, chart container and waiting dialog that initUiData binds.
 * Each button or chart tap sets funcCode, queues request strings, makes this view command.operate
 * and calls comm.startWrite(). The result then arrives in dataOperate or errorOperate, which
 * branch on funcCode. Device registers hold Celsius as tenths offset by 500, while the float
 * fields hold whatever unit the spinner shows.
 */
package com.sysato.kspf04aplus.activity;

import android.content.Context;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Time;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.sysato.kspf04aplus.comman.Constants;
import com.sysato.kspf04aplus.communication.CommandBackOperate;
import com.sysato.kspf04aplus.communication.Communication;
import com.sysato.kspf04aplus.communication.ModbusCommand;
import com.sysato.kspf04aplus.mywidget.DialogWaiting;
import com.sysato.kspf04aplus.util.SharePreferenceUtil;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.util.Locale;

public class ViewTimeTemp extends LinearLayout implements View.OnClickListener , CommandBackOperate, AdapterView.OnItemSelectedListener{
	// 调试
	private static final String TAG = "WorkActivity";

	// ------------------------变量--------------------------
	private Context context = null;

	/**
	 * Both come from getInstance() singletons; command holds the coil, holding and input register
	 * arrays this view reads and writes, plus the canWrite flag and the request queue.
	 */
	private ModbusCommand command = null;
	private Communication comm = null;

	// ------------------------控件--------------------------
	private Button btnSaveTimeConfig = null;// 保存系统时间设置
	private Button btnSaveTempConfig = null;// 保存温度设置
	private Button btnReadTempConfig = null;// 读温度设置
	private EditText etCaliTemp = null;// 校正温度
	private EditText etHighTemp = null;// 上限温度
	private EditText etLowTemp = null;// 下限温度
	private CheckBox cbTempAlarm = null;// 温度报警
	private Spinner spTempMode = null;// 温度显示模式

	private TextView tvTempMax = null;// 最高温度
	private TextView tvTempActive = null;// 实时温度
	private TextView tvTempMini = null;// 最低温度

	private DialogWaiting dialogWaiting = null;// 等待对话框

	// ------------------------数据--------------------------

	Time time = null;

	private ArrayAdapter<CharSequence> spinAdapter = null;

	/**
	 * Minimum and maximum of the non-empty history slots; they are meaningful only while haveTemp
	 * is true.
	 */
	private float tempMax;// 批次最大温度
	private float tempMinum;// 批次最小温度
	private float tempActive;// 当前温度
	/**
	 * Limits and calibration are kept in the unit the spinner shows (Celsius at position 0,
	 * Fahrenheit at 1); they are turned back into Celsius only when encoded into registers.
	 */
	private float tempLow;// 设置最小关注温度
	private float tempHigh;// 设置最大关注温度
	private float tempCali;// 校准温度
	private int tempAlarm;// 温度报警使能

	private XYMultipleSeriesRenderer mRenderer = null;// 绘制虚线用的两个对象
	private XYMultipleSeriesDataset mDataset = null;
	private XYSeries xySeriesActive = null;
	private XYSeries xySeriesLow = null;
	private XYSeries xySeriesHigh = null;
	private XYSeriesRenderer xyRendererActive = null;
	private XYSeriesRenderer xyRendererHigh = null;
	private XYSeriesRenderer xyRendererLow = null;
	private GraphicalView graphicalView = null;
	private LinearLayout llTempChart = null;

	/**
	 * Both are reset at the start of each updateTempChart; haveTemp means at least one of the 24
	 * history slots held a reading, and haveActive means the live register did.
	 */
	private boolean haveTemp = false;// 判断有没有温度的标志
	private boolean haveActive = false;// 是否有即时温度
	/**
	 * Says which request the callbacks answer: 1 for the time save, 2 for the settings read, 3 for
	 * the settings save and 4 for the chart refresh.
	 */
	int funcCode;

	private SharePreferenceUtil spUtil = null;

	public ViewTimeTemp(final Context context) {
		super(context);
		inflate(context, R.layout.main_time_temp, this);// 将布局文件转为view :android:inflate()
															// 让layout直接变成view 为这个view填充

		this.context = context;

		spUtil = new SharePreferenceUtil(context, Constants.SP_NAME);

		// 初始化view
		initUiData();
		initData();
		// initView fills the alarm box and text fields from the values initData has just derived.
		initView();
	}

	public void initData() {
		command = ModbusCommand.getInstance();
		comm = Communication.getInstance();

		time = new Time();

		// Mirror of coil 46, the alarm enable; any nonzero value means on.
		tempAlarm = command.valueCoil[46];

		// Restores the saved unit before the listener is attached; since the saved position equals
		// this selection, the change check in onItemSelected skips conversion for it.
		if (spUtil.getInt(Constants.SP_TEMPERATURE_DISMODE, 0) == 0) {
			spTempMode.setSelection(0, true);
		} else if (spUtil.getInt(Constants.SP_TEMPERATURE_DISMODE, 0) == 1) {
			spTempMode.setSelection(1, true);
		}
		spTempMode.setOnItemSelectedListener(this);// 为模式绑定监听

		// Raw 0 and 65535 count as an unset calibration and give 0; otherwise raw 520 gives
		// (520-500)/10 = 2.0 °C.
		if (command.valueHold[131] != 0 && command.valueHold[131] != 65535) {
			tempCali = (float) ((command.valueHold[131] - 500) / 10.0);// 保存的均为摄氏度
		} else {
			tempCali = 0;
		}

		// Holding registers 146 and 147 use the same encoding for the low and high limits, e.g.
		// raw 750 gives 25.0 °C.
		tempLow = (float) ((command.valueHold[146] - 500) / 10.0);
		tempHigh = (float) ((command.valueHold[147] - 500) / 10.0);

		// Registers are read as Celsius, so when the spinner shows Fahrenheit the values are
		// converted: 25.0 °C becomes 9*25/5+32 = 77.0 °F.
		if (spTempMode.getSelectedItemPosition() == 1) {// F
			tempCali = temp_C2F(tempCali);
			tempLow = temp_C2F(tempLow);
			tempHigh = temp_C2F(tempHigh);
		}

		// temp chart
		mRenderer = new XYMultipleSeriesRenderer();// 绘制虚线用的两个对象
		mDataset = new XYMultipleSeriesDataset();
		// 管理绘制曲线的数据
		xySeriesActive = new XYSeries(getResources().getString(R.string.tv_temp_active));
		xySeriesHigh = new XYSeries(getResources().getString(R.string.tv_high_temp));
		xySeriesLow = new XYSeries(getResources().getString(R.string.tv_low_temp));
		// 设置y轴的最小值和最大值
		mRenderer.setYAxisMax(tempHigh + 2);
		mRenderer.setYAxisMin(tempLow - 2);
		// 设置所有标签的字体大小
		mRenderer.setLabelsTextSize(20);
		mRenderer.setPanEnabled(false);
		mRenderer.setLegendTextSize(20);
		mRenderer.setYLabelsAlign(Paint.Align.RIGHT);

		// Series and renderers are added in the same order, which pairs each series with its
		// colour by index.
		mDataset.addSeries(xySeriesActive);
		mDataset.addSeries(xySeriesHigh);
		mDataset.addSeries(xySeriesLow);

		xyRendererActive = new XYSeriesRenderer();
		xyRendererActive.setColor(getResources().getColor(R.color.chart_active_temp_line_color));// 设置颜色
		xyRendererHigh = new XYSeriesRenderer();
		xyRendererHigh.setColor(getResources().getColor(R.color.chart_high_temp_line_color));
		xyRendererLow = new XYSeriesRenderer();
		xyRendererLow.setColor(getResources().getColor(R.color.chart_low_temp_line_color));

		mRenderer.addSeriesRenderer(xyRendererActive);
		mRenderer.addSeriesRenderer(xyRendererHigh);
		mRenderer.addSeriesRenderer(xyRendererLow);

		graphicalView = ChartFactory.getLineChartView(context, mDataset, mRenderer);
		mRenderer.setClickEnabled(true);
		graphicalView.setClickable(true);
		// A chart tap reads input registers 0-21 and 22-27. This covers the live value at register
		// 0 and history slots 4-27 that updateTempChart uses, and funcCode 4 makes dataOperate
		// rebuild the chart.
		graphicalView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (command.canWrite) {
					String order;
					dialogWaiting.show();
					funcCode = 4;

					// Request strings are space-separated numbers: a leading 1, the Modbus
					// function code (4 reads input registers), the start address and the count.
					order = String.format("%d %d %d %d", 1, 4, 0, 22);
					command.addCommand(order);// 添加命令(温度)
					order = String.format("%d %d %d %d", 1, 4, 22, 6);
					command.addCommand(order);// 添加命令(各项)
					command.operate = ViewTimeTemp.this;
					comm.startWrite();
				}
			}
		});

		// Draws the first chart from whatever the register mirrors hold at this point.
		updateTempChart();
		mRenderer.setXLabelsColor(getResources().getColor(R.color.chart_axis_labels_color));// 绘制X轴上刻度文字颜色
		mRenderer.setYLabelsColor(0, getResources().getColor(R.color.chart_axis_labels_color));// 绘制Y轴上刻度文字颜色
		mRenderer.setAxesColor(getResources().getColor(R.color.chart_axis_labels_color));// 绘制坐标轴颜色 因该包括X轴和y轴 设置后无效果
		mRenderer.setMarginsColor(getResources().getColor(R.color.activity_background_white));// 图表边缘区域的背景颜色
		graphicalView.setBackgroundColor(getResources().getColor(R.color.activity_background_white));
		llTempChart.addView(graphicalView);

	}

	/**
	 * Rebuilds the three series and the three readouts from the input-register mirror. History
	 * slot i sits at register i+4 and is plotted at x=i. The limit series are flat lines at
	 * tempHigh and tempLow across all 24 x positions.
	 */
	public void updateTempChart() {
		// 数据处理
		haveActive = false;
		haveTemp = false;
		// Raw 0 and 32768 mean no live reading; otherwise raw 735 gives 23.5 °C.
		if (command.valueInput[0] != 0 && command.valueInput[0] != 32768) {
			haveActive = true;
			tempActive = (float) ((command.valueInput[0] - 500) / 10.0);

			if (spTempMode.getSelectedItemPosition() == 1) {// F
				tempActive = temp_C2F(tempActive);
			}
		}
		xySeriesLow.clear();
		xySeriesHigh.clear();
		xySeriesActive.clear();
		for (int i = 0; i < 24; i++) {
			// Empty slots (raw 0 or 32768) leave a gap in the line and play no part in the minimum
			// or maximum.
			if (command.valueInput[i + 4] != 0 && command.valueInput[i + 4] != 32768) {
				float temp = (float) ((command.valueInput[i + 4] - 500) / 10.0);
				if (spTempMode.getSelectedItemPosition() == 1) {// F
					temp = temp_C2F(temp);
				}
				// The first valid slot seeds both minimum and maximum, so later comparisons always
				// start from a real reading.
				if (!haveTemp) {
					haveTemp = true;
					tempMax = temp;
					tempMinum = temp;
				}

				if (tempMinum > temp) {
					tempMinum = temp;
				}
				if (tempMax < temp) {
					tempMax = temp;
				}
				xySeriesActive.add(i, temp);// x，y轴
			}
		}
		for (int i = 0; i < 24; i++) {
			xySeriesHigh.add(i, tempHigh);
		}
		for (int i = 0; i < 24; i++) {
			xySeriesLow.add(i, tempLow);
		}

		if (spTempMode.getSelectedItemId() == 0) {
			if (haveActive) {
				tvTempActive.setText(String.format("%.1f", tempActive));
			} else {
				// A missing reading shows the tv_temp_nothing string instead of a number.
				tvTempActive.setText(R.string.tv_temp_nothing);
			}

			if (haveTemp) {
				tvTempMini.setText(String.format("%.1f", tempMinum));
				tvTempMax.setText(String.format("%.1f", tempMax));
			} else {
				tvTempMini.setText(R.string.tv_temp_nothing);
				tvTempMax.setText(R.string.tv_temp_nothing);
			}
		} else {
			if (haveActive) {
				tvTempActive.setText(String.format("%.1f", tempActive));
			} else {
				tvTempActive.setText(R.string.tv_temp_nothing);
			}

			if (haveTemp) {
				tvTempMini.setText(String.format("%.1f", tempMinum));
				tvTempMax.setText(String.format("%.1f", tempMax));
			} else {
				tvTempMini.setText(R.string.tv_temp_nothing);
				tvTempMax.setText(R.string.tv_temp_nothing);
			}
		}

		// Redraws the chart with the rebuilt series.
		graphicalView.repaint();
	}

	/**
	 * Keeps tempCali in step with the calibration field on each edit, but only when
	 * signedNumberFormatChcke accepts the text; the save button uses this value rather than
	 * parsing the field itself.
	 */
	private TextWatcher etWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (signedNumberFormatChcke(s)) {
				tempCali = Float.parseFloat(s.toString());
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		};

		@Override
		public void afterTextChanged(Editable s) {
		};
	};

	public void initUiData() {
		etCaliTemp = (EditText) findViewById(R.id.et_cali_temp);
		etCaliTemp.addTextChangedListener(etWatcher);
		etHighTemp = (EditText) findViewById(R.id.et_high_temp);
		etLowTemp = (EditText) findViewById(R.id.et_low_temp);

		dialogWaiting = new DialogWaiting(context, R.style.dialog_wating_style);

		btnSaveTimeConfig = (Button) findViewById(R.id.save_time_setup);
		btnSaveTimeConfig.setOnClickListener(this);

		btnSaveTempConfig = (Button) findViewById(R.id.btn_temp_setup_save);
		btnSaveTempConfig.setOnClickListener(this);
		btnReadTempConfig = (Button) findViewById(R.id.btn_temp_setup_read);
		btnReadTempConfig.setOnClickListener(this);

		cbTempAlarm = (CheckBox) findViewById(R.id.cb_temp_alarm);

		// Starts the clock loop in handler; each message 1 schedules the next one.
		handler.sendEmptyMessageDelayed(1, 10);

		spTempMode = (Spinner) findViewById(R.id.sp_temp_mode);
		spinAdapter = ArrayAdapter.createFromResource(context, R.array.sp_temp_dis_mode,
				R.layout.simple_spinner_item);
		spinAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		spTempMode.setAdapter(spinAdapter);

		tvTempMax = (TextView) findViewById(R.id.tv_temp_max);
		tvTempActive = (TextView) findViewById(R.id.tv_temp_active);
		tvTempMini = (TextView) findViewById(R.id.tv_temp_mini);

		llTempChart = (LinearLayout) findViewById(R.id.ll_temp_chart);
		llTempChart.setOnClickListener(this);
	}

	public void initView() {
		// Any nonzero alarm value checks the box.
		if (tempAlarm == 0) {
			cbTempAlarm.setChecked(false);
		} else {
			cbTempAlarm.setChecked(true);
		}
		// The fields are parsed back with Float.parseFloat, so they take a point whatever the
		// locale.
		etCaliTemp.setText(String.format(Locale.US, "%.1f", tempCali));
		etHighTemp.setText(String.format(Locale.US, "%.1f", tempHigh));
		etLowTemp.setText(String.format(Locale.US, "%.1f", tempLow));
	}

	/**
	 * 有符号数格式检查 0-9 -[0-9] Ture数字格式正确 Fasle数字格式错误
	 */
	public boolean signedNumberFormatChcke(CharSequence s) {
		// Rejects empty text and any lone non-digit such as "-". Text that starts with '-'
		// followed by a non-digit, e.g. "-a", is cut back to "-" with the cursor after it. That
		// setText re-enters the watcher, which then sees the lone "-" and rejects it. Other text,
		// such as "12.5" or "-3", is accepted.
		boolean format = false;

		if (s.length() != 0 && (s.length() != 1 || (s.charAt(0) >= '0' && s.charAt(0) <= '9'))) {
			// A lone digit fails the '-' test, so charAt(1) is read only when a second character
			// exists.
			if (s.charAt(0) == '-' && (s.charAt(1) < '0' || s.charAt(1) > '9')) {
				CharSequence cs = s.subSequence(0, 1);
				etCaliTemp.setText(cs);
				etCaliTemp.setSelection(1);
			} else {
				format = true;
			}
		}
		return format;
	}

	/**
	 * Message 1 schedules the next tick one second later, stamps time with the current moment and
	 * shows it on the time-save button. Time.month is zero-based, hence the +1, and the save
	 * button sends this same time object.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				handler.sendEmptyMessageDelayed(1, 1000);
				time.setToNow();
				btnSaveTimeConfig.setText(String.format("%04d-%02d-%02d %02d:%02d:%02d", time.year, time.month + 1,
						time.monthDay, time.hour, time.minute, time.second));
			}
		}
	};

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.save_time_setup) {// 按保存
			if (command.canWrite) {
				String order;
				dialogWaiting.show();
				funcCode = 1;

				// Holding registers 152-158 take the year, month (1-12), day, hour, minute, second
				// and weekday from the last clock tick, and one write-multiple request (function
				// 16) sends all seven.
				command.valueHold[152] = time.year;
				command.valueHold[153] = time.month + 1;
				command.valueHold[154] = time.monthDay;
				command.valueHold[155] = time.hour;
				command.valueHold[156] = time.minute;
				command.valueHold[157] = time.second;
				command.valueHold[158] = time.weekDay;

				order = String.format("%d %d %d %d", 1, 16, 152, 7);
				command.addCommand(order);// 添加命令

				command.operate = this;
				comm.startWrite();
			}
		} else if (v.getId() == R.id.btn_temp_setup_read) {// 读温度设置
			if (command.canWrite) {
				String order;

				dialogWaiting.show();

				funcCode = 2;

				// Reads coil 46 (alarm) with function 1, then holding register 131 (calibration)
				// and registers 146-147 (limits) with function 3; branch 2 of dataOperate applies
				// them.
				order = String.format("%d %d %d %d", 1, 1, 46, 1);
				command.addCommand(order);// 添加命令
				order = String.format("%d %d %d %d", 1, 3, 131, 1);
				command.addCommand(order);// 添加命令
				order = String.format("%d %d %d %d", 1, 3, 146, 2);
				command.addCommand(order);// 添加命令

				command.operate = this;
				comm.startWrite();// 写数据
			}
		} else if (v.getId() == R.id.btn_temp_setup_save) {// 按保存

			if (command.canWrite) {
				String noinput = context.getResources().getString(R.string.toa_input_is_none);
				
				// All three fields must be non-empty. The calibration is not parsed here; it is
				// taken from tempCali, which the text watcher keeps current.
				if (etLowTemp.getText().length() == 0 || etHighTemp.getText().length() == 0|| etCaliTemp.getText().length() == 0) {
					Toast.makeText(context,context.getResources().getString(R.string.toa_temp_name)+ noinput,Toast.LENGTH_SHORT).show();
				} else {	
					String order;
					try {
						tempLow = Float.parseFloat(etLowTemp.getText().toString());
						tempHigh = Float.parseFloat(etHighTemp.getText().toString());
					} catch (NumberFormatException e) {
						// Text such as "-" or "." is no number.
						Toast.makeText(context,context.getResources().getString(R.string.toa_temp_name)+
								context.getResources().getString(R.string.toa_input_is_error),Toast.LENGTH_SHORT).show();
						return;
					}
					dialogWaiting.show();
					funcCode = 3;
					if (cbTempAlarm.isChecked()) {
						tempAlarm = 1;
					} else {
						tempAlarm = 0;
					}
	
					float tmpCali = tempCali;
					float tmpLow = tempLow;
					float tmpHigh = tempHigh;
	
					// Registers store Celsius, so Fahrenheit entries are converted back first:
					// 77.0 °F gives 25.0 °C, and (int)(25.0*10+500) = 750. The cast truncates
					// toward zero.
					if (spTempMode.getSelectedItemPosition() == 1) {// F
						tmpCali = temp_F2C(tempCali);
						tmpLow = temp_F2C(tempLow);
						tmpHigh = temp_F2C(tempHigh);
					}
	
					command.valueHold[131] = (int) (tmpCali * 10 + 500);
					command.valueHold[146] = (int) (tmpLow * 10 + 500);
					command.valueHold[147] = (int) (tmpHigh * 10 + 500);
					command.valueCoil[46] = tempAlarm;
	
					// Writes coil 46 with function 5, register 131 with function 6 and registers
					// 146-147 with function 16; the three-number requests carry no count because
					// each writes a single item.
					order = String.format("%d %d %d", 1, 5, 46);
					command.addCommand(order);// 添加命令
					order = String.format("%d %d %d", 1, 6, 131);
					command.addCommand(order);// 添加命令
					order = String.format("%d %d %d %d", 1, 16, 146, 2);
					command.addCommand(order);// 添加命令
	
					// Coil 34 is set to 1 and queued after the three setting writes.
					command.valueCoil[34] = 1;
					order = String.format("%d %d %d", 1, 5, 34);
					command.addCommand(order);// 添加命令
	
					command.operate = ViewTimeTemp.this;
					comm.startWrite();
				}
			}
		}
	}

	@Override
	public void dataOperate() {
		// The branch follows the funcCode set by the request that was sent. Branch 1 only falls
		// through to closing the dialog and showing the success toast.
		if (funcCode == 1) {// 设置机器时间

		} else if (funcCode == 2) {// 读温度设置
			// Decodes the read values the same way initData does, then refreshes the checkbox, the
			// limit lines and the fields.
			if (command.valueCoil[46] == 0) {
				cbTempAlarm.setChecked(false);
			} else {
				cbTempAlarm.setChecked(true);
			}
			tempAlarm = command.valueCoil[46];

			if (command.valueHold[131] != 0 && command.valueHold[131] != 65535) {
				tempCali = (command.valueHold[131] - 500) / 10.0F;
			} else {
				tempCali = 0;
			}
			tempHigh = (command.valueHold[147] - 500) / 10.0F;
			tempLow = (command.valueHold[146] - 500) / 10.0F;

			// 仅显示相关
			if (spTempMode.getSelectedItemPosition() == 1) {// F
				tempCali = temp_C2F(tempCali);
				tempHigh = temp_C2F(tempHigh);
				tempLow = temp_C2F(tempLow);
			}

			// The Y range is recomputed from the new limits with the same 2-degree padding as
			// initData.
			mRenderer.setYAxisMax(tempHigh + 2);
			mRenderer.setYAxisMin(tempLow - 2);
			
			xySeriesLow.clear();
			xySeriesHigh.clear();
			for (int i = 0; i < 24; i++) {
				xySeriesHigh.add(i, tempHigh);
			}
			for (int i = 0; i < 24; i++) {
				xySeriesLow.add(i, tempLow);
			}	
			graphicalView.repaint();
			

			etCaliTemp.setText(String.format(Locale.US, "%.1f", tempCali));
			etLowTemp.setText(String.format(Locale.US, "%.1f", tempLow));
			etHighTemp.setText(String.format(Locale.US, "%.1f", tempHigh));

		} else if (funcCode == 3) {
			// The saved limits are already in the fields, so only the limit lines and the Y range
			// are redrawn.
			mRenderer.setYAxisMax(tempHigh + 2);
			mRenderer.setYAxisMin(tempLow - 2);
			
			xySeriesLow.clear();
			xySeriesHigh.clear();
			for (int i = 0; i < 24; i++) {
				xySeriesHigh.add(i, tempHigh);
			}
			for (int i = 0; i < 24; i++) {
				xySeriesLow.add(i, tempLow);
			}	
			graphicalView.repaint();
		} else if (funcCode == 4) {
			updateTempChart();
		}

		if (dialogWaiting.isShowing()) {
			dialogWaiting.dismiss();
		}
	
		Toast.makeText(context, R.string.toa_net_communication_success, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void errorOperate(int error) {
		if (funcCode == 1) {

		} else if (funcCode == 2) {

		} else if (funcCode == 3) {

		}

		if (dialogWaiting.isShowing()) {
			dialogWaiting.dismiss();
		}
		Toast.makeText(context,
				String.format(getResources().getString(R.string.toa_net_communication_failed), error),
				Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if (parent.getId() == R.id.sp_temp_mode) {
			// Acts only when the chosen unit differs from the stored one. It stores the new unit,
			// converts calibration and limits in place (e.g. 77.0 °F back to 25.0 °C at position
			// 0), resets the Y range, rebuilds the chart so history and live values use the new
			// unit, and rewrites the fields.
			if (position != spUtil.getInt(Constants.SP_TEMPERATURE_DISMODE, 0)) {
				spUtil.putInt(Constants.SP_TEMPERATURE_DISMODE, position);

				if (position == 0) {// C F->C
					tempCali = temp_F2C(tempCali);
					tempHigh = temp_F2C(tempHigh);
					tempLow = temp_F2C(tempLow);
				} else if (position == 1) {// F C->F
					tempCali = temp_C2F(tempCali);
					tempHigh = temp_C2F(tempHigh);
					tempLow = temp_C2F(tempLow);
				}			
				mRenderer.setYAxisMax(tempHigh + 2);
				mRenderer.setYAxisMin(tempLow - 2);
				
				updateTempChart();
				etCaliTemp.setText(String.format(Locale.US, "%.1f", tempCali));
				etHighTemp.setText(String.format(Locale.US, "%.1f", tempHigh));
				etLowTemp.setText(String.format(Locale.US, "%.1f", tempLow));
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	

	/**
	 * For example, 25 gives 9*25/5+32 = 77.
	 */
	public float temp_C2F(float temp) {// 摄氏温度变为华氏温度
		return 9.0F * temp / 5.0F + 32.0F;
	}

	/**
	 * Inverse of temp_C2F: 77 gives (77-32)*5/9 = 25.
	 */
	public float temp_F2C(float temp) {// 华氏温度变为摄氏温度
		return (temp - 32.0F) * 5.0F / 9.0F;
	}

}
