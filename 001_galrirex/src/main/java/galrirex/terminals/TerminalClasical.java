/*
 * Runs an ordering terminal with a keypad and a text display. Each message comes into doAction: a
 * chip read (reader code "81") logs a user in or out, and a key press (reader code "01") is
 * decoded into a weekday, a course number and an action. The five-row chodSymbol table holds each
 * course symbol, whether it is selected and whether it is enabled. init rebuilds it from the
 * comma-separated configuration, and the course-group keys change the selection. Cancel and order
 * keys turn the chosen weekday and weekNumber into a day offset from today, run limit, menu and
 * credit checks, and then delete or insert rows in tobjednavky. refreshDisplayOrders and
 * composeDayOrders redraw the week's orders, and session state kept in fields between messages is
 * reset by nullData.
 */
package galrirex.terminals;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.StringTokenizer;

import galrirex.comm.OrderLimit;
import galrirex.database.SQLParam;
import galrirex.termutils.Display;
import galrirex.util.StringConvertor;

public class TerminalClasical extends TerminalBaseObjednavka implements TerminalCommonInterface {

    /**
     * Name returned by getTerminalName.
     */
    static private final String terminalName = "Classical";
    /**
     * Number of rows in chodSymbol and of characters in each day string built by composeDayOrders;
     * every loop over the table runs to this bound.
     */
    private static final int maxSymbols = 5;
    /**
     * Week offset the terminal falls back to; nullData copies it into weekNumber at the end of
     * each session.
     */
    private int impliciteWeek = 0;
    /**
     * Course number matched against CisloChodu in getChodId. decodeLastButtonTouched sets it to 1
     * for keys 01-06 and 0a-0e and to 2 for keys 1a-1e, so a key must be decoded before any course
     * id lookup in doAction.
     */
    private int chodNumber;
    /**
     * Weeks ahead of the current week that the day keys refer to, 0 meaning this week. This
     * initializer runs before the constructor body, while impliciteWeek is still 0, so the
     * constructor assigns it again.
     */
    protected int weekNumber = impliciteWeek;
    /**
     * Requested weekday with Monday as 1, set by the day keys.
     */
    protected int requestedDayNumber;
    protected String[][] chodSymbol;
    /**
     * Comma-separated list of terminal symbols that init writes into column 0 of chodSymbol in row
     * order; a token "X" disables its row.
     */
    protected String configuration;
    /**
     * Counts consecutive presses of key 2e, which alternates the selection between row 1 and row
     * 3.
     */
    protected int numberOfButtonTouched = 0;

    /**
     * Copies the terminal's identity and settings into inherited fields, stores the configuration
     * and volume and gives the terminal a fresh Display; chodSymbol is filled by init, not in this
     * body.
     */
    public TerminalClasical(int address, int type, boolean hasTerminalGraphicalDisplay, int placeID, int impliciteWeek, int id, int resetLockedAfter, 
            String vol, String configuration) {
        super();

        setHasAnswer(false);

        this.adress = address;
        this.type = type;
        this.hasTerminalGraphicalDisplay = hasTerminalGraphicalDisplay;
        this.placeID = placeID;
        this.terminal_id = id;
        this.resetLockedTerminalAfter = resetLockedAfter;

        this.impliciteWeek = impliciteWeek;
        // Overwrites the value the field initializer took from impliciteWeek before it was
        // assigned.
        this.weekNumber = impliciteWeek;

        this.configuration = configuration;
        this.setDisplay(new Display());
        this.setVolume(vol);

    }

    /**
     * Ends the current session: clears the chip, reader, display text, meal, user and stored chip,
     * blanks the display, returns to the default week and rebuilds chodSymbol. The user is cleared
     * before init runs, so the rebuilt table enables every non-X row without checking the price
     * list. Any exception is logged and swallowed, so a caller cannot tell whether the reset
     * finished.
     */
    @Override
    public
    void nullData() {
        try {
            super.setHasAnswer(false);
            super.setChipCode(null);
            super.setStrReader(null);
            super.setTempDisplayText(null);
            super.setMealId(0);
            super.setUser(null);
            super.setChipReadedForObjednavkaTerminal(null);
            this.getDisplay().nullDisplay();
            weekNumber = impliciteWeek;
            // Resetting the counter makes the next 2e press select row 1 again.
            numberOfButtonTouched = 0;
            this.init();

        } catch (Exception e) {
            LOGGER.error("Chyba nulovani dat terminalu", e);
        }
    }

