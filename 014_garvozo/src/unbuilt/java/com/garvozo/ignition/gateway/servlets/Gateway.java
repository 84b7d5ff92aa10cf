package com.garvozo.ignition.gateway.servlets;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.google.common.collect.ImmutableCollection;
import com.garvozo.ignition.common.Base64;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.GatewaySec;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.XMLReaderPool;
import com.garvozo.ignition.common.XMLUtil;
import com.garvozo.ignition.common.auth.idp.IdpAdapterMeta;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.datasource.DatabaseVendor;
import com.garvozo.ignition.common.db.schema.TableType;
import com.garvozo.ignition.common.execution.TPC;
import com.garvozo.ignition.common.gateway.GatewayConstants;
import com.garvozo.ignition.common.gateway.TypeMappings;
import com.garvozo.ignition.common.licensing.CDKey;
import com.garvozo.ignition.common.licensing.License;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.model.ScopeVersionHash;
import com.garvozo.ignition.common.project.GlobalProps;
import com.garvozo.ignition.common.project.ProjectNotFoundException;
import com.garvozo.ignition.common.user.ZoneRoleRequirement;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.clientcomm.ClientProtected;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.clientcomm.Message;
import com.garvozo.ignition.gateway.clientcomm.MessageFilterResponse;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.datasource.records.DatasourceRecord;
import com.garvozo.ignition.gateway.images.ImageFormat;
import com.garvozo.ignition.gateway.images.ImageRecord;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.model.SystemPropertiesRecord;
import com.garvozo.ignition.gateway.redundancy.RedundancyManager;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.script.GatewayNetUtilities;
import com.garvozo.ignition.gateway.servlets.gateway.GatewayFuncDelegate;
import com.garvozo.ignition.gateway.servlets.gateway.GatewayFunction;
import com.garvozo.ignition.gateway.servlets.gateway.GatewayPrintWriter;
import com.garvozo.ignition.gateway.servlets.gateway.MessageParser;
import com.garvozo.ignition.gateway.servlets.gateway.functions.GatewayFunctionException;
import com.garvozo.ignition.gateway.user.UserSourceProfile;
import com.garvozo.ignition.gateway.user.UserSourceProfileRecord;
import com.garvozo.ignition.gateway.web.util.ErrorMessageException;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.slf4j.MDC;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import fenmevik.dataset.SQuery;
import fenmevik.sessionjdbc.SSessionJdbc;
import fenmevik.utils.SException;

/**
 * Fields are assigned in init and then read by concurrent request threads. The function cache is
 * touched only inside the synchronized getFunction, and per-request state is held in locals and in
 * REQUEST_THREAD_LOCAL.
 */
public class Gateway extends HttpServlet implements GatewayConstants {
    /**
     * Read once at class load from a system property, with 60 as the default. A value that is not
     * an integer makes Integer.parseInt throw, and the class then fails to initialize. doPost
     * passes this value to setMaxInactiveInterval for non-designer sessions when they leave the
     * initial timeout.
     */
    public static final int SESSION_TIMEOUT = Integer.parseInt(System.getProperty("sessiontimeout.client", "60"));
    /**
     * Works like the client timeout but is read from "sessiontimeout.designer" and applied to
     * sessions whose "isDesigner" attribute is "true".
     */
    public static final int DESIGNER_SESSION_TIMEOUT = Integer.parseInt(System.getProperty("sessiontimeout.designer", "60"));

    /**
     * Keys for the logging MDC. doPost stores the caller's address first, then the session id,
     * user name and project once a session is known, so log lines written while handling the
     * request carry them. MDC.clear removes them during cleanup.
     */
    public static final String MDC_REMOTE_ADDR = "request-origin";
    public static final String MDC_USERNAME = "session-user";
    public static final String MDC_SESSION_ID = "session-id";
    public static final String MDC_PROJECT_NAME = "session-project";

    /**
     * This is the session timeout a session carries before authentication.
     */
    public static final int INITIAL_TIMEOUT = 24 * 60 * 60;

    /**
     * One SAX reader is checked out per request and checked back in after the response is flushed,
     * so concurrent parses do not share a reader.
     */
    private XMLReaderPool readerPool;
    
    /**
     * Maps a function id to a delegate created once by reflection. The same instance then serves
     * every later request with that id, from any thread.
     */
    private Map<String, GatewayFuncDelegate> functionMap;
    private long lastQueryTotalTime;
    private long lastQueryFormulationTime;
    /**
     * Set in init from IgnitionGateway.get(). The handlers read this field, while doPost fetches a
     * local of the same name again on each request.
     */
    protected IgnitionGateway context;

    /**
     * For disambiguating session-less functions from those requiring a session.
     */
    public final static ThreadLocal<RequestContext> REQUEST_THREAD_LOCAL = new ThreadLocal<>();
    private final Logger log = Logger.getLogger(Gateway.class);
    /**
     * A timer is started only for requests that arrive with a session, chosen by whether that
     * session is a designer session, and it is stopped as the last cleanup step. Sessionless
     * requests are not timed.
     */
    private Timer clientRequestTimer;
    private Timer designerRequestTimer;

    @Override
    public void init() {
        // Metric names join the class name and the suffix with dots, e.g.
        // "com.garvozo.ignition.gateway.servlets.Gateway.client-requests". The registry returns
        // the existing timer when that name is already registered.
        context = IgnitionGateway.get();
        readerPool = new XMLReaderPool();
        functionMap = new HashMap<>();
        
        clientRequestTimer = context.getMetricRegistry().timer(MetricRegistry.name(Gateway.class, "client-requests"));
        designerRequestTimer = context.getMetricRegistry().timer(MetricRegistry.name(Gateway.class, "designer-requests"));
    }

    /**
     * The id is appended to a fixed package, so "RunQuery" loads
     * com.garvozo.ignition.gateway.servlets.gateway.functions.RunQuery and creates it with its
     * no-argument constructor. Any failure, including a class that is not a GatewayFuncDelegate,
     * is rethrown as ClassNotFoundException and nothing is cached, so the next request with that
     * id tries again. The method is synchronized because HashMap is not thread-safe and two first
     * requests could otherwise both create an instance.
     */
    protected synchronized GatewayFuncDelegate getFunction(String functionId) throws ClassNotFoundException {
        GatewayFuncDelegate func = functionMap.get(functionId);
        if (func == null) {
            Class<?> clazz;
            try {
                clazz = Class.forName("com.garvozo.ignition.gateway.servlets.gateway.functions." + functionId);
                func = (GatewayFuncDelegate) clazz.newInstance();
                functionMap.put(functionId, func);
            } catch (Exception ex) {
                throw new ClassNotFoundException("Unable to find implementation of function '" + functionId + "'", ex);
            }
        }

        return func;
    }

    /**
     * True for a non-null session that is not a designer session. A null session yields false from
     * both this method and isSessionDesigner.
     */
    public static boolean isSessionRuntime(HttpSession session) {
        return session != null && !isSessionDesigner(session);
    }

    /**
     * The attribute must be the String "true"; any other value, including a Boolean, counts as not
     * a designer.
     */
    public static boolean isSessionDesigner(HttpSession session) {
        return session != null && "true".equals(session.getAttribute("isDesigner"));
    }

    /**
     * Determine whether the message/function was "sessionless" at the time it was invoked.
     */
    private static boolean isSessionLessMessage(Message msg, GatewayFuncDelegate function) {
        // Types 136 and 145 are sessionless outright. Type 199 is sessionless when its delegate
        // reports that no session is required; function is dereferenced only in that case, where
        // doPost has already resolved it. Every other type needs a session.
        final int mType = msg.getType();
        return ((mType == 136 || mType == 145)
                || (mType == 199 && !function.isSessionRequired()));
    }


