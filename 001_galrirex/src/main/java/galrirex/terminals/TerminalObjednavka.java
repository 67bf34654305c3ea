/*
 * Runs one meal-ordering terminal by handling each frame from its reader and keypad. A chip frame
 * ("81") logs a user in, or logs them out if a chip is already read. A button frame ("01") is
 * turned into a button number by decodeLastButtonTouched. setObjednavkaTerminal then maps that
 * number to a chosen weekday, a weeks-ahead counter or a piece count. doAction uses these to work
 * out how many days ahead the target date is, fill the display rows, and place or cancel an order
 * after checks on limits, credit, the menu and meal relations. The chosen day, the repeat
 * counters, the piece count and the target date persist in fields between frames until nullData
 * resets them. Helper queries read the user's orders, the place name and order totals through a
 * Statement from dbmanager that is closed in finally.
 */
package galrirex.terminals;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import galrirex.comm.OrderLimit;
import galrirex.termutils.Display;
import galrirex.termutils.Relation;
import galrirex.termutils.TerminalData;
import galrirex.util.StringConvertor;

public class TerminalObjednavka extends TerminalBaseObjednavka implements TerminalCommonInterface{
    /**
     * Name returned by getTerminalName.
     */
    private static final String terminalName = "Objednavka";
    /**
     * Copied into terminalType by the constructor; doAction tests terminalType against 6 and 7, so
     * with 5 both of those branches are skipped.
     */
    private static final int TERMINAL_TYPE = 5;
    /**
     * How many times in a row the same button was pressed after the first press, so it is 0 on the
     * first press; it feeds both dayIncrement and messIncrement.
     */
    protected int numberOfButtonTouched;
    /**
     * Chosen weekday, 1 for Monday through 7 for Sunday; 0 means no day chosen yet, and ordering
     * or cancelling is refused in that case.
     */
    protected int dayOfWeek = 0;
    /**
     * Raw repeat count of the day button; getDayIncrement turns it into the number of weeks to
     * add, halving it for the weekend button.
     */
    protected int dayIncrement = 0;
    /**
     * Zero-based piece count; getMessIncrement adds one, so the stored 0 means one piece.
     */
    protected int messIncrement = 0;
    /**
     * Set to true after a successful order; nullData does not clear it.
     */
    protected boolean print;
    /**
     * Target date of the current selection, recomputed on every button frame and passed to the
     * order and cancel time-limit checks.
     */
    protected Date datumObjednavky;
    
    /**
     * Stores addressing, placement and volume settings and gives the terminal a new Display; the
     * terminal starts with no answer pending and with today as the order date.
     */
    public TerminalObjednavka(int adr,int type,boolean hasTerminalGraphicalDisplay,
                                 int placeID,int id,
                                 int ra,String vol){
        super();
        setHasAnswer(false);
        //inicializace udaju specialnich pro Objednavkovaci terminal              
        this.adress = adr;
        this.type = type;
        this.hasTerminalGraphicalDisplay = hasTerminalGraphicalDisplay;
        this.placeID = placeID;
        this.terminal_id = id;
        this.resetLockedTerminalAfter = ra;
        // Each terminal owns its own Display, which nullData later clears through nullDisplay.
        this.setDisplay(new Display());
        this.setVolume(vol);
        this.datumObjednavky = new Date();
        terminalType = TERMINAL_TYPE;
    }
    
    @Override
    public void nullData() {
        try{
            this.setHasAnswer(false);
            this.setChipCode(null);
            this.setStrReader(null);
            this.setTempDisplayText(null);
            this.setMealId(0);
            this.setChipReadedForObjednavkaTerminal(null);
            this.getDisplay().nullDisplay();
            this.dayOfWeek = 0;
            this.dayIncrement = 0;
            this.setMessIncrement(0);
            this.numberOfButtonTouched = 0;
            this.setUser(null);
            // The order date goes back to now, so a stale target date does not survive into the
            // next session.
            this.datumObjednavky = new Date();
        }catch(Exception e){
            LOGGER.error("Chyba nulovani dat terminalu");
        }
    }
    
    /**
     * Returns false here, so the special-chip branch in the ordering path is never taken unless
     * this method is overridden together with doSpecialChipAction.
     */
    public boolean isSpecialChip(){
        //Místo pro umožnění objednávání specialnich karet, vždycky vrací false, ale lze to přepsat, takže stačí jen přepsat metody isSpecialChip a doSpecialChipAction
        return false;
    }
    
    /**
     * Called only on the order button when terminalType is 7, isSpecialChip returns true and no
     * meal is selected; doAction then returns 1.
     */
    public void doSpecialChipAction(){
        //tato metoda je umístěna zde jen jako hook, aby mohla být v jakémkoliv potomku přepsána
    }
    
    /**
     * Used instead of the built-in same-button counting when terminalType is 6; it receives the
     * code of the button pressed before this one.
     */
    public void countMoreMealsButton(int lbt){
        //tato metoda je umístěna zde jen jako hook, aby mohla být v jakémkoliv potomku přepsána
    }

