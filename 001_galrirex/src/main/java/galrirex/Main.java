/*
 * Starts the program: it sets up logging and a Spring context, reads the serial port name and
 * flags from the command line, loads numeric timing and addressing settings from an XML file into
 * a ServerConfiguration, and then may start a GUI tool thread and the port communication. Help and
 * version flags end the process before the configuration file is read. The port name, volume, GUI
 * and debug flags are all handed to MainPort together with the Spring context, so constructing
 * MainPort is where control leaves this class.
 */
package galrirex;

import java.io.File;

import javax.swing.UIManager;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import galrirex.comm.MainPort;
import galrirex.comm.ServerConfiguration;
import galrirex.gui.GUITool;

public class Main {

    private static Logger logger = Logger.getLogger(Main.class);
    /**
     * Serial port name, taken from the first argument; it stays null when no argument is given.
     */
    private static String comPort;
    /**
     * Volume kept as text for MainPort; "-1" means no --setvol or -s flag was passed.
     */
    private static String volume = "-1";

    public static void main(String[] args) {
        DOMConfigurator.configure("src/log4j.xml"); //načte kofigurace loggeru

        // The context is built before any argument is checked, so even --help and --version load
        // beans.xml first; it is later passed on to MainPort.
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("classpath:beans.xml");

        logger.info("Startuji Universal Router ve verzi " + MainPort.VERSION + " ...");
        //Získání argumentů z příkazové řádky
        try {
            // The first argument is always taken as the port, whatever it is, so the port must
            // come before any flag; with no arguments the index access throws, help is printed and
            // comPort stays null.
            comPort = args[0];
        } catch (Exception e) {
            printHelp();
            logger.warn("Nebyl definovan zadny komunikacni port. Pouziji vychozi nastaveni");
        }
        if (findArgs(args, "--help") > -1 || findArgs(args, "-h") > -1) {
            printHelp();
            System.exit(0);
        }
        //vypise verzi a ukonci aktualni instanci
        if (findArgs(args, "--version") > -1 || findArgs(args, "-v") > -1) {
            logger.info("Program GalriRex ve verzi " + MainPort.VERSION);
            logger.info("Koncim program GalriRex...");
            System.exit(0);
        }
        //volume
        if (findArgs(args, "--setvol=") > -1 || findArgs(args, "-s=") > -1) {
            // The long form is looked up first, so if both forms are present the long one wins.
            int ind = findArgs(args, "--setvol=");
            if (ind < 0) {
                ind = findArgs(args, "-s=");
            }
            // Takes everything after the first '=': "--setvol=7" gives "7". The text is not
            // checked as a number here.
            volume = args[ind].substring(args[ind].indexOf('=') + 1);
        } else {
            volume = "-1";
        }


        //spusti se komunikace (defaultne, lze vypnout argumentem)
        boolean urComm = true;
        //standartne se nespusti GUI tool (lze zapnout podle argumentu)
        boolean guiTool = false;
        //standartne se nenacitaj debug data (lze zapnout podle argumentu)
        boolean debug = false;

        //v grafickem modu zkusi nastavit vzhled Windows
        if (findArgs(args, "--guitool") > -1 || findArgs(args, "-g") > -1) {
            try {
                // Set before the GUI thread is created so its components pick up this look and
                // feel.
                UIManager.setLookAndFeel(
                    "com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
            } catch (Exception e) {
                logger.debug("WindowsLookAndFeel neni k dispozici, zustane metal");
            }
            guiTool = true;
        }

        //Vypne realny OutOfService vysilacky.
        if (findArgs(args, "--nocomm") > -1 || findArgs(args, "-n") > -1) {
            logger.info("********Bez komunikace********");
            urComm = false;
        }

        //Zapne logovani vsech udalosti.
        if (findArgs(args, "--debug") > -1 || findArgs(args, "-d") > -1) {
            logger.info("Zapínám debugování všech událostí");
            debug = true;
        }

        logger.debug("Zaciname prenaset");
        SAXReader confReader = new SAXReader(false);
        confReader.setIgnoreComments(true); //komentare v konfiguraci se nectou
        confReader.setStripWhitespaceText(true); //prazdne znaky v textu se orezou
        File confFile = new File("src/conf.xml");

        try {
            Document confXML = confReader.read(confFile);
            // instanceNumber and serverAddress are attributes of the root element while the rest
            // are child elements; serverAddress is parsed as a byte, so it must lie in -128..127,
            // and timeSetInterval as a long. Only DocumentException from reading the file is
            // caught below, so a missing element or non-numeric text ends main with an exception.
            ServerConfiguration sConf = new ServerConfiguration(
                    Integer.valueOf(confXML.getRootElement().element("afterRTSTrueTime").getText()),
                    Integer.valueOf(confXML.getRootElement().element("afterRTSFalseTime").getText()),
                    Integer.valueOf(confXML.getRootElement().element("afterCallSendTime").getText()),
                    Integer.valueOf(confXML.getRootElement().element("afterDataSendTime").getText()),
                    Integer.valueOf(confXML.getRootElement().element("beforeReadTime").getText()),
                    Integer.valueOf(confXML.getRootElement().element("cycleTime").getText()),
                    Integer.valueOf(confXML.getRootElement().element("printer").getText()),
                    Integer.valueOf(confXML.getRootElement().element("resetAfter").getText()),
                    Integer.valueOf(confXML.getRootElement().element("maxIncommingLength").getText()),
                    confXML.getRootElement().element("defaultPort").getText(),
                    Integer.valueOf(confXML.getRootElement().attributeValue("instanceNumber")),
                    Long.valueOf(confXML.getRootElement().element("timeSetInterval").getText()),
                    Byte.valueOf(confXML.getRootElement().attributeValue("serverAddress"))
                    );
            logger.info("Nastaveno cislo instance na " + sConf.getInstanceNumber());
            // Dropping these references lets the parsed document be garbage-collected once sConf
            // holds the values.
            confReader = null;
            confFile = null;
            confXML = null;

            //nastartuje GUI ToolBox pokud je to v zadanych argumentech
            if (guiTool) {
                // The GUI gets its own thread and is started before MainPort, so it is already
                // running while MainPort is constructed.
                Thread gui = new Thread(new GUITool());
                gui.start();
            }

            if (urComm){
                // With --nocomm or -n MainPort is never created, leaving only the GUI thread, if
                // one was started.
                new MainPort(comPort, sConf, volume, guiTool, debug, context);
            }
        } catch (DocumentException e) {
            logger.error("Chyba pri nacitani nastaveni", e);
        }

    }

    private static void printHelp() {
        System.out.println("-----------------------------");
        System.out.println("Pro spusteni programu zadejte port '/dev/ttySO','COM1'");
        System.out.println("-h --help                   napoveda ke spusteni programu GalriRex");
        System.out.println("-v --version                vypsani verze programu");
        System.out.println("-n --nocomm                 spusteni bez vlastni komunikace");
        System.out.println("-g --guitool                spusteni UR v grafickem modu (GUITool)");
        System.out.println("-d --debug                  Krome systemovych debug hlasek se loguji take vsechny vyzvy");
        System.out.println("-s=[0-9] --setvol=[0-9]     nastaveni hlasitosti na vsech terminalech");
        System.out.println("-----------------------------");
    }

    /**
     * Returns the index of the first argument that equals arg ignoring case or starts with it
     * (case-sensitive), else -1. The prefix test is what lets "-s=" match "-s=5", but it also
     * means "-d" matches any argument beginning with -d; for args {"COM1","-g"} a search for "-g"
     * gives 1.
     */
    private static int findArgs(String[] args, String arg) {
        for (int i = 0; i < args.length; i++) {
            if(args[i].equalsIgnoreCase(arg) || args[i].startsWith(arg)){
                return i;
            }
        }
        return -1;
    }
}
