/*
 * Dialog for the IP address and port of the network link. onCreate binds three buttons and two
 * fields and fills the fields from SharePreferenceUtil, using defaults from Constants when nothing
 * is saved. Confirm only stores the entered values and closes the dialog. Reconnect hands the
 * values straight to the Communication singleton and runs it on a new thread, without saving them
 * or closing the dialog. Both actions must first pass editEmptyCheck.
 */
package com.sysato.kspf04aplus.mywidget;

import java.lang.reflect.Field;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.Bundle;
import android.os.Message;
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
import com.sysato.kspf04aplus.comman.Constants;
import com.sysato.kspf04aplus.comman.MyApplication;
import com.sysato.kspf04aplus.comman.MyHandler;
import com.sysato.kspf04aplus.communication.Communication;
import com.sysato.kspf04aplus.util.SharePreferenceUtil;

public class DialogNetSetup extends Dialog implements android.view.View.OnClickListener{
	
	private Context context = null;
	private Button btnCancel = null;
	private Button btnSave = null;
	private Button btnReconnect = null;
	private TextView tvTitle = null;
	private TextView tvTitleContent = null;
	private EditText etIp = null;
	private EditText etPort = null;
	
	private SharePreferenceUtil spUtil = null;
	private Communication comm = null;
	
	public DialogNetSetup(Context context) {
		super(context);
		this.context = context;
		spUtil = new SharePreferenceUtil(context,Constants.SP_NAME);
	}
    
    public DialogNetSetup(Context context, int theme) {
        super(context, theme);
        this.context=context;
        spUtil = new SharePreferenceUtil(context,Constants.SP_NAME);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_net_setup);
        
        btnCancel = (Button)findViewById(R.id.btn_dialog_cancel);
        btnSave = (Button)findViewById(R.id.btn_dialog_confirm);
        btnReconnect = (Button)findViewById(R.id.btn_net_reconnect);
        
        btnCancel.setOnClickListener(this);
        btnSave.setOnClickListener(this);
        btnReconnect.setOnClickListener(this);
        
        tvTitle = (TextView)findViewById(R.id.tv_dialog_title);
        tvTitleContent = (TextView)findViewById(R.id.tv_dialog_title_content);
        
        tvTitle.setText(context.getResources().getString(R.string.tv_net_setup_title));
        tvTitleContent.setText(context.getResources().getString(R.string.tv_net_setup_title_content));
        
        etIp = (EditText)findViewById(R.id.et_net_ip_setup);
        etPort = (EditText)findViewById(R.id.et_net_port_setup);
        
        // The title may contain an img tag. Its source name is turned into a drawable through
        // getResourceID and sized to the drawable's own width and height.
        CharSequence title = Html.fromHtml(context.getResources().getString(R.string.tv_net_setup_title), new Html.ImageGetter() {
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
        // Preferences are read on each onCreate, so values saved by confirm appear the next time
        // the dialog is created.
        etIp.setText(spUtil.getString(Constants.SP_NET_IP, Constants.SP_NET_IP_VALUE));
		etPort.setText(String.format("%d", spUtil.getInt(Constants.SP_NET_PROT, Constants.SP_NET_PROT_VALUE)));
		
		comm = Communication.getInstance();
    }

    @Override
	public void onClick(View v) {
		if(v.getId() == R.id.btn_dialog_cancel){
			dismiss();
		}else if(v.getId() == R.id.btn_dialog_confirm){
			if(!editEmptyCheck()){
				spUtil.putString(Constants.SP_NET_IP, etIp.getText().toString());
				// The port is saved as an int parsed from the field; nothing here applies the
				// saved values to the live connection.
				spUtil.putInt(Constants.SP_NET_PROT, Integer.parseInt(etPort.getText().toString()));
				dismiss();
			}
		}else if(v.getId() == R.id.btn_net_reconnect){
			if(!editEmptyCheck()){
				comm.setIpPort(etIp.getText().toString(), Integer.parseInt(etPort.getText().toString()));
				// startStop is cleared before the thread is started, so the new value is in place
				// when the run begins.
				comm.startStop = false;
				// Each reconnect click starts another thread running the same Communication
				// instance.
				new Thread(comm).start();
			}
		}
	}
    
    /**
     * Handler that shows a fixed failure text for what 0 and a success text for what 1 and ignores
     * any other value. The toasts use getContext(), the dialog's own context.
     */
    private MyHandler handler = new MyHandler(){
		@Override
		public void handleMessage(Message msg) {
			if (msg.what==0) {
				Toast.makeText(getContext(), "failed!", Toast.LENGTH_SHORT).show();
			}else if(msg.what==1){
				Toast.makeText(getContext(), "success!", Toast.LENGTH_SHORT).show();
			}
		}
	};
	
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
		// Returns 0 when the name has no matching field, because the exception is caught and
		// printed.
		return resId;
	}
    
    private void setWidth(){
    	Window dialogWindow = this.getWindow(); 
        WindowManager.LayoutParams lp = dialogWindow.getAttributes(); 
        DisplayMetrics d = context.getResources().getDisplayMetrics();
        // The window width is 90% of the display width in pixels, truncated, so a 720 px display
        // gives 648.
        lp.width = (int) (d.widthPixels * 0.9);
        dialogWindow.setAttributes(lp); 
    }
    
    /**
     * Each empty field gets its own prompt, so two toasts appear when both are empty. Returns true
     * if either field is empty, and the caller then does nothing.
     */
    boolean editEmptyCheck(){
		boolean flag = false;
		String toaPrompt = context.getResources().getString(R.string.toa_input_is_none);
		if(etIp.getText().length() == 0){
			Toast.makeText(context, context.getResources().getString(R.string.tv_net_ip)+" "+toaPrompt, Toast.LENGTH_SHORT).show();
			flag = true;
		}
		if(etPort.getText().length() == 0){
			Toast.makeText(context, context.getResources().getString(R.string.tv_net_port)+" "+toaPrompt, Toast.LENGTH_SHORT).show();
			flag = true;
		}
		return flag;
	}
}
