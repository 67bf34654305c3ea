/*
 * Carries out one diner's meal-order actions against the database and keeps that diner's balance
 * figures in the shared userBean. The actions are creating, adding to, reducing and removing
 * orders, putting orders on or off the burza and taking a burza piece from another diner, plus
 * balance and settings queries. Most public methods look up the jdbc/CustomersDB DataSource
 * through JNDI and open and close their own connection, while getCenaChodu, getLimit and
 * getTypObjednavky run on the caller's connection. Order changes use these steps, where present,
 * in this order: price, credit check, OrderLimit time check, SQL change, cached credit change,
 * Donation.rewritePrices, balance refresh, log, statistics. userBean must be set before any call;
 * gsb is read lazily from the HTTP session.
 */
package cz.tortalin.zw.icant.db;

import cz.tortalin.zw.icant.functions.Donation;
import cz.tortalin.zw.icant.functions.StatisticsFunction;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.Date;

import javax.faces.application.FacesMessage;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.http.HttpSession;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import galrirex.comm.OrderLimit;

/**
 * All order methods act for the diner in userBean. Its id, canteen (vydejna) and category feed the
 * SQL. The credit checks compare against the balance cached in it, which the methods either lower
 * themselves or reload through getZustatekKreditu.
 */
public class UserController {
	/**
	 * Must be set through setUserBean before other calls; most methods dereference it and throw
	 * NullPointerException without it.
	 */
	private UserBean userBean;

	/**
	 * Selector for getCenaChodu and getLimit: the id passed is an Objednavka_Id, and the SQL finds
	 * the chod through that order row.
	 */
	public static final int BY_ID_OBJEDNAVKA = 2;
	/**
	 * Selector meaning the id passed is a chod_id that the SQL uses directly.
	 */
	public static final int BY_ID_CHOD = 1;
	/**
	 * 1 hodina = 3600000 milisekund
	 */
	private static final long VYROVNAVACI_KONSTANTA_CASU = 3600000L;
	private static final Log LOGGER = LogFactory.getLog(UserController.class);

	/**
	 * Global settings, read once from the session by getGsb and then reused. Its flags choose the
	 * insert rule in getBurza, delete versus Platne = -1 in deleteOrder, the value of the new
	 * row's platne column, weekend handling in the limits and the balance formula.
	 */
	private GlobalSettingBean gsb;

