/*
 * Serves the JSON and file endpoints behind the project configuration pages: listing, creating,
 * copying, renaming, editing, deleting, exporting and importing projects, and building the edit
 * form that a React page renders. mount binds each path and HTTP method to a handler. Most
 * handlers read a JSON body, either into ProjectConfigObj through the shared Gson or as a raw
 * JsonObject, then act through the gateway's ProjectManager and answer with the small
 * status/message object from createResponse. Every handler that changes projects first returns
 * early unless this node is the redundancy master. The form is built by chaining addProjectName,
 * addProjectManifest and addParentName into one JsonObject, and an instance lazily caches the Edge
 * project name under a lock and keeps it current through a record listener.
 */
package com.garvozo.ignition.gateway.web.pages.config.routes;

import static com.garvozo.ignition.gateway.dataroutes.WicketAccessControl.CONFIG_SECTION;
import static com.garvozo.ignition.gateway.dataroutes.WicketAccessControl.activeRoute;
import static java.net.HttpURLConnection.HTTP_CONFLICT;
import static java.net.HttpURLConnection.HTTP_GONE;
import static java.net.HttpURLConnection.HTTP_OK;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.auth.web.WebAuthUser;
import com.garvozo.ignition.common.auth.web.WebAuthUserContext;
import com.garvozo.ignition.common.datasource.DatasourceMeta;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.project.ChangeOperation;
import com.garvozo.ignition.common.project.DesignerPermissionUtil;
import com.garvozo.ignition.common.project.GlobalProps;
import com.garvozo.ignition.common.project.NamedManifest;
import com.garvozo.ignition.common.project.ProjectFileUtil;
import com.garvozo.ignition.common.project.ProjectImport;
import com.garvozo.ignition.common.project.ProjectManifest;
import com.garvozo.ignition.common.project.ProjectNotFoundException;
import com.garvozo.ignition.common.project.ProjectPushException;
import com.garvozo.ignition.common.project.RuntimeProject;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.project.resource.ResourceSignature;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.ProjectUtil;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.WicketAccessControl;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.localdb.persistence.RecordListenerAdapter;
import com.garvozo.ignition.gateway.model.EdgeSystemPropertiesRecord;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.project.ProjectManager;
import com.garvozo.ignition.gateway.project.ResourceFilter;
import com.garvozo.ignition.gateway.user.UserSourceProfileRecord;
import com.garvozo.ignition.gateway.util.InheritanceUtil;
import com.garvozo.ignition.gateway.web.IgnitionSession;
import com.garvozo.ignition.gateway.web.pages.config.ReactEditForm;
import com.garvozo.ignition.gateway.web.pages.config.serializers.NamedManifestSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

import fenmevik.dataset.SQuery;
import fenmevik.dataset.SQueryMode;

public class ProjectRoutes {
    public static final LoggerEx log = LoggerEx.newBuilder().build("gateway." + ProjectRoutes.class.getSimpleName());

    /**
     * Each form field id equals a ProjectConfigObj field name, so when the page posts the form
     * back with these ids, Gson reads the values straight into the matching fields.
     */
    private static final String NAME_KEY = "name";
    private static final String DESC_KEY = "description";
    private static final String TITLE_KEY = "title";
    private static final String ENABLED_KEY = "enabled";
    private static final String INHERITABLE_KEY = "inheritable";
    private static final String DB_KEY = "defaultDb";
    private static final String TAG_PROV_KEY = "tagProvider";
    private static final String AUTH_PROV_KEY = "authProvider";
    private static final String PARENT_KEY = "parent";

    /**
     * Used by copyProject and renameProject, which read untyped bodies and pull single members out
     * of them instead of binding to ProjectConfigObj.
     */
    private static final JsonParser JSON_PARSER = new JsonParser();

    /**
     * The NamedManifestSerializer is registered for the whole type hierarchy, so NamedManifest and
     * any subclass serialize through it. The same instance also reads ProjectConfigObj bodies and
     * writes every createResponse body.
     */
    private final Gson gson;
    /**
     * Stays null until getEdgeProjectName first runs; after that the record listener overwrites it
     * whenever the Edge system properties record is updated.
     */
    private String edgeProjectName = null;
    private final Object edgeProjectNameLock = new Object();
    /**
     * Created and registered at most once per instance, inside the edgeProjectNameLock block, so
     * repeated calls do not stack listeners.
     */
    private RecordListenerAdapter<EdgeSystemPropertiesRecord> edgePropsListener = null;

    ProjectRoutes() {
        this.gson = new GsonBuilder()
            .registerTypeHierarchyAdapter(NamedManifest.class, new NamedManifestSerializer())
            .create();
    }

