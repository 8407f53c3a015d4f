/*
 * Edits the refill settings kept in the shared ModbusCommand arrays (coils 36, 37, 38 and 40 and
 * holding register 134) through check boxes and a text field, and starts or stops a refill through
 * coil 10. Each button press that passes the canWrite check sets funcCode, queues command strings,
 * makes this view command.operate and calls comm.startWrite(). The CommandBackOperate callbacks
 * dataOperate and errorOperate then branch on funcCode to know which press they answer, and reset
 * it to 0. A Handler ends a running refill after the refill time in seconds.
 */
package com.sysato.kspf04aplus.activity;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.sysato.kspf04aplus.R;
import com.sysato.kspf04aplus.comman.Constants;
import com.sysato.kspf04aplus.communication.CommandBackOperate;
import com.sysato.kspf04aplus.communication.Communication;
import com.sysato.kspf04aplus.communication.ModbusCommand;
import com.sysato.kspf04aplus.util.SharePreferenceUtil;

public class ViewChangeRefillRefill extends LinearLayout implements View.OnClickListener, CommandBackOperate {

    private Context context = null;

    private CheckBox cbRefillEnable = null; // 是否使用该功能
    private EditText etRefillTime = null; // 旁路补液时间
    private CheckBox cbOpticalSensor = null; // 光电开关作为传感器使用
    private CheckBox cbUperSenor = null; // 顶端液位作为传感器使用
    private CheckBox cbShortBeep = null; // 补液完成短鸣

    private Button btnRead = null; // 读取
    private Button btnSave = null; // 保存
    private Button btnRefillStart = null; // 补液启动/停止

    /**
     * 1 is read, 2 is save and 3 is start/stop; a press sets it and the callback that handles the
     * reply resets it to 0.
     */
    private int funcCode = 0;
    /**
     * Flips only after a successful reply or when the timer fires, not at the press, so a failed
     * write leaves the button state unchanged.
     */
    private boolean refillStart = false;
    SharePreferenceUtil spUtil = null;
    ModbusCommand command = null;
    Communication comm = null;

    /**
     * Local copies of the device values; for the flags 0 means off and any other value on, and
     * refillTime is in seconds.
     */
    private int refillEnable; // 是否使用该功能
    private int refillTime; // 旁路补液时间
    private int opticalSenor; // 光电开关作为传感器使用
    private int uperSensor; // 顶端液位作为传感器使用
    private int shortBeep; // 补液完成短鸣


