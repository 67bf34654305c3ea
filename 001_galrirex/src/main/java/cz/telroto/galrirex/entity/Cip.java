/*
 * Holds the CipStav value of one tcipy row, as built by getCipByChipId.
 */
package cz.telroto.galrirex.entity;

public class Cip
{
	private int cipStav;

	public Cip(int cipStav)
	{
		this.cipStav = cipStav;
	}

	public int getCipStav()
	{
		return cipStav;
	}
}
