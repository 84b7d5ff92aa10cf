/*
 * Serves the gateway side of the projects RPC interface for designer and client sessions. Most
 * calls read the calling session and its current project through RpcDelegate, check rights through
 * the private helpers, and then hand the work to the ProjectManager reached through the shared
 * GatewayContext. The current project name is stored as a session attribute. Other sessions are
 * found by that attribute when a push has to be announced, and ProjectChangeMonitor compares it
 * with project events. Pushes, successful resource inserts and audited logins leave an audit
 * record, a log line or peer notifications. ProjectChangeMonitor lives as a session attribute and
 * turns project manager events into session notifications.
 */
package com.garvozo.ignition.gateway.project;

import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.SystemProps;
import com.garvozo.ignition.common.audit.AuditRecord;
import com.garvozo.ignition.common.gateway.messages.ResourceInsertionResponse;
import com.garvozo.ignition.common.project.DesignerPermissionUtil;
import com.garvozo.ignition.common.project.GatewayAuthException;
import com.garvozo.ignition.common.project.GlobalProps;
import com.garvozo.ignition.common.project.ProjectsRpc;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.NameInUseException;
import com.garvozo.ignition.common.resourcecollection.PullException;
import com.garvozo.ignition.common.resourcecollection.PushException;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceCollection;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionChangeEvent;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionDiff;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionInvalidException;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionListener;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionManifest;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionNotFoundException;
import com.garvozo.ignition.common.resourcecollection.ResourceFilter;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.RuntimeResourceCollection;
import com.garvozo.ignition.common.resourcecollection.Snapshot;
import com.garvozo.ignition.common.rpc.PushNotificationSerializer;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.ResourceUtil;
import com.garvozo.ignition.designer.concurrency.DesignerConcurrencyMessage;
import com.garvozo.ignition.designer.concurrency.DesignerProjectUpdate;
import com.garvozo.ignition.gateway.audit.AuditAction;
import com.garvozo.ignition.gateway.audit.AuditContext;
import com.garvozo.ignition.gateway.audit.AuditProfile;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.event.DesignerResourceSessionEvent;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.quickstart.QuickStartStep;
import com.garvozo.ignition.gateway.resourcecollection.PushOperation;
import com.garvozo.ignition.gateway.rpc.RpcDelegate;
import com.garvozo.ignition.gateway.servlets.AbstractSessionLifecycleAttribute;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

public class ProjectsRpcImpl implements ProjectsRpc {
    /**
     * insertResources derives its "InsertResource" sub-logger from this logger, so its messages
     * appear under that child name.
     */
    private static final LoggerEx LOG = LoggerEx.newBuilder().build("gateway.ProjectsRpc");

    /**
     * This is the only state each instance holds, so calls share nothing except what the context's
     * managers keep.
     */
    private final GatewayContext context;

    public ProjectsRpcImpl(GatewayContext context) {
        this.context = context;
    }

    /**
     * Keeps only projects that are mutable and pass validate(). A name whose lookup or validation
     * yields an empty Optional drops out through Optional.stream(). Collectors.toMap would throw
     * IllegalStateException if two kept collections reported the same name.
     */
    @Override
    public Map<String, ResourceCollectionManifest> getValidProjectManifests() {
        ProjectManager projectManager = context.getProjectManager();
        return projectManager.getNames().stream()
            .filter(projectManager::isMutable)
            .flatMap(n -> projectManager
                .find(n)
                .flatMap(RuntimeResourceCollection::validate).stream()
            )
            .collect(Collectors.toMap(RuntimeResourceCollection::getName, RuntimeResourceCollection::getManifest));
    }

    /**
     * Disabled projects are included, flagged by enabled(). The sort ignores case, so "alpha",
     * "Beta", "gamma" keep that order instead of "Beta" sorting first.
     */
    @RpcDelegate.RunsOnClient(clientPermissionId = "unrestricted")
    public List<ProjectInfo> getProjectInfos() {
        ProjectManager manager = context.getProjectManager();
        return manager.getManifests().entrySet().stream()
            .map(e -> new ProjectInfo(
                e.getKey(),
                e.getValue().enabled(),
                manager.isMutable(e.getKey())
            ))
            .sorted((o1, o2) -> o1.name().compareToIgnoreCase(o2.name()))
            .toList();
    }

