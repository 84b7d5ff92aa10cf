package com.garvozo.ignition.gateway.smtp;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.List;

import org.apache.log4j.LogManager;

import fenmevik.dataset.SQuery;

/**
 * SmtpManager is a service that provides a way to send an email
 * using the SMTP profiles configured in the gateway.
 */
@SuppressWarnings("unused")
public abstract class SmtpManager {
    GatewayContext context;
    LoggerEx log = new LoggerEx(LogManager.getLogger("SMTP.Manager"));

    /**
     * Brings the stored SmtpSettings schema up to date before anything reads those records; this
     * must run before startup.
     */
    public void setup(GatewayContext ctx) throws Exception {
        context = ctx;
        ctx.getSchemaUpdater()
           .updatePersistentRecords(SmtpSettings.META);
    }

    /**
     * Depends on setup having stored the context first. It only counts the profiles for the debug
     * log, and a null result is counted as zero.
     */
    public void startup() {
        List<SmtpSettings> settings = context.getPersistenceInterface()
                                             .query(new SQuery<>(SmtpSettings.META));
        log.debugf(
                "Starting SMTP manager... %d profiles found.",
                settings == null ? 0 : settings.size()
        );
    }

    /**
     * Returns a list of profile names for all available SMTP profiles configured in the gateway.
     * @return A List of SMTP profile names available to use.
     */
    public abstract List<String> getProfileNames();

    /**
     * Send an email with the given SMTP Profile.
     *
     * @param profileName The name of the profile in SMTP settings to send email.
     * @param fromAddr The from address.
     * @param subject The subject line of the email.
     * @param body The body of the email.
     * @param contentType The content-type, typically "text/plain" or "text/html".
     * @param toAddresses A List of recipient email addresses.
     * @param ccAddresses (optional) A List of CC recipient email addresses.
     * @param bccAddresses (optional) A List of BCC recipient email addresses.
     * @param attachments (optional) A List of URLs pointing to attachments
     *                      to include in the email.
     * @param inlinedImages (optional) A List of URLs pointing to images to embed
     *                      in the email as inline content.
     * @param timeoutMs The timeout (in ms) to apply to the email being sent.
     * @param maxAttempts The maximum number of times to attempt sending.
     * @param priority The email priority, "1" being highest and "5" being lowest.
     * @param attachmentTitles (optional) A List of titles for the attachments.
     * @throws Exception If there was a problem with sending the email. The
     * message of the exception indicates what the problem was.
     */
    public abstract void sendEmail(
            String profileName,
            String fromAddr,
            String subject,
            String body,
            String contentType,
            List<String> toAddresses,
            List<String> ccAddresses,
            List<String> bccAddresses,
            List<String> attachments,
            List<String> inlinedImages,
            int timeoutMs,
            int maxAttempts,
            String priority,
            List<String> attachmentTitles
    ) throws Exception;
}
