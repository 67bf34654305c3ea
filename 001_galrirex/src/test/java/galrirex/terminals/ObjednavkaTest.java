package galrirex.terminals;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import cz.telroto.galrirex.utility.DateFunction;
import galrirex.DbTestBase;
import galrirex.comm.OrderLimit;
import galrirex.termutils.TerminalData;

/** Objednavkove terminaly 5, 6, 7: objednani a zruseni tlacitky, pravidla objednani, dotovane kusy (rewritePrices). */
class ObjednavkaTest extends DbTestBase {

    /** Den tlacitka 01: dnes, je-li pondeli, jinak nejblizsi pondeli. */
    static final String MON = "DATE_ADD(CURDATE(), INTERVAL (7 - WEEKDAY(CURDATE())) % 7 DAY)";

    @BeforeEach
    void data() {
        clean("rtr_setting", "rtr_terminals", "rtr_buttons", "rtr_sablony", "rtr_relations", "tobjednavky", "tchody",
                "tcenik", "jidlo", "tkategorie", "tvydejny", "tplatby", "tdruhplatby", "tuzaverka");
        jdbc.update("INSERT INTO rtr_setting (ID) VALUES (1)");
        jdbc.update("INSERT INTO tvydejny VALUES (1, 'Jidelna')");
        jdbc.update("INSERT INTO tkategorie (Kategorie_Id, pocetDot) VALUES (1, 1)");
        diner(1, "0000a001", 1);
        jdbc.update("INSERT INTO tdruhplatby VALUES (1, 'Vklad', 1)");
        jdbc.update("INSERT INTO tplatby (Stravnik_Id, Castka, DruhPlatby_Id) VALUES (1, 100, 1)");
        // chody 1..3 na tlacitkach 0a, 0b, 0c (11..13) terminalu 5, 6, 7; terminal 6 ma chod 2 i jako druhe jidlo 0a (111)
        String[] names = {"Obed", "Polevka", "Steak"};
        // The steak at 500 exceeds the credit of 100, which the credit refusal relies on.
        int[] prices = {30, 10, 500};
        for (int i = 1; i <= 3; i++) {
            jdbc.update("INSERT INTO tchody (Chod_Id, ChodTxt, TypChodu) VALUES (?, ?, ?)", i, names[i - 1], i);
            jdbc.update("INSERT INTO tcenik (Chod_Id, Kategorie_Id, Cena1VcetneDPH, Cena2VcetneDPH, PlatnostCenyOd) "
                    + "VALUES (?, 1, ?, ?, '2000-01-01')", i, prices[i - 1], prices[i - 1]);
            jdbc.update("INSERT INTO rtr_sablony (variant, id_misto, platiOd, objednatdo, zrusitdo) "
                    + "VALUES (?, 1, '2000-01-01', '23:59:59', '23:59:59')", i);
            for (int term = 5; term <= 7; term++) {
                jdbc.update("INSERT INTO rtr_buttons (terminal_id, button, meal_id) VALUES (?, ?, ?)", term, 10 + i, i);
            }
        }
        jdbc.update("INSERT INTO rtr_buttons (terminal_id, button, meal_id) VALUES (6, 111, 2)");
        jdbc.update("INSERT INTO rtr_terminals (ID, adress, Type, place_id, instanceNumber) VALUES (5, 5, 5, 1, 5), "
                + "(6, 6, 6, 1, 5), (7, 7, 7, 1, 5)");
    }

    @AfterEach
    void defaults() {
        // Settings a test switched on go back to 0 even when the test fails.
        jdbc.update("UPDATE rtr_setting SET checkJidelnicek = 0, useDonation = 0, useRelations = 0");
    }

    /** Terminal daneho typu, jak ho nacte MainPort, s prihlasenym stravnikem. */
    static TerminalCommonInterface login(int type) {
        // Index type - 5 relies on the loaded list holding terminals 5, 6 and 7 in that order.
        TerminalCommonInterface t = terminals(5).get(type - 5);
        assertEquals(1, read(t, "0000a001", 0x81));
        assertEquals("Zvolte den", t.getDisplay().getEXPosition(6).trim());
        return t;
    }

    /** Stiskne klavesy; vraci vysledek posledni a text na radku 6. */
    static String keys(TerminalCommonInterface t, String... keys) {
        int result = 0;
        for (String key : keys) {
            result = read(t, key + "000000", 0x01);
        }
        return result + " " + t.getDisplay().getEXPosition(6).trim();
    }

