/*
 * Exposes the gateway's store-and-forward status and quarantine handling as HTTP routes under one
 * base path. The read handlers gather engine and quarantine information from the
 * StoreAndForwardManager that the request context supplies. The write handlers retry, delete,
 * export or import quarantined records. Import is a two-step exchange. The client first posts the
 * flavor signatures found in an export file to validate-import and gets back the compatible sink
 * IDs. It then posts the file and a signature-to-sink mapping as a multipart request to
 * import-quarantine. Export writes the same {signature, data} array shape that import reads back,
 * and the shared GSON instance handles both directions.
 */
package com.garvozo.ignition.gateway.storeforward.routes;

import com.google.gson.reflect.TypeToken;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.licensing.EdgePlugin;
import com.garvozo.ignition.gateway.model.EdgeSystemProperties;
import com.garvozo.ignition.gateway.storeforward.StorageKey;
import com.garvozo.ignition.gateway.storeforward.StoreAndForwardManager;
import com.garvozo.ignition.gateway.storeforward.data.PersistentData;
import com.garvozo.ignition.gateway.storeforward.data.PersistentDataBundle;
import com.garvozo.ignition.gateway.storeforward.data.util.PersistentDataUtil;
import com.garvozo.ignition.gateway.storeforward.engine.EngineInformation;
import com.garvozo.ignition.gateway.storeforward.engine.EngineInformationAdapter;
import com.garvozo.ignition.gateway.storeforward.flavor.PersistentFlavor;
import com.garvozo.ignition.gateway.storeforward.flavor.util.PersistentFlavorUtils;
import com.garvozo.ignition.gateway.storeforward.pipeline.PipelineInformation;
import com.garvozo.ignition.gateway.storeforward.quarantine.QuarantinedDataInfo;
import com.garvozo.ignition.gateway.storeforward.serialization.PersistentSerializer;
import com.garvozo.ignition.gateway.storeforward.serialization.exceptions.DeserializeException;
import com.garvozo.ignition.gateway.storeforward.sinks.info.DataSinkInformation;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * The class has no instance state, so one instance can serve every request concurrently; the only
 * shared values are the static GSON and LOG.
 */
public class StoreAndForwardRoutes {

    private static final String CORE_ROUTE = "/store-forward";
    /**
     * Engine information is serialized with quarantine details switched off. Quarantine info has
     * its own serializer. Pretty printing and disabled HTML escaping mean the text of messages and
     * exported data is written as-is.
     */
    private static final Gson GSON = new GsonBuilder()
        .registerTypeAdapter(EngineInformation.class, new EngineInformationAdapter().includeQuarantineInfo(false))
        .registerTypeAdapter(QuarantinedDataInfo.class, new QuarantinedDataInfo.QuarantinedDataInfoSerializer())
        .setPrettyPrinting()
        .disableHtmlEscaping()
        .create();
    private static final LoggerEx LOG = LoggerEx.newBuilder().build("gateway.StoreAndForwardRoutes");

    public static final String API_TAG = "status-store-forward";

