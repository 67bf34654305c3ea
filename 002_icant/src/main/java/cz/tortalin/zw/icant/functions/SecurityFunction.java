/*
 * Authenticates the current JSF request with HTTP Basic credentials against the CustomersDB data
 * source and fills a UserBean with the matched diner's profile. authentificate reads the
 * Authorization header and, when it is rejected, answers 401 with a Basic challenge.
 * allowAuthenthizeUser unpacks the header, and allowUser runs the login query and records the
 * outcome in the session attribute isAuthorized. The UserBean is shared with the UserController
 * created alongside it. Its timestamp serves both as a short cache for repeated logins and as the
 * trigger for refreshing credit figures.
 */
package cz.tortalin.zw.icant.functions;

import cz.tortalin.zw.icant.db.UserBean;
import cz.tortalin.zw.icant.db.UserController;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.ResourceBundle;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import sun.misc.BASE64Decoder;

public class SecurityFunction {

    private UserController userController;
    private UserBean userBean;

    private static final Log LOGGER = LogFactory.getLog(SecurityFunction.class);
    /**
     * This is the class name of the jTDS driver's metadata object, used to recognise an MS SQL
     * Server connection.
     */
    private static final String SQL_DRIVER_MSSQL = "net.sourceforge.jtds.jdbc.JtdsDatabaseMetaData";

    /**
     * Wiring the same UserBean into the controller lets the controller's credit calculations see
     * the profile that allowUser fills.
     */
    public SecurityFunction(){
        setUserController(new UserController());
        setUserBean(new UserBean());
        getUserController().setUserBean(getUserBean());
    }


    /**
     * Never throws: I/O, null, SQL and naming failures are printed to standard output, so when one
     * of them occurs no 401 is sent from here.
     */
    public void authentificate(){

        try{
            String id = FacesContext.getCurrentInstance().getExternalContext().
                     getRequestParameterMap().get("contacts");

            ExternalContext context = FacesContext.getCurrentInstance().getExternalContext();
            HttpServletRequest req = (HttpServletRequest) context.getRequest();
            String auth = req.getHeader("Authorization");

            // getSession(true) creates a session when none exists, so the isAuthorized attribute
            // has somewhere to be written.
            HttpSession session = (HttpSession) context.getSession(true);
            HttpServletResponse res = (HttpServletResponse) context.getResponse();

            // A null bean or a rejected header both mark the session unauthorized and send 401
            // with a WWW-Authenticate challenge, which makes a browser prompt for credentials.
            if(getUserBean()==null || !allowAuthenthizeUser(auth, session)){
                try{
                    session.setAttribute("isAuthorized", "false");
                }catch(NullPointerException npe){

                }
                try{
                    res.setHeader("Authorization", "false");
                    res.setHeader("WWW-Authenticate", "BASIC realm='iCanteen'");
                    res.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                }catch(IllegalStateException ise){
                    LOGGER.warn("Neslo odhlasit: " + ise);
                }
            }
        }catch(IOException ioe){
            System.out.println("Neslo prihlasit: " + ioe);
        }catch(NullPointerException npe){
            System.out.println("Neslo prihlasit: " + npe);
        }catch(SQLException sqle){
            System.out.println("Neslo prihlasit: " + sqle);
        }catch(NamingException ne){
            System.out.println("Neslo prihlasit: " + ne);
        }

    }

    /**
     * Returns false for a missing header or for a scheme other than Basic, which is matched
     * case-insensitively. Otherwise it decodes the text after the six-character "Basic " prefix
     * and hands the whole decoded string to allowUser.
     */
    public boolean allowAuthenthizeUser(String auth, HttpSession session)throws IOException, SQLException, NamingException{


        if(auth == null){
            return false;
        }

        if(!auth.toUpperCase().startsWith("BASIC ")){
            LOGGER.error("Nebyla pouzita autentifikace BASIC");
            return false;
        }

        String userpassenc = auth.substring(6);
        BASE64Decoder dec = new BASE64Decoder();
        // Standard Basic credentials decode to "user:password"; the string is passed on unsplit
        // and bound as the single login query parameter.
        String userpassdec = new String(dec.decodeBuffer(userpassenc));

        // A fixed placeholder text is rejected before any database access.
        if((userpassdec == null) || (userpassdec.equalsIgnoreCase("zadejte jmeno:_"))){
            return false;
        }
        else{
            return allowUser(userpassdec, session);
        }

    }

