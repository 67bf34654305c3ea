/*
 * Decides whether a scanned chip may pass a club entrance or exit terminal, with an extra group
 * rule for some people who are entering. isPermitted loads the person by chip and runs a fixed
 * chain of checks. For a person of typ_cloveka 5 who is entering, isOtherGroupChiefOutside goes
 * through each vyprava the person belongs to using getGroups, getLeaders and getLogs, and then
 * groupOk reads each other member's most recent logged pass. Each database helper opens and closes
 * its own statement, and a null from getGroups or getLogs ends in a refusal.
 */
package galrirex.terminals;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class TerminalOrbisPristupKlub extends TerminalOrbisPristup implements TerminalCommonInterface {

    private static final String terminalName = "Pristup klub";

    /**
     * One successful pass read from log_terminalu. Ordering compares only cas, so in a TreeSet the
     * last element is the most recent pass, and two passes of one person with the same cas are
     * kept as one.
     */
    class LogEntry implements Comparable {

        public int clovek_id;
        /**
         * Terminal mode stored with the pass; groupOk treats 2 as an exit from the club.
         */
        public int mode;
        /**
         * Milliseconds since the epoch, taken from the cas timestamp in getLogs.
         */
        public long cas;

        public LogEntry(int clovek_id, int mode, long cas) {
            this.clovek_id = clovek_id;
            this.mode = mode;
            this.cas = cas;
        }

        public String toString() {
            return "LogEntry, mode: " + mode + ", clovek_id: " + clovek_id + ", cas: " + cas;
        }

        public int compareTo(Object o) {
            LogEntry l = (LogEntry) o;
            // Returns 1, 0 or -1 from cas alone; for example, cas 5000 against 3000 gives 1.
            return (cas > l.cas ? 1 : (cas == l.cas ? 0 : -1));
        }
    }

    /**
     * All settings go to TerminalOrbisPristup; this constructor only adds a log line.
     */
    public TerminalOrbisPristupKlub(int adr, int type, boolean hasTerminalGraphicalDisplay, int placeID, int mode, int id, int ra, String vol) {
        super(adr, type, hasTerminalGraphicalDisplay, placeID, mode, id, ra, vol);
        LOGGER.info("Pridavam TerminalOrbisPristupKlub s nastavenim: mode=" + mode + ", adress=" + adr + ", type=" + type + ", hasTerminalGraphicalDisplay=" + hasTerminalGraphicalDisplay + ", placeID=" + placeID + ", terminal_id=" + id + ", resetLockedTerminalAfter=" + resetLockedTerminalAfter + ", volume=" + vol);
    }

    /**
     * Checks run in a fixed order and the first one that decides returns: explicit area ban,
     * explicit club ban, age, exit mode, then the group rule. Each outcome is passed to log with
     * the person's id and a result flag.
     */
    @Override
    protected boolean isPermitted(String chipCode) {

        ResultSet rs = null;
        PreparedStatement stm = null;
        try {
            // vek is computed in the query as the difference of two UNIX_TIMESTAMP values, so it
            // is in seconds.
            stm = dbmanager
                .getPreparedStatement("SELECT id, prezdivka, jmeno, prijmeni, vstup_do_arealu, vstup_do_klubu,  typ_cloveka, prijezd, odjezd, datum_narozeni, (UNIX_TIMESTAMP()-UNIX_TIMESTAMP(datum_narozeni)) AS vek "
                    + " FROM clovek WHERE chip = ?");
            stm.setString(1, chipCode);
            rs = stm.executeQuery();
            rs.beforeFirst();
            if (rs.next()) {

                LOGGER.info(getTerminalID() + " " + "Cip: " + chipCode + " nalezen v databazi, kontroluju prava");
                String celeJmeno = (rs.getInt("id") + ", " + rs.getString("prezdivka") + ": " + rs.getString("jmeno") + " " + rs
                    .getString("prijmeni"));
                // Only a typ_cloveka of 5 is subject to the group rule further down.
                boolean cGroupChief = rs.getInt("typ_cloveka") == 5;
                // provedu kontrolu atributu
                if (rs.getInt("vstup_do_arealu") < 0) { // explicitni zakaz vstupu do arealu
                    this.log(rs.getInt("id"), "Vstup/Vychod do/z klubu pro " + celeJmeno
                        + " explicitne zakazan atibutem \"vstup_do_arealu\"", false);
                    return false;
                }
                else {
                    if (rs.getInt("vstup_do_klubu") < 0) { // explicitni zakaz vstupu do klubu
                        this.log(rs.getInt("id"), "Vstup/Vychod do/z klubu pro " + celeJmeno
                            + " explicitne zakazan atibutem \"vstup_do_klubu\"", false);
                        return false;
                    }
                    else {
                        // The threshold is compared with vek in seconds. Because the age check
                        // comes before the mode check, it also refuses exits.
                        if (rs.getLong("vek") < 567993600) { // zakaz kvuli veku pod 18 let
                            this.log(rs.getInt("id"), "Vstup/Vychod do/z klubu pro " + celeJmeno
                                + " zakazan kvuli nizkemu veku", false);
                            return false;
                        }
                        else {
                            // In exit mode, a person who passed both bans and the age check is let
                            // out without the group rule.
                            if (getMode() == 2) { // vychod z klubu
                                this.log(rs.getInt("id"), "Vychod z klubu pro " + celeJmeno + " povolen, proc ne?", true);
                                return true;
                            }
                            // For a type 5 person, isOtherGroupChiefOutside must confirm that
                            // someone else is still outside in every group. For other types,
                            // short-circuit evaluation skips the call entirely.
                            if (cGroupChief && !isOtherGroupChiefOutside(rs.getInt("id"))) {
                                // v kazde vyprave musi zustat venku alespon jeden dalsi clovek
                                this.log(rs.getInt("id"), "Vstup/Vychod do/z klubu pro " + celeJmeno
                                    + " zakazan, jeden clovek ze skupiny musi zustat venku", false);
                                return false;
                            }
                            else {
                                // Both branches allow entry; a vstup_do_klubu above zero only
                                // changes the log message.
                                if (rs.getInt("vstup_do_klubu") > 0) {
                                    // explicitne nastaven priznak osoby, ktera
                                    // muze do klubu vstupovat
                                    this.log(rs.getInt("id"), "Vstup/Vychod do/z klubu casti pro " + celeJmeno
                                        + " povolen atibutem \"vstup_do_klubu\"", true);
                                    return true;
                                }
                                else {
                                    this.log(rs.getInt("id"), "Vstup/Vychod do/z klubu pro " + celeJmeno + " povolen", true);
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
            else {
                // nenalezen v databazi
                this.log(0, "Cip: " + chipCode + " nebyl nalezen v databazi", false);
                // An unknown chip is logged with person id 0.
                return false;

            }
        }
        catch (SQLException ex) {
            // A SQL error is only logged; control falls through to the final return false, so the
            // chip is refused.
            LOGGER.error("Neznama chyba pri vyhledavani prikazu v databazi.", ex);
        }
        finally {
            try {
                if (rs != null) rs.close();
                stm.close();
            }
            catch (SQLException e) {
                /* ignored */
            }
            rs = null;
            stm = null;
        }
        return false;

    }

    /**
     * Vraci true, pokud je v kazde vyprave cloveka alespon jeden dalsi clen povazovan za venku z klubu.
     */
    private boolean isOtherGroupChiefOutside(int clovek) {
        // zjisti, jakych vyprav se clovek ucastni
        List<Integer> groups = getGroups(clovek);
        // A null list means the group query failed, so entry is refused. An empty list skips the
        // loop below and allows entry.
        if (groups == null) {
            return false;
        }

        // zaznamy logu pruchodu ostatnich clenu vypravy
        Map<Integer, SortedSet<LogEntry>> logMap;

        // Every group must pass; the first failing group ends the check with false.
        for (Integer g : groups) {
            // inicializuji seznam ostatnich clenu vypravy
            List<Integer> leaders = getLeaders(g, clovek);
            // bez dalsich clenu nemuze nikdo z vypravy zustat venku
            if (leaders.isEmpty()) {
                return false;
            }
            // Logs are read once per group, so a person who shares several groups with the caller
            // is queried again for each one.
            logMap = getLogs(leaders);
            // A null map means the log query failed and counts as a refusal.
            if (logMap == null || !groupOk(leaders, logMap))
                return false;
        }
        return true;
    }

    /**
     * Collects the vyprava id of every ucastnik row for the person, in result order. Returns null
     * instead of a partial list when the query fails.
     */
    public List<Integer> getGroups(int clovek) {
        ResultSet rs = null;
        PreparedStatement ps = null;
        String query = "SELECT vyprava FROM ucastnik WHERE clovek = ?";
        List<Integer> groups = new LinkedList<Integer>();
        try {
            ps = dbmanager.getPreparedStatement(query);
            ps.setInt(1, clovek);
            rs = ps.executeQuery();
            rs.beforeFirst();
            while (rs.next()) {
                groups.add(rs.getInt("vyprava"));
            }
        }
        catch (SQLException ex) {
            LOGGER.error("Neznama chyba pri vyhledavani vyprav v databazi.", ex);
            groups = null;
        }
        finally {
            try {
                if (rs != null) rs.close();
                ps.close();
            }
            catch (SQLException e) {
                /* ignored */
            }
            rs = null;
            ps = null;
        }
        return groups;
    }

    /**
     * Lists all other members of the vyprava regardless of their typ_cloveka, excluding clovek
     * itself. On a SQL error it logs and returns whatever it had collected, possibly an empty
     * list.
     */
    public List<Integer> getLeaders(int vyprava, int clovek) {
        ResultSet rs = null;
        PreparedStatement ps = null;
        String query = "SELECT clovek FROM ucastnik WHERE vyprava = ? AND clovek <> ?";
        List<Integer> leaders = new LinkedList<Integer>();
        try {
            ps = dbmanager.getPreparedStatement(query);
            ps.setInt(1, vyprava);
            ps.setInt(2, clovek);
            rs = ps.executeQuery();
            rs.beforeFirst();
            while (rs.next()) {
                leaders.add(rs.getInt("clovek"));
            }
        }
        catch (SQLException ex) {
            LOGGER.error("Neznama chyba pri vyhledavani GC v databazi.", ex);
        }
        finally {
            try {
                if (rs != null) rs.close();
                ps.close();
            }
            catch (SQLException e) {
                /* ignored */
            }
            rs = null;
            ps = null;
        }
        return leaders;
    }

    /**
     * Nacte poslednich 100 uspesnych pruchodu zadanych lidi, rozdelenych podle cloveka.
     */
    public Map<Integer, SortedSet<LogEntry>> getLogs(List<Integer> leaders) {
        Statement s = null;
        ResultSet rs = null;

        // Builds the IN list from the ids; for example, leaders 4 and 7 give "( 4, 7 )".
        // isOtherGroupChiefOutside returns before calling here with an empty list.
        StringBuffer leadersSetString = new StringBuffer("( ");
        for (Iterator i = leaders.iterator(); i.hasNext();) {
            leadersSetString.append((i.next()).toString());
            if (i.hasNext())
                leadersSetString.append(", ");
        }
        leadersSetString.append(" )");

        // Only rows with type 1052 and result 1 are read, newest first. The limit of 100 applies
        // to all listed people together, not to each one.
        String query = "SELECT mode, cas, clovek_id FROM log_terminalu " + "WHERE clovek_id IN " + leadersSetString
            + " AND " + "type = 1052 AND " + "result = 1 " + "ORDER BY cas DESC " + "LIMIT 0,100";

        // Keys are person ids; each value is a TreeSet ordered by cas.
        Map<Integer, SortedSet<LogEntry>> logMap = new TreeMap<Integer, SortedSet<LogEntry>>();

        try {
            s = dbmanager.getStatement();
            rs = s.executeQuery(query);
            rs.beforeFirst();
            while (rs.next()) {
                int clovek_id = rs.getInt("clovek_id");
                long cas = rs.getTimestamp("cas").getTime();
                // pridam zaznam do logu dane postavy, kdyz uz ji mam v
                // mape, tak k ostatnim
                if (logMap.containsKey(clovek_id)) {
                    logMap.get(clovek_id).add(new LogEntry(clovek_id, rs.getInt("mode"), cas));
                }
                else {
                    // The first row seen for a person creates that person's set.
                    logMap.put(rs.getInt("clovek_id"), new TreeSet<LogEntry>());
                    logMap.get(clovek_id).add(new LogEntry(clovek_id, rs.getInt("mode"), cas));
                }
            }

        }
        catch (SQLException ex) {
            LOGGER.error("Neznama chyba pri vyhledavani ostatnich GC v databazi, nepoustim do klubu.", ex);
            logMap = null;
        }
        finally {
            try {
                if (rs != null) rs.close();
                s.close();
            }
            catch (SQLException e) {
                /* ignored */
            }
            rs = null;
            s = null;
        }
        return logMap;
    }

    /**
     * Returns true as soon as one other member counts as outside: either that member has no pass
     * among the rows read, or their latest pass has mode 2. For example, member 4 last logged with
     * mode 1 and member 7 last logged with mode 2 gives true; if both last logged mode 1, the
     * result is false.
     */
    private boolean groupOk(List<Integer> leaders, Map<Integer, SortedSet<LogEntry>> logMap) {
        if (!logMap.keySet().containsAll(leaders)) {
            // alespon jeden clovek bez zaznamu v logu
            // je povazovan za venku
            return true;
        }
        LOGGER.info(logMap);
        for (Integer leader : leaders) {
            if (!logMap.containsKey(leader)) { // predpokladam ze logMap je
                // predpripraven tak aby
                // obsahoval vsechny potencialni
                // leadery
                return true;
            }
            // last() is the entry with the largest cas, which is that member's most recent pass.
            if (logMap.get(leader).last().mode == 2) {
                // posledni pruchod byl vychod z klubu, clovek je venku
                return true;
            }
        }
        // v pripade, ze nikdo nezajistil vstup, tento terminal nepusti
        return false;
    }

    public String getTerminalName() {
        return terminalName;
    }

}
