/*
 * Serves tag-related gateway requests, here the list of tag history stores, and holds helpers for
 * preparing tags that are sent to clients. wrap turns a tag into a TagDefinition, and for
 * non-designer callers that fail hasAccess it replaces the value with an access-denied placeholder
 * built by wrapValue. showWarning logs a message and also pushes it to the client when the session
 * can carry notifications. Each instance creates a cached thread pool, which finalize shuts down.
 */
package com.garvozo.ignition.gateway.servlets.gateway.functions;

import com.garvozo.ignition.common.NamedThreadFactory;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.TagDefinition;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.TagPermissionsModel;
import com.garvozo.ignition.common.sqltags.model.types.AccessRightsType;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.common.tags.model.TagManager;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.history.HistoryFlavor;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.servlets.Gateway;
import com.garvozo.ignition.gateway.servlets.gateway.AbstractGatewayFunction;
import com.garvozo.ignition.gateway.servlets.gateway.GatewayFunction;
import com.garvozo.ignition.gateway.sqltags.history.TagHistoryManager;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.http.HttpSession;

/**
 * Implements a GatewayFunction interface for interacting with SQLTags.
 */
public class SQLTags extends AbstractGatewayFunction {

    private static final String SESSION_WRITE_LIST = "SQLTAGS_WRITE_LIST";
    private static final String SESSION_WRITE_OP_PENDING = "SQLTAGS_WRITE_OP_PENDING";
    private static final String SESSION_WRITE_RESPONSE_LIST = "SQLTAGS_WRITE_RESPONSE_LIST";

    /**
     * The name of our session attribute for the subscription proxy.
     */
    public static final String SESSION_SUBSCRIPTION_PROXY = "SQLTAGS_SUBSCRIPTION_PROXY";

    private final LoggerEx log = LogUtil.getLogger("Tags.ClientInterface");
    private final ExecutorService executor;

    public SQLTags() {
        executor = Executors.newCachedThreadPool(new NamedThreadFactory("SQLTags-writer", true));
    }

    private static TagManager mgr(GatewayContext context, String projectName) {
        throw new UnsupportedOperationException();
    }

    /**
     * Looks up the tag history manager of a project, failing with IllegalArgumentException when
     * the name is null or the project manager returns none for it.
     */
    private static TagHistoryManager hmgr(GatewayContext context, String projectName) {
        if (projectName == null) {
            throw new IllegalArgumentException("Project not specified.");
        }
        TagHistoryManager mgr = context.getProjectManager().getProjectTagHistoryManager(projectName);
        if (mgr == null) {
            throw new IllegalArgumentException(String.format("Unable to find tag manager for project %s.", projectName));
        }
        return mgr;
    }

    @Override
    protected void finalize() throws Throwable {
        executor.shutdown();
    }

    protected int getSessionScope(HttpSession session) {
        return Gateway.getSessionScope(session);
    }

    /**
     * Collects the distinct source of each path; a null collection yields an empty set, and two
     * paths with the same source yield one entry.
     */
    protected Set<String> providersFor(Collection<TagPath> paths) {
        Set<String> ret = new HashSet<>();
        if (paths != null) {
            for (TagPath p : paths) {
                ret.add(p.getSource());
            }
        }
        return ret;
    }

    private static TagDefinition wrap(Tag tag, AuthenticatedUser user, boolean designer) {
        TagDefinition toSend = null;
        // A tag that is already a TagDefinition is reused as is, so the value change below applies
        // to that same object; otherwise a new definition is built from the tag.
        if (tag instanceof TagDefinition) {
            toSend = (TagDefinition)tag;
        } else {
            toSend = new TagDefinition(tag, false);
        }

        // Designers see real values, and folders are left untouched; any other tag the user cannot
        // read gets its value masked.
        if (!designer && !hasAccess(user, tag) && tag.getType() != TagType.Folder) {
            toSend.setCurrentValue(wrapValue(tag));
        }

        return toSend;
    }

    /**
     * The placeholder keeps the tag's current timestamp but uses the initial value for the tag's
     * Java data type, with Bad_AccessDenied quality.
     */
    private static QualifiedValue wrapValue(Tag tag) {
        Class<?> valueType = tag.getDataType().getJavaType();
        Object value = TypeUtilities.getInitValueForClass(valueType);
        return new BasicQualifiedValue(value, QualityCode.Bad_AccessDenied, tag.getCurrentValue().getTimestamp());
    }

    /**
     * Only tags with Custom access rights are checked; every other rights type grants read access.
     * For Custom, a missing permission model, user or role list denies access. Otherwise the model
     * must answer OK for the user's roles and security zones.
     */
    private static boolean hasAccess(AuthenticatedUser user, Tag tag) {
        AccessRightsType accessRights = tag.getAccessRights();

        if (accessRights == AccessRightsType.Custom) {
            TagPermissionsModel permissionModel = tag.getPermissionModel();

            if (permissionModel == null || user == null || user.getRoles() == null)
                return false;

            return permissionModel.hasReadAccess(user.getRoles(), (Collection<String>) user.get(AuthenticatedUser.SecurityZones))
                    == TagPermissionsModel.PermissionResult.OK;
        } else {
            return true;
        }
    }

    /**
     * Logs at error level; only a ClientReqSession also receives the text as a warning
     * notification, while other session types get nothing.
     */
    protected void showWarning(String errorMessage, HttpSession session) {

        log.error(errorMessage);
        if (session instanceof ClientReqSession) {
            ((ClientReqSession) session).addNotification("", "warning", errorMessage);
        }
    }

    /**
     * Returns the history stores for the SQLTAG flavor; the project id and tag provider arguments
     * do not change the result.
     */
    @GatewayFunction
    public List<String> getHistoryProvidersForTagProvider(GatewayContext context, HttpSession session, Long projectId, String tagProvider) {
        return context.getHistoryManager().getStores(HistoryFlavor.SQLTAG);
    }
}
