/*
 * Loads the canteen's global settings from the first row of rtr_setting each time an instance is
 * constructed, using the container's JNDI data source jdbc/CustomersDB. Each setting becomes a
 * flag or an int, and a fixed default replaces any optional column the table lacks. The class name
 * of the connection's metadata object is also recorded. isMssqlDriver and getNowFunction use that
 * name to pick the SQL function that returns the current time. The fields carry JPA mappings, but
 * init reads the row through its own JDBC query.
 */
package cz.tortalin.zw.icant.db;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.sql.DataSource;

@Entity
@Table(name="rtr_setting")
public class GlobalSettingBean implements Serializable {

    @Id @GeneratedValue(strategy=GenerationType.AUTO)
    private Long id;
    @Column(name="saturday_sunday")
    private boolean weekends;
    @Column(name="useDonations")
    private boolean useDonation;
    @Column(name="checkJidelnicek")
    private boolean checkJidelnicek;
    @Column(name="onlyOneMessPerDay")
    private boolean onlyOneMessPerDay;
    @Column(name="onlyOneMessPerMeal")
    private boolean onlyOneMessPerMeal;
    @Column(name="useRelations")
    private boolean useRelations;
    @Column(name="watchTerminals")
    private boolean watchTerminals;
    /**
     * init fills burzaAvailable from column useBurza and usePlatne from column useValidity,
     * whatever these field mappings say.
     */
    private boolean burzaAvailable;
    private boolean mesicniAvailable;
    private boolean tydenniAvailable;
    private boolean denniAvailable;
    private boolean platbyAvailable;
    private boolean objednavkyAvailable;
    private boolean kreditAvailable;
    private boolean kreditAutomate;
    private boolean soapWithMeal;
    private boolean onlyWholeDay;
    private boolean usePlatne;

    /**
     * These are values specialniPravidla may hold; isSpecialniPravidla only tests whether the
     * value is non-zero.
     */
    public static final int SPEC_CELY_DEN=8;
    public static final int SPEC_NEMOZNOST_ODHLASEK=9;
    
    /**
     * 0 means no special rule. It stays 0 when the table has no row, and it is set to 0 when the
     * column is missing.
     */
    private int specialniPravidla=0;
    private boolean spotrebaAvailable;

    /**
     * Holds the class name of the connection's DatabaseMetaData implementation, not of the JDBC
     * driver. It stays null if the lookup or connection fails before init records it.
     */
    private String driverClassName;

    /**
     * Compared as an exact string with the metadata class name of the jTDS driver, so a different
     * driver class under jTDS would not match.
     */
    private static final String SQL_DRIVER_MSSQL      = "net.sourceforge.jtds.jdbc.JtdsDatabaseMetaData";

    /**
     * Every instantiation reads the database, including one a JPA provider makes through this
     * no-arg constructor.
     */
    public GlobalSettingBean()
    {
        init();
    }

