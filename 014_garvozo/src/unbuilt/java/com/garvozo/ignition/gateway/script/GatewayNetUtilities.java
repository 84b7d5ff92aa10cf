/*
 * Sends email from gateway scripts in one of two ways: directly through JavaMail to a host given
 * as a "host[:port[:tls]]" string, or through a named SMTP settings entry handled by the gateway's
 * SmtpManager. Both _sendEmail overrides first Base64-encode the attachment bytes and turn null
 * arrays into empty lists before handing off. Any exception on either path is rethrown to scripts
 * through Py.JavaError. The direct path builds JavaMail session properties and a MimeMessage,
 * using a multipart body when the attachments line up, and then calls Transport.send.
 * getRemoteServers delegates to GanFunctions with the gateway context.
 */
package com.garvozo.ignition.gateway.script;

import com.garvozo.ignition.common.Base64;
import com.garvozo.ignition.common.script.builtin.AbstractNetUtilities;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.servlets.gateway.B64FileDataHandler;
import com.garvozo.ignition.gateway.servlets.gateway.SmtpAuthenticator;
import com.garvozo.ignition.gateway.servlets.gateway.functions.GanFunctions;
import com.garvozo.ignition.gateway.smtp.SmtpManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.servlet.ServletContext;

import org.python.core.Py;

public class GatewayNetUtilities extends AbstractNetUtilities {
    /**
     * Default read and connect timeout, in milliseconds, used by the deprecated overload because
     * that overload takes no timeout argument.
     */
    private static final int SMTP_TIMEOUT_MS = 10000;

    /**
     * Gateway context used for the servlet context, the SMTP manager and remote-server lookups.
     */
    private GatewayContext context;

    public GatewayNetUtilities(GatewayContext context) {
        super(context);
        this.context = context;
    }

    /**
     * Direct-host variant. The servlet context from the web resource manager is passed along
     * because each attachment's data handler is built with it. A null recipient array becomes an
     * empty list, so it ends in the IllegalArgumentException raised by sendEmail, wrapped for
     * Python.
     */
    @Override
    protected void _sendEmail(String smtp, String from, String subject, String body, boolean html, String[] recips, String username, String password, String priority, String[] attachNames, byte[][] attachBytes, int timeout, String[] replyTo) {
        // Null when there are no attachments or the name and byte arrays differ in length;
        // sendEmail then sends the body alone.
        List<String> attachData = encodeBase64(attachNames, attachBytes);

        try {
            sendEmail(smtp, from, subject, body, generateEmailContentType(html), toList(recips), username, password, priority, toList(attachNames), attachData, context.getWebResourceManager().getServletContext(), toList(replyTo), timeout);
        } catch (Exception ex) {
            throw Py.JavaError(ex);
        }
    }

    /**
     * Named-settings variant. It takes no host or credentials of its own, only the name of a
     * settings entry passed to SmtpManager, and it adds CC, BCC and retry arguments that the
     * direct path lacks.
     */
    @Override
    protected void _sendEmail(String smtpSettingsName, String from, String subject, String body, boolean html, String[] recipients, String[] ccRecipients, String[] bccRecipients, String[] attachNames, byte[][] attachBytes, int timeout, int retries, String priority, String[] replyTo) {
        List<String> attachData = encodeBase64(attachNames, attachBytes);

        SmtpManager smtpManager = context.getSmtpManager();
        try {
            smtpManager.sendEmail(
                smtpSettingsName,
                from,
                subject,
                body,
                generateEmailContentType(html),
                toList(recipients),
                toList(ccRecipients),
                toList(bccRecipients),
                toList(attachNames),
                attachData,
                timeout,
                retries,
                priority,
                toList(replyTo));
        } catch (Exception ex) {
            throw Py.JavaError(ex);
        }
    }

    /**
     * Returns one Base64 string per attachment, in array order, or null unless both arrays are
     * non-null, non-empty and of equal length. For example, 2 names with 3 byte arrays gives null,
     * so no attachment goes out on the direct path.
     */
    private static List<String> encodeBase64(String[] attachNames, byte[][] attachBytes) {
        List<String> attachData = null;
        if (attachNames != null && attachBytes != null && attachNames.length > 0 && attachNames.length == attachBytes.length) {
            attachData = new ArrayList<>(attachBytes.length);
            for (int i = 0; i < attachNames.length; i++) {
                attachData.add(Base64.encodeBytes(attachBytes[i]));
            }
        }
        return attachData;
    }

