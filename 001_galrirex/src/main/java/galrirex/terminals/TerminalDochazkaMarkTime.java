/*
 * Records attendance passes for a terminal that receives frames from a touch keypad (reader "01")
 * and an RFID reader (reader "81"). Keypad frames pick the direction, 1 for arrival or 2 for
 * departure, and optionally a pass type looked up per terminal button. A later card frame resolves
 * the chip to a user ID and inserts a row into zw_commes with the current direction and type. The
 * direction and type stay in fields between frames, so the keypad press must come before the card
 * read. nullData clears type and user after a successful insert, but it leaves the direction
 * unchanged.
 */
package galrirex.terminals;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import galrirex.database.DBManager;
import galrirex.database.SQLParam;
import galrirex.termutils.Display;
import galrirex.termutils.TerminalData;
import galrirex.util.StringConvertor;

public class TerminalDochazkaMarkTime extends TerminalBaseButton implements TerminalCommonInterface {

	private final static String terminalName = "MarkTime";

	private TerminalData terminalData;
	private int numberOfButtonTouched;
	private int state = 1;  // default -> prichod
	/**
	 * Pass type ID taken from the rtr_buttons mapping for the last key. It is 0 after nullData, so
	 * a card read with no prior mapped key stores type 0.
	 */
	private int typPruchodu = 0;
	private DBManager dbMSSQL;
        /**
         * Database ID of the user owning the scanned chip; -1 means none was found or the data was
         * reset.
         */
        private int userID;

    /**
     * Copies the configuration into inherited fields and starts with no pending answer and a fresh
     * Display.
     */
    public TerminalDochazkaMarkTime(int adress, int type, boolean hasTerminalGraphicalDisplay, int placeID, int terminal_id, int resetLockedTerminalAfter, String volume) {

        this.setHasAnswer(false);
        this.adress = adress;
        this.type = type;
		this.hasTerminalGraphicalDisplay = hasTerminalGraphicalDisplay;
        this.placeID = placeID;
        this.terminal_id = terminal_id;
		this.resetLockedTerminalAfter = resetLockedTerminalAfter;
        this.setDisplay(new Display());
        setVolume(volume);
        terminalData = new TerminalData();
    }

	@Override
	public void init() {
		super.init();
		if (getApplicationContext() != null) {
			dbMSSQL = (DBManager) getApplicationContext().getBean("DBManagerMSSQL");
		}
	}

	@Override
    public void nullData() {
		try {
			this.setHasAnswer(false);
			this.setChipCode(null);
			setStrReader(null);
			this.setTempDisplayText(null);
			this.setMealId(0);
			numberOfButtonTouched = 0;
			typPruchodu = 0;
			setUser(null);
                        userID = -1;
		} catch (Exception e) {
			System.out.println("Chyba nulovani dat terminalu");
		}
    }
	@Override
	public int doAction(byte[] byteBuffer) {
		int pchk = basePrimaryCheck(byteBuffer);
		if (pchk != 1) {
			return pchk;
		}

		// Only -2 aborts here; other results from sending queued messages let processing continue.
		int smess = sendMessesIgnoreVolume();
		if (smess == -2) {
			return smess;
		}
		if (this.getStrReader().compareTo("01") == 0) { // dotykova klavesnice JOWI
			// In keypad frames the first two characters of the chip code carry the key code; "00"
			// means logout.
			if (this.getChipCode().substring(0, 2).compareTo("00") == 0) {
				nullData();
				this.getDisplay().setLogout(true);
				return -2;
			}
			decodeLastButtonTouched(this.getChipCode().substring(0, 2));
			// Only the key itself matters for this terminal, so the touch counter is reset on
			// every keypad frame.
			this.setNumberOfButtonTouched(0);

			// Keys 1 and 6 switch the direction; any other key keeps the current one.
			state = getState();   // vrati stav - prichod/odchod
			if (state == 0) {
				this.setTempDisplayText("Příchod/odchod"); // defaultni text v zobrazovaci casti klavesnice
				getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16(this.getTempDisplayText()), 1);
			} else {
                // A key with no rtr_buttons row returns -1, which leaves the previously chosen
                // type in place.
                if (getTypeOnButtonFromMarkTime() != -1) {
                    typPruchodu = getTypeOnButtonFromMarkTime();
                }
			}
		}

