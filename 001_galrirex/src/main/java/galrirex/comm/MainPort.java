/*
 * Runs a serial-line master that polls a list of terminals and answers what they send. The
 * constructor loads settings, the database manager and the terminal list, and opens the port
 * through createPort. It then stays in its polling loop while doCommunication is true. For each
 * terminal in turn it raises RTS, builds one frame with the shared Order (display text, a beep
 * answer, volume, clock or a plain poll), sends it, drops RTS and enables data events. Replies
 * arrive in serialEvent, which checks the CRC, finds the terminal by address, lets it act on the
 * frame and sets the flags (hasAnswer, beep length, requestOldData, lock) that the loop reads on
 * its next pass.
 */
package galrirex.comm;

import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;
import java.util.TimeZone;
import java.util.TooManyListenersException;
import java.util.logging.Level;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.beans.factory.xml.XmlBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResource;

import galrirex.database.DBManager;
import galrirex.database.Router;
import galrirex.gui.GUITool;
import galrirex.terminals.TerminalCommonInterface;
import galrirex.terminals.TerminalOrbisStrip2Chip;
import galrirex.util.CrcUtils;
import galrirex.util.StringConvertor;

public class MainPort implements SerialPortEventListener{
     
    public static final String VERSION = "G1.6.27";
    private static final Logger LOGGER = Logger.getLogger(MainPort.class);

    /**
     * Port lookup state is static and filled by createPort; serialPort is set only when the named
     * port opens, and the polling loop uses it directly.
     */
    private static CommPortIdentifier portId;
    @SuppressWarnings("rawtypes")
    private static Enumeration portList;
    private static SerialPort serialPort;

    private static PortConfiguration portConfigurator;
    
    private String defaultPort;
    /**
     * The polling loop runs while this is true; once it ends, the constructor waits two seconds
     * and closes the port.
     */
    private boolean doCommunication = true;
    private DBManager dbmanager;
    /**
     * One frame builder shared by every terminal: each setOrder replaces address, code and data,
     * so the frame sent at the end of a terminal's turn is whatever was set last.
     */
    private Order composeOrder;
    private Router rt;
    private SerialPortCommunicator spc;
    
    /**
     * serialEvent picks an entry by position (address minus 17), so entry 0 must be the terminal
     * at address 17, entry 1 the one at 18, and so on.
     */
    private List<TerminalCommonInterface> terminals = new ArrayList<TerminalCommonInterface>();

    /**
     * Size of the reply read buffer; a reply whose length byte exceeds it makes the copy in
     * serialEvent throw, and the reply is only logged.
     */
    private int maxIncommingLength = 30;

    /**
     * Pause after sending, chosen per terminal each turn: afterDataSendTime for answer, clock,
     * volume and loading frames, afterCallSendTime for a plain poll.
     */
    private int afterSendTime;

    /**
     * Defaults in milliseconds, as passed to Thread.sleep; the constructor overwrites all six
     * timing fields from the server configuration.
     */
    private int afterRTSTrueTime = 2;
    
    private int afterRTSFalseTime = 2;
    
    private int afterCallSendTime = 3;
    
    private int afterDataSendTime = 35;
    
    private int beforeReadTime = 5;
    
    private int cycleTime = 35;
    
    /**
     * Set during each terminal's turn just before data events are enabled, and read by
     * serialEvent.
     */
    private InputStream inputStream;
    
    private ApplicationContext ctx;

