/*
 * Prints a paper receipt on an ordering terminal after a successful order, and a daily count
 * summary when a service chip is presented. doAction lets the inherited ordering logic run first,
 * then builds the receipt text in a PrintStream over an in-memory buffer, using supplier data, the
 * meal, the price, a timestamp, the diner and the order id. doSpecialChipAction follows the same
 * buffer pattern for the per-meal totals of datumObjednavky. Both hand the finished bytes to
 * doPrint, which picks a print service and sends them as plain US-ASCII text. init must run before
 * either, because it supplies the DAO they query.
 */
package galrirex.terminals;

import cz.telroto.galrirex.entity.Chod;
import cz.telroto.galrirex.entity.Dodavatel;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

import galrirex.util.StringConvertor;

public class TerminalObjednavkaPrinter extends TerminalObjednavka implements TerminalCommonInterface
{

        private final static String terminalName = "Printer";
        /**
         * Type code written into terminalType by the constructor, replacing whatever type the
         * caller passed.
         */
        private final static int TERMINAL_TYPE = 7;

        /** Styly pro zapnuti a vypnuti tiskni sirky */
        private final static char[] DOTTED_STYLE_WIDE_ON = {};
        private final static char[] DOTTED_STYLE_WIDE_OFF = {};
        
        /** Styly pro zapnuti a vypnuti tiskni tucne */
        private final static char[] DOTTED_STYLE_BOLD_ON = {0x1B,0x45};
        private final static char[] DOTTED_STYLE_BOLD_OFF = {0x1B,0x46};

        /** Styly pro zapnuti a vypnuti tiskni sirky pro  termalni tiskarny */
        private final static char[] THERMAL_STYLE_WIDE_ON = {
        };
        private final static char[] THERMAL_STYLE_WIDE_OFF = {
        };

        /** Styly pro zapnuti a vypnuti tiskni tucne pro  termalni tiskarny */
        private final static char[] THERMAL_STYLE_BOLD_ON = {
        };
        private final static char[] THERMAL_STYLE_BOLD_OFF = {
        };

        /** Styly pro vystrih papiru*/
        private final static char[] THERMAL_STYLE_CUT = {
        };

    /**
     * Also reassigned in init from the application context, so after init the bean named
     * "terminalObjednavkaDao" is used whether or not injection happened.
     */
    @Autowired
    private TerminalObjednavkaDao terminalObjednavkaDao;

    /**
     * Konstruktor
     * @param adr polohu terminalu
     * @param type typ terminalu
     * @param hasTerminalGraphicalDisplay ma terminal graficky display?
     * @param placeID id jidelny
     */
    public TerminalObjednavkaPrinter(int adr, int type, boolean hasTerminalGraphicalDisplay, int placeID, int id, int ra, String vol)
        {
                super(adr, type, hasTerminalGraphicalDisplay, placeID, id, ra, vol);
                // Runs after super, so it overrides the type argument the superclass stored.
                this.terminalType = TERMINAL_TYPE;
        }

    /**
     * Metoda vola se pri vytvoreni terminalu nastavuje DAO pro data a vola metodu init v nadtride
     */
    public void init(){
        // The superclass is initialised first; getApplicationContext on the next line is inherited
        // and is called only after it.
        super.init();
        terminalObjednavkaDao = (TerminalObjednavkaDao) getApplicationContext().getBean("terminalObjednavkaDao");
    }

