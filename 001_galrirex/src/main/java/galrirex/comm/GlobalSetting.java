/*
 * Loads the program's feature switches once, in the constructor, from the newest row of the
 * rtr_setting table and then serves them through getters. Each column is read separately so a
 * missing column falls back to its own default, and if the query fails or the table is empty every
 * field keeps its initializer value. Only watchTerminals can be changed afterwards.
 */
package galrirex.comm;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import galrirex.database.DBManager;

public class GlobalSetting {

    /**
     * Initial values are the defaults used when no row is found or the query fails:
     * checkJidelnicek, saturday_sunday and onlyOneMessPerMeal start true, the others false.
     */
    private boolean checkJidelnicek = true;
    private boolean saturday_sunday = true;
    private boolean onlyOneMessPerDay;
    private boolean onlyOneMessPerMeal = true;
    private boolean useDonation;
    private boolean runMesses;
    private boolean useRelations;
    private boolean watchTerminals;



    static Logger logger = Logger.getLogger(GlobalSetting.class);
    private DBManager dbmanager;

    public GlobalSetting(DBManager db){
        dbmanager = db;
        Statement stm = dbmanager.getStatement();
        ResultSet rs = null;
        try
        {
            // Only the row with the highest ID is read, so inserting a new settings row replaces
            // the previous one without deleting it.
            rs = stm.executeQuery("SELECT * FROM rtr_setting ORDER BY ID DESC LIMIT 1");
            rs.beforeFirst();
            // Runs at most once because of the LIMIT; with an empty table it runs zero times and
            // no flag is changed.
            while (rs.next()) {
                try {
                    // Each column has its own try, so a column absent from the table, where
                    // getBoolean throws SQLException, only resets that one flag instead of
                    // aborting the whole load.
                    checkJidelnicek = rs.getBoolean("checkJidelnicek");
                } catch (SQLException e) {
                        logger.warn("Nebylo nalezeno chceckJidelnicek. Nastavuji na true.");
                        checkJidelnicek = true;
                    }
                try {
                    saturday_sunday = rs.getBoolean("saturday_sunday");
                } catch (SQLException e) {
                        logger.warn("Nebylo nalezeno saturday_sunday. Nastavuji na true.");
                        saturday_sunday = true;
                    }
                try {
                        onlyOneMessPerDay = rs.getBoolean("onlyOneMessPerDay");
                    } catch (SQLException e) {
                        logger.warn("Nebylo nalezeno onlyOneMessPerDay. Nastavuji na false.");
                        onlyOneMessPerDay = false;
                    }
                try {
                            onlyOneMessPerMeal = rs.getBoolean("onlyOneMessPerMeal");
                    } catch (SQLException e) {
                        logger.warn("Nebylo nalezeno onlyOneMessPerMeal. Nastavuji na false.");
                        onlyOneMessPerMeal = true;
                    }
                try {
                        useDonation = rs.getBoolean("useDonation");
                    } catch (SQLException e) {
                        logger.warn("Nebylo nalezeno useDonation. Nastavuji na false.");
                        useDonation = false;
                    }
                try {
                        useRelations = rs.getBoolean("useRelations");
                    } catch (SQLException e) {
                        logger.warn("Nebylo nalezeno useRelations. Nastavuji na false.");
                        useRelations = false;
                    }
                try {
                            runMesses = rs.getBoolean("runMesses");
                    } catch (SQLException e) {
                        logger.warn("Nebylo nalezeno runMesses. Nastavuji na false.");
                        runMesses = false;
                    }
                try {
                            watchTerminals = rs.getBoolean("watchTerminals");
                    } catch (SQLException e) {
                        logger.warn("Nebylo nalezeno watchTerminals. Nastavuji na false.");
                        watchTerminals = false;
                    }

            // The summary is inside the loop, so it is logged only when a row was actually read.
            logger.info("------------------ Program setting ------------------");
            logger.info("Kontrolovat schvaleny jidelnicek -- "+getCheckJidelnicek());
            logger.info("Povoleny jidla o vikendech -- "+ getSaturdaySunday());
            logger.info("Jen jedno jidlo na chod -- " + getOnlyOneMessPerMeal());
            logger.info("Pouzivat dotace -- " + getUseDonation());
            logger.info("Pouzivat relace mezi chody -- " + getUseRelations());
            logger.info("Prubezne posilani poctu porci -- " + getRunMesses());
            logger.info("Sledovani dostupnosti terminalu -- " + isWatchTerminals());
            logger.info("-------------------------------------------------------");
            }
            rs.close();
            rs = null;
        } catch(SQLException ex){
            logger.error("Neznama chyba pri vyhledavani prikazu v databazi.", ex);
        } finally {
                rs  = null;
                // The statement is closed on every path, and a failure while closing is swallowed
                // so it cannot replace the outcome of the load.
                try { stm.close(); } catch(SQLException e) {}
                stm = null;
        }
    }

    public boolean getCheckJidelnicek(){ return checkJidelnicek; }
    public boolean getSaturdaySunday(){ return saturday_sunday; }
    public boolean getOnlyOneMessPerMeal(){ return onlyOneMessPerMeal; }
    public boolean getUseDonation(){ return useDonation; }
    public boolean getUseRelations(){ return useRelations; }
    /**
     * The only setter: watchTerminals can be switched at runtime, while the other flags stay as
     * loaded.
     */
    public void setWatchTerminals(boolean watchTerminals){ this.watchTerminals = watchTerminals; }

    public boolean isWatchTerminals() {
        return watchTerminals;
    }
    public boolean getRunMesses(){ return runMesses; }

}
