/*
 * Edits one pump channel's automatic or custom dosing schedule as a LinearLayout panel, mirroring
 * registers held in the shared ModbusCommand coil and holding arrays. Construction inflates the
 * layout, binds widgets and listeners, copies the pump's registers into fields, then pushes those
 * fields into the widgets. Spinner, checkbox, text and dialog callbacks change only the fields and
 * the plan list until Save copies them back into the arrays and queues Modbus writes; Read queues
 * reads instead. Both set this view as command.operate and start the transfer, and funcCode tells
 * dataOperate or errorOperate which request finished.
 */
package com.sysato.kspf04aplus.activity;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.sysato.kspf04aplus.R;
import com.sysato.kspf04aplus.comman.AutoPlanListAdapter;
import com.sysato.kspf04aplus.comman.Constants;
import com.sysato.kspf04aplus.communication.CommandBackOperate;
import com.sysato.kspf04aplus.communication.Communication;
import com.sysato.kspf04aplus.communication.ModbusCommand;
import com.sysato.kspf04aplus.mywidget.DialogPlanItemSetup;
import com.sysato.kspf04aplus.mywidget.DialogRemovePlanItem;
import com.sysato.kspf04aplus.mywidget.DialogTimeSetup;
import com.sysato.kspf04aplus.mywidget.DialogWaiting;
import com.sysato.kspf04aplus.mywidget.InterfaceDialogConfirmCancel;
import com.sysato.kspf04aplus.util.SharePreferenceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Serves as its own listener for every widget, as the callback for Modbus transfers, and as the
 * confirm target of the plan and time dialogs, which are told apart by dialog ID.
 */
