/*
 * Opens one of the bundled PDF guides in a PDFView, choosing the asset by comparing the "name"
 * extra, which also becomes the toolbar title, with fixed titles in Chinese, English, French and
 * German. The three Chinese titles select the x4 asset fields, and every other language selects
 * the en_ fields. A title that matches none of them leaves the view empty, and the up arrow closes
 * the screen.
 */
package com.sysato.kspf04aplus.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.joanzapata.pdfview.PDFView;
import com.joanzapata.pdfview.listener.OnPageChangeListener;
import com.sysato.kspf04aplus.R;

/**
 * 加载pdf文件的活动
 */
public class PdfActivity extends ActionBarActivity implements OnPageChangeListener {
    // 显示pdf文件的控件
    private PDFView mPdfview;
    /**
     * Handed to the viewer as its starting page; onPageChanged keeps it updated as the user moves
     * through the document.
     */
    private Integer pageNumber = 1;
    private String x4android = "android.pdf";
    private String en_x4android = "enandroid.pdf";
    private String x4pc = "pc.pdf";
    private String en_x4pc = "enpc.pdf";
    private String en_x4attention = "notesandtips.pdf";
    private String x4attention = "attention.pdf";

    private Toolbar titlebar = null;
    private String mName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pdf_activity);
        // The extra must equal one of the literal titles below character for character, since
        // plain equals is used.
        mName = getIntent().getStringExtra("name");
        titlebar = (Toolbar)findViewById(R.id.title_work);
        titlebar.setTitle(mName);
        setSupportActionBar(titlebar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initView();
        if(mName.equals("安卓使用指导")){
            initData(x4android);
        }else if(mName.equals("电脑使用指导")){
            initData(x4pc);
        }else if(mName.equals("注意事项")){
            initData(x4attention);
        }

        // These blocks are separate ifs, but all twelve titles differ, so at most one initData
        // call happens for a given name.
        if(mName.equals("Android Use Guidance")){
            initData(en_x4android);
        }else if(mName.equals("PC Use Guidance")){
            initData(en_x4pc);
        }else if(mName.equals("Use Mattters Needing Attention")){
            initData(en_x4attention);
        }

        if(mName.equals("Conseils d’utilisation Android")){
            initData(en_x4android);
        }else if(mName.equals("Conseils d’utilisation PC")){
            initData(en_x4pc);
        }else if(mName.equals("Utiliser des questions nécessitant une attention particulière")){
            initData(en_x4attention);
        }

        if(mName.equals("Android -leitfaden für die Anwendung")){
            initData(en_x4android);
        }else if(mName.equals("Der computer anweisungen")){
            initData(en_x4pc);
        }else if(mName.equals("Vorsichtsmaßnahmen")){
            initData(en_x4attention);
        }


    }
    public void initView(){
        mPdfview = (PDFView)findViewById(R.id.pdfview);

    }
    public void initData( String path){
            // Loads from the app's assets, hides the minimap, allows swiping, and reports page
            // changes back to this activity.
            mPdfview.fromAsset(path).defaultPage(pageNumber).showMinimap(false).enableSwipe(true).onPageChange(this).load();
    }


    @Override
    public void onPageChanged(int page, int pageCount) {
        pageNumber = page;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        if(null != item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                finish();
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