    /**
     * Every exit, including early returns and exceptions, passes through the finally block, which
     * closes the ResponseWrapper. Each handler ends its own Response element, as printError,
     * printSerializedResponse and printOkResponse do. The stages run in order: reject, set up the
     * session, set logging and thread scope, dispatch, clean up.
     */
    @Override
    protected void doPost(final HttpServletRequest aRequest, HttpServletResponse response)
        throws ServletException, IOException
    {
        // The XML head and the opening wrapper are written before the body is read, so even a
        // parse-error reply lands inside the wrapper.
        response.setContentType("text/xml");
        final GatewayPrintWriter out = new GatewayPrintWriter(response.getOutputStream());

        XMLUtil.printXMLHead(out);
        out.println("<ResponseWrapper><Response>");

        InputStream input = aRequest.getInputStream();
        int msgType = -1;

        // These are declared outside the try so the finally block can release whatever was
        // acquired. Each stays null when an early return happens before it is set, which is why
        // cleanup checks reqCtx, tpc and requestTimer.
        XMLReader reader = null;
        RequestContext reqCtx = null;
        Timer.Context requestTimer = null;
        TPC.TPCUnset tpc = null;
        try {
            /**-------------------------------------------------------------------------------
             * STAGE 0: Check for common errors and state exit conditions. We need to bail out
             * of processing if any of these conditions are encountered.
             */
            MDC.put(Gateway.MDC_REMOTE_ADDR, aRequest.getRemoteAddr());

            // Take an XMLReader (parser helper) out of the pool for this request.
            reader = readerPool.checkOut();
            // MessageParser fills this Message as SAX events arrive; the message is complete only
            // once parse returns.
            Message msg = new Message();
            reader.setContentHandler(new MessageParser(msg));

            // A parse failure is reported back to the client.
            try {
                // A SAXException ends the request with error 200. An IOException from the stream
                // is not caught here and leaves doPost after the finally block runs.
                reader.parse(new InputSource(input));
            } catch (SAXException e1) {
                printErrorResponse(out, 200, "Unable to parse message.", e1);
                return;
            }

            final IgnitionGateway context = IgnitionGateway.get();

            // Handle SSL redirection
            if (context.getWebResourceManager().isForceSecureRedirect() && !aRequest.isSecure()) {
                // When the web resource manager forces secure redirects, a request not made over a
                // secure channel gets error 443, and the error is not logged.
                printErrorResponse(out, 443, "SSL Required.", false);
                return;
            }

            msgType = msg.getType();
            GatewayFuncDelegate functionDelegate = null;
            // Only type 199 resolves a delegate. For other types functionDelegate stays null,
            // which the redundancy check below treats like a function that needs the active node.
            // An unknown funcId ends the request with error 202.
            if (msgType == 199) {
                try {
                    functionDelegate = getFunction(msg.getArg("funcId"));
                }
                catch (ClassNotFoundException e) {
                    printErrorResponse(out, 202, e.getMessage(), e);
                    return;
                }
            }

            // If this node isn't active, only functions that don't require the active node are let through.
            if (functionDelegate == null || functionDelegate.isActiveNodeRequired()) {
                // On a node whose activity level is anything but Active, built-in message types
                // and delegates whose isActiveNodeRequired is true get error 320, which names the
                // node's role and level. A delegate that returns false from isActiveNodeRequired
                // is handled normally.
                RedundancyManager rm = context.getRedundancyManager();
                ActivityLevel rmLevel = rm.getCurrentState().getActivityLevel();
                if (rmLevel != ActivityLevel.Active) {
                    String nonActiveMessage = String.format("This %s Gateway is not active, it is: \"%s\"", rm.getCurrentState().getRole(), rmLevel);
                    printErrorResponse(out, 320, nonActiveMessage, false);
                    return;
                }
            }

            // Created only after the message has passed the early checks. Publishing it in the
            // ThreadLocal lets delegates reach the servlet request and session without extra
            // parameters.
            reqCtx = new RequestContext(context, aRequest, msg);
            REQUEST_THREAD_LOCAL.set(reqCtx);

            // Beyond this point, most execution is dependent on a session.
            final GWSession session = reqCtx.getSession(false); // we don't care if session is null for all messages
            // The session above comes from getSession(false), which looks it up by cookie without
            // creating one. This flag decides whether a missing session is an error.
            boolean sessionlessMessage = isSessionLessMessage(msg, functionDelegate);

            // Verify the user has a session associated that is authenticated - send a 305 (session not found) if they dont.
            if ((session == null || session.getAttribute("userName") == null) && !sessionlessMessage) {
                // A session without a "userName" attribute counts as unauthenticated. Such
                // requests get error 305 unless the message is sessionless; the error is not
                // logged, only reported at debug level with the function id or type.
                if (log.isDebugEnabled()) {
                    log.debug("No session found for authenticated gateway call: "
                            + (msgType == 199 ? msg.getArg("funcId") : msgType));
                }

                String message = String.format("No session found. You must re-login. (%s)", getMessageLogDescription(msg));
                printErrorResponse(out, 305, message, null, false);
                return;
            }

            // Verify the message's version against the module version hash for the message's scope
            ScopeVersionHash versionHash = context.getModuleManager().getVersionHash(msg.getScope());
            // The check is skipped when the scope's hash is a development hash or when the message
            // reports version 0. Otherwise, any difference from the module version hash for the
            // message's scope ends the request with error 309.
            if (!versionHash.isDev() && msg.getVersion() != 0L && versionHash.getHash() != msg.getVersion()) {
                if (session != null) {
                    session.setMaxInactiveInterval(10); // kill the session in 10 seconds, otherwise versions cascade
                }
                printErrorResponse(out, 309, "Version mismatch", false);
                return;
            }

            // Null when there is no session. Handlers use it to find project properties, the
            // default datasource and client permissions.
            String projectName = (session == null) ? null : (String) session.getAttribute("projectName");

            /**-------------------------------------------------------------------------------
             * STAGE 1: Session setup.
             */
            if (session != null) {
                // Picks the designer or client timer from the session's "isDesigner" attribute;
                // its context is stopped in the outer finally.
                final Timer timer = isSessionDesigner(session) ? designerRequestTimer : clientRequestTimer;
                requestTimer = timer.time();
            }

            // Session timeout logic
            if (session != null && !sessionlessMessage) {
                // While the interval still equals INITIAL_TIMEOUT (86400), the first message that
                // needs a session replaces it with the designer or client timeout, e.g. 60 by
                // default. Later messages find a different value and leave it alone, and
                // sessionless messages do not trigger the switch.
                if (session.getMaxInactiveInterval() == INITIAL_TIMEOUT) {
                    session.setMaxInactiveInterval(isSessionDesigner(session) ? DESIGNER_SESSION_TIMEOUT : SESSION_TIMEOUT);
                }
            }

            if (session != null) {
                // The locale carried by each message is applied to the session on every request
                // that has one.
                session.setLocale(msg.getLocale());
            }

            // Do message level filtering
            if (session != null) {
                // The session may veto the message. A non-null result with a nonzero error number
                // is sent as the response and nothing is dispatched; a null result or error number
                // 0 lets processing continue.
                MessageFilterResponse err = session.filterMessageImpl(context, msg);
                if (err != null && err.getErrNo() != 0) {
                    printErrorResponse(out, err.getErrNo(), err.getMessage());
                    return;
                }
            }

            /**-------------------------------------------------------------------------------
             * STAGE 2: Setting up system wide flags, caches, etc..
             */
            // Put the details of the session we are executing under into the logging context.
            if (session != null) {
                // Set only when a session exists; otherwise log lines carry just the remote
                // address. The scope set from the session just below returns a handle that the
                // outer finally unsets.
                MDC.put(Gateway.MDC_SESSION_ID, session.getPublicId());
                
                String mdcUser = (String) session.getAttribute("userName");
                if (mdcUser != null) {
                    MDC.put(Gateway.MDC_USERNAME, mdcUser);
                }
                
                String mdcProject = (String) session.getAttribute("projectName");
                if (mdcProject != null) {
                    MDC.put(Gateway.MDC_PROJECT_NAME, mdcProject);
                }

                // Set the thread's scope to match the session we're servicing
                tpc = TPC.setScope(session.getScope());
            }

            /**-------------------------------------------------------------------------------
             * STAGE 3: Message implementation
             */
            switch (msgType) {
            case -1:
                // This says that the message we received wasn't even a message at all.
                printErrorResponse(out, 200, "Parse error: message did not contain a message type.");
                break;
            case 81:
                runDBTest(context, out, session, projectName, msg);
                break;
            case 80:
            // Types 80 and 145 both answer with a ping. Only 145 is sessionless, so type 80 needs
            // an authenticated session.
            case 145:
                runPing(out, session, msg);
                break;
            case 102:
                runListDBs(out);
                break;
            case 103:
                runListTables(out, projectName, msg);
                break;
            case 104:
                runListColumns(out, projectName, msg);
                break;
            case 105:
                runListAuths(out);
                break;
            case 107:
                runVersionCheck(out);
                break;
            case 121:
                runListRoles(out, projectName);
                break;
            case 135:
                sendEmail(out, msg);
                break;
            case 142:
                runReportError(out, msg, context);
                break;
            case 136:
                runListModules(out);
                break;
            case 199:
                try {
                    // The permission check runs before the delegate does. A denial throws
                    // GatewayFunctionException carrying 403, and the catch below reports it, like
                    // any failure inside invoke, as error 500 whose text names the function and
                    // includes the exception message.
                    if (!hasClientPermission(context, session, projectName, functionDelegate, msg)) {
                        throw new GatewayFunctionException(403, BundleUtil.i18n("Permissions.Denied.MissingRoles"));
                    }

                    if (functionDelegate != null) {
                        // Get the response, if any, and send it over to the client
                        functionDelegate.invoke(context, out, session, projectName, msg);
                    }
                } catch (Exception ex) {
                    printErrorResponse(out, 500,
                            String.format("Error executing function '%s': %s", getMessageLogDescription(msg), ex.getMessage()), ex);
                }

                break;
            case 126:
                runListImages(out, msg);
                break;
            case 127:
                runCreateImageFolder(out, msg);
                break;
            case 200:
                runRenameImageFolder(out, msg);
                break;
            case 128:
                runUploadImage(out, msg);
                break;
            case 129:
                runRemoveImage(out, msg);
                break;
            case 134:
                runCopyImage(out, msg);
                break;
            case 150:
                runListZones(out);
                break;
            case 160:
                runListIdps(out);
                break;
            case 165:
                runListSecurityLevels(out);
                break;
            case 149:
                printPlatformEdition(out);
                break;

            default:
                // The text includes the unknown type number, e.g. "(77)".
                printErrorResponse(out, 200, "Parse error: message contains an invalid message type(" + msg.getType() + ")");
                break;
            }

            // Need to check if there's a session at the end but before flush() of the io buffers. 'Real'
            //  users of persistence will clean up after themselves.
            if (SSessionJdbc.getThreadLocalSession() != null) {
                // After the handler returns, a persistence session still bound to the thread is
                // logged and closed before the wrapper is flushed. A failure to close is only
                // logged and does not change the response.
                log.warn(getMessageLogDescription(msg) + " left internal persistence session open");
                // Close it just in case it does have something still open so we don't leak connections.
                try {
                    SSessionJdbc.getThreadLocalSession().close();
                } catch (Exception e) {
                    log.warn("Error closing threadlocal session.", e);
                }
            }
        } finally {
            // The inner try holds the steps that write to the response. The outer finally holds
            // the steps that must run even if writing fails: clearing the MDC, unsetting the
            // thread scope and stopping the timer.
            try {
                /**-------------------------------------------------------------------------------
                 * STAGE 4: Cleanup
                 */
                if (reqCtx != null) {
                    // Returns the session cached in the context, or looks it up once more by
                    // cookie when none was resolved during the request.
                    GWSession session = reqCtx.getSession(false);
                    if (session != null) {
                        // A session created during the request sends its id as SetCookie so the
                        // client can present it next time. A session that was invalidated is
                        // removed from the session manager, and a SetCookie element with a null
                        // value is written.
                        if (session.isNew()) {
                            XMLUtil.writeElement(out, "SetCookie", session.getId());
                        } else if (!session.isValid()) {
                            // Session has been explicitly invalidated for whatever reason
                            context.getGatewaySessionManager().remove(session);
                            XMLUtil.writeElement(out, "SetCookie", null);
                        }

                        // If we had push notifications then we need to write them to 'out'
                        if (session.isValid()) {
                            // Pending push notifications for a valid session go into the same
                            // wrapper, after the handler's Response element.
                            session.writeNotifications(out);
                            log.trace("Writing push notifications");
                        }

                        // Balances the beginAccess done when the RequestContext first resolved
                        // this session.
                        session.endAccess();
                    }
                }

                // Removed here so the next request served by this pooled thread does not see this
                // request's context.
                REQUEST_THREAD_LOCAL.remove();
                MDC.clear();

                out.write("</ResponseWrapper>");
                // flush the reply before we shuffle the XMLReaders around
                out.flush();
                out.close();

                readerPool.checkIn(reader);
            } finally {
                // Cleared again because this block runs even when the inner block throws before
                // reaching its own MDC.clear.
                MDC.clear();
                
                // Clean up the thread's TPC after the request is truly complete, and will be returning to the pool
                if (tpc != null) {
                    tpc.unset();
                }
                
                // Stop the request timer at the very last minute, to make sure it includes all elapsed time
                if (requestTimer != null) {
                    requestTimer.stop();
                }
            }
        }
    }

