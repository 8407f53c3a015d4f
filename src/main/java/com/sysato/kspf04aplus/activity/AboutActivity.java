/*
 * Shows a read-only about screen: a toolbar whose up arrow closes the activity, a clickable
 * website link, the app version from a constant, and two firmware versions read from shared
 * preferences. Nothing is sent to the device here; the firmware lines only show what was last
 * stored, or the built-in defaults.
 */
package com.sysato.kspf04aplus.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.widget.ImageButton;
import android.widget.TextView;

import com.sysato.kspf04aplus.R;
import com.sysato.kspf04aplus.comman.Constants;
import com.sysato.kspf04aplus.mywidget.NoUnderLineURLSpan;
import com.sysato.kspf04aplus.util.SharePreferenceUtil;

public class AboutActivity extends ActionBarActivity {

    private ImageButton btnTitle = null;

    private TextView tvCompanyAddr = null;
    private TextView tvAppVersion = null;
    private TextView tvFirmwareAppVersion = null;
    private TextView tvFirmwareVersion = null;
    private SharePreferenceUtil spUtil = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // The layout's toolbar becomes the action bar, and enabling home-as-up makes its arrow
        // arrive in onOptionsItemSelected as android.R.id.home.
        Toolbar toolbar = (Toolbar) findViewById(R.id.title_work);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle(R.string.actionbar_title_about);

        tvCompanyAddr = (TextView) findViewById(R.id.tv_company_address);

        tvAppVersion = (TextView) findViewById(R.id.tv_softwarvertion);
        tvFirmwareAppVersion = (TextView) findViewById(R.id.tv_firmware_app_version);
        tvFirmwareVersion = (TextView) findViewById(R.id.tv_firmware_version);

        SpannableString spannableString = new SpannableString("http://www.pv.example");
        // The span runs from index 0 to 21, the full length of the text, so the whole link is
        // clickable but drawn without an underline.
        spannableString.setSpan(new NoUnderLineURLSpan("http://www.pv.example"), 0, 21, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvCompanyAddr.setText(spannableString);
        // ARGB value: fully opaque red.
        tvCompanyAddr.setTextColor(0xFFFF0000);
        // Without LinkMovementMethod the TextView would ignore taps on the URL span.
        tvCompanyAddr.setMovementMethod(LinkMovementMethod.getInstance());

        tvAppVersion.setText(getResources().getText(R.string.app_version) + " " + Constants.APP_VERSION);

        spUtil = new SharePreferenceUtil(this, Constants.SP_NAME);
        // These keys are written by LoginActivity after a successful read from the device; the
        // defaults show until then.
        tvFirmwareAppVersion.setText(getResources().getText(R.string.firmware_app_version) + " " + spUtil.getString(Constants.SP_FIRMWARE_APP_VERSION, "1.0.1"));
        tvFirmwareVersion.setText(getResources().getText(R.string.firmware_version) + " " + spUtil.getString(Constants.SP_FIRMWARE_VERSION, "240713"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(null != item) {
            int id = item.getItemId();
            // Only the up arrow is handled; every item, handled or not, is still passed to the
            // superclass.
            if (id == android.R.id.home) {
                finish();
            }
        }
        return super.onOptionsItemSelected(item);
    }

}