    /**
     * Reads the settings as a JNDI lookup, a connection, a query, then the first row. A naming or
     * SQL failure is printed to standard output and not thrown. The instance keeps whatever values
     * were set before the failure, and Java defaults (false or 0) for the rest.
     */
    public void init ()
    {
        Context           init_con = null;
        Context           cntx = null;
        DataSource        ds = null;
        Connection        con = null;
        Statement         stm = null;
        ResultSet         rs = null;

        try
        {
            // Obtain our environment naming context
           init_con = new InitialContext();
           cntx = (Context)init_con.lookup("java:comp/env");
           ds = (DataSource)cntx.lookup("jdbc/CustomersDB");
           con = ds.getConnection();

           stm = con.createStatement();

           // This is recorded before the query runs, so isMssqlDriver works even if rtr_setting
           // cannot be read.
           this.setDriverClassName(con.getMetaData().getClass().getName());

           rs = stm.executeQuery("SELECT * FROM rtr_setting");

           // Only the first row is used. With no row every flag stays false, including those that
           // default to true when a column is missing.
           if (rs.next())
           {
               // These six columns have no fallback. If one is missing, its SQLException reaches
               // the outer handler and every read after it is skipped. For example, without
               // useRelations, watchTerminals and all later flags stay false.
               setWeekends(rs.getBoolean("saturday_sunday"));
               setUseDonation(rs.getBoolean("useDonation"));
               setCheckJidelnicek(rs.getBoolean("checkJidelnicek"));
               setOnlyOneMessPerDay(rs.getBoolean("onlyOneMessPerDay"));
               setOnlyOneMessPerMeal(rs.getBoolean("onlyOneMessPerMeal"));
               setUseRelations(rs.getBoolean("useRelations"));

               // Each optional column has its own try block, so a missing column only swaps in
               // that column's default. The default is true for mesicni, platby, tydenni, denni,
               // objednavky, kredit and spotreba, and false for the others.
               try
               {
                    setWatchTerminals(rs.getBoolean("watchTerminals"));
               } catch (SQLException sqlE)
               {
                    setWatchTerminals(false);
               }

               try
               {
                    setBurzaAvailable(rs.getBoolean("useBurza"));
               } catch (SQLException sqlE)
               {
                    setBurzaAvailable(false);
               }

               try 
               {
                   setMesicniAvailable(rs.getBoolean("mesicniAvailable"));
               } catch (SQLException sqlE)
               {
                   setMesicniAvailable(true);
               }

               try
               {
                   setPlatbyAvailable(rs.getBoolean("platbyAvailable"));
               } catch (SQLException sqlE)
               {
                   setPlatbyAvailable(true);
               }

               try
               {
                   setTydenniAvailable(rs.getBoolean("tydenniAvailable"));
               } catch (SQLException sqlE)
               {
                   setTydenniAvailable(true);
               }

               try
               {
                   setDenniAvailable(rs.getBoolean("denniAvailable"));
               } catch (SQLException sqlE)
               {
                   setDenniAvailable(true);
               }

               try
               {
                   setObjednavkyAvailable(rs.getBoolean("objednavkyAvailable"));
               }catch (SQLException sqlE)
               {
                   setObjednavkyAvailable(true);
               }

                try
               {
                   // kreditAvailable is an int: any value above 0 enables credit, and only the
                   // value 1 also sets kreditAutomate. For example, 2 gives available but not
                   // automatic, while 0 or a negative value gives neither.
                   setKreditAvailable(rs.getInt("kreditAvailable")>0);
                   setKreditAutomate(rs.getInt("kreditAvailable")==1);
               }catch (SQLException sqlE)
               {
                   // A missing column is treated the same as the value 1.
                   setKreditAvailable(true);
                   setKreditAutomate(true);
               }

               try
               {
                   setOnlyWholeDay(rs.getBoolean("onlyWholeDay"));
               }catch (SQLException sqlE)
               {
                   setOnlyWholeDay(false);
               }

               try
               {
                   setUsePlatne(rs.getBoolean("useValidity"));
               }catch (SQLException sqlE)
               {
                   setUsePlatne(false);
               }

               try
               {
                   setSoapWithMeal(rs.getBoolean("soapWithMeal"));
               }catch (SQLException sqlE)
               {
                   setSoapWithMeal(false);
               }

               try
               {
                   // The raw int is stored, for example SPEC_CELY_DEN (8), with no check that it
                   // is one of the constants.
                   setSpecialniPravidla(rs.getInt("specialniPravidla"));
               }
               catch (SQLException sqlE)
               {
                   setSpecialniPravidla(0);
               }

               try
               {
                   setSpotrebaAvailable(rs.getBoolean("spotrebaAvailable"));
               }
               catch (SQLException sqlE)
               {
                   setSpotrebaAvailable(true);
               }

           }

        } catch (NamingException namE)
        {
            // Both failure paths only print the exception. The constructor therefore always
            // completes, even with partly loaded settings.
            System.out.println(namE);
        }catch (SQLException sqlE)
        {
            System.out.println(sqlE);
        }finally
        {
            // Resources close in reverse order of opening. Each close has its own catch, so one
            // failure does not skip the others.
            if (rs!=null)try{rs.close();} catch (SQLException ignore) {}
            if (stm!=null)try{stm.close();} catch (SQLException ignore) {}
            if (con!=null)try{con.close();} catch (SQLException ignore) {}
            if (cntx!=null)try{cntx.close();} catch (Exception ignore) {}

            rs=null;
            stm=null;
            con=null;
            ds=null;
            cntx=null;
            init_con=null;
        }
    }

    public boolean isWeekends() {
        return weekends;
    }

    public void setWeekends(boolean weekends) {
        this.weekends = weekends;
    }

    public boolean isUseDonation() {
        return useDonation;
    }

    public void setUseDonation(boolean useDonation) {
        this.useDonation = useDonation;
    }

    public boolean isCheckJidelnicek() {
        return checkJidelnicek;
    }

