/*
 * Terminal of type 6 that counts repeated presses of the same secondary button into the stored
 * button number and reports a mess increment of 1.
 */
package galrirex.terminals;

public class TerminalObjednavkaMoreMesses extends TerminalObjednavka{
	
	private final static int TERMINAL_TYPE = 6;
	
	public TerminalObjednavkaMoreMesses(int adr, int type,
			boolean hasTerminalGraphicalDisplay, int placeID, int id,
			int ra, String vol) {
		super(adr, type, hasTerminalGraphicalDisplay, placeID, id,
				ra, vol);
		this.terminalType = TERMINAL_TYPE;
	}

	@Override
	public void countMoreMealsButton(int lbt) {		
		if (getLastButtonTouched() == (lbt % 100)) {
			incrementNumberOfButtonTouched();
			if ((getLastButtonTouched() > 10) && (getLastButtonTouched() != 16) && (getLastButtonTouched() != 26)) {
				if (lbt > 200) {
					setNumberOfButtonTouched(0);
				}
				// Buttons above 10, except 16 and 26, carry the press count in the hundreds; e.g.
				// count 2 on button 12 gives 212. An lbt above 200 resets the count first, giving
				// 12.
				setLastButtonTouched((getNumberOfButtonTouched() * 100) + (getLastButtonTouched() % 100));
				LOGGER.debug("getButton: " + getLastButtonTouched());
				LOGGER.debug("getIncrement: " + getNumberOfButtonTouched());
			}
		} else {
			setNumberOfButtonTouched(0);
		}
	}
	
	@Override
	public int getMessIncrement() {
		return 1;
	}	

}
