/*
 * Bundles the server's delays, cycle and reset counts, printer setting, port name, instance
 * number, time-set interval and server address. One constructor sets every value and there are no
 * setters, so the values stay fixed for the object's lifetime and a changed setting needs a new
 * instance.
 */
package galrirex.comm;

/**
 * Nastaveni serveru nactene z konfiguracniho souboru src/conf.xml.
 */
public class ServerConfiguration {

    private int afterRTSTrueTime;
    private int afterRTSFalseTime;
    private int afterCallSendTime;
    private int afterDataSendTime;
    private int beforeReadTime;
    private int cycleTime;
    /**
     * TerminalCommonModel.setPrinter treats an int printer value as enabled only when it equals 1.
     */
    private int printer;
    private int resetAfter;
    private int maxIncommingLength;
    private String defaultPort;
    private int instanceNumber;
    private long timeSetInterval;
    /**
     * Kept as a signed byte, so an address above 127 reads back negative unless masked with 0xff.
     */
    private byte serverAddress;

    /**
     * Arguments bind by position and most of them are ints, so two swapped timing values still
     * compile and only show up as wrong behaviour at run time.
     */
    public ServerConfiguration(int afterRTSTrueTime, int afterRTSFalseTime, int afterCallSendTime, int afterDataSendTime,
            int beforeReadTime, int cycleTime, int printer, int resetAfter, int maxIncommingLength, String defaultPort,
            int instanceNumber, long timeSetInterval, byte serverAddress) {
        this.afterRTSTrueTime = afterRTSTrueTime;
        this.afterRTSFalseTime = afterRTSFalseTime;
        this.afterCallSendTime = afterCallSendTime;
        this.afterDataSendTime = afterDataSendTime;
        this.beforeReadTime = beforeReadTime;
        this.cycleTime = cycleTime;
        this.printer = printer;
        this.resetAfter = resetAfter;
        this.maxIncommingLength = maxIncommingLength;
        this.defaultPort = defaultPort;
        this.instanceNumber = instanceNumber;
        this.timeSetInterval = timeSetInterval;
        this.serverAddress = serverAddress;
    }

    public int getAfterRTSTrueTime() {
        return afterRTSTrueTime;
    }

    public int getAfterRTSFalseTime() {
        return afterRTSFalseTime;
    }

    public int getAfterCallSendTime() {
        return afterCallSendTime;
    }

    public int getAfterDataSendTime() {
        return afterDataSendTime;
    }

    public int getBeforeReadTime() {
        return beforeReadTime;
    }

    public int getCycleTime() {
        return cycleTime;
    }

    public int getPrinter() {
        return printer;
    }

    public int getResetAfter() {
        return resetAfter;
    }

    public String getDefaultPort() {
        return defaultPort;
    }

    public int getInstanceNumber() {
        return instanceNumber;
    }

    public long getTimeSetInterval() {
        return timeSetInterval;
    }

    public byte getserverAddress() {
        return serverAddress;
    }
}
