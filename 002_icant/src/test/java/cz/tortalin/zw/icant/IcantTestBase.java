/*
 * Builds the shared fixture for iCanteen tests. jndi() connects using the galrirex JDBC properties
 * and publishes the DataSource under the JNDI name the application looks up. data() empties the
 * order-related tables, resets the rtr_setting flags and inserts one canteen, one category and two
 * meals priced for tomorrow; faces() then starts a fresh session and FacesContext. Subclasses add
 * diners with diner() and log in with login(). They then call page code that reaches the request,
 * session and response through FacesContext, and read the results back with orders() and messages.
 */
package cz.tortalin.zw.icant;

import cz.tortalin.zw.icant.db.GlobalSettingBean;
import cz.tortalin.zw.icant.functions.SecurityFunction;

import java.io.FileInputStream;
import java.io.InputStream;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.faces.application.FacesMessage;
import javax.faces.context.ExternalContext;
import javax.faces.context.ExternalContextWrapper;
import javax.faces.context.FacesContext;
import javax.faces.context.FacesContextWrapper;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/**
 * Spolecny zaklad testu iCanteen: DataSource java:comp/env/jdbc/CustomersDB podle ../001_galrirex/jdbc.properties,
 * FacesContext nad mock requestem se session (globalSettingBean jako na strankach) a zakladni data.
 */
public abstract class IcantTestBase {

    /**
     * The field is static and filled only while it is still null, so all subclasses in one run
     * share a single connection setup.
     */
    protected static JdbcTemplate jdbc;
    protected MockHttpServletRequest request;
    protected MockHttpServletResponse response;
    protected MockHttpSession session;
    /**
     * Collects the summary of each FacesMessage the code under test adds, in the order they
     * arrive.
     */
    protected final List<String> messages = new ArrayList<>();

    @BeforeAll
    static void jndi() throws Exception {
        if (jdbc == null) {
            Properties p = new Properties();
            // The path is relative, so tests must run with this module as the working directory
            // and 001_galrirex beside it.
            try (InputStream in = new FileInputStream("../001_galrirex/jdbc.properties")) {
                p.load(in);
            }
            DriverManagerDataSource ds = new DriverManagerDataSource(p.getProperty("jdbc.url"),
                    p.getProperty("jdbc.username"), p.getProperty("jdbc.password"));
            ds.setDriverClassName(p.getProperty("jdbc.driverClassName"));
            // Installs a fresh mock JNDI context, so a lookup of java:comp/env/jdbc/CustomersDB
            // returns this DataSource without an application server.
            SimpleNamingContextBuilder.emptyActivatedContextBuilder().bind("java:comp/env/jdbc/CustomersDB", ds);
            jdbc = new JdbcTemplate(ds);
        }
    }

    /** Vydejna 1, kategorie 1, chody 1 a 2 po 30 Kc na zitrek, limit chodu 1 do 23:59 dne, chodu 2 o 2 dny drive. */
    @BeforeEach
    void data() {
        // The tables are emptied first so the fixed ids inserted below cannot collide; tables not
        // listed here keep their rows.
        for (String t : new String[] {"tobjednavky", "tstravnici", "tstravnicistat", "tkategorie", "tvydejny", "tchody",
                "tcenik", "jidlo", "tplatby", "tdruhplatby", "tuzaverka", "rtr_sablony", "rtr_statistics"}) {
            jdbc.execute("DELETE FROM " + t);
        }
        // Turns the optional rules off so every test starts from the same settings, which
        // GlobalSettingBean then loads in faces().
        jdbc.update("UPDATE rtr_setting SET saturday_sunday = 1, useDonation = 0, useValidity = 0,"
                + " onlyOneMessPerDay = 0, onlyOneMessPerMeal = 0");
        jdbc.update("INSERT INTO tdruhplatby VALUES (1, 'Vklad', 1)");
        jdbc.update("INSERT INTO tkategorie (Kategorie_Id, KategorieTxt, pocetDot) VALUES (1, 'Zamestnanec', 1)");
        jdbc.update("INSERT INTO tvydejny VALUES (1, 'Vydejna A')");
        for (int c = 1; c <= 2; c++) {
            jdbc.update("INSERT INTO tchody (Chod_Id, ChodTxt, SymbolTerminalu, TypChodu) VALUES (?, ?, ?, 1)",
                    c, "Obed " + c, "" + c);
            jdbc.update("INSERT INTO tcenik (Chod_Id, Kategorie_Id, Cena1VcetneDPH, Cena2VcetneDPH, PlatnostCenyOd)"
                    + " VALUES (?, 1, 30, 30, '2000-01-01')", c);
            jdbc.update("INSERT INTO jidlo (datum, id_misto, cid, schvaleno) VALUES (?, 1, ?, 1)", day(1), c);
            // daysObjednat and daysZrusit are 2c-2, which is 0 for meal 1 and 2 for meal 2, giving
            // meal 2 its deadline two days earlier.
            jdbc.update("INSERT INTO rtr_sablony (variant, id_misto, platiOd, objednatdo, zrusitdo, daysObjednat,"
                    + " daysZrusit) VALUES (?, 1, '2000-01-01', '23:59:59', '23:59:59', ?, ?)", c, 2 * c - 2, 2 * c - 2);
        }
        // Must come after the rtr_setting update, because the new GlobalSettingBean loads the
        // settings when it is created.
        faces();
    }

