/*
 * Exercises the type 7 ordering terminal that prints. data() sets up diner 77 with 500 credit, two
 * priced meals of which only Gulas has TiskTerminal set, and buttons and templates for terminal 7.
 * printer() builds a terminal whose doPrint records the text in printed and then passes it on to
 * the PDF queue. Each test asserts on the printed lines and then waits, through lpstat, until the
 * queue reports one more completed job.
 */
package galrirex.terminals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import galrirex.DbTestBase;
import galrirex.comm.GlobalSetting;

/** Tisk terminalu typu 7: uctenka objednavky a denni pocty pro servisni cip (CipStav 101). */
class PrinterTest extends DbTestBase {

    /** Pondeli, ktere terminal zvoli klavesou 01 (dnes nebo pristi). */
    private static final String MONDAY = "DATE_ADD(CURDATE(), INTERVAL MOD(7 - WEEKDAY(CURDATE()), 7) DAY)";
    /**
     * Holds the text of the last print, or null if nothing has printed since it was reset; receipt
     * clears it to show that the second order prints nothing.
     */
    private String printed;

    @BeforeEach
    void data() {
        clean("tkategorie", "tcipy", "tstravnici", "tstravnicistat", "tobjednavky", "tcenik", "tchody", "rtr_buttons",
                "rtr_sablony", "rtr_relations", "dodavatel", "tplatby", "tdruhplatby", "tuzaverka");
        setting("checkJidelnicek", 0);
        jdbc.update("INSERT INTO tkategorie (Kategorie_Id) VALUES (1)");
        diner(77, "0c0c0c4d", 1);
        jdbc.update("INSERT INTO tdruhplatby (DruhPlatby_Id, DruhPlatbyKonto) VALUES (1, 1)");
        jdbc.update("INSERT INTO tplatby (Stravnik_Id, Castka, DruhPlatby_Id) VALUES (77, 500, 1)");
        jdbc.update("INSERT INTO tchody (Chod_Id, ChodTxt, TiskTerminal) VALUES (1, 'Gulas', 1), (2, 'Polevka', 0)");
        jdbc.update("INSERT INTO tcenik (Chod_Id, Kategorie_Id, Cena1VcetneDPH, Cena2VcetneDPH) VALUES (1, 1, 30, 30), (2, 1, 20, 20)");
        jdbc.update("INSERT INTO rtr_buttons (terminal_id, button, meal_id) VALUES (7, 11, 1), (7, 12, 2)");
        jdbc.update("INSERT INTO rtr_sablony (variant, id_misto, objednatdo, zrusitdo) VALUES (1, 1, '23:59:59', '23:59:59'),"
                + " (2, 1, '23:59:59', '23:59:59')");
        // Two suppliers are inserted, and the receipt is expected to name Jidelna Test, the one
        // with provozovna 1.
        jdbc.update("INSERT INTO dodavatel (provozovna, nazev) VALUES (0, 'Jina'), (1, 'Jidelna Test')");
    }

    /** Terminal s Routerovymi argumenty; tiskne do fronty PDF (CUPS, db/init.sh), text tisku se zaroven zachyti. */
    private TerminalObjednavkaPrinter printer() {
        // The anonymous subclass captures the text before super.doPrint sends it on, so the
        // assertions and the real queue see the same output.
        TerminalObjednavkaPrinter t = new TerminalObjednavkaPrinter(1, 7, false, 1, 7, 100, "-1") {
            @Override
            protected void doPrint(ByteArrayOutputStream os) {
                printed = os.toString();
                super.doPrint(os);
            }
        };
        t.setApplicationContext(ctx);
        t.setDBManager(db);
        t.setGlobalSetting(new GlobalSetting(db));
        // init comes last, after the context, the database manager and the global setting have all
        // been set.
        t.init();
        return t;
    }

    /** Pocet dokoncenych uloh fronty PDF. */
    private static int completedJobs() throws Exception {
        // lpstat writes one line per completed job in the PDF queue, so the line count equals the
        // job count.
        Process p = new ProcessBuilder("lpstat", "-W", "completed", "-o", "PDF").start();
        BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
        int lines = 0;
        // The whole output is read before waitFor, so the child process cannot stall on a full
        // pipe.
        while (in.readLine() != null) {
            lines++;
        }
        p.waitFor();
        return lines;
    }

