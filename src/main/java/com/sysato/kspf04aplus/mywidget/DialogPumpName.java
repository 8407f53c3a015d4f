/*
 * Edits the names of four pumps that are kept in shared preferences. onCreate loads the saved list
 * from spUtil.getPumpNames into four text fields in order. Confirm copies each field's text back
 * into the same list at the same position and stores the whole list under Constants.SP_PUMP_NAME.
 * Cancel closes without saving.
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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sysato.kspf04aplus.activity.R;
import com.sysato.kspf04aplus.comman.Constants;
import com.sysato.kspf04aplus.comman.MyApplication;
import com.sysato.kspf04aplus.util.SharePreferenceUtil;

import java.util.ArrayList;

public class DialogPumpName extends Dialog implements View.OnClickListener {

    private final static String TAG = "WorkActivity";
    private Context context = null;
    private Button btnCancel = null;
    private Button btnSave = null;
    private TextView tvTitle = null;
    private TextView tvContent = null;
    /**
     * After onCreate, holds the list returned by getPumpNames. That same list is changed and saved
     * on confirm.
     */
    private ArrayList<String> nameList = null;
    private ArrayList<EditText> etList = null;
    private SharePreferenceUtil spUtil = null;

    public DialogPumpName(Context context) {
        super(context);
        this.context = context;
        spUtil = new SharePreferenceUtil(context, Constants.SP_NAME);
    }

    public DialogPumpName(Context context, int theme) {
        super(context, theme);
        this.context = context;
        spUtil = new SharePreferenceUtil(context, Constants.SP_NAME);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_pump_name_setup);
        etList = new ArrayList<EditText>();
        nameList = new ArrayList<String>();
        btnCancel = (Button) findViewById(R.id.btn_dialog_cancel);
        btnSave = (Button) findViewById(R.id.btn_dialog_confirm);
        btnCancel.setOnClickListener(this);
        btnSave.setOnClickListener(this);
        tvTitle = (TextView) findViewById(R.id.tv_dialog_title);
        tvContent = (TextView) findViewById(R.id.tv_dialog_title_content);
        // The order the fields are added sets which list position each one reads and writes, from
        // 0 to 3.
        etList.add((EditText) findViewById(R.id.et_pump1_name));
        etList.add((EditText) findViewById(R.id.et_pump2_name));
        etList.add((EditText) findViewById(R.id.et_pump3_name));
        etList.add((EditText) findViewById(R.id.et_pump4_name));
        Html.fromHtml(context.getResources().getString(R.string.tv_pump_name_title), new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String source) {
                Drawable draw = MyApplication.getContext().getResources().getDrawable(getResourceID(source));
                LevelListDrawable d = new LevelListDrawable();
                d.addLevel(0, 0, draw);
                d.setBounds(0, 0, draw.getIntrinsicWidth(), draw.getIntrinsicHeight());
                return d;
            }
        }, null);
        // getText keeps any styling in the string resource, which getString would drop.
        tvTitle.setText(context.getResources().getText(R.string.tv_pump_name_title));
        tvContent.setText(context.getResources().getText(R.string.tv_pump_name_title_content));
        Window dialogWindow = this.getWindow();
        WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // 90 percent of the screen width. For example, a 1080 px wide screen gives 972 px.
        layoutParams.width = (int) (dm.widthPixels * 0.9);
        dialogWindow.setAttributes(layoutParams);
        // The returned list needs at least four entries, one for each field.
        nameList = spUtil.getPumpNames();
        for (int i = 0; i < etList.size(); i++) {
            etList.get(i).setText(nameList.get(i));
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_dialog_cancel) {
            dismiss();
        } else if (view.getId() == R.id.btn_dialog_confirm) {
            for (int i = 0; i < etList.size(); i++) {
                // An empty field is saved as an empty string. Entries after the fourth are saved
                // back unchanged.
                nameList.set(i, etList.get(i).getText().toString());
            }
            spUtil.putObject(Constants.SP_PUMP_NAME, nameList);
            dismiss();
        }
    }

    /**
     * Resolves a drawable name to its resource id through a reflective lookup on R.drawable. It
     * returns 0 and prints the stack trace if the lookup or parse fails.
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
}