    /** Nova session s globalSettingBean (nacte rtr_setting) a FacesContext nad ni. */
    protected void faces() {
        request = new MockHttpServletRequest();
        response = new MockHttpServletResponse();
        // getSession() creates the MockHttpSession, which the request returns on every later call.
        session = (MockHttpSession) request.getSession();
        session.setAttribute("globalSettingBean", new GlobalSettingBean());
        // The constructor registers the instance as current, so no reference needs to be kept.
        new Faces();
    }

    /** Den za n dni ve tvaru odkazu kalendare (napr. 2025-3-7). */
    protected static String day(int n) {
        return LocalDate.now().plusDays(n).format(DateTimeFormatter.ofPattern("yyyy-M-d"));
    }

    /** Stravnik id (kategorie 1, vydejna 1) s prihlasenim login:heslo a vkladem kredit Kc. */
    protected static void diner(int id, String login, int kredit) {
        jdbc.update("INSERT INTO tstravnici (Stravnik_Id, Kategorie_Id, PlatnostOd, StravnikGSM) VALUES (?, 1, '2000-01-01', '111')", id);
        // The surname is Novak plus the id (id 5 gives Novak5) and the password is always heslo,
        // so a test logs in with login:heslo.
        jdbc.update("INSERT INTO tstravnicistat (Stravnik_Id, StravnikJmeno, StravnikPrijmeni, StravnikLoginName,"
                + " StravnikPassword, defaultVydejna) VALUES (?, 'Jan', ?, ?, 'heslo', 1)", id, "Novak" + id, login);
        // The credit is one tplatby deposit of payment kind 1, the kind inserted in data().
        jdbc.update("INSERT INTO tplatby (Stravnik_Id, Castka, DruhPlatby_Id) VALUES (?, ?, 1)", id, kredit);
    }

    /** Prihlaseni jako pri Basic autentizaci; SecurityFunction do session jako session bean stranek. */
    protected SecurityFunction login(String userpass) throws Exception {
        SecurityFunction sf = new SecurityFunction();
        // A refused login throws, which stops the test at setup rather than at some later
        // assertion.
        if (!sf.allowUser(userpass, session)) {
            throw new IllegalStateException("neprihlasen " + userpass);
        }
        session.setAttribute("SecurityFunction", sf);
        return sf;
    }

    /** Radky tobjednavky stravnika jako mapy sloupcu. */
    protected static List<Map<String, Object>> orders(int stravnikId) {
        // Rows are ordered by Chod_Id, so when both meals are ordered index 0 is meal 1.
        return jdbc.queryForList("SELECT * FROM tobjednavky WHERE Stravnik_Id = ? ORDER BY Chod_Id", stravnikId);
    }

    /** FacesContext jen s tim, co kod vola: ExternalContext (request, session, response) a addMessage. */
    private class Faces extends FacesContextWrapper {

        private final ExternalContext external = new ExternalContextWrapper() {
            public ExternalContext getWrapped() {
                // getWrapped throws, so any ExternalContext method not overridden here fails with
                // UnsupportedOperationException.
                throw new UnsupportedOperationException();
            }

            public Object getSession(boolean create) {
                // Ignores create and reads the outer session field on each call.
                return session;
            }

            public Object getRequest() {
                return request;
            }

            public Object getResponse() {
                return response;
            }

            public Map<String, String> getRequestParameterMap() {
                // No request parameters are ever present.
                return Collections.emptyMap();
            }
        };

        Faces() {
            // Makes FacesContext.getCurrentInstance() on this thread return this context.
            setCurrentInstance(this);
        }

        public FacesContext getWrapped() {
            // Same guard as in the external context: any FacesContext call not overridden here
            // fails at once.
            throw new UnsupportedOperationException();
        }

        public ExternalContext getExternalContext() {
            return external;
        }

        public void addMessage(String clientId, FacesMessage message) {
            // Only the summary is kept, and the clientId and detail are dropped.
            messages.add(message.getSummary());
        }
    }
}
