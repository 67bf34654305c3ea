/*
 * Access terminal for entry into the site grounds, separate from building entry. The inherited
 * doAction validates the serial message and calls isPermitted with the chip code. isPermitted
 * looks the chip up in the clovek table and decides by its vstup_do_arealu value; every decision
 * with a found or missing chip is written to the terminal log.
 */
package galrirex.terminals;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Tato třída je odvozena od třídy TerminalOrbisPristup.
 * Zajíždí do arealu zvlásť od zajíždění dovnitř budovy.
 * @see TerminalCommonInterface
 * @see	TerminalOrbisPristup
 *
 */
public class TerminalOrbisPristupAreal extends TerminalOrbisPristup implements TerminalCommonInterface
{

        private final static String terminalName = "Pristup Areal";

        /** Kontruktor */
        public TerminalOrbisPristupAreal(int adr, int type, boolean hasTerminalGraphicalDisplay, int placeID, int mode, int id, int ra, String vol)
        {
                super(adr, type, hasTerminalGraphicalDisplay, placeID, mode, id,ra,  vol);
                // Logs the configuration after super has stored it, so terminal_id and
                // resetLockedTerminalAfter are the values set by the superclass constructor.
                LOGGER.info("Pridavam TerminalOrbisPristupAreal s nastavenim: mode=" + mode +
                                ", adress=" + adr +
                                ", type=" + type +
                                ", hasTerminalGraphicalDisplay=" + hasTerminalGraphicalDisplay +
                                ", placeID=" + placeID+
                                ", terminal_id=" + terminal_id +
                                ", resetLockedTerminalAfter=" + resetLockedTerminalAfter +
                                ", volume="+vol);
        }


        /**
         * A chip with no matching person is denied and logged with person id 0. When a person is
         * found, a negative vstup_do_arealu denies, a positive value allows, and zero also allows,
         * so only an explicit negative value blocks entry.
         */
        protected boolean isPermitted(String chipCode)
        {
                ResultSet rs = null;
                PreparedStatement stm = null;

                try
                {
                        stm = this.dbmanager.getPreparedStatement("SELECT id, prezdivka, jmeno, prijmeni, vstup_do_arealu, prijezd, odjezd FROM clovek WHERE chip = ?");
                        stm.setString(1, chipCode);
                        rs = stm.executeQuery();
                        // Only the first matching row is evaluated if several people share the
                        // chip.
                        if (!rs.next())
                        {
                                log(0, "" + chipCode + " nenalezen v databazi", false);
                                return false;
                        }
                        else
                        {
                        LOGGER.info(getTerminalID() + " " + "" + chipCode + " nalezen v databazi, kontroluju prava");
                        // Label used in log texts, for example "12, nick: First Last".
                        String celeJmeno = rs.getInt("id") + ", " + rs.getString("prezdivka") + ": " + rs.getString("jmeno") + " " + rs.getString("prijmeni");
                        if (rs.getInt("vstup_do_arealu") < 0)
                        {
                                log(rs.getInt("id"), "Vstup/Vychod do/z arealu pro " + celeJmeno + " explicitne zakazan atibutem \"vstup_do_arealu\"", false);
                                return false;
                        }
                        else if (rs.getInt("vstup_do_arealu") > 0)
                        {
                                log(rs.getInt("id"), "Vstup/Vychod do/z arealu pro " + celeJmeno + " explicitne povolen atibutem \"vstup_do_arealu\"", true);
                                return true;
                        }
                        else
                        {
                                log(rs.getInt("id"), "Vstup/Vychod do/z arealu pro " + celeJmeno + " povolen", true);
                                return true;
                        }
                        }
                }
                catch (SQLException ex)
                {
                        // A database error is logged without a log_terminalu entry and falls
                        // through to the final return, so the chip is denied.
                        LOGGER.error("", ex);
                }
                finally
                {
                        try
                        {
                                if (rs != null) rs.close();
                        }
                        catch (SQLException e) { }
                        rs = null;
                        try
                        {
                                stm.close();
                        }
                        catch (SQLException e) { }
                        stm = null;
                }
                // Reached only after an SQLException; every normal path returns inside the try.
                return false;
        }


        /** Vraci jmeno terminalu (napr. Obedy nebo Vdejna) */
        public String getTerminalName()
        {
                return this.terminalName;
        }


}
