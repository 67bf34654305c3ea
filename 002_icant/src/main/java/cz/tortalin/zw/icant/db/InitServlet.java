/*
 * On servlet start, writes the application version into the verze table and mails a start notice
 * whose body is the canteen record read from dodavatel. It then runs three mailing tasks daily on
 * one Timer, which destroy cancels. Both database helpers get a connection from the JNDI data
 * source jdbc/CustomersDB, log any failure and carry on, so startup never fails because of the
 * database.
 */
package cz.tortalin.zw.icant.db;

import cz.tortalin.zw.icant.functions.MailFunction;
import cz.tortalin.zw.icant.mailing.CreditTask;
import cz.tortalin.zw.icant.mailing.JidelnicekTask;
import cz.tortalin.zw.icant.mailing.OrdersTask;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Timer;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Servlet zabezpeci nacteni potrebnych dat nebo nastaveni co je treba.
 *
 */
public class InitServlet extends HttpServlet {

    /**
     * This value is written to the verze table and put in the start mail subject.
     */
    public static String VERSION = "2.2.09";
    private static final Log LOGGER = LogFactory.getLog(InitServlet.class);

    private static final String mailServer = "mail.example";
    private static final String user = "app@mail.example";
    private static final String password = "MAIL_PASSWORD";

    /**
     * One Timer serves all three tasks, so they run one after another on its single background
     * thread. It is created in init and cancelled in destroy.
     */
    private Timer timer;

    @Override
    public void init() throws ServletException {
        super.init();

        // The version is written before mailing. A failure here is only logged, and startup
        // continues.
        updateICanteenVersion();

        //send information to developer about initialization of application
        MailFunction mail = new MailFunction(mailServer, user, password);
        // getInfoOnJidelna never returns null, so toString is always safe to call here.
        String body = getInfoOnJidelna().toString();
        mail.sendMail("Start aplikace iCanteen " + VERSION, body, "developer@dev.example");

        timer = new Timer();
        // Calendar.HOUR is the 12-hour field, so setting it to 0 gives midnight or noon of the
        // current half-day. That moment has already passed, so Timer.schedule runs each task
        // immediately.
        Calendar date = Calendar.getInstance();

        // Daily tasks starting at the beginning of the current half-day
        date.set(Calendar.HOUR, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);

        // 1000*60*60*24 is 86,400,000 ms, one day, and fits in an int. schedule is fixed-delay, so
        // after an immediate run at 15:20 the next run comes about 24 hours after that run, not at
        // the computed start time.
        timer.schedule(new CreditTask(), date.getTime(),1000*60*60*24);
        timer.schedule(new OrdersTask(), date.getTime(), 1000*60*60*24);
        timer.schedule(new JidelnicekTask(), date.getTime(), 1000*60*60*24);

    }

    @Override
    public void destroy() {
        // Cancelling stops all future runs, but a task already executing is allowed to finish.
        timer.cancel();
        super.destroy();
    }

    /**
     * The UPDATE has no WHERE clause, so it sets the iCanteen column on every row of verze, and it
     * changes nothing if the table is empty.
     */
    private void updateICanteenVersion()
    {
        Connection       con = null;
        PreparedStatement  pstm = null;
        Context           init_con = null;
        Context           cntx = null;
        DataSource        ds = null;
        String            sql = null;

        try
        {
           // Obtain our environment naming context
           init_con = new InitialContext();
           cntx = (Context)init_con.lookup("java:comp/env");
           ds = (DataSource)cntx.lookup("jdbc/CustomersDB");
           con = ds.getConnection();


           sql = "UPDATE verze set iCanteen = '" + VERSION + "'";

           pstm = con.prepareStatement(sql);
           pstm.execute();

        } catch (NamingException namE)
        {
            LOGGER.error("Chyba pri ukladani verze", namE);

        } catch (SQLException sqlE) {
            LOGGER.error("Chyba pri ukladani verze", sqlE);
        }finally
        {
           if (pstm!=null) try{pstm.close();} catch (SQLException ignore) {}
           if (con!=null) try{con.close();} catch (SQLException ignore) {}
           if (cntx!=null)try{cntx.close();} catch(Exception ignore) {}

           con = null;
           cntx = null;
           ds = null;
           sql = null;
           init_con = null;
        }

    }
    /**
     * Nacte informace o jidelne
     */
    public Jidelna getInfoOnJidelna(){
        Connection       con = null;
        PreparedStatement  pstm = null;
        Context           init_con = null;
        Context           cntx = null;
        DataSource        ds = null;
        String            sql = null;
        ResultSet       rs = null;

        try
        {
           // Obtain our environment naming context
           init_con = new InitialContext();
           cntx = (Context)init_con.lookup("java:comp/env");
           ds = (DataSource)cntx.lookup("jdbc/CustomersDB");
           con = ds.getConnection();


           // Only the first row with provozovna=1 is used. With none, the fallback values
           // "Nezname" are returned.
           sql = "SELECT * FROM dodavatel WHERE provozovna=1";

           pstm = con.prepareStatement(sql);
           pstm.execute();

            rs = pstm.getResultSet();

            if (rs.next())
            {
                 // This return happens inside try, so the finally block still closes the result
                 // set, statement and connection first.
                 return new Jidelna(rs.getString("nazev"), rs.getString("ulice"), rs.getString("obec"));
            }
            return new Jidelna("Nezname", "Nezname", "Nezname");

        } catch (NamingException namE)
        {
            LOGGER.error("Chyba pri nacitani jidelny", namE);

        } catch (SQLException sqlE) {
            LOGGER.error("Chyba pri nacitani jidelny", sqlE);
        }finally
        {
            if (rs!=null) try{rs.close();} catch (SQLException ignore){}
            if (pstm!=null) try{pstm.close();} catch (SQLException ignore){}
           if (con!=null) try{con.close();} catch (SQLException ignore) {}
           if (cntx!=null)try{cntx.close();} catch(Exception ignore) {}

           con = null;
           cntx = null;
           ds = null;
           sql = null;
           init_con = null;
           rs = null;
        }

        // This line is reached only after a NamingException or SQLException has been caught and
        // logged.
        return new Jidelna("Nezname", "Nezname", "Nezname");
    }

}
