/*
 * Holds one JDBC connection opened from a data source and hands out statements on it. It also runs
 * a typed parameter list as an update and counts the rows of a scrollable result set.
 * setDataSource is the only place the connection is opened, so it must be called first, and
 * dispose closes the connection. The statement factories log SQL errors and return null, so
 * callers check for null.
 */
package galrirex.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.logging.Level;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class DBManager {

    private DataSource dataSource;
    private Connection connection;
    static Logger logger = Logger.getLogger(DBManager.class);

    /**
     * If no connection was ever opened, this throws NullPointerException rather than returning
     * null, because only SQLException is caught.
     */
    public Statement getStatement() {
        try {
            return this.connection.createStatement();
        } catch (SQLException e) {
            logger.fatal("Nebylo mozne vratit statement", e);
            return null;
        }
    }

    public PreparedStatement getPreparedStatement(String query) {
        try {
            return this.connection.prepareStatement(query);
        } catch (SQLException e) {
            logger.fatal("Nebylo mozne vratit prepared statement", e);
            return null;
        }
    }

    @Deprecated
    public int doPreparedStatement(String query, List<SQLParam> params) throws SQLException {
        PreparedStatement pstm = this.connection.prepareStatement(query);
        int paramIndex = 0;
        for (SQLParam actualParam : params) {
            paramIndex++;
            String dataType = actualParam.getDataType();
            if (0 == dataType.compareTo("boolean")) {
                pstm.setBoolean(paramIndex, actualParam.getBooleanValue());
            } else if (0 == dataType.compareTo("byte")) {
                pstm.setByte(paramIndex, actualParam.getByteValue());
            } else if (0 == dataType.compareTo("char")) {
                pstm.setString(paramIndex, actualParam.getStringValue());
            } else if (0 == dataType.compareTo("short")) {
                pstm.setShort(paramIndex, actualParam.getShortValue());
            } else if (0 == dataType.compareTo("int")) {
                pstm.setInt(paramIndex, actualParam.getIntValue());
            } else if (0 == dataType.compareTo("long")) {
                pstm.setLong(paramIndex, actualParam.getLongValue());
            } else if (0 == dataType.compareTo("float")) {
                pstm.setFloat(paramIndex, actualParam.getFloatValue());
            } else if (0 == dataType.compareTo("double")) {
                pstm.setDouble(paramIndex, actualParam.getDoubleValue());
            } else if (0 == dataType.compareTo("string")) {
                pstm.setString(paramIndex, actualParam.getStringValue());
            } else {
                // The statement is closed here before throwing, because the finally block below
                // has not been entered yet.
                pstm.close();
                throw new SQLException("Chybny typ promenne" + actualParam.getDataType());
            }
            dataType = null;
        }
        try {
            return pstm.executeUpdate();
        } finally {
            pstm.close();
        }
    }
    
    public void dispose() {
        try {
            if (this.connection != null) {
                this.connection.close();
            }
        } catch (SQLException exc) {
            logger.error("Could not close connection", exc);
        }
    }
    
    public static int getResultSetSize(ResultSet resultSet) {
        // Stays -1 when the cursor cannot be moved, for example on a forward-only result set,
        // where last() throws.
        int size = -1;
        try {
            resultSet.last();       // Move to last row
            // The number of the last row equals the row count: 5 rows leave the cursor on row 5.
            // An empty set has no last row, and getRow gives 0.
            size = resultSet.getRow();   // Get row id 
            // Rewinds the cursor so the caller can still iterate from the first row with next().
            resultSet.beforeFirst();
        } catch (SQLException e) {
            return size;
        }
        return size;
    }

    /**
     * @param dataSource the dataSource to set
     */
    public void setDataSource(DataSource dataSource) {
        // Opens the connection at once. On failure the error goes to java.util.logging and the
        // previous connection is kept, which is null at first.
        this.dataSource = dataSource;
        try {
            this.connection = dataSource.getConnection();
        } catch (SQLException ex) {
            java.util.logging.Logger.getLogger(DBManager.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * @return the dataSource
     */
    public DataSource getDataSource() {
        return dataSource;
    }
}
