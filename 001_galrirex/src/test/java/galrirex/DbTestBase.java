/*
 * Shared setup for the database tests. It builds the Spring context and one JdbcTemplate once per
 * JVM. Its helpers clear tables, set rtr_setting columns, insert a diner with a chip, and load and
 * prepare the terminals of one instance. Tests seed rows with these helpers, then call read, which
 * builds a reader frame with frame and passes it to a terminal's doAction, and finally assert on
 * the display or the tables.
 */
package galrirex;

import java.util.List;

import org.apache.log4j.xml.DOMConfigurator;
import org.junit.jupiter.api.BeforeAll;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

import galrirex.comm.GlobalSetting;
import galrirex.comm.Order;
import galrirex.database.DBManager;
import galrirex.database.Router;
import galrirex.terminals.TerminalCommonInterface;
import galrirex.util.StringConvertor;

/**
 * Spolecny zaklad testu: databaze galrirex (db/init.sh), kontext z beans.xml jako v Main
 * a terminaly sestavene tak, jak je sestavuje MainPort.
 */
public abstract class DbTestBase {

    protected static ClassPathXmlApplicationContext ctx;
    protected static DBManager db;
    protected static JdbcTemplate jdbc;

    @BeforeAll
    static void connect() {
        // Static fields outlive one test class, so only the first class builds the context and
        // later classes reuse it and its database connection.
        if (ctx == null) {
            DOMConfigurator.configure("src/log4j.xml");
            ctx = new ClassPathXmlApplicationContext("classpath:beans.xml");
            db = (DBManager) ctx.getBean("DBManager");
            // Setup SQL runs on the DBManager's own data source, so the code under test sees the
            // rows the tests insert.
            jdbc = new JdbcTemplate(db.getDataSource());
        }
    }

    /** Vyprazdni tabulky, ktere test plni. */
    protected static void clean(String... tables) {
        for (String table : tables) {
            jdbc.execute("DELETE FROM " + table);
        }
    }

    /** Nastavi jeden sloupec rtr_setting (GlobalSetting cte posledni radek). */
    protected static void setting(String column, int value) {
        // With no WHERE clause every row changes, and an empty table changes nothing, which is why
        // tests that clean rtr_setting insert a row first.
        jdbc.update("UPDATE rtr_setting SET " + column + " = ?", value);
    }

    /** Stravnik s platnym cipem: tcipy, tstravnici, tstravnicistat. */
    protected static void diner(int id, String chip, int category) {
        // Deleting first lets a test call diner again for the same id without piling up rows.
        jdbc.update("DELETE FROM tcipy WHERE Cip_Id = ?", id);
        jdbc.update("DELETE FROM tstravnici WHERE Stravnik_Id = ?", id);
        jdbc.update("DELETE FROM tstravnicistat WHERE Stravnik_Id = ?", id);
        jdbc.update("INSERT INTO tcipy (Cip_Id, CipKod, CipStav) VALUES (?, ?, 0)", id, chip);
        // One id serves as diner id, chip id and evidence number, so diner(7, ...) can also be
        // found by evidence number 7, and its surname becomes Novak7.
        jdbc.update("INSERT INTO tstravnici (Stravnik_Id, Kategorie_Id, Cip_Id, EvidCislo, PlatnostOd) VALUES (?, ?, ?, ?, '2000-01-01')",
                id, category, id, id);
        jdbc.update("INSERT INTO tstravnicistat (Stravnik_Id, StravnikJmeno, StravnikPrijmeni) VALUES (?, 'Jan', ?)",
                id, "Novak" + id);
    }

    /** Terminaly instance tak, jak je MainPort nacte z rtr_terminals a pripravi. */
    protected static List<TerminalCommonInterface> terminals(int instanceNumber) {
        // All terminals share one GlobalSetting read at this moment, so a test that changes
        // rtr_setting afterwards must call terminals again to see the change.
        List<TerminalCommonInterface> terminals = new Router(db, instanceNumber, 100, "-1").getTerminalAdresses();
        GlobalSetting gs = new GlobalSetting(db);
        for (TerminalCommonInterface tci : terminals) {
            tci.setApplicationContext(ctx);
            tci.setDBManager(db);
            tci.setGlobalSetting(gs);
            tci.init();
            tci.setPrinter(0, "/dev/lp0");
        }
        return terminals;
    }

    /** Zprava ctecky: [1][10]['H'][4 byty cipu][ctecka][adresa terminalu][CRC]. */
    protected static byte[] frame(String chipHex, int reader, int source) {
        byte[] data = new byte[6];
        for (int i = 0; i < 4; i++) {
            // chipHex needs at least eight hex digits, and each pair becomes one byte, so
            // "a1b2c3d4" gives a1 b2 c3 d4; a shorter or non-hex string throws.
            data[i] = (byte) Integer.parseInt(chipHex.substring(2 * i, 2 * i + 2), 16);
        }
        data[4] = (byte) reader;
        data[5] = (byte) source;
        Order order = new Order(1);
        order.setOrder(1, "H", data);
        return order.getByteOrder();
    }

    /** Preda terminalu zpravu jako MainPort.serialEvent: cip (ctecka 0x81) nebo klavesa (0x01). */
    protected static int read(TerminalCommonInterface tci, String chipHex, int reader) {
        byte[] frame = frame(chipHex, reader, tci.getAdress());
        // Hex characters 14 and 15 are byte 7 of the frame, the reader byte set by frame, e.g.
        // "81" for a chip and "01" for a key.
        tci.setStrReader(StringConvertor.toHexString(frame).substring(14, 16));
        return tci.doAction(frame);
    }
}