    /**
     * Both checks run before any copying. The edit check is made against the session's current
     * project, and it throws ResourceCollectionNotFoundException if that project's props cannot be
     * read. The name returned is whatever createSafe reports back.
     */
    @Override
    public String saveAs(String newProjectName, ResourceCollectionManifest manifest, List<Resource> resources) throws GatewayAuthException, ResourceCollectionNotFoundException, IOException {
        ClientReqSession session = RpcDelegate.session();
        String oldProjectName = RpcDelegate.projectName();

        if (!canEditProject(context, session, oldProjectName)) {
            throw new GatewayAuthException("Not authorized to edit project.");
        }
        if (!canCreateProject(session)) {
            throw new GatewayAuthException("Not authorized to create projects.");
        }

        // Only resources owned by the old project are carried over and relabelled. For example, a
        // resource inherited from a parent named "base" has collection name "base" and is dropped.
        List<Resource> modifiedResources = resources.stream()
            .filter((r) -> Objects.equals(r.getCollectionName(), oldProjectName))
            .map((r) -> r.toBuilder().setResourceCollectionName(newProjectName).build())
            .toList();

        return context.getProjectManager().createSafe(newProjectName, manifest, modifiedResources, "_%s");
    }

    /**
     * The manager's diffs are copied into an unmodifiable list before they are returned.
     */
    @Override
    public List<ResourceCollectionDiff> pull(List<Snapshot> snapshots) throws PullException {
        return List.copyOf(context.getProjectManager().pull(snapshots));
    }

    /**
     * Order matters here. First the edit check, then the protected-resource check for users
     * lacking that right, then the push itself. Peer notification and auditing run only if the
     * push returns without throwing.
     */
    @Override
    public void push(List<ChangeOperation> diffs) throws PushException, GatewayAuthException, ResourceCollectionNotFoundException {
        ClientReqSession session = RpcDelegate.session();
        String projectName = RpcDelegate.projectName();

        if (!canEditProject(context, session, projectName)) {
            throw new GatewayAuthException("Not authorized to edit project.");
        }

        // Users who may edit protected resources skip this block entirely. Everyone else must have
        // their modifications compared against the stored project.
        if (!canEditProtectedResources(context, session, projectName)) {
            RuntimeResourceCollection project;
            try {
                project = context.getProjectManager().find(projectName)
                    .orElseThrow(() -> new ResourceCollectionNotFoundException(projectName))
                    .validateOrThrow();
            }
            catch (ResourceCollectionInvalidException e) {
                throw new PushException("Unable to push project changes.", e);
            }

            // Only MODIFY operations are inspected, and each is looked up by path in the stored
            // project. The restricted flag is read from the stored copy, so sending an
            // unrestricted copy of a restricted resource is still refused. Paths not found in the
            // stored project are skipped.
            boolean protectedResourceOverwrite = diffs.stream()
                .filter(o -> o.getOperationType().equals(ChangeOperation.OperationType.MODIFY))
                .map(o -> (ChangeOperation.ModifyResourceOperation) o)
                .map(ChangeOperation.ModifyResourceOperation::getResource)
                .map(r -> project.getResource(r.getResourcePath()))
                .flatMap(Optional::stream)
                .anyMatch(Resource::isRestricted);

            if (protectedResourceOverwrite) {
                throw new GatewayAuthException("Not authorized to edit protected resources.");
            }
        }

        // The lock timeout comes from a system property and is cast to long before it goes into
        // the PushOperation.
        long timeout = (long) SystemProps.PUSH_LOCK_ACQUISITION_TIMEOUT.getValue();

        context.getProjectManager().push(new PushOperation(diffs, null, timeout));

        // The notification carries the raw change operations to the other sessions on this
        // project. The session that pushed is left out.
        sendProjectUpdateNotification(context, projectName, session, diffs);
        audit(context, projectName, AuditAction.Save, (String) session.getAttribute("userName"), (String) session.getAttribute("remoteHost"));
    }

