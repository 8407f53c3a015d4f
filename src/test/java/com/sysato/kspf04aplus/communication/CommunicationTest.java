/*
 * Exercises the Modbus link between comm, command and the controller over TCP, checking the
 * controller's tables after writes and command's mirror after reads. Before each test the
 * connection is awaited, and comm gets a handler that passes every message to
 * operateHandlerMessage. A Result also becomes command.operate, counting finished batches and
 * keeping the last error status. Tests that need a peer that never answers point comm at a local
 * ServerSocket of their own.
 */
package com.sysato.kspf04aplus.communication;

import android.os.Message;

import com.sysato.kspf04aplus.AppTestBase;
import com.sysato.kspf04aplus.comman.MyApplication;
import com.sysato.kspf04aplus.comman.MyHandler;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CommunicationTest extends AppTestBase {

    /** Records how a batch ended. */
    private static class Result implements CommandBackOperate {
        int done;
        int error = -1;

        public void dataOperate() {
            done++;
        }

        public void errorOperate(int status) {
            error = status;
        }
    }

    private final Result result = new Result();

    @Before
    public void joinCommunication() {
        waitConnected();
        comm.setHandler(new MyHandler() {
            @Override
            public void handleMessage(Message msg) {
                comm.operateHandlerMessage(MyApplication.getContext(), this, msg);
            }
        });
        command.operate = result;
    }

    /**
     * Each order is unit, function code, address and, for functions 1 to 4, 15 and 16, a count.
     */
    private void send(String... orders) {
        for (String order : orders) {
            command.addCommand(order);
        }
        comm.startWrite();
        waitBatch();
    }

    @Test
    public void writeFunctionsLandInController() {
        command.valueCoil[3] = 1;
        command.valueHold[100] = 0xABCD;
        command.valueCoil[10] = 1;
        command.valueCoil[11] = 0;
        command.valueCoil[18] = 1;
        command.valueHold[200] = 1;
        command.valueHold[201] = 500;
        // Coil 11 starts at 1, so the function 15 write must clear it.
        controller.coil[11] = 1;
        // Four writes in one batch end in a single dataOperate call.
        send("1 5 3", "1 6 100", "1 15 10 9", "1 16 200 2");
        assertEquals(1, result.done);
        assertEquals(1, controller.coil[3]);
        assertEquals(0xABCD, controller.hold[100]);
        // Nine coils from 10 span two packed bytes; coil 18 is bit 0 of the second byte.
        assertArrayEquals(new int[] {1, 0, 0, 0, 0, 0, 0, 0, 1}, Arrays.copyOfRange(controller.coil, 10, 19));
        assertArrayEquals(new int[] {1, 500}, Arrays.copyOfRange(controller.hold, 200, 202));
    }

    @Test
    public void readRepliesFillTheMirror() {
        controller.coil[9] = 1;
        controller.disc[4] = 1;
        // 0xFFFF and 40713 are above 32767, so they only compare equal if registers are read as
        // unsigned.
        controller.hold[366] = 0xFFFF;
        controller.hold[365] = 752;
        controller.input[30] = 40713;
        // The mirror is preset opposite to the controller, so each read has to overwrite it.
        command.valueCoil[8] = 1;
        command.valueCoil[9] = 0;
        command.valueDisc[4] = 0;
        command.valueHold[366] = 0;
        command.valueInput[30] = 0;
        send("1 1 0 10", "1 2 0 5", "1 3 365 2", "1 4 30 1");
        assertEquals(1, result.done);
        assertEquals(0, command.valueCoil[8]);
        assertEquals(1, command.valueCoil[9]);
        assertEquals(1, command.valueDisc[4]);
        assertEquals(752, command.valueHold[365]);
        assertEquals(0xFFFF, command.valueHold[366]);
        assertEquals(40713, command.valueInput[30]);
    }

    @Test
    public void exceptionReplyIsErrorTwoAndSilenceIsErrorSix() throws Exception {
        // Holding registers 400 and 401 lie past the controller's 369, so it answers exception
        // code 2. The batch ends with status 2 and the queue is left empty, including the second
        // order.
        send("1 3 400 2", "1 3 0 1");
        assertEquals(2, result.error);
        assertEquals(0, result.done);
        assertTrue(command.isEmpty());

        result.error = -1;
        // Closing the server at the end of the try makes accept throw, which ends its thread.
        try (ServerSocket silent = connectToSilentController()) {
            long start = System.currentTimeMillis();
            send("1 3 0 1");
            assertEquals(6, result.error);
            // Passes from 2.5 s, which allows three timeouts of about a second each with some
            // timer slack.
            assertTrue("three tries of 1 s", System.currentTimeMillis() - start >= 2500);
        }
        assertEquals(0, result.done);
    }

    @Test
    public void connectionDroppedDuringRequestIsErrorSix() throws Exception {
        try (ServerSocket silent = connectToSilentController()) {
            command.addCommand("1 3 0 1");
            comm.startWrite();
            // Runs any task waiting on the main looper. The sleep gives the request time to go out
            // before the peer closes.
            ShadowLooper.idleMainLooper();
            Thread.sleep(200);
            peer.close();
            waitUntil(() -> result.error != -1);
            assertEquals(6, result.error);
        }
    }

    @Test
    public void connectionResetIsLostAndReconnects() throws Exception {
        try (ServerSocket silent = connectToSilentController()) {
            Socket first = peer;
            // A zero linger makes close send a reset instead of an orderly shutdown.
            first.setSoLinger(true, 0);
            first.close();
            waitUntil(() -> peer != first && comm.isConnect);
        }
    }

    /**
     * Written by the accept thread and read by the test thread, hence volatile; it holds the
     * latest accepted socket.
     */
    private volatile Socket peer;

    /** Points the connection at a controller that accepts and never answers. */
    private ServerSocket connectToSilentController() throws Exception {
        // Port 0 takes a free port, bound to loopback only.
        ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                // Accepting in a loop lets a reconnect show up as a new peer.
                while (true) {
                    peer = silent.accept();
                }
            } catch (Exception e) {
                // Closed.
            }
        }).start();
        comm.setIpPort("127.0.0.1", silent.getLocalPort());
        comm.startStop = false;
        new Thread(comm).start();
        // The test waits until both the socket is accepted and comm reports itself connected.
        waitUntil(() -> peer != null && comm.isConnect);
        return silent;
    }
}
