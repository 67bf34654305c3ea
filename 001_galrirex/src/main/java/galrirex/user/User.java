/*
 * Immutable diner record: name parts, database id, category and credit-rule settings, all fixed at
 * construction. getName joins the two name parts, and the other getters return the fields as
 * stored.
 */
package galrirex.user;

/**
 * Stravnik nalezeny podle cipu.
 */
public class User {

    private String jmeno;
    private String prijmeni;
    private int id;
    /**
     * Matched against id_kategorie in the order-limit templates, where a template with 0 applies
     * to every category.
     */
    private int kategorie;
    private boolean simulaceKr;
    private double limitKr;
    private int specialniPravidlo;
    /**
     * orderSpecifiedDay writes it into VlastChodu_Id of each new order row.
     */
    private int defVlastChodu;

    public User(String jmeno, String prijmeni, int id, int kategorie, boolean simulaceKr, double limitKr,
            int specialniPravidlo, int defVlastChodu) {
        this.jmeno = jmeno;
        this.prijmeni = prijmeni;
        this.id = id;
        this.kategorie = kategorie;
        this.simulaceKr = simulaceKr;
        this.limitKr = limitKr;
        this.specialniPravidlo = specialniPravidlo;
        this.defVlastChodu = defVlastChodu;
    }

    /** Jmeno a prijmeni oddelene mezerou. */
    public String getName() {
        // A null part prints as the text "null", so ("X", null) gives "X null".
        return jmeno + " " + prijmeni;
    }

    public int getId() {
        return id;
    }

    public int getKategorie() {
        return kategorie;
    }

    /** Smi stravnik cerpat do zaporu (az do limitKr)? */
    public boolean isSimulaceKr() {
        return simulaceKr;
    }

    public double getLimitKr() {
        return limitKr;
    }

    public int getSpecialniPravidlo() {
        return specialniPravidlo;
    }

    public int getDefVlastChodu() {
        return defVlastChodu;
    }
}
