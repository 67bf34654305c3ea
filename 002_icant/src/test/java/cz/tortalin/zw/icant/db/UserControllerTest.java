/*
 * Exercises UserController actions for a logged-in diner against the test database: orders, the
 * burza exchange, credit and month spend, settings, and subsidy recomputation. Each test seeds
 * rows with jdbc, logs in and takes the controller from the login result, then checks return
 * values together with order rows read through oid and col and the credit the bean reports. The
 * expected sums follow from the seeded prices: one piece of course 1 lowers a credit of 80 to 50,
 * so it costs 30.
 */
package cz.tortalin.zw.icant.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.tortalin.zw.icant.IcantTestBase;
import cz.tortalin.zw.icant.functions.SecurityFunction;
import cz.tortalin.zw.icant.functions.StatisticsFunction;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;

/** Akce stranek pres UserController prihlaseneho stravnika: objednavky, burza, nastaveni, prepocet dotaci, statistiky. */
class UserControllerTest extends IcantTestBase {

    /**
     * With the seeded limits, course 1 can be ordered and changed on this date, while course 2 is
     * past both its order and cancel limits.
     */
    private static final String DAY = day(1);

    /**
     * Returns the order id as a string because the controller methods take it that way;
     * queryForObject fails unless exactly one row matches.
     */
    private static String oid(int stravnik, int chod) {
        return jdbc.queryForObject("SELECT Objednavka_Id FROM tobjednavky WHERE Stravnik_Id = ? AND Chod_Id = ?",
                String.class, stravnik, chod);
    }

    /**
     * Returns the value as the driver gives it, so assertEquals(1, ...) passes only when the
     * column comes back as an Integer.
     */
    private static Object col(String column, String oid) {
        return jdbc.queryForObject("SELECT " + column + " FROM tobjednavky WHERE Objednavka_Id = ?", Object.class, oid);
    }

    /**
     * Collects today's statistics as type to count; if a type repeated, the last row read would
     * win.
     */
    private static Map<Integer, Integer> stats() {
        Map<Integer, Integer> m = new HashMap<>();
        jdbc.query("SELECT type, count FROM rtr_statistics WHERE date = CURDATE()",
                rs -> { m.put(rs.getInt(1), rs.getInt(2)); });
        return m;
    }

