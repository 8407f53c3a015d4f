/*
 * Keeps one TCP socket to the configured IP and port, and a reader and a writer that share it.
 * run() connects, first tearing down the old link when startStop is false. startConnect gives the
 * socket to both runnables and starts the reader on its own thread, while writes are posted to the
 * handler. operateHandlerMessage, called with messages from the handler, turns status codes into
 * actions: 0 reply done, 6 retry, 10 and 11 connect result, 12 link lost, anything else an error.
 * setHandler must be called before startWrite or any connect that should report, since getInstance
 * leaves the handler null.
 */
package com.sysato.kspf04aplus.communication;

import android.content.Context;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.sysato.kspf04aplus.activity.R;
import com.sysato.kspf04aplus.comman.MyHandler;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class Communication implements Runnable {
    private static Communication comm = null;
    private MyHandler handler = null;
    private WriteThread writeThread = null;
    private ReadThread readThread = null;
    private Socket socket = null;
    private String IP = null;
    private int PORT = 0;
    public boolean isConnect = false;
    public boolean startStop = false;
    private ModbusCommand command = null;
    private static final String TAG = "WorkActivity";
    /**
     * Reconnect attempts since the last successful connect; code 10 resets it, and code 12 retries
     * only while it is below 1.
     */
    private int reconnectTimes = 0;

    /**
     * Used by getInstance; the handler and command are filled in later by setHandler and
     * setModbusCommand.
     */
    private Communication(){
        socket = new Socket();
        writeThread = new WriteThread(null, null);
        readThread = new ReadThread(null, writeThread, null);
    }

    private Communication(MyHandler handler, ModbusCommand mreg){
        this.handler = handler;
        socket = new Socket();
        writeThread = new WriteThread(handler, mreg);
        readThread = new ReadThread(handler, writeThread, mreg);
    }

    public static Communication getInstance() {
        if (comm == null) {
            comm = new Communication();
        }
        return comm;
    }

    public void setIpPort(String ip, int port) {
        IP = ip;
        PORT = port;
    }

    public void setHandler(MyHandler handler) {
        this.handler = handler;
        writeThread.setHandler(handler);
        readThread.setHandler(handler);
    }

    public void setModbusCommand(ModbusCommand mreg) {
        command = mreg;
        writeThread.setModbusCommand(command);
        readThread.setModbusCommand(command);
    }

    public void startWrite() {
        // The writer runs on the handler's thread, not on a thread of its own.
        handler.post(writeThread);
    }

    public boolean startConnect() {
        // A closed socket cannot connect again, so a fresh one replaces it.
        if (socket.isClosed()) {
            socket = new Socket();
        }

        SocketAddress remoteAddr = new InetSocketAddress(IP, PORT);
        try {
            Log.i(TAG, "ip:" + IP + "  port:" + PORT);
            socket.connect(remoteAddr, 3000);
        } catch(IOException e){
            Log.i(TAG, "connect IOException");
            e.printStackTrace();
            if(null != handler) {
                // Code 11 makes operateHandlerMessage show the connect-failed toast.
                handler.sendEmptyMessage(11);
            }
            // A socket whose connect failed is not reused; the next attempt starts from a new one.
            socket = new Socket();
            return false;
        }
        if(socket.isConnected()) {
            if(null != handler) {
                handler.sendEmptyMessage(10);
            }
            Log.i(TAG, "net is connect");
        } else {
            Log.i(TAG, "net is not connect");
        }

        // Reader and writer must hold the same connected socket before the reader thread starts
        // reading from it.
        writeThread.setSocket(socket);
        readThread.setSocket(socket);
        new Thread(readThread).start();

        return true;
    }

    public void stopConnect() {
        // The reader is stopped first so that its loop has ended (or 1 s has passed) before the
        // socket is closed.
        readThread.stopRead();
        writeThread.stopWrite();
        try{
            if(socket != null && socket.isConnected()) {
                socket.close();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        if(startStop) {
            isConnect = false;
            isConnect = startConnect();
        } else {
            isConnect = false;
            stopConnect();
            isConnect = startConnect();
        }
    }

    public WriteThread getWriteThread() {
        return writeThread;
    }

    /**
     * 通讯Handler消息
     * @param context
     * @param handler
     * @param msg
     */
    public void operateHandlerMessage(final Context context, final MyHandler handler, Message msg) {
        if( msg.what == 0 ) {
            ((CommandBackOperate)msg.obj).dataOperate();
            command.canWrite = true;
        } else if(msg.what == 6) {
            command.addCommFaiedTimes();
            if(command.isCommFailed()) {
                command.clearCommFaiedTimes();
                command.clearCommand();
                ((CommandBackOperate)msg.obj).errorOperate(msg.what);
                command.canWrite = true;
            } else {
                handler.postDelayed(comm.getWriteThread(), 10);
            }
        } else if(msg.what == 10) {
            reconnectTimes = 0;//重置重连次数
            Toast.makeText(context, R.string.toa_net_connect_success, Toast.LENGTH_SHORT).show();
        } else if(msg.what == 11) {
            Toast.makeText(context, R.string.toa_net_connect_failed, Toast.LENGTH_SHORT).show();
        } else if(msg.what == 12) {
            // stopConnect joins the reader and startConnect blocks, so both run on a new thread.
            // After one retry, a later loss does not reconnect until a code 10 has reset the
            // counter.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    isConnect = false;
                    stopConnect();
                    Log.i(TAG,"stop connect");
                    if( reconnectTimes < 1) {
                        reconnectTimes++;
                        Log.i(TAG,"start reconnect");
                        isConnect = startConnect();
                    }
                }
            }).start();
        } else {
            // Other codes, such as 1 (bad frame) or 2 (exception reply) from ReadThread, drop all
            // queued commands and pass the code to the callback.
            command.cmdList.clear();
            ((CommandBackOperate)msg.obj).errorOperate(msg.what);
            command.canWrite = true;
        }
    }
}
