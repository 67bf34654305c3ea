/*
 * Runs InitServlet.init against a local GreenMail SMTP server and checks the stored version, the
 * single start mail, and that destroy ends the timer thread that init started. Only the provozovna
 * 1 supplier row is expected in the mail body; with no supplier rows the info text begins with
 * 'Jidelna: Nezname'.
 */
package cz.tortalin.zw.icant.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.tortalin.zw.icant.IcantTestBase;

import java.util.Set;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/** Start aplikace: verze do tabulky verze a informacni mail o jidelne (mail.example -> 127.0.0.1). */
class InitServletTest extends IcantTestBase {

    @Test
    void initWritesVersionAndSendsStartMail() throws Exception {
        // Emptying the version first lets the later check show that init wrote it.
        jdbc.update("UPDATE verze SET iCanteen = ''");
        jdbc.update("DELETE FROM dodavatel");
        jdbc.update("INSERT INTO dodavatel (provozovna, nazev, ulice, obec) VALUES (0, 'Jina', 'X', 'Y'),"
                + " (1, 'Jidelna Sever', 'Polni 3', 'Brno')");
        GreenMail smtp = new GreenMail(new ServerSetup(25, "127.0.0.1", "smtp"));
        smtp.setUser("app@mail.example", "MAIL_PASSWORD");
        smtp.start();
        // These are the threads alive before init; only Timer- threads not in this set are waited
        // on below.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        InitServlet servlet = new InitServlet();
        try {
            servlet.init();
            assertEquals(InitServlet.VERSION, jdbc.queryForObject("SELECT iCanteen FROM verze", String.class));
            MimeMessage[] mails = smtp.getReceivedMessages();
            assertEquals(1, mails.length);
            assertEquals("Start aplikace iCanteen " + InitServlet.VERSION, mails[0].getSubject());
            assertEquals("developer@dev.example", mails[0].getAllRecipients()[0].toString());
            // Removing CR and trimming keep line endings out of the comparison.
            assertEquals("Jidelna: Jidelna Sever\nUlice: Polni 3\nObec: Brno",
                    GreenMailUtil.getBody(mails[0]).replace("\r", "").trim());
        } finally {
            smtp.stop();
        }
        servlet.destroy(); // destroy zrusi denni casovac init()
        // Each new Timer- thread gets up to 5 s to end and must be dead afterwards.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t) && t.getName().startsWith("Timer-")) {
                t.join(5000);
                assertFalse(t.isAlive());
            }
        }
        jdbc.update("DELETE FROM dodavatel");
        assertTrue(new InitServlet().getInfoOnJidelna().toString().startsWith("Jidelna: Nezname"));
    }
}