    /**
     * Wraps the array as a fixed-size list view instead of copying it, and maps null to an
     * immutable empty list so callers never receive null.
     */
    private static List<String> toList(String[] arr) {
        if (arr == null) {
            return Collections.emptyList();
        }
        else {
            return Arrays.asList(arr);
        }
    }

    /**
     * Send a MIME email.
     *
     * @param smtp smtp server (host:port)
     * @param from from email address
     * @param subj subject
     * @param body body, raw html
     * @param contentType content type, typically "text/plain" or "text/html"
     * @param recips List of to email addresses
     * @param username username, ignored if blank
     * @param password password, ignored if blank (or if username is blank)
     * @param priority X-Priority message header, typically 'High'
     */
    @Deprecated
    public static void sendEmail(String smtp, String from, String subj, String body, String contentType,
                                 List<String> recips, String username, String password, String priority,
                                 List<String> attachNames, List<String> attachData, ServletContext servletContext,
                                 List<String> replyTo) throws Exception {
        // Delegates with the 10000 ms default timeout.
        sendEmail(smtp, from, subj, body, contentType, recips, username, password, priority, attachNames, attachData, servletContext, replyTo, SMTP_TIMEOUT_MS);
    }

    /**
     * Send a MIME email.
     *
     * @param smtp smtp server (host:port)
     * @param from from email address
     * @param subj subject
     * @param body body, raw html
     * @param contentType content type, typically "text/plain" or "text/html"
     * @param recips List of to email addresses
     * @param username username, ignored if blank
     * @param password password, ignored if blank (or if username is blank)
     * @param priority X-Priority message header, typically 'High'
     */
    private static void sendEmail(String smtp, String from, String subj, String body, String contentType,
                                 List<String> recips, String username, String password, String priority,
                                 List<String> attachNames, List<String> attachData, ServletContext servletContext,
                                 List<String> replyTo, int timeout) throws Exception {
        // JavaMail and the activation framework look up providers and handlers through the thread
        // context class loader. It is therefore switched to this class's loader for the whole send
        // and restored in the finally block when a loader was set before.
        ClassLoader previousCtxClassLoader = null;
        if (Thread.currentThread().getContextClassLoader() != null) {
            previousCtxClassLoader = Thread.currentThread().getContextClassLoader();
        }
        Thread.currentThread().setContextClassLoader(GatewayNetUtilities.class.getClassLoader());

        try {
            // Host, from, content type and at least one recipient are required; username,
            // password, priority, reply-to and attachments are optional.
            if (argEmpty(smtp) || argEmpty(from) || argEmpty(contentType) || recips == null || recips.isEmpty()) {
                throw new IllegalArgumentException("Incomplete email parameters. You must specify the SMTP host, from, recipient, and content type.");
            }

            // The smtp string is split on colons: "host:587:tls" yields the host, port 587 and
            // STARTTLS, while "host" alone leaves the port to JavaMail's default.
            String[] smtpArr = smtp.split(":");
            if (smtpArr.length < 1) {
                throw new IllegalArgumentException("Incomplete email parameters. You must specify the SMTP host.");
            }

            Properties props = new Properties();
            props.put("mail.smtp.host", smtpArr[0]);

            if (smtpArr.length >= 2) {
                try {
                    props.put("mail.smtp.port", smtpArr[1]);
                } catch (NumberFormatException ex) {
                    throw new IllegalArgumentException("Port invalid.");
                }
            }

            // Only an exact lowercase "tls" in the third field turns on STARTTLS.
            if (smtpArr.length >= 3 && smtpArr[2].equals("tls")) {
                props.put("mail.smtp.starttls.enable", "true");
                // Allowed protocols come from the JVM system property of the same name,
                // comma-separated, defaulting to TLSv1.2. Commas become spaces because JavaMail
                // reads this property as a whitespace-separated list, so "TLSv1.2,TLSv1.3" becomes
                // "TLSv1.2 TLSv1.3".
                String protocols = System.getProperty("mail.smtp.ssl.protocols", "TLSv1.2");
                props.put("mail.smtp.ssl.protocols", String.join(" ", protocols.split(",")));
            }

            boolean auth = false;
            // Login is turned on only when both username and password are non-empty; a username
            // with a blank password connects without authenticating.
            if (!argEmpty(username) && !argEmpty(password)) {
                auth = true;
                props.put("mail.smtp.auth", "true");
            }

            // The same millisecond value sets the read and connect timeouts for both the smtp and
            // smtps transports.
            String smtpTimeout = Integer.toString(timeout);
            props.put("mail.smtp.timeout", smtpTimeout);
            props.put("mail.smtp.connectiontimeout", smtpTimeout);
            props.put("mail.smtps.timeout", smtpTimeout);
            props.put("mail.smtps.connectiontimeout", smtpTimeout);

            // Session.getInstance builds a new session on each call rather than sharing the
            // default one, so these properties apply to this message only.
            Session session = Session.getInstance(props, auth ? new SmtpAuthenticator(username, password) : null);
            session.setDebug(false);

            Message msg = new MimeMessage(session);

            InternetAddress addressFrom = new InternetAddress(from);
            msg.setFrom(addressFrom);

            InternetAddress[] addressReplyTo;
            // Reply-to falls back to the from address when no list is given. An address string
            // that cannot be parsed makes the InternetAddress constructor throw AddressException.
            if (replyTo != null && !replyTo.isEmpty()) {
                addressReplyTo = new InternetAddress[replyTo.size()];
                for (int i = 0; i < replyTo.size(); i++) {
                    addressReplyTo[i] = new InternetAddress(replyTo.get(i));
                }
            } else {
                addressReplyTo = new InternetAddress[]{addressFrom};
            }
            msg.setReplyTo(addressReplyTo);
            msg.setSentDate(new java.util.Date());

            InternetAddress[] addressTo = new InternetAddress[recips.size()];
            for (int i = 0; i < recips.size(); i++) {
                addressTo[i] = new InternetAddress(recips.get(i));
            }
            msg.setRecipients(Message.RecipientType.TO, addressTo);

            msg.setSubject(subj);

            // The X-Priority header is sent verbatim, and only when a priority is given.
            if (!argEmpty(priority)) {
                msg.setHeader("X-Priority", priority);
            }

            // Attachments are used only when names and data are both present, non-empty and equal
            // in size; otherwise the body is sent as a single part and the attachment lists are
            // ignored.
            if (attachNames != null && attachData != null && !attachNames.isEmpty() && attachNames.size() == attachData.size()) {
                // Create the message body part
                MimeBodyPart messageBodyPart = new MimeBodyPart();
                // Fill the message
                messageBodyPart.setContent(body, contentType);

                // Create a multipart message for attachment
                Multipart multipart = new MimeMultipart();
                // Set text message part
                multipart.addBodyPart(messageBodyPart);

                // Part two is attachment
                for (int i = 0; i < attachNames.size(); i++) {
                    MimeBodyPart attachPart = new MimeBodyPart();
                    // The data handler receives the servlet context, the file name and the Base64
                    // string from encodeBase64; the part's file name comes from the same name
                    // list.
                    attachPart.setDataHandler(new DataHandler(new B64FileDataHandler(servletContext, attachNames.get(i), attachData.get(i))));
                    String filename = attachNames.get(i);
                    attachPart.setFileName(filename);
                    multipart.addBodyPart(attachPart);
                }

                // Send the complete message parts
                msg.setContent(multipart);
            } else {
                // Set content of the message
                msg.setContent(body, contentType);
            }

            // Transport.send connects using the session properties, sends to every TO recipient
            // and closes the connection; failures reach the caller as MessagingException.
            Transport.send(msg);
        } finally {
            if (previousCtxClassLoader != null) {
                Thread.currentThread().setContextClassLoader(previousCtxClassLoader);
            }
        }
    }

    /**
     * Delegates the remote gateway server listing to GanFunctions, passing the running-only flag
     * through unchanged.
     */
    @Override
    protected List<String> getRemoteServers(Boolean getRunningOnly) {
        GanFunctions ganFunctions = new GanFunctions();
        return ganFunctions.getRemoteServers(context, null, null, getRunningOnly);
    }

    /**
     * Empty means null or zero length; a string of spaces counts as present.
     */
    private static boolean argEmpty(String arg) {
        return arg == null || arg.isEmpty();
    }
}
