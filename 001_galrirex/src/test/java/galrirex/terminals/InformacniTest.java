package galrirex.terminals;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import galrirex.DbTestBase;

/** Informacni terminaly: typ 3 ukaze objednavku v case vydeje bez vydani, typ 31 i mimo cas vydeje. */
class InformacniTest extends DbTestBase {

    private static final String CHIP = "0a000003";
    private List<TerminalCommonInterface> terminals;

    @BeforeEach
    void data() {
        clean("tobjednavky", "tchody", "tkategorie", "rtr_sablony", "rtr_meals", "rtr_terminals",
                "tcipy", "tstravnici", "tstravnicistat");
        setting("watchTerminals", 0);
        setting("runMesses", 0);
        jdbc.update("INSERT INTO tkategorie (Kategorie_Id) VALUES (1)");
        jdbc.update("INSERT INTO tchody (Chod_Id, ChodTxt, ZkratkaChodu, CisloChodu) VALUES (1, 'Polévka', 'O1', 1), (2, 'Guláš', 'P2', 2)");
        jdbc.update("INSERT INTO rtr_sablony (variant, id_misto, Priority, vydejod, vydejdo) VALUES "
                + "(1, 1, 2, '00:00:00', '23:59:59'), (2, 1, 1, '00:00:00', '23:59:59')");
        jdbc.update("INSERT INTO rtr_terminals (ID, adress, Type, place_id, instanceNumber) VALUES "
                + "(103, 17, 3, 1, 902), (131, 18, 31, 1, 902)");
        diner(3, CHIP, 1);
        jdbc.update("UPDATE tstravnicistat SET StravnikJmeno = 'Jiří', StravnikPrijmeni = 'Čech' WHERE Stravnik_Id = 3");
        order(1, 1);
        terminals = terminals(902);
    }

    private static void order(int meal, int kusu) {
        jdbc.update("INSERT INTO tobjednavky (Stravnik_Id, Vydejna_Id, Datum, Chod_Id, Kusu) VALUES (3, 1, CURDATE(), ?, ?)", meal, kusu);
    }

    @Test
    void showsOrderWithoutIssuing() {
        for (TerminalCommonInterface t : terminals) {
            assertEquals(1, read(t, CHIP, 0x81));
            assertEquals("Jiří Čech       ", t.getDisplay().getEXPosition(1));
            assertEquals("Polévka       \u0001\u0000", t.getDisplay().getEXPosition(3));
        }
        order(2, 2);
        TerminalCommonInterface t3 = terminals.get(0);
        assertEquals(1, read(t3, CHIP, 0x81));
        assertEquals("O1:1;P2:2     \u001d\u0000", t3.getDisplay().getEXPosition(3));
        assertEquals(0, jdbc.queryForObject("SELECT SUM(VydanoKusu) FROM tobjednavky", Integer.class));
    }

    @Test
    void onlyNoLimitShowsOutsideServingTime() {
        jdbc.update("UPDATE rtr_sablony SET vydejod = ADDTIME(CURTIME(), '01:00:00'), vydejdo = ADDTIME(CURTIME(), '02:00:00')");
        TerminalCommonInterface t3 = terminals.get(0), t31 = terminals.get(1);
        assertEquals(0, read(t3, CHIP, 0x81));
        assertEquals("NEOBJEDNÁNO   \u0000\u0000", t3.getDisplay().getEXPosition(3));
        assertEquals(1, read(t31, CHIP, 0x81));
        assertEquals("Polévka       \u0001\u0000", t31.getDisplay().getEXPosition(3));
    }
}
