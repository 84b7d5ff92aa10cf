/*
 * Serves JSON status endpoints for tags: a summary of every realtime tag provider with its tag
 * counts and limited-license figures, a paged and filterable browse of one folder level, a
 * provider's group information, and the diagnostics of a single tag. Handlers pull data from the
 * gateway's tag manager, usually waiting on provider futures through Futures.getSafe and treating
 * a null result as missing data. The browse route reads paging and filter arguments from a POST
 * body and passes them to browseTags, which returns one page plus the level's item count in a
 * TagResults; rtProv then turns each entry into a JSON row.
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
import com.garvozo.ignition.gateway.auth.apitoken.ApiTokenManager;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.RouteMounterContext;
import com.garvozo.ignition.gateway.dataroutes.SecurityZoneAccessControlStrategy;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.ProfileStatus;
import com.garvozo.ignition.gateway.tags.model.GatewayTagManager;
import com.garvozo.ignition.gateway.web.serializers.ExceptionSerializer;
import com.garvozo.ignition.gateway.web.serializers.MetricSnapshotSerializer;
import com.garvozo.ignition.gateway.web.serializers.MetricTimerSerializer;
import com.garvozo.ignition.gateway.web.serializers.NamedValueSerializer;
import com.garvozo.ignition.gateway.web.serializers.ProfileStatusSerializer;
import com.garvozo.ignition.gateway.web.session.WebUiSession;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagStatusRoutes {
    /**
     * These keys are read from provider properties and reused as output keys, so the JSON mirrors
     * the provider's own naming.
     */
    private static final String LICENSE_TYPE_KEY = "isLimitedLicense";
    private static final String LICENSED_TAGS = "licensedTags";
    private static final String OVERLIMIT_TAGS_KEY = "overLimitTags";


    public static final String TAG_COUNT_KEY = "tagCount";
    public static final String TOTAL_TAG_COUNT_KEY = "totalTagCount";

    public static final String STATUS = "status";

    Gson gson;

    LoggerEx log = LoggerEx.newBuilder().build("gateway.TagStatusRoutes");

    public TagStatusRoutes() {
        gson = new GsonBuilder()
            .registerTypeHierarchyAdapter(Throwable.class, new ExceptionSerializer())
            .registerTypeHierarchyAdapter(Timer.class, new MetricTimerSerializer())
            .registerTypeHierarchyAdapter(Snapshot.class, new MetricSnapshotSerializer())
            .registerTypeAdapter(NamedValue.class, new NamedValueSerializer())
            .registerTypeAdapter(ProfileStatus.class, new ProfileStatusSerializer())
            .create();
    }

    public void mount(RouteGroup routes) {
        routes.newRoute("/providers")
            .handler(this::getProviders)
            .type("application/json")
            .requirePermission(PermissionType.READ)
            .mount();

        // Three access controls are attached: a web UI session with READ, an API token with read
        // access, and a security zone read strategy; the session strategy's validate is overridden
        // with an empty body for this route.
        routes.newRoute("/tags/rt/:tagPath")
            .handler((req, res) -> rtProv(req.getGatewayContext(), req.getParameter("tagPath"), readBodyArgs(req)))
            .method(HttpMethod.POST)
            .type("application/json")
            .accessControl(new WebUiSession.WebUiSessionAccessControl(PermissionType.READ) {
                @Override
                public void validate(RouteMounterContext routeMounterContext) {
                    // do nothing
                }
            })
            .accessControl(ApiTokenManager.TOKEN_READ)
            .accessControl(SecurityZoneAccessControlStrategy.ZONE_READ)
            .mount();

        routes.newRoute("/tags/group/:provider")
            .handler((req, res) -> getTagGroups(req.getGatewayContext(), req.getParameter("provider")))
            .type("application/json")
            .requirePermission(PermissionType.READ)
            .mount();

        routes.newRoute("/tags/detail/:path")
            .handler((req, res) -> getTagDetail(req.getGatewayContext(), req.getParameter("path")))
            .type("application/json")
            .requirePermission(PermissionType.READ)
            .mount();
    }

    @SuppressWarnings("UnstableApiUsage")
    private JSONObject readBodyArgs(RequestContext request) throws JSONException, IOException {
        // An empty body yields an empty object, so rtProv falls back to its defaults of page 0, 50
        // per page and no filter; a malformed body throws JSONException.
        String body = request.readBody();
        return body.isEmpty() ? new JSONObject() : new JSONObject(body);
    }

    private JSONObject getProviders(RequestContext requestContext, HttpServletResponse httpServletResponse) throws JSONException {
        JSONObject json = new JSONObject();
        JSONArray realtimeArray = new JSONArray();
        json.put("rt", realtimeArray);
        GatewayTagManager tagManager = requestContext.getGatewayContext().getTagManager();

        // The gateway-wide licensed tag count and limit go at the top level; per-provider figures
        // follow in the rt array.
        int licensedTagCount = tagManager.getLicensedTagCount();
        json.put(LICENSED_TAGS, licensedTagCount);

        int licensedTagLimit = tagManager.getLicensedTagLimit();
        json.put("licenseLimit", licensedTagLimit);

        // Each provider's status future is awaited in turn, and providers whose status comes back
        // null are left out of the array.
        List<TagProviderInformation> realtimeProviders =
                tagManager.getTagProviders().stream().map(p -> Futures.getSafe(p.getStatusInformation()))
                        .filter(Objects::nonNull)
                        .toList();

        for (TagProviderInformation providerInfo : realtimeProviders) {
            JSONObject providerJson = new JSONObject();
            String state = providerInfo.getStatus();
            // Three cases: no last error gives an empty message, a last error with a message
            // passes that message through, and a last error whose getMessage is null is reported
            // as the remote service being unavailable.
            String message = providerInfo.getLastError() != null ? providerInfo.getLastError().getMessage() : "";
            if (message == null) {
                message = "The remote service is unavailable.";
            }

            providerJson.put("name", providerInfo.getName());

            // The tag count is used only when the provider publishes a tags property; otherwise
            // the string Not Available is sent, so clients must accept either a number or a
            // string.
            providerJson.put(TAG_COUNT_KEY,
                             providerInfo.getProperties().containsKey("tags") ?
                             providerInfo.getTagCount() : "Not Available");

            //limited licensing stuff
            NamedValue limitedLicenseNV = providerInfo.getProperties().get(LICENSE_TYPE_KEY);
            // Only a property value of Boolean.TRUE turns on the limited-license fields, and
            // missing counts default to 0, so a provider reporting licensedTags 500 without
            // overLimitTags gets isLimitedLicense true, licensedTags 500 and overLimitTags 0.
            if (limitedLicenseNV != null && Boolean.TRUE.equals(limitedLicenseNV.getValue())) {

                Integer licensedTags =
                        providerInfo.getProperties().containsKey(LICENSED_TAGS) ?
                            (Integer)providerInfo.getProperties().get(LICENSED_TAGS).getValue()
                            : 0;
                Integer overLimit =
                        providerInfo.getProperties().containsKey(OVERLIMIT_TAGS_KEY) ?
                            (Integer)providerInfo.getProperties().get(OVERLIMIT_TAGS_KEY).getValue()
                            : 0;

                providerJson.put(LICENSE_TYPE_KEY, true);
                providerJson.put(LICENSED_TAGS, licensedTags);
                providerJson.put(OVERLIMIT_TAGS_KEY, overLimit);
            }


            providerJson.put("state", state);
            providerJson.put("message", message);
            realtimeArray.put(providerJson);
        }

        return json;
    }

    /**
     * Obtain status of a realtime provider, as well as browse and filter the list of tags.
     *
     * @param context the current context from the controller.
     * @param tagPathStr the tag path to browse.
     * @param args the arguments supplied to this method from the client (page, filter, etc)
     *
     * @return the status and tag list for the provider.
     */
    private JSONObject rtProv(GatewayContext context, String tagPathStr, JSONObject args) throws Exception {

        JSONObject json = new JSONObject();
        JSONArray tagArray = new JSONArray();
        json.put("tags", tagArray);

        // The path arrives URL-encoded in the route parameter; URLDecoder also turns '+' into a
        // space, and the source of the parsed path names the provider.
        tagPathStr = URLDecoder.decode(tagPathStr, StandardCharsets.UTF_8);
        var tagPath = TagPathParser.parse(tagPathStr);
        String providerName = tagPath.getSource();

        Results<NodeBrowseInfo> tags;

        TagProvider provider = context.getTagManager().getTagProvider(providerName);
        // When the provider is unknown no count is written here, and browseTags later returns an
        // empty page.
        if (provider != null) {
            TagProviderInformation status = Futures.getSafe(provider.getStatusInformation());
            if ((status != null) && status.getProperties().containsKey("tags")) {
                json.put(TAG_COUNT_KEY, status.getTagCount());
            } else {
                json.put(TAG_COUNT_KEY, "Not Available");
            }
        }
        // NumberUtils.toInt returns 0 for text that is not a number, so an unparseable pageSize
        // yields an empty page rather than an error.
        int page = args.has("page") ? NumberUtils.toInt(args.getString("page")) : 0;
        int perPage = args.has("pageSize") ? NumberUtils.toInt(args.getString("pageSize")) : 50;
        String filterText = args.has("filterText") ? args.getString("filterText") : null;

        // this variable is a lie.  It's not total tag count, but just the number of tags in this
        // level
        int actualTagCount = 0;
        // A bad-quality browse and a thrown exception are both logged and replaced by an empty
        // result, so the route still answers, with a count of 0.
        try {
            TagResults tr = browseTags(provider, tagPath, page, perPage, filterText);

            if (tr.errorResult != null) {
                log.errorf("Bad quality result returned from browse:", tr.errorResult.toString());
                tags = new Results<NodeBrowseInfo>();
            } else {
                tags = tr.results;
                actualTagCount = tr.actualTagCount;
            }
        } catch (Exception e) {
            log.error("Error browsing tags for provider '" + providerName + "'", e);
            tags = new Results<>();
        }

        // JSONObject.put replaces the provider count stored above, so the response carries the
        // number of items at the browsed level before paging.
        json.put(TAG_COUNT_KEY, actualTagCount);

        if (tags.getResults() != null) {
            for (NodeBrowseInfo info : tags.getResults()) {
                JSONObject tagJson = new JSONObject();
                tagJson.put("name", info.getName());

                String dataType;
                QualifiedValue value = info.getCurrentValue();
                QualityCode.Level qualLevel;

                TagObjectType type = info.getObjectType();
                // Data type and quality level are chosen by object type: folders become Folder,
                // complex types become UDT, and any other type uses its own name.
                if (TagObjectType.Folder == type) {
                    dataType = "Folder";
                    qualLevel = QualityCode.Level.Good;
                } else if (type.isComplexTag()) {
                    // UDT instances are always reported with good quality.
                    dataType = "UDT";
                    qualLevel = QualityCode.Level.Good;
                } else {
                    // Anything else basically has a value.  A null value is reported
                    // as uncertain quality.
                    dataType = type.toString();

                    if (value != null) {
                        qualLevel = value.getQuality().getLevel();
                        // Besides the level, a Bad_LicenseExceeded quality adds a licenseExceeded
                        // flag so that the client can mark tags beyond the license.
                        if (value.getQuality().is(QualityCode.Bad_LicenseExceeded)) {
                            tagJson.put("licenseExceeded", true);
                        }
                    } else {
                        qualLevel = QualityCode.Level.Uncertain;
                    }
                }

                TagPath p = info.getFullPath();
                // The row carries the parent path, not the tag's own full path; an entry without a
                // full path gets an empty string.
                tagJson.put("path", p == null ? "" : p.getParentPath().toString());
                //check if the value is a dataset and render it accordingly.
                if (value != null && value.getValue() != null && value.getValue() instanceof Dataset) {
                    Dataset ds = (Dataset) value.getValue();
                    tagJson.put("value",
                        String.format("Dataset [%dR x %dC]", ds.getRowCount(), ds.getColumnCount()));
                } else {
                    tagJson.put("value", value == null ? null : value.getValue());
                }
                tagJson.put("dataType", dataType);
                tagJson.put("quality", qualLevel);
                tagJson.put("hasChildren", info.hasChildren());

                tagArray.put(tagJson);
            }
        }

        // filtered is present only when a filter was sent, and it holds the returned-size figure
        // of the result.
        if (filterText != null) {
            json.put("filtered", tags.getReturnedSize());
        }
        return json;
    }

    /**
     * Given a provider, tag path and the controller arguments relating to paging and filtering this will
     * generate a Results object to include only the current page and filtered list of tags, along with
     * the number of tags at this level.
     *
     * @param provider the provider to browse
     */
    private TagResults browseTags(
        TagProvider provider,
        TagPath tagPath,
        int page,
        int perPage,
        String filterText
    ) {
        // A null provider skips the browse and yields an empty result with a count of 0.
        if (provider != null) {
            // Starts from the filter that TagConstants supplies for UDT parameters; a non-blank
            // filter text adds a name filter that wraps it in asterisks, so abc becomes *abc*.
            BrowseFilter filter = TagConstants.udtParamsFilter();

            if (StringUtils.isNotBlank(filterText)) {
                filter.addNameFilter("tag", String.format("*%s*", filterText));
            }

            // The browse runs only when the provider's properties resolve; a null there also leads
            // to the empty result below.
            TagProviderProps props = Futures.getSafe(provider.getPropertiesAsync());
            if (props != null) {
                Results<NodeDescription> desc =
                    Futures.getSafe(provider.browseAsync(tagPath, filter, SecurityContext.systemContext()));

                // A result quality that is not good is returned as the error form of TagResults,
                // which rtProv logs and treats as an empty page.
                if (!desc.getResultQuality().isGood()) {
                    return new TagResults(desc.getResultQuality());
                }

                // Every matching node is converted to NodeBrowseInfo against the browsed path
                // before the page is cut out of the full list.
                List<NodeBrowseInfo> allItems =
                    desc.getResults().stream().map(d -> NodeBrowseInfo.create(tagPath, d)).collect(Collectors.toList());

                // this will be the total size of results even when paging is enabled
                int actualTagCount = allItems.size();

                // A negative page or page size is clamped to 0, the multiplication is done in long
                // to avoid int overflow, and both bounds are capped at the item count; with 120
                // items, page 2 and size 50 give offset 100 and end 120, so 20 items return, while
                // page 5 gives offset 120 and an empty page.
                int pageSize = Math.max(perPage, 0);
                long offset = Math.min((long) Math.max(page, 0) * pageSize, actualTagCount);
                long maxResults = Math.min(offset + pageSize, actualTagCount);

                // just get the current page
                List<NodeBrowseInfo> ret = new ArrayList<>((int) (maxResults - offset));

                for (int i = (int) offset; i < maxResults; i++) {
                    ret.add(allItems.get(i));
                }

                return new TagResults(new Results<>(ret), actualTagCount);
            }
        }

        return new TagResults(new Results<>(), 0);
    }

    private JSONObject getTagGroups(GatewayContext context, String name) throws JSONException {
        final JSONObject json = new JSONObject();

        JSONArray groupJsonArray = new JSONArray();
        json.put("groups", groupJsonArray);

        // A blank or null provider name is looked up as an empty string.
        final TagProvider provider = context.getTagManager().getTagProvider(StringUtils.defaultIfBlank(name, ""));
        TagProviderInformation info = null;

        if (provider != null) {
            info = Futures.getSafe(provider.getStatusInformation());
        }

        if (info != null) {
            List<BasicInformation> sci = info.getGroupInfo();
            if (sci != null) {
                for (BasicInformation basicInfo : sci) {
                    JSONObject groupJson = new JSONObject();
                    groupJsonArray.put(groupJson);

                    groupJson.put("name", basicInfo.getName());

                    Map<String, NamedValue> properties = basicInfo.getProperties();
                    // Every group property is copied as its own key after name, so a property
                    // called name would replace the group name; org.json also drops a key whose
                    // value is null.
                    for (Map.Entry<String, NamedValue> entry : properties.entrySet()) {
                        NamedValue value = entry.getValue();
                        groupJson.put(entry.getKey(), value.getValue());
                    }
                }
            }
        }

        return json;
    }

    private JSONObject getTagDetail(GatewayContext context, String path) throws JSONException {
        final JSONObject json = new JSONObject();

        // The path is decoded once here, because getTagDiagnostics expects the decoded form; its
        // result is nested under diagnostics.
        String decodedPath = URLDecoder.decode(path, StandardCharsets.UTF_8);

        json.put("diagnostics", getTagDiagnostics(context, decodedPath));

        return json;
    }

    /**
     * Uses the tag manager to get the diagnostics of the tag at the given, already decoded, path.
     *
     * @param context the gateway context.
     * @param path    the path to be diagnosed.
     *
     * @return the diagnostics details.
     */
    private JSONObject getTagDiagnostics(GatewayContext context, String path) throws JSONException {
        JSONObject json = new JSONObject();

        TagManager tagManager = context.getTagManager();
        TagPath tagPath = TagPathParser.parseSafe(path);

        // A null path from parseSafe leaves the result empty.
        if (tagPath != null) {
            TagDiagnostics diagnostics = Futures.getSafe(tagManager.getDiagnosticsAsync(tagPath));

            if (diagnostics != null && diagnostics.getDiagnostics() != null) {
                PathTree<StringPath, DiagnosticsSample.Diagnostic> sample = diagnostics.getDiagnostics()
                    .getDiagnostics();

                // Each entry is looked up by its display name in the diagnostics tree; missing
                // entries give null, and org.json then omits the key.
                json.put("lastError", getValue(sample, "Last Error"));
                json.put("lastErrorCause", getValue(sample, "Last Error Cause"));

                // The last published value is read as a QualifiedValue and split into its value,
                // its quality and its timestamp in milliseconds.
                QualifiedValue val = (QualifiedValue) getValue(sample, "Last published value");

                if (val != null) {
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
     * Simple helper class used to return the results from a tag browse but can also be an error code in case there was
     * a bad quality attempting to browse the tags.
     */
    private static class TagResults {
        public final Results<NodeBrowseInfo> results;

        public final int actualTagCount;

        public final QualityCode errorResult;

        public TagResults(Results<NodeBrowseInfo> results, int actualTagCount) {
            this.results = results;
            this.actualTagCount = actualTagCount;
            errorResult = null;
        }

        public TagResults(QualityCode errorResult) {
            this.errorResult = errorResult;
            actualTagCount = 0;
            results = null;
        }
    }

    /**
     * Returns null both when the name has no node in the tree and when the node's value is null.
     */
    private static Object getValue(PathTree<StringPath, DiagnosticsSample.Diagnostic> sample, String name) {
        DiagnosticsSample.Diagnostic d = sample.get(StringPath.of(name));

        return d == null ? null : d.getValue();
    }
}
