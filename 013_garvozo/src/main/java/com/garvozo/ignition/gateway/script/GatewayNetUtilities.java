/*
 * Implements the gateway side of the script email and network helpers. Script calls arrive at the
 * two _sendEmail overrides. The ad hoc override turns arrays into lists, base64-encodes the
 * attachments and hands everything to the static sendEmail, which builds a JavaMail session and
 * MIME message and sends it directly. The profile override builds an EmailMessage and passes it to
 * a named email profile. Either path rethrows any failure as a Jython Java error, and remote
 * server listing is delegated to a gateway RPC object.
 */
package com.garvozo.ignition.gateway.script;

import com.garvozo.ignition.common.Base64;
import com.garvozo.ignition.common.SystemProps;
import com.garvozo.ignition.common.script.builtin.AbstractNetUtilities;
import com.garvozo.ignition.common.script.hints.NoHint;
import com.garvozo.ignition.gateway.mail.EmailMessage;
import com.garvozo.ignition.gateway.mail.EmailProfile;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.rpc.GatewayNetworkFunctionsRpcImpl;
import com.garvozo.ignition.gateway.servlets.gateway.B64FileDataHandler;
import com.garvozo.ignition.gateway.servlets.gateway.SmtpAuthenticator;

import jakarta.servlet.ServletContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;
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

import org.apache.commons.lang3.ObjectUtils;
import org.python.core.Py;

public class GatewayNetUtilities extends AbstractNetUtilities {

    /**
     * Default SMTP read and connect timeout of 10 seconds, applied only by the deprecated public
     * sendEmail overload.
     */
    private static final int SMTP_TIMEOUT_MS = 10000;
    private final GatewayContext context;

    public GatewayNetUtilities(GatewayContext context) {
        super(context);
        this.context = context;
    }

    // Calls the static sendEmail method with the given SMTP timeout.
    @Override
    protected void _sendEmail(String smtp, String from, String subject, String body, boolean html, String[] recips,
                              String username, String password, String priority, String[] attachNames,
                              byte[][] attachBytes, int timeout, String[] replyTo) {

        // Yields an empty list when names or bytes are missing or their counts differ; sendEmail
        // then sends the body alone because the two attachment lists no longer match in size.
        List<String> attachData = encodeBase64(attachNames, attachBytes);

        try {
            sendEmail(
                smtp,
                from,
                subject,
                body,
                generateEmailContentType(html),
                toList(recips),
                username,
                password,
                priority,
                toList(attachNames),
                attachData,
                toList(replyTo),
                timeout
            );
        } catch (Exception ex) {
            // Wraps every failure, including argument checks, address parsing and transport
            // errors, so Jython callers receive it as a Python-visible Java exception.
            throw Py.JavaError(ex);
        }
    }

    // Calls sendEmail on the appropriate SMTP Profile
    @Override
    protected void _sendEmail(String smtpSettingsName, String from, String subject, String body, boolean html,
                              String[] recipients, String[] ccRecipients, String[] bccRecipients, String[] attachNames,
                              byte[][] attachBytes, int timeout, int retries, String priority, String[] replyTo) {

        List<String> attachData = encodeBase64(attachNames, attachBytes);

        try {
            // An unknown profile name surfaces as a NoSuchElementException carrying that name,
            // which the catch below wraps like any send failure.
            EmailProfile profile = context.getEmailProfileManager().getProfile(smtpSettingsName).orElseThrow(
                () -> new NoSuchElementException(String.format("Email profile named '%s' does not exist", smtpSettingsName))
            );

            // Unlike the ad hoc path, this message carries CC, BCC and a retry count; null arrays
            // become empty lists through toList.
            EmailMessage message =
                EmailMessage.builder()
                    .setFrom(from)
                    .setSubject(subject)
                    .setBody(body)
                    .setContentType(generateEmailContentType(html))
                    .setToRecipients(toList(recipients))
                    .setCcRecipients(toList(ccRecipients))
                    .setBccRecipients(toList(bccRecipients))
                    .setAttachNames(toList(attachNames))
                    .setAttachData(attachData)
                    .setTimeout(timeout)
                    .setRetries(retries)
                    .setPriority(priority)
                    .setReplyTo(toList(replyTo))
                    .build();

            // Delivery, retries and timeout handling are left to the profile.
            profile.sendEmail(message);
        } catch (Exception ex) {
            throw Py.JavaError(ex);
        }
    }