    /**
     * For type 199 the description is the function id, joined to the sub-function with a dot when
     * one is given: "RunQuery" and "exec" give "RunQuery.exec". Other types give "MSG[type]", e.g.
     * "MSG[142]". The result is used in log and error text.
     */
    private String getMessageLogDescription(Message msg) {
        int msgType = msg.getType();
        if (msgType == 199) {
            String func = msg.getArg("funcId");
            if (msg.getArg("subFunction") != null) {
                return String.format("%s.%s", func, msg.getArg("subFunction"));
            } else {
                return func;
            }
        } else {
            return String.format("MSG[%d]", msgType);
        }
    }

    /**
     * Writes the dataset in the ColList and Rows layout the handlers use, without errorNo or the
     * closing Response tag, so the caller finishes the response. A null writer or dataset writes
     * nothing. Column types are mapped by getTypeName, whose Class overload throws
     * IllegalArgumentException for an unmapped class.
     */
    public static void datasetToXML(PrintWriter out, Dataset dataset) {
        if (out == null || dataset == null) {
            return;
        }

        // Write out the info about the dataset
        out.printf("<ColList length=\"%d\">\n", dataset.getColumnCount());
        for (int i = 0; i < dataset.getColumnCount(); i++) {
            out.printf("<column name=\"%s\" type=\"%s\" />\n",
                dataset.getColumnName(i), getTypeName(dataset.getColumnType(i)));
        }
        out.println("</ColList>");

        // Write out the rows of the dataset
        out.printf("<Rows length=\"%d\">\n", dataset.getRowCount());
        for (int r = 0; r < dataset.getRowCount(); r++) {
            out.println("<R>");

            for (int c = 0; c < dataset.getColumnCount(); c++) {
                final Object obj = dataset.getValueAt(r, c);
                // A null cell is written as an element flagged isNull, which keeps it distinct
                // from an empty string.
                if (obj == null) {
                    out.print("<D isNull=\"true\"/>");
                } else {
                    out.print("<D>");
                    // Dates won't write properly if they get converted to xml out in a string
                    //  format, so let's write it out as a long; the client will change it back to a Date.
                    String toStr;
                    // For example, a Date 1500 ms after the epoch is sent as "1500".
                    if (obj instanceof Date) {
                        final Date date = (Date) obj;
                        toStr = Long.toString(date.getTime());
                    } else {
                        // We're not completely sure that the object is a String, even though
                        //  the toString() may work on it. We need to call the XMLUtil function so it
                        //  will convert control characters and others into a cdata block
                        toStr = TypeUtilities.toString(obj);
                    }

                    out.print(XMLUtil.quoteCharacters(toStr));
                    out.print("</D>");
                }
            }
            out.println("</R>");
        }
        out.println("</Rows>");

    }


    /**
     * When the message carries both memUsed and memMax and a session exists, they are stored on
     * the session as a two-element long array of used then max; otherwise the session is
     * untouched. The reply is a fixed one-column, one-row dataset holding "Pong", and it carries
     * error number 1.
     */
    protected void runPing(PrintWriter out, GWSession session, Message msg) {
        // Record the client's reported memory usage on the session.
        Long memUsed = msg.getLongArg("memUsed");
        Long memMax = msg.getLongArg("memMax");
        if (memUsed != null && memMax != null && session != null) {
            session.setAttribute("memUsed", new long[] {memUsed, memMax});
        }

        out.println("<ColList length=\"1\"><column name=\"response\" type=\"String\" /></ColList><Rows length=\"1\"><R><D>Pong</D></R></Rows><errorNo>1</errorNo></Response>");
    }


    /**
     * Sends the version string as a serialized response with error number 0.
     */
    protected void runVersionCheck(PrintWriter out) {
        printSerializedResponse(out, BundleUtil.get().getVersion("ignition"));
    }

    protected void printPlatformEdition(PrintWriter out) {
        printSerializedResponse(out, PlatformEdition.get().toString());
    }

    /**
     * Print out a response indicating that the function invocation will happen asynchronously.
     * @param asyncUid an identifier provided by Ignition which can be consumed by other API calls
     */
    public static void printAsyncCallResponse(PrintWriter out, String asyncUid) {
        // The uid is serialized like any other response; only the error number differs, 60000
        // instead of 0.
        printSerializedResponse(out, asyncUid, 60000);
    }

    /**
     * Print out a response to the client requesting a function invocation. The object is serialized to Base64
     * encoded String and returned as the response. If the object can not be serialized, the error is logged.
     */
    public static void printSerializedResponse(PrintWriter out, Serializable response) {
        printSerializedResponse(out, response, 0);
    }

