/*
 * Serves REST endpoints to list, create, update or rename, and delete deployment modes, each mode
 * being a resource collection held by the gateway's ConfigurationManager. mount registers four
 * routes on a RouteGroup: a read-permission list and three write-permission handlers. Each write
 * handler first refuses to run unless this node is the redundancy master, then validates input in
 * a fixed order, reports each failure through response.sendError and returns null. On success it
 * returns data built by getModeInfo from the manager's current state. The manager is the only
 * shared state; nothing is cached here.
 */
package com.garvozo.ignition.gateway.config.routes;

import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.PushException;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionManifest;
import com.garvozo.ignition.common.resourcecollection.RuntimeResourceCollection;
import com.garvozo.ignition.common.util.ResourceUtil;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.config.ConfigurationManager;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.model.GatewayContext;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.LoggerFactory;

public class ModeRoutes {

    /**
     * Source of every mode lookup and change; taken once from the context at construction.
     */
    private final ConfigurationManager manager;

    /**
     * Pretty-printing Gson used both to parse request bodies into ModeConfig and to render
     * responses.
     */
    private final com.garvozo.ignition.common.gson.Gson gson =
            new GsonBuilder().setPrettyPrinting().create();

    public ModeRoutes(GatewayContext context) {
        manager = context.getConfigurationManager();
    }

    public void mount(RouteGroup routes) {
        // GET list: getModes supplies ModeInfo items, each serialized to a JSON tree, and
        // searchFields names the three text fields a search can match.
        routes.newRoute("/mode")
                .type("application/json")
                .requirePermission(PermissionType.READ)
                .itemListHandler((req, res) -> getModes())
                .itemSerializer(gson::toJsonTree)
                .searchFields("name", "title", "description")
                .itemSchema(SchemaUtil.fromType(ModeInfo.class))
                .openApi(api -> api
                        .summary("Deployment Modes")
                        .tag("config-management")
                        .description("Returns a list of the available deployment modes")
                        .response(200, "Success", "application/json", SchemaUtil.builder()
                                .type(JsonType.ARRAY)
                                .items(itemSchema -> itemSchema.copy(SchemaUtil.fromType(ModeInfo.class)))
                                .build())
                )
                .mount();

        // POST creates a mode; the path carries no name, so the name comes from the ModeConfig
        // body.
        routes.newRoute("/mode")
                .method(HttpMethod.POST)
                .type("application/json")
                .requirePermission(PermissionType.WRITE)
                .handler(this::createMode)
                .renderer(gson::toJson)
                .openApi(api -> api
                        .summary("Create Deployment Mode")
                        .tag("config-management")
                        .description("Creates a new deployment mode resource collection.")
                        .requestBody("Configuration of the new mode", true, "application/json", SchemaUtil.fromType(ModeConfig.class))
                        .response(200, "Success", "application/json", SchemaUtil.fromType(ModeInfo.class))
                        .response(400, "Bad Request - invalid body, or illegal mode name")
                        .response(500, "Failed to create mode")
                )
                .mount();

        // PUT changes title and description in place, or renames when the body's name differs from
        // the path's name.
        routes.newRoute("/mode/:name")
                .method(HttpMethod.PUT)
                .type("application/json")
                .requirePermission(PermissionType.WRITE)
                .handler(this::updateMode)
                .renderer(gson::toJson)
                .openApi(api -> api
                        .summary("Update Deployment Mode")
                        .tag("config-management")
                        .description("Updates or renames a deployment mode.")
                        .pathParameter("name", "The name of the mode to update", JsonType.STRING)
                        .requestBody("Configuration of the new mode.", true, "application/json", SchemaUtil.fromType(ModeConfig.class))
                        .response(200, "Success", "application/json", SchemaUtil.fromType(ModeInfo.class))
                        .response(400, "Bad Request - invalid body, or illegal mode name")
                        .response(409, "Mode name already in use.")
                        .response(404, "Mode not found")
                        .response(500, "Failed to create mode")
                )
                .mount();

        // DELETE removes the named mode and reports how many resources it defined.
        routes.newRoute("/mode/:name")
                .method(HttpMethod.DELETE)
                .type("application/json")
                .requirePermission(PermissionType.WRITE)
                .handler(this::deleteMode)
                .renderer(gson::toJson)
                .openApi(api -> api
                        .summary("Delete Deployment Mode")
                        .tag("config-management")
                        .description("Deletes a deployment mode")
                        .pathParameter("name", "The name of the mode to update", JsonType.STRING)
                        .response(200, "Mode deleted", "application/json", SchemaUtil.fromType(DeleteModeResponse.class))
                        .response(400, "Bad Request - invalid body, or illegal mode name")
                        .response(404, "Mode not found")
                        .response(500, "Failed to delete mode")
                )
                .mount();
    }