    /**
     * Several routes share one path and differ only by HTTP method. For example,
     * /projects/name/:name is GET for the form, POST for an edit and DELETE for a delete. The
     * :name and :overwrite path segments are read back through req.getParameter. Some routes are
     * restricted with activeRoute(CONFIG_SECTION) and others with plain CONFIG_SECTION, so
     * changing a restriction means picking between these two forms.
     */
    public void mount(@Nonnull RouteGroup routes) {
        routes.newRoute("/projects/all")
            .handler(this::getProjectList)
            .type("application/json")
            .restrict(CONFIG_SECTION)
            .mount();

        routes.newRoute("/projects/all/names")
            .handler(this::getProjectNames)
            .type("application/json")
            .restrict(CONFIG_SECTION)
            .mount();

        // An empty name makes getProjectForm fall back to a default manifest and makes
        // addProjectManifest skip the global props lookup, so a blank new-project form is
        // returned.
        routes.newRoute("/projects/new")
            .handler((req, res) -> getProjectForm(req, res, ""))
            .method(HttpMethod.GET)
            .type("application/json")
            .restrict(CONFIG_SECTION)
            .mount();

        routes.newRoute("/projects/new")
            .handler(this::addProject)
            .method(HttpMethod.POST)
            .type("application/json")
            .restrict(activeRoute(CONFIG_SECTION))
            .mount();

        routes.newRoute("/projects/copy")
            .handler(this::copyProject)
            .method(HttpMethod.POST)
            .type("application/json")
            .restrict(CONFIG_SECTION)
            .mount();

        routes.newRoute("/projects/rename")
            .handler(this::renameProject)
            .method(HttpMethod.POST)
            .type("application/json")
            .restrict(activeRoute(CONFIG_SECTION))
            .mount();

        // Unlike the other routes, this handler writes a zip straight into the servlet response
        // and returns null instead of a JSON string.
        routes.newRoute("/projects/export/:name")
            .handler(ProjectRoutes::exportProject)
            .method(HttpMethod.GET)
            .type("application/zip")
            .restrict(activeRoute(CONFIG_SECTION))
            .mount();

        routes.newRoute("/projects/name/:name")
            .handler((req, res) -> getProjectForm(req, res, req.getParameter("name")))
            .method(HttpMethod.GET)
            .type("application/json")
            .restrict(CONFIG_SECTION)
            .mount();

        routes.newRoute("/projects/name/:name")
            .handler((req, res) -> editProject(req, res, req.getParameter("name")))
            .method(HttpMethod.POST)
            .type("application/json")
            .restrict(activeRoute(CONFIG_SECTION))
            .mount();

        routes.newRoute("/projects/name/:name")
            .handler((req, res) -> deleteProject(req, res, req.getParameter("name")))
            .method(HttpMethod.DELETE)
            .type("application/json")
            .restrict(activeRoute(CONFIG_SECTION))
            .mount();


        // overwrite goes through Boolean.parseBoolean, so only "true" in any letter case replaces
        // an existing project; any other value, such as "yes", falls back to a plain create.
        routes.newRoute("/projects/import/:name/:overwrite")
            .handler((req, res) -> importProject(req, res, req.getParameter("name"), req.getParameter("overwrite")))
            .method(HttpMethod.POST)
            .type("application/json")
            .restrict(activeRoute(CONFIG_SECTION))
            .mount();
    }

    /**
     * Streams a project export as a download. The archive is written completely to a temp file
     * first, so its size is known before the Content-Length header is set, and then the file is
     * copied to the response.
     */
    private static Object exportProject(RequestContext req, HttpServletResponse res) {
        String projectName = req.getParameter("name");

        ProjectManager projectManager = req.getGatewayContext().getProjectManager();
        // yyyyMMddHHmmss gives a 14-digit timestamp, so project Demo is offered as Demo_ followed
        // by those 14 digits and .zip.
        String fileTimestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        String suggestedFilename = String.format("%s_%s.zip", projectName, fileTimestamp);

        // send file
        File tempDir = req.getGatewayContext().getSystemManager().getTempDir();
        // The temp file has the same name as the download, inside the gateway's temp directory.
        Path tempFile = Paths.get(tempDir.getAbsolutePath(), suggestedFilename);

        try {
            try (FileOutputStream fos = new FileOutputStream(tempFile.toFile())) {
                projectManager.exportProject(projectName, fos);

                // Flushing and closing before length() is read makes the measured size include
                // every byte the export wrote.
                fos.flush();
                fos.close();

                long fileSize = tempFile.toFile().length();

                res.setContentType("application/zip");
                res.setHeader("Content-Disposition", "attachment; filename=\"" + suggestedFilename + "\"");
                res.setContentLengthLong(fileSize);
                Files.copy(tempFile, res.getOutputStream());

                res.getOutputStream().flush();
                res.getOutputStream().close();
            } catch (IOException | ProjectNotFoundException e) {
                log.warnf("Failed to export project '%s'.", projectName, e);
            }
        } finally {
            // The temp file is removed on success and on failure alike; an IOException from the
            // delete is swallowed so that it cannot mask the outcome.
            try {
                Files.deleteIfExists(tempFile);
            } catch (IOException e) {
            }
        }

        return null;
    }

    /**
     * Returns a JSON array with one serialized NamedManifest per project. Entries whose parent
     * appears in InheritanceUtil.getInvalidParents get an extra "invalidParent": true member. When
     * the ProjectManager is null, the error is logged and "[]" is returned.
     */
    private String getProjectList(@Nonnull RequestContext request, HttpServletResponse response) {
        GatewayContext context = request.getGatewayContext();
        ProjectManager mgr = context.getProjectManager();
        JsonArray returnValue = new JsonArray();

        if (mgr != null) {
            Map<String, ProjectManifest> manifestMap = mgr.getProjectManifests();
            Set<String> uninheritableProjectNames = InheritanceUtil.getInvalidParents(manifestMap);

            log.tracef("Found %d manifests in getProjectList()", manifestMap.size());

            for (Map.Entry<String, ProjectManifest> entry : manifestMap.entrySet()) {
                NamedManifest namedManifest = new NamedManifest(entry.getKey(), entry.getValue());
                // When PlatformEdition.isEdge() is false, every project passes this check. When it
                // is true, only the configured Edge project and the project named global pass,
                // both compared ignoring case, so on Edge a project "Other" is left out of the
                // list.
                if ((!PlatformEdition.isEdge()) ||
                    namedManifest.getName().equalsIgnoreCase(getEdgeProjectName(context)) ||
                    namedManifest.getName().equalsIgnoreCase("global")) {
                    JsonObject obj = (JsonObject) gson.getAdapter(NamedManifest.class).toJsonTree(namedManifest);
                    if (uninheritableProjectNames.contains(entry.getValue().getParent())) {
                        obj.add("invalidParent", new JsonPrimitive(true));
                    }
                    returnValue.add(obj);
                }
            }
        } else {
            log.error("Project manager was unexpectedly null.");
        }

        log.debugf("Project list sent to overview page is %s", gson.toJson(returnValue));
        return gson.toJson(returnValue);
    }