    /**
     * Resets inherited state, then rebuilds chodSymbol in three steps: default symbols and enable
     * flags, one row per configuration token, then the default selection. Example: configuration
     * "S,X,O" with no user leaves rows 0 and 2 enabled and row 1 disabled, while rows 3 and 4 keep
     * their default symbols and disabled flags.
     */
    @Override
    public void init() {
        super.init();

        // columns: terminal symbol, selected ("true"/"false"), "enable"/"disable"
        chodSymbol = new String[maxSymbols][3];

        chodSymbol[0][0] = "S";
        chodSymbol[1][0] = "Sd";
        chodSymbol[2][0] = "O";
        chodSymbol[3][0] = "So";
        chodSymbol[4][0] = "V";
        chodSymbol[0][2] = "disable";
        chodSymbol[1][2] = "disable";
        chodSymbol[2][2] = "enable";
        chodSymbol[3][2] = "disable";
        chodSymbol[4][2] = "disable";

        // nextToken(",") makes commas the only delimiter from its first call on, so spaces inside
        // the list stay part of a token.
        StringTokenizer tempStringTokenizer = new StringTokenizer(configuration);
        int i = 0;
        // Rows fill from index 0 in token order; the table has five rows, so the configuration can
        // hold at most five tokens.
        while (tempStringTokenizer.hasMoreTokens()) {
            chodSymbol[i][0] = tempStringTokenizer.nextToken(",");

            // With a logged-in user a row is enabled only if existsCenik finds a current price
            // entry for its symbol in the user's category; without a user every non-X row is
            // enabled.
            if (this.getUser() != null) {
                chodSymbol[i][2] = chodSymbol[i][0].equalsIgnoreCase("X") ? "disable" : existsCenik(chodSymbol[i][0]) ? "enable" : "disable";
            } else {
                chodSymbol[i][2] = chodSymbol[i][0].equalsIgnoreCase("X") ? "disable" : "enable";
            }
            i++;
        }

        // Each rebuild selects row 2 alone, the one bound to the lunch parameter.
        this.init("false", "false", "true", "false", "false");

    }

    /**
     * Writes the selected flags in column 1 from the five arguments, which map to rows 0 to 4 in
     * order. Users whose special rule value is 8 get all five rows selected whatever is passed, so
     * the course-group keys do not narrow their selection.
     */
    private void init(String breakfast, String snack, String lunch, String dessert, String dinner) {
        if (this.getUser() != null) {
            if (this.getUser().getSpecialniPravidlo() == 8) {
                chodSymbol[0][1] = "true";
                chodSymbol[1][1] = "true";
                chodSymbol[2][1] = "true";
                chodSymbol[3][1] = "true";
                chodSymbol[4][1] = "true";
            } else {
                chodSymbol[0][1] = breakfast;
                chodSymbol[1][1] = snack;
                chodSymbol[2][1] = lunch;
                chodSymbol[3][1] = dessert;
                chodSymbol[4][1] = dinner;
            }

        } else {
            chodSymbol[0][1] = breakfast;
            chodSymbol[1][1] = snack;
            chodSymbol[2][1] = lunch;
            chodSymbol[3][1] = dessert;
            chodSymbol[4][1] = dinner;
        }
    }