		if (this.getStrReader().compareTo("81") == 0) {   /// nacitani pres ctecku RFID (jen ID cislo)
			
			int echk = extendedPrimaryCheckForMarkTime();
			if (echk != 1) {
				this.setTempDisplayText("Chybný povel");
				getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16(this.getTempDisplayText()), 1);
				return echk;
			}
                        // The lookup is case-insensitive on chip code; on no match or an SQL error
                        // it returns -1.
                        userID = getUserIDFromMarkTime();
                        if (userID == -1) {
                            this.setTempDisplayText("Čip nenalezen");
                            getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16(this.getTempDisplayText()), 1);
                            getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo14(this.getChipCode()), 2);
                            // Returns without nullData, so the chosen direction and type are kept
                            // for the next card.
                            return 0;

                        }


			// With direction 0 the card only shows the prompt and nothing is written.
			if (state == 0) {
				getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16("Příchod/odchod"), 1);
			} else {
				this.getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16(getUserNameFromMarkTime()), 1);
				List<SQLParam> params = new ArrayList<SQLParam>();
                                // Example: after pressing key 6 mapped to type 3, the row gets
                                // inOut=2, type_id=3, the chip code and the user ID; the date
                                // comes from the server's getdate().
                                params.add(new SQLParam("inOut", state + "", "int"));
				params.add(new SQLParam("type_id", typPruchodu +"" , "int"));
				params.add(new SQLParam("chipCode", this.getChipCode() + "", "string"));
                                params.add(new SQLParam("user_id", userID+"", "int"));
				try {
					dbMSSQL.doPreparedStatement("INSERT into zw_commes (date, inOut, type_id, chipCode, user_id) VALUES (getdate(),?,?,?,?)",
							params);
				} catch (SQLException ex) {
					LOGGER.error("Chyba pri zapisu pruchodu do MarkTime", ex);
					// On a failed insert the pending data is not cleared, so the same card can be
					// retried.
					return 0;
				} finally {
					params.clear();
					params = null;
				}
				// The reset happens only after a successful insert.
				nullData();
			}
		}

		return 1;
}

	private void setNumberOfButtonTouched(int buttonNumber) {
		this.numberOfButtonTouched = buttonNumber;
	}

	/**
	 * Maps button 1 to 1 (arrival) and button 6 to 2 (departure); any other button returns the
	 * stored state unchanged.
	 */
	private int getState() {
		switch (this.getLastButtonTouched()) {
			case 1:
				return 1; // prichod
			case 6:
				return 2; // odchod
			default:
				return this.state;
		}
	}

	/**
	 * Maps a two-character key code to a button number. 00–07 map to 0–7, 0a–0f map to 11–16,
	 * 1a–1f to 21–26, 2a–2f to 31–36 and 7a to 100; for example, "1c" gives 23. Any other code
	 * leaves the last button unchanged.
	 */
	private void decodeLastButtonTouched(String buttonHexNum) {
		if (buttonHexNum.equalsIgnoreCase("00")) {
			this.setLastButtonTouched(0);
		}
		if (buttonHexNum.equalsIgnoreCase("01")) {
			this.setLastButtonTouched(1);
		}
		if (buttonHexNum.equalsIgnoreCase("02")) {
			this.setLastButtonTouched(2);
		}
		if (buttonHexNum.equalsIgnoreCase("03")) {
			this.setLastButtonTouched(3);
		}
		if (buttonHexNum.equalsIgnoreCase("04")) {
			this.setLastButtonTouched(4);
		}
		if (buttonHexNum.equalsIgnoreCase("05")) {
			this.setLastButtonTouched(5);
		}
		if (buttonHexNum.equalsIgnoreCase("06")) {
			this.setLastButtonTouched(6);
		}
		if (buttonHexNum.equalsIgnoreCase("07")) {
			this.setLastButtonTouched(7);
		}
		
		if (buttonHexNum.equalsIgnoreCase("0a")) {
			this.setLastButtonTouched(11);
		}
		if (buttonHexNum.equalsIgnoreCase("0b")) {
			this.setLastButtonTouched(12);
		}
		if (buttonHexNum.equalsIgnoreCase("0c")) {
			this.setLastButtonTouched(13);
		}
		if (buttonHexNum.equalsIgnoreCase("0d")) {
			this.setLastButtonTouched(14);
		}
		if (buttonHexNum.equalsIgnoreCase("0e")) {
			this.setLastButtonTouched(15);
		}
		if (buttonHexNum.equalsIgnoreCase("0f")) {
			this.setLastButtonTouched(16);
		}
		
		if (buttonHexNum.equalsIgnoreCase("1a")) {
			this.setLastButtonTouched(21);
		}
		if (buttonHexNum.equalsIgnoreCase("1b")) {
			this.setLastButtonTouched(22);
		}
		if (buttonHexNum.equalsIgnoreCase("1c")) {
			this.setLastButtonTouched(23);
		}
		if (buttonHexNum.equalsIgnoreCase("1d")) {
			this.setLastButtonTouched(24);
		}
		if (buttonHexNum.equalsIgnoreCase("1e")) {
			this.setLastButtonTouched(25);
		}
		if (buttonHexNum.equalsIgnoreCase("1f")) {
			this.setLastButtonTouched(26);
		}
		
		if (buttonHexNum.equalsIgnoreCase("2a")) {
			this.setLastButtonTouched(31);
		}
		if (buttonHexNum.equalsIgnoreCase("2b")) {
			this.setLastButtonTouched(32);
		}
		if (buttonHexNum.equalsIgnoreCase("2c")) {
			this.setLastButtonTouched(33);
		}
		if (buttonHexNum.equalsIgnoreCase("2d")) {
			this.setLastButtonTouched(34);
		}
		if (buttonHexNum.equalsIgnoreCase("2e")) {
			this.setLastButtonTouched(35);
		}
		if (buttonHexNum.equalsIgnoreCase("2f")) {
			this.setLastButtonTouched(36);
		}

		if (buttonHexNum.equalsIgnoreCase("7a")) {   // potvrzovaci klavesa
			this.setLastButtonTouched(100);
		}
		buttonHexNum = null;
	}

	/**
	 * Returns the display label for direction 1 or 2, or a fallback label for any other value.
	 */
	private String getStateStringValue(int stav) { // text stavu prichod/odchod
        switch (stav) {
			case 1:
				return ">>\u00a0Prichod";
			case 2:
				return "Odchod >>";
			default:
				return "! Neznamy !";
        }
    }

	/**
	 * Reads typeText from the first matching zw_types row. It returns "Neznamy" when no row
	 * matches and an empty string on an SQL error; the statement is always closed.
	 */
	private String getTypeStringValueFromMarkTime(int button) { // typ pruchodu podle parovaciho cisla z databaze
		ResultSet rs = null;
		Statement stm = dbMSSQL.getStatement();
		try {
			String sql = "SELECT * FROM zw_types WHERE type_id =" + button;
			rs = stm.executeQuery(sql);
			while (rs.next()) {
				return rs.getString("typeText");
			}
			LOGGER.info("Neexistuje platné propojení s MarkTimem " + button);
			return "Neznamy";
		} catch (SQLException ex) {
			LOGGER.warn("Chyba pri parovani tlacitka s typem pruchodu. Pravdepodobne neni nastaveno");
			return "";
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException ex) {
			}
			rs = null;
			try {
				stm.close();
			} catch (SQLException ex) {
			}
			stm = null;
		}
	}

	/**
	 * Queries the inherited dbmanager, not dbMSSQL, for this terminal's mapping of the last
	 * pressed button. It returns the meal_id column of the first row, or -1 when there is no row
	 * or on an SQL error.
	 */
	private int getTypeOnButtonFromMarkTime() { // typ pruchodu podle tlacitka terminalu
		ResultSet rs = null;
		Statement stm = dbmanager.getStatement();
        try {
            String sql = "SELECT * FROM rtr_buttons WHERE terminal_id ="
                    + getTerminalID() + " AND"
                    + " button =" + getLastButtonTouched();
            rs = stm.executeQuery(sql);
            // Moves the cursor back to before the first row so that next() starts from the first
            // match.
            rs.beforeFirst();
            while (rs.next()) {
                return rs.getInt("meal_id"); // zde misto meal_id pouzir typ_id
            }
            LOGGER.info(getTerminalID() + " "
                    + "Neni nadefinovana zadna akce na tlacitku " + getLastButtonTouched());

            return -1;
        } catch (SQLException ex) {
            LOGGER.warn("Chyba pri parovani tlacitka s typem pruchodu. Pravdepodobne neni nastaveno");
            return -1;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException ex) {
            }
            rs = null;
            try {
                stm.close();
            } catch (SQLException ex) {
            }
            stm = null;
        }
	}

	/**
	 * Looks up the name for the exact stored chip code and returns the first row's j03Name. It
	 * returns an empty string when there is no match or on an error.
	 */
	private String getUserNameFromMarkTime() {
		ResultSet rs = null;
		Statement stm = dbMSSQL.getStatement();
		PreparedStatement pstm = null;
		try {
			String sql = "SELECT * FROM j03user WHERE j03chipcode = ?";
			pstm = stm.getConnection().prepareStatement(sql);
			pstm.setString(1, this.getChipCode());
			rs = pstm.executeQuery();
			while (rs.next()) {
				return rs.getString("j03Name");
			}
			LOGGER.info("Nebyl nalezen žádný uživatel s tímto čipem " + this.getChipCode());
			return "";
		} catch (SQLException ex) {
			LOGGER.error("Neznama chyba pri vyhledavani prikazu v databazi.", ex);
			return "";
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException ex) {
			}
			rs = null;
			try {
				if (pstm != null) {
					pstm.close();
				}
			} catch (SQLException ex) {
			}
			pstm = null;
			try {
				stm.close();
			} catch (SQLException ex) {
			}
			stm = null;
		}
	}

        /**
         * Prepares the query on the connection behind a plain Statement from dbMSSQL, and closes
         * the result set, the prepared statement and that Statement in finally.
         */
        private int getUserIDFromMarkTime() {
		ResultSet rs = null;
		Statement stm = dbMSSQL.getStatement();
		PreparedStatement pstm = null;
		try {
                        String sql = "SELECT * FROM j03user WHERE upper(j03chipcode) = upper(?)";
			pstm = stm.getConnection().prepareStatement(sql);
			pstm.setString(1, this.getChipCode());
			rs = pstm.executeQuery();
			while (rs.next()) {
				return rs.getInt("j03ID");
			}
			return -1;
		} catch (SQLException ex) {
			LOGGER.info("Nebyl nalezen žádný uživatel s tímto čipem " + this.getChipCode() + " " + ex);
			return -1;
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException ex) {
			}
			rs = null;
			try {
				if (pstm != null) {
					pstm.close();
				}
			} catch (SQLException ex) {
			}
			pstm = null;
			try {
				stm.close();
			} catch (SQLException ex) {
			}
			stm = null;
		}
	}

	@Override
	public String getTerminalName() {
		return terminalName;
	}
}
