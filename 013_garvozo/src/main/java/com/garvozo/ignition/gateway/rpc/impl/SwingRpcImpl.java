/*
 * Serves Swing clients' gateway calls: the caller's address and locale, a filtered list of gateway
 * sessions, emailed error reports, general email, and cancelling progress tasks. Per-call data
 * comes from RpcDelegate's session, while gateway-wide data comes from the managers on the
 * IgnitionGateway context. Error reports take their SMTP settings from gateway system properties
 * and go through GatewayNetUtilities.sendEmail. General mail uses either a caller-named host
 * through the same utility or a configured email profile.
 */
package com.garvozo.ignition.gateway.rpc.impl;

import com.garvozo.ignition.common.Base64;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.GatewaySec;
import com.garvozo.ignition.common.HexUtils;
import com.garvozo.ignition.common.licensing.CDKey;
import com.garvozo.ignition.common.licensing.License;
import com.garvozo.ignition.common.rpc.impl.SwingRpc;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.mail.EmailMessage;
import com.garvozo.ignition.gateway.mail.EmailProfile;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.model.GatewaySystemProperties;
import com.garvozo.ignition.gateway.model.SystemPropertiesManager;
import com.garvozo.ignition.gateway.rpc.RpcDelegate;
import com.garvozo.ignition.gateway.script.GatewayNetUtilities;
import com.garvozo.ignition.gateway.servlets.GWSession;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * The annotation sits on the class here, with the same 'unrestricted' permission id that other RPC
 * classes put on single methods.
 */
@RpcDelegate.RunsOnClient(clientPermissionId = "unrestricted")
public class SwingRpcImpl implements SwingRpc {

  private final IgnitionGateway context;

  public SwingRpcImpl(IgnitionGateway context) {
    this.context = context;
  }

  @Override
  public String getExternalIp() {
    // Reads the session's remoteAddr attribute, so this is the address the gateway saw for this
    // caller, or null when the attribute is unset.
    return (String) RpcDelegate.session().getAttribute("remoteAddr");
  }

  @Override
  public void setSessionLocale(Locale locale) {
    var session = RpcDelegate.session();
    // Only a GWSession holds a locale; for other session kinds the call does nothing and reports
    // no error.
    if (session instanceof GWSession gwSession) {
      gwSession.setLocale(locale);
    }
  }

  @Override
  public @NonNull List<SwingSessionInfo> getSessionInfo(@Nullable String usernameFilterStr, @Nullable String projectFilterStr) {
    List<? extends ClientReqSession> sessionList = context.getGatewaySessionManager().findSessions();

    // Each filter is a case-insensitive regex matched against the whole attribute value, so
    // 'adm.*' keeps user 'Admin' while 'adm' alone does not match 'admin'. The reported id is the
    // hex of the session id's hashCode, not the id itself.
    return sessionList.stream()
        .filter(by(session -> (String) session.getAttribute("userName"), compile(usernameFilterStr)))
        .filter(by(session -> (String) session.getAttribute("projectName"), compile(projectFilterStr)))
        .map(session -> new SwingSessionInfo(
            (String) session.getAttribute("userName"),
            (String) session.getAttribute("projectName"),
            (String) session.getAttribute("remoteHost"),
            session.isDesigner(),
            HexUtils.toHexString(session.getId().hashCode()),
            session.getCreationTime())
        ).toList();
  }

  private static @Nullable Predicate<String> compile(@Nullable String filter) {
    // An invalid pattern throws PatternSyntaxException from here, before any session is filtered.
    return filter != null ? Pattern.compile(filter, Pattern.CASE_INSENSITIVE).asMatchPredicate() : null;
  }

  private static <T, R> Predicate<T> by(Function<T, R> extractor, @Nullable Predicate<R> predicate) {
    return session -> {
      R result = extractor.apply(session);
      // True when there is no filter or no value, so a null filter keeps every session and a
      // missing attribute never excludes one.
      return predicate == null || result == null || predicate.test(result);
    };
  }

