/*
 * Dialog that edits four chemical times held in holding registers 106 to 109 of the shared
 * ModbusCommand table. onCreate fills the four fields from those registers. Confirm rejects empty
 * or unparsable input and any total above 55; otherwise it writes the values back, queues one
 * multi-register write, sets itself as command.operate and starts the write. Apart from cancel,
 * the dialog closes only in dataOperate when funcCode is 1, and errorOperate shows a toast and
 * leaves it open.
 */
package com.sysato.kspf04aplus.mywidget;

import java.lang.reflect.Field;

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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.sysato.kspf04aplus.activity.R;
import com.sysato.kspf04aplus.comman.Constants;
import com.sysato.kspf04aplus.comman.MyApplication;
import com.sysato.kspf04aplus.communication.CommandBackOperate;
import com.sysato.kspf04aplus.communication.Communication;
import com.sysato.kspf04aplus.communication.ModbusCommand;
import com.sysato.kspf04aplus.util.SharePreferenceUtil;

public class DialogChemicalReference extends Dialog implements android.view.View.OnClickListener,CommandBackOperate{
	private static final String TAG = "WorkActivity";
	
	private Context context = null;
	private Button btnCancel = null;
	private Button btnSave = null;
	private TextView tvTitle = null;
	private TextView tvTitleContent = null;
	
	private EditText etChemicalTime1 = null;
	private EditText etChemicalTime2 = null;
	private EditText etChemicalTime3 = null;
	private EditText etChemicalTime4 = null;
	
	private CheckBox cbPump4 = null;
	private CheckBox cbPump5 = null;
	
	private SharePreferenceUtil spUtil = null;
	private ModbusCommand command = null;
	private Communication comm = null;
	
	/**
	 * Set to 1 on confirm. Both dataOperate and errorOperate act only when it is 1, so they do
	 * nothing before the first accepted confirm.
	 */
	private int funcCode = 0;
	
	public DialogChemicalReference(Context context) {
		super(context);
		this.context = context;
		spUtil = new SharePreferenceUtil(context,Constants.SP_NAME);
	}
    
    public DialogChemicalReference(Context context, int theme) {
        super(context, theme);
        this.context=context;
        spUtil = new SharePreferenceUtil(context,Constants.SP_NAME);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_chemical_reference);
        
        comm = Communication.getInstance();
        command = ModbusCommand.getInstance();
        
        btnCancel = (Button)findViewById(R.id.btn_dialog_cancel);
        btnSave = (Button)findViewById(R.id.btn_dialog_confirm);
        
        btnCancel.setOnClickListener(this);
        btnSave.setOnClickListener(this);
        
        tvTitle = (TextView)findViewById(R.id.tv_dialog_title);
        tvTitleContent = (TextView)findViewById(R.id.tv_dialog_title_content);
        
        tvTitle.setText(context.getResources().getText(R.string.tv_chemical_reference_title));
        tvTitleContent.setText(context.getResources().getText(R.string.tv_chemical_reference_title_content));
        
        etChemicalTime1 = (EditText)findViewById(R.id.et_chemical_time1);
        etChemicalTime2 = (EditText)findViewById(R.id.et_chemical_time2);
        etChemicalTime3 = (EditText)findViewById(R.id.et_chemical_time3);
        etChemicalTime4 = (EditText)findViewById(R.id.et_chemical_time4);
        
        // The fields show the values in the shared table at the moment the dialog is created;
        // nothing here reads them from the device.
        etChemicalTime1.setText(String.format("%d", command.valueHold[106]));
        etChemicalTime2.setText(String.format("%d", command.valueHold[107]));
        etChemicalTime3.setText(String.format("%d", command.valueHold[108]));
        etChemicalTime4.setText(String.format("%d", command.valueHold[109]));
        
        CharSequence title = Html.fromHtml(context.getResources().getString(R.string.tv_chemical_reference_title), new Html.ImageGetter() {
			@Override
			public Drawable getDrawable(String source) {
				Drawable dra = MyApplication.getContext().getResources().getDrawable(getResourceID(source));
				LevelListDrawable d = new LevelListDrawable();
				d.addLevel(0, 0, dra);
				d.setBounds(0, 0, dra.getIntrinsicWidth(), dra.getIntrinsicHeight());
				return d;
			}
		}, null);
        
