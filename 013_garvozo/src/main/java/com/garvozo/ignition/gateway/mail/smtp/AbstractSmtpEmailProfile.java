/*
 * Sends EmailMessage objects over SMTP with JavaMail, using the profile config plus the
 * authentication settings and credential that subclasses return from getAuthenticationSettings and
 * getAuthCredential. sendEmail swaps the thread's context class loader, then doSendEmail validates
 * the message, turns config and message values into session properties, builds a MimeMessage with
 * headers, recipients and optional attachments, and hands it to sendMailWithRetries. A fresh
 * Session is created for every send, so config values are read again on each message. The start
 * and shutdown hooks only log, and getConnectionSettings exposes the same config through a
 * read-only view.
 */
package com.garvozo.ignition.gateway.mail.smtp;

import com.garvozo.ignition.common.SystemProps;
import com.garvozo.ignition.common.lifecycle.AbstractLifecycle;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.mail.EmailMessage;
import com.garvozo.ignition.gateway.mail.EmailProfile;
import com.garvozo.ignition.gateway.mail.EmailProfileType;
import com.garvozo.ignition.gateway.mail.SmtpEmailProfile;
import com.garvozo.ignition.gateway.servlets.gateway.B64FileDataHandler;
import com.garvozo.ignition.gateway.servlets.gateway.SmtpAuthenticator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

public abstract class AbstractSmtpEmailProfile<ConfigT extends SmtpEmailProfileSettingsConfig> extends AbstractLifecycle implements EmailProfile.Lifecycle, SmtpEmailProfile {

    final EmailProfileType.FactoryContext context;
    final LoggerEx log;
    final ConfigT config;

    AbstractSmtpEmailProfile(EmailProfileType.FactoryContext context, ConfigT config) {
        this.context = context;
        this.log = context.getLog();
        this.config = config;
    }

    @Override
    protected void onStartup() {
        log.info("Starting up...");

        // Only a warning: startup continues even when neither SSL nor STARTTLS is configured.
        if (!config.isUseSSLPort() && !config.isStartTlsEnabled()) {
            log.warn("SSL / TLS is disabled. It is highly recommended to enable SSL / TLS or STARTTLS to secure communications with the SMTP server.");
        }
        if (StringUtils.isBlank(config.getUsername())) {
            log.warn("Username is blank.");
        }
    }

    @Override
    protected void onShutdown() {
        log.info("Shutting down...");
    }

    @Override
    public void sendEmail(EmailMessage message) throws Exception {
        // The loader is swapped around the whole send, so library code that loads classes through
        // the thread context class loader during the send sees this module's loader.
        ClassLoader previousCtxClassLoader = Thread.currentThread().getContextClassLoader();

        // ClassicSmtpEmailProfile.class.getClassLoader() is a way to get to the module classloader
        Thread.currentThread().setContextClassLoader(ClassicSmtpEmailProfile.class.getClassLoader());
        try {
            doSendEmail(message);
        } finally {
            // When the thread had no context loader before, the module loader is left in place
            // rather than being reset to null.
            if (previousCtxClassLoader != null) {
                Thread.currentThread().setContextClassLoader(previousCtxClassLoader);
            }
        }
    }

    @Override
    public Optional<SmtpEmailProfile> getAsSmtpEmailProfile() {
        return Optional.of(this);
    }

