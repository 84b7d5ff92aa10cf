/*
 * Runs the designer's modal start dialog, where the user opens an existing gateway project,
 * creates a new one or imports one, and reports the outcome through Callback. The constructor
 * loads the project manifests synchronously, works out each project's parent chain, and shows
 * either the project list or the new-project form inside AnimatedHeaderFooterPanel, which slides
 * between panels under a branded header. Both the create and the import forms finish in
 * saveProject. saveProject gathers resources, example-project content and merged global props,
 * sends them with a long-timeout create RPC, then either opens the project or goes back to the
 * refreshed list. existingProjects and the inheritance map are shared with the panels and are
 * refreshed after each save that does not launch the project.
 */
package com.garvozo.ignition.designer;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.gateway_interface.GatewayConnection;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.icons.SvgIconUtil;
import com.garvozo.ignition.client.rpc.PlatformRpcInstances;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.paints.LinearGradientPaint;
import com.garvozo.ignition.client.util.gui.progress.Task;
import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.project.GlobalProps;
import com.garvozo.ignition.common.project.ProjectFileUtil;
import com.garvozo.ignition.common.project.ProjectImport;
import com.garvozo.ignition.common.project.ProjectsRpc;
import com.garvozo.ignition.common.resourcecollection.LastModification;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionInvalidException;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionManifest;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.util.ResourceUtil;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer;
import com.garvozo.ignition.designer.gui.BrandedFrame;
import com.garvozo.ignition.designer.gui.CommonUI;
import com.garvozo.ignition.designer.gui.opencreate.ProjectInfoForm;
import com.garvozo.ignition.designer.gui.opencreate.ProjectPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

import static com.garvozo.ignition.common.BundleUtil.i18n;
import static com.garvozo.ignition.designer.ProjectDialog.TransitionDirection.LEFT;
import static com.garvozo.ignition.designer.ProjectDialog.TransitionDirection.NONE;
import static com.garvozo.ignition.designer.ProjectDialog.TransitionDirection.RIGHT;

/**
 * Owns the dialog's shared state, and every panel switch goes through animatedHeaderFooterPanel.
 * The panel callbacks, Swing workers and Task completions below all end up changing that state on
 * the event thread, through invokeLater, done() or an executor that posts to the event queue.
 */
public class ProjectDialog extends JDialog {

    /**
     * In saveProject, a form value for the auth profile, datasource, tag provider or identity
     * provider that starts with this prefix keeps the parent project's value; any other value
     * replaces it.
     */
    public static final String INHERITED_VALUE_MARKER = "<inherited";

    /**
     * Passed unchanged to every ProjectInfoForm this dialog builds.
     */
    private final Set<String> moduleIds;
    private final Callback callback;
    /**
     * A LinkedHashMap, so iteration keeps the case-insensitive name order the constructor inserts
     * in; projects added after a save are appended at the end rather than sorted in.
     */
    private final LinkedHashMap<String, ResourceCollectionManifest> existingProjects;
    /**
     * Not final because saveProject recomputes it from existingProjects after a project is added.
     */
    private Map<String, List<String>> inheritanceStructureMap;

    private final AnimatedHeaderFooterPanel animatedHeaderFooterPanel;
    private final ProjectPanel projectPanel;
    /**
     * Replaced by a fresh form whenever create or import is cancelled, so the next "create" does
     * not show leftover input.
     */
    private ProjectInfoForm newProjectForm;

    // To allow the import RPC to last longer.
    private final static ProjectsRpc PROJECTS_RPC_LONG = GatewayConnection.getRpcInterface(
        ProjectsRpc.SERIALIZER,
        "ignition",
        ProjectsRpc.class,
        300_000
    );

    /**
     * Convenience constructor that starts on the project list rather than the new-project form.
     */
    public ProjectDialog(final JFrame frame, final Set<String> moduleIds, final Callback callback) {
        this(frame, moduleIds, callback, false);
    }

