/*
 * Handles a terminal that forwards read chips instead of checking rights: each chip code is handed
 * to the registered ChipListener objects. doAction clears the previous data, runs basePrimaryCheck
 * on the incoming bytes, filters repeated and foreign messages, accepts only the command H, and
 * then fires a ChipEvent on a new thread. Listeners are kept in a list; getChipListeners returns a
 * read-only view of it.
 */
package galrirex.terminals;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import galrirex.termutils.ChipEvent;
import galrirex.termutils.ChipListener;
import galrirex.termutils.Display;
import galrirex.termutils.MealOrder;

public class TerminalOrbisStrip2Chip extends TerminalBase implements TerminalCommonInterface {

    private static final String terminalName = "OrbisStrip2Chip";

    /**
     * fireChip notifies listeners in insertion order, so a listener added twice is called twice.
     */
    List<ChipListener> chipListeners;

    /**
     * Fields are assigned directly on the TerminalBase state rather than through a superclass
     * constructor with arguments; hasAnswer starts as false.
     */
    public TerminalOrbisStrip2Chip(int adr, int type, boolean hasTerminalGraphicalDisplay, int placeID, int mode, int id,
        int ra, String vol) {
        chipListeners = new LinkedList<ChipListener>();

        setHasAnswer(false);
        this.adress = adr;
        this.type = type;
        this.hasTerminalGraphicalDisplay = hasTerminalGraphicalDisplay;
        this.placeID = placeID;
        this.terminal_id = id;
        this.resetLockedTerminalAfter = ra;

        // vytvarim prazden objekt mealorder aby byly nulovane ktere jidlo se kolikrat ma vratit
        this.setMealOrder(new MealOrder(0, 0));
        this.setDisplay(new Display());
        this.setVolume(vol);
        LOGGER.info("Pridavam TerminalOrbisStrip2Chip s nastavenim: adress=" + adr + ", type=" + type
            + ", hasTerminalGraphicalDisplay=" + hasTerminalGraphicalDisplay + ", placeID=" + placeID + ", " + "terminal_id="
            + id + ", resetLockedTerminalAfter=" + resetLockedTerminalAfter + ", volume=" + vol);
    }

    public int doAction(byte[] byteBuffer) {
        String icid;

        // The previous chip code is saved before nullData clears it, so a repeated message can be
        // recognized by comparing it with the newly read code.
        icid = this.getChipCode();
        // nejdriv musim nulovat veskera data jinak budou vicekrat prenesena data z predchozi akce
        nullData();

        int pchk = basePrimaryCheck(byteBuffer);
        if (pchk != 1) {
            return pchk;
        }

        boolean repeated = false;

        // A repeat with the same chip returns -4 without firing again. A repeat with a different
        // chip is processed as new and skips the isForMe check below.
        if (sendedTwice(adr)) {
            repeated = true;
            if (this.getChipCode().equals(icid)) {
                LOGGER.debug("Cipy se rovnaji, opravdu poslat stara data");
                return -4;
            }
            else {
                // cipy se nerovnaji, je pro mne, poslat nova data
                LOGGER.debug("Cipy se nerovnaji, Neprijata data");
            }
        }

        // kontrola, zda je zprava pro tento terminal
        if (!repeated) {
            if (!isForMe(adr)) {
                return -2;
            }
        }
        // Any command other than H sets segment 14, clears the data and returns -1.
        if (command.compareTo("H") != 0) {
            setSegment((byte) 14);
            nullData();
            LOGGER.error("Neznamy prikaz: " + command);
            return -1; // neznamy prikaz
        }
        else {
            // nacetl jsem cip a odesilam jej do GUI
            final TerminalOrbisStrip2Chip tost = this;
            // The chip code is copied to a final local so the listener thread keeps it even after
            // nullData clears the field on the next call.
            final String chipCode = this.getChipCode();
            (new Thread() {

                public void run() {
                    fireChip(new ChipEvent(tost, 0, chipCode));
                }
            }).start();
            LOGGER.info("Cip " + this.getChipCode() + " predan do GUI, strReader je " + this.getStrReader());
            return 1; // ok
        }

    }

    /**
     * Exceptions while clearing are printed to standard output and not rethrown, so callers never
     * see a failure from here.
     */
    public void nullData() {
        try {
            this.setHasAnswer(false);
            this.setChipCode(null);
            this.setStrReader(null);
            this.setUser(null);
        }
        catch (Exception e) {
            System.out.println("Chyba nulovani dat terminalu");
        }
    }

    public void addChipListener(ChipListener l) {

        chipListeners.add(l);
    }

    public void removeChipListener(ChipListener l) {
        chipListeners.remove(l);
    }

    public List<ChipListener> getChipListeners() {
        return Collections.unmodifiableList(chipListeners);
    }

    /**
     * Calls each listener in turn on the calling thread; a listener that throws stops the
     * listeners after it.
     */
    public void fireChip(ChipEvent chipEvent) {
        for (ChipListener chipListener : chipListeners) {
            chipListener.dispatchChip(chipEvent);
        }
    }

    public String getTerminalName() {
        return terminalName;
    }

}
