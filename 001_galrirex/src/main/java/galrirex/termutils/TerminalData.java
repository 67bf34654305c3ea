package galrirex.termutils;

/**
 * Pomocna data terminalu.
 */
public class TerminalData {

    private static final String[] WEEK_DAYS = {"", "Po", "Út", "St", "Čt", "Pá", "So", "Ne"};

    /** Dvoupismenne jmeno dne v tydnu, 1 = pondeli ... 7 = nedele, jinak prazdny text. */
    public static String getWeekDayName(int day) {
        return (day >= 1 && day <= 7) ? WEEK_DAYS[day] : "";
    }
}