    /**
     * Handles one message. It returns 1 when handled, -2 when the message ends with an error or a
     * prompt on the display, or the code from a failed primary or extended check. The key-press
     * branch relies on state left by earlier messages: the stored chip, weekNumber, the chodSymbol
     * selection and the user.
     */
    @Override
    public int doAction(byte[] byteBuffer) {
        int interval = 0;
        Calendar cal = null;
        int pchk = this.basePrimaryCheck(byteBuffer);
        if (pchk != 1) {
            return pchk;
        }

        // A -2 from sendMessesIgnoreVolume stops key presses here, but chip reads still go on.
        int smess = this.sendMessesIgnoreVolume();
        if ((smess == -2) && (this.getStrReader().compareTo("01") == 0)) {
            return smess;
        }

        if (this.getStrReader().compareTo("01") == 0) {
            // The first two characters of the chip code are the key code; decoding sets
            // lastButtonTouched, requestedDayNumber, chodNumber, weekNumber and the selection
            // before any of them is read below.
            this.decodeLastButtonTouched(this.getChipCode().substring(0, 2));
            if (this.getLastButtonTouched() == 0) {
                this.nullData();
                this.getDisplay().setLogout(true);
                return -2;
            } else {
                // Without a stored chip no one is logged in, so day and order keys only prompt for
                // a chip.
                if (this.getChipReadedForObjednavkaTerminal() == null) {
                    this.getDisplay().setClear(true);
                    this.getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16("Prilozte cip!"), 6);
                    return -2;
                }
                try {
                    boolean backout = false;
                    cal = Calendar.getInstance();
                    // Calendar numbers Sunday 1 and Monday 2, so subtracting 1 gives Monday 1 to
                    // Saturday 6, and Sunday is set to 7 directly.
                    int dayOfWeekMonFirst;
                    if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                        dayOfWeekMonFirst = 7;
                    } else {
                        dayOfWeekMonFirst = cal.get(Calendar.DAY_OF_WEEK) - 1;
                    }

                    // days from today to the requested day of the selected week
                    interval = this.requestedDayNumber - dayOfWeekMonFirst + (this.weekNumber * 7);
                    // Example: on a Wednesday (3) the Friday key (5) in week 1 gives 5 - 3 + 7 =
                    // 9, so cal moves nine days ahead; a Monday key in week 0 gives -2, a past
                    // day. cal.getTime() is then passed to the limit checks.
                    cal.add(Calendar.DAY_OF_WEEK, interval);
                    // Starts at 0, and any failed row sets it to -2 for the rest of the call; at
                    // the end it decides between the error text and the week label.
                    int result = 0;
                    // Keys 1 to 6 cancel the selected, enabled courses on the requested day.
                    if ((this.getLastButtonTouched() > 0) && (this.getLastButtonTouched() <= 6)) {
                        for (int i = 0; i < maxSymbols; i++) {
                            if ((chodSymbol[i][1].equalsIgnoreCase("true")) && (chodSymbol[i][2].equalsIgnoreCase("enable"))) {
                                backout = false;
                                OrderLimit limit = this.getLimit(this.getChodId(chodSymbol[i][0]), this.getPlaceID(), interval);
                                if ((limit == null) || (limit.isLimitTimeCancelExceeded(cal.getTime(),gs.getSaturdaySunday()))) {
                                    backout = true;
                                    this.setTempDisplayText("Po limitu");
                                    if (gs.getSaturdaySunday()) {
                                        this.setInformationDisplayNM(true);
                                    } else {
                                        this.getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16(this.getTempDisplayText()), 8);
                                    }
                                    result = -2;
                                }
                                // backout is reset for each row, so one row past its limit does
                                // not stop the others.
                                if (!backout && this.cancelSpecifiedDay(interval, i) != 1) {
                                    this.setTempDisplayText("Nelze zrusit");
                                    result = -2;
                                }
                            }
                        }
                    }
                    // Keys 11-15 order course 1 and keys 21-25 order course 2 on Monday to Friday.
                    // Each selected, enabled row goes through checks that set backout, and only a
                    // row with no failed check is cancelled and ordered again.
                    if (((this.getLastButtonTouched() > 10) && (this.getLastButtonTouched() < 16))
                            || ((this.getLastButtonTouched() > 20) && (this.getLastButtonTouched() < 26))) {
                        for (int i = 0; i < maxSymbols; i++) {
                            if ((chodSymbol[i][1].equalsIgnoreCase("true")) && (chodSymbol[i][2].equalsIgnoreCase("enable"))) {
                                backout = false;
                                LOGGER.debug("Kontroluji jidelnicky");
                                // The menu check and the count limit check both run only when the
                                // menu-check setting is on; a -1 from isSpecifiedJidelnicek
                                // refuses the row.
                                if (gs.getCheckJidelnicek()) {
                                    if (this.isSpecifiedJidelnicek(interval, this.getChodId(chodSymbol[i][0])) == -1) {
                                        backout = true;
                                        this.setTempDisplayText("Neni jidelnicek");
                                        if (gs.getSaturdaySunday()) {
                                            this.setInformationDisplayNM(true);
                                        } else {
                                            this.getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16(this.getTempDisplayText()), 8);
                                        }
                                        result = -2;
                                    }
                                }
                                LOGGER.debug("Kontroluji limity");
                                if (gs.getCheckJidelnicek()) {
                                    int messesCount = this.getOrderedMessesCount(interval, this.getChodId(chodSymbol[i][0]));
                                    int messesCountLimit = this.getMaxMesses(interval, this.getChodId(chodSymbol[i][0]));
                                    // Equality already refuses the row: with a limit of 30 and 30
                                    // orders counted, no order is written.
                                    if (messesCount >= messesCountLimit) {
                                        backout = true;
                                        this.setTempDisplayText("Vycerpan limit");
                                        if (gs.getSaturdaySunday()) {
                                            this.setInformationDisplayNM(true);
                                        } else {
                                            this.getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16(this.getTempDisplayText()), 8);
                                        }
                                        result = -2;
                                    }
                                }
                                LOGGER.debug("Kontroluji casy");
                                // Unlike the menu checks, the time limit check always runs, and a
                                // missing limit record again counts as exceeded.
                                OrderLimit limit = this.getLimit(this.getChodId(chodSymbol[i][0]), this.getPlaceID(), interval);
                                if ((limit == null) || (limit.isLimitTimeOrderExceeded(cal.getTime(),gs.getSaturdaySunday()))) {
                                    backout = true;

                                    this.setTempDisplayText("Po limitu");
                                    if (gs.getSaturdaySunday()) {
                                        this.setInformationDisplayNM(true);
                                    } else {
                                        this.getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16(this.getTempDisplayText()), 8);
                                    }
                                    result = -2;

                                }
                                LOGGER.debug("Odhlasuji predchozi objednavky");
                                // Clears the existing unissued orders for this symbol and day, so
                                // the insert below does not sit beside them.
                                if (!backout) {
                                    this.cancelSpecifiedDay(interval, i);
                                }

                                LOGGER.debug("Kontroluji kredit");
                                // A -3 from checkCredit refuses the row.
                                if (this.checkCredit(1, interval, this.getChodId(chodSymbol[i][0])) == -3) {
                                    backout = true;
                                    this.setTempDisplayText("Neni kredit");
                                    if (gs.getSaturdaySunday()) {
                                        this.setInformationDisplayNM(true);
                                    } else {
                                        this.getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16(this.getTempDisplayText()), 8);
                                    }
                                    result = -2;
                                }

