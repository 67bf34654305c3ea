/*
 * Drives a button-and-chip meal terminal. A button frame (reader "01") stores the chosen button
 * and shows its meal. A chip frame (reader "81") either issues what the diner already ordered or,
 * when a button was chosen first, checks credit and the limit, then books and issues that meal at
 * once. The chosen button stays in the shared last-button state between the two frames, so the
 * button must come before the chip. It is reset to "00" when a credit, diner or limit check
 * refuses and when orderSpecifiedMinutes succeeds. Optional receipt printing adds today's issued
 * sum from getDayMoney.
 */
package galrirex.terminals;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import galrirex.database.SQLParam;
import galrirex.termutils.Display;
import galrirex.termutils.MealOrder;
import galrirex.util.StringConvertor;

public class TerminalMinutka extends TerminalBaseButton implements TerminalCommonInterface {
	private static final String terminalName = "Minutka";

	/**
	 * Copies address, type, place and ids into the inherited fields and starts with no pending
	 * answer, an empty MealOrder(0, 0) and a blank Display.
	 */
	public TerminalMinutka(int adr, int type,
			boolean hasTerminalGraphicalDisplay, int placeID, int id,
			int ra, String vol) {
		setHasAnswer(false);
		this.adress = adr;
		this.type = type;
		this.hasTerminalGraphicalDisplay = hasTerminalGraphicalDisplay;
		this.placeID = placeID;
		this.terminal_id = id;
		this.resetLockedTerminalAfter = ra;
		setMealOrder(new MealOrder(0, 0));
		setDisplay(new Display());
		setVolume(vol);
	}

	@Override
	public void nullData() {
		try {
			setHasAnswer(false);
			setChipCode(null);
			setStrReader(null);
			setTempDisplayText(null);
			setMealId(0);
			setUser(null);
			getMealOrder().setStatus(0);
			getDisplay().nullDisplay();
		} catch (Exception e) {
			LOGGER.error("Chyba nulovani dat terminalu");
		}
	}


	@Override
	public int doAction(byte[] byteBuffer) {
		// Any result other than 1 from basePrimaryCheck is returned unchanged and nothing further
		// is done.
		int pchk = basePrimaryCheck(byteBuffer);
		if (pchk != 1) {
			return pchk;
		}
		int smess = sendMessesIgnoreVolume();
		// A -2 from sendMessesIgnoreVolume ends a button frame here, before the button is decoded;
		// for a chip frame that value is ignored.
		if ( (smess == -2) && (getStrReader().compareTo("01") == 0) ) {
			return smess;
		}
		// The first two characters of the chip code carry the button code, e.g. "0a" becomes
		// button 11. Button 0 clears the display. Any other button loads its meal and shows the
		// name padded to 14 characters plus bytes 0x10 and 0x01 at display position 3. This branch
		// returns -2 in both cases.
		if (getStrReader().compareTo("01") == 0) {
			decodeLastButtonTouched(getChipCode().substring(0, 2));
			if (getLastButtonTouched() == 0) {
				this.getDisplay().nullDisplay();
			} else {
				this.getMealOnButton();
				this.getDisplay().nullDisplay();
				this.getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo14(getTempDisplayText()) + (char) 0x10 + (char) 0x01,3);
				}
			return -2;
		}