    /**
     * Returns 1 when a frame is handled, -2 when a button frame is ignored or an order or cancel
     * is refused, and any other value unchanged from basePrimaryCheck or extendedPrimaryCheck.
     */
    @Override
    public int doAction(byte[]byteBuffer){
        // Any result other than 1 from the basic frame check ends processing and is passed
        // straight back.
        int pchk = basePrimaryCheck(byteBuffer);
        if(pchk != 1){
            return pchk;
        }

        int smess = sendMessesIgnoreVolume();

        // A -2 from sending queued messages stops further handling, but only for button frames.
        if(smess == -2 && getStrReader().compareTo("01") == 0){
            return smess;
        }

        // Button frame: the first two characters of the chip code carry the code of the pressed
        // key.
        if(getStrReader().compareTo("01") == 0){
            // Key "00" logs the user out immediately.
            if(getChipCode().substring(0, 2).compareTo("00") == 0){
                nullData();
                getDisplay().setLogout(true);
                return -2;
            }
            //tlacitko sobota/nedele jen pokud je vikend povolen
            if(getChipCode().substring(0, 2).compareTo("06") == 0 && gs.getSaturdaySunday() == false){
                return -2;
            }

            // Keys only work after a chip has been read; otherwise the user is prompted to touch
            // the chip.
            if(getChipReadedForObjednavkaTerminal() != null){ //pokud je zobrazena druha nebo dalsi obrazovka
                int lbt;
                // The previous button is saved before decoding overwrites it, so a repeated press
                // of the same key can be detected.
                lbt = getLastButtonTouched();
                this.decodeLastButtonTouched(getChipCode().substring(0,2));
                
                if(this.terminalType == 6){
                    countMoreMealsButton(lbt);
                }else{
                    // Example: pressing Monday three times leaves the counter at 2, which selects
                    // Monday two weeks beyond the nearest one; pressing a meal key three times
                    // means three pieces.
                    if(this.getLastButtonTouched() == lbt){
                        this.incrementNumberOfButtonTouched(); //stejne tlacitko stisknuto znovu
                    }else{
                        this.setNumberOfButtonTouched(0); //jine tlacitko, vynuluje pocitadlo stlacenych tlacitek
                    }
                }
                
                // setObjednavkaTerminal returns 0 for day keys and the button code for meal,
                // cancel and order keys. So this branch runs only for those non-day keys once a
                // day is chosen, and after a day key the prompt asks for a meal.
                if(this.setObjednavkaTerminal() > 0  && this.getDayOfWeek() != 0){
                    // Codes 0x10 and 0x1A are the cancel and order keys (decoded from "0f" and
                    // "1f"); they keep the meal already selected.
                    if(this.getLastButtonTouched() != 0x0010 && getLastButtonTouched() != 0x001A){
                        this.getMealOnButton();
                        // Adds the piece count to the button text, for example ":2ks".
                        this.setTempDisplayText(this.getTempDisplayText()+":"+this.getMessIncrement() + "ks");
                        if(this.getMealId() != 0){
                            // Price shown on row 7 with a day offset of 0; it is recomputed with
                            // the real offset further below.
                            this.getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16(this.sumMealPriceString(this.getMessIncrement(), 0, getMealId())+" Kc"), 7);
                        }
                    }
                }else{
                    if(this.getDayOfWeek() == 0){
                        this.setTempDisplayText("Zvolte den");
                    }else{
                        this.setTempDisplayText("Zvolte jídlo");
                    }
                }

                Calendar cal;

                try{
                    cal = Calendar.getInstance();

                    int currentDayOfWeek;

                    // Converts Calendar numbering (Sunday 1 to Saturday 7) to this class's
                    // numbering (Monday 1 to Sunday 7).
                    if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY){
                        currentDayOfWeek = 7;
                    }else{
                        currentDayOfWeek = cal.get(Calendar.DAY_OF_WEEK) - 1;
                    }

                    int interval;

                    // Computes the day offset from today. Example: today is Wednesday (3) and
                    // Monday (1) is chosen, giving 7-3+1 = 5 days, which is next Monday. Choosing
                    // Friday gives 5-3 = 2, and choosing Wednesday gives 0, which is today. Each
                    // week step adds 7 days.
                    if(this.getDayOfWeek() < currentDayOfWeek){
                        // Adding to DAY_OF_WEEK moves the date by that many days, so cal ends on
                        // the target date and interval holds the same number.
                        cal.add(Calendar.DAY_OF_WEEK, 7 - currentDayOfWeek + this.getDayOfWeek() +7*this.getDayIncrement());
                        interval = 7 - currentDayOfWeek + this.getDayOfWeek() + 7*this.getDayIncrement();
                    }else{
                        cal.add(Calendar.DAY_OF_WEEK, this.getDayOfWeek() - currentDayOfWeek + 7*this.getDayIncrement());
                        interval = this.getDayOfWeek() - currentDayOfWeek + 7*this.getDayIncrement();
                    }

                    // Recomputes the price on row 7 for the actual target day now that interval is
                    // known.
                    if(this.setObjednavkaTerminal() > 0  && this.getDayOfWeek() != 0 && this.getMealId() != 0){
                        this.getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16(this.sumMealPriceString(this.getMessIncrement(), interval, getMealId())+" Kc"), 7);
                    }
                    
                    // Existing orders for the chosen day are shown only after a day key (button
                    // codes below 10), not after meal or command keys.
                    if(getUser() != null && this.hasUserSpecifiedOrdered(interval,-1) != 0 && this.getLastButtonTouched() < 10){//pokud ma uzivatel v daný den objednane nejake jidlo, zobrazi ho
                        String userOrders = getUserOrderes(interval);
                        if(userOrders != null && userOrders.length() > 16){
                            // Text up to the first ';' at or after index 11 goes to the temporary
                            // text, and the rest, minus its last character, goes to row 7. The
                            // inner try ignores the case where nothing follows that ';'.
                            this.setTempDisplayText(userOrders.substring(0, userOrders.indexOf(";", 11)));

                            try{
                                this.getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16(userOrders.substring(userOrders.indexOf(";",11)+1, userOrders.length()-1)),7);
                            }catch(Exception e){

                            }
                        }else if(userOrders != null){
                            this.setTempDisplayText(userOrders);
                        }
                    }  
                    
