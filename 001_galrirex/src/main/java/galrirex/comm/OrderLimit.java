/*
 * Holds the deadlines for placing and cancelling an order: a day count and a time-of-day limit for
 * each action, plus a flag choosing between DateFunction's absolute and relative calculation. Both
 * checks compute the last allowed moment for a given date and report whether the current time is
 * already past it.
 */
package galrirex.comm;

import cz.telroto.galrirex.utility.DateFunction;

import java.util.Calendar;
import java.util.Date;

public class OrderLimit {
    /**
     * Day counts for cancelling (daysZrusit) and ordering (daysObjednat), passed to DateFunction
     * as its first argument.
     */
    private int daysZrusit;
    private int daysObjednat;
    private Date makeOrderTimeTo;
    private Date cancelTimeTo;
    
    /**
     * When true, the absolute variant is used for that action; otherwise the relative one is used,
     * which also takes the weekend flag.
     */
    private boolean absoluteLimitObjednat;
    private boolean absoluteLimitZrusit;
    
    
    
    /**
     * Fills the fields without checks, so a null time goes straight on to DateFunction.
     */
    public OrderLimit(int daysObjednat, int daysZrusit, Date makeOrderTo, Date cancelTo, boolean absoluteLimitObjednat, boolean absoluteLimitZrusit) {        
        
        this.setDaysObjednat(daysObjednat);
        this.setDaysZrusit(daysZrusit);
        this.setMakeOrderTimeTo(makeOrderTo);
        this.setCancelTimeTo(cancelTo);
        this.absoluteLimitObjednat = absoluteLimitObjednat;
        this.absoluteLimitZrusit = absoluteLimitZrusit;
        
    }

    /**
     * True when now is strictly after the deadline computed for datumObjednavky, so ordering at
     * exactly that moment is still allowed. saturdaySunday affects only the relative variant.
     */
    public boolean isLimitTimeOrderExceeded(Date datumObjednavky, boolean saturdaySunday){
        

        Date lastTimeOrder;
        
        if (this.isAbsoluteLimitObjednat()) {
            lastTimeOrder = DateFunction.getLastTimeOrderAbsolute(this.getDaysObjednat(), this.getMakeOrderTimeTo(), datumObjednavky);
        }
        else {
            lastTimeOrder = DateFunction.getLastTimeOrderRelative(this.getDaysObjednat(), this.getMakeOrderTimeTo(), datumObjednavky, saturdaySunday);
        }

        return Calendar.getInstance().getTime().after(lastTimeOrder);
    }

    /**
     * Works like the order check but with the cancel day count, cancel time and cancel flag; the
     * local lastTimeOrder holds the cancel deadline here.
     */
    public boolean isLimitTimeCancelExceeded(Date datumZruseni, boolean saturdaySunday){


        Date lastTimeOrder;
        
        if (this.isAbsoluteLimitZrusit()) {
            lastTimeOrder = DateFunction.getLastTimeOrderAbsolute(this.getDaysZrusit(), this.getCancelTimeTo(), datumZruseni);
        }
        else {
            lastTimeOrder = DateFunction.getLastTimeOrderRelative(this.getDaysZrusit(), this.getCancelTimeTo(), datumZruseni, saturdaySunday);
        }

        return Calendar.getInstance().getTime().after(lastTimeOrder);
    }

    public int getDaysZrusit() {
        return daysZrusit;
    }

    public int getDaysObjednat() {
        return daysObjednat;
    }

    public Date getMakeOrderTimeTo() {
        return makeOrderTimeTo;
    }

    public Date getCancelTimeTo() {
        return cancelTimeTo;
    }

    public void setDaysZrusit(int daysZrusit) {
        this.daysZrusit = daysZrusit;
    }

    public void setDaysObjednat(int daysObjednat) {
        this.daysObjednat = daysObjednat;
    }

    public void setMakeOrderTimeTo(Date makeOrderTimeTo) {
        this.makeOrderTimeTo = makeOrderTimeTo;
    }

    public void setCancelTimeTo(Date cancelTimeTo) {
        this.cancelTimeTo = cancelTimeTo;
    }

    public boolean isAbsoluteLimitObjednat() {
        return absoluteLimitObjednat;
    }

    public void setAbsoluteLimitObjednat(boolean absoluteLimitObjednat) {
        this.absoluteLimitObjednat = absoluteLimitObjednat;
    }

    public boolean isAbsoluteLimitZrusit() {
        return absoluteLimitZrusit;
    }

    public void setAbsoluteLimitZrusit(boolean absoluteLimitZrusit) {
        this.absoluteLimitZrusit = absoluteLimitZrusit;
    }
    


    
}
