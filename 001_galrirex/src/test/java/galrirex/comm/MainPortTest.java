/*
 * Drives MainPort over a real serial line. socat joins two pseudo terminals, MainPort runs on one
 * of them in a daemon thread, and the test reads and writes the other while playing terminals 17
 * and 18. Incoming bytes collect in buf, split cuts them into CRC-checked frames appended to
 * frames, and until waits for the next frame with a given address and command. A CRC test checks
 * Order's framing without a port, and a GUI test checks that a read chip reaches the GUITool
 * window.
 */
package galrirex.comm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;

import galrirex.DbTestBase;
import galrirex.database.Router;
import galrirex.gui.GUITool;
import galrirex.util.CrcUtils;
import galrirex.util.StringConvertor;

/** Seriova linka: MainPort na jednom konci dvojice pty (socat), test na druhem hraje terminaly 17 a 18. */
class MainPortTest extends DbTestBase {

    private Thread router;
    /**
     * Frames from the whole test stay here so that text can search everything received, while buf
     * keeps only bytes not yet cut into frames, with n counting them.
     */
    private final List<byte[]> frames = new ArrayList<byte[]>();
    private final byte[] buf = new byte[8192];
    private int n = 0;

    @Test
    void crc() {
        Order order = new Order(1);
        order.setOrder(17, "U", new byte[] {0});
        String hex = StringConvertor.toHexString(order.getByteOrder());
        // Address 17 is 0x11, followed by length 05, command 55 for 'U', data 00 and the CRC byte;
        // changing the data byte to 01 while keeping the CRC must fail the check.
        assertEquals("110555006b", hex);
        assertTrue(CrcUtils.isCorrect(hex));
        assertTrue(CrcUtils.isCorrect(StringConvertor.toHexString(frame("0000a001", 0x81, 18))));
        assertFalse(CrcUtils.isCorrect("110555016b"));
    }

    @Test
    void odpovidaTerminalum() throws Exception {
        clean("rtr_terminals", "tChips", "tRequests");
        // terminaly Pevi: 17 s displejem (znamy cip, vysledek 1), 18 bez displeje (neznamy cip, vysledek 0)
        jdbc.update("INSERT INTO rtr_terminals (ID, adress, Type, hasGraphicalDisplay, Mode, instanceNumber) "
                + "VALUES (1, 17, 1024, 1, 2, 8), (2, 18, 1024, 0, 2, 8)");
        jdbc.update("INSERT INTO tChips (ChipNumber) VALUES ('a1b2c3d4')");
        Router rt = new Router(db, 8, 100, "-1");
        rt.getTerminalAdresses();
        assertEquals(2, rt.getTerminalAdresses().size());
        // router v ceskem pasmu (hodiny se nesmi nastavit na rok 1970)
        TimeZone zone = TimeZone.getDefault();
        // The default time zone is JVM-wide, so it is restored in finally for the other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Prague"));
        Process socat = router(82, false);
        try (FileInputStream in = new FileInputStream("/dev/ttyS83"); FileOutputStream out = new FileOutputStream("/dev/ttyS83")) {
            assertEquals("110555006b", hex(until(in, 17, 'U')));
            assertTrue(text(17, 'E').contains("Term: Pevi") && text(17, 'E').contains("Verze: G1.6.27"), text(17, 'E'));
            // The "5" expected here is the third argument that router passes to MainPort.
            assertEquals("5", text(17, 'E', 'h'));

            out.write(frame("a1b2c3d4", 0x81, 17));
            // Byte 7 of the 'I' reply differs for the known chip on 17 (0x82) and the unknown one
            // on 18 (0x88).
            assertEquals((byte) 0x82, until(in, 17, 'I')[7]);
            out.write(frame("0badc0de", 0x81, 18));
            assertEquals((byte) 0x88, until(in, 18, 'I')[7]);

            // hodiny: ET RRMMDD DD(den v tydnu) HHMMSS podle databaze
            byte[] clock = until(in, 17, 'E');
            while (clock[3] != 'T') clock = until(in, 17, 'E');
            // until only looks at frames that arrive after it is called, so the loop above waits
            // through 'E' frames until one has 'T' as its second command byte.
            LocalDateTime now = jdbc.queryForObject("SELECT NOW()", LocalDateTime.class);
            // Fourteen characters from byte 4: six for yyMMdd, two for the day of week with a
            // leading 0 (Monday gives 01) and six for HHmmss.
            String time = new String(clock, 4, 14, "Windows-1250");
            assertEquals(now.format(DateTimeFormatter.ofPattern("yyMMdd")) + "0" + now.getDayOfWeek().getValue(), time.substring(0, 8));
            LocalDateTime sent = LocalDateTime.of(now.toLocalDate(), LocalTime.parse(time.substring(8), DateTimeFormatter.ofPattern("HHmmss")));
            // The expected clock comes from the database's NOW(), and the sent time may differ
            // from it by less than a minute.
            assertTrue(Math.abs(Duration.between(sent, now).getSeconds()) < 60, time);
            // text joins every 'E' 'T' frame received so far, so equality means the clock frames
            // carry only this time.
            assertEquals(time, text(17, 'E', 'T'));
        } finally {
            TimeZone.setDefault(zone);
            router.stop();
            socat.destroy();
        }
    }