    @Test
    void orderPlusMinusDeleteWithinLimitsAndCredit() throws Exception {
        diner(1, "novak", 80);
        UserController uc = login("novak:heslo").getUserController();
        assertTrue(uc.makeOrder(DAY, "1"));
        String oid = oid(1, 1);
        assertEquals(1, col("Kusu", oid));
        assertEquals(3, col("ZdrojObj_Id", oid));
        // The new one-piece order has source 3, and the recomputed credit drops from 80 to 50.
        assertEquals(50.0, uc.actualizeZustatekKreditu());
        assertTrue(uc.plusOrder(DAY, oid));
        assertEquals(2, col("Kusu", oid));
        assertEquals(20.0, uc.actualizeZustatekKreditu());
        // With 20 left, another 30 is refused both as a new order and as a plus, and the row keeps
        // 2 pieces.
        assertFalse(uc.makeOrder(DAY, "1"), "malo kreditu");
        assertFalse(uc.plusOrder(DAY, oid), "malo kreditu");
        assertEquals(2, col("Kusu", oid));
        assertTrue(uc.minusOrder(DAY, oid));
        assertEquals(1, col("Kusu", oid));
        assertEquals(50.0, uc.actualizeZustatekKreditu());
        assertFalse(uc.makeOrder(DAY, "2"), "po limitu objednani");
        assertEquals(1, orders(1).size());
        assertFalse(uc.hasNeplatneOrder(DAY, "1"));
        assertEquals("Vydejna A", uc.getVydejnaName("1"));
        // Deleting the last order gives the bean the full 80 back without a recompute call.
        assertTrue(uc.deleteOrder(DAY, oid));
        assertTrue(orders(1).isEmpty());
        assertEquals(80.0, uc.getUserBean().getZustatekKreditu());
        jdbc.update("INSERT INTO tchody (Chod_Id, ChodTxt, TypChodu) VALUES (3, 'Polevka', 2)");
        jdbc.update("INSERT INTO tcenik (Chod_Id, Kategorie_Id, Cena1VcetneDPH, Cena2VcetneDPH, PlatnostCenyOd)"
                + " VALUES (3, 1, 20, 20, '2000-01-01')");
        jdbc.update("INSERT INTO jidlo (datum, id_misto, cid, schvaleno) VALUES (?, 1, 3, 1)", DAY);
        jdbc.update("INSERT INTO rtr_sablony (variant, id_misto, platiOd, objednatdo, zrusitdo)"
                + " VALUES (3, 1, '2000-01-01', '23:59:59', '23:59:59')");
        // A soup of TypChodu 2 priced 20, with an approved menu at place 1 on DAY and a template,
        // makes the all-day order take course 1 and the soup: 80 - 30 - 20 = 30.
        assertTrue(uc.makeAllDayOrder(DAY, "1"), "cely den: chod 1 a jeden chod jineho typu");
        assertEquals(Arrays.asList(1, 3), jdbc.queryForList(
                "SELECT Chod_Id FROM tobjednavky WHERE Stravnik_Id = 1 ORDER BY Chod_Id", Integer.class));
        assertEquals(30.0, uc.actualizeZustatekKreditu());
        // Three makes (one single order and two from the all-day order), plus one each of plus,
        // minus and delete; the map equality shows that the refused calls add no entries.
        Map<Integer, Integer> expected = new HashMap<>();
        expected.put(StatisticsFunction.TYPE_MAKE, 3);
        expected.put(StatisticsFunction.TYPE_PLUS, 1);
        expected.put(StatisticsFunction.TYPE_MINUS, 1);
        expected.put(StatisticsFunction.TYPE_DELETE, 1);
        assertEquals(expected, stats());
    }

    @Test
    void allDayOrderTakesOnlyTheDaysApprovedMenuAtDinersPlace() throws Exception {
        diner(1, "novak", 200);
        jdbc.update("INSERT INTO tchody (Chod_Id, ChodTxt, TypChodu) VALUES (3, 'Polévka', 2), (4, 'Večeře', 3)");
        jdbc.update("INSERT INTO tcenik (Chod_Id, Kategorie_Id, Cena1VcetneDPH, Cena2VcetneDPH, PlatnostCenyOd)"
                + " VALUES (3, 1, 20, 20, '2000-01-01'), (4, 1, 40, 40, '2000-01-01')");
        jdbc.update("INSERT INTO rtr_sablony (variant, id_misto, platiOd, objednatdo, zrusitdo)"
                + " VALUES (3, 1, '2000-01-01', '23:59:59', '23:59:59'), (4, 1, '2000-01-01', '23:59:59', '23:59:59')");
        // Course 4 is offered only at place 2 on DAY, on day(2), or unapproved, so only course 3
        // joins course 1, and the credit is 200 - 30 - 20 = 150.
        jdbc.update("INSERT INTO jidlo (datum, id_misto, cid, schvaleno) VALUES (?, 1, 3, 1), (?, 2, 4, 1), (?, 1, 4, 1),"
                + " (?, 1, 4, 0)", DAY, DAY, day(2), DAY);
        UserController uc = login("novak:heslo").getUserController();
        assertTrue(uc.makeAllDayOrder(DAY, "1"));
        assertEquals(Arrays.asList(1, 3), jdbc.queryForList(
                "SELECT Chod_Id FROM tobjednavky WHERE Stravnik_Id = 1 ORDER BY Chod_Id", Integer.class));
        assertEquals(150.0, uc.actualizeZustatekKreditu());
    }