		// A chip frame goes on only if extendedPrimaryCheck returns 1.
		if (getStrReader().compareTo("81") == 0) {
			int echk = extendedPrimaryCheck();
			if (echk != 1) {
				return echk;
			}
			// With no button chosen, hasUserOrdered fills the MealOrder status, and the switch
			// maps that status to a segment, a log line and a display text.
			if (getLastButtonTouched() == 0) {  //neni stisknuto tlacitko - stravnik vydej
				hasUserOrdered(getChipID());
				switch (getMealOrder().getStatus()) {
					case -99: { // Syst. chyba
						setSegment((byte) 29);
						LOGGER.info(getTerminalID() + " " + "*Min* StrID: " + getUser().getId() + " || Syst. chyba");
						setTempDisplayText("Syst. chyba");
						setInformationDisplay();
						return -1;
					}
					case -3: { // Jiny terminal
						setSegment((byte) 11);
						LOGGER.info(getTerminalID() + " " + "*Min* StrID: " + this.getUser().getId() + " || Jiny terminal");
						setTempDisplayText("Jiný terminál");
						setInformationDisplay();
						return 0;
					}
					// Already issued also shows the ordered meal name, padded to 16 characters, at
					// display position 1.
					case -2: {
						setSegment((byte) 15);
						LOGGER.info(getTerminalID() + " " + "*Min* StrID: " + this.getUser().getId() + " || Uz vydano");
						setTempDisplayText("Už vydáno");
						setInformationDisplay();
						getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16(getMealOrder().getMealName()),1);
						return 0;
					}
					case -1: {
						setSegment((byte) 0);
						LOGGER.info(getTerminalID() + " " + "*Min* StrID: " + this.getUser().getId() + " || NEOBJEDNANO");
						setTempDisplayText("NEOBJEDNÁNO");
						setInformationDisplay();
						return 0; // neobjednano
					}
					// A positive status is an order to issue: requestMeal gets its order number
					// and a receipt is printed if enabled. Status 0 and unlisted codes (e.g. -4)
					// only refresh the display; both paths return 1.
					default: {
						if (getMealOrder().getStatus() > 0) {
							setInformationDisplay();
							requestMeal(getMealOrder().getOrderNumber());
							if (printer) {
								// The receipt prints a separator, the full date with unpadded time
								// (9:05:03 prints as 9:5:3), the diner name and id, the display
								// text with quantity 1 and today's sum. Any failure, including an
								// SQLException from getDayMoney, is only logged and the result
								// stays 1.
								try (FileOutputStream os = new FileOutputStream(printerDevice)) {
									PrintStream ps = new PrintStream(os);
									ps.println("-----------------");
									Calendar cal = Calendar.getInstance();
									DateFormat df = DateFormat.getDateInstance(DateFormat.FULL);
									ps.println(df.format(cal.getTime()) + " " + cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE) + ":" + cal.get(Calendar.SECOND));
									ps.println(this.getUser().getName() + " " + this.getUser().getId());
									ps.println(this.getTempDisplayText() + " " + 1 + " ks");
									ps.println("Denni suma: " + getDayMoney() + " Kc");
									cal = null;
									ps.close();
								} catch (Exception e) {
									LOGGER.error("Nebylo mozne tisknout", e);
								}
							}
							return 1;
						} else {
							setInformationDisplay();
							return 1;
						}
					}
				}
			} else { // je stisknuto tlacitko, uzivatel nema objednano
					// zkontroluj kredit
				int checkCredit = checkCredit(1, 0, getMealId());
				// With a button chosen, checkCredit(1, 0, mealId) must return 1. A result of -3
				// means not enough credit, and any other value is shown as not a diner. Each
				// refusal resets the button to "00" so the next chip frame does not reuse the
				// choice.
				if  (checkCredit == -3) { // Nedostatek kreditu
					setSegment((byte) 0);
					LOGGER.info(getTerminalID() + " " + "*Min* StrID: "+ this.getUser().getId() + " || Neni kredit");
					setTempDisplayText("Není kredit");
					setInformationDisplay();
					decodeLastButtonTouched("00");
					return 0;
				} else
					if ((checkCredit != 1) && (checkCredit != -3)) {
						setSegment((byte) 0);
						LOGGER.info(getTerminalID() + " " + "*Min* StrID: "+ this.getUser().getId() + " || Neni stravnik");
						setTempDisplayText("Není strávník");
						setInformationDisplay();
						decodeLastButtonTouched("00");
						return 0;
					} else {
						// If the button's meal cannot be loaded, the frame ends with -2 and the
						// button choice is kept.
						if (getMealOnButton() != 1) {
							return -2;
						}
						// The limit applies only when gs.getCheckJidelnicek() is true; e.g. with
						// 30 ordered and a maximum of 30 the order is refused.
						if ((getOrderedMessesCount(0,getMealId()) >= getMaxMesses(0,getMealId())) && gs.getCheckJidelnicek()) {
							setSegment((byte) 0);
							LOGGER.info(getTerminalID() + " " + "*Min* StrID: "+ this.getUser().getId() + " || Vycerpan limit");
							setTempDisplayText("Vyčerpán limit");
							setInformationDisplay();
							decodeLastButtonTouched("00");
							return 0;
						}
						
					// Books and issues the meal for today (interval 0). A receipt is printed only
					// when that call returns 1, and its code is returned as is.
					int ret =  orderSpecifiedMinutes(0,getChipID(),getMealId());
					if (printer && ret == 1) {
						try (FileOutputStream os = new FileOutputStream(printerDevice)) {
							PrintStream ps = new PrintStream(os);
							ps.println("-----------------");
							Calendar cal = Calendar.getInstance();
							DateFormat df = DateFormat.getDateInstance(DateFormat.FULL);
							ps.println(df.format(cal.getTime()) + " " + cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE) + ":" + cal.get(Calendar.SECOND));
							ps.println(this.getUser().getName() + " " + this.getUser().getId());
							ps.println(this.getTempDisplayText() + " " + 1 + " ks");
							ps.println("Denni suma: " + getDayMoney() + " Kc");
							cal = null;
							ps.close();
						} catch (Exception e) {
							LOGGER.error("Nebylo mozne tisknout", e);
						}
					}
					return ret;
					}
			}
		}
		return 1;
	}

	/**
	 * Dekoduje co je zazadano tlačítkem terminálu.
	 *
	 * @param lastButtonTouched
	 */
	private void decodeLastButtonTouched(String lastButtonTouched) {
		// Codes map by hex digits: 01-05 give 1-5, 0a-0f give 11-16, 1a-1f give 21-26 and 7a gives
		// 100. Only 00-03, 0a-0c and 1a-1c also set a segment (16, then 1 to 9), so the other
		// codes keep the previous segment. Matching ignores case, and an unknown code changes
		// nothing.
		if (lastButtonTouched.equalsIgnoreCase("00")) { // master off
			setLastButtonTouched(0);
			setSegment((byte) 16);
		}                                                                                      
		if (lastButtonTouched.equalsIgnoreCase("01")) { // chod1
			setLastButtonTouched(1);
			setSegment((byte) 1);
		}
		if (lastButtonTouched.equalsIgnoreCase("02")) { // chod2
			setLastButtonTouched(2);
			setSegment((byte) 2);
		}
		if (lastButtonTouched.equalsIgnoreCase("03")) { // chod3
			setLastButtonTouched(3);
			setSegment((byte) 3);
		}
		if (lastButtonTouched.equalsIgnoreCase("04")) { // chod4
			setLastButtonTouched(4);
		}
		if (lastButtonTouched.equalsIgnoreCase("05")) { // chod5
			setLastButtonTouched(5);
		}
		if (lastButtonTouched.equalsIgnoreCase("0a")) { // Secondary chod 1
			setLastButtonTouched(11);
			setSegment((byte) 4);
		}
		if (lastButtonTouched.equalsIgnoreCase("0b")) { // Secondary chod 2
			setLastButtonTouched(12);
			setSegment((byte) 5);
		}
		if (lastButtonTouched.equalsIgnoreCase("0c")) { // Secondary chod 3
			setLastButtonTouched(13);
			setSegment((byte) 6);
		}
		if (lastButtonTouched.equalsIgnoreCase("0d")) { // Secondary chod 4
			setLastButtonTouched(14);
		}
		if (lastButtonTouched.equalsIgnoreCase("0e")) { // Secondary chod 5
			setLastButtonTouched(15);
		}
		if (lastButtonTouched.equalsIgnoreCase("0f")) { // Secondary master off
			setLastButtonTouched(16);
		}

		if (lastButtonTouched.equalsIgnoreCase("1a")) {
			setLastButtonTouched(21);
			setSegment((byte) 7);
		}
		if (lastButtonTouched.equalsIgnoreCase("1b")) {
			setLastButtonTouched(22);
			setSegment((byte) 8);
		}
		if (lastButtonTouched.equalsIgnoreCase("1c")) {
			setLastButtonTouched(23);
			setSegment((byte) 9);
		}
		if (lastButtonTouched.equalsIgnoreCase("1d")) {
			setLastButtonTouched(24);
		}
		if (lastButtonTouched.equalsIgnoreCase("1e")) {
			setLastButtonTouched(25);
		}
		if (lastButtonTouched.equalsIgnoreCase("1f")) {
			setLastButtonTouched(26);
		}
		if (lastButtonTouched.equalsIgnoreCase("7a")) {
			setLastButtonTouched(100);
		}
		lastButtonTouched = null;
	}

	/**
	 * Objedna a rovnou vyda zvoleny chod s datem posunutym o interval dni.
	 *
	 * @return 1 uspech, -1 selhani prepoctu cen, -99 chyba SQL
	 */
	private int orderSpecifiedMinutes(int interval, int chipId, int mealid) {
		int resultCode;
		// The statement comes from the shared dbmanager and is closed in finally whatever the
		// outcome, including the early -1 return.
		Statement stm = dbmanager.getStatement();

		try {
			// The sign of this value picks the case: positive is an existing order id, negative is
			// an order id by its magnitude, and 0 means no order yet.
			int hasUserSpecifiedOrdered = hasUserSpecifiedOrdered(interval,mealid);
			if (hasUserSpecifiedOrdered>0) {

				LOGGER.info(getTerminalID() + " " + "Stravnik jiz ma objednavku "	+ interval + " dni dopredu.");
				// Existing order: one more piece is issued, and the first and last issue date and
				// time are set to now.
				stm.executeUpdate("UPDATE tobjednavky SET VydanoKusu=VydanoKusu+1, VydejPrvniDatum = CURDATE(), vydejPrvniCas = CURTIME()," +
						"VydejPosledniDatum = CURDATE(), vydejPosledniCas = CURTIME()" +
						" WHERE Objednavka_Id=" + hasUserSpecifiedOrdered);

			}
			if (hasUserSpecifiedOrdered < 0) {

				LOGGER.info(getTerminalID() + " " + "Stravnik jiz ma objednavku "	+ interval + " dni dopredu.");
				// The negative case also raises the ordered pieces Kusu; e.g. -42 updates order 42
				// with both counts plus one. The join with tchody only requires a matching meal
				// row.
				stm.executeUpdate("UPDATE tobjednavky, tchody SET VydanoKusu=VydanoKusu+1, Kusu=Kusu+1, VydejPrvniDatum = CURDATE(), vydejPrvniCas = CURTIME()," +
						"VydejPosledniDatum = CURDATE(), vydejPosledniCas = CURTIME()" +
						" WHERE tchody.Chod_Id = tobjednavky.Chod_Id AND Objednavka_Id=" + (-hasUserSpecifiedOrdered));

			}
			// With no order, inserts one that is already issued (Kusu 1, VydanoKusu 1), dated
			// today plus interval days, with category and Jidelna 0 and source id 4. Diner, place
			// and meal are passed as bound parameters.
			if (hasUserSpecifiedOrdered == 0) {
				LOGGER.info(getTerminalID() + " " + "Stravnik jeste nema na nasledujici den.");
				List<SQLParam> params = new ArrayList<SQLParam>();
				params.add(new SQLParam("Stravnik_Id", getUser().getId() + "","int"));
				params.add(new SQLParam("Vydejna_Id", getPlaceID() + "","int"));
				params.add(new SQLParam("Chod_Id", mealid + "","int"));
				LOGGER.info(getTerminalID() + " " + "Objednavam " + interval	+ " dni dopredu.");
				dbmanager.doPreparedStatement(
				  "INSERT into tobjednavky " +
				   "(Stravnik_Id, Kategorie_Id, Jidelna_Id, Vydejna_Id, Datum, Chod_Id," +
				   "Kusu, CasObj, ZdrojObj_Id, DatumObj, VydanoKusu, VydejPrvniDatum, VydejPosledniDatum, VydejPrvniCas, VydejPosledniCas) " +
				  "VALUES " +
				   "(?,0,0,?,"+
				   "DATE_ADD(CURDATE(), INTERVAL "+(interval)+" DAY),"+
				   "?,1,"+
				   "CURTIME(),4," +
				   "CURDATE(), 1," +
				   "CURDATE(),CURDATE(),CURTIME(),CURTIME())", params);
				params.clear();
				params = null;
			}
			// With donations on, prices are recalculated. A failure returns -1 without resetting
			// the button, though the order rows are already written.
			if (gs.getUseDonation()) {
				if (!rewritePrices(interval)) {
					return -1;
				}
			}
			setInformationDisplay();
			// Resets the button choice, so the next chip frame without a button issues existing
			// orders again.
			decodeLastButtonTouched("00");
			resultCode = 1;
		} catch (SQLException ex) {
			LOGGER.error("Chyba v SQL dotazu. Prosim overte jeho spravnost.",	ex);
			resultCode = -99;
		} finally {
			try {
				stm.close();
			} catch (SQLException ignore) {
			}
			stm = null;
		}
		return resultCode;
	}

	/**
	 * Vrátí dnešní sumu vydaných jídel (včetně DPH).
	 *
	 * @return denní suma
	 */
	private double getDayMoney() throws SQLException {
		ResultSet rs = null;
		double sum;
		Statement stm = dbmanager.getStatement();
		// Sums issued pieces times the price including VAT for today's orders. It counts only
		// one-piece price rows valid on the order date and diners whose validity covers that date;
		// an open end date may be null or 0000-00-00.
		String getDayMoney = "select " +
				"sum(ifnull(tobj.vydanokusu,0) * tcen.cena1vcetnedph) as celkem " +
				"from tcenik as tcen " +
				"left join tstravnici as ts on (ts.kategorie_id = tcen.kategorie_id) " +
				"left join tobjednavky as tobj on (ts.stravnik_id = tobj.stravnik_id) and (tcen.chod_id = tobj.chod_id) " +
				"left join tchody as tch on (tch.chod_id = tobj.chod_id) " +
				"where  "+

				"(tobj.datum = CURDATE()) " +

				"and (((tobj.datum <=ts.platnostdo) or (ts.platnostdo is null) or (ts.platnostdo = \"0000-00-00\") ) and (tobj.datum >=ts.platnostod)) " +

				"and ((tcen.platnostcenyod <= tobj.datum) and  ((tcen.platnostcenydo >= tobj.datum) or (tcen.platnostcenydo is null ))) " +

				"and (tcen.pocetkusu = 1)";

		try {
			rs = stm.executeQuery(getDayMoney);
			// A null sum (nothing issued today) becomes 0, while a missing row raises SQLException
			// for the caller.
			if (rs.next()) {
				if (rs.getObject("celkem") != null) {
					sum = rs.getDouble("celkem");
				} else {
					sum = 0;
				}
			} else {
				throw new SQLException("Nepodarilo se vypocitat denni sumu.");
			}
		} finally {
			try {
				if (rs != null) rs.close();
			} catch (SQLException ignore) {
			}
			rs = null;
			getDayMoney = null;
			stm.close();
			stm = null;
		}

		return sum;
	}

	@Override
	public String getTerminalName() {
		return terminalName;
	}

}