public class ViewAtuoChild extends LinearLayout implements
		OnItemSelectedListener ,OnClickListener,OnCheckedChangeListener,OnItemClickListener,
		OnItemLongClickListener,CommandBackOperate,InterfaceDialogConfirmCancel {
	private static final String TAG = "WorkActivity";
	private Context context = null;
	
	private Spinner spChOnOff = null;
	private Spinner spRunMode = null;
	private Spinner spPumpGears = null;
	private Spinner spDoseTimes = null;
	private EditText etDoseVolume = null;
	private TextView tvPerDose = null;
	private EditText etStartTime = null;
	private EditText etStopTime = null;
	
	private CheckBox cbMonday = null;
	private CheckBox cbTuesDay = null;
	private CheckBox cbWednsday = null;
	private CheckBox cbThursday = null;
	private CheckBox cbFriday = null;
	private CheckBox cbSaturday = null;
	private CheckBox cbSunday = null;
	
	private LinearLayout llAutoSetup = null;
	private LinearLayout llCustomSetup = null;
	private ListView lvPlanList = null;
	private AutoPlanListAdapter plansAdapter = null;
	private LinearLayout llWeekSetup = null;
	private Button btnWeekPlan = null;
	private Button btnAddPlan = null;
	private Button btnRead = null;
	private Button btnSave = null;
	
	private ArrayAdapter<CharSequence> spinAdapter = null;
	
	/**
	 * Selected position of the channel on/off spinner, written as is to coil 28+pumpId.
	 */
	private int chanOnOff = 0;
	/**
	 * Run mode is one-based: the spinner position plus one. Modes below 4 hide the week-day row.
	 */
	private int runMode = 0;
	/**
	 * Number of doses in the start-stop window; register 32+pumpId holds it.
	 */
	private int doseTimes = 0;
	/**
	 * Stored in two holding registers as the IEEE 754 bits of the float, high word first.
	 */
	private float doseVolume = 0f;
	/**
	 * Start and stop are hour and minute pairs, packed as hour<<8|minute into registers
	 * 165+2*pumpId and 166+2*pumpId.
	 */
	private int shour = 0;
	private int sminute = 0;
	private int ehour = 0;
	private int eminute = 0;
	
	/**
	 * Bit mask of the checked days, kept in step with the seven checkboxes by onCheckedChanged.
	 */
	private int weekDay = 0;
	
	/**
	 * 0 for Automatic and 1 for Custom, taken from the low byte of register 148+pumpId.
	 */
	private int autoCustom = 0;
	private int weekPlan = 0;		// 0 :week, 1 : plan list
	/**
	 * Each map carries index (one-based), timeh, timem and volume. The list size is written back
	 * as the high byte of register 148+pumpId.
	 */
	private List<Map<String,Object>> plans = null;
	
	private SharePreferenceUtil spUtil = null;
	private DialogWaiting dialogWaiting = null;
	/**
	 * Set to 1 while a Read is pending and 2 for a Save, so the transfer callbacks know which
	 * request finished.
	 */
	private int funcCode;
	private int pumpId;
	
	/**
	 * Divisors of the start-stop hour count, offered as the dose count choices.
	 */
	private ArrayList<Integer> listTimes = null;
	
	/**
	 * Shared singletons: the register arrays and the command queue live in command, and comm runs
	 * the queued transfer.
	 */
	private ModbusCommand command = null;
	private Communication comm = null;
	
	/**
	 * Leaves pumpId at 0, so the view loads the first pump's registers.
	 */
	public ViewAtuoChild(Context context) {
		super(context);
		this.context = context;
		
		initBuild();
	}
	
	/**
	 * pumpId is set before initBuild, because initData uses it for every register offset.
	 */
	public ViewAtuoChild(Context context,int pumpId){
		super(context);
		this.context = context;
		this.pumpId = pumpId;
		
		initBuild();
	}
	
	public ViewAtuoChild(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		
		initBuild();
	}
	
	/**
	 * plansAdapter must exist before initUiData binds it to the list. initView needs both the
	 * widgets from initUiData and the values from initData.
	 */
	public void initBuild() {
		inflate(context, R.layout.main_auto_child, this);
		
		spUtil = new SharePreferenceUtil(context, Constants.SP_NAME);
		listTimes = new ArrayList<>();
		command = ModbusCommand.getInstance();
		comm = Communication.getInstance();
		plans = new ArrayList<>();
		plansAdapter = new AutoPlanListAdapter(context, plans);
		
		dialogWaiting = new DialogWaiting(context,R.style.dialog_wating_style);

		initUiData();
		initData();
		initView();
	}
	
	public void initData(){
		chanOnOff = command.valueCoil[28+pumpId];
		runMode = command.valueHold[2+pumpId];
		doseTimes = command.valueHold[32+pumpId];
		// Two registers form the float bits, high word first. Adding the low word equals OR-ing it
		// while that register stays within 0..65535. For example, 2.5f is 0x40200000: high 0x4020,
		// low 0.
		doseVolume = Float.intBitsToFloat(
				(command.valueHold[20+pumpId*2]+
				(command.valueHold[19+pumpId*2]<<16)));
		// The hour is in the high byte and the minute in the low byte. For example, 0x081E gives
		// 8:30.
		shour = command.valueHold[165+pumpId*2] >>8;
		sminute = command.valueHold[165+pumpId*2] & 0xff;
		ehour = command.valueHold[166+pumpId*2] >> 8;
		eminute = command.valueHold[166+pumpId*2] & 0xff;
		
		weekDay = command.valueHold[10+pumpId];
		
		// The low byte of register 148+pumpId selects Auto (0) or Custom (anything else). Custom
		// opens on the plan list.
		autoCustom = command.valueHold[148+pumpId]&0xff;
		if (autoCustom == 0) {
			weekPlan = 0;
		}else {
			weekPlan = 1;
		}
		
		plans.clear();
		// The high byte of the same register is the plan count. Plan times sit at 175+48*pumpId+i
		// and volumes at 199+48*pumpId+i.
		int tmpCount = command.valueHold[148+pumpId]>>8;
		for (int i = 0; i < tmpCount; i++) {
			Map<String, Object> map = new HashMap<>();
			// Each time register packs hour<<8|minute. For example, 3614 is 14:30.
			int hour = (command.valueHold[175+pumpId*48+i]>>8)&0xff;
			int minute = command.valueHold[175+pumpId*48+i]&0xff;
			map.put("index", i+1);
			map.put("timeh", hour);
			map.put("timem", minute);
			map.put("volume", command.valueHold[199+pumpId*48+i]);
			plans.add(map);
		}
		plansAdapter.setPlans(plans);
	}
	
	public void initUiData() {
		spChOnOff = (Spinner) findViewById(R.id.sp_channel_state);
		spRunMode = (Spinner) findViewById(R.id.sp_run_mode);
		spDoseTimes = (Spinner) findViewById(R.id.sp_dose_times);
		
		// spinAdapter is reused for each spinner, so after setup it refers to the last one
		// created. updateStartStopTime later replaces the dose-count adapter built here.
		spinAdapter = ArrayAdapter.createFromResource(context, R.array.auto_channel_on_off, R.layout.simple_spinner_item);
		spinAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		spChOnOff.setAdapter(spinAdapter);
		spinAdapter = ArrayAdapter.createFromResource(context, R.array.auto_run_mode, R.layout.simple_spinner_item);
		spinAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		spRunMode.setAdapter(spinAdapter);
		spinAdapter = ArrayAdapter.createFromResource(context, R.array.auto_dose_times, R.layout.simple_spinner_item);
		spinAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		spDoseTimes.setAdapter(spinAdapter);
		
		// onItemSelected tells the three spinners apart by view ID.
		spChOnOff.setOnItemSelectedListener(this);
		spRunMode.setOnItemSelectedListener(this);
		spDoseTimes.setOnItemSelectedListener(this);
		
		etDoseVolume = (EditText) findViewById(R.id.te_dose_volume);
		tvPerDose = (TextView) findViewById(R.id.tv_per_dose);
		etStartTime = (EditText) findViewById(R.id.et_start_time);
		// Tapping a time field opens a time dialog instead of editing the text.
		etStartTime.setOnClickListener(this);
		etStopTime = (EditText) findViewById(R.id.et_stop_time);
		etStopTime.setOnClickListener(this);
		etDoseVolume.addTextChangedListener(etWatcher);
		
		cbMonday = (CheckBox) findViewById(R.id.cb_auto_monday);
		cbTuesDay = (CheckBox) findViewById(R.id.cb_auto_tuesday);
		cbWednsday = (CheckBox) findViewById(R.id.cb_auto_wednesday);
		cbThursday = (CheckBox) findViewById(R.id.cb_auto_thursday);
		cbFriday = (CheckBox) findViewById(R.id.cb_auto_friday);
		cbSaturday = (CheckBox) findViewById(R.id.cb_auto_saturday);
		cbSunday = (CheckBox) findViewById(R.id.cb_auto_sunday);
		cbMonday.setOnCheckedChangeListener(this);
		cbTuesDay.setOnCheckedChangeListener(this);
		cbWednsday.setOnCheckedChangeListener(this);
		cbThursday.setOnCheckedChangeListener(this);
		cbFriday.setOnCheckedChangeListener(this);
		cbSaturday.setOnCheckedChangeListener(this);
		cbSunday.setOnCheckedChangeListener(this);
		
		btnRead = (Button) findViewById(R.id.btn_auto_read);
		btnSave = (Button) findViewById(R.id.btn_auto_write);
		btnAddPlan = (Button) findViewById(R.id.btn_auto_custom_add_plan);
		btnRead.setOnClickListener(this);
		btnSave.setOnClickListener(this);
		btnAddPlan.setOnClickListener(this);
		
		llAutoSetup = (LinearLayout) findViewById(R.id.ll_auto_custom_auto_setup);
		llCustomSetup = (LinearLayout) findViewById(R.id.ll_auto_custom_custom_setup);
		lvPlanList = (ListView) findViewById(R.id.lv_auto_plan_list);
		lvPlanList.setAdapter(plansAdapter);
		lvPlanList.setOnItemClickListener(this);
		lvPlanList.setOnItemLongClickListener(this);
		llWeekSetup = (LinearLayout) findViewById(R.id.ll_auto_week_setup);
		btnWeekPlan = (Button) findViewById(R.id.btn_auto_week_plan);
		btnWeekPlan.setOnClickListener(this);
		
	}
	
	public void initView() {
		spChOnOff.setSelection(chanOnOff);
		// Spinner positions are zero-based while runMode is one-based.
		spRunMode.setSelection(runMode-1);
		// The field is parsed back with Float.parseFloat, so it takes a point whatever the locale.
		etDoseVolume.setText(String.format(Locale.US, "%.1f", doseVolume));
		tvPerDose.setText(String.format("%.1f", doseVolume/doseTimes));
		etStartTime.setText(String.format("%02d:%02d", shour,sminute));
		etStopTime.setText(String.format("%02d:%02d", ehour,eminute));
		// Rebuilds the dose count choices for the current window, which may override doseTimes.
		updateStartStopTime();
		
		// weekDay bit 0 is Monday through bit 6 for Sunday. For example, Monday, Wednesday and
		// Sunday give 1+4+64 = 69. Each box is checked or cleared by its own bit.
		for (int i = 0; i < 7; i++) {
			boolean checked = (weekDay&(1<<i))>0;
			if (i==0) {
				cbMonday.setChecked(checked);
			}else if (i==1) {
				cbTuesDay.setChecked(checked);
			}else if (i==2) {
				cbWednsday.setChecked(checked);
			}else if (i==3) {
				cbThursday.setChecked(checked);
			}else if (i==4) {
				cbFriday.setChecked(checked);
			}else if (i==5) {
				cbSaturday.setChecked(checked);
			}else if (i==6) {
				cbSunday.setChecked(checked);
			}
		}
		// Only 0 and 1 change the panels; any other low-byte value leaves the visibility as it
		// was.
		setAutoCustom(autoCustom);
	}
	
	/**
	 * Only stores the id. Registers are reread for it only when initData runs again, as after a
	 * successful Read.
	 */
	public void setPumpId(int pumpId){
		this.pumpId = pumpId;
	}
	
	private TextWatcher etWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,int count) {
			// An empty field, or one that is no number yet such as ".", leaves the per-dose text
			// unchanged. A zero doseTimes also skips the update, so no division by zero is shown.
			if (s.length() != 0) {
				float per;
				try {
					per = Float.parseFloat(s.toString());
				} catch (NumberFormatException e) {
					return;
				}
				// doseVolume follows every parsable edit, so the per-dose figure in onItemSelected
				// uses the typed amount before Save.
				doseVolume = per;
				if (doseTimes != 0) {
					per = per/doseTimes;
					tvPerDose.setText(String.format("%.1f", per));
				}
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			
		}
	};

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
			if (parent.getId()==R.id.sp_channel_state) {
				chanOnOff = position;
			}else if (parent.getId()==R.id.sp_run_mode) {
				// Example: position 3 gives mode 4, which shows the week-day row while the week
				// view is active.
				runMode = position+1;
				if (weekPlan==0) {
					if (runMode< 4) {
						llWeekSetup.setVisibility(View.GONE);
					}else{
						llWeekSetup.setVisibility(View.VISIBLE);	
					}
				}
			}else if (parent.getId()==R.id.sp_dose_times) {
				// Parsing the item's text works both for the resource strings and for the Integer
				// list set by updateStartStopTime.
				String str = parent.getItemAtPosition(position).toString();
				doseTimes = Integer.parseInt(str);
				tvPerDose.setText(String.format("%.1f", doseVolume/doseTimes));
				
			}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.et_start_time:
			// The start minute is locked at 0 and, below, the stop minute at 59, so the window
			// covers whole hours from start:00 to stop:59. Dialog ID 5 routes the result to
			// confirmOperate case 5.
			DialogTimeSetup timeSetup = new DialogTimeSetup(context,R.style.dialog_style);
			timeSetup.setDialogID(5);
			timeSetup.setMinuteFixedValue(0);
			timeSetup.setMinuteIsFixed(true);
			timeSetup.setConfirmCancel(this);
			timeSetup.show();
			timeSetup.setTvTitle("Set Start Time");
			timeSetup.setCurrentTime(shour, sminute);
			break;
		case R.id.et_stop_time:
			DialogTimeSetup timeSetup1 = new DialogTimeSetup(context,R.style.dialog_style);
			// ID 6 sends the picked stop time to confirmOperate case 6.
			timeSetup1.setDialogID(6);
			timeSetup1.setMinuteFixedValue(59);
			timeSetup1.setMinuteIsFixed(true);
			timeSetup1.setConfirmCancel(this);
			timeSetup1.show();
			timeSetup1.setTvTitle("Set Stop Time");
			timeSetup1.setCurrentTime(ehour, eminute);
			break;
		case R.id.btn_auto_week_plan:
			// Toggles between the week-day row and the plan list and updates the button label.
			// When returning to the week view, the row still depends on runMode.
			if (weekPlan==0) {
				weekPlan = 1;
				btnWeekPlan.setText(R.string.btn_auto_mode_dis_plan);
				llWeekSetup.setVisibility(View.GONE);
				lvPlanList.setVisibility(View.VISIBLE);
			}else if (weekPlan==1) {
				weekPlan = 0;
				btnWeekPlan.setText(R.string.btn_auto_mode_dis_week);
				if (runMode<4) {
					llWeekSetup.setVisibility(View.GONE);
				}else{
					llWeekSetup.setVisibility(View.VISIBLE);
				}
				lvPlanList.setVisibility(View.GONE);
			}
			break;
		case R.id.btn_auto_custom_add_plan:
			DialogPlanItemSetup planItemSetup = new DialogPlanItemSetup(context, R.style.dialog_style);
			planItemSetup.setConfirmCancelOperate(this, 2);
			planItemSetup.setPumpIndex(pumpId);
			planItemSetup.show();
			// The next free position becomes the new plan's index, and confirmOperate case 2
			// appends the result.
			planItemSetup.setPlanIndex(plans.size());
			break;
		case R.id.btn_auto_read:
			// Read and Save act only while command.canWrite is set; otherwise the tap does
			// nothing.
			if (command.canWrite) {
				dialogWaiting.show();
				
				funcCode = 1;
				// Each string lists 1, a Modbus function code, a start address and a count.
				// Function 1 reads coils and function 3 reads holding registers.
				String string = String.format("%d %d %d %d", 
						1,1,28+pumpId,
						1);
				command.addCommand(string);
				// Starting at 2+pumpId, 9 registers cover the run mode through the week-day mask
				// at 10+pumpId.
				string = String.format("%d %d %d %d", 
						1,3,2+pumpId,9);
				command.addCommand(string);
				// Starting at 19, 18 registers span 19 to 36, taking every pump's dose volume pair
				// and the dose counts at 32+pumpId.
				string = String.format("%d %d %d %d", 
						1,3,19,18);
				command.addCommand(string);
				string = String.format("%d %d %d %d",
						1,3,80+pumpId,1);
				command.addCommand(string);
				string = String.format("%d %d %d %d",
						1,3,148+pumpId,1);
				command.addCommand(string);
				// Starting at 165, 10 registers take the start and stop words of five pumps, two
				// each.
				string = String.format("%d %d %d %d", 
						1,3,165,
						10);
				command.addCommand(string);
				// These three blocks read 175+48*pumpId through 224+48*pumpId, which hold the plan
				// times and volumes.
				string = String.format("%d %d %d %d", 
						1,3,
						175+pumpId*48,22);
				command.addCommand(string);
				string = String.format("%d %d %d %d", 
						1,3,
						197+pumpId*48,22);
				command.addCommand(string);
				string = String.format("%d %d %d %d", 
						1,3,
						219+pumpId*48,6);
				command.addCommand(string);
				
				// Registers this view as the completion target before the transfer starts, so
				// dataOperate can reload from the refreshed arrays.
				command.operate = this;
				comm.startWrite();
			}
			break;
		case R.id.btn_auto_write:
			if (command.canWrite) {
				// An empty or unparsable volume shows a toast and stops before anything is written
				// or queued.
				if (etDoseVolume.getText().length()==0) {
					Toast.makeText(context,context.getResources().getString(R.string.toa_dose_volume_name)+
							context.getResources().getString(R.string.toa_input_is_none), Toast.LENGTH_SHORT).show();
					break;
				}
				try {
					doseVolume = Float.parseFloat(etDoseVolume.getText().toString());
				} catch (NumberFormatException e) {
					Toast.makeText(context,context.getResources().getString(R.string.toa_dose_volume_name)+
							context.getResources().getString(R.string.toa_input_is_error), Toast.LENGTH_SHORT).show();
					break;
				}
				dialogWaiting.show();
				
				// The queued write strings carry no values, so the fields are copied into the
				// shared arrays first.
				command.valueCoil[28+pumpId] = chanOnOff;
				command.valueHold[2+pumpId] = runMode;
				command.valueHold[32+pumpId] = doseTimes;
				// Splits the float bits. For example, 2.5f is 0x40200000, giving 0x4020 in the
				// first register and 0x0000 in the second.
				command.valueHold[19+pumpId*2] = 
						Float.floatToIntBits(doseVolume) >>16;
				command.valueHold[20+pumpId*2] = 
						Float.floatToIntBits(doseVolume) & 0xffff;
				command.valueHold[165+pumpId*2] = 
						(shour << 8)|sminute;
				command.valueHold[166+pumpId*2] = 
						(ehour << 8)|eminute;
				command.valueHold[10+pumpId] = 
						weekDay;
				// Example: Custom with 3 plans gives 1 | 3<<8 = 769.
				command.valueHold[148+pumpId] = 
						autoCustom | (plans.size()<<8);
				for (int i = 0; i < plans.size(); i++) {
					Map<String, Object> map = plans.get(i);
					command.valueHold[175+pumpId*48+i] = 
							((int)map.get("timeh"))<<8 | ((int)map.get("timem"));
					command.valueHold[199+pumpId*48+i] = 
							(int)map.get("volume");
				}
				// Coils 33 and 34 are set here and go out with the coil write starting at 28
				// below.
				command.valueCoil[33] = 1;
				command.valueCoil[34] = 1;
				
				funcCode = 2;
				// Function 16 writes holding-register blocks matching those that Read fetches.
				// Function 6 writes the single register 148+pumpId, and function 15 writes coils
				// 28 to 34.
				String string = String.format("%d %d %d %d",
						1,16,2+pumpId,
						9);
				command.addCommand(string);
				string = String.format("%d %d %d %d",
						1,16,19,
						18);
				command.addCommand(string);
				string = String.format("%d %d %d",
						1,6,148+pumpId);
				command.addCommand(string);
				string = String.format("%d %d %d %d",
						1,16,165,
						10);
				command.addCommand(string);
				string = String.format("%d %d %d %d",
						1,16,
						175+pumpId*48,22);
				command.addCommand(string);
				string = String.format("%d %d %d %d",
						1,16,
						197+pumpId*48,22);
				command.addCommand(string);
				string = String.format("%d %d %d %d",
						1,16,
						219+pumpId*48,6);
				command.addCommand(string);
				string = String.format("%d %d %d %d",
						1,15,28,
						7);
				command.addCommand(string);
				
				command.operate = this;
				comm.startWrite();	
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView.getId()==R.id.cb_auto_monday) {
			if (isChecked) {
				// Each box sets or clears its own bit. For example, unchecking Wednesday turns 69
				// into 65.
				weekDay |= 1<<0;
			}else {
				weekDay &= ~(1<<0);
			}
		}else if (buttonView.getId() ==R.id.cb_auto_tuesday) {
			if (isChecked) {
				weekDay |= 1<<1;
			}else {
				weekDay &= ~(1<<1);
			}
		}else if (buttonView.getId() ==R.id.cb_auto_wednesday) {
			if (isChecked) {
				weekDay |= 1<<2;
			}else {
				weekDay &= ~(1<<2);
			}
		}else if (buttonView.getId() ==R.id.cb_auto_thursday) {
			if (isChecked) {
				weekDay |= 1<<3;
			}else {
				weekDay &= ~(1<<3);
			}
		}else if (buttonView.getId() ==R.id.cb_auto_friday) {
			if (isChecked) {
				weekDay |= 1<<4;
			}else {
				weekDay &= ~(1<<4);
			}
		}else if (buttonView.getId() ==R.id.cb_auto_saturday) {
			if (isChecked) {
				weekDay |= 1<<5;
			}else {
				weekDay &= ~(1<<5);
			}
		}else if (buttonView.getId() ==R.id.cb_auto_sunday) {
			if (isChecked) {
				weekDay |= 1<<6;
			}else {
				weekDay &= ~(1<<6);
			}
		}
	}

	@Override
	public void dataOperate() {
		// After a Read, reloads the fields from the refreshed arrays and redraws the widgets. A
		// Save needs no reload because the arrays already hold the written values.
		if (funcCode ==1) {
			initData();
			initView();
		}else if (funcCode ==2) {
			switch (pumpId) {
			case 0:
				
				break;
			case 1:

				break;
			case 2:

				break;
			case 3:

				break;
			case 4:
				
				break;

			default:
				break;
			}
		}
		
		// Only Read and Save show the waiting dialog, so it is dismissed if it is still up.
		if (dialogWaiting.isShowing()) {
			dialogWaiting.dismiss();
		}
		Toast.makeText(context, context.getResources().getString(R.string.toa_net_communication_success), 
				Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void errorOperate(int errorId) {
		if (funcCode ==1) {
			
		}else if (funcCode ==2) {
			
		}
		
		if (dialogWaiting.isShowing()) {
			dialogWaiting.dismiss();
		}
		// The failure string takes errorId as its format argument.
		Toast.makeText(context, String.format(getResources().getString(R.string.toa_net_communication_failed), errorId), 
				Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * set mode is Automatic or Custom
	 * @param mode 0: Automatic , 1: Custom
	 */
	public void setAutoCustom(int mode){
		autoCustom = mode;
		
		if (autoCustom == 0) {	// Auto
			llAutoSetup.setVisibility(View.VISIBLE);
			llCustomSetup.setVisibility(View.GONE);
			lvPlanList.setVisibility(View.GONE);
			if (runMode< 4) {
				llWeekSetup.setVisibility(View.GONE);
			}else{
				llWeekSetup.setVisibility(View.VISIBLE);	
			}
		}else if (autoCustom == 1) {	// Custom
			llAutoSetup.setVisibility(View.GONE);
			llCustomSetup.setVisibility(View.VISIBLE);
			
			// Custom keeps whichever of the week row or the plan list weekPlan selects.
			if (weekPlan == 0) {
				btnWeekPlan.setText(R.string.btn_auto_mode_dis_week);
				if (runMode<4) {
					llWeekSetup.setVisibility(View.GONE);
				}else{
					llWeekSetup.setVisibility(View.VISIBLE);
				}
				lvPlanList.setVisibility(View.GONE);
			}else if (weekPlan == 1) {
				btnWeekPlan.setText(R.string.btn_auto_mode_dis_plan);
				llWeekSetup.setVisibility(View.GONE);
				lvPlanList.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		DialogPlanItemSetup planItemSetup = new DialogPlanItemSetup(context, R.style.dialog_style);
		planItemSetup.setConfirmCancelOperate(this, 1);
		planItemSetup.show();
		planItemSetup.setPlanIndex(position);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		DialogRemovePlanItem dialog = new DialogRemovePlanItem(context, R.style.dialog_style);
		dialog.setConfirmCancelOperate(this, 3);
		dialog.show();
		dialog.setPlanIndex(position);
		return true;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void confirmOperate(int DialogID, Object object) {
		switch (DialogID) {
		case 1:
			Map<String, Object> map = (HashMap<String, Object>) object;
			// The plan index is one-based, so index 3 replaces list position 2.
			plans.set((int)map.get("index")-1, map);
			plansAdapter.notifyDataSetChanged();
			break;
		case 2:
			plans.add((Map<String, Object>)object);
			plansAdapter.notifyDataSetChanged();
			break;
		case 3:
			// Casting to int selects List.remove(int), which removes by position rather than by
			// matching object.
			plans.remove((int)object);
			plansAdapter.notifyDataSetChanged();
			break;
		case 4:
			plans.remove((int)object);
			plansAdapter.notifyDataSetChanged();
			break;
			
		case 5:
			Map<String, Object> map1 = (HashMap<String, Object>) object;
			shour = (int)map1.get("hour");
			sminute = (int)map1.get("minute");
			etStartTime.setText(String.format("%02d:%02d", shour,sminute));
			// A new start hour changes the window length, so the dose count choices are rebuilt.
			updateStartStopTime();
			break;
		case 6:
			Map<String, Object> map2 = (HashMap<String, Object>) object;
			ehour = (int)map2.get("hour");
			eminute = (int)map2.get("minute");
			etStopTime.setText(String.format("%02d:%02d", ehour,eminute));
			updateStartStopTime();
			break;

		default:
			break;
		}
	}

	@Override
	public void cancelOperate(int DialogID) {
		
	}
	
	/**
	 * Start time and stop time is change, need update combox data
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void updateStartStopTime(){
		// Hours are inclusive because start minutes are fixed at 0 and stop minutes at 59. For
		// example, 8 to 11 gives 4.
		int diff = ehour - shour + 1;
		int position = 0;
		boolean flag = false;
		
		listTimes.clear();
		if (diff > 0) {
			// Only divisors are offered, so the doses split the window evenly. For example, 4
			// hours give 1, 2 and 4.
			for (int i = 1; i <= diff; i++) {
				if (diff%i == 0) {
					listTimes.add(i);
					// Compares with the stored register, not doseTimes, so position counts the
					// divisors before the saved count. With [1,2,4] and a stored 2, position ends
					// at 1.
					if (i == command.valueHold[32+pumpId]) {
						flag =true;
					}
					if (!flag) {
						position ++;
					}
				}
			}
		}
		
		// Builds a raw ArrayAdapter over the Integer list; each call makes a new adapter.
		spinAdapter = new ArrayAdapter(context, R.layout.simple_spinner_item, listTimes);
		spinAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		spDoseTimes.setAdapter(spinAdapter);
		// If the stored count is not a divisor, doseTimes falls back to 1, the first divisor. A stop
		// hour before the start hour leaves listTimes empty and doseTimes as it was.
		if (flag) {
			spDoseTimes.setSelection(position);
		}else if (!listTimes.isEmpty()) {
			doseTimes = listTimes.get(0);
		}
		
	}
	
}
