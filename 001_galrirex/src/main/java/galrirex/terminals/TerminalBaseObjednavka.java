package galrirex.terminals;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import galrirex.comm.OrderLimit;
import galrirex.termutils.Relation;

public abstract class TerminalBaseObjednavka extends TerminalBaseButton {

  private String chipReadedForObjednavkaTerminal;

  public String getChipReadedForObjednavkaTerminal() {
    return chipReadedForObjednavkaTerminal;
  }

  public void setChipReadedForObjednavkaTerminal(String chipReadedForObjednavkaTerminal) {
    this.chipReadedForObjednavkaTerminal = chipReadedForObjednavkaTerminal;
  }

  /**
   * Casove limity objednani a zruseni chodu ze sablony (rtr_sablony) platne pro dany den.
   * @return limit, null pokud sablona neni nalezena nebo pri chybe SQL
   */
  public OrderLimit getLimit(int mealId, int placeId, int interval) {
    ResultSet rs = null;
    Statement stm = dbmanager.getStatement();
    try {
      rs = stm.executeQuery("SELECT TIME(objednatdo) AS limitObjednat, TIME(zrusitdo) AS limitZrusit, "
              + "daysObjednat, daysZrusit, absoluteLimitObjednat, absoluteLimitZrusit FROM rtr_sablony "
              + "WHERE variant = " + mealId + " AND id_misto = " + placeId
              + " AND (id_kategorie = 0 OR id_kategorie = " + getUser().getKategorie() + ")"
              + " AND platiOd < " + day(interval) + " AND platiDo >= " + day(interval)
              + " ORDER BY Priority DESC LIMIT 1");
      rs.beforeFirst();
      if (rs.next()) {
        return new OrderLimit(rs.getInt("daysObjednat"), rs.getInt("daysZrusit"), rs.getTime("limitObjednat"),
                rs.getTime("limitZrusit"), rs.getBoolean("absoluteLimitObjednat"), rs.getBoolean("absoluteLimitZrusit"));
      }
      LOGGER.error(getTerminalID() + " " + "Nebyl nalezen zadny zaznam pro zjisteni limitu objednavek ChdId: " + mealId);
      return null;
    } catch (SQLException ex) {
      LOGGER.error("Chyba v SQL dotazu. Prosim overte jeho spravnost.", ex);
      return null;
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
   * @return 1 pokud je chod na dany den ve schvalenem jidelnicku, jinak -1
   */
  public int isSpecifiedJidelnicek(int interval, int chodId) {
    return exists("SELECT cid FROM jidlo WHERE cid = " + chodId + " AND id_misto = " + getPlaceID()
            + " AND datum = " + day(interval) + " AND schvaleno = 1") ? 1 : -1;
  }

  /**
   * @return cena daneho poctu kusu chodu jako text pro displej
   */
  public String sumMealPriceString(int count, int interval, int mealId) {
    return String.format("Cena: %.2f", getMealPrice(mealId, getUser().getId(), interval, count));
  }

  /**
   * @return true pokud ma uzivatel na dany den objednan chod stejneho typu (TypChodu)
   */
  public boolean hasUserTypeOrdered(int interval, int mealId) {
    return exists("SELECT Objednavka_Id FROM tobjednavky JOIN tchody ON tobjednavky.Chod_Id = tchody.Chod_Id "
            + "WHERE Stravnik_Id = " + getUser().getId() + " AND Vydejna_Id = " + getPlaceID()
            + " AND Datum = " + day(interval) + " AND Platne >= 0 AND Kusu > 0"
            + " AND tchody.TypChodu = (SELECT TypChodu FROM tchody WHERE Chod_Id = " + mealId + ")");
  }

  /**
   * Zavislosti chodu (rtr_relations), ve kterych je chod hlavni nebo zavisly,
   * s pocty kusu hlavniho a zavisleho chodu, ktere ma uzivatel na dany den.
   */
  public List<Relation> getMealRelations(int mealId, int placeId, int interval) {
    List<Relation> relations = new ArrayList<Relation>();
    ResultSet rs = null;
    Statement stm = dbmanager.getStatement();
    String pieces = "(SELECT IFNULL(SUM(Kusu),0) FROM tobjednavky WHERE Stravnik_Id = " + getUser().getId()
            + " AND Vydejna_Id = " + placeId + " AND Datum = " + day(interval) + " AND Platne >= 0 AND Chod_Id = ";
    try {
      rs = stm.executeQuery("SELECT R.mainChod, R.relationChod, R.count, R.auto, "
              + pieces + "R.mainChod) AS pocetHlavni, " + pieces + "R.relationChod) AS pocetZavisly "
              + "FROM rtr_relations R WHERE R.id_misto = " + placeId
              + " AND (R.mainChod = " + mealId + " OR R.relationChod = " + mealId + ")");
      rs.beforeFirst();
      while (rs.next()) {
        relations.add(new Relation(rs.getInt("mainChod"), rs.getInt("relationChod"), rs.getInt("count"),
                rs.getBoolean("auto"), rs.getInt("pocetHlavni"), rs.getInt("pocetZavisly")));
      }
    } catch (SQLException ex) {
      LOGGER.error("Chyba pri nacitani zavislosti chodu.", ex);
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
    return relations;
  }

  /**
   * Objedna dany pocet kusu chodu na den posunuty o interval dni.
   * @return 1 objednano, -1 nelze objednat
   */
  public int orderSpecifiedDay(int interval, int mealId, int count) {
    return update("INSERT INTO tobjednavky (Stravnik_Id, Jidelna_Id, Vydejna_Id, Datum, Chod_Id, Kusu, "
            + "CasObj, DatumObj, ZdrojObj_Id, Platne, VlastChodu_Id) VALUES (" + getUser().getId() + ", 0, "
            + getPlaceID() + ", " + day(interval) + ", " + mealId + ", " + count + ", CURTIME(), CURDATE(), 4, 1, "
            + getUser().getDefVlastChodu() + ") "
            + "ON DUPLICATE KEY UPDATE Kusu = Kusu + " + count + ", CasObj = CURTIME(), Platne = 0", null, interval);
  }

  /**
   * Zrusi dany pocet nevydanych kusu chodu na den posunuty o interval dni,
   * objednavku bez kusu smaze.
   * @return 1 zruseno, -1 nelze zrusit
   */
  public int cancelSpecifiedDay(int interval, int mealId, int count) {
    String where = " WHERE Stravnik_Id = " + getUser().getId() + " AND Vydejna_Id = " + getPlaceID()
            + " AND Datum = " + day(interval) + " AND Chod_Id = " + mealId;
    return update("UPDATE tobjednavky SET Kusu = Kusu - " + count + ", Platne = 0" + where
            + " AND Kusu - " + count + " >= VydanoKusu",
            "DELETE FROM tobjednavky" + where + " AND Kusu < 1 AND VydanoKusu = 0", interval);
  }

  /**
   * Provede zmenu objednavky, pripadne uklid, a prepocita dotovane kusy.
   * @return 1 zmeneno, -1 zadny radek nezmenen nebo chyba
   */
  private int update(String sql, String cleanSql, int interval) {
    Statement stm = dbmanager.getStatement();
    try {
      if (stm.executeUpdate(sql) == 0) {
        return -1;
      }
      if (cleanSql != null) {
        stm.executeUpdate(cleanSql);
      }
      if (gs.getUseDonation() && !rewritePrices(interval)) {
        return -1;
      }
      return 1;
    } catch (SQLException ex) {
      LOGGER.error("Chyba v SQL dotazu. Prosim overte jeho spravnost.", ex);
      return -1;
    } finally {
      try {
        stm.close();
      } catch (SQLException e) {
      }
      stm = null;
    }
  }

  /**
   * @return true pokud dotaz vrati alespon jeden radek
   */
  private boolean exists(String sql) {
    return selectInt("SELECT EXISTS(" + sql + ") AS pocet", 0) == 1;
  }
}
