package galrirex.termutils;

/**
 * Zavislost chodu (rtr_relations): k hlavnimu chodu lze objednat nejvyse
 * count kusu zavisleho chodu na kus, pri auto se zavisly chod objedna s hlavnim.
 */
public class Relation {

    private int mainChod;
    private int relationChod;
    private int count;
    private boolean auto;
    private int pocetHlavni;
    private int pocetZavisly;

    public Relation(int mainChod, int relationChod, int count, boolean auto, int pocetHlavni, int pocetZavisly) {
        this.mainChod = mainChod;
        this.relationChod = relationChod;
        this.count = count;
        this.auto = auto;
        this.pocetHlavni = pocetHlavni;
        this.pocetZavisly = pocetZavisly;
    }

    public int getMainChod() {
        return mainChod;
    }

    public int getRelationChod() {
        return relationChod;
    }

    public int getCount() {
        return count;
    }

    public boolean getAuto() {
        return auto;
    }

    /** @return pocet kusu hlavniho chodu, ktere ma stravnik na dany den */
    public int getPocetHlavni() {
        return pocetHlavni;
    }

    /** @return pocet kusu zavisleho chodu, ktere ma stravnik na dany den */
    public int getPocetZavisly() {
        return pocetZavisly;
    }
}