  @Override
  public void reportError(String message, String details, String sysProps, String userDescription, String userName, String userContact) {
    // Missing message or details fail fast; the other text arguments are not checked here.
    if (message == null || details == null) {
      throw new IllegalArgumentException("Error Report message must contain a message and details");
    }

    // client-supplied system properties first, then the gateway's details
    StringBuilder sb = new StringBuilder(sysProps);

    // gateway platform version
    sb.append("ignition.gateway.version=");
    sb.append(BundleUtil.get().getPlatformVersion().getVerboseString());
    sb.append("\n");

    // memory allocated and max, in MB
    Runtime rt = Runtime.getRuntime();
    sb.append("ignition.gateway.memory.used=");
    // Converts bytes to megabytes with two decimals; for example, 536870912 bytes gives 512.00.
    sb.append(String.format("%.2f", rt.totalMemory() / 1024.0 / 1024.0));
    sb.append("\n");
    sb.append("ignition.gateway.memory.max=");
    sb.append(String.format("%.2f", rt.maxMemory() / 1024.0 / 1024.0));
    sb.append("\n");

    // time since JVM start
    sb.append("ignition.gateway.uptime=");
    // JVM uptime in milliseconds from the runtime MXBean, formatted as a duration.
    sb.append(FormatUtil.formatDuration(ManagementFactory.getRuntimeMXBean().getUptime()));
    sb.append("\n");

    // list out some details about the modules loaded/installed
    //   each is formatted as:  ignition.module.ID=VERSION - STATE
    List<GatewayModule> modules = context.getModuleManager().getModules();
    // Modules are listed in the order the module manager returns them, with the state written in
    // its string form.
    for (GatewayModule m : modules) {
      sb.append("ignition.module.").append(m.getInfo().getId()).append("=");
      sb.append(m.getInfo().getVersion().getVerboseString());
      sb.append(" - ").append(m.getState());
      sb.append("\n");
    }

    sb.append(sysProps);
    sysProps = sb.toString();

    // Uses the CD key of the hardware activation's primary license, or n/a when there is none.
    String cdKey = context.getLicenseManager().getHardwareActivation().getPrimaryLicense()
        .map(License::getCDKey)
        .map(CDKey::getCDKey)
        .orElse("n/a");

    SystemPropertiesManager mgr = context.getSystemPropertiesManager();
    String smtp = mgr.getPropertyValue(GatewaySystemProperties.ErrorReportSMTPServer);
    String to = mgr.getPropertyValue(GatewaySystemProperties.ErrorReportToEmail);
    String from = mgr.getPropertyValue(GatewaySystemProperties.ErrorReportFromEmail);
    String username = mgr.getPropertyValue(GatewaySystemProperties.ErrorReportUsername);
    String password = mgr.getErrorReportPassword().orElse(null);

    // Mail is sent only when both the SMTP server and the recipient properties are set; otherwise
    // the caller gets a RuntimeException and nothing is sent.
    if (StringUtils.isNotBlank(smtp) && StringUtils.isNotBlank(to)) {
      // Blank credentials become null, so the sender receives null instead of an empty username or
      // password.
      if (StringUtils.isBlank(username)) {
        username = null;
      }

      if (StringUtils.isBlank(password)) {
        password = null;
      }

      StringBuilder body = new StringBuilder();
      body.append("<html><body>");
      appendErrorParagraph(body, "CD-Key", cdKey);
      // The user name and contact share one paragraph, separated by a line break.
      appendErrorParagraph(body, "User", userName + "<br/>" + userContact);
      appendErrorParagraph(body, "User Message", userDescription);
      appendErrorParagraph(body, "Error Message", message);
      appendErrorParagraph(body, "Error Details", details);
      appendErrorParagraph(body, "System Details", sysProps);
      body.append("</body></html>");

      // Recipients are split on ';' with empty pieces dropped, so 'a@x;;b@y' gives two addresses.
      List<String> toList = Arrays.asList(StringUtils.split(to, ";"));
      try {
        GatewayNetUtilities.sendEmail(smtp, from, "Ignition Error Report", body.toString(),
            "text/html", toList, username, password, null, null, null, null, null);
      } catch (Exception ex) {
        // A send failure is logged with the caller's public session id and then rethrown to the
        // client wrapped in a RuntimeException.
        String errMsg = String.format("Unable to email error report. Session id=%s", RpcDelegate.session().getPublicId());
        LoggerEx.newBuilder()
            .build(this.getClass())
            .warn(errMsg, ex);
        throw new RuntimeException("Unable to email error report.", ex);
      }
    } else {
      throw new RuntimeException("Error reporting not configured.");
    }
  }