    /**
     * Answers with a JSON array of the manifest map's keys, which are the project names.
     */
    private String getProjectNames(@Nonnull RequestContext request, HttpServletResponse response) {
        ProjectManager mgr = request.getGatewayContext().getProjectManager();

        return gson.toJson(mgr.getProjectManifests().keySet());
    }

    /**
     * Builds the edit form for one project, or for a new project when projectName is "". A name
     * missing from the manifest map gets a freshly built default manifest, so every field still
     * has a value.
     */
    private static String getProjectForm(@Nonnull RequestContext request, HttpServletResponse response, String projectName) {
        GatewayContext context = request.getGatewayContext();
        JsonObject form = new JsonObject();

        // Unknown projects (e.g. a new one) get a default manifest so that all fields are rendered.
        ProjectManifest manifest = context.getProjectManager().getProjectManifests()
            .getOrDefault(projectName, ProjectManifest.newBuilder().build());

        form = addProjectName(form, projectName);
        form = addProjectManifest(form, projectName, manifest, context);
        // The parent dropdown is left out when PlatformEdition.isEdge() is true.
        if (!PlatformEdition.isEdge()) {
            form = addParentName(form, projectName, manifest.getParent(), context);
        }

        return form.toString();
    }

    /**
     * Creates a project from a ProjectConfigObj body. The manifest is built from the body, and the
     * new project is given two starting resources: a folder at a module root and a GlobalProps
     * resource. A backup node gets 409 with a localized message.
     */
    private String addProject(@Nonnull RequestContext request, HttpServletResponse response) throws Exception {
        if (!request.getGatewayContext().getRedundancyManager().isMaster()) {
            return createResponse(response, HTTP_CONFLICT, BundleUtil.i18n("Exception.IllegalBackupNodeModification"));
        }

        ProjectConfigObj projectConfigObj = gson.fromJson(request.readBody(), ProjectConfigObj.class);
        ProjectManifest.Builder manifest = ProjectManifest.newBuilder();

        // This check sits outside the try below, so the IllegalArgumentException goes to the route
        // framework instead of becoming a 409 JSON reply.
        if (StringUtils.isEmpty(projectConfigObj.name)) {
            throw new IllegalArgumentException("Project must have name");
        }

        // defaultString turns an absent description or title into "", so neither is ever stored as
        // null.
        manifest.setDescription(StringUtils.defaultString(projectConfigObj.description));
        manifest.setTitle(StringUtils.defaultString(projectConfigObj.title));

        // Fields left out of the body leave the builder's own defaults in place rather than
        // forcing true, false or "".
        if (projectConfigObj.enabled != null) {
            manifest.setEnabled(projectConfigObj.enabled);
        }

        if (projectConfigObj.inheritable != null) {
            manifest.setInheritable(projectConfigObj.inheritable);
        }
        if (projectConfigObj.parent != null) {
            manifest.setParent(projectConfigObj.parent);
        }

        GlobalProps globalProps = GlobalProps.newInstance();

        // null check in accessor
        globalProps.setDefaultDatasourceName(projectConfigObj.getDefaultDb());
        globalProps.setAuthProfileName(projectConfigObj.getAuthProvider());
        globalProps.setDefaultSQLTagsProviderName(projectConfigObj.getTagProvider());

        // A folder resource at the module root, built for the new project's name, is created in
        // the same call as the global props resource.
        ProjectResource platformFolder = ProjectResource.newBuilder()
            .setProjectName(projectConfigObj.name)
            .setResourcePath(ResourcePath.createModuleRoot("ignition"))
            .setApplicationScope(0x07)
            .setFolder(true)
            .build();
        ProjectResource globalPropsResource = globalProps.toResource(projectConfigObj.name);

        try {
            // The name returned by createProjectSafe, not the requested one, is what the response
            // reports.
            String newProjectName = request.getGatewayContext().getProjectManager().createProjectSafe(
                projectConfigObj.name,
                manifest.build(),
                List.of(platformFolder, globalPropsResource) // Add default global props resource.
            );
            return createResponse(response, newProjectName);
        } catch (Exception e) {
            log.errorf("Failed to add project: %s", e.getMessage(), e);
            return createResponse(response, HTTP_CONFLICT, e.getMessage());
        }
    }

