/*
 * Read-only supplier record with name, ico, street, town and phone.
 * TerminalObjednavkaDaoImpl.getJidelnaInfo builds it from the first dodavatel row whose provozovna
 * is 1.
 */
package cz.telroto.galrirex.entity;

public class Dodavatel
{
	private String nazev;
	private String ico;
	private String ulice;
	private String obec;
	private String telefon;

	public Dodavatel(String nazev, String ico, String ulice, String obec, String telefon)
	{
		this.nazev = nazev;
		this.ico = ico;
		this.ulice = ulice;
		this.obec = obec;
		this.telefon = telefon;
	}

	public String getNazev()
	{
		return nazev;
	}

	public String getIco()
	{
		return ico;
	}

	public String getUlice()
	{
		return ulice;
	}

	public String getObec()
	{
		return obec;
	}

	public String getTelefon()
	{
		return telefon;
	}
}