    private void doSendEmail(EmailMessage message) throws Exception {
        final String from = message.getFrom().orElse(null);
        final String contentType = message.getContentType().orElse(null);

        final List<String> toRecipients = message.getToRecipients().orElse(null);
        final List<String> ccRecipients = message.getCcRecipients().orElse(null);
        final List<String> bccRecipients = message.getBccRecipients().orElse(null);

        // Fails early when from or content type is blank or when all three recipient lists are
        // empty; a CC or BCC list alone is enough to pass.
        if (
            StringUtils.isBlank(from) || StringUtils.isBlank(contentType) ||
                (
                    (toRecipients == null || toRecipients.isEmpty()) &&
                        (ccRecipients == null || ccRecipients.isEmpty()) &&
                        (bccRecipients == null || bccRecipients.isEmpty())
                )
        ) {
            // Example: a blank from with no recipients yields "Incomplete email parameters. You
            // must specify the following: from address, email recipient list", with the comma
            // added because isFirst was cleared.
            StringBuilder errorStringBuilder = new StringBuilder("Incomplete email parameters. You must specify the following:");
            boolean isFirst = true;

            if (StringUtils.isBlank(from)) {
                errorStringBuilder.append(" from address");
                isFirst = false;
            }
            if (StringUtils.isBlank(contentType)) {
                if (!isFirst) {
                    errorStringBuilder.append(",");
                }
                errorStringBuilder.append(" content type");
                isFirst = false;
            }
            if (toRecipients == null || toRecipients.isEmpty()) {
                if (!isFirst) {
                    errorStringBuilder.append(",");
                }
                errorStringBuilder.append(" email recipient list");
            }

            throw new IllegalArgumentException(errorStringBuilder.toString());
        }

        // Grab the remaining values from the message
        String body = message.getBody().orElse(null);
        String priority = message.getPriority().orElse(null);

        body = StringUtils.defaultString(body);
        // A missing or blank priority falls back to "3", which is later written as the X-Priority
        // header.
        priority = StringUtils.isBlank(priority) ? "3" : priority;

        // Grab the connection settings
        final String host = config.getHostname();

        final Properties props = new Properties();
        props.put("mail.smtp.host", host);

        // The subclass decides whether authentication is used; when it is, the mechanisms are
        // joined with spaces, so LOGIN and PLAIN become "LOGIN PLAIN".
        SmtpEmailProfile.AuthenticationSettings authenticationSettings = getAuthenticationSettings();
        boolean auth = authenticationSettings.isEnabled();
        if (auth) {
            props.put("mail.smtp.auth", "true");

            List<String> mechanisms = authenticationSettings.getMechanisms();
            if (!mechanisms.isEmpty()) {
                String mechanismsProp = String.join(" ", mechanisms);
                props.put("mail.smtp.auth.mechanisms", mechanismsProp);
            }
        }

        // STARTTLS and direct SSL are independent flags, so both properties can be set together.
        if (config.isStartTlsEnabled()) {
            props.put("mail.smtp.starttls.enable", "true");
        }
        if (config.isUseSSLPort()) {
            props.put("mail.smtp.ssl.enable", "true");
        }

        String protocols = config.getSslProtocols();
        if (StringUtils.isNotBlank(protocols)) {
            props.put("mail.smtp.ssl.protocols", protocols);
        }

        props.put("mail.smtp.port", config.getPort());

        // A non-negative message timeout overrides the config value. For example, 10000 sets all
        // four smtp and smtps timeout properties to "10000", while null or -1 uses
        // config.getSmtpTimeout().
        Integer timeout = message.getTimeout().orElse(null);
        final String smtpTimeout;
        if (timeout == null || timeout < 0) {
            smtpTimeout = Long.toString(config.getSmtpTimeout());
        } else {
            smtpTimeout = timeout.toString();
        }

        props.put("mail.smtp.timeout", smtpTimeout);
        props.put("mail.smtp.connectiontimeout", smtpTimeout);
        props.put("mail.smtps.timeout", smtpTimeout);
        props.put("mail.smtps.connectiontimeout", smtpTimeout);

        // System property controlling SMTP partial sends,
        // allows invalid email addresses to be dropped without message failure
        boolean sendPartial = SystemProps.GATEWAY_SMTP_SEND_PARTIAL_ENABLED.getValue();
        props.put("mail.smtp.sendpartial", sendPartial);
        props.put("mail.smtps.sendpartial", sendPartial);

        SmtpEmailProfile.AuthCredential authCredential = getAuthCredential();
        // create a new session to send the mail
        Session session = Session.getInstance(props, auth ? new SmtpAuthenticator(authCredential.getUsername(), authCredential.getPassword()) : null);
        session.setDebug(config.isDebugModeEnabled());
        MimeMessage msg = new MimeMessage(session);

        // from was checked for blank above, but a malformed address still throws AddressException
        // out of the send.
        InternetAddress addressFrom = new InternetAddress(from);
        msg.setFrom(addressFrom);

        final InternetAddress[] addressReplyTo;
        List<String> replyTo = message.getReplyTo().orElse(null);
        if (replyTo != null && !replyTo.isEmpty()) {
            addressReplyTo = new InternetAddress[replyTo.size()];
            for (int i = 0; i < replyTo.size(); i++) {
                addressReplyTo[i] = new InternetAddress(replyTo.get(i));
            }
        } else {
            // Without an explicit reply-to list, replies go to the sender address.
            addressReplyTo = new InternetAddress[]{addressFrom};
        }
        msg.setReplyTo(addressReplyTo);
        msg.setSentDate(new Date());

        String subj = message.getSubject().orElse(null);
        // Invalid or blank entries are logged and skipped rather than failing the message, so each
        // list may end up shorter than its input.
        List<InternetAddress> addressTo = buildAddressArray(toRecipients, subj);
        List<InternetAddress> addressCC = buildAddressArray(ccRecipients, subj);
        List<InternetAddress> addressBcc = buildAddressArray(bccRecipients, subj);

        // will never be null, we are generating a new collection. If they're all empty, we can't send mail
        if (addressTo.isEmpty() && addressCC.isEmpty() && addressBcc.isEmpty()) {
            // This catches input lists that were non-empty but held no usable address, for example
            // a TO list of only blank strings.
            throw new IllegalArgumentException(
                "Could not send email because none of the recipients had valid email addresses."
            );
        }

        if (!addressTo.isEmpty()) {
            msg.setRecipients(Message.RecipientType.TO, addressTo.toArray(new InternetAddress[0]));
        }
        if (!addressCC.isEmpty()) {
            msg.setRecipients(Message.RecipientType.CC, addressCC.toArray(new InternetAddress[0]));
        }
        if (!addressBcc.isEmpty()) {
            msg.setRecipients(Message.RecipientType.BCC, addressBcc.toArray(new InternetAddress[0]));
        }

        msg.setHeader("X-Priority", priority);
        // The subject is encoded as UTF-8; with a null subject the message carries no Subject
        // header.
        msg.setSubject(subj, "UTF-8");

        List<String> attachNames = message.getAttachNames().orElse(Collections.emptyList());
        List<String> attachData = message.getAttachData().orElse(Collections.emptyList());

        // Without a matching set of attachment names and data, send a plain body;
        // otherwise build a multipart email with the body and each attachment
        if (attachNames.isEmpty() || attachNames.size() != attachData.size()) {
            // Also reached when the name and data counts differ: two names with one data string
            // send no attachment at all.
            log.debugf("Body is %s and content-type is %s", body, contentType);
            msg.setContent(body, contentType);
        } else {
            // The body becomes the first part, followed by one part per attachment in list order.
            MimeBodyPart messageBodyPart = new MimeBodyPart();
            messageBodyPart.setContent(body, contentType);

            Multipart multipart = new MimeMultipart();
            multipart.addBodyPart(messageBodyPart);

            for (int i = 0; i < attachNames.size(); i++) {
                String name = attachNames.get(i);
                String data = attachData.get(i);

                // Each data string is handed to B64FileDataHandler together with its name, and the
                // same name is set as the part's file name.
                DataSource dataSource = new B64FileDataHandler(name, data);
                DataHandler dataHandler = new DataHandler(dataSource);

                MimeBodyPart attachPart = new MimeBodyPart();
                attachPart.setDataHandler(dataHandler);
                attachPart.setFileName(name);

                multipart.addBodyPart(attachPart);
            }

            msg.setContent(multipart);
        }

        //send the email with retry on failures
        int retries = message.getRetries().orElse(0);
        // getAllRecipients covers TO, CC and BCC, so the first attempt targets every address; with
        // retries 0 exactly one attempt is made.
        sendMailWithRetries(msg, msg.getAllRecipients(), retries);
    }