    @Test
    void deleteRefundsPrepaidOrderAndKeepsLimitAndValidity() throws Exception {
        diner(1, "novak", 0);
        // Two one-piece orders on DAY are inserted: course 1 with source 8 and course 2 with
        // source 3.
        jdbc.update("INSERT INTO tobjednavky (Stravnik_Id, Vydejna_Id, Datum, Chod_Id, Kusu, Platne, ZdrojObj_Id)"
                + " VALUES (1, 1, ?, 1, 1, 1, 8), (1, 1, ?, 2, 1, 1, 3)", DAY, DAY);
        UserController uc = login("novak:heslo").getUserController();
        assertEquals(-30.0, uc.getUserBean().getZustatekKreditu());
        assertTrue(uc.deleteOrder(DAY, oid(1, 1)));
        // Deleting the source-8 order writes a payment of 30 with ZpusobPlatby_Id 9 and moves the
        // bean's credit from -30 to 0.
        assertEquals(30.0, jdbc.queryForObject("SELECT Castka FROM tplatby WHERE ZpusobPlatby_Id = 9", Double.class));
        assertEquals(0.0, uc.getUserBean().getZustatekKreditu());
        String oid2 = oid(1, 2);
        // Course 2 is past its cancel limit, so both minus and delete are refused and its single
        // piece stays.
        assertFalse(uc.minusOrder(DAY, oid2), "po limitu zruseni");
        assertFalse(uc.deleteOrder(DAY, oid2), "po limitu zruseni");
        assertEquals(1, col("Kusu", oid2));

        ((GlobalSettingBean) session.getAttribute("globalSettingBean")).setUsePlatne(true);
        // A payment of 30 funds the new order; once usePlatne is set, the delete keeps the row
        // with Platne -1, hasNeplatneOrder reports it, and the credit returns to 30.
        jdbc.update("INSERT INTO tplatby (Stravnik_Id, Castka, DruhPlatby_Id) VALUES (1, 30, 1)");
        uc.actualizeZustatekKreditu();
        assertTrue(uc.makeOrder(DAY, "1"));
        assertTrue(uc.deleteOrder(DAY, oid(1, 1)));
        assertEquals(-1, col("Platne", oid(1, 1)));
        assertTrue(uc.hasNeplatneOrder(DAY, "1"));
        assertEquals(30.0, uc.actualizeZustatekKreditu());
    }

    @Test
    void exchangeOfferWithdrawAndTake() throws Exception {
        diner(1, "novak", 100);
        diner(2, "svoboda", 100);
        UserController uc1 = login("novak:heslo").getUserController();
        assertTrue(uc1.makeOrder(DAY, "1"));
        String oid = oid(1, 1);
        // plusBurza sets the Burza flag, and minusBurza withdraws the offer, so svoboda's take
        // then finds nothing and is not charged.
        assertTrue(uc1.plusBurza(DAY, oid));
        assertEquals(true, col("Burza", oid));
        assertTrue(uc1.minusBurza(DAY, oid));
        UserController uc2 = login("svoboda:heslo").getUserController();
        assertFalse(uc2.getBurza(DAY, "1", "1", "1"), "nic v burze");
        assertEquals(100.0, uc2.getUserBean().getZustatekKreditu());
        assertTrue(orders(2).isEmpty());
        assertTrue(uc1.plusBurza(DAY, oid));
        // After a new offer, the take moves the order: novak has none and is back at 100, while
        // svoboda holds one piece and is at 70.
        assertTrue(uc2.getBurza(DAY, "1", "1", "1"));
        assertTrue(orders(1).isEmpty());
        assertEquals(1, orders(2).get(0).get("Kusu"));
        assertEquals(70.0, uc2.getUserBean().getZustatekKreditu());
        assertEquals(100.0, uc1.actualizeZustatekKreditu());
        // The count of 4 matches the four successful burza calls: two offers, one withdrawal and
        // one take.
        assertEquals(4, stats().get(StatisticsFunction.TYPE_BURZA));
    }

