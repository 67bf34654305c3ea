/*
 * Checks the type 100 attendance terminal. A key selects arrival or departure, then the chip is
 * looked up in j03user of a second database and a row is written to zw_commes. Unknown chips and
 * database failures must return 0 and write nothing.
 */
package galrirex.terminals;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import galrirex.DbTestBase;
import galrirex.database.DBManager;

/** Typ 100: dochazka do databaze MarkTime (klavesa prichod/odchod, pak cip). */
class MarkTimeTest extends DbTestBase {

    private JdbcTemplate markTime;

    @BeforeEach
    void data() {
        clean("rtr_terminals", "rtr_buttons");
        // Attendance rows live in the database behind the DBManagerMSSQL bean, not in the main
        // one.
        markTime = new JdbcTemplate(((DBManager) ctx.getBean("DBManagerMSSQL")).getDataSource());
        markTime.execute("DELETE FROM zw_commes");
        markTime.execute("DELETE FROM j03user");
        jdbc.update("INSERT INTO rtr_terminals (ID, adress, Type, instanceNumber) VALUES (100, 1, 100, 100)");
        // Button 1 of terminal 100 maps to 7, which appears as type_id 7 on the arrival row.
        jdbc.update("INSERT INTO rtr_buttons (terminal_id, button, meal_id) VALUES (100, 1, 7)");
        // The chip is stored in upper case while frames carry lower case; the test expects a match
        // and a lower-case chipCode in zw_commes.
        markTime.update("INSERT INTO j03user (j03ID, j03Name, j03chipcode) VALUES (5, 'Jan Novak', 'A1B2C3D4')");
    }

    @Test
    void prichodOdchodANeznamyCip() {
        TerminalCommonInterface t = terminals(100).get(0);
        // prichod: klavesa 01 (typ pruchodu z rtr_buttons), pak cip
        assertEquals(1, read(t, "01000000", 0x01));
        assertEquals(1, read(t, "a1b2c3d4", 0x81));
        assertEquals("Jan Novak", t.getDisplay().getEXPosition(1).trim());
        // cip, ktery MarkTime nezna: nic se nezapise
        assertEquals(0, read(t, "0badc0de", 0x81));
        assertEquals("Čip nenalezen", t.getDisplay().getEXPosition(1).trim());
        assertEquals("0badc0de", t.getDisplay().getEXPosition(2).trim());
        // odchod: klavesa 06 bez typu v rtr_buttons
        read(t, "06000000", 0x01);
        assertEquals(1, read(t, "a1b2c3d4", 0x81));
        // Rows by id: an arrival with type 7, then a departure with type 0 for key 06, which has
        // no button row. Both are for user 5 and dated within the last minute.
        assertEquals(Arrays.asList("1,7,a1b2c3d4,5,TRUE", "2,0,a1b2c3d4,5,TRUE"), markTime.queryForList(
                "SELECT CONCAT_WS(',', inOut, type_id, chipCode, user_id, date > DATEADD(MINUTE, -1, NOW()))"
                        + " FROM zw_commes ORDER BY id", String.class));
    }

    @Test
    void chybaDatabaze() {
        TerminalCommonInterface t = terminals(100).get(0);
        // tlacitka nelze nacist: prichod bez typu pruchodu
        jdbc.execute("RENAME TABLE rtr_buttons TO chybi_rtr_buttons");
        try {
            assertEquals(1, read(t, "01000000", 0x01));
        } finally {
            // Renamed back in finally so later tests still find rtr_buttons.
            jdbc.execute("RENAME TABLE chybi_rtr_buttons TO rtr_buttons");
        }
        // MarkTime zapis odmitne: cip nesmi projit jako zapsany
        markTime.execute("DROP TABLE zw_commes");
        assertEquals(0, read(t, "a1b2c3d4", 0x81));
    }
}
