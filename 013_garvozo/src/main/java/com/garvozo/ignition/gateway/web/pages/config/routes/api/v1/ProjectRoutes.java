/*
 * Serves the HTTP endpoints that list, inspect, create, import, export, copy, rename, edit and
 * delete projects, all through the gateway's ProjectManager. mount registers every handler on a
 * RouteGroup together with its HTTP method, content types, required permission and OpenAPI
 * description. Each write handler reads its path, query or body input from the RequestContext and
 * checks redundancy master status, platform edition and project mutability before it calls
 * ProjectManager. Write handlers return a Response record whose failure helper also sets the
 * servlet status. One shared GSON instance parses request bodies and renders results, using custom
 * serializers for NamedManifest, NamedManifestWrapper and Throwable.
 */
package com.garvozo.ignition.gateway.web.pages.config.routes.api.v1;

import com.google.common.collect.ImmutableList;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.auth.web.WebAuthUser;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.project.DesignerPermissionUtil;
import com.garvozo.ignition.common.project.GlobalProps;
import com.garvozo.ignition.common.project.ProjectFileUtil;
import com.garvozo.ignition.common.project.ProjectImport;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.NameInUseException;
import com.garvozo.ignition.common.resourcecollection.NamedManifest;
import com.garvozo.ignition.common.resourcecollection.PushException;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionImmutableException;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionInvalidException;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionManifest;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionNotFoundException;
import com.garvozo.ignition.common.resourcecollection.ResourceFilter;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceSignature;
import com.garvozo.ignition.common.resourcecollection.RuntimeResourceCollection;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.ProjectUtil;
import com.garvozo.ignition.common.util.ResourceUtil;
import com.garvozo.ignition.common.util.SecurePathUtils;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.ListType;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Required;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.project.EdgeProjectManager;
import com.garvozo.ignition.gateway.project.ProjectManager;
import com.garvozo.ignition.gateway.util.InheritanceUtil;
import com.garvozo.ignition.gateway.web.serializers.NamedManifestSerializer;
import com.garvozo.ignition.gateway.web.serializers.ThrowableSerializer;
import com.garvozo.ignition.gateway.web.session.WebUiSession;

