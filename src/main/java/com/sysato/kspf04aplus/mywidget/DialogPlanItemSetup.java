/*
 * Asks for one automatic plan entry, a start time typed as hours:minutes plus a volume, and hands
 * it to whoever opened the dialog. The opener must call setConfirmCancelOperate before any button
 * is pressed. It must call setPlanIndex only after onCreate has run, because setPlanIndex writes
 * to a view bound there. Confirm first runs editEmptyCheck; only if that passes are the fields
 * parsed into a map and sent through confirmOperate along with dialogID. Cancel reports
 * cancelOperate(1), and the click handler itself sends nothing to the device.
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

import java.util.HashMap;
import java.util.Map;

public class DialogPlanItemSetup extends Dialog implements View.OnClickListener, CommandBackOperate {

    private final static String TAG = "WorkActivity";
    private Context context = null;
    private Button btnCancel = null;
    private Button btnSave = null;
    private TextView tvTitle = null;
    private TextView tvTitleContent = null;
    private TextView tvPlanIndex = null;
    private EditText etStartTime = null;
    private EditText etVolume = null;
    private SharePreferenceUtil spUtil = null;
    private Communication comm = null;
    private ModbusCommand command = null;
    private InterfaceDialogConfirmCancel confirmCancel = null;
    /**
     * Passed back unchanged with every confirm, so one listener can tell its dialogs apart.
     */
    private int dialogID = 0;
    private int pumpIndex = 0;
    /**
     * Zero-based. It is shown and reported one higher.
     */
    private int planIndex = 0;

    public DialogPlanItemSetup(Context context) {
        super(context);
        this.context = context;
        spUtil = new SharePreferenceUtil(context, Constants.SP_NAME);
    }

    public DialogPlanItemSetup(Context context, int theme) {
        super(context, theme);
        this.context = context;
        spUtil = new SharePreferenceUtil(context, Constants.SP_NAME);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_auto_plan_seutp);
        btnCancel = (Button) findViewById(R.id.btn_dialog_cancel);
        btnSave = (Button) findViewById(R.id.btn_dialog_confirm);
        btnCancel.setOnClickListener(this);
        btnSave.setOnClickListener(this);
        tvTitle = (TextView) findViewById(R.id.tv_dialog_title);
        tvTitleContent = (TextView) findViewById(R.id.tv_dialog_title_content);
        tvTitle.setText(context.getResources().getString(R.string.tv_plan_setup_title));
        tvTitleContent.setText(context.getResources().getString(R.string.tv_plan_setup_title_content));
        tvPlanIndex = (TextView) findViewById(R.id.tv_dialog_auto_plan_index);
        etStartTime = (EditText) findViewById(R.id.et_auto_dialog_start_time);
        etVolume = (EditText) findViewById(R.id.et_auto_dialog_volume);
        Spanned spanned = Html.fromHtml(context.getResources().getString(R.string.tv_plan_setup_title), new Html.ImageGetter() {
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
        // 90 percent of the screen width. For example, a 1080 px wide screen gives 972 px.
        layoutParams.width = (int) (dm.widthPixels * 0.9);
        dialogWindow.setAttributes(layoutParams);
        dialogWindow.setTitle(spanned);
        comm = Communication.getInstance();
        command = ModbusCommand.getInstance();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_dialog_cancel) {
            // Tells the listener about the cancel with code 1 before closing.
            confirmCancel.cancelOperate(1);
            this.dismiss();
        } else if (view.getId() == R.id.btn_dialog_confirm) {
            if (this.editEmptyCheck()) {
                return;
            }
            // editEmptyCheck has already ensured the text splits into exactly two numeric parts,
            // so indices 0 and 1 exist.
            String[] strSplit = etStartTime.getText().toString().split(":");
            Map<String, Object> map = new HashMap<String, Object>();
            // The index is one-based: planIndex 2 is sent as 3. A start time of "08:30" gives
            // timeh 8 and timem 30, and the volume text is parsed as an int.
            map.put("index", planIndex + 1);
            map.put("timeh", Integer.valueOf(strSplit[0]));
            map.put("timem", Integer.valueOf(strSplit[1]));
            map.put("volume", Integer.valueOf(etVolume.getText().toString()));
            confirmCancel.confirmOperate(dialogID, map);
            this.dismiss();
        }
    }

    /**
     * Finds the R.drawable field named var by reflection and parses its value. Any failure prints
     * the stack trace and returns 0.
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
        // Shows a success toast and closes the dialog when a write reports back to this object.
        Toast.makeText(context, R.string.toa_net_communication_success, Toast.LENGTH_SHORT).show();
        this.dismiss();
    }

    @Override
    public void errorOperate(int error) {
        // Puts the error code into the failure string. The dialog is left open.
        Toast.makeText(context,
                String.format(context.getResources().getString(R.string.toa_net_communication_failed), error),
                Toast.LENGTH_SHORT).show();
    }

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

    /**
     * Must be called before the first button press, because both branches of onClick call the
     * listener.
     */
    public void setConfirmCancelOperate(InterfaceDialogConfirmCancel operate, int id) {
        confirmCancel = operate;
        dialogID = id;
    }

    public void setPumpIndex(int index) {
        pumpIndex = index;
    }

    /**
     * Stores the zero-based index and shows it one higher, so index 0 shows "1". tvPlanIndex is
     * bound only in onCreate, so this must be called after the dialog has been shown.
     */
    public void setPlanIndex(int index) {
        planIndex = index;
        tvPlanIndex.setText(String.format("%d", index + 1));
    }

    /**
     * Returns true when the input is rejected, after showing one toast that names the first
     * problem. It checks, in order, an empty start time, an empty volume, and then the time
     * format.
     */
    boolean editEmptyCheck() {
        boolean flag = false;
        boolean time_flag = false;
        String string = context.getResources().getString(R.string.toa_input_is_none);
        if (etStartTime.getText().length() == 0) {
            flag = true;
            string = context.getResources().getString(R.string.tv_dialog_plan_start_time) + " " + string;
        } else if (etVolume.getText().length() == 0) {
            flag = true;
            string = context.getResources().getString(R.string.tv_dialog_plan_volume) + " " + string;
        } else {
            String[] strSplit = etStartTime.getText().toString().split(":");
            // split drops trailing empty parts, so "12:" gives one part and is rejected, and
            // "8:30:15" gives three parts. ":30" gives an empty first part, which is no number.
            if (strSplit.length != 2) {
                time_flag = true;
            } else {
                try {
                    // Hours above 23 or minutes above 59 are rejected. For example, "24:00" fails
                    // and "23:59" passes.
                    time_flag = (Integer.valueOf(strSplit[0]) > 23) ||
                            (Integer.valueOf(strSplit[1]) > 59);
                } catch (NumberFormatException e) {
                    time_flag = true;
                }
            }
            // Switches to the error text. It is shown only if the time check failed.
            string = context.getResources().getString(R.string.toa_input_is_error);
            if (time_flag) {
                flag = true;
                string = context.getResources().getString(R.string.tv_dialog_plan_start_time) + " " + string;
            }
        }
        if (flag) {
            Toast.makeText(context, string, Toast.LENGTH_SHORT).show();
        }
        return flag;
    }
}