    /**
     * Imports a project archive sent as the multipart part "file". The archive is parsed with the
     * path name, only resources that belong to the imported project's name are kept, and the
     * project is then replaced or created depending on the overwrite flag.
     */
    private String importProject(@Nonnull RequestContext request, HttpServletResponse response, String projectName, String overwrite)
        throws Exception {
        if (!request.getGatewayContext().getRedundancyManager().isMaster()) {
            return createResponse(response, HTTP_CONFLICT, BundleUtil.i18n("Exception.IllegalBackupNodeModification"));
        }

        GatewayContext context = request.getGatewayContext();
        ProjectManager mgr = context.getProjectManager();
        Part part = request.getRequest().getPart("file");

        log.trace("Attempting project import...");

        try {
            // A request without a "file" part gives a null Part, and the resulting exception here
            // is caught below and returned as a 409.
            ProjectImport pImp = ProjectFileUtil.fromInputStream(part.getInputStream(), projectName);
            String importName = pImp.getName();

            List<ProjectResource> resources = getCurrentResources(importName, pImp.getResources());

            // With overwrite false, createProject is used, and its failure when the name already
            // exists comes back as a 409 carrying that exception's message.
            if (Boolean.parseBoolean(overwrite)) {
                mgr.createOrReplaceProject(importName, pImp.getManifest(), resources);
            } else {
                mgr.createProject(importName, pImp.getManifest(), resources);
            }

            return createResponse(response, importName);
        } catch (Exception e) {
            log.errorf("Project import failed: %s", e.getMessage(), e);
            return createResponse(response, HTTP_CONFLICT, e.getMessage());
        }
    }

    /**
     * Filters by exact, case-sensitive project name. For example, if an archive holds resources
     * for A and B and thisProject is A, only A's resources are returned.
     */
    private static List<ProjectResource> getCurrentResources(String thisProject, Collection<ProjectResource> allResources) {
        return allResources.stream()
            .filter(r -> thisProject.equals(r.getProjectName()))
            .collect(Collectors.toList());
    }

    /**
     * Copies the project named by the body's "name" member to a target named copy_of_ plus that
     * name; Demo becomes copy_of_Demo. The manager returns the name it actually used, which is
     * what the reply reports.
     */
    private String copyProject(@Nonnull RequestContext request, HttpServletResponse response) throws Exception {
        if (!request.getGatewayContext().getRedundancyManager().isMaster()) {
            return createResponse(response, HTTP_CONFLICT, BundleUtil.i18n("Exception.IllegalBackupNodeModification"));
        }

        JsonObject jsonObject = JSON_PARSER.parse(request.getRequest().getReader()).getAsJsonObject();
        String projectName = jsonObject.get("name").getAsString();
        ProjectManager mgr = request.getGatewayContext().getProjectManager();
        String newProjectName = String.format("copy_of_%s", projectName);

        try {
            newProjectName = mgr.copyProject(projectName, newProjectName);
            return createResponse(response, newProjectName);
        } catch (IOException e) {
            return createResponse(response, HTTP_CONFLICT, "Was not able to save project " + newProjectName + ".");
        } catch (ProjectNotFoundException e) {
            return createResponse(response, HTTP_CONFLICT, "Could not find project " + projectName + " to copy.");
        }
    }

    /**
     * Renames by copying to the new name and then deleting the old project. The delete runs only
     * after the copy returns, so a failed copy leaves the original in place.
     */
    private String renameProject(@Nonnull RequestContext request, HttpServletResponse response) throws Exception {
        if (!request.getGatewayContext().getRedundancyManager().isMaster()) {
            return createResponse(response, HTTP_CONFLICT, BundleUtil.i18n("Exception.IllegalBackupNodeModification"));
        }
        JsonObject jsonObject = JSON_PARSER.parse(request.getRequest().getReader()).getAsJsonObject();
        String existingName = jsonObject.get("existing").getAsString();
        String newName = jsonObject.get("new").getAsString();

        // StringUtils.isEmpty treats "" as empty but lets a name made only of spaces through to
        // the manager.
        if (StringUtils.isEmpty(existingName)) {
            return createResponse(response, HTTP_CONFLICT, "Existing project name can not be blank");
        }
        if (StringUtils.isEmpty(newName)) {
            return createResponse(response, HTTP_CONFLICT, "New project name can not be blank");
        }

        ProjectManager mgr = request.getGatewayContext().getProjectManager();

        try {
            // The name returned by copyProject replaces the requested one, so both the reply and
            // the later log lines use the name the manager actually chose.
            newName = mgr.copyProject(existingName, newName);
            mgr.deleteProject(existingName);
            return createResponse(response, newName);
        } catch (IOException e) {
            log.warnf("Failed to rename project: %s", newName, e);
            return createResponse(response, HTTP_CONFLICT, "Was not able to save project " + newName + ".");
        } catch (ProjectNotFoundException e) {
            log.warnf("Failed to rename project: %s", newName, e);
            return createResponse(response, HTTP_CONFLICT, "Could not find project " + existingName + " to copy.");
        }
    }

