package cz.tortalin.zw.icant.mailing;

import cz.tortalin.zw.icant.functions.MailFunction;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.TimerTask;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Trida OrdersTask.java dedi z predka TimerTask.
 * Jedna se o tasku, ktera posila na mail zpravu o potvrzeni objednavek.
 * @see java.util.TimerTask
 */
public class OrdersTask extends TimerTask {
	private static final Log LOGGER = LogFactory.getLog(OrdersTask.class);
	private static final String mailServer = "mail.canteen-notify.example";
	private static final String user = "notify@canteen-notify.example";
	private static final String password = "CHANGE_ME";

public OrdersTask() {

}
/*
 * (non-Javadoc)
 * 
 * @see java.util.TimerTask#run()
 */
@Override
public void run() {
  // prazdne, praci dela metoda getUsersWithConfirmedOrders()
}

/**
 * Metoda prochazi platne stravniky a tem s potvrzenymi objednavkami posila do mailu
 * zpravu o potvrzeni objednavek.
 */
public void getUsersWithConfirmedOrders(){
  PreparedStatement pstm = null;
  ResultSet rs = null;
  Context init_con = null;
  Context cntx = null;
  DataSource ds = null;
  Connection con = null;
  String sql = null;
  try{  
    //vytvoreni kontextu, DataSource, pripojeni k DB, vyvoreni dotazu
    init_con = new InitialContext();
    cntx = (Context) init_con.lookup("java:comp/env");
    ds = (DataSource) cntx.lookup( "jdbc/CustomersDB" );
    con = ds.getConnection();
    // The validity rule is the same as in CreditTask, plus at least one row in tobjednavky with
    // Platne = 1. IN returns each diner once even with several such orders, so each diner gets at
    // most one mail.
    sql = "SELECT * FROM tstravnici TS WHERE ((TS.PlatnostDo IS NULL) OR (TS.PlatnostDo = '0000-00-00'))"
        + " AND TS.Stravnik_Id IN (SELECT Stravnik_Id FROM tobjednavky WHERE Platne = 1)";
    pstm =  con.prepareStatement(sql);
    pstm.execute();
    rs = pstm.getResultSet();
    // One mail sender is built per call and reused for every row.
    MailFunction mail = new MailFunction(mailServer, user, password);
    while(rs.next()){  
      // Diners without an e-mail address are skipped.
      if (rs.getString("StravnikE-Mail") != null){
        // odeslani e-mailu
        mail.sendMail("iCanteen - potvrzeni objednavek", "Terminal potvrdil a zpracoval vase objednavky", rs.getString("StravnikE-Mail"));
      }
    }
  }catch (NamingException namE){
    // Errors are only logged. Mails already sent before the failure are not undone.
    LOGGER.error("Chyba pri nacitani potvrzenych objednavek", namE);
  }catch (SQLException sqlE){
    LOGGER.error("Chyba pri nacitani potvrzenych objednavek", sqlE);
  }finally{
    // Resources close in reverse order of opening. Failures while closing are ignored so the
    // remaining closes still run.
    if ( rs  != null ){
      try { rs.close();} catch ( SQLException e) {}
    }
    if ( pstm  != null ){
      try { pstm.close();} catch ( SQLException e) {}
    }
    if (con != null){
      try { con.close();} catch (SQLException e){}
    }
    if (cntx != null){
      try{ cntx.close();} catch (Exception e){}
    }
    ds = null;
    cntx = null;
    con = null;
    init_con = null;
    sql = null;
    rs = null;
  }
}
}