    public void setCheckJidelnicek(boolean checkJidelnicek) {
        this.checkJidelnicek = checkJidelnicek;
    }

    public boolean isOnlyOneMessPerDay() {
        return onlyOneMessPerDay;
    }

    public void setOnlyOneMessPerDay(boolean onlyOneMessPerDay) {
        this.onlyOneMessPerDay = onlyOneMessPerDay;
    }

    public boolean isOnlyOneMessPerMeal() {
        return onlyOneMessPerMeal;
    }

    public void setOnlyOneMessPerMeal(boolean onlyOneMessPerMeal) {
        this.onlyOneMessPerMeal = onlyOneMessPerMeal;
    }

    public boolean isUseRelations() {
        return useRelations;
    }

    public void setUseRelations(boolean useRelations) {
        this.useRelations = useRelations;
    }

    public boolean isWatchTerminals() {
        return watchTerminals;
    }

    public void setWatchTerminals(boolean watchTerminals) {
        this.watchTerminals = watchTerminals;
    }

    public boolean isBurzaAvailable() {
        return burzaAvailable;
    }

    public void setBurzaAvailable(boolean burzaAvailable) {
        this.burzaAvailable = burzaAvailable;
    }

    public boolean isSoapWithMeal() {
        return soapWithMeal;
    }

    public void setSoapWithMeal(boolean soapWithMeal) {
        this.soapWithMeal = soapWithMeal;
    }

    public boolean isOnlyWholeDay() {
        return onlyWholeDay;
    }

    public void setOnlyWholeDay(boolean onlyWholeDay) {
        this.onlyWholeDay = onlyWholeDay;
    }

    public String getDriverClassName() {
        return driverClassName;
    }

    public void setDriverClassName(String driverClassName) {
        this.driverClassName = driverClassName;
    }

    public boolean isMssqlDriver()
    {
        // This is false while driverClassName is still null, because equals is called on the
        // constant.
        return SQL_DRIVER_MSSQL.equals(this.driverClassName);
    }

    /**
     * Returns a SQL fragment for callers to embed in queries: getDate() when the connection came
     * from jTDS, otherwise NOW().
     */
    public String getNowFunction()
    {
        if (this.isMssqlDriver())
            return "getDate()";
        else
            return "NOW()";
    }

    public boolean isMesicniAvailable() {
        return mesicniAvailable;
    }

    public void setMesicniAvailable(boolean mesicniAvailable) {
        this.mesicniAvailable = mesicniAvailable;
    }

    public boolean isTydenniAvailable() {
        return tydenniAvailable;
    }

    public void setTydenniAvailable(boolean tydenniAvailable) {
        this.tydenniAvailable = tydenniAvailable;
    }

    public boolean isDenniAvailable() {
        return denniAvailable;
    }

    public void setDenniAvailable(boolean denniAvailable) {
        this.denniAvailable = denniAvailable;
    }

    public boolean isPlatbyAvailable() {
        return platbyAvailable;
    }

    public void setPlatbyAvailable(boolean platbyAvailable) {
        this.platbyAvailable = platbyAvailable;
    }

    public boolean isObjednavkyAvailable() {
        return objednavkyAvailable;
    }

    public void setObjednavkyAvailable(boolean objednavkyAvailable) {
        this.objednavkyAvailable = objednavkyAvailable;
    }

    public boolean isUsePlatne() {
        return usePlatne;
    }

    public void setUsePlatne(boolean usePlatne) {
        this.usePlatne = usePlatne;
    }

    public int getSpecialniPravidla() {
        return specialniPravidla;
    }

    public void setSpecialniPravidla(int specialniPravidla) {
        this.specialniPravidla = specialniPravidla;
    }

    public boolean isSpecialniPravidla()
    {
        // For example, 8 or 9 gives true and 0 gives false. Any other non-zero value also counts.
        return specialniPravidla!=0;
    }

    public boolean isSpotrebaAvailable() {
        return spotrebaAvailable;
    }

    public void setSpotrebaAvailable(boolean spotrebaAvailable) {
        this.spotrebaAvailable = spotrebaAvailable;
    }

    public boolean isKreditAvailable() {
        return kreditAvailable;
    }

    public void setKreditAvailable(boolean kreditAvailable) {
        this.kreditAvailable = kreditAvailable;
    }

    public boolean isKreditAutomate() {
        return kreditAutomate;
    }

    public void setKreditAutomate(boolean kreditAutomate) {
        this.kreditAutomate = kreditAutomate;
    }

}
