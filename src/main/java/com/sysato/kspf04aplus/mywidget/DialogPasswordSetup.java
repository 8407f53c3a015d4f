/*
 * Lets the user change the device password that is held in Modbus holding registers. onCreate
 * binds the views and gets the shared Communication and ModbusCommand objects. Pressing confirm
 * runs three steps. It checks the typed old password against the copy in command.valueHold, checks
 * that the new password was typed the same way twice, then packs the new password into registers
 * 161 to 164 and queues a write. The result of the write comes back through dataOperate, which
 * closes the dialog, or through errorOperate, which leaves it open.
 */
package com.sysato.kspf04aplus.mywidget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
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

public class DialogPasswordSetup extends Dialog implements View.OnClickListener, CommandBackOperate {

    /**
     * Used for resource strings and toasts in the click handlers and write callbacks.
     */
    private Context context = null;
    private Button btnCancel = null;
    private Button btnSave = null;
    private TextView tvTitle = null;
    private TextView tvTitleContent = null;
    private EditText etOldPass = null;
    private EditText etNewPass = null;
    private EditText etConfirmPass = null;
    private SharePreferenceUtil spUtil = null;
    private Communication comm = null;
    private ModbusCommand command = null;

    public DialogPasswordSetup(Context context) {
        super(context);
        this.context = context;
        spUtil = new SharePreferenceUtil(context, Constants.SP_NAME);
    }

