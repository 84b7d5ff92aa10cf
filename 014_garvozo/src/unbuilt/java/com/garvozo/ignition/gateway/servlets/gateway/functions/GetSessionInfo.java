/*
 * Reports on gateway client sessions. getSessionInfo goes through every session the session
 * manager finds and reads the user, project, host, designer flag, a hex client id and the creation
 * time from each. It adds a row to a six-column dataset for each session that passes the optional
 * regular-expression filters on username and project. currentSession builds a SessionInfo for the
 * caller's own session from the same kind of attributes.
 */
package com.garvozo.ignition.gateway.servlets.gateway.functions;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.HexUtils;
import com.garvozo.ignition.common.SessionInfo;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.servlets.Gateway;
import com.garvozo.ignition.gateway.servlets.gateway.AbstractGatewayFunction;
import com.garvozo.ignition.gateway.servlets.gateway.GatewayFunction;
import com.garvozo.ignition.gateway.util.MutableDataset;

import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.http.HttpSession;

public class GetSessionInfo extends AbstractGatewayFunction {

    public GetSessionInfo() {
    }

    @GatewayFunction
    public Dataset getSessionInfo(GatewayContext context, HttpSession userSession, String projectName,
            String usernameFilterStr, String projectFilterStr) {

        List<? extends ClientReqSession> sessionList = context.getGatewaySessionManager().findSessions();
        // The dataset is presized to the session count, or 0 when the manager returns null. The
        // column order here must match the order of values passed to addRow below.
        MutableDataset ds = new MutableDataset(
            new String[] {"username", "project", "address", "isDesigner", "clientId", "creationTime"},
            new Class[] {String.class, String.class, String.class, Boolean.class, String.class, Date.class},
            sessionList == null ? 0 : sessionList.size());

        Pattern usernameFilter = null;
        if (usernameFilterStr != null) {
            // Filters are compiled case-insensitively and must match the whole value, because
            // matches is used below. For example, the filter adm.* keeps Admin but not sysadmin.
            // An invalid pattern throws PatternSyntaxException before any row is built.
            usernameFilter = Pattern.compile(usernameFilterStr, Pattern.CASE_INSENSITIVE);
        }

        Pattern projectFilter = null;
        if (projectFilterStr != null) {
            projectFilter = Pattern.compile(projectFilterStr, Pattern.CASE_INSENSITIVE);
        }

        if (sessionList != null) {
            for (HttpSession session : sessionList) {
                String username = (String) session.getAttribute("userName");
                boolean designer = Gateway.isSessionDesigner(session);
                String host = (String) session.getAttribute("remoteHost");
                // The client id is the hex form of the session id's hash code, not the id itself,
                // so two sessions can share one client id.
                String clientId = HexUtils.toHexString(session.getId().hashCode());
                Date creationDate = new Date(session.getCreationTime());
                String project = (String) session.getAttribute("projectName");

                // decide whether to add the session based on filters
                boolean pass = true;

                if (usernameFilter != null) {
                    // A session with no username fails an active username filter.
                    pass &= username != null && usernameFilter.matcher(username).matches();
                }

                // The project check is skipped once the username filter has failed. A null project
                // fails an active project filter.
                if (pass && projectFilter != null) {
                    pass &= project != null && projectFilter.matcher(project).matches();
                }

                if (pass) {
                    ds.addRow(new Object[] {username, project, host, designer, clientId, creationDate});
                }
            }
        }
        return ds;
    }

    @GatewayFunction
    public SessionInfo currentSession(GatewayContext context, HttpSession session, String projectName) {
        // Uses the same hash-to-hex step as the clientId column in getSessionInfo, so both give
        // the same string for one session.
        String sessionId = HexUtils.toHexString(session.getId().hashCode());
        String ip = (String) session.getAttribute("remoteAddr");
        String hostname = (String) session.getAttribute("remoteHost");
        String username = (String) session.getAttribute("userName");
        long creation = session.getCreationTime();
        return new SessionInfo(sessionId, ip, hostname, username, creation);
    }
}