	/**
	 * Metoda pro prevzeti objednavky z burzy
	 * 
	 * @param date
	 * @param chodIdStr
	 * @param strIdStr
	 * @param vIdStr
	 * @return
	 */
	public synchronized boolean getBurza(Object date, Object chodIdStr,
			Object strIdStr, Object vIdStr) {
		// synchronized locks only this controller instance, so it orders concurrent calls that
		// share one instance but not calls made through other instances.
		PreparedStatement pstm = null;
		Context init_con = null;
		Context cntx = null;
		DataSource ds = null;
		Connection con = null;
		ResultSet rs = null;
		// Loaded before the try block, so a missing FacesContext or session fails here with an
		// exception that none of the catches below handles.
		if (gsb == null) {
			gsb = getGsb();
		}
		Donation don;
		try {
			init_con = new InitialContext();
			cntx = (Context) init_con.lookup("java:comp/env");
			// Resolves the container pool under java:comp/env. A failed lookup lands in the
			// NamingException handler, which logs and returns false.
			ds = (DataSource) cntx.lookup("jdbc/CustomersDB");
			con = ds.getConnection();

			// The ids arrive as Objects and are cast to String and parsed. A non-String or
			// non-numeric value throws ClassCastException or NumberFormatException; neither is
			// caught here, though finally still closes the connection.
			int chodId = Integer.parseInt((String) chodIdStr);
			int stravnikId = Integer.parseInt((String) strIdStr);
			int vId = Integer.parseInt((String) vIdStr);
			// Priced by chod id on this same connection; the four-argument getCenaChodu shows how
			// Cena1 or Cena2 is picked. The same figure is used for the credit check and for the
			// debit.
			double cenaChodu = getCenaChodu((String) date, chodId,
					BY_ID_CHOD, con);

			// Passes when the cached balance covers the price, or, with isKontrolovatKredit false,
			// when balance is at least price plus maxKredit. Example: balance 30, price 40,
			// maxKredit -50 gives 30 >= -10, so it passes; with maxKredit 0 it fails. Nothing is
			// debited yet, because the meal may no longer be on offer.
			if (userBean.getZustatekKreditu() >= cenaChodu
					|| (!userBean.isKontrolovatKredit() && (userBean
							.getZustatekKreditu() >= (cenaChodu + userBean
							.getMaxKredit())))) {
				// kredit se odecita az po overeni dostupnosti jidla
			} else {
				LOGGER.info("Nedostatek kreditu pro prevzeti objId:"
						+ chodIdStr + " z burzy na den: " + date + ". Cena: "
						+ cenaChodu + getUserInfoForDebug());
				return false;
			}

			// Counts pieces still offered for this canteen, date and chod: rows with Burza = 1
			// that have more ordered than issued pieces. SUM over no rows still yields one row
			// holding NULL, which the null test below treats as nothing available.
			String sql = "SELECT SUM(kusu) as pocetKs FROM tobjednavky "
					+ " WHERE vydejna_id=? AND datum=? AND chod_id=? "
					+ " AND Kusu > VydanoKusu AND Burza = 1";
			pstm = con.prepareStatement(sql);
			pstm.setInt(1, vId);
			pstm.setString(2, date.toString());
			pstm.setInt(3, chodId);
			rs = pstm.executeQuery();
			// No row at all, and a NULL or zero sum, both end with false before anything is
			// written.
			if (rs.next()) {
				if (rs.getObject("pocetKs") != null && rs.getInt("pocetKs") != 0) {
					LOGGER.info("++BURZA++ pocet dostupnych kusu: "
							+ rs.getObject("pocetKs") + " den: " + date
							+ " objId:" + chodIdStr + " "
							+ getUserInfoForDebug());
				} else {
					LOGGER.warn("Chyba pri prevzeti objId:" + chodIdStr
							+ " z burzy na den: " + date + ". Cena: "
							+ cenaChodu + getUserInfoForDebug()
							+ " jidlo jiz neexistuje");
					return false;
				}
			} else {
				LOGGER.warn("Chyba pri prevzeti objId:" + chodIdStr
						+ " z burzy na den: " + date + ". Cena: " + cenaChodu
						+ getUserInfoForDebug() + " jidlo jiz neexistuje");
				return false;
			}
			// Read before the result set is closed; it only appears in the log line further down.
			Object dostupneKusy = rs.getObject("pocetKs");
			rs.close();
			// With either the one-per-meal or the one-per-day setting, the taker must not already
			// hold pieces of this chod on that date at this canteen. Both flags run the same
			// per-chod query, and the insert chosen then sets Kusu to exactly 1 on a duplicate
			// key.
			if (gsb.isOnlyOneMessPerMeal() || gsb.isOnlyOneMessPerDay()) {
				sql = "SELECT SUM(kusu) as pocetKs FROM tobjednavky "
						+ " WHERE vydejna_id=? AND datum=? AND chod_id=? "
						+ " AND stravnik_id = ?";
				
				// The previous statement is closed before the variable is reused, since finally
				// only closes the last one it holds.
				pstm.close();
				pstm = con.prepareStatement(sql);
				pstm.setInt(1, vId);
				pstm.setString(2, date.toString());
				pstm.setInt(3, chodId);
				pstm.setInt(4, userBean.getId());
				rs = pstm.executeQuery();
				if (rs.next()) {
					if (rs.getObject("pocetKs") != null && rs.getInt("pocetKs") > 0) {
						LOGGER.error("Chyba pri prevzeti objId:" + chodIdStr
								+ " z burzy na den: " + date + ". Cena: "
								+ cenaChodu + getUserInfoForDebug()
								+ " stravnik jiz ma objednavku");
						return false;
					} else {
						LOGGER.info("++BURZA++ pocet objednanych kusu: "
								+ rs.getObject("pocetKs") + " den: " + date
								+ " objId:" + chodIdStr + " "
								+ getUserInfoForDebug());
						// Inserts a one-piece order with source 3 for the taker. If the table's
						// unique key already matches a row, that row is reset to one piece and
						// taken off the burza by clearing Burza and BurzaDatumCas.
						sql = "insert into tobjednavky "
								+ "(Stravnik_Id, Jidelna_Id, Vydejna_Id, Datum, Chod_Id, Kusu, "
								+ "CasObj, DatumObj, ZdrojObj_Id) "
								+ "values (?, 0, ?, ?, ?, 1, CURTIME(),CURDATE(), 3) "
								+ "ON DUPLICATE KEY UPDATE Kusu=1, Burza = 0, BurzaDatumCas = null";
					}
				} else {
					LOGGER.error("Chyba pri prevzeti objId:" + chodIdStr
							+ " z burzy na den: " + date + ". Cena: "
							+ cenaChodu + getUserInfoForDebug()
							+ " stravnik jiz ma objednavku");
					return false;
				}
			} else {
				// Without the one-per settings, a duplicate key adds one piece to the taker's
				// existing row instead, so repeated takes accumulate: Kusu 2 becomes 3.
				sql = "insert into tobjednavky "
					+ "(Stravnik_Id, Jidelna_Id, Vydejna_Id, Datum, Chod_Id, Kusu, "
					+ "CasObj, DatumObj, ZdrojObj_Id) "
					+ "values (?, 0, ?, ?, ?, 1, CURTIME(),CURDATE(), 3) "
					+ "ON DUPLICATE KEY UPDATE Kusu=Kusu + 1, Burza = 0, BurzaDatumCas = null";
			}
			// The cached balance is lowered before the insert runs. If a statement below throws,
			// the bean keeps this value until the next refresh; on success
			// actualizeZustatekKreditu replaces it with the database figure.
			userBean.setZustatekKreditu(userBean.getZustatekKreditu()
					- cenaChodu);
			pstm.close();
			pstm = con.prepareStatement(sql);
			pstm.setInt(1, userBean.getId());
			pstm.setInt(2, vId);
			pstm.setString(3, date.toString());
			pstm.setInt(4, chodId);
			pstm.execute();

			// Takes the piece from the giver: one piece comes off the offer with the oldest
			// BurzaDatumCas that still has unissued pieces, so offers are used in the order they
			// were made. plusBurza stamps that time when an offer is placed.
			sql = "UPDATE tobjednavky "
					+ "SET Kusu=Kusu-1 "
					+ "WHERE vydejna_id=? AND datum=? AND chod_id=?  AND Kusu > VydanoKusu AND "
					+ "Burza = 1 ORDER BY BurzaDatumCas LIMIT 1";
			pstm.close();
			pstm = con.prepareStatement(sql);
			pstm.setInt(1, vId);
			pstm.setString(2, date.toString());
			pstm.setInt(3, chodId);
			pstm.execute();
			LOGGER.info("++BURZA++ snizuji pocet kusu u objednavkek "
					+ dostupneKusy + " den: " + date + " objId:"
					+ chodIdStr + " " + getUserInfoForDebug());

			// Removes at most one offer, oldest first, that has dropped below one piece and had
			// nothing issued. Offers with issued pieces stay, even at Kusu 0.
			sql = "DELETE FROM tobjednavky "
					+ "WHERE Vydejna_Id=? AND datum=? AND chod_id=? AND Kusu < 1 AND "
					+ "VydanoKusu = 0 AND Burza = 1 ORDER BY BurzaDatumCas LIMIT 1";
			pstm.close();
			pstm = con.prepareStatement(sql);
			pstm.setInt(1, vId);
			pstm.setString(2, date.toString());
			pstm.setInt(3, chodId);
			pstm.execute();

			don = new Donation();
			// Prices are recomputed for the taker and then for stravnikId, the giver id passed in
			// by the caller. Either failure returns false after the order rows have already
			// changed.
			if (!don.rewritePrices(userBean.getId(), (String) date)) {
				LOGGER.error("Nepovedlo se prepsat ceny pro prevzeti z burzy na den: "
						+ date + ". Cena: " + cenaChodu + getUserInfoForDebug());
				return false;
			}
			if (!don.rewritePrices(stravnikId, (String) date)) {
				LOGGER.error("Nepovedlo se prepsat ceny pro prevzeti z burzy na den: "
						+ date + ". Cena: " + cenaChodu + " strID: " + stravnikId);
				return false;
			}

			// Reloads the balance from the database, overwriting the local debit above, then
			// refreshes the monthly total.
			actualizeZustatekKreditu();
			actualizeMesicniSpotreba();
			LOGGER.info("***OBJEDNANO+BURZA*** Prevzeto jidlo objId:"
					+ chodIdStr + "od uzivatele strId: " + stravnikId
					+ " na den:" + date + ". Cena: " + cenaChodu
					+ " uzivatelem:" + getUserInfoForDebug());

			// Counted under TYPE_BURZA, the same type that plusBurza and minusBurza record.
			StatisticsFunction.insertStatistics(StatisticsFunction.TYPE_BURZA);

			return true;
		} catch (NamingException namE) {
			LOGGER.error("Chyba při převzetí z burzy . " + namE);
			return false;
		} catch (SQLException sqlE) {
			LOGGER.error("Chyba při převzetí z burzy . " + sqlE);
			return false;
		} finally {
			// Closes the last result set, statement and connection, then the JNDI subcontext.
			// Close errors are swallowed so they cannot replace the value already being returned.
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException ignore) {
				}
			}
			if (pstm != null) {
				try {
					pstm.close();
				} catch (SQLException ignore) {
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (SQLException ignore) {
				}
			}
			if (cntx != null) {
				try {
					cntx.close();
				} catch (Exception ignore) {
				}
			}
			ds = null;
			con = null;
			cntx = null;
			init_con = null;
			pstm = null;
			don = null;
		}
	}
	
	/**
	 * Metoda pro odebrani objednavky z burzy
	 * @param date
	 * @param objIdStr
	 * @return
	 */
	public boolean minusBurza(Object date, Object objIdStr) {
		// Withdraws an offer by clearing Burza and restamping BurzaDatumCas. The stravnik_id
		// condition limits it to the diner's own order. An id that matches nothing still returns
		// true, date is only logged, and no time limit or price work is done.
		PreparedStatement pstm = null;

		Context init_con = null;
		Context cntx = null;
		DataSource ds = null;
		Connection con = null;

		try {
			init_con = new InitialContext();
			cntx = (Context) init_con.lookup("java:comp/env");
			ds = (DataSource) cntx.lookup("jdbc/CustomersDB");
			con = ds.getConnection();

			int objId = Integer.parseInt((String) objIdStr);

			String sql = "update tobjednavky SET Burza=0, BurzaDatumCas=NOW() " + 
					"WHERE Objednavka_Id=? AND stravnik_id = ?";
			pstm = con.prepareStatement(sql);
			pstm.setInt(1, objId);
			pstm.setInt(2, userBean.getId());
			pstm.execute();

			sql = null;
			LOGGER.info("***BURZA*** Objednavka ObjId:" + objIdStr + " na den:"
					+ date + " " + "odebrana z burzy " + "uzivatelem:"
					+ getUserInfoForDebug());

			StatisticsFunction.insertStatistics(StatisticsFunction.TYPE_BURZA);

			return true;
		} catch (NamingException namE) {
			LOGGER.error("Chyba při zrušení z burzy . " + namE);
			return false;
		} catch (SQLException sqlE) {
			LOGGER.error("Chyba při zrušení z burzy . " + sqlE);
			return false;
		} finally {
			if (pstm != null) {
				try {
					pstm.close();
				} catch (SQLException ignore) {
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (SQLException ignore) {
				}
			}
			if (cntx != null) {
				try {
					cntx.close();
				} catch (Exception ignore) {
				}
			}
			ds = null;
			cntx = null;
			con = null;
			init_con = null;
			pstm = null;
		}
	}
	
	/**
	 * Metoda pro pridani objednavky na burzu
	 * @param date
	 * @param objIdStr
	 * @return
	 */
	public boolean plusBurza(Object date, Object objIdStr) {
		// Puts the diner's own order on the burza and stamps BurzaDatumCas with NOW(); getBurza
		// later hands offers out in ascending order of that stamp. As in minusBurza, the row count
		// is not checked, so true only means the statement ran.
		PreparedStatement pstm = null;

		Context init_con = null;
		Context cntx = null;
		DataSource ds = null;
		Connection con = null;

		try {
			init_con = new InitialContext();
			cntx = (Context) init_con.lookup("java:comp/env");
			ds = (DataSource) cntx.lookup("jdbc/CustomersDB");
			con = ds.getConnection();

			int objId = Integer.parseInt((String) objIdStr);

			String sql = "update tobjednavky SET Burza=1, BurzaDatumCas=NOW() " + 
					"WHERE Objednavka_Id=? AND stravnik_id = ?";
			pstm = con.prepareStatement(sql);
			pstm.setInt(1, objId);
			pstm.setInt(2, userBean.getId());
			pstm.execute();

			sql = null;
			LOGGER.info("***BURZA*** Objednavka ObjId:" + objIdStr + " na den:"
					+ date + " " + "dana do burzy " + "uzivatelem:"
					+ getUserInfoForDebug());

			StatisticsFunction.insertStatistics(StatisticsFunction.TYPE_BURZA);

			return true;
		} catch (NamingException namE) {
			LOGGER.error("Chyba při přidání do burzy . " + namE);
			return false;
		} catch (SQLException sqlE) {
			LOGGER.error("Chyba při přidání do burzy . " + sqlE);
			return false;
		} finally {
			if (pstm != null) {
				try {
					pstm.close();
				} catch (SQLException ignore) {
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (SQLException ignore) {
				}
			}
			if (cntx != null) {
				try {
					cntx.close();
				} catch (Exception ignore) {
				}
			}
			ds = null;
			cntx = null;
			con = null;
			init_con = null;
			pstm = null;
		}
	}

	/**
	 * Metoda pro smazani objednavky
	 * 
	 * @param date
	 * @param objIdStr
	 * @return
	 */
	public boolean deleteOrder(Object date, Object objIdStr) {
		// Removes an order after the cancel deadline check; with the SPEC_CELY_DEN rule it removes
		// every unissued order of that day. No credit check is made.
		PreparedStatement pstm = null;

		Context init_con = null;
		Context cntx = null;
		DataSource ds = null;
		Connection con = null;

		if (gsb == null) {
			gsb = getGsb();
		}

		try {
			init_con = new InitialContext();
			cntx = (Context) init_con.lookup("java:comp/env");
			ds = (DataSource) cntx.lookup("jdbc/CustomersDB");
			con = ds.getConnection();

			int objId = Integer.parseInt((String) objIdStr);

			// Limits come from the template for the order's chod, found through the order id. A
			// null means no matching rtr_sablony row.
			OrderLimit limit = getLimit((String) date, objId, BY_ID_OBJEDNAVKA,
					con);
			if (limit == null) {
				LOGGER.error("Chyba při rušení (delete) objednávky. Nebyl vytvořen objekt limitu "
						+ "Datum: "
						+ date
						+ " ObjId: "
						+ objIdStr
						+ " . "
						+ getUserInfoForDebug());
				return false;
			}

			Date parsedDate;
			try {
				// SimpleDateFormat is lenient by default, so an out-of-range field such as month
				// 13 rolls over instead of failing. Only text that does not fit the pattern throws
				// ParseException.
				java.text.DateFormat formatter = new java.text.SimpleDateFormat(
						"yyyy-MM-dd");
				parsedDate = formatter.parse((String) date);
			} catch (ParseException e) {
				LOGGER.error("Chyba při rušení (delete) objednávky. Nebylo možné Parsovat datum. "
						+ "Datum: "
						+ date
						+ " ObjId: "
						+ objIdStr
						+ " . "
						+ getUserInfoForDebug());
				return false;
			}
			// Uses the cancel limit rather than the order limit, and passes the weekends setting
			// from gsb to OrderLimit.
			if (limit.isLimitTimeCancelExceeded(parsedDate, gsb.isWeekends())) {
				LOGGER.info("Nebylo možné zrušit (delete) objedávku. Vypršel časový limit. "
						+ "Datum: "
						+ date
						+ " ObjId: "
						+ objIdStr
						+ " . "
						+ getUserInfoForDebug());
				return false;
			}

			// Orders whose source id is 8 get a tplatby row for their price before the order goes.
			// The price must be read first, because BY_ID_OBJEDNAVKA finds the chod through this
			// order row. getZustatekKreditu leaves source-8 orders out of its order sum, and adds
			// tplatby rows whose tdruhplatby entry has DruhPlatbyKonto > 0.
			if (getTypObjednavky(objId, con) == 8) {
				double cenaChodu = getCenaChodu((String) date, objId,
						BY_ID_OBJEDNAVKA, con);

				String sql = "INSERT INTO tplatby "
						+ "(Stravnik_Id, Castka, CasPlatby, DatumPlatby, ZpusobPlatby_Id, DruhPlatby_Id) values "
						+ "(?, ?, CURTIME(), CURDATE(), 9, 1)";

				pstm = con.prepareStatement(sql);
				pstm.setInt(1, userBean.getId());
				pstm.setDouble(2, cenaChodu);
				pstm.execute();
			}

			String sql;

			// With usePlatne the rows are kept and marked Platne = -1. The balance, monthly and
			// price queries exclude such rows through Platne >= 0, and hasNeplatneOrder detects
			// them. Otherwise the rows are deleted. VydanoKusu = 0 keeps rows with issued pieces
			// in both cases.
			if (gsb.isUsePlatne()) {
				sql = "UPDATE tobjednavky SET Platne = -1 "
						+ "WHERE VydanoKusu=0 AND stravnik_id = ?"
						+ " AND vydejna_id = ? and datum = ?";
			} else {
				sql = "DELETE FROM tobjednavky WHERE VydanoKusu=0 AND stravnik_id = ?"
						+ " AND vydejna_id = ? and datum = ? ";
			}

			// Unless the rule is SPEC_CELY_DEN, the statement is narrowed to this order id. With
			// SPEC_CELY_DEN it covers all the diner's unissued orders for that date at the bean's
			// canteen. The same test at the binding step must stay in step, or the fourth
			// placeholder is missing or extra.
			if (getUserBean().getSpecialniPravidlo() != GlobalSettingBean.SPEC_CELY_DEN) {
				sql += "  AND Objednavka_Id=?";
			} // umozneni mazani objednavek jen u konkretniho id objednavky a ne
				// celych dnu
			pstm = con.prepareStatement(sql);
			pstm.setInt(1, userBean.getId());
			pstm.setInt(2, getUserBean().getVydejna());
			pstm.setString(3, (String) date);
			// Binds the order id only when the SQL above added its placeholder.
			if (getUserBean().getSpecialniPravidlo() != GlobalSettingBean.SPEC_CELY_DEN) {
				pstm.setInt(4, objId);
			}
			pstm.execute();

			Donation don = new Donation();
			// Only the diner's own prices are rewritten. A failure returns false after the rows
			// are already removed or marked.
			if (!don.rewritePrices(userBean.getId(), (String) date)) {
				LOGGER.error("Nepovedlo se prepsat ceny pro zruseni (delete) objednavky na den: "
						+ date + getUserInfoForDebug());
				return false;
			}

			// The balance is reloaded from the database because this method never changed the
			// cached value.
			actualizeZustatekKreditu();
			actualizeMesicniSpotreba();
			don = null;

			LOGGER.info("***ZRUSENO*** (delete) Objednavka ObjId:" + objIdStr
					+ " na den:" + date + " " + "uzivatelem:"
					+ getUserInfoForDebug());

			StatisticsFunction.insertStatistics(StatisticsFunction.TYPE_DELETE);

			return true;
		} catch (NamingException namE) {
			LOGGER.error("Chyba při rušení objednávky . " + namE);
			return false;
		} catch (SQLException sqlE) {
			LOGGER.error("Chyba při rušení objednávky . " + sqlE);
			return false;
		} finally {
			if (pstm != null) {
				try {
					pstm.close();
				} catch (SQLException ignore) {
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (SQLException ignore) {
				}
			}
			if (cntx != null) {
				try {
					cntx.close();
				} catch (Exception ignore) {
				}
			}
			ds = null;
			con = null;
			cntx = null;
			init_con = null;
			pstm = null;
		}
	}
	
	/**
	 * Orders at the canteen stored in userBean.
	 */
	public boolean makeOrder(Object date, Object chodIdStr) {
		return makeOrder(date, chodIdStr, userBean.getVydejna());
	}

	/**
	 * Orders at the given canteen without replacing an existing meal of the same type.
	 */
	public boolean makeOrder(Object date, Object chodIdStr, int vId) {
		return makeOrder(date, chodIdStr, vId, false);
	}
	
	/**
	 * Reads the globalSettingBean session attribute through JSF. FacesContext.getCurrentInstance()
	 * is null outside a JSF request, and getSession(false) returns null when no session exists, so
	 * either case throws NullPointerException here.
	 */
	private GlobalSettingBean getGsb(){
		ExternalContext context = FacesContext.getCurrentInstance().getExternalContext();

		HttpSession session = (HttpSession)context.getSession(false);
		
		return (GlobalSettingBean)session.getAttribute("globalSettingBean");
	}

	/**
	 * Metoda pro vytvoreni objednavky
	 * 
	 * @param date
	 * @param chodIdStr
	 * @param vId
	 * @param reorder
	 * @return
	 */
	public boolean makeOrder(Object date, Object chodIdStr, int vId, boolean reorder) {
		// Creates one piece of a chod for the diner. With reorder, it first removes the diner's
		// orders of the same course type on that day at vId.
		PreparedStatement pstm = null;
		Context init_con = null;
		Context cntx = null;
		DataSource ds = null;
		Connection con = null;
		Date parsedDate = null;
		if(gsb == null){
			gsb=getGsb();
		}
		try {
			init_con = new InitialContext();
			cntx = (Context) init_con.lookup("java:comp/env");
			ds = (DataSource) cntx.lookup("jdbc/CustomersDB");
			con = ds.getConnection();

			int chodId = Integer.parseInt((String) chodIdStr);
			double cenaChodu = getCenaChodu((String) date, chodId,
					BY_ID_CHOD, con);

			// The same credit rule as getBurza, plus special rule 9 on the bean, which skips the
			// check. Example: balance 10, price 40 and kontrolovat true fail unless the special
			// rule is 9.
			if (userBean.getZustatekKreditu() >= cenaChodu
					|| (!userBean.isKontrolovatKredit() && (userBean
							.getZustatekKreditu() >= (cenaChodu + userBean
							.getMaxKredit())))
					|| (getUserBean().getSpecialniPravidlo() == 9)) {
				// kredit se odecita az po overeni limitu
			} else {
				LOGGER.info("Nedostatek kreditu pro objednání (create). Datum: "
						+ date
						+ " ChodId: "
						+ chodIdStr
						+ " . "
						+ getUserInfoForDebug());
				return false;
			}

			// Found by chod id, so the template lookup binds the date itself, unlike the order-id
			// variant.
			OrderLimit limit = getLimit((String) date, chodId, BY_ID_CHOD, con);
			if (limit == null) {
				LOGGER.error("Chyba při vytváření (create) objednávky. Nebyl vytvořen objekt limitu "
						+ "Datum: "
						+ date
						+ " ChodId: "
						+ chodIdStr
						+ " . "
						+ getUserInfoForDebug());
				return false;
			}
			java.text.DateFormat formatter = null;
			try {
				formatter = new java.text.SimpleDateFormat(
						"yyyy-MM-dd");
				parsedDate = formatter.parse((String) date);
			} catch (ParseException e) {
				LOGGER.error("Chyba při vytváření (create) objednávky. Nebylo možné Parsovat datum. "
						+ "Datum: "
						+ date
						+ " ObjId: "
						+ chodIdStr
						+ " . "
						+ getUserInfoForDebug());
				return false;
			}finally{
				formatter = null;
			}
			// Order deadline check; gsb.isWeekends() is passed through to OrderLimit.
			if (limit.isLimitTimeOrderExceeded(parsedDate, gsb.isWeekends())) {
				LOGGER.info("Nebylo možné objednat (create) objedávku. Vypršel časový limit. "
						+ "Datum: "
						+ date
						+ " ObjId: "
						+ chodIdStr
						+ " . "
						+ getUserInfoForDebug());
				return false;
			}
			
			// Reorder swaps a choice. The chod's typchodu is read, then every order of the diner
			// on that date at vId whose chod has that type is deleted before the insert below. If
			// the chod has no tchody row, type 0 is used and orders of type 0 are deleted. These
			// deletes have no VydanoKusu condition.
			if(reorder){
				String sql = "SELECT typchodu FROM tchody WHERE chod_id = ?";
				pstm = con.prepareStatement(sql);
				pstm.setInt(1, chodId);
				pstm.execute();
				ResultSet rs = null;
				int typChodu;
				rs = pstm.getResultSet();
				if(rs.next()){
					typChodu = rs.getInt("typchodu");
				}else{
					LOGGER.error("Nebyl nalezen typ chodu pro preobjednavku");
					typChodu = 0;
				}
				try {
					rs.close();
				} catch (SQLException ignore) {
				}
				sql = "SELECT objednavka_id FROM tobjednavky LEFT JOIN tchody ON tobjednavky.chod_id = tchody.chod_id " +
						"WHERE datum = ? and vydejna_id = ? and stravnik_id = ? and tchody.typchodu = ?";
				
				pstm.close();
				pstm = con.prepareStatement(sql);
				pstm.setString(1, date.toString());
				pstm.setInt(2, vId);
				pstm.setInt(3, userBean.getId());
				pstm.setInt(4, typChodu);
				pstm.execute();
				rs=pstm.getResultSet();
				
				sql="DELETE FROM tobjednavky WHERE objednavka_id = ?";
				// A second statement is needed because pstm's result set is still being read in
				// the loop; it runs once for each order id found.
				PreparedStatement pstmDelete = con.prepareStatement(sql);
				while(rs.next()){
					pstmDelete.setInt(1, rs.getInt("objednavka_id"));
					pstmDelete.execute();
				}
				pstmDelete.close();
				try {
					rs.close();
				} catch (SQLException ignore) {
				}
				pstm.close();
			}

			// Inserts one piece with source 3 and the bean's vlastnostChodu. On a duplicate key
			// the piece count is kept and only CasObj, Platne = 0 and the source change, so
			// ordering the same chod again that day adds no piece. A row that deleteOrder marked
			// Platne = -1 counts again.
			String sql = "insert into tobjednavky (Stravnik_Id, Jidelna_Id, Vydejna_Id, Datum, Chod_Id,"
					+ "Kusu, CasObj, DatumObj, ZdrojObj_Id, platne, VlastChodu_Id) "
					+ "values (?, 0, ?, ?, ?, 1, CURTIME(),CURDATE(), 3, ?, ?) "
					+ "ON DUPLICATE KEY UPDATE CasObj=CURTIME(), Platne = 0, ZdrojObj_Id = 3";
			// u duplicitni objednavky se aktualizuje cas objednani

			pstm = con.prepareStatement(sql);
			pstm.setInt(1, userBean.getId());
			pstm.setInt(2, vId);
			pstm.setString(3, date.toString());
			pstm.setInt(4, chodId);
			// platne is 1 for a new row when usePlatne is off and 0 when it is on. The balance
			// query counts both, as it only excludes negative values.
			pstm.setBoolean(5, !gsb.isUsePlatne());
			pstm.setInt(6, getUserBean().getVlastnostChodu());
			pstm.execute();
			// Unlike getBurza and deleteOrder, the balance is not reloaded afterwards; this local
			// debit stands until the next getZustatekKreditu call.
			userBean.setZustatekKreditu(userBean.getZustatekKreditu()
					- cenaChodu);

			Donation don = new Donation();
			if (!don.rewritePrices(userBean.getId(), (String) date)) {
				LOGGER.error("Nepovedlo se prepsat ceny pro vytvoreni (create)  objednavky na den: "
						+ date + getUserInfoForDebug());
				return false;
			}
			actualizeMesicniSpotreba();
			LOGGER.info("***OBJEDNANO*** (create) Objednavka ChodId:"
					+ chodIdStr + " na den:" + date + " " + "uzivatelem:"
					+ getUserInfoForDebug());

			StatisticsFunction.insertStatistics(StatisticsFunction.TYPE_MAKE);

			return true;
		} catch (NamingException namE) {
			LOGGER.error("Chyba při objednávání . " + namE);
			return false;
		} catch (SQLException sqlE) {
			LOGGER.error("Chyba při objednávání . " + sqlE);
			return false;
		} finally {
			if (pstm != null) {
				try {
					pstm.close();
				} catch (SQLException ignore) {
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (SQLException ignore) {
				}
			}
			if (cntx != null) {
				try {
					cntx.close();
				} catch (Exception ignore) {
				}
			}
			ds = null;
			con = null;
			cntx = null;
			init_con = null;
			pstm = null;
		}
	}

	/**
	 * Metoda pro pridani jednoho kusu u existujici objednavky
	 * 
	 * @param date
	 * @param objIdStr
	 * @return
	 */
	public boolean plusOrder(Object date, Object objIdStr) {
		// Adds one piece to an existing order of the diner, checked against credit and the order
		// deadline.
		PreparedStatement pstm = null;

		Context init_con = null;
		Context cntx = null;
		DataSource ds = null;
		Connection con = null;

		if (gsb == null) {
			gsb = getGsb();
		}

		try {
			init_con = new InitialContext();
			cntx = (Context) init_con.lookup("java:comp/env");
			ds = (DataSource) cntx.lookup("jdbc/CustomersDB");
			con = ds.getConnection();

			int objId = Integer.parseInt((String) objIdStr);
			// The price query adds 1 to the pieces already held, so run before the increment it
			// gives the price of the piece about to be added.
			double cenaChodu = getCenaChodu((String) date, objId,
					BY_ID_OBJEDNAVKA, con);

			if (userBean.getZustatekKreditu() >= cenaChodu
					|| (!userBean.isKontrolovatKredit() && (userBean
							.getZustatekKreditu() >= (cenaChodu + userBean
							.getMaxKredit())))) {
				// kredit se odecita az po overeni limitu
			} else {
				LOGGER.info("Nedostatek kreditu pro objednání (+1). Datum: "
						+ date
						+ " ChodId: "
						+ objIdStr
						+ " . "
						+ getUserInfoForDebug());
				return false;
			}

			OrderLimit limit = getLimit((String) date, objId,
					BY_ID_OBJEDNAVKA, con);
			if (limit == null) {
				LOGGER.error("Chyba při vytváření (+1) objednávky. Nebyl vytvořen objekt limitu "
						+ "Datum: "
						+ date
						+ " ObjId: "
						+ objIdStr
						+ " . "
						+ getUserInfoForDebug());
				return false;
			}

			java.util.Date parsedDate;
			try {
				java.text.DateFormat formatter = new java.text.SimpleDateFormat(
						"yyyy-MM-dd");
				// An unparsable date returns false without a log entry.
				parsedDate = formatter.parse((String) date);
			} catch (ParseException e) {
				return false;
			}

			if (limit.isLimitTimeOrderExceeded(parsedDate, gsb.isWeekends())) {
				LOGGER.info("Nebylo možné vytvořit (+1) objedávku. Vypršel časový limit. "
						+ "Datum: "
						+ date
						+ " ObjId: "
						+ objIdStr
						+ " . "
						+ getUserInfoForDebug());
				return false;
			}

			// The stravnik_id condition confines the increment to the diner's own order. Platne is
			// reset to 0, so a row previously marked -1 counts again.
			String sql = "update tobjednavky SET Kusu=Kusu+1, platne = 0 WHERE Objednavka_Id=? "
					+ " AND stravnik_id = ?";

			pstm = con.prepareStatement(sql);
			pstm.setInt(1, objId);
			pstm.setInt(2, userBean.getId());
			pstm.execute();
			// The cached balance is lowered locally and, as in makeOrder, not reloaded here.
			userBean.setZustatekKreditu(userBean.getZustatekKreditu()
					- cenaChodu);

			// aktualizace cen
			Donation don = new Donation();
			if (!don.rewritePrices(userBean.getId(), (String) date)) {
				LOGGER.error("Nepovedlo se prepsat ceny pro pridani (+1) objednavky na den: "
						+ date + getUserInfoForDebug());
				return false;
			}
			don = null;

			actualizeMesicniSpotreba();

			LOGGER.info("***OBJEDNANO*** (+1) ObjId:" + objIdStr + " na den:"
					+ date + " " + "uzivatelem:" + getUserInfoForDebug());

			StatisticsFunction.insertStatistics(StatisticsFunction.TYPE_PLUS);

			return true;
		} catch (NamingException namE) {
			LOGGER.error("Chyba při přidávání objednávky . " + namE);
			return false;
		} catch (SQLException sqlE) {
			LOGGER.error("Chyba při přidávání objednávky . " + sqlE);
			return false;
		} finally {
			if (pstm != null) {
				try {
					pstm.close();
				} catch (SQLException ignore) {
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (SQLException ignore) {
				}
			}
			if (cntx != null) {
				try {
					cntx.close();
				} catch (Exception ignore) {
				}
			}
			ds = null;
			con = null;
			cntx = null;
			init_con = null;
			pstm = null;
		}
	}

	/**
	 * Metoda pro odebrani jednoho kusu u existujici objednavky
	 * 
	 * @param date
	 * @param objIdStr
	 * @return
	 */
	public boolean minusOrder(Object date, Object objIdStr) {
		// Removes one piece from the diner's order after the cancel deadline check. No credit
		// check is made, since the balance can only go up.
		PreparedStatement pstm = null;
		Context init_con = null;
		Context cntx = null;
		DataSource ds = null;
		Connection con = null;

		if (gsb == null) {
			gsb = getGsb();
		}

		try {
			init_con = new InitialContext();
			cntx = (Context) init_con.lookup("java:comp/env");
			ds = (DataSource) cntx.lookup("jdbc/CustomersDB");
			con = ds.getConnection();

			int objId = Integer.parseInt((String) objIdStr);

			OrderLimit limit = getLimit((String) date, objId,
					BY_ID_OBJEDNAVKA, con);
			if (limit == null) {
				LOGGER.error("Chyba při rušení (-1) objednávky. Nebyl vytvořen objekt limitu "
						+ "Datum: "
						+ date
						+ " ObjId: "
						+ objIdStr
						+ " . "
						+ getUserInfoForDebug());
				return false;
			}

			// Read before the piece is removed; this is the amount refunded below.
			double cenaChodu = getCenaChodu((String) date, objId,
					BY_ID_OBJEDNAVKA, con);

			java.util.Date parsedDate = null;
			try {
				java.text.DateFormat formatter = new java.text.SimpleDateFormat(
						"yyyy-MM-dd");
				parsedDate = formatter.parse((String) date);
			} catch (ParseException e) {
				LOGGER.error("Chyba při rušení (-1) objednávky. Nebylo možné Parsovat datum. "
						+ "Datum: "
						+ date
						+ " ObjId: "
						+ objIdStr
						+ " . "
						+ getUserInfoForDebug());
				return false;
			}

			if (limit.isLimitTimeCancelExceeded(parsedDate, gsb.isWeekends())) {
				LOGGER.info("Nebylo možné zrušit (-1) objedávku. Vypršel časový limit. "
						+ "Datum: "
						+ date
						+ " ObjId: "
						+ objIdStr
						+ " . "
						+ getUserInfoForDebug());
				return false;
			}

			// Only rows with more ordered than issued pieces change, so an issued piece is never
			// taken back. Kusu can reach 0, and the row stays.
			String sql = "update tobjednavky SET Kusu=Kusu-1, platne = 0 " +
					"WHERE Objednavka_Id=? AND Kusu>VydanoKusu AND stravnik_id = ?";
			
			pstm = con.prepareStatement(sql);
			pstm.setInt(1, objId);
			pstm.setInt(2, userBean.getId());
			pstm.execute();
			// The refund is the price times the update count. One matched row with a price of 45
			// adds 45; no match, because all pieces were issued or the order is not the diner's,
			// adds 0.
			userBean.setZustatekKreditu(userBean.getZustatekKreditu()
					+ cenaChodu * pstm.getUpdateCount());

			// aktualizace cen
			Donation don = new Donation();
			if (!don.rewritePrices(userBean.getId(), (String) date)) {
				LOGGER.error("Nepovedlo se prepsat ceny pro odebrani (-1) objednavky na den: "
						+ date + getUserInfoForDebug());
				return false;
			}

			actualizeMesicniSpotreba();

			LOGGER.info("***ZRUSENO*** (-1). ObjId:" + objIdStr + " na den:"
					+ date + " uzivatelem:" + getUserInfoForDebug());

			StatisticsFunction.insertStatistics(StatisticsFunction.TYPE_MINUS);

			return true;
		} catch (NamingException namE) {
			LOGGER.error("Chyba při odebírání objednávky . " + namE);
			return false;
		} catch (SQLException sqlE) {
			LOGGER.error("Chyba při odebírání objednávky . " + sqlE);
			return false;
		} finally {
			if (pstm != null) {
				try {
					pstm.close();
				} catch (SQLException ignore) {
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (SQLException ignore) {
				}
			}
			if (cntx != null) {
				try {
					cntx.close();
				} catch (Exception ignore) {
				}
			}
			ds = null;
			con = null;
			cntx = null;
			init_con = null;
			pstm = null;
		}
	}

	/**
	 * Metoda pro nacteni a vraceni hodnoty kreditu aktualniho uzivatele. Tato
	 * hodnota je uzivatelem ukladana do atributu beanu.
	 * 
	 * @return aktualni zustatek uzivatelskeho kreditu
	 */
	public double actualizeZustatekKreditu() {
		// Reloads the current diner's balance; getZustatekKreditu also stores it in userBean.
		return getZustatekKreditu(userBean.getId());
	}

	/**
	 * Metoda pro nacteni a vraceni hodnoty kreditu definovaneho uzivatele
	 * 
	 * @return aktualni zustatek uzivatelskeho kreditu
	 */
	public double getZustatekKreditu(int userId) {
		// The balance is the latest closing balance, plus account-type payments, minus the value
		// of valid ordered pieces within the diner's and the price's validity dates, with source-8
		// orders left out. Example: closing 200, payments 500 and three pieces at 40 give 200 +
		// 500 - 120 = 580. The outer select over tstravnici yields a row even without orders, and
		// IFNULL turns missing parts into 0.
		Statement stm = null;
		ResultSet rs = null;

		Context init_con = null;
		Context cntx = null;
		DataSource ds = null;
		Connection con = null;

		if (gsb == null) {
			gsb = getGsb();
		}
		try {
			init_con = new InitialContext();
			cntx = (Context) init_con.lookup("java:comp/env");
			ds = (DataSource) cntx.lookup("jdbc/CustomersDB");
			con = ds.getConnection();

			stm = con.createStatement();

			String sql;
			// With useDonation, pieces are split into KusuC1 at Cena1 and KusuC2 at Cena2, and the
			// result is rounded to one decimal. Otherwise all Kusu are charged at Cena1 without
			// rounding. Closing balances count up to current_date here and up to now() in the
			// other branch.
			if (gsb.isUseDonation()) {
				sql = "SELECT TStrav.Stravnik_Id, ROUND(IFNULL(TPohled.Objed1DPH,0)*(-1) + IFNULL(TPlat.Castka,0) + IFNULL(TUzav.ZustatekKontaUz,0),1) "
						+ "AS ZustatekKonta FROM "
						+ "(SELECT DISTINCT TS.Stravnik_Id FROM tstravnici AS TS WHERE stravnik_id= "
						+ userId
						+ ") as TStrav "
						+ "LEFT JOIN "
						+ "(SELECT TS.Stravnik_Id, SUM(IFNULL(TObj.KusuC1,0) * TCen.Cena1VcetneDPH) + SUM(IFNULL(TObj.KusuC2,0) * TCen.Cena2VcetneDPH) AS Objed1DPH "
						+ "FROM tcenik AS TCen "
						+ "LEFT JOIN tobjednavky AS TObj "
						+ "ON (TObj.Stravnik_Id = "
						+ userId
						+ ") AND (TCen.Chod_Id = TObj.Chod_Id) "
						+ "LEFT JOIN tstravnici AS TS "
						+ "ON (TS.Kategorie_Id = TCen.Kategorie_Id) and ((TCen.PlatnostCenyOd <= TObj.Datum) and  ((TCen.PlatnostCenyDo >= TObj.Datum) or (TCen.PlatnostCenyDo is null ))) "
						+ "LEFT JOIN tchody AS TCh "
						+ "ON (TCh.Chod_Id = TObj.Chod_Id) "
						+ "WHERE TObj.Platne >= 0 AND (((TObj.Datum <=TS.PlatnostDo) OR (TS.PlatnostDo IS NULL) OR (TS.PlatnostDo = '0000-00-00')) AND (TObj.Datum >=TS.PlatnostOd)) "
						+ " AND TObj.ZdrojObj_Id <> 8 AND (TS.Stravnik_Id = "
						+ userId
						+ ") "
						+ "GROUP BY TS.Stravnik_Id "
						+ "ORDER BY TS.Stravnik_Id) AS TPohled "
						+ "ON (TStrav.Stravnik_Id = TPohled.Stravnik_Id) "
						+ "LEFT JOIN (SELECT TUz.Stravnik_Id, TUz.ZustatekKontaUz "
						+ "FROM tuzaverka AS TUz "
						+ "WHERE TUz.Stravnik_Id = "
						+ userId
						+ " AND (TUz.DatumUzaverky <= current_date) "
						+ "ORDER BY TUz.DatumUzaverky DESC "
						+ "LIMIT 1) AS TUzav "
						+ "ON(TStrav.Stravnik_Id = TUzav.Stravnik_Id) "
						+ "LEFT JOIN (SELECT TPL.Stravnik_Id, SUM(TPL.Castka) AS Castka "
						+ "FROM tplatby AS TPL "
						+ "LEFT JOIN tdruhplatby AS TDP "
						+ "ON (TPL.DruhPLatby_Id = TDP.DruhPlatby_Id) "
						+ "AND TPL.Stravnik_Id =  "
						+ userId
						+ " "
						+ "WHERE (TDP.DruhPlatbyKonto >0) "
						+ "GROUP BY TPL.Stravnik_Id) AS TPlat "
						+ "ON (TStrav.Stravnik_Id = TPlat.Stravnik_Id) ";
			} else {
				sql = "SELECT TStrav.Stravnik_Id, IFNULL(TPohled.Objed1DPH,0)*(-1) + IFNULL(TPlat.Castka,0) + IFNULL(TUzav.ZustatekKontaUz,0) AS ZustatekKonta FROM "
						+ "(SELECT DISTINCT TS.Stravnik_Id FROM tstravnici AS TS WHERE stravnik_id="
						+ userId
						+ ") as TStrav "
						+ "LEFT JOIN (SELECT TS.Stravnik_Id, SUM(IFNULL(TObj.Kusu,0) * TCen.Cena1VcetneDPH) AS Objed1DPH "
						+ "FROM tcenik AS TCen "
						+ "LEFT JOIN tstravnici AS TS ON (TS.Kategorie_Id = TCen.Kategorie_Id) "
						+ "LEFT JOIN tobjednavky AS TObj ON (TS.Stravnik_Id = TObj.Stravnik_Id) AND (TCen.Chod_Id = TObj.Chod_Id) "
						+ "LEFT JOIN tchody AS TCh ON (TCh.Chod_Id = TObj.Chod_Id) "
						+ "WHERE TObj.Platne >= 0 AND TObj.ZdrojObj_Id <> 8 AND (((TObj.Datum <=TS.PlatnostDo) OR (TS.PlatnostDo IS NULL) OR (TS.PlatnostDo = \"0000-00-00\")) AND (TObj.Datum >=TS.PlatnostOd)) "
						+ "AND (TS.Stravnik_Id = "
						+ userId
						+ ") "
						+ "and ((TCen.PlatnostCenyOd <= TObj.Datum) and  ((TCen.PlatnostCenyDo >= TObj.Datum) or (TCen.PlatnostCenyDo is null ))) "
						+ "GROUP BY TS.Stravnik_Id ORDER BY TS.Stravnik_Id) AS TPohled ON (TStrav.Stravnik_Id = TPohled.Stravnik_Id) "
						+ "LEFT JOIN (SELECT TUz.Stravnik_Id, TUz.ZustatekKontaUz FROM tuzaverka AS TUz WHERE TUz.Stravnik_Id = "
						+ userId
						+ " AND (TUz.DatumUzaverky <= now()) ORDER BY TUz.DatumUzaverky DESC LIMIT 1) AS TUzav ON(TStrav.Stravnik_Id = TUzav.Stravnik_Id) "
						+ "LEFT JOIN (SELECT TPL.Stravnik_Id, SUM(TPL.Castka) AS Castka FROM tplatby AS TPL LEFT JOIN tdruhplatby AS TDP ON (TPL.DruhPLatby_Id = TDP.DruhPlatby_Id) AND TPL.Stravnik_Id = "
						+ userId
						+ " "
						+ "WHERE (TDP.DruhPlatbyKonto >0) GROUP BY TPL.Stravnik_Id) AS TPlat ON (TStrav.Stravnik_Id = TPlat.Stravnik_Id)";
			}

			rs = stm.executeQuery(sql);

			if (rs.next()) {
				// Stores the figure in userBean even when userId is not the bean's own id.
				userBean.setZustatekKreditu(rs.getDouble("ZustatekKonta"));
				return rs.getDouble("ZustatekKonta");
			} else {
				LOGGER.error("Nebyl nalezen žádný záznam pro výpočet stavu kreditu. "
						+ getUserInfoForDebug());
				// Returns 0.0 when the id has no tstravnici row; the bean is left unchanged in
				// this case and on errors.
				return 0.0;
			}
		} catch (NamingException namE) {
			LOGGER.error("Chyba při výpočtu stavu kreditu. " + namE);
			return 0.0;
		} catch (SQLException sqlE) {
			LOGGER.error("Chyba při výpočtu stavu kreditu. " + sqlE);
			return 0.0;
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException ignore) {
				}
			}
			if (stm != null) {
				try {
					stm.close();
				} catch (SQLException ignore) {
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (SQLException ignore) {
				}
			}
			if (cntx != null) {
				try {
					cntx.close();
				} catch (Exception ignore) {
				}
			}
			ds = null;
			cntx = null;
			con = null;
			init_con = null;
			rs = null;
		}
	}

	/**
	 * Metoda pro nacteni a vraceni hodnoty mesicni spotreby aktualniho
	 * uzivatele. Tato hodnota je uzivatelem ukladana do atributu beanu.
	 * 
	 * @return aktualni stav mesicni spotreby uzivatele
	 */
	public double actualizeMesicniSpotreba() {
		// Sums the value of the diner's valid pieces dated in the current calendar month and
		// stores it in userBean through setMesicniSpotreba.
		Statement stm = null;
		ResultSet rs = null;

		Context init_con = null;
		Context cntx = null;
		DataSource ds = null;
		Connection con = null;
		try {

			init_con = new InitialContext();
			cntx = (Context) init_con.lookup("java:comp/env");
			ds = (DataSource) cntx.lookup("jdbc/CustomersDB");
			con = ds.getConnection();

			stm = con.createStatement();

			// DATE_ADD(CURDATE(), INTERVAL -DAY(NOW())+1 DAY) steps back to day 1: on the 17th it
			// moves -17+1 = -16 days. LAST_DAY gives the month end. Pieces are priced as KusuC1
			// and KusuC2 at the two prices, as in the donation balance.
			String sql = "SELECT SUM(IFNULL(TObj.KusuC1,0) * TCen.Cena1VcetneDPH) + SUM(IFNULL(TObj.KusuC2,0) * TCen.Cena2VcetneDPH) AS CelkemCel FROM "
					+ "tcenik AS TCen LEFT JOIN tstravnici AS TS ON (TS.Kategorie_Id = TCen.Kategorie_Id) LEFT JOIN tobjednavky AS TObj ON (TS.Stravnik_Id = TObj.Stravnik_Id) "
					+ "AND (TCen.Chod_Id = TObj.Chod_Id) AND (TS.Stravnik_Id = "
					+ userBean.getId()
					+ ") "
					+ "WHERE TObj.Platne >= 0 AND (TObj.Datum BETWEEN DATE_ADD(CURDATE(), INTERVAL -DAY(NOW())+1 DAY) AND LAST_DAY(CURDATE()))  "
					+ "and ((TCen.PlatnostCenyOd <= TObj.Datum) and  ((TCen.PlatnostCenyDo >= TObj.Datum) or (TCen.PlatnostCenyDo is null ))) "
					+ "AND (((TObj.Datum <=TS.PlatnostDo) OR (TS.PlatnostDo IS NULL) OR (TS.PlatnostDo = '0000-00-00') ) AND (TObj.Datum >=TS.PlatnostOd)) "
					+ "group by TS.stravnik_id";

			rs = stm.executeQuery(sql);

			if (rs.next()) {
				// With no orders, GROUP BY returns no row, so the else branch returns 0.0 and the
				// bean keeps its previous value.
				userBean.setMesicniSpotreba(rs.getDouble("CelkemCel"));
				return rs.getDouble("CelkemCel");
			} else {
				LOGGER.error("Nebyl nalezen žádný záznam pro výpočet měsíční spotřeby. "
						+ getUserInfoForDebug());
				return 0.0;
			}
		} catch (NamingException namE) {
			LOGGER.error("Chyba při výpočtu stavu kreditu. " + namE);
			return 0.0;
		} catch (SQLException sqlE) {
			LOGGER.error("Chyba při výpočtu stavu kreditu. " + sqlE);
			return 0.0;
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException ignore) {
				}
			}
			if (stm != null) {
				try {
					stm.close();
				} catch (SQLException ignore) {
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (SQLException ignore) {
				}
			}
			if (cntx != null) {
				try {
					cntx.close();
				} catch (Exception ignore) {
				}
			}
			ds = null;
			cntx = null;
			con = null;
			init_con = null;
			rs = null;
		}
	}

	/**
	 * True when the diner has a row for this date and chod marked Platne = -1, as deleteOrder
	 * leaves them when usePlatne is on. The date only has to parse as yyyy-MM-dd; an unparsable
	 * date gives false, as a database error does.
	 */
	public boolean hasNeplatneOrder(Object date, Object chodId) {
		PreparedStatement pstm = null;
		ResultSet rs = null;

		Context init_con = null;
		Context cntx = null;
		DataSource ds = null;
		Connection con = null;
		String sql;

		try {
			init_con = new InitialContext();
			cntx = (Context) init_con.lookup("java:comp/env");
			ds = (DataSource) cntx.lookup("jdbc/CustomersDB");
			con = ds.getConnection();

			int chodID = Integer.parseInt((String) chodId);

			Date parsedDate = null;
			java.text.DateFormat formatter = null;
			try {
				formatter = new java.text.SimpleDateFormat(
						"yyyy-MM-dd");
				parsedDate = formatter.parse((String) date);
			} catch (ParseException e) {
				LOGGER.error("Chyba při vytváření (create) objednávky. Nebylo možné Parsovat datum. "
						+ "Datum: "
						+ date
						+ " ObjId: "
						+ chodId
						+ " . "
						+ getUserInfoForDebug());
				return false;
			} finally{
				formatter = null;
			}

			sql = "SELECT * FROM tobjednavky WHERE stravnik_id = "
					+ userBean.getId() + " AND datum = ? "
					+ "AND chod_id = ? AND platne = -1";

			pstm = con.prepareStatement(sql);
			pstm.setString(1, date.toString());
			pstm.setInt(2, chodID);
			pstm.execute();

			rs = pstm.getResultSet();
			if (rs.next()) {
				return true;
			} else {
				return false;
			}

		} catch (NamingException namE) {
			LOGGER.error("Chyba při zjištění platnosti. " + namE);
			return false;
		} catch (SQLException sqlE) {
			LOGGER.error("Chyba při zjištění platnosti. " + sqlE);
			return false;
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException ignore) {
				}
			}
			if (pstm != null) {
				try {
					pstm.close();
				} catch (SQLException ignore) {
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (SQLException ignore) {
				}
			}
			if (cntx != null) {
				try {
					cntx.close();
				} catch (Exception ignore) {
				}
			}
			ds = null;
			cntx = null;
			con = null;
			init_con = null;
			sql = null;
			rs = null;
		}

	}
	
	/**
	 * Returns VydejnaTxt for the canteen id, or null when there is no such row or the lookup
	 * fails. A non-numeric id throws NumberFormatException, which is not caught here.
	 */
	public String getVydejnaName(Object vIdStr){
		
		PreparedStatement pstm = null;
		ResultSet rs = null;

		Context init_con = null;
		Context cntx = null;
		DataSource ds = null;
		Connection con = null;
		try {
			init_con = new InitialContext();
			cntx = (Context) init_con.lookup("java:comp/env");
			ds = (DataSource) cntx.lookup("jdbc/CustomersDB");
			con = ds.getConnection();

			int vId = Integer.parseInt((String) vIdStr);
			String sql;
			sql = "SELECT * FROM tvydejny WHERE Vydejna_id = ?";
		
			pstm = con.prepareStatement(sql);
			pstm.setInt(1, vId);
			pstm.execute();
			rs = pstm.getResultSet();
			if (rs.next()) {
				return rs.getString("VydejnaTxt");
			} else {
				return null;
			}
			
		} catch (NamingException namE) {
			LOGGER.error("Chyba při zjištění nazvu vydejny. " + namE);
			return null;
		} catch (SQLException sqlE) {
			LOGGER.error("Chyba při zjištění nazvu vydejny. " + sqlE);
			return null;
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException ignore) {
				}
			}
			if (pstm != null) {
				try {
					pstm.close();
				} catch (SQLException ignore) {
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (SQLException ignore) {
				}
			}
			if (cntx != null) {
				try {
					cntx.close();
				} catch (Exception ignore) {
				}
			}
			ds = null;
			cntx = null;
			con = null;
			init_con = null;
			rs = null;
		}

	}
	
	/**
	 * Runs the same Platne = -1 query as hasNeplatneOrder for this date and chod, and returns its
	 * answer.
	 */
	public boolean hasTypeOrdered(Object date, Object chodId, Object symbolTerminalu){
		PreparedStatement pstm = null;
		ResultSet rs = null;

		Context init_con = null;
		Context cntx = null;
		DataSource ds = null;
		Connection con = null;
		String sql;

		try {
			init_con = new InitialContext();
			cntx = (Context) init_con.lookup("java:comp/env");
			ds = (DataSource) cntx.lookup("jdbc/CustomersDB");
			con = ds.getConnection();

			int chodID = Integer.parseInt((String) chodId);

			Date parsedDate = null;
			java.text.DateFormat formatter = null;
			try {
				formatter = new java.text.SimpleDateFormat(
						"yyyy-MM-dd");
				parsedDate = formatter.parse((String) date);
			} catch (ParseException e) {
				LOGGER.error("Chyba při vytváření (create) objednávky. Nebylo možné Parsovat datum. "
						+ "Datum: "
						+ date
						+ " ObjId: "
						+ chodId
						+ " . "
						+ getUserInfoForDebug());
				return false;
			} finally{
				formatter = null;
			}

			sql = "SELECT * FROM tobjednavky WHERE stravnik_id = "
					+ userBean.getId() + " AND datum = ? "
					+ "AND chod_id = ? AND platne = -1";

			pstm = con.prepareStatement(sql);
			pstm.setString(1, date.toString());
			pstm.setInt(2, chodID);
			pstm.execute();

			rs = pstm.getResultSet();
			if (rs.next()) {
				return true;
			} else {
				return false;
			}

		} catch (NamingException namE) {
			LOGGER.error("Chyba při zjištění platnosti. " + namE);
			return false;
		} catch (SQLException sqlE) {
			LOGGER.error("Chyba při zjištění platnosti. " + sqlE);
			return false;
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException ignore) {
				}
			}
			if (pstm != null) {
				try {
					pstm.close();
				} catch (SQLException ignore) {
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (SQLException ignore) {
				}
			}
			if (cntx != null) {
				try {
					cntx.close();
				} catch (Exception ignore) {
				}
			}
			ds = null;
			cntx = null;
			con = null;
			init_con = null;
			sql = null;
			rs = null;
		}
	
	}

	/**
	 * Overload that owns its connection, for callers without one. NamingException and SQLException
	 * reach the caller.
	 */
	public double getCenaChodu(String datum, int id, int type)
			throws NamingException, SQLException {
		Context init_con = null;
		Context cntx = null;
		DataSource ds = null;
		Connection con = null;
		try {
			init_con = new InitialContext();
			cntx = (Context) init_con.lookup("java:comp/env");
			ds = (DataSource) cntx.lookup("jdbc/CustomersDB");
			con = ds.getConnection();

			return getCenaChodu(datum, id, type, con);

		} finally {
			if (con != null) {
				try {
					con.close();
				} catch (SQLException ignore) {
				}
			}
			if (cntx != null) {
				try {
					cntx.close();
				} catch (Exception ignore) {
				}
			}
			ds = null;
			cntx = null;
			con = null;
		}
	}

	/**
	 * Orders the chosen chod, then one chod for each other course type approved at the diner's
	 * canteen for that date. Each makeOrder call runs its own checks on its own connection. A
	 * failure does not stop the loop or undo earlier orders.
	 */
	public boolean makeAllDayOrder(Object date, Object chodIdStr) {
		PreparedStatement pstm = null;
		ResultSet rs = null;

		Context init_con = null;
		Context cntx = null;
		DataSource ds = null;
		Connection con = null;
		String sql;

		try {
			init_con = new InitialContext();
			cntx = (Context) init_con.lookup("java:comp/env");
			ds = (DataSource) cntx.lookup("jdbc/CustomersDB");
			con = ds.getConnection();
			
			// The first result is kept, and later results are folded in with &=, which still calls
			// makeOrder every time. The method returns true only if all orders succeeded.
			boolean objednano = makeOrder(date, chodIdStr);

			sql = "SELECT * FROM tchody WHERE chod_id = ? ";
			pstm = con.prepareStatement(sql);
			pstm.setInt(1, Integer.parseInt((String)chodIdStr));
			pstm.execute();	

			rs = pstm.getResultSet();
			// Stays -1 when the chod has no tchody row; the next query then drops only type -1.
			int excludeTypChodu = -1;

			if(rs.next()){
				excludeTypChodu = rs.getInt("typChodu");
			}
			try {
				rs.close();
			} catch (SQLException ignore) {
			}
			
			// GROUP BY typchodu returns one chod_id per type; the query does not fix which chod of
			// a type comes back.
			sql = "SELECT chod_id FROM jidlo LEFT JOIN tchody ON jidlo.cid = tchody.chod_id WHERE typChodu <> ? AND jidlo.schvaleno = 1 AND jidlo.id_misto = ? AND jidlo.datum = ? GROUP BY typchodu";

				pstm = con.prepareStatement(sql);
				pstm.setInt(1, excludeTypChodu);
				pstm.setInt(2, userBean.getVydejna());
				pstm.setString(3, date.toString());
				pstm.execute();
			
			rs = pstm.getResultSet();
			
			while(rs.next()){
				objednano &= makeOrder(date, rs.getString("chod_id"));
			}

			try {
				rs.close();
			} catch (SQLException ignore) {
			}
			
			return objednano;

		} catch (NamingException namE) {
			LOGGER.error("Chyba při zjištění platnosti. " + namE);
			return false;
		} catch (SQLException sqlE) {
			LOGGER.error("Chyba při zjištění platnosti. " + sqlE);
			return false;
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException ignore) {
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (SQLException ignore) {
				}
			}
			if (cntx != null) {
				try {
					cntx.close();
				} catch (Exception ignore) {
				}
			}
			ds = null;
			cntx = null;
			con = null;
			init_con = null;
			rs = null;
		}
	}

	/**
	 * Picks the price for the diner's category on the date. A chod with DotChod other than 1
	 * always costs Cena2VcetneDPH. For DotChod = 1 it costs Cena1VcetneDPH, unless the next piece
	 * exceeds PocetKusuDo for pieces sharing its symbolterminalu (ks1), or the category's pocetdot
	 * for all subsidised pieces (ks); then it costs Cena2. Example: pocetdot 1 with one subsidised
	 * piece held gives 1+1 > 1, so Cena2.
	 */
	public double getCenaChodu(String datum, int id, int type, Connection con)
			throws NamingException, SQLException {
		ResultSet rs = null;
		PreparedStatement pstm = null;

		try {
			// With no pieces held, ks.kus and ks1.kus are NULL. NULL+1 > n is NULL, and IF treats
			// NULL as false, so the first piece gets Cena1VcetneDPH. Both BETWEEN ? AND ? pairs
			// receive the same date, so the counts cover that single day.
			String sql = "SELECT tchody.symbolterminalu, ks1.kus as kkk, ks.kus, IF (DotChod = 1,"
					+ "IF (ks1.kus+1 > PocetKusuDo,"
					+ "Cena2VcetneDPH, "
					+ "if (ks.kus+1 > tkategorie.pocetdot,"
					+ "Cena2VcetneDPH,Cena1VcetneDPH)),"
					+ "Cena2VcetneDPH) as CenaVcetneDPH FROM tcenik "
					+ "LEFT JOIN (SELECT SUM(Kusu) as kus, tcenik.kategorie_id "
					+ "FROM tobjednavky "
					+ "LEFT JOIN tstravnici ON tobjednavky.stravnik_id = tstravnici.stravnik_id "
					+ "LEFT JOIN tcenik ON tobjednavky.chod_id  = tcenik.chod_id "
					+ "WHERE tobjednavky.Platne >= 0 AND tobjednavky.stravnik_id = "
					+ userBean.getId()
					+ " AND "
					+ "(tobjednavky.datum BETWEEN ? AND ?) "
					+ "AND((tcenik.platnostcenydo >=  ?) OR(tcenik.platnostcenydo IS NULL)) "
					+ "AND tstravnici.platnostOd <= ? "
					+ "AND((tstravnici.platnostdo >=  ?) OR(tstravnici.platnostdo IS NULL) OR(tstravnici.platnostdo = '0000-00-00')) "
					+ "AND tcenik.kategorie_id = tstravnici.kategorie_id "
					+ "AND tcenik.dotchod = 1 "
					+ "GROUP BY tcenik.dotChod) As ks "
					+ "on(tcenik.kategorie_id = ks.kategorie_id) "
					+ "LEFT JOIN tchody as tc ON(tcenik.chod_id = tc.chod_id)"
					+ " LEFT JOIN (SELECT SUM(Kusu) as kus, tchody.symbolterminalu FROM tobjednavky LEFT JOIN tstravnici ON tobjednavky.stravnik_id = tstravnici.stravnik_id "
					+ "LEFT JOIN tcenik ON tobjednavky.chod_id  = tcenik.chod_id "
					+ "LEFT JOIN tchody ON tobjednavky.chod_id = tchody.chod_id "
					+ "WHERE tobjednavky.stravnik_id = "
					+ userBean.getId()
					+ " AND "
					+ "(tobjednavky.datum BETWEEN ? AND ?) "
					+ "AND ((tcenik.platnostcenydo >=  ?) OR(tcenik.platnostcenydo IS NULL)) "
					+ "AND tobjednavky.Platne >= 0 " + "AND tstravnici.platnostOd <= ? "
					+ "AND((tstravnici.platnostdo >=  ?) OR(tstravnici.platnostdo IS NULL)"
					+ " OR(tstravnici.platnostdo = '0000-00-00')) "
					+ "AND tcenik.kategorie_id = tstravnici.kategorie_id "
					+ "AND tcenik.dotchod = 1 "
					+ "AND tstravnici.Stravnik_id = tobjednavky.stravnik_id "
					+ "AND(tobjednavky.datum BETWEEN ? AND ?) "
					+ "GROUP BY tchody.symbolterminalu) As ks1 "
					+ "on(ks1.symbolterminalu = tc.symbolterminalu) "
					+ "LEFT JOIN tkategorie ON tcenik.kategorie_ID = tkategorie.kategorie_id "
					+ "LEFT JOIN tchody ON tcenik.chod_id = tchody.chod_id "
					+ "LEFT JOIN tstravnici "
					+ " ON(tcenik.kategorie_id=tstravnici.kategorie_id) WHERE tcenik.chod_id =";

			// For an order id the chod is resolved by a subselect on the order row, so the order
			// must still exist when this runs.
			if (type == BY_ID_OBJEDNAVKA) {
				sql += " (SELECT chod_id FROM tobjednavky WHERE Objednavka_Id = ?)";
			} else {
				sql += " ? ";
			}

			// The remaining date placeholders pick the price row and diner record valid on that
			// date. If several rows remain, the one with the highest counts wins.
			sql += "AND tstravnici.stravnik_id = " + userBean.getId()
					+ " "
					+ "AND(tcenik.platnostcenyod <= ?) "
					+ "AND((tcenik.platnostcenydo >= ?) "
					+ "OR(tcenik.platnostcenydo IS NULL))  "
					+ "AND tstravnici.platnostOd <= ? "
					+ "AND((tstravnici.platnostdo >=  ?) "
					+ "OR(tstravnici.platnostdo IS NULL) "
					+ "OR(tstravnici.platnostdo = '0000-00-00')) "
					+ "ORDER BY kkk DESC, ks.kus DESC LIMIT 1";

			pstm = con.prepareStatement(sql);
			// 12 parametru data pred id, 4 parametry data za id
			int index = 1;
			// Twelve date parameters, then the id, then four more. Any placeholder added to the
			// SQL must keep this sequence.
			for (int i = 0; i < 12; i++) {
				pstm.setString(index++, datum);
			}
			pstm.setInt(index++, id);
			for (int i = 0; i < 4; i++) {
				pstm.setString(index++, datum);
			}
			pstm.execute();
			rs = pstm.getResultSet();

			if (rs.next()) {
				return rs.getDouble("CenaVcetneDPH");
			} else {
				LOGGER.error("Nebyl nalezen žádný záznam pro výpočet ceny chodu."
						+ getUserInfoForDebug());
				// With no matching price row, 100 is returned and an error logged. Callers use it
				// in credit checks and debits like any other price.
				return 100;
			}
		} finally {
			if (pstm != null) {
				try {
					pstm.close();
				} catch (SQLException ignore) {
				}
			}
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException ignore) {
				}
			}
			rs = null;
			pstm = null;
		}
	}

	/**
	 * Returns the order's ZdrojObj_Id, or 0 when no row matches; deleteOrder compares it with 8.
	 */
	public int getTypObjednavky(int objId, Connection con)
			throws NamingException, SQLException {
		String sql = null;
		ResultSet rs = null;
		PreparedStatement pstm = null;

		try {
			sql = "SELECT ZdrojObj_Id FROM tobjednavky WHERE Objednavka_Id = ?";
			pstm = con.prepareStatement(sql);
			pstm.setInt(1, objId);
			pstm.execute();
			rs = pstm.getResultSet();

			if (rs.next()) {
				return rs.getInt("ZdrojObj_Id");
			} else {
				return 0;
			}
		} finally {
			if (pstm != null) {
				try {
					pstm.close();
				} catch (SQLException ignore) {
				}
			}
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException ignore) {
				}
			}
			rs = null;
			pstm = null;
			sql = null;
		}
	}

	/**
	 * Reads the deadline template from rtr_sablony for a chod at the bean's canteen, for category
	 * 0 or the bean's category. The template must be valid on the date, with platiOd strictly
	 * before it and platiDo on or after it; the row with the highest Priority is used. Only the
	 * BY_ID_OBJEDNAVKA and BY_ID_CHOD selectors build SQL.
	 */
	public OrderLimit getLimit(String datum, int id, int type, Connection con)
			throws NamingException, SQLException {
		String sql = null;
		ResultSet rs = null;
		PreparedStatement pstm = null;

		try {
			switch (type) {
			case BY_ID_OBJEDNAVKA:
				// Joins from the order row, so date and chod come from it and datum is not bound.
				// With no LIMIT only the first row, the highest Priority, is read. The order's
				// canteen must still equal the bean's vydejna.
				sql = "SELECT TIME(objednatdo) AS limitObjednat, "
						+ "TIME(zrusitdo) AS limitZrusit, daysObjednat, daysZrusit,"
						+ " absoluteLimitObjednat, absoluteLimitZrusit "
						+ "FROM tobjednavky LEFT JOIN rtr_sablony ON "
						+ "tobjednavky.chod_id = rtr_sablony.variant AND "
						+ "tobjednavky.Vydejna_Id = rtr_sablony.id_misto AND platiOd < tobjednavky.datum "
						+ "AND platiDo >= tobjednavky.datum "
						+ "WHERE objednavka_id = ? AND Vydejna_Id = ? "
						+ "AND (rtr_sablony.id_kategorie = 0 or rtr_sablony.id_kategorie = ?) "
						+ "ORDER BY Priority DESC";
				break;

			case BY_ID_CHOD:
				// Looks the template up directly; the date fills the fourth and fifth
				// placeholders.
				sql = "SELECT TIME(objednatdo) AS limitObjednat, "
						+ "TIME(zrusitdo) AS limitZrusit, "
						+ "daysObjednat, daysZrusit, "
						+ "absoluteLimitObjednat, absoluteLimitZrusit "
						+ "FROM rtr_sablony "
						+ "WHERE rtr_sablony.variant = ? "
						+ "AND id_misto = ? "
						+ "AND (id_kategorie = 0 or id_kategorie = ?) "
						+ "AND platiOd < ? "
						+ "AND platiDo >= ? "
						+ "ORDER BY Priority DESC LIMIT 1";
				break;

			default:
				break;
			}

			pstm = con.prepareStatement(sql);
			// Placeholders 1 to 3 are shared by both queries: the id, the bean's canteen and the
			// bean's category.
			pstm.setInt(1, id);
			pstm.setInt(2, userBean.getVydejna());
			pstm.setInt(3, userBean.getKategorie());
			if (type == BY_ID_CHOD) {
				pstm.setString(4, datum);
				pstm.setString(5, datum);
			}
			pstm.execute();

			rs = pstm.getResultSet();
			if (rs.next()) {
				OrderLimit limit = new OrderLimit(rs.getInt("daysObjednat"),
						rs.getInt("daysZrusit"), rs.getTime("limitObjednat"),
						rs.getTime("limitZrusit"),
						rs.getBoolean("absoluteLimitObjednat"),
						rs.getBoolean("absoluteLimitZrusit"));
				return limit;
			} else {
				// Logged as fatal together with the SQL. The null return makes callers refuse the
				// change.
				LOGGER.fatal("Nebyl nalezen žádný záznam pro zjištění limitů objednávek. "
						+ "chodId: "
						+ id
						+ ", datum: "
						+ datum
						+ getUserInfoForDebug() + "\n" + sql);
				return null;
			}
		} finally {
			if (pstm != null) {
				try {
					pstm.close();
				} catch (SQLException ignore) {
				}
			}
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException ignore) {
				}
			}
			rs = null;
			pstm = null;
			sql = null;
		}
	}

	/**
	 * @return the userBean
	 */
	public UserBean getUserBean() {
		return userBean;
	}

	/**
	 * @param userBean
	 *            the userBean to set
	 */
	public void setUserBean(UserBean userBean) {
		// Must be called before the other methods, which read the diner's id, canteen, category
		// and balance from this bean.
		this.userBean = userBean;
	}

	/**
	 * Metoda pro ziskani info o uzivateli (strId, stravnik jmeno, kredit,
	 * vydejna, casove razitko) ve strukture
	 * 
	 * <p>
	 * strID:[ID] | Stravnik:[Prijmeni] [Jmeno] Kredit:[zustatek kreditu]
	 * Vydejna:[vydejna] [casove razitko]
	 * 
	 * </p>
	 * 
	 * @return
	 */
	private final String getUserInfoForDebug() {
		// Builds the suffix attached to log messages. It shows the cached balance, which may
		// already include a local debit.
		return " strID:" + getUserBean().getId() + " | Stravnik:"
				+ getUserBean().getLastName() + " "
				+ getUserBean().getFirstName() + " Kredit:"
				+ getUserBean().getZustatekKreditu() + " Vydejna:"
				+ getUserBean().getVydejnaName() + " "
				+ getUserBean().getTimeStamp();
	}

	public String service_prepocetDotaciAction() {
		// Creates a new serviceController on each call and returns its navigation outcome
		// unchanged.
		return (new serviceController()).prepocetDotaciAction();
	}
	
	/**
	 * Saves the bean's mobile number and e-mail to tstravnici, but only when no other account in
	 * tstravnicistat uses the bean's login. Every path returns null, which in JSF keeps the
	 * current view. Errors go to System.out rather than LOGGER.
	 */
	public String userSaveSettingAction() {

		PreparedStatement pstm = null;

		Context init_con = null;
		Context cntx = null;
		DataSource ds = null;
		Connection con = null;
		ResultSet rs = null;

		try {
			init_con = new InitialContext();
			cntx = (Context) init_con.lookup("java:comp/env");
			ds = (DataSource) cntx.lookup("jdbc/CustomersDB");
			con = ds.getConnection();

			String sql = "select * from tstravnicistat WHERE StravnikLoginName = ? and Stravnik_Id <> ?";
			pstm = con.prepareStatement(sql);
			pstm.setString(1, userBean.getLogin());
			pstm.setInt(2, userBean.getId());
			pstm.execute();
			pstm.clearParameters();

			rs = pstm.getResultSet();

			// Another account with the same login ends the method without saving and without a
			// message to the user.
			if (rs.next()) {
				return null;
			}

			sql = "update tstravnici SET "
					+ " StravnikGSM = ?, `StravnikE-Mail` = ?" + " WHERE Stravnik_Id=?";

			pstm = con.prepareStatement(sql);
			pstm.setString(1, userBean.getMobil());
			pstm.setString(2, userBean.getEmail());
			pstm.setInt(3, userBean.getId());

			pstm.execute();
			sql = null;

			return null;

		} catch (NamingException namE) {
			System.out
					.println("Chyba při ukladani informaci o uzivateli . "
							+ namE);
			return null;
		} catch (SQLException sqlE) {
			System.out
					.println("Chyba při ukladani informaci o uzivateli . "
							+ sqlE);
			return null;
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException ignore) {
				}
			}
			if (pstm != null) {
				try {
					pstm.close();
				} catch (SQLException ignore) {
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (SQLException ignore) {
				}
			}
			if (cntx != null) {
				try {
					cntx.close();
				} catch (Exception ignore) {
				}
			}
			ds = null;
			cntx = null;
			init_con = null;
			pstm = null;
		}
	}

	/**
	 * Shows the result of passwordSaveSetting as a FacesMessage for the
	 * passwordSetting:errorMessage component and also returns it as the action outcome.
	 */
	public String passwordSaveSettingAction() {
		String result = passwordSaveSetting();
		FacesContext.getCurrentInstance().addMessage(
				"passwordSetting:errorMessage", new FacesMessage(result));
		return result;
	}
	
	/**
	 * Changes the password in tstravnicistat only when the stored StravnikPassword equals the
	 * bean's passwordcurrent by String.equals; the bean's password is then written and
	 * zmenenyUdaje set to 1. The return value is the message shown to the user: success, a wrong
	 * current password, or a general failure for a missing row or an error.
	 */
	public String passwordSaveSetting() {

		PreparedStatement pstm = null;

		Context init_con = null;
		Context cntx = null;
		DataSource ds = null;
		Connection con = null;
		ResultSet rs = null;

		try {
			init_con = new InitialContext();
			cntx = (Context) init_con.lookup("java:comp/env");
			ds = (DataSource) cntx.lookup("jdbc/CustomersDB");
			con = ds.getConnection();

			String sql = "select * from tstravnicistat WHERE Stravnik_Id = ?";
			pstm = con.prepareStatement(sql);
			pstm.setInt(1, userBean.getId());
			pstm.execute();
			pstm.clearParameters();

			rs = pstm.getResultSet();

			if (rs.next()) {
				if (rs.getString("StravnikPassword").equals(userBean.getPasswordcurrent())) {
					sql = "update tstravnicistat SET "
							+ "zmenenyUdaje = 1,  StravnikPassword = ?"
							+ " WHERE Stravnik_Id=?";

					pstm = con.prepareStatement(sql);
					pstm.setString(1, userBean.getPassword());
					pstm.setInt(2, userBean.getId());
					pstm.execute();
					pstm.clearParameters();
					return "Zmena hesla byla uspesne provedena";
				} else {
					return "Zmena hesla se nezdarila - nezadano spravne stavajici heslo";
				}
			}else{
				return "Zmena hesla se nezdarila";
			}

		} catch (NamingException namE) {
			System.out
					.println("Chyba při ukladani informaci o uzivateli . "
							+ namE);
			return "Zmena hesla se nezdarila";
		} catch (SQLException sqlE) {
			System.out
					.println("Chyba při ukladani informaci o uzivateli . "
							+ sqlE);
			return "Zmena hesla se nezdarila";
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException ignore) {
				}
			}
			if (pstm != null) {
				try {
					pstm.close();
				} catch (SQLException ignore) {
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (SQLException ignore) {
				}
			}
			if (cntx != null) {
				try {
					cntx.close();
				} catch (Exception ignore) {
				}
			}
			ds = null;
			cntx = null;
			init_con = null;
			pstm = null;
		}
	}
}
