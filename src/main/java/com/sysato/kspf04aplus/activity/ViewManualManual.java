/*
 * Lists one ViewManualManualItem row for each stored pump name in a ListView. Each row gets a map
 * with its index, name, a start/stop and volume of 0, the gear value from holding register 80 +
 * index, and the shared timingHandler. When that handler gets a message it resets the Button
 * passed as msg.obj to the start label and clears coil 11 + msg.what in the array, so a sender
 * must put the pump index in what.
 */
package com.sysato.kspf04aplus.activity;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.sysato.kspf04aplus.R;
import com.sysato.kspf04aplus.comman.Constants;
import com.sysato.kspf04aplus.communication.Communication;
import com.sysato.kspf04aplus.communication.ModbusCommand;
import com.sysato.kspf04aplus.util.SharePreferenceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewManualManual extends LinearLayout {

    private static final String TAG = "WorkActivity";

    private Context context = null;
    private Spinner spGears = null;
    private ListView listView = null;
    private MyListViewAdapter adapter = null;
    private List<ViewManualManualItem> pumpItems = null;

    private SharePreferenceUtil spUtil = null;
    private ModbusCommand command = null;
    private Communication comm = null;

    private int tmpStartStop;
    private int tmpGears;
    private int runTime;
    private int funcCode = 0;
    private int pumpIndex;

    public ViewManualManual(Context context) {
        super(context);
        inflate(context, R.layout.main_manual_manual, this);
        this.context = context;
        spUtil = new SharePreferenceUtil(context
                , Constants.SP_NAME);

        // initData runs first because the adapter set up in initUiData counts and returns the rows
        // that initData builds.
        initData();
        initUiData();
        initView();
    }

    public ViewManualManual(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initUiData(){

        listView = (ListView) findViewById(R.id.lv_list_view);
        adapter = new MyListViewAdapter();
        listView.setAdapter(adapter);
    }

    public void initData(){

        comm = Communication.getInstance();
        command = ModbusCommand.getInstance();
        pumpItems = new ArrayList<>();

        List<String> nameList = spUtil.getPumpNames();

        for (int i = 0; i < nameList.size(); i++) {
            ViewManualManualItem item = new ViewManualManualItem(context, this);
            Map<String, Object> map = new HashMap<String,Object>();
            map.put("index", i);
            map.put("name", nameList.get(i));
            map.put("startstop", 0);
            // Each row starts with the gear value the array holds for pump i.
            map.put("gears", command.valueHold[i + 80]);
            map.put("volume", 0);
            item.setItemData(map);
            item.setHandler(timingHandler);
            pumpItems.add(item);
        }
    }

    public void initView(){

    }

    /**
     * The stored name list must have at least as many entries as there are rows, or get(i) throws.
     */
    public void updateName(){
        List<String> nameList = spUtil.getPumpNames();
        for (int i = 0; i < pumpItems.size(); i++) {
            pumpItems.get(i).setName(nameList.get(i));
        }
    }

    private class MyListViewAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return pumpItems.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows are reached only through getView, so no item object is returned.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * convertView is ignored, and each position always returns its own prebuilt row view.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            return pumpItems.get(position);
        }
    }

    private Handler timingHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // msg.obj must be the row's Button and msg.what the pump index; only coil 11 + what is
            // cleared in the array, and no command is queued.
            Button btn = (Button)msg.obj;
            btn.setText(R.string.btn_manual_start);
            command.valueCoil[msg.what + 11] = 0;
        }
    };
}
