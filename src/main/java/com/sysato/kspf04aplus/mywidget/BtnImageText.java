/*
 * A clickable, focusable vertical LinearLayout that stacks an ImageView above a TextView and
 * passes image, text and colour setters through to them. Every constructor calls initView, which
 * builds both children and applies layout params that carry the weight field; the one-int and
 * two-int constructors then fill in the text and image.
 */
package com.sysato.kspf04aplus.mywidget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BtnImageText extends LinearLayout{
	private ImageView imageView = null;
	private TextView textView = null;
	private Context context = null;
	private LayoutParams params = null;
	/**
	 * Layout weight that initView puts into the params. Only the float constructor changes it, and
	 * it does so before initView runs; changing it later would leave the params already built
	 * unchanged.
	 */
	float weight = 1;
	
	public BtnImageText(Context context){
		super(context);
		this.context = context;
		initView();
	}
	
	public BtnImageText(Context context,float weight){
		super(context);
		this.context = context;
		this.weight = weight;
		initView();
	}
	
	public BtnImageText(Context context, int strId){
		super(context);
		this.context = context;
		initView();
		setText(strId);
	}
	
	public BtnImageText(Context context, int imageResId, int strId){
		super(context);
		this.context = context;
		initView();
		setImageResource(imageResId);
		setText(strId);		
	}
	
	public BtnImageText(Context context, AttributeSet attrs) { 
        super(context, attrs);
        this.context = context;
        initView();
    }
	
	public void initView(){
		imageView = new ImageView(context);
		textView = new TextView(context);
		
		imageView.setPadding(0, 0, 0, 0);
		textView.setPadding(0, 0, 0, 0);
		
		this.setOrientation(LinearLayout.VERTICAL);
		addView(imageView);
		addView(textView);
		
		this.setClickable(true);
		this.setFocusable(true);
		
		params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, weight);
        this.setLayoutParams(params);
	}
	
	public void setImageResource(int resId){
		imageView.setImageResource(resId);
	}
	
	/**
	 * Overrides the layout's own background setter, so the colour is drawn behind the image only
	 * and not behind the whole button.
	 */
	public void setBackgroundColor(int color){
		imageView.setBackgroundColor(color);
	}
	
	public void setText(CharSequence text){
		textView.setText(text);
	}
	
	public void setText(int resid){
		textView.setText(resid);
	}
	
	public void setTextColor(int color){
		textView.setTextColor(color);
	}
	
}
