/*
 * Exposes script-style gateway functions for OPC browsing, datasource administration, legacy
 * update queries, tag editing, alarm lookup and tag history by forwarding each call to a new
 * helper object. OPC browse results pass through a filter that drops tags whose data type class
 * lives in an `org.eclipse.milo` package. Datasource, legacy-db and tag-edit methods carry a
 * ClientProtected id that names the permission group they belong to. Tag methods resolve the
 * project's default tag provider through `getDefaultTagProvider` and give it, with the gateway
 * context, to a fresh LegacyGatewayTagUtilities on every call. No state is kept between requests.
 */
package com.garvozo.ignition.gateway.servlets.gateway.functions;

import com.garvozo.ignition.common.project.ProjectNotFoundException;
import com.garvozo.ignition.common.script.builtin.ialabs.BrowseTag;
import com.garvozo.ignition.common.script.builtin.ialabs.OPCBrowseTag;
import com.garvozo.ignition.common.script.builtin.ialabs.TagAlarmDefinition;
import com.garvozo.ignition.gateway.clientcomm.ClientProtected;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.script.LegacyGatewayTagUtilities;
import com.garvozo.ignition.gateway.script.ialabs.IALabsDatasourceFunctions;
import com.garvozo.ignition.gateway.script.ialabs.IALabsOpcFunctions;
import com.garvozo.ignition.gateway.servlets.gateway.AbstractGatewayFunction;
import com.garvozo.ignition.gateway.servlets.gateway.GatewayFunction;

import java.util.Arrays;

import javax.servlet.http.HttpSession;

import org.python.core.PyObject;

public class IALabs extends AbstractGatewayFunction {

    @GatewayFunction
    public OPCBrowseTag[] browse(GatewayContext context, HttpSession userSession, String projectUUID, PyObject[] pyArgs, String[] keywords) throws Exception {
        // The raw Python positional and keyword arguments are passed through unchanged to the OPC
        // helper.
        OPCBrowseTag[] unfiltered = new IALabsOpcFunctions().browse(pyArgs, keywords);
        // Drops each tag whose data type class sits in a package starting with `org.eclipse.milo`,
        // and the stream keeps the order of the rest. For example, five browsed tags where two
        // have such types return the other three in their original order.
        return Arrays.stream(unfiltered).filter(tag -> !tag.getDataType().getPackageName().startsWith("org.eclipse.milo")).toArray(OPCBrowseTag[]::new);
    }

    @GatewayFunction
    public OPCBrowseTag[] browseSimple(GatewayContext context, HttpSession userSession, String projectName, String opcServer, String path, String folderPattern, String itemPattern) throws Exception {
        // This variant takes explicit server, path and pattern strings in place of Python
        // arguments.
        OPCBrowseTag[] unfiltered = new IALabsOpcFunctions().browseSimple(opcServer, path, folderPattern, itemPattern);
        // Uses the same package filter as `browse`, so both entry points leave out the same types.
        return Arrays.stream(unfiltered).filter(tag -> !tag.getDataType().getPackageName().startsWith("org.eclipse.milo")).toArray(OPCBrowseTag[]::new);
    }

    @GatewayFunction
    @ClientProtected(id = "datasource")
    public void addDatasource(GatewayContext context, HttpSession userSession, String projectUUID, PyObject[] pyArgs, String[] keywords) throws Exception {
        // Every datasource method builds its own IALabsDatasourceFunctions, so nothing carries
        // over from one request to the next.
        new IALabsDatasourceFunctions().addDatasource(pyArgs, keywords);
    }

    @GatewayFunction
    @ClientProtected(id = "datasource")
    public void removeDatasource(GatewayContext context, HttpSession userSession, String projectUUID, String datasourceName) throws Exception {
        new IALabsDatasourceFunctions().removeDatasource(datasourceName);
    }

    @GatewayFunction
    @ClientProtected(id = "datasource")
    public void setDatasourceEnabled(GatewayContext context, HttpSession userSession, String projectUUID, String datasourceName, boolean enabled) throws Exception {
        new IALabsDatasourceFunctions().setDatasourceEnabled(datasourceName, enabled);
    }

    @GatewayFunction
    @ClientProtected(id = "datasource")
    public void setDatasourceMaxConnections(GatewayContext context, HttpSession userSession, String projectUUID, String datasourceName, int maxConnections) throws Exception {
        new IALabsDatasourceFunctions().setDatasourceMaxConnections(datasourceName, maxConnections);
    }

    @GatewayFunction
    @ClientProtected(id = "datasource")
    public void setDatasourceConnectURL(GatewayContext context, HttpSession userSession, String projectUUID, String datasourceName, String connectUrl) throws Exception {
        new IALabsDatasourceFunctions().setDatasourceConnectURL(datasourceName, connectUrl);
    }