    /**
     * A null response becomes a self-closing element flagged isNull. Otherwise the object is
     * encoded with Base64.encodeObject using option 2. If that throws IOException, the failure is
     * logged and the element is closed with no content. The error number and the closing Response
     * tag are written in every case, so the reply stays well-formed.
     */
    private static void printSerializedResponse(PrintWriter out, Serializable response, int errNo) {
        out.print("<SerializedResponse");
        if (response == null) {
            out.print(" isNull=\"true\"/>");
        } else {
            out.print(">");
            try {
                out.print(Base64.encodeObject(response, 2));
            } catch (IOException e) {
                LogManager.getLogger(Gateway.class).error("Error serializing response.", e);
            }
            out.print("</SerializedResponse>");
        }

        out.print("<errorNo>");
        out.print(Integer.toString(errNo));
        out.println("</errorNo></Response>");
    }


    private void runDBTest(final GatewayContext context, GatewayPrintWriter out, ClientReqSession session,
            String project, final Message msg)
    {
        // The message is expected to carry the datasource in its "dsn" arg.
        String dsn;
        try {
            // A missing or empty "dsn" falls back to the project's default datasource. A failure
            // to resolve either is reported as error 500.
            dsn = getDatasourceName(project, msg.getArg("dsn"));
        } catch (Exception e) {
            printErrorResponse(out, 500, "Unable to resolve default datasource.", e);
            return;
        }

        // Builds a type 199 message holding the datasource and its validation query and hands it
        // straight to the RunQuery delegate, so the test's reply has the same format as a query
        // result.
        Message m = new Message();
        m.setType(199);
        m.addArg("dsn", dsn);
        m.addArg("query", getValidationQuery(dsn));

        try {
            getFunction("RunQuery").invoke(context, out, session, project, m);
        } catch (ClassNotFoundException e) {
            printErrorResponse(out, 500, "Unable to find function \"RunQuery\"", e);
        }
    }

    /**
     * Falls back to "SELECT 1", with a warning, when the name matches no datasource.
     */
    private String getValidationQuery(String dbName) {
        Datasource ds = context.getDatasourceManager().getDatasource(dbName);
        if (ds == null) {
            log.warn("Error getting validation query for: \"" + dbName + "\", datasource not found");
            return "SELECT 1";
        }

        return ds.getValidationQuery();
    }

    /**
     * Looks up the project's authentication profile name. When it is set, the profile's roles are
     * sorted and serialized as a String array, so {"Operator", "Admin"} becomes ["Admin",
     * "Operator"]. When it is unset, an empty array is sent with a warning. Any exception, such as
     * a failing project or profile lookup, becomes error 300.
     */
    protected void runListRoles(PrintWriter out, String project) {
        try {
            GlobalProps props = context.getProjectManager().getProjectProps(project);
            if (!TypeUtilities.isNullOrEmpty(props.getAuthProfileName())) {
                UserSourceProfile auth = context.getUserSourceManager().getProfile(props.getAuthProfileName());
                Collection<String> r = auth.getRoles();
                String[] roles = r.toArray(new String[]{});
                if (roles.length == 0) {
                    log.warn("No roles found. Either roles are not defined for this user source or role retrieval failed.");
                }
                // Arrays.sort uses natural String order, which is case-sensitive, so uppercase
                // names sort before lowercase ones.
                Arrays.sort(roles);
                printSerializedResponse(out, roles);
            } else {
                log.warn(String.format("Authentication profile for project \"%s\" not defined.", project));
                printSerializedResponse(out, new String[]{});
            }
        } catch (Exception e) {
            printErrorResponse(out, 300, "Exception during role listing.", e);
        }
    }

    /**
     * Zone names are sent as a String array in the order the manager returns them; failures become
     * error 300.
     */
    protected void runListZones(PrintWriter out) {
        try {
            List<String> zones = context.getSecurityZoneManager().getZones();
            printSerializedResponse(out, zones.toArray(new String[]{}));
        } catch (Exception e) {
            printErrorResponse(out, 300, "Exception during zone listing.", e);
        }
    }

    /**
     * IdP configurations are serialized as an array; any exception becomes error 300.
     */
    protected void runListIdps(PrintWriter out) {
        try {
            ImmutableCollection<IdpAdapterMeta> idps = context.getIdpAdapterManager().getAllConfigs();
            printSerializedResponse(out, idps.toArray(new IdpAdapterMeta[0]));
        } catch (Exception e) {
            printErrorResponse(out, 300, "Exception during IdP listing.", e);
        }
    }

    protected void runListSecurityLevels(PrintWriter out) {
        try {
            ImmutableCollection<SecurityLevelConfig> securityLevelConfigs = context.getSecurityLevelManager().getSecurityLevelsConfig();
            // The immutable collection itself is the serialized payload rather than an array, so
            // the client receives a collection.
            printSerializedResponse(out, securityLevelConfigs);
        } catch (Exception e) {
            printErrorResponse(out, 300, "Exception during Security Levels listing.", e);
        }
    }

    /**
     * Returns 2 for designer sessions and 4 otherwise, using the same attribute test as
     * isSessionDesigner. Unlike that method it has no null check, so a null session throws
     * NullPointerException.
     */
    public static int getSessionScope(HttpSession session) {
        return "true".equals(session.getAttribute("isDesigner")) ? 2 : 4;
    }

    /**
     * Maps an integer SQL type code through TypeMappings.SQLTYPE_TO_STRING; a code with no entry
     * throws SQLException naming the code.
     */
    public static String getTypeName(int type) throws SQLException {
        String typeName = TypeMappings.SQLTYPE_TO_STRING.get(type);
        if (typeName == null) {
            throw new SQLException("SQL type code '" + type + "' not defined.");
        }
        return typeName;
    }
    
    /**
     * The same lookup keyed by Java class through CLASS_TO_STRING; a class with no entry throws
     * IllegalArgumentException.
     */
    public static String getTypeName(Class<?> type) {
        String typeName = TypeMappings.CLASS_TO_STRING.get(type);
        if (typeName == null) {
            throw new IllegalArgumentException("Unknown type: " + type);
        }
        return typeName;
    }

    /**
     * A non-empty name is returned unchanged, whatever the project. A null or empty name is
     * replaced by the project's default datasource. Without a project, or when the project has no
     * default, an ErrorMessageException carrying a message key is thrown. For example, ("proj",
     * "") gives proj's default and (null, "DB1") gives "DB1".
     */
    private String getDatasourceName(String project, String datasourceName) throws Exception {
        if (datasourceName == null || datasourceName.equals("")) {
            if (project == null) {
                throw new ErrorMessageException("Exception.NoProjectInSession_NoConnection");
            } else {
                datasourceName = context.getProjectManager().getProjectProps(project).getDefaultDatasourceName();
                if (datasourceName == null) {
                    throw new ErrorMessageException("Exception.NoDefaultDatasource");
                }
            }
        }

        return datasourceName;
    }

    /**
     * Reads the user source profile records sorted by name and writes them as a two-column dataset
     * of id and escaped name; any failure becomes error 500.
     */
    protected void runListAuths(PrintWriter out) {
        try {
            List<UserSourceProfileRecord> list = context.getPersistenceInterface().query(new SQuery<>(UserSourceProfileRecord.META)
                .ascending(UserSourceProfileRecord.Name));

            out.println("<ColList length=\"2\"><column name=\"authId\" type=\"Int64\" /><column name=\"authName\" type=\"String\" /></ColList>");
            out.println("<Rows length=\"" + list.size() + "\">");

            // Write out the contents of the list
            for (int i = 0; i < list.size(); i++) {
                UserSourceProfileRecord rec = list.get(i);
                out.println("<R><D>" + rec.getId() + "</D><D>"
                    + XMLUtil.quoteCharacters(rec.getName()) + "</D></R>");
            }

            out.println("</Rows>");
            out.println("<errorNo>0</errorNo></Response>");
        } catch (Exception e) {
            printErrorResponse(out, 500, "Error retrieving authentication profile list.", e);
        }
    }

