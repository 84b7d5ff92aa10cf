/*
 * Sends an email through JavaMail using an SMTP profile looked up by name in the persistence
 * layer, and lists the stored profile names. sendEmail checks its arguments and loads the profile.
 * It turns the profile into Session properties and builds a MimeMessage, which is plain or
 * multipart with attachments. It then hands the message to sendMailWithRetries, which calls itself
 * with a decremented retry count. The thread's context classloader is swapped for the whole call
 * and restored in the finally block.
 */
package com.garvozo.ignition.gateway.smtp;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.servlets.gateway.B64FileDataHandler;
import com.garvozo.ignition.gateway.servlets.gateway.SmtpAuthenticator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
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
import jakarta.servlet.ServletContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;

import fenmevik.dataset.SQuery;

/**
 * Uses the inherited context for persistence and web resources, and the inherited log field that
 * the constructor fills in.
 */
public class SmtpManagerImpl extends SmtpManager {

    public SmtpManagerImpl() {
        log = new LoggerEx(LogManager.getLogger("SMTP.Manager"));
    }

    @Override
    public void sendEmail(String profileName, String from, String subj, String body, String contentType,
                          List<String> toRecipients,
                          List<String> ccRecipients, List<String> bccRecipients,
                          List<String> attachNames, List<String> attachData, int attemptTimeout, int numRetries, String priority, List<String> replyTo)
                          throws Exception {

        ServletContext servletContext = context.getWebResourceManager().getServletContext();
        //Run the mail API with this class's classloader as the context classloader
        ClassLoader previousCtxClassLoader = Thread.currentThread().getContextClassLoader();
        // JavaMail and the activation framework look up providers and data handlers through the
        // thread context classloader, so these lookups resolve against this module's classes.
        Thread.currentThread().setContextClassLoader(SmtpManagerImpl.class.getClassLoader());
        // The try begins before validation, so the caller's classloader is restored even when
        // argument checks throw.
        try {

            //======= validate parameters ======
            if (StringUtils.isBlank(profileName) || StringUtils.isBlank(from) || StringUtils.isBlank(contentType) 
                || toRecipients == null || toRecipients.isEmpty()) {
                // Each missing item is appended in a fixed order. For example, a blank from and an
                // empty to list give "Incomplete email parameters. You must specify the following:
                // from address, email recipient list".
                StringBuilder errorStringBuilder = new StringBuilder("Incomplete email parameters. You must specify the following:");
                // isFirst is false once any item has been written, so a comma goes before every
                // item except the first.
                boolean isFirst = true;
                if (StringUtils.isBlank(profileName)) {
                    errorStringBuilder.append(" profile name");
                    isFirst = false;
                }
                if (StringUtils.isBlank(from)) {
                    if (!isFirst) {
                        errorStringBuilder.append(",");
                    }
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
                    // This is the last check, so isFirst is no longer needed here.
                    errorStringBuilder.append(" email recipient list");
                }
                throw new IllegalArgumentException(errorStringBuilder.toString());
            }

            body = StringUtils.defaultString(body);     // never send null body
            // Any non-blank priority is passed to the X-Priority header as given, without a range
            // check.
            priority = StringUtils.isBlank(priority) ? "3" : priority;

            //===== fill in or use settings =====
            SmtpSettings settingsRecord = getSettingsRecord(profileName);
            // getSettingsRecord returns null only when no stored profile has this exact name.
            if (settingsRecord == null) {
                throw new IllegalArgumentException("Profile name does not exist. You must specify an existing profile name.");
            }
            String host = settingsRecord.getHostname();

            // Set up the SMTP session
            Properties props = new Properties();
            props.put("mail.smtp.host", host);

            String username = settingsRecord.getUsername();
            String password = settingsRecord.getPassword();
            boolean auth = false;
            // Authentication is turned on only when both username and password are non-blank. A
            // username without a password leaves auth off and passes no Authenticator.
            if (StringUtils.isNotBlank(username) && StringUtils.isNotBlank(password)) {
                auth = true;
                props.put("mail.smtp.auth", "true");
            }
            // STARTTLS and direct SSL are separate profile flags, and both properties can be set
            // at once.
            if (settingsRecord.isStartTlsEnabled()) {
                props.put("mail.smtp.starttls.enable", "true");
            }
            if (settingsRecord.isUseSSLport()) {
                props.put("mail.smtp.ssl.enable", "true");
            }
            // When the profile names no protocols, JavaMail's default SSL protocol choice applies.
            String protocols = settingsRecord.getSslProtocols();
            if (StringUtils.isNotBlank(protocols)) {
                props.put("mail.smtp.ssl.protocols", protocols);
            }
            props.put("mail.smtp.port", settingsRecord.getPort());
            String smtpTimeout;
            // A non-zero timeout argument sets every SMTP timeout. A timeout argument of 0 uses the
            // profile's timeout instead.
            if (attemptTimeout != 0) {
                // For example, attemptTimeout 5000 sets all four timeouts to "5000" ms. A negative
                // argument is also non-zero and is used as given.
                smtpTimeout = Integer.toString(attemptTimeout);
            } else {
                smtpTimeout = Long.toString(settingsRecord.getSmtpTimeout());
            }
            props.put("mail.smtp.timeout", smtpTimeout);
            props.put("mail.smtp.connectiontimeout", smtpTimeout);
            //should we have support for "mail.smtp.writetimeout?"
            props.put("mail.smtps.timeout", smtpTimeout);
            // The smtps keys are set too, so the same limits hold if the SSL transport variant is
            // used.
            props.put("mail.smtps.connectiontimeout", smtpTimeout);


            // Session.getInstance builds a new Session for each email, so settings never leak
            // between profiles or calls.
            Session session = Session.getInstance(props, auth ? new SmtpAuthenticator(username, password) : null);
            session.setDebug(settingsRecord.isDebugModeEnabled());

            // Create a new message
            MimeMessage msg = new MimeMessage(session);
            // Set the from, toRecipients, ccRecipients, subject, and other headers
            InternetAddress addressFrom = new InternetAddress(from);
            // An unparsable from address throws AddressException out of sendEmail, unlike
            // recipients, which are skipped.
            msg.setFrom(addressFrom);

            InternetAddress[] addressReplyTo;
            // Each reply-to entry is parsed without filtering, so a single bad entry aborts the
            // send.
            if (replyTo != null && !replyTo.isEmpty()) {
                addressReplyTo = new InternetAddress[replyTo.size()];
                for (int i = 0; i < replyTo.size(); i++) {
                    addressReplyTo[i] = new InternetAddress(replyTo.get(i));
                }
            } else {
                // defaults to FROM address
                addressReplyTo = new InternetAddress[] { addressFrom };
            }
            msg.setReplyTo(addressReplyTo);
            msg.setSentDate(new Date());

            //put addresses into the list
            List<InternetAddress> addressTo = buildAddressArray(toRecipients, subj);

            // buildAddressArray drops blank or unparsable TO entries. The send fails here only
            // when none are left.
            if (addressTo == null || addressTo.isEmpty()) {
                throw new IllegalArgumentException("Could not send email because none of the recipients had valid email addresses.");
            }

            msg.setRecipients(Message.RecipientType.TO, addressTo.toArray(new InternetAddress[0]));

            // CC and BCC may be null, empty or wholly invalid; in that case their header is simply
            // not set.
            List<InternetAddress> addressCC = buildAddressArray(ccRecipients, subj);
            if (addressCC != null && !addressCC.isEmpty()) {
                msg.setRecipients(Message.RecipientType.CC, addressCC.toArray(new InternetAddress[0]));
            }

            List<InternetAddress> addressBcc = buildAddressArray(bccRecipients, subj);
            if (addressBcc != null && !addressBcc.isEmpty()) {
                msg.setRecipients(Message.RecipientType.BCC, addressBcc.toArray(new InternetAddress[0]));
            }
            
            /** Highest = 1, Normal = 3, Lowest = 5 */
            msg.setHeader("X-Priority", priority);
            
            // The subject is encoded as UTF-8 so non-ASCII text survives in the header.
            msg.setSubject(subj, "UTF-8");
            
            // Attachments are used only when both lists are non-null, names are non-empty and the
            // sizes match. For example, 2 names with 1 data entry sends the body alone and ignores
            // both lists.
            if ((attachNames == null) || (attachData == null) ||
                    (attachNames.isEmpty()) ||
                    (attachNames.size() != attachData.size())) {
                // Logs the full body text at debug level.
                log.debugf("Body is %s and content-type is %s", body, contentType);
                // plain message with no attachments
                msg.setContent(
                    body,
                    contentType
                );
            } else {
                // Create the message part 
                MimeBodyPart messageBodyPart = new MimeBodyPart();

                //  Fill the message
                messageBodyPart.setContent(body, contentType);
                
                // Create a multipart message for attachment
                Multipart multipart = new MimeMultipart();

                // Set text message part
                multipart.addBodyPart(messageBodyPart);

                // Part two is attachments
                for (int i = 0; i < attachNames.size(); i++) {
                    // A fresh part is made for each attachment, after the body part. The
                    // attachment name feeds both the data handler and the part's file name.
                    messageBodyPart = new MimeBodyPart();
                    messageBodyPart.setDataHandler(new DataHandler(
                        new B64FileDataHandler(attachNames.get(i), attachData.get(i))));
                    messageBodyPart.setFileName(attachNames.get(i));
                    multipart.addBodyPart(messageBodyPart);
                }
            
                // Send the complete message parts
                msg.setContent(multipart);
            }

            // Send the message, with retries
            sendMailWithRetries(msg, msg.getAllRecipients(), numRetries);

        } finally {
            //restore the previous classloader state
            if (previousCtxClassLoader != null)
                Thread.currentThread().setContextClassLoader(previousCtxClassLoader);
        }

    } // sendEmail