    /**
     * Metoda vola se, kdyz se cip priblizi/priden k terminalu
     * @param byteBuffer samotne data prijata vstrum
     * @return vrati cislo na zaklade kterehoz pozna zda a v jakem kroku se terminal nachazi
     */
    public int doAction(byte[] byteBuffer)
        {
        // Cleared before the inherited action runs, so a value left from an earlier chip cannot
        // cause a receipt; only a flag that is true after this call, together with result 1, leads
        // to printing.
        print = false;
        int result = super.doAction(byteBuffer);
        if (result == 1 && print){
            try
              {
              Chod chod = terminalObjednavkaDao.getMealById(getMealId());
              // A receipt is produced only for meals whose print setting is positive; zero or
              // negative skips printing, but result is still returned.
              if (chod.getTiskTerminal() > 0 ){
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                PrintStream ps = new PrintStream(os);
                ps.println("---------------------------------------");

                Dodavatel dodavatel = terminalObjednavkaDao.getJidelnaInfo();
                if (dodavatel != null){
                    ps.println(StringConvertor.internationalToEnglish("Nazev: "+dodavatel.getNazev()));
                    ps.println(StringConvertor.internationalToEnglish("ICO: "+dodavatel.getIco()));
                    ps.println(StringConvertor.internationalToEnglish("Adresa: "+dodavatel.getUlice()+" "+dodavatel.getObec()));
                    ps.println(""+dodavatel.getTelefon());
                    ps.println();
                }

                ps.print(THERMAL_STYLE_WIDE_ON);
                // Drops the first two characters of display row 3, trims the rest and centres it
                // in 24 columns, putting the odd space on the right: "ABC" gets 10 spaces before
                // and 11 after. A row shorter than two characters throws, and the catch below
                // absorbs it.
                ps.println(StringUtils.center(getDisplay().getEXPosition(3).substring(2).trim(), 24));
                ps.println(StringConvertor.internationalToEnglish("Chod: \t"+chod.getChodTxt()));
                // The price is recalculated here for the current meal and user instead of being
                // read from the order.
                ps.println(StringConvertor.internationalToEnglish("Cena: \t"+ getMealPrice(getMealId(), getUser().getId(), 0, 1)));
                ps.print(THERMAL_STYLE_WIDE_OFF);
                ps.println();
                
                Calendar cal = java.util.Calendar.getInstance();
                java.text.DateFormat formatter = new java.text.SimpleDateFormat("dd.MM. yyyy HH:mm:ss");
                ps.println(formatter.format(cal.getTime()));
                // Name and id are joined with no separator, so a user named "Novak" with id 42
                // prints as "Novak42".
                ps.println(StringConvertor.internationalToEnglish("Stravnik: " +getUser().getName()+""+ getUser().getId()));
                // Looks up the order id by place, user, meal and datumObjednavky, so it prints the
                // order for the ordered day rather than for today.
                ps.println(StringConvertor.internationalToEnglish(""+getTerminalBaseDao().getObjednavkaIdByUserDateMeal(getPlaceID(), getUser().getId(), getMealId(),datumObjednavky)));
                ps.println("---------------------------------------");
                ps.println(THERMAL_STYLE_CUT);

                // The buffer already holds the whole receipt, including the cut sequence, when it
                // is handed to the printer.
                doPrint(os);
                ps.flush();
                ps.close();
              }
            }
          catch (Exception e){
                // Any failure, such as a meal not found (null chod) or no reachable printer, is
                // only logged; the order result is still returned unchanged.
                LOGGER.error("Nebylo mozne tisknout", e);
          }
        }
        
        return result;
    }
    