                                LOGGER.debug("Zapisuji objednavky");
                                // backout here carries the result of all four checks above, so any
                                // of them prevents the insert.
                                if (!backout && this.orderSpecifiedDay(interval, i) != 1) {
                                    this.setTempDisplayText("Nelze objednat");
                                    result = -2;
                                }
                            }
                        }
                    }
                    if ((this.getLastButtonTouched() > 30) && (this.getLastButtonTouched() <= 36)) {
                        this.getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16(this.getTempDisplayText()), 8);
                    } else {
                        this.refreshDisplayOrders(false);
                        if (result != 0) {
                            this.getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16(this.getTempDisplayText()), 8);
                        } else {
                            this.refreshWeeks();
                        }
                    }
                } finally {
                    cal = null;
                }
            }
        }
        // A chip read while a chip is stored logs the user out; otherwise it logs the chip in.
        if (this.getStrReader().compareTo("81") == 0) {
            int echk = this.extendedPrimaryCheck();
            if (echk != 1) {
                if (echk == 0) {
                    String chipCode = this.getChipCode();
                    this.nullData();
                    this.getDisplay().nullDisplay();
                    this.setTempDisplayText("Cip nenalezen");
                    this.getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16(chipCode), 1);

                } else {
                    this.nullData();
                    this.setTempDisplayText("Chybny povel");
                }
                this.setInformationDisplayNM(true);
                return echk;
            }
            // Logout: the stored chip is cleared and key code "00" sets lastButtonTouched to 0
            // before nullData resets the rest.
            if (this.getChipReadedForObjednavkaTerminal() != null) {
                this.setChipReadedForObjednavkaTerminal(null);
                this.decodeLastButtonTouched("00");
                this.nullData();
                this.setTempDisplayText("Uzivatel odhlasen");
                this.getDisplay().setLogout(true);
                return 1;
            } else {
                this.setChipReadedForObjednavkaTerminal(this.getChipCode());

                this.init();
                this.refreshDisplayOrders(true);
            }
        }
        return 1;
    }

    private void refreshWeeks() {
        if (weekNumber == 0) {
            this.getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16("Tento tyden"), 8);
        } else if (weekNumber == 1) {
            this.getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16("Pristi tyden"), 8);

        } else {
            this.getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16("Tyden za " + weekNumber + " "), 8);
        }
    }

    /**
     * Deletes the user's orders on the day interval days from today whose course has row j's
     * terminal symbol and which have VydanoKusu 0, whatever their course number. Rows that are not
     * both selected and enabled are left alone and give 1. Returns -1 when price recalculation
     * fails, which can happen only with donations on, and -99 on an SQL error; the statement is
     * closed in every case.
     */
    protected int cancelSpecifiedDay(int interval, int j) {        
        Statement stm = dbmanager.getStatement();

        try {
            if ((chodSymbol[j][1].equalsIgnoreCase("true")) && (chodSymbol[j][2].equalsIgnoreCase("enable"))) {

                stm.executeUpdate("DELETE tobjednavky FROM tobjednavky LEFT JOIN tchody ON tobjednavky.chod_id = tchody.chod_id WHERE SymbolTerminalu = '" + chodSymbol[j][0]
                        + "' AND "
                        + "stravnik_id=" + this.getUser().getId()
                        + " AND "
                        + "datum = DATE_ADD(CURDATE(), INTERVAL " + interval + " DAY) AND "
                        + "VydanoKusu = 0");

                if (gs.getUseDonation()) {
                    if (rewritePrices(interval) == false) {
                        return -1;
                    }
                }
            } else {
                return 1;
            }
        } catch (SQLException ex) {
            LOGGER.error("Chyba v SQL dotazu. Prosim overte jeho spravnost.", ex);
            return -99;
        } finally {
            try {
                stm.close();
            } catch (SQLException e) {
            }
            stm = null;
        }
        return 1;
    }

    /**
     * Inserts row j's course for the user, place and day with Kusu 1, or sets Kusu back to 1 when
     * the key already exists. A course id of 0 (no match) or -99 (query error) skips the insert,
     * but prices are still recalculated; unlike cancelSpecifiedDay, this happens whether or not
     * donations are on. Returns 1 on success or for a skipped row, -1 when recalculation fails and
     * -99 on an SQL error.
     */
    protected int orderSpecifiedDay(int interval, int j) {
        Statement stm = dbmanager.getStatement();
        try {
            if ((chodSymbol[j][1].equalsIgnoreCase("true")) && (chodSymbol[j][2].equalsIgnoreCase("enable"))) {
                LOGGER.info(this.getTerminalID() + " " + "Stravnik jeste nema na nasledujici den.");
                // The three parameters fill the three ? placeholders in order: user, place,
                // course; the interval is written into the SQL text.
                List<SQLParam> params = new ArrayList<SQLParam>();
                params.add(new SQLParam("Stravnik_Id", "" + this.getUser().getId(), "int"));
                params.add(new SQLParam("Vydejna_Id", "" + this.getPlaceID(), "int"));
                params.add(new SQLParam("Chod_Id", "" + this.getChodId(chodSymbol[j][0]), "int"));

                if (this.getChodId(chodSymbol[j][0]) > 0) {
                    dbmanager.doPreparedStatement("INSERT into tobjednavky (Stravnik_Id, Kategorie_Id, Jidelna_Id, Vydejna_Id, Datum, Chod_Id,Kusu, CasObj, ZdrojObj_Id, DatumObj) " + "VALUES (?,0,0,?,DATE_ADD(CURDATE(), INTERVAL " + interval + " DAY),"
                            + "?,1,CURTIME(),4,CURDATE()) ON DUPLICATE KEY UPDATE kusu=1", params);
                }
                params.clear();
                params = null;

                LOGGER.debug("Prepocitavam kusy");
                if (rewritePrices(interval) == false) {
                    return -1;
                }
            } else {
                return 1;
            }
        } catch (SQLException ex) {
            LOGGER.error("Chyba v SQL dotazu. Prosim overte jeho spravnost.", ex);
            return -99;
        } finally {
            try {
                stm.close();
            } catch (SQLException e) {
            }
            stm = null;
        }
        return 1;
    }

    /**
     * Looks up the course id for a terminal symbol and the current chodNumber, taking the first
     * matching row. Returns 0 when nothing matches and -99 on an SQL error, which is why
     * orderSpecifiedDay inserts only for a value above 0.
     */
    private int getChodId(String symbol) {
        ResultSet rs = null;
        Statement stm = dbmanager.getStatement();
        try {
            rs = stm.executeQuery("SELECT * FROM tchody WHERE SymbolTerminalu = '" + symbol + "' AND CisloChodu = " + chodNumber);
            rs.beforeFirst();
            if (rs.next()) {
                return rs.getInt("chod_id");
            } else {
                return 0;
            }
        } catch (SQLException ex) {
            LOGGER.error("Chyba v SQL dotazu. Prosim overte jeho spravnost.", ex);
            return -99;
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                }
            }
            rs = null;
            try {
                stm.close();
            } catch (SQLException e) {
            }
            stm = null;
        }
    }

    /**
     * Counts price entries for the user's category whose validity has not ended (end date now or
     * later, or none) and whose course has the symbol, and gives true for at least one. Needs a
     * logged-in user. It returns false both when no entry exists and on an SQL error, and either
     * way init disables the row.
     */
    protected boolean existsCenik(String symbol) {
        ResultSet rs = null;
        Statement stm = dbmanager.getStatement();
        try {
            rs = stm.executeQuery("SELECT count(*) as pocet FROM tcenik "
                    + "JOIN tchody ON tchody.chod_id = tcenik.chod_id "
                    + "WHERE tcenik.kategorie_id = " + this.getUser().getKategorie()
                    + " AND ((tcenik.platnostcenydo >= NOW()) OR (tcenik.platnostcenydo IS NULL)) "
                    + "AND SymbolTerminalu = '" + symbol + "' ");
            if (rs.next()) {
                return rs.getInt("pocet") > 0 ? true : false;
            } else {
                return false;
            }
        } catch (SQLException ex) {
            LOGGER.error("Chyba v SQL dotazu. Prosim overte jeho spravnost.", ex);
            return false;
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                }
            }
            rs = null;
            try {
                stm.close();
            } catch (SQLException e) {
            }
            stm = null;
        }
    }

    protected void refreshDisplayOrders(boolean lastLine) {

        Calendar cal = Calendar.getInstance();
        int dayOfWeekMonFirst;
        if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            dayOfWeekMonFirst = 7;
        } else {
            dayOfWeekMonFirst = cal.get(Calendar.DAY_OF_WEEK) - 1;
        }
        if (gs.getSaturdaySunday()) {
            this.getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16("Po" + this.composeDayOrders(1 - dayOfWeekMonFirst + 7 * weekNumber) + " Pa" + this.composeDayOrders(5 - dayOfWeekMonFirst + 7 * weekNumber) + " "), 3);
            this.getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16("Ut" + this.composeDayOrders(2 - dayOfWeekMonFirst + 7 * weekNumber) + " So" + this.composeDayOrders(6 - dayOfWeekMonFirst + 7 * weekNumber) + " "), 6);
            this.getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16("St" + this.composeDayOrders(3 - dayOfWeekMonFirst + 7 * weekNumber) + " Ne" + this.composeDayOrders(7 - dayOfWeekMonFirst + 7 * weekNumber) + " "), 7);
            if (lastLine) {
                this.getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16("Ct" + this.composeDayOrders(4 - dayOfWeekMonFirst + 7 * weekNumber) + " " + StringConvertor.addKredit("" + this.getCredit(this.getUser().getId())) + " Kc"), 8);
            }
        } else {
            this.getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16("Po " + this.composeDayOrders(1 - dayOfWeekMonFirst + 7 * weekNumber) + "Ct " + this.composeDayOrders(4 - dayOfWeekMonFirst + 7 * weekNumber) + ""), 3);
            this.getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16("Ut " + this.composeDayOrders(2 - dayOfWeekMonFirst + 7 * weekNumber) + "Pa " + this.composeDayOrders(5 - dayOfWeekMonFirst + 7 * weekNumber) + ""), 6);
            this.getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16("St " + this.composeDayOrders(3 - dayOfWeekMonFirst + 7 * weekNumber) + "" + StringConvertor.addKredit("" + this.getCredit(this.getUser().getId())) + " Kc"), 7);
            if (lastLine) {
                this.getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16(StringConvertor.internationalToEnglish(this.getUser().getName())), 8);
            }
        }
    }

    /**
     * Builds one character per chodSymbol row for the day interval days from today. It gives '0'
     * for an enabled row without an order, a space for a disabled row, the first character of
     * CisloChodu for an unissued order and the first character of VybranySymbol once VydanoKusu is
     * above 0. Only orders at this place with Kusu above 0 and Platne not negative count. Example:
     * with only row 2 enabled and an unissued course 2 on its symbol, the result is "  2  ".
     * Returns null on an SQL error.
     */
    protected String composeDayOrders(int interval) {
        ResultSet rs = null;
        Statement stm = dbmanager.getStatement();
        char [] ret = new char[maxSymbols];
        for (int i = 0; i < maxSymbols; i++) {
            if ((chodSymbol[i][2].equals("enable"))) {
                ret[i] = '0';
            } else {
                ret[i] = ' ';
            }
        }       
        try {
            rs = stm.executeQuery("SELECT CisloChodu, SymbolTerminalu, VybranySymbol, VydanoKusu FROM tobjednavky LEFT JOIN tchody ON tobjednavky.chod_id = tchody.chod_id WHERE stravnik_id=" 
                    + this.getUser().getId() + " "
                    + "AND datum = DATE_ADD(CURDATE(), INTERVAL " + interval + " DAY) "
                    + "AND vydejna_id = " + this.getPlaceID() + " "
                    + "AND Kusu > 0 AND Platne >= 0 "
                    + "ORDER BY PoradiChodu, CisloChodu");
            rs.beforeFirst();

            // Symbols match case-insensitively, and a later result row overwrites an earlier one
            // for the same symbol, so the last row in PoradiChodu, CisloChodu order wins.
            while (rs.next()) {
                for (int i = 0; i < maxSymbols; i++) {
                    if (rs.getString("SymbolTerminalu").equalsIgnoreCase(chodSymbol[i][0])) {
                        if (rs.getInt("VydanoKusu")>0) {
                            ret[i] = rs.getString("VybranySymbol").charAt(0);
                        } else {
                            ret[i] = rs.getString("CisloChodu").charAt(0);
                        }
                    }
                }
            }
            return new String(ret);
        } catch (SQLException ex) {
            LOGGER.error("Chyba v SQL dotazu. Prosim overte jeho spravnost.", ex);
            return null;
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                }
            }
            rs = null;
            try {
                stm.close();
            } catch (SQLException e) {
            }
            stm = null;
        }
    }

    /**
     * Maps a two-character key code to a button number and updates the fields doAction reads.
     * Codes 01-06 give buttons 1-6 (cancel on days 1-6), 0a-0e give 11-15 (order course 1 on days
     * 1-5), 1a-1e give 21-25 (order course 2), and 2a-2e give 31-35 (change the selection); 0f, 1f
     * and 2f give 16, 26 and 36.
     */
    private void decodeLastButtonTouched(String lastButtonTouched) {
        if (lastButtonTouched.equalsIgnoreCase("00")) {
            this.setLastButtonTouched(0);
        }
        if (lastButtonTouched.equalsIgnoreCase("01")) {
            this.setLastButtonTouched(1);
            this.requestedDayNumber = 1;
            this.chodNumber = 1;
        }
        if (lastButtonTouched.equalsIgnoreCase("02")) {
            this.setLastButtonTouched(2);
            this.requestedDayNumber = 2;
            this.chodNumber = 1;
        }
        if (lastButtonTouched.equalsIgnoreCase("03")) {
            this.setLastButtonTouched(3);
            this.requestedDayNumber = 3;
            this.chodNumber = 1;
        }
        if (lastButtonTouched.equalsIgnoreCase("04")) {
            this.setLastButtonTouched(4);
            this.requestedDayNumber = 4;
            this.chodNumber = 1;
        }
        if (lastButtonTouched.equalsIgnoreCase("05")) {
            this.setLastButtonTouched(5);
            this.requestedDayNumber = 5;
            this.chodNumber = 1;
        }
        if (lastButtonTouched.equalsIgnoreCase("06")) {
            // Code 06 is accepted only in weekend mode.
            if (gs.getSaturdaySunday()) {
                this.setLastButtonTouched(6);
                this.requestedDayNumber = 6;
                this.chodNumber = 1;
            }
        }
        if (lastButtonTouched.equalsIgnoreCase("0a")) {
            this.setLastButtonTouched(11);
            this.requestedDayNumber = 1;
            this.chodNumber = 1;

        }
        if (lastButtonTouched.equalsIgnoreCase("0b")) {
            this.setLastButtonTouched(12);
            this.requestedDayNumber = 2;
            this.chodNumber = 1;

        }
        if (lastButtonTouched.equalsIgnoreCase("0c")) {
            this.setLastButtonTouched(13);
            this.requestedDayNumber = 3;
            this.chodNumber = 1;

        }
        if (lastButtonTouched.equalsIgnoreCase("0d")) {
            this.setLastButtonTouched(14);
            this.requestedDayNumber = 4;
            this.chodNumber = 1;

        }
        if (lastButtonTouched.equalsIgnoreCase("0e")) {
            this.setLastButtonTouched(15);
            this.requestedDayNumber = 5;
            this.chodNumber = 1;

        }
        // Toggles the week: 0 becomes 1 and 1 becomes 0, and a starting weekNumber of 2 becomes 3
        // % 2 = 1.
        if (lastButtonTouched.equalsIgnoreCase("0f")) {
            this.setLastButtonTouched(16);
            this.weekNumber++;
            this.weekNumber %= 2;
        }

        // Whatever the branch below does, chodNumber ends as 2, so these keys order course number
        // 2.
        if (lastButtonTouched.equalsIgnoreCase("1a")) {
            this.requestedDayNumber = 1;
            if ((this.chodNumber > 1) && (this.getLastButtonTouched() == 21)) {
                this.chodNumber++;
            } else {
                this.chodNumber = 2;
            }
            this.chodNumber = 2;
            this.setLastButtonTouched(21);
        }
        if (lastButtonTouched.equalsIgnoreCase("1b")) {
            this.requestedDayNumber = 2;
            if ((this.chodNumber > 1) && (this.getLastButtonTouched() == 22)) {
                this.chodNumber++;
            } else {
                this.chodNumber = 2;
            }
            this.chodNumber = 2;
            this.setLastButtonTouched(22);
        }
        if (lastButtonTouched.equalsIgnoreCase("1c")) {
            this.requestedDayNumber = 3;
            if ((this.chodNumber > 1) && (this.getLastButtonTouched() == 23)) {
                this.chodNumber++;
            } else {
                this.chodNumber = 2;
            }
            this.chodNumber = 2;
            this.setLastButtonTouched(23);
        }
        if (lastButtonTouched.equalsIgnoreCase("1d")) {
            this.requestedDayNumber = 4;
            if ((this.chodNumber > 1) && (this.getLastButtonTouched() == 24)) {
                this.chodNumber++;
            } else {
                this.chodNumber = 2;
            }
            this.chodNumber = 2;
            this.setLastButtonTouched(24);
        }
        if (lastButtonTouched.equalsIgnoreCase("1e")) {
            this.requestedDayNumber = 5;
            if ((this.chodNumber > 1) && (this.getLastButtonTouched() == 25)) {
                this.chodNumber++;
            } else {
                this.chodNumber = 2;
            }
            this.chodNumber = 2;
            this.setLastButtonTouched(25);
        }
        if (lastButtonTouched.equalsIgnoreCase("1f")) {
            this.setLastButtonTouched(26);
        }

        if (lastButtonTouched.equalsIgnoreCase("2a")) {

            this.setLastButtonTouched(31);
            this.init("true", "true", "true", "true", "true");
            this.setTempDisplayText("Vse");
        }
        if (lastButtonTouched.equalsIgnoreCase("2b")) {
            this.setLastButtonTouched(32);
            this.init("true", "false", "false", "false", "false");
            this.setTempDisplayText("Snidane");
        }
        if (lastButtonTouched.equalsIgnoreCase("2c")) {

            this.setLastButtonTouched(33);
            this.init("false", "false", "true", "false", "false");
            this.setTempDisplayText("Obedy");
        }
        if (lastButtonTouched.equalsIgnoreCase("2d")) {

            this.setLastButtonTouched(34);
            this.init("false", "false", "false", "false", "true");
            this.setTempDisplayText("Vecere");
        }
        // A first press, or a press after another key, selects row 1 and sets the counter to 1. An
        // immediate second press selects row 3 and sets it back to 0, so repeated presses
        // alternate.
        if (lastButtonTouched.equalsIgnoreCase("2e")) {
            if ((this.getLastButtonTouched() == 35) && (numberOfButtonTouched == 1)) {
                this.init("false", "false", "false", "true", "false");
                this.setTempDisplayText("Zakusky");
                numberOfButtonTouched = 0;
            } else {

                this.init("false", "true", "false", "false", "false");
                this.setTempDisplayText("Svaciny");
                numberOfButtonTouched = 1;
            }
            this.setLastButtonTouched(35);

        }
        if (lastButtonTouched.equalsIgnoreCase("2f")) {

            this.setLastButtonTouched(36);
        }
    }

    /**
     * Returns the fixed name "Classical".
     */
    @Override
    public String getTerminalName() {
        return terminalName;
    }
}
