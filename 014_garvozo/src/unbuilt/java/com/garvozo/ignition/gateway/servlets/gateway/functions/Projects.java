/*
 * Exposes project operations to remote clients as gateway functions. These cover listing names and
 * manifests, comparing, pulling and pushing project changes, creating projects or saving them
 * under a new name, copying resources into other projects, and serving a project as JSON. Each
 * public function takes the gateway context, the caller's HTTP session and the session's project
 * name as its first arguments. The private permission checks read the "authUser" session attribute
 * and run before anything is written. Successful pushes notify other designer sessions on the same
 * project and, when the project has an audit profile, write an audit record. ProjectChangeMonitor
 * is stored on a session and turns project-manager events into client notifications.
 */
package com.garvozo.ignition.gateway.servlets.gateway.functions;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.Lists;
import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.auth.strategy.AuthenticationStrategy;
import com.garvozo.ignition.common.gateway.messages.ProjectResourceXfer;
import com.garvozo.ignition.common.gateway.messages.ProjectUpdate;
import com.garvozo.ignition.common.gateway.messages.ResourceInsertionResponse;
import com.garvozo.ignition.common.project.ChangeOperation;
import com.garvozo.ignition.common.project.DesignerPermissionUtil;
import com.garvozo.ignition.common.project.GlobalProps;
import com.garvozo.ignition.common.project.Project;
import com.garvozo.ignition.common.project.ProjectDiff;
import com.garvozo.ignition.common.project.ProjectInvalidException;
import com.garvozo.ignition.common.project.ProjectListener;
import com.garvozo.ignition.common.project.ProjectManifest;
import com.garvozo.ignition.common.project.ProjectNotFoundException;
import com.garvozo.ignition.common.project.ProjectPullException;
import com.garvozo.ignition.common.project.ProjectPushException;
import com.garvozo.ignition.common.project.ProjectSnapshot;
import com.garvozo.ignition.common.project.RuntimeProject;
import com.garvozo.ignition.common.project.RuntimeProjectJsonSerializer;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.ResourceUtil;
import com.garvozo.ignition.designer.concurrency.DesignerProjectUpdate;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.audit.AuditAction;
import com.garvozo.ignition.gateway.audit.AuditContext;
import com.garvozo.ignition.gateway.audit.AuditProfile;
import com.garvozo.ignition.gateway.audit.AuditRecord;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.event.DesignerResourceSessionEvent;
import com.garvozo.ignition.gateway.model.EdgeSystemPropertiesRecord;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.SystemPropertiesRecord;
import com.garvozo.ignition.gateway.project.ProjectManager;
import com.garvozo.ignition.gateway.project.ResourceFilter;
import com.garvozo.ignition.gateway.quickstart.QuickStartStep;
import com.garvozo.ignition.gateway.servlets.AbstractSessionLifecycleAttribute;
import com.garvozo.ignition.gateway.servlets.GWSession;
import com.garvozo.ignition.gateway.servlets.Gateway;
import com.garvozo.ignition.gateway.servlets.gateway.AbstractGatewayFunction;
import com.garvozo.ignition.gateway.servlets.gateway.GatewayFunction;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;

/**
 * Stateless apart from the logger, so one instance can serve concurrent calls; all per-caller
 * state lives in the HttpSession passed to each function.
 */
public class Projects extends AbstractGatewayFunction {

    /**
     * Logs successful resource sends and push notifications; error paths write to named system
     * loggers instead.
     */
    private final LoggerEx log = LoggerEx.newBuilder().build("gateway.Projects");

    public Projects() {
    }

    /**
     * Builds a map from project name to manifest; a project that is missing or fails validate()
     * gives an empty Optional and is left out rather than causing an error.
     */
    @GatewayFunction
    public Map<String, ProjectManifest> getValidProjectManifests(GatewayContext context,
                                                                 HttpSession session,
                                                                 String projectName) {
        ProjectManager projectManager = context.getProjectManager();

        // flatMap over Optional.stream() drops absent or invalid projects, so the map holds only
        // projects that validate at call time.
        return projectManager.getProjectNames()
            .stream()
            .flatMap(name -> projectManager.getProject(name)
                .flatMap(RuntimeProject::validate)
                .stream())
            .collect(Collectors.toMap(RuntimeProject::getName, RuntimeProject::getManifest));
    }

