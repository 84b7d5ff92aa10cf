/*
 * Per-user Wicket session for the gateway web pages, holding the logged-in user, a failed-login
 * lockout counter, the current navigation location and transient console and progress helpers.
 * Admin checks compare the user's roles with a comma-separated role list read from system
 * properties. Error reporting logs ordinary exceptions under the calling class's logger and adds
 * them to the session feedback messages, with HTML stack traces only in development mode. The
 * login flow calls isLockedOut before accepting credentials and notifyFailedLogin on each failure;
 * setUser resets both counters.
 */
package com.garvozo.ignition.gateway.web;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.IMessageOnlyException;
import com.garvozo.ignition.common.gui.progress.ProgressListener;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.SystemPropertiesRecord;
import com.garvozo.ignition.gateway.web.pages.NavLocation;

import java.io.StringWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.wicket.Application;
import org.apache.wicket.RuntimeConfigurationType;
import org.apache.wicket.Session;
import org.apache.wicket.protocol.http.WebSession;
import org.apache.wicket.request.Request;
import org.apache.wicket.util.string.Strings;

public class SRSession extends WebSession {
    private static final List<String> NO_ROLES = Collections.emptyList();
    /**
     * After this many consecutive failures the session is locked for RETRY_TIMEOUT, which is five
     * minutes in milliseconds (300000).
     */
    private static final int ALLOWED_ATTEMPTS = 5;
    private static final long RETRY_TIMEOUT = 1000 * 60 * 5; // 5 minutes

    private AuthenticatedUser user = null;
    private Long lockoutTimestamp;
    private int loginAttempts = 0;
    /**
     * Number of stack frames shown per throwable by formatThrowable; the remaining frames are
     * summarised by a clip message.
     */
    private int traceDepth = 5;

    NavLocation currentLocation;

    /**
     * Transient fields are dropped when the session is serialized, which is why the console writer
     * is recreated lazily in getConsoleWriter; the progress listener comes back as null.
     */
    private transient StringWriter consoleWriter;
    private transient ProgressListener progressListener;

    public SRSession(Request request) {
        super(request);
    }

    public static SRSession get() {
        return (SRSession) Session.get();
    }

    public void clearConsoleWriter() {
        consoleWriter = new StringWriter();
    }

    public StringWriter getConsoleWriter() {
        if (consoleWriter == null) {
            clearConsoleWriter();
        }
        return consoleWriter;
    }


    public AuthenticatedUser getUser() {
        return user;
    }

    /**
     * Clears the failed-login count and any lockout, so a successful login starts from zero;
     * passing null logs the user out with the same reset.
     */
    public void setUser(AuthenticatedUser user) {
        this.user = user;
        loginAttempts = 0;
        lockoutTimestamp = null;
    }

    public boolean isLoggedIn() {
        return user != null;
    }

    /**
     * Matching ignores case and whitespace around each configured role, and a blank setting means
     * nobody is admin. Example: the setting "Admin, Ops" with user role "ops" returns true.
     */
    public boolean isAdmin() {
        if (user == null) {
            return false;
        }
        GatewayContext context = (GatewayContext) Application.get();
        String rolesString = context.getSystemProperties().getString(SystemPropertiesRecord.ConfigRoleName);
        if (StringUtils.isBlank(rolesString)) {
            return false;
        }

        final String[] reqRoles = StringUtils.split(rolesString, ",");
        for (String role : user.getRoles()) {
            for (String reqRole : reqRoles) {
                if (reqRole.trim().equalsIgnoreCase(role)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void error(String message, Throwable ex) {
        // Message-only exceptions show only their text and are not logged; any other throwable is
        // logged and shown in full through formatThrowable.
        if (ex instanceof IMessageOnlyException) {
            super.error(message + ": " + ex.getMessage());
        } else {
            logError(message, ex);
            super.error(message + "\n" + formatThrowable(ex));
        }
    }

    public void error(Throwable ex) {
        if (ex instanceof IMessageOnlyException) {
            super.error(ex.getMessage());
        } else {
            logError(ex.toString(), ex);
            super.error(formatThrowable(ex));
        }
    }

    /**
     * Frame 0 is this method, frame 1 is the public error method and frame 2 is its caller, whose
     * class names the logger; with fewer frames nothing is logged.
     */
    private void logError(String message, Throwable ex) {
        // Peek at the call stack so the error gets logged with the appropriate problem source.
        Exception stackPeeker = new Exception();
        StackTraceElement[] elements = stackPeeker.getStackTrace();

        if (elements.length >= 3) {
            Logger logger = Logger.getLogger(elements[2].getClassName());
            logger.error(message, ex);
        }
    }

    public String formatThrowable(Throwable ex) {
        final BundleUtil bundle = BundleUtil.get();

        // In development mode the whole cause chain is rendered as HTML; otherwise only the
        // message and a see-log hint are returned.
        if (RuntimeConfigurationType.DEVELOPMENT.equals(Application.get().getConfigurationType())) {
            StringBuilder sb = new StringBuilder();
            boolean first = true;

            while (ex != null) {
                if (!first) {
                    sb.append(Strings.escapeMarkup(bundle.getString(getLocale(), "ErrorMessage.CausedBy") + " ", true));
                }
                // The class name is omitted only for the top throwable, and only when it is
                // exactly java.lang.Exception.
                if (!first || ex.getClass() != Exception.class) {
                    sb.append(ex.getClass().getName());
                    sb.append(":&nbsp;");
                }
                sb.append(ex.getMessage());

                sb.append("<br/>");
                sb.append("<div class=\"exception-stacktrace\">");
                final StackTraceElement[] trace = ex.getStackTrace();
                for (int i=0; i < traceDepth && i < trace.length; i++) {
                    sb.append("<span>").append(Strings.escapeMarkup(trace[i].toString(), true)).append("</span>");
                }
                // Example: a 12-frame trace with traceDepth 5 shows 5 frames plus a clip message
                // given 7.
                if (trace.length > traceDepth) {
                    sb.append("<span>")
                        .append(bundle.getString(getLocale(), "ErrorMessage.StackTraceClip", trace.length - traceDepth))
                    .append("</span>");
                }
                sb.append("</div>");
                // Stops when a throwable names itself as its cause; without this check the loop
                // would never end.
                ex = (ex.getCause() == ex) ? null : ex.getCause();
                first = false;
            }
            return sb.toString();
        }

        // A null or empty message leaves only the see-log text.
        return Strings.isEmpty(ex.getMessage()) ?
                bundle.getString(getLocale(), "ErrorMessage.SeeLog") :
                ex.getMessage() + "\n" + bundle.getString(getLocale(), "ErrorMessage.SeeLog");
    }

    /**
     * Never returns null: a missing user or role list gives an empty immutable list.
     */
    public Collection<String> getRoles() {
        if (user == null || user.getRoles() == null)
            return NO_ROLES;
        return user.getRoles();
    }

    public NavLocation getCurrentLocation() {
        return currentLocation;
    }

    public void setCurrentLocation(NavLocation currentLocation) {
        this.currentLocation = currentLocation;
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * The lockout expires five minutes after the failure that set it. The attempt counter is not
     * reset, so one more failure locks the session again at once.
     */
    public boolean isLockedOut() {
        return lockoutTimestamp != null &&
                (System.currentTimeMillis() - lockoutTimestamp) < RETRY_TIMEOUT;
    }

    public void notifyFailedLogin() {
        if (++loginAttempts >= ALLOWED_ATTEMPTS) {
            lockoutTimestamp = System.currentTimeMillis();
        }
    }
}