import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class ProjectRoutes {

    /**
     * Static so that the static handlers (exportProject, deleteProject) and the instance handlers
     * share one logger, whose name is "gateway." plus the simple class name.
     */
    public static final LoggerEx LOG = LoggerEx.newBuilder().build("gateway." + ProjectRoutes.class.getSimpleName());

    /**
     * Tag attached to every route's OpenAPI entry, so all of these endpoints are grouped together
     * in the generated API description.
     */
    public static final String API_GROUP = "projects";

    /**
     * Used both to parse request bodies with fromJson and as the renderer of every route. The
     * Throwable hierarchy adapter is what turns Response.problem, or any exception subclass, into
     * JSON. The NamedManifestWrapper adapter gives list and find results their flat property
     * layout.
     */
    private static final Gson GSON = new GsonBuilder()
        .registerTypeAdapter(NamedManifest.class, new NamedManifestSerializer())
        .registerTypeAdapter(NamedManifestWrapper.class, new NamedManifestWrapperSerializer())
        .registerTypeHierarchyAdapter(Throwable.class, new ThrowableSerializer())
        .create();



    /**
     * Call once with the group these routes belong to; each builder chain ends in mount(), which
     * registers that single route. The two "/projects/:name" registrations share a path and differ
     * only by HTTP method (PUT for edit, DELETE for delete).
     */
    public void mount(@NonNull RouteGroup routes) {
        // The search field names match the JSON keys written by NamedManifestWrapperSerializer
        // ("name", "parent", "defaultDb" and so on), so the list framework can filter on the
        // serialized items.
        routes.newRoute("/projects/list")
            .itemListHandler(this::getProjectList)
            .itemSchema(NamedManifestWrapper.getSchema())
            .itemSerializer(GSON)
            .searchFields("name", "description", "title", "parent", "userSource", "identityProvider", "tagProvider", "defaultDb")
            .requirePermission(PermissionType.READ)
            .openApi(api -> api
                .tag(API_GROUP)
                .summary("List All Projects")
                .description("List all runnable project on this Ignition Gateway.")
                .response(200, "Success. Returns a list of Ignition Projects."))
            .mount();

        // Unlike the list route, this returns every manifest key, with no edition filtering and no
        // search fields, wrapped as NamedItem records.
        routes.newRoute("/projects/names")
            .itemListHandler(this::getProjectNames)
            .itemSchema(SchemaUtil.fromType(NamedItem.class))
            .itemSerializer(GSON)
            .requirePermission(PermissionType.READ)
            .openApi(api -> api
                .tag(API_GROUP)
                .summary("List All Project Names")
                .description("List names of all projects on this Ignition Gateway.")
                .response(200, "Success. Returns a list of project names."))
            .mount();

        // Without a ":name" path parameter, getValidParentProjectNames only drops invalid parents;
        // it does not exclude a particular project or its descendants.
        routes.newRoute("/projects/parents")
            .itemListHandler(this::getValidParentProjectNames)
            .itemSchema(SchemaUtil.fromType(NamedItem.class))
            .itemSerializer(GSON)
            .requirePermission(PermissionType.READ)
            .openApi(api -> api
                .tag(API_GROUP)
                .summary("List All Valid Parent Projects")
                .description("List names of all valid parent projects on this Ignition Gateway.")
                .response(200, "Success. Returns a list of project names."))
            .mount();

        // Same handler as the route above; the ":name" value makes it also drop that project and
        // its descendants from the candidates.
        routes.newRoute("/projects/parents/:name")
            .itemListHandler(this::getValidParentProjectNames)
            .itemSchema(SchemaUtil.fromType(NamedItem.class))
            .itemSerializer(GSON)
            .requirePermission(PermissionType.READ)
            .openApi(api -> api
                .tag(API_GROUP)
                .summary("List Valid Parent Project Names For Project")
                .description("List names of valid parent projects for a given project on this Ignition Gateway.")
                .pathParameter("name", "The name of the Ignition Project to get valid parent projects.", JsonType.STRING)
                .response(200, "Success. Returns a list of project names."))
            .mount();

        // Create accepts only JSON; the body is parsed into ProjectConfigObj, and only `name` is
        // required by the handler.
        routes.newRoute("/projects")
            .handler(this::addProject)
            .method(HttpMethod.POST)
            .acceptedTypes("application/json")
            .type("application/json")
            .renderer(GSON::toJson)
            .requirePermission(PermissionType.WRITE)
            .openApi(api -> api
                .tag(API_GROUP)
                .summary("Create Project")
                .description("Create a new project on this Ignition Gateway.")
                .requestBody(
                    "A JSON object containing the properties needed to create a new project. `name` is required, all other fields optional.",
                    true, "application/json", SchemaUtil.fromType(ProjectConfigObj.class))
                .response(200, "Success. Ignition project created.", "application/json", SchemaUtil.fromType(Response.class))
                .response(400, "Missing required parameter 'name'.", "application/json", SchemaUtil.fromType(Response.class))
                .response(409, "Project name already exists, or is a case-insensitive conflict.", "application/json", SchemaUtil.fromType(Response.class))
                .response(415, "Request content type not supported. The following content types are supported: application/json", "application/json", SchemaUtil.fromType(Response.class))
                .response(500, "Error creating project.", "application/json", SchemaUtil.fromType(Response.class))
                .response(403, "Cannot create project on Edge edition or non-primary gateway.", "application/json", SchemaUtil.fromType(Response.class)))
            .mount();

        // The body is read into CopyProjectRequestBodyRecord, so its keys must be exactly
        // "fromName" and "toName".
        routes.newRoute("/projects/copy")
            .handler(this::copyProject)
            .method(HttpMethod.POST)
            .acceptedTypes("application/json")
            .type("application/json")
            .renderer(GSON::toJson)
            .requirePermission(PermissionType.WRITE)
            .openApi(api -> api
                .tag(API_GROUP)
                .summary("Copy Project")
                .description("Create a copy of a project on this Ignition Gateway.")
                .requestBody(
                    "A JSON object containing the name of the Ignition Project to be copied.",
                    true, "application/json", SchemaUtil.fromType(CopyProjectRequestBodyRecord.class), JsonUtilities.asJsonObject("fromName", "MyProject", "toName", "RenamedProject"))
                .response(200, "Project successfully copied.", "application/json", SchemaUtil.fromType(Response.class))
                .response(304, "Error copying project. No changes made.", "application/json", SchemaUtil.fromType(Response.class))
                .response(404, "Project not found.", "application/json", SchemaUtil.fromType(Response.class))
                .response(409, "Project name already exists.", "application/json", SchemaUtil.fromType(Response.class))
                .response(415, "Request content type not supported. The following content types are supported: application/json", "application/json", SchemaUtil.fromType(Response.class))
                .response(403, "Copy project not allowed.", "application/json", SchemaUtil.fromType(Response.class)))
            .mount();

        // The current name comes from the path, and the new name comes from the body's "name" key
        // (RenameProjectRequestBodyRecord).
        routes.newRoute("/projects/rename/:name")
            .handler(this::renameProject)
            .method(HttpMethod.POST)
            .acceptedTypes("application/json")
            .type("application/json")
            .renderer(GSON::toJson)
            .requirePermission(PermissionType.WRITE)
            .openApi(api -> api
                .tag(API_GROUP)
                .summary("Rename Project")
                .description("Rename a project on this Ignition Gateway.")
                .pathParameter("name", "The name of the current Ignition Project.", JsonType.STRING)
                .requestBody("The request body specifying the new name of the Ignition Project.", true, "application/json",
                    SchemaUtil.fromType(RenameProjectRequestBodyRecord.class), JsonUtilities.asJsonObject("name", "MyNewProjectName"))
                .response(200, "Project successfully renamed.", "application/json", SchemaUtil.fromType(Response.class))
                .response(400, "Error renaming project.", "application/json", SchemaUtil.fromType(Response.class))
                .response(404, "Project not found.", "application/json", SchemaUtil.fromType(Response.class))
                .response(415, "Request content type not supported. The following content types are supported: application/json", "application/json", SchemaUtil.fromType(Response.class))
                .response(403, "Rename project not allowed.", "application/json", SchemaUtil.fromType(Response.class)))
            .mount();

        // The handler writes the zip bytes and headers to the servlet response itself and returns
        // null, rather than handing an object to the renderer.
        routes.newRoute("/projects/export/:name")
            .handler(ProjectRoutes::exportProject)
            .method(HttpMethod.GET)
            .type("application/zip")
            .renderer(GSON::toJson)
            .requirePermission(PermissionType.READ)
            .openApi(api -> api
                .tag(API_GROUP)
                .summary("Export Project")
                .description("Exports the given project as a zip archive.")
                .pathParameter("name", "The name of the Ignition Project to export.", JsonType.STRING)
                .response(200, "Project zip archive exported successfully.")
                .response(404, "Project not found.")
                .response(403, "Project may not be exported."))
            .mount();

        // A found project is returned as a NamedManifestWrapper and rendered through its custom
        // serializer, matching the schema given for the 200 response.
        routes.newRoute("/projects/find/:name")
            .handler(this::getProject)
            .method(HttpMethod.GET)
            .renderer(GSON::toJson)
            .type("application/json")
            .requirePermission(PermissionType.READ)
            .openApi(api -> api
                .tag(API_GROUP)
                .summary("Project Details")
                .description("Get information about a specific Ignition Project.")
                .pathParameter("name", "The name of the Ignition Project.", JsonType.STRING)
                .response(200, "Project successfully returned.", "application/json", NamedManifestWrapper.getSchema())
                .response(400, "Missing parameter 'name' is required.")
                .response(404, "Project not found."))
            .mount();

        // The lambda reads the path parameter here and passes it to editProject, which takes the
        // project name as an explicit argument.
        routes.newRoute("/projects/:name")
            .handler((req, res) -> editProject(req, res, req.getParameter("name")))
            .method(HttpMethod.PUT)
            .renderer(GSON::toJson)
            .acceptedTypes("application/json")
            .type("application/json")
            .requirePermission(PermissionType.WRITE)
            .openApi(api -> {
                // This schema is built by hand rather than from ProjectConfigObj and leaves out
                // `name`, because editProject ignores that field and only logs a warning about it.
                api
                        .tag(API_GROUP)
                        .summary("Modify Project")
                        .description("Modify an Ignition Project.")
                        .pathParameter("name", "The name of the Ignition Project to edit.", JsonType.STRING)
                        .requestBody("Project configuration details. All fields are optional.",
                            true, "application/json", SchemaUtil.builder()
                                .property("description", JsonType.STRING, "The description of the Ignition Project.")
                                .property("title", JsonType.STRING, "The title of the Ignition Project.")
                                .property("enabled", JsonType.BOOLEAN, "Enable or disable the Ignition Project.")
                                .property("parent", JsonType.STRING, "The parent of the project if one exists.")
                                .property("inheritable", JsonType.BOOLEAN, "Whether or not this project is inheritable.")
                                .property("userSource", JsonType.STRING, "Set the default user source for this project.")
                                .property("identityProvider", JsonType.STRING, "Set the default Identity Provider for this project.")
                                .property("tagProvider", JsonType.STRING, "Set the default tag provider for this project.")
                                .property("defaultDb", JsonType.STRING, "Set the default database for this project.")
                                .build())
                        .response(200, "Project successfully modified.", "application/json", SchemaUtil.fromType(Response.class))
                        .response(304, "Project not modified.", "application/json", SchemaUtil.fromType(Response.class))
                        .response(400, "Project name blank. URL parameter 'name' is required.", "application/json", SchemaUtil.fromType(Response.class))
                        .response(404, "Project not found.", "application/json", SchemaUtil.fromType(Response.class))
                        .response(415, "Request content type not supported. The following content types are supported: application/json", "application/json", SchemaUtil.fromType(Response.class))
                        .response(500, "Error saving project edits.", "application/json", SchemaUtil.fromType(Response.class))
                        .response(403, "Edit not allowed.", "application/json", SchemaUtil.fromType(Response.class));
            })
            .mount();

        // The optional "confirm" query parameter is read by deleteProject. It matters only when
        // the project is the parent of another project.
        routes.newRoute("/projects/:name")
            .handler(ProjectRoutes::deleteProject)
            .method(HttpMethod.DELETE)
            .renderer(GSON::toJson)
            .type("application/json")
            .requirePermission(PermissionType.WRITE)
            .openApi(api -> api
                .tag(API_GROUP)
                .summary("Delete an Ignition Project")
                .description("Delete a project from this Ignition Gateway.")
                .pathParameter("name", "The name of the Ignition Project to delete.", JsonType.STRING)
                .queryParameter("confirm", "Whether to confirm the deletion.", false, JsonType.BOOLEAN, JsonUtilities.asJsonObject("confirm", "true"))
                .response(200, "Success or confirm required.", "application/json", SchemaUtil.fromType(Response.class))
                .response(503, "Unable to delete project on non-master gateway.")
                .response(503, "Unable to delete project on non-master gateway.", "application/json", SchemaUtil.fromType(Response.class))
                .response(404, "Project not found.", "application/json", SchemaUtil.fromType(Response.class))
                .response(403, "Delete not allowed.", "application/json", SchemaUtil.fromType(Response.class))
                .response(500, "Error deleting project.", "application/json", SchemaUtil.fromType(Response.class)))
            .mount();

        // Both the path name and the raw "overwrite" query string are passed through;
        // importProject treats only a case-insensitive "true" as an overwrite request. The body is
        // the raw zip bytes, not a multipart form.
        routes.newRoute("/projects/import/:name")
            .handler((req, res) -> importProject(req, res, req.getParameter("name"), req.getParameter("overwrite")))
            .method(HttpMethod.POST)
            .renderer(GSON::toJson)
            .acceptedTypes("application/zip")
            .type("application/json")
            .requirePermission(PermissionType.WRITE)
            .openApi(api -> api
                .tag(API_GROUP)
                .summary("Import Project")
                .description("Import a project into this Ignition Gateway.")
                .pathParameter("name", "The name of the Ignition Project.", JsonType.STRING)
                .queryParameter("overwrite", "Set `true` to overwrite an existing project of the same name.", false, JsonType.STRING, JsonUtilities.asJsonObject("overwrite", "true"))
                .requestBody("Project zip file to import. This should be sent as binary data in the request body.", true, "application/zip", null)
                .response(200, "Project successfully imported.", "application/json", SchemaUtil.fromType(Response.class))
                .response(409, "Cannot import project. Project already exists and overwriting is not allowed in this request.", "application/json", SchemaUtil.fromType(Response.class))
                .response(415, "Request content type not supported. The following content types are supported: application/zip", "application/json", SchemaUtil.fromType(Response.class))
                .response(403, "Cannot overwrite specified project.", "application/json", SchemaUtil.fromType(Response.class))
                .response(400, "Error importing project.", "application/json", SchemaUtil.fromType(Response.class))
                .response(500, "Error importing project.", "application/json", SchemaUtil.fromType(Response.class)))
            .mount();
    }

    /**
     * Writes the project archive to a temporary file, then streams that file to the client with
     * zip headers and an exact Content-Length. Error outcomes are reported through the status code
     * only, because the Void return leaves no body for the renderer.
     */
    private static Void exportProject(RequestContext req, HttpServletResponse res) {
        String projectName = req.getParameter("name");

        ProjectManager projectManager = req.getGatewayContext().getProjectManager();

        // Mutability is checked only for names that exist; an unknown name goes on to export,
        // which raises ResourceCollectionNotFoundException and ends as a 404.
        if (projectManager.getNames().contains(projectName) && !projectManager.isMutable(projectName)) {
            try {
                // sendError sets the 403 status along with its message.
                res.sendError(HttpServletResponse.SC_FORBIDDEN, "Export not allowed.");
            } catch (IOException e) {
                // since this is a "Void" return function, we can't throw an IOException
            }
            return null;
        }

        // The archive name is the project name, an underscore, a 14-digit local timestamp and
        // ".zip", so a project "Demo" gets a name like "Demo_" followed by 14 digits plus ".zip".
        String fileTimestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        String suggestedFilename = String.format("%s_%s.zip", projectName, fileTimestamp);

        File tempDir = req.getGatewayContext().getSystemManager().getTempDir();
        // The file name includes the caller-supplied project name, so it is resolved against the
        // gateway temp directory through SecurePathUtils.resolvePath rather than a plain
        // Path.resolve.
        Path tempFile = SecurePathUtils.resolvePath(Path.of(tempDir.getAbsolutePath()), suggestedFilename);

        // The archive is written to disk first so that its full size is known before any response
        // header is sent.
        try (FileOutputStream fos = new FileOutputStream(tempFile.toFile())) {
            projectManager.export(projectName, fos);
            // Flushing before reading the length means the File length reflects every byte export
            // wrote.
            fos.flush();

            // Measured on the file after writing, not taken from the stream; this value becomes
            // the Content-Length.
            long fileSize = tempFile.toFile().length();

            res.setContentType("application/zip");
            // Content-Disposition "attachment" makes browsers save the response under the
            // suggested timestamped name instead of displaying it.
            res.setHeader("Content-Disposition", "attachment; filename=\"" + suggestedFilename + "\"");
            res.setContentLengthLong(fileSize);
            res.setStatus(HttpServletResponse.SC_OK);
            // Files.copy streams the temp file into the servlet output; the stream is then flushed
            // and closed explicitly.
            Files.copy(tempFile, res.getOutputStream());
            res.getOutputStream().flush();
            res.getOutputStream().close();
        } catch (IOException | ResourceCollectionNotFoundException e) {
            LOG.warnf("Failed to export project '%s'.", projectName, e);
            res.setStatus(HttpServletResponse.SC_NOT_FOUND);
        } catch (ResourceCollectionImmutableException e) {
            LOG.warnf("Cannot export immutable project '%s'.", projectName, e);
            res.setStatus(HttpServletResponse.SC_FORBIDDEN);
        } finally {
            try {
                Files.deleteIfExists(tempFile);
            } catch (IOException ignored) {
                // A failed delete is only logged; the response outcome does not change.
                LOG.warnf("Failed to delete temp file '%s'.", tempFile);
            }
        }

        return null;

    }

    /**
     * Builds one wrapper per manifest, adding the invalid-parent flag, mutability and four
     * GlobalProps names. On the Edge edition only some projects are kept. The result is sorted by
     * project name.
     */
    private List<NamedManifestWrapper> getProjectList(@NonNull RequestContext request, HttpServletResponse response) {
        GatewayContext context = request.getGatewayContext();
        ProjectManager mgr = context.getProjectManager();
        List<NamedManifestWrapper> returnValue = new ArrayList<>();

        // When the manager is null the route returns an empty list instead of failing; the error
        // is only logged.
        if (mgr != null) {
            Map<String, ResourceCollectionManifest> manifestMap = mgr.getManifests();
            // Computed once over all manifests; each project's invalidParent flag then means its
            // parent's name is in this set.
            Set<String> uninheritableProjectNames = InheritanceUtil.getInvalidParents(manifestMap);
            LOG.tracef("Found %d manifests in getProjectList()", manifestMap.size());
            for (Map.Entry<String, ResourceCollectionManifest> entry : manifestMap.entrySet()) {
                NamedManifest namedManifest = new NamedManifest(entry.getKey(), entry.getValue());
                String name = namedManifest.name();

                // In the case of an Edge environment, only the Edge project and the global project
                // are added to the project list.
                if (PlatformEdition.isEdge() &&
                    (!(mgr instanceof EdgeProjectManager epm)
                        || !name.equalsIgnoreCase(epm.getEdgeProjectName()))
                    && !namedManifest.name().equalsIgnoreCase("global")) {
                    // On Edge only the edge project and "global" survive, both matched
                    // case-insensitively. For example, with edge project "site1" and manifests
                    // "site1", "global" and "other", only "site1" and "global" are listed. If the
                    // manager is not an EdgeProjectManager, only "global" passes.
                    continue;
                }
                // These stay null when the project has no GlobalProps resource; the serializer
                // later writes them as empty strings.
                String userSource = null;
                String identityProvider = null;
                String tagProvider = null;
                String dbProvider = null;
                try {
                    GlobalProps globalProps = mgr.getProjectProps(name);
                    userSource = globalProps.getAuthProfileName();
                    identityProvider = globalProps.getIdp();
                    tagProvider = globalProps.getDefaultSQLTagsProviderName();
                    dbProvider = globalProps.getDefaultDatasourceName();
                } catch (ResourceCollectionNotFoundException e) {
                    LOG.warnf("No globalprops found for project %s", name);
                }

                // The manifest is rebuilt from its five fields (title, description, enabled,
                // inheritable, parent) before wrapping.
                returnValue.add(
                        new NamedManifestWrapper(
                                new NamedManifest(namedManifest.name(), new ResourceCollectionManifest(
                                        namedManifest.manifest().title(),
                                        namedManifest.manifest().description(),
                                        namedManifest.manifest().enabled(),
                                        namedManifest.manifest().inheritable(),
                                        namedManifest.manifest().parent()
                                )),
                                uninheritableProjectNames.contains(namedManifest.manifest().parent()),
                                mgr.isMutable(name),
                                userSource, identityProvider, tagProvider, dbProvider
                        )
                );
            }
        } else {
            LOG.error("Project manager was unexpectedly null.");
        }

        // The guard avoids serializing the whole list to JSON unless debug logging is on.
        if (LOG.isDebugEnabled()) {
            LOG.debugf("Project list sent to overview page is %s", GSON.toJson(returnValue));
        }

        // String natural ordering is case-sensitive, so "Zeta" sorts before "alpha".
        returnValue.sort(Comparator.comparing(NamedManifestWrapper::projectName));
        return returnValue;
    }

    /**
     * Lists every manifest key, with no edition filter, sorted by String natural order.
     */
    private List<NamedItem> getProjectNames(@NonNull RequestContext request, HttpServletResponse response) {
        ProjectManager mgr = request.getGatewayContext().getProjectManager();
        List<NamedItem> returnValue = new ArrayList<>();
        mgr.getManifests().keySet().forEach(p -> returnValue.add(new NamedItem(p)));
        returnValue.sort(Comparator.comparing(NamedItem::name));
        return returnValue;
    }

    /**
     * Starts from all project names and removes those InheritanceUtil reports as invalid parents.
     * When a "name" parameter is present, it also removes that project and all its descendants,
     * since choosing any of them as the parent would close a loop in the parent chain.
     */
    private List<NamedItem> getValidParentProjectNames(@NonNull RequestContext request, HttpServletResponse response) {
        GatewayContext context = request.getGatewayContext();
        ProjectManager mgr = context.getProjectManager();
        List<String> possibleParents = new ArrayList<>(mgr.getNames());

        // Get all manifests from the project manager
        Map<String, ResourceCollectionManifest> manifests = mgr.getManifests();

        // Extract the invalid parents
        List<NamedManifest> namedManifests = manifests.entrySet().stream()
                .map(entry -> new NamedManifest(entry.getKey(), entry.getValue()))
                .toList();
        // InheritanceUtil works on the raw manifest map here, while getDescendants below needs the
        // NamedManifest list built just above.
        Set<String> invalidParents = InheritanceUtil.getInvalidParents(manifests);

        // Remove invalid parents from possible parents
        for (String invalidParent : invalidParents) {
            possibleParents.remove(invalidParent);
        }

        // Remove the current project and its descendants from possible parents
        String projectName = request.getParameter("name");

        // With no "name" parameter (the "/projects/parents" route) or an empty one, only invalid
        // parents are excluded.
        if (projectName != null && !projectName.isEmpty()) {
            // A project cannot name itself as parent, so its own name is removed first.
            possibleParents.remove(projectName);

            // Then get the current projects descendants
            Set<NamedManifest> descendants = InheritanceUtil.getDescendants(namedManifests, projectName);
            for (NamedManifest descendant : descendants) {
                possibleParents.remove(descendant.name());
            }
        }

        // Loop over the remaining possible parents and add them to the return value.
        List<NamedItem> returnValue = new ArrayList<>();
        // Results keep the iteration order of getNames(); unlike the other list routes, they are
        // not sorted here.
        possibleParents.forEach(p -> returnValue.add(new NamedItem(p)));
        return returnValue;
    }

    /**
     * Returns the wrapper for an exact-name match. For an unknown name it sends a 404 and returns
     * null. With no name it sets 400 and returns null.
     */
    private NamedManifestWrapper getProject(@NonNull RequestContext request, HttpServletResponse response) throws IOException {
        GatewayContext context = request.getGatewayContext();
        String projectName = request.getParameter("name");
        if (projectName != null) {
            ProjectManager mgr = context.getProjectManager();
            // The lookup is an exact-key map get, so a name that differs only by case counts as
            // not found.
            ResourceCollectionManifest resourceManifest = mgr.getManifests().get(projectName);

            if (resourceManifest != null) {
                // Invalid parents are computed over all manifests because whether a parent is
                // valid depends on the whole inheritance graph, not just this project.
                Set<String> uninheritableProjectNames = InheritanceUtil.getInvalidParents(mgr.getManifests());
                String userSource = null;
                String identityProvider = null;
                String tagProvider = null;
                String dbProvider = null;
                try {
                    // A missing GlobalProps resource only leaves the four provider names null; the
                    // project is still returned.
                    GlobalProps globalProps = mgr.getProjectProps(projectName);
                    userSource = globalProps.getAuthProfileName();
                    identityProvider = globalProps.getIdp();
                    tagProvider = globalProps.getDefaultSQLTagsProviderName();
                    dbProvider = globalProps.getDefaultDatasourceName();
                } catch (ResourceCollectionNotFoundException e) {
                    LOG.warnf("No globalprops found for project %s", projectName);
                }

                return new NamedManifestWrapper(
                        new NamedManifest(projectName, resourceManifest),
                        uninheritableProjectNames.contains(resourceManifest.parent()),
                        mgr.isMutable(projectName),
                        userSource, identityProvider, tagProvider, dbProvider
                );
            } else {
                LOG.debugf("Project not found: %s", projectName);
                // sendError sets the 404 status with a message, and the null return leaves nothing
                // else to render.
                response.sendError(HttpServletResponse.SC_NOT_FOUND, "Project not found: " + projectName);
            }
        } else {
            LOG.debug("Project name is required.");
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }
        return null;
    }

    /**
     * The checks run in this order: master node, edition, empty name, case-insensitive duplicate,
     * legal name. After that it builds a manifest and a GlobalProps resource and creates the
     * project with a platform folder and the props. The first failing check decides the status
     * code.
     */
    private Response addProject(@NonNull RequestContext request, HttpServletResponse response) throws IOException {
        if (!request.getGatewayContext().getRedundancyManager().isMaster()) {
            // On a non-master redundancy node every write route refuses with 403 before it reads
            // the body.
            return Response.failure(BundleUtil.i18n("Exception.IllegalBackupNodeModification"), HttpServletResponse.SC_FORBIDDEN, response);
        }

        if (PlatformEdition.isEdge()) {
            return Response.failure(
                new Exception("Project creation not allowed on Edge edition."), HttpServletResponse.SC_FORBIDDEN, response);
        }

        // readBody supplies the whole JSON body; fields missing from it stay null in the record.
        ProjectConfigObj projectConfigObj = GSON.fromJson(request.readBody(), ProjectConfigObj.class);
        ResourceCollectionManifest.Builder manifest = ResourceCollectionManifest.newBuilder();

        if (StringUtils.isEmpty(projectConfigObj.name)) {
            return Response.failure(new Exception("Project must have a name."), HttpServletResponse.SC_BAD_REQUEST, response);
        }

        ProjectManager mgr = request.getGatewayContext().getProjectManager();

        // The duplicate check ignores case. If "MyProject" exists, a request for "myproject" gets
        // a 409 whose message names the existing spelling.
        for (var name : mgr.getNames()) {
            if (name.equalsIgnoreCase(projectConfigObj.name)) {
                String message = String.format("Project '%s' already exists.", name);
                return Response.failure(message, HttpServletResponse.SC_CONFLICT, response);
            }
        }

        // Legality is tested after the conflict scan, so an illegal name that clashes with an
        // existing one reports 409, not 400.
        if (!ResourceUtil.isLegalName(projectConfigObj.name)) {
            String message = String.format("'%s' is an invalid project name.", projectConfigObj.name);
            return Response.failure(message, HttpServletResponse.SC_BAD_REQUEST, response);
        }

        // A null description or title is stored as an empty string.
        manifest.setDescription(StringUtils.defaultString(projectConfigObj.description));
        manifest.setTitle(StringUtils.defaultString(projectConfigObj.title));

        // enabled, inheritable and parent are set only when the body supplies them; otherwise the
        // builder's own defaults apply.
        if (projectConfigObj.enabled != null) {
            manifest.setEnabled(projectConfigObj.enabled);
        }

        if (projectConfigObj.inheritable != null) {
            manifest.setInheritable(projectConfigObj.inheritable);
        }

        if (projectConfigObj.parent != null) {
            manifest.setParent(projectConfigObj.parent);
        }

        // The getters map any missing provider name to "", so the new project's props always hold
        // non-null strings.
        GlobalProps globalProps = GlobalProps.newInstance();
        globalProps.setDefaultDatasourceName(projectConfigObj.getDefaultDb());
        globalProps.setAuthProfileName(projectConfigObj.getUserSource());
        globalProps.setIdp(projectConfigObj.getIdentityProvider());
        globalProps.setDefaultSQLTagsProviderName(projectConfigObj.getTagProvider());

        // A folder resource at the module root "ignition", with application scope 7, created
        // inside the new project alongside the props resource.
        Resource platformFolder = Resource.newBuilder()
            .setResourceCollectionName(projectConfigObj.name)
            .setResourcePath(ResourcePath.createModuleRoot("ignition"))
            .setApplicationScope(7)
            .setFolder(true)
            .build();
        Resource globalPropsResource = globalProps.toResource(projectConfigObj.name);

        try {
            var resources = List.of(platformFolder, globalPropsResource);
            // createSafe receives the manifest and both resources in one call; any exception it
            // throws becomes a 500 that carries that exception.
            request.getGatewayContext()
                .getProjectManager()
                .createSafe(projectConfigObj.name, manifest.build(), resources);
            // Only the folder's create op is reported, so the response lists a single changed
            // project: the new name.
            return Response.success(List.of(ChangeOperation.newCreateOp(platformFolder)));
        } catch (Exception e) {
            return Response.failure(e, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, response);
        }
    }

    /**
     * Parses the zip from the request stream, checks the name taken from the archive, keeps only
     * that project's resources, then either creates the project or, with overwrite, replaces it.
     * NameInUseException maps to 409 and any other failure to 500.
     */
    private Response importProject(@NonNull RequestContext request, HttpServletResponse response, String projectName, String overwrite) throws IOException {
        if (!request.getGatewayContext().getRedundancyManager().isMaster()) {
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            return Response.failure(new Exception(BundleUtil.i18n("Exception.IllegalBackupNodeModification")), HttpServletResponse.SC_FORBIDDEN, response);
        }

        if (PlatformEdition.isEdge()) {
            return Response.failure(
                new Exception("Project import not allowed on Edge edition."), HttpServletResponse.SC_FORBIDDEN, response);
        }

        GatewayContext context = request.getGatewayContext();
        ProjectManager mgr = context.getProjectManager();

        LOG.trace("Attempting project import...");
        try {
            // projectName from the path is passed to the parser, but everything after this uses
            // the name returned by pImp.getName().
            ProjectImport pImp = ProjectFileUtil.fromInputStream(
                new BufferedInputStream(request.getRequest().getInputStream()), projectName);

            String importName = pImp.getName();

            // This rejects a bad name before any existing project is inspected or changed.
            if (!ResourceUtil.isLegalName(importName)) {
                String message = String.format("'%s' is an invalid project name.", importName);
                return Response.failure(message, HttpServletResponse.SC_BAD_REQUEST, response);
            }

            // Resources whose collection name differs from importName are dropped and never reach
            // the project manager.
            List<Resource> resources = getCurrentResources(importName, pImp.resources());

            // If we have the flag, replace whatever's there, unless the existing project is immutable
            // or its name differs only by case. Otherwise, create the project, failing if the name is in use.
            if (Boolean.parseBoolean(overwrite)) {
                // Scans every existing name. With "Plant" existing and immutable, importing
                // "Plant" gets 403. Importing "plant" gets 409 whether or not "Plant" is mutable.
                // A mutable exact match falls through to createOrReplace.
                for (String name : mgr.getNames()) {
                    boolean caseSensitiveMatch = name.equals(importName);
                    if (caseSensitiveMatch && !mgr.isMutable(name)) {
                        return Response.failure(
                            new Exception("Project '" + importName + "' cannot be overwritten."),
                            HttpServletResponse.SC_FORBIDDEN, response);
                    }
                    if (name.equalsIgnoreCase(importName) && !caseSensitiveMatch) {
                        String message =
                            "Project '%s' already exists, cannot create conflicting project '%s'"
                                .formatted(name, importName);
                        return Response.failure(message, HttpServletResponse.SC_CONFLICT, response);
                    }
                }
                mgr.createOrReplace(importName, pImp.getManifest(), resources);
            } else {
                mgr.create(importName, pImp.getManifest(), resources);
            }
            // One create op per imported resource; Response.success collapses them into a single
            // changed-project entry, since all share importName.
            return Response.success(resources.stream().map(ChangeOperation::newCreateOp).toList());
        } catch (NameInUseException e) {
            return Response.failure(e, HttpServletResponse.SC_CONFLICT, response);
        } catch (Exception e) {
            LOG.warnf("Project import failed: %s", e.getMessage(), e);
            return Response.failure(e, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, response);
        }
    }

    /**
     * Keeps resources whose collection name equals thisProject exactly, comparing
     * case-sensitively; an empty input gives an empty list.
     */
    private static List<Resource> getCurrentResources(String thisProject, Collection<Resource> allResources) {
        return allResources.stream()
            .filter(r -> thisProject.equals(r.getCollectionName()))
            .toList();
    }

    /**
     * Validates both names from the JSON body, refuses to copy an immutable source and refuses an
     * existing target, then copies the project. It reports the new project's GlobalProps resources
     * as created and maps each ProjectManager exception to its own status.
     */
    private Response copyProject(@NonNull RequestContext request, HttpServletResponse response) {
        if (!request.getGatewayContext().getRedundancyManager().isMaster()) {
            String message = BundleUtil.i18n("Exception.IllegalBackupNodeModification");
            LOG.warn(message);
            return Response.failure(new Exception(message), HttpServletResponse.SC_FORBIDDEN, response);
        }

        if (PlatformEdition.isEdge()) {
            return Response.failure(
                new Exception("Project creation not allowed on Edge edition."), HttpServletResponse.SC_FORBIDDEN, response);
        }

        String fromName;
        String toName;

        try {
            // The body is read through the servlet reader, so malformed JSON, or a failure to
            // read, returns 400 before any name is checked.
            CopyProjectRequestBodyRecord jsonObject =
                GSON.fromJson(request.getRequest().getReader(), CopyProjectRequestBodyRecord.class);
            fromName = jsonObject.fromName;
            toName = jsonObject.toName;
        } catch (Exception e) {
            LOG.debug("Error deserializing request body.", e);
            return Response.failure(e, HttpServletResponse.SC_BAD_REQUEST, response);
        }

        // StringUtils.isEmpty treats null and "" alike, so a missing key and an empty value both
        // give 400.
        if (StringUtils.isEmpty(fromName) || StringUtils.isEmpty(toName)) {
            String message = "Request body requires both `toName` and `fromName`";
            LOG.debug(message);
            return Response.failure(new Exception(message), HttpServletResponse.SC_BAD_REQUEST, response);
        }

        // Only the target name is checked for legality; the source only has to exist.
        if (!ResourceUtil.isLegalName(toName)) {
            String message = String.format("'%s' is an invalid project name.", toName);
            return Response.failure(message, HttpServletResponse.SC_BAD_REQUEST, response);
        }

        ProjectManager mgr = request.getGatewayContext().getProjectManager();

        // An unknown source skips this check; copy later throws
        // ResourceCollectionNotFoundException, which becomes 404.
        if (mgr.getNames().contains(fromName) && !mgr.isMutable(fromName)) {
            String message = String.format("Project '%s' cannot be copied.", fromName);
            LOG.debug(message);
            return Response.failure(new Exception(message), HttpServletResponse.SC_FORBIDDEN, response);
        }

        // An existing target is rejected with 409 here, before copy is attempted.
        Optional<RuntimeResourceCollection> maybeProject = mgr.find(toName);
        if (maybeProject.isPresent()) {
            String message = String.format("Project '%s' already exists.", toName);
            LOG.debug(message);
            return Response.failure(new Exception(message), HttpServletResponse.SC_CONFLICT, response);
        }

        try {
            // copy returns the name actually created, and that name is used for the follow-up
            // lookup. Filtering by GlobalProps.RESOURCE_TYPE means only props resources feed the
            // success response.
            String newProjectName = mgr.copy(fromName, toName);
            RuntimeResourceCollection project = mgr.find(newProjectName,
                ResourceFilter.newBuilder().addResourceType(GlobalProps.RESOURCE_TYPE).build())
                .orElseThrow(() -> new ResourceCollectionNotFoundException(newProjectName));
            return Response.success(project.getResources().stream().map(ChangeOperation::newCreateOp).toList());
        } catch (IOException e) {
            LOG.warnf("Was not able to save project %s.", toName);
            return Response.failure(e, HttpServletResponse.SC_NOT_MODIFIED, response);
        } catch (ResourceCollectionNotFoundException e) {
            LOG.debugf("Was not able to find project %s.", toName);
            return Response.failure(e, HttpServletResponse.SC_NOT_FOUND, response);
        } catch (ResourceCollectionInvalidException e) {
            LOG.debugf("Attempted to copy invalid project: %s", fromName);
            return Response.failure(e, HttpServletResponse.SC_NOT_MODIFIED, response);
        } catch (ResourceCollectionImmutableException e) {
            LOG.debugf("Attempted to copy immutable project: %s", fromName);
            return Response.failure(e, HttpServletResponse.SC_FORBIDDEN, response);
        }
    }

    /**
     * Performs a rename as a copy to the new name followed by deletion of the old project. It runs
     * the same body parsing and name checks as copy, adds a guard for the Edge project and
     * "global", and reports the new project's props resources as delete ops.
     */
    private Response renameProject(@NonNull RequestContext request, HttpServletResponse response) {
        if (!request.getGatewayContext().getRedundancyManager().isMaster()) {
            return Response.failure(
                new Exception(BundleUtil.i18n("Exception.IllegalBackupNodeModification")), HttpServletResponse.SC_FORBIDDEN, response);
        }

        // The old name comes from the path; the body supplies only the new name.
        String fromName = request.getParameter("name");
        String toName;
        try {
            RenameProjectRequestBodyRecord jsonObject =
                GSON.fromJson(request.getRequest().getReader(), RenameProjectRequestBodyRecord.class);
            toName = jsonObject.name;
        } catch (Exception e) {
            LOG.debug("Error deserializing request body.", e);
            return Response.failure(e, HttpServletResponse.SC_BAD_REQUEST, response);
        }

        // The blank checks run after body parsing, so a malformed body gets 400 from the parse
        // step before either name is looked at.
        if (StringUtils.isEmpty(fromName)) {
            String message = "Existing project name can not be blank.";
            LOG.debug(message);
            return Response.failure(message, HttpServletResponse.SC_BAD_REQUEST, response);
        }

        if (StringUtils.isEmpty(toName)) {
            String message = "New project name can not be blank.";
            LOG.debug(message);
            return Response.failure(message, HttpServletResponse.SC_BAD_REQUEST, response);
        }

        if (!ResourceUtil.isLegalName(toName)) {
            String message = String.format("'%s' is an invalid project name.", toName);
            return Response.failure(message, HttpServletResponse.SC_BAD_REQUEST, response);
        }

        ProjectManager mgr = request.getGatewayContext().getProjectManager();

        // As with copy, an unknown source skips the mutability check and later surfaces as 404
        // from copy.
        if (mgr.getNames().contains(fromName) && !mgr.isMutable(fromName)) {
            return Response.failure(String.format(
                    "Project '%s' cannot be renamed.", fromName), HttpServletResponse.SC_FORBIDDEN, response);
        }
        // This guard applies only when the manager is an EdgeProjectManager. It compares exactly,
        // so it blocks only the exact edge project name and lowercase "global".
        if (mgr instanceof EdgeProjectManager edgePm
            && (Objects.equals(fromName, edgePm.getEdgeProjectName())
                || Objects.equals(fromName, "global"))) {
            return Response.failure("Renaming the Edge project is not allowed and must be performed in the Edge Settings.",
                HttpServletResponse.SC_FORBIDDEN, response);
        }

        // The target must not already exist; otherwise the copy step would be asked to overwrite
        // it.
        if (mgr.find(toName).isPresent()) {
            return Response.failure(String.format(
                    "Project '%s' already exists.", toName), HttpServletResponse.SC_CONFLICT, response);
        }

        try {
            // Copying first means the new project exists before the old one is removed.
            String newProjectName = mgr.copy(fromName, toName);
            mgr.delete(fromName);
            RuntimeResourceCollection project = mgr.find(newProjectName,
                ResourceFilter.newBuilder().addResourceType(GlobalProps.RESOURCE_TYPE).build())
                .orElseThrow(() -> new ResourceCollectionNotFoundException(newProjectName));
            // Response.success maps each op to its collection name, so the changes set holds the
            // new project's name.
            return Response.success(project.getResources()
                .stream().map(r -> ChangeOperation.newDeleteOp(r.getResourceSignature())).toList());
        } catch (IOException e) {
            LOG.warnf("Failed to rename project: %s", toName, e);
            return Response.failure(e, HttpServletResponse.SC_BAD_REQUEST, response);
        } catch (ResourceCollectionNotFoundException e) {
            LOG.warnf("Failed to rename project '%s' to %s", fromName, toName, e);
            return Response.failure(e, HttpServletResponse.SC_NOT_FOUND, response);
        } catch (ResourceCollectionInvalidException e) {
            LOG.warnf("Attempted to copy invalid project: %s", fromName, e);
            return Response.failure(e, HttpServletResponse.SC_BAD_REQUEST, response);
        } catch (ResourceCollectionImmutableException e) {
            LOG.warnf("Attempted to copy immutable project: %s", fromName, e);
            return Response.failure(e, HttpServletResponse.SC_FORBIDDEN, response);
        }
    }

    /**
     * Builds up to two change ops, a manifest change and a GlobalProps create or modify, from the
     * JSON body. It returns 304 when neither applies and otherwise pushes both in one call. On
     * Edge the tag provider keeps its stored value.
     */
    private Response editProject(@NonNull RequestContext request, HttpServletResponse response, String projectName) {
        if (!request.getGatewayContext().getRedundancyManager().isMaster()) {
            return Response.failure(
                new Exception(BundleUtil.i18n("Exception.IllegalBackupNodeModification")), HttpServletResponse.SC_FORBIDDEN, response);
        }

        // Only null is rejected here; an empty name goes on to the lookups.
        if (projectName == null) {
            return Response.failure(new Exception("Project name can not be blank"), HttpServletResponse.SC_BAD_REQUEST, response);
        }

        GatewayContext context = request.getGatewayContext();
        ProjectManager mgr = context.getProjectManager();

        // An immutable existing project is refused before the body is read.
        if (mgr.getNames().contains(projectName) && !mgr.isMutable(projectName)) {
            return Response.failure(String.format(
                    "Project '%s' cannot be edited.", projectName), HttpServletResponse.SC_FORBIDDEN, response);
        }

        // Ops are gathered first so that the manifest and props changes are pushed together by one
        // push call.
        List<ChangeOperation> changeOps = new LinkedList<>();

        try {
            ProjectConfigObj projectConfigObj = GSON.fromJson(request.readBody(), ProjectConfigObj.class);
            // name is parsed but never applied; renames must go through the rename route.
            if (projectConfigObj.name != null) {
                LOG.warn("Renaming is not allowed at this endpoint. The 'name' field will be ignored.");
            }

            ResourceCollectionManifest originalManifest = mgr.getManifests().get(projectName);
            // Fields absent from the body take getManifestUpdate's defaults, not the original
            // values. With original title "Line A" and a body holding only "description", the new
            // title becomes "".
            ResourceCollectionManifest manifest = projectConfigObj.getManifestUpdate(originalManifest);
            // The manifest op is added only on a real difference and carries the original
            // manifest's hashCode.
            if (!manifest.equals(originalManifest)) {
                changeOps.add(ChangeOperation.newManifestChangeOp(projectName, manifest, originalManifest.hashCode()));
            }

            // A project that cannot be found throws here and becomes a 404 through the catch
            // below.
            RuntimeResourceCollection project = mgr.find(projectName,
                ResourceFilter.newBuilder().addResourceType(GlobalProps.RESOURCE_TYPE).build())
                .orElseThrow(() -> new ResourceCollectionNotFoundException(projectName));

            // Decoding yields null when the props resource is absent, and a fresh GlobalProps is
            // used instead, so the comparison below still has values to compare.
            GlobalProps globalProps = ProjectUtil.decodeOrNull(
                GlobalProps.RESOURCE_TYPE, IgnitionGateway.get().createDeserializer(), GlobalProps.class, project
            );
            if (globalProps == null) {
                globalProps = GlobalProps.newInstance();
            }

            // on Edge, the tag provider can't be changed by the user and keeps its current value
            if (PlatformEdition.isEdge()) {
                // Replacing tagProvider with the stored value means isGlobalPropsChanged never
                // sees a tag provider difference on Edge, and the setter below writes the same
                // value back.
                projectConfigObj = new ProjectConfigObj(projectConfigObj.name,
                    projectConfigObj.description,
                    projectConfigObj.title,
                    projectConfigObj.enabled,
                    projectConfigObj.parent,
                    projectConfigObj.inheritable,
                    projectConfigObj.defaultDb,
                    globalProps.getDefaultSQLTagsProviderName(),
                    projectConfigObj.userSource,
                    projectConfigObj.identityProvider);
            }

            // When any of the four names differs, all four are overwritten from the body, and
            // absent fields become "". For example, a stored user source "default" with a body
            // that omits userSource counts as a change and clears it.
            if (isGlobalPropsChanged(globalProps, projectConfigObj)) {
                globalProps.setDefaultSQLTagsProviderName(projectConfigObj.getTagProvider());
                globalProps.setAuthProfileName(projectConfigObj.getUserSource());
                globalProps.setIdp(projectConfigObj.getIdentityProvider());
                globalProps.setDefaultDatasourceName(projectConfigObj.getDefaultDb());
                // The modify op needs the existing resource's signature; if the props resource is
                // gone, a create op is queued instead.
                Optional<Resource> resOptional = project.getSingletonResource(GlobalProps.RESOURCE_TYPE);
                if (resOptional.isPresent()) {
                    ResourceSignature signature = resOptional.get().getResourceSignature();
                    changeOps.add(ChangeOperation.newModifyOp(globalProps.toResource(projectName), signature));
                } else {
                    LOG.warnf("Global props were deleted for project %s. Creating new props from config edit.", projectName);
                    changeOps.add(ChangeOperation.newCreateOp(globalProps.toResource(projectName)));
                }
            }

            if (changeOps.isEmpty()) {
                // 304 with success=false is how this endpoint reports that the body matched the
                // stored state.
                return Response.failure("No changes made.", HttpServletResponse.SC_NOT_MODIFIED, response);
            }
            try {
                // A PushException means none of the collected changes were reported as applied,
                // and the route answers 500.
                mgr.push(changeOps);
                return Response.success(changeOps);
            } catch (PushException e) {
                LOG.warn("Exception while pushing change ops", e);
                return Response.failure(e, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, response);
            }
        } catch (IOException e) {
            LOG.warn("Exception while reading response", e);
            return Response.failure(e, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, response);
        } catch (ResourceCollectionNotFoundException e) {
            LOG.warn("Error getting project: " + projectName, e);
            // The status is set here and again inside Response.failure, both times to 404.
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return Response.failure(e, HttpServletResponse.SC_NOT_FOUND, response);
        } catch (Exception e) {
            return Response.failure(e, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, response);
        }
    }

    /**
     * Compares the four provider names case-insensitively against the request values; the getters
     * have already turned nulls into "". StringUtils.equalsIgnoreCase(null, "") is false, so
     * stored props with a null defaultDb and a body with no defaultDb still count as changed.
     */
    private static boolean isGlobalPropsChanged(GlobalProps globalProps, ProjectConfigObj configObj) {
        return (!StringUtils.equalsIgnoreCase(globalProps.getDefaultSQLTagsProviderName(), configObj.getTagProvider()) ||
                !StringUtils.equalsIgnoreCase(globalProps.getAuthProfileName(), configObj.getUserSource()) ||
                !StringUtils.equalsIgnoreCase(globalProps.getIdp(), configObj.getIdentityProvider()) ||
                !StringUtils.equalsIgnoreCase(globalProps.getDefaultDatasourceName(), configObj.getDefaultDb()));
    }

    /**
     * Checks master node, edition, name, mutability and leaf status (unless confirmed), then the
     * caller's delete permission from GlobalProps and session roles. Only then does it delete,
     * reporting each removed resource as a delete op.
     */
    private static Response deleteProject(@NonNull RequestContext request, HttpServletResponse response) {
        if (!request.getGatewayContext().getRedundancyManager().isMaster()) {
            return Response.failure(
                new Exception(BundleUtil.i18n("Exception.IllegalBackupNodeModification")), HttpServletResponse.SC_FORBIDDEN, response);
        }

        if (PlatformEdition.isEdge()) {
            return Response.failure(
                new Exception("Project deletion not allowed on Edge edition."), HttpServletResponse.SC_FORBIDDEN, response);
        }

        String projectName = request.getParameter("name");
        if (projectName == null) {
            return Response.failure("Project name can not be blank", HttpServletResponse.SC_BAD_REQUEST, response);
        }

        // A missing or non-"true" confirm value parses as false.
        boolean confirm = Boolean.parseBoolean(request.getParameter("confirm"));

        ProjectManager mgr = request.getGatewayContext().getProjectManager();

        if (mgr.getNames().contains(projectName) && !mgr.isMutable(projectName)) {
            return Response.failure(String.format(
                    "Project '%s' cannot be deleted.", projectName), HttpServletResponse.SC_FORBIDDEN, response);
        }

        // A parent project needs confirm=true. Without it, the reply has success=true, no changes
        // and the message in problem, while the status stays at the default 200.
        if (!confirm && !projectIsLeaf(projectName, mgr)) {
            String message = String.format("Project \"%s\" is the parent of existing project(s). " +
                "To continue, retry request with query parameter confirm=true", projectName);
            LOG.debug(message);
            return new Response(true, Collections.emptySet(), new Exception(message));
        }

        // The web UI session supplies the user; with no user, an empty role list is passed to the
        // permission check.
        Optional<WebAuthUser> optUser = WebUiSession.WebUiSessionAccessControl.getWebAuthUser(request);
        boolean canDelete = true;
        List<Resource> resourceList;
        try {
            RuntimeResourceCollection project = mgr.find(projectName,
                ResourceFilter.newBuilder().addResourceType(GlobalProps.RESOURCE_TYPE).build())
                .orElseThrow(() -> new ResourceCollectionNotFoundException(projectName));

            try {
                GlobalProps props = ProjectUtil.decodeOrNull(GlobalProps.RESOURCE_TYPE,
                    IgnitionGateway.get().createDeserializer(), GlobalProps.class, project);

                if (props != null) {
                    // The permission check runs only when props decode; without props, canDelete
                    // stays true.
                    canDelete = DesignerPermissionUtil.canDeleteProject(
                        props, optUser.map(WebAuthUser::getRoles).orElseGet(ImmutableList::of));
                }
                // The resource list is captured before deletion so the response can still name
                // what was removed.
                resourceList = project.getResources();
            } catch (Exception ignored) {
                return null;
            }
        } catch (ResourceCollectionNotFoundException e) {
            LOG.warnf("Project %s not found to delete", projectName, e);
            return Response.failure(e, HttpServletResponse.SC_NOT_FOUND, response);
        }

        // The log names the user, or "unauthenticated" when no session user exists.
        if (!canDelete) {
            LOG.warnf("Cannot delete project \"%s\": User \"%s\" does not have required permissions",
                projectName, optUser.map(WebAuthUser::getUserName).orElse("unauthenticated"));
            return Response.failure(
                new Exception("Cannot delete project."), HttpServletResponse.SC_FORBIDDEN, response);
        }

        LOG.tracef("Deleting project %s", projectName);
        try {
            // A not-found at this point answers 500, unlike the earlier lookup, which answers 404.
            mgr.delete(projectName);
            return Response.success(resourceList.stream().map(r -> ChangeOperation.newDeleteOp(r.getResourceSignature())).toList());
        } catch (IOException e) {
            LOG.warnf("Disk error while deleting project %s", projectName, e);
            return Response.failure(e, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, response);
        } catch (ResourceCollectionNotFoundException e) {
            LOG.warnf("Project %s not found to delete", projectName, e);
            return Response.failure(e, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, response);
        } catch (ResourceCollectionImmutableException e) {
            LOG.warnf("Attempted to delete immutable project: %s", projectName, e);
            return Response.failure(e, HttpServletResponse.SC_FORBIDDEN, response);
        }
    }


    /**
     * True when no manifest names projectName as its parent, comparing exactly; an unknown project
     * name is therefore always a leaf.
     */
    private static boolean projectIsLeaf(String projectName, ProjectManager mgr) {
        return mgr.getManifests().values().stream()
            .noneMatch(m -> projectName.equals(m.parent()));
    }

    /**
     * Body of the copy route; Gson fills the components by their names "fromName" and "toName".
     */
    private record CopyProjectRequestBodyRecord(
        @Description("The name of the Ignition Project to copy.") String fromName,
        @Description("The new name for the Ignition Project.") String toName) {}

    /**
     * Body of the create and edit routes. Components are boxed or nullable so that an absent JSON
     * field stays null, and the handlers can tell "not sent" from a value. The getters below apply
     * defaults.
     */
    private record ProjectConfigObj(
        @Required @Description("The name of the Ignition Project") String name,
        @Description("The description of the Ignition Project") String description,
        @Description("The title of the Ignition Project") String title,
        @Description("Whether the Ignition Project is enabled") Boolean enabled,
        @Description("The parent of this Ignition Project, if any") String parent,
        @Description("Whether this Ignition Project is inheritable") Boolean inheritable,
        @Description("The default database for the Ignition Project") String defaultDb,
        @Description("The Tag Provider for the Ignition Project") String tagProvider,
        @Description("The User Source for the Ignition Project") String userSource,
        @Description("The Identity provider for the Ignition Project") String identityProvider
    ){

        /**
         * Each String getter maps null to "" through StringUtils.defaultString, so callers never
         * get null.
         */
        public String getName() {
            return StringUtils.defaultString(name);
        }

        public String getDescription() {
            return StringUtils.defaultString(description);
        }

        public String getTitle() {
            return StringUtils.defaultString(title);
        }

        /**
         * An absent enabled flag defaults to true, and an absent inheritable flag to false.
         */
        public Boolean getEnabled() {
            return ObjectUtils.defaultIfNull(enabled, true);
        }

        public String getParent() {
            return StringUtils.defaultString(parent);
        }

        public Boolean getInheritable() {
            return ObjectUtils.defaultIfNull(inheritable, false);
        }

        public String getDefaultDb() {
            return StringUtils.defaultString(defaultDb);
        }

        public String getTagProvider() {
            return StringUtils.defaultString(tagProvider);
        }

        public String getUserSource() {
            return StringUtils.defaultString(userSource);
        }

        public String getIdentityProvider() {
            return StringUtils.defaultString(identityProvider);
        }

        /**
         * Builds a complete manifest from the defaulted getters: "" for title, description and
         * parent, true for enabled, false for inheritable.
         */
        ResourceCollectionManifest getManifest() {
            return new ResourceCollectionManifest(
                    getTitle(),
                    getDescription(),
                    getEnabled(),
                    getInheritable(),
                    getParent()
            );
        }

        /**
         * Missing fields fall back to fixed defaults rather than to the original manifest. The
         * exception is Edge, where parent and inheritable keep their original values. So on Edge,
         * a body without "parent" keeps parent "base", while elsewhere it becomes "".
         */
        ResourceCollectionManifest getManifestUpdate(@NonNull  ResourceCollectionManifest original) {
            String defaultTitle = "";
            String defaultDescription = "";
            String defaultParent = "";
            boolean defaultEnabled = true;
            boolean defaultInheritable = false;

            if (PlatformEdition.isEdge()) {
                // For Edge, default to what's there for parent and inheritable
                defaultParent = original.parent();
                defaultInheritable = original.inheritable();
            }

            return new ResourceCollectionManifest(
                    StringUtils.defaultString(title, defaultTitle),
                    StringUtils.defaultString(description, defaultDescription),
                    ObjectUtils.defaultIfNull(enabled, defaultEnabled),
                    ObjectUtils.defaultIfNull(inheritable, defaultInheritable),
                    StringUtils.defaultString(parent, defaultParent)
            );
        }

    }

    /**
     * Rendered by GSON as the result of every write route; problem goes through the Throwable
     * serializer and is null on success.
     */
    private record Response(
        @Description("Whether the request was successful.") boolean success,
        @Description("A list of Projects that were affected by this request.") @ListType(Response.ChangedProject.class) Set<Response.ChangedProject> changes,
        @Description("The exception that was thrown, if any.") @Nullable Throwable problem) {

        /**
         * Wraps a plain message in an Exception so that both overloads render problem the same
         * way.
         */
        private static Response failure(String message, int status, HttpServletResponse response) {
            return failure(new Exception(message), status, response);
        }

        /**
         * Sets the servlet status as a side effect, so callers get the status and the body from
         * one call; changes is always empty on failure.
         */
        private static Response failure(Exception problem, int status, HttpServletResponse response) {
            response.setStatus(status);
            return new Response(false, Collections.emptySet(), problem);
        }

        /**
         * Reduces the ops to a set of distinct collection names. Three create ops for "Demo" yield
         * one ChangedProject("Demo").
         */
        private static Response success(List<? extends ChangeOperation> changes) {
            return new Response(true,
                changes.stream()
                    .map(c -> new ChangedProject(c.getResourceCollectionName()))
                    .collect(Collectors.toSet()), null);
        }

        /**
         * Entry in Response.changes; only the project name is kept from each change op.
         */
        private record ChangedProject(@Description("The name of the Ignition Project") String name) {}
    }

    /**
     * Carries a project's manifest together with computed flags and its four provider names. The
     * names are nullable because GlobalProps may be missing. The custom serializer flattens it for
     * the list and find routes.
     */
    private record NamedManifestWrapper(NamedManifest manifest, boolean invalidParent, boolean mutable, @Nullable  String userSource, @Nullable String identityProvider, @Nullable  String tagProvider, @Nullable String defaultDb) {
        /**
         * The sort key for getProjectList.
         */
        private String projectName() {
            return manifest.name();
        }

        /**
         * The property names here mirror the keys written by NamedManifestWrapperSerializer, so
         * the documented schema matches the actual output.
         */
        private static JsonObject getSchema() {
            return SchemaUtil
                .builder()
                .property("name", JsonType.STRING, "The name of the Ignition Project")
                .property("description", JsonType.STRING, "The description of the Ignition Project")
                .property("title", JsonType.STRING, "The title of the Ignition Project")
                .property("enabled", JsonType.BOOLEAN, "Whether the Ignition Project is enabled")
                .property("parent", JsonType.STRING, "The parent of this Ignition Project, if any")
                .property("inheritable", JsonType.BOOLEAN, "Whether the Ignition Project is inheritable")
                .property("invalidParent", JsonType.BOOLEAN, "Whether this Ignition Project's parent is valid")
                .property("mutable", JsonType.BOOLEAN, "Whether this Ignition Project is mutable")
                .property("defaultDb", JsonType.STRING, "The default database for the Ignition Project")
                .property("tagProvider", JsonType.STRING, "The Tag Provider for the Ignition Project")
                .property("userSource", JsonType.STRING, "The User Source for the Ignition Project")
                .property("identityProvider", JsonType.STRING, "The Identity Provider for the Ignition Project")
                .build();
        }
    }

    /**
     * One entry in the name-only list routes; it serializes as an object with a single "name" key.
     */
    private record NamedItem(String name) {}

    /**
     * Body of the rename route; its single "name" key is the new project name.
     */
    private record RenameProjectRequestBodyRecord(@Description("The new name for the Ignition Project.") String name) {
    }

    /**
     * Writes one flat JSON object per wrapper instead of nesting the manifest, so list search
     * fields and clients see top-level keys.
     */
    private static class NamedManifestWrapperSerializer implements JsonSerializer<NamedManifestWrapper> {

        @Override
        public JsonElement serialize(NamedManifestWrapper src, Type type, JsonSerializationContext context) {
            JsonObject obj = new JsonObject();

            // The project name comes from the NamedManifest, while the other manifest fields come
            // from its inner ResourceCollectionManifest.
            obj.addProperty("name", src.manifest.name());
            obj.addProperty("description", src.manifest.manifest().description());
            obj.addProperty("title", src.manifest.manifest().title());
            obj.addProperty("enabled", src.manifest.manifest().enabled());
            obj.addProperty("parent", src.manifest.manifest().parent());
            obj.addProperty("inheritable", src.manifest.manifest().inheritable());
            obj.addProperty("invalidParent", src.invalidParent);
            obj.addProperty("mutable", src.mutable);
            // Null provider names are written as "", so these four keys always appear as strings.
            obj.addProperty("userSource", src.userSource != null ? src.userSource : "");
            obj.addProperty("identityProvider", src.identityProvider != null ? src.identityProvider : "");
            obj.addProperty("tagProvider", src.tagProvider != null ? src.tagProvider : "");
            obj.addProperty("defaultDb", src.defaultDb != null ? src.defaultDb : "");
            return obj;
        }
    }
}