    static int pieces(int meal) {
        // MON adds (7 - WEEKDAY) % 7 days, so a Monday gives today, a Tuesday 6 days later and a
        // Sunday 1 day later; IFNULL gives 0 when nothing is ordered.
        return jdbc.queryForObject("SELECT IFNULL(SUM(Kusu), 0) FROM tobjednavky WHERE Stravnik_Id = 1 AND Vydejna_Id = 1"
                + " AND Chod_Id = ? AND Datum = " + MON, Integer.class, meal);
    }

    @Test
    void objednaAZrusiDen() {
        TerminalCommonInterface t = login(5);
        assertEquals("1 Zvolte jídlo", keys(t, "01"));
        assertEquals(TerminalData.getWeekDayName(1), t.getDisplay().getEXPosition(3).split(" ")[0]);
        assertEquals("1 Obed:2ks", keys(t, "0a", "0a"));
        assertEquals("1 Objednáno 2ks", keys(t, "1f"));
        assertEquals(2, pieces(1));
        // No subsidy applies here: 100 - 2 × 30 = 40.
        assertEquals("   40", t.getDisplay().getEXPosition(2));
        assertEquals("1 Zrušeno 1ks", keys(t, "0a", "0f"));
        assertEquals(1, pieces(1));
        assertEquals("1 Zrušeno 1ks", keys(t, "0f"));
        // The last cancel deletes the row instead of leaving zero pieces, so a further cancel is
        // refused.
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM tobjednavky", Integer.class));
        assertEquals("-2 Nelze zrušit", keys(t, "0f"));
    }

    @Test
    void odmitneObjednani() {
        TerminalCommonInterface t = login(5);
        jdbc.update("UPDATE rtr_sablony SET daysObjednat = 10 WHERE variant = 1");
        // With daysObjednat = 10, course 1 is past its order limit.
        assertEquals("-2 Po limitu", keys(t, "01", "0a", "1f"));
        assertEquals("-2 Není kredit", keys(t, "0c", "1f"));
        jdbc.update("DELETE FROM rtr_sablony WHERE variant = 3");
        // Without a template, course 3 is refused as past the limit rather than for credit.
        assertEquals("-2 Po limitu", keys(t, "0c", "1f"));
        // absolutni limit 7: objednat do nedele pred tydnem jidla
        jdbc.update("UPDATE rtr_sablony SET daysObjednat = 7, absoluteLimitObjednat = 1 WHERE variant = 1");
        // The limit is read through the terminal and passed to the date helper with a fixed
        // Monday, so this check does not depend on today's date.
        OrderLimit limit = ((TerminalBaseObjednavka) t).getLimit(1, 1, 0);
        assertEquals("14.06.2026 23:59:00", DateFunction.getLastTimeOrderAbsoluteAsString(limit.getDaysObjednat(),
                limit.getMakeOrderTimeTo(), java.sql.Date.valueOf("2026-06-15")));
        // Limits are cleared so the later orders in this test are accepted.
        jdbc.update("UPDATE rtr_sablony SET daysObjednat = 0, absoluteLimitObjednat = 0");
        // polevka jen k obedu
        setting("useRelations", 1);
        jdbc.update("INSERT INTO rtr_relations (id_misto, mainChod, relationChod, count) VALUES (1, 1, 2, 1)");
        t = login(5);
        // Soup depends on lunch, so on its own it is refused; once lunch is ordered it is
        // accepted.
        assertEquals("-2 Závislý chod", keys(t, "01", "0b", "1f"));
        assertEquals("1 Objednáno 1ks", keys(t, "0a", "1f", "0b", "1f"));
        assertEquals(1, pieces(2));
        setting("checkJidelnicek", 1);
        // Logging in again rebuilds the GlobalSetting so it sees checkJidelnicek = 1.
        t = login(5);
        assertEquals("-2 Není jídelníček", keys(t, "01", "0a", "1f"));
        jdbc.update("INSERT INTO jidlo (datum, id_misto, cid, schvaleno, maxPorci) VALUES (" + MON + ", 1, 1, 1, 1)");
        // The menu allows one portion, already taken by the lunch ordered above, so the count
        // stays at 1.
        assertEquals("-2 Vyčerpán limit", keys(t, "0a", "1f"));
        assertEquals(1, pieces(1));
    }

