package galrirex.terminals;

/**
 * Vydejni terminal: zobrazuje jako informacni terminal a nalezenou objednavku
 * s nevydanymi kusy zaroven vyda.
 */
public class TerminalVydej extends TerminalInformacni implements TerminalCommonInterface {

	private final static String terminalName = "Výdejní";

	public TerminalVydej(int adress, int type, boolean hasTerminalGraphicalDisplay, int placeID, int terminal_id, int resetLockedTerminalAfter, String volume) {
		super(adress, type, hasTerminalGraphicalDisplay, placeID, terminal_id, resetLockedTerminalAfter, volume);
	}

	/**
	 * Najde dnesni objednavku jako informacni terminal a platnou objednavku vyda.
	 */
	@Override
	protected boolean hasUserOrdered(int chipId) {
		// super must run first because it fills getMealOrder. Only a positive status triggers
		// delivery. super's result is returned unchanged.
		boolean result = super.hasUserOrdered(chipId);
		if (getMealOrder().getStatus() > 0) {
			LOGGER.info(getTerminalID() + " " + "*Vyd* StrID: " + getUser().getId() + " || Vydavam ObjId: " + getMealOrder().getOrderNumber());
			requestMeal(getMealOrder().getOrderNumber());
		}
		return result;
	}

	@Override
	public String getTerminalName() {
		return terminalName;
	}
}
