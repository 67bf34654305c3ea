package galrirex.terminals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import galrirex.DbTestBase;

/** Vydejni terminal (typ 1): vydej dnesni objednavky, odmitnuti a servisni klavesa 7a s porcemi a watchStamp. */
class VydejTest extends DbTestBase {

    private static final String CHIP = "0a000001";

    @BeforeEach
    void data() {
        clean("tobjednavky", "tchody", "tkategorie", "rtr_sablony", "rtr_meals", "rtr_messes", "rtr_terminals",
                "tcipy", "tstravnici", "tstravnicistat");
        setting("watchTerminals", 0);
        setting("runMesses", 0);
        jdbc.update("INSERT INTO tkategorie (Kategorie_Id, velikostPorce) VALUES (1, 0), (2, 2)");
        jdbc.update("INSERT INTO tchody (Chod_Id, ChodTxt, ZkratkaChodu, CisloChodu) VALUES (1, 'Obed', 'O1', 1), (2, 'Polevka', 'P2', 2)");
        jdbc.update("INSERT INTO rtr_sablony (variant, id_misto, Priority, vydejod, vydejdo) VALUES "
                + "(1, 1, 1, '00:00:00', '23:59:59'), (2, 1, 2, '00:00:00', '23:59:59')");
        jdbc.update("INSERT INTO rtr_terminals (ID, adress, Type, place_id, instanceNumber) VALUES (101, 17, 1, 1, 901)");
        jdbc.update("INSERT INTO rtr_meals (terminal_id, meal_id, vydejod, vydejdo) VALUES (101, 1, '00:00:00', '23:59:59')");
        diner(1, CHIP, 1);
    }

    private static void order(int diner, int meal, int kusu, int vydano, int days) {
        jdbc.update("INSERT INTO tobjednavky (Stravnik_Id, Vydejna_Id, Datum, Chod_Id, Kusu, VydanoKusu) "
                + "VALUES (?, 1, DATE_ADD(CURDATE(), INTERVAL ? DAY), ?, ?, ?)", diner, days, meal, kusu, vydano);
    }

    private static int issued(int meal) {
        return jdbc.queryForObject("SELECT VydanoKusu FROM tobjednavky WHERE Stravnik_Id = 1 AND Chod_Id = ?", Integer.class, meal);
    }

    @Test
    void issuesOnceThenAlreadyIssued() {
        order(1, 1, 1, 0, 0);
        TerminalCommonInterface t = terminals(901).get(0);
        assertEquals(1, read(t, CHIP, 0x81));
        assertEquals("Jan Novak1      ", t.getDisplay().getEXPosition(1));
        assertEquals("Obed          \u0001\u0000", t.getDisplay().getEXPosition(3));
        assertEquals(1, t.getMealBeep());
        assertEquals(1, issued(1));
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM tobjednavky WHERE VydanoZdroj = 4 "
                + "AND VydejPrvniDatum = CURDATE() AND VydejPosledniCas IS NOT NULL", Integer.class));

        assertEquals(0, read(t, CHIP, 0x81));
        assertEquals("Už vydáno     \u000f\u0000", t.getDisplay().getEXPosition(3));
        assertTrue(t.getDisplay().getEXPosition(1).matches("\\d\\d:\\d\\d:\\d\\d--O1:1ks"), t.getDisplay().getEXPosition(1));
        assertEquals(1, issued(1));
    }

    @Test
    void refusesUnknownChipMissingOrderAndMealOfOtherTerminal() {
        TerminalCommonInterface t = terminals(901).get(0);
        assertEquals(0, read(t, "0bad0bad", 0x81));
        assertEquals("0bad0bad        ", t.getDisplay().getEXPosition(1));
        assertEquals("Čip nenalezen \u000e\u0000", t.getDisplay().getEXPosition(3));

        assertEquals(0, read(t, CHIP, 0x81));
        assertEquals("NEOBJEDNÁNO   \u0000\u0000", t.getDisplay().getEXPosition(3));

        // polevka patri terminalu jen mimo soucasny cas vydeje
        jdbc.update("INSERT INTO rtr_meals (terminal_id, meal_id, vydejod, vydejdo) "
                + "VALUES (101, 2, ADDTIME(CURTIME(), '01:00:00'), ADDTIME(CURTIME(), '02:00:00'))");
        order(1, 2, 1, 0, 0);
        assertEquals(0, read(t, CHIP, 0x81));
        assertEquals("Jiný terminál \u000b\u0000", t.getDisplay().getEXPosition(3));
        assertEquals(0, issued(2));

        // povolena objednavka s nizsi prioritou se vyda
        order(1, 1, 1, 0, 0);
        assertEquals(1, read(t, CHIP, 0x81));
        assertEquals("Obed          \u0001\u0000", t.getDisplay().getEXPosition(3));
        assertEquals(1, issued(1));
        assertEquals(0, issued(2));
    }

    @Test
    void serviceKeyShowsPortionsAndReadStampsWatch() {
        setting("watchTerminals", 1);
        setting("runMesses", 1);
        diner(2, "0a000002", 2);
        order(1, 1, 2, 1, 0);
        order(2, 2, 1, 0, 0);
        order(1, 1, 5, 0, -1);
        jdbc.update("INSERT INTO rtr_messes (terminal_id, showposition, meal_id, showrest, velikostPorce) VALUES "
                + "(101, 1, 1, 0, 0), (101, 5, 1, 1, 0), (101, 3, 2, 1, 2), (101, 7, 2, 1, 1), (102, 2, 1, 0, 0)");
        TerminalCommonInterface t = terminals(901).get(0);
        assertNull(jdbc.queryForObject("SELECT watchStamp FROM rtr_terminals WHERE ID = 101", Object.class));

        assertEquals(-2, read(t, "7a000000", 0x01));
        assertTrue(t.getDisplay().getClear());
        assertEquals("0001000100000000", t.getDisplay().getEXPosition(4));
        assertEquals("0001000000000000", t.getDisplay().getEXPosition(5));
        assertNotNull(jdbc.queryForObject("SELECT watchStamp FROM rtr_terminals WHERE ID = 101 "
                + "AND watchStamp >= NOW() - INTERVAL 1 MINUTE", Object.class));

        // runMesses: pocty u kazdeho cteni, uz po vydeji
        assertEquals(1, read(t, CHIP, 0x81));
        assertEquals("0002000000000000", t.getDisplay().getEXPosition(4));
    }
}