                    // Short date style of the default locale.
                    DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);

                    // Row 3 shows the weekday name and the target date; row 4 shows the place name
                    // and the week of the year from Calendar.
                    this.getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16(TerminalData.getWeekDayName(this.getDayOfWeek()) + " " + df.format(cal.getTime())), 3);

                    // Stored so the limit checks below judge against the target date rather than
                    // today.
                    datumObjednavky = cal.getTime();
                    this.getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16(this.getPlaceName()+"  *"+cal.get(Calendar.WEEK_OF_YEAR)+"*"),4);

                    this.setInformationDisplayNM(true);
                    
                    //ruseni objednavky
                    if(getLastButtonTouched() == 0x0010){
                        if(this.getDayOfWeek() == 0){
                            LOGGER.info(this.getTerminalID() +" "+ "*Rus* StrId:" + this.getUser().getId()+" pri ruseni nevybral den a pokusil se zrusit");
                            this.setTempDisplayText("Nevybrán den");
                            setInformationDisplayNM(true);
                            return -2;
                        }

                        if(this.getMealId() == 0){
                            LOGGER.info(this.getTerminalID() +" "+ "*Rus* StrId:" + this.getUser().getId() + " pri ruseni nevybral jidlo a pokusil se zrusit");
                            this.setTempDisplayText("Nevybráno jídlo");
                            setInformationDisplayNM(true);
                            return -2;
                        }
            
                        // A missing limit record is treated like an exceeded cancel deadline, so
                        // the cancel is refused.
                        OrderLimit limit = getLimit(this.getMealId(),this.getPlaceID(), interval);

                        if(limit == null || limit.isLimitTimeCancelExceeded(this.datumObjednavky, gs.getSaturdaySunday()) == true){
                            LOGGER.info(this.getTerminalID() +" "+ "*Rus* StrID: " + this.getUser().getId() + " || Po limitu");
                            this.setTempDisplayText("Po limitu");
                            setInformationDisplayNM(false);
                            return -2;
                        }
                        
                        //kontrola zavislosti
                        if(gs.getUseRelations() == true){
                            // The relations list links a main course (getMainChod) to a dependent
                            // course (getRelationChod), with counts that decide whether a
                            // dependent course must be cancelled along with the main one.
                            List relations = this.getMealRelations(this.getMealId(),this.getPlaceID(), interval);

                            Iterator i = relations.iterator();
                            Relation tempRelation = null;
                            Relation autoRelation = null;
                            boolean relChod = false;
                            boolean mainChod = false;
                            boolean auto = false;
                            int subPocetHlavnich = 0;
                            int countZavislost = 0;

                            while(i.hasNext()){
                                tempRelation = (Relation)i.next();

                                // The selected meal is the dependent course of this relation.
                                if(tempRelation.getRelationChod() == this.getMealId()){
                                    relChod = true;
                                }else{
                                    // Here the selected meal is on the main side. The dependent
                                    // course is cancelled too when its ordered count, minus the
                                    // capacity of relations already processed, would exceed what
                                    // remains after cancelling. Example: pocetZavisly 2,
                                    // pocetHlavni 1, count 2, cancelling 1 piece gives 2 - 0 > 2 -
                                    // 1, so auto is true; with pocetZavisly 1 it stays false.
                                    if((tempRelation.getPocetZavisly() - subPocetHlavnich ) > tempRelation.getPocetHlavni()*tempRelation.getCount() - this.getMessIncrement()){
                                        auto = true;
                                        // If several relations qualify, the last one processed
                                        // wins.
                                        autoRelation = tempRelation;
                                    }

                                    subPocetHlavnich = subPocetHlavnich + tempRelation.getPocetHlavni()*tempRelation.getCount();

                                    mainChod = true;
                                }

                                countZavislost++;
                            }

                            // A meal with no relations is treated as a free-standing main course.
                            if(countZavislost == 0){
                                mainChod = true;
                            }

                            if((relChod == false) && (mainChod == false)){
                                LOGGER.info(this.getTerminalID() +" "+ "*Rus* StrID: " + this.getUser().getId() + " || Zavisly chod");
                                this.setTempDisplayText("Závisly chod");
                                setInformationDisplayNM(true);
                                return -2;
                            }

                            //spolu s hlavnim chodem se zrusi i zavisly chod
                            if(mainChod == true && auto == true){
                                if(this.cancelSpecifiedDay(interval,autoRelation.getRelationChod(),this.getMessIncrement()) == -1){
                                    LOGGER.info(this.getTerminalID() +" "+ "*Rus* StrID: " + this.getUser().getId() + " || Nelze zrusit");
                                    this.setTempDisplayText("Nelze zrušit");
                                    setInformationDisplayNM(true);
                                    return -2;
                                }
                            }

                            i = null;

                            relations.clear();
                            relations = null;
                        }

                        // Cancels the selected meal itself; -1 from cancelSpecifiedDay means
                        // failure.
                        if(cancelSpecifiedDay(interval,getMealId(),this.getMessIncrement()) == -1){ //smaze objednavku
                            LOGGER.info(this.getTerminalID() +" "+ "*Rus* StrID: " + this.getUser().getId() + " || Nelze zrusit");
                            this.setTempDisplayText("Nelze zrušit");
                            setInformationDisplayNM(true);
                            return -2;
                        }

                        LOGGER.info(this.getTerminalID() +" "+ "***ZRUSENO*** dni:" + interval + " | ChdId:"+
                            this.getMealId());

                        this.setTempDisplayText("Zrušeno "+this.getMessIncrement()+"ks");
                        setInformationDisplayNM(true);
                    }
                    //konec zruseni
                    
                    
                    
                    //objednani
                    if(getLastButtonTouched() == 0x001A){ 
                        if(this.getDayOfWeek() == 0){
                            // The user is checked for null only before logging here; the other
                            // refusal paths dereference getUser directly.
                            if(this.getUser() != null){
                                LOGGER.info(this.getTerminalID() +" "+ "*Obj* StrId:" + this.getUser().getId() + " pri objednavani nevybral den a pokusil se objednat");
                            }
                            this.setTempDisplayText("Nevybrán den");
                            setInformationDisplayNM(true);
                            return -2;
                        }
        
                        if(this.getMealId() == 0){
                            
                            //obsluha specialni karty
                            if(this.terminalType == 7 && this.getLastButtonTouched() == 0x001A && this.isSpecialChip() == true){
                                this.doSpecialChipAction();  
                                setInformationDisplayNM(true);
                                return 1;
                            }
                            
                            LOGGER.info(this.getTerminalID() +" "+ "*Obj* StrId:" + this.getUser().getId() + " pri objednavani nevybral jidlo a pokusil se objednat");
                            this.setTempDisplayText("Nevybráno jídlo");
                            setInformationDisplayNM(true);
                            return -2;
                        }
        
                        //kontrola jen jedniho sachu
                        if(this.hasUserTypeOrdered(interval, this.getMealId()) == true && gs.getOnlyOneMessPerMeal() == true){ 
                            LOGGER.info(this.getTerminalID() +" "+ "*Obj* StrID: " + this.getUser().getId() + " || Jiz objednano");
                            this.setTempDisplayText("Již objednáno");
                            setInformationDisplayNM(true);
                            return -2;
                        }

                        // Under the same setting, more than one piece in a single order is
                        // refused.
                        if(this.getMessIncrement() > 1 && gs.getOnlyOneMessPerMeal() == true){
                            LOGGER.info(this.getTerminalID() +" "+ "*Obj* StrID: " + this.getUser().getId() + " || Mnoho kusu");
                            this.setTempDisplayText("Mnoho kusu");
                            setInformationDisplayNM(true);
                            return -2;
                        }
        
                        // With menu checking on, a meal that is not on the menu for that day
                        // cannot be ordered.
                        if(this.isSpecifiedJidelnicek(interval, this.getMealId()) == -1 && gs.getCheckJidelnicek() == true){
                            LOGGER.info(this.getTerminalID() +" "+ "*Obj* StrID: " + this.getUser().getId() + " || Neni jidelnicek");
                            this.setTempDisplayText("Není jídelníček");
                            setInformationDisplayNM(true);
                            return -2;
                        }
        
                        // Capacity check. Example: a maximum of 50, with 49 already ordered, plus
                        // 2 new pieces gives 51 > 50, so the order is refused.
                        if(this.getOrderedMessesCount(interval,this.getMealId()) + this.getMessIncrement() > this.getMaxMesses(interval,this.getMealId()) && gs.getCheckJidelnicek() == true){
                            LOGGER.info(this.getTerminalID() +" "+ "*Obj* StrID: " + this.getUser().getId() + " || Vycerpan limit");
                            this.setTempDisplayText("Vyčerpán limit");
                            setInformationDisplayNM(true);
                            return -2;
                        }
                        
                        OrderLimit limit = getLimit(this.getMealId(),this.getPlaceID(), interval);

                        // As with cancelling, a missing limit record counts as past the deadline.
                        if(limit == null || limit.isLimitTimeOrderExceeded(this.datumObjednavky, gs.getSaturdaySunday()) == true){
                            this.setTempDisplayText("Po limitu");
                            setInformationDisplayNM(true);
                            return -2;
                        }

                        // -3 from checkCredit means the user's credit does not cover this many
                        // pieces of the meal on that day.
                        if(this.checkCredit(this.getMessIncrement(), interval, this.getMealId()) == -3){ //zjisti zda ma dostatek kreditu
                            this.setTempDisplayText("Není kredit");
                            setInformationDisplayNM(true);
                            return -2;
                        }
                        
                        //kontrola zavislosti
                        Relation autoRelation = null;
                        if(gs.getUseRelations() == true){
                            List relations = this.getMealRelations(this.getMealId(),this.getPlaceID(), interval);

                            Iterator i = relations.iterator();
                            Relation tempRelation = null;
                            boolean relChod = false;
                            boolean mainChod = false;
                            boolean auto = false;
                            int  subPocetHlavnich = 0;
                            int countZavislost = 0;

                            while(i.hasNext()){
                                tempRelation = (Relation)i.next();

                                if(tempRelation.getRelationChod() == this.getMealId()){
                                    // When the selected meal is dependent, it is allowed only if
                                    // its new total fits this relation's main capacity after
                                    // subtracting capacity already used by earlier relations.
                                    // Example: pocetZavisly 1, 1 new piece, pocetHlavni 1, count 2
                                    // gives 1+1-0 = 2 <= 2, so it is allowed; with pocetZavisly 2
                                    // it is not.
                                    if((tempRelation.getPocetZavisly() + this.getMessIncrement() - subPocetHlavnich) <= tempRelation.getPocetHlavni()*tempRelation.getCount()){
                                        relChod = true;
                                    }
                                    
                                    subPocetHlavnich = subPocetHlavnich + tempRelation.getPocetHlavni()*tempRelation.getCount();
                                }

                                // When the selected meal is the main course of a relation marked
                                // auto, its dependent course will be ordered along with it.
                                if(tempRelation.getMainChod() == this.getMealId()){
                                    if(tempRelation.getAuto() == true){
                                        auto = true;
                                        autoRelation = tempRelation;
                                    }

                                    mainChod = true;
                                }

                                countZavislost++;
                            }

                            if(countZavislost == 0){
                                mainChod = true;
                            }

                            // A dependent course with no room under any relation, which is not
                            // itself a main course, is refused.
                            if(relChod == false && mainChod == false){
                                this.setTempDisplayText("Závislý chod");
                                setInformationDisplayNM(true);
                                return -2;
                            }

                            if(mainChod == true && auto == true){
                                //kontrola kreditu u zavisleho chodu, ktery se objedna automaticky
                                if(this.checkCredit(this.getMessIncrement(), interval, autoRelation.getRelationChod()) == -3){ //zjisti zda ma dostatek kreditu
                                    LOGGER.info(this.getTerminalID() +" "+ "*Obj* StrID: " + this.getUser().getId() + " || Neni kredit");
                                    this.setTempDisplayText("Není kredit");
                                    setInformationDisplayNM(true);
                                    return -2;
                                }
                                
                                // The dependent course is ordered before the main one; if this
                                // fails, nothing has been ordered yet.
                                if(this.orderSpecifiedDay(interval,autoRelation.getRelationChod(),this.getMessIncrement()) == -1){
                                    LOGGER.info(this.getTerminalID() +" "+ "*Obj* StrID: " + this.getUser().getId() + " || Nelze objednat");
                                    this.setTempDisplayText("Nelze objednat");
                                    setInformationDisplayNM(false);
                                    return -2;
                                }
                            }

                            i = null;

                            relations.clear();
                            relations = null;
                        }
                        //konec kontroly zavislosti
        
                        if(this.orderSpecifiedDay(interval, this.getMealId(),this.getMessIncrement()) == -1){
                            // Rollback: if the main order fails, the dependent course ordered
                            // automatically above is cancelled, and the result of that cancel is
                            // not checked.
                            if(autoRelation != null){ //automaticky objednany zavisly chod se zrusi
                                this.cancelSpecifiedDay(interval, autoRelation.getRelationChod(), this.getMessIncrement());
                            }
                            LOGGER.info(this.getTerminalID() +" "+ "*Obj* StrID: " + this.getUser().getId() + " || Nelze objednat");
                            this.setTempDisplayText("Nelze objednat");
                            setInformationDisplayNM(false);
                            return -2;
                        }else{
                            LOGGER.info(this.getTerminalID() + " " + "***OBJEDNANO*** dni:" + interval +" | ChdId:"+this.getMealId() +" | kusu:"+ this.getMessIncrement());

                            this.setTempDisplayText("Objednáno "+this.getMessIncrement()+"ks");
                            setInformationDisplayNM(true);
                            // Marks that a successful order should be printed.
                            this.print = true;
                        }
                    }
                //konec objednavani

                }finally{
                    cal = null;
                }
            //konec definovaneho tlacitka
            }else{
                // A key was pressed with no chip read yet, so the display is cleared and the user
                // is asked to touch a chip.
                getDisplay().setClear(true);
                getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16("Priložte čip!"), 6);
                return -2;
            }

            return 1;
        }

        //povel 81 - prilozeni cipu
        if(getStrReader().compareTo("81") == 0){

            int echk = extendedPrimaryCheck();

            if(echk != 1){

                // 0 from extendedPrimaryCheck means the chip is unknown; its code is shown on row
                // 1 so the user can report it.
                if(echk == 0){
                    this.getDisplay().nullDisplay();
                    this.setTempDisplayText("Čip nenalezen");
                    getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16(getChipCode()),1); //dat na prvni radek
                }else{
                    setTempDisplayText("Chybný povel");
                }
                setInformationDisplayNM(true);
                return echk;
            }

            // Touching a chip while a session is open ends that session rather than starting a new
            // one.
            if(getChipReadedForObjednavkaTerminal() != null){ //opakovane prilozeni cipu odhlasi uzivatele
                setChipReadedForObjednavkaTerminal(null);
                this.decodeLastButtonTouched("00");
                nullData();
                LOGGER.info(this.getTerminalID() +" "+ "***KONEC OBJEDNAVANI***");
                setTempDisplayText("Uživatel odhlášen");
                this.getDisplay().setLogout(true);
                return 1;
            }else{
                setChipReadedForObjednavkaTerminal(getChipCode());
            }

            // The user loaded by extendedPrimaryCheck is used here, so this relies on that check
            // returning 1.
            getCredit(getUser().getId());
            setTempDisplayText("Zvolte den");
            setInformationDisplayNM(true);
        }
        // Frames with any other reader code are accepted without action.
        return 1;
    }
    
    //metoda zvysi pocitadlo opakovane stisknuteho tlacitka
    protected void incrementNumberOfButtonTouched(){
        numberOfButtonTouched++;
    }
    
    //metoda nastavi pocitadlo opakovane stisknuteho tlacitka
    protected void setNumberOfButtonTouched(int num){
        numberOfButtonTouched = num;
    }
    
    public int getNumberOfButtonTouched(){
        return numberOfButtonTouched;
    }
    
    protected void setDayOfWeek(int day){
        dayOfWeek = day;
    }
    
    protected int getDayOfWeek(){
        return dayOfWeek;
    }
    
    /**
     * One press of a meal key leaves the counter at 0, which gives 1 piece; each repeat adds one
     * piece.
     */
    protected int getMessIncrement(){
        return messIncrement+1;
    }
    
    
    //metoda vyhleda posledni zmacknute tlacitko
    public void decodeLastButtonTouched(String lastButtonTouched){
        
        if(lastButtonTouched.equalsIgnoreCase("00")){
            setLastButtonTouched(0);
        }
        
        if(lastButtonTouched.equalsIgnoreCase("01")){
            setLastButtonTouched(1);
        }
        
        if(lastButtonTouched.equalsIgnoreCase("02")){
            setLastButtonTouched(2);
        }
        
        if(lastButtonTouched.equalsIgnoreCase("03")){
            setLastButtonTouched(3);
        }
        
        if(lastButtonTouched.equalsIgnoreCase("04")){
            setLastButtonTouched(4);
        }
        
        if(lastButtonTouched.equalsIgnoreCase("05")){
            setLastButtonTouched(5);
        }
        
        if(lastButtonTouched.equalsIgnoreCase("06")){
            setLastButtonTouched(6);
        }
        
        if(lastButtonTouched.equalsIgnoreCase("07")){
            setLastButtonTouched(7);
        }
        
        if(lastButtonTouched.equalsIgnoreCase("0a")){
            setLastButtonTouched(11);
        }
        
        if(lastButtonTouched.equalsIgnoreCase("0b")){
            setLastButtonTouched(12);
        }
        
        if(lastButtonTouched.equalsIgnoreCase("0c")){
            setLastButtonTouched(13);
        }
        
        if(lastButtonTouched.equalsIgnoreCase("0d")){
            setLastButtonTouched(14);
        }
        
        if(lastButtonTouched.equalsIgnoreCase("0e")){
            setLastButtonTouched(15);
        }
        
        if(lastButtonTouched.equalsIgnoreCase("0f")){
            setLastButtonTouched(16);
        }
        
        if(lastButtonTouched.equalsIgnoreCase("1a")){
            setLastButtonTouched(21);
        }
        
        if(lastButtonTouched.equalsIgnoreCase("1b")){
            setLastButtonTouched(22);
        }
        
        if(lastButtonTouched.equalsIgnoreCase("1c")){
            setLastButtonTouched(23);
        }
        
        if(lastButtonTouched.equalsIgnoreCase("1d")){
            setLastButtonTouched(24);
        }
        
        if(lastButtonTouched.equalsIgnoreCase("1e")){
            setLastButtonTouched(25);
        }
        
        if(lastButtonTouched.equalsIgnoreCase("1f")){
            setLastButtonTouched(26);
        }
        
        if(lastButtonTouched.equalsIgnoreCase("2a")){
            setLastButtonTouched(31);
        }
        
        if(lastButtonTouched.equalsIgnoreCase("2b")){
            setLastButtonTouched(32);
        }
        
        if(lastButtonTouched.equalsIgnoreCase("2c")){
            setLastButtonTouched(33);
        }
        
        if(lastButtonTouched.equalsIgnoreCase("2d")){
            setLastButtonTouched(34);
        }
        
        if(lastButtonTouched.equalsIgnoreCase("2e")){
            setLastButtonTouched(35);
        }
        
        if(lastButtonTouched.equalsIgnoreCase("2f")){
            setLastButtonTouched(36);
        }
        
        if(lastButtonTouched.equalsIgnoreCase("7a")){
            setLastButtonTouched(100);
        }
        
        // Only clears the local parameter; the caller's string is unaffected.
        lastButtonTouched = null;
    }

    /**
     * The weekend key alternates between Saturday and Sunday, so its counter is halved. Counter 0
     * gives Saturday this week, 1 gives Sunday this week, 2 gives Saturday next week (2/2 = 1) and
     * 3 gives Sunday next week. With no day chosen, the result is 0.
     */
    protected int getDayIncrement(){ //o vikendu se pocitadlo deli dvema, tlacitko stridave voli sobotu a nedeli
        if(getDayOfWeek() >= 1 &&  getDayOfWeek() <= 5){
            return dayIncrement;
        }else if(getDayOfWeek() >= 6  && getDayOfWeek() <= 7){
            return dayIncrement/2;
        }else{
             return 0;
        }
    }

    //metoda nastavi hodnoty v terminalu v zavislosti na hodnote zmacknuteho tlacitka
    protected int setObjednavkaTerminal(){
        switch(this.getLastButtonTouched()){
            case 0x0001:{ //pokud bylo zadano pondeli
                this.setDayOfWeek(1);
                dayIncrement = this.getNumberOfButtonTouched();
                break;
            }
            case 0x0002:{
                this.setDayOfWeek(2);
                dayIncrement = this.getNumberOfButtonTouched();
                break;
            }
            case 0x0003:{
                this.setDayOfWeek(3);
                dayIncrement = this.getNumberOfButtonTouched();
                break;
            }
            case 0x0004:{
                this.setDayOfWeek(4);
                dayIncrement = this.getNumberOfButtonTouched();
                break;
            }
            case 0x0005:{
                this.setDayOfWeek(5);
                dayIncrement = this.getNumberOfButtonTouched();
                break;
            }
            case 0x0006:{
                dayIncrement = this.getNumberOfButtonTouched();

                // An even press count selects Saturday and an odd one selects Sunday, matching the
                // halving in getDayIncrement.
                if((this.getNumberOfButtonTouched()%2) == 0){
                    this.setDayOfWeek(6);
                }

                if((this.getNumberOfButtonTouched()%2) == 1){
                    this.setDayOfWeek(7);
                }

                break;
            }
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                // Pressing a different meal key resets the counter beforehand, so switching meals
                // starts again at one piece.
                this.setMessIncrement(this.getNumberOfButtonTouched());
                return getLastButtonTouched();
            case 16:
                return getLastButtonTouched();
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
                this.setMessIncrement(this.getNumberOfButtonTouched());
                return getLastButtonTouched();
            case 26:
                return getLastButtonTouched();
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
                this.setMessIncrement(this.getNumberOfButtonTouched());
                return getLastButtonTouched();
            case 111:
            case 112:
            case 113:
            case 114:
            case 115:
                this.setMessIncrement(this.getNumberOfButtonTouched());
                return getLastButtonTouched();
            case 121:
            case 122:
            case 123:
            case 124:
            case 125:
                this.setMessIncrement(this.getNumberOfButtonTouched());
                return getLastButtonTouched();
            case 211:
            case 212:
            case 213:
            case 214:
            case 215:
                this.setMessIncrement(this.getNumberOfButtonTouched());
                return getLastButtonTouched();
            case 221:
            case 222:
            case 223:
            case 224:
            case 225:
                this.setMessIncrement(this.getNumberOfButtonTouched());
                return getLastButtonTouched();
            default:
                return -2;
        }
        return 0;
    }
    
    /**
     * Builds the display text of the user's orders at this place for today plus interval days,
     * with each row ending in ';'. A row shows the piece count, or "*Vy*" once all pieces are
     * issued. Full course names are used when there are at most two rows, otherwise abbreviations,
     * for example "Gulas 2ks;" versus "GU:2;". Returns "" when there are no rows and null on an
     * SQL error.
     */
    protected String getUserOrderes(int interval){
        ResultSet rs = null;
        Statement stm = dbmanager.getStatement();
        try{
            // Sets the MySQL connection character set before reading course names.
            stm.execute("SET NAMES 'utf8'");
            String sql = "select * from tobjednavky,tchody WHERE Stravnik_Id = "+getUser().getId()
                    +" AND Vydejna_Id = "+this.getPlaceID()+" "
                    +"AND Datum = DATE_ADD(CURDATE(), INTERVAL " + interval + " DAY)"
                    +" AND tchody.chod_id=tobjednavky.chod_id";
            rs = stm.executeQuery(sql);
            sql = null;
            // The rows are read twice, once to count them and once to build the text, so the
            // result set must support beforeFirst.
            rs.beforeFirst();

            int pocetZaznamu = 0;
            while(rs.next()) {
                pocetZaznamu ++;
            }

            rs.beforeFirst();

            String result = "";

            while(rs.next()) {	

                // Rows with pieces still to issue show their count; fully issued rows show "*Vy*"
                // instead.
                if(rs.getInt("Kusu") > rs.getInt("VydanoKusu")) {
                    if(pocetZaznamu <= 2) result += "" + StringConvertor.latin1ToUTF(rs.getString("chodtxt")) + " " + rs.getInt("Kusu") + "ks;";
                    else result += "" + rs.getString("ZkratkaChodu") + ":" + rs.getInt("Kusu") + ";";
                }
                else {
                    if(pocetZaznamu <= 2) result += "" + StringConvertor.latin1ToUTF(rs.getString("chodtxt")) + " *Vy*;";
                    else result += "" + rs.getString("ZkratkaChodu") + ":" + "*Vy*;";
                }

            }

            return result;
        } catch (SQLException ex) {
            LOGGER.error("Chyba v SQL dotazu. Prosim overte jeho spravnost.", ex);
            return null;
        }finally {
                // Resources are closed in finally even when the query fails, and close errors are
                // ignored.
                if(rs != null)
                try{
                        rs.close();
                }catch(SQLException ex){
                }
                rs = null;
                try{
                        stm.close();
                }catch(SQLException ex){
                }
                stm = null;
        }
    }
    
    /**
     * Returns the VydejnaTxt of the first matching place row, or "" when no row exists (which is
     * logged) or the query fails.
     */
    protected String getPlaceName() {
        String temp = "";
        ResultSet rs = null;
        Statement stm = dbmanager.getStatement();
        try{
            String sql = "SELECT * FROM tvydejny WHERE Vydejna_Id = " + this.getPlaceID() + "";

            rs = stm.executeQuery(sql);

            rs.beforeFirst();

            if(rs.next()) {
                temp = rs.getString("VydejnaTxt");
            }else{
                LOGGER.error("Nebyla nalezena vydejna id: "+getPlaceID());
            }

            return temp;
        } catch (SQLException ex) {
            LOGGER.error("Neznama chyba pri vyhledavani prikazu v databazi.", ex);
            return "";
        }finally{
                if(rs != null)
                try {
                        rs.close();
                } catch (SQLException e) {
                }
                rs = null;
                try {
                        stm.close();
                } catch (SQLException e1) {
                }
                stm = null;
        }
    }
    
    /**
     * Builds a 16-character summary "S: total* B: pending* " of the user's ordered pieces.
     * Example: 12 pieces in total and 3 still to be issued on future days gives "S: 12* B: 3* ".
     * Returns null on an SQL error.
     */
    protected String getSummedOrders(){
        Statement stm = dbmanager.getStatement();
        ResultSet rs = null;
        try{
            String ret = "S: ";

            //suma objednavek
            rs = stm.executeQuery("SELECT SUM(Kusu) as PocetObjednavekCelkem FROM tobjednavky WHERE stravnik_id="+getUser().getId()+" GROUP BY stravnik_id");

            //pokud existuje zaznam suma objednavek
            if(rs.next()){
                // A NULL sum is shown as 0.
                if(rs.getString("PocetObjednavekCelkem") == null){
                    ret += "0* ";
                }else{
                    ret += rs.getString("PocetObjednavekCelkem") + "* ";
                }
                // The first result is closed before the same Statement runs the second query.
                rs.close();
            }else{
                ret += "0* " ;
            }

            ret += "B: ";

            //suma objednavek budoucich
            rs = stm.executeQuery("SELECT SUM((Kusu-VydanoKusu)) as PocetObjednavekBude FROM tobjednavky " +
                    "WHERE stravnik_id="+getUser().getId()+" AND VydanoKusu<Kusu AND datum>CURDATE() " +
                    "GROUP BY stravnik_id");

            //pokud exituje zaznam suma objednavek budoucich
            if(rs.next()){
                if(rs.getString("PocetObjednavekBude") == null){
                    ret += "0* ";
                }else{
                    ret += rs.getString("PocetObjednavekBude") + "* ";
                }
                rs.close();
            }else{
                ret += "0* ";
            }

            // Padded to 16 characters, the display row width used throughout this class.
            return StringConvertor.addWhiteSpacesTo16(ret);
        } catch (SQLException e) {
            LOGGER.error("Nepodarilo se sumarizovat objednavky", e);
            return null;
        }finally{
            if(rs != null)
                try{
                    rs.close();
                }catch(Exception ignore){}
            rs = null;
            try{
                stm.close();
            }catch(SQLException e){
            }
            stm = null;
        }
    }

    /**
     * Takes the zero-based count; getMessIncrement reports it plus one.
     */
    public void setMessIncrement(int messIncrement) {
        this.messIncrement = messIncrement;
    }
    
    @Override
    public String getTerminalName() {
        return terminalName;
    }  
    
}
