/*
 * Checks ordering next week's meals with symbol keys on terminals 2 and 21 of instance 2. A diner
 * with 100 of credit logs in by chip, picks next week, then orders, swaps and cancels lunch, while
 * tobjednavky and display lines are compared. A second pass adds a breakfast past its cancel limit
 * and a menu check, and shows that neither blocks lunch.
 */
package galrirex.terminals;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import galrirex.DbTestBase;

/** Tydenni objednavani symboly na terminalech 2 a 21: objednani, vymena za druhy chod, zruseni. */
class ClasicalTest extends DbTestBase {

    /** Pondeli pristiho tydne. */
    static final String MON = "DATE_ADD(CURDATE(), INTERVAL 7 - WEEKDAY(CURDATE()) DAY)";

    static String line(TerminalCommonInterface t, int pos) {
        return t.getDisplay().getEXPosition(pos).trim();
    }

    static String orders() {
        // MON adds 7 - WEEKDAY days to today, with Monday as 0, so a Monday gives the Monday a
        // week later and a Sunday gives the next day; IFNULL turns no orders into an empty string.
        return jdbc.queryForObject("SELECT IFNULL(GROUP_CONCAT(CONCAT(Chod_Id, ':', Kusu)), '') FROM tobjednavky "
                + "WHERE Stravnik_Id = 1 AND Vydejna_Id = 1 AND Datum = " + MON, String.class);
    }

    @Test
    void objednaAZrusiSymbolem() {
        clean("rtr_setting", "rtr_terminals", "rtr_sablony", "tobjednavky", "tchody", "tcenik", "tkategorie",
                "tplatby", "tdruhplatby", "tuzaverka", "jidlo");
        // A settings row must exist for setting() to have a row to update.
        jdbc.update("INSERT INTO rtr_setting (ID) VALUES (1)");
        jdbc.update("INSERT INTO tkategorie (Kategorie_Id) VALUES (1)");
        diner(1, "0000a001", 1);
        jdbc.update("INSERT INTO tdruhplatby VALUES (1, 'Vklad', 1)");
        jdbc.update("INSERT INTO tplatby (Stravnik_Id, Castka, DruhPlatby_Id) VALUES (1, 100, 1)");
        // obed (symbol O) 1 a 2 za 30 Kc
        for (int i = 1; i <= 2; i++) {
            jdbc.update("INSERT INTO tchody (Chod_Id, ChodTxt, CisloChodu, SymbolTerminalu) VALUES (?, ?, ?, 'O')",
                    20 + i, "Obed" + i, i);
            jdbc.update("INSERT INTO tcenik (Chod_Id, Kategorie_Id, Cena1VcetneDPH, Cena2VcetneDPH, PlatnostCenyOd) "
                    + "VALUES (?, 1, 30, 30, '2000-01-01')", 20 + i);
            jdbc.update("INSERT INTO rtr_sablony (variant, id_misto, platiOd, objednatdo, zrusitdo) "
                    + "VALUES (?, 1, '2000-01-01', '23:59:59', '23:59:59')", 20 + i);
        }
        // Both terminals sit in place 1, the id_misto of the templates, and in instance 2, which
        // terminals(2) loads.
        jdbc.update("INSERT INTO rtr_terminals (ID, adress, Type, place_id, instanceNumber) VALUES (2, 2, 2, 1, 2), (21, 21, 21, 1, 2)");
        List<TerminalCommonInterface> ts = terminals(2);

        TerminalCommonInterface t = ts.get(0);
        assertEquals(1, read(t, "0000a001", 0x81));
        assertEquals("Jan Novak1", line(t, 8));
        assertEquals(1, read(t, "0f000000", 0x01));
        assertEquals("Pristi tyden", line(t, 8));
        assertEquals(1, read(t, "0a000000", 0x01));
        assertEquals("21:1", orders());
        assertEquals("Po   1  Ct   0", line(t, 3));
        // Credit after one lunch at 30: 100 - 30 = 70.
        assertEquals("St   0     70 Kc", line(t, 7));
        assertEquals(1, read(t, "1a000000", 0x01));
        // Key 1a replaces the order with course 22 rather than adding a second row.
        assertEquals("22:1", orders());
        assertEquals("Po   2  Ct   0", line(t, 3));
        assertEquals(1, read(t, "01000000", 0x01));
        // Cancelling removes the row, so orders() is empty again.
        assertEquals("", orders());
        assertEquals("Po   0  Ct   0", line(t, 3));

        t = ts.get(1);
        assertEquals(1, read(t, "0000a001", 0x81));
        read(t, "0f000000", 0x01);
        read(t, "0a000000", 0x01);
        // The same keys on terminal 21 give the same single order.
        assertEquals("21:1", orders());

        // snidane (S) po limitu zruseni a bez jidelnicku nebrani zruseni a objednani obeda
        jdbc.update("INSERT INTO tchody (Chod_Id, ChodTxt, CisloChodu, SymbolTerminalu) VALUES (20, 'Snídaně', 1, 'S')");
        jdbc.update("INSERT INTO tcenik (Chod_Id, Kategorie_Id, PlatnostCenyOd) VALUES (20, 1, '2000-01-01')");
        jdbc.update("INSERT INTO rtr_sablony (variant, id_misto, platiOd, objednatdo, zrusitdo, daysZrusit) "
                + "VALUES (20, 1, '2000-01-01', '23:59:59', '23:59:59', 10)");
        // Only course 21 gets an approved menu entry for that Monday, with up to 9 portions.
        jdbc.update("INSERT INTO jidlo (datum, id_misto, cid, schvaleno, maxPorci) VALUES (" + MON + ", 1, 21, 1, 9)");
        setting("checkJidelnicek", 1);
        // Terminals are loaded again so that their GlobalSetting sees checkJidelnicek = 1.
        t = terminals(2).get(0);
        assertEquals(1, read(t, "0000a001", 0x81));
        read(t, "0f000000", 0x01);
        read(t, "2a000000", 0x01);
        assertEquals("Vse", line(t, 8));
        read(t, "01000000", 0x01);
        assertEquals("", orders());
        read(t, "0a000000", 0x01);
        assertEquals("21:1", orders());
        setting("checkJidelnicek", 0);
    }
}