    /**
     * Creating needs only a designer session, with no per-project role check.
     */
    @Override
    public void create(String newProjectName, ResourceCollectionManifest manifest, List<Resource> resources)
    throws ResourceCollectionInvalidException, ResourceCollectionNotFoundException,
    NameInUseException, IOException, GatewayAuthException {
        ClientReqSession session = RpcDelegate.session();
        String projectName = RpcDelegate.projectName();

        if (!canCreateProject(session)) {
            throw new GatewayAuthException("Not authorized to create projects.");
        }

        context.getProjectManager()
            .create(newProjectName, manifest, resources);

        // The new project is looked up again and validated, so a project that was created but is
        // invalid surfaces here as an exception.
        context.getProjectManager().find(newProjectName)
            .orElseThrow(() -> new ResourceCollectionNotFoundException(projectName))
            .validateOrThrow();

        // Designer sessions switch to the new project with audit set to false, so no Login record
        // is written for this switch.
        if (session.isDesigner()) {
            setProject(newProjectName, false);
        }
    }

    /**
     * If setAttribute throws, the exception propagates before any quick-start step is marked or
     * audit is written.
     */
    @Override
    public void setProject(String projectName, boolean audit) {
        ClientReqSession session = RpcDelegate.session();

        try {
            session.setAttribute("projectName", projectName);
        } catch (IllegalArgumentException e) {
            // the session keeps its previous project
            throw e;
        }

        // The designer quick-start step is marked on every call, whichever project is set.
        QuickStartStep.DESIGNER.markCompleted(context);

        // Only the exact, case-sensitive name "samplequickstart" also completes the project
        // quick-start step.
        if (projectName.equals("samplequickstart")) {
            QuickStartStep.PROJECT.markCompleted(context);
        }

        String user = (String) session.getAttribute("userName");
        String host = (String) session.getAttribute("remoteHost");


        // A Login audit record is written only when the caller asks for one. loadProject asks for
        // it, while create does not.
        if(audit) {
            audit(context, projectName, AuditAction.Login, user, host);
        }
    }

    @Override
    public RuntimeResourceCollection loadProject(String projectToLoad) throws ResourceCollectionInvalidException, ResourceCollectionNotFoundException {
        ClientReqSession session = RpcDelegate.session();
        // This is read before setProject overwrites the attribute, so it holds the session's
        // previous project and is used further down to destroy that project's session.
        String projectName = RpcDelegate.projectName();
        // The inactivity limit is set to 86400, which is 24 × 60 × 60.
        session.setMaxInactiveInterval(24 * 60 * 60);

        // A project that is immutable or not viewable by this user is reported as not found, just
        // like a missing one, so the caller cannot tell the cases apart. Validation runs last and
        // may throw ResourceCollectionInvalidException.
        RuntimeResourceCollection project = context.getProjectManager().find(projectToLoad)
            .filter(c -> context.getProjectManager().isMutable(projectToLoad))
            .filter(c -> canViewProject(projectToLoad))
            .orElseThrow(() -> new ResourceCollectionNotFoundException(projectToLoad))
            .validateOrThrow();

        if (projectToLoad != null) {
            setProject(projectToLoad, true);

            // Kill off the old project session, if we have a project coming in
            if (projectName != null) {
                String publicId = session.getPublicId();

                // The destroy event is posted only when the session already had a project. It
                // names the old project together with the session's public id.
                context.getEventBus().post(new DesignerResourceSessionEvent.DestroyEvent(projectName, publicId));
            }

            // Let listeners resynchronize with the session's new project
            context.getEventBus().post(new DesignerResourceSessionEvent.SyncEvent(session));
        }

        return project;
    }