    /**
     * Returns a new list, possibly empty but not null, even for null input; subject is used only
     * in the log text.
     */
    private List<InternetAddress> buildAddressArray(@Nullable List<String> addresses, @Nullable String subject) {
        List<InternetAddress> addressList = new ArrayList<>();
        if (addresses != null) {
            for (String address : addresses) {
                if (address != null && !StringUtils.isBlank(address)) {
                    try {
                        addressList.add(new InternetAddress(address));
                    } catch (AddressException e) {
                        log.info(String.format("For email '%s', can not create email address from %s", subject, address), e);
                    }
                }
            }
        }
        return addressList;
    }

    /**
     * Sends the message to the given recipients, retrying up to the given number of extra times.
     * After a partial failure, a retry resends only to the valid addresses that were not sent; the
     * message's TO, CC and BCC headers stay as they are. Retries recurse one level per attempt with
     * no delay between them.
     */
    private void sendMailWithRetries(final Message msg, Address[] recipients, int retries) throws MessagingException {
        // Initialised outside the try, so the log messages below can still print a subject, empty
        // if reading it failed.
        String subject = "";
        try {
            subject = msg.getSubject();
            Transport.send(msg, recipients);
        } catch (SendFailedException e) {
            // We have two failure modes here
            Address[] unsentAddresses = e.getValidUnsentAddresses();
            log.warnf("Trying to send email '%s' to [%s] failed. Please correct the problem and try again.",
                subject, StringUtils.join(unsentAddresses, ", "), e);

            // With no valid unsent addresses, the failure is rethrown at once, whatever the retry
            // count.
            if (unsentAddresses.length > 0) {
                log.warnf("Sending email %s to address(es)  [%s] failed. Will retry %d more time(s).",
                    subject, StringUtils.join(unsentAddresses, ", "), retries);
                if (retries > 0) {
                    try {
                        // Example: retries 1 with one valid unsent address retries just that
                        // address with retries 0; a second failure there is rethrown and wrapped
                        // here in a new MessagingException.
                        sendMailWithRetries(msg, unsentAddresses, retries - 1);
                    } catch (MessagingException e1) {
                        throw new MessagingException(
                            String.format("Could not create recipient list to resend email %s",
                                subject), e1);
                    }
                } else {
                    throw e;
                }
            } else {
                throw e;
            }
        } catch (MessagingException e) {
            if (retries > 0) {
                log.warnf("Email with subject %s could not be sent to one or more recipients. " +
                    "Will retry %d more time(s).", subject, retries, e);
                // Recursion goes one level deeper per retry, bounded by the starting retries
                // count.
                sendMailWithRetries(msg, recipients, retries - 1);
            } else {
                throw e;
            }
        }
    }