    public DialogPasswordSetup(Context context, int theme) {
        super(context, theme);
        this.context = context;
        spUtil = new SharePreferenceUtil(context, Constants.SP_NAME);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_password_setup);
        btnCancel = (Button) findViewById(R.id.btn_dialog_cancel);
        btnSave = (Button) findViewById(R.id.btn_dialog_confirm);
        btnCancel.setOnClickListener(this);
        btnSave.setOnClickListener(this);
        tvTitle = (TextView) findViewById(R.id.tv_dialog_title);
        tvTitleContent = (TextView) findViewById(R.id.tv_dialog_title_content);
        tvTitle.setText(context.getResources().getString(R.string.tv_password_setup_title));
        tvTitleContent.setText(context.getResources().getString(R.string.tv_password_setup_title_content));
        etOldPass = (EditText) findViewById(R.id.et_password_old);
        etNewPass = (EditText) findViewById(R.id.et_password_new);
        etConfirmPass = (EditText) findViewById(R.id.et_password_confirm);
        // The title string may contain img tags. Each src name is turned into a drawable through
        // getResourceID and wrapped in a LevelListDrawable at level 0. The bounds are set to the
        // drawable's intrinsic size so the image is drawn at its natural size.
        Spanned spanned = Html.fromHtml(context.getResources().getString(R.string.tv_password_setup_title), new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String source) {
                Drawable draw = MyApplication.getContext().getResources().getDrawable(getResourceID(source));
                LevelListDrawable d = new LevelListDrawable();
                d.addLevel(0, 0, draw);
                d.setBounds(0, 0, draw.getIntrinsicWidth(), draw.getIntrinsicHeight());
                return d;
            }
        }, null);
        Window dialogWindow = this.getWindow();
        WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // The dialog is 90 percent of the screen width. For example, a 1080 px wide screen gives a
        // 972 px dialog.
        layoutParams.width = (int) (dm.widthPixels * 0.9);
        dialogWindow.setAttributes(layoutParams);
        dialogWindow.setTitle(spanned);
        // Both come from getInstance, so this dialog works on the same objects as every other
        // caller of getInstance.
        comm = Communication.getInstance();
        command = ModbusCommand.getInstance();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_dialog_cancel) {
            this.dismiss();
        } else if (view.getId() == R.id.btn_dialog_confirm) {
            // When command.canWrite is false, the click does nothing and shows no message.
            if (!command.canWrite) {
                return;
            }
            int eflag = 0;
            // Unpacks registers 162 to 164 into six bytes, high byte first. Shifting right by 8
            // and casting keeps bits 8 to 15, so a register holding 0x6162 gives 0x61 and then
            // 0x62.
            byte[] byteSlaveOldPass = {(byte) (command.valueHold[162] >> 8), (byte) (command.valueHold[162] & 0xff),
                    (byte) (command.valueHold[163] >> 8), (byte) (command.valueHold[163] & 0xff),
                    (byte) (command.valueHold[164] >> 8), (byte) (command.valueHold[164] & 0xff)};
            String oldPassString = etOldPass.getText().toString();
            // getBytes uses the platform default charset, and the comparison below is done byte by
            // byte.
            byte[] byteOldPass = oldPassString.getBytes();
            // The typed length must equal the count stored in register 161 before any bytes are
            // compared. A different length alone rejects the input.
            if (byteOldPass.length == command.valueHold[161]) {
                for (int i = 0; i < byteOldPass.length; i++) {
                    if (byteOldPass[i] != byteSlaveOldPass[i]) {
                        eflag = 1;
                        break;
                    }
                }
            } else {
                eflag = 1;
            }
            if (eflag > 0) {
                Toast.makeText(context, "The password is error!", Toast.LENGTH_SHORT).show();
                return;
            }
            // Resets the flag so the second check does not inherit a result from the first.
            eflag = 0;
            String newPassString = etNewPass.getText().toString();
            byte[] byteNewPass = newPassString.getBytes();
            byte[] byteConfirmPass = etConfirmPass.getText().toString().getBytes();
            // Compares the two byte arrays by length, then byte by byte. Two empty fields count as
            // matching.
            if (byteNewPass.length == byteConfirmPass.length) {
                for (int i = 0; i < byteNewPass.length; i++) {
                    if (byteConfirmPass[i] != byteNewPass[i]) {
                        eflag = 1;
                        break;
                    }
                }
            } else {
                eflag = 1;
            }
            if (eflag > 0) {
                Toast.makeText(context, "The new is error!", Toast.LENGTH_SHORT).show();
                return;
            } else {
                // Length in 161, then the bytes high byte first in 162 to 164, as LoginActivity
                // reads them back.
                byte[] bytes = java.util.Arrays.copyOf(byteNewPass, 6);
                command.valueHold[161] = byteNewPass.length;
                // Each register takes two bytes of the padded copy. For example, "abc" becomes 61
                // 62 63 00 00 00, so register 162 is 0x6162, 163 is 0x6300 and 164 is 0.
                for (int i = 0; i < 3; i++) {
                    command.valueHold[162 + i] = ((bytes[i * 2] & 0xff) << 8) | (bytes[i * 2 + 1] & 0xff);
                }
                // 16 is the Modbus write-multiple-registers function code. 161 and 4 span the
                // length register and the three byte registers filled just above.
                command.addCommand(String.format("%d %d %d %d",
                                1, 16, 161, 4));
                // Set before startWrite so the write's outcome calls dataOperate or errorOperate
                // on this dialog. valueHold has already been changed, and this dialog does not
                // restore the old values on error.
                command.operate = this;
                comm.startWrite();
            }
        }
    }

    /**
     * Looks up the public static field named var on R.drawable by reflection and parses its value
     * as an int. Any failure prints the stack trace and returns 0.
     */
    public int getResourceID(String var) {
        Class drawable = R.drawable.class;
        java.lang.reflect.Field field = null;
        int r_id = 0;
        try {
            field = drawable.getField(var);
            r_id = Integer.parseInt(field.get(null).toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return r_id;
    }

    @Override
    public void dataOperate() {
        // Success callback for the queued write. It shows a toast and closes the dialog.
        Toast.makeText(context, R.string.toa_net_communication_success, Toast.LENGTH_SHORT).show();
        this.dismiss();
    }

    @Override
    public void errorOperate(int error) {
        // The error code is inserted into the failure string with String.format. The dialog stays
        // open so the user can press save again.
        Toast.makeText(context,
                String.format(context.getResources().getString(R.string.toa_net_communication_failed), error),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * what 0 shows a short failure toast and what 1 a success toast. Any other value shows
     * nothing.
     */
    private MyHandler handler = new MyHandler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                Toast.makeText(getContext(),
                        "failed!", Toast.LENGTH_SHORT).show();
            } else if (msg.what == 1) {
                Toast.makeText(getContext(),
                        "success!", Toast.LENGTH_SHORT).show();
            }
        }
    };
}