    @Test
    void guiToolUkazeCip() throws Exception {
        clean("rtr_terminals");
        jdbc.update("INSERT INTO rtr_terminals (ID, adress, Type, instanceNumber) VALUES (1, 17, 1053, 8)");
        new Thread(new GUITool()).start();
        Process socat = router(84, true);
        try (FileInputStream in = new FileInputStream("/dev/ttyS85"); FileOutputStream out = new FileOutputStream("/dev/ttyS85")) {
            until(in, 17, 'U');
            out.write(frame("c0ffee01", 0x81, 17));
            String shown = "";
            // Polls the window up to 100 times at 100 ms, about ten seconds.
            for (int i = 0; i < 100 && !shown.contains("Cip c0ffee01"); i++) {
                Thread.sleep(100);
                shown = window();
            }
            assertTrue(shown.contains("Cip c0ffee01"), shown);
        } finally {
            router.stop();
            socat.destroy();
        }
    }

    /** Dvojice pty (socat) a MainPort na /dev/ttyS{port} jako z Main; test hraje terminaly na /dev/ttyS{port + 1}. */
    private Process router(final int port, final boolean guiTool) throws Exception {
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=/dev/ttyS" + port, "pty,raw,echo=0,link=/dev/ttyS" + (port + 1)).start();
        // Waits up to 50 times 100 ms for socat to create the link the test opens; if the link
        // never appears, opening the stream throws.
        for (int i = 0; i < 50 && !new File("/dev/ttyS" + (port + 1)).exists(); i++) Thread.sleep(100);
        final ServerConfiguration sConf = new ServerConfiguration(2, 2, 3, 35, 5, 35, 0, 100, 30, "/dev/ttyS80", 8, 600000L, (byte) 1);
        router = new Thread(() -> new MainPort("/dev/ttyS" + port, sConf, "5", guiTool, false, ctx));
        router.setDaemon(true);
        router.start();
        return socat;
    }

    /** Text okna GUITool. */
    private static String window() {
        for (Frame f : Frame.getFrames()) {
            // Until the window has content this check fails and an empty string is returned, so
            // the caller keeps polling.
            if ("GalriRex GUITool".equals(f.getTitle()) && ((JFrame) f).getContentPane().getComponentCount() > 0) {
                return ((JTextArea) ((JScrollPane) ((JFrame) f).getContentPane().getComponent(0)).getViewport().getView()).getText();
            }
        }
        return "";
    }

    /** Cte linku, dokud neprijde ramec pro adresu s danym prikazem (nejvyse 20 s). */
    private byte[] until(FileInputStream in, int address, char command) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // Only frames added after the call count, and seen moves forward after each scan, so each
        // new frame is checked once.
        int seen = frames.size();
        while (System.currentTimeMillis() < end) {
            for (int i = seen; i < frames.size(); i++) {
                byte[] f = frames.get(i);
                if (f[0] == address && f[2] == command) return f;
            }
            seen = frames.size();
            if (in.available() > 0) {
                // New bytes go after the n unparsed bytes that split left at the front.
                n += in.read(buf, n, buf.length - n);
                split();
            } else {
                Thread.sleep(5);
            }
        }
        throw new AssertionError("Bez ramce " + command + " pro " + address);
    }

    /** Rozdeli prijate bajty na ramce [adresa][delka][prikaz...][CRC]. */
    private void split() {
        int i = 0;
        while (i + 1 < n) {
            int len = buf[i + 1] & 0xff;
            // A frame needs at least address, length, command and CRC, so a length below 4, or one
            // running past the bytes received, stops here.
            if (len < 4 || i + len > n) {
                // A length of 4 to 64 with too few bytes means the frame is still arriving, so
                // parsing waits; any other length is taken as noise and the scan moves on one
                // byte.
                if (len >= 4 && len <= 64) break;
                i++;
                continue;
            }
            byte[] f = new byte[len];
            System.arraycopy(buf, i, f, 0, len);
            if (CrcUtils.isCorrect(StringConvertor.toHexString(f))) {
                frames.add(f);
                i += len;
            } else {
                i++;
            }
        }
        // Unparsed bytes move to the front of buf. With 11 05 55 00 6b 11 05 received, one 5-byte
        // frame is taken and the last two bytes stay, so n becomes 2.
        System.arraycopy(buf, i, buf, 0, n - i);
        n -= i;
    }

    /** Texty (od 5. bajtu) vsech dosud prijatych ramcu pro adresu s danym prikazem (a druhym znakem). */
    private String text(int address, char... command) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte[] f : frames) {
            if (f[0] == address && f[2] == command[0] && (command.length == 1 || f[3] == command[1])) {
                // Text runs from byte 4 up to the CRC, so a 10-byte frame gives 5 characters, with
                // NUL padding removed.
                sb.append(new String(f, 4, f.length - 5, "Windows-1250").replace("\0", ""));
            }
        }
        return sb.toString();
    }

    private static String hex(byte[] f) {
        return StringConvertor.toHexString(f);
    }
}
