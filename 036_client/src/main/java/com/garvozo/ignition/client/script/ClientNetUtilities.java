/*
 * Backs the system.net script functions on the client. Email requests are checked, filled with
 * defaults, and then sent to the gateway to be delivered. Both email overloads set empty subject
 * and body in place of null. They encode attachments as Base64 strings so the data can be
 * serialized, and they rethrow any gateway failure as a Python Java error. Remote server names
 * also come from the gateway, by a named invocation.
 */
package com.garvozo.ignition.client.script;

import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.gateway_interface.GatewayInterface;
import com.garvozo.ignition.common.Base64;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.model.CommonContext;
import com.garvozo.ignition.common.script.builtin.AbstractNetUtilities;
import com.garvozo.ignition.common.script.builtin.PythonBuiltinLib;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;

import java.util.List;

import org.python.core.Py;

@PythonBuiltinLib(mountPath = "system.net", scope = "C")
public class ClientNetUtilities extends AbstractNetUtilities {
    private static final LoggerEx log = LogUtil.getLogger("NetUtilities");

    public ClientNetUtilities(CommonContext context) {
        super(context);
    }

    /**
     * Treats null and "" as empty; a string holding only whitespace counts as present.
     */
    private static boolean argEmpty(String arg) {
        return arg == null || arg.isEmpty();
    }

    @Override
    protected void _sendEmail(String smtp, String from, String subject, String body, boolean html, String[] recips,
                              String username, String password, String priority, String[] attachNamesArg, byte[][] attachBytesArg, int timeout, String [] replyTo) {

        if (argEmpty(smtp) || argEmpty(from) || null == recips || 0 == recips.length) {
            throw Py.JavaError(new IllegalArgumentException(BundleUtil.i18n("VisionNetUtilities.Error.MissingEmailArgs")));
        }

        if (null == subject) {
            subject = "";
        }
        if (null == body) {
            body = "";
        }

        /* Turn the list of images into something serializable */
        String[] attachNames = null;
        String[] attachBytes = null;
        // Sends attachments only when names and bytes are both given, are not empty, and have
        // equal length. Otherwise both stay null, and the email goes out without attachments, not
        // with an error.
        if (attachNamesArg != null && attachBytesArg != null &&
                attachNamesArg.length > 0 && attachNamesArg.length == attachBytesArg.length) {

            attachNames = attachNamesArg;
            attachBytes = new String[attachBytesArg.length];
            for (int i = 0; i < attachNamesArg.length; i++) {
                attachBytes[i] = Base64.encodeBytes(attachBytesArg[i], 2);
            }
        }

        try {
            GatewayInterface gatewayInterface = GatewayConnectionManager.getInstance().getGatewayInterface();
            gatewayInterface.sendEmail(smtp, from, subject, body, generateEmailContentType(html), recips, username, password, priority, attachNames, attachBytes, timeout, replyTo);
        } catch (Exception e) {
            throw Py.JavaError(e);
        }
    }


    @Override
    protected void _sendEmail(String smtpSettingsName, String from, String subject,
        String body, boolean html, String[] recipients,
        String[] ccRecipients, String[] bccRecipients, 
        String[] attachNamesArg, byte[][] attachBytesArg, 
        int timeout, int retries, String priority, String [] replyTo) {

        if (argEmpty(smtpSettingsName) || argEmpty(from)
                || null == recipients || 0 == recipients.length) {
            throw Py.JavaError(new IllegalArgumentException(
                "Cannot send email without SMTP host, from address and recipient list."));
        }

        if (null == subject) {
            subject = "";
        }
        if (null == body) {
            body = "";
        }
        // A missing cc or bcc list is replaced by a one-element array whose entry is null, not by
        // an empty array.
        if (null == ccRecipients) { ccRecipients = new String[1]; }
        if (null == bccRecipients) { bccRecipients = new String[1]; }

        /* Turn the list of images into something serializable */
        String[] attachNames = null;
        String[] attachBytes = null;
        if (attachNamesArg != null && attachBytesArg != null &&
                attachNamesArg.length > 0 && attachNamesArg.length == attachBytesArg.length) {

            attachNames = attachNamesArg;
            attachBytes = new String[attachBytesArg.length];
            for (int i = 0; i < attachNamesArg.length; i++) {
                attachBytes[i] = Base64.encodeBytes(attachBytesArg[i], 2);
            }
        }
        // Logs at trace level the full message body and the number of encoded attachments, not
        // their contents.
        log.tracef(
            "Sending email from client with parameters smtpSettingsName:%s; " +
            "from:%s; subject:%s, body:%s, html:%s, recipients:%s, " +
            "ccRecipients:%s, bccRecipients:%s, attachNames:%s, attachBytes (length):%s, " +
            "timeout:%s, retries:%s, priority:%s, reply-to:%s", smtpSettingsName, from, subject, body,
                html, recipients, ccRecipients, bccRecipients, attachNames,
                (attachBytes == null ? "0" : attachBytes.length), timeout,
                retries, priority, replyTo);

        try {
            GatewayConnectionManager.getInstance().getGatewayInterface().sendEmail(
                smtpSettingsName, from, subject, body, generateEmailContentType(html), 
                recipients, ccRecipients, bccRecipients, attachNames, attachBytes, 
                timeout, retries, priority, replyTo);
        } catch (Exception e) {
            throw Py.JavaError(e);
        }
    }


    @SuppressWarnings({"unchecked"})
    @Override
    protected List<String> getRemoteServers(Boolean getRunningOnly) throws GatewayException {
        GatewayInterface gi = GatewayConnectionManager.getInstance().getGatewayInterface();
        // Asks the gateway's GanFunctions.getRemoteServers for server names and passes
        // getRunningOnly through.
        return (List<String>) gi.invoke("GanFunctions.getRemoteServers", getRunningOnly);
    }

}
