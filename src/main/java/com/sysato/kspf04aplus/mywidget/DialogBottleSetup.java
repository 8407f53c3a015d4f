/*
 * Dialog that takes a bottle volume for one pump, chosen beforehand through setPumpIndex, and
 * pushes it into the shared ModbusCommand holding table. onCreate binds the layout, titles and the
 * confirm and cancel buttons, sizes the window, and fetches the Communication and ModbusCommand
 * singletons. On confirm, onClick stores the scaled value, queues register and coil writes and
 * starts the write. dataOperate and errorOperate, from CommandBackOperate, show a toast with the
 * outcome.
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
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.sysato.kspf04aplus.activity.R;
import com.sysato.kspf04aplus.comman.MyApplication;
import com.sysato.kspf04aplus.communication.CommandBackOperate;
import com.sysato.kspf04aplus.communication.Communication;
import com.sysato.kspf04aplus.communication.ModbusCommand;

public class DialogBottleSetup extends Dialog implements android.view.View.OnClickListener,CommandBackOperate{
	private static final String TAG = "WorkActivity";
	
	private Context context = null;
	private Button btnCancel = null;
	private Button btnSave = null;
	private TextView tvTitle = null;
	private TextView tvTitleContent = null;
	private EditText etBottleVolume = null;
	
	private Communication comm = null;
	private ModbusCommand command = null;
	
	/**
	 * Offset added to base holding register 64. It is set by setPumpIndex before the user confirms
	 * and stays 0 otherwise.
	 */
	private int pumpIndex = 0;
	private int funcCode = 0;
	
	public DialogBottleSetup(Context context) {
		super(context);
		this.context = context;
	}
    
    public DialogBottleSetup(Context context, int theme) {
        super(context, theme);
        this.context=context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_bottle_setup);
        
        btnCancel = (Button)findViewById(R.id.btn_dialog_cancel);
        btnSave = (Button)findViewById(R.id.btn_dialog_confirm);
        
        btnCancel.setOnClickListener(this);
        btnSave.setOnClickListener(this);
        
        tvTitle = (TextView)findViewById(R.id.tv_dialog_title);
        tvTitleContent = (TextView)findViewById(R.id.tv_dialog_title_content);
        
        tvTitle.setText(context.getResources().getString(R.string.tv_dialog_bottle_setup_title));
        tvTitleContent.setText(context.getResources().getString(R.string.tv_dialog_bottle_setup_title_content));
        
        etBottleVolume = (EditText)findViewById(R.id.et_dialog_bottle_volume);
        
        // The title is parsed as HTML so that an img tag can pull in an icon. The getter maps the
        // tag's source name to a drawable through getResourceID, then wraps it in a
        // LevelListDrawable whose bounds match the icon's own size.
        CharSequence title = Html.fromHtml(context.getResources().getString(R.string.tv_dialog_bottle_setup_title), new Html.ImageGetter() {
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
        
        comm = Communication.getInstance();
        command = ModbusCommand.getInstance();
        
    }

    @Override
	public void onClick(View v) {
		if(v.getId() == R.id.btn_dialog_cancel){
			dismiss();
		}else if(v.getId() == R.id.btn_dialog_confirm){
			// When canWrite is false, the click does nothing and the dialog stays open without a
			// prompt.
			if(command.canWrite){
				if(etBottleVolume.getText().length() == 0){
					String toaPrompt = context.getResources().getString(R.string.toa_input_is_none);
					Toast.makeText(context, toaPrompt, Toast.LENGTH_SHORT).show();
				}else{
					String volume = etBottleVolume.getText().toString();
					float tmpFloat = 0;
					if(volume != null){
						try {
							tmpFloat = Float.parseFloat(volume);
						} catch (NumberFormatException e) {
							// Text such as "." is no number; the dialog stays open.
							Toast.makeText(context, R.string.toa_input_is_error, Toast.LENGTH_SHORT).show();
							return;
						}
					}
					
					// The volume is kept in tenths as a truncated int, so 12.5 becomes 125 and
					// 1.27 becomes 12. The same value goes to register 64+pumpIndex and to the
					// register six above it.
					command.valueHold[64+pumpIndex] = (int)(tmpFloat*10);
					command.valueHold[64+pumpIndex+6] = (int)(tmpFloat*10);
					
					funcCode = 2;
					// Each queued string holds three numbers, and the middle one is the Modbus
					// function: 6 writes one holding register and 5 writes one coil. With
					// pumpIndex 2 this queues registers 66, 72 and 77; the valueHold entry for the
					// last one is not touched here.
					String cmd = String.format("%d %d %d", 1,6,64+pumpIndex);
					command.addCommand(cmd);
					cmd = String.format("%d %d %d", 1,6,64+pumpIndex+6);
					command.addCommand(cmd);
					cmd = String.format("%d %d %d", 1,6,64+pumpIndex+11);
					command.addCommand(cmd);
					command.valueCoil[34] = 1;
					cmd = String.format("%d %d %d", 1,5,34);
					command.addCommand(cmd);
					// The dialog is dismissed right after the write starts, not when it finishes.
					comm.startWrite();
					dismiss();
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
			resId = Integer.parseInt(field.get(null).toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resId;
	}
    
    /**
     * Sets the window to 90% of the screen width, so a 1080 px display gives 972. It is called
     * from onCreate after the content view exists.
     */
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
			case 1:
				break;
			default:
				break;
		}
		String toaPrompt = context.getResources().getString(R.string.toa_net_communication_success);
		Toast.makeText(context, toaPrompt, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void errorOperate(int error) {
		// The failure prompt is a format string that receives the error code.
		String toaPrompt = context.getResources().getString(R.string.toa_net_communication_failed);
		switch(funcCode){
			case 1:
				break;
			default:
				break;
		}
		Toast.makeText(context, String.format(toaPrompt, error), Toast.LENGTH_SHORT).show();
	}
	
	public void setPumpIndex(int index){
		pumpIndex = index;
	}
}
