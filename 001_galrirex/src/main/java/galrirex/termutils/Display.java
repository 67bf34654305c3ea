/*
 * Buffers text for display positions 1 to 8 together with clear and logout flags. It turns one
 * position into a byte frame in Windows-1250, and finalizeByteArray adds the trailing zero to any
 * other byte array.
 */
package galrirex.termutils;

import java.nio.charset.Charset;

/**
 * Obsah displeje terminalu: texty na pozicich 1..8 a priznaky smazani a odhlaseni.
 */
public class Display {

    private static final int DISPLAY_SIZE = 8;
    private static final Charset CHARSET = Charset.forName("Windows-1250");

    /**
     * Sized DISPLAY_SIZE + 1 so positions 1 to 8 index directly. Index 0 is reachable, but index 9
     * or above throws ArrayIndexOutOfBoundsException.
     */
    private String[] positions = new String[DISPLAY_SIZE + 1];
    private boolean clear;
    private boolean logout;

    public int getDisplaySize() {
        return DISPLAY_SIZE;
    }

    public void setEXPosition(String text, int position) {
        positions[position] = text;
    }

    public String getEXPosition(int position) {
        return positions[position];
    }

    /** Bajt pozice, text v kodovani Windows-1250 a ukoncovaci nula. */
    public byte[] getFinalizedEXPosition(int position) {
        // Throws NullPointerException if the position was never set or was cleared by nullDisplay.
        byte[] text = positions[position].getBytes(CHARSET);
        // The two extra bytes are the position byte at index 0 and the trailing zero, which the
        // zero-filled new array already supplies. For example, "Ahoj" at position 2 gives 2, four
        // text bytes, 0.
        byte[] result = new byte[text.length + 2];
        result[0] = (byte) position;
        System.arraycopy(text, 0, result, 1, text.length);
        return result;
    }

    /** Prida na konec pole ukoncovaci nulu. */
    public byte[] finalizeByteArray(byte[] bytes) {
        // The added last byte stays zero because a new Java array starts zero-filled.
        byte[] result = new byte[bytes.length + 1];
        System.arraycopy(bytes, 0, result, 0, bytes.length);
        return result;
    }

    public void nullDisplay() {
        // Replaces the array rather than emptying it, and leaves the clear and logout flags as
        // they were.
        positions = new String[DISPLAY_SIZE + 1];
    }

    public boolean getClear() {
        return clear;
    }

    public void setClear(boolean clear) {
        this.clear = clear;
    }

    public boolean getLogout() {
        return logout;
    }

    public void setLogout(boolean logout) {
        this.logout = logout;
    }
}
