/*
 * Serves JSON status data about tags to the gateway's status section. It covers realtime and
 * history providers with license and state details, a paged and optionally filtered browse of one
 * tag folder, a provider's group properties, and diagnostics for a single tag. mount registers
 * five routes, each restricted to the status section and typed application/json; every handler
 * reads from the request's GatewayContext, through either its tag manager or its tag history
 * manager. The history route is rendered by the Gson instance built in the constructor, while the
 * other handlers build org.json objects. rtProv decodes the path and delegates to browseTags,
 * which returns a TagResults holding either one page of children or a bad quality code.
 */
package com.garvozo.ignition.gateway.web.pages.status.routes;

import com.codahale.metrics.Snapshot;
import com.codahale.metrics.Timer;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.DiagnosticsSample;
import com.garvozo.ignition.common.NamedValue;
import com.garvozo.ignition.common.PathTree;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.BasicInformation;
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagConstants;
import com.garvozo.ignition.common.tags.model.TagManager;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.TagProvider;
import com.garvozo.ignition.common.tags.model.TagProviderInformation;
import com.garvozo.ignition.common.tags.model.TagProviderProps;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.common.tags.status.TagDiagnostics;
import com.garvozo.ignition.common.util.Futures;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.WicketAccessControl;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.ProfileStatus;
import com.garvozo.ignition.gateway.sqltags.history.GatewayTagHistoryManager;
import com.garvozo.ignition.gateway.sqltags.history.TagHistoryProvider;
import com.garvozo.ignition.gateway.sqltags.history.TagHistoryProviderInformation;
import com.garvozo.ignition.gateway.tags.model.GatewayTagManager;
import com.garvozo.ignition.gateway.web.pages.status.serializers.ExceptionSerializer;
import com.garvozo.ignition.gateway.web.pages.status.serializers.MetricSnapshotSerializer;
import com.garvozo.ignition.gateway.web.pages.status.serializers.MetricTimerSerializer;
import com.garvozo.ignition.gateway.web.pages.status.serializers.NamedValueSerializer;
import com.garvozo.ignition.gateway.web.pages.status.serializers.ProfileStatusSerializer;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagStatusRoutes {

    /**
     * These keys are used both to read entries from a provider's property map and to name the
     * matching fields in the JSON output.
     */
    private static final String TAG_COUNT_KEY = "tagCount";
    private static final String LICENSED_TAGS = "licensedTags";
    private static final String LICENSE_TYPE_KEY = "isLimitedLicense";
    private static final String OVERLIMIT_TAGS_KEY = "overLimitTags";

    /**
     * Used by rtProv to record browse failures, which are then answered with an empty tag list
     * rather than an error.
     */
    LoggerEx log = LoggerEx.newBuilder()
        .build("gateway.TagStatusRoutes");

    /**
     * The only user is the renderer of the history provider route; the other routes return
     * JSONObjects directly.
     */
    Gson gson;


    /**
     * Registers custom serializers so that throwables, metric timers and snapshots, named values
     * and profile statuses nested inside history status objects serialize through these adapters.
     */
    public TagStatusRoutes() {
        gson = new GsonBuilder()
            .registerTypeHierarchyAdapter(Throwable.class, new ExceptionSerializer())
            .registerTypeHierarchyAdapter(Timer.class, new MetricTimerSerializer())
            .registerTypeHierarchyAdapter(Snapshot.class, new MetricSnapshotSerializer())
            .registerTypeAdapter(NamedValue.class, new NamedValueSerializer())
            .registerTypeAdapter(ProfileStatus.class, new ProfileStatusSerializer())
            .create();
    }

    /**
     * Route segments starting with a colon are read back with req.getParameter under the same
     * name, for example ":provider" becomes getParameter("provider").
     */
    public void mount(RouteGroup routes) {

        // Basic provider listing
        routes.newRoute("/providers")
            .handler(this::getProviders)
            .type("application/json")
            .restrict(WicketAccessControl.STATUS_SECTION)
            .mount();

        // Historical provider information
        routes.newRoute("/tags/hist/:provider")
            .renderer(gson::toJson)
            .handler((req, res) ->
                histProv(req.getGatewayContext(), req.getParameter("provider")))
            .type("application/json")
            .restrict(WicketAccessControl.STATUS_SECTION)
            .mount();

        // Realtime provider information
        routes.newRoute("/tags/rt/:tagPath")
        .handler((req, res) ->
            rtProv(req.getGatewayContext(), req.getParameter("tagPath"), readBodyArgs(req)))
            .method(HttpMethod.POST)
            .type("application/json")
            .restrict(WicketAccessControl.STATUS_SECTION)
            .mount();

        // Returns the group entries and their properties for one realtime provider.
        routes.newRoute("/tags/group/:provider")
        .handler((req, res) ->
            getTagGroups(req.getGatewayContext(), req.getParameter("provider")))
            .type("application/json")
            .restrict(WicketAccessControl.STATUS_SECTION)
            .mount();


        // Returns selected diagnostic values for the single tag named by the URL-encoded path.
        routes.newRoute("/tags/detail/:path")
        .handler((req, res) ->
                 getTagDetail(req.getGatewayContext(), req.getParameter("path")))
            .type("application/json")
            .restrict(WicketAccessControl.STATUS_SECTION)
            .mount();

    }

    /**
     * An empty body yields an empty object so that rtProv falls back to its defaults; a non-empty
     * body that is not valid JSON throws JSONException out of the handler.
     */
    private JSONObject readBodyArgs(RequestContext request) throws JSONException, IOException {
        String body = request.readBody();
        return body.isEmpty() ? new JSONObject() : new JSONObject(body);
    }

    /**
     * Builds {"rt": [...], "hist": [...]} plus gateway-wide licensed count and limit; realtime
     * providers keep the tag manager's order while history providers are sorted by name.
     */
    private JSONObject getProviders(RequestContext requestContext, HttpServletResponse httpServletResponse)
        throws JSONException {
        JSONObject json = new JSONObject();

        JSONArray realtimeArray = new JSONArray();
        json.put("rt", realtimeArray);

        GatewayTagManager tagManager = requestContext.getGatewayContext().getTagManager();

        int licensedTagCount = tagManager.getLicensedTagCount();
        json.put("licensedTags", licensedTagCount);

        int licensedTagLimit = tagManager.getLicensedTagLimit();
        json.put("licenseLimit", licensedTagLimit);

        // Providers whose status future yields null through Futures.getSafe are dropped, so they
        // are missing from the list rather than shown as Unknown.
        List<TagProviderInformation> realtimeProviders = tagManager.getTagProviders().stream()
            .map(p -> Futures.getSafe(p.getStatusInformation()))
            .filter(Objects::nonNull)
            .collect(Collectors.toList());

        for(TagProviderInformation info : realtimeProviders) {

            JSONObject provObj = new JSONObject();

            String state = info.getStatus();
            String message = info.getLastError() != null ? info.getLastError().getMessage() : "";

            // A null status overrides any last error: the provider is reported as Unknown with an
            // empty message.
            if (state == null) {
                state = ProfileStatus.State.Unknown.toString();
                message = "";
            }
            provObj.put("name", info.getName());
            // The count is only trusted when the provider exposes a "tags" property; otherwise the
            // field holds the string "Not Available", so clients must handle both a number and a
            // string.
            provObj.put(TAG_COUNT_KEY, info.getProperties().containsKey("tags") ? info.getTagCount() : "Not Available");

            // License fields appear only when the isLimitedLicense property holds Boolean TRUE;
            // absent licensedTags or overLimitTags properties default to 0, and present ones are
            // cast to Integer.
            NamedValue limitedLicenseNV = info.getProperties().get(LICENSE_TYPE_KEY);
            if(limitedLicenseNV != null && Boolean.TRUE.equals(limitedLicenseNV.getValue())) {
                Integer licensedTags = info.getProperties().containsKey(LICENSED_TAGS) ?
                    (Integer) info.getProperties().get(LICENSED_TAGS).getValue() : 0;
                Integer overLimit = info.getProperties().containsKey(OVERLIMIT_TAGS_KEY) ?
                    (Integer) info.getProperties().get(OVERLIMIT_TAGS_KEY).getValue() : 0;
                    provObj.put(LICENSE_TYPE_KEY, true);
                    provObj.put(LICENSED_TAGS,licensedTags);
                    provObj.put(OVERLIMIT_TAGS_KEY, overLimit);
            }

            provObj.put("state", state);
            provObj.put("message", message);

            realtimeArray.put(provObj);
        }

        JSONArray histArray = new JSONArray();
        json.put("hist", histArray);

        GatewayTagHistoryManager gwthm = requestContext.getGatewayContext().getTagHistoryManager();

        // Each registered history provider name is resolved to its provider and then to its status
        // information; null status entries are filtered out before sorting by name.
        List<TagHistoryProviderInformation> histProviders = gwthm.getTagHistoryProviders().stream()
            .map(p -> gwthm.getTagHistoryProvider(p).getStatusInformation())
            .filter(Objects::nonNull)
            .sorted(Comparator.comparing(TagHistoryProviderInformation::getName))
            .collect(Collectors.toList());

        for(TagHistoryProviderInformation info : histProviders) {
            JSONObject provObj = new JSONObject();

            ProfileStatus status = info.getStatus();
            String state;
            String message;

            // For an Errored state with non-blank error details, the details replace the generic
            // status message, so the client sees the specific cause.
            if(status != null) {
                state = status.getState().toString();
                message = status.getMessage().toString();
                if(status.getState() == ProfileStatus.State.Errored &&
                   !StringUtils.isBlank(status.getErrorDetails())) {
                    message = status.getErrorDetails();
                }
            } else {
                state = ProfileStatus.State.Unknown.toString();
                message = "";
            }

            provObj.put("name", info.getName());
            provObj.put("state", state);
            provObj.put("message", message);

            histArray.put(provObj);
        }

        return json;
    }

    /**
     * Returns null when no history provider is registered under the given name.
     */
    private TagHistoryProviderInformation histProv(GatewayContext context, String providerName) {

        TagHistoryProvider provider = context.getTagHistoryManager().getTagHistoryProvider(providerName);
        if (provider != null) {
            return provider.getStatusInformation();
        }
        return null;
    }

    /**
     * Produces {"tags": [...], "tagCount": n} and, when a filter was sent, "filtered"; browse
     * failures produce an empty tag list with a count of 0.
     */
    private JSONObject rtProv(GatewayContext context, String tagPathStr, JSONObject args)
        throws Exception  {

        JSONObject json = new JSONObject();

        JSONArray tagArray = new JSONArray();
        json.put("tags", tagArray);

        // The tag path comes URL-encoded inside one route segment, so "Motors%2FPump" must become
        // "Motors/Pump" before parsing.
        tagPathStr = URLDecoder.decode(tagPathStr, StandardCharsets.UTF_8);

        TagPath tagPath = TagPathParser.parse(tagPathStr);
        String providerName = tagPath.getSource();
        // The provider is chosen by the source part of the parsed path; a null provider still
        // reaches browseTags, which then returns an empty result.
        TagProvider provider = context.getTagManager().getTagProvider(providerName);

        if(provider != null) {
            TagProviderInformation status = Futures.getSafe(provider.getStatusInformation());
            // This provider-wide count is overwritten below with the number of children found by
            // the browse, so the response ends up carrying the browse count.
            if(status != null && status.getProperties().containsKey("tags")) {
                json.put(TAG_COUNT_KEY, status.getTagCount());
            } else {
                json.put(TAG_COUNT_KEY, "Not Available");
            }
        }

        // page defaults to 0 and pageSize to 50; NumberUtils.toInt turns unparsable text into 0,
        // so a pageSize of "abc" gives an empty page.
        int page = args.has("page") ? NumberUtils.toInt(args.getString("page")) : 0;
        int perPage = args.has("pageSize") ? NumberUtils.toInt(args.getString("pageSize")) : 50;
        String filterText = args.has("filterText") ? args.getString("filterText") : null;

        Results<NodeBrowseInfo> tags;
        int actualTagCount = 0;
        try {
            TagResults tr = browseTags(provider, tagPath, page, perPage, filterText);
            // A bad browse quality is logged and downgraded to an empty result instead of failing
            // the request.
            if(tr.errorResult != null) {
                log.errorf("Bad quality result returned from browse: %s", tr.errorResult.toString());
                tags = new Results<>();
            } else {
                // Successful result
                tags = tr.results;
                actualTagCount = tr.actualTagCount;
            }

        } catch (Exception e) {
            log.error("Error browsing tags for provider '" + providerName + "'", e);
            tags = new Results<>();
        }

        json.put(TAG_COUNT_KEY, actualTagCount);

        for(NodeBrowseInfo info : tags.getResults()) {

            JSONObject tagObj = new JSONObject();

            tagObj.put("name", info.getName());


            QualifiedValue value = info.getCurrentValue();
            TagObjectType type = info.getObjectType();
            String dataType;
            QualityCode.Level qualLevel;
            // Folders and UDT instances carry no value of their own and are always reported with
            // Good quality; atomic tags use their value's quality level, or Uncertain when there
            // is no value.
            if(TagObjectType.Folder == type) {
                dataType = "Folder";
                qualLevel = QualityCode.Level.Good;
            } else if(type.isComplexTag()) {
                dataType = "UDT";
                qualLevel = QualityCode.Level.Good;
            } else {
                dataType = type.toString();
                if(value != null) {
                    qualLevel = value.getQuality().getLevel();
                    // Flags tags whose quality is Bad_LicenseExceeded so the client can mark them
                    // separately from other bad qualities.
                    if(value.getQuality().is(QualityCode.Bad_LicenseExceeded)) {
                        tagObj.put("licenseExceeded", true);
                    }
                } else {
                    qualLevel = QualityCode.Level.Uncertain;
                }
            }

            TagPath p = info.getFullPath();
            // The reported path is the parent of the tag's full path, or an empty string when the
            // full path is missing.
            tagObj.put("path", p == null ? "" : p.getParentPath().toString());

            // Datasets are summarized instead of serialized; one with 3 rows and 2 columns becomes
            // "Dataset [3R x 2C]".
            if(value != null && value.getValue() != null && value.getValue() instanceof Dataset) {
                Dataset ds = (Dataset) value.getValue();

                tagObj.put("value", String.format("Dataset [%dR x %dC]", ds.getRowCount(), ds.getColumnCount()));
            } else {
                tagObj.put("value", value == null ? null : value.getValue());
            }

            tagObj.put("dataType", dataType);
            tagObj.put("quality", qualLevel);
            tagObj.put("hasChildren", info.hasChildren());
            tagArray.put(tagObj);

        }

        // "filtered" is added whenever a filterText key was sent, even a blank one, and holds the
        // size reported by the returned page's Results.
        if(filterText != null) {
            json.put("filtered", tags.getReturnedSize());
        }

        return json;
    }

    /**
     * Fetches every matching child of tagPath in one browse and then slices out one page in
     * memory, returning the total child count beside the page so clients can compute page counts.
     */
    private TagResults browseTags(TagProvider provider, TagPath tagPath, int page, int perPage, String filterText) {

        if(provider != null) {
            // Starts from the UDT parameter filter; non-blank filter text is wrapped in wildcards,
            // so "pump" becomes the name pattern "*pump*".
            BrowseFilter filter = TagConstants.udtParamsFilter();
            if(StringUtils.isNotBlank(filterText)) {
                filter.addNameFilter("tag", String.format("*%s*", filterText));
            }

            // When the provider's properties cannot be obtained, no browse is attempted and the
            // empty result at the end is returned.
            TagProviderProps props = Futures.getSafe(provider.getPropertiesAsync());
            if(props != null) {
                Results<NodeDescription> desc = Futures.getSafe(provider.browseAsync(tagPath, filter, SecurityContext.systemContext()));

                // A non-good browse quality is returned as an error result with no items and a
                // count of 0.
                if(! desc.getResultQuality().isGood()) {
                    return new TagResults(desc.getResultQuality());
                }
                List<NodeBrowseInfo> allItems =
                    desc.getResults().stream().map(d -> NodeBrowseInfo.create(tagPath, d))
                        .collect(Collectors.toList());
                List<NodeBrowseInfo> ret = new ArrayList<>(perPage);

                int actualTagCount = allItems.size();

                // Page numbers start at 0; with page 2, perPage 50 and 120 children, offset is 100
                // and maxResults is capped from 150 to 120, giving 20 items; an offset at or past
                // the count gives an empty page.
                int offset = page * perPage;
                int maxResults = offset + perPage;
                if(maxResults > actualTagCount) {
                    maxResults = actualTagCount;
                }
                for(int i = offset; i < maxResults; i++) {
                    ret.add(allItems.get(i));
                }

                return new TagResults(new Results<>(ret), actualTagCount);

            }

        }
        // Reached when the provider is null or its properties are unavailable.
        return new TagResults(new Results<>(), 0);


    }

    /**
     * A blank provider name is looked up as the empty string; an unknown provider or missing
     * status yields {"groups": []}.
     */
    private JSONObject getTagGroups(GatewayContext context, String name)  throws JSONException {
        JSONObject json = new JSONObject();
        JSONArray groupJsonArray = new JSONArray();
        json.put("groups", groupJsonArray);

        TagProvider provider = context.getTagManager().getTagProvider(StringUtils.defaultIfBlank(name, ""));
        TagProviderInformation info = provider == null ? null :
            Futures.getSafe(provider.getStatusInformation());

        if (info != null) {
            List<BasicInformation> sci = info.getGroupInfo();
            if (sci != null) {
                for (BasicInformation basicInfo : sci) {
                    JSONObject groupJson = new JSONObject();
                    groupJsonArray.put(groupJson);
                    groupJson.put("name", basicInfo.getName());
                    Map<String, NamedValue> properties = basicInfo.getProperties();
                    // Each group's properties are copied as flat keys next to "name", so a
                    // property named "name" would replace the group name.
                    for (Map.Entry<String, NamedValue> entry: properties.entrySet()) {
                        NamedValue value = entry.getValue();
                        groupJson.put(entry.getKey(), value.getValue());
                    }
                }
            }
        }
        return json;

    }

    /**
     * Decodes the path here because parseSafe expects a plain tag path rather than the encoded
     * route segment.
     */
    private JSONObject getTagDetail(GatewayContext context, String path) throws JSONException {
        JSONObject json = new JSONObject();
        String decodedPath = URLDecoder.decode(path, StandardCharsets.UTF_8);
        json.put("diagnostics", getTagDiagnostics(context, decodedPath));
        return json;
    }

    private JSONObject getTagDiagnostics(GatewayContext context, String path) throws JSONException {
        JSONObject json = new JSONObject();
        TagManager tagManager = context.getTagManager();
        // An unparsable path, or a tag with no diagnostics, returns an empty object rather than an
        // error.
        TagPath tagPath = TagPathParser.parseSafe(path);
        if(tagPath != null) {
            TagDiagnostics diagnostics = Futures.getSafe(tagManager.getDiagnosticsAsync(tagPath));

            if(diagnostics != null && diagnostics.getDiagnostics() != null) {
                PathTree<StringPath, DiagnosticsSample.Diagnostic> sample = diagnostics.getDiagnostics().getDiagnostics();


                json.put("lastError", getValue(sample, "Last Error"));
                json.put("lastErrorCause", getValue(sample, "Last Error Cause"));
                // The last published value is expanded into value, quality and the timestamp's
                // getTime result; the cast assumes this diagnostic holds a QualifiedValue.
                QualifiedValue val = (QualifiedValue)getValue(sample, "Last published value");
                if(val != null) {
                    json.put("lastValue", val.getValue());
                    json.put("lastQuality", val.getQuality());
                    json.put("lastExec", val.getTimestamp().getTime());
                }

                json.put("alarmed", getValue(sample, "Is Alarmed"));
                json.put("bound", getValue(sample, "Is Bound"));
                json.put("historical", getValue(sample, "Is Historical"));
                json.put("secure", getValue(sample, "Is Secure"));
                json.put("scaled", getValue(sample, "Is Scaled"));
                json.put("scripted", getValue(sample, "Is Scripted"));

            }
        }
        return json;
    }

    /**
     * Looks up one top-level entry of the diagnostics tree by name and returns null when that
     * entry is absent.
     */
    private static Object getValue(PathTree<StringPath, DiagnosticsSample.Diagnostic> sample, String name) {
        DiagnosticsSample.Diagnostic d = sample.get(StringPath.of(name));
        return d == null ? null : d.getValue();
    }

    /**
     * Exactly one of results and errorResult is non-null, depending on which constructor was used;
     * the error form always reports a count of 0.
     */
    private static class TagResults {
        public final Results<NodeBrowseInfo> results;
        public final int actualTagCount;
        public final QualityCode errorResult;

        public TagResults(Results<NodeBrowseInfo> r, int c) {
            this.results = r;
            this.actualTagCount = c;
            this.errorResult = null;
        }

        public TagResults(QualityCode errorResult) {
            this.errorResult = errorResult;
            this.actualTagCount = 0;
            this.results = null;
        }
    }
}
