/*
 * Lets the user log in to a connected device by password, then bulk-reads the device's data before
 * opening WorkActivity. A login click queues a read on the shared ModbusCommand and starts
 * Communication; replies come back through dataOperate or errorOperate. funcCode tells which stage
 * a reply belongs to: at 1 the entered password is checked against the words read back, and at 2
 * the firmware versions are stored and the app moves on. Communication's messages reach this
 * screen through the MyHandler given to it in initData, and back or the up arrow must be pressed
 * twice within 2000 ms to quit.
 */
package com.sysato.kspf04aplus.activity;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.sysato.kspf04aplus.R;
import com.sysato.kspf04aplus.comman.Constants;
import com.sysato.kspf04aplus.comman.ExitApplication;
import com.sysato.kspf04aplus.comman.MyHandler;
import com.sysato.kspf04aplus.communication.CommandBackOperate;
import com.sysato.kspf04aplus.communication.Communication;
import com.sysato.kspf04aplus.communication.ModbusCommand;
import com.sysato.kspf04aplus.mywidget.DialogNetSetup;
import com.sysato.kspf04aplus.mywidget.DialogWaiting;
import com.sysato.kspf04aplus.util.SharePreferenceUtil;

import java.lang.reflect.Field;

public class LoginActivity extends ActionBarActivity implements View.OnClickListener, CommandBackOperate, TimePickerDialog.OnTimeSetListener {

    private static final String TAG = "WorkActivity";

    private ExitApplication exitApp = null;
    private SharePreferenceUtil spUtil = null;

    private TextView tvAppVersion = null;
    private Button btn_guidace = null;
    private CheckBox savePassword = null;
    private EditText etPassword = null;

    private Button btnLogin;

    private ModbusCommand command = null;
    private Communication comm = null;
    /**
     * True for 2000 ms after the first back or up press; a second press in that window quits the
     * app.
     */
    private boolean exitFlag = false;
    // 1:read password, 2:read data from slave
    private int funcCode = 0;
    private DialogWaiting dialogWaiting = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Toolbar toolbar = (Toolbar) findViewById(R.id.title_work);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // initData must run before initView, because initView reads the saved-password flag
        // through spUtil.
        initData();
        initView();
        exitApp = ExitApplication.getInstance();
        exitApp.addActivity(this);

