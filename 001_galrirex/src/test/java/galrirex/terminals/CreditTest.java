/*
 * Seeds diner 7 with payments, account closings, prices and orders so that a type 3 terminal shows
 * a known credit. The tests check that credit with and without subsidised pricing, with another
 * diner's newer closing present, and when the diner is found by evidence number.
 */
package galrirex.terminals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import galrirex.DbTestBase;

/** Kredit na displeji terminalu (JdbcSelectDao.getCredit) a vyhledani cipu podle evidencniho cisla (7b). */
class CreditTest extends DbTestBase {

    @BeforeEach
    void data() {
        clean("rtr_terminals", "rtr_sablony", "tkategorie", "tcipy", "tstravnici", "tstravnicistat", "tobjednavky",
                "tcenik", "tplatby", "tdruhplatby", "tuzaverka");
        // rtr_setting is not cleaned here, so the existing row is reset to no donation.
        setting("useDonation", 0);
        jdbc.update("INSERT INTO rtr_terminals (ID, adress, Type, place_id, instanceNumber) VALUES (41, 1, 3, 1, 41)");
        jdbc.update("INSERT INTO tkategorie (Kategorie_Id) VALUES (1)");
        diner(7, "0a0b0c07", 1);
        // platby: jen druhy na konto (200 + 50), uzaverka: posledni ke dnesku (100)
        jdbc.update("INSERT INTO tdruhplatby (DruhPlatby_Id, DruhPlatbyKonto) VALUES (1, 1), (2, 0)");
        jdbc.update("INSERT INTO tplatby (Stravnik_Id, Castka, DruhPlatby_Id) VALUES (7, 200, 1), (7, 50, 1), (7, 1000, 2)");
        jdbc.update("INSERT INTO tuzaverka (Stravnik_Id, DatumUzaverky, ZustatekKontaUz) VALUES (7, CURDATE() - INTERVAL 60 DAY, 40),"
                + " (7, CURDATE() - INTERVAL 30 DAY, 100), (7, CURDATE() + INTERVAL 10 DAY, 5000)");
        // cena 30 / 50, stara cena a cena jine kategorie se nepocitaji
        jdbc.update("INSERT INTO tcenik (Chod_Id, Kategorie_Id, Cena1VcetneDPH, Cena2VcetneDPH, PlatnostCenyOd, PlatnostCenyDo) VALUES"
                + " (1, 1, 30, 50, '2001-01-02', NULL), (1, 1, 1000, 1000, '2000-01-01', '2001-01-01'), (1, 2, 999, 999, '2000-01-01', NULL)");
        // 2 kusy (1 dotovany, 1 plny); vracena (zdroj 8) a neplatna objednavka se nepocitaji
        jdbc.update("INSERT INTO tobjednavky (Stravnik_Id, Vydejna_Id, Datum, Chod_Id, Kusu, KusuC1, KusuC2, ZdrojObj_Id, Platne) VALUES"
                + " (7, 1, CURDATE(), 1, 2, 1, 1, 4, 0), (7, 1, CURDATE() + INTERVAL 1 DAY, 1, 1, 0, 1, 8, 0),"
                + " (7, 1, CURDATE() + INTERVAL 2 DAY, 1, 1, 1, 0, 4, -1)");
    }

    @AfterEach
    void reset() {
        // Tests switch useDonation on, and resetting it leaves the shared database at its default
        // for other tests.
        setting("useDonation", 0);
    }

    @Test
    void creditWithAndWithoutDonation() {
        TerminalCommonInterface t = terminals(41).get(0);
        read(t, "0a0b0c07", 0x81);
        // The credit field is five characters wide and right aligned.
        assertEquals("  290", t.getDisplay().getEXPosition(2)); // 250 + 100 - 2 * 30
        setting("useDonation", 1);
        // Terminals are reloaded so the new GlobalSetting sees useDonation = 1; the two pieces are
        // then priced as one at 30 and one at 50.
        t = terminals(41).get(0);
        read(t, "0a0b0c07", 0x81);
        assertEquals("  270", t.getDisplay().getEXPosition(2)); // 250 + 100 - 30 - 50
    }

    @Test
    void newerClosingOfAnotherDiner() {
        // novejsi uzaverka jineho stravnika nesmi skryt uzaverku stravnika 7
        diner(8, "0a0b0c08", 1);
        jdbc.update("INSERT INTO tuzaverka (Stravnik_Id, DatumUzaverky, ZustatekKontaUz) VALUES (8, CURDATE() - INTERVAL 1 DAY, 7)");
        // Expecting the same 290 and 270 shows that diner 8's closing from yesterday is not used
        // for diner 7.
        creditWithAndWithoutDonation();
    }

    @Test
    void chipByEvidenceNumber() {
        TerminalCommonInterface t = terminals(41).get(0);
        // Key 7b with the remaining bytes 000007 looks up evidence number 7, which diner() set for
        // diner 7.
        read(t, "7b000007", 0x01);
        assertEquals("Jan Novak7", t.getDisplay().getEXPosition(1).trim());
        assertEquals("  290", t.getDisplay().getEXPosition(2));
        assertEquals(0, read(t, "7b000099", 0x01));
        assertEquals("#99", t.getDisplay().getEXPosition(1).trim());
        assertTrue(t.getDisplay().getEXPosition(3).startsWith("Čip nenalezen"));
    }
}
