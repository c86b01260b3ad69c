/*
 * Stand-in for a portal scanner (a device; not rebuilt): a TCP server on 127.0.0.1 that speaks the
 * frames DLSTCPIPPort and DLSPortalScanner use, so the portal scanner service can run without one.
 */
package com.alrovel.stubs;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/**
 * A portal scanner on 127.0.0.1:PORT. Frames both ways are [type][4-byte big-endian length][body].
 * Every command from the host is answered with an 'A' frame ("OK"), except the 'y' answer to a
 * keep-alive; 'h'/'g' (health), 'k' (identification) and 'n' (statistics) are then answered with
 * an 'H'/'G'/'K'/'N' frame of STX id value ETX fields made from the device's state, and 'q' (request
 * image) with a 'P' frame holding a JPEG drawn from the image id asked for.
 *
 * java -cp 'target/classes:target/lib/*' com.alrovel.stubs.PortalScannerDevice PORT [LINE...]
 * Each argument and each standard input line is one of:
 *   LABEL                 identifier and data, e.g. A012345678905: a 'B' label frame
 *   item TYPE TEXT        an item frame of that type (e.g. I, T, V, L): item id, then TEXT
 *   X                     a keep-alive, which the host answers with 'y'
 *   fail ID | ok ID       set health component ID (m motor, h/v lasers) to FAIL or OK
 * Labels and items are sent while the host has the scanner enabled ('e'), queued until then.
 */
public class PortalScannerDevice {
    private final ServerSocket server;
    private final Thread thread = new Thread(this::serve, "portal-device");
    private Socket socket;
    private final List<String> pending = new ArrayList<>();
    private final Map<Character, String> health = new LinkedHashMap<>(Map.of('m', "OK", 'h', "OK", 'v', "OK"));
    /** Types and bodies of the frames received from the host, in order. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    private OutputStream out;
    private boolean enabled;
    private int itemId;
    private int resets;
    private final long started = System.currentTimeMillis();

    public PortalScannerDevice(int port) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 1);
        thread.setDaemon(true);
        thread.start();
    }

    public static void main(String[] args) throws Exception {
        PortalScannerDevice device = new PortalScannerDevice(Integer.parseInt(args[0]));
        System.out.println("portal scanner listening on 127.0.0.1:" + args[0]);
        for (int i = 1; i < args.length; i++) {
            device.send(args[i]);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null;) {
            device.send(line);
        }
        Thread.currentThread().join();
    }

    /** Takes one line (see the class comment). */
    public synchronized void send(String line) throws IOException {
        String[] w = line.trim().split(" ", 3);
        if (w[0].isEmpty()) {
            return;
        } else if (w[0].equals("fail") || w[0].equals("ok")) {
            health.put(w[1].charAt(0), w[0].toUpperCase());
        } else if (w[0].equals("X")) {
            frame('X', new byte[0]);
        } else {
            pending.add(line.trim());
            flush();
        }
    }

    /** Stops listening, drops the host and returns once the port is free again. */
    public void close() throws Exception {
        server.close();
        synchronized (this) {
            if (socket != null) {
                socket.close();
            }
        }
        thread.join();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                synchronized (this) {
                    socket = s;
                    out = s.getOutputStream();
                }
                DataInputStream in = new DataInputStream(s.getInputStream());
                while (true) {
                    int type = in.read();
                    if (type < 0) {
                        break;
                    }
                    byte[] body = new byte[in.readInt()];
                    in.readFully(body);
                    answer((char) type, body);
                }
            } catch (IOException e) {
                // the host went away: wait for the next one
            }
            synchronized (this) {
                out = null;
                enabled = false;
            }
        }
    }

    private synchronized void answer(char type, byte[] body) throws IOException {
        String text = new String(body, "ISO-8859-1");
        received.add(type + text);
        System.out.println("<- " + type + " " + text.replaceAll("[^ -~]", "."));
        if (type == 'y') {
            System.out.println("keep-alive answered");
            return;
        }
        frame('A', "OK".getBytes());
        switch (type) {
            case 'e': enabled = true; flush(); break;
            case 'd': enabled = false; break;
            case 'r': resets++; break;
            case 'h':
            case 'g': frame(Character.toUpperCase(type), fields(health)); break;
            case 'k': frame('K', fields(Map.of('M', "PORTAL-STANDIN", 'S', "SN" + server.getLocalPort(), 'A', "1.0.0", 'I', "TCPIP"))); break;
            case 'n': frame('N', fields(Map.of('L', "" + itemId, 'R', "" + resets,
                    'P', "" + (System.currentTimeMillis() - started) / 3600000))); break;
            case 'q': frame('P', image(ByteBuffer.wrap(body, 0, 4).getInt())); break;
            default: break;
        }
    }

    /** Sends the queued labels and items while a host is connected and has enabled scanning. */
    private void flush() throws IOException {
        while (enabled && out != null && !pending.isEmpty()) {
            String line = pending.remove(0);
            ByteBuffer b;
            itemId++;
            if (line.startsWith("item ")) {
                String[] w = line.split(" ", 3);
                byte[] text = (w.length > 2 ? w[2] : "").getBytes();
                b = ByteBuffer.allocate(4 + text.length).putInt(itemId).put(text);
                frame(w[1].charAt(0), b.array());
            } else {
                byte[] data = line.getBytes();
                // item id, image id, label format 0, data length, data
                b = ByteBuffer.allocate(11 + data.length).putInt(itemId).putInt(itemId).put((byte) 0)
                        .putShort((short) data.length).put(data);
                frame('B', b.array());
            }
        }
    }

    private static byte[] fields(Map<Character, String> values) {
        StringBuilder sb = new StringBuilder();
        values.forEach((id, v) -> sb.append('\u0002').append(id).append(v).append('\u0003'));
        return sb.toString().getBytes();
    }

    /** Image id, orientation 0, format 0, then a JPEG with one bar per bit of the image id. */
    private static byte[] image(int id) throws IOException {
        BufferedImage img = new BufferedImage(128, 32, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 128; x++) {
            for (int y = 0; y < 32; y++) {
                img.setRGB(x, y, ((id >> (x / 4)) & 1) != 0 ? 0 : 0xFFFFFF);
            }
        }
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", jpg);
        return ByteBuffer.allocate(6 + jpg.size()).putInt(id).put((byte) 0).put((byte) 0).put(jpg.toByteArray()).array();
    }

    private synchronized void frame(char type, byte[] body) throws IOException {
        if (out == null) {
            return;
        }
        out.write(ByteBuffer.allocate(5 + body.length).put((byte) type).putInt(body.length).put(body).array());
        out.flush();
        System.out.println("-> " + type + " " + (type == 'P' ? body.length + " bytes" : new String(body, "ISO-8859-1").replaceAll("[^ -~]", ".")));
    }
}