    /**
     * Lists datasource records sorted by name as a three-column dataset. The persistence session
     * is closed in finally and an SException from close is ignored. A failure in the query itself
     * is not caught here and leaves through doPost.
     */
    protected void runListDBs(PrintWriter out) {
        PersistenceSession session = context.getPersistenceInterface().getSession();
        try {
            List<DatasourceRecord> list = session.query(new SQuery<>(DatasourceRecord.META)
                .ascending(DatasourceRecord.Name));

            out.println("<ColList length=\"3\"><column name=\"datasource\" type=\"String\" /><column name=\"dsn_type\" type=\"Int32\" /><column name=\"dsn_id\" type=\"Int64\" /></ColList>");
            out.println("<Rows length=\"" + list.size() + "\">");

            // Write out the contents of the list
            for (int i = 0; i < list.size(); i++) {
                DatasourceRecord rec = list.get(i);

                out.print("<R>");
                out.print("<D>");
                out.print(XMLUtil.quoteCharacters(rec.getName()));
                out.print("</D>");
                // The vendor is sent as its enum ordinal, so reordering the DatabaseVendor
                // constants changes the numbers clients receive.
                out.print("<D>");
                // Send the ordinal of the driver's vendor
                out.print(rec.getDriver().getVendor().ordinal());
                out.print("</D>");
                out.print("<D>");
                out.print(Long.toString(rec.getId()));
                out.print("</D>");
                out.print("</R>");
            }
            out.println("</Rows>");
            out.println("<errorNo>0</errorNo></Response>");
        } finally {
            try {
                session.close();
            } catch (SException e) {}
        }
    }

    protected void runListModules(PrintWriter out) {
        // The loaded-module collection is cast to Serializable; a collection type that is not
        // Serializable would throw ClassCastException here.
        printSerializedResponse(out, (Serializable)context.getModuleManager().getLoadedModules());
    }

    /**
     * Requires "error_message" and "error_details", else error 202. It appends the gateway
     * version, memory, uptime and one line per module to the client's system properties and looks
     * up the license key and the error-report mail settings. It then emails an HTML report and
     * answers OK or error 500.
     */
    protected void runReportError(PrintWriter out, Message msg, IgnitionGateway context) {
        String message = msg.getArg("error_message");
        String details = msg.getArg("error_details");

        String sysProps = msg.getWrappedArg("system_props");
        String userDesc = msg.getWrappedArg("user_description");
        String userName = msg.getWrappedArg("user_name");
        String userContact = msg.getWrappedArg("user_contact");

        if (message == null || details == null) {
            printErrorResponse(out, 202, "Error Report message must contain a message and details");
            return;
        }

        // Append modules and some runtime info
        StringBuilder sb = new StringBuilder(sysProps);
        sb.append("ignition.gateway.version=").append(BundleUtil.get().getPlatformVersion().getVerboseString()).append("\n");
        Runtime rt = Runtime.getRuntime();
        // Memory is given in MiB with two decimals: a totalMemory of 268435456 bytes becomes
        // "256.00".
        sb.append("ignition.gateway.memory.used=").append(String.format("%.2f", rt.totalMemory() / 1048576.0)).append("\n");
        sb.append("ignition.gateway.memory.max=").append(String.format("%.2f", rt.maxMemory() / 1048576.0)).append("\n");
        sb.append("ignition.gateway.uptime=").append(FormatUtil.formatDuration(ManagementFactory.getRuntimeMXBean().getUptime())).append("\n");

        List<GatewayModule> modules = context.getModuleManager().getModules();
        for (GatewayModule m : modules) {
            // One line per module holds its id, verbose version and state, in the form
            // "ignition.module.<id>=<version> - <state>".
            sb.append("ignition.module.").append(m.getInfo().getId()).append("=");
            sb.append(m.getInfo().getVersion().getVerboseString());
            sb.append(" - ").append(m.getState());
            sb.append("\n");
        }
        sb.append(sysProps);
        sysProps = sb.toString();

        // Get the CD key from the primary license, if there is one
        String cdKey = context.getLicenseManager().getHardwareActivation().getPrimaryLicense().map(License::getCDKey)
                .map(CDKey::getCDKey).orElse("n/a");

        // The mail settings come from the gateway's system properties, not from the message;
        // without a primary license the key paragraph shows "n/a".
        SystemPropertiesRecord sysRec = context.getSystemProperties();
        String smtp = sysRec.getString(SystemPropertiesRecord.ErrorReportSMTPServer);
        String to = sysRec.getString(SystemPropertiesRecord.ErrorReportToEmail);
        String from = sysRec.getString(SystemPropertiesRecord.ErrorReportFromEmail);
        String username = sysRec.getString(SystemPropertiesRecord.ErrorReportUsername);
        String password = sysRec.getString(SystemPropertiesRecord.ErrorReportPasswordE);
        // Without both an SMTP server and a recipient configured, nothing is sent and the client
        // gets error 500.
        if (StringUtils.isBlank(smtp) || StringUtils.isBlank(to)) {
            printErrorResponse(out, 500, "Error reporting not configured.");
            return;
        }

        // Blank credentials are passed to sendEmail as null rather than as empty strings.
        if (StringUtils.isBlank(username)) {
            username = null;
        }
        if (StringUtils.isBlank(password)) {
            password = null;
        }

        StringBuilder body = new StringBuilder();
        body.append("<html><body>");
        appendErrorParagraph(body, "CD-Key", cdKey);
        appendErrorParagraph(body, "User", userName + "<br/>" + userContact);
        appendErrorParagraph(body, "User Message", userDesc);
        appendErrorParagraph(body, "Error Message", message);
        appendErrorParagraph(body, "Error Details", details);
        appendErrorParagraph(body, "System Details", sysProps);
        body.append("</body></html>");
        // Recipients are split on semicolons. StringUtils.split drops empty tokens, so "a;;b"
        // yields two entries.
        List<String> toList = Arrays.asList(StringUtils.split(to, ";"));

        try {
            // The report is sent as text/html. Success answers OK; any exception is logged and
            // returned as error 500.
            GatewayNetUtilities.sendEmail(smtp, from, "Ignition Error Report", body.toString(), "text/html", toList,
                username, password, null, null, null, getServletContext(), null);
            printOkResponse(out);
        } catch (Exception ex) {
            log.warn("Unable to email error report.", ex);
            printErrorResponse(out, 500, "Unable to email error report.", ex);
        }
    }

    /**
     * Adds a bold header followed by an indented block. A leading "<html>" in any case is cut off
     * (six characters), newlines become <br/> and tabs become four non-breaking spaces, so
     * "<HTML>a\tb" becomes "a&nbsp;&nbsp;&nbsp;&nbsp;b". The message must be non-null, since
     * toLowerCase is called on it.
     */
    private void appendErrorParagraph(StringBuilder sb, String header, String message) {
        sb.append("<div>");
        sb.append("<div style=\"font-weight: bold;\">").append(header).append("</div>");
        if (message.toLowerCase().startsWith("<html>")) {
            message = message.substring(6);
        }
        message = message.replace("\n", "<br/>");
        message = message.replace("\t", "&nbsp;&nbsp;&nbsp;&nbsp;");
        sb.append("<div style=\"margin-left: 1em;\">").append(message).append("</div>");
        sb.append("</div>");
    }

    /**
     * Each path in the indexed "paths" argument is deleted in order. The first failure stops the
     * loop with error 500, and deletions already done stay done. An absent or empty list gets
     * error 202.
     */
    protected void runRemoveImage(PrintWriter out, Message msg) {
        List<String> paths = msg.getIndexedArg("paths");
        if (paths == null || paths.isEmpty()) {
            printErrorResponse(out, 202, "Remove Image request must contain a path.");
            return;
        }

        try {
            for (String path : paths) {
                context.getImageManager().deleteImage(path);
            }

            printOkResponse(out);
        } catch (Exception e) {
            printErrorResponse(out, 500, "Error removing image. " + e.getMessage(), e);
        }
    }

    /**
     * Writes a one-column, one-row dataset holding "OK" with error number 0 and closes the
     * Response element.
     */
    private void printOkResponse(PrintWriter out) {
        out.println("<ColList length=\"1\"><column name='response' type='String' /></ColList>");
        out.println("<Rows length=\"1\">");
        out.println("<R><D>OK</D></R>");
        out.println("</Rows>");
        out.println("<errorNo>0</errorNo></Response>");
    }

    /**
     * Paths are checked before the destination, so a request missing both reports the missing
     * path. Each path is copied to the same destination in order, and the first failure stops the
     * loop with error 500.
     */
    protected void runCopyImage(PrintWriter out, Message msg) {
        String dest = msg.getArg("destination");
        List<String> paths = msg.getIndexedArg("paths");
        if (paths == null || paths.isEmpty()) {
            printErrorResponse(out, 202, "Copy Image request must contain a path.");
            return;
        }

        if (dest == null) {
            printErrorResponse(out, 202, "No destination found.");
            return;
        }

        try {
            for (String path : paths) {
                context.getImageManager().copyImage(path, dest);
            }

            printOkResponse(out);
        } catch (Exception e) {
            printErrorResponse(out, 500, "Error copying image. " + e.getMessage());
        }
    }