    public MainPort(String comPort, ServerConfiguration sConf, String volume, boolean guiTool, boolean debug, ApplicationContext ctx) {
        this.ctx = ctx;
        defaultPort = sConf.getDefaultPort();

        
        // The argument overrides the configured port only when it starts with com, COM or /dev/.
        // For example, COM3 or /dev/ttyS1 is used, while ttyS1 or null keeps the configured
        // default.
        if ((comPort != null) && (comPort.startsWith("com") || comPort.startsWith("COM") || comPort.startsWith("/dev/"))) {
            defaultPort = comPort;
        }
        
        comPort = null;
        
        afterRTSTrueTime = sConf.getAfterRTSTrueTime();
        afterRTSFalseTime = sConf.getAfterRTSFalseTime();
        afterCallSendTime = sConf.getAfterCallSendTime();
        afterDataSendTime = sConf.getAfterDataSendTime();
        beforeReadTime = sConf.getBeforeReadTime();
        cycleTime = sConf.getCycleTime();

        LOGGER.info("Vytvarim komponenetu odpovednou za komunikaci s databazi");
        // DBManager is built from beans.xml on the classpath, with placeholders taken from
        // jdbc.properties in the working directory; postProcessBeanFactory must run before getBean
        // so the bean receives the resolved values.
        XmlBeanFactory beanFactory = new XmlBeanFactory(new ClassPathResource("beans.xml"));     
        PropertyPlaceholderConfigurer cfg = new PropertyPlaceholderConfigurer( );    
        cfg.setLocation(new FileSystemResource("jdbc.properties"));
        cfg.postProcessBeanFactory( beanFactory );

        dbmanager = (DBManager)beanFactory.getBean("DBManager");        
        
        LOGGER.info("Pouzivam casovani: " + afterRTSTrueTime + "_" + afterRTSFalseTime + "_" + afterCallSendTime + "_" + afterDataSendTime + "_" + beforeReadTime + "_" + cycleTime);

        LOGGER.info("Nacitam adresy terminalu z databaze");
        // The Router is used only to load the terminal list and is dropped right after.
        rt = new Router(dbmanager, sConf.getInstanceNumber(), sConf.getResetAfter(), volume);
        terminals = rt.getTerminalAdresses();
        
        rt = null;
        
        LOGGER.info("Staruji odesilatele pozadavku...");
        portConfigurator = new PortConfiguration();
        this.composeOrder = new Order(sConf.getserverAddress());

        LOGGER.info("Nacitam globalni nastaveni programu...");
        GlobalSetting gs = new GlobalSetting(dbmanager);

        // Each terminal receives the context, database manager and global settings before init is
        // called, then its printer; with the GUI tool enabled, TerminalOrbisStrip2Chip terminals
        // also get a GUITool chip listener.
        for (TerminalCommonInterface tci : terminals ) {

            tci.setApplicationContext(ctx);
            
            tci.setDBManager(this.dbmanager);
            tci.setGlobalSetting(gs);
            
            tci.init();
            
            tci.setPrinter(sConf.getPrinter(), "/dev/lp0");
            if (guiTool && tci instanceof TerminalOrbisStrip2Chip) ((TerminalOrbisStrip2Chip) tci).addChipListener(new GUITool());
            
        }

        // Writes the running VERSION into the verze table; a failed update is logged only at debug
        // level, so startup continues without a database.
        Statement stm = dbmanager.getStatement();
        try {
            stm.executeUpdate("UPDATE verze set ur = + '" + VERSION +"'");
        } catch (SQLException e) {
            LOGGER.debug("Neni spojeni s databazi",e);
        }
        finally {
            try {stm.close();} catch (SQLException sqle) {}
            stm = null;
        }

        // If the port is not found or is in use, the constructor ends here and no polling happens.
        if (createPort()){

            spc = new SerialPortCommunicator(serialPort);
            spc.setDebug(debug);

            try {
                // Registers this object for port events; if a listener is already registered, only
                // an error is logged.
                serialPort.addEventListener(this);
            } catch (TooManyListenersException ex) {
                LOGGER.error("Prilis mnoho posluchacu");
            }

            Calendar cal = Calendar.getInstance();
            int cycle = 0;

            while (doCommunication) {
                
                cycle++;
                // database time in millis, 0 when the database is unreachable
                long dbTime = 1;
                // The database clock is read only when cycle reaches 100. A successful read resets
                // cycle to 1, so the next read comes 99 cycles later; a failed read leaves it at
                // 100, so the next try comes at 200. On all other cycles dbTime stays 1, which
                // triggers neither the no-database text nor a clock update.
                if (cycle % 100 == 0) {
                    Statement stm2 = this.dbmanager.getStatement();
                    ResultSet rs = null;
                    try {
                        rs = stm2.executeQuery("SELECT NOW() as now");
                        rs.first();
                        // Adds the millis of the date part and the millis of the time part of
                        // NOW() to form one timestamp.
                        dbTime = java.sql.Date.valueOf(rs.getDate("now").toString()).getTime() + rs.getTime("now").getTime();
                        cycle = 1;
                    }
                    catch (SQLException sqle) {
                        LOGGER.debug("Neni spojeni s databazi");
                        dbTime = 0;
                    }
                    finally {
                        if (rs != null) try{rs.close();} catch (Exception e){}
                        rs = null;
                        try {stm2.close();} catch (SQLException sqle) {}
                        stm2 = null;
                    }
                }

                for (TerminalCommonInterface tci : terminals) {

                    // After a failed clock read, rows 1 and 3 get the no-database text; the rows
                    // are sent only when the terminal has an answer pending.
                    if (dbTime == 0){
                        tci.getDisplay().setEXPosition("Neni databaze", 1);
                        tci.getDisplay().setEXPosition("Neni databaze", 3);
                    }

                    // A pending version request puts the terminal name and VERSION on rows 1 and 3
                    // and marks an answer as pending, so both go out later in this same turn.
                    if (tci.isSendVersion()){

                        tci.getDisplay().setEXPosition("Term: " + tci.getTerminalName(), 1);
                        tci.getDisplay().setEXPosition("Verze: " + VERSION, 3);

                        tci.setHasAnswer(true);
                        tci.setSendVersion(false);
                    }
                    
                    // RTS stays high from here through the frame and the afterSendTime pause, then
                    // drops before the reply is awaited.
                    serialPort.setRTS(true);

                    try { Thread.sleep(this.afterRTSTrueTime); }
                    catch(Exception e){}

                    if (tci.getHasAnswer()){

                        afterSendTime = afterDataSendTime;

                        if (tci.getHasTerminalDisplay()){


                            // Fixed pause after each display command, independent of the
                            // configured timings.
                            int afterDisplaySet = 35;

                            // Logout and clear each send a one-byte command (Ek, Ec) immediately;
                            // logout also calls nullDisplay on the display model.
                            if (tci.getDisplay().getLogout()){

                                byte[] bt = new byte[1];
                                bt[0] = 4;
                                composeOrder.setOrder(tci.getAdress(), "Ek", bt);
                                tci.getDisplay().setLogout(false);
                                tci.getDisplay().nullDisplay();
                                spc.sendMessage(composeOrder.getByteOrder());
                                bt = null;

                                try { Thread.sleep(afterDisplaySet); }
                                catch(Exception e){}
                            }

                            if (tci.getDisplay().getClear()){

                                byte[] bt = new byte[1];
                                bt[0] = 4;
                                composeOrder.setOrder(tci.getAdress(), "Ec", bt);
                                tci.getDisplay().setClear(false);
                                spc.sendMessage(composeOrder.getByteOrder());
                                bt = null;

                                try { Thread.sleep(afterDisplaySet); }
                                catch(Exception e){}
                            }



                            // Rows are numbered from 1 to getDisplaySize; only rows holding text
                            // are sent, as one E frame each.
                            for (int i = 1; i <= tci.getDisplay().getDisplaySize(); i++) {

                                if (tci.getDisplay().getEXPosition(i)!= null) {

                                    byte[] bt = tci.getDisplay().getFinalizedEXPosition(i);
                                    composeOrder.setOrder(tci.getAdress(), "E", bt);
                                    bt = null;

                                    spc.sendMessage(composeOrder.getByteOrder());
                                    try { Thread.sleep(afterDisplaySet); }
                                    catch(Exception e){}
                                }

                            }
                        }

                        if (debug) LOGGER.debug("Posilam potvrzeni do terminal");

                        byte[] b1 = new byte[4];
                        int numberBeeps = 1;
                        b1[0] = 1;
                        b1[1] = tci.getSegment();
                        b1[2] = 1;
                        b1[3] = 5;

                        // Only segments 1 to 9 use the terminal's meal beep count; any other
                        // segment beeps once.
                        if ((tci.getSegment() > 0) && (tci.getSegment() < 10)) {
                            numberBeeps = tci.getMealBeep();
                        }

                        // fixed-length answer, unused beep slots stay zero
                        byte[] returnOrder = new byte[14];
                        System.arraycopy(b1, 0, returnOrder, 0, b1.length);

                        byte[] b2 = new byte[2];
                        b2[1] = 1;

                        // Each beep is a pair (beep length, 1) placed after the 4-byte header, so
                        // the 14-byte buffer holds at most five pairs. Example: numberBeeps 2 and
                        // beep length 0x82 give bytes 4 to 7 as 82 01 82 01, and bytes 8 to 13
                        // stay 0.
                        for (int bIn = 0; bIn < numberBeeps; bIn++) {

                            b2[0] = tci.getBeepLength();
                            System.arraycopy(b2, 0, returnOrder, b1.length + (bIn * 2), 2);
                            LOGGER.debug("Pridavam piskani");
                        }

                        // hasAnswer is cleared once the answer is built; serialEvent sets it again
                        // after the next reply.
                        composeOrder.setOrder(tci.getAdress(), "I", returnOrder);
                        tci.setHasAnswer(false);
                        b1 = null;
                        b2 = null;
                        returnOrder = null;


                    }else{

                        // While serialEvent holds this terminal's lock, a loading message is sent
                        // instead of a clock or poll frame.
                        if (!tci.getLock()){


                            // A volume other than -1 is sent once as an Eh frame, right away with
                            // its own pause, and then reset to -1; the clock or poll frame below
                            // still follows in this turn.
                            if (tci.getVolume().compareTo("-1") != 0) {

                                LOGGER.info("Nastavuji hlasitost piskani");

                                try {
                                    this.composeOrder.setOrder(tci.getAdress(), "Eh", tci.getDisplay().finalizeByteArray(tci.getVolume().getBytes("Windows-1250")));
                                } catch (UnsupportedEncodingException ex) {
                                    java.util.logging.Logger.getLogger(MainPort.class.getName()).log(Level.SEVERE, null, ex);
                                }

                                tci.setVolume("-1");
                                
                                spc.sendMessage(composeOrder.getByteOrder());

                                try { Thread.sleep(afterDataSendTime); }
                                catch(Exception e){}

                            }

                            // The database time is shifted by the zone's raw offset before the
                            // calendar fields are read; no daylight-saving offset is added.
                            TimeZone tz = TimeZone.getDefault();
                            cal.setTimeInMillis(dbTime + tz.getRawOffset());

                            // A dbTime above 1 means the clock was read successfully in this very
                            // cycle; the time is then set at most once per getTimeSetInterval for
                            // each terminal.
                            if (dbTime > 1 && (tci.getLastClockSetTime() + sConf.getTimeSetInterval()) < cal.getTimeInMillis()) {

                                // Maps Calendar's Sunday-first week to 1 for Monday through 7 for
                                // Sunday.
                                int dayOfWeek = 0;
                                if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                                    dayOfWeek = 7;
                                } else {
                                    dayOfWeek = (cal.get(Calendar.DAY_OF_WEEK) - 1);
                                }
                                // Builds 14 digits: two-digit year, month, day, weekday, hour,
                                // minute and second. Example: a Monday at 14:05:09 ends in
                                // 01140509.
                                String timeSet = ("" + cal.get(Calendar.YEAR)).substring(2, 4)
                                        + StringConvertor.addZerosTo2("" + (cal.get(Calendar.MONTH) + 1))
                                        + StringConvertor.addZerosTo2("" + cal.get(Calendar.DAY_OF_MONTH))
                                        + StringConvertor.addZerosTo2("" + dayOfWeek)
                                        + StringConvertor.addZerosTo2("" + cal.get(Calendar.HOUR_OF_DAY))
                                        + StringConvertor.addZerosTo2("" + cal.get(Calendar.MINUTE))
                                        + StringConvertor.addZerosTo2("" + cal.get(Calendar.SECOND));


                                tci.setLastClockSetTime(cal.getTimeInMillis());
                                LOGGER.debug("Cekam, nez nastavim cas");
                                byte[] bt = null;
                                try {
                                    bt = tci.getDisplay().finalizeByteArray(timeSet.getBytes("Windows-1250"));
                                } catch (UnsupportedEncodingException ex) {
                                    java.util.logging.Logger.getLogger(MainPort.class.getName()).log(Level.SEVERE, null, ex);
                                }
                                composeOrder.setOrder(tci.getAdress(), "ET", bt);
                                bt = null;

                                afterSendTime = afterDataSendTime;

                            } else {

                                // Plain poll: a U frame with a single zero byte, followed by the
                                // shorter afterCallSendTime pause.
                                byte[] bt = new byte[1];
                                bt[0] = 0;
                                composeOrder.setOrder(tci.getAdress(), "U", bt);

                                bt = null;
                                afterSendTime = afterCallSendTime;
                            }

                        } else {

                            // addCycles is called once for each turn spent in this locked state.
                            try {
                                this.composeOrder.setOrder(tci.getAdress(), "Er", tci.getDisplay().finalizeByteArray("Nacitam data...".getBytes("Windows-1250")));
                            } catch (UnsupportedEncodingException ex) {
                                java.util.logging.Logger.getLogger(MainPort.class.getName()).log(Level.SEVERE, null, ex);
                            }
                            
                            afterSendTime = afterDataSendTime;
                            tci.addCycles();
                            
                        }
                        
                    }

                    // On a request for old data, the stored previous frame is sent again unless
                    // its code byte at index 2 is U; in that case the current frame goes out. The
                    // stored frame is not replaced on this path. Otherwise the current frame is
                    // sent and kept as the new stored frame.
                    if (tci.getRequestOldData()){
                        if (tci.getCommByte()[2] == (byte)'U' ) spc.sendMessage(composeOrder.getByteOrder());
                        else spc.sendMessage(tci.getCommByte());
                        tci.setRequestOldData(false);
                    } else {
                        spc.sendMessage(composeOrder.getByteOrder());
                        tci.setCommByte(composeOrder.getByteOrder());
                    }

                    try { Thread.sleep(afterSendTime); }
                    catch(Exception e){}
                    
                    serialPort.setRTS(false);

                    try { Thread.sleep(afterRTSFalseTime); }
                    catch(Exception e){}

                    // Each turn fetches the port's input stream into the shared field and enables
                    // data events; the reply itself is handled in serialEvent, not here.
                    try { inputStream = serialPort.getInputStream(); }
                    catch (IOException ioe){ LOGGER.error("Chyba pri vytvareni input streamu"); }

                    serialPort.notifyOnDataAvailable(true);


                    try { inputStream.close(); }
                    catch (IOException ioe){ LOGGER.error("Nepodarilo se uzavrit input stream"); }

                    // cycleTime is the pause before the next terminal's turn.
                    try { Thread.sleep(cycleTime); }
                    catch(Exception e){}


                }
            }

            try { Thread.sleep(2000);}
            catch(Exception e){}

            LOGGER.info("Zaviram seriovy port");
            serialPort.close();
        }

    }

    /**
     * Scans every port the library reports and opens the serial one whose name equals defaultPort,
     * with a 2000 ms timeout, then applies baud, data bits, stop bits and parity from
     * PortConfiguration. Returns true when that port opened; if setting the parameters fails, only
     * an error is logged and true is still returned.
     */
    private boolean createPort () {

        boolean portFound = false;
        portList = CommPortIdentifier.getPortIdentifiers();
        while ( portList.hasMoreElements() ) {
            portId = (CommPortIdentifier) portList.nextElement();
            if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                if (portId.getName().equals(this.defaultPort)) {
                    
                    portFound = true;
                    LOGGER.info("Nalezen port: " + this.defaultPort);

                    try {
                            serialPort = (SerialPort) portId.open("GalriRex", 2000);
                    } catch (PortInUseException e) {
                            LOGGER.error("Bohuzel port je jiz vyuzivan.");
                            portFound = false;
                            // A port in use clears the flag, and the scan goes on with the next
                            // identifier.
                            continue;
                    }

                    try {
                                    serialPort.setSerialPortParams(portConfigurator.getBaud(),
                                    portConfigurator.getDataBits(),
                                    portConfigurator.getStopBits(),
                                    portConfigurator.getParity());
                    } catch (UnsupportedCommOperationException e) {
                            LOGGER.error("Chyba pri nastavovani portu. Port takovou hodnotu nepodporuje", e);
                    }
                }
            }
        }
        
        if (!portFound) {
            LOGGER.error("port " + this.defaultPort + " nebyl nalezen, nebo je zablokovan. Overte take, zda mate na port prava. Pokud jste je nenastavovali zkuste chmod 777 /dev/ttyS0 (resp. jiny port).");
        }
        
        return portFound;
    }

    /**
     * Called by the serial library for port events; only DATA_AVAILABLE is handled, and every
     * other type is ignored. The reply is read from the inputStream field set by the polling loop.
     */
    @Override
    public void serialEvent(SerialPortEvent event) throws RuntimeException {
        switch (event.getEventType()) {
          case SerialPortEvent.BI:
          case SerialPortEvent.OE:
          case SerialPortEvent.FE:
          case SerialPortEvent.PE:
          case SerialPortEvent.CD:
          case SerialPortEvent.CTS:
          case SerialPortEvent.DSR:
          case SerialPortEvent.RI:
          case SerialPortEvent.OUTPUT_BUFFER_EMPTY:
            break;

          case SerialPortEvent.DATA_AVAILABLE:
              byte[] readBuffer = new byte[this.maxIncommingLength];
              
                // Waits beforeReadTime so more of the reply has arrived before the single read
                // call.
                try { Thread.sleep(this.beforeReadTime); }
                catch(Exception e){}

              try {
                
                  inputStream.read(readBuffer);
                  

                  // Byte 1 is the frame's total length, in the same layout Order writes: address,
                  // length, code, data, CRC. Bytes are signed, so values 0x80 and above are
                  // negative and, like 0 or 1, end handling here.
                  int length = readBuffer[1];

                  if (length < 2) break;

                  byte[] b3 = new byte[length];
                  // A length above maxIncommingLength makes this copy throw, and the reply is then
                  // only logged.
                  System.arraycopy(readBuffer, 0,b3,0,length);
                  // The hex text has two characters per byte, so ord.length() is twice the frame
                  // length.
                  String ord = StringConvertor.toHexString(b3);


                  if (!CrcUtils.isCorrect(ord)) {

                      LOGGER.error("CRC kod nesouhlasi. Prikaz byl pravdepodobne poskozen pri prenosu nebo je neuplny. Zkontrolujte linku, prevodnik a predevsim casovani: " + ord + " [" + ord.length() + "]");

                  } else {

                      LOGGER.info("CRC kod souhlasi. Prikaz byl prijat a bude zpracovavan. Prijato " + ord);

                      if (ord.length() < 20) LOGGER.debug("Prikaz ma delku jen: " + ord.length());

                      // Hex characters 16 and 17 are byte 8 of the frame, read as the sending
                      // terminal's address.
                      int sourceAdress = Integer.parseInt(ord.substring(16,18),16);


                      // The position is the address minus 17: address 17 gives entry 0, address 20
                      // gives entry 3. A mismatch is only logged, and the entry found is still
                      // used; an address outside the list throws and is logged by a catch below.
                      TerminalCommonInterface tempTerminal = this.terminals.get(sourceAdress-17);

                      if (tempTerminal.getAdress() != sourceAdress) {
                          LOGGER.fatal("Nesouhlasi adresy terminalu. Kriticka chyba.");
                      }else {
                          LOGGER.debug("Rovnaji se");
                      }

                      // Byte 7 of the frame, as two hex characters, is handed to the terminal
                      // before doAction.
                      tempTerminal.setStrReader(ord.substring(14,16));

                      // The lock is held while doAction runs; during that time the polling loop
                      // sends this terminal the loading message.
                      tempTerminal.setLock(true);

                      int orderResult = -1;
                      tempTerminal.setRequestOldData(false);
                      // The terminal receives the raw read buffer, not the trimmed copy.
                      orderResult = tempTerminal.doAction(readBuffer);


                      // Each handled result marks an answer as pending: -4 asks the loop to resend
                      // the stored frame, -2 and 0 set beep length 0x88, 1 sets 0x82, and -1 shows
                      // the data-error text on rows 1 and 3. Any other result leaves these flags
                      // unchanged.
                      switch (orderResult) {


                          case -4 : {
                              LOGGER.info("Zadost o poslani starych dat");
                              tempTerminal.setRequestOldData(true);
                              tempTerminal.setHasAnswer(true);
                              break;
                          }

                          case -2 : {
                              LOGGER.debug("Sberac chybovych hlaseni pro vypis na terminal - obvykle pri tlacitku");
                              tempTerminal.setBeepLength((byte) 0x88);
                              tempTerminal.setHasAnswer(true);
                              break;
                          }

                          case -1 : {
                              LOGGER.warn("Prikaz byl pravdepodobne poskozen. Pro vice informaci prepnete logger do modu debug");
                              tempTerminal.setHasAnswer(true);

                              tempTerminal.getDisplay().nullDisplay();
                              tempTerminal.getDisplay().setEXPosition("Chyba dat", 3);
                              tempTerminal.getDisplay().setEXPosition("Chyba dat", 1);

                              break;
                          }

                          case 0 : {
                              LOGGER.debug("Signal rozpoznan jako prikaz, ale cip nenalezen v databazi, nebo nema uzivatel platnou objednavku");

                              tempTerminal.setBeepLength((byte) 0x88);
                              tempTerminal.setHasAnswer(true);
                              break;
                          }

                          case 1: {
                              LOGGER.debug("Signal rozpoznan jako prikaz a uspesne zpracovan");
                              tempTerminal.setBeepLength((byte) 0x82);
                              tempTerminal.setHasAnswer(true);
                              break;
                          }
                      }

                      tempTerminal.setLock(false);
                      tempTerminal = null;
                  }

                  b3 = null;
                  ord = null;
              }catch (IOException ioe){
                  LOGGER.fatal("Chyba pri nacitani prikazu.", ioe);
              } catch (java.lang.ArrayIndexOutOfBoundsException aioobe) {
                  LOGGER.debug("Chyba pri zpracovani prikazu.", aioobe);
              } catch (Exception e) {
                  LOGGER.fatal("Chyba pri zpracovani prikazu.", e);
              } finally {
                  readBuffer = null;
              }
          
            break;
          default: break;
        }
    }
}
