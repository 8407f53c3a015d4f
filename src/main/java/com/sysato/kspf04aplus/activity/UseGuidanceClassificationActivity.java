/*
 * Offers three buttons, each opening PdfActivity with a localized title string in the "name"
 * extra. That text is both the viewer's title and what selects the PDF, so the string resources
 * must match the titles PdfActivity compares against. The up arrow finishes this screen.
 */
package com.sysato.kspf04aplus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.sysato.kspf04aplus.R;

public class UseGuidanceClassificationActivity extends ActionBarActivity implements View.OnClickListener {


    private Toolbar titlebar = null;

    private Button btn_android;
    private Button btn_pc;
    private Button btn_attention;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.useguidance);
        titlebar = (Toolbar)findViewById(R.id.title_work);
        titlebar.setTitle(R.string.use_guidance_classification);
        setSupportActionBar(titlebar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        initView();
        // Listeners are attached after initView because they need the buttons it looks up.
        initListener();

    }
    public void initView(){
        btn_android = (Button)findViewById(R.id.btn_x4_android);
        btn_pc = (Button)findViewById(R.id.btn_x4_pc);
        btn_attention = (Button)findViewById(R.id.btn_x4_attention);
    }

    public void initListener(){
        btn_android.setOnClickListener(this);
        btn_pc.setOnClickListener(this);
        btn_attention.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The cases differ only in the string resource sent; the shown text decides the document,
        // so a translated resource that PdfActivity does not list opens an empty viewer.
        switch (v.getId()){
            case R.id.btn_x4_android:
                Intent intent = new Intent(this, PdfActivity.class);
                intent.putExtra("name", getString(R.string.android_use_guidance));
                startActivity(intent);
                break;
            case R.id.btn_x4_pc:
                Intent pcintent = new Intent(this, PdfActivity.class);
                pcintent.putExtra("name", getString(R.string.pc_use_guidance));
                startActivity(pcintent);
                break;
            case R.id.btn_x4_attention:
                Intent amintent = new Intent(this, PdfActivity.class);
                amintent.putExtra("name", getString(R.string.use_matters_needing_attention));
                startActivity(amintent);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (null != item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                finish();
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