    /**
     * Read-only routes require READ and every mutating POST route requires WRITE. A ":name"
     * segment is a path parameter that the handlers read with request.getParameter("name").
     */
    public void mount(RouteGroup routes) {
        routes.newRoute(CORE_ROUTE + "/all")
            .handler(this::getAllEngineInformation)
            .type("application/json")
            .requirePermission(PermissionType.READ)
            .mount();

        // Unlike /all, which builds its own JsonObject, this handler returns the EngineInformation
        // object itself, and the GSON renderer turns it into text.
        routes.newRoute(CORE_ROUTE + "/info/:name")
            .handler(StoreAndForwardRoutes::getEngineInformation)
            .type("application/json")
            .renderer(GSON::toJson)
            .requirePermission(PermissionType.READ)
            .mount();

        routes.newRoute(CORE_ROUTE + "/retry-quarantine")
            .method(HttpMethod.POST)
            .handler(this::retryQuarantineData)
            .type("application/json")
            .requirePermission(PermissionType.WRITE)
            .mount();

        routes.newRoute(CORE_ROUTE + "/delete-quarantine")
            .method(HttpMethod.POST)
            .handler(this::deleteQuarantineData)
            .type("application/json")
            .requirePermission(PermissionType.WRITE)
            .mount();

        // Items come from listQuarantine and are written with GSON. The listed search fields let
        // the route filter items by those properties. The optional "engine" query parameter
        // narrows the list to one engine.
        routes.newRoute(CORE_ROUTE + "/quarantine")
            .itemListHandler(this::listQuarantine)
            .itemSerializer(GSON)
            .searchFields("description", "quarantineReason", "systemType", "quarantineInterfaceId")
            .ignoredFields("engine") // Sent as a query parameter; not shown in the json response.
            .itemSchema(QuarantinedDataInfo.QuarantinedDataInfoSerializer.schema)
            .type("application/json")
            .nocache()
            .requirePermission(PermissionType.READ)
            .openApi(api -> api
                .internal()
                .tag(API_TAG)
                .summary("Quarantine data")
                .description("INTERNAL API: This is not guaranteed to be stable between versions. Gets all Quarantined Data Info from this Gateway's Store and Forward system.")
                .queryParameter(
                    "engine",
                    "",
                    false,
                    JsonType.STRING,
                    JsonUtilities.asJsonObject(
                        "engine", "myEngine"
                    )
                )
                .response(200, "Quarantine data retrieved successfully.")
                .response(500, "Failed to retrieve quarantined data.")
        ).mount();

        routes.newRoute(CORE_ROUTE + "/export-quarantine")
            .method(HttpMethod.POST)
            .handler(this::exportQuarantineData)
            .type("application/json")
            .nocache()
            .requirePermission(PermissionType.WRITE)
            .mount();

        // No response type is set here, although the handler still returns a JSON string built by
        // createResponse.
        routes.newRoute(CORE_ROUTE + "/import-quarantine/:name")
            .method(HttpMethod.POST)
            .handler(this::importQuarantineData)
            .requirePermission(PermissionType.WRITE)
            .mount();

        routes.newRoute(CORE_ROUTE + "/validate-import/:name")
            .method(HttpMethod.POST)
            .handler(this::validateImport)
            .type("application/json")
            .requirePermission(PermissionType.WRITE)
            .mount();
    }

    /**
     * Builds one JSON object with an "engines" array, summed point counts, summed one-minute
     * throughput and, on Edge only, edge details. The array is attached to the object before it is
     * filled, so every element appended in the loop ends up in the response.
     */
    private JsonObject getAllEngineInformation(@NonNull RequestContext request, HttpServletResponse response) {
        var context = request.getGatewayContext();
        StoreAndForwardManager sfManager = context.getStoreAndForwardManager();
        JsonObject json = new JsonObject();
        JsonArray jsonArray = new JsonArray();
        json.add("engines", jsonArray);

        // Each supported engine is looked up, and an engine whose lookup yields an empty Optional
        // simply drops out of the list rather than failing the request.
        List<EngineInformation> informationList = context.getStoreAndForwardManager().getSupportedEngines(null).stream()
            .flatMap(engineName -> sfManager.getEngineInformation(engineName, false).stream())
            .toList();

        int pendingSum = 0;
        int quarantinedSum = 0;
        int droppedSum = 0;
        double throughputStoreSumPerMinute = 0;
        double throughputForwardSumPerMinute = 0;
        // The totals are plain sums over the engines. For example, two engines with 3 and 5
        // pending points give "pending": 8, and one-minute rates of 1.5 and 2.0 give
        // "storePerMinute": 3.5.
        for (EngineInformation information : informationList) {
            pendingSum += information.totalPending();
            quarantinedSum += information.totalQuarantined();
            droppedSum += information.totalDropped();
            throughputStoreSumPerMinute += information.storeMetric().getOneMinuteRate();
            throughputForwardSumPerMinute += information.forwardMetric().getOneMinuteRate();

            jsonArray.add(GSON.toJsonTree(information));
        }

        JsonObject summary = new JsonObject();
        summary.addProperty("pending", pendingSum);
        summary.addProperty("quarantined", quarantinedSum);
        summary.addProperty("dropped", droppedSum);
        json.add("aggregatedPointSummary", summary);

        JsonObject throughput = new JsonObject();
        throughput.addProperty("storePerMinute", throughputStoreSumPerMinute);
        throughput.addProperty("forwardPerMinute", throughputForwardSumPerMinute);
        json.add("aggregatedPointThroughput", throughput);

        // "edgeDetails" appears only on Edge, while "isEdge" is always present, so clients can
        // check it before reading the details.
        boolean isEdge = PlatformEdition.isEdge();
        if (isEdge) {
            JsonObject edgeDetails = new JsonObject();
            edgeDetails.addProperty("edgeEnterpriseInstalled",
                EdgePlugin.ENTERPRISE.modulesAreInstalled(context.getModuleManager()));
            edgeDetails.addProperty("edgeRemoteHistoryEnabled",
                informationList.stream().anyMatch(this::isEdgeRemoteHistoryEnabled));
            json.add("edgeDetails", edgeDetails);
        }
        json.addProperty("isEdge", isEdge);

        return json;
    }