  private void appendErrorParagraph(StringBuilder sb, String header, String message) {
    sb.append("<div>");
    sb.append("<div style=\"font-weight: bold;\">").append(header).append("</div>");

    // A leading <html> tag in any case is cut off by its six characters so the text can sit inside
    // the report's own body. For example, "<HTML>Line1\n\tx" becomes
    // "Line1<br/>&nbsp;&nbsp;&nbsp;&nbsp;x".
    if (message.toLowerCase().startsWith("<html>")) {
      message = message.substring(6);
    }

    // cheesy substitutes of <br> and <tab>
    message = message.replace("\n", "<br/>");
    message = message.replace("\t", "&nbsp;&nbsp;&nbsp;&nbsp;");
    sb.append("<div style=\"margin-left: 1em;\">").append(message).append("</div>");

    sb.append("</div>");
  }

  @Override
  public void sendEmail(@Nullable String smtpHost,
                        @Nullable String smtpProfile,
                        @Nullable List<String> recipients,
                        @Nullable List<String> ccRecipients,
                        @Nullable List<String> bccRecipients,
                        @Nullable List<String> attachmentNames,
                        @Nullable List<String> attachmentData, // gzipped and base-64 encoded data
                        @Nullable String from,
                        @Nullable String subject,
                        @Nullable String body,
                        @Nullable String contentType,
                        @Nullable String username,
                        @Nullable String password, // encoded with GatewaySec
                        @Nullable Integer providedTimeout,
                        @Nullable String priority,
                        @Nullable List<String> replyTo,
                        @Nullable Integer providedRetries
  ) {
    // When the caller passes null, the timeout defaults to 30000 and retries to 0; these two
    // values go into the profile message built below.
    final int timeout = (providedTimeout != null) ? providedTimeout : 30000;
    final int retries = (providedRetries != null) ? providedRetries : 0;

    try {
      List<String> unzippedAttachmentData = new ArrayList<>();
      if (attachmentData != null) {
        // Each attachment arrives gzipped and base64 encoded and is unzipped and re-encoded as
        // plain base64. It keeps the same index, so it still lines up with attachmentNames.
        for (String b64GzippedData : attachmentData) {
          byte[] bs = Base64.decodeAndGunzip(b64GzippedData);
          unzippedAttachmentData.add(Base64.encodeBytes(bs));
        }
      }

      // A blank profile name selects a direct send through smtpHost; otherwise the named email
      // profile does the sending.
      if (StringUtils.isBlank(smtpProfile)) {
        // The password arrives encoded with GatewaySec and is decoded only when non-empty; a null
        // or empty one is passed on unchanged.
        if (password != null && !password.isEmpty()) {
          password = GatewaySec.decrypt(password);
        }
        GatewayNetUtilities.sendEmail(
            smtpHost,
            from,
            subject,
            body,
            contentType,
            recipients,
            username,
            password,
            priority,
            attachmentNames,
            unzippedAttachmentData,
            null,
            replyTo
        );
      } else {
        // An unknown profile name throws NoSuchElementException, which the catch below wraps like
        // any other failure.
        EmailProfile profile = context.getEmailProfileManager()
            .getProfile(smtpProfile)
            .orElseThrow(() -> new NoSuchElementException(
                String.format("Email profile named '%s' does not exist", smtpProfile)));

        EmailMessage message = EmailMessage.builder()
            .setFrom(from)
            .setSubject(subject)
            .setBody(body)
            .setContentType(contentType)
            .setToRecipients(recipients)
            .setCcRecipients(ccRecipients)
            .setBccRecipients(bccRecipients)
            .setAttachNames(attachmentNames)
            .setAttachData(unzippedAttachmentData)
            .setTimeout(timeout)
            .setRetries(retries)
            .setPriority(priority)
            .setReplyTo(replyTo)
            .build();

        profile.sendEmail(message);
      }
    } catch (Exception ex) {
      // Every failure, from decoding attachments to the send itself, reaches the caller as a
      // RuntimeException with the cause attached.
      throw new RuntimeException("Error sending email.", ex);
    }
  }

  @Override
  public void cancelTask(String uuid) {
    // Delegates straight to the gateway's progress manager, passing the task uuid unchanged.
    context.getProgressManager()
        .cancelTask(uuid);
  }
}
