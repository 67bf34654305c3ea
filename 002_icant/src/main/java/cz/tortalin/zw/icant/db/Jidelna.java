/*
 * Immutable holder of a canteen's name, street and town, which toString renders as labelled lines
 * of text for a mail body.
 */
package cz.tortalin.zw.icant.db;

/**
 * Informace o jidelne (provozovne dodavatele) pro informacni mail.
 */
public class Jidelna {

    private final String nazev;
    private final String ulice;
    private final String obec;

    public Jidelna(String nazev, String ulice, String obec) {
        this.nazev = nazev;
        this.ulice = ulice;
        this.obec = obec;
    }

    @Override
    public String toString() {
        // Any null field prints as the text null.
        return "Jidelna: " + nazev + "\nUlice: " + ulice + "\nObec: " + obec + "\n";
    }
}