    @Test
    void creditInBeanChangesOnlyByWhatWasDone() throws Exception {
        diner(1, "novak", 60);
        UserController uc = login("novak:heslo").getUserController();
        // The refused order leaves 60; one order followed by its removal also ends at 60, and a
        // second minus on the zero-piece row still returns true without changing the credit.
        assertFalse(uc.makeOrder(DAY, "2"), "po limitu objednani");
        assertEquals(60.0, uc.getUserBean().getZustatekKreditu());
        assertTrue(uc.makeOrder(DAY, "1"));
        String oid = oid(1, 1);
        assertTrue(uc.minusOrder(DAY, oid));
        assertTrue(uc.minusOrder(DAY, oid), "neni co odebrat");
        assertEquals(60.0, uc.getUserBean().getZustatekKreditu());
        // A row inserted directly shows only after actualizeZustatekKreditu recomputes 60 - 30 =
        // 30, and the refused minus on it keeps 30.
        jdbc.update("INSERT INTO tobjednavky (Stravnik_Id, Vydejna_Id, Datum, Chod_Id, Kusu, KusuC1, Platne, ZdrojObj_Id)"
                + " VALUES (1, 1, ?, 2, 1, 1, 1, 3)", DAY);
        assertEquals(30.0, uc.actualizeZustatekKreditu());
        assertFalse(uc.minusOrder(DAY, oid(1, 2)), "po limitu zruseni");
        assertEquals(30.0, uc.getUserBean().getZustatekKreditu());
        // A new controller given the same bean can act on the order, and its plus brings the
        // zero-piece row back to one piece.
        UserController fresh = new UserController();
        fresh.setUserBean(uc.getUserBean());
        assertTrue(fresh.plusOrder(DAY, oid));
        assertEquals(1, col("Kusu", oid));
    }

    @Test
    void creditTakesDinersOwnClosingAndMonthSpendItsLastDay() throws Exception {
        diner(1, "novak", 100);
        diner(2, "svoboda", 0);
        // Each diner has a closing; novak's balance of 50 at 2025-01-31 plus the credit of 100,
        // minus the 30 order of 2025-03-31, gives the expected 120.
        jdbc.update("INSERT INTO tuzaverka (Stravnik_Id, DatumUzaverky, ZustatekKontaUz) VALUES (1, '2025-01-31', 50),"
                + " (2, '2025-02-28', 20)");
        jdbc.update("INSERT INTO tobjednavky (Stravnik_Id, Vydejna_Id, Datum, Chod_Id, Kusu, KusuC1, Platne, ZdrojObj_Id)"
                + " VALUES (1, 1, '2025-03-31', 1, 1, 1, 1, 3)");
        UserController uc = login("novak:heslo").getUserController();
        assertEquals(120.0, uc.actualizeZustatekKreditu());
        ((GlobalSettingBean) session.getAttribute("globalSettingBean")).setUseDonation(true);
        // Turning on useDonation leaves this figure unchanged.
        assertEquals(120.0, uc.actualizeZustatekKreditu());
        // A second data source with the same URL and login sets the MySQL session variable
        // timestamp, so the month spend is computed as of the day in the assertion message and
        // includes the 31 March order of 30.
        DriverManagerDataSource ds = (DriverManagerDataSource) jdbc.getDataSource();
        DriverManagerDataSource march = new DriverManagerDataSource(ds.getUrl(), ds.getUsername(), ds.getPassword());
        Properties now = new Properties();
        now.setProperty("sessionVariables", "timestamp=1742040000");
        march.setConnectionProperties(now);
        SimpleNamingContextBuilder.getCurrentContextBuilder().bind("java:comp/env/jdbc/CustomersDB", march);
        try {
            assertEquals(30.0, uc.actualizeMesicniSpotreba(), "15. brezna 2025");
        } finally {
            // The original data source is bound back in finally so later code gets the usual
            // connection even when the assertion fails.
            SimpleNamingContextBuilder.getCurrentContextBuilder().bind("java:comp/env/jdbc/CustomersDB", ds);
        }
    }

