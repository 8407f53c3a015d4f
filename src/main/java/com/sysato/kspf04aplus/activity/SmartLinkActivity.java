/*
 * Lets the user find the controller on the local network and reconnect to it. A tap on the start
 * button runs search on a background thread. It binds a UDP socket on SMART_LINK_PORT and waits up
 * to RECEIVE_TIMEOUT for one datagram. It takes only the sender's address, stores it as the device
 * IP and starts the shared Communication with that IP and the saved port. The result is then
 * posted back to the UI thread. The search thread and onDestroy share udpSocket, so leaving the
 * screen closes the socket and ends a waiting search with no address.
 */
package com.sysato.kspf04aplus.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sysato.kspf04aplus.R;
import com.sysato.kspf04aplus.comman.Constants;
import com.sysato.kspf04aplus.communication.Communication;
import com.sysato.kspf04aplus.util.SharePreferenceUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * Auto connect: waits for the Wi-Fi module's announcement datagram, saves the sender's address as
 * the device IP and reconnects to it.
 */
public class SmartLinkActivity extends ActionBarActivity implements View.OnClickListener {

    // How long one search waits for an announcement, in ms.
    private static final int RECEIVE_TIMEOUT = 10000;

    private Button btnStart = null;
    private TextView tvStatus = null;
    private SharePreferenceUtil spUtil = null;
    private Communication comm = null;
    /**
     * Non-null only while a search holds the port; search sets it back to null when it ends.
     */
    private DatagramSocket udpSocket = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smart_link);
        Toolbar toolbar = (Toolbar) findViewById(R.id.title_work);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle(R.string.actionbar_title_smart_link);

        btnStart = (Button) findViewById(R.id.btn_smart_link_start);
        tvStatus = (TextView) findViewById(R.id.tv_smart_link_status);
        btnStart.setOnClickListener(this);

        // search reads the port from this preference file and writes the found IP to it.
        spUtil = new SharePreferenceUtil(this, Constants.SP_NAME);
        // The same Communication instance that ExitApplication stops on exit, so the reconnect
        // replaces the app's one connection.
        comm = Communication.getInstance();
    }

    @Override
    protected void onDestroy() {
        // Closing the socket ends a search that is still waiting.
        if (udpSocket != null) {
            udpSocket.close();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(null != item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                finish();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_smart_link_start) {
            // The button stays disabled until the result is posted, so only one search holds the
            // port at a time; binding it twice would throw.
            btnStart.setEnabled(false);
            tvStatus.setText(R.string.tv_smart_link_searching);
            // receive blocks for up to ten seconds, so it must not run on the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    search();
                }
            }).start();
        }
    }

    /**
     * Runs on a background thread. The first datagram on SMART_LINK_PORT comes from the module;
     * its sender address is saved and used to reconnect, the same way DialogNetSetup reconnects.
     */
    private void search() {
        String ip = null;
        try {
            udpSocket = new DatagramSocket(Constants.SMART_LINK_PORT);
            // After the timeout, receive throws SocketTimeoutException, an IOException, so ip
            // stays null and the "none" status is shown.
            udpSocket.setSoTimeout(RECEIVE_TIMEOUT);
            // The payload is never read, only the sender's address.
            DatagramPacket packet = new DatagramPacket(new byte[256], 256);
            udpSocket.receive(packet);
            ip = packet.getAddress().getHostAddress();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // This runs on success, timeout and failure alike, so the port is free for the next
            // tap.
            if (udpSocket != null) {
                udpSocket.close();
                udpSocket = null;
            }
        }
        if (ip != null) {
            spUtil.putString(Constants.SP_NET_IP, ip);
            // Only the IP comes from the search; the port is the saved one, or the default when
            // none is saved.
            comm.setIpPort(ip, spUtil.getInt(Constants.SP_NET_PROT, Constants.SP_NET_PROT_VALUE));
            comm.startStop = false;
            new Thread(comm).start();
        }
        // The anonymous Runnable needs an effectively final copy, because ip is reassigned above.
        final String found = ip;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (found != null) {
                    tvStatus.setText(getString(R.string.tv_smart_link_found, found));
                } else {
                    tvStatus.setText(R.string.tv_smart_link_none);
                }
                btnStart.setEnabled(true);
            }
        });
    }
}
