/*
 * Wicket web session for the gateway that holds the logged-in user context, an inactivity clock, a
 * navigation location, and per-session console and progress objects. touch() records activity and
 * invalidates the session once the configured timeout has passed, while isSessionActive() only
 * checks the same clock. The feedback-message methods HTML-escape their text before handing it to
 * Wicket. The error methods also log the throwable under the calling class and render it through
 * formatThrowable, which shows a clipped cause chain in development mode and otherwise a short
 * message plus a see-log note.
 */
package com.garvozo.ignition.gateway.web;

import com.google.common.collect.ImmutableCollection;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.IMessageOnlyException;
import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.auth.web.WebAuthUserContext;
import com.garvozo.ignition.common.gui.progress.ProgressListener;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.model.SystemPropertiesRecord;
import com.garvozo.ignition.gateway.web.pages.NavLocation;

import java.io.StringWriter;
import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.apache.wicket.Application;
import org.apache.wicket.RuntimeConfigurationType;
import org.apache.wicket.Session;
import org.apache.wicket.protocol.http.WebSession;
import org.apache.wicket.request.Request;
import org.apache.wicket.request.cycle.RequestCycle;
import org.apache.wicket.util.string.Strings;

public class IgnitionSession extends WebSession {

    /**
     * Number of stack frames shown per exception in development-mode error output; any remaining
     * frames are summarized by a clip message.
     */
    private static final int TRACE_DEPTH = 5;
    NavLocation currentLocation;
    private final GatewayContext gatewayContext;
    private WebAuthUserContext user;
    /**
     * Holds a System.nanoTime reading, so only differences between readings are meaningful, not
     * wall-clock time.
     */
    private final AtomicLong lastUserActivity;
    /**
     * Transient fields are not serialized with the session, so after deserialization they are
     * null; getConsoleWriter recreates the writer on demand.
     */
    private transient StringWriter consoleWriter;
    private transient ProgressListener progressListener;

    public IgnitionSession(Request request, GatewayContext gatewayContext, WebAuthUserContext user) {
        super(request);
        this.gatewayContext = gatewayContext;
        this.user = user;
        lastUserActivity = new AtomicLong(System.nanoTime());
    }

    /**
     * Reads the timeout in minutes on every call, so a changed setting applies at once, and never
     * moves the clock. With a 30 minute timeout the limit is 1,800,000,000,000 ns, and the session
     * stays active while the time since the last touch is at most that.
     */
    public boolean isSessionActive() {
        long userInactivityTimeout = gatewayContext.getSystemProperties()
                .getLong(SystemPropertiesRecord.UserInactivityTimeout);
        if (userInactivityTimeout > 0) {
            long now = System.nanoTime();
            long userInactivityTimeoutNanos = Duration.ofMinutes(userInactivityTimeout).toNanos();
            long elapsedNanos = now - lastUserActivity.get();
            return elapsedNanos <= userInactivityTimeoutNanos;
        } else {
            // A timeout of zero or less means sessions never expire from inactivity.
            return true; // Timeout is disabled.
        }
    }

    public void touch() {
        long now = System.nanoTime();
        long userInactivityTimeout = gatewayContext.getSystemProperties()
                .getLong(SystemPropertiesRecord.UserInactivityTimeout);

        // Synchronizing keeps the read, compare and set together, so concurrent touch calls cannot
        // act on a stale timestamp.
        synchronized (lastUserActivity) {
            if (userInactivityTimeout > 0) {
                long userInactivityTimeoutNanos = Duration.ofMinutes(userInactivityTimeout).toNanos();
                long elapsedNanos = now - lastUserActivity.get();

                // Once expired, the timestamp is left unchanged so later checks still see the
                // session as expired; invalidation happens only while a request cycle is active.
                if (elapsedNanos > userInactivityTimeoutNanos) {
                    if (RequestCycle.get() != null) {
                        invalidateNow();
                    }
                } else {
                    lastUserActivity.set(now);
                }
            } else {
                lastUserActivity.set(now);
            }
        }
    }