    /** Ceka (nejvyse 30 s), az CUPS dokonci dalsi ulohu ve fronte PDF. */
    private static void printedToCups(int before) throws Exception {
        // Polls every 100 ms for at most 300 rounds, about 30 s, until the count exceeds before.
        for (int i = 0; i < 300 && completedJobs() <= before; i++) {
            Thread.sleep(100);
        }
        // Exactly one new job is required, so a print sent twice fails here as well.
        assertEquals(before + 1, completedJobs());
    }

    @Test
    void receipt() throws Exception {
        int jobs = completedJobs();
        TerminalObjednavkaPrinter t = printer();
        read(t, "0c0c0c4d", 0x81);
        read(t, "01000000", 0x01);
        // The second space-separated token of display position 3 is the chosen date, which is
        // later expected centred in 24 columns on the receipt.
        String date = t.getDisplay().getEXPosition(3).trim().split(" ")[1];
        read(t, "0a000000", 0x01);
        // The final key completes the order and returns 1, after the earlier keys picked the
        // Monday and the meal.
        assertEquals(1, read(t, "1f000000", 0x01));
        List<String> lines = Arrays.asList(printed.split("\\R"));
        Integer id = jdbc.queryForObject("SELECT Objednavka_Id FROM tobjednavky WHERE Stravnik_Id = 77 AND Chod_Id = 1"
                + " AND Datum = " + MONDAY, Integer.class);
        assertTrue(lines.contains("Nazev: Jidelna Test"), printed);
        assertTrue(printed.contains(StringUtils.center(date, 24) + System.lineSeparator()), printed);
        assertTrue(lines.contains("Chod: \tGulas"), printed);
        assertTrue(lines.contains("Cena: \t30.0"), printed);
        assertTrue(lines.contains("Stravnik: Jan Novak7777"), printed);
        // The order id read back from tobjednavky must appear as a line of its own on the receipt.
        assertTrue(lines.contains("" + id), printed);
        printedToCups(jobs);
        // chod bez TiskTerminal se objedna bez uctenky
        printed = null;
        // This key orders Polevka, whose TiskTerminal is 0, so the row is stored with Kusu 1 while
        // printed stays null.
        read(t, "0b000000", 0x01);
        assertEquals(1, read(t, "1f000000", 0x01));
        assertNull(printed);
        assertEquals(1, jdbc.queryForObject("SELECT Kusu FROM tobjednavky WHERE Chod_Id = 2", Integer.class));
    }

    @Test
    void countsForServiceChip() throws Exception {
        int jobs = completedJobs();
        diner(78, "0c0c0c4e", 1);
        // CipStav 101 turns diner 78's chip into the service chip, which prints daily counts
        // instead of placing an order.
        jdbc.update("UPDATE tcipy SET CipStav = 101 WHERE Cip_Id = 78");
        // Monday rows are Gulas ordered 2+3 and issued 1+0, and Polevka ordered 1 and issued 1;
        // the 9 portions dated the following day must not be counted.
        jdbc.update("INSERT INTO tobjednavky (Stravnik_Id, Vydejna_Id, Datum, Chod_Id, Kusu, VydanoKusu) VALUES"
                + " (77, 1, " + MONDAY + ", 1, 2, 1), (79, 1, " + MONDAY + ", 1, 3, 0), (77, 1, " + MONDAY + ", 2, 1, 1),"
                + " (77, 1, " + MONDAY + " + INTERVAL 1 DAY, 1, 9, 0)");
        TerminalObjednavkaPrinter t = printer();
        read(t, "0c0c0c4e", 0x81);
        read(t, "01000000", 0x01);
        assertEquals(1, read(t, "1f000000", 0x01));
        assertEquals("Tisknu počty", t.getDisplay().getEXPosition(6).trim());
        String day = jdbc.queryForObject("SELECT DATE_FORMAT(" + MONDAY + ", '%d.%m. %Y')", String.class);
        List<String> lines = Arrays.asList(printed.split("\\R"));
        assertTrue(lines.contains(" Pocty " + day), printed);
        // The columns are name, ordered, issued and remaining, so Gulas reads 5, 1 and 4 from the
        // Monday rows above.
        assertTrue(lines.contains(String.format("%-16s%8d%8d%8d", "Gulas", 5, 1, 4)), printed);
        assertTrue(lines.contains(String.format("%-16s%8d%8d%8d", "Polevka", 1, 1, 0)), printed);
        printedToCups(jobs);
    }
}
