/*
 * A yes-or-no dialog for deleting one plan entry. The opener sets the listener and dialog ID with
 * setConfirmCancelOperate and the entry with setPlanIndex. Confirm passes planIndex, as given, to
 * confirmOperate with dialogID and closes the dialog. Cancel closes without telling the listener.
 * The deletion itself is left to the listener; dataOperate and errorOperate only show toasts, and
 * dataOperate also closes the dialog.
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

public class DialogRemovePlanItem extends Dialog
        implements View.OnClickListener, CommandBackOperate {

    private Context context = null;
    private Button btnCancel = null;
    private Button btnSave = null;
    private TextView tvTitle = null;
    private TextView tvTitleContent = null;
    private SharePreferenceUtil spUtil = null;
    private Communication comm = null;
    private ModbusCommand command = null;
    private int dialogID = 0;
    /**
     * Passed back exactly as set. Unlike DialogPlanItemSetup, which reports its index plus one,
     * nothing is added here.
     */
    private int planIndex = 0;
    private InterfaceDialogConfirmCancel confirmCancel = null;

    public DialogRemovePlanItem(Context context) {
        super(context);
        this.context = context;
        spUtil = new SharePreferenceUtil(context, Constants.SP_NAME);
    }

    public DialogRemovePlanItem(Context context, int theme) {
        super(context, theme);
        this.context = context;
        spUtil = new SharePreferenceUtil(context, Constants.SP_NAME);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_restore_system);
        btnCancel = (Button) findViewById(R.id.btn_dialog_cancel);
        btnSave = (Button) findViewById(R.id.btn_dialog_confirm);
        btnCancel.setOnClickListener(this);
        btnSave.setOnClickListener(this);
        tvTitle = (TextView) findViewById(R.id.tv_dialog_title);
        tvTitleContent = (TextView) findViewById(R.id.tv_dialog_title_content);
        tvTitle.setText("删除计划 ");
        tvTitleContent.setText("删除计划");
        // The img tags in this string resource are resolved through getResourceID. The result
        // becomes the window title.
        Spanned spanned = Html.fromHtml(context.getResources().getString(R.string.tv_factory_restore_title), new Html.ImageGetter() {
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
            this.dismiss();
        } else if (view.getId() == R.id.btn_dialog_confirm) {
            // confirmCancel must already be set through setConfirmCancelOperate. The entry index
            // goes to the listener unchanged.
            confirmCancel.confirmOperate(dialogID, planIndex);
            this.dismiss();
        }
    }


    /**
     * Reflectively reads the R.drawable field with the given name and parses it as an id. Any
     * exception prints the stack trace and returns 0.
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
        // Formats the error code into the failure string and keeps the dialog open.
        Toast.makeText(context,
                String.format(context.getResources().getString(R.string.toa_net_communication_failed), error),
                Toast.LENGTH_SHORT).show();
    }

    private MyHandler handler = new MyHandler() {
        @Override
        public void handleMessage(Message msg) {
            // what 0 shows a failure toast and what 1 a success toast. Other values are ignored.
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
     * Sets the listener and the ID that are passed back when confirm is pressed.
     */
    public void setConfirmCancelOperate(InterfaceDialogConfirmCancel operate, int id) {
        confirmCancel = operate;
        dialogID = id;
    }

    /**
     * Touches no view, so it can be called before or after the dialog is shown.
     */
    public void setPlanIndex(int index) {
        planIndex = index;
    }
}
