/*
 * Builds the window where a user opens an existing project, creates a new one or imports one, and
 * slides between a project list and a project form inside a panel that paints its own header band.
 * The constructor loads project manifests from the gateway, sorts them by name and works out each
 * project's chain of ancestors; both go to the list panel, whose open, create and import actions
 * call back into this frame. Creating and importing both end in saveProject. It builds the
 * resources on a background worker, merges global props with the parent's, sends the project to
 * the gateway, and then either opens it or goes back to the list. The project map and the
 * inheritance map are shared state that saveProject refreshes after an import.
 */
package com.garvozo.ignition.designer;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.icons.SvgIconUtil;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.project.GlobalProps;
import com.garvozo.ignition.common.project.ProjectFileUtil;
import com.garvozo.ignition.common.project.ProjectImport;
import com.garvozo.ignition.common.project.ProjectManifest;
import com.garvozo.ignition.common.project.resource.LastModification;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer;
import com.garvozo.ignition.designer.gateway.DTGatewayInterface;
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
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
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
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.WindowConstants;

import org.jetbrains.annotations.NotNull;

/**
 * Frame for opening an existing project, creating a new one or importing one.
 */
public class ProjectDialog extends BrandedFrame {
    /**
     * Prefix of a global-prop value that should be taken from the parent project; saveProject
     * copies only values without this prefix onto the parent's props.
     */
    public static final String INHERITED_VALUE_MARKER = "<inherited";

    final Set<String> moduleIds;

    private final Callback callback;
    /**
     * Keyed by project name and kept in case-insensitive name order, because the LinkedHashMap
     * keeps the order in which the sorted stream inserted entries.
     */
    final LinkedHashMap<String, ProjectManifest> existingProjects;
    /**
     * For each project, its direct parent followed by further ancestors, as built by
     * getInheritanceStructure; it is rebuilt whenever existingProjects changes.
     */
    private Map<String, List<String>> inheritanceStructureMap;

    final AnimatedHeaderFooterPanel animatedHeaderFooterPanel;
    private final ProjectPanel projectPanel;
    /**
     * Replaced with a blank form on cancel, so that a later create does not reuse what was typed
     * before.
     */
    private ProjectInfoForm newProjectForm;


    public enum TransitionDirection {
        NONE,
        LEFT,
        RIGHT
    }

    // Notifies the caller that opening a project was canceled when the frame is closed.
    private final WindowAdapter closeListener = new WindowAdapter() {
        @Override
        public void windowClosing(final WindowEvent we) {
            // Deferred to the event queue so the caller hears of the cancel after the close event
            // has been handled.
            EventQueue.invokeLater(callback::openProjectCanceled);
        }
    };


    public ProjectDialog(Set<String> moduleIds, final Callback callback) {
        this(moduleIds, callback, false);
    }

    public ProjectDialog(final Set<String> moduleIds,
                         final Callback callback,
                         boolean openNewProject) {
        super(BundleUtil.i18n("ProjectDialog.Title"));

        this.moduleIds = moduleIds;
        this.callback = callback;

        existingProjects = new LinkedHashMap<>();
        // If the gateway call fails, the error is shown and the dialog is still built, with an
        // empty project list.
        try {
            DTGatewayInterface.getInstance().getValidProjectManifests().entrySet().stream()
                    .sorted(Map.Entry.comparingByKey(String::compareToIgnoreCase))
                    .forEachOrdered(x -> existingProjects.put(x.getKey(), x.getValue()));
        } catch (GatewayException ex) {
            ErrorUtil.showError(BundleUtil.i18n("errors.ErrorListingProjects"), ex);
        }
        inheritanceStructureMap = getInheritanceStructure(existingProjects);

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);


        addWindowListener(closeListener);

        projectPanel = new ProjectPanel(
                existingProjects,
                inheritanceStructureMap,
                this::openProject,
                this::createProject,
                this::importProject);

        newProjectForm = createNewProjectForm();

        animatedHeaderFooterPanel = new AnimatedHeaderFooterPanel();
        // With openNewProject the frame starts on the create form rather than the list; NONE
        // places the panel without animating.
        if (openNewProject) {
            newProjectForm.reinitialize(null, existingProjects);
            animatedHeaderFooterPanel.setPanel(newProjectForm, TransitionDirection.NONE);
            // Deferred so the default button is set after the form sits in the frame's component
            // tree.
            EventQueue.invokeLater(() ->
                    SwingUtilities.getRootPane(this).setDefaultButton(newProjectForm.getDefaultButton()));
        } else {
            animatedHeaderFooterPanel.setPanel(projectPanel, TransitionDirection.NONE);
        }
        setContentPane(animatedHeaderFooterPanel);


