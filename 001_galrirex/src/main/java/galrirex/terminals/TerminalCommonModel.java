/*
 * Base state shared by all terminal types: address, type, place and id settings, the injected
 * database manager and global settings, and per-session values such as the user, chip, display
 * content and lock. Almost every member is a plain accessor, and the only logic sits in
 * getMealBeep and addCycles. The class declares no interface, but many of its methods match
 * TerminalCommonInterface, so a subclass that implements the interface inherits them.
 */
package galrirex.terminals;

import galrirex.comm.GlobalSetting;
import galrirex.database.DBManager;
import galrirex.termutils.Display;
import galrirex.user.User;

/**
 * Stav terminalu spolecny vsem typum terminalu.
 */
public abstract class TerminalCommonModel {

    protected int adress;
    protected int type;
    protected boolean hasTerminalGraphicalDisplay;
    protected int placeID;
    protected int terminal_id;
    /** Po kolika vyzvach se zamceny terminal odemkne. */
    protected int resetLockedTerminalAfter;
    /**
     * Null until setDBManager is called, and TerminalBaseObjednavka takes its statements from it,
     * so the injection must come before any database work.
     */
    protected DBManager dbmanager;
    /**
     * Subclasses read settings through it, such as whether donation prices are rewritten after an
     * order change.
     */
    protected GlobalSetting gs;
    /**
     * Holds the int printer setting reduced to a flag by setPrinter.
     */
    protected boolean printer;
    protected String printerDevice;

    /**
     * Starts as an empty Display, so getDisplay returns non-null until someone calls setDisplay
     * with null.
     */
    private Display display = new Display();
    private User user;
    private String chipCode;
    private int chipID;
    private byte segment;
    private String strReader;
    /**
     * Volume is kept as text and defaults to "-1".
     */
    private String volume = "-1";
    /**
     * The cast is needed because 0x82 (130) lies outside byte range. The stored value is -126 and
     * reads back as 0x82 only when masked with 0xff.
     */
    private byte beepLength = (byte) 0x82;
    private boolean hasAnswer;
    private boolean lock;
    /**
     * Poll counter used only by addCycles and reset there.
     */
    private int cycles;
    private boolean requestOldData;
    private byte[] commByte;
    /**
     * Starts true, so a newly created terminal has its version flag set until
     * setSendVersion(false) is called.
     */
    private boolean sendVersion = true;
    private long lastClockSetTime;

    public void setDBManager(DBManager dbmanager) {
        this.dbmanager = dbmanager;
    }

    public void setGlobalSetting(GlobalSetting gs) {
        this.gs = gs;
    }

    public void setPrinter(int printer, String printerDevice) {
        // Only 1 enables printing; 0, 2 or any other value leaves it disabled.
        this.printer = printer == 1;
        this.printerDevice = printerDevice;
    }

    public int getAdress() {
        return adress;
    }

    public int getType() {
        return type;
    }

    public boolean getHasTerminalDisplay() {
        return hasTerminalGraphicalDisplay;
    }

    public int getPlaceID() {
        return placeID;
    }

    public int getTerminalID() {
        return terminal_id;
    }

    public Display getDisplay() {
        return display;
    }

    public void setDisplay(Display display) {
        this.display = display;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getChipCode() {
        return chipCode;
    }

    public void setChipCode(String chipCode) {
        this.chipCode = chipCode;
    }

    public int getChipID() {
        return chipID;
    }

    public void setChipID(int chipID) {
        this.chipID = chipID;
    }

    public byte getSegment() {
        return segment;
    }

    public void setSegment(byte segment) {
        this.segment = segment;
    }

    /** Pocet pipnuti podle cisla chodu (segmentu), nejvyse 5. */
    public int getMealBeep() {
        // The byte segment widens to int before the comparison: 3 gives 3, 9 gives 5, and a
        // negative segment passes through unchanged, so -2 gives -2.
        return Math.min(segment, 5);
    }

    public String getStrReader() {
        return strReader;
    }

    public void setStrReader(String strReader) {
        this.strReader = strReader;
    }

    public String getVolume() {
        return volume;
    }

    public void setVolume(String volume) {
        this.volume = volume;
    }

    public byte getBeepLength() {
        return beepLength;
    }

    public void setBeepLength(byte beepLength) {
        this.beepLength = beepLength;
    }

    public boolean getHasAnswer() {
        return hasAnswer;
    }

    public void setHasAnswer(boolean hasAnswer) {
        this.hasAnswer = hasAnswer;
    }

    public boolean getLock() {
        return lock;
    }

    public void setLock(boolean lock) {
        this.lock = lock;
    }

    /** Pocita vyzvy zamceneho terminalu, po resetLockedTerminalAfter z nich ho odemkne. */
    public void addCycles() {
        // Example with resetLockedTerminalAfter 3: the first two calls keep the lock, and the
        // third clears it and sets cycles back to 0. With a limit of 0 or below, the first call
        // already unlocks. setLock(true) does not reset cycles, so a count left over from earlier
        // carries into the next lock.
        cycles++;
        if (cycles >= resetLockedTerminalAfter) {
            setLock(false);
            cycles = 0;
        }
    }

    public boolean getRequestOldData() {
        return requestOldData;
    }

    public void setRequestOldData(boolean requestOldData) {
        this.requestOldData = requestOldData;
    }

    public byte[] getCommByte() {
        return commByte;
    }

    public void setCommByte(byte[] commByte) {
        this.commByte = commByte;
    }

    public boolean isSendVersion() {
        return sendVersion;
    }

    public void setSendVersion(boolean sendVersion) {
        this.sendVersion = sendVersion;
    }

    public long getLastClockSetTime() {
        return lastClockSetTime;
    }

    public void setLastClockSetTime(long lastClockSetTime) {
        this.lastClockSetTime = lastClockSetTime;
    }
}