    /**
     * Turns a posted form into ChangeOperations: at most one manifest op and at most one global
     * props op. Both are pushed together through one mgr.push call, and an edit that changes
     * nothing is answered with 409 "No changes made".
     */
    private String editProject(@Nonnull RequestContext request, HttpServletResponse response, String projectName) {
        if (!request.getGatewayContext().getRedundancyManager().isMaster()) {
            return createResponse(response, HTTP_CONFLICT, BundleUtil.i18n("Exception.IllegalBackupNodeModification"));
        }

        GatewayContext context = request.getGatewayContext();
        ProjectManager mgr = context.getProjectManager();
        List<ChangeOperation> changeOps = new LinkedList<>();

        try {
            ProjectConfigObj projectConfigObj = gson.fromJson(request.readBody(), ProjectConfigObj.class);

            // get project manifest change ops
            ProjectManifest originalManifest = mgr.getProjectManifests().get(projectName);
            // Omitted body fields take fixed defaults in getManifestUpdate rather than the
            // original values, so a body without "enabled" produces a manifest with enabled set to
            // true.
            ProjectManifest manifest = projectConfigObj.getManifestUpdate(originalManifest);

            if (!manifest.equals(originalManifest)) {
                // The op carries the original manifest's hashCode. A ProjectPushException raised
                // by push is reported to the caller as the project having changed since it was
                // loaded.
                changeOps.add(
                    ChangeOperation.newManifestChangeOp(projectConfigObj.getName(), manifest, originalManifest.hashCode())
                );
            }

            // get global props change ops

            RuntimeProject project = mgr
                .getProject(projectName, ResourceFilter.newBuilder().addResourceType(GlobalProps.RESOURCE_TYPE).build())
                .orElseThrow(() -> new ProjectNotFoundException(projectName));

            GlobalProps globalProps = ProjectUtil.decodeOrNull(
                GlobalProps.RESOURCE_TYPE,
                IgnitionGateway.get().createDeserializer(),
                GlobalProps.class,
                project
            );

            // A project with no decodable props is compared against an empty GlobalProps, so any
            // non-blank submitted value counts as a change.
            if (globalProps == null) {
                globalProps = GlobalProps.newInstance();
            }

            // Keep tag provider consistent if on EDGE, as the front end will not be dealing with it
            if (PlatformEdition.isEdge()) {
                projectConfigObj.tagProvider = globalProps.getDefaultSQLTagsProviderName();
            }

            // All three provider names are written together, even if only one of them differs.
            if (isGlobalPropsChanged(globalProps, projectConfigObj)) {
                globalProps.setDefaultSQLTagsProviderName(projectConfigObj.getTagProvider());
                globalProps.setAuthProfileName(projectConfigObj.getAuthProvider());
                globalProps.setDefaultDatasourceName(projectConfigObj.getDefaultDb());

                // An existing props resource is modified under its current signature; if none
                // exists, a create op is queued instead.
                Optional<ProjectResource> resOptional = project.getSingletonResource(GlobalProps.RESOURCE_TYPE);

                if (resOptional.isPresent()) {
                    ResourceSignature signature = resOptional.get().getResourceSignature();

                    changeOps.add(ChangeOperation.newModifyOp(globalProps.toResource(projectName), signature));
                } else {
                    log.warnf("Global props were deleted for project %s. Creating new props from config edit.", projectName);
                    changeOps.add(ChangeOperation.newCreateOp(globalProps.toResource(projectName)));
                }
            }

            if (changeOps.isEmpty()) {
                return createResponse(response, HTTP_CONFLICT, "No changes made");
            }

            try {
                mgr.push(changeOps);
                return createResponse(response, projectName);
            } catch (ProjectPushException e) {
                log.warn("Exception while pushing change ops", e);
                response.setStatus(HTTP_CONFLICT);

                return createResponse(response, HTTP_CONFLICT, "Project has changed since being loaded.");
            }
        } catch (IOException e) {
            log.warn("Exception while reading response", e);
            return createResponse(response, HTTP_CONFLICT, "Response can not be read.");
        } catch (ProjectNotFoundException e) {
            log.warn("Error getting project: " + projectName, e);
            return createResponse(response, HTTP_GONE, "Error getting project: " + projectName);
        } catch (Exception ignored) {
            return createResponse(response, HTTP_CONFLICT, "Response can not be read.");
        }
    }

    /**
     * Did any of the stored global props change as the result of the user's config page edit?
     * @param globalProps stored global props
     * @param configObj config page edit modeled in memory
     * @return true if any global props changed
     */
    private static boolean isGlobalPropsChanged(GlobalProps globalProps, ProjectConfigObj configObj) {
        // Names are compared ignoring case, so a stored "Default" against a submitted "default" is
        // not a change. equalsIgnoreCase(null, "") is false, however, so a stored null against the
        // "" that an accessor returns for an omitted field does count as a change.
        return !StringUtils.equalsIgnoreCase(globalProps.getDefaultSQLTagsProviderName(), configObj.getTagProvider()) ||
            !StringUtils.equalsIgnoreCase(globalProps.getAuthProfileName(), configObj.getAuthProvider()) ||
            !StringUtils.equalsIgnoreCase(globalProps.getDefaultDatasourceName(), configObj.getDefaultDb());
    }

