package com.sysato.kspf04aplus.communication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The shared register mirror and the queue of orders. An order is "slave function address count";
 * functions 5 and 6 carry no count. The UI thread adds orders, ReadThread removes them.
 */
public class ModbusCommand {
    private static ModbusCommand instance = null;

    // Sizes cover every address the screens use: coils 0..46, discrete inputs 0..4, holding
    // registers 0..368 and input registers 0..30.
    public int valueCoil[] = new int[47];
    public int valueDisc[] = new int[5];
    public int valueHold[] = new int[369];
    public int valueInput[] = new int[31];

    public List<String> cmdList = Collections.synchronizedList(new ArrayList<String>());
    // False from the first send of a batch until the batch ends in dataOperate or errorOperate.
    public boolean canWrite = true;
    public CommandBackOperate operate = null;

    // Failures in a row before the batch is given up.
    private static final int COMM_FAILED_LIMIT = 3;
    private int commFailedTimes = 0;

    // Funct_CRC16 leaves its result here, low byte first on the wire.
    public static byte CRC16L = 0;
    public static byte CRC16H = 0;

    private ModbusCommand() {
    }

    public static synchronized ModbusCommand getInstance() {
        if(instance == null) {
            instance = new ModbusCommand();
        }
        return instance;
    }

    public void addCommand(String cmd) {
        cmdList.add(cmd);
    }

    public boolean isEmpty() {
        return cmdList.isEmpty();
    }

    public void removeFirst() {
        synchronized(cmdList) {
            if(!cmdList.isEmpty()) {
                cmdList.remove(0);
            }
        }
    }

    public void clearCommand() {
        cmdList.clear();
    }

    public synchronized void addCommFaiedTimes() {
        commFailedTimes++;
    }

    public synchronized boolean isCommFailed() {
        return commFailedTimes >= COMM_FAILED_LIMIT;
    }

    public synchronized void clearCommFaiedTimes() {
        commFailedTimes = 0;
    }

    /**
     * Modbus CRC-16 (polynomial 0xA001, start 0xFFFF) of the first length bytes of data, left in
     * CRC16L and CRC16H.
     */
    public static void Funct_CRC16(byte[] data, int length) {
        int crc = 0xFFFF;
        for(int i = 0; i < length; i++) {
            crc ^= data[i] & 0xff;
            for(int j = 0; j < 8; j++) {
                if((crc & 1) != 0) {
                    crc = (crc >> 1) ^ 0xA001;
                } else {
                    crc >>= 1;
                }
            }
        }
        CRC16L = (byte)(crc & 0xff);
        CRC16H = (byte)((crc >> 8) & 0xff);
    }
}
