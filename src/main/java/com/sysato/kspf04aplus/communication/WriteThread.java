package com.sysato.kspf04aplus.communication;

import android.os.Message;

import com.sysato.kspf04aplus.comman.MyHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Sends the first queued order as a Modbus RTU frame. The order stays queued until ReadThread
 * drops it after a good reply. run() is posted to the handler, so the socket write itself goes to
 * a background thread.
 */
public class WriteThread implements Runnable {
    private MyHandler handler = null;
    private ModbusCommand command = null;
    // Set by the connecting thread, read on the handler's thread.
    private volatile Socket socket = null;
    // Function, start address and count of the order last sent; ReadThread checks replies with them.
    public int funcCode = 0;
    public int raddr = 0;
    public int rcount = 0;
    // Reply timeout in ms; message 6 is sent unless ReadThread removes it first.
    private static final int REPLY_TIMEOUT = 1000;
    // One sender thread keeps frames in the order they were sent.
    private final ExecutorService sender = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "WriteThread");
            t.setDaemon(true);
            return t;
        }
    });

    public WriteThread(MyHandler handler, ModbusCommand cmd) {
        this.handler = handler;
        command = cmd;
    }

    public void setHandler(MyHandler handler) {
        this.handler = handler;
    }

    public void setModbusCommand(ModbusCommand cmd) {
        command = cmd;
    }

    public void setSocket(Socket socket) {
        this.socket = socket;
    }

    @Override
    public void run() {
        String order;
        synchronized(command.cmdList) {
            if(command.cmdList.isEmpty()) {
                return;
            }
            order = command.cmdList.get(0);
        }

        final byte[] frame = buildFrame(order);
        command.canWrite = false;

        // The timeout is armed before the write, so a quick reply always finds it to cancel. A
        // failed write leaves it to fire, which ends the same way as no reply.
        Message msg = handler.obtainMessage();
        msg.what = 6;
        msg.obj = command.operate;
        handler.sendMessageDelayed(msg, REPLY_TIMEOUT);

        final Socket s = socket;
        sender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if(s == null || !s.isConnected()) {
                        return;
                    }
                    OutputStream out = s.getOutputStream();
                    out.write(frame);
                    out.flush();
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Frame is slave, function, start address, then the count for reads, the value for 5 and 6,
     * or count, byte count and data for 15 and 16, then the CRC low byte first. Values come from
     * the ModbusCommand arrays.
     */
    private byte[] buildFrame(String order) {
        String[] parts = order.trim().split("\\s+");
        int slave = Integer.parseInt(parts[0]);
        funcCode = Integer.parseInt(parts[1]);
        raddr = Integer.parseInt(parts[2]);
        // Functions 5 and 6 carry no count; 1 keeps ReadThread's checks harmless.
        rcount = parts.length > 3 ? Integer.parseInt(parts[3]) : 1;

        // Length before the CRC.
        int len = 6;
        if(funcCode == 15) {
            len = 7 + (rcount + 7) / 8;
        } else if(funcCode == 16) {
            len = 7 + rcount * 2;
        }
        byte[] data = new byte[len + 2];
        data[0] = (byte)slave;
        data[1] = (byte)funcCode;
        data[2] = (byte)(raddr >> 8);
        data[3] = (byte)raddr;

        if(funcCode == 5) {
            // A coil is switched on with FF00 and off with 0000.
            data[4] = (byte)(command.valueCoil[raddr] != 0 ? 0xFF : 0x00);
            data[5] = 0;
        } else if(funcCode == 6) {
            data[4] = (byte)(command.valueHold[raddr] >> 8);
            data[5] = (byte)command.valueHold[raddr];
        } else {
            data[4] = (byte)(rcount >> 8);
            data[5] = (byte)rcount;
        }

        if(funcCode == 15) {
            // Coils are packed least significant bit first.
            data[6] = (byte)((rcount + 7) / 8);
            for(int i = 0; i < rcount; i++) {
                if(command.valueCoil[raddr + i] != 0) {
                    data[7 + i / 8] |= (byte)(1 << (i % 8));
                }
            }
        } else if(funcCode == 16) {
            data[6] = (byte)(rcount * 2);
            for(int i = 0; i < rcount; i++) {
                data[7 + i * 2] = (byte)(command.valueHold[raddr + i] >> 8);
                data[8 + i * 2] = (byte)command.valueHold[raddr + i];
            }
        }

        ModbusCommand.Funct_CRC16(data, len);
        data[len] = ModbusCommand.CRC16L;
        data[len + 1] = ModbusCommand.CRC16H;
        return data;
    }

    /**
     * Forgets the socket. A send after this fails and ends like a reply timeout; setSocket gives
     * the next connection.
     */
    public void stopWrite() {
        socket = null;
    }
}