    /**
     * Casts the current Wicket session, so the application must create IgnitionSession instances.
     */
    public static IgnitionSession get() {
        return (IgnitionSession) Session.get();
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


    public WebAuthUserContext getUser() {
        return user;
    }


    public void setUser(WebAuthUserContext user) {
        setUser(user, true);
    }

    /**
     * Setting a null user with invalidate true ends the whole session; passing false only clears
     * the field and keeps the session.
     */
    public void setUser(WebAuthUserContext user, boolean invalidate) {
        this.user = user;
        if (user == null && invalidate) {
            invalidate();
        }
    }

    /**
     * Counts as logged in only when a user context exists and it holds a web auth user; a context
     * without one counts as logged out.
     */
    public boolean isLoggedIn() {
        return Optional.ofNullable(user).flatMap(WebAuthUserContext::getWebAuthUser).isPresent();
    }

    /**
     * Checks the user's security levels against the configured config permissions, fetched from
     * the running application's context on each call.
     */
    public boolean isAdmin() {
        if (user == null) {
            return false;
        }

        GatewayContext context = ((IgnitionWebApp) Application.get()).getContext();
        SystemPropertiesRecord systemProperties = context.getSystemProperties();
        PermissionsConfig configPermissions = systemProperties.getConfigPermissions();
        ImmutableCollection<SecurityLevelConfig> securityLevels = user.getSecurityLevels();
        return configPermissions.isAuthorized(securityLevels);
    }

    private static String escapeHtml4(String input) {
        return StringEscapeUtils.escapeHtml4(input);
    }

    /**
     * The plain message methods escape HTML so that text is shown literally instead of being read
     * as markup.
     */
    public void debug(String message) {
        super.debug(escapeHtml4(message));
    }

    public void info(String message) {
        super.info(escapeHtml4(message));
    }

    public void success(String message) {
        super.success(escapeHtml4(message));
    }

    public void warn(String message) {
        super.warn(escapeHtml4(message));
    }

    public void fatal(String message) {
        super.fatal(escapeHtml4(message));
    }

    /**
     * IMessageOnlyException messages are shown as escaped text without logging; other throwables
     * are logged and appended as formatted HTML, which is not escaped again because
     * formatThrowable escapes its own text.
     */
    public void error(String message, Throwable ex) {
        if (ex instanceof IMessageOnlyException) {
            // These exceptions only need a simple message and don't need to be logged
            super.error(escapeHtml4(message + ": " + ex.getMessage()));
        } else {
            logError(message, ex);
            super.error(escapeHtml4(message) + "\n" + formatThrowable(ex));
        }
    }

    public void error(Throwable ex) {
        if (ex instanceof IMessageOnlyException) {
            // These exceptions only need a simple message and don't need to be logged
            super.error(escapeHtml4(ex.getMessage()));
        } else {
            logError(ex.toString(), ex);
            super.error(formatThrowable(ex));
        }
    }

    /**
     * Frame 0 is this method and frame 1 the public error method, so frame 2 is its caller; with a
     * shorter stack nothing is logged.
     */
    private void logError(final String message, final Throwable ex) {
        // Log under the class of the caller of the public error method
        Exception stackPeeker = new Exception();
        StackTraceElement[] elements = stackPeeker.getStackTrace();
        if (elements.length >= 3) {
            Logger logger = Logger.getLogger(elements[2].getClassName());
            logger.error(message, ex);
        }
    }

    /**
     * In development mode it walks the cause chain, writing each exception's class and escaped
     * message followed by up to five frames; a trace of 8 frames shows 5 plus a clip message given
     * 3. The outermost exception's class name is left out when it is exactly Exception. Otherwise
     * it returns only the escaped message and a see-log note, or just the note when the message is
     * empty.
     */
    public String formatThrowable(Throwable ex) {
        BundleUtil bundle = BundleUtil.get();
        //Different error displays depending on the mode
        if (RuntimeConfigurationType.DEVELOPMENT.equals(Application.get().getConfigurationType())) {
            StringBuilder sb = new StringBuilder();
            boolean first = true;
            while (ex != null) {
                if (!first) {
                    sb.append(Strings
                        .escapeMarkup(escapeHtml4(bundle.getString(getLocale(), "ErrorMessage.CausedBy") + " "), true));
                }

                if (!first || ex.getClass() != Exception.class) {
                    sb.append(ex.getClass().getName()).append(":&nbsp;");
                }

                sb.append(escapeHtml4(ex.getMessage())).append("<br/>");

                sb.append("<div class=\"exception-stacktrace\">");

                StackTraceElement[] trace = ex.getStackTrace();
                for (int i = 0; i < TRACE_DEPTH && i < trace.length; i++) {
                    sb.append("<span>").append(Strings.escapeMarkup(escapeHtml4(trace[i].toString()), true))
                            .append("</span>");
                }
                if (trace.length > TRACE_DEPTH) {
                    sb.append("<span>").append(bundle
                            .getString(getLocale(), "ErrorMessage.StackTraceClip", trace.length - TRACE_DEPTH))
                            .append("</span>");
                }
                sb.append("</div>");

                // Stops if an exception reports itself as its own cause; a null cause ends the
                // loop through the while condition.
                if (ex.getCause() == ex) {
                    break;
                } else {
                    ex = ex.getCause();
                }
                first = false;
            }

            return sb.toString();
        } else {
            // We are in deployment configuration
            if (Strings.isEmpty(ex.getMessage())) {
                return bundle.getString(getLocale(), "ErrorMessage.SeeLog");
            } else {
                return escapeHtml4(ex.getMessage()) + "\n" + bundle.getString(getLocale(), "ErrorMessage.SeeLog");
            }
        }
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

    /**
     * The listener is transient, so it is not kept when the session is serialized.
     */
    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }
}