        setWidth();
        getWindow().setTitle(title);
    }

    @Override
	public void onClick(View v) {
		if(v.getId() == R.id.btn_dialog_cancel){
			dismiss();
		}else if(v.getId() == R.id.btn_dialog_confirm){
			// When editEmptyCheck returns true it has already shown its prompt, so nothing more
			// happens here.
			if(!editEmptyCheck()){
				int time1, time2, time3, time4;
				try {
					time1 = Integer.valueOf(etChemicalTime1.getText().toString());
					time2 = Integer.valueOf(etChemicalTime2.getText().toString());
					time3 = Integer.valueOf(etChemicalTime3.getText().toString());
					time4 = Integer.valueOf(etChemicalTime4.getText().toString());
				} catch (NumberFormatException e) {
					// A number too long for an int; the dialog stays open.
					Toast.makeText(context, R.string.toa_input_is_error, Toast.LENGTH_SHORT).show();
					return;
				}
		        // The four times may add up to at most 55. For example, 10+15+20+10 passes, while
		        // 10+15+20+15 = 60 is refused with a prompt and nothing is written.
		        if(time1+time2+time3+time4>55){
		        	String toaPrompt = context.getResources().getString(R.string.toa_chemical_total_time_overload);
		        	Toast.makeText(context, toaPrompt, Toast.LENGTH_SHORT).show();
		        }else{
		        	funcCode = 1;
					// The shared table is updated before the write is queued, so a refused total
					// never reaches it.
					command.valueHold[106] = time1;
			        command.valueHold[107] = time2;
			        command.valueHold[108] = time3;
			        command.valueHold[109] = time4;
					// Queues one write of four consecutive registers starting at 106; in Modbus,
					// 16 is the function for writing multiple registers.
					String cmd = String.format("%d %d %d %d", 1,16,106,4);
					command.addCommand(cmd);
					// Set before startWrite, so the operate target is this dialog by the time the
					// write runs.
					command.operate = this;
					comm.startWrite();
		        }
			}
		}
	}
    
    // Resolves a drawable resource id from its field name in R.drawable
    public int getResourceID(String name){
		int resId = 0;
		try {
			Class<?> cls = R.drawable.class;
			Field field = cls.getField(name);
			// The field holds a static int id, so reading it with a null target and parsing its
			// text gives that id. Any failure, such as no field with that name, is printed and
			// leaves the result at 0.
			resId = Integer.parseInt(field.get(null).toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resId;
	}
    
    private void setWidth(){
    	Window dialogWindow = this.getWindow(); 
        WindowManager.LayoutParams lp = dialogWindow.getAttributes(); 
        DisplayMetrics d = context.getResources().getDisplayMetrics();
        lp.width = (int) (d.widthPixels * 0.9);
        dialogWindow.setAttributes(lp); 
    }

	@Override
	public void dataOperate() {
		switch(funcCode){
			case 1://设置化学试剂的时间
				
				// The dialog closes here rather than in onClick, so a failed write leaves the
				// entered times on screen for another try.
				dismiss();
				break;
			default:
				break;
		}
	}

	@Override
	public void errorOperate(int error) {
		String toaPrompt = context.getResources().getString(R.string.toa_net_communication_failed);
		switch(funcCode){
			case 1:
				// The failure prompt is a format string filled with the error code, and the dialog
				// stays open.
				Toast.makeText(context, String.format(toaPrompt, error), Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
		}
	}
	
	/**
	 * Checks all four fields and shows one combined prompt if any of them is empty, rather than
	 * one prompt per field. Returns true when at least one field is empty.
	 */
	boolean editEmptyCheck() {
		boolean flag = false;
		String toaPrompt = context.getResources().getString(R.string.toa_input_is_none);
		if(etChemicalTime1.getText().length() == 0){
			flag = true;
		}
		if(etChemicalTime2.getText().length() == 0){
			flag = true;
		}
		if(etChemicalTime3.getText().length() == 0){
			flag = true;
		}
		if(etChemicalTime4.getText().length() == 0){
			flag = true;
		}
		if(flag){
			Toast.makeText(context, context.getResources().getString(R.string.tv_chemical_time)+" "+toaPrompt, Toast.LENGTH_SHORT).show();
		}
		return flag;
	}
}