    @Test
    void orderLimitTakesHighestPriorityTemplate() throws Exception {
        diner(1, "novak", 100);
        // A course 1 template with Priority 5 and daysZrusit 2 lets the order be made on DAY but
        // refuses its delete.
        jdbc.update("INSERT INTO rtr_sablony (variant, id_misto, platiOd, objednatdo, zrusitdo, daysZrusit, Priority)"
                + " VALUES (1, 1, '2000-01-01', '23:59:59', '23:59:59', 2, 5)");
        UserController uc = login("novak:heslo").getUserController();
        assertTrue(uc.makeOrder(DAY, "1"));
        assertFalse(uc.deleteOrder(DAY, oid(1, 1)), "po limitu zruseni sablony s vyssi prioritou");
    }

    @Test
    void settingsSavePhoneMailAndPasswordOnlyWithCurrentOne() throws Exception {
        diner(1, "novak", 0);
        UserController uc = login("novak:heslo").getUserController();
        UserBean u = uc.getUserBean();
        u.setMobil("777123456");
        u.setEmail("jan@firma.cz");
        // The settings action returns null and stores the phone and mail in tstravnici.
        assertNull(uc.userSaveSettingAction());
        assertEquals("777123456 jan@firma.cz", jdbc.queryForObject(
                "SELECT CONCAT(StravnikGSM, ' ', `StravnikE-Mail`) FROM tstravnici WHERE Stravnik_Id = 1", String.class));
        u.setPasswordcurrent("spatne");
        u.setPassword("nove");
        // With a wrong current password the change is refused, and the new password does not log
        // in.
        assertEquals("Zmena hesla se nezdarila - nezadano spravne stavajici heslo", uc.passwordSaveSettingAction());
        assertFalse(new SecurityFunction().allowUser("novak:nove", session));
        u.setPasswordcurrent("heslo");
        assertEquals("Zmena hesla byla uspesne provedena", uc.passwordSaveSettingAction());
        // The two password attempts leave two entries in messages, zmenenyUdaje becomes 1, and the
        // new password then logs in.
        assertEquals(2, messages.size());
        assertEquals(1, jdbc.queryForObject("SELECT zmenenyUdaje FROM tstravnicistat WHERE Stravnik_Id = 1", Integer.class));
        login("novak:nove");
    }

    @Test
    void serviceRecomputesSubsidies() throws Exception {
        jdbc.update("UPDATE rtr_setting SET useDonation = 1");
        // Course 1 gets DotChod 1, PocetKusuDo 1 and a second price of 50 before faces() and the
        // login.
        jdbc.update("UPDATE tcenik SET DotChod = 1, PocetKusuDo = 1, Cena2VcetneDPH = 50 WHERE Chod_Id = 1");
        faces();
        diner(1, "novak", 100);
        jdbc.update("INSERT INTO tobjednavky (Stravnik_Id, Vydejna_Id, Datum, Chod_Id, Kusu, Platne, ZdrojObj_Id)"
                + " VALUES (1, 1, ?, 1, 2, 1, 3)", DAY);
        UserController uc = login("novak:heslo").getUserController();
        assertEquals(100.0, uc.getUserBean().getZustatekKreditu());
        assertNull(uc.service_prepocetDotaciAction());
        String oid = oid(1, 1);
        // The recompute splits the two-piece order into one first-price and one second-price
        // piece, so the credit shown as 100 before it becomes 100 - 30 - 50 = 20.
        assertEquals(1, col("KusuC1", oid));
        assertEquals(1, col("KusuC2", oid));
        assertEquals(20.0, uc.actualizeZustatekKreditu());
    }
}
