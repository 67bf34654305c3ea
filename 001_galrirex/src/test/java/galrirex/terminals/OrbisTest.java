/*
 * Drives the Orbis access terminals of types 1050 to 1053 and the fake type 0 against a real
 * database. data() inserts six terminals that share instance number 1050, and the clovek helper
 * adds a person whose chip code is derived from the id. Each test feeds chip reads through read
 * and checks both the returned result and the rows written to log_terminalu. Helpers cover a
 * repeated frame and a table that is briefly renamed away, so the failure paths can be exercised.
 */
package galrirex.terminals;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import galrirex.DbTestBase;

/** Typy 1050-1053 (pristup Orbis a predani cipu) a 0 (Fake). */
class OrbisTest extends DbTestBase {

    /**
     * Terminals loaded for instance 1050, picked by index so that index i matches row i of the
     * data() table; the expected log in klub confirms that index 3 and index 4 are type 1052 in
     * modes 1 and 2.
     */
    private List<TerminalCommonInterface> t;

    @BeforeEach
    void data() {
        clean("rtr_terminals", "clovek", "ucastnik", "log_terminalu");
        // Each pair is {Type, Mode}, and row i becomes terminal ID 1050+i at address i+1, so the
        // type 1050 terminal at index 1 sits at address 2.
        int[][] rows = {{0, 0}, {1050, 0}, {1051, 0}, {1052, 1}, {1052, 2}, {1053, 0}};
        for (int i = 0; i < rows.length; i++) {
            jdbc.update("INSERT INTO rtr_terminals (ID, adress, Type, Mode, instanceNumber) VALUES (?, ?, ?, ?, 1050)",
                    1050 + i, i + 1, rows[i][0], rows[i][1]);
        }
        t = terminals(1050);
    }

    /** Clovek s cipem c00000id; vek v letech. */
    private static String clovek(int id, int areal, int orgove, int typ, int vek) {
        // The id is zero-padded to seven digits, so id 12 gives c0000012.
        String chip = String.format("c%07d", id);
        // The birth date is vek years before today, which is why klub refuses age 17 but admits
        // age 30.
        jdbc.update("INSERT INTO clovek (id, prezdivka, jmeno, prijmeni, chip, vstup_do_arealu, vstup_k_orgum, typ_cloveka,"
                + " datum_narozeni) VALUES (?, 'Kuba', 'Jakub', 'Novak', ?, ?, ?, ?, DATE_SUB(CURDATE(), INTERVAL ? YEAR))",
                id, chip, areal, orgove, typ, vek);
        return chip;
    }

    private static List<String> log(int type) {
        // Each row reads clovek_id,mode,result in insertion order, and an unknown chip is logged
        // with clovek_id 0, as seen in areal.
        return jdbc.queryForList("SELECT CONCAT_WS(',', clovek_id, mode, result) FROM log_terminalu WHERE type = ? ORDER BY id",
                String.class, type);
    }

    /** Terminal bez odpovedi posle zpravu znovu na adresu 51. */
    private static int znovu(TerminalCommonInterface tci, String chip) {
        byte[] f = frame(chip, 0x81, tci.getAdress());
        // Raises the first and the last byte of a normal read frame by 50 each; the tests expect
        // -4 for such a frame.
        f[0] += 50;
        f[f.length - 1] += 50;
        return tci.doAction(f);
    }

    /** Cteni cipu, kdyz databaze tabulku nenajde. */
    private static int bezTabulky(String tabulka, TerminalCommonInterface tci, String chip) {
        // Renaming the table makes every query on it fail, so read takes the database-error path,
        // which the tests expect to answer 0.
        jdbc.execute("RENAME TABLE " + tabulka + " TO chybi_" + tabulka);
        try {
            return read(tci, chip, 0x81);
        } finally {
            // The rename is undone in finally, so a read that throws still leaves the table in
            // place for later steps and tests.
            jdbc.execute("RENAME TABLE chybi_" + tabulka + " TO " + tabulka);
        }
    }

