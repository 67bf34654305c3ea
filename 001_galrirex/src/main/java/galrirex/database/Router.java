/*
 * Builds the list of terminal objects for one program instance from the rtr_terminals table.
 * getTerminalAdresses selects the rows whose instanceNumber matches, ordered by address, and turns
 * each row into the terminal class chosen by its Type column. Each terminal gets the row's
 * address, type, display flag, place and ID, plus the resetAfter and volume values given to the
 * constructor. Some types also receive the Mode column, and two receive a configuration string.
 * The statement comes from the DBManager passed in and is closed when the method finishes.
 */
package galrirex.database;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import galrirex.terminals.TerminalClasical;
import galrirex.terminals.TerminalClassicalMoreMeals;
import galrirex.terminals.TerminalCommonInterface;
import galrirex.terminals.TerminalDochazkaMarkTime;
import galrirex.terminals.TerminalFake;
import galrirex.terminals.TerminalInformacni;
import galrirex.terminals.TerminalInformacniNoLimit;
import galrirex.terminals.TerminalMinutka;
import galrirex.terminals.TerminalObjednavka;
import galrirex.terminals.TerminalObjednavkaMoreMesses;
import galrirex.terminals.TerminalObjednavkaPrinter;
import galrirex.terminals.TerminalOrbisPristupAreal;
import galrirex.terminals.TerminalOrbisPristupKlub;
import galrirex.terminals.TerminalOrbisPristupOrganizatori;
import galrirex.terminals.TerminalOrbisStrip2Chip;
import galrirex.terminals.TerminalPevi;
import galrirex.terminals.TerminalVydej;

public class Router {
    
    static Logger logger = Logger.getLogger(Router.class);
    /**
     * Supplies the statement for the query, so its connection must be open before
     * getTerminalAdresses is called.
     */
    private DBManager dbmanager;
    private int instanceNumber;
    /**
     * resetAfter and volume are not used here except to be passed unchanged to every terminal but
     * the fake one.
     */
    private int resetAfter;
    private String volume;
    
    public Router(DBManager db, int instanceNumber, int resetAfter, String volume) {
        this.dbmanager = db;
        this.instanceNumber = instanceNumber;
        this.resetAfter = resetAfter;
        this.volume = volume;
    }
    
