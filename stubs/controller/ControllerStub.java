package controller;

// Stand-in for the dosing pump controller behind its Wi-Fi module, not the real device: answers
// Modbus RTU frames on a TCP port of 127.0.0.1 from its own coil, discrete-input, holding and input tables.
//
// java stubs/controller/ControllerStub.java [port=8899] [coil|disc|hold|input:ADDR=VALUE ...] [announce=UDPPORT]
// e.g. hold:161=6 hold:162=0x3132 input:0=752 disc:2=1 coil:3=1. announce=UDPPORT sends "controller"
// to 127.0.0.1:UDPPORT every second.

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ControllerStub {
    // Same sizes as the app's register mirror.
    public final int[] coil = new int[47];
    public final int[] disc = new int[5];
    public final int[] hold = new int[369];
    public final int[] input = new int[31];

    private final int port;
    private int announcePort = 0;
    private volatile boolean running = false;
    private ServerSocket server = null;
    private final List<Socket> clients = Collections.synchronizedList(new ArrayList<Socket>());
    private Thread announcer = null;

    /**
     * port 0 takes a free port (see getPort). args are starting values such as "hold:161=6" and
     * "announce=PORT"; "port=" is read by main only.
     */
    public ControllerStub(int port, String... args) {
        this.port = port;
        for (String arg : args) {
            if (arg.startsWith("announce=")) {
                announcePort = Integer.parseInt(arg.substring(9));
            } else if (!arg.startsWith("port=")) {
                int colon = arg.indexOf(':');
                int eq = arg.indexOf('=');
                int[] table = table(arg.substring(0, colon));
                table[Integer.decode(arg.substring(colon + 1, eq))] = Integer.decode(arg.substring(eq + 1)) & 0xFFFF;
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = 8899;
        for (String arg : args) {
            if (arg.startsWith("port=")) {
                port = Integer.parseInt(arg.substring(5));
            }
        }
        ControllerStub stub = new ControllerStub(port, args);
        stub.start();
        System.out.println("controller stand-in listening on 127.0.0.1:" + stub.getPort());
    }

    public void start() throws IOException {
        server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        running = true;
        new Thread(this::serve, "controller-tcp").start();
        if (announcePort > 0) {
            announcer = new Thread(this::announce, "controller-udp");
            announcer.start();
        }
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void stop() {
        close(server);
        synchronized (clients) {
            running = false;
            for (Socket s : clients) {
                close(s);
            }
        }
        if (announcer != null) {
            announcer.interrupt();
        }
    }

    private int[] table(String name) {
        switch (name) {
            case "coil": return coil;
            case "disc": return disc;
            case "hold": return hold;
            case "input": return input;
            default: throw new IllegalArgumentException("unknown table: " + name);
        }
    }

    // Each connection gets its own thread, so a new one is served even while an old one is left open.
    private void serve() {
        while (running) {
            try {
                Socket s = server.accept();
                // A connection accepted while stop runs is closed with the others.
                synchronized (clients) {
                    if (!running) {
                        close(s);
                        break;
                    }
                    clients.add(s);
                }
                new Thread(() -> handle(s), "controller-client").start();
            } catch (IOException e) {
                // stop closed the server.
            }
        }
    }

    private void handle(Socket s) {
        try (s) {
            handle(s.getInputStream(), s.getOutputStream());
        } catch (IOException e) {
            // The client went away.
        } finally {
            clients.remove(s);
        }
    }

    // Gathers whole frames: 8 bytes for functions 1 to 6, 9 plus the byte count for 15 and 16.
    private void handle(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[300];
        int n = 0;
        while (true) {
            int r = in.read(buf, n, buf.length - n);
            if (r < 0) {
                return;
            }
            n += r;
            while (n >= 8) {
                int fc = buf[1] & 0xff;
                int len = (fc == 15 || fc == 16) ? 9 + (buf[6] & 0xff) : 8;
                if (n < len) {
                    break;
                }
                if (crc(buf, len - 2) != ((buf[len - 2] & 0xff) | (buf[len - 1] & 0xff) << 8)) {
                    // A bad CRC gets no answer, and whatever was buffered is dropped.
                    n = 0;
                    break;
                }
                out.write(answer(buf));
                out.flush();
                System.arraycopy(buf, len, buf, 0, n - len);
                n -= len;
            }
        }
    }

    private synchronized byte[] answer(byte[] req) {
        int fc = req[1] & 0xff;
        int addr = (req[2] & 0xff) << 8 | (req[3] & 0xff);
        int count = (req[4] & 0xff) << 8 | (req[5] & 0xff);
        int[] table;
        switch (fc) {
            case 1: case 5: case 15: table = coil; break;
            case 2: table = disc; break;
            case 3: case 6: case 16: table = hold; break;
            case 4: table = input; break;
            default: return exception(req, 1);
        }
        if (addr + (fc == 5 || fc == 6 ? 1 : count) > table.length) {
            return exception(req, 2);
        }

        byte[] body;
        if (fc == 1 || fc == 2) {
            // Bits least significant first.
            body = new byte[3 + (count + 7) / 8];
            body[2] = (byte) ((count + 7) / 8);
            for (int i = 0; i < count; i++) {
                if (table[addr + i] != 0) {
                    body[3 + i / 8] |= (byte) (1 << (i % 8));
                }
            }
        } else if (fc == 3 || fc == 4) {
            body = new byte[3 + count * 2];
            body[2] = (byte) (count * 2);
            for (int i = 0; i < count; i++) {
                body[3 + i * 2] = (byte) (table[addr + i] >> 8);
                body[4 + i * 2] = (byte) table[addr + i];
            }
        } else {
            if (fc == 5) {
                table[addr] = (req[4] & 0xff) == 0xFF ? 1 : 0;
            } else if (fc == 6) {
                table[addr] = count;
            } else if (fc == 15) {
                for (int i = 0; i < count; i++) {
                    table[addr + i] = (req[7 + i / 8] >> (i % 8)) & 1;
                }
            } else {
                for (int i = 0; i < count; i++) {
                    table[addr + i] = (req[7 + i * 2] & 0xff) << 8 | (req[8 + i * 2] & 0xff);
                }
            }
            // 5 and 6 echo the request; 15 and 16 answer with address and count, the same 6 bytes.
            body = new byte[6];
            System.arraycopy(req, 2, body, 2, 4);
        }
        body[0] = req[0];
        body[1] = req[1];
        return withCrc(body);
    }

    private static byte[] exception(byte[] req, int code) {
        return withCrc(new byte[] {req[0], (byte) (req[1] | 0x80), (byte) code});
    }

    private static byte[] withCrc(byte[] body) {
        byte[] frame = new byte[body.length + 2];
        System.arraycopy(body, 0, frame, 0, body.length);
        int crc = crc(body, body.length);
        frame[body.length] = (byte) crc;
        frame[body.length + 1] = (byte) (crc >> 8);
        return frame;
    }

    // Modbus CRC-16: polynomial 0xA001, start 0xFFFF.
    private static int crc(byte[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xff;
            for (int j = 0; j < 8; j++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
            }
        }
        return crc;
    }

    private void announce() {
        byte[] text = "controller".getBytes(StandardCharsets.US_ASCII);
        try (DatagramSocket udp = new DatagramSocket()) {
            DatagramPacket packet = new DatagramPacket(text, text.length, InetAddress.getLoopbackAddress(), announcePort);
            while (running) {
                udp.send(packet);
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            // Stopped.
        }
    }

    private static void close(Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
            // Already closed.
        }
    }
}