    // Parse attachment names and bytes arrays into base64 encoded data for file transmission
    private static List<String> encodeBase64(String[] attachNames, byte[][] attachBytes) {
        // The shared immutable empty list is returned whenever the inputs don't pair up.
        List<String> attachData = Collections.emptyList();
        // Example: two names with two byte arrays give two base64 strings in the same order, while
        // two names with one array give an empty list.
        if (ObjectUtils.isNotEmpty(attachNames) && attachBytes != null && attachNames.length == attachBytes.length) {
            attachData = new ArrayList<>(attachBytes.length);
            for (int i = 0; i < attachNames.length; i++) {
                attachData.add(Base64.encodeBytes(attachBytes[i]));
            }
        }
        return attachData;
    }

    private static List<String> toList(String[] arr) {
        if (arr == null)
            return Collections.emptyList();
        // Null becomes an empty immutable list; otherwise a fixed-size view over the array is
        // returned, so callers must not add or remove elements.
        return Arrays.asList(arr);
    }

    @Deprecated
    @NoHint
    public static void sendEmail(String smtp, String from, String subj, String body, String contentType,
                                 List<String> recips, String username, String password, String priority,
                                 List<String> attachNames,
                                 List<String> attachData, ServletContext ignoredServletContext, List<String> replyTo) throws Exception {
        // The servlet context argument is ignored and the fixed 10-second timeout is applied.
        sendEmail(smtp, from, subj, body, contentType, recips, username, password, priority, attachNames, attachData,
            replyTo, SMTP_TIMEOUT_MS);
    }