    /**
     * When the named engine is unknown, the handler sets 404 and returns null instead of throwing.
     */
    private static @Nullable EngineInformation getEngineInformation(
        @NonNull RequestContext request,
        HttpServletResponse response
    ) throws IllegalArgumentException {
        StoreAndForwardManager sfManager = request.getGatewayContext().getStoreAndForwardManager();
        String engineName = request.getParameter("name");

        var engine = sfManager.getEngineInformation(engineName);
        if (engine.isPresent()) {
            return engine.get();
        } else {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return null;
        }
    }

    /**
     * Expects a body like {"name": "...", "quarantineIds": [1, 2]}. If no quarantine interface
     * exists for the name, nothing is retried, yet the reply is still 200 "Success". Ids must be
     * JSON numbers that convert to int.
     */
    String retryQuarantineData(@NonNull RequestContext request, HttpServletResponse response) throws Exception {
        var jsonObject = JsonParser.parseReader(request.getRequest().getReader()).getAsJsonObject();
        request.getGatewayContext().getStoreAndForwardManager()
            .getQuarantineInterface(jsonObject.get("name").getAsString())
            .ifPresent(qi -> qi.retryQuarantined(
                StreamSupport
                    .stream(jsonObject.get("quarantineIds").getAsJsonArray().spliterator(), false)
                    .map(JsonElement::getAsInt)
                    .toList()
            ));
        return createResponse(response, HttpServletResponse.SC_OK, null);
    }

    /**
     * Takes the same body shape and has the same silent no-op on an unknown engine as
     * retryQuarantineData, but removes the records instead of requeuing them.
     */
    String deleteQuarantineData(@NonNull RequestContext request, HttpServletResponse response) throws Exception {
        var jsonObject = JsonParser.parseReader(request.getRequest().getReader()).getAsJsonObject();
        request.getGatewayContext().getStoreAndForwardManager()
            .getQuarantineInterface(jsonObject.get("name").getAsString())
            .ifPresent(qi -> qi.deleteQuarantined(
                StreamSupport
                    .stream(jsonObject.get("quarantineIds").getAsJsonArray().spliterator(), false)
                    .map(JsonElement::getAsInt)
                    .toList()
            ));

        return createResponse(response, HttpServletResponse.SC_OK, null);
    }

