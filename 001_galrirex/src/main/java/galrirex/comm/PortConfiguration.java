package galrirex.comm;

import gnu.io.SerialPort;

/**
 * Parametry seriove linky RS-485: 9600 baudu, 8 datovych bitu, 1 stop bit, bez parity.
 */
public class PortConfiguration {

    public int getBaud() {
        return 9600;
    }

    public int getDataBits() {
        return SerialPort.DATABITS_8;
    }

    public int getStopBits() {
        return SerialPort.STOPBITS_1;
    }

    public int getParity() {
        return SerialPort.PARITY_NONE;
    }
}