    private static void sendEmail(String smtp, String from, String subj, String body, String contentType,
                                  List<String> recips, String username, String password, String priority,
                                  List<String> attachNames,
                                  List<String> attachData, List<String> replyTo, int timeout) throws Exception {
        // The thread's context class loader is switched to this class's loader for the duration of
        // the send, so classes the mail library locates through the context loader resolve here;
        // the finally block restores the previous loader.
        var previousCtxClassLoader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(GatewayNetUtilities.class.getClassLoader());

        try {
            // Check inputs
            // Allow: username, password, replyTo.
            if (argEmpty(smtp) || argEmpty(from) || argEmpty(contentType)) {
                throw new IllegalArgumentException(
                    "Incomplete email parameters. You must specify the SMTP host, from, recipient, " +
                        "and content type."
                );
            }

            if (recips == null || recips.isEmpty()) {
                throw new IllegalArgumentException(
                    "Incomplete email parameters. You must specify the TO recipient list. If you only want BCC or CC " +
                        "recipients use an SMTP Profile."
                );
            }

            // The smtp string has the form host[:port[:tls]], so "host:587:tls" gives host, port
            // 587 and STARTTLS; a string made only of colons splits to an empty array, which the
            // next check rejects.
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
            // Only the exact lowercase third segment "tls" turns on STARTTLS; any other text there
            // is ignored.
            if (smtpArr.length >= 3 && smtpArr[2].equals("tls")) {
                props.put("mail.smtp.starttls.enable", "true");
                // The protocol list comes from a JVM system property and defaults to TLSv1.2; for
                // example, "TLSv1.2,TLSv1.3" is passed on as "TLSv1.2 TLSv1.3".
                String protocols = System.getProperty("mail.smtp.ssl.protocols", "TLSv1.2");
                // Need a space delimited list not a comma delimited list for the API
                props.put("mail.smtp.ssl.protocols", String.join(" ", protocols.split(",")));
            }
            boolean auth = false;
            // Authentication is enabled only when both username and password are non-empty;
            // otherwise the session gets no authenticator.
            if (!argEmpty(username) && !argEmpty(password)) {
                auth = true;
                props.put("mail.smtp.auth", "true");
            }

            // Set smtp timeout values (string of the time interval in milliseconds).
            String smtpTimeout = Integer.toString(timeout);
            // The same millisecond value covers both read and connect timeouts, under both the
            // smtp and smtps property names.
            props.put("mail.smtp.timeout", smtpTimeout);
            props.put("mail.smtp.connectiontimeout", smtpTimeout);
            props.put("mail.smtps.timeout", smtpTimeout);
            props.put("mail.smtps.connectiontimeout", smtpTimeout);

            // Set behavior for partial email failures
            var sendPartial = SystemProps.GATEWAY_SMTP_SEND_PARTIAL_ENABLED.getValue();
            // When enabled, the mail library sends to the accepted recipients even if some
            // addresses are rejected, instead of failing the whole message.
            props.put("mail.smtp.sendpartial", sendPartial);
            props.put("mail.smtps.sendpartial", sendPartial);

            // A new session is built from these properties on every call rather than a shared
            // default session.
            Session session = Session.getInstance(props, auth ? new SmtpAuthenticator(username, password) : null);
            session.setDebug(false);

            Message msg = new MimeMessage(session);
            InternetAddress addressFrom = new InternetAddress(from);

            msg.setFrom(addressFrom);

            // Set replyTo to from address if a list of addresses is not provided
            InternetAddress[] addressReplyTo;
            if (replyTo == null || replyTo.isEmpty()) {
                addressReplyTo = new InternetAddress[]{addressFrom};
            } else {
                // Each replyTo entry is parsed as an address, so a malformed one throws before
                // anything is sent.
                addressReplyTo = new InternetAddress[replyTo.size()];
                for (int i = 0; i < replyTo.size(); i++) {
                    addressReplyTo[i] = new InternetAddress(replyTo.get(i));
                }
            }
            msg.setReplyTo(addressReplyTo);
            msg.setSentDate(new Date());

            InternetAddress[] addressTo = new InternetAddress[recips.size()];

            for (int i = 0; i < recips.size(); i++) {
                // Every TO entry is parsed the same way; one malformed address aborts the send.
                addressTo[i] = new InternetAddress(recips.get(i));
            }
            msg.setRecipients(Message.RecipientType.TO, addressTo);
            msg.setSubject(subj);

            // The priority text goes into the X-Priority header unchanged and is left out when
            // empty.
            if (!argEmpty(priority)) {
                msg.setHeader("X-Priority", priority);
            }

            // Attachments are used only when both lists are non-empty and equal in length;
            // otherwise the body goes out as a single part.
            if (ObjectUtils.isNotEmpty(attachData) &&
                ObjectUtils.isNotEmpty(attachNames) &&
                attachNames.size() == attachData.size()
            ) {
                // The body becomes the first part of the multipart message, and each attachment
                // follows in list order, built by B64FileDataHandler from its name and base64
                // string and labeled with that file name.
                MimeBodyPart messageBodyPart = new MimeBodyPart();
                messageBodyPart.setContent(body, contentType);

                Multipart multipart = new MimeMultipart();
                multipart.addBodyPart(messageBodyPart);

                for (int i = 0; i < attachNames.size(); i++) {
                    MimeBodyPart attachPart = new MimeBodyPart();
                    attachPart.setDataHandler(
                        new DataHandler(new B64FileDataHandler(attachNames.get(i), attachData.get(i)))
                    );
                    attachPart.setFileName(attachNames.get(i));
                    multipart.addBodyPart(attachPart);
                }

                msg.setContent(multipart);
            } else {
                msg.setContent(body, contentType);
            }

            // Failures from sending propagate to the caller as exceptions.
            Transport.send(msg);
        } finally {
            // The prior loader is restored only if one existed; a null previous loader leaves this
            // class's loader on the thread.
            if (previousCtxClassLoader != null) {
                Thread.currentThread().setContextClassLoader(previousCtxClassLoader);
            }
        }
    }

    @Override
    protected List<String> getRemoteServers(Boolean getRunningOnly) {
        // A new RPC implementation is created on each call, and the running-only flag is passed
        // through unchanged.
        GatewayNetworkFunctionsRpcImpl rpc = new GatewayNetworkFunctionsRpcImpl(context);
        return rpc.getRemoteServers(getRunningOnly);
    }

    private static boolean argEmpty(String arg) {
        // Null and "" count as empty, but whitespace-only text counts as present.
        return arg == null || arg.isEmpty();
    }
}