    /**
     * Returns one terminal per row with a recognised Type, in address order. A null statement
     * yields an empty list. An SQL error part-way through leaves only the terminals built so far,
     * so the list alone does not show whether the read was complete.
     */
    public List<TerminalCommonInterface> getTerminalAdresses() {
        
        // Default configuration string handed to Type 2 and 21 terminals when their row has no
        // configuration value.
        String configuration = "S,Sd,O,So,V";     //puvodni konfigurace
        List<TerminalCommonInterface> adresses = new ArrayList<TerminalCommonInterface>();
        
        Statement stm = dbmanager.getStatement();
        if (stm == null) return adresses;
        ResultSet rs;
        try {
            // Filtering and ordering are done in SQL, so the returned list follows this instance's
            // rows in address order.
            rs = stm.executeQuery("SELECT * FROM rtr_terminals WHERE instanceNumber = " + this.instanceNumber + " "
                    + "ORDER BY Adress");
            rs.beforeFirst();
            while (rs.next()) {
                // Reset on each row so that a configuration read from one Type 2 or 21 row is not
                // carried over to a later row whose configuration is null.
                configuration = "S,Sd,O,So,V";     //puvodni konfigurace
                // Logged before the type is checked, so rows with an unmatched Type are still
                // logged here although no terminal is added for them.
                logger.info("Pridavam terminal s adresou: " + rs.getString("adress"));
                // There is no default branch, so a Type value not listed below adds nothing and
                // the row is skipped silently.
                switch (rs.getInt("Type")) {
                    case 0://Fake
                        // The fake terminal is built without any column values, resetAfter or
                        // volume.
                        adresses.add(new TerminalFake());
                        break;
                    case 1://Vydejni
                        // Type 1 takes no Mode or configuration column, even when the row has
                        // them.
                        adresses.add(new TerminalVydej(
                                rs.getInt("adress"),
                                rs.getInt("Type"),
                                rs.getBoolean("hasGraphicalDisplay"),
                                rs.getInt("place_id"),
                                rs.getInt("ID"),
                                resetAfter,
                                volume
                                ));
                        break;
                    case 2://Prvni vydejni
                        // A null column keeps the default set at the top of the loop; any other
                        // value is passed on as it is.
                        if (rs.getString("configuration")!=null) {
                            configuration = rs.getString("configuration");
                        }
                        // The argument order differs from Type 1: Mode comes between place_id and
                        // ID, and configuration is appended last.
                        adresses.add(new TerminalClasical(
                                rs.getInt("adress"),
                                rs.getInt("Type"),
                                rs.getBoolean("hasGraphicalDisplay"),
                                rs.getInt("place_id"),
                                rs.getInt("Mode"),
                                rs.getInt("ID"),
                                resetAfter,
                                volume,
                                configuration));
                        break;
                    case 21://Prvni vydejni MORE MEALS
                        if (rs.getString("configuration")!=null) {
                            configuration = rs.getString("configuration");
                        }
                        // Built from the same columns in the same order as Type 2; only the
                        // terminal class differs.
                        adresses.add(new TerminalClassicalMoreMeals(
                                rs.getInt("adress"),
                                rs.getInt("Type"),
                                rs.getBoolean("hasGraphicalDisplay"),
                                rs.getInt("place_id"),
                                rs.getInt("Mode"),
                                rs.getInt("ID"),
                                resetAfter,
                                volume,
                                configuration));
                        break;
                    case 3:
                        // Types 3, 31, 4, 5, 6, 7 and 100 all use the same seven-argument shape as
                        // Type 1, with no Mode or configuration.
                        adresses.add(new TerminalInformacni(
                                rs.getInt("adress"),
                                rs.getInt("Type"),
                                rs.getBoolean("hasGraphicalDisplay"),
                                rs.getInt("place_id"),
                                rs.getInt("ID"),
                                resetAfter,
                                volume)
                                );
                        break;
                    case 31://Informacni bez limitu
                        adresses.add(new TerminalInformacniNoLimit(
                                rs.getInt("adress"),
                                rs.getInt("Type"),
                                rs.getBoolean("hasGraphicalDisplay"),
                                rs.getInt("place_id"),
                                rs.getInt("ID"),
                                resetAfter,
                                volume));
                        break;
                    case 4:
                        adresses.add(new TerminalMinutka(
                                rs.getInt("adress"),
                                rs.getInt("Type"),
                                rs.getBoolean("hasGraphicalDisplay"),
                                rs.getInt("place_id"),
                                rs.getInt("ID"),
                                resetAfter,
                                volume));
                        break;
                    case 5:
                        adresses.add(new TerminalObjednavka(
                                rs.getInt("adress"),
                                rs.getInt("Type"),
                                rs.getBoolean("hasGraphicalDisplay"),
                                rs.getInt("place_id"),
                                rs.getInt("ID"),
                                resetAfter,
                                volume));
                        break;
                    case 6:
                        adresses.add(new TerminalObjednavkaMoreMesses(
                                rs.getInt("adress"),
                                rs.getInt("Type"),
                                rs.getBoolean("hasGraphicalDisplay"),
                                rs.getInt("place_id"),
                                rs.getInt("ID"),
                                resetAfter,
                                volume));
                        break;
                    case 7:
                        adresses.add(new TerminalObjednavkaPrinter(
                                rs.getInt("adress"),
                                rs.getInt("Type"),
                                rs.getBoolean("hasGraphicalDisplay"),
                                rs.getInt("place_id"),
                                rs.getInt("ID"),
                                resetAfter,
                                volume));
                        break;
                    case 100:
                        adresses.add(new TerminalDochazkaMarkTime(
                                rs.getInt("adress"),
                                rs.getInt("Type"),
                                rs.getBoolean("hasGraphicalDisplay"),
                                rs.getInt("place_id"),
                                rs.getInt("ID"),
                                resetAfter,
                                volume));
                        break;
                    case 1024:
                        // Types 1024 and 1050 to 1053 add the Mode column between place_id and ID
                        // but take no configuration.
                        adresses.add(new TerminalPevi(rs.getInt("adress"),
                                rs.getInt("Type"),
                                rs.getBoolean("hasGraphicalDisplay"),
                                rs.getInt("place_id"),
                                rs.getInt("Mode"),
                                rs.getInt("ID"),
                                resetAfter,
                                volume));
                        break;
                    case 1050:
                        adresses.add(new TerminalOrbisPristupAreal(rs.getInt("adress"),
                                rs.getInt("Type"),
                                rs.getBoolean("hasGraphicalDisplay"),
                                rs.getInt("place_id"),
                                rs.getInt("Mode"),
                                rs.getInt("ID"),
                                resetAfter,
                                volume));
                        break;
                    case 1051:
                        adresses.add(new TerminalOrbisPristupOrganizatori(rs.getInt("adress"),
                                rs.getInt("Type"),
                                rs.getBoolean("hasGraphicalDisplay"),
                                rs.getInt("place_id"),
                                rs.getInt("Mode"),
                                rs.getInt("ID"),
                                resetAfter,
                                volume));
                        break;
                    case 1052:
                        adresses.add(new TerminalOrbisPristupKlub(rs.getInt("adress"),
                                rs.getInt("Type"),
                                rs.getBoolean("hasGraphicalDisplay"),
                                rs.getInt("place_id"),
                                rs.getInt("Mode"),
                                rs.getInt("ID"),
                                resetAfter,
                                volume));
                        break;
                    case 1053:
                        adresses.add(new TerminalOrbisStrip2Chip(rs.getInt("adress"),
                                rs.getInt("Type"),
                                rs.getBoolean("hasGraphicalDisplay"),
                                rs.getInt("place_id"),
                                rs.getInt("Mode"),
                                rs.getInt("ID"),
                                resetAfter,
                                volume));
                        break;
                }
            }
            // Reached only when the loop finishes. If an SQLException comes first, the result set
            // is closed together with its statement in the finally block.
            rs.close();
        } catch (SQLException ex) {
            // The exception is logged and not rethrown, so the method still returns the partly
            // filled list.
            logger.error("Neznama chyba pri vyhledavani prikazu v databazi.", ex);
        } finally {
            rs = null;
            try {
                // Runs on both paths. A failure to close is ignored, so it cannot turn into an
                // exception that replaces the list being returned.
                stm.close();
            } catch (SQLException e) {}
            stm = null;
        }
        
        
        return adresses;
    } // end of getTerminalAdresses()
}
