/*
 * Runs manual calibration and check runs for the pump chosen in a spinner; the spinner position is
 * the pump index that picks coil 11 + pump, register 58 + pump and the calibration register 114 +
 * pump * 3 + gear. Starting a calibration switches the pump coil on, and a one-second Handler tick
 * counts seconds in checkTime until the entered time is reached, then queues the coil off. Saving
 * turns the volume the user entered and that run time into a time per unit volume and writes it to
 * the device. A check run writes the entered volume and times the run from the calibration
 * register. Each device write sets the arrays, queues commands, sets command.operate and calls
 * startWrite, and the callbacks branch on funcCode.
 */
package com.sysato.kspf04aplus.activity;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.sysato.kspf04aplus.R;
import com.sysato.kspf04aplus.comman.Constants;
import com.sysato.kspf04aplus.communication.CommandBackOperate;
import com.sysato.kspf04aplus.communication.Communication;
import com.sysato.kspf04aplus.communication.ModbusCommand;
import com.sysato.kspf04aplus.mywidget.DialogWaiting;
import com.sysato.kspf04aplus.util.SharePreferenceUtil;

import java.util.ArrayList;

public class ViewManualCalibrate extends LinearLayout
        implements View.OnClickListener, AdapterView.OnItemSelectedListener, CommandBackOperate{

    private static final String TAG = "WorkActivity";
    private Context context = null;
    private Spinner spCaliPump = null; // 标定泵选择
    private EditText etCaliTime = null; // 标定时间
    private EditText etCaliVolume  = null; // 输入的标定体积
    private TextView tvWorkTime = null; //  工作时间
    private TextView tvFlow = null; // 平均流速
    private EditText etCheckVolume = null; // 校验体积
    private Button btnReadCali = null; // 读取
    private Button btnSaveCali = null; // 设置
    private Button btnCheck = null; // 校验开始
    private Button btnStartCali = null; // 标定开始

    private ArrayAdapter<CharSequence> spinAdapter = null;
    private DialogWaiting dialogWaiting = null;
    private ModbusCommand command = null;
    private Communication comm = null;
    SharePreferenceUtil spUtil = null;
    private Time time = null;

    private int funcCode = 0;
    /**
     * Read from register 80 + caliPump; it picks one of the three calibration registers each pump
     * has, starting at 114.
     */
    private int caliGears = 0; // 专用来获取标定时的档级
    private int caliPump = 0; // 选中的标定泵

    /**
     * In seconds; set from the time field at each start or stop press and replaced by the counted
     * seconds when a run stops, so a save is refused while it is 0.
     */
    private long caliTime = 0; // 标定的时间
    /**
     * Holds two units: the elapsed seconds during a calibration run, and the check duration in
     * milliseconds during a check run.
     */
    private long checkTime = 0; // 用于校验的时间
    private float caliVolmue = 10.0f; // 输入的标定体积
    private boolean caliStartStop = false; // 标定开始或停止标志
    private boolean checkStartStop = false; // 校验开始或停止标志
    private boolean spFirstFlag = false;

    /**
     * The widgets are looked up in initUiData before initView fills them; initData needs command,
     * so it runs after the singletons are fetched.
     */
    public ViewManualCalibrate(Context context) {
        super(context);
        inflate(context, R.layout.main_manual_calibrate, this);
        this.context = context;
        spUtil = new SharePreferenceUtil(context
                , Constants.SP_NAME);
        command = ModbusCommand.getInstance();
        comm = Communication.getInstance();

        initUiData();
        initData();
        initView();
    }

    public ViewManualCalibrate(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initView() {

        // The selection is set before the listener is attached; caliPump starts at 0, so the first
        // pump is shown.
        spCaliPump.setSelection(caliPump, true);
        spCaliPump.setOnItemSelectedListener(ViewManualCalibrate.this);
        tvWorkTime.setText(String.format("%d", 0)); // 工作时间 秒
        tvFlow.setText(String.format("%.1f", 0.0)); // 第一次进来平均流速为0
        etCaliTime.setText("30"); // 设置标定时间为默认的30s
        etCheckVolume.setText(String.format("%d", 10)); // 检验体积 ml
    }

    public void initUiData(){

        dialogWaiting = new DialogWaiting(context, R.style.dialog_wating_style);
        spCaliPump = (Spinner) findViewById(R.id.sp_pump_name);
        spinAdapter = new ArrayAdapter<CharSequence>(context
                , android.R.layout.simple_spinner_item);


        // 泵名称显示
        ArrayList<String> nameList = spUtil.getPumpNames();
        // The adapter order follows the stored name list, so a spinner position is the same index
        // used for the coil and register offsets.
        for(int i=0;i<nameList.size();i++){
            spinAdapter.add(nameList.get(i));
        }

        spinAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spCaliPump.setAdapter(spinAdapter);
        etCaliTime = (EditText) findViewById(R.id.et_calibrate_time);
        etCaliVolume = (EditText) findViewById(R.id.et_get_cali_volume);
        btnSaveCali = (Button) findViewById(R.id.btn_cali_save);
        btnStartCali = (Button) findViewById(R.id.btn_cali_start);
        btnCheck = (Button) findViewById(R.id.btn_check_start);
        btnSaveCali.setOnClickListener(this);
        btnStartCali.setOnClickListener(this);
        btnCheck.setOnClickListener(this);
        tvWorkTime = (TextView) findViewById(R.id.tv_calibrate_time);
        tvFlow = (TextView) findViewById(R.id.tv_everage_flow);
        etCheckVolume = (EditText) findViewById(R.id.et_calibrate_volume);
    }

    public void initData(){
        time = new Time();
        // Re-reading this keeps the save and check offsets in step with the pump's gear value in
        // the array.
        caliGears = command.valueHold[80 + caliPump];
    }

    /**
     * Reloads the names and the gear value for the current caliPump; caliPump itself is not
     * changed.
     */
    public void updateNameGears(){
        spinAdapter.clear();
        spinAdapter.addAll(spUtil.getPumpNames());
        initData();
    }

    @Override
    public void onClick(View v) {

        // 标定-------------------------------------------------------------

        String toaPrompt
                = context.getResources().getString(R.string.toa_input_is_none);


        if (v.getId() == R.id.btn_cali_save){
            if (command.canWrite) {

                // Only an empty field is caught here; text that is not a number is refused when it
                // is parsed below.
                if (etCaliVolume.getText().length() == 0) {

                    String content = context.getResources().getString(R.string.toa_cali_volume) +
                            " " + toaPrompt;

                    Toast.makeText(context,content, Toast.LENGTH_SHORT).show();
                } else if (caliTime == 0) {
                    // No calibration run has been made yet, so there is no time to save.
                    String content = context.getResources().getString(R.string.toa_cali_time) +
                            " " + toaPrompt;
                    Toast.makeText(context,content, Toast.LENGTH_SHORT).show();
                } else {
                    float getVolume;
                    try {
                        getVolume = Float.parseFloat(etCaliVolume.getText().toString());
                    } catch (NumberFormatException e) {
                        String content = context.getResources().getString(R.string.toa_cali_volume) +
                                " " + context.getResources().getString(R.string.toa_input_is_error);
                        Toast.makeText(context,content, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The waiting dialog is used only for a save and is dismissed by either
                    // callback.
                    dialogWaiting.show();

                    funcCode = 2;

                    // The register value is ten times the milliseconds per unit volume, using
                    // caliTime, the seconds that the last calibration run lasted. Example: 30 s and
                    // 10 entered give 30 * 10000 / 10 = 30000, i.e. 3000 ms each.
                    int ml10time = (int) (caliTime * 10000.0f / getVolume);
                    // Caps the value at 65535, the largest 16-bit register value; for example 30 s
                    // and 4 entered give 75000, which is stored as 65535, and a volume of 0 gives
                    // infinity, which the cast turns into Integer.MAX_VALUE and the cap into
                    // 65535.
                    if (ml10time > 65535) ml10time = 65535;
                    command.valueHold[114 + caliPump * 3 + caliGears] = ml10time;
                    // Average flow per minute, for example 60 * 10 / 30 = 20.0 for 10 units in 30
                    // s.
                    float everage = 60 * getVolume / caliTime;
                    tvFlow.setText(String.format("%.1f", everage)); // 流速

                    // Function 6 writes the one calibration register, then function 5 writes coil
                    // 34 with the 1 set above.
                    String cmd = String.format("%d %d %d", 1, 6, 114 + caliPump * 3 + caliGears);
                    command.addCommand(cmd);
                    command.valueCoil[34] = 1;
                    cmd = String.format("%d %d %d", 1, 5, 34);
                    command.addCommand(cmd);

                    command.operate = this;
                    comm.startWrite();
                }
            }
        }

        else if (v.getId() == R.id.btn_cali_start){
            if (command.canWrite) {
                if (etCaliTime.getText().length() == 0) {

                    String content = context.getResources().getString(R.string.toa_cali_time) +
                            " " + toaPrompt;

                    Toast.makeText(context,content, Toast.LENGTH_SHORT).show();
                } else
                {
                    funcCode = 3;

                    if(!caliStartStop){ // 工作状态为停止状态, 所以单击就是开始
                        // Coil 11 + caliPump drives the chosen pump and is written with function 5
                        // below.
                        command.valueCoil[11 + caliPump] = 1;


                    } else { // 单击用以表示停止按钮更改状态了
                        command.valueCoil[caliPump + 11] = 0;
                    }

                    // 标定时间
                    caliTime = Integer.parseInt(etCaliTime.getText().toString());
                    String cmd = String.format("%d %d %d", 1, 5, 11 + caliPump);
                    command.addCommand(cmd);
                    command.operate = this;
                    comm.startWrite();
                }
            }
        }

        // 校验-----------------------------------------------------------------
        else if (v.getId() == R.id.btn_check_start){
            if (command.canWrite) {
                if (etCheckVolume.getText().length() == 0) {

                    String content = context.getResources().getString(R.string.toa_cali_check_volume) +
                            " " + toaPrompt;

                    Toast.makeText(context,content, Toast.LENGTH_SHORT).show();

                } else {
                    funcCode = 4;

                    // The volume is sent as a whole number into register 58 + caliPump.
                    int checkVolume = Integer.parseInt(etCheckVolume.getText().toString());

                    if(!checkStartStop){ // 工作状态为停止状态, 所以单击就是开始

                        command.valueCoil[11 + caliPump] = 1;
                        command.valueHold[58 + caliPump] = checkVolume;
                    } else { // 单击用以表示停止按钮更改状态了
                        command.valueCoil[11 + caliPump] = 0;
                        command.valueHold[58 + caliPump] = 0;
                    }

                    // The volume register is queued before the pump coil; on stop both go out as
                    // 0.
                    String cmd = String.format("%d %d %d", 1, 6, 58 + caliPump);
                    command.addCommand(cmd);
                    cmd = String.format("%d %d %d", 1, 5, 11 + caliPump);
                    command.addCommand(cmd);
                    command.operate = this;
                    comm.startWrite();
                }
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
                               long id) {
        if(parent.getId() == R.id.sp_pump_name){
            // The position is the pump index, and caliGears is re-read for the new pump.
            caliPump = position;
            spFirstFlag = false;
            caliGears = command.valueHold[80 + caliPump];
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void dataOperate() {
        if(funcCode == 1){

        }else if(funcCode == 2){
            Toast.makeText(context,
                    R.string.toa_net_communication_success, Toast.LENGTH_SHORT).show();

        }else if(funcCode == 3){

            // funcCode 3 comes from the button and from the tick handler's automatic stop; in the
            // automatic case caliStartStop is still true, so the stop branch runs and caliTime is
            // set to checkTime, which at that moment already equals it.
            if(!caliStartStop){ // 工作状态为停止状态, 所以单击就是开始
                caliStartStop = true;

                // The counter starts at 0 and the first tick comes after 1000 ms.
                checkTime = 0; // 计时清0
                btnStartCali.setText(R.string.btn_manual_stop);
                caliHandler.sendEmptyMessageDelayed(1, 1000);

            } else if(caliStartStop){ // 单击用以表示停止按钮更改状态了
                btnStartCali.setText(R.string.btn_manual_start);
                caliStartStop = false;
                // Cancels the pending tick so the counter stops at its current value, which is
                // the run time that a save divides, also when the run was stopped early.
                caliHandler.removeMessages(1);
                caliTime = checkTime;
            }

        }else if(funcCode == 4){

            if(!checkStartStop){ // 工作状态为停止状态, 所以单击就是开始

                // 校验时长（毫秒）= 校验体积 × 标定所得的每毫升时间
                checkTime = (long) (((float)Integer.parseInt(etCheckVolume.getText().
                        toString()) * command.valueHold[114 + caliPump * 3 + caliGears])/ 10.0f);

                Log.i(TAG, "Checktime:"+ String.format("%d", checkTime));

                // For example a register value of 30000 and a check volume of 10 give 10 * 30000 /
                // 10 = 30000 ms, so message 2 arrives after 30 s.
                caliHandler.sendEmptyMessageDelayed(2, checkTime);
                checkStartStop = true;
                btnCheck.setText(R.string.btn_check_stop);

            } else if(checkStartStop){ // 单击用以表示停止按钮更改状态了
                // Removing message 2 keeps the timer from resetting the coil, the register and the
                // label after a manual stop.
                caliHandler.removeMessages(2);
                checkStartStop = false;
                btnCheck.setText(R.string.btn_check_start);

            }

        }

        // The dialog is closed after any successful reply, whichever branch ran.
        if (dialogWaiting.isShowing()) {
            dialogWaiting.dismiss();
        }

        funcCode = 0;

    }

    @Override
    public void errorOperate(int error) {
        if (dialogWaiting.isShowing()) {
            dialogWaiting.dismiss();
        }
        Toast.makeText(context, String.format(getResources().getString(
                R.string.toa_net_communication_failed), error)
                , Toast.LENGTH_SHORT).show();

        funcCode = 0;
    }

    // 一秒分发一次
    protected Handler caliHandler = new Handler() {
        public void handleMessage(Message msg) {

            // Each tick adds one second while a calibration runs; with caliTime 30, ticks 1 to 29
            // post the next tick and tick 30 queues the pump coil off, so the run lasts about 30
            // s.
            if (msg.what == 1) {
                if (caliStartStop) { // 是否开始标定

                    checkTime++; // 逻辑时间

                    if(checkTime < caliTime){ // 否则继续计时,每隔1s再次填入消息队列
                        caliHandler.sendEmptyMessageDelayed(1, 1000);
                    }
                    else { // 标定时间到，停止电机工作
                        // Set so that the reply to this automatic write takes the stop branch in
                        // dataOperate.
                        funcCode = 3;

                        command.valueCoil[caliPump + 11] = 0;

                        String cmd = String.format("%d %d %d", 1, 5, caliPump + 11);
                        command.addCommand(cmd);
                        command.operate = ViewManualCalibrate.this;
                        comm.startWrite();
                    }

                    // Shows the elapsed seconds on every tick, the last one included.
                    tvWorkTime.setText(String.format("%d", checkTime));

                }

            } else if (msg.what == 2) { // 校验时间到
                // Only the arrays and the button change here; no command is queued.
                command.valueCoil[caliPump + 11] = 0;
                command.valueHold[caliPump + 58] = 0;
                checkStartStop = false;
                btnCheck.setText(R.string.btn_check_start);

            }
        }
    };

}