    @Test
    void zavisleChody() {
        // polevka se objedna i zrusi s obedem, steak je k obedu bez automatu
        setting("useRelations", 1);
        jdbc.update("INSERT INTO rtr_relations (id_misto, mainChod, relationChod, count, auto) VALUES (1, 1, 2, 1, 1), (1, 1, 3, 1, 0)");
        TerminalCommonInterface t = login(5);
        assertEquals("1 Objednáno 1ks", keys(t, "01", "0a", "1f"));
        assertEquals(1, pieces(2));
        assertEquals("1 Zrušeno 1ks", keys(t, "0f"));
        // One cancel removes both the lunch and the automatically added soup.
        assertEquals(0, pieces(1) + pieces(2));
    }

    @Test
    void typ6DruhymStiskemDruheJidlo() {
        TerminalCommonInterface t = login(6);
        assertEquals("1 Polevka:1ks", keys(t, "01", "0a", "0a"));
        assertEquals("1 Objednáno 1ks", keys(t, "1f"));
        // The pieces confirm that nothing went to course 1.
        assertEquals(0, pieces(1));
        assertEquals(1, pieces(2));
    }

    @Test
    void dotaceRozdeliKusy() {
        setting("useDonation", 1);
        // pocetDot kategorie 1, PocetKusuDo ceniku 2: dotovany je jen jeden kus denne
        jdbc.update("UPDATE tcenik SET DotChod = 1, Cena1VcetneDPH = 20, PocetKusuDo = 2 WHERE Chod_Id = 1");
        TerminalCommonInterface t = login(5);
        assertEquals("1 Objednáno 2ks", keys(t, "01", "0a", "0a", "1f"));
        String c12 = "SELECT CONCAT(KusuC1, '/', KusuC2) FROM tobjednavky WHERE Chod_Id = 1";
        // With one subsidised piece per day, the two pieces split into one at 20 and one at 30,
        // leaving 100 - 50 = 50.
        assertEquals("1/1", jdbc.queryForObject(c12, String.class));
        assertEquals("   50", t.getDisplay().getEXPosition(2));
        assertEquals("1 Zrušeno 1ks", keys(t, "0a", "0f"));
        // Cancelling one piece removes the full-price one first.
        assertEquals("1/0", jdbc.queryForObject(c12, String.class));
        // denne 2 dotovane kusy, na typ chodu 1: po 3 obedech zbyva jeden na polevku
        jdbc.update("UPDATE tkategorie SET pocetDot = 2");
        jdbc.update("UPDATE tcenik SET DotChod = 1, PocetKusuDo = 1 WHERE Chod_Id <= 2");
        assertEquals("1 Objednáno 2ks", keys(t, "0a", "0a", "1f"));
        assertEquals("1 Objednáno 1ks", keys(t, "0b", "1f"));
        // Lunch already holds one subsidised piece, so the two new lunches are full price and the
        // soup takes the second daily subsidy: 1/2 for course 1 and 1/0 for course 2.
        assertEquals("1/2,1/0", jdbc.queryForObject("SELECT GROUP_CONCAT(CONCAT(KusuC1, '/', KusuC2) ORDER BY Chod_Id) "
                + "FROM tobjednavky", String.class));
    }

    @Test
    void dotaceKreditPoKusech() {
        setting("useDonation", 1);
        // kredit 70: dotovany kus 30 a plny 50 nestaci, jeden kus ano
        jdbc.update("UPDATE tplatby SET Castka = 70");
        jdbc.update("UPDATE tcenik SET DotChod = 1, Cena2VcetneDPH = 50, PocetKusuDo = 2 WHERE Chod_Id = 1");
        TerminalCommonInterface t = login(5);
        assertEquals("1 Obed:2ks", keys(t, "01", "0a", "0a"));
        // Two pieces would cost 30 + 50 = 80, more than 70, so nothing is ordered.
        assertEquals("-2 Není kredit", keys(t, "1f"));
        assertEquals(0, pieces(1));
        t = login(5);
        assertEquals("1 Objednáno 1ks", keys(t, "01", "0a", "1f"));
        // One subsidised piece at 30 leaves 70 - 30 = 40.
        assertEquals("   40", t.getDisplay().getEXPosition(2));
    }
}