    /**
     * Each target project is handled on its own. Failures are logged under the InsertResource
     * sub-logger and the loop moves on, and a response of "finished" needs every target to
     * succeed.
     */
    @Override
    public ResourceInsertionResponse insertResources(List<String> targetProjectNames, List<Resource> resources) {
        ClientReqSession session = RpcDelegate.session();
        String projectName = RpcDelegate.projectName();
        LoggerEx subLog = LOG.createSubLogger("InsertResource");

        if (!session.isDesigner()) {
            return ResourceInsertionResponse.error("Not a designer session.");
        }

        try {
            ProjectManager projectManager = context.getProjectManager();
            // The user may be null when the session's authUser has no AuthenticatedUser. That null
            // is then passed to canSaveProject.
            ClientReqSession.User clientUser = (ClientReqSession.User) session.getAttribute("authUser");
            AuthenticatedUser user = clientUser.getUser().orElse(null);
            int successCount = 0;

            for (String targetProjectName : targetProjectNames) {
                ResourceCollection targetProject;

                try {
                    // A missing or invalid target is logged and skipped. It never increments
                    // successCount, so the final response becomes an error.
                    targetProject = projectManager.find(targetProjectName, 7)
                        .orElseThrow(() -> new ResourceCollectionNotFoundException(projectName))
                        .validateOrThrow();
                } catch (ResourceCollectionNotFoundException | ResourceCollectionInvalidException ignored) {
                    subLog.errorf("Project not found: \"%s\"", targetProjectName);
                    continue;
                }

                // Only resources the target owns itself are indexed by path. Inserting at the path
                // of an inherited resource therefore finds no existing entry and becomes a create,
                // which gives the target its own local copy.
                var localTargetResources = targetProject.getAllResources().entrySet().stream()
                    .filter((r) -> Objects.equals(targetProjectName, r.getKey().getResourceCollectionName()))
                    .collect(Collectors.toMap(e -> e.getKey().getResourcePath(), Map.Entry::getValue));
                GlobalProps targetProps = projectManager.getProjectProps(targetProjectName);

                // Without save roles nothing is pushed for this target, and it counts as a
                // failure.
                if (!DesignerPermissionUtil.canSaveProject(targetProps, user)) {
                    subLog.errorf("The user doesn't have required roles to save for project %s", targetProjectName);
                }
                else {
                    List<ChangeOperation> changes = new ArrayList<>();

                    resourceLoop:
                    for (Resource xfer : resources) {
                        // The copy carries the target's name, so its path and owner match the
                        // target's local index.
                        Resource toInsert = xfer.copy(b -> b.setResourceCollectionName(targetProjectName));
                        Resource existingResource = localTargetResources.get(toInsert.getResourcePath());

                        // This runs only for new, non-module-folder paths. For example, inserting
                        // "Main" where the target already owns "main" in the same folder finds
                        // that sibling with equalsIgnoreCase. The insert is then redirected to the
                        // sibling's path and becomes a modify of it.
                        if (null == existingResource && !toInsert.getResourcePath().isModuleFolder()) {
                            ResourcePath destination = toInsert.getResourcePath().getParent();
                            String targetName = toInsert.getResourceName();

                            Optional<Resource> caseMismatchedCollision = targetProject.browse(destination).orElse(Collections.emptyList()).stream()
                                .filter(resource -> localTargetResources.containsKey(resource.getResourcePath()))
                                .filter(resource -> resource.getResourceName().equalsIgnoreCase(targetName))
                                .findAny();

                            if (caseMismatchedCollision.isPresent()) {
                                existingResource = caseMismatchedCollision.get();

                                toInsert = xfer.copy(builder ->
                                    builder.setResourceCollectionName(targetProjectName)
                                        .setResourcePath(caseMismatchedCollision.get().getResourcePath())
                                );
                            }
                        }

                        // Resources with illegal names are skipped. The skip is silent for module
                        // folders and logged for everything else.
                        if (!ResourceUtil.isLegalName(toInsert.getResourceName())) {
                            if (!toInsert.getResourcePath().isModuleFolder()) {
                                subLog.errorf("Resource %s cannot be inserted into %s - illegal name", toInsert.getResourceName(), toInsert.getResourcePath().getParent());
                            }
                            continue resourceLoop;
                        }

                        // A folder landing on an existing folder needs no operation. Any other
                        // clash becomes a modify, unless the stored resource is restricted and the
                        // user lacks protected-edit rights.
                        if (null != existingResource) {
                            if (toInsert.isFolder() && existingResource.isFolder()) {
                                continue; // don't need to generate a change op
                            }

                            // This check is evaluated once per clashing resource, and each time it
                            // reads the target's props again.
                            boolean editableByUser = canEditProtectedResources(context, session, targetProjectName);

                            // needs to be an override
                            if (existingResource.isRestricted() && !editableByUser) {
                                subLog.errorf("The user doesn't have required roles to overwrite the protected resource %s", toInsert.getResourceName());
                                continue;
                            }

                            // The modify carries the stored resource's signature alongside the new
                            // content, so the push can relate the change to the version seen here.
                            changes.add(ChangeOperation.newModifyOp(toInsert, existingResource.getResourceSignature()));
                        }
                        else {
                            changes.add(ChangeOperation.newCreateOp(toInsert));
                        }
                    }

                    // Each target gets its own push, even one with an empty change list, which
                    // still counts as a success. Targets pushed earlier stay applied if a later
                    // one fails.
                    try {
                        projectManager.push(changes);
                        successCount++;
                        String host = (String) session.getAttribute("remoteHost");

                        LOG.infof("Resource(s) sent from project \"%s\" by user \"%s\" at host \"%s\"", projectName, clientUser.getUserName(), host);
                    } catch (PushException e) {
                        subLog.error("Conflict during push", e);
                    }
                }
            }

            // For example, with three targets of which two push cleanly, successCount is 2 and the
            // error message is returned.
            if (successCount == targetProjectNames.size()) {
                return ResourceInsertionResponse.finished();
            }

            return ResourceInsertionResponse.error(
                "<html>One or more project resources weren't able to be sent - probably because of lack of permissions or a data/name conflict.<br>" +
                "Check the <code>Projects.InsertResource</code> logger on the gateway for details.");
        } catch (Exception ex) {
            subLog.error("Caught exception during resource send.", ex);
            return ResourceInsertionResponse.error(ex.toString());
        }
    }