    /**
     * Throws a RuntimeException if the mode is absent, so callers check existence first. The count
     * skips folders and any resource the collection reports whose defining collection is another
     * one; e.g. 4 resources of which 1 is a folder and 1 is defined elsewhere give 2.
     */
    private ModeInfo getModeInfo(String modeName) {
        RuntimeResourceCollection collection = manager.find(modeName)
                .orElseThrow(() -> new RuntimeException("Mode %s missing".formatted(modeName)));
        long count = collection.getResources().stream()
                .filter(r -> !r.isFolder())
                .filter(r -> r.getDefiningCollectionName().equals(modeName))
                .count();
        return new ModeInfo(
                modeName,
                collection.getTitle(),
                collection.getDescription(),
                count);
    }

    /**
     * Mode names are sorted in natural String order before info is built, so the list order is the
     * same on every request.
     */
    private List<ModeInfo> getModes() {
        return manager.getModes()
                .stream()
                .sorted()
                .map(this::getModeInfo)
                .toList();
    }

    private ModeInfo createMode(RequestContext request, HttpServletResponse response) throws IOException {
        // A backup node answers 403; like every failure path below, the handler returns null after
        // sendError has written the status.
        if (!IgnitionGateway.get().getRedundancyManager().isMaster()) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "Cannot create mode on backup node");
            return null;
        }
        ModeConfig modeConfig;
        try {
            // Malformed JSON is answered with 400.
            modeConfig = gson.fromJson(request.readBody(), ModeConfig.class);
        } catch (com.garvozo.ignition.common.gson.JsonParseException ex) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid body");
            return null;
        }

        // Blank names fail before the legality check, and both cases give the same 400 message.
        if (StringUtils.isBlank(modeConfig.name()) || !ResourceUtil.isLegalName(modeConfig.name())) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid mode name");
            return null;
        }

        // An existing mode with this name yields 409 rather than being overwritten.
        if (manager.find(modeConfig.name()).isPresent()) {
            response.sendError(HttpServletResponse.SC_CONFLICT, "Mode already exists");
            return null;
        }

        // Title and description come straight from the body and may be null; the two boolean flags
        // and the "core" value are fixed for every mode created here.
        ResourceCollectionManifest manifest = new ResourceCollectionManifest(
                modeConfig.title(),
                modeConfig.description(),
                true,
                true,
                "core");

        // The new collection starts with no resources; any exception from create is logged and
        // answered with 500 carrying the exception text.
        try {
            manager.create(modeConfig.name(), manifest, Collections.emptyList());
        } catch (Exception ex) {
            LoggerFactory.getLogger(getClass()).info("Failed to create mode", ex);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to create mode: " + ex);
            return null;
        }
        // Reads the mode back from the manager so the response shows what was stored.
        return getModeInfo(modeConfig.name());
    }

    /**
     * Checks run as master node, path name, existence (404), then body, so a malformed body for a
     * missing mode gets 404 rather than 400.
     */
    private ModeInfo updateMode(RequestContext request, HttpServletResponse response) throws IOException {
        if (!IgnitionGateway.get().getRedundancyManager().isMaster()) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "Cannot update mode on backup node");
            return null;
        }
        String modeName = request.getParameter("name");

        if (StringUtils.isBlank(modeName) || !ResourceUtil.isLegalName(modeName)) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid mode name");
            return null;
        }

        Optional<RuntimeResourceCollection> mode = manager.find(modeName);
        if (mode.isEmpty()) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "Mode doesn't exist");
            return null;
        }

        ModeConfig newModeConfig;
        try {
            newModeConfig = gson.fromJson(request.readBody(), ModeConfig.class);
        } catch (com.garvozo.ignition.common.gson.JsonParseException ex) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid body");
            return null;
        }

        ResourceCollectionManifest originalManifest = mode.get().getManifest();
        // A null title or description keeps the current value, while an empty string replaces it,
        // because defaultString substitutes only for null; e.g. title null and description "" keep
        // the old title and clear the description.
        ResourceCollectionManifest newManifest = originalManifest.toBuilder()
                .setTitle(StringUtils.defaultString(newModeConfig.title(), originalManifest.title()))
                .setDescription(StringUtils.defaultString(newModeConfig.description(), originalManifest.description()))
                .build();

        // Comparing the path name with the body name picks an in-place manifest change or a
        // rename; a body with no name falls into the rename branch and ends in a 400.
        if (modeName.equals(newModeConfig.name())) {
            // just an update, not a rename
            int baseManifestHashcode = originalManifest.hashCode();
            try {
                // Only the manifest is pushed; the mode's resources are untouched, and a
                // PushException becomes a 500.
                manager.push(
                        List.of(
                                ChangeOperation.newManifestChangeOp(modeName, newManifest, baseManifestHashcode)
                        )
                );
                return getModeInfo(modeName);
            } catch (PushException ex) {
                LoggerFactory.getLogger(getClass()).info("Failed to update mode.", ex);
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to update mode: " + ex);
                return null;
            }
        } else {
            // not just an update; renaming instead
            if (manager.getActiveMode().map(modeName::equals).orElse(false)) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Cannot rename active mode");
                return null;
            }

            String newModeName = newModeConfig.name();

            // The new name gets the same blank and legality checks as the path name, then a 409
            // check against existing modes.
            if (StringUtils.isBlank(newModeName) || !ResourceUtil.isLegalName(newModeName)) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "New mode name invalid");
                return null;
            }

            if (manager.find(newModeName).isPresent()) {
                response.sendError(HttpServletResponse.SC_CONFLICT, "Mode already exists");
                return null;
            }

            // Only resources whose collection name is the old mode are copied, each relabelled
            // with the new mode name; other resources from getAllResources are left out.
            List<Resource> resources = mode.get().getAllResources().values()
                    .stream()
                    .filter(r -> Objects.equals(modeName, r.getCollectionName()))
                    .map(r -> r.copy(b -> b.setResourceCollectionName(newModeName)))
                    .toList();

            try {
                // Create runs before delete, so the old mode still exists if creation fails; if
                // delete then fails, both modes remain and a 500 is returned.
                manager.create(newModeName, newManifest, resources);
                manager.delete(modeName);

                return getModeInfo(newModeName);
            } catch (Exception ex) {
                LoggerFactory.getLogger(getClass()).info("Failed to rename mode.", ex);
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to rename mode: " + ex);
                return null;
            }
        }
    }

    /**
     * Same guard order as update: master node, name validity, existence, then the active-mode
     * check.
     */
    private DeleteModeResponse deleteMode(RequestContext request, HttpServletResponse response) throws IOException {
        if (!IgnitionGateway.get().getRedundancyManager().isMaster()) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "Cannot delete mode on backup node");
            return null;
        }

        String modeName = request.getParameter("name");

        if (StringUtils.isBlank(modeName) || !ResourceUtil.isLegalName(modeName)) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid mode name");
            return null;
        }

        Optional<RuntimeResourceCollection> mode = manager.find(modeName);
        if (mode.isEmpty()) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "Mode doesn't exist");
            return null;
        }

        // The active mode cannot be deleted; this is answered with 400.
        if (manager.getActiveMode().map(modeName::equals).orElse(false)) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Cannot delete active mode");
            return null;
        }

        try {
            // Info is read before deletion because getModeInfo throws once the mode is gone; its
            // count is the mode's own non-folder resources.
            ModeInfo modeInfo = getModeInfo(modeName);
            manager.delete(modeName);
            return new DeleteModeResponse("Success", modeInfo.resourceCount());
        } catch (Exception ex) {
            LoggerFactory.getLogger(getClass()).info("Failed to delete mode", ex);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to delete mode: " + ex);
            return null;
        }
    }

    /**
     * Body of a successful delete: a fixed "Success" status and the resource count the removed
     * mode had.
     */
    public record DeleteModeResponse(String status, long resourceCount) {}
}
