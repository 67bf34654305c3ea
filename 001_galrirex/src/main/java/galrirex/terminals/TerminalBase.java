package galrirex.terminals;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.context.ApplicationContext;
import org.springframework.dao.IncorrectResultSizeDataAccessException;

import galrirex.termutils.MealOrder;
import galrirex.user.User;
import galrirex.util.StringConvertor;

@Configurable
public abstract class TerminalBase extends TerminalCommonModel implements TerminalCommonInterface {

  @Autowired
  private JdbcSelectDao selectDao;
  @Autowired
  private TerminalBaseDao terminalBaseDao;
  private ApplicationContext applicationContext;
  protected final static Logger LOGGER = Logger.getLogger(TerminalBase.class);
  protected String command; //povel od clienta
  private int myAddress = 1;  // toto je promenna ktera definuje adres routeru
  private int interval;
  private MealOrder mealOrder;
  private String tempDisplayText;
  protected byte adr;
  protected int terminalType;
  private static final String NON_MESSES = "0000";

  @Override
  public void init() {
    if (applicationContext != null) {
      setSelectDao((JdbcSelectDao) applicationContext.getBean("selectDao"));
      setTerminalBaseDao((TerminalBaseDao) applicationContext.getBean("terminalBaseDao"));
    }
  }

  protected void setInterval(int interval) {
    this.interval = interval;
  }

  protected int getInterval() {
    return interval;
  }

  protected void setMealOrder(MealOrder mealOrder) {
    this.mealOrder = mealOrder;
  }

  protected MealOrder getMealOrder() {
    return mealOrder;
  }

  protected void setTempDisplayText(String text) {
    this.tempDisplayText = text;
  }

  protected String getTempDisplayText() {
    return tempDisplayText;
  }

  /**
   * Precte adresu, prikaz a kod cipu z prijate zpravy.
   * @param byteBuffer nactene pole bytu
   * @return 1 pokud byl kod cipu precten, -1 pokud zprava kod cipu neobsahuje
   */
  protected int basePrimaryCheck(byte[] byteBuffer) {
    byte[] chipBytes = null;
    String hexString = null;
    try {
      LOGGER.debug("zahajuji basePrimaryCheck");
      //Precteni adresy z ctecky
      adr = byteBuffer[0];

      //Precteni prikazu z ctecky
      command = new String(byteBuffer, 2, 1);

      setTempDisplayText(null);
      getDisplay().nullDisplay();


      int length = byteBuffer[1];
      chipBytes = new byte[length];
      System.arraycopy(byteBuffer, 0, chipBytes, 0, length);
      hexString = StringConvertor.toHexString(chipBytes);


      if (hexString.length() > 14) {
        setChipCode(hexString.substring(6, 14));
      } else {
        LOGGER.fatal("Nastala kriticka chyba pri komunikaci. Byl ocekavan kod cipu, ale pravdepodobne nebyl v retezci prijat. Zkontrolujte prosim delku retezce: " + hexString);
        return -1;
      }
      if (gs.isWatchTerminals()) {
        updateWatchDatabase(getTerminalID());
      }
      return 1;
    } finally {
      chipBytes = null;
      hexString = null;
      byteBuffer = null;
    }
  }

  /**
   * Zpracuje servisni kody cipu: "7a" zobrazi pocty porci, "7b" a "7c"
   * vyhledaji cip podle evidencniho cisla uzivatele.
   * @return -2 pokud byly zobrazeny porce, jinak 0
   */
  protected int sendMessesIgnoreVolume() {
    if (getChipCode().substring(0, 2).compareTo("7a") == 0) {
      LOGGER.debug("Pocitam porce - zacatek");

      getDisplay().setClear(true);
      getDisplay().setEXPosition(getRestMess(1), 4);
      getDisplay().setEXPosition(getRestMess(2), 5);
      LOGGER.debug("Pocitam porce - konec");
      return -2;
    } else if (getChipCode().substring(0, 2).compareTo("7b") == 0 || getChipCode().substring(0, 2).compareTo("7c") == 0) {

      LOGGER.debug("Hledam cip podle cisla uzivatele");
      Integer evidenceNumber = new Integer(getChipCode().substring(2));
      try {
        setChipCode(terminalBaseDao.getChipCodeByUserEvidenceNumber(evidenceNumber));
      } catch (IncorrectResultSizeDataAccessException ex) {
        setChipCode(null);
      }
      if (getChipCode() == null) {
        setChipCode("#" + evidenceNumber);
      }
    }
    return 0; // pokud se zde neco stalo tyka se to jen nacitani cipu
  }

