/*
 * Reads Modbus replies from the shared socket in a loop and checks each read in turn: at least 4
 * bytes, a matching CRC16, not an exception reply to the writer's function code, and enough data
 * bytes. A good reply is decoded into ModbusCommand's coil, discrete, input or holding array at
 * the writer's start address. The head command is then dropped, and either code 0 is sent when the
 * queue is empty or the writer is reposted after 10 ms. A bad reply counts a failure and is
 * retried, until isCommFailed clears the queue and status 1 or 2 is sent. End of stream or an
 * exception while running sends code 12; stopRead clears state first so that a deliberate stop
 * sends nothing.
 */
package com.sysato.kspf04aplus.communication;

import android.os.Message;

import com.sysato.kspf04aplus.comman.MyHandler;

import java.io.InputStream;
import java.net.Socket;

public class ReadThread implements Runnable {
    private MyHandler handler = null;
    private Socket socket = null;
    private WriteThread writeThread = null;
    /**
     * Written by stopRead from another thread while the loop reads it.
     */
    private volatile boolean state;
    private InputStream in = null;
    private byte buffer[] = null;
    private ModbusCommand command = null;
    private static final String TAG = "WorkActivity";
    // The thread running run(); stopRead waits for it, because it clears state as it ends.
    private volatile Thread runner = null;

    public ReadThread(MyHandler handler, WriteThread writeThread, ModbusCommand cmd){
        this.handler = handler;
        this.writeThread = writeThread;
        // Each reply must fit in these 100 bytes.
        buffer = new byte[100];
        command = cmd;
    }