    /**
     * The monitor is stored under a fixed attribute name, so a later call on the same session puts
     * a new monitor in the same slot.
     */
    @Override
    @RpcDelegate.RunsOnClient(clientPermissionId = "unrestricted")
    public void addMonitor(String projectName, int scope) {
        ClientReqSession session = RpcDelegate.session();

        // Add a monitor for project changes
        session.setAttribute(ProjectChangeMonitor.ATTRIBUTE_NAME,
            new ProjectChangeMonitor(projectName, scope));
    }

    /**
     * The class is static, so the context and session used in its methods are inherited from
     * AbstractSessionLifecycleAttribute, not taken from the enclosing RPC instance. startup()
     * registers it as a project manager listener and shutdown() unregisters it.
     */
    public static class ProjectChangeMonitor extends AbstractSessionLifecycleAttribute
        implements ResourceCollectionListener {

        static final String ATTRIBUTE_NAME = "ProjectChangeMonitor";
        String projectName;
        /**
         * The scope is only reported in the startup log line.
         */
        int scope;

        ProjectChangeMonitor(String projectName, int scope) {
            this.projectName = projectName;
            this.scope = scope;
        }

        @Override
        public void startup() {
            super.log().info(String.format("Starting up client project monitor. project=%s scope=%s", projectName, scope));
            context.getProjectManager().addListener(this);
        }

        @Override
        public void shutdown() {
            context.getProjectManager().removeListener(this);
        }

        /**
         * A collection added under the monitored name means the project was replaced, so clients
         * get ProjectChanged rather than a new-project notice.
         */
        @Override
        public void collectionAdded(ResourceCollectionChangeEvent event) {
            String name = event.getName();

            if (projectName.equals(name)) {
                // The project was overwritten with another one
                super.log().trace("Project overwritten, sending notification");
                session.addNotification("ignition", "ProjectChanged");
            }
        }

        /**
         * Deleting the monitored project sends ProjectDeleted. Deleting an ancestor sends
         * ProjectChanged, but only if the ancestor still appears in the monitored project's
         * inheritance structure when the event is handled.
         */
        @Override
        public void collectionDeleted(ResourceCollectionChangeEvent event) {
            String name = event.getName();

            if (projectName.equals(name)) {
                super.log().trace("Project deleted, sending notification");
                session.addNotification("ignition", "ProjectDeleted");
            }
            else if (isInherited(name)) {
                super.log().trace("Parent project deleted, sending notification");
                session.addNotification("ignition", "ProjectChanged");
            }
        }

        /**
         * Updates to the monitored project or to any ancestor found by isInherited produce the
         * same ProjectChanged notification.
         */
        @Override
        public void collectionUpdated(ResourceCollectionChangeEvent event) {
            String name = event.getName();

            if (projectName.equals(name) || isInherited(name)) {
                super.log().trace("...diff available, sending notification");
                session.addNotification("ignition", "ProjectChanged");
            }
        }

        /**
         * The parameter shadows the field. this.projectName is the monitored project, whose
         * inheritance list is searched, and the parameter is the event's project. The lookup uses
         * NO_RESOURCES because only the structure is needed. Any lookup or validation failure
         * yields false, so no notification is sent.
         */
        private boolean isInherited(String projectName) {
            try {
                return context.getProjectManager().find(this.projectName, ResourceFilter.NO_RESOURCES)
                    .orElseThrow(() -> new ResourceCollectionNotFoundException(projectName))
                    .validateOrThrow().getInheritanceStructure().stream()
                    .anyMatch(namedManifest -> projectName.equals(namedManifest.name()));
            }
            catch (ResourceCollectionNotFoundException | ResourceCollectionInvalidException e) {
                super.log().debug("Error searching project hierarchy from change monitor: ", e);
                return false;
            }
        }
    }