    /**
     * Prints the order counts for datumObjednavky. It produces output only for chips whose state
     * is exactly 101, while isSpecialChip accepts any state above 100.
     */
    public void doSpecialChipAction() 
    {
        if ( terminalObjednavkaDao.getCipByChipId(getChipID()).getCipStav() == 101 ) {
            setTempDisplayText("Tisknu počty");
            try
            {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                PrintStream ps = new PrintStream(os);
                /**---------Tisk sumaru objednavek pro tento den -------------- **/
                java.text.DateFormat formatter1 = new java.text.SimpleDateFormat("dd.MM. yyyy");
                ps.println("---------------------------------------");
                ps.print(THERMAL_STYLE_WIDE_ON);
                ps.println(" Pocty "+formatter1.format(datumObjednavky));
                ps.print(THERMAL_STYLE_WIDE_OFF);
                ps.println( );
                ps.print(THERMAL_STYLE_BOLD_ON);
                // Header row of 40 columns: a blank 16-column name field, "Obj." right-aligned in
                // 8 columns, then two blank 8-column fields that line up with the issued and
                // not-issued counts.
                ps.println(StringUtils.rightPad("", 16) + StringUtils.leftPad("Obj.", 8) +
                           StringUtils.leftPad("", 8) + StringUtils.leftPad("", 8));    //vypiska 1
                ps.print(THERMAL_STYLE_BOLD_OFF);
                // Each map is read by the keys ChodTxt, pocetObjednavek, pocetVydanych and
                // pocetNevydanych; a missing key makes toString throw, and the catch aborts the
                // whole printout.
                List<HashMap> soucty = getTerminalBaseDao().getCountObjednavkyForDate(datumObjednavky);
                for (HashMap soucet: soucty) 
                {                    
                    // Counts go through Double and then int, so a value such as "3.0" prints as 3,
                    // right-aligned in 8 columns. Meal names are padded to 16 but never cut, so a
                    // longer name pushes that row's counts to the right.
                    ps.println(StringConvertor.internationalToEnglish( StringUtils.rightPad(soucet.get("ChodTxt").toString(), 16)) 
                              + StringUtils.leftPad(""+(Double.valueOf(soucet.get("pocetObjednavek").toString()).intValue()), 8)
                              + StringUtils.leftPad(""+(Double.valueOf(soucet.get("pocetVydanych").toString()).intValue()), 8)
                              + StringUtils.leftPad(""+(Double.valueOf(soucet.get("pocetNevydanych").toString()).intValue()), 8) );    //vypiska 1
                }
                ps.println( );
                Calendar cal = java.util.Calendar.getInstance();
                java.text.DateFormat formatter = new java.text.SimpleDateFormat("dd.MM. yyyy HH:mm:ss");
                ps.println(formatter.format(cal.getTime()));
                ps.println("---------------------------------------");
                ps.println(THERMAL_STYLE_CUT);
                doPrint(os);
                ps.flush();
                ps.close();
            }
            catch (Exception e){
                  LOGGER.error("Nebylo mozne tisknout", e);
            }
        }
    }
    
    public boolean isSpecialChip() {
        return (terminalObjednavkaDao.getCipByChipId(getChipID()).getCipStav() > 100);
    }
    
    /**
     * Sends the buffered bytes as a plain-text US-ASCII document to one printer, or does nothing
     * if no suitable service is found.
     */
    protected void doPrint(ByteArrayOutputStream os) {
              DocFlavor flavor = DocFlavor.BYTE_ARRAY.TEXT_PLAIN_US_ASCII;
              PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();
              // Only services that accept US-ASCII text byte arrays are returned; the list can be
              // empty.
              PrintService[] pservices = PrintServiceLookup.lookupPrintServices(flavor, aset);
              SimpleDoc sd = new SimpleDoc(os.toByteArray(), flavor, null);
              int printnbr=0;
              DocPrintJob pj=null;
              try{
                // The first service is the default choice; an empty list raises the index
                // exception, which is logged, and pj stays null.
                if( pservices[printnbr]!=null)
                  pj = pservices[printnbr].createPrintJob();
              }
              catch(ArrayIndexOutOfBoundsException e){
                LOGGER.warn("Nebylo mozne najit tiskarnu na pozici: 0", e);
              }

              // A service named "Epson" in any letter case replaces the default; the first such
              // match wins.
              for(PrintService printService : pservices){
                if(printService.getName().equalsIgnoreCase("Epson")) {
                  pj = printService.createPrintJob();
                  break;
                }
              }

              try {
                // With no service found the job is silently skipped, so a receipt can be lost with
                // only the earlier warning in the log.
                if (pj != null)
                  pj.print(sd, aset);
              } catch (PrintException e) {
                LOGGER.error("Nebylo mozne tisknout", e);
              }
    }



      /** Vraci jmeno terminalu (napr. Obedy nebo Vdejna) */
      public String getTerminalName()
        {
                return this.terminalName;
        }
}
