/*
 * Runs a batch pass over tobjednavky, handing each order row whose kusu differs from kusuC1+kusuC2
 * to Donation.rewritePrices, keyed by stravnik_id and the order date. The method opens its own
 * connection from jdbc/CustomersDB and closes it in finally.
 */
package cz.tortalin.zw.icant.db;

import cz.tortalin.zw.icant.functions.Donation;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class serviceController {



    /**
     * Returns null on success and on every caught error alike, and naming and SQL failures are
     * only printed to standard output. The return value therefore does not tell callers which
     * outcome occurred. One Donation instance handles every row, in result order.
     */
    public String prepocetDotaciAction() {
        Statement stm = null;
        ResultSet rs = null;
        Context cntx = null;
        DataSource ds = null;
        Connection con = null;
        Context init_con = null;
        Donation don;


         try {
            init_con = new InitialContext();
            cntx = (Context) init_con.lookup("java:comp/env");
            ds = (DataSource) cntx.lookup("jdbc/CustomersDB");
            con = ds.getConnection();
            stm = con.createStatement();

            // Under SQL, a NULL in kusu, kusuC1 or kusuC2 makes the comparison unknown, so such
            // rows are skipped. For example, kusu 3 with kusuC1 1 and kusuC2 1 is selected,
            // because 3 differs from 2. DATE() drops the time part of datum.
            String sql = "select stravnik_id, DATE(datum) as onDatum from tobjednavky where kusu <> (kusuC1+kusuC2) ";

            don = new Donation();
            rs = stm.executeQuery(sql);
            while (rs.next()) {
                // The date reaches rewritePrices as the driver's string form of the DATE value.
                don.rewritePrices(rs.getInt("stravnik_id"), rs.getString("onDatum"));
            }

            return null;

        } catch (NamingException namE) {
            System.out.println("Chyba při převzetí z burzy . " + namE);
            return null;
        } catch (SQLException sqlE) {
            System.out.println("Chyba při převzetí z burzy . " + sqlE);
            return null;
        } finally {
            // Closes the result set, statement, connection and context in that order, ignoring
            // close failures so the remaining ones are still attempted.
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

            rs = null;
            ds = null;
            cntx = null;
            init_con = null;
            stm = null;
            don  = null;
        }           
    }


}
