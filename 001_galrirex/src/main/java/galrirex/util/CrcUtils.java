package galrirex.util;

/**
 * Kontrolni soucet zprav: soucet hodnot vsech bajtu krome posledniho, posledni bajt je CRC.
 */
public class CrcUtils {

    /** Soucet hodnot (bez znamenka) vsech bajtu hexadecimalniho retezce krome posledniho. */
    public static int getIntegerCrcCode(String hex) {
        int sum = 0;
        for (int i = 0; i + 4 <= hex.length(); i += 2) {
            sum += Integer.parseInt(hex.substring(i, i + 2), 16);
        }
        return sum;
    }

    public static byte getByteCrcCode(int crc) {
        return (byte) crc;
    }

    public static boolean isCorrect(String hex) {
        int last = Integer.parseInt(hex.substring(hex.length() - 2), 16);
        return (getByteCrcCode(getIntegerCrcCode(hex)) & 0xff) == last;
    }
}
