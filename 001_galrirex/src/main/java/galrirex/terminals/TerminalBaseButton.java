/*
 * Adds button-driven meal handling to the terminal: it maps the pressed button to a meal, prices
 * pieces for the current user, checks credit, counts ordered and maximum portions and finds the
 * user's order for a day. Every query takes a fresh Statement from dbmanager, reads only the first
 * row, and closes the ResultSet and Statement in finally. Failures are reported as sentinel return
 * values and log lines, never as exceptions. lastButtonTouched must be set before getMealOnButton,
 * and checkCredit and hasUserSpecifiedOrdered need a current user.
 */
package galrirex.terminals;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import galrirex.util.StringConvertor;

public abstract class TerminalBaseButton extends TerminalBase {

  /**
   * Button number used as the rtr_buttons.button filter in getMealOnButton.
   */
  private int lastButtonTouched;
  /**
   * Set by getMealOnButton: the meal mapped to the button, or 0 when none is mapped. It keeps its
   * old value after an SQL error.
   */
  private int mealId;

  public int getLastButtonTouched() {
    return lastButtonTouched;
  }

  public void setLastButtonTouched(int lastButtonTouched) {
    this.lastButtonTouched = lastButtonTouched;
  }

  public int getMealId() {
    return mealId;
  }

  public void setMealId(int mealId) {
    this.mealId = mealId;
  }

  /**
   * SQL vyraz pro den posunuty o zadany pocet dni od dneska.
   */
  protected String day(int interval) {
    // Returns SQL text, not a date, so the day is computed on the database clock; e.g. day(2)
    // gives "DATE_ADD(CURDATE(), INTERVAL 2 DAY)", 0 is today and negatives are past days.
    return "DATE_ADD(CURDATE(), INTERVAL " + interval + " DAY)";
  }

