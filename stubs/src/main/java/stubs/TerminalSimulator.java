/*
 * Stand-in for the RS-485 chip-reader terminals: they are devices, so this program plays one terminal
 * on the far end of a serial line (e.g. one end of a socat pty pair, GalriRex on the other end).
 *
 * Usage: java stubs.TerminalSimulator <port> <address> [-t=seconds] [event ...]
 *   port     serial port, 9600 8N1, e.g. /dev/ttyS81
 *   address  terminal address, e.g. 17 (the first rtr_terminals row)
 *   event    8 hex digits: a chip code read by the chip reader (reader byte 0x81)
 *            k:8 hex digits: a key code (reader byte 0x01)
 *   -t=N     seconds to go on after the answer to the last event (default 3);
 *            without events it runs until stopped
 *
 * Each U poll of the address is answered with the next event as the frame
 * [1][10]['H'][4 code bytes][reader][address][CRC] (CRC = low byte of the sum of the bytes before it).
 * The next event waits for the router's I answer to the previous one (at most 10 s); with no events
 * left it stays silent. Frames to the address are printed decoded: U polls (the first one, and the
 * count when an event is sent), E display lines, Ec, Ek, Er, ET, Eh, I.
 */
package stubs;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TerminalSimulator {

    private static int address;
    private static List<byte[]> events = new ArrayList<byte[]>();
    private static int sent = 0;
    private static int polls = 0;
    private static long waitUntil = 0;
    private static OutputStream out;

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.out.println("Usage: TerminalSimulator <port> <address> [-t=seconds] [XXXXXXXX | k:XXXXXXXX ...]");
            return;
        }
        address = Integer.parseInt(args[1]);
        long linger = 3000;
        for (int i = 2; i < args.length; i++) {
            if (args[i].startsWith("-t=")) {
                linger = Long.parseLong(args[i].substring(3)) * 1000;
                continue;
            }
            boolean key = args[i].startsWith("k:");
            String code = key ? args[i].substring(2) : args[i];
            byte[] f = {1, 10, 'H', 0, 0, 0, 0, (byte) (key ? 0x01 : 0x81), (byte) address, 0};
            for (int j = 0; j < 4; j++) {
                f[3 + j] = (byte) Integer.parseInt(code.substring(2 * j, 2 * j + 2), 16);
            }
            f[9] = crc(f, 9);
            events.add(f);
        }

        SerialPort port = (SerialPort) CommPortIdentifier.getPortIdentifier(args[0]).open("TerminalSimulator", 2000);
        port.setSerialPortParams(9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
        InputStream in = port.getInputStream();
        out = port.getOutputStream();
        byte[] buf = new byte[512];
        while (in.available() > 0) in.read(buf); // drop what was sent before we listened
        print("terminal " + address + " on " + args[0] + ", " + events.size() + " event(s)");

        int n = 0;
        long exitAt = Long.MAX_VALUE;
        long lastData = 0;
        while (System.currentTimeMillis() < exitAt) {
            if (!events.isEmpty() && sent == events.size() && exitAt == Long.MAX_VALUE
                    && System.currentTimeMillis() >= waitUntil) {
                exitAt = System.currentTimeMillis() + linger;
            }
            if (in.available() > 0) {
                n += in.read(buf, n, buf.length - n);
                lastData = System.currentTimeMillis();
            } else if (n > 0 && System.currentTimeMillis() - lastData > 30) {
                System.arraycopy(buf, 1, buf, 0, --n); // unfinished frame after a pause: resync on the next byte
            } else {
                Thread.sleep(2);
                continue;
            }
            while (n >= 2) {
                int len = buf[1] & 0xff;
                int skip = 1;
                if (len >= 4 && len <= 64) {
                    if (n < len) break;
                    if (crc(buf, len - 1) == buf[len - 1]) {
                        if ((buf[0] & 0xff) == address) handle(buf, len);
                        skip = len;
                    }
                }
                System.arraycopy(buf, skip, buf, 0, n - skip);
                n -= skip;
            }
        }
        port.close();
        System.exit(0);
    }

    private static void handle(byte[] f, int len) throws Exception {
        char c = (char) f[2];
        char c2 = (char) f[3];
        if (c == 'U') {
            polls++;
            if (polls == 1) print("U poll");
            if (sent < events.size() && System.currentTimeMillis() >= waitUntil) {
                byte[] e = events.get(sent++);
                out.write(e);
                out.flush();
                waitUntil = System.currentTimeMillis() + 10000;
                print("U (" + polls + " polls) -> H " + (e[7] == 1 ? "key " : "chip ")
                        + hex(e, 3, 7) + " reader " + hex(e, 7, 8) + ", frame " + hex(e, 0, 10));
            }
        } else if (c == 'E' && c2 == 'T') {
            String t = text(f, 4, len); // yyMMdd, day of week, HHmmss
            print("ET clock " + (t.length() == 14 ? t.substring(0, 6) + " day " + t.substring(6, 8) + " "
                    + t.substring(8, 10) + ":" + t.substring(10, 12) + ":" + t.substring(12) : t));
        } else if (c == 'E' && (c2 == 'h' || c2 == 'r')) {
            print((c2 == 'h' ? "Eh volume " : "Er ") + text(f, 4, len));
        } else if (c == 'E' && (c2 == 'c' || c2 == 'k')) {
            print(c2 == 'c' ? "Ec clear" : "Ek logout");
        } else if (c == 'E') {
            print("E pos " + f[3] + ": " + text(f, 4, len));
        } else if (c == 'I') {
            StringBuilder beeps = new StringBuilder();
            for (int i = 7; i + 1 < len - 1; i += 2) {
                if (f[i] != 0) beeps.append(beeps.length() > 0 ? "," : "").append(hex(f, i, i + 1));
            }
            print("I segment=" + (f[4] & 0xff) + " beeps=" + (beeps.length() > 0 ? beeps : "none"));
            waitUntil = 0;
        } else {
            print("? " + hex(f, 0, len));
        }
    }

    private static String text(byte[] f, int from, int len) throws Exception {
        int end = from;
        while (end < len - 1 && f[end] != 0) end++;
        return new String(f, from, end - from, "Windows-1250");
    }

    private static byte crc(byte[] b, int count) {
        int sum = 0;
        for (int i = 0; i < count; i++) sum += b[i];
        return (byte) sum;
    }

    private static String hex(byte[] b, int from, int to) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < to; i++) sb.append(String.format("%02x", b[i] & 0xff));
        return sb.toString();
    }

    private static void print(String s) {
        System.out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + s);
    }
}
