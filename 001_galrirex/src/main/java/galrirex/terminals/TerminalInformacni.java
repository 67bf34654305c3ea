/*
 * Information terminal that checks what the scanned chip's user has ordered and only reports it;
 * it never issues anything. A frame passes basePrimaryCheck, the message send and
 * extendedPrimaryCheck. After that, hasUserOrdered fills the shared MealOrder status, and a switch
 * turns the status into segment code, text and a return value. nullData resets the status to 0 and
 * clears the display.
 */
package galrirex.terminals;

import galrirex.termutils.Display;
import galrirex.termutils.MealOrder;
import galrirex.util.StringConvertor;

public class TerminalInformacni extends TerminalBase implements TerminalCommonInterface {

	private final static String terminalName = "Informační";

    public TerminalInformacni(int adress, int type, boolean hasTerminalGraphicalDisplay, int placeID, int terminal_id, int resetLockedTerminalAfter, String volume) {

        this.setHasAnswer(false);
        this.adress = adress;
        this.type = type;
		this.hasTerminalGraphicalDisplay = hasTerminalGraphicalDisplay;
        this.placeID = placeID;
        this.terminal_id = terminal_id;
		this.resetLockedTerminalAfter = resetLockedTerminalAfter;
		setMealOrder(new MealOrder(0, 0));
        this.setDisplay(new Display());
        setVolume(volume);
    }

	@Override
    public void nullData() {
		try {
			this.setHasAnswer(false);
			this.setChipCode(null);
			setStrReader(null);
			this.setTempDisplayText(null);
			setUser(null);
			getMealOrder().setStatus(0);
			getDisplay().nullDisplay();
		} catch (Exception e) {
			LOGGER.fatal("!!!!! Chyba nulovani dat terminalu !!!!!");
		}
    }

	@Override
	public int doAction(byte[] byteBuffer) {
		int pchk = basePrimaryCheck(byteBuffer);
		if (pchk != 1) {
			return pchk;
		}
		int smess = sendMessesIgnoreVolume();
		// A -2 from sending messages aborts only for keypad frames (reader "01"); for other
		// readers the chip is still checked.
		if (smess == -2 && getStrReader().compareTo("01") == 0){
			return smess;
		}
		int echk = extendedPrimaryCheck();
		if (echk != 1) {
			return echk;
		}
		hasUserOrdered(getChipID());		
		switch (getMealOrder().getStatus()) {
			case -99:
				setSegment((byte) 0x1d);
				setTempDisplayText("Syst. chyba");
				setInformationDisplay();
				return -1;
			case -3:
				setSegment((byte) 0x0b);
				setTempDisplayText("Jiný terminál");
				setInformationDisplay();
				return 0;
			case -2:
				setSegment((byte) 0x0f);
				setTempDisplayText("Už vydáno");
				setInformationDisplay();				
				getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16(getMealOrder().getMealName()), 1);
				return 0;
			case -1:
				setSegment((byte) 0x00);
				setTempDisplayText("NEOBJEDNÁNO");
				setInformationDisplay();
				return 0;
			default:
				// Zero and positive statuses are handled alike: they show the information display
				// and return 1.
				if(getMealOrder().getStatus() > 0) {
					setInformationDisplay();
					return 1;
				}
				setInformationDisplay();
				return 1;
		}
	}
	@Override
	public String getTerminalName() {
		return terminalName;
	}
}
