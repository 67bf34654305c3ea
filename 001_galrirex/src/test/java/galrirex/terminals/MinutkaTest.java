/*
 * Sets up diner 1 with 100 and diner 2 with 10 of credit, and course 31 at 30 on button 11 of
 * terminal 4. It then buys by key and chip and checks the refusal, the issued order row and the
 * credit left.
 */
package galrirex.terminals;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import galrirex.DbTestBase;

/** Terminal 4 (minutka): tlacitko chodu a cip koupi a rovnou vyda jidlo, pri nedostatku kreditu odmitne, dalsi nakup navysi objednavku. */
class MinutkaTest extends DbTestBase {

    @Test
    void koupiAVyda() {
        clean("rtr_setting", "rtr_terminals", "rtr_buttons", "tobjednavky", "tchody", "tcenik", "tkategorie",
                "tplatby", "tdruhplatby", "tuzaverka");
        // Restarting the counter makes the first order id 1.
        jdbc.execute("ALTER TABLE tobjednavky AUTO_INCREMENT = 1");
        jdbc.update("INSERT INTO rtr_setting (ID) VALUES (1)");
        jdbc.update("INSERT INTO tkategorie (Kategorie_Id) VALUES (1)");
        diner(1, "0000a001", 1);
        diner(2, "0000a002", 1);
        jdbc.update("INSERT INTO tdruhplatby VALUES (1, 'Vklad', 1)");
        jdbc.update("INSERT INTO tplatby (Stravnik_Id, Castka, DruhPlatby_Id) VALUES (1, 100, 1), (2, 10, 1)");
        jdbc.update("INSERT INTO tchody (Chod_Id, ChodTxt) VALUES (31, 'Rizek')");
        jdbc.update("INSERT INTO tcenik (Chod_Id, Kategorie_Id, Cena1VcetneDPH, Cena2VcetneDPH, PlatnostCenyOd) "
                + "VALUES (31, 1, 30, 30, '2000-01-01')");
        // Button 11 is key 0a in the frames below.
        jdbc.update("INSERT INTO rtr_buttons (terminal_id, button, meal_id) VALUES (4, 11, 31)");
        jdbc.update("INSERT INTO rtr_terminals (ID, adress, Type, place_id, instanceNumber) VALUES (4, 4, 4, 1, 4)");
        TerminalCommonInterface t = terminals(4).get(0);
        // Each order shows as diner:course:pieces:issued, and the result is empty when there are
        // none.
        String orders = "SELECT IFNULL(GROUP_CONCAT(CONCAT(Stravnik_Id, ':', Chod_Id, ':', Kusu, ':', VydanoKusu)), '') "
                + "FROM tobjednavky WHERE Vydejna_Id = 1 AND Datum = CURDATE()";

        // The key alone returns -2 and shows the course; the purchase happens on the chip that
        // follows.
        assertEquals(-2, read(t, "0a000000", 0x01));
        assertEquals("Rizek", t.getDisplay().getEXPosition(3).substring(0, 14).trim());
        // Diner 2 has 10, below the price of 30, so the chip is refused and no row is written.
        assertEquals(0, read(t, "0000a002", 0x81));
        assertEquals("Není kredit", t.getDisplay().getEXPosition(3).substring(0, 14).trim());
        assertEquals("", jdbc.queryForObject(orders, String.class));

        assertEquals(-2, read(t, "0a000000", 0x01));
        assertEquals(1, read(t, "0000a001", 0x81));
        assertEquals("1:31:1:1", jdbc.queryForObject(orders, String.class));
        assertEquals("Rizek", t.getDisplay().getEXPosition(3).substring(0, 14).trim());
        // Credit left: 100 - 30 = 70.
        assertEquals("   70", t.getDisplay().getEXPosition(2));
        // druhy nakup tehoz chodu: objednavka 1 (vse vydano) se navysi
        assertEquals(-2, read(t, "0a000000", 0x01));
        assertEquals(1, read(t, "0000a001", 0x81));
        // The same row grows to 2 pieces, both issued; a second row would show two entries.
        assertEquals("1:31:2:2", jdbc.queryForObject(orders, String.class));
    }
}
