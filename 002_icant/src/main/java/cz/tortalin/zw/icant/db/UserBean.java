/*
 * Serializable holder for one diner's account, contact, credit, notification and serving-point
 * data, plus two millisecond timestamps. It does not read or store itself. The constructor sets a
 * zero credit balance, a zero timeStamp, the placeholder serving-point name "!" and
 * lastOperationTime as the creation time. getVybranaVydejna combines fixVydejna, vybranaVydejna
 * and vydejna to give the serving point in effect.
 */
package cz.tortalin.zw.icant.db;

import java.io.Serializable;
import java.util.Calendar;

public class UserBean implements Serializable {

    private String firstName;
    private String lastName;
    private String email;
    private String psc;
    private String cisloUctu;
    private String mobil;
    private String mesto;
    private String ulice;
    private String login;
    private String password;
    private String passwordsecond;
    private int kategorie;
    private int id;
    private boolean kontrolovatKredit;
    private int vydejna;
    private double maxKredit;
    /**
     * The constructor sets this to 0, so 0 means it was never set afterwards.
     */
    private long timeStamp;
    /**
     * Holds "!" from the constructor until a real name is set.
     */
    private String vydejnaName;
    private double zustatekKreditu;
    private double mesicniSpotreba;
    private boolean nizkyKreditInfo;
    private boolean stavObjednavekInfo;
    private String dnyObjednavekInfo;
    private int velikostPorce;
    private boolean saveVydejna;
    private int specialniPravidlo;
    private String passwordcurrent;
    private int vlastnostChodu;
    private boolean fixVydejna;
    /**
     * 0 means no choice was made. Read it through getVybranaVydejna, which falls back to vydejna.
     */
    private int vybranaVydejna;
    /**
     * Milliseconds since the epoch. It starts as the object's creation time.
     */
    private long lastOperationTime;
    
    public UserBean()
    {
        setTimeStamp(0);
        setZustatekKreditu(0.0);
        setVydejnaName("!");
        // Calendar.getInstance() gives the current moment in the default time zone, so this stores
        // the current time in milliseconds.
        setLastOperationTime(Calendar.getInstance().getTimeInMillis());
    }

    public String getLoginInformation()
    {
        // Joins the two fields with a colon. A null field appears as the text "null" because of
        // Java string concatenation.
        return login + ":" + password;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPsc() {
        return psc;
    }

    public void setPsc(String psc) {
        this.psc = psc;
    }

    public String getCisloUctu() {
        return cisloUctu;
    }

    public void setCisloUctu(String cisloUctu) {
        this.cisloUctu = cisloUctu;
    }

    public String getMobil() {
        return mobil;
    }

    public void setMobil(String mobil) {
        this.mobil = mobil;
    }

    public String getMesto() {
        return mesto;
    }

    public void setMesto(String mesto) {
        this.mesto = mesto;
    }

    public String getUlice() {
        return ulice;
    }

    public void setUlice(String ulice) {
        this.ulice = ulice;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getKategorie() {
        return kategorie;
    }

    public void setKategorie(int kategorie) {
        this.kategorie = kategorie;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isKontrolovatKredit() {
        return kontrolovatKredit;
    }

    public void setKontrolovatKredit(boolean kontrolovatKredit) {
        this.kontrolovatKredit = !kontrolovatKredit;
    }

    public int getVydejna() {
        return vydejna;
    }

    public void setVydejna(int vydejna) {
        this.vydejna = vydejna;
    }

    public double getMaxKredit() {
        return maxKredit;
    }

    public void setMaxKredit(double maxKredit) {
        this.maxKredit = maxKredit;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getVydejnaName() {
        return vydejnaName;
    }

    public void setVydejnaName(String vydejnaName) {
        this.vydejnaName = vydejnaName;
    }

    public double getZustatekKreditu() {
        return zustatekKreditu;
    }

    public void setZustatekKreditu(double zustatekKreditu) {
        this.zustatekKreditu = zustatekKreditu;
    }

    public boolean isNizkyKreditInfo() {
        return nizkyKreditInfo;
    }

    public void setNizkyKreditInfo(boolean nizkyKreditInfo) {
        this.nizkyKreditInfo = nizkyKreditInfo;
    }

    public boolean isStavObjednavekInfo() {
        return stavObjednavekInfo;
    }

    public void setStavObjednavekInfo(boolean stavObjednavekInfo) {
        this.stavObjednavekInfo = stavObjednavekInfo;
    }

    public String getDnyObjednavekInfo() {
        return dnyObjednavekInfo;
    }

    public void setDnyObjednavekInfo(String dnyObjednavekInfo) {
        this.dnyObjednavekInfo = dnyObjednavekInfo;
    }

    public double getMesicniSpotreba() {
        return mesicniSpotreba;
    }

    public void setMesicniSpotreba(double mesicniSpotreba) {
        this.mesicniSpotreba = mesicniSpotreba;
    }

    public String getPasswordsecond() {
        return passwordsecond;
    }

    public void setPasswordsecond(String passwordsecond) {
        this.passwordsecond = passwordsecond;
    }

    public String getPasswordcurrent() {
        return passwordcurrent;
    }

    public void setPasswordcurrent(String passwordcurrent) {
        this.passwordcurrent = passwordcurrent;
    }

    public int getVelikostPorce() {
        return velikostPorce;
    }

    public void setVelikostPorce(int velikostPorce) {
        this.velikostPorce = velikostPorce;
    }

    public boolean isSaveVydejna() {
        return saveVydejna;
    }

    public void setSaveVydejna(boolean saveVydejna) {
        this.saveVydejna = saveVydejna;
    }

    public int getSpecialniPravidlo() {
        return specialniPravidlo;
    }

    public void setSpecialniPravidlo(int specialniPravidlo) {
        this.specialniPravidlo = specialniPravidlo;
    }

    public int getVlastnostChodu() {
        return vlastnostChodu;
    }

    public void setVlastnostChodu(int vlastnostChodu) {
        this.vlastnostChodu = vlastnostChodu;
    }

    public boolean isFixVydejna() {
        return fixVydejna;
    }

    public void setFixVydejna(boolean fixVydejna) {
        this.fixVydejna = fixVydejna;
    }

    /**
     * Vydejna, kterou si stravnik vybral na strance dne; bez vyberu nebo s pevnou vydejnou jeho vydejna.
     */
    public int getVybranaVydejna() {
        // For example, with vydejna 3: a vybranaVydejna of 0 gives 3, and a vybranaVydejna of 5
        // gives 5. If fixVydejna is true, the result is 3 whatever vybranaVydejna holds.
        return fixVydejna || vybranaVydejna == 0 ? vydejna : vybranaVydejna;
    }

    public void setVybranaVydejna(int vybranaVydejna) {
        // The raw value is stored, and the getter applies the fallback rule. Setting 0 therefore
        // returns the result to vydejna.
        this.vybranaVydejna = vybranaVydejna;
    }

    public long getLastOperationTime() {
        return lastOperationTime;
    }

    public void setLastOperationTime(long lastOperationTime) {
        this.lastOperationTime = lastOperationTime;
    }

}