        // pack lays out at the preferred size, which is 900x700 from the animated panel, and at
        // least 515x400.
        setMinimumSize(new Dimension(515, 400));
        pack();
        Dimension size = getPreferredSize();

        // Get the frame positioned before setting new size.
        CommonUI.centerComponent(this);
        // Centering uses the packed size; the final setSize runs later on the event queue, after
        // the frame has been positioned.
        EventQueue.invokeLater(() -> setSize(size));

    }

    @NotNull
    private ProjectInfoForm createNewProjectForm() {
        // The new-project form saves with launchOnSave true, so a newly created project is opened
        // straight away.
        return new ProjectInfoForm(
                moduleIds,
                existingProjects,
                this::cancelCreateImport,
                (omp, projectInfoForm) -> saveProject(omp, projectInfoForm, true)
        );
    }

    /**
     * Hides the frame and asks the callback to open the project; if the callback returns false,
     * the frame is shown again.
     */
    private void openProject(String projectName) {
        // Removed so the cancel callback is not fired while a project is being opened; it is added
        // back only when opening fails.
        removeWindowListener(closeListener);
        setVisible(false);

        // Runs on a later event-queue pass, so the frame is already hidden when the designer
        // starts to open.
        EventQueue.invokeLater(() -> {
            boolean opened = callback.openProject(projectName);
            if (!opened) {
                addWindowListener(closeListener);
                setVisible(true);
            }
        });
    }

    final void cancelCreateImport() {
        // Ignored while a slide is running, because setPanel would otherwise add a third child
        // during the animation.
        if (animatedHeaderFooterPanel.isPanelChangeAllowed()) {
            newProjectForm = createNewProjectForm();
            animatedHeaderFooterPanel.setPanel(projectPanel, TransitionDirection.RIGHT);
        }
    }

    /**
     * Turns an imported project into an OpenCreateProjectManifest on a background thread, then
     * shows it in an edit form on the event thread.
     */
    private void importProject(ProjectImport projectImport) {
        new SwingWorker<OpenCreateProjectManifest, Void>() {
            @Override
            protected OpenCreateProjectManifest doInBackground() {
                OpenCreateProjectManifest projectManifest = new OpenCreateProjectManifest();
                // Because the stream is lazy and ends in findFirst, only the first global-props
                // resource is deserialized; if there is none, or it fails to parse, a new
                // GlobalProps instance is used.
                projectManifest.setGlobalProps(projectImport.getResources()
                        .stream().filter(p -> GlobalProps.RESOURCE_TYPE.equals(p.getResourceType())).map(p -> {
                            XMLDeserializer deserializer = new XMLDeserializer();

                            deserializer.initDefaults();
                            DeserializationContext context = null;
                            try {
                                context = deserializer.deserialize(p.getData());
                            } catch (SerializationException e) {
                                ErrorUtil.showError(
                                    BundleUtil.i18n("ProjectDialog.NewEdit.ImportProject.Failed"), e);
                            }

                            // Takes the first root object as the GlobalProps; this assumes the
                            // resource data held a GlobalProps.
                            return context != null ? (GlobalProps) context.getRootObjects().get(0) : GlobalProps.newInstance();
                        }).findFirst().orElse(GlobalProps.newInstance()));
                projectManifest.setName(projectImport.getName());
                // Global props are kept out of the resource set because saveProject writes them as
                // a resource of their own.
                projectManifest.setResources(
                        projectImport.getResources()
                                .stream().filter(p -> !GlobalProps.RESOURCE_TYPE.equals(p.getResourceType()))
                                .collect(Collectors.toSet()));
                projectManifest.setProjectManifest(projectImport.getManifest());

                return projectManifest;

            }

            @Override
            protected void done() {
                // get() rethrows any exception from doInBackground, so a failed import lands in
                // the catch block and shows an error.
                try {
                    // Import forms save with launchOnSave false, so after saving the user goes
                    // back to the project list instead of into the project.
                    ProjectInfoForm projectForm = new ProjectInfoForm(
                        moduleIds,
                        get(),
                        existingProjects,
                        () -> cancelCreateImport(),
                        (omp, projectInfoForm) -> saveProject(omp, projectInfoForm, false));
                    if (animatedHeaderFooterPanel.isPanelChangeAllowed()) {
                        animatedHeaderFooterPanel.setPanel(projectForm, TransitionDirection.LEFT);
                        EventQueue.invokeLater(() ->
                            SwingUtilities.getRootPane(animatedHeaderFooterPanel).setDefaultButton(projectForm.getDefaultButton()));
                    }
                } catch (Exception e) {
                    ErrorUtil.showError(
                        BundleUtil.i18n("ProjectDialog.NewEdit.ImportProject.Failed"), e);
                }
            }
        }.execute();
    }

    /**
     * Resets the shared form and slides it in from the right; the LEFT direction moves the current
     * panel off to the left.
     */
    private void createProject() {
        if (animatedHeaderFooterPanel.isPanelChangeAllowed()) {
            newProjectForm.reinitialize(null, existingProjects);
            animatedHeaderFooterPanel.setPanel(newProjectForm, TransitionDirection.LEFT);
            EventQueue.invokeLater(() ->
                SwingUtilities.getRootPane(this).setDefaultButton(newProjectForm.getDefaultButton()));
        }
    }

    /**
     * Saves on a background worker. Non-global resources are renamed to the target project,
     * resources of any chosen example project are added, global props are added when they differ
     * from the parent's, and the gateway is asked to create the project.
     */
    final void saveProject(OpenCreateProjectManifest openCreateProjectManifest,
                                   ProjectInfoForm projectInfoForm, boolean launchOnSave) {
        new SwingWorker<OpenCreateProjectManifest, Void>() {

            @Override
            protected OpenCreateProjectManifest doInBackground() throws Exception {
                // The gateway username is recorded as the actor in each last-modification stamp on
                // the saved resources.
                String actor = GatewayConnectionManager.getInstance().getUsername();

                // Global props are filtered out here and written again below, so the project never
                // ends up with two global-props resources.
                Set<ProjectResource> resources =
                    openCreateProjectManifest.getResources()
                            .stream()
                            .filter(projectResource -> !projectResource.getResourceType().equals(GlobalProps.RESOURCE_TYPE))
                            .map(projectResource ->
                                    ProjectResource.newBuilder().copyFrom(projectResource)
                                        .setProjectName(openCreateProjectManifest.getName())
                                        .build()
                            ).collect(Collectors.toSet());

                // An example project is downloaded and imported inside this background worker, so
                // network delay does not block the UI.
                if (openCreateProjectManifest.getExampleProject() != null) {
                    exampleProjectChosen(
                            actor,
                            openCreateProjectManifest.getName(),
                            openCreateProjectManifest.getExampleProject(),
                            resources);
                }

                GlobalProps props = openCreateProjectManifest.getGlobalProps();

                // For a child project, the form's props are layered onto the parent's existing
                // props. Only values without the inherited marker replace the parent's value, and
                // a null value counts as the empty string, which also replaces it.
                String parent = openCreateProjectManifest.getProjectManifest().getParent();
                if (!parent.isEmpty()) {
                    GlobalProps existingProps = DTGatewayInterface.getInstance().getExistingGlobalProps(parent);
                    if (existingProps != null) {
                        boolean override = false;

                        // Example: auth profile "<inherited…" keeps the parent's value, while
                        // datasource "DB1" is set on the parent's copy and turns override on.
                        String authProfileName = Objects.toString(props.getAuthProfileName(), "");
                        if (!authProfileName.startsWith(INHERITED_VALUE_MARKER)) {
                            existingProps.setAuthProfileName(authProfileName);
                            override = true;
                        }

                        String datasourceName = Objects.toString(props.getDefaultDatasourceName(), "");
                        if (!datasourceName.startsWith(INHERITED_VALUE_MARKER)) {
                            existingProps.setDefaultDatasourceName(datasourceName);
                            override = true;
                        }

                        String tagProviderName = Objects.toString(props.getDefaultSQLTagsProviderName(), "");
                        if (!tagProviderName.startsWith(INHERITED_VALUE_MARKER)) {
                            existingProps.setDefaultSQLTagsProviderName(tagProviderName);
                            override = true;
                        }

                        String idpName = Objects.toString(props.getIdp(), "");
                        if (!idpName.startsWith(INHERITED_VALUE_MARKER)) {
                            existingProps.setIdp(idpName);
                            override = true;
                        }

                        // If nothing was overridden, props becomes null and no global-props
                        // resource is written, so every value stays inherited from the parent.
                        if (override) {
                            props = existingProps;
                        } else {
                            props = null;
                        }
                    }
                }

                // Writes the props as binary XML, plus the folder resource that holds them, under
                // the same project name.
                if (props != null) {
                    XMLSerializer serializer = new XMLSerializer();
                    serializer.initDefaults();
                    serializer.addObject(props);
                    byte[] propsData = serializer.serializeBinary(true);

                    ProjectResource platformFolder = ProjectResource.newBuilder()
                            .setProjectName(openCreateProjectManifest.getName())
                            .setResourcePath(ResourcePath.createModuleRoot("ignition"))
                            .setApplicationScope(7)
                            .setFolder(true)
                            .build();
                    resources.add(platformFolder);

                    ProjectResource globalProps = ProjectResource.newBuilder()
                            .setProjectName(openCreateProjectManifest.getName())
                            .setResourcePath(GlobalProps.RESOURCE_TYPE.rootPath())
                            .setApplicationScope(7)
                            .putData(propsData)
                            .build();
                    // Only the global-props resource gets a last-modification stamp here; the
                    // folder resource is added without one.
                    resources.add(LastModification.update(globalProps, actor));
                }

                // Resources are copied into a list because the gateway call takes a list, not a
                // set; this call also receives this frame.
                DTGatewayInterface.getInstance().createProject(ProjectDialog.this,
                        openCreateProjectManifest.getName(),
                        openCreateProjectManifest.getProjectManifest(),
                        new ArrayList<>(resources));

                return openCreateProjectManifest;
            }

            @Override
            protected void done() {
                try {
                    // get() rethrows a failure from doInBackground. A new project is opened at
                    // once, while an imported one is added to the list and the inheritance map is
                    // rebuilt before sliding back.
                    if (launchOnSave) {
                        openProject(get().getName());
                    } else {
                        existingProjects.put(get().getName(), get().getProjectManifest());
                        inheritanceStructureMap = getInheritanceStructure(existingProjects);

                        projectPanel.updateExistingProjects(existingProjects, inheritanceStructureMap);
                        animatedHeaderFooterPanel.setPanel(projectPanel, TransitionDirection.RIGHT);
                    }
                } catch (Exception e) {
                    // Puts the form back into a state where the user can try to save again after
                    // the error.
                    projectInfoForm.setRetry();
                    ErrorUtil.showError(
                        BundleUtil.i18n("ProjectDialog.NewEdit.CreateProject.Failed"), e);
                }
            }
        }.execute();
    }

    /**
     * Downloads the example project, reads it as XML or as a zip according to its format, and adds
     * its resources to the given set.
     */
    private static void exampleProjectChosen(String actor, String projectName,
                                             ExampleProject exampleProject,
                                             Set<ProjectResource> resources
    ) throws Exception {

        ProjectImport proj;

        if (exampleProject.format == ExampleProject.Format.proj) {
            proj = ProjectFileUtil.importFromXml(fetch(exampleProject.url), projectName);
        } else {
            proj = ProjectFileUtil.importFromZip(fetch(exampleProject.url), projectName);
        }

        // Global props and the platform module folder are dropped because saveProject builds its
        // own versions of both; folders are added as they are, and every other resource gets the
        // actor's last-modification stamp.
        proj.getResources().stream()
                .filter(resource -> !GlobalProps.RESOURCE_TYPE.equals(resource.getResourceType()) &&
                        !(resource.isModuleFolder() && "ignition".equals(resource.getResourcePath().getModuleId())))
                .map(resource -> {
                    if (resource.isFolder()) {
                        return resource;
                    }
                    return LastModification.update(resource, actor);
                })
                .forEach(resources::add);
    }


    /**
     * Repeats passes over all projects until a pass adds nothing. Each pass appends the parent of
     * the last listed ancestor if that ancestor is a known project and its parent is not listed
     * yet. Example: A→B, B→C, C→"" gives A=[B,C,""], B=[C,""], C=[""]. The contains check stops
     * cycles from looping forever.
     */
    private static Map<String, List<String>> getInheritanceStructure(Map<String, ProjectManifest> existingProjects) {
        Map<String, List<String>> structure = new HashMap<>();
        boolean mapUpdated;
        do {
            mapUpdated = false;
            for (Map.Entry<String, ProjectManifest> entry : existingProjects.entrySet()) {
                if (structure.containsKey(entry.getKey())) {
                    List<String> values = structure.get(entry.getKey());
                    // A chain ends at an ancestor that is not a known project, such as an empty
                    // parent name.
                    if (existingProjects.containsKey(values.get(values.size() - 1))) {
                        String parent = existingProjects.get(values.get(values.size() - 1)).getParent();
                        if (!structure.get(entry.getKey()).contains(parent)) {
                            structure.get(entry.getKey()).add(parent);
                            mapUpdated = true;
                        }
                    }
                } else {
                    List<String> values = new ArrayList<>();
                    values.add(entry.getValue().getParent());
                    structure.put(entry.getKey(), values);
                    mapUpdated = true;
                }
            }
        } while (mapUpdated);

        return structure;
    }

    public interface Callback {
        /**
         * Asks the caller to open a designer for the chosen project.
         *
         * @param projectName the project to open.
         * @return true if the designer was opened, false to show this dialog again.
         */
        boolean openProject(String projectName);

        void openProjectCanceled();
    }

    /**
     * Acts as its own layout manager and animation listener. Children are placed side by side
     * below a 90-pixel header band, and a Swing timer slides the old child out and the new one in
     * before removing the old one.
     */
    static class AnimatedHeaderFooterPanel extends JPanel implements LayoutManager, ActionListener {

        /**
         * Returned as both the preferred and the minimum layout size.
         */
        Dimension preferredSize = new Dimension(900, 700);
        Icon header;
        private Timer animationTimer;
        private int timerIterations = 0;
        private double timerProgress = 1;
        /**
         * With the 10 ms timer delay, 25 ticks give a slide of about 250 ms, plus whatever time
         * each tick takes to run.
         */
        private double cycleCount = 25; //NOTE: Total animation time is controlled by this value and the animationTimer interval
        private TransitionDirection direction = TransitionDirection.NONE;
        private int headerOffset = 0;

        AnimatedHeaderFooterPanel() {
            super(null);
            setLayout(this);

            // A Timer built with 0 has an initial delay of 0, so the first tick fires at once;
            // setDelay changes only the delay between later ticks.
            animationTimer = new Timer(0, this);
            animationTimer.setDelay(10);
            animationTimer.setRepeats(true);
            setBackground(Color.WHITE);
            // The maker edition asks for its own logo and falls back to the standard logo;
            // headerOffset moves each logo down to fit the 90-pixel band.
            switch (PlatformEdition.get()) {
                case MAKER:
                    header = SvgIconUtil.getIcon("ignition-designer-maker-logo", 270, 76);
                    headerOffset = 5;
                    if (header==null) { //Falls back to the standard logo if the maker logo isn't available
                        header = SvgIconUtil.getIcon("ignition-designer-logo", 293, 63);
                        headerOffset = 13;
                    }
                    break;
                default:
                    header = SvgIconUtil.getIcon("ignition-designer-logo", 293, 63);
                    headerOffset = 13;
            }

        }

        /**
         * NONE clears all children, so nothing animates. Otherwise the existing child stays as
         * child 0 and the new one is added as child 1, and the timer slides between them.
         */
        final void setPanel(JPanel component, TransitionDirection direction) {
            if (direction == TransitionDirection.NONE) removeAll();
            if (getComponentCount() != 0) {
                animationTimer.start();
                this.direction = direction;
            }
            // layoutContainer puts child 1 one panel-width to the right, so it stays off screen
            // until the timer moves it.
            add(component);
            revalidate();
            repaint();
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            Graphics2D graphics2D = (Graphics2D) g;
            // The branded gradient fills only the top 90 pixels, and the header icon is centered
            // over that band.
            java.awt.Paint brandingGradient = IgnitionLookAndFeel.getBrandedGradient(getWidth(), getHeight());
            graphics2D.setPaint(brandingGradient);
            Shape headerBackground = new Rectangle(0, 0, getWidth(), 90);
            graphics2D.fill(headerBackground);

            header.paintIcon(this, graphics2D, getWidth() / 2 - (header.getIconWidth() / 2), headerOffset);
        }



        @Override
        public void addLayoutComponent(String name, Component comp) {
        }

        @Override
        public void removeLayoutComponent(Component comp) {

        }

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
            for (int i = 0; i < parent.getComponentCount(); i++) {
                Component c = parent.getComponent(i);
                // Child i is placed i panel-widths to the right and below the header band, so only
                // child 0 shows when no slide is running.
                c.setBounds(i * getSize().width, 90, getSize().width, getSize().height - 90);
            }
        }

        /**
         * Each tick raises progress by 1/25 and moves both children. LEFT moves child 0 from 0 to
         * −width and child 1 from width to 0; RIGHT moves child 0 from 0 to width and child 1 from
         * −width to 0.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            timerIterations++;
            if (animationTimer.isRunning()) {
                // Example: at tick 10, progress is 0.4, so with a width of 900 a LEFT slide puts
                // child 0 at x = −360 and child 1 at x = 540.
                timerProgress = timerIterations / cycleCount;
            }
            if (direction == TransitionDirection.LEFT) {
                for (int i = 0; i < getComponentCount(); i++) {
                    Component c = getComponent(i);
                    if (i == 0) {
                        c.setBounds((int) (-1 * getSize().width * timerProgress), 90, getSize().width, getSize().height - 90);
                    } else {
                        c.setBounds((int) (i * getSize().width - getSize().width * timerProgress), 90, getSize().width, getSize().height - 90);
                    }

                    c.repaint();

                }
            } else if (direction == TransitionDirection.RIGHT) {
                for (int i = 0; i < getComponentCount(); i++) {
                    Component c = getComponent(i);
                    if (i == 0) {
                        c.setBounds((int) (getSize().width * timerProgress), 90, getSize().width, getSize().height - 90);
                    } else {
                        c.setBounds((int) (-i * getSize().width + getSize().width * timerProgress), 90, getSize().width, getSize().height - 90);
                    }

                    c.repaint();

                }
            }
            // After 25 ticks the old child is removed, leaving the new one as child 0, and the
            // counters are reset for the next slide.
            if (timerIterations >= cycleCount) {

                remove(0);
                animationTimer.stop();
                timerIterations = 0;
                timerProgress = 1;
            }
        }

        /**
         * Callers check this before changing panels, so a new slide cannot start while one is
         * running.
         */
        public boolean isPanelChangeAllowed() {
            return !animationTimer.isRunning();
        }
    }

    /**
     * Opens an HTTP connection and returns the response body only for status 200; any other status
     * becomes an IOException that includes the code.
     */
    public static InputStream fetch(String url) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        int responseCode = con.getResponseCode();

        if (responseCode == 200)
            return con.getInputStream();
        throw new IOException("HTTP response code: " + responseCode);
    }

    public static class ExampleProjectsResponse {
        public List<ExampleProject> projects;
    }

    /**
     * Describes one downloadable example project; format decides whether exampleProjectChosen
     * reads url as a zip or as an XML project file.
     */
    public static class ExampleProject {
        enum Format {
            zip, proj
        }
        public Format format;
        public String name;
        public String description;
        @Nullable
        public String maxVersion = null;
        public String version;
        public String url;
        public List<String> modules;

        @Override
        public String toString() {
            // Any component that shows this object as text displays its name.
            return name;
        }
    }

    /**
     * Carries a new or imported project from the form to saveProject. saveProject reads the
     * project manifest's parent, so the manifest must be set before a save.
     */
    public static class OpenCreateProjectManifest {
        private String name;
        private ProjectManifest projectManifest;
        private Set<ProjectResource> resources;
        private GlobalProps globalProps;
        private ExampleProject exampleProject;

        public String getName() {
            return name;
        }

        public ProjectManifest getProjectManifest() {
            return projectManifest;
        }

        /**
         * Creates an empty set on first use, so this getter never returns null and the set it
         * returns can be changed.
         */
        public Set<ProjectResource> getResources() {
            if (resources == null) {
                resources = new HashSet<>();
            }
            return resources;
        }

        /**
         * Creates a new GlobalProps instance on first use when none was set, so saveProject always
         * has props to work with.
         */
        public GlobalProps getGlobalProps() {
            if (globalProps == null) {
                globalProps = GlobalProps.newInstance();
            }
            return globalProps;
        }

        public ExampleProject getExampleProject() {
            return exampleProject;
        }

        // Setters
        public void setName(String name) {
            this.name = name;
        }

        public void setProjectManifest(ProjectManifest projectManifest) {
            this.projectManifest = projectManifest;
        }

        public void setResources(Set<ProjectResource> resources) {
            this.resources = resources;
        }

        public void setGlobalProps(GlobalProps globalProps) {
            this.globalProps = globalProps;
        }

        public void setExampleProject(ExampleProject exampleProject) {
            this.exampleProject = exampleProject;
        }
    }
}
