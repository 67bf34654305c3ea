/*
 * Declares lookups for the terminals: a meal name or Chod by meal id, the Dodavatel from
 * getJidelnaInfo, and a Cip by chip id.
 */
package galrirex.terminals;

import cz.telroto.galrirex.entity.Chod;
import cz.telroto.galrirex.entity.Cip;
import cz.telroto.galrirex.entity.Dodavatel;

public interface TerminalObjednavkaDao {

	public String getMealNameById(int chodId);

	public Chod getMealById(int chodId);

	public Dodavatel getJidelnaInfo();

	public Cip getCipByChipId(int chipId);

}