    /**
     * Returns the manager's name list directly, whether or not each project validates; compare
     * getValidProjectManifests, which filters.
     */
    @GatewayFunction
    public List<String> getProjectNames(GatewayContext context,
                                        HttpSession session,
                                        String projectName) {
        ProjectManager projectMgr = context.getProjectManager();

        return projectMgr.getProjectNames();
    }

    /**
     * Copies the caller's project under a new name using the resources the client sends; the
     * caller must be allowed both to edit the old project and to create projects.
     */
    @GatewayFunction
    public String saveAs(GatewayContext context,
                         HttpSession session,
                         String oldProjectName,
                         String newProjectName,
                         ProjectManifest manifest,
                         List<ProjectResource> resources) throws Exception {

        // Edit rights are checked first, so a caller lacking both rights gets the edit message
        // rather than the create message.
        if (!canEditProject(context, session, oldProjectName)) {
            throw new GatewayFunctionException(HttpServletResponse.SC_FORBIDDEN, "Not authorized to edit project.");
        }

        if (!canCreateProject(context, session)) {
            throw new GatewayFunctionException(HttpServletResponse.SC_FORBIDDEN, "Not authorized to create projects.");
        }

        // Keeps only resources owned by the old project, which drops resources that belong to
        // other projects, and rebinds each kept copy to the new name. For example, resources owned
        // by "A" and "Base" with oldProjectName "A" yield only the "A" ones, renamed to
        // newProjectName.
        List<ProjectResource> modifiedResources =
            resources.stream()
                .filter(r -> Objects.equals(r.getProjectName(), oldProjectName))
                .map(r -> r.toBuilder().setProjectName(newProjectName).build())
                .collect(Collectors.toList());

        // The "_%s" format is passed to createProjectSafe, and the name string it returns goes
        // back to the caller.
        return context.getProjectManager().createProjectSafe(newProjectName, manifest, modifiedResources, "_%s");
    }

    /**
     * The project is looked up by the snapshot's own project name, not by the session's
     * projectName argument.
     */
    @GatewayFunction
    public ProjectDiff getDiff(GatewayContext context,
                               HttpSession session,
                               String projectName,
                               RuntimeProject.EffectiveProjectSnapshot snapshot)
        throws GatewayFunctionException {

        // Missing project, invalid project and diff failures all end up in the single catch below.
        try {
            RuntimeProject p = context.getProjectManager()
                .getProject(snapshot.getProjectName())
                .orElseThrow(() -> new ProjectNotFoundException(snapshot.getProjectName()))
                .validateOrThrow();

            return p.diff(snapshot);
        } catch (Exception e) {
            // Every failure, including not-found, is reported as HTTP 500 with the cause attached.
            throw new GatewayFunctionException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unable to load project diff.", e);
        }
    }

    /**
     * Hands the client's snapshots straight to the project manager and returns the resulting
     * absolute diffs; there is no permission check here.
     */
    @GatewayFunction
    public List<ProjectDiff.AbsoluteDiff> pull(GatewayContext context,
                                               HttpSession session,
                                               String projectName,
                                               List<ProjectSnapshot> snapshots)
        throws GatewayFunctionException {

        try {
            return context.getProjectManager().pull(snapshots);
        } catch (ProjectPullException e) {
            // Pull failures are reported with status 501 and the exception message appended to the
            // text.
            throw new GatewayFunctionException(
                HttpServletResponse.SC_NOT_IMPLEMENTED,
                String.format("Unable to pull project snapshots: %s", e.getMessage()),
                e);
        }
    }