    /**
     * Returns true without touching the database when a successful login was stamped less than 10
     * seconds ago. Otherwise it picks the login query for the database type and binds the decoded
     * credentials. On a match it copies the diner's columns into the bean, sets isAuthorized to
     * "true" and returns true; with no match it sets "false" and returns false. SQL and naming
     * exceptions propagate once the finally block has closed the resources.
     */
    public boolean allowUser(String userpassdec, HttpSession session) throws SQLException, NamingException{

        Calendar c = Calendar.getInstance();
        // Example: a timestamp of 50 000 and a current time of 59 000 give 60 000 >= 59 000, so
        // the cached login is accepted.
        if(getUserBean().getTimeStamp()+10000>=c.getTimeInMillis()){
            return true;
        }
        Context init_con = null;
        Context cntx = null;
        DataSource ds = null;
        Connection con = null;
        PreparedStatement pstm = null;
        ResultSet rs = null;


        try {
            init_con = new InitialContext();
            cntx = (Context) init_con.lookup("java:comp/env");
            ds = (DataSource)cntx.lookup("jdbc/CustomersDB");
            con = ds.getConnection();


            // Both query texts come from the sql resource bundle, and the MySQL key is the
            // default.
            ResourceBundle resBun = ResourceBundle.getBundle("cz/tortalin/zw/icant/db/sql");
            String sql = resBun.getString("sql_mysql_loginUser");

            if(con.getMetaData().getClass().getName().equals(SQL_DRIVER_MSSQL)){
                sql = resBun.getString("sql_mssql_loginUser");
            }


            pstm = con.prepareStatement(sql);
            pstm.setString(1, userpassdec);
            pstm.execute();
            rs = pstm.getResultSet();

            // Only the first matching row is read.
            if(rs.next()){
                getUserBean().setFirstName(rs.getString("StravnikJmeno"));
                getUserBean().setLastName(rs.getString("StravnikPrijmeni"));
                getUserBean().setId(rs.getInt("Stravnik_Id"));
                getUserBean().setVydejna(rs.getInt("defaultVydejna"));
                getUserBean().setKategorie(rs.getInt("Kategorie_ID"));
                getUserBean().setKontrolovatKredit(rs.getBoolean("SimulaceKr"));
                getUserBean().setLogin(rs.getString("StravnikLoginName"));
                getUserBean().setPassword(rs.getString("StravnikPassword"));
                getUserBean().setEmail(rs.getString("StravnikEMail"));
                getUserBean().setMobil(rs.getString("StravnikGSM"));
                getUserBean().setMaxKredit(rs.getDouble("limitKr"));
                getUserBean().setVydejnaName(rs.getString("VydejnaTxt"));
                getUserBean().setSaveVydejna(rs.getBoolean("saveVydejna"));
                getUserBean().setVlastnostChodu(rs.getInt("DefVlastChodu_id"));
                getUserBean().setFixVydejna(rs.getBoolean("FixVyd"));


                LOGGER.info("Prihlasen uzivatel: " + userBean.getLastName() + " " + userBean.getFirstName() + " UsrId" + userBean.getId());

                // Credit balance and monthly spending are recomputed through the controller when
                // the balance is 0.0 or the previous timestamp is more than 1 200 000 ms (20
                // minutes) old, e.g. last stamp 0 and now 1 300 000. This check reads the old
                // timestamp, so it must run before setTimeStamp below.
                if(getUserBean().getZustatekKreditu() == 0.0 || (getUserBean().getTimeStamp()+1200000)<c.getTimeInMillis()){
                    getUserBean().setZustatekKreditu(userController.actualizeZustatekKreditu());
                    getUserBean().setMesicniSpotreba(userController.actualizeMesicniSpotreba());
                }
                getUserBean().setTimeStamp(c.getTimeInMillis());
                getUserBean().setVelikostPorce(rs.getInt("velikostPorce"));
                getUserBean().setSpecialniPravidlo(rs.getInt("specialniPravidlo"));
                // The flag is stored as the string "true", matching the string "false" written on
                // every failure path.
                session.setAttribute("isAuthorized", "true");
                return true;
            }else{
                LOGGER.info("Nebyl nalezen uzivatel s prihlasovacimi udaji.");
                session.setAttribute("isAuthorized", "false");
                return false;
            }
        }
        finally {
            if(rs != null){try{rs.close();}catch(SQLException e){}}
            if(pstm != null){try{pstm.close();}catch(SQLException e){}}

            if(con != null){try{con.close();}catch(SQLException e){}}

            if(cntx != null){try{cntx.close();}catch(Exception e){}}

            rs = null;
            pstm = null;
            ds = null;
            cntx = null;
            init_con = null;
        }

    }

    public UserController getUserController() {
        return userController;
    }

    public void setUserController(UserController userController) {
        this.userController = userController;
    }

    public UserBean getUserBean() {
        return userBean;
    }

    public void setUserBean(UserBean userBean) {
        this.userBean = userBean;
    }


}