    /**
     * The result is null when the project is missing or invalid, or when the GlobalProps singleton
     * is absent, has no data or has empty bytes. Otherwise it is the stored bytes.
     */
    @Override
    public byte[] getGlobalProps(String projectToLoad) {
        return context.getProjectManager().find(projectToLoad)
            .flatMap(RuntimeResourceCollection::validate)
            .flatMap(runtimeProject -> runtimeProject.getSingletonResource(GlobalProps.RESOURCE_TYPE))
            .flatMap(Resource::getData)
            .filter(ImmutableBytes::hasBytes)
            .map(ImmutableBytes::getBytes)
            .orElse(null);
    }

    /**
     * An unknown project yields an empty list of required view roles, which is then passed to
     * DesignerPermissionUtil.canViewProject.
     */
    private List<String> getViewRoles(String projectName) {
        try {
            return context.getProjectManager().getProjectProps(projectName).getRequiredViewRoles();
        } catch (ResourceCollectionNotFoundException e) {
            return Collections.emptyList();
        }
    }

    private void sendProjectUpdateNotification(
        GatewayContext context,
        String projectName,
        ClientReqSession originatorSession,
        List<ChangeOperation> diffs
    ) {
        // Sessions are matched by the projectName attribute that setProject stores.
        List<ClientReqSession> sessions = context.getGatewaySessionManager().findSessions(2).stream()
            .filter(s -> projectName.equals(s.getAttribute("projectName")))
            .collect(Collectors.toList());

        // The pushing session is removed so it is not told about its own changes.
        sessions.remove(originatorSession);

        if (!sessions.isEmpty()) {
            DesignerProjectUpdate update = new DesignerProjectUpdate(diffs);

            // An update built from the given operations that reports itself empty sends nothing,
            // even when there are peer sessions.
            if (!update.isEmpty()) {
                LOG.debugf("Sending project update notification: notifying %d sessions of %d resource changes",
                    sessions.size(), update.size()
                );

                for (ClientReqSession s : sessions) {
                    // Every peer gets the same update object, serialized to a JSON string with
                    // DesignerConcurrencyMessage.GSON.
                    s.addNotification(
                        "ignition",
                        "designer-concurrency-project-update",
                        update,
                        PushNotificationSerializer.ofString(DesignerConcurrencyMessage.GSON::toJson)
                    );
                }
            }
        }
    }