    /**
     * Applies the client's change operations to the project. The caller must pass the edit check,
     * and a caller without protected-resource rights may not modify any resource that is currently
     * restricted.
     */
    @GatewayFunction
    public void push(GatewayContext context,
                     HttpSession session,
                     String projectName,
                     List<ChangeOperation> diffs) throws GatewayFunctionException, ProjectNotFoundException {

        // canEditProject throws ProjectNotFoundException for an unknown project, and this method
        // declares that exception instead of wrapping it.
        if (!canEditProject(context, session, projectName)) {
            throw new GatewayFunctionException(HttpServletResponse.SC_FORBIDDEN, "Not authorized to edit project.");
        }

        // The restricted-resource scan only runs for callers without protected-resource rights, so
        // callers who have them skip loading the project.
        if (!canEditProtectedResources(context, session, projectName)) {
            RuntimeProject project;

            try {
                project = context.getProjectManager()
                    .getProject(projectName)
                    .orElseThrow(() -> new ProjectNotFoundException(projectName))
                    .validateOrThrow();
            } catch (ProjectInvalidException e) {
                throw new GatewayFunctionException(
                    HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "Unable to push project changes.",
                    e);
            }

            // Only MODIFY operations are checked, by resolving each one's path against the
            // project's current resources; create operations are never tested for restriction
            // here.
            boolean changesProtected =
                diffs.stream()
                    .filter(op -> op.getOperationType().equals(ChangeOperation.OperationType.MODIFY))
                    .map(ChangeOperation.ModifyResourceOperation.class::cast)
                    .map(ChangeOperation.ModifyResourceOperation::getResource)
                    .map(r -> project.getResource(r.getResourcePath()))
                    .map(Optional::get)
                    .anyMatch(ProjectResource::isRestricted);

            // One restricted target rejects the whole batch before anything is pushed.
            if (changesProtected) {
                throw new GatewayFunctionException(HttpServletResponse.SC_FORBIDDEN,
                    "Not authorized to edit protected resources.");
            }
        }

        // The push comes before notification and audit, so other sessions and the audit log only
        // hear about changes that were applied.
        try {
            context.getProjectManager().push(diffs);
            // The cast assumes the HttpSession object is also a ClientReqSession; the caller's own
            // session is removed from the recipient list inside.
            sendProjectUpdateNotification(context, projectName, (ClientReqSession) session, diffs);

            // User and host come from session attributes and may be null; they are recorded as
            // they are.
            String user = (String) session.getAttribute("userName");
            String host = (String) session.getAttribute("remoteHost");
            audit(context, projectName, AuditAction.Save, user, host);
        } catch (ProjectPushException e) {
            // Push conflicts map to status 502 so the client can tell them apart from other
            // failures, which map to 500.
            throw new GatewayFunctionException(502, "Unable to push project changes due to conflicts.", e);
        } catch (Exception ex) {
            throw new GatewayFunctionException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                "Unable to push project changes.",
                ex);
        }
    }

    /**
     * Forwards a batch of change operations to every other session on the same project as one
     * notification.
     */
    private void sendProjectUpdateNotification(GatewayContext context,
                                               String projectName,
                                               ClientReqSession session,
                                               List<ChangeOperation> diffs) {
        // sessions of type 2 (designers) that have this project open
        List<ClientReqSession> sessions = context.getGatewaySessionManager()
            .findSessions(2)
            .stream()
            .filter(s -> projectName.equals(s.getAttribute("projectName")))
            .collect(Collectors.toList());

        // remove the source session
        sessions.remove(session);

        // Skips building the update when no other session is on the project.
        if (!sessions.isEmpty()) {
            DesignerProjectUpdate update = new DesignerProjectUpdate(diffs);

            // An update built from the operations may still be empty; in that case nothing is
            // sent.
            if (!update.isEmpty()) {
                log.debugf("Sending project update notification: notifying %d sessions of %d resource changes",
                    sessions.size(), update.size());

                // Every recipient is handed the same update object.
                sessions.forEach(s -> s.addNotification(
                    "ignition",
                    "designer-concurrency-project-update",
                    update));
            }
        }
    }

    /**
     * Role-based check: the property holds a comma-separated role list, for example "Admin,Dev"
     * becomes ["Admin", "Dev"], and entries are not trimmed. A blank property gives an empty list,
     * and DesignerPermissionUtil decides what that means.
     */
    private static boolean canCreateProject(AuthenticatedUser user, GatewayContext context) {
        SystemPropertiesRecord props = context.getSystemProperties();

        String rolesStr = props.getString(SystemPropertiesRecord.CreateProjectRoleName);
        List<String> reqRoles = StringUtils.isBlank(rolesStr) ? Lists.newArrayList() : Arrays.asList(rolesStr.split(","));
        return DesignerPermissionUtil.canCreateProject(reqRoles, user);
    }

    /**
     * Security-level check used when designers sign in through an identity provider; the decision
     * rests only on the configured create-project permissions.
     */
    private static boolean canCreateProject(ImmutableCollection<SecurityLevelConfig> securityLevels, GatewayContext context) {
        SystemPropertiesRecord props = context.getSystemProperties();
        PermissionsConfig createProjectPermissions = props.getCreateProjectPermissions();

        return createProjectPermissions.isAuthorized(securityLevels);
    }

    /**
     * Chooses between the two checks above. A designer session under the IDENTITY_PROVIDER
     * strategy uses security levels, and every other session uses the user's roles.
     */
    private static boolean canCreateProject(GatewayContext context, HttpSession session) {
        ClientReqSession.User clientUser = (ClientReqSession.User) session.getAttribute("authUser");

        // Assumes "authUser" is set on the session; it is dereferenced without a null check.
        if (Gateway.isSessionDesigner(session) && AuthenticationStrategy.IDENTITY_PROVIDER.equals(context.getSystemProperties().getEnum(SystemPropertiesRecord.DesignerAuthStrategy))) {
            ImmutableCollection<SecurityLevelConfig> securityLevels = clientUser.getSecurityLevels();
            return canCreateProject(securityLevels, context);
        }

        // When the session has no user, null is passed on and DesignerPermissionUtil decides the
        // result.
        AuthenticatedUser user = (AuthenticatedUser) clientUser.getUser().orElse(null);
        return canCreateProject(user, context);
    }

    /**
     * True only for a designer session whose user may save the project per its global props;
     * throws ProjectNotFoundException when the project has no props.
     */
    private static boolean canEditProject(GatewayContext context,
                                          HttpSession session,
                                          String projectName) throws ProjectNotFoundException {

        ClientReqSession.User clientUser = (ClientReqSession.User) session.getAttribute("authUser");
        // The user may be null here, and canSaveProject receives it as is.
        AuthenticatedUser user = (AuthenticatedUser) clientUser.getUser().orElse(null);

        GlobalProps props = context.getProjectManager().getProjectProps(projectName);

        // The props lookup runs before the designer check, so a non-designer session asking about
        // an unknown project still gets the exception.
        return Gateway.isSessionDesigner(session) && DesignerPermissionUtil.canSaveProject(props, user);
    }

    /**
     * Like canEditProject, but also requires a non-null user and protected-resource rights from
     * the project's props.
     */
    private static boolean canEditProtectedResources(GatewayContext context,
                                                     HttpSession session,
                                                     String projectName) throws ProjectNotFoundException {

        ClientReqSession.User clientUser = (ClientReqSession.User) session.getAttribute("authUser");
        AuthenticatedUser user = (AuthenticatedUser) clientUser.getUser().orElse(null);

        GlobalProps props = context.getProjectManager().getProjectProps(projectName);

        return Gateway.isSessionDesigner(session)
                && user != null
                && DesignerPermissionUtil.canEditProtectedResources(props, user);
    }

    /**
     * Lists names from the manifest map's keys, copied into a new mutable list.
     */
    @GatewayFunction
    public List<String> list(GatewayContext context,
                             HttpSession session,
                             String projectName) {

        return new ArrayList<>(context.getProjectManager().getProjectManifests().keySet());
    }

    /**
     * Copies the given resources into each target project. Each target is handled separately, with
     * its own permission check and its own push, so one failing target does not stop the rest.
     */
    @GatewayFunction
    public ResourceInsertionResponse insertResources(GatewayContext context,
                                                     HttpSession session,
                                                     String projectName, // the project the resources are sent from
                                                     List<String> targetProjectNames, // the projects to insert the resources into
                                                     List<ProjectResourceXfer> resources) {

        // Only designer sessions may send resources; other sessions get an error response instead
        // of an exception.
        if (!Gateway.isSessionDesigner(session)) {
            return ResourceInsertionResponse.error("Not a designer session.");
        }

        try {
            ProjectManager projectManager = context.getProjectManager();

            ClientReqSession.User clientUser = (ClientReqSession.User) session
                .getAttribute("authUser");
            AuthenticatedUser user = (AuthenticatedUser) clientUser
                .getUser()
                .orElse(null);

            // Counts targets whose push succeeded; it is compared with the target count at the
            // end.
            int successCount = 0;

            for (String targetProjectName : targetProjectNames) {
                Project targetProject;
                try {
                    // A target that is missing or fails validation is logged and skipped, and it
                    // counts as a failure in the final result.
                    targetProject = projectManager.getProject(targetProjectName, 7)
                        .orElseThrow(() -> new ProjectNotFoundException(projectName))
                        .validateOrThrow();
                } catch (ProjectNotFoundException | ProjectInvalidException ignored) {
                    LogUtil.getSystemLogger("Projects.InsertResource").errorf("Project not found: \"%s\"", targetProjectName);
                    // Target project no longer exists or is invalid; skip it (it counts as not sent).
                    continue;
                }
                // Keeps only resources owned by the target project itself, keyed by path.
                // Inherited resources are left out, so an inserted resource that matches only an
                // inherited one is created locally rather than modifying it.
                Map<ResourcePath, ProjectResource> localTargetResources = targetProject.getAllResources()
                    .entrySet()
                    .stream()
                    .filter(r -> Objects.equals(targetProjectName, r.getKey().getProjectName()))
                    .collect(Collectors.toMap(e -> e.getKey().getResourcePath(), Map.Entry::getValue));

                // Throws ProjectNotFoundException if the target has no props; the outer catch
                // turns that into an error for the whole call.
                GlobalProps targetProps = projectManager.getProjectProps(targetProjectName);

                // Saving rights are checked per target; a refused target is logged and counted as
                // a failure.
                if (DesignerPermissionUtil.canSaveProject(targetProps, user)) {

                    List<ChangeOperation> changes = new ArrayList<>();

                    for (ProjectResourceXfer xfer : resources) {
                        // Each transfer is rebound to the target project before its path is looked
                        // up.
                        ProjectResource toInsert = xfer.getResource().copy(b -> b.setProjectName(targetProjectName));
                        ProjectResource existingResource = localTargetResources.get(toInsert.getResourcePath());

                        if (existingResource == null && !toInsert.getResourcePath().isModuleFolder()) {
                            // if we didn't find a resource on a case-sensitive basis, but a local (non-inherited)
                            // one is present on a case-insensitive basis, then adjust the resource to match the
                            // existing one.
                            ResourcePath destination = toInsert.getResourcePath().getParent();
                            String targetName = toInsert.getResourceName();

                            // Looks among the parent folder's children for a local resource whose
                            // name matches ignoring case, for example an incoming "Motor" against
                            // an existing "motor".
                            Optional<ProjectResource> caseMismatchedCollision = targetProject
                                .browse(destination)
                                .orElse(Collections.emptyList())
                                .stream()
                                .filter(resource -> localTargetResources.containsKey(resource.getResourcePath()))
                                .filter(resource -> resource.getResourceName().equalsIgnoreCase(targetName))
                                .findAny();
                            // On a match the incoming resource takes over the existing path, so
                            // the push modifies that resource instead of creating a second one
                            // whose name differs only in case.
                            if (caseMismatchedCollision.isPresent()) {

                                existingResource = caseMismatchedCollision.get();

                                toInsert = xfer.getResource()
                                    .copy(builder -> builder
                                        .setProjectName(targetProjectName)
                                        .setResourcePath(caseMismatchedCollision.get().getResourcePath())
                                    );
                            }

                        }


                        // An illegal name leaves the resource out of the changes; the target can
                        // still count as a success if the rest of its push succeeds.
                        if (!ResourceUtil.isLegalName(toInsert.getResourceName())) {
                            // Module-folder resources with illegal names are left out without
                            // logging.
                            if (!toInsert.getResourcePath().isModuleFolder()) {
                                LogUtil.getSystemLogger("Projects.InsertResource").errorf(
                                    "Resource %s cannot be inserted into %s - illegal name",
                                    toInsert.getResourceName(),
                                    toInsert.getResourcePath().getParent());
                            }
                        } else if (existingResource != null) {
                            // A modify is queued unless both sides are folders; a folder dropped
                            // on an existing folder queues nothing, so only its contents are
                            // applied.
                            if (!toInsert.isFolder() || !existingResource.isFolder()) {

                                boolean editableByUser = canEditProtectedResources(context, session, targetProjectName);

                                // Unrestricted resources are always overwritten, while restricted
                                // ones need protected-resource rights on this target.
                                if (!existingResource.isRestricted() || (existingResource.isRestricted() && editableByUser)) {

                                    // The existing signature goes with the modify so the push can
                                    // detect that the resource changed in the meantime.
                                    changes.add(ChangeOperation.newModifyOp(
                                        toInsert,
                                        existingResource.getResourceSignature()
                                    ));
                                } else {
                                    // The user lacks roles and the protected resource cannot be overwritten.
                                    LogUtil.getSystemLogger("Projects.InsertResource")
                                        .errorf("The user doesn't have required roles to overwrite the protected resource %s",
                                            toInsert.getResourceName());
                                }
                            } else {
                                // do nothing (ending up in this state means were trying to drop a folder over another folder that already exists, and merging the folder is all we're really trying to do)
                            }
                        } else {
                            // No local resource exists at the path, even after the
                            // case-insensitive search, so a create is queued.
                            changes.add(ChangeOperation.newCreateOp(toInsert));
                        }
                    }

                    // Pushes all changes for this target at once; a conflict is logged and only
                    // this target fails.
                    try {
                        projectManager.push(changes);
                        // Counted even when the change list is empty, provided the push does not
                        // throw.
                        successCount++;

                        String host = (String) session.getAttribute("remoteHost");
                        log.infof("Resource(s) sent from project \"%s\" by user \"%s\" at host \"%s\"",
                            projectName, clientUser.getUserName(), host);

                    } catch (ProjectPushException e) {
                        LogUtil.getSystemLogger("Projects.InsertResource").error("Conflict during push", e);
                    }
                } else {
                    LogUtil.getSystemLogger("Projects.InsertResource").error(
                        String.format("The user doesn't have required roles to save for project %s", targetProjectName));
                }

            }


            // Finished only when every target succeeded; with an empty target list, 0 equals 0 and
            // the result is finished.
            if (successCount == targetProjectNames.size()) {
                return ResourceInsertionResponse.finished();
            } else {
                return ResourceInsertionResponse.error(
                    "<html>One or more project resources weren't able to be sent - probably because of lack of permissions or a data/name conflict.<br>" +
                        "Check the <code>Projects.InsertResource</code> logger on the gateway for details.");
            }

        } catch (Exception ex) {
            // Any unexpected exception ends the whole call with its toString as the error message;
            // targets already pushed are not rolled back.
            LogUtil.getSystemLogger("Projects.InsertResource").error("Caught exception during resource send.", ex);
            return ResourceInsertionResponse.error(ex.toString());
        }
    }

    /**
     * Attaches a change monitor for projectName and scope to the session under a fixed attribute
     * name, so a second call replaces the first monitor.
     */
    @GatewayFunction
    public void addMonitor(GatewayContext context,
                           HttpSession session,
                           String sessionProjectName,
                           String projectName,
                           int scope) {
        // The monitor registers with the project manager in startup() and removes itself in
        // shutdown().
        session.setAttribute(ProjectChangeMonitor.ATTRIBUTE_NAME, new ProjectChangeMonitor(projectName, scope));
    }

    /**
     * Marks the session as working on projectName, records quick-start progress and optionally
     * writes a Login audit record.
     */
    @GatewayFunction
    public void setProject(GatewayContext context,
                           HttpSession session,
                           String sessionProjectName,
                           String projectName,
                           boolean audit) {

        try {
            // A rejected attribute value is ignored, so the quick-start and audit steps below
            // still run.
            session.setAttribute("projectName", projectName);
        } catch (IllegalArgumentException e) {
            // not fatal; continue
        }

        // Any call marks the designer quick-start step; the project step is marked only when the
        // project name is "samplequickstart".
        QuickStartStep.DESIGNER.markCompleted(context);
        if (projectName.equals("samplequickstart")) {
            QuickStartStep.PROJECT.markCompleted(context);
        }

        String user = (String) session.getAttribute("userName");
        String host = (String) session.getAttribute("remoteHost");


        // loadProject passes true and create passes false, so only loading a project is audited as
        // a login.
        if (audit) {
            audit(context, projectName, AuditAction.Login, user, host);
        }
    }

    /**
     * Returns the view roles required by another project, or an empty list if it has no props.
     */
    @GatewayFunction
    public List<String> getViewRoles(GatewayContext context,
                                     HttpSession session,
                                     String projectName,
                                     String projectToCheck) {
        try {
            // Reaches the project manager through the IgnitionGateway singleton rather than the
            // context argument.
            return IgnitionGateway.get()
                .getProjectManager()
                .getProjectProps(projectToCheck)
                .getRequiredViewRoles();
        } catch (ProjectNotFoundException e) {
            return Collections.emptyList();
        }
    }

    /**
     * Serializes a validated project to JSON and returns it as UTF-8 bytes; for designer sessions
     * it also switches the session to that project.
     */
    @GatewayFunction
    public byte[] loadProject(GatewayContext context,
                              HttpSession session,
                              String projectName,
                              String projectToLoad)
        throws GatewayFunctionException {

        try {
            RuntimeProject project = context.getProjectManager()
                .getProject(projectToLoad)
                .orElseThrow(() -> new ProjectNotFoundException(projectToLoad))
                .validateOrThrow();

            // Serialization comes before the session switch, so a failure here leaves the session
            // on its old project.
            String json = RuntimeProjectJsonSerializer.toJson(project);

            // Non-designer sessions only receive the bytes, and their session state is unchanged.
            if (Gateway.isSessionDesigner(session) && projectToLoad != null) {
                GWSession gwSession = (GWSession) session;
                setProject(context, session, projectName, projectToLoad, true);

                // The destroy event for the previous project is posted only when the session
                // already had one, and it comes before the sync for the new project.
                if (projectName != null) {
                    context.getEventBus().post(DesignerResourceSessionEvent.destroy(projectName, gwSession.getPublicId()));
                }
                context.getEventBus().post(DesignerResourceSessionEvent.sync(gwSession));
            }

            // Any failure above becomes a 500 whose text includes the cause's message.
            return json.getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new GatewayFunctionException(500, "Project loading failed. " + e.getMessage(), e);
        }
    }

    /**
     * Returns the raw data of the project's global-props singleton resource, or null when the
     * project is missing, invalid or has none.
     */
    @GatewayFunction
    public byte[] getGlobalProps(GatewayContext context,
                                 HttpSession session,
                                 String projectName,
                                 String projectToLoad)
        throws GatewayFunctionException {

        try {
            // The Optional chain absorbs not-found and invalid cases, so the catch only sees
            // errors thrown while reading.
            return context.getProjectManager()
                .getProject(projectToLoad)
                .flatMap(RuntimeProject::validate)
                .flatMap(project -> project.getSingletonResource(GlobalProps.RESOURCE_TYPE))
                .map(ProjectResource::getData)
                .orElse(null);
        } catch (Exception e) {
            throw new GatewayFunctionException(500, "Loading existing global props failed. " + e.getMessage(), e);
        }
    }

    /**
     * Creates a project from the supplied manifest and resources, checks that it loads and
     * validates, then switches designer sessions to it.
     */
    @GatewayFunction
    public void create(GatewayContext context,
                       HttpSession session,
                       String projectName,
                       String newProjectName,
                       ProjectManifest manifest,
                       List<ProjectResource> resources)
        throws GatewayFunctionException {

        if (!canCreateProject(context, session)) {
            throw new GatewayFunctionException(HttpServletResponse.SC_FORBIDDEN, "Not authorized to create projects.");
        }

        try {
            // Unlike saveAs, resources are passed unchanged and the exact name is used.
            context.getProjectManager().createProject(newProjectName, manifest, resources);

            // Re-reads the new project so a missing or invalid result fails the call with 500; the
            // project created above is not removed.
            context.getProjectManager().getProject(newProjectName)
                .orElseThrow(() -> new ProjectNotFoundException(newProjectName))
                .validateOrThrow();

            // setProject is called without auditing, so creating a project writes no Login record.
            if (Gateway.isSessionDesigner(session)) {
                setProject(context, session, projectName, newProjectName, false);
            }
        } catch (Exception e) {
            throw new GatewayFunctionException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
        }
    }

    /**
     * Returns the edge project name from the edge system properties; the session and project
     * arguments are not used.
     */
    @GatewayFunction
    public String getEdgeProjectName(GatewayContext context,
                                     HttpSession session,
                                     String projectName) {
        EdgeSystemPropertiesRecord record = context.getEdgeSystemProperties();
        return record.getEdgeProjectName();
    }

    /**
     * Writes one audit record for an action on a project. It does nothing when the project name is
     * null or the project has no audit profile, and an audit failure is logged rather than thrown.
     */
    private static void audit(GatewayContext context, String projectName, AuditAction action, String actor, String actorHost) {
        if (projectName != null) {
            AuditProfile audit = context.getAuditManager().getProfileForProject(projectName);
            if (audit != null) {
                // Falls back to the UNKNOWN context when the audit manager has none, so a record
                // is still built.
                AuditContext auditContext = context.getAuditManager().getAuditContext().orElseGet(AuditContext.UNKNOWN);

                // The originating system is the context path extended by "project" and the project
                // name.
                AuditRecord record = auditContext.toRecordBuilder()
                    .setAction(action.toString())
                    .setActionTarget(projectName)
                    .setActor(actor)
                    .setActorHost(actorHost)
                    .setOriginatingContext(2)
                    .setOriginatingSystem(auditContext.getPath().extend("project", projectName).toString())
                    .build();
                // Audit failures are caught here so they never undo or fail the push or login that
                // triggered them.
                try {
                    audit.audit(record);
                } catch (Exception ex) {
                    LogUtil.getSystemLogger("Projects").error("Error auditing.", ex);
                }
            }
        }
    }

    /**
     * Session attribute that listens to project-manager events and sends "ProjectChanged" or
     * "ProjectDeleted" notifications to its session for the monitored project and any project it
     * inherits from.
     */
    public static class ProjectChangeMonitor extends AbstractSessionLifecycleAttribute implements ProjectListener {

        /**
         * Key under which addMonitor stores the monitor on the session.
         */
        static final String ATTRIBUTE_NAME = "ProjectChangeMonitor";

        /**
         * Name of the monitored project, compared with each event's project name.
         */
        String projectName;
        int scope;

        ProjectChangeMonitor(String projectName, int scope) {
            this.projectName = projectName;
            this.scope = scope;
        }

        /**
         * Registers this monitor with the project manager, after which the event methods below
         * start running.
         */
        @Override
        public void startup() {
            log().info(String.format("Starting up client project monitor. project=%s scope=%s", projectName, scope));
            context.getProjectManager().addProjectListener(this);
        }

        /**
         * Unregisters the listener so the project manager stops sending events to this monitor.
         */
        @Override
        public void shutdown() {
            context.getProjectManager().removeProjectListener(this);
        }

        /**
         * An add event for the monitored name means the project was replaced, so the client is
         * told it changed.
         */
        @Override
        public void projectAdded(String projectName) {
            if (this.projectName.equals(projectName)) {
                log().trace("Project overwritten, sending notification");
                session.addNotification(
                    "ignition",
                    "ProjectChanged",
                    new ProjectUpdate(projectName)
                );
            }
        }

        /**
         * Deleting the monitored project itself sends "ProjectDeleted"; deleting a project it
         * inherits from sends "ProjectChanged" instead.
         */
        @Override
        public void projectDeleted(String projectName) {
            if (this.projectName.equals(projectName)) {
                log().trace("Project deleted, sending notification");
                session.addNotification(
                    "ignition",
                    "ProjectDeleted",
                    projectName);
            } else if (isInherited(projectName)) {
                // Whether the deleted project counts as a parent depends on the inheritance
                // structure the monitored project reports now.
                log().trace("Parent project deleted, sending notification");
                session.addNotification(
                    "ignition",
                    "ProjectChanged",
                    new ProjectUpdate(projectName));
            }
        }

        /**
         * Updates to the project or to any project it inherits from send "ProjectChanged" with the
         * updated project's name.
         */
        @Override
        public void projectUpdated(String projectName) {
            if (this.projectName.equals(projectName) ||
                isInherited(projectName)) {
                log().trace("...diff available, sending notification");
                session.addNotification(
                    "ignition",
                    "ProjectChanged",
                    new ProjectUpdate(projectName));
            }
        }

        /**
         * Reports whether projectName appears in the monitored project's inheritance structure;
         * returns false when the monitored project is missing or invalid.
         */
        private boolean isInherited(String projectName) {
            try {
                // Loads with NO_RESOURCES because only the inheritance structure is read here.
                return context.getProjectManager().getProject(this.projectName, ResourceFilter.NO_RESOURCES)
                    .orElseThrow(() -> new ProjectNotFoundException(projectName)).validateOrThrow()
                    .getProjectInheritanceStructure()
                    .stream()
                    .anyMatch(namedManifest -> projectName.equals(namedManifest.getName()));
            } catch (ProjectNotFoundException | ProjectInvalidException e) {
                log().debug("Error searching project hierarchy from change monitor: ", e);
            }
            // Reached only after a lookup or validation error, which is logged at debug level.
            return false;
        }
    }
}
