package galrirex.util;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;

/**
 * Prevody retezcu pro displeje terminalu a pro komunikaci.
 */
public class StringConvertor {

    private static final String HEX = "0123456789abcdef";

    /** Bajty jako hexadecimalni retezec, dve male cislice na bajt. */
    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
        }
        return sb.toString();
    }

    public static String addWhiteSpacesTo14(String text) {
        return addWhiteSpaces(text, 14);
    }

    public static String addWhiteSpacesTo16(String text) {
        return addWhiteSpaces(text, 16);
    }

    /** Doplni text mezerami na danou delku, delsi text zkrati; null je prazdny text. */
    private static String addWhiteSpaces(String text, int length) {
        StringBuilder sb = new StringBuilder(text == null ? "" : text);
        while (sb.length() < length) {
            sb.append(' ');
        }
        return sb.substring(0, length);
    }

    public static String addZerosTo2(String text) {
        return addZeros(text, 2);
    }

    public static String addZerosToFourChars(String text) {
        return addZeros(text, 4);
    }

    private static String addZeros(String text, int length) {
        StringBuilder sb = new StringBuilder(text);
        while (sb.length() < length) {
            sb.insert(0, '0');
        }
        return sb.toString();
    }

    /** Kredit jako cele cislo (zaokrouhleno dolu) zarovnane vpravo na 5 znaku. */
    public static String addKredit(String kredit) {
        StringBuilder sb = new StringBuilder("" + (long) Math.floor(Double.parseDouble(kredit)));
        while (sb.length() < 5) {
            sb.insert(0, ' ');
        }
        return sb.toString();
    }

    /** Odstrani diakritiku (napr. "Čip nenalezen" -> "Cip nenalezen"). */
    public static String internationalToEnglish(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    /**
     * Text UTF-8 nacteny jako ISO-8859-1 znovu dekoduje jako UTF-8; jiny text
     * (napr. spravne nacteny z databaze utf8mb4) vrati beze zmeny.
     */
    public static String latin1ToUTF(String text) {
        if (text == null || !StandardCharsets.ISO_8859_1.newEncoder().canEncode(text)) {
            return text;
        }
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(text.getBytes(StandardCharsets.ISO_8859_1))).toString();
        } catch (CharacterCodingException e) {
            return text;
        }
    }
}