    public void setSocket(Socket socket) {
        this.socket = socket;
        if(socket != null) {
            try{
                in = socket.getInputStream();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setHandler(MyHandler handler) {
        this.handler = handler;
    }

    public void setModbusCommand(ModbusCommand cmd) {
        command = cmd;
    }

    public void run() {
        runner = Thread.currentThread();
        state = true;
        try{
            while(state) {
                // Each read is taken as one complete frame; bytes are not gathered across reads.
                int ret = in.read(buffer);
                if(ret > 0) {
                    handler.removeMessages(6);
                    int status = 0;
                    if(ret < 4) {
                        status = 1;
                    } else {
                        // CRC runs over everything except the last two bytes, and the result is
                        // left in the static CRC16L and CRC16H. For a 7-byte reply, bytes 0 to 4
                        // are checked and must match buffer[5] (low) and buffer[6] (high).
                        ModbusCommand.Funct_CRC16(buffer, ret - 2);
                        if(buffer[ret - 2] == ModbusCommand.CRC16L && buffer[ret - 1] == ModbusCommand.CRC16H) {
                            status = 0;
                        } else {
                            status = 1;
                        }
                    }

                    if(status == 0) {
                        // A function code with the high bit added (0x03 becomes 0x83) marks an
                        // exception reply, which gets status 2.
                        if(buffer[1] == (byte)(writeThread.funcCode + 0x80)) {
                            status = 2;
                        }
                    }

                    if(status == 0 && !hasFullData(ret, writeThread.rcount)) {
                        status = 1;
                    }

                    if(status == 0) {
                        modbusDecode(writeThread.raddr, writeThread.rcount);
                        if(!command.isEmpty()) {
                            command.removeFirst();
                        }
                    }

                    if(status == 0) {
                        command.clearCommFaiedTimes();
                        if(command.isEmpty()) {
                            Message msg = handler.obtainMessage();
                            msg.obj = command.operate;
                            msg.what = 0;
                            handler.sendMessage(msg);
                        } else {
                            // More commands are queued, so the writer sends the next one after 10
                            // ms on the handler's thread.
                            handler.postDelayed(writeThread, 10);
                        }
                    } else {
                        command.addCommFaiedTimes();
                        // Once the failure limit is reached, the queue is emptied and the caller
                        // gets the status; before that, the same request is resent after 10 ms.
                        if(command.isCommFailed()) {
                            command.clearCommFaiedTimes();
                            command.clearCommand();
                            Message msg = handler.obtainMessage();
                            msg.obj = command.operate;
                            msg.what = status;
                            handler.sendMessage(msg);
                        } else{
                            handler.postDelayed(writeThread, 10);
                        }
                    }
                } else {
                    // read returned end of stream. A stop made through stopRead has already
                    // cleared state, so only an unexpected close reports code 12 and triggers a
                    // reconnect.
                    if(state){
                        state = false;
                        Message msg = handler.obtainMessage();
                        msg.obj = command.operate;
                        msg.what = 12;
                        handler.sendMessage(msg);
                    }
                    break;
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
            // A reset connection throws instead of ending the stream; it is lost all the same.
            if(state) {
                handler.sendMessage(handler.obtainMessage(12, command.operate));
            }
        } finally {
            state = false;
        }
    }

    private boolean hasFullData(int length, int rcount) {
        // A negative count can never be a complete reply.
        if(rcount < 0) {
            return false;
        }
        int dataBytes;
        if(buffer[1] == 0x01 || buffer[1] == 0x02) {
            // Bits are packed eight to a byte, rounded up: rcount 10 gives 2 data bytes, so a
            // frame needs at least 3 + 2 + 2 = 7 bytes.
            dataBytes = (rcount + 7) / 8;
        } else if(buffer[1] == 0x03 || buffer[1] == 0x04) {
            // Two bytes per register: rcount 3 needs 3 + 6 + 2 = 11 bytes.
            dataBytes = rcount * 2;
        } else {
            // Function codes other than the four reads are not length-checked.
            return true;
        }
        return 3 + dataBytes + 2 <= length && length <= buffer.length;
    }

    void modbusDecode(int address, int rcount){
        int tmpdata;
        int tmpindex;
        int tmpIndex;

        // Bits start at buffer[3], lowest bit first, moving to the next byte after every eight.
        // With address 5 and rcount 10, bits 0 to 7 of buffer[3] fill entries 5 to 12, and bits 0
        // and 1 of buffer[4] fill entries 13 and 14.
        if(buffer[1] == 0x02) {
            tmpIndex = 3;
            tmpindex = 0;
            tmpdata = buffer[tmpIndex];
            tmpdata &= 0xff;
            for(int i=0; i<rcount; i++) {
                if((tmpdata & (1 << tmpindex)) > 0) {
                    command.valueDisc[address + i] = 1;
                } else {
                    command.valueDisc[address + i] = 0;
                }
                tmpindex++;
                if(tmpindex == 8){
                    tmpindex = 0;
                    tmpIndex++;
                    tmpdata = buffer[tmpIndex];
                    tmpdata &= 0xff;
                }
            }
        } else if(buffer[1] == 0x01) { //线圈
            tmpIndex = 3;
            tmpindex = 0;
            tmpdata = buffer[tmpIndex];
            tmpdata &= 0xff;
            for(int i=0; i<rcount; i++) {
                if((tmpdata & (1 << tmpindex)) > 0) {
                    command.valueCoil[address + i] = 1;
                } else {
                    command.valueCoil[address + i] = 0;
                }
                tmpindex++;
                if(tmpindex == 8){
                    tmpindex = 0;
                    tmpIndex++;
                    tmpdata = buffer[tmpIndex];
                    tmpdata &= 0xff;
                }
            }
        }
        else if(buffer[1] == 0x04) {
            // Registers are big-endian byte pairs from buffer[3]; i steps through bytes and
            // tmpIndex through registers. The bytes 0x01, 0x2C store 300.
            tmpIndex = 0;
            tmpindex = rcount * 2;
            for(int i=0; i<tmpindex; i+=2) {
                command.valueInput[address + tmpIndex] = (((buffer[i + 3] & 0xff) << 8) + (buffer[i + 4] & 0xff));
                tmpIndex++;
            }
        } else if(buffer[1] == 0x03) {
            tmpIndex = 0;
            tmpindex = rcount * 2;
            for(int i=0; i<tmpindex; i+=2) {
                command.valueHold[address + tmpIndex] = (((buffer[i + 3] & 0xff) << 8) + (buffer[i + 4] & 0xff));
                tmpIndex++;
            }
        }
    }

    public void stopRead() {
        // Cleared before the socket is touched, so the loop's exit does not report code 12.
        state = false;

        try {
            if(in != null) {
                // Shutting down input ends the blocked read, so run() can leave its loop.
                socket.shutdownInput();
                in.close();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        Thread t = runner;
        // Never waits on itself when called from the reader thread, and waits at most 1000 ms.
        if(t != null && t != Thread.currentThread()) {
            try {
                t.join(1000);
            } catch(InterruptedException e) {
                // Restores the interrupt flag so the caller can still see it.
                Thread.currentThread().interrupt();
            }
        }
    }
}
