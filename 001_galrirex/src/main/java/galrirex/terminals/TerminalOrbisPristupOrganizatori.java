/*
 * Decides whether a scanned chip may pass the terminal of the organizers' section, using only the
 * person's row in clovek. isPermitted runs a chain of attribute checks in which the first deciding
 * one returns, logs each outcome through log with the person's id, and refuses an unknown chip or
 * a SQL error.
 */
package galrirex.terminals;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class TerminalOrbisPristupOrganizatori extends TerminalOrbisPristup implements TerminalCommonInterface {

    private static final String terminalName = "Pristup Organizatori";

    /**
     * Settings are handled by TerminalOrbisPristup; this constructor only adds a log line.
     */
    public TerminalOrbisPristupOrganizatori(int adr, int type, boolean hasTerminalGraphicalDisplay, int placeID, int mode, int id, int ra, String vol) {
        super(adr, type, hasTerminalGraphicalDisplay, placeID, mode, id, ra, vol);
        LOGGER.info("Pridavam TerminalOrbisPristupOrganizatori s nastavenim: mode=" + mode + ", adress=" + adr + ", type=" + type + ", hasTerminalGraphicalDisplay=" + hasTerminalGraphicalDisplay + ", placeID=" + placeID + ", terminal_id=" + id + ", resetLockedTerminalAfter=" + resetLockedTerminalAfter + ", volume=" + vol);
    }

    /**
     * Order of checks: vstup_do_arealu below zero refuses, vstup_k_orgum below zero refuses, and
     * vstup_k_orgum above zero allows. Only when vstup_k_orgum is zero does typ_cloveka decide.
     */
    protected boolean isPermitted(String chipCode) {

        ResultSet rs = null;
        PreparedStatement stm = null;
        try {
            stm = dbmanager
                .getPreparedStatement("SELECT id, prezdivka, jmeno, prijmeni, vstup_do_arealu, vstup_k_orgum, typ_cloveka, prijezd, odjezd"
                    + " FROM clovek WHERE chip = ?");
            stm.setString(1, chipCode);
            rs = stm.executeQuery();
            rs.beforeFirst();
            if (rs.next()) {

                LOGGER.info(getTerminalID() + " " + "Cip: " + chipCode + " nalezen v databazi, kontroluju prava");
                String celeJmeno = (rs.getInt("id") + ", " + rs.getString("prezdivka") + ": " + rs.getString("jmeno") + " " + rs
                    .getString("prijmeni"));
                // provedu kontrolu atributu
                if (rs.getInt("vstup_do_arealu") < 0) { // explicitni zakaz vstupu do arealu
                    this.log(rs.getInt("id"), "Vstup/Vychod do/z organizatorske casti pro " + celeJmeno
                        + " explicitne zakazan atibutem \"vstup_do_arealu\"", false);
                    return false;
                }
                else {
                    if (rs.getInt("vstup_k_orgum") < 0) { // explicitni zakaz vstupu do organizatorske casti
                        this.log(rs.getInt("id"), "Vstup/Vychod do/z organizatorske casti pro " + celeJmeno
                            + " explicitne zakazan atibutem \"vstup_k_orgum\"", false);
                        return false;
                    }
                    else {
                        if (rs.getInt("vstup_k_orgum") > 0) {
                            this.log(rs.getInt("id"), "Vstup/Vychod do/z organizatorske casti pro " + celeJmeno
                                + " explicitne povolen atibutem \"vstup_k_orgum\"", true);
                            return true;
                        }
                        else {
                            // Only typ_cloveka 1, 2 or 6 are admitted by type. Any other value is
                            // refused, including 0, which getInt returns for a NULL column.
                            int t = rs.getInt("typ_cloveka");
                            // vstup na zaklade typu cloveka
                            if (t == 1 || t == 2 || t == 6)
                            {
                                this.log(rs.getInt("id"), getTerminalID() + " Vstup do do organizatorske casti pro " + celeJmeno
                                    + " povolen", true);
                                return true;
                            }
                            else {
                                this.log(rs.getInt("id"), getTerminalID() + " Vstup do do organizatorske casti pro " + celeJmeno
                                    + " zakazan, neodpovidaji casove udaje nebo typ_cloveka", false);
                                return false;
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
            // The error is only logged; the method then returns false from its last line.
            LOGGER.error("Neznama chyba pri vyhledavani prikazu v databazi.", ex);
        }
        finally {
            try {
                if (rs != null) rs.close();
            }
            catch (SQLException e) {
                /* ignored */
            }
            rs = null;
            // The statement is closed in its own try block, so a failure while closing the result
            // set does not stop the statement from closing.
            try {
                stm.close();
            }
            catch (SQLException e) {
                /* ignored */
            }
            stm = null;
        }
        return false;

    }

    public String getTerminalName() {
        return terminalName;
    }
}