    @GatewayFunction
    @ClientProtected(id = "legacy-db")
    public boolean runSFUpdateQuery(GatewayContext context, HttpSession userSession, String projectUUID, String sql, String[] providerNames) throws Exception {
        // Returns the helper's boolean result unchanged. The SQL text and provider names are
        // forwarded exactly as received.
        return new IALabsDatasourceFunctions().runSFUpdateQuery(sql, providerNames);
    }

    @GatewayFunction
    @ClientProtected(id = "legacy-db")
    public boolean runSFPrepUpdate(GatewayContext context, HttpSession userSession, String projectUUID, PyObject[] pyArgs, String[] keywords) throws Exception {
        // This is the prepared-statement form, with its query and values carried in the Python
        // arguments.
        return new IALabsDatasourceFunctions().runSFPrepUpdate(pyArgs, keywords);
    }

    @GatewayFunction
    public BrowseTag[] browseTags(GatewayContext context, HttpSession userSession, String projectUUID, PyObject[] pyArgs, String[] keywords) throws Exception {
        // The helper is bound to the name returned by `getDefaultTagProvider`. That name is empty
        // when the project UUID is unknown, and the call still goes ahead in that case.
        return new LegacyGatewayTagUtilities(context, getDefaultTagProvider(context, projectUUID, userSession)).browseTags(pyArgs, keywords);
    }

    @GatewayFunction
    public BrowseTag[] browseTagsSimple(GatewayContext context, HttpSession userSession, String projectUUID, PyObject[] pyArgs, String[] keywords) throws Exception {
        // Same provider binding as `browseTags`, but it delegates to the simpler browse variant.
        return new LegacyGatewayTagUtilities(context, getDefaultTagProvider(context, projectUUID, userSession)).browseTagsSimple(pyArgs, keywords);
    }

    @GatewayFunction
    @ClientProtected(id = "tag-edit")
    public void addTag(GatewayContext context, HttpSession userSession, String projectUUID, PyObject[] pyArgs, String[] keywords) throws Exception {
        // Tag creation needs the tag-edit permission id and uses the same default-provider binding
        // as the browse methods.
        new LegacyGatewayTagUtilities(context, getDefaultTagProvider(context, projectUUID, userSession)).addTag(pyArgs, keywords);
    }

    @GatewayFunction
    @ClientProtected(id = "tag-edit")
    public void editTag(GatewayContext context, HttpSession userSession, String projectUUID, PyObject[] pyArgs, String[] keywords) throws Exception {
        new LegacyGatewayTagUtilities(context, getDefaultTagProvider(context, projectUUID, userSession)).editTag(pyArgs, keywords);
    }

    @GatewayFunction
    @ClientProtected(id = "tag-edit")
    public void editTags(GatewayContext context, HttpSession userSession, String projectUUID, PyObject[] pyArgs, String[] keywords) throws Exception {
        // This is the multi-tag form of `editTag`, and it shares the same permission id and
        // provider binding.
        new LegacyGatewayTagUtilities(context, getDefaultTagProvider(context, projectUUID, userSession)).editTags(pyArgs, keywords);
    }

    @GatewayFunction
    @ClientProtected(id = "tag-edit")
    public void editAlarmConfig(GatewayContext context, HttpSession userSession, String projectUUID, PyObject[] pyArgs, String[] keywords) throws Exception {
        // Alarm configuration changes are grouped under tag-edit rather than under a separate id.
        new LegacyGatewayTagUtilities(context, getDefaultTagProvider(context, projectUUID, userSession)).editAlarmConfig(pyArgs, keywords);
    }

    @GatewayFunction
    public TagAlarmDefinition[] getAlarmStates(GatewayContext context, HttpSession userSession, String projectUUID, String tagPath) throws Exception {
        // Takes a single tag path string instead of Python arguments and returns that tag's alarm
        // definitions.
        return new LegacyGatewayTagUtilities(context, getDefaultTagProvider(context, projectUUID, userSession)).getAlarmStates(tagPath);
    }

    @GatewayFunction
    public void storeTagHistory(GatewayContext context, HttpSession userSession, String projectUUID, PyObject[] pyArgs, String[] keywords) throws Exception {
        // Carries no ClientProtected id, unlike the other tag-writing methods here.
        new LegacyGatewayTagUtilities(context, getDefaultTagProvider(context, projectUUID, userSession)).storeTagHistory(pyArgs, keywords);
    }

    /**
     * Reads the default SQL tags provider name from the project properties, looked up by UUID
     * through the project manager.
     */
    static String getDefaultTagProvider(GatewayContext context, String projectUUID, HttpSession userSession) {
        try {
            return context.getProjectManager().getProjectProps(projectUUID).getDefaultSQLTagsProviderName();
        }
        catch (ProjectNotFoundException ex) {
            // An unknown project gives an empty provider name instead of an exception, so callers
            // never see ProjectNotFoundException from this lookup.
            return "";
        }
    }
}
