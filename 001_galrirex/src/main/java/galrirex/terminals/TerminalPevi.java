/*
 * Records chip passes for Pevi: a chip found in tChips produces one row in tRequests carrying the
 * terminal mode and reader, and the display segment reports the outcome. doAction runs
 * basePrimaryCheck, then isPeviChipInDatabase, then the insert, so a chip missing from tChips
 * never reaches tRequests.
 */
package galrirex.terminals;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import galrirex.database.SQLParam;
import galrirex.termutils.Display;
import galrirex.termutils.MealOrder;

public class TerminalPevi extends TerminalBase implements TerminalCommonInterface {

    private static final String terminalName = "Pevi";
    /**
     * Written to the Type column: 1 as "01", 2 as "02", and any other value as an empty string.
     */
    private int mode;

    public TerminalPevi(int adr, int type, boolean hasTerminalGraphicalDisplay, int placeID, int mode, int id, int ra,
        String vol) {
        setHasAnswer(false);
        this.mode = mode;
        this.adress = adr;
        this.type = type;
        this.hasTerminalGraphicalDisplay = hasTerminalGraphicalDisplay;
        this.placeID = placeID;
        this.terminal_id = id;
        this.resetLockedTerminalAfter = ra;

        // vytvarim prazdny objekt mealorder aby byly nulovane ktere jidlo se ma vratit
        this.setMealOrder(new MealOrder(0, 0));
        this.setDisplay(new Display());
        this.setVolume(vol);
    }

    /**
     * Exceptions while clearing are printed to standard output and not rethrown.
     */
    public void nullData() {
        try {
            this.setHasAnswer(false);
            this.setChipCode(null);
            this.setStrReader(null);
            this.setUser(null);
        }
        catch (Exception e) {
            System.out.println("Chyba nulovani dat terminalu");
        }
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Returns the basePrimaryCheck code when that code is not 1, 0 for an unknown chip, -1 for a
     * failed insert and 1 on success. Segments 14, 29 and 8 match these cases.
     */
    public int doAction(byte[] byteBuffer) {

        int pchk = basePrimaryCheck(byteBuffer);
        if (pchk != 1) {
            return pchk;
        }

        LOGGER.info(getTerminalID() + " " + "Overuji cip");
        // isPeviChipInDatabase also returns -1 when its query fails, so a database error shows the
        // same segment 14 as an unknown chip.
        if (isPeviChipInDatabase(getChipCode()) == -1) {
            setSegment((byte) 14);
            return 0;
        }
        LOGGER.info(getTerminalID() + " " + "Cip overen");
        // zaznamenam zaznam do databaze

        String strTerminalMode = "";
        switch (getMode()) {
            case 1:
                strTerminalMode = "01";
                break;
            case 2:
                strTerminalMode = "02";
                break;
        }
        try {
            List<SQLParam> params = new ArrayList<SQLParam>();
            params.add(new SQLParam("ChipNumber", getChipCode(), "string"));
            params.add(new SQLParam("Type", strTerminalMode, "string"));
            params.add(new SQLParam("Reader", this.getStrReader(), "string"));
            // The Date column is filled by the database with NOW(), not by this terminal.
            dbmanager.doPreparedStatement("INSERT INTO tRequests (ChipNumber, Date, Type, Reader) Values (?,NOW(),?,?)",
                params);
            setSegment((byte) 8);
            LOGGER.info(getTerminalID() + " " + "Pridavam pruchod do pozadavku");
        }
        catch (SQLException ex) {
            // A failed insert is logged, shown as segment 29 and reported as -1, so no success
            // segment is set.
            LOGGER.error("Chyba v prepared statementu", ex);
            setSegment((byte) 29);
            return -1;
        }
        setSegment((byte) 8);
        return 1;

    }

    /**
     * Returns 1 when at least one tChips row has the chip number, and -1 otherwise, including when
     * the query throws.
     */
    private int isPeviChipInDatabase(String chipCode) {
        ResultSet rs = null;
        PreparedStatement stm = null;
        try {
            stm = dbmanager.getPreparedStatement("SELECT ID FROM tChips WHERE ChipNumber = ?");
            stm.setString(1, chipCode);
            rs = stm.executeQuery();
            rs.beforeFirst();
            if (rs.next()) {
                return 1;
            }
            else {
                LOGGER.info(getTerminalID() + " " + "Cip: " + chipCode + " nebyl nalezen v databazi");
                return -1;
            }
        }
        catch (SQLException ex) {
            LOGGER.error("Neznama chyba pri vyhledavani prikazu v databazi.", ex);
        }
        finally {
            try {
                if (rs != null) rs.close();
            }
            catch (SQLException e) {
                /* ignored */
            }
            rs = null;
            try {
                // The statement is closed in its own try block, so a failure while closing the
                // result set does not stop the statement from closing.
                stm.close();
            }
            catch (SQLException e) {
                /* ignored */
            }
            stm = null;
        }
        return -1;

    }

    public String getTerminalName() {
        return terminalName;
    }
}