    /**
     * initUiData must run before initView, which writes into the widgets it looks up; initData
     * fills the fields that initView shows.
     */
    public ViewChangeRefillRefill(Context context) {
        super(context);
        inflate(context, R.layout.main_change_refill_refill, this);
        this.context = context;
        command = ModbusCommand.getInstance();
        comm = Communication.getInstance();
        spUtil = new SharePreferenceUtil(context
                , Constants.SP_NAME);
        initUiData();
        initData();
        initView();
    }
    public ViewChangeRefillRefill(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initUiData(){

        cbRefillEnable = (CheckBox) findViewById(R.id.cb_refill_enable);
        etRefillTime = (EditText) findViewById(R.id.et_refill_time);
        cbOpticalSensor = (CheckBox) findViewById(R.id.cb_optical_sensor_enable);
        cbUperSenor = (CheckBox) findViewById(R.id.cb_uper_sensor_enable);
        cbShortBeep = (CheckBox) findViewById(R.id.cb_shortbeep_after_refill);

        btnRead = (Button) findViewById(R.id.btn_refill_read);
        btnSave = (Button) findViewById(R.id.btn_refill_save);
        btnRefillStart = (Button) findViewById(R.id.btn_refill_start);

        btnRead.setOnClickListener(this);
        btnSave.setOnClickListener(this);
        btnRefillStart.setOnClickListener(this);
    }

    public void initData(){
        // These are whatever the last read or save left in the shared arrays, not a fresh read
        // from the device.
        refillEnable = command.valueCoil[36];   // 是否使用该功能
        refillTime = command.valueHold[134];   // 旁路补液时间
        opticalSenor = command.valueCoil[38];   // 光电开关作为传感器使用
        uperSensor = command.valueCoil[40];     // 顶端液位作为传感器使用
        shortBeep = command.valueCoil[37];      // 补液完成短鸣
    }

    public void initView(){

        // Any nonzero value counts as checked, not only 1.
        if (refillEnable == 0) { // 是否使用该功能
            cbRefillEnable.setChecked(false);
        }
        else {
            cbRefillEnable.setChecked(true);
        }

        etRefillTime.setText(String.format("%d", refillTime));

        if (opticalSenor == 0) { // 光电开关作为传感器使用
            cbOpticalSensor.setChecked(false);
        }
        else {
            cbOpticalSensor.setChecked(true);
        }

        if (uperSensor == 0) { // 顶端液位作为传感器使用
            cbUperSenor.setChecked(false);
        }
        else {
            cbUperSenor.setChecked(true);
        }

        if (shortBeep == 0) { // 补液完成短鸣
            cbShortBeep.setChecked(false);
        }
        else {
            cbShortBeep.setChecked(true);
        }
    }

    @Override
    public void onClick(View v) {
        /* 读取 */
        if (v.getId() == R.id.btn_refill_read) {

            // When canWrite is false the press is ignored without a message.
            if (command.canWrite) {
                funcCode = 1;

                /*  是否使用该功能 36 线圈
                    补液完成短鸣 37 线圈
                    旁路补液时间 134 寄存器
                    光电开关作为传感器使用 38 线圈
                    顶端液位作为传感器使用 40 线圈					*/
                String cmd = String.format("%d %d %d %d", 1, 1, 36, 7);
                // The queued text is 1, Modbus function 1 (read coils), start 36 and count 7, so
                // coils 36 to 42 are read, which covers 36, 37, 38 and 40; the next command uses
                // function 3 to read the single holding register 134.
                command.addCommand(cmd);

                cmd = String.format("%d %d %d %d", 1, 3, 134, 1);
                command.addCommand(cmd);

                // operate must point at this view before startWrite, so that the reply reaches
                // this view's callbacks and not the last view that sent.
                command.operate = this;
                comm.startWrite();
            }
        }

        /* 保存 */
        else if(v.getId() == R.id.btn_refill_save){

            if(command.canWrite){
                // 任务线程工作中，不允许保存
                funcCode = 2;

                // Checked boxes become 1 and unchecked boxes 0.
                if (cbRefillEnable.isChecked())
                    this.refillEnable = 1;
                else
                    this.refillEnable = 0;

                try {
                    // Text that is not a whole number is refused as well, so nothing is sent for
                    // it either.
                    this.refillTime = Integer.parseInt(etRefillTime.getText().toString());
                } catch (NumberFormatException e) {
                    // An empty field is refused and nothing is sent.
                    Toast.makeText(context, R.string.toa_input_is_error, Toast.LENGTH_SHORT).show();
                    return;
                }

                if (cbOpticalSensor.isChecked())
                    this.opticalSenor = 1;
                else
                    this.opticalSenor = 0;

                if (cbUperSenor.isChecked())
                    this.uperSensor = 1;
                else
                    this.uperSensor = 0;

                if (cbShortBeep.isChecked())
                    this.shortBeep = 1;
                else
                    this.shortBeep = 0;

                // The write commands below carry no values, so the arrays must hold the new values
                // before the commands are queued.
                command.valueCoil[36] = this.refillEnable;
                command.valueCoil[37] = this.shortBeep;
                command.valueCoil[38] = this.opticalSenor;
                command.valueCoil[40] = this.uperSensor;
                command.valueHold[134] = this.refillTime;

                // Function 15 writes the seven coils 36 to 42, so coils 39, 41 and 42 go out with
                // whatever the array already holds.
                String cmd = String.format("%d %d %d %d", 1, 15, 36, 7);
                command.addCommand(cmd);

                // Function 6 writes the single register 134.
                cmd = String.format("%d %d %d", 1, 6, 134);
                command.addCommand(cmd);

                // Coil 34 is set and written with function 5, queued after the settings.
                command.valueCoil[34] = 1;
                cmd = String.format("%d %d %d", 1, 5, 34);
                command.addCommand(cmd);

                command.operate = this;
                comm.startWrite();

            }

        }

        /* 补液开始/停止 按钮 */
        else if(v.getId() == R.id.btn_refill_start){

            if(command.canWrite){
                funcCode = 3;

                // 开始
                if(!refillStart){
                    // Only the array changes here; refillStart flips in dataOperate once the write
                    // succeeds.
                    command.valueCoil[10] = 1;
                }
                // 停止
                else {
                    command.valueCoil[10] = 0;
                    // Cancels the pending automatic stop, so a later timer message cannot reset a
                    // new run.
                    timeHandler.removeMessages(1);
                }

                // Function 5 writes coil 10 alone.
                String cmd = String.format("%d %d %d", 1, 5, 10);
                command.addCommand(cmd);
                command.operate = this;
                comm.startWrite();

            }

        }
    }

    @Override
    public void dataOperate() {
        if(funcCode == 1){// 读取
            // The read reply has refreshed the arrays, so reloading the fields and the widgets
            // shows the device values.
            initData();
            initView();
            Toast.makeText(context,
                    R.string.toa_net_communication_success, Toast.LENGTH_SHORT).show();

        }else if(funcCode == 2){
            Toast.makeText(context,
                    R.string.toa_net_communication_success, Toast.LENGTH_SHORT).show();

        }else if(funcCode == 3){
            // The timer uses refillTime from the last read or save; for example 20 gives a stop
            // message after 20000 ms.
            if(!refillStart){
                refillStart = true;
                // The refill ends by itself after the refill time, in seconds.
                timeHandler.sendEmptyMessageDelayed(1, refillTime * 1000L);

                // With either sensor enabled, the label stays on start and only a prompt is shown.
                // The device stops by itself then, so refillStart goes back to false and the next
                // press starts again, as the label says.
                if ((uperSensor == 0) && (opticalSenor == 0)) {
                    btnRefillStart.setText(R.string.btn_refill_stop);
                }
                else {
                    refillStart = false;
                    Toast.makeText(context, R.string.toa_auto_stop_prompt, Toast.LENGTH_SHORT).show();
                }
            }else{
                refillStart = false;
                btnRefillStart.setText(R.string.btn_refill_start);
            }
        }
        // Clearing the code makes a later reply that nobody asked for fall through every branch.
        funcCode = 0;
    }

    @Override
    public void errorOperate(int error) {

        if(funcCode == 1){// 读取

        }else if(funcCode == 2){

        }else if(funcCode == 3){

            // Puts coil 10 back to its value before the failed press: a failed start had set it to
            // 1 and goes back to 0, a failed stop had set it to 0 and goes back to 1.
            if(!refillStart){
                command.valueCoil[10] = 0;
            }
            else {
                command.valueCoil[10] = 1;
            }
        }

        // The error code is inserted into the failure text with String.format.
        Toast.makeText(context, String.format(getResources().getString(
                R.string.toa_net_communication_failed), error)
                , Toast.LENGTH_SHORT).show();

        funcCode = 0;
    }

    /**
     * Handles message 1, posted in dataOperate when a refill starts; at timeout it resets the
     * flag, the button label and coil 10 in the array only, and queues no command.
     */
    private Handler timeHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) { // 时间到
                refillStart = false;
                btnRefillStart.setText(R.string.btn_refill_start);
                command.valueCoil[10] = 0;
            }
        }
    };

}
