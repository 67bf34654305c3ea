/*
 * Runs the program's Main class in a child JVM and checks the exit code and the combined output
 * for the version flag, the help flag and a run on a serial port with -n and -d.
 */
package galrirex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Prikazova radka programu: Main spusteny v samostatne JVM jako z README. */
class MainTest {

    /** Spusti galrirex.Main; vraci navratovy kod a vystup. */
    static String main(String... args) throws Exception {
        // The child uses the running JVM's java binary and class path, so it sees the same classes
        // and beans.xml as the test.
        List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "galrirex.Main"));
        cmd.addAll(Arrays.asList(args));
        // Merging stderr into stdout puts log lines and messages into one captured text.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = p.getInputStream();
        byte[] buf = new byte[4096];
        // Output is read to the end before waitFor, so the child cannot stall on a full pipe.
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        // The exit code comes first, so a "0 " prefix means the child exited with 0.
        return p.waitFor() + " " + out.toString("UTF-8");
    }

    @Test
    void prikazovaRadka() throws Exception {
        String version = main("-v");
        assertTrue(version.startsWith("0 "), version);
        assertTrue(version.contains("Program GalriRex ve verzi G1.6.27"), version);

        String help = main("-h");
        assertTrue(help.startsWith("0 ") && help.contains("-s=[0-9] --setvol=[0-9]"), help);

        String noComm = main("/dev/ttyS80", "-n", "-d");
        assertTrue(noComm.startsWith("0 "), noComm);
        assertTrue(noComm.contains("Bez komunikace") && noComm.contains("Nastaveno cislo instance na 1"), noComm);
        assertTrue(noComm.contains("Zaciname prenaset"), noComm);
        assertFalse(noComm.contains("Nalezen port"), noComm);
        // Splitting on the word gives one more piece than it has occurrences, so the debug message
        // is expected exactly once.
        assertEquals(1, noComm.split("debugování").length - 1);
    }
}