    /**
     * Returns true only when the project was actually deleted. Checks run in order: master node,
     * no child projects, then delete permission from the project's global props and the session
     * user's roles. Every refusal or error returns false and is logged, but no response body is
     * written.
     */
    private static boolean deleteProject(
        @Nonnull RequestContext request,
        HttpServletResponse response,
        String projectName
    ) {
        if (!request.getGatewayContext().getRedundancyManager().isMaster()) {
            // Only the master node may modify projects.
            return false;
        }

        ProjectManager mgr = request.getGatewayContext().getProjectManager();

        // A project that any other manifest names as its parent is refused.
        if (!projectIsLeaf(projectName, mgr)) {
            log.errorf("Cannot delete project \"%s\": Project is the parent of existing project(s)", projectName);
            return false;
        }

        // With no session or no web-auth user, the user is empty, which means an empty role list
        // for the permission check and "unauthenticated" in the log.
        Optional<WebAuthUser> optUser = WicketAccessControl.getWicketSession(request).map(IgnitionSession::getUser)
            .flatMap(WebAuthUserContext::getWebAuthUser);
        // Starts as true, so a project whose global props decode to null is deletable without any
        // role check.
        boolean canDelete = true;

        try {
            RuntimeProject project = mgr
                .getProject(projectName, ResourceFilter.newBuilder().addResourceType(GlobalProps.RESOURCE_TYPE).build())
                .orElseThrow(() -> new ProjectNotFoundException(projectName));

            try {
                GlobalProps props = ProjectUtil.decodeOrNull(
                    GlobalProps.RESOURCE_TYPE,
                    IgnitionGateway.get().createDeserializer(),
                    GlobalProps.class,
                    project
                );

                if (props != null) {
                    canDelete = DesignerPermissionUtil
                        .canDeleteProject(
                            props,
                            optUser.map(WebAuthUser::getRoles).orElse(ImmutableList.of())
                        );
                }
            } catch (Exception e) {
                log.warnf("Unable to verify delete permissions for project %s", projectName, e);
                canDelete = false;
            }
        } catch (ProjectNotFoundException e) {
            log.warnf("Project %s not found to delete", projectName, e);
            return false;
        }

        if (!canDelete) {
            log.errorf(
                "Cannot delete project \"%s\": User \"%s\" does not have required permissions",
                projectName,
                optUser.map(WebAuthUser::getUserName).orElse("unauthenticated")
            );
            return false;
        }

        log.tracef("Deleting project %s", projectName);

        try {
            mgr.deleteProject(projectName);
            return true;
        } catch (IOException e) {
            log.warnf("Disk error while deleting project %s", projectName, e);
            return false;
        } catch (ProjectNotFoundException e) {
            log.warnf("Project %s not found to delete", projectName, e);
            return false;
        }
    }

    /**
     * True when no manifest has projectName as its parent, matched exactly and case-sensitively.
     * For example, if project B has parent "A", then projectIsLeaf("A", mgr) is false.
     */
    private static boolean projectIsLeaf(String projectName, ProjectManager mgr) {
        return mgr.getProjectManifests().values().stream().noneMatch(m -> projectName.equals(m.getParent()));
    }

    /**
     * Adds the name text field to the main category. The validator requires a letter or underscore
     * first and then only letters, digits or underscores, so "_line1" passes and "1line" fails.
     */
    private static JsonObject addProjectName(JsonObject form, String projectName) {
        return ReactEditForm.put(
            form,
            BundleUtil.i18n("ProjectRecord.Category.Main"),
            Lists.newArrayList(
                ReactEditForm.Field.newBuilder()
                    .id(NAME_KEY)
                    .name(BundleUtil.i18n("Config.Project.Manage.Name"))
                    .type(ReactEditForm.Field.Type.TEXT_FIELD.toString())
                    .value(new JsonPrimitive(projectName))
                    .validatorPattern("[A-Za-z_][A-Za-z0-9_]*")
                    .build()
            )
        );
    }