    /**
     * Both "from" and "dest" are required, else error 202. The image manager does the rename, and
     * any exception becomes error 500.
     */
    protected void runRenameImageFolder(PrintWriter out, Message msg) {
        String from = msg.getArg("from");
        String dest = msg.getArg("dest");

        if (from == null) {
            printErrorResponse(out, 202, "Rename Image Folder request must contain a from path.");
            return;
        }

        if (dest == null) {
            printErrorResponse(out, 202, "No destination found.");
            return;
        }

        try {
            context.getImageManager().renameFolder(from, dest);
            printOkResponse(out);
        } catch (Exception e) {
            printErrorResponse(out, 500, "Error renaming image folder. " + e.getMessage());
        }
    }

    protected void runCreateImageFolder(PrintWriter out, Message msg) {
        String name = msg.getArg("name");
        String parent = msg.getArg("parent");

        // An empty parent is turned into null, so an empty string and an absent parent are handled
        // alike. Only SQLException from the insert is caught; other exceptions leave through
        // doPost.
        if (name == null || name.length() == 0) {
            printErrorResponse(out, 202, "The new folder must have a name.");
            return;
        } else if (parent != null && parent.length() == 0) {
            parent = null;
        }

        try {
            context.getImageManager().insertImageFolder(name, parent);
            printOkResponse(out);
        } catch (SQLException e) {
            printErrorResponse(out, 500, "Error inserting image folder. " + e.getMessage());
        }
    }

    /**
     * Handle role-based checks on client requests. If the request has attached permissions via the @ClientProtected annotation
     * we will do an in-place evaluation of the permissions; if not, we allow by default. Note we only care about 'Client'
     * sessions/users; designer sessions and requests without a session are allowed.
     * @param context the context to lookup the project properties.
     * @param session the current session object that has the clientUser
     * @param project the name of the project for this session.
     * @param function the function that we are checking permissions against
     * @param msg the message that will access information about client/sub functions.
     * @return false if permission was explicitly denied; true otherwise
     */
    private boolean hasClientPermission(GatewayContext context, ClientReqSession session, String project, GatewayFuncDelegate function, Message msg) {
        // Only non-designer sessions are checked; designer sessions and requests without a session
        // pass. The permission id comes from annotations, and no id means allowed. An unknown
        // project denies, a disabled permission denies with a warning, and an enabled one with no
        // required roles allows. Otherwise the first requirement that grants access allows, and if
        // none grants, access is denied.
        if (session != null && !session.isDesigner()) {
            // The id of the permission may originate from the client function, or any child sub-function.
            String id = getClientPermissionsId(function, msg);
            if (id == null) {
                return true;
            }

            // Check for explicit grant/deny for this permission
            ClientReqSession.User clientUser = (ClientReqSession.User) session.getAttribute("authUser");
            // An unknown project is logged and denied rather than allowed.
            final GlobalProps props;
            try {
                props = context.getProjectManager().getProjectProps(project);
            } catch (ProjectNotFoundException e) {
                log.error("Project not found", e);
                return false;
            }

            // If the permission is enabled, then we must evaluate against the set of required roles - if none are
            // required, access is granted. A permission that isn't enabled is denied.
            if (props.isPermissionEnabled(id)) {
                List<ZoneRoleRequirement> requiredRoles = props.getRequiredClientRolesAsList(id);
                if (requiredRoles.isEmpty()) {
                    return true; // for backwards compatibility, no roles should = fail-open for all
                }

                // Iterate through role expressions and return on the first found "allow"
                Collection<String> userRoles = clientUser.getRoles();
                List<String> userZones = new ArrayList<>(clientUser.getSecurityZones());
                // For example, with requirements [A, B] where only B matches the user's roles and
                // zones, A is not granted, B is, and the method returns true.
                for (ZoneRoleRequirement r : requiredRoles) {
                    if (ZoneRoleRequirement.PermissionResult.GRANTED.equals(r.checkAccess(userRoles, userZones))) {
                        return true;
                    }
                }
                // If we finished the loop, and didn't find a single grant, deny.
            }

            // Reached both for a disabled permission and when no requirement granted access. The
            // warning names the user and the permission key.
            log.warn(String.format("Client permission denied for user %s: key=%s", clientUser.getUserName(), id));
            return false;
        }

        return true;
    }

