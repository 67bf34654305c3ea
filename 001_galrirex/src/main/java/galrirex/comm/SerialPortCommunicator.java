/*
 * Writes raw messages to the single serial port given at construction. Each send call enables
 * output-empty notification on the port, takes the port's output stream, writes the bytes, then
 * closes the stream, and reports success as a boolean. The stream and flag fields are static, so
 * all instances share them. Debug logging of every outgoing message is switched by the debug
 * property.
 */
package galrirex.comm;

import gnu.io.SerialPort;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.Logger;

import galrirex.util.StringConvertor;

public class SerialPortCommunicator {

    private SerialPort serialPort;
    /**
     * Reassigned from the port at the start of every send and closed at its end, so no stream
     * stays open between calls.
     */
    static OutputStream outputStream;
    static boolean outputBufferEmptyFlag = false;
    static Logger logger = Logger.getLogger(SerialPortCommunicator.class);
    private boolean debug = false;

    public SerialPortCommunicator(SerialPort serialPort) {
        this.serialPort = serialPort;
    }

    @Deprecated
    public boolean sendMessage(String messageString) {
        boolean succesfull = false;

        try {
            // If notification cannot be enabled, the whole process ends with exit status -1
            // instead of returning false.
            serialPort.notifyOnOutputEmpty(true);
        } catch (Exception e) {
            logger.fatal("Error setting event notification", e);
            System.exit(-1);
        }
        if (debug) {
            logger.debug("Posilam \"" + messageString + "\" na port " + serialPort.getName());
        }
        try {
            outputStream = serialPort.getOutputStream();
        } catch (IOException e) {
            logger.error("Nastala chyba pri posilani dat na seriovy port.", e);
            return succesfull;
        }
        try {
            // The text is encoded as Windows-1250. An unsupported charset raises an IOException
            // subclass, which this catch handles, so the result stays false.
            outputStream.write(messageString.getBytes("Windows-1250"));
            succesfull = true;
        } catch (IOException e) {
            logger.error("Nastala chyba pri posilani dat na seriovy port.", e);
        }
        messageString = null;
        try {
            outputStream.close();
        } catch (IOException e) {
            logger.error("Nepodarilo se uzavrit output stream");
        }
        return succesfull;
    }

    /**
     * Follows the same steps as the string variant, but writes the bytes unchanged and logs them
     * in hex when debug is on. Returns true only when the write succeeds. A failure to close the
     * stream afterwards is logged and does not change the result.
     */
    public boolean sendMessage(byte[] message) {
        boolean succesfull = false;

        try {
            serialPort.notifyOnOutputEmpty(true);
        } catch (Exception e) {
            logger.fatal("Error setting event notification", e);
            System.exit(-1);
        }
        if (debug) {
            logger.debug("Posilam \"" + StringConvertor.toHexString(message) + "\" na port " + serialPort.getName());
        }
        try {
            outputStream = serialPort.getOutputStream();
        } catch (IOException e) {
            logger.error("Nastala chyba pri posilani dat na seriovy port.", e);
            return succesfull;
        }
        try {
            outputStream.write(message);
            succesfull = true;
        } catch (IOException e) {
            logger.error("Nastala chyba pri posilani dat na seriovy port.", e);
        }
        message = null;
        try {
            outputStream.close();
        } catch (IOException e) {
            logger.error("Nepodarilo se uzavrit output stream");
        }
        return succesfull;
    }

    /**
     * @return the debug
     */
    public boolean isDebug() {
        return debug;
    }

    /**
     * @param debug the debug to set
     */
    public void setDebug(boolean debug) {
        this.debug = debug;
    }
}
