/*
 * Terminal variant that keeps all TerminalClasical behaviour. It passes all nine constructor
 * arguments straight through and differs only in the name it reports.
 */
package galrirex.terminals;

public class TerminalClassicalMoreMeals extends TerminalClasical implements TerminalCommonInterface {

    /**
     * getTerminalName returns this value, which is the only member this subclass changes.
     */
    static private final String terminalName = "ClassicalMoreMeals";

    public TerminalClassicalMoreMeals(int address, int type, boolean hasTerminalGraphicalDisplay, int placeID, int impliciteWeek, int id,
            int resetLockedAfter, String vol, String configuration) {
        super(address, type, hasTerminalGraphicalDisplay, placeID, impliciteWeek, id, resetLockedAfter, vol, configuration);
    }

    @Override
    public String getTerminalName() {
        return terminalName;
    }
}