    public ProjectDialog(final JFrame frame,
                         final Set<String> moduleIds,
                         final Callback callback,
                         final boolean openNewProject) {
        // Application-modal, so the rest of the application is blocked while the dialog is
        // showing.
        super(frame, i18n("ProjectDialog.Title"), ModalityType.APPLICATION_MODAL);

        this.moduleIds = moduleIds;
        this.callback = callback;

        existingProjects = new LinkedHashMap<>();
        /*
         * Retrieve all projects and sort by name for the listing. Account for the case where there are
         * broken/designer-invalid projects on the gateway, in this case, don't break this dialog.
         */
        try {
            // The manifest RPC runs as a blocking task, so the constructor does not continue until
            // the listing has finished or failed.
            Task.create(
                i18n("tasks.ManifestProjects.Title"),
                i18n("tasks.ManifestProjects.Message"),
                () -> PlatformRpcInstances.PROJECTS_RPC.getValidProjectManifests()
                    .entrySet()
                    .stream()
                    .sorted(Entry.comparingByKey(String::compareToIgnoreCase))
                    .forEachOrdered(x -> existingProjects.put(x.getKey(), x.getValue()))
            ).runBlocking(-1);
        } catch (Exception ex) {
            // On failure the error is shown and construction carries on with whatever entries were
            // already put into existingProjects (none if the RPC itself threw), so the dialog
            // still opens.
            ErrorUtil.showError(i18n("errors.ErrorListingProjects"), ex);
        }

        // Computed before ProjectPanel is built, because the panel receives this map in its
        // constructor.
        inheritanceStructureMap = getInheritanceStructure(existingProjects);

        BrandedFrame.brandFrame(this);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // closeListener is declared further down but, as an instance field initializer, it is
        // already set by the time this constructor body runs.
        addWindowListener(closeListener);

        installKeyBindings();

        // The three method references are the list's actions; each later switches panels through
        // animatedHeaderFooterPanel, which is created just below and is only used once the user
        // acts.
        projectPanel = new ProjectPanel(
            existingProjects,
            inheritanceStructureMap,
            this::openProject,
            this::createProject,
            this::importProject
        );
        newProjectForm = createNewProjectForm();
        animatedHeaderFooterPanel = new AnimatedHeaderFooterPanel();

        if (openNewProject) {
            // Same preparation as createProject, but shown with NONE so the form appears without a
            // slide.
            newProjectForm.reinitialize(null, existingProjects);
            animatedHeaderFooterPanel.setPanel(newProjectForm, NONE);

            // This must be invoked LATER in order to reliably establish which button is the default.
            EventQueue.invokeLater(() -> SwingUtilities.getRootPane(this).setDefaultButton(newProjectForm.getDefaultButton()));
        } else {
            animatedHeaderFooterPanel.setPanel(projectPanel, NONE);
        }

        setContentPane(animatedHeaderFooterPanel);

        // Lower bound on window size; the layout itself reports a fixed 900x700 preferred size, so
        // pack normally produces a larger window.
        setMinimumSize(new Dimension(515, 400));
        pack();
        // starting size of project dialog
        Dimension size = getPreferredSize();
        CommonUI.centerComponent(this);
        // final size of project dialog
        EventQueue.invokeLater(() -> setSize(size));

        // Fetches the gateway name in the background; until it returns, the title is the plain one
        // passed to super.
        new LoadGWName().execute();
    }

    /**
     * Builds the window title: a null gateway name gives only the localized title, and a name such
     * as "Plant1" gives "Plant1 — " followed by the title.
     */
    private static String getTitle(String gatewayName) {
        String name = (gatewayName == null) ? "" : gatewayName + " — ";

        return name + i18n("ProjectDialog.Title");
    }

    /**
     * Binds Escape for the whole focused window; the stroke's toString is used as the shared key
     * between the input map and the action map.
     */
    private void installKeyBindings() {
        KeyStroke esc = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);

        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(esc, esc.toString());

