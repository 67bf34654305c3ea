/*
 * Immutable holder for one course: its text and the TiskTerminal value that
 * TerminalObjednavkaDaoImpl.getMealById reads from tchody.
 */
package cz.telroto.galrirex.entity;

public class Chod
{
	private String chodTxt;
	private int tiskTerminal;

	public Chod(String chodTxt, int tiskTerminal)
	{
		this.chodTxt = chodTxt;
		this.tiskTerminal = tiskTerminal;
	}

	public String getChodTxt()
	{
		return chodTxt;
	}

	public int getTiskTerminal()
	{
		return tiskTerminal;
	}
}