  /**
   * Zprocesuje cast zpravy pro konkretni terminal.
   * @return 1 prikaz zpracovan, uzivatel vytvoren
   *         0 cip nenalezen nebo uzivatele nelze vytvorit
   *         -1 prikaz neznamy
   *         -2 zprava neni urcena mne
   *         -4 opakovana zprava se stejnym cipem
   */
  protected int extendedPrimaryCheck() {
    try {

      LOGGER.debug("Zahajujui extendedPrimaryCheck:");
      int icid = isChipInDatabase(getChipCode());
      if (icid == -1) {
        LOGGER.info(getTerminalID() + " " + "Cip: " + getChipCode() + " nebyl nalezen v databazi");
      } else {
        LOGGER.debug(getTerminalID() + " " + "Cip: " + getChipCode() + " nalezen v databazi");
      }
      boolean repeated = false;
      if (sendedTwice(adr)) {
        repeated = true;
        if (icid == getChipID()) {
          LOGGER.warn("Cipy se rovnaji, opravdu musim poslat stara data");
          return -4;
        } else {
          LOGGER.warn("Cipy se nerovnaji, Neprijata data");
        }
      }
      if (repeated || isForMe(adr)) {
        setChipID(icid);
        if (getChipID() == -1) {
          setSegment((byte) 14);
          getDisplay().nullDisplay();
          getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16(getChipCode()), 1);
          getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo14("Čip nenalezen") + (char) getSegment() + '\u0000', 3);

          LOGGER.info("Neznamy cip");

          return 0;
        } else {
          if (command.compareTo("H") == 0) {

            if (createUser(icid) == 1) {
              LOGGER.debug("Uzivatel uspesne vytvoren");
              return 1;
            } else {
              setSegment((byte) 14);
              getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16(getChipCode()), 1);
              getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo14("Cip nenalezen") + (char) getSegment() + '\u0000', 3);
              LOGGER.error("Nebylo mozne vytvorit objekt uzivatele. Pravdepodobne nastala nekonzistence v programu");
              return 0;
            }
          } else {
            setSegment((byte) 14);
            nullData();
            LOGGER.error("Neznamy prikaz: " + command);
            return -1;

          }
        }
      } else {
        return -2;

      }

    } finally {

      command = null;
    }
  }

  protected int extendedPrimaryCheckForMarkTime() {
    try {

      boolean repeated = false;
      if (sendedTwice(adr)) {
        repeated = true;
      }
      if (repeated || isForMe(adr)) {
        if (command.compareTo("H") == 0) {
          return 1;
        } else {
          setSegment((byte) 14);
          nullData();
          LOGGER.error("Neznamy prikaz: " + command);
          return -1;

        }
      } else {
        return -2;

      }

    } finally {

      command = null;
    }
  }

  /**
   * Kontroluje zda adresa posilane zpravy je adresa terminalu
   * @param adress prijata adresa readeru
   * @return true pokud je obsluhovaneho teminalu
   */
  protected boolean isForMe(byte adress) {

    if (myAddress == adress) {
      return true;
    }
    return false;
  }

  /**
   * Kontroluje zda adresa je jen jinak zasilna adresa terminalu.
   * @param adress prijata adresa readeru
   * @return true pokud je obsluhovaneho teminalu ale jen jinak rozeslana
   */
  protected boolean sendedTwice(byte adress) {

    if (myAddress == (adress - 50)) {
      return true;
    }
    return false;
  }

  public String getRestMess(int order) {
    return getRestMess(getTerminalID(), getPlaceID(), order);
  }

  /**
   * Funkce pro zobrazeni uvodniho menu na displeji
   */
  protected void setInformationDisplay() {
    getDisplay().nullDisplay();
    if (getUser() != null) {
      getDisplay().setEXPosition(StringConvertor.addKredit("" + getCredit(getUser().getId())), 2);
      String str = getUser().getName();
      getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16(str), 1);
      LOGGER.debug(getTerminalID() + " *Display* dpos:1 " + StringConvertor.addWhiteSpacesTo16(str));
    }
    String str = StringConvertor.addWhiteSpacesTo14(getTempDisplayText()) + (char) getSegment() + '\u0000';
    getDisplay().setEXPosition(str, 3);
    LOGGER.debug(getTerminalID() + " *Display* dpos:3 " + str);

    str = null;
    if (gs.getRunMesses()) {
      getDisplay().setEXPosition(getRestMess(1), 4);
      getDisplay().setEXPosition(getRestMess(2), 5);
    }

  }

  /**
   * Vraci aktualni kredit uzivatele.
   * @param idStravnik
   * @return
   */
  protected double getCredit(int idStravnik) {
    return getSelectDao().getCredit(idStravnik, gs.getUseDonation());
  }

  /**
   * Vytvori objekt uzivatele na zaklade cipu.
   * @param chipId
   * @return 1 pokud bylo vytvoreni v poradku, -1 pokud uzivatel nebyl nalezen
   *	nebo nastala chyba
   */
  private int createUser(int chipId) {
    ResultSet rs = null;
    Statement stm = dbmanager.getStatement();
    LOGGER.debug("Vytvarim objekt uzivatele");
    try {
      stm.execute("SET NAMES 'utf8'");
      rs = stm.executeQuery("SELECT tstravnici.*, tstravnicistat"
              + ".StravnikJmeno, tstravnicistat.StravnikPrijmeni, "
              + " tkategorie.specialniPravidlo, tstravnicistat.DefVlastChodu_id "
              + " FROM tstravnici JOIN tstravnicistat ON tstravnici.Stravnik_Id = tstravnicistat.Stravnik_Id "
              + " JOIN tkategorie ON tkategorie.kategorie_id = tstravnici.kategorie_id "
              + " WHERE Cip_Id = " + chipId + " AND tstravnici.platnostOd <= NOW()" + " AND (tstravnici"
              + ".platnostDo > NOW() OR " + " tstravnici.platnostDo = '0000-00-00' OR tstravnici.platnostDo IS null)");
      rs.beforeFirst();
      if (rs.next()) {
        setUser(new User(StringConvertor.latin1ToUTF(rs.getString("StravnikJmeno")),
                StringConvertor.latin1ToUTF(rs.getString("StravnikPrijmeni")),
                rs.getInt("Stravnik_Id"),
                rs.getInt("Kategorie_Id"),
                rs.getBoolean("simulacekr"),
                rs.getDouble("limitkr"),
                rs.getInt("specialniPravidlo"),
                rs.getInt("DefVlastChodu_id")));
        LOGGER.info(getTerminalID() + " " + "Byl nalezen uzivatel s timto cipem UsrId: " + getUser().getId());
        return 1;
      } else {
        setUser(null);
        LOGGER.info(getTerminalID() + " " + "Neexistuje osoba s cipem cislo: " + chipId);
        return -1;
      }
    } catch (SQLException e) {
      LOGGER.error(getTerminalID() + "Nebyl nalezen zadny uzivatel s udanym cipem", e);
      return -1;
    } finally {
      try {
        if (rs != null) rs.close();
      } catch (SQLException e) {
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
   * Prepocita pocty dotovanych (KusuC1) a nedotovanych (KusuC2) kusu
   * objednavek uzivatele na den posunuty o zadany pocet dni.
   * @param interval posun dne od dneska
   * @return true pokud prepocet probehl, false pri chybe SQL
   */
  protected boolean rewritePrices(int interval) {
    int tmDat = -1; //naposledy zpracovany den v mesici
    int tmTyp = -1; //naposledy zpracovany typ chodu
    int mxKusuTyp = 0; //maximum dotovanych kusu na typ chodu

    int mxKusuDot = 0; //maximum dotovanych kusu denne

    int pocDot = 0; //zbyvajici dotovane kusy denne


    int pocDotTyp = 0; //zbyvajici dotovane kusy na typ chodu

    int resultKusuC1 = 0, resultKusuC2 = 0;

    Statement stm = dbmanager.getStatement();
    Statement updateStm = dbmanager.getStatement();

    ResultSet rs = null;

    int objednavka_id = 0;

    try {
      rs = stm.executeQuery("SELECT TObj.objednavka_id, TCen.dotchod, "
              + " TS.stravnik_id, extract(day from datum) as Day,tkategorie.pocetdot, "
              + " TCh.TypChodu, TCen.PocetKusuDo, TCh.ChodTxt, TObj.Kusu, TObj.KusuC1, "
              + " TObj.KusuC2, TCen.Cena1VcetneDPH, SUM(IFNULL(TObj.KusuC1,0) * TCen.Cena1VcetneDPH) "
              + "AS Celkem "
              + "FROM tcenik AS TCen "
              + " LEFT JOIN tobjednavky AS TObj "
              + " ON (TObj.Stravnik_Id = " + getUser().getId() + ") AND (TCen.Chod_Id = TObj.Chod_Id)"
              + " LEFT JOIN tstravnici AS TS"
              + " ON (TS.Kategorie_Id = TCen.Kategorie_Id) AND (TCen.PocetKusu = 1) "
              + " and ((TCen.PlatnostCenyOd <= TObj.Datum) and  "
              + " ((TCen.PlatnostCenyDo >= TObj.Datum) or (TCen.PlatnostCenyDo is null ))) "
              + " and (TS.stravnik_id = " + getUser().getId() + ")"
              + " LEFT JOIN tkategorie "
              + " on TS.kategorie_id = tkategorie.kategorie_id"
              + " LEFT JOIN tchody AS TCh"
              + " ON (TCh.Chod_Id = TObj.Chod_Id)"
              + " WHERE  (TObj.Datum = DATE_ADD(CURDATE(),INTERVAL " + interval + " DAY))"
              + " AND (((TObj.Datum <=TS.PlatnostDo) OR (TS.PlatnostDo IS NULL) OR "
              + "(TS.PlatnostDo = '0000-00-00') ) AND (TObj.Datum >=TS.PlatnostOd))"
              + "GROUP BY TObj.Datum, TS.Kategorie_Id, TCh.Chod_id,TS.Stravnik_Id, TObj.vydejna_id "
              + "ORDER BY TS.Stravnik_Id, TObj.Datum, TCh.PrioritaC12, TObj.objednavka_id, TCh.TypChodu");
      rs.beforeFirst();
      LOGGER.debug("Prepocet zahajen");

      while (rs.next()) {

        objednavka_id = rs.getInt("objednavka_id");
        /**
         * Pri novem dni se obnovi pocitadla dotovanych kusu
         */
        int dat = rs.getInt("Day"), typ = rs.getInt("TypChodu"), kusu = rs.getInt("Kusu");
        if (tmDat != dat) {
          mxKusuDot = rs.getInt("pocetDot");
          mxKusuTyp = rs.getInt("pocetKusuDo");
          pocDot = mxKusuDot;
          pocDotTyp = mxKusuTyp;

          tmTyp = typ;

          tmDat = dat;
        }

        if (tmTyp != typ) {
          pocDotTyp = rs.getInt("pocetKusuDo");
          tmTyp = typ;
        }

        if (rs.getBoolean("DotChod") && kusu <= pocDot) {
          if (pocDotTyp == 0 && mxKusuTyp == 0) {
            resultKusuC1 = 0;
            resultKusuC2 = kusu;
          } else if (kusu <= pocDotTyp) {
            resultKusuC1 = kusu;
            resultKusuC2 = 0;
            pocDotTyp -= kusu;
          } else if (kusu > pocDotTyp) {
            resultKusuC1 = pocDotTyp;
            resultKusuC2 = kusu - pocDotTyp;
            pocDotTyp = 0;
          }
          pocDot -= resultKusuC1;
        } else if (rs.getBoolean("DotChod")) {
          if (pocDot == 0 && mxKusuDot == 0) {
            resultKusuC1 = 0;
            resultKusuC2 = kusu;
          } else {
            if (pocDotTyp > pocDot) {
              resultKusuC1 = pocDot;
              resultKusuC2 = kusu - pocDot;
            } else {
              resultKusuC1 = pocDotTyp;
              resultKusuC2 = kusu - pocDotTyp;
            }
            pocDot -= resultKusuC1;
            pocDotTyp -= resultKusuC1;
          }
        } else {
          resultKusuC1 = 0;
          resultKusuC2 = kusu;
        }
        updateStm.execute("UPDATE tobjednavky SET "
                + "KusuC1 = " + resultKusuC1
                + ", " + "KusuC2 = " + resultKusuC2
                + " WHERE objednavka_id =" + objednavka_id);
      }
      return true;

    } catch (SQLException e) {
      LOGGER.error("Chypa pri uprave poctu dotovanych kusu", e);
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
      try {
        updateStm.close();
      } catch (SQLException e) {
      }
      updateStm = null;
    }
  }

  protected void setInformationDisplayNM(boolean clear) {
    getDisplay().setClear(clear);
    if (getUser() != null) {
      getDisplay().setEXPosition(StringConvertor.addKredit("" + getCredit(getUser().getId())), 2);
      getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16(getUser().getName()), 1);
      LOGGER.debug(getTerminalID() + " *Display* dpos:1 " + getUser().getName());
    }
    if (getTempDisplayText() != null) {
      getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16(getTempDisplayText()), 6);
      LOGGER.debug(getTerminalID() + " *Display* dpos:6 " + getTempDisplayText());
    }
  }

  protected boolean hasUserOrdered(int chipId) {
    return hasUserOrdered(chipId, true);
  }

  /**
   * Zkontroluje zda ma uzivatel na dnesek objednavku na tomto vydejnim miste.
   * Vysledek (cislo objednavky a stav) ulozi do objektu MealOrder.
   * @param chipId
   * @param timeLimited zda brat v uvahu cas vydeje ze sablony
   * @return false pri chybe SQL, jinak true
   */
  protected boolean hasUserOrdered(int chipId, boolean timeLimited) {

    ResultSet rs = null;
    Statement stm = dbmanager.getStatement();


    try {
      String sql;
      if (timeLimited) {
        sql = "select tobjednavky.objednavka_id, tobjednavky.stravnik_id, "
                + "tchody.cislochodu, tchody.chodTxt, tchody.ZkratkaChodu, tkategorie.velikostPorce, tstravnici.kategorie_id, "
                + "tobjednavky.datum,TSab.priority,tobjednavky.kusu,tobjednavky.vydanokusu, tobjednavky.chod_id,"
                + "tobjednavky.VydejPosledniCas,vydejod,vydejdo, offsetVelikosti "
                + "from tobjednavky JOIN rtr_sablony TSab "
                + "ON (tobjednavky.chod_id = TSab.variant and tobjednavky.vydejna_id = TSab.id_misto) "
                + "LEFT JOIN tstravnici ON ((TSab.id_kategorie = 0) or (TSab.id_kategorie = tstravnici.kategorie_id)) "
                + "LEFT JOIN tchody ON tobjednavky.Chod_Id = tchody.Chod_Id "
                + "LEFT JOIN tkategorie ON tstravnici.kategorie_id = tkategorie.kategorie_id "
                + "LEFT JOIN rtr_offsetvelikosti ON tkategorie.velikostPorce = rtr_offsetvelikosti.velikostPorce "
                + "where tobjednavky.vydejna_id = " + placeID
                + " and tobjednavky.stravnik_id = " + getUser().getId() + " and tobjednavky.datum = CURDATE() "
                + "and curtime() between time(TSab.vydejod) and time(TSab.vydejdo) and "
                + "(curdate() >= tstravnici.platnostod and "
                + "((curdate() <= tstravnici.platnostdo) "
                + "or tstravnici.platnostdo = '00-00-00' or tstravnici.platnostdo is null)) "
                + "and tobjednavky.stravnik_id = tstravnici.stravnik_id "
                + "group by tobjednavky.chod_id "
                + "ORDER BY priority desc, VydejPosledniCas DESC";
      } else {
        sql = "select tobjednavky.objednavka_id, tobjednavky.stravnik_id,"
                + " tchody.cislochodu, tchody.chodTxt, tchody.ZkratkaChodu,"
                + " tkategorie.velikostPorce, tstravnici.kategorie_id, "
                + "tobjednavky.datum,TSab.priority,tobjednavky.kusu,tobjednavky.vydanokusu,"
                + " tobjednavky.chod_id,tobjednavky.VydejPosledniCas,vydejod,vydejdo, offsetVelikosti "
                + "from tobjednavky JOIN rtr_sablony TSab "
                + "ON (tobjednavky.chod_id = TSab.variant and tobjednavky.vydejna_id = TSab.id_misto) "
                + "LEFT JOIN tstravnici ON ((TSab.id_kategorie = 0) or (TSab.id_kategorie = tstravnici.kategorie_id)) "
                + "LEFT JOIN tchody ON tobjednavky.Chod_Id = tchody.Chod_Id LEFT JOIN tkategorie ON tstravnici.kategorie_id = tkategorie.kategorie_id "
                + "LEFT JOIN rtr_offsetvelikosti ON tkategorie.velikostPorce = rtr_offsetvelikosti.velikostPorce "
                + "where tobjednavky.vydejna_id = " + placeID
                + " and tobjednavky.stravnik_id = " + getUser().getId() + " and tobjednavky.datum = CURDATE() "
                + "and (curdate() >= tstravnici.platnostod and "
                + "((curdate() <= tstravnici.platnostdo) "
                + "or tstravnici.platnostdo = '00-00-00' or tstravnici.platnostdo is null)) "
                + "and tobjednavky.stravnik_id = tstravnici.stravnik_id "
                + "group by tobjednavky.chod_id "
                + "ORDER BY priority desc, VydejPosledniCas DESC";

      }
      rs = stm.executeQuery(sql);

      rs.beforeFirst();

      // prvni pruchod: pocet nevydanych objednavek a jejich seznam pro log
      int pocetZaznamu = 0;

      String seznamObjednavek = "";
      while (rs.next()) {
        if (rs.getInt("Kusu") > rs.getInt("VydanoKusu")) {
          pocetZaznamu++;
          seznamObjednavek += " | Obj:" + rs.getInt("Objednavka_Id");
        } else {
          seznamObjednavek += " | Vyd:" + rs.getInt("Objednavka_Id");
        }
      }
      rs.beforeFirst();
      int hasOrdered = -1;
      int order = 0;
      getCredit(getUser().getId());
      while (rs.next()) {
        LOGGER.info(getTerminalID() + " " + "Objednavky UsrId:(" + getUser().getId() + "):" + seznamObjednavek);
        if (rs.getInt("Kusu") > rs.getInt("VydanoKusu")) {
          LOGGER.info(getTerminalID() + " " + "Nalezena objednavka na den:" + rs.getString("Datum")
                  + " ObjId: " + rs.getInt("Objednavka_Id") + " " + rs.getString("ChodTxt"));
          if ((isTerminalMealAlowed(rs.getInt("Objednavka_Id"), getTerminalID()) == 1) || (getType() == 3) || (getType() == 31)) {
            hasOrdered = 1; //ano je objednano a platne
            order = rs.getInt("Objednavka_Id"); //Cislo objednane a zaroven platne objednavky
            /**
             * Pri vice nevydanych objednavkach na terminalu typu 3 nebo 31
             * se zobrazi zkratky vsech chodu.
             */
            if ((!(((getType() == 3) || (getType() == 31)))) || (pocetZaznamu == 1)) {
              setSegment(rs.getByte("CisloChodu"));
              if ((rs.getInt("Kusu") - rs.getInt("VydanoKusu")) > 1) {
                setTempDisplayText(StringConvertor.latin1ToUTF(rs.getString("ChodTxt")) + ":" + (rs.getInt("Kusu") - rs.getInt("VydanoKusu")) + "/" + rs.getInt("Kusu") + "ks");
              } else {
                if (rs.getString("velikostPorce")!=null && rs.getInt("velikostPorce")!=0){ //Je-li zde velikost porce
                        
                  setTempDisplayText("P>"+rs.getString("velikostPorce")+" "+StringConvertor.latin1ToUTF(rs.getString("ChodTxt")));
                  setSegment((byte)(getSegment()+rs.getInt("offsetVelikosti")));
                  LOGGER.debug("Nastavuji offset velikosti porce o "+rs.getInt("offsetVelikosti"));
                        
                }else{
                  setTempDisplayText(StringConvertor.latin1ToUTF(rs.getString("ChodTxt")));
                }
               
              }
            } else {
              setSegment((byte) 29);
              if (getTempDisplayText() == null) {
                setTempDisplayText(rs.getString("ZkratkaChodu") + ":" + (rs.getInt("Kusu") - rs.getInt("VydanoKusu")));
              } else {
                setTempDisplayText(getTempDisplayText()
                        + ";" + rs.getString("ZkratkaChodu") + ":"
                        + (rs.getInt("Kusu") - rs.getInt("VydanoKusu")));
              }
            }
          } else { //Neni terminal povolen
            if (hasOrdered != 1) { //Pokud jeste nebylo nalezeno nic platneho
              LOGGER.info(getTerminalID() + " " + "ObjId: " + rs.getInt("Objednavka_Id") + " neni povoleno na TermId:" + getTerminalID());
              setSegment((byte) 11);
              hasOrdered = -3; //Neni povolena platna objednavka na tomto terminalu.
              order = rs.getInt("Objednavka_Id");
            }
          }
        } else {
          if ((hasOrdered == -3) || (hasOrdered == 1)) {
            LOGGER.debug(getTerminalID() + " " + "vydane, ale take v poradku: " + order);
          } else {

            hasOrdered = -2; //Nalezen chod, ktery je jiz vydany
            order = rs.getInt("Objednavka_Id");
            getMealOrder().setMealName(rs.getString("VydejPosledniCas")
                    + "--" + rs.getString("ZkratkaChodu") + ":" + rs.getInt("Kusu") + "ks");
            getMealOrder().setRequestTime(rs.getString("VydejPosledniCas"));
            LOGGER.debug(getTerminalID() + " " + "jen vydane: " + order);
          }
        }
      }
      LOGGER.info(getTerminalID() + " Vysledek = ObjId: " + order + " rsId:" + hasOrdered);
      getMealOrder().setOrder(order, hasOrdered);
    } catch (SQLException ex) {
      LOGGER.error("Chyba v SQL dotazu. Prosim overte jeho spravnost.", ex);
      getMealOrder().setOrder(0, -99);
      return false;
    } finally {
      if (rs != null) {
        try {
          rs.close();
        } catch (Exception ignore) {
        }
      }
      rs = null;
      try {
        stm.close();
      } catch (SQLException e) {
      }
      stm = null;
    }
    return true;
  }

  /**
   * Zjisti zda-li je cip nacteny z ctecky v databazi. Pokud je nenalezen v databazi vrati -1
   * @param chipCode
   * @return Cip_id - v pripade nenalezeni vrati -1
   */
  public int isChipInDatabase(String chipCode) {
    ResultSet rs = null;
    PreparedStatement pstm = null;
    LOGGER.debug(dbmanager.toString());
    Statement stm = dbmanager.getStatement();
    LOGGER.debug("Hledam cip v databazi");
    try {
      pstm = stm.getConnection().prepareStatement("SELECT * FROM tcipy WHERE CipKod = ? AND CipStav <> 2",
              ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
      pstm.setString(1, chipCode);
      rs = pstm.executeQuery();
      rs.beforeFirst();
      if (rs.next()) {
        return rs.getInt("Cip_Id");
      } else {
        return -1;
      }
    } catch (SQLException ex) {
      LOGGER.error("Neznama chyba pri vyhledavani prikazu v databazi.", ex);
      return -1;
    } finally {
      try {
        if (rs != null) rs.close();
      } catch (SQLException e) {
      }
      rs = null;
      if (pstm != null) {
        try {
          pstm.close();
        } catch (SQLException e) {
        }
      }
      pstm = null;
      try {
        stm.close();
      } catch (SQLException e) {
      }
      stm = null;
    }
  }

  public void updateWatchDatabase(int terminalId) {
    Statement stm = dbmanager.getStatement();
    try {
      stm.execute("UPDATE rtr_terminals SET watchStamp=NOW()"
              + " WHERE terminal_id=" + terminalId);
    } catch (SQLException ex) {
      LOGGER.error("Neznama chyba pri ukladani updateWatch do databaze.", ex);
    } finally {
      try {
        stm.close();
      } catch (SQLException e) {
      }
      stm = null;
    }

  }

  /**
   * Oznaci jeden kus objednavky jako vydany.
   * @param objednavkaId cislo objednavky
   * @return vzdy 1
   */
  public int requestMeal(int objednavkaId) {
    Statement stm = dbmanager.getStatement();
    try {
      LOGGER.debug("Stravnik jiz ma objednavku ObjednavkaId:" + objednavkaId);
      stm.executeUpdate("UPDATE tobjednavky SET VydanoKusu=VydanoKusu + 1, "
              + "VydejPrvniDatum = CURDATE(), vydejPrvniCas = CURTIME(), "
              + "VydejPosledniDatum = CURDATE(), vydejPosledniCas = CURTIME(), "
              + "VydanoZdroj = 4 WHERE Objednavka_Id=" + objednavkaId);
    } catch (SQLException e) {

      LOGGER.error("Nepodarilo se oznacit ", e);

      return 1;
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
   * Zjisti, zda lze objednavku vydat na danem terminalu v aktualnim case.
   * @return 1 povoleno, -1 nepovoleno, -99 chyba SQL
   */
  public int isTerminalMealAlowed(int objednavkaId, int terminalId) {
    ResultSet rs = null;
    Statement stm = dbmanager.getStatement();
    
    try {
      rs = stm.executeQuery("SELECT * FROM rtr_meals, tobjednavky "
              + "WHERE tobjednavky.objednavka_id =" + objednavkaId + " AND terminal_id = " + terminalId
              +" AND chod_id = meal_id "
              +" AND ((curtime() between time(vydejod) AND time(vydejdo)) "
              + "OR vydejod IS NULL OR vydejdo IS NULL "
              + " OR time(vydejod)='00:00:00' OR time(vydejdo)='00:00:00')");
      rs.beforeFirst();
      if (rs.next()) {
        return 1;
      } else {
        LOGGER.debug(terminalId + " Objednavku: " + objednavkaId + " nelze vydat na tomto "
                + "terminalu: " + terminalId);
        return -1;
      }
    } catch (SQLException ex) {
      LOGGER.error("Neznama chyba pri vyhledavani prikazu v databazi.", ex);
      return -99;
    } finally {
      try {
        if (rs != null) rs.close();
      } catch (SQLException e) {
      }
      rs = null;
      try {
        stm.close();
      } catch (SQLException e) {
      }
      stm = null;
    }
  }

  public String getRestMess(int terminalId, int placeId, int order) {
    ResultSet rs = null;
    Statement stm = dbmanager.getStatement();
    String restMess = "";
    try {
      String[] meals;
      if (order == 1) {
        meals = new String[]{"1", "5", "2", "6"};

      } else {
        meals = new String[]{"3", "7", "4", "8"};
      }
      int meal_id = -1;
      String query;
      LOGGER.debug(terminalId + " " + "Pocitam vydane kusy");
      for (int i = 0; i < 4; i++) {
        rs = stm.executeQuery("SELECT * FROM rtr_messes WHERE showposition=" + meals[i] + " AND terminal_id = " + terminalId);
        rs.beforeFirst();
        if (rs.next()) {
          meal_id = rs.getInt("meal_id");
          boolean showrest = rs.getBoolean("showrest");
          query = "select sum(tobjednavky.kusu) objednano, "
                  + "sum(tobjednavky.vydanokusu) vydano, "
                  + "sum(tobjednavky.kusu) - sum(tobjednavky.vydanokusu) zbyvavydat, "
                  + "tobjednavky.chod_id, tkategorie.velikostporce, tobjednavky.vydejna_Id "
                  + "from tobjednavky left join tstravnici on (tobjednavky.stravnik_id = tstravnici.stravnik_id) "
                  + "left join tkategorie on (tstravnici.kategorie_id = tkategorie.kategorie_id) "
                  + "left join tchody on (tobjednavky.chod_id=tchody.chod_id) "
                  + "where datum = CURDATE() AND tchody.chod_id = " + meal_id + " AND tobjednavky.Vydejna_Id = "
                  + placeId + " " + "and (tkategorie.velikostporce = " + rs.getInt("velikostPorce")
                  + " or " + rs.getInt("velikostPorce") + " = 0) and (((tobjednavky.datum <=tstravnici.platnostdo) "
                  + "or (tstravnici.platnostdo IS NULL) or (tstravnici.platnostdo = '0000-00-00')) "
                  + "and (tobjednavky.datum >=tstravnici.platnostod)) "
                  + "group by chod_id, tkategorie.velikostporce, vydejna_id";
          rs.close();
          rs = stm.executeQuery(query);
          rs.beforeFirst();
          if (rs.next()) {
            if (showrest) {
              restMess += StringConvertor.addZerosToFourChars(rs.getString("zbyvavydat"));
            } else {
              restMess += StringConvertor.addZerosToFourChars(rs.getString("vydano"));
            }
          } else {
            restMess += NON_MESSES;
          }
        } else {
          restMess += NON_MESSES;
        }
      }
    } catch (SQLException ex) {
      LOGGER.error("Chyba pri pocitani poctu kusu.", ex);
      restMess = "0000000000000000";
    } finally {
      try {
        if (rs != null) rs.close();
      } catch (SQLException e) {
      }
      try {
        stm.close();
      } catch (SQLException e) {
      }

    }
    return restMess;
  }

  /**
   * @return the applicationContext
   */
  @Override
  public ApplicationContext getApplicationContext() {
    return applicationContext;
  }

  /**
   * @param applicationContext the applicationContext to set
   */
  @Override
  public void setApplicationContext(ApplicationContext applicationContext) {
    this.applicationContext = applicationContext;
  }

  public JdbcSelectDao getSelectDao() {
    return selectDao;
  }

  public void setSelectDao(JdbcSelectDao selectDao) {
    this.selectDao = selectDao;
  }

  public TerminalBaseDao getTerminalBaseDao() {
    return terminalBaseDao;
  }

  public void setTerminalBaseDao(TerminalBaseDao terminalBaseDao) {
    this.terminalBaseDao = terminalBaseDao;
  }
}