    /**
     * Read-only adapter that answers each query straight from the wrapped config record.
     */
    private static class SmtpConnectionSettings<RecordT extends SmtpEmailProfileSettingsConfig> implements ConnectionSettings {
        private final RecordT settingsRecord;

        private SmtpConnectionSettings(RecordT settingsRecord) {
            this.settingsRecord = settingsRecord;
        }

        @Override
        public String getHostname() {
            return settingsRecord.getHostname();
        }

        @Override
        public int getPort() {
            return settingsRecord.getPort();
        }

        @Override
        public boolean isTlsEnabled() {
            // TLS here maps to the direct SSL port flag, not to STARTTLS.
            return settingsRecord.isUseSSLPort();
        }

        @Override
        public boolean isStartTlsEnabled() {
            return settingsRecord.isStartTlsEnabled();
        }

        @Override
        public Collection<String> getTlsProtocols() {
            // Protocols are split on single spaces, so "TLSv1.2 TLSv1.3" gives two entries.
            String spaceDelimitedProtocols = settingsRecord.getSslProtocols();
            String[] protocols = spaceDelimitedProtocols.split(" ");
            return List.of(protocols);
        }

        @Override
        public long getTimeout() {
            return settingsRecord.getSmtpTimeout();
        }

        @Override
        public boolean isDebugEnabled() {
            return settingsRecord.isDebugModeEnabled();
        }
    }

    @Override
    public ConnectionSettings getConnectionSettings() {
        // A new view over the current config is created on each call.
        return new SmtpConnectionSettings<>(config);
    }
}