  /**
   * Najde chod prirazeny naposledy stisknutemu tlacitku terminalu (rtr_buttons),
   * nastavi jeho id a nazev jako docasny text displeje.
   * @return 1 chod nalezen, -1 nenalezen nebo chyba SQL
   */
  public int getMealOnButton() {
    ResultSet rs = null;
    Statement stm = dbmanager.getStatement();
    try {
      // The LEFT JOIN keeps a button row whose meal is missing from tchody; ChodTxt is then null,
      // and latin1ToUTF passes null through.
      rs = stm.executeQuery("SELECT rtr_buttons.meal_id, tchody.ChodTxt FROM rtr_buttons "
              + "LEFT JOIN tchody ON tchody.Chod_Id = rtr_buttons.meal_id "
              + "WHERE terminal_id = " + getTerminalID() + " AND button = " + getLastButtonTouched());
      rs.beforeFirst();
      // If several rows match, only the first one is used.
      if (rs.next()) {
        setMealId(rs.getInt("meal_id"));
        setTempDisplayText(StringConvertor.latin1ToUTF(rs.getString("ChodTxt")));
        return 1;
      }
      // Reset to 0 so a meal found for an earlier button does not stay selected.
      setMealId(0);
      LOGGER.info(getTerminalID() + " " + "Neni nadefinovan zadny chod na tlacitku " + getLastButtonTouched());
      return -1;
    } catch (SQLException ex) {
      LOGGER.error("Chyba pri hledani chodu na tlacitku.", ex);
      return -1;
    } finally {
      // Catching Exception also swallows the NullPointerException raised when executeQuery failed
      // and rs is still null.
      try {
        rs.close();
      } catch (Exception e) {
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
   * Zkontroluje, zda ma uzivatel dost kreditu na dany pocet kusu chodu
   * (pravidlo jako pri objednani v iCanteen).
   * @return 1 kredit staci, -3 nedostatek kreditu nebo chyba ceny, -1 neni uzivatel
   */
  public int checkCredit(int count, int interval, int mealId) {
    // Without a user it returns -1 before any query runs.
    if (getUser() == null) {
      return -1;
    }
    double price = getMealPrice(mealId, getUser().getId(), interval, count);
    double credit = getCredit(getUser().getId());
    // A price of -1 (SQL error) always fails. Otherwise either the credit covers the price, or,
    // with credit simulation, credit >= price + limit; e.g. credit 50, price 60 and limit -20 pass
    // because 50 >= 40. The fallback price of 100 per piece usually fails this check.
    if (price >= 0 && (credit >= price || (getUser().isSimulaceKr() && credit >= price + getUser().getLimitKr()))) {
      return 1;
    }
    LOGGER.info(getTerminalID() + " " + "Nedostatek kreditu UsrId: " + getUser().getId() + " kredit: " + credit + " cena: " + price);
    return -3;
  }

  /**
   * Cena daneho poctu kusu chodu pro stravnika na den posunuty o interval dni
   * (vypocet ceny jako v iCanteen, vcetne dotovanych kusu); kazdy kus se oceni
   * zvlast, s kusy ocenenymi pred nim jako by uz byly objednany.
   * @return cena, 100 za kus pokud cena nebyla nalezena, -1 pri chybe SQL
   */
  public double getMealPrice(int mealId, int userId, int interval, int count) {
    ResultSet rs = null;
    Statement stm = dbmanager.getStatement();
    String d = day(interval);
    double price = 0;
    try {
      // Each piece is priced in its own query with kus = 1..count; a count of 0 or less skips the
      // loop and returns 0.
      for (int kus = 1; kus <= count; kus++) {
        // For a subsidised meal (DotChod = 1), piece kus costs Cena2 when already-ordered pieces
        // with the same terminal symbol (ks1) plus kus exceed PocetKusuDo, or the category's
        // ordered pieces (ks) plus kus exceed pocetdot, and Cena1 otherwise. E.g. pocetdot 1,
        // nothing ordered, count 2: piece 1 costs Cena1 and piece 2 costs Cena2. A non-subsidised
        // meal always costs Cena2.
        rs = stm.executeQuery("SELECT ks1.kus as kkk, ks.kus, IF (DotChod = 1,"
                + "IF (IFNULL(ks1.kus,0)+" + kus + " > PocetKusuDo, Cena2VcetneDPH, "
                + "IF (IFNULL(ks.kus,0)+" + kus + " > tkategorie.pocetdot, Cena2VcetneDPH, Cena1VcetneDPH)),"
                + "Cena2VcetneDPH) as CenaVcetneDPH FROM tcenik "
                + "LEFT JOIN (SELECT SUM(Kusu) as kus, tcenik.kategorie_id FROM tobjednavky "
                + "LEFT JOIN tstravnici ON tobjednavky.stravnik_id = tstravnici.stravnik_id "
                + "LEFT JOIN tcenik ON tobjednavky.chod_id = tcenik.chod_id "
                + "WHERE tobjednavky.Platne >= 0 AND tobjednavky.stravnik_id = " + userId
                + " AND tobjednavky.datum = " + d
                + " AND ((tcenik.platnostcenydo >= " + d + ") OR (tcenik.platnostcenydo IS NULL)) "
                + "AND tstravnici.platnostOd <= " + d
                + " AND ((tstravnici.platnostdo >= " + d + ") OR (tstravnici.platnostdo IS NULL) OR (tstravnici.platnostdo = '0000-00-00')) "
                + "AND tcenik.kategorie_id = tstravnici.kategorie_id AND tcenik.dotchod = 1 "
                + "GROUP BY tcenik.dotChod) As ks ON (tcenik.kategorie_id = ks.kategorie_id) "
                + "LEFT JOIN tchody as tc ON (tcenik.chod_id = tc.chod_id) "
                + "LEFT JOIN (SELECT SUM(Kusu) as kus, tchody.symbolterminalu FROM tobjednavky "
                + "LEFT JOIN tstravnici ON tobjednavky.stravnik_id = tstravnici.stravnik_id "
                + "LEFT JOIN tcenik ON tobjednavky.chod_id = tcenik.chod_id "
                + "LEFT JOIN tchody ON tobjednavky.chod_id = tchody.chod_id "
                + "WHERE tobjednavky.stravnik_id = " + userId
                + " AND tobjednavky.datum = " + d
                + " AND ((tcenik.platnostcenydo >= " + d + ") OR (tcenik.platnostcenydo IS NULL)) "
                + "AND tobjednavky.Platne >= 0 AND tstravnici.platnostOd <= " + d
                + " AND ((tstravnici.platnostdo >= " + d + ") OR (tstravnici.platnostdo IS NULL) OR (tstravnici.platnostdo = '0000-00-00')) "
                + "AND tcenik.kategorie_id = tstravnici.kategorie_id AND tcenik.dotchod = 1 "
                + "GROUP BY tchody.symbolterminalu) As ks1 ON (ks1.symbolterminalu = tc.symbolterminalu) "
                + "LEFT JOIN tkategorie ON tcenik.kategorie_id = tkategorie.kategorie_id "
                + "LEFT JOIN tstravnici ON (tcenik.kategorie_id = tstravnici.kategorie_id) "
                + "WHERE tcenik.chod_id = " + mealId + " AND tstravnici.stravnik_id = " + userId
                + " AND (tcenik.platnostcenyod <= " + d + ") "
                + "AND ((tcenik.platnostcenydo >= " + d + ") OR (tcenik.platnostcenydo IS NULL)) "
                + "AND tstravnici.platnostOd <= " + d
                + " AND ((tstravnici.platnostdo >= " + d + ") OR (tstravnici.platnostdo IS NULL) OR (tstravnici.platnostdo = '0000-00-00')) "
                + "ORDER BY kkk DESC, ks.kus DESC LIMIT 1");
        rs.beforeFirst();
        if (!rs.next()) {
          LOGGER.error(getTerminalID() + " " + "Nebyl nalezen zadny zaznam pro vypocet ceny chodu " + mealId + " UsrId: " + userId);
          // With no valid price row, the whole result becomes 100 per piece (count 3 gives 300),
          // and pieces already summed are discarded.
          return 100 * count;
        }
        price += rs.getDouble("CenaVcetneDPH");
        // Closed before the loop reuses the same Statement; the second close in finally does
        // nothing, because closing a closed ResultSet is a no-op.
        rs.close();
      }
      return price;
    } catch (SQLException ex) {
      LOGGER.error("Chyba pri vypoctu ceny chodu.", ex);
      return -1;
    } finally {
      try {
        rs.close();
      } catch (Exception e) {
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
   * @return vsechny objednane kusy chodu na dany den na tomto vydejnim miste, -99 pri chybe SQL
   */
  public int getOrderedMessesCount(int interval, int mealId) {
    // SUM without GROUP BY always returns one row, and IFNULL turns "no orders" into 0, so -99
    // comes back only on an SQL error. The sum covers the pieces of all diners at this place.
    return selectInt("SELECT IFNULL(SUM(Kusu),0) AS pocet FROM tobjednavky WHERE Chod_Id = " + mealId
            + " AND Vydejna_Id = " + getPlaceID() + " AND Datum = " + day(interval) + " AND Platne >= 0", -99);
  }

  /**
   * @return maximalni pocet porci chodu ze schvaleneho jidelnicku, 0 pokud neni jidelnicek
   */
  public int getMaxMesses(int interval, int mealId) {
    // No approved menu row gives 0; a NULL maxPorci also reads as 0.
    return selectInt("SELECT maxPorci AS pocet FROM jidlo WHERE cid = " + mealId + " AND id_misto = " + getPlaceID()
            + " AND datum = " + day(interval) + " AND schvaleno = 1", 0);
  }

  /**
   * Hleda objednavku uzivatele na dany den na tomto vydejnim miste.
   * @param mealId id chodu, -1 libovolny chod
   * @return id objednavky s nevydanymi kusy, zaporne id pokud jsou vsechny kusy vydany,
   *         0 zadna objednavka
   */
  public int hasUserSpecifiedOrdered(int interval, int mealId) {
    ResultSet rs = null;
    Statement stm = dbmanager.getStatement();
    try {
      // The ordering puts orders that still have unissued pieces first and then the lowest id, so
      // the first row decides the result.
      rs = stm.executeQuery("SELECT Objednavka_Id, Kusu, VydanoKusu FROM tobjednavky WHERE Stravnik_Id = " + getUser().getId()
              + " AND Vydejna_Id = " + getPlaceID() + " AND Datum = " + day(interval) + " AND Platne >= 0"
              + (mealId == -1 ? "" : " AND Chod_Id = " + mealId)
              + " ORDER BY (Kusu > VydanoKusu) DESC, Objednavka_Id");
      rs.beforeFirst();
      if (rs.next()) {
        if (rs.getInt("Kusu") > rs.getInt("VydanoKusu")) {
          return rs.getInt("Objednavka_Id");
        }
        // A fully issued order is returned negated; e.g. Kusu 2, VydanoKusu 2 and id 57 give -57.
        return -rs.getInt("Objednavka_Id");
      }
      return 0;
    } catch (SQLException ex) {
      LOGGER.error("Chyba v SQL dotazu. Prosim overte jeho spravnost.", ex);
      // An SQL error returns 0, the same as finding no order.
      return 0;
    } finally {
      try {
        rs.close();
      } catch (Exception e) {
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
   * Vrati cele cislo ze sloupce "pocet" prvniho radku dotazu.
   */
  protected int selectInt(String sql, int none) {
    ResultSet rs = null;
    Statement stm = dbmanager.getStatement();
    try {
      rs = stm.executeQuery(sql);
      rs.beforeFirst();
      if (rs.next()) {
        // The query must alias its value as pocet. The caller's none value is returned both when
        // no row comes back and on an SQL error, which is how callers pick their own sentinel
        // (e.g. -99 or 0).
        return rs.getInt("pocet");
      }
      return none;
    } catch (SQLException ex) {
      LOGGER.error("Chyba v SQL dotazu. Prosim overte jeho spravnost.", ex);
      return none;
    } finally {
      try {
        rs.close();
      } catch (Exception e) {
      }
      rs = null;
      try {
        stm.close();
      } catch (SQLException e) {
      }
      stm = null;
    }
  }
}
