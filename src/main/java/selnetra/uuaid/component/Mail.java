/*
 * Sends one plain-text mail, with optional file attachments, over SMTP with SSL through JavaMail.
 * The constructors register content handlers and take the login, and addAttachment and setBody
 * fill the message. send then builds a Session with this object as its Authenticator, so JavaMail
 * calls getPasswordAuthentication for the stored login. Attachments stay in one shared multipart
 * across sends, while the text body is added and removed inside each send.
 */
package selnetra.uuaid.component;

import selnetra.uuaid.Constant;

import java.util.Date;
import java.util.Properties;

import javax.activation.CommandMap;
import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.activation.MailcapCommandMap;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class Mail extends Authenticator {
    // The system properties uuaid.smtp.host and uuaid.smtp.port point the mail at another server.
    private String m_Host = System.getProperty("uuaid.smtp.host", "mail.example");
    private String m_Port = System.getProperty("uuaid.smtp.port", "465");
    /**
     * Both port fields read the same property, so setting uuaid.smtp.port to 587 moves the plain
     * port and the SSL socket port together.
     */
    private String m_Sport = System.getProperty("uuaid.smtp.port", "465");

    /**
     * User and password have no setters, so only the two-argument constructor makes them
     * non-empty. Without them, send returns false.
     */
    private String m_User = "";
    private String m_Pass = "";
    private String m_From = "feedback@mail.example";
    private String[] m_To = {"feedback@mail.example"};
    private String m_Subject = Constant.Email_Subject;
    private String m_Body = "";
    private boolean m_Debuggable = false;
    private boolean m_Auth = true;
    /**
     * Shared by addAttachment and send. Attachments added here are never removed.
     */
    private Multipart m_Multipart = new MimeMultipart();

    public Mail() {
        // Registers handlers for these MIME types in the process-wide default command map. Each
        // new Mail adds them again.
        MailcapCommandMap mc = (MailcapCommandMap) CommandMap.getDefaultCommandMap();
        mc.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
        mc.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
        mc.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
        mc.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
        mc.addMailcap("message/rfc822;; x-java-content-handler=com.sun.mail.handlers.message_rfc822");
        CommandMap.setDefaultCommandMap(mc);
    }

    public Mail(String user, String pass) {
        this();
        m_User = user;
        m_Pass = pass;
    }

    /**
     * Returns false and sends nothing when the login, sender, subject or body is empty or there
     * are no recipients. Otherwise it returns true after Transport.send. Failures, such as a
     * malformed address or a refused connection, are thrown rather than returned as false.
     */
    public boolean send() throws Exception {
        Properties props = setProperties();
        if (!m_User.equals("") && !m_Pass.equals("") && m_To.length > 0 && !m_From.equals("") && !m_Subject.equals("") && !m_Body.equals("")) {
            Session session = Session.getInstance(props, this);
            MimeMessage msg = new MimeMessage(session);
            msg.setFrom(new InternetAddress(m_From));
            InternetAddress[] addressTo = new InternetAddress[m_To.length];
            for (int i = 0; i < m_To.length; i++) {
                addressTo[i] = new InternetAddress(m_To[i]);
            }
            msg.setRecipients(Message.RecipientType.TO, addressTo);
            msg.setSubject(m_Subject);
            msg.setSentDate(new Date());
            BodyPart messageBodyPart = new MimeBodyPart();
            messageBodyPart.setText(m_Body);
            // The text body is appended after any parts already added, so attachments must be
            // added before send. It is taken out again after, so a second send has one body.
            m_Multipart.addBodyPart(messageBodyPart);
            try {
                msg.setContent(m_Multipart);
                msg.saveChanges();
                Transport.send(msg);
            } finally {
                m_Multipart.removeBodyPart(messageBodyPart);
            }
            return true;
        } else {
            return false;
        }
    }

    public void addAttachment(String filename) throws Exception {
        BodyPart messageBodyPart = new MimeBodyPart();
        // The file is read when send writes the message, so a bad path fails there, not here.
        DataSource source = new FileDataSource(filename);
        messageBodyPart.setDataHandler(new DataHandler(source));
        // The name is used exactly as given, directory part included.
        messageBodyPart.setFileName(filename);
        m_Multipart.addBodyPart(messageBodyPart);
    }

    @Override
    public PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(m_User, m_Pass);
    }

    private Properties setProperties() {
        Properties props = new Properties();
        props.put("mail.smtp.host", m_Host);
        props.put("mail.smtp.port", m_Port);
        // The server takes SMTP over SSL on that port.
        props.put("mail.smtp.socketFactory.port", m_Sport);
        // With fallback off, a failed SSL connection is not retried over a plain socket.
        props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
        props.put("mail.smtp.socketFactory.fallback", "false");

        if (m_Debuggable) {
            props.put("mail.debug", "true");
        }
        if (m_Auth) {
            // With mail.smtp.auth set, JavaMail logs in with the pair from
            // getPasswordAuthentication.
            props.put("mail.smtp.auth", "true");
        }
        return props;
    }

    public String getBody() {
        return m_Body;
    }

    /**
     * The body must be non-empty before send, or send returns false.
     */
    public void setBody(String body) {
        m_Body = body;
    }

    public void setFrom(String from) {
        m_From = from;
    }
}