        // Created once here and shown only while the stage-2 bulk read is running.
        dialogWaiting = new DialogWaiting(this, R.style.dialog_wating_style);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        exitApp.removeActivity(this);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_login, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(null != item) {
            int id = item.getItemId();
            if (id == R.id.action_login_net_setup) {
                DialogNetSetup netDialog = new DialogNetSetup(this, R.style.dialog_style);
                netDialog.show();
                return true;
            } else if (id == R.id.action_login_auto_connect) {
                Intent smartSettingIntent = new Intent(this, SmartLinkActivity.class);
                startActivity(smartSettingIntent);
            }else if (id == android.R.id.home) {

                exit();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void initData(){
        spUtil = new SharePreferenceUtil(this, Constants.SP_NAME);

        command = ModbusCommand.getInstance();
        comm = Communication.getInstance();
        // Routes Communication's messages to this activity's handler below.
        comm.setHandler(handler);
    }

    private void initView(){
        btnLogin = (Button) findViewById(R.id.btn_login);
        btn_guidace = (Button)findViewById(R.id.btn_use_guidace);
        btnLogin.setOnClickListener(this);
        btn_guidace.setOnClickListener(this);

        tvAppVersion = (TextView) findViewById(R.id.tv_app_version);
        etPassword = (EditText) findViewById(R.id.et_login_password);
        savePassword = (CheckBox) findViewById(R.id.login_save_password);

        tvAppVersion.setText(getResources().getText(R.string.app_version) + " " + Constants.APP_VERSION);

        // The saved password is restored before the listener is attached, so setChecked(true) here
        // does not write the flag back.
        if (spUtil.getSavePassword()){
            savePassword.setChecked(true);
            etPassword.setText(spUtil.getString(Constants.SP_PASSWORD, "345678"));
        }
        savePassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                spUtil.setSavePassword(isChecked);
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_login:
                // Without a connection no command is queued and the user only gets a toast.
                if (!comm.isConnect){
                    Toast.makeText(getApplicationContext(), R.string.toa_net_connect_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!command.canWrite){
                }
                else {
                    // funcCode is set before the write starts so dataOperate can tell that this
                    // reply belongs to the password stage.
                    funcCode = 1;
                    // Builds one order as four space-separated numbers; with these values it
                    // becomes "1 3 161 4".
                    String order = String.format("%d %d %d %d", 1, 3, 0xA1, 4);
                    command.addCommand(order);
                    // This activity becomes the callback target before startWrite, so the reply
                    // for this order is delivered to dataOperate here.
                    command.operate = this;
                    comm.startWrite();
                }
                break;
            case R.id.btn_use_guidace:
                Intent guidanceIntent = new Intent(this, UseGuidanceClassificationActivity.class);
                startActivity(guidanceIntent);
                break;
            default:
                break;
        }
    }

    @Override
    public void dataOperate() {
        if (funcCode == 1){
            boolean eflag = true;
            // Three 16-bit words are split high byte first into six bytes; a word of 0x3132 gives
            // 0x31 then 0x32.
            byte[] s_pass = new byte[6];
            s_pass[0] = (byte)(command.valueHold[162]>>8);
            s_pass[1] = (byte)(command.valueHold[162]&0xFF);
            s_pass[2] = (byte)(command.valueHold[163]>>8);
            s_pass[3] = (byte)(command.valueHold[163]&0xFF);
            s_pass[4] = (byte)(command.valueHold[164]>>8);
            s_pass[5] = (byte)(command.valueHold[164]&0xFF);
            String pp = etPassword.getText().toString();
            // The entered text is stored whenever the box is checked, before it is compared.
            if (savePassword.isChecked()){
                spUtil.putString(Constants.SP_PASSWORD, pp);
            }
            byte[] e_pass = pp.getBytes();
            // The entered length must equal the count held in valueHold[161], and then each
            // entered byte is compared in order. For example, "1234" passes only if that count is
            // 4 and the first four stored bytes match.
            if (e_pass.length == command.valueHold[161]){
                for (int i=0;i<e_pass.length;i++){
                    if (e_pass[i] != s_pass[i]){
                        eflag = false;
                        break;
                    }
                }
            }
            else {
                eflag = false;
            }
            // On a match the waiting dialog covers the bulk read, and funcCode switches to 2
            // before the new orders are queued.
            if (eflag){
                dialogWaiting.show();
                funcCode = 2;
                readDataFromSlave();
                Toast.makeText(getApplicationContext(), R.string.toa_net_communication_success, Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(getApplicationContext(), R.string.toa_password_is_error, Toast.LENGTH_SHORT).show();
            }
        }
        else if (funcCode == 2){
            Intent intent = new Intent();
            intent.setClass(this, WorkActivity.class);
            startActivity(intent);
            // Packs three fields from one word: bits 12 and up, bits 8 to 11, and the low byte;
            // 0x1203 gives "1.2.3".
            String firmware = String.format("%d.%d.%d", command.valueInput[29]>>12, (command.valueInput[29]>>8)&0xF, command.valueInput[29]&0xFF);
            spUtil.putString(Constants.SP_FIRMWARE_APP_VERSION, firmware);
            // The second value is offset by 200000 and stored as a plain number; 12345 becomes
            // "212345".
            firmware = String.format("%d", command.valueInput[30] + 200000);
            spUtil.putString(Constants.SP_FIRMWARE_VERSION, firmware);
            if (dialogWaiting.isShowing()){
                dialogWaiting.dismiss();
            }
            finish();
        }
    }

    @Override
    public void errorOperate(int error) {
        // Any failure dismisses the waiting dialog, so a failed bulk read leaves the user on this
        // screen with the error code in the toast.
        if (dialogWaiting.isShowing()){
            dialogWaiting.dismiss();
        }
        Toast.makeText(getApplicationContext(), String.format(getResources().getString(R.string.toa_net_communication_failed), error), Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            // super is not called, so the default back behaviour does not close this screen; exit
            // decides instead.
            exit();
            return false;
        }else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void exit(){
        // The first press arms the flag and schedules its reset 2000 ms later; a press before that
        // reset closes communication and then every registered activity.
        if (!exitFlag){
            exitFlag = true;
            Toast.makeText(getApplicationContext(), R.string.toa_exit_program_request, Toast.LENGTH_SHORT).show();
            opHandler.sendEmptyMessageDelayed(0, 2000);
        }
        else {
            exitApp.exitCommunication();
            exitApp.exitApp();
        }
    }

    /**
     * Message 0 from exit clears exitFlag, ending the window for a second press.
     */
    private Handler opHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0){
                exitFlag = false;
            }
        }
    };

    private MyHandler handler = new MyHandler() {
        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG, "login handler message:"+msg.what);
            // Passes every message, together with this handler, to Communication to interpret.
            comm.operateHandlerMessage(getApplicationContext(), this, msg);
        }
    };

    /**
     * Queues the whole read before starting one write: for each value 1 to 4 of the second field,
     * addresses are requested in blocks of 22 followed by a shorter tail. For 3, sixteen blocks
     * cover 0 to 351 and the tail reads 15 more from 352, 367 in all; 1 covers 0 to 46, 2 covers 0
     * to 4, and 4 covers 0 to 30.
     */
    public void readDataFromSlave(){
        String order;

        for (int i=0;i<2;i++){
            order = String.format("%d %d %d %d", 1, 1, i*22, 22);
            command.addCommand(order);
        }
        if (3>0){
            order = String.format("%d %d %d %d", 1, 1, 44, 3);
            command.addCommand(order);
        }
        for (int i=0;i<0;i++){
            order = String.format("%d %d %d %d", 1, 2, i*22, 22);
            command.addCommand(order);
        }
        if (5>0){
            order = String.format("%d %d %d %d", 1, 2, 0, 5);
            command.addCommand(order);
        }
        for (int i=0;i<16;i++){
            order = String.format("%d %d %d %d", 1, 3, i*22, 22);
            command.addCommand(order);
        }
        if (15>0){
            order = String.format("%d %d %d %d", 1, 3, 352, 15);
            command.addCommand(order);
        }
        for (int i=0;i<1;i++){
            order = String.format("%d %d %d %d", 1, 4, i*22, 22);
            command.addCommand(order);
        }
        if (9>0){
            order = String.format("%d %d %d %d", 1, 4, 22, 9);
            command.addCommand(order);
        }
        command.operate = this;
        comm.startWrite();
    }

    /**
     * Uses reflection to set ViewConfiguration's private sHasPermanentMenuKey to false, so the
     * action bar treats the device as having no hardware menu key and shows its overflow button;
     * any reflection failure is only printed.
     */
    private void forceShowActionBarOverflowMenu() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class
                    .getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        Log.i(TAG, "time set");
    }

}