        getRootPane().getActionMap().put(esc.toString(), new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Escape only acts while the project list is showing; on the create or import
                // forms it is ignored, so it cannot discard form input.
                if (animatedHeaderFooterPanel.getActivePanel() instanceof ProjectPanel) {
                    simulateCloseButtonClick();
                }
            }
        });
    }

    /**
     * Posting WINDOW_CLOSING goes through the same path as the title-bar close button:
     * closeListener reports a cancellation and DISPOSE_ON_CLOSE disposes the dialog.
     */
    private void simulateCloseButtonClick() {
        dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
    }

    /**
     * The form's cancel action returns to the list, and its save action calls saveProject with
     * launchOnSave true, so a newly created project is opened straight away.
     */
    private @NonNull ProjectInfoForm createNewProjectForm() {
        return new ProjectInfoForm(
            moduleIds, existingProjects, this::cancelCreateImport,
            (manifest, form) -> saveProject(manifest, form, true)
        );
    }

    /**
     * Hides the dialog and hands the project name to the callback; if the callback returns false,
     * the listener is added back and the dialog is shown again so the user can choose again.
     */
    private void openProject(String projectName) {
        // Taken off first so that closing while the callback is running does not also report
        // openProjectCanceled; it is added back only on failure.
        removeWindowListener(closeListener);
        setVisible(false);

        // Callback is run later so that this dialog will have definitely been seen by the user
        // before opening a possibly long-running action like a restart. That way it's always
        // clear if the dialog was "canceled" or if the request went through.
        EventQueue.invokeLater(() -> {
            boolean opened = callback.openProject(projectName);
            if (!opened) {
                // This is not a cancellation, but something went wrong in the backend.
                addWindowListener(closeListener);
                setVisible(true);
            }
        });
    }

    /**
     * Ignored while a slide is running; otherwise the new-project form is rebuilt and the list
     * slides in from the left.
     */
    private void cancelCreateImport() {
        if (animatedHeaderFooterPanel.isPanelChangeAllowed()) {
            newProjectForm = createNewProjectForm();
            animatedHeaderFooterPanel.setPanel(projectPanel, RIGHT);
        }
    }

    /**
     * Turns a ProjectImport into an OpenCreateProjectManifest on a worker thread, then on the
     * event thread shows a ProjectInfoForm prefilled with it.
     */
    private void importProject(ProjectImport projectImport) {
        // The global props resource is split out and deserialized, and all other resources become
        // the manifest's resource set, so saveProject later sees them separately.
        new SwingWorker<OpenCreateProjectManifest, Void>() {
            @Override
            protected OpenCreateProjectManifest doInBackground() {
                // Create a new OpenCreateProjectManifest object
                var projectManifest = new OpenCreateProjectManifest();

                // Set the global props
                projectManifest.setGlobalProps(
                    projectImport.resources().stream()
                        .filter(resource -> GlobalProps.RESOURCE_TYPE.equals(resource.getResourceType()))
                        .findFirst()
                        .flatMap(Resource::getData)
                        .filter(ImmutableBytes::hasBytes)
                        .map(bytes -> {
                            // Deserialize the global props resource
                            var deserializer = new XMLDeserializer();
                            deserializer.initDefaults();

                            // Stays null if deserialization fails, which selects the default
                            // GlobalProps below instead of failing the whole import.
                            DeserializationContext context = null;
                            try {
                                context = deserializer.deserialize(bytes.getBytesAsStream());
                            } catch (SerializationException e) {
                                ErrorUtil.showError(
                                    i18n("ProjectDialog.NewEdit.ImportProject.Failed"),
                                    e
                                );
                            }

                            // Only the first root object is used, cast to GlobalProps; when no
                            // global props resource exists, or it has no bytes, orElse supplies a
                            // fresh default instance.
                            return (context != null)
                                ? (GlobalProps) context.getRootObjects().get(0)
                                : GlobalProps.newInstance();
                        })
                        .orElse(GlobalProps.newInstance())
                );
                // Set the name
                projectManifest.setName(projectImport.getName());

                // Set the remaining resources
                projectManifest.setResources(
                    projectImport.resources().stream()
                        .filter(p -> !GlobalProps.RESOURCE_TYPE.equals(p.getResourceType()))
                        .collect(Collectors.toSet())
                );

                projectManifest.setProjectManifest(projectImport.getManifest());
                return projectManifest;
            }
            @Override
            protected void done() {
                try {
                    // get() rethrows any failure from doInBackground wrapped in an exception,
                    // which the catch below shows as a failed import.
                    var projectForm = new ProjectInfoForm(
                        moduleIds,
                        get(),
                        existingProjects,
                        ProjectDialog.this::cancelCreateImport,
                        (manifest, form) -> saveProject(manifest, form, false)
                    );

                    // If a slide is still running the prepared form is dropped, so the import
                    // click has no visible effect.
                    if (animatedHeaderFooterPanel.isPanelChangeAllowed()) {
                        animatedHeaderFooterPanel.setPanel(projectForm, LEFT);

                        // This must be invoked LATER in order to reliably establish which button is the default.
                        EventQueue.invokeLater(() -> SwingUtilities.getRootPane(animatedHeaderFooterPanel).setDefaultButton(projectForm.getDefaultButton()));
                    }
                } catch (Exception e) {
                    ErrorUtil.showError(i18n("ProjectDialog.NewEdit.ImportProject.Failed"), e);
                }
            }
        }.execute();
    }

    /**
     * Clears the shared new-project form, checks it against the current project map and slides it
     * in from the right; nothing happens while a slide is running.
     */
    private void createProject() {
        if (animatedHeaderFooterPanel.isPanelChangeAllowed()) {
            newProjectForm.reinitialize(null, existingProjects);
            animatedHeaderFooterPanel.setPanel(newProjectForm, LEFT);

            // This must be invoked LATER in order to reliably establish which button is the default.
            EventQueue.invokeLater(() -> SwingUtilities.getRootPane(this).setDefaultButton(newProjectForm.getDefaultButton()));
        }
    }

    /**
     * Builds and sends the create request for a new or imported project as an async Task, then
     * handles the result on the event thread; launchOnSave decides between opening the project and
     * going back to the list.
     */
    private void saveProject(OpenCreateProjectManifest openCreateProjectManifest, ProjectInfoForm projectInfoForm, boolean launchOnSave) {
        Task.create(
            i18n("tasks.SaveProject.Title"),
            pl -> {
                pl.setNote(i18n("tasks.SaveProject.Message"));
                Set<Resource> resources;
                // The gateway username is recorded as the modifying actor on stamped resources;
                // "unknown" is used when there is none.
                String actor = Objects.requireNonNullElse(GatewayConnectionManager.getInstance()
                    .getUsername(), "unknown");

                // Create the set of resources that will be sent to the gateway
                resources = openCreateProjectManifest.getResources()
                    .stream()
                    .filter(
                        projectResource -> !projectResource.getResourceType().equals(GlobalProps.RESOURCE_TYPE)
                    )
                    .map(projectResource ->
                        Resource.newBuilder()
                            .copyFrom(projectResource)
                            .setResourceCollectionName(openCreateProjectManifest.getName())
                            .build()
                    )
                    .collect(Collectors.toSet());

                // Example project resources are downloaded and added to the same set, so a failed
                // download or an unsupported format fails the whole task.
                if (openCreateProjectManifest.getExampleProject() != null) {
                    exampleProjectChosen(
                        actor,
                        openCreateProjectManifest.getName(),
                        openCreateProjectManifest.getExampleProject(),
                        resources
                    );
                }

                var props = openCreateProjectManifest.getGlobalProps();

                // Merge with Global Props from the parent project when applicable
                String parent = openCreateProjectManifest.getProjectManifest().parent();
                // A non-empty parent means the form's global props are merged over the parent's
                // rather than sent as they are.
                if (!parent.isEmpty()) {
                    pl.setNote(i18n("tasks.GetGlobalProps.Message"));
                    var existingPropsData = PlatformRpcInstances.PROJECTS_RPC.getGlobalProps(parent);

                    // If the parent's props cannot be decoded, existingProps is null and the
                    // form's props are sent unchanged.
                    var existingProps =
                        ResourceUtil.decodeOrNull(existingPropsData, new XMLDeserializer().initDefaults(), GlobalProps.class);
                    // if we got them from the gateway, layer the overrides from the form on top
                    if (existingProps != null) {
                        boolean override = false;

                        // A null form value becomes "" here, does not start with the marker, and
                        // so overwrites the parent's value with an empty string.
                        var authProfileName = Objects.toString(props.getAuthProfileName(), "");
                        if (!authProfileName.startsWith(INHERITED_VALUE_MARKER)) {
                            existingProps.setAuthProfileName(authProfileName);
                            override = true;
                        }

                        var datasourceName = Objects.toString(props.getDefaultDatasourceName(), "");
                        if (!datasourceName.startsWith(INHERITED_VALUE_MARKER)) {
                            existingProps.setDefaultDatasourceName(datasourceName);
                            override = true;
                        }

                        var tagProviderName = Objects.toString(props.getDefaultSQLTagsProviderName(), "");
                        if (!tagProviderName.startsWith(INHERITED_VALUE_MARKER)) {
                            existingProps.setDefaultSQLTagsProviderName(tagProviderName);
                            override = true;
                        }

                        var idpName = Objects.toString(props.getIdp(), "");
                        if (!idpName.startsWith(INHERITED_VALUE_MARKER)) {
                            existingProps.setIdp(idpName);
                            override = true;
                        }

                        // only override if there are any non-inherited changes
                        props = override ? existingProps : null;
                    }
                }

                // The module-root folder and the props resource are only added together, which is
                // why the example-project import drops its own ignition module folder.
                if (props != null) {
                    var serializer = new XMLSerializer();
                    serializer.initDefaults();
                    serializer.addObject(props);

                    // The serializer holds only the single GlobalProps object added just above.
                    var propsData = serializer.serializeBinary(true);

                    // Create the platform folder and add it to the list of resources
                    var platformFolder = Resource.newBuilder()
                        .setResourceCollectionName(openCreateProjectManifest.getName())
                        .setResourcePath(ResourcePath.createModuleRoot("ignition"))
                        .setApplicationScope((byte) 7)
                        .setFolder(true)
                        .build();
                    resources.add(platformFolder);

                    // Create a global props resource and add it to the list of resources
                    var globalProps = Resource.newBuilder()
                        .setResourceCollectionName(openCreateProjectManifest.getName())
                        .setResourcePath(GlobalProps.RESOURCE_TYPE.rootPath())
                        .setApplicationScope((byte) 7)
                        .putData(propsData)
                        .build();
                    // Only the props resource is stamped with the actor's modification record; the
                    // folder entry is added as built.
                    resources.add(LastModification.update(globalProps, actor));
                }

                // Attempt to initiate a create/copy/import
                pl.setNote(i18n("tasks.CreateProject.Message"));
                // Uses the long-timeout RPC instance declared above, since creating with large
                // imported or example resource sets can take longer than the default interface
                // allows.
                PROJECTS_RPC_LONG.create(
                    openCreateProjectManifest.getName(),
                    openCreateProjectManifest.getProjectManifest(),
                    List.copyOf(resources)
                );
                // Returned so the completion stage can read the name and manifest of the project
                // that was saved.
                return openCreateProjectManifest;
            }
        )
        .runAsync(-1).whenCompleteAsync((result, ex) -> {
            if (ex != null) {
                // setRetry lets the user submit the same form again after the error.
                projectInfoForm.setRetry();
                ErrorUtil.showError(i18n("ProjectDialog.NewEdit.CreateProject.Failed"), ex);
                return;
            }

            try {
                // New projects (launchOnSave true) are opened at once; imports go back to the list
                // with the new entry added.
                if (launchOnSave) {
                    openProject(result.getName());
                }
                else {
                    /*
                     *  If we're in createProject or importProject flow,
                     *  update page so project immediately appears in view
                     */
                    existingProjects.put(result.getName(), result.getProjectManifest());
                    // Recomputed from scratch so the new project's ancestor chain is included
                    // before the panel is refreshed.
                    inheritanceStructureMap = getInheritanceStructure(existingProjects);
                    projectPanel.updateExistingProjects(existingProjects, inheritanceStructureMap);

                    // Unlike the cancel and create paths, this slide is not gated on
                    // isPanelChangeAllowed.
                    animatedHeaderFooterPanel.setPanel(projectPanel, RIGHT);
                }
            } catch (Exception e) {
                projectInfoForm.setRetry();
                ErrorUtil.showError(i18n("ProjectDialog.NewEdit.CreateProject.Failed"), e);
            }
        }, EventQueue::invokeLater);
    }

    /**
     * Adds the example project's resources to the caller's set; an empty set is never returned
     * instead, as any failure is thrown to the save task.
     */
    private static void exampleProjectChosen(String actor, String projectName, ExampleProject exampleProject, Set<Resource> resources) throws Exception {
        // Any format other than proj, including a null format, takes the zip path; proj throws
        // below.
        if (exampleProject.format != ExampleProject.Format.proj) {
            // The zip is downloaded and imported under the new project's name.
            var proj = ProjectFileUtil.importFromZip(fetch(exampleProject.url), projectName);

            // Global props and the ignition module folder are skipped because saveProject adds its
            // own versions of both when it has props to send.
            proj.resources().stream()
                .filter(
                    resource -> !GlobalProps.RESOURCE_TYPE.equals(resource.getResourceType()) &&
                        !(resource.isModuleFolder() && "ignition".equals(resource.getResourcePath().getModuleId()))
                )
                .map(resource -> {
                    // Folders are added without a modification stamp; every other resource is
                    // stamped with the actor.
                    if (resource.isFolder())
                        return resource;

                    return LastModification.update(resource, actor);
                })
                .forEach(resources::add);
        } else {
            throw new ResourceCollectionInvalidException(i18n("Exceptions.ImportXmlProjectNotSupported"));
        }
    }

    /**
     * Loads the gateway name off the event thread and sets the dialog title in done(); on failure
     * the error is reported and the title stays as it is.
     */
    protected class LoadGWName extends SwingWorker<String, Void> {
        @Override
        protected String doInBackground() throws Exception {
            return PlatformRpcInstances.GATEWAY_INFO_RPC.getGatewayName();
        }
        @Override
        protected void done() {
            try {
                String systemName = get();
                setTitle(ProjectDialog.getTitle(systemName));
            } catch (Exception e) {
                ErrorUtil.reportError("Error retrieving gateway system id.", "Error Communicating With Gateway", e);
            }
        }
    }

    /**
     * Map of each project name with list of immediate and inherited parents.
     *
     * @param projects The full project list.
     */
    private static Map<String, List<String>> getInheritanceStructure(Map<String, ResourceCollectionManifest> projects) {
        // Builds, for each project name, the list of ancestors from nearest to furthest by
        // extending every list by one step per pass until a pass changes nothing. With A (parent
        // P, where P is not a project), B (parent A) and C (parent B): pass 1 gives A=[P], B=[A],
        // C=[B]; pass 2 gives B=[A,P], C=[B,A]; pass 3 gives C=[B,A,P]; pass 4 changes nothing, so
        // the loop stops.
        var structure = new HashMap<String, List<String>>();
        // Each pass adds at most one name per project, and only a name not already in that list,
        // so a parent cycle such as A→B→A also ends once both names are in each list.
        boolean mapUpdated;

        // outer loop updates the map until there are no changes in a pass
        do {
            mapUpdated = false;
            for (var entry : projects.entrySet()) {
                // if we are looking at the second pass and further
                if (structure.containsKey(entry.getKey())) {
                    // the map holds each parent. last is most distant
                    var values = structure.get(entry.getKey());
                    // update parents list if this key has a parent
                    if (projects.containsKey(values.get(values.size() - 1))) {
                        // The furthest known ancestor is looked up only if it is itself a project;
                        // a name outside the map, such as a root's parent value, ends that chain.
                        var parent = projects.get(values.get(values.size() - 1)).parent();
                        // mapUpdated flag only if the parent isn't already there
                        if (!structure.get(entry.getKey()).contains(parent)) {
                            structure.get(entry.getKey()).add(parent);
                            mapUpdated = true;
                        }
                    }
                }
                else {
                    // true flag to ensure that pass two occurs even if current pass has none
                    var values = new ArrayList<String>();
                    values.add(entry.getValue().parent());
                    structure.put(entry.getKey(), values);
                    // Setting the flag on a first sighting forces at least one more pass so that
                    // the new entries can be extended; an empty project map gives a single pass
                    // and an empty result.
                    mapUpdated = true;
                }
            }
        } while (mapUpdated);

        return structure;
    }

    /**
     * Issues a GET and returns the response body only for HTTP 200; any other status, for example
     * 404, throws an IOException with the text "HTTP response code: 404".
     */
    public static InputStream fetch(String url) throws IOException {
        var con = (HttpURLConnection) new URL(url).openConnection();

        // getResponseCode sends the request and waits for the status line, so connection errors
        // surface here as IOException.
        var responseCode = con.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            return con.getInputStream();
        }
        throw new IOException("HTTP response code: " + responseCode);
    }

    /**
     * NONE swaps panels at once; LEFT slides the new panel in from the right edge and RIGHT slides
     * it in from the left edge.
     */
    public enum TransitionDirection {
        NONE,
        LEFT,
        RIGHT
    }

    /**
     * Acts as its own layout manager: children sit side by side below a 90-pixel header band, each
     * the full panel width, with child i at x = i × width. A transition adds the new panel as the
     * second child and a timer slides both until the old one is removed.
     */
    private static class AnimatedHeaderFooterPanel extends JPanel implements LayoutManager, ActionListener {

        /**
         * Returned as both the preferred and minimum layout size, so the layout always asks for
         * 900x700.
         */
        Dimension preferredSize = new Dimension(900, 700);

        Icon header;
        private Timer animationTimer;
        private int timerIterations = 0;
        private double timerProgress = 1.0;
        /**
         * Number of timer ticks in one slide; with a 10 ms delay the slide takes roughly 25 ticks.
         */
        private double cycleCount = 25;
        private TransitionDirection direction = NONE;
        /**
         * Vertical position of the logo inside the header band, chosen together with the icon
         * below.
         */
        private int headerOffset = 0;
        private JPanel activePanel;

        AnimatedHeaderFooterPanel() {
            // A null layout is passed to super because this object cannot be used as the layout
            // until the constructor has run, so it is installed just after.
            super(null);

            setLayout(this);
            // Each tick calls actionPerformed on this panel, which moves the children.
            animationTimer = new Timer(0, this);
            animationTimer.setDelay(10);
            animationTimer.setRepeats(true);
            setBackground(Color.WHITE);

            // The Maker and Cloud editions try their own logo first and fall back to the standard
            // logo and offset if that icon is not available.
            switch (PlatformEdition.get()) {
                case MAKER:
                    header = SvgIconUtil.getIcon("ignition-designer-maker-logo", 270, 76);
                    headerOffset = 5;
                    if (header == null) {
                        header = SvgIconUtil.getIcon("ignition-designer-logo", 293, 63);
                        headerOffset = 13;
                    }
                    break;
                case CLOUD:
                    header = SvgIconUtil.getIcon("ignition-designer-cloud-logo", 270, 76);
                    headerOffset = 5;
                    if (header == null) {
                        header = SvgIconUtil.getIcon("ignition-designer-logo", 293, 63);
                        headerOffset = 13;
                    }
                    break;
                default:
                    header = SvgIconUtil.getIcon("ignition-designer-logo", 293, 63);
                    headerOffset = 13;
                    break;
            }
        }

        /**
         * With NONE every child is removed first, so the count is zero and no animation starts;
         * otherwise, if a panel is already present, the timer starts and the new panel is added
         * after it.
         */
        private void setPanel(JPanel component, TransitionDirection direction) {
            if (direction == TransitionDirection.NONE) {
                removeAll();
            }
            // A first call with LEFT or RIGHT on an empty panel also shows the panel without
            // animation, since there is nothing to slide away from.
            if (getComponentCount() != 0) {
                animationTimer.start();
                this.direction = direction;
            }
            // Set before the slide finishes, so the Escape binding already sees the incoming panel
            // as active.
            activePanel = component;

            add(component);

            revalidate();
            repaint();
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            Graphics2D g2 = (Graphics2D) g;
            // The branded gradient covers only the top 90 pixels, the band the layout leaves above
            // the children.
            LinearGradientPaint gradientPaint = IgnitionLookAndFeel.getBrandedGradient(getWidth(), getHeight());
            g2.setPaint(gradientPaint);
            g2.fill(new Rectangle(0, 0, getWidth(), 90));

            // Centres the logo horizontally in the header band.
            header.paintIcon(this, g2, getWidth() / 2 - header.getIconWidth() / 2, headerOffset);
        }

        @Override
        public void addLayoutComponent(String name, Component comp) {}

        @Override
        public void removeLayoutComponent(Component comp) {}

        /**
         * Both size methods return the same shared field object.
         */
        @Override
        public Dimension preferredLayoutSize(Container parent) {
            return preferredSize;
        }

        @Override
        public Dimension minimumLayoutSize(Container parent) {
            return preferredSize;
        }

        @Override
        public void layoutContainer(Container parent) {
            // Puts child i one full width to the right of child i-1; between slides only one child
            // remains, so it fills the area below the header.
            for (int i = 0; i < parent.getComponentCount(); i++) {
                final Component c = parent.getComponent(i);
                c.setBounds(i * getSize().width, 90, getSize().width, getSize().height - 90);
            }
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Progress is the tick count divided by cycleCount, running from 0.04 up to 1.0 at the
            // 25th tick.
            timerIterations++;
            if (animationTimer.isRunning()) {
                timerProgress = timerIterations / cycleCount;
            }
            // LEFT: the old panel goes from x = 0 to -width and the new one from width to 0; with
            // a width of 600, tick 10 gives progress 0.4, the old panel at -240 and the new one at
            // 360.
            if (direction == LEFT) { // Animation Left
                for (int i = 0; i < getComponentCount(); i++) {
                    Component c = getComponent(i);
                    if (i == 0) {
                        c.setBounds(
                            (int) (-1 * getSize().width * timerProgress),
                            90,
                            getSize().width,
                            getSize().height - 90
                        );
                    } else {
                        c.setBounds(
                            (int) (i * getSize().width - getSize().width * timerProgress),
                            90,
                            getSize().width,
                            getSize().height - 90
                        );
                    }
                    c.repaint();
                }
            } else if (direction == RIGHT) { // Animation Right
                // RIGHT: the old panel goes from x = 0 to +width and the new one (index 1) from
                // -width to 0, so the list appears to come in from the left.
                for (int i = 0; i < getComponentCount(); i++) {
                    Component c = getComponent(i);
                    if (i == 0) {
                        c.setBounds((int) (0 + getSize().width * timerProgress), 90, getSize().width, getSize().height - 90);
                    } else {
                        c.setBounds(
                            (int) ((-i * getSize().width) + getSize().width * timerProgress),
                            90,
                            getSize().width,
                            getSize().height - 90
                        );
                    }
                    c.repaint();
                }
            }
            // After the last tick the old panel at index 0 is removed, so the incoming panel
            // becomes index 0 and the counters are reset for the next slide.
            if (timerIterations >= cycleCount) {
                remove(0);
                animationTimer.stop();
                timerIterations = 0;
                timerProgress = 1.0;
            }
        }

        /**
         * The cancel, create and import paths check this before calling setPanel, so a second
         * slide does not start while one is still running.
         */
        public boolean isPanelChangeAllowed() {
            return !animationTimer.isRunning();
        }

        public JPanel getActivePanel() {
            return activePanel;
        }
    }

    /**
     * Closing the window counts as a cancellation; the callback is deferred to the event queue
     * rather than run inside the window event.
     */
    private final WindowAdapter closeListener = new WindowAdapter() {
        @Override
        public void windowClosing(WindowEvent we) {
            EventQueue.invokeLater(callback::openProjectCanceled);
        }
    };

    /**
     * Implemented by the dialog's owner; openProject's return value decides whether the dialog
     * hides for good or is shown again.
     */
    public interface Callback {

        /**
         * @return {@code true} if the project was successfully opened
         */
        boolean openProject(String projectName);

        /**
         * Called only from closeListener, which openProject removes while an open attempt is in
         * progress.
         */
        void openProjectCanceled();
    }

    /**
     * Mutable holder passed from ProjectInfoForm or the import worker to saveProject: the target
     * name, manifest, resources, global props and an optional example project.
     */
    public static class OpenCreateProjectManifest {
        private String name;
        private ResourceCollectionManifest projectManifest;
        private Set<Resource> resources;
        private GlobalProps globalProps;
        private ExampleProject exampleProject;

        public OpenCreateProjectManifest() {
        }

        public String getName() {
            return name;
        }

        public ResourceCollectionManifest getProjectManifest() {
            return projectManifest;
        }

        /**
         * Created empty when first read, so callers never get null even after setResources(null);
         * the set returned is the one stored, so changes to it persist.
         */
        public Set<Resource> getResources() {
            if (resources == null) {
                resources = new HashSet<>();
            }
            return resources;
        }

        /**
         * Same lazy default for the global props, so saveProject can read them without a null
         * check.
         */
        public GlobalProps getGlobalProps() {
            if (globalProps == null) {
                globalProps = GlobalProps.newInstance();
            }
            return globalProps;
        }

        /**
         * Unlike the other getters this may return null, which saveProject reads as "no example
         * project".
         */
        public ExampleProject getExampleProject() {
            return exampleProject;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setProjectManifest(ResourceCollectionManifest projectManifest) {
            this.projectManifest = projectManifest;
        }

        public void setResources(Set<Resource> resources) {
            this.resources = resources;
        }

        public void setGlobalProps(GlobalProps globalProps) {
            this.globalProps = globalProps;
        }

        public void setExampleProject(ExampleProject exampleProject) {
            this.exampleProject = exampleProject;
        }
    }

    /**
     * Plain public-field container whose projects list holds ExampleProject entries.
     */
    public static class ExampleProjectsResponse {
        public List<ExampleProject> projects;
    }

    /**
     * Describes a downloadable example project; exampleProjectChosen uses only format and url, and
     * toString supplies the display text.
     */
    public static class ExampleProject {
        /**
         * Only zip can be imported; exampleProjectChosen rejects proj.
         */
        enum Format {
            zip,
            proj
        }

        public Format format;
        public String name;
        public String description;
        /**
         * The only field marked nullable; it defaults to null.
         */
        public @Nullable String maxVersion = null;
        public String version;
        public String url;
        public List<String> modules;

        /**
         * Returns just the name, so anything that renders an ExampleProject as text shows its
         * name.
         */
        @Override
        public String toString() {
            return name;
        }
    }
}