    /**
     * Refused with 403 on Edge. sendError has already written the reply there, so returning null
     * adds no body.
     */
    String exportQuarantineData(RequestContext request, HttpServletResponse response) throws Exception {
        if (PlatformEdition.isEdge()) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN,
                "Exporting quarantine data is not allowed on Edge.");
            return null;
        }

        var jsonObject = JsonParser.parseReader(request.getRequest().getReader()).getAsJsonObject();
        String engineName = jsonObject.get("name").getAsString();
        List<Integer> quarantineIds = StreamSupport
            .stream(jsonObject.get("quarantineIds").getAsJsonArray().spliterator(), false)
            .map(JsonElement::getAsInt)
            .toList();

        // retrieveQuarantined can throw checked exceptions, which a lambda passed to Optional.map
        // cannot throw, so they are wrapped in RuntimeException and leave the handler unchecked.
        // An unknown engine gives an empty list, and the export becomes an empty array.
        List<PersistentData> persistentData = request.getGatewayContext().getStoreAndForwardManager()
            .getQuarantineInterface(engineName)
            .map(qi -> {
                try {
                    return Collections.<PersistentData>unmodifiableList(qi.retrieveQuarantined(quarantineIds));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            })
            .orElse(Collections.emptyList());

        // Group data by flavor signature and create JSON array for output
        JsonArray jsonArray = new JsonArray();
        // Each group becomes one entry holding its flavor signature and the JSON form of every
        // record of that flavor. This is the per-signature unit that parseImportFile later maps
        // back to a flavor.
        PersistentDataUtil.flattenAndGroupByFlavor(persistentData).forEach((entry) -> {
            var qe = new QuarantinedEntry(
                entry.getKey().signature(),
                entry.getValue().stream()
                    .map(StoreAndForwardRoutes::toJsonElement)
                    .collect(JsonArray::new, JsonArray::add, JsonArray::addAll)
            );
            jsonArray.add(QuarantinedEntry.toJsonObject(qe));
        });

        // The attachment header prompts a browser to save the reply as quarantined.json. The
        // exported array itself travels as the string value of "message" inside the {"status",
        // "message"} wrapper, not as the top-level JSON.
        String contentDisposition = "attachment; filename=\"quarantined.json\"";
        response.setHeader("Content-Disposition", contentDisposition);

        return createResponse(response, HttpServletResponse.SC_OK, GSON.toJson(jsonArray));
    }

    /**
     * Without an "engine" parameter, quarantine records from every supported engine are merged.
     * With one, only that engine is queried, and an unknown name yields an empty list, not an
     * error. The merged result is ordered by record id across engines.
     */
    private @Nullable List<QuarantinedDataInfo> listQuarantine(RequestContext request, HttpServletResponse response) {
        var manager = request.getGatewayContext().getStoreAndForwardManager();
        String engineParam = request.getParameter("engine");
        List<String> engineIds = engineParam == null
            ? manager.getSupportedEngines(null) : List.of(engineParam);

        try {
            return engineIds.stream()
                .flatMap(engineId -> manager.getQuarantineInterface(engineId).stream())
                .flatMap(qi -> qi.getQuarantinedDataInfo().stream())
                .sorted(Comparator.comparing(QuarantinedDataInfo::id))
                .toList();
        } catch (Exception e) {
            LOG.debug("Failed to retrieve quarantined data:", e);
            response.setStatus(500);
            return null;
        }
    }

    /**
     * The steps run in a fixed order: read the sink mapping, parse the file, reject an empty
     * result, check pipeline compatibility, then store. Nothing is stored until every earlier
     * check has passed. Parse and store failures answer 409, and a compatibility failure answers
     * 400. parseSinkIdMapping sits outside any try, so a malformed "sinkIds" value throws out of
     * the handler itself.
     */
    String importQuarantineData(RequestContext request, HttpServletResponse response) throws IOException {
        if (PlatformEdition.isEdge()) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN,
                "Importing quarantine data is not allowed on Edge.");
            return null;
        }

        StoreAndForwardManager sfManager = request.getGatewayContext().getStoreAndForwardManager();
        String engineName = request.getParameter("name");

        // Parse sink ID mapping from multipart request
        Map<String, String> sinkIdsBySignature = parseSinkIdMapping(request);

        // Parse and validate quarantine file from multipart request
        ParsedImportData parsedData;
        try {
            parsedData = parseImportFile(request, sfManager);
        } catch (Exception e) {
            LOG.errorf("Error reading json stream for '%s' engine.", engineName, e);
            return createResponse(response, HttpServletResponse.SC_CONFLICT,
                "Error reading json stream for '%s' engine: %s".formatted(engineName, e.getMessage()));
        }

        // Validate data exists
        if (parsedData.isEmpty()) {
            return createResponse(response, HttpServletResponse.SC_CONFLICT,
                "No quarantine data found for '%s' engine.".formatted(engineName));
        }

        // Validate pipeline compatibility
        var validationError = validatePipelineCompatibility(
            sfManager, engineName, sinkIdsBySignature, parsedData);
        if (validationError.isPresent()) {
            return createResponse(response, HttpServletResponse.SC_BAD_REQUEST, validationError.get());
        }

        // Store the data
        try {
            storeImportData(sfManager, engineName, sinkIdsBySignature, parsedData);
        } catch (Exception e) {
            LOG.errorf("Error when storing data to '%s' engine.", engineName, e);
            return createResponse(response, HttpServletResponse.SC_CONFLICT,
                "Error when storing data to '%s' engine: %s".formatted(engineName, e.getMessage()));
        }

        return createResponse(response, HttpServletResponse.SC_OK, null);
    }

    /**
     * Reads the multipart form field "sinkIds" as a JSON object mapping flavor signature to sink
     * ID. For example, {"sigA": "sink1"} gives sigA → sink1. A missing or blank field gives an
     * empty, immutable map, which later turns off the compatibility check and sends all data to
     * the repeated storage key.
     */
    Map<String, String> parseSinkIdMapping(RequestContext request) {
        var sinkIdsJson = request.getRequest().getParameter("sinkIds");
        if (sinkIdsJson == null || sinkIdsJson.isBlank()) {
            return Map.of();
        }
        var jsonObject = JsonParser.parseString(sinkIdsJson).getAsJsonObject();
        Map<String, String> mapping = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
            mapping.put(entry.getKey(), entry.getValue().getAsString());
        }
        return mapping;
    }

    /**
     * Stores one bundle per flavor. A flavor with a non-blank mapped sink ID goes to
     * StorageKey.of(engine, sinkId), and any other flavor to StorageKey.repeated(engine). The
     * first exception ends the loop, so flavors after it are not stored.
     */
    private void storeImportData(
        StoreAndForwardManager sfManager,
        String engineName,
        Map<String, String> sinkIdsBySignature,
        ParsedImportData parsedData) throws Exception {

        for (var entry : parsedData.dataByFlavor().entrySet()) {
            PersistentFlavor<?> flavor = entry.getKey();
            List<PersistentData> data = entry.getValue();

            String sinkId = sinkIdsBySignature.get(flavor.signature());
            StorageKey storageKey = (sinkId != null && !sinkId.isBlank())
                ? StorageKey.of(engineName, sinkId)
                : StorageKey.repeated(engineName);

            sfManager.storeData(new PersistentDataBundle(storageKey, data));
        }
    }

    /**
     * Reads the multipart part "file" as a JSON array of {signature, data} entries and
     * deserializes each record with its flavor's serializer. The LinkedHashMap keeps flavors in
     * the order they first appear in the file.
     */
    private ParsedImportData parseImportFile(RequestContext request,
                                              StoreAndForwardManager sfManager) throws IOException, ServletException, DeserializeException {
        var result = new LinkedHashMap<PersistentFlavor<?>, List<PersistentData>>();
        var flavorCache = new HashMap<String, PersistentFlavor<?>>();

        try (var is = request.getRequest().getPart("file").getInputStream();
             var inputStreamReader = new InputStreamReader(is)) {
            List<QuarantinedEntry> entries = GSON.fromJson(inputStreamReader,
                new TypeToken<ArrayList<QuarantinedEntry>>() {}.getType());

            for (QuarantinedEntry entry : entries) {
                // The cache makes every entry with the same signature get the same flavor
                // instance, so they merge into one list in the result map. computeIfAbsent records
                // nothing when the lookup returns null, so an unknown signature is looked up again
                // for each entry that carries it.
                var flavor = flavorCache.computeIfAbsent(entry.signature(),
                    sig -> sfManager.lookupFlavor(sig).orElse(null));

                // Entries of unknown flavors are skipped with a warning instead of failing the
                // whole import.
                if (flavor == null) {
                    LOG.warnf("Ignoring quarantine data for unknown flavor '%s'", entry.signature());
                    continue;
                }

                var dataList = result.computeIfAbsent(flavor, k -> new ArrayList<>());
                for (JsonElement jsonElement : entry.data()) {
                    dataList.add(flavor.serializer().fromJsonElement(jsonElement, null));
                }
            }
        }
        return new ParsedImportData(result);
    }

    /**
     * Returns an error message, or empty when the import may go ahead. With no mapping at all,
     * nothing is checked. Otherwise each flavor in the file that has a non-blank sink ID needs a
     * pipeline on that engine with the same sink ID and a matching flavor. Flavors without a
     * mapping, and mapped signatures absent from the file, are not checked, and the first mismatch
     * ends the check.
     */
    Optional<String> validatePipelineCompatibility(
        StoreAndForwardManager sfManager,
        String engineName,
        Map<String, String> sinkIdsBySignature,
        ParsedImportData parsedData) {

        if (sinkIdsBySignature.isEmpty()) {
            return Optional.empty();
        }

        var engineInfo = sfManager.getEngineInformation(engineName, false);
        if (engineInfo.isEmpty()) {
            return Optional.of("Engine not found: " + engineName);
        }

        List<PipelineInformation> pipelines = engineInfo.get().pipelineInformation();

        for (var flavor : parsedData.flavors()) {
            String sinkId = sinkIdsBySignature.get(flavor.signature());
            if (StringUtils.isBlank(sinkId)) {
                continue;
            }

            var compatiblePipeline = pipelines.stream()
                .filter(p -> sinkId.equals(p.storageKey().sinkId()))
                .filter(p -> PersistentFlavorUtils.compareFlavors(p.flavor(), flavor))
                .findFirst();

            if (compatiblePipeline.isEmpty()) {
                return Optional.of("No compatible pipeline '%s' found for flavor '%s'."
                    .formatted(sinkId, flavor.signature()));
            }
        }

        return Optional.empty();
    }

    /**
     * The engine name comes from the path and the signatures from a JSON body {"signatures":
     * [...]}. A body that cannot be parsed gives 400 and an unknown engine gives 404. Otherwise
     * the reply is 200 with the compatible pipelines per known signature, plus warnings for
     * unknown ones.
     */
    String validateImport(RequestContext request, HttpServletResponse response) {
        var sfManager = request.getGatewayContext().getStoreAndForwardManager();

        ValidateImportRequest importRequest;
        try {
            importRequest = ValidateImportRequest.parse(request);
        } catch (Exception e) {
            return createResponse(response, HttpServletResponse.SC_BAD_REQUEST,
                "Invalid request body: " + e.getMessage());
        }

        var engineInfo = sfManager.getEngineInformation(importRequest.engineName(), false);
        if (engineInfo.isEmpty()) {
            return createResponse(response, HttpServletResponse.SC_NOT_FOUND,
                "Engine not found: " + importRequest.engineName());
        }

        var resolvedFlavors = resolveSignatures(sfManager, importRequest.signatures());
        var pipelinesBySignature = findCompatiblePipelinesBySignature(
            engineInfo.get(), resolvedFlavors.knownFlavors());

        // Both branches yield the same content when no signature is unknown, since the warning
        // list would then be empty anyway.
        var result = resolvedFlavors.unknownSignatures().isEmpty()
            ? ValidateImportResponse.of(pipelinesBySignature)
            : ValidateImportResponse.of(pipelinesBySignature, resolvedFlavors.warningMessages());

        response.setStatus(HttpServletResponse.SC_OK);
        return GSON.toJson(result);
    }

    /**
     * Splits the requested signatures into flavors the manager recognizes and signatures it does
     * not. The input is a Set, so toMap never meets a duplicate key. Both output lists follow the
     * map's iteration order, not the order of the request.
     */
    ResolvedFlavors resolveSignatures(StoreAndForwardManager sfManager, Set<String> signatures) {
        Map<String, Optional<PersistentFlavor<?>>> signatureToFlavor = signatures.stream()
            .collect(Collectors.toMap(
                sig -> sig,
                sfManager::lookupFlavor
            ));

        var unknownSignatures = signatureToFlavor.entrySet().stream()
            .filter(e -> e.getValue().isEmpty())
            .map(Map.Entry::getKey)
            .toList();

        var knownFlavors = signatureToFlavor.values().stream()
            .flatMap(Optional::stream)
            .toList();

        return new ResolvedFlavors(knownFlavors, unknownSignatures);
    }

    /**
     * Maps each import flavor's signature to the pipelines whose flavor matches it, with at most
     * one entry per sink ID. A flavor with no match still gets a key with an empty list. For
     * example, pipelines [sinkA, sinkB, sinkA] that all match give [sinkA, sinkB], taking the
     * first sinkA's details.
     */
    Map<String, List<CompatiblePipeline>> findCompatiblePipelinesBySignature(
        EngineInformation engineInfo,
        List<PersistentFlavor<?>> importFlavors) {

        var result = new LinkedHashMap<String, List<CompatiblePipeline>>();

        // Result keys follow the order of importFlavors, and two flavors with the same signature
        // would leave only the later list.
        for (var importFlavor : importFlavors) {
            String signature = importFlavor.signature();

            var compatiblePipelines = engineInfo.pipelineInformation().stream()
                .filter(pipeline -> PersistentFlavorUtils.compareFlavors(pipeline.flavor(), importFlavor))
                // Use linked hash map to preserve order of pipeline information list. Keep the first if duplicates
                .collect(Collectors.toMap(p -> p.storageKey().sinkId(), p -> p, (existing, replacement) -> existing,
                    LinkedHashMap::new))
                .values().stream()
                .map(p -> CompatiblePipeline.from(p, signature))
                .toList();

            result.put(signature, compatiblePipelines);
        }

        return result;
    }

    /**
     * True only when running on Edge, when this engine's id equals the configured Edge historian
     * name, and when some pipeline has a secondary store whose description reads "remote" in any
     * letter case. StringUtils.equals treats two nulls as equal.
     */
    private boolean isEdgeRemoteHistoryEnabled(EngineInformation information) {
        return PlatformEdition.isEdge()
            && StringUtils.equals(getEdgeHistorianName(), information.engineId())
            && information.pipelineInformation().stream()
                .flatMap(pipelineInfo -> pipelineInfo.secondaryStoreInfo().stream())
                .map(DataSinkInformation::description)
                .map(LocalizedString::toString)
                .anyMatch(text -> "remote".equalsIgnoreCase(text));
    }

    /**
     * Reads the Edge property through the global gateway singleton, not through a request context,
     * so it can be called without a request.
     */
    private static String getEdgeHistorianName() {
        return IgnitionGateway.get().getSystemPropertiesManager()
            .getEdgePropertyValue(EdgeSystemProperties.HistorianName);
    }

    /**
     * Sets the HTTP status and builds the reply body. Only 200 maps to "Success", and every other
     * code, including other 2xx codes, maps to "Error". For example, 409 with a message gives
     * {"status": "Error", "message": "..."}, and a null message leaves the "message" key out.
     */
    private String createResponse(HttpServletResponse res, int sc, @Nullable String message) {
        JsonObject response = new JsonObject();
        response.add("status", new JsonPrimitive(sc == 200 ? "Success" : "Error"));
        res.setStatus(sc);
        if (message != null) {
            response.add("message", new JsonPrimitive(message));
        }
        return GSON.toJson(response);
    }

    /**
     * Serializes a record with its own flavor's serializer, first unwrapping a
     * PersistentDataBundle to its inner data. The casts are unchecked because the serializer's
     * type parameter cannot be tied to T at compile time. Failures are logged and rethrown as
     * IllegalArgumentException, which aborts the whole export.
     */
    @SuppressWarnings("unchecked")
    private static <T extends PersistentData> JsonElement toJsonElement(T data) {
        PersistentSerializer<T, ?> serializer = (PersistentSerializer<T, ?>) data.getFlavor().serializer();
        try {
            return serializer.toJsonElement((T) ((data instanceof PersistentDataBundle)
                ? ((PersistentDataBundle<?>) data).data()
                : data), null);
        } catch (Exception e) {
            LOG.error("Error converting PersistentData into Json string", e);
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The on-disk unit of an export file. toJsonObject writes the "signature" and "data" keys by
     * hand, and parseImportFile reads the same keys back through GSON into this record.
     */
    private record QuarantinedEntry(String signature, JsonArray data) {
        static JsonObject toJsonObject(QuarantinedEntry quarantinedEntry) {
            var jsonObject = new JsonObject();
            jsonObject.addProperty("signature", quarantinedEntry.signature);
            jsonObject.add("data", quarantinedEntry.data);
            return jsonObject;
        }
    }

    /**
     * Groups parsed records by flavor instance. An empty map means there is nothing to import, and
     * the caller rejects it.
     */
    record ParsedImportData(Map<PersistentFlavor<?>, List<PersistentData>> dataByFlavor) {
        Set<PersistentFlavor<?>> flavors() {
            return dataByFlavor.keySet();
        }

        boolean isEmpty() {
            return dataByFlavor.isEmpty();
        }
    }

    /**
     * Holds the outcome of resolving signatures. warningMessages turns each unknown signature, for
     * example "abc", into "Unknown flavor signature: abc".
     */
    record ResolvedFlavors(
        List<PersistentFlavor<?>> knownFlavors,
        List<String> unknownSignatures) {
        List<String> warningMessages() {
            return unknownSignatures.stream()
                .map(sig -> "Unknown flavor signature: " + sig)
                .toList();
        }
    }

    /**
     * One sink a given signature can be imported into, carrying the flavor's description as plain
     * text for display.
     */
    record CompatiblePipeline(
        String sinkId,
        String flavorDescription,
        String signature
    ) {
        static CompatiblePipeline from(PipelineInformation pipeline, String signature) {
            return new CompatiblePipeline(
                pipeline.storageKey().sinkId(),
                pipeline.flavor().description().toString(),
                signature
            );
        }
    }

    /**
     * Collecting into a Set collapses repeated signatures. Any failure here, such as a missing
     * "signatures" array or a non-JSON body, is caught by validateImport and answered with 400.
     */
    private record ValidateImportRequest(String engineName, Set<String> signatures) {
        static ValidateImportRequest parse(RequestContext request) throws IOException {
            String engineName = request.getParameter("name");
            try (var reader = new InputStreamReader(request.getRequest().getInputStream())) {
                var body = JsonParser.parseReader(reader).getAsJsonObject();
                var signatures = StreamSupport
                    .stream(body.getAsJsonArray("signatures").spliterator(), false)
                    .map(JsonElement::getAsString)
                    .collect(Collectors.toSet());
                return new ValidateImportRequest(engineName, signatures);
            }
        }
    }

    /**
     * The validate-import reply body: compatible pipelines keyed by signature, plus any warnings.
     * The single-argument factory supplies an empty warning list.
     */
    private record ValidateImportResponse(
        Map<String, List<CompatiblePipeline>> pipelinesBySignature,
        List<String> warnings
    ) {
        static ValidateImportResponse of(Map<String, List<CompatiblePipeline>> pipelinesBySignature) {
            return new ValidateImportResponse(pipelinesBySignature, List.of());
        }

        static ValidateImportResponse of(Map<String, List<CompatiblePipeline>> pipelinesBySignature, List<String> warnings) {
            return new ValidateImportResponse(pipelinesBySignature, warnings);
        }
    }
}