    /**
     * Adds the description, title, enabled and (off Edge) inheritable fields to the main category,
     * then a connection category of dropdowns filled from the project's global props. For a blank
     * name those values stay null, so the dropdowns start unselected.
     */
    private static JsonObject addProjectManifest(
        JsonObject form,
        String projectName,
        ProjectManifest manifest,
        GatewayContext context
    ) {
        String mainCategoryName = BundleUtil.i18n("ProjectRecord.Category.Main");
        String connCategoryName = BundleUtil.i18n("Config.Project.Manage.GlobalPropEditor.Title");
        List<JsonObject> mainFields = new LinkedList<>();

        mainFields.add(
            ReactEditForm.Field.newBuilder()
                .id(DESC_KEY)
                .name(BundleUtil.i18n("Config.Project.Manage.Description.Name"))
                .type(ReactEditForm.Field.Type.TEXT_AREA.toString())
                .value(new JsonPrimitive(manifest.getDescription()))
                .build()
        );

        mainFields.add(
            ReactEditForm.Field.newBuilder()
                .id(TITLE_KEY)
                .name(BundleUtil.i18n("Config.Project.Manage.Title.Name"))
                .description(BundleUtil.i18n("Config.Project.Manage.Title.Desc"))
                .type(ReactEditForm.Field.Type.TEXT_FIELD.toString())
                .value(new JsonPrimitive(manifest.getTitle()))
                .build()
        );

        mainFields.add(
            ReactEditForm.Field.newBuilder()
                .id(ENABLED_KEY)
                .name(BundleUtil.i18n("Config.Project.Manage.Enabled.Name"))
                .description(BundleUtil.i18n("Config.Project.Manage.Enabled.Desc"))
                .type(ReactEditForm.Field.Type.CHECKBOX.toString())
                .value(new JsonPrimitive(manifest.isEnabled()))
                .build()
        );

        // The inheritable checkbox is left out when PlatformEdition.isEdge() is true.
        if (!PlatformEdition.isEdge()) {
            mainFields.add(
                ReactEditForm.Field.newBuilder()
                    .id(INHERITABLE_KEY)
                    .name(BundleUtil.i18n("Config.Project.Manage.Inheritable.Name"))
                    .description(BundleUtil.i18n("Config.Project.Manage.Inheritable.Desc"))
                    .type(ReactEditForm.Field.Type.CHECKBOX.toString())
                    .value(new JsonPrimitive(manifest.isInheritable()))
                    .build()
            );
        }

        // ReactEditForm.put is called again for the same main category in addProjectName and
        // addParentName, so all three calls feed that one category of the form.
        form = ReactEditForm.put(form, mainCategoryName, mainFields);


        JsonPrimitive authValue = null;
        JsonPrimitive dbValue = null;
        JsonPrimitive tagValue = null;

        if (StringUtils.isNotBlank(projectName)) {
            GlobalProps globalProps;

            try {
                globalProps = context.getProjectManager().getProjectProps(projectName);
            } catch (ProjectNotFoundException impossible) {
                return form;
            }

            if (globalProps.getAuthProfileName() != null) {
                authValue = new JsonPrimitive(globalProps.getAuthProfileName());
            }

            if (globalProps.getDefaultDatasourceName() != null) {
                dbValue = new JsonPrimitive(globalProps.getDefaultDatasourceName());
            }

            if (globalProps.getDefaultSQLTagsProviderName() != null) {
                tagValue = new JsonPrimitive(globalProps.getDefaultSQLTagsProviderName());
            }
        }

        // Only the auth dropdown is offered without an empty choice; the datasource and tag
        // provider dropdowns below add one through includeNullOption.
        List<JsonObject> connectionFields = new LinkedList<>();

        connectionFields.add(
            ReactEditForm.Field.newBuilder()
                .id(AUTH_PROV_KEY)
                .name(BundleUtil.i18n("Config.Project.Manage.GlobalPropEditor.AuthProfile.FieldTitle"))
                .description(BundleUtil.i18n("Config.Project.Manage.GlobalPropEditor.AuthProfile.FieldDesc"))
                .type(ReactEditForm.Field.Type.DROPDOWN.toString())
                .options(getAuthProfileOptions())
                .value(authValue)
                .build()
        );

        // On Edge, only the auth profile dropdown is shown; the datasource and tag provider
        // dropdowns are left out.
        if (!PlatformEdition.isEdge()) {
            connectionFields.add(
                ReactEditForm.Field.newBuilder()
                    .id(DB_KEY)
                    .name(BundleUtil.i18n("Config.Project.Manage.GlobalPropEditor.Datasource.FieldTitle"))
                    .description(BundleUtil.i18n("Config.Project.Manage.GlobalPropEditor.Datasource.FieldDesc"))
                    .type(ReactEditForm.Field.Type.DROPDOWN.toString())
                    .options(getDatasourceNames(context))
                    .includeNullOption()
                    .value(dbValue)
                    .build()
            );

            connectionFields.add(
                ReactEditForm.Field.newBuilder()
                    .id(TAG_PROV_KEY)
                    .name(BundleUtil.i18n("Config.Project.Manage.GlobalPropEditor.TagProvider.FieldTitle"))
                    .description(BundleUtil.i18n("Config.Project.Manage.GlobalPropEditor.TagProvider.FieldDesc"))
                    .type(ReactEditForm.Field.Type.DROPDOWN.toString())
                    .options(context.getTagManager().getTagProviderNames())
                    .includeNullOption()
                    .value(tagValue)
                    .build()
            );
        }

        form = ReactEditForm.put(form, connCategoryName, connectionFields);

        return form;
    }

    /**
     * Builds the parent dropdown from all project names, minus the project itself, its descendants
     * and every name that InheritanceUtil reports as an invalid parent. The current parent is kept
     * selectable even when it was removed.
     */
    private static JsonObject addParentName(
        @Nonnull JsonObject form, String projectName, String defaultValue, @Nonnull GatewayContext context
    ) {
        ProjectManager manager = context.getProjectManager();

        List<String> possibleParents = new ArrayList<>(manager.getProjectNames());

        Map<String, ProjectManifest> manifests = manager.getProjectManifests();

        List<NamedManifest> namedManifests = manifests
            .entrySet()
            .stream()
            .map(entry -> new NamedManifest(entry.getKey(), entry.getValue()))
            .collect(Collectors.toList());

        // So that the same projectName isn't listed at all anywhere.
        possibleParents.remove(projectName);

        // Dropping descendants means a project cannot pick a project below it in the inheritance
        // tree as its parent.
        Set<NamedManifest> descendants = InheritanceUtil.getDescendants(namedManifests, projectName);

        for (NamedManifest descendant : descendants) {
            possibleParents.remove(descendant.getName());
        }

        Set<String> invalidParents = InheritanceUtil.getInvalidParents(manifests);

        for (String invalidParent : invalidParents) {
            possibleParents.remove(invalidParent);
        }

        List<String> invalidProjectNameOptions = null;

        // If the current parent was filtered out, it is appended back and also listed as an
        // invalid option. For example, editing B whose parent X is an invalid parent gives options
        // ending in X and invalidOptions [X]. When the parent is still valid, invalidOptions stays
        // null.
        if (StringUtils.isNotBlank(defaultValue) && !possibleParents.contains(defaultValue)) {
            invalidProjectNameOptions = new ArrayList<>();
            invalidProjectNameOptions.add(defaultValue);
            possibleParents.add(defaultValue);
        }

        return ReactEditForm.put(
            form,
            BundleUtil.i18n("ProjectRecord.Category.Main"),
            List.of(
                ReactEditForm.Field.newBuilder()
                    .id(PARENT_KEY)
                    .name(BundleUtil.i18n("Config.Project.Manage.Parent"))
                    .description(BundleUtil.i18n("Config.Project.Manage.Parent.Desc"))
                    .type(ReactEditForm.Field.Type.DROPDOWN.toString())
                    .invalidOptions(invalidProjectNameOptions)
                    .options(possibleParents)
                    .includeNullOption()
                    .value(new JsonPrimitive(defaultValue))
                    .build()
            )
        );
    }