    @Test
    void opakovanaZpravaAChybaDatabaze() {
        String chip = clovek(1, 0, 0, 0, 30);
        assertEquals(1, read(t.get(1), chip, 0x81));
        // The log still holds one row afterwards, so the repeated frame is not logged.
        assertEquals(-4, znovu(t.get(1), chip));
        assertEquals(Arrays.asList("1,0,1"), log(1050));
        assertEquals(1, read(t.get(5), "c0ffee01", 0x81));
        assertEquals(-4, znovu(t.get(5), "c0ffee01"));
        assertEquals(0, bezTabulky("clovek", t.get(1), chip));
        // vedouci 11 smi dovnitr, jen kdyz databaze ukaze druheho vedouciho venku
        String vedouci = clovek(11, 0, 0, 5, 40);
        clovek(12, 0, 0, 5, 40);
        jdbc.update("INSERT INTO ucastnik (clovek, vyprava) VALUES (11, 9), (12, 9)");
        // With either ucastnik or log_terminalu missing the leader is refused; once both exist and
        // no log row shows leader 12 inside, leader 11 is admitted.
        assertEquals(0, bezTabulky("ucastnik", t.get(3), vedouci));
        assertEquals(0, bezTabulky("log_terminalu", t.get(3), vedouci));
        assertEquals(1, read(t.get(3), vedouci, 0x81));
    }

    @Test
    void areal() {
        assertEquals(1, read(t.get(1), clovek(1, 0, 0, 0, 30), 0x81));
        // vstup_do_arealu set to -1 refuses even a known person.
        assertEquals(0, read(t.get(1), clovek(2, -1, 0, 0, 30), 0x81));
        assertEquals(0, read(t.get(1), "0badc0de", 0x81));
        assertEquals(Arrays.asList("1,0,1", "2,0,0", "0,0,0"), log(1050));
    }

    @Test
    void organizatori() {
        assertEquals(1, read(t.get(2), clovek(1, 0, 0, 1, 30), 0x81));
        // Type 3 is admitted only with vstup_k_orgum 1 (person 3), while -1 refuses even type 1
        // (person 4).
        assertEquals(0, read(t.get(2), clovek(2, 0, 0, 3, 30), 0x81));
        assertEquals(1, read(t.get(2), clovek(3, 0, 1, 3, 30), 0x81));
        assertEquals(0, read(t.get(2), clovek(4, 0, -1, 1, 30), 0x81));
        assertEquals(Arrays.asList("1,0,1", "2,0,0", "3,0,1", "4,0,0"), log(1051));
    }

    @Test
    void klub() {
        assertEquals(1, read(t.get(3), clovek(1, 0, 0, 0, 30), 0x81));
        assertEquals(0, read(t.get(3), clovek(2, 0, 0, 0, 17), 0x81));
        // vedouci vypravy 9: druhy vedouci (12) je podle logu v klubu
        String vedouci = clovek(11, 0, 0, 5, 40);
        String druhy = clovek(12, 0, 0, 5, 40);
        jdbc.update("INSERT INTO ucastnik (clovek, vyprava) VALUES (11, 9), (12, 9)");
        // Places leader 12 inside the club an hour ago (mode 1, result 1), which blocks leader 11
        // of the same vyprava 9.
        jdbc.update("INSERT INTO log_terminalu (cas, chip, type, mode, result, clovek_id) VALUES"
                + " (NOW() - INTERVAL 1 HOUR, ?, 1052, 1, 1, 12)", druhy);
        assertEquals(0, read(t.get(3), vedouci, 0x81));
        // Leader 12 leaves through the mode 2 terminal and 11 is admitted next; the expected log
        // includes the manual row for 12 between the other rows.
        assertEquals(1, read(t.get(4), druhy, 0x81));
        assertEquals(1, read(t.get(3), vedouci, 0x81));
        assertEquals(Arrays.asList("1,1,1", "2,1,0", "12,1,1", "11,1,0", "12,2,1", "11,1,1"), log(1052));
    }

    @Test
    void predaniCipuAFake() throws Exception {
        CompletableFuture<String> chip = new CompletableFuture<String>();
        TerminalOrbisStrip2Chip strip = (TerminalOrbisStrip2Chip) t.get(5);
        // The future completes when the strip terminal hands over a chip, and get waits at most 5
        // seconds so a missing event fails the test instead of hanging it.
        strip.addChipListener(e -> chip.complete(e.getChipCode()));
        assertEquals(1, read(strip, "c0ffee01", 0x81));
        assertEquals("c0ffee01", chip.get(5, TimeUnit.SECONDS));
        // Index 0 is the type 0 fake, and it admits the same chip.
        assertEquals(1, read(t.get(0), "c0ffee01", 0x81));
    }
}
