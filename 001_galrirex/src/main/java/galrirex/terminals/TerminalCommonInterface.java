/*
 * Contract through which MainPort drives every terminal type. The caller first injects the
 * application context, database manager, global settings and printer. It then passes each received
 * message to doAction and reads or adjusts per-terminal state such as the lock, answer flag, beep,
 * volume, clock time and raw communication bytes.
 */
package galrirex.terminals;

import org.springframework.context.ApplicationContext;

import galrirex.comm.GlobalSetting;
import galrirex.database.DBManager;
import galrirex.termutils.Display;

/**
 * Spolecne rozhrani vsech terminalu, pres ktere s nimi pracuje MainPort.
 */
public interface TerminalCommonInterface {

    void init();

    void nullData();

    /** Zpracuje prijatou zpravu, vysledek viz MainPort (1, 0, -1, -2, -4). */
    int doAction(byte[] byteBuffer);

    String getTerminalName();

    ApplicationContext getApplicationContext();

    void setApplicationContext(ApplicationContext applicationContext);

    void setPrinter(int printer, String printerDevice);

    void setDBManager(DBManager dbmanager);

    void setGlobalSetting(GlobalSetting gs);

    int getAdress();

    Display getDisplay();

    byte getSegment();

    int getMealBeep();

    byte getBeepLength();

    void setBeepLength(byte beepLength);

    boolean getHasTerminalDisplay();

    boolean getHasAnswer();

    void setHasAnswer(boolean hasAnswer);

    boolean getLock();

    void setLock(boolean lock);

    /**
     * In TerminalCommonModel, each call counts one poll and clears the lock once the count reaches
     * the configured reset value.
     */
    void addCycles();

    boolean isSendVersion();

    void setSendVersion(boolean sendVersion);

    String getVolume();

    void setVolume(String volume);

    long getLastClockSetTime();

    void setLastClockSetTime(long lastClockSetTime);

    boolean getRequestOldData();

    void setRequestOldData(boolean requestOldData);

    byte[] getCommByte();

    void setCommByte(byte[] commByte);

    void setStrReader(String strReader);
}
