package galrirex.termutils;

/**
 * Pomocna data terminalu.
 */
public class TerminalData {

    private static final String[] WEEK_DAYS = {"", "Pondělí", "Úterý", "Středa", "Čtvrtek", "Pátek", "Sobota", "Neděle"};

    /** Jmeno dne v tydnu, 1 = pondeli ... 7 = nedele, jinak prazdny text. */
    public static String getWeekDayName(int day) {
        return (day >= 1 && day <= 7) ? WEEK_DAYS[day] : "";
    }
}