    /**
     * Immutable projects are refused before any role lookup.
     */
    @Override
    public boolean canViewProject(String project) {
        if (!context.getProjectManager().isMutable(project)) {
            return false;
        }
        ClientReqSession.User user = (ClientReqSession.User) RpcDelegate.session().getAttribute("authUser");
        List<String> viewReqRoles = getViewRoles(project);
        return DesignerPermissionUtil.canViewProject(viewReqRoles, user.getRoles());
    }

    /**
     * Any exception is logged and reported as false, so a missing project or a missing user cannot
     * escape this call.
     */
    @Override
    public boolean canSaveProject(String project) {
        try {
            if (!context.getProjectManager().isMutable(project)) {
                return false;
            }
            GlobalProps global = context.getProjectManager().getProjectProps(project);
            ClientReqSession.User user = (ClientReqSession.User) RpcDelegate.session().getAttribute("authUser");
            List<String> saveReqRoles = global.getRequiredSaveRoles();
            return DesignerPermissionUtil.canSaveProject(saveReqRoles, user.getRoles());
        } catch (Exception e) {
            LOG.error("Error checking if user can save project", e);
            return false;
        }
    }

    /**
     * The right to create a project is simply being a designer session.
     */
    private static boolean canCreateProject(ClientReqSession session) {
        return session.isDesigner();
    }

    /**
     * The project props are fetched before the three conditions are tested. An unknown project
     * therefore throws ResourceCollectionNotFoundException even for a session that is not a
     * designer. All three conditions must hold.
     */
    private static boolean canEditProject(GatewayContext context, ClientReqSession session, String projectName)
        throws ResourceCollectionNotFoundException {

        ClientReqSession.User clientUser = (ClientReqSession.User) session.getAttribute("authUser");
        AuthenticatedUser user = clientUser.getUser().orElse(null);
        GlobalProps props = context.getProjectManager().getProjectProps(projectName);

        return session.isDesigner()
            && DesignerPermissionUtil.canSaveProject(props, user)
            && context.getProjectManager().isMutable(projectName);
    }

    /**
     * A session with no AuthenticatedUser is refused here, even if the props would allow it.
     */
    private static boolean canEditProtectedResources(GatewayContext context, ClientReqSession session, String projectName)
        throws ResourceCollectionNotFoundException {
        ClientReqSession.User clientUser = (ClientReqSession.User) session.getAttribute("authUser");
        AuthenticatedUser user = clientUser.getUser().orElse(null);
        GlobalProps props = context.getProjectManager().getProjectProps(projectName);

        return session.isDesigner() && user != null && DesignerPermissionUtil.canEditProtectedResources(props, user);
    }

    /**
     * Nothing is recorded when the project name is null or the project has no audit profile.
     * Failures from audit() are logged and swallowed, so a save or login that already finished is
     * not reported as failed.
     */
    private static void audit(GatewayContext context, String projectName, AuditAction action, String actor, String actorHost) {
        if (projectName != null) {
            AuditProfile audit = context.getAuditManager().getProfileForProject(projectName);
            if (audit != null) {

                // When the audit manager supplies no context, AuditContext.unknown(0) is used
                // instead.
                AuditContext auditContext = context.getAuditManager().getAuditContext().orElseGet(AuditContext.unknown(0));

                // The originating system is the context's path extended with a "project" segment
                // for this project name.
                AuditRecord auditRecord = auditContext.toRecordBuilder()
                    .setAction(action.toString())
                    .setActionTarget(projectName)
                    .setActor(actor)
                    .setActorHost(actorHost)
                    .setOriginatingContext(2)
                    .setOriginatingSystem(auditContext.getPath().extend("project", projectName).toString())
                    .build();

                try {
                    audit.audit(auditRecord);
                } catch (Exception ex) {
                    LOG.error("Error auditing.", ex);
                }
            }
        }
    }
}
