/*
 * Checks that a type 1024 terminal in mode 2 admits only a chip listed in tChips and reports
 * segment 8 on acceptance or 14 on refusal. It writes a tRequests row only for the accepted chip.
 */
package galrirex.terminals;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import galrirex.DbTestBase;

/** Typ 1024: zadost o pruchod do tRequests jen pro cip z tChips. */
class PeviTest extends DbTestBase {

    @BeforeEach
    void data() {
        clean("rtr_terminals", "tChips", "tRequests");
        jdbc.update("INSERT INTO rtr_terminals (ID, adress, Type, Mode, instanceNumber) VALUES (1024, 1, 1024, 2, 1024)");
        jdbc.update("INSERT INTO tChips (ChipNumber) VALUES ('a1b2c3d4')");
    }

    @Test
    void zadostJenProZnamyCip() {
        TerminalCommonInterface t = terminals(1024).get(0);
        assertEquals(1, read(t, "a1b2c3d4", 0x81));
        assertEquals(8, t.getSegment());
        assertEquals(0, read(t, "0badc0de", 0x81));
        assertEquals(14, t.getSegment());
        // The last column is 1 when Date lies within the last minute, and a single row proves that
        // the refused chip wrote nothing.
        assertEquals(Arrays.asList("a1b2c3d4,02,81,1"), jdbc.queryForList(
                "SELECT CONCAT_WS(',', ChipNumber, Type, Reader, Date > NOW() - INTERVAL 1 MINUTE) FROM tRequests",
                String.class));
    }
}
