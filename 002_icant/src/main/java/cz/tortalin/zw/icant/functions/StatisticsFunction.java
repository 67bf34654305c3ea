/*
 * Counts user events by type in the rtr_statistics table through the CustomersDB data source. Each
 * call of insertStatistics runs one INSERT whose ON DUPLICATE KEY UPDATE clause turns a key clash
 * into count + 1, and any failure is only logged.
 */
package cz.tortalin.zw.icant.functions;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StatisticsFunction {

    private static final Log LOGGER = LogFactory.getLog(StatisticsFunction.class);

    /**
     * These event codes are passed as the type argument of insertStatistics and stored in the type
     * column.
     */
    public static final int TYPE_MAKE = 1;
    public static final int TYPE_DELETE = 2;
    public static final int TYPE_PLUS = 3;
    public static final int TYPE_MINUS = 4;
    public static final int TYPE_BURZA = 5;
    public static final int TYPE_LOGIN = 6;

    /**
     * Naming and SQL errors are logged and never rethrown, so a failed count does not interrupt
     * the caller's action.
     */
    public static void insertStatistics(int type){

        PreparedStatement pstm = null;


        ResultSet rs = null;

        Context init_con = null;
        Context cntx = null;
        DataSource ds = null;
        Connection con = null;


        try {
            init_con = new InitialContext();
            cntx = (Context) init_con.lookup("java:comp/env");
            ds = (DataSource)cntx.lookup("jdbc/CustomersDB");
            con = ds.getConnection();

            // NOW() stamps the row on the database side; ON DUPLICATE KEY UPDATE is MySQL syntax,
            // so this statement needs a MySQL connection.
            String sql = "INSERT INTO rtr_statistics (count, date, type) values (1, NOW(), ?)" +
                         "ON DUPLICATE KEY UPDATE count = count + 1";


            pstm = con.prepareStatement(sql);
            pstm.setInt(1, type);

            pstm.execute();
        }catch(NamingException namE){
            LOGGER.error("Chyba při vkladani statistik. " + namE);
        }catch(SQLException sqlE){
            LOGGER.error("Chyba při vkladani statistik. " + sqlE);
        }finally{
            // Close errors are swallowed so cleanup cannot raise an exception past the logged
            // result.
            if(rs != null){try{rs.close();}catch(SQLException e){}}
            if(pstm != null){try{pstm.close();}catch(SQLException e){}}
            if(con != null){try{con.close();}catch(SQLException e){}}
            if(cntx != null){try{cntx.close();}catch(Exception e){}}

            init_con = cntx = null;
            ds = null;
            con = null;
            init_con = null;
            rs = null;
        }
    }
}