    /**
     * Returns datasource names sorted in natural String order. A null or empty datasource list
     * yields an empty list rather than null.
     */
    @Nonnull
    private static List<String> getDatasourceNames(GatewayContext context) {
        List<Datasource> datasources = context.getDatasourceManager().getDatasources();

        if (datasources == null || datasources.isEmpty()) {
            return Collections.emptyList();
        }

        return datasources.stream()
            .map(DatasourceMeta::getName)
            .sorted()
            .collect(Collectors.toList());
    }

    /**
     * Lists user source profile names through a read-only query ordered ascending by name, so the
     * dropdown shows them in that order.
     */
    private static List<String> getAuthProfileOptions() {
        List<UserSourceProfileRecord> records = IgnitionGateway.get().getPersistenceInterface().query(
            new SQuery<>(UserSourceProfileRecord.META, SQueryMode.SREAD_ONLY).ascending(UserSourceProfileRecord.Name)
        );

        return records.stream().map(UserSourceProfileRecord::getName).collect(Collectors.toList());
    }

    /**
     * Success shortcut: status 200 with "status": "Success".
     */
    private String createResponse(HttpServletResponse res, @Nullable String msg) {
        return createResponse(res, HTTP_OK, msg);
    }

    /**
     * Sets the HTTP status and returns the matching JSON body. For example, createResponse(res,
     * 409, "No changes made") sets 409 and returns {"status":"Error","message":"No changes made"}.
     * Any code other than 200 counts as an error, and a null msg leaves out the message member.
     */
    private String createResponse(HttpServletResponse res, int sc, @Nullable String msg) {
        JsonObject resBody = new JsonObject();
        res.setStatus(sc);

        if (sc == HTTP_OK) {
            resBody.add("status", new JsonPrimitive("Success"));
        } else {
            resBody.add("status", new JsonPrimitive("Error"));
        }

        if (msg != null) {
            resBody.add("message", new JsonPrimitive(msg));
        }

        return gson.toJson(resBody);
    }

    /**
     * On the first call, the Edge project name is read from the gateway's Edge system properties,
     * and a listener is registered that overwrites the cached value on each record update. While
     * the read value is null, each call reads the properties again, but the listener is still
     * registered only once.
     */
    private String getEdgeProjectName(GatewayContext context) {
        synchronized (edgeProjectNameLock) {
            if (edgeProjectName == null) {
                edgeProjectName = context.getEdgeSystemProperties().getEdgeProjectName();

                if (edgePropsListener == null) {
                    edgePropsListener = new RecordListenerAdapter<>() {
                        public void recordUpdated(EdgeSystemPropertiesRecord record) {
                            edgeProjectName = record.getEdgeProjectName();
                        }
                    };

                    EdgeSystemPropertiesRecord.META.addRecordListener(edgePropsListener);
                }
            }

            return edgeProjectName;
        }
    }

    /**
     * Gson target for posted project forms. Any member missing from the JSON stays null, and the
     * accessors below replace null with "" or true.
     */
    private static class ProjectConfigObj {
        private String name;
        private String description;
        private String title;
        private Boolean enabled;
        private String parent;
        private Boolean inheritable;
        private String defaultDb;
        private String tagProvider;
        private String authProvider;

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
         * An omitted enabled defaults to true.
         */
        public Boolean getEnabled() {
            return ObjectUtils.defaultIfNull(enabled, true);
        }

        public String getParent() {
            return StringUtils.defaultString(parent);
        }

        /**
         * An omitted inheritable defaults to true here, while getManifestUpdate uses false for the
         * same case off Edge.
         */
        public Boolean getInheritable() {
            return ObjectUtils.defaultIfNull(inheritable, true);
        }

        public String getDefaultDb() {
            return StringUtils.defaultString(defaultDb);
        }

        public String getTagProvider() {
            return StringUtils.defaultString(tagProvider);
        }

        public String getAuthProvider() {
            return StringUtils.defaultString(authProvider);
        }

        /**
         * Builds a manifest purely from the accessor defaults, with no original manifest to fall
         * back on.
         */
        ProjectManifest getManifest() {
            return new ProjectManifest(
                getTitle(),
                getDescription(),
                getEnabled(),
                getInheritable(),
                getParent()
            );
        }

        /**
         * Builds the manifest an edit would produce. Each omitted field takes a fixed default, not
         * the original's value: "" for title, description and parent, true for enabled, and false
         * for inheritable. For example, a body with only a title gives an enabled, non-inheritable
         * manifest with no parent.
         */
        ProjectManifest getManifestUpdate(@Nonnull ProjectManifest original) {
            String defaultTitle = "";
            String defaultDescription = "";
            String defaultParent = "";
            boolean defaultEnabled = true;
            boolean defaultInheritable = false;

            if (PlatformEdition.isEdge()) {
                // On EDGE, missing parent and inheritable values fall back to the original manifest.
                defaultParent = original.getParent();
                defaultInheritable = original.isInheritable();
            }

            return new ProjectManifest(
                StringUtils.defaultString(title, defaultTitle),
                StringUtils.defaultString(description, defaultDescription),
                ObjectUtils.defaultIfNull(enabled, defaultEnabled),
                ObjectUtils.defaultIfNull(inheritable, defaultInheritable),
                StringUtils.defaultString(parent, defaultParent)
            );
        }
    }
}
