/*
 * Lists each pump's bottle capacity, remaining volume, estimated days left and level alert, taking
 * every value from the register arrays held by the shared ModbusCommand. The read button queues a
 * register read and a discrete-input read, makes this view command.operate and starts the
 * exchange. On success, dataOperate rebuilds all rows from the arrays. Tapping a row records its
 * index and opens DialogBottleSetup, and a later success with funcCode 2 refreshes only that row.
 */
package com.sysato.kspf04aplus.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sysato.kspf04aplus.comman.Constants;
import com.sysato.kspf04aplus.communication.CommandBackOperate;
import com.sysato.kspf04aplus.communication.Communication;
import com.sysato.kspf04aplus.communication.ModbusCommand;
import com.sysato.kspf04aplus.mywidget.DialogBottleSetup;
import com.sysato.kspf04aplus.mywidget.DialogWaiting;
import com.sysato.kspf04aplus.util.SharePreferenceUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewBottleSetup extends LinearLayout implements View.OnClickListener,CommandBackOperate {
	private static final String TAG = "WorkActivity";
	private Button btnRead = null;
	private ListView listView = null;
	private ListViewAdapter adapter = null;
	private AlertDialog setupCapacity = null;
	private DialogWaiting dialogWaiting = null;
	private ModbusCommand command = null;
	private Communication comm = null;
	private int tmpCapacity;
	private Context context = null;
	private EditText etTmpCapacity = null;
	private SharePreferenceUtil spUtil = null;
	/**
	 * Each map holds the keys name, capacity, remain, remain_days and level_status; getView casts
	 * capacity and remain to Float and remain_days to Integer.
	 */
	private List<Map<String, Object>> pumps = null;

	/**
	 * Set to 1 by the read button and to 2 by a row tap; dataOperate uses it to choose between
	 * rebuilding every row and refreshing one. No callback resets it.
	 */
	private int funcCode = 0;
	private int pumpIndex = 0;

	public ViewBottleSetup(Context context) {
		super(context);
		inflate(context, R.layout.main_bottle_setup, this);
		this.context = context;
		command = ModbusCommand.getInstance();
		comm = Communication.getInstance();
		spUtil = new SharePreferenceUtil(context, Constants.SP_NAME);
		// command and spUtil are set above because updateBottleStates reads both, and pumps must
		// exist before initUiData hands the adapter to the list.
		initData();
		initUiData();
	}

	public ViewBottleSetup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void initUiData() {
		dialogWaiting = new DialogWaiting(context, R.style.dialog_wating_style);
		listView = (ListView) findViewById(R.id.bottole_listview);
		adapter = new ListViewAdapter();
		listView.setAdapter(adapter);
		
		btnRead = (Button) findViewById(R.id.btn_bottle_read);
		btnRead.setOnClickListener(this);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				pumpIndex = position;
				funcCode = 2;
				// Pointing command.operate at this view with funcCode 2 makes a later dataOperate
				// refresh only the row at pumpIndex.
				command.operate = ViewBottleSetup.this;
				DialogBottleSetup bottleSetup = new DialogBottleSetup(context, R.style.dialog_style);
				bottleSetup.show();
				
				bottleSetup.setPumpIndex(pumpIndex);
			}
		});
	}

	public void initData() {
		pumps = new ArrayList<Map<String, Object>>();
		updateBottleStates();
	}

	public void initView() {
		
	}
	
	/**
	 * Below mode 4: remain / dose * workMode, e.g. 100 / 20 * 2 = 10. Otherwise: remain / set
	 * days / dose * 7. A zero divisor gives Infinity, cast to Integer.MAX_VALUE, or NaN when remain
	 * is also 0, cast to 0.
	 */
	public int getRemainDays(int pumpIndex, int workMode, float dose,float remain){
		int days = 0;
		//单次或定间隔模式:0~3
		//剩余天数 = 剩余液体量/（容量/间隔天数）
		if(workMode < 4){
			days = (int) (remain / (dose) * workMode);
		}else{ //定时或定量模式
			//计算间隔天数
			int interval = 0;
			// Register 10 + pumpIndex is a bit mask, and only its low seven bits are counted. For
			// example, 0b0101010 has three set bits, so remain 90 and dose 30 give 90 / 3 / 30 * 7
			// = 7.
			int day = pumpIndex + 10;
			for(int i = 0;i < 7;i++){
				if( (command.valueHold[day] & (1 << i) ) > 0){
					interval++;
				}
			}
			//剩余天数 = 剩余液体量/（容量/间隔天数）
		    days = (int) (remain / interval / (dose) * 7 );
		}
		
		return days;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_bottle_read) {
			// When canWrite is false the click does nothing and no waiting dialog appears.
			if (command.canWrite) {
				dialogWaiting.show();
				funcCode = 1;
				//Read bottle capacity and remain
				String addCmd = String.format("%d %d %d %d", 1, 3,
						64, 11);
				// The numbers are unit 1, function code, start address and count: Modbus function
				// 3 reads 11 holding registers from 64, covering 64 to 74, which includes capacity
				// at 64 + i and remain at 70 + i for pumps 0 to 4.
				command.addCommand(addCmd);
				
				//Read level status
				addCmd = String.format("%d %d %d %d", 1, 2,
						0, 4);
				// Function 2 reads four discrete inputs from address 0, and level_status takes its
				// values from valueDisc.
				command.addCommand(addCmd);
				
				// The callback target is set before startWrite so that the result of these reads
				// comes back to this view.
				command.operate = this;
				comm.startWrite();
			}
		}
	}

	@Override
	public void dataOperate() {
		if(funcCode == 1){
			updateBottleStates();
			// updateBottleStates replaces every map, so the adapter must be told that the data
			// changed.
			adapter.notifyDataSetChanged();
		}else if(funcCode == 2){
			Map<String, Object> map = pumps.get(pumpIndex);
			// Raw register values are tenths, so a capacity register of 1234 shows as 123.4.
			map.put("capacity", (float) (command.valueHold[64 + pumpIndex] / 10.0));
			map.put("remain", (float) (command.valueHold[70 + pumpIndex] / 10.0));
			// The dose is taken by mode, as in updateBottleStates.
			map.put("remain_days", getRemainDays(pumpIndex, command.valueHold[2 + pumpIndex], 
					getDose(pumpIndex), (command.valueHold[70 + pumpIndex]/10f)));
			
			pumps.set(pumpIndex, map);
			adapter.notifyDataSetChanged();
		}
		
		// Only the read button shows the waiting dialog, so after a row update it may already be
		// hidden.
		if(dialogWaiting.isShowing()){
			dialogWaiting.dismiss();
		}
		
		Toast.makeText(context, R.string.toa_net_communication_success, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void errorOperate(int error) {
		if(dialogWaiting.isShowing()){
			dialogWaiting.dismiss();
		}
		// The failure string is a format with one placeholder, which receives the error code.
		Toast.makeText(context, String.format(getResources().getString(R.string.toa_net_communication_failed), error), Toast.LENGTH_SHORT).show();
	}

	public int getResouceId(String field) {
		// Looks up a drawable field by name through reflection on R.drawable; any failure, such as
		// an unknown name, is printed and 0 is returned.
		int resourceId = 0;
		try {
			Class drawable = R.drawable.class;
			Field f;
			f = drawable.getDeclaredField(field);
			Object value = f.get(null);
			resourceId = Integer.parseInt(value.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return resourceId;
	}
	
	public void updateName(){
		ArrayList<String> nameList = spUtil.getPumpNames();
		// nameList must hold at least as many names as pumps has rows, because row i takes name i.
		for(int i = 0;i < pumps.size();i++){
			pumps.get(i).put("name", nameList.get(i));
		}
		adapter.notifyDataSetChanged();
	}
	
	public float getDose(int i){
		// The low byte of register 148+i picks the dose source: 0 means the float pair at
		// 19+2i/20+2i, anything else the sum of timed doses.
		int pumpMode = (command.valueHold[148 + i] & 0x000000ff);
		float dose = 0;
		if(pumpMode == 0){
			// Two 16-bit registers supply the float's bits, high word first: 0x4120 and 0x0000
			// give 0x41200000, which is 10.0f.
			dose = Float.intBitsToFloat((command.valueHold[19 + i*2] << 16)
					+ command.valueHold[20 + i*2]);
		}else{
			dose = 0;
			// The bits above the low byte count the timed doses; for example, 0x0301 gives mode 1
			// and sums three registers starting at 199 + 48i.
			int timeCount = (command.valueHold[148 + i] >> 8);
			for(int k = 0;k < timeCount; k++){
				dose += command.valueHold[199+ i * 48 + k];
			}
		}
		return dose;
	}

	public void updateBottleStates(){
		ArrayList<String> nameList = spUtil.getPumpNames();
		
		// Rows are rebuilt from scratch, one per saved pump name, so the list length follows the
		// name list and not the device.
		pumps.clear();
		
		for(int i = 0;i < nameList.size();i ++){
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("name", nameList.get(i));
			
			map.put("capacity", (float) (command.valueHold[64 + i] /10.0));
			map.put("remain", (float) (command.valueHold[70 + i] / 10.0));
			
			map.put("remain_days", getRemainDays(i, command.valueHold[2 + i], 
					getDose(i), (command.valueHold[70 + i]/10f)));
			// Any level_status other than 0 is shown as an alert in red.
			map.put("level_status", command.valueDisc[i]);
			
			pumps.add(map);
		}
	}

	private class ListViewAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return pumps.size();
		}

		@Override
		public Object getItem(int position) {
			// getView does not use this method; it reads pumps directly.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// Row views are recycled: the first inflation stores its TextViews in a ViewHolder
			// kept as the tag, and later calls reuse them.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.main_bottle_view, null);
				viewHolder.tvPumpName = (TextView) convertView
						.findViewById(R.id.tv_pump_name);
				viewHolder.tvCapacity = (TextView) convertView
						.findViewById(R.id.tv_bottle_capacity);
				viewHolder.tvRemain = (TextView) convertView
						.findViewById(R.id.tv_bottle_remain);
				viewHolder.tvRemainDays = (TextView) convertView
						.findViewById(R.id.tv_bottle_days_left);
				viewHolder.tv_Level_status = (TextView) convertView 
						.findViewById(R.id.tv_bottle_level_status);
				viewHolder.txt_level_status_name = (TextView) convertView
						.findViewById(R.id.txt_level);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			Map<String, Object> map = pumps.get(position);
			viewHolder.tvPumpName.setText(map.get("name").toString());
			viewHolder.tvCapacity.setText(String.format("%.1f",
					(Float) map.get("capacity")));
			viewHolder.tvRemain
					.setText(String.format("%.1f", (Float) map.get("remain")));
			viewHolder.tvRemainDays.setText(String.format("%d",(Integer) map.get("remain_days")));
			
			// The check compares text, so it works whatever boxed type valueDisc supplies.
			if(map.get("level_status").toString().equals("0")){
				viewHolder.tv_Level_status.setText(R.string.normal);
				viewHolder.tv_Level_status.setTextColor(ViewBottleSetup.this.getResources().getColor(R.color.balck));
				viewHolder.txt_level_status_name.setTextColor(ViewBottleSetup.this.getResources().getColor(R.color.gray));
			}else{
				viewHolder.tv_Level_status.setText(R.string.alert);
				viewHolder.tv_Level_status.setTextColor(ViewBottleSetup.this.getResources().getColor(R.color.red));
				viewHolder.txt_level_status_name.setTextColor(ViewBottleSetup.this.getResources().getColor(R.color.red));
			}
			
			return convertView;
		}

	}

	private class ViewHolder {
		public TextView tvPumpName, tvCapacity, tvRemain, tvRemainDays,tv_Level_status,txt_level_status_name;
	}

}
