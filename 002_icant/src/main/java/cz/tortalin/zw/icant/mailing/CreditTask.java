package cz.tortalin.zw.icant.mailing;

import cz.tortalin.zw.icant.db.UserController;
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
 * Trida CreditTask.java dedi z predka TimerTask.
 * Jedna se o tasku, ktera ke kazdemu platnemu stravnikovi nacte jeho zustatek kreditu. Kdyz tento
 * zustatek klesne pod 50 korun, je na email poslana zprava o nedostatku kreditu.
 * @see java.util.TimerTask
 */
public class CreditTask extends TimerTask {
	private static final Log LOGGER = LogFactory.getLog(CreditTask.class);
	private static final String mailServer = "mail.canteen-notify.example";
	private static final String user = "notify@canteen-notify.example";
	private static final String password = "CHANGE_ME";

public CreditTask() {

}
/*
 * (non-Javadoc)
 * 
 * @see java.util.TimerTask#run()
 */
@Override
public void run() {
  // prazdne, praci dela metoda getUsersWithLowCredit()
}

/**
 * Metoda vyhledava vsechny uzivatele s nizkym zustatkem kreditu (nizsim nez 50 korun).
 */
public void getUsersWithLowCredit(){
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
    // Only diners with no end date are selected. The end date may be NULL or the zero date
    // '0000-00-00', so both forms must stay in the condition.
    sql = "SELECT * FROM tstravnici TS WHERE (TS.PlatnostDo IS NULL) OR (TS.PlatnostDo = '0000-00-00')";
    pstm =  con.prepareStatement(sql);
    pstm.execute();
    rs = pstm.getResultSet();
    UserController userController = new  UserController();
    // One mail sender is built per call and reused for every row.
    MailFunction mail = new MailFunction(mailServer, user, password);
    while(rs.next()){  
      // The balance comes from UserController by diner id, not from this result set.
      double kredit = userController.getZustatekKreditu(rs.getInt("stravnik_id"));
      // The limit is strict, so a balance of exactly 50 sends no mail. Rows without an e-mail
      // address are skipped.
      if (kredit < 50 && rs.getString("StravnikE-Mail") != null){
        // odeslani e-mailu
        mail.sendMail("iCanteen - upozorneni na stav kreditu", "Vas kredit klesl pod 50Kc", rs.getString("StravnikE-Mail"));
      }
    }
  }catch (NamingException namE){
    // Errors are only logged and the method returns normally. Mails sent before the failure stay
    // sent.
    LOGGER.error("Chyba pri nacitani jidelny", namE);
  }catch (SQLException sqlE){
    LOGGER.error("Chyba pri nacitani jidelny", sqlE);
  }finally{
    // Resources close in reverse order of opening, ending with the context. Close errors are
    // ignored so every later close still runs.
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