    /**
     * Returns a non-null list in input order, skipping null or blank entries and any entry
     * InternetAddress rejects. The subject is used only in the log text.
     */
    private List<InternetAddress> buildAddressArray(List<String> addresses, String subject) {
        List<InternetAddress> addressList = new ArrayList<>();
        if (addresses != null) {
            for (String address : addresses) {
                if (address != null && !StringUtils.isBlank(address)) {
                    try {
                        addressList.add(new InternetAddress(address));
                    } catch (AddressException e) {
                        // The rejection is logged and swallowed, so one malformed address does not
                        // stop the remaining ones.
                        log.info(String.format("For email '%s', can not create email address from %s", subject, address), e);
                    }
                }
            }
        }
        
        return addressList;
    } // buildAddressArray
    
    /**
     * Sends the message to the given recipients, retrying up to the given number of times on failure.
     */
    private void sendMailWithRetries(final Message msg, final Address[] recipients, final int retries) throws MessagingException {
        // Starts as "" so the log lines in the catch blocks still have a subject if getSubject
        // throws.
        String subject = "";
        try {
            subject = msg.getSubject();
            // Transport.send with an explicit array delivers to those addresses, not to the
            // message's header recipients. This is what lets a retry target a subset.
            Transport.send(msg, recipients);
        } catch(SendFailedException sfe) {
            Address[] unsentAddresses = sfe.getValidUnsentAddresses();
            log.warnf("Trying to send email '%s' to [%s] failed. Please correct the problem and try again.", subject, StringUtils.join(unsentAddresses, ", "), sfe);
            
            // With no valid-unsent addresses there is nothing to retry, so the original exception
            // goes to the caller.
            if(unsentAddresses.length <= 0) {
                // all addresses failed. Nothing to do.
                throw sfe;
            }
            
            log.warnf("Sending email %s to address(es)  [%s] failed. Will retry %d more time(s).", subject, StringUtils.join(unsentAddresses, ", "), retries);
            
            // For example, retries=2 and two valid-unsent addresses resend to those two with
            // retries=1. If that attempt fails the same way, the call with 0 rethrows its
            // SendFailedException. Zero or negative retries rethrow at once.
            if(retries > 0) {
                // We still have retries. So retry!
                try {
                    // A retry resends only to the valid unsent addresses; the TO, CC and BCC
                    // headers stay as they are.
                    sendMailWithRetries(msg, unsentAddresses, retries - 1);
                } catch (MessagingException me) {
                    // Couldn't update the recipient list.
                    throw new MessagingException(
                        String.format("Could not create recipient list to resend email %s", subject),
                        me
                    );
                }
            } else {
                // We've been retrying. We're not going to retry again so we pass along the failure info. 
                throw sfe;
            }
        } catch(MessagingException me) {
            // Something other than a send failure happened. Now try retrying.
            if(retries > 0) {
                // Retry.
                log.warnf(
                    "Email with subject %s could not be sent to one or more recipients. Will retry %d more time(s).",
                    subject, retries,
                    me
                );
                // Any other messaging failure retries the same recipients unchanged.
                sendMailWithRetries(msg, recipients, retries - 1);
            } else {
                // No retries left. throw out error.
                throw me;
            }
        }
    } // sendMailWithRetries
    
    /**
     * Queries by exact name and returns the first match in query order, or null when the result is
     * empty.
     */
    private SmtpSettings getSettingsRecord(String profileName) {
        List<SmtpSettings> settings = context.getPersistenceInterface().query(new SQuery<>(SmtpSettings.META)
                .eq(SmtpSettings.Name, profileName));
                
        if (settings.isEmpty()) {
            return null;
        } else {
            return settings.get(0);
        }              
    } // getSettingsRecord
    
    @Override
    public List<String> getProfileNames() {
       // Returns the names of every stored profile, unfiltered and in query order.
       List<SmtpSettings> settings = context.getPersistenceInterface().query(new SQuery<>(SmtpSettings.META));
       List<String> profileNames = new ArrayList<>(settings.size());
       for (SmtpSettings setting : settings) {
           profileNames.add(setting.getName());
       }
       return profileNames;
    }
    
} // SmtpManagerImpl
