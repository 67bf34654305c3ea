package galrirex.terminals;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import galrirex.termutils.Display;
import galrirex.termutils.MealOrder;

/**
 * Abstraktní třída Terminal, na které se odvozují všechny další typy.
 * @see TerminalBase
 * @see TerminalCommonInterface
 *
 */
public abstract class TerminalOrbisPristup extends TerminalBase implements TerminalCommonInterface
{

        /** Mod pristupu */
        private int mode;

        /** Konstruktor inicializujici vnitrni promenne */
        public TerminalOrbisPristup(int adr, int type, boolean hasTerminalGraphicalDisplay, int placeID, int mode, int id, int ra, String vol)
        {
                super();
                this.setHasAnswer(false);
                this.setMode(mode);
                this.adress = adr;
                this.type = type;
                this.hasTerminalGraphicalDisplay = hasTerminalGraphicalDisplay;
                this.placeID = placeID;
                this.terminal_id = id;
                this.resetLockedTerminalAfter = ra;
                setMealOrder(new MealOrder(0, 0)); //nastaveni prazdneho jidla pro ziskani instance
                setDisplay(new Display()); //Inicializace prazdneho displaye
                setVolume(vol);
        }

        /**
         * Metoda kontroluje zda mu cip ma pusteno vstoupit
         * (musí být implementována ve třídách následující po této)
         * @param chipCode cip, chip
         * @return vraci true nebo false v závislosti zda to je povolene nebo zakazane
         */
        protected abstract boolean isPermitted(String chipCode);


        /** Vynaluje napr. double checking chyby */
        public void nullData()
        {
                try
                {
                        setHasAnswer(false);
                        setChipCode(null);
                        setStrReader(null);
                        setUser(null);
                }
                catch(Exception e)
                {
                        System.out.println("Chyba nulovani dat terminalu");
                }
        }

        /**
         * Nastavi mod terminalu
         * @param mode
         */
        public void setMode(int mode) { this.mode = mode; }

        /**
         * Naleznou a vrací mod terminalu
         * @return mod terminalu
         */
        public int getMode() { return mode; }

        /**
         * Metoda obsluhuje hlasku ze seriove linky - serial event
         * napred kontroluje primarni informace z nadtridy a necha si poslat (key, value)
         * @return vrace -2 pokud terminal nereagoval na prijatou zpravu
         * -4 pokud byla prijata stejna data se stejnym cipem
         * -1 pokud byl prijat prikaz
         * 0 pokud nebyl dan optravneni
         * 1 pokud bylo dano pravneni
         * jinak vysledek primarni kontroly z nadtridy
         */
        public int doAction(byte[] byteBuffer)
        {
                String icid = getChipCode(); //predpokladam
                this.nullData();
                int pchk = this.basePrimaryCheck(byteBuffer);
                if (pchk != 1)
                        return pchk;

                boolean repeated = false;
                if(sendedTwice(this.adr))
                {
                        repeated = true;
                        if(this.getChipCode().equals(icid))
                        {
                                LOGGER.debug("Cipy se rovnaji, opravdu poslat stara data");
                                return -4;
                        }
                        LOGGER.debug("Cipy se nerovnaji, Neprijata data");
                }

                if(!repeated && !isForMe(this.adr))
                {
                        return -2;
                }

                if(this.command.compareTo("H") != 0)
                {
                    this.setSegment((byte)14);
                        this.nullData();
                        LOGGER.error("" + this.command);
                        return -1;
                }

                // cipuju
                boolean permitted;
                LOGGER.info(getTerminalID() + " " + "Overuji cip");
                permitted = isPermitted(this.getChipCode());
                if (permitted)
                        LOGGER.info(getTerminalID() + " " + "" + this.getChipCode() + " povolen");
                else
                        LOGGER.info(getTerminalID() + " " + "" + this.getChipCode() + " zakazan");

                LOGGER.debug(getTerminalID() + " " + "");
                return (permitted) ? 1 : 0;

        }

        /**
         * Zapise data do logu (v databazi), funkce je volaná v odvozených třídách
         * @param id_clovek identifikace cloveka
         * @param popis popis
         * @param result vysledek
         */
        protected void log(int id_clovek, String popis, boolean result)
        {
                LOGGER.info(getTerminalID() + " " + popis);
                PreparedStatement pstmt = null;
                try
                {
                        String query = "INSERT INTO log_terminalu (cas, chip, adress, type, place_id, mode, result, clovek_id, popis)" +
                                        " Values (NOW(), ?, ?, ?, ?, ?, ?, ?, ?)";
                        pstmt = dbmanager.getPreparedStatement(query);
                        pstmt.setString(1, this.getChipCode());
                        pstmt.setInt(2, this.getAdress());
                        pstmt.setInt(3, this.getType());
                        pstmt.setInt(4, this.getPlaceID());
                        pstmt.setInt(5, this.getMode());
                        pstmt.setInt(6, (result == true) ? 1 : 0);
                        pstmt.setInt(7, id_clovek);
                        pstmt.setString(8, popis);
                        pstmt.executeUpdate();
                        pstmt.close();
                        pstmt = null;
                }
                catch(SQLException ex)
                {
                        LOGGER.error("Chyba v ukladani do logu", ex);
                }
                finally
                {
                        try
                        {
                                if (pstmt != null) pstmt.close();
                        }
                        catch (SQLException e) { }
                }
        }
}
