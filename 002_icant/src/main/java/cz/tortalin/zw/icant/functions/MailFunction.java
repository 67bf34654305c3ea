/*
 * Sends one plain-text mail per call through an SMTP server that requires login, reusing the
 * server, user and password given to the constructor. Each call builds a fresh session whose
 * authenticator supplies the stored credentials, and the user name also serves as the sender
 * address.
 */
package cz.tortalin.zw.icant.functions;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Odesilani mailu pres SMTP server (port 25) s prihlasenim uzivatele.
 */
public class MailFunction {

    private static final Log LOGGER = LogFactory.getLog(MailFunction.class);

    private final String server;
    private final String user;
    private final String password;

    public MailFunction(String server, String user, String password) {
        this.server = server;
        this.user = user;
        this.password = password;
    }

    public void sendMail(String subject, String body, String recipient) {
        Properties props = new Properties();
        props.put("mail.smtp.host", server);
        props.put("mail.smtp.port", "25");
        // With auth enabled, the session asks the authenticator below for credentials when it
        // connects.
        props.put("mail.smtp.auth", "true");

        Session session = Session.getInstance(props, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(user, password);
            }
        });

        try {
            MimeMessage message = new MimeMessage(session);
            message.setFrom(new InternetAddress(user));
            // parse accepts a comma-separated list, so recipient may hold several addresses.
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipient));
            message.setSubject(subject, "UTF-8");
            message.setText(body, "UTF-8");
            Transport.send(message);
            LOGGER.info("Odeslan mail: " + subject + " na adresu: " + recipient);
        } catch (MessagingException me) {
            LOGGER.error("Nepodarilo se odeslat mail: " + subject + " na adresu: " + recipient, me);
        }
    }
}