    private String getClientPermissionsId(GatewayFuncDelegate function, Message msg) {
        // Without a subfunction the function class is checked; otherwise its matching @GatewayFunction method
        String functionName = msg.getArg("subFunction");
        // Without "subFunction", the delegate class's own ClientProtected annotation supplies the
        // id. An empty id, or no annotation, yields null, which means no check is made.
        if (functionName == null) {
            functionName = msg.getArg("funcId");
            Class clz = function.getClass();
            Annotation annotation = clz.getAnnotation(ClientProtected.class);
            if (annotation != null) {
                String id = ((ClientProtected)annotation).id();
                log.trace(String.format("ClientProtected annotation found on class %s with key %s", functionName, id));
                return StringUtils.isEmpty(id) ? null : id;
            }
        } else {
            if (function != null) {
                // getMethods includes inherited public methods. A method matches when its name
                // equals the sub-function ignoring case ("runquery" matches runQuery) and it
                // carries GatewayFunction; the first match found with ClientProtected supplies the
                // id. With a sub-function, the class-level annotation is not consulted.
                Method[] methods = function.getClass().getMethods();
                for (Method method : methods) {
                    if (method.getName().equalsIgnoreCase(functionName)) {
                        if (method.getAnnotation(GatewayFunction.class) != null) {
                            //Test for ClientProtected annotation
                            ClientProtected annotation = method.getAnnotation(ClientProtected.class);
                            if (annotation != null) {
                                String id = ((ClientProtected)annotation).id();
                                log.trace(String.format("ClientProtected annotation found on method %s with key %s", functionName, id));
                                return StringUtils.isEmpty(id) ? null : id;
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Reads recipients, attachments, credentials and options from the message. With no
     * "smtp.profile", it sends straight through "smtp.host", decrypting a non-empty password with
     * GatewaySec first; cc, bcc, timeout and retries are not used on that path. With a profile,
     * the SMTP manager sends using cc, bcc, timeout and retries. An IllegalArgumentException
     * becomes error 202 with its message, and other failures become error 500.
     */
    protected void sendEmail(PrintWriter out, Message aMsg) {
        String smtp = aMsg.getArg("smtp.host");
        String smtpProfile = aMsg.getArg("smtp.profile");
        List<String> recips = aMsg.getIndexedArg("recipients");
        List<String> ccRecips = aMsg.getIndexedArg("cc");
        List<String> bccRecips = aMsg.getIndexedArg("bcc");
        List<String> attachNames = aMsg.getIndexedArg("attachments.names");
        List<String> attachData = aMsg.getIndexedArg("attachments.data");
        String from = aMsg.getArg("from");
        String subj = aMsg.getArg("subject");
        String body = aMsg.getArg("body");
        String contentType = aMsg.getArg("content.type");
        String username = aMsg.getArg("auth.user");
        String password = aMsg.getArg("auth.pass");
        // The defaults are a timeout of 30000 and 0 retries, unless the message carries the
        // integer "timeout" or "retries".
        int timeout = 30000;
        String priority = aMsg.getArg("priority");
        List<String> replyTo = aMsg.getIndexedArg("replyTo");

        int retries = 0;
        if (aMsg.getIntArg("retries") != null) {
            retries = aMsg.getIntArg("retries");
        }

        if (aMsg.getIntArg("timeout") != null) {
            timeout = aMsg.getIntArg("timeout");
        }

        // Attachment data arrives gzipped and Base64 encoded. Each entry is decoded, gunzipped and
        // re-encoded as plain Base64, replacing the entry in the same list, so the send calls
        // receive uncompressed content.
        if (attachData != null && !attachData.isEmpty()) {
            for (int i = 0; i < attachData.size(); i++) {
                byte[] uncompressed = Base64.decodeAndGunzip(attachData.get(i));
                attachData.set(i, Base64.encodeBytes(uncompressed));
            }
        }

        try {
            // Without an SMTP profile, send directly through the given host
            if (StringUtils.isBlank(smtpProfile)) {
                if (password != null && !"".equals(password)) {
                    password = GatewaySec.decrypt(password);
                }
                GatewayNetUtilities.sendEmail(smtp, from, subj, body, contentType, recips,
                    username, password, priority, attachNames, attachData, getServletContext(), replyTo);
                printOkResponse(out);
            } else {
                context.getSmtpManager().sendEmail(smtpProfile, from, subj, body, contentType, recips, ccRecips,
                    bccRecips, attachNames, attachData, timeout, retries, priority, replyTo);
                printOkResponse(out);
            }
        } catch (IllegalArgumentException iae) {
            printErrorResponse(out, 202, iae.getMessage());
        } catch (Exception ex) {
            printErrorResponse(out, 500, "Error sending email.", ex);
        }
    }

    /**
     * Fields are checked in the order name, type (a valid ImageFormat), width, height, length and
     * data, and each failure gives error 202 with its own message. Width, height and length go
     * through Integer.parseInt, so a non-numeric value throws NumberFormatException out of this
     * method. The data is Base64 decoded and gunzipped before insertion, an empty parent becomes
     * null, and only SQLException from the insert becomes error 500.
     */
    protected void runUploadImage(PrintWriter out, Message msg) {
        String name = msg.getArg("name");
        String desc = msg.getArg("desc");
        String type = msg.getArg("type");
        String parent = msg.getArg("parent");
        String widthStr = msg.getArg("width");
        String heightStr = msg.getArg("height");
        String lengthStr = msg.getArg("length");
        String data = msg.getArg("data");

        if (name == null || name.length() == 0) {
            printErrorResponse(out, 202, "The new image must have a name.");
            return;
        } else if (type == null || type.length() == 0 || !ImageFormat.isValidFormat(type)) {
            printErrorResponse(out, 202, "The new image must have a type.");
            return;
        } else if (widthStr == null || widthStr.length() == 0) {
            printErrorResponse(out, 202, "The new image must have a width.");
            return;
        }

        int width = Integer.parseInt(widthStr);
        if (heightStr == null || heightStr.length() == 0) {
            printErrorResponse(out, 202, "The new image must have a height.");
            return;
        }
        int height = Integer.parseInt(heightStr);
        if (lengthStr == null || lengthStr.length() == 0) {
            printErrorResponse(out, 202, "The new image must have a size.");
            return;
        }
        int length = Integer.parseInt(lengthStr);

        if (data == null || data.length() == 0) {
            printErrorResponse(out, 202, "The new image has no data.");
            return;
        }

        byte[] bytes = Base64.decodeAndGunzip(data);


        if (parent == null || parent.length() == 0) {
            parent = null;
        }

        try {
            context.getImageManager().insertImage(name, desc, ImageFormat.valueOf(type), parent, bytes, width, height, length);
            printOkResponse(out);
        } catch (SQLException e) {
            printErrorResponse(out, 500, "Error inserting new image '" + (parent == null ? "" : parent) + name + "'. " + e.getMessage(), e);
        }
    }

    /**
     * An empty or missing folder becomes null before the lookup. Each record becomes a row of
     * path, type, description, width, height and size, with path and description wrapped in CDATA.
     */
    protected void runListImages(PrintWriter out, Message msg) {
        String folder = msg.getArg("folder");
        if (folder == null || folder.length() == 0) {
            folder = null;
        }

        List<ImageRecord> images = context.getImageManager().getImages(folder);
        out.print("<ColList length='6'>");
        out.print("<column name='path' type='String' />");
        out.print("<column name='type' type='String' />");
        out.print("<column name='desc' type='String' />");
        out.print("<column name='width' type='Int32' />");
        out.print("<column name='height' type='Int32' />");
        out.print("<column name='size' type='Int32' />");
        out.println("</ColList>");
        out.println("<Rows length=\"" + images.size() + "\">");

        for (int i = 0; i < images.size(); i++) {
            ImageRecord rec = images.get(i);
            ImageFormat type = (ImageFormat) rec.getEnum(ImageRecord.Type);
            String path = rec.getString(ImageRecord.Path);
            String desc = rec.getString(ImageRecord.Description);
            int width = 0;
            int height = 0;
            int size = 0;

            // There are fake 'folder' images that have a null type
            if (type != null) {
                // Dimensions are read only for real images; rows with a null type send 0 for
                // width, height and size, and their type is flagged isNull.
                width = rec.getInt(ImageRecord.Width);
                height = rec.getInt(ImageRecord.Height);
                size = rec.getInt(ImageRecord.Size);
            }

            out.print("<R><D><![CDATA[" + path + "]]></D>");
            if (type == null) {
                out.print("<D isNull=\"true\"/>");
            } else {
                out.print("<D>" + type + "</D>");
            }
            out.print("<D><![CDATA[" + desc + "]]></D>");
            out.print("<D>" + width + "</D>");
            out.print("<D>" + height + "</D>");
            out.print("<D>" + size + "</D></R>");
        }

        out.println("</Rows>");
        out.println("<errorNo>0</errorNo></Response>");
    }

    /**
     * Needs "dsn" and "tablename", else error 202; an empty dsn passes the null check and then
     * falls back to the project default. Failing to get the datasource or connection gives error
     * 304. Primary keys and index info are gathered best-effort, then the columns query produces
     * six values per column. An SQLException there gives error 301, and the connection is closed
     * in finally.
     */
    protected void runListColumns(PrintWriter out, String project, Message msg) {
        String dsn = msg.getArg("dsn");
        if (dsn == null) {
            printErrorResponse(out, 202, "A list columns request must contain the argument: 'dsn'.");
            return;
        }

        String tableName = msg.getArg("tablename");
        if (tableName == null) {
            printErrorResponse(out, 202, "A list columns request must contain the argument: 'tablename'.");
            return;
        }

        SRConnection con = null;
        boolean includeSchema = false;
        try {
            try {
                dsn = getDatasourceName(project, dsn);
                // If the name matches no datasource, ds is null, and the resulting
                // NullPointerException is caught below as connection error 304.
                Datasource ds = context.getDatasourceManager().getDatasource(dsn);
                con = ds.getConnection();
                // This is a configurable behavior
                includeSchema = ds.includeSchemaInTablename();
            } catch (Exception e) {
                printErrorResponse(out, 304, "Connection Error: " + e.getMessage(), e);
                return;
            }

            DatabaseMetaData meta = con.getMetaData();
            /** Find all the columns that describe the table's primary keys.  This will help the designer
             *  figure out adjustments like increment and decrement commands, etc, where we need to know
             *  what value we are using to 'find' a column.
             */
            // Don't return out yet if this doesn't work

            Set<String> primaryKeys = new HashSet<>();
            String catalog = null;
            String schema = null;
            try {
                // See if this has something that looks like a schema, and a period.
                int ndx = tableName.indexOf('.');
                // With includeSchema on and a dot after the first character, the name is split at
                // the first dot: "dbo.Orders" gives schema "dbo" and table "Orders", while
                // ".Orders" (dot at index 0) is left whole. The split and the catalog are kept for
                // the index and column queries even if the primary-key query fails.
                if (includeSchema && ndx > 0) {
                    schema = tableName.substring(0, ndx);
                    tableName = tableName.substring(ndx + 1);
                }

                // For MySQL, pass in the catalog as the mysql schema.
                if (DatabaseVendor.MYSQL == con.getParentDatasource().getDriver().getVendor()) {
                    // For the MYSQL vendor the connection's catalog is passed as the catalog;
                    // other vendors pass null.
                    catalog = con.getCatalog();
                }

                ResultSet rs = meta.getPrimaryKeys(catalog, schema, tableName);
                while (rs.next()) {
                    // Primary key names are stored lower-case so the later match against column
                    // names ignores case.
                    primaryKeys.add(rs.getString("COLUMN_NAME").toLowerCase());
                }
                rs.close();
            } catch (Exception e) {
                // We don't really care if we can't query for the primary keys, because we can still return
                //  all the other results.
            }

            // Next, we are going to get all the indexed columns from the table.
            // Also, don't return out yet if this doesn't work
            Set<String> indexedKeys = new HashSet<>();
            try {
                // Requests non-unique as well as unique indexes (unique=false) and allows
                // approximate results (approximate=true). Rows with a null column name are
                // skipped.
                ResultSet rs = meta.getIndexInfo(catalog, schema, tableName, false, true);
                while (rs.next()) {
                    String colName = rs.getString("COLUMN_NAME");
                    if (colName != null) {
                        indexedKeys.add(colName.toLowerCase());
                    }
                }
                rs.close();
            } catch (SQLException e) {
                // Index information is optional; failures are ignored
            }

            ResultSet rs = meta.getColumns(catalog, schema, tableName, null);
            List<List<String>> rows = new ArrayList<>();

            while (rs.next()) {
                List<String> row = new ArrayList<>(6);

                String colName = rs.getString("COLUMN_NAME");
                row.add(colName);

                // Allow the data type to be null
                String dataType = Integer.toString(rs.getInt("DATA_TYPE"));
                // getInt returns 0 for SQL NULL, so wasNull is checked to send null instead of
                // "0".
                if (rs.wasNull()) {
                    dataType = null;
                }
                row.add(dataType);

                row.add(rs.getString("TYPE_NAME"));

                // Allow the column size to be null
                String columnSize = Integer.toString(rs.getInt("COLUMN_SIZE"));
                if (rs.wasNull()) {
                    columnSize = null;
                }
                row.add(columnSize);

                // Determine if this column is among the primary keys found above

                if (primaryKeys.contains(colName.toLowerCase())) {
                    // Both flags are the strings "true" or "false", matched case-insensitively
                    // against the sets built above.
                    row.add("true");
                } else {
                    row.add("false");
                }

                // Also, determine if this column is in the indexed list
                if (indexedKeys.contains(colName.toLowerCase())) {
                    row.add("true");
                } else {
                    row.add("false");
                }

                rows.add(row);
            }
            rs.close();

            // Flush the result set out to the client
            out.println("<ColList length=\"6\">");
            // The header and rows are written only after every column has been read, so an
            // SQLException during the read yields just the error response, not a partial dataset.
            out.println("<column name=\"column_name\" type=\"String\" />");
            out.println("<column name=\"data_type\" type=\"Int32\" />");
            out.println("<column name=\"type_name\" type=\"String\" />");
            out.println("<column name=\"column_size\" type=\"Int32\" />");
            out.println("<column name=\"primary_key\" type=\"Boolean\" />");
            out.println("<column name=\"indexed\" type=\"Boolean\" />");
            out.println("</ColList>");
            out.println("<Rows length=\"" + rows.size() + "\">");
            for (List<String> row : rows) {
                out.println("<R>");
                for (String value : row) {
                    if (value == null) {
                        out.println("<D isNull=\"true\"/>");
                    } else {
                        out.println("<D>" + XMLUtil.quoteCharacters(value) + "</D>");
                    }
                }
                out.println("</R>");
            }
            out.println("</Rows>");
            out.println("<errorNo>0</errorNo></Response>");
        } catch (SQLException e) {
            printErrorResponse(out, 301, "SQL Error: " + e.getMessage(), e);
        } finally {
            // The connection is closed whether or not the request succeeded; a close failure is
            // only logged.
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException e1) {
                    log.warn("Error closing connection.", e1);
                }
            }
        }
    }


    /**
     * "dsn" must be present, else error 202; an empty value falls back to the project default.
     * Table names of type Table come from the meta provider and are sent as a String array. An
     * IllegalArgumentException is reported as an unknown datasource with error 500, and other
     * failures as error 304.
     */
    protected void runListTables(PrintWriter out, String project, Message msg) {
        String dsn = msg.getArg("dsn");
        if (dsn == null) {
            printErrorResponse(out, 202, "A list tables request must contain the argument: 'dsn'.");
            return;
        }

        // Starts as "" so the unknown-datasource message still has a value if getDatasourceName
        // itself throws IllegalArgumentException before assigning it.
        String datasourceName = "";
        final List<String> tables;
        try {
            datasourceName = getDatasourceName(project, dsn);

            // Return a simple array of strings.
            tables = context.getDatasourceManager().getMetaProvider().getTables(datasourceName, TableType.Table);
        } catch (IllegalArgumentException e) {
            // Datasource is unknown
            printErrorResponse(out, 500, "Unknown datasource: " + datasourceName);
            return;
        } catch (Exception e) {
            printErrorResponse(out, 304, "Connection Error: " + e.getMessage(), e);
            return;
        }

        printSerializedResponse(out, tables.toArray(new String[]{}));
    }


    /**
     * The overloads differ only in their defaults: logging is on unless a boolean turns it off,
     * and the throwable is null unless one is given.
     */
    protected void printErrorResponse(PrintWriter out, int errNo, String msg) {
        printErrorResponse(out, errNo, msg, null, true);
    }

    protected void printErrorResponse(PrintWriter out, int errNo, String msg, boolean log) {
        printErrorResponse(out, errNo, msg, null, log);
    }

    protected void printErrorResponse(PrintWriter out, int errNo, String msg, Throwable e) {
        printErrorResponse(out, errNo, msg, e, true);
    }

    /**
     * When logging is on, the text is written at error level as "ERROR(n): msg", with the
     * throwable attached if there is one. The response is written whether or not it was logged.
     */
    protected void printErrorResponse(PrintWriter out, int errNo, String msg, Throwable e, boolean log) {
        if (log) {
            if (e == null) {
                this.log.error("ERROR(" + errNo + "): " + msg);
            } else {
                this.log.error("ERROR(" + errNo + "): " + msg, e);
            }
        }
        printError(out, errNo, msg, e);
    }

    /**
     * For example, errNo 305 with "x" produces "<errorNo>305</errorNo><errorMsg>x</errorMsg>"
     * followed by "</Response>". With a throwable, a StackTrace element carries its message (empty
     * when null), its toString text, its class name and the FormatUtil.customToString flag, plus
     * one StackTraceElem per frame. Only that throwable's own frames are written, not those of its
     * causes.
     */
    public static void printError(PrintWriter out, int errNo, String msg, Throwable e) {
        out.print("<errorNo>");
        out.print(errNo);
        out.print("</errorNo><errorMsg>");
        out.print(XMLUtil.quoteCharacters(msg));
        out.println("</errorMsg>");
        if (e != null) {
            printElementOpen(out, "StackTrace");
            printElement(out, "ExceptionMsg", e.getMessage() == null ? "" : e.getMessage());
            printElement(out, "ExceptionString", e.toString());
            printElement(out, "ExceptionCls", e.getClass().getName());
            printElement(out, "ExceptionOTS", Boolean.toString(FormatUtil.customToString(e)));

            StackTraceElement[] stackTraces = e.getStackTrace();
            for (StackTraceElement elm : stackTraces) {
                printElementOpen(out, "StackTraceElem");
                printElement(out, "decl", elm.getClassName());
                printElement(out, "meth", elm.getMethodName());
                printElement(out, "file", elm.getFileName());
                printElement(out, "line", Integer.toString(elm.getLineNumber()));
                printElementClose(out, "StackTraceElem");
                out.println();
            }

            printElementClose(out, "StackTrace");
        }

        out.println("</Response>");
    }

    /**
     * Element names are written unescaped, so callers pass fixed names; only element data goes
     * through quoteCharacters, in printElement.
     */
    private static void printElementOpen(PrintWriter out, String elmName) {
        out.print("<");
        out.print(elmName);
        out.print(">");
    }

    private static void printElementClose(PrintWriter out, String elmName) {
        out.print("</");
        out.print(elmName);
        out.print(">");
    }

    private static void printElement(PrintWriter out, String elmName, String elmData) {
        printElementOpen(out, elmName);
        out.print(XMLUtil.quoteCharacters(elmData));
        printElementClose(out, elmName);
    }

    /**
     * GET requests receive no XML. They are redirected to the relative path "web", which the
     * container resolves against the request URL.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
        throws IOException {
        // Send this user into the webpage of the gateway.
        response.sendRedirect("web");
    }

    /**
     * A class to encapsulate the various APIs around the request/response. Useful in that client code doesn't
     * need to interact directly with the servlet.
     */
    public static class RequestContext {
        /**
         * These fields are fixed at construction, except session, which is filled in on first
         * resolution and then reused for the rest of the request.
         */
        private final IgnitionGateway context;
        private final HttpServletRequest servletRequest;
        private final Message msg;
        private GWSession session;

        /**
         * The constructor is package-private, so only code in this package, such as doPost,
         * creates contexts.
         */
        RequestContext(IgnitionGateway context, HttpServletRequest servletRequest, Message msg) {
            this.context = context;
            this.servletRequest = servletRequest;
            this.msg = msg;
        }

        public HttpServletRequest getServletRequest() {
            return servletRequest;
        }

        public Message getMessage() {
            return msg;
        }

        /**
         * Works like getSession(false) but creates a session through the session manager when none
         * is found by cookie.
         */
        public GWSession getSession() {
            return getSession(true);
        }

        /**
         * The cached session is returned as is on later calls, so beginAccess runs once per
         * resolution and matches the single endAccess in doPost's cleanup. Without a cookie no
         * lookup happens. When nothing is found and create is false, the field stays null and a
         * later call tries again.
         */
        public GWSession getSession(boolean create) {
            if (session == null) {
                if (msg.getCookie() != null) {
                    session = context.getGatewaySessionManager().findSession(msg.getCookie());
                }

                if (session == null && create) {
                    session = context.getGatewaySessionManager().createSession();
                }
                
                if (session != null) {
                    session.beginAccess();
                }
            }
            return session;
        }
    }
}
