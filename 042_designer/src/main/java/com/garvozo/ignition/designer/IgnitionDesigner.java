/*
 * Builds and runs the main designer window: the constructor lays out menus, toolbars and docked
 * panels, startup() loads module hook classes from the gateway and opens a project, and
 * loadProject tears down the previous project before building a new DesignerContextImpl and
 * starting each loaded module against it. Saving runs off the event thread: editors and modules
 * commit in a fixed order, then an optional pull with conflict resolution, then a push of the
 * chosen change operations, with status-bar updates posted back to the event thread. The inner
 * Handler owns the menu and toolbar actions and routes cut, copy, paste, delete and rename to
 * whichever EditActionHandler is current, switching after a 150 ms debounce. The modules map is
 * shared state: startup walks it in its insertion order and cleanup walks it backward. Background
 * work goes through one single-thread scheduled executor, and UI updates go through
 * EventQueue.invokeLater.
 */
package com.garvozo.ignition.designer;

import com.google.common.base.Throwables;
import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.expressions.ClientFunctionFactory;
import com.garvozo.ignition.client.gateway_interface.GatewayConnection;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.gateway_interface.GatewayInterface;
import com.garvozo.ignition.client.gateway_interface.OptimizedDataSet;
import com.garvozo.ignition.client.gateway_interface.PushNotificationListener;
import com.garvozo.ignition.client.icons.SvgIconUtil;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.launch.BootstrapSwing;
import com.garvozo.ignition.client.launch.IndeterminateIndicator;
import com.garvozo.ignition.client.launch.LaunchContext;
import com.garvozo.ignition.client.rpc.PlatformRpcInstances;
import com.garvozo.ignition.client.util.BrowserLauncher;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.action.StateChangeAction;
import com.garvozo.ignition.client.util.gui.AboutDialog;
import com.garvozo.ignition.client.util.gui.DefaultPopupWindowParent;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.LinkButton;
import com.garvozo.ignition.client.util.gui.MultiMonitorUtil;
import com.garvozo.ignition.client.util.gui.OutputConsole;
import com.garvozo.ignition.client.util.gui.diagnostics.ConsoleTab;
import com.garvozo.ignition.client.util.gui.diagnostics.DiagnosticsDialog;
import com.garvozo.ignition.client.util.gui.progress.Task;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.NamedThreadFactory;
import com.garvozo.ignition.common.PersistentProperties;
import com.garvozo.ignition.common.SystemProps;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.expressions.DefaultFunctionFactory;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.functional.FragileConsumer;
import com.garvozo.ignition.common.functional.FragileFunction;
import com.garvozo.ignition.common.gui.progress.DummyTaskProgressListener;
import com.garvozo.ignition.common.gui.progress.ProgressListener;
import com.garvozo.ignition.common.licensing.LicenseDetails;
import com.garvozo.ignition.common.licensing.LicenseUpdatedMessage;
import com.garvozo.ignition.common.model.ApplicationScope;
import com.garvozo.ignition.common.model.EdgeEdition;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.modules.ModuleInfo;
import com.garvozo.ignition.common.modules.ModuleLoadException;
import com.garvozo.ignition.common.project.ProjectsRpc;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.LockAcquisitionTimeoutException;
import com.garvozo.ignition.common.resourcecollection.PullException;
import com.garvozo.ignition.common.resourcecollection.PushException;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionDiff;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.ResourceListener;
import com.garvozo.ignition.common.resourcecollection.ResourceNamingException;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.RuntimeResourceCollection;
import com.garvozo.ignition.common.rpc.proto.ProtoRpcSerializer;
import com.garvozo.ignition.common.script.ModuleLibrary;
import com.garvozo.ignition.common.script.ScriptConfig;
import com.garvozo.ignition.common.script.ScriptLibrary;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.ProjectUtil;
import com.garvozo.ignition.common.util.Stopwatch;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.ignition.common.xmlserialization.serialization.DefaultObjectSerializationDelegate;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer;
import com.garvozo.ignition.designer.concurrency.DesignerResourceEditManager;
import com.garvozo.ignition.designer.db.namedquery.NamedQuerySearchProvider;
import com.garvozo.ignition.designer.db.namedquery.workspace.NamedQueryWorkspace;
import com.garvozo.ignition.designer.event.TimeZoneChangeEvent;
import com.garvozo.ignition.designer.findreplace.SearchReplaceDialog;
import com.garvozo.ignition.designer.gui.BrandedFrame;
import com.garvozo.ignition.designer.gui.CommonUI;
import com.garvozo.ignition.designer.gui.DesignerToolbar;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.gui.StatusBar;
import com.garvozo.ignition.designer.gui.import_export.ProjectExporter;
import com.garvozo.ignition.designer.gui.import_export.ProjectImporter;
import com.garvozo.ignition.designer.gui.tools.ImageManager;
import com.garvozo.ignition.designer.gui.tools.InteractiveScriptPlayground;
import com.garvozo.ignition.designer.gui.tools.ScriptIndexer;
import com.garvozo.ignition.designer.i18n.DesignerLocalizationManager;
import com.garvozo.ignition.designer.i18n.workspace.TranslationManager;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.model.DesignerGeneralProps;
import com.garvozo.ignition.designer.model.DesignerModuleHook;
import com.garvozo.ignition.designer.model.EditActionHandler;
import com.garvozo.ignition.designer.model.ResourceWorkspace;
import com.garvozo.ignition.designer.model.SaveContext;
import com.garvozo.ignition.designer.model.menu.JMenuMerge;
import com.garvozo.ignition.designer.model.menu.MenuBarMerge;
import com.garvozo.ignition.designer.model.menu.WellKnownMenuConstants;
import com.garvozo.ignition.designer.navtree.NavTreePanel;
import com.garvozo.ignition.designer.project.ConflictResolutionDialog;
import com.garvozo.ignition.designer.project.DesignableProject;
import com.garvozo.ignition.designer.project.DesignerProjectTreeImpl;
import com.garvozo.ignition.designer.project.ProjectChange;
import com.garvozo.ignition.designer.project.SaveDialog;
import com.garvozo.ignition.designer.propertyeditor.PropertyEditorDialog;
import com.garvozo.ignition.designer.querybrowser.QueryBrowser;
import com.garvozo.ignition.designer.resourcedoceditor.DocEditorPanel;
import com.garvozo.ignition.designer.scripteditor.ModuleEditor;
import com.garvozo.ignition.designer.scripteditor.ScriptConfigSearchProvider;
import com.garvozo.ignition.designer.scripteditor.ScriptLibrarySearchProvider;
import com.garvozo.ignition.designer.scripteditor.ScriptSearchManager;
import com.garvozo.ignition.designer.scripteditor.workspace.ModuleLibrarySearchProvider;
import com.garvozo.ignition.designer.scripteditor.workspace.ScriptWorkspace;
import com.garvozo.ignition.designer.sqltags.opcbrowser.OPCBrowserPanel;
import com.garvozo.ignition.designer.tags.editing.TagEditor;
import com.garvozo.ignition.designer.tags.editing.dialog.TagEditorDialog;
import com.garvozo.ignition.designer.tags.frame.TagBrowserFrame;
import com.garvozo.ignition.designer.tags.search.TagSearchProvider;
import com.jidesoft.action.CommandBar;
import com.jidesoft.action.DefaultDockableBarDockableHolder;
import com.jidesoft.docking.DockableFrame;
import com.jidesoft.docking.DockingManager;
import com.jidesoft.docking.event.DockableFrameAdapter;
import com.jidesoft.docking.event.DockableFrameEvent;
import com.jidesoft.docking.event.DockableFrameListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
import java.awt.desktop.QuitStrategy;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.BadLocationException;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Extends the docking framework's holder frame, which supplies the docking manager, the dockable
 * bar manager and the layout persistence used throughout; createDockingManager swaps in the
 * designer's own docking manager subclass.
 */
public final class IgnitionDesigner extends DefaultDockableBarDockableHolder {

    /**
     * Set in the constructor and returned by getFrame; the multi-monitor resize listener also
     * reads it. It stays null until an instance has been constructed.
     */
    private static IgnitionDesigner _this;

    private final UndoManager undoManager;
    private final LoggerEx log = LoggerEx.newBuilder().build("designer.main");
    private final LoggerEx saveLog = LoggerEx.newBuilder().build("designer.update-and-save");
    /**
     * A single thread named Designer-misc runs saves, exports, updates, module save notifications
     * and the delayed clipboard check one at a time, so a second save queued while one is running
     * waits for it to finish.
     */
    private final ScheduledExecutorService executor =
        Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("Designer-misc"));
    /**
     * Hands work to the AWT event thread; it is passed to handleAsync so that completion handlers
     * may touch Swing components.
     */
    private static final Executor EDT = EventQueue::invokeLater;

    private StatusBar status;

    /**
     * Filled once by loadModules in the order of the sorted module list; loadProject removes
     * modules whose startup failed, so after a load it holds only started modules. Startup walks
     * it forward and cleanup walks it in reverse.
     */
    private LinkedHashMap<String, LoadedModule> modules;

    /**
     * Created in initComponents after the menu bar and workspace manager exist; the frame
     * listener, the window-closing handler and many methods dereference it, so none of them may
     * run before that point.
     */
    Handler handler;

    private ScriptWorkspace scriptWorkspace;
    private NamedQueryWorkspace queryWorkspace;

    private OPCBrowserPanel opcBrowser;
    /**
     * Null until the first project load completes; loadProject assigns it only after modules,
     * scripting and workspaces are set up, so code reached during that load still sees the
     * previous context.
     */
    private DesignerContextImpl context;

    private JMenuBar designerMenuBar;
    private NavTreePanel navTreePanel;
    private TagBrowserFrame tagBrowserPanel;
    private PropertyEditorDialog propertyEditor;
    private ModuleEditor scriptModuleEditor;
    private DiagnosticsDialog diagnostics;
    private ImageManager iEditor;
    private QueryBrowser queryBrowserPanel;
    private TranslationManager translationManagerPanel;
    private InteractiveScriptPlayground scriptPlayground;
    private DockableFramePopupWindowParent outputConsoleParent;
    private TagEditor tagEditor;
    private WorkspaceManager workspace;

    private final DesignerResourceEditManager resourceEditManager;

    public static final String VISION_MODULE_ID = "com.garvozo.vision";
    public static final String PERSPECTIVE_MODULE_ID = "com.garvozo.perspective";

    /**
     * Started ahead of the tag browser and of all other modules in loadProject. Set.of gives no
     * defined iteration order, so these two start in an unspecified order relative to each other.
     */
    private static final Set<String> PRIORITY_STARTUP_MODULES = Set.of(
        VISION_MODULE_ID, PERSPECTIVE_MODULE_ID
    );

    /**
     * Captured when the class is initialized, before setTimeZone ever calls TimeZone.setDefault,
     * so choosing the designer time zone restores the JVM's original default rather than whatever
     * zone was applied last.
     */
    private static final TimeZone TIMEZONE_DESIGNER = TimeZone.getDefault();
    /**
     * Read from the connection manager once at class initialization; setTimeZone uses it for the
     * gateway time zone choice.
     */
    private static final TimeZone TIMEZONE_GATEWAY = GatewayConnectionManager.getInstance().getGatewayTimeZone();

    /**
     * Kept in a field so the same listener instance can be registered on a project's event bus in
     * loadProject and unregistered from it in cleanup.
     */
    private final TimeZoneChangeEvent.Listener timeZoneListener = this::setTimeZone;

    /**
     * A separate projects RPC with a longer timeout, used only by handleSaveAs: 300 s becomes
     * 300000 ms, and toIntExact throws instead of silently wrapping if the value ever exceeded int
     * range.
     */
    private static final ProjectsRpc PROJECTS_RPC_LONG = GatewayConnection.getRpcInterface(
        ProjectsRpc.SERIALIZER,
        "ignition",
        ProjectsRpc.class,
        Math.toIntExact(TimeUnit.SECONDS.toMillis(300)) // 5 minute timeout
    );

    /**
     * Routes edit actions to a docked panel while it is active. Activation installs the frame's
     * own handler when the frame is an EditHandlingFrame; deactivation falls back to the selected
     * workspace's handler, or to null, which SetEditActionHandler replaces with the no-op handler.
     */
    private final DockableFrameListener editHandlingFrameListener = new DockableFrameAdapter() {

        @Override
        public void dockableFrameActivated(DockableFrameEvent e) {
            if (e != null) {
                Object source = e.getSource();
                if (source instanceof EditHandlingFrame editHandlingFrame) {
                    handler.setEditActionHandler(editHandlingFrame.getEditActionHandler());
                }
            }
        }

        @Override
        public void dockableFrameDeactivated(DockableFrameEvent e) {
            ResourceWorkspace w = workspace.getSelectedWorkspace();
            handler.setEditActionHandler(w == null ? null : w.getEditActionHandler());
        }
    };

    private ConnectionHealthListener connectionHealthListener;
    private ScriptModuleChangeListener scriptModuleChangeListener;
    private PersistentProperties designerPrefs;
    private final LaunchContext launchContext;
    private String systemName;

    // Library requirement name of modules that need JxBrowser
    private static final String JXBROWSER_REQUIREMENT = "jxbrowser";
    /**
     * Set by loadModules when any module lists the browser library requirement with a scope that
     * includes the designer.
     */
    private boolean browserRequired;

    /**
     * Global license listener, registered with an empty module id, that refreshes the status bar's
     * trial display; startup adds it and shutdown removes it.
     */
    private final PushNotificationListener<LicenseUpdatedMessage>
        licenseListener = PushNotificationListener.of("", "module-license-updated",
        message -> status.updateTrialStatus(message.license()));

    @Override
    protected DockingManager createDockingManager(Container container) {
        return new IgnitionDockingManager(this, container);
    }

    /**
     * Builds the frame only; modules and the project come later in startup(). initLocalPrefs runs
     * before initComponents so designerPrefs is available, although it stays null when the prefs
     * file cannot be opened.
     */
    IgnitionDesigner(LaunchContext launchContext) {
        // The initial title is the platform name plus the designer name; updateTitle replaces it
        // once a project has loaded.
        super(BundleUtil.get().getPlatformName() + " " + BundleUtil.get().getDesignerName());

        // Disable lightweight popups.
        JPopupMenu.setDefaultLightWeightPopupEnabled(false);
        ToolTipManager.sharedInstance().setLightWeightPopupEnabled(false);

        // Heavyweight components are allowed inside the docking layout; the lightweight popups and
        // tooltips switched off above would otherwise be drawn beneath them.
        getDockingManager().setHeavyweightComponentEnabled(true);
        getDockingManager().setSteps(1);

        // Published before initComponents runs, so getFrame already returns this instance to
        // dialogs created during construction.
        _this = this;
        this.launchContext = launchContext;
        this.undoManager = UndoManager.getInstance();
        BrandedFrame.brandFrame(this);

        //
        // Keep the frame's top edge within the bounds of its current screen.
        //
        if (MultiMonitorUtil.getNumberOfScreens() > 1) {
            // On resize, unless maximized, pulls the frame back down when its top edge sits above
            // the screen it is on. For a screen whose bounds start at y=0 and a frame at (100,
            // -40), the frame moves to (100, 0); x is left unchanged. The move is posted with
            // invokeLater so it happens after the current resize event has finished.
            addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    // Skip if maximized
                    if ((getExtendedState() & Frame.MAXIMIZED_BOTH) == Frame.MAXIMIZED_BOTH) {
                        return;
                    }

                    int myScreenIndex = MultiMonitorUtil.findScreen(IgnitionDesigner._this);
                    Point p = IgnitionDesigner._this.getLocation();
                    Rectangle currentScreenBounds =
                        MultiMonitorUtil.getDeviceAt(myScreenIndex).getDefaultConfiguration().getBounds();
                    if (p.y < currentScreenBounds.y) {
                        SwingUtilities.invokeLater(() -> IgnitionDesigner._this.setLocation(p.x, currentScreenBounds.y));
                    }
                }
            });
        }

        // Closing the window does nothing by itself; windowClosing hands off to handleExit, which
        // may ask to save first or let the user cancel the exit.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent we) {
                handler.handleExit();
            }
        });

        // Registers the desktop About handler and a quit strategy that closes all windows, so
        // quitting from the system menu goes through windowClosing and handleExit; each is set
        // only when the desktop reports support for it.
        setDesktopHandlers();
        ErrorUtil.setParent(this);

        initLocalPrefs();
        initComponents();
        // Created after initComponents and started immediately; it has no project context until
        // loadProject calls setContext.
        resourceEditManager = new DesignerResourceEditManager();
        resourceEditManager.startup();
    }

    /**
     * Opens the URL in the system browser; when that throws IOException, a localized error naming
     * both the description and the link is shown instead.
     */
    private static void openLink(final String link, final String description) {
        try {
            BrowserLauncher.openURL(link);
        } catch (IOException e) {
            ErrorUtil.showError(
                BundleUtil.i18n("Designer.Actions.Help.ErrorLaunching", description, link),
                e
            );
        }
    }

    private void setDesktopHandlers() {
        Desktop desktop = Desktop.getDesktop();
        if (desktop.isSupported(Desktop.Action.APP_ABOUT)) {
            desktop.setAboutHandler(e -> handler.handleAbout());
        }
        if (desktop.isSupported(Desktop.Action.APP_QUIT_STRATEGY)) {
            desktop.setQuitStrategy(QuitStrategy.CLOSE_ALL_WINDOWS);
        }
    }

    private void setQuitStrategy() {
        try {
            Class<?> strategyClass = Class.forName("java.awt.desktop.QuitStrategy");
            Class<?> desktop = Desktop.class;

            Method setStrategy = desktop.getMethod("setQuitStrategy", strategyClass);

            setStrategy.invoke(Desktop.getDesktop(), Enum.valueOf(
                (Class<Enum>)strategyClass, "CLOSE_ALL_WINDOWS"
            ));
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            log.debug("Unable to set QuitStrategy", e);
        }
    }


    @SuppressWarnings("unused")
    public static JFrame getFrame() {
        return _this;
    }


    public ConnectionHealthListener getConnectionHealthListener() {
        return connectionHealthListener;
    }


    /**
     * Second startup phase after construction: attaches the output console, gateway listeners and
     * license refresh, loads module hook classes, then picks a project. A ModuleLoadException here
     * means the module list could not be fetched, so the designer shows an error and exits with
     * status 1. Edge editions open the gateway's Edge project, falling back to "Edge"; other
     * editions use the project named by the system property only if it exists, otherwise
     * openProject shows the project dialog.
     */
    public void startup() {
        // Set up output console before modules are loaded.
        outputConsoleParent = new OutputConsoleParent(getDockingManager());
        outputConsoleParent.addDockableFrameListener(editHandlingFrameListener);
        OutputConsole.init(outputConsoleParent);
        outputConsoleParent.setSideTitle(BundleUtil.i18n("Designer.Panels.Console.SideTitle"));
        outputConsoleParent.setTabTitle(BundleUtil.i18n("Designer.Panels.Console.TabTitle"));
        outputConsoleParent.setPreferredSize(new Dimension(200, 200));
        setFloat(outputConsoleParent, 2, 0, 400, 350);
        getDockingManager().addFrame(outputConsoleParent);

        ConsoleTab.initDiagConsole();

        // The connection health and script-module listeners are built in initComponents; they are
        // attached to the connection manager only here, once startup begins.
        GatewayConnectionManager.getInstance().addPropertyChangeListener(connectionHealthListener);
        GatewayConnectionManager.getInstance().addPushNotificationListener(scriptModuleChangeListener);

        // Keep status bar up-to-date when responding to a push notification
        GatewayConnectionManager.getInstance().addPushNotificationListener(
            licenseListener,
            ProtoRpcSerializer.DEFAULT_INSTANCE.asPushNotificationDeserializer()
        );

        // Additionally, refresh once initially in case we had a push while the connection was closed
        getStatusBar().refreshLicenseState();

        try {
            loadModules();
        } catch (ModuleLoadException ex) {
            ErrorUtil.showError(ex);
            JOptionPane.showMessageDialog(
                IgnitionDesigner.this,
                BundleUtil.i18n("errors.UnableToStartDesigner"),
                BundleUtil.i18n("words.error"),
                JOptionPane.ERROR_MESSAGE
            );
            System.exit(1);
        }

        String projectName = SystemProps.DESIGNER_PROJECT_NAME.getValueOrNull();

        if (PlatformEdition.isEdge()) {
            try {
                projectName = Optional.ofNullable(GatewayConnectionManager.getInstance().getEdgeProjectName())
                    .orElse("Edge");
            } catch (GatewayException e) {
                log.error("Gateway exception occured when requesting Edge project name", e);
                projectName = "Edge";
            }
        } else if (projectName != null) {
            if (!projectExists(projectName)) {
                log.warnf("requested project '%s' not found", projectName);
                projectName = null;
            }
        }

        openProject(projectName);
    }

    /**
     * A non-blank name is checked again, and a missing project ends the process with status 1;
     * this can happen on Edge, where the name comes from the gateway and was not checked earlier.
     * A blank or null name shows the project dialog with no parent frame, using the startup
     * callback whose cancel exits the designer.
     */
    private void openProject(String projectName) {
        StartupProjectDialogHandler dialogHandler = new StartupProjectDialogHandler();

        if (!StringUtils.isBlank(projectName)) {
            if (!projectExists(projectName)) {
                log.fatal(String.format("Project %s was not found", projectName));
                System.exit(1);
            }

            dialogHandler.openProject(projectName);
        } else {
            ProjectDialog dlg = new ProjectDialog(null, getModuleIds(), dialogHandler, false);
            dlg.setVisible(true);
        }
    }

    /**
     * Fetches every project name through a blocking task and looks for an exact, case-sensitive
     * match, so "Plant" does not match "plant". A blank name returns false without any call; any
     * failure while listing shows an error dialog and returns false.
     */
    private boolean projectExists(String projectName) {
        if (StringUtils.isBlank(projectName)) {
            log.trace("Received blank project name in checkProjectExists()");
            return false;
        }

        try {
            List<String> projects = Task.create(
                BundleUtil.i18n("tasks.ListProjects.Title"),
                BundleUtil.i18n("tasks.ListProjects.Message"),
                () -> PlatformRpcInstances.PROJECTS_RPC.getProjectInfos().stream()
                    .map(ProjectsRpc.ProjectInfo::name).toList()
            ).runBlocking(-1);

            return projects.stream().anyMatch(n -> n.equals(projectName));
        } catch (Exception ex) {
            ErrorUtil.showError("Error finding project \"" + projectName + "\".", ex);
            return false;
        }
    }


    /**
     * Shuts modules and frames down through cleanup before detaching the gateway listeners and
     * logging out. Workspace and edit-manager shutdown run only when a project was loaded, because
     * both are started from loadProject.
     */
    void shutdown() {
        cleanup();

        GatewayConnectionManager.getInstance().removePropertyChangeListener(connectionHealthListener);

        // Remove push notification listener
        GatewayConnectionManager.getInstance().removePushNotificationListener(licenseListener);

        GatewayConnectionManager.getInstance().logout();

        if (context != null) {
            workspace.shutdown();
            resourceEditManager.shutdown();
        }
        setVisible(false);
        dispose();
    }

    /**
     * Opens designer.prefs in the directory named by the ia.cache.dir system property, creating an
     * empty file first when none exists. On an IOException designerPrefs stays null, and the code
     * that reads it checks for null.
     */
    private void initLocalPrefs() {
        String key = "ia.cache.dir";
        String home = System.getProperty(key);
        File dir = new File(home);
        File propsFile = new File(dir, "designer.prefs");

        try {
            if (!propsFile.exists()) {
                if (!propsFile.createNewFile()) {
                    log.warn("Unable to create designer prefs file.");
                }
            }
            designerPrefs = new PersistentProperties(propsFile, "Designer Properties", false);
        } catch (IOException ex) {
            // Don't leave folks stranded if the local pref file is away.
            log.warn("Unable to initialize designer prefs file.", ex);
        }
    }

    /**
     * Order matters here: the status bar becomes the progress listener factory first, the menu bar
     * must exist before WorkspaceManager and Handler use it, and navTreePanel and tagBrowserPanel
     * must exist before initDockableUI titles and registers them. Maker editions get their bottom
     * panel immediately; the others get it when CheckDevLicenseStatus finishes.
     */
    protected void initComponents() {
        status = new StatusBar(this);
        Task.setProgressListenerFactory(status);

        designerMenuBar = new JMenuBar();
        // Disable the default F10 menu bar binding
        designerMenuBar.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("F10"), "none");
        setJMenuBar(designerMenuBar);

        getLayoutPersistence().setProfileKey("ignition");
        getLayoutPersistence().setUsePref(false);
        getLayoutPersistence().setLayoutDirectory(SystemProps.CLIENT_CACHE_DIR.getValueOrNull());
        workspace = new WorkspaceManager(
            this,
            getLayoutPersistence(),
            getDockingManager(),
            getDockableBarManager(),
            designerMenuBar
        );

        // JMenuMerge depends on us having a designerMenuBar
        handler = new Handler();

        ((DesignerGatewayConnection) GatewayConnectionManager.getInstance()).setDesigner(this);
        // Both listeners are built here but registered with the gateway connection manager only in
        // startup.
        connectionHealthListener = new ConnectionHealthListener(this, status);
        scriptModuleChangeListener = new ScriptModuleChangeListener(this);

        navTreePanel = new NavTreePanel(this);
        tagBrowserPanel = new TagBrowserFrame(this);
        // Installs the designer's own menus and main toolbar; module menus and toolbars are added
        // later, per project, by LoadedModule.startup.
        handler.createMenuMerge().install(designerMenuBar);
        handler.installToolbars();

        initDockableUI();
        // resetLayout runs here, before startup has created the output console, which is why
        // resetSharedLayout checks outputConsoleParent for null.
        resetLayout();

        if (PlatformEdition.isMaker()) {
            JPanel bottomPanel = new JPanel(new BorderLayout());
            bottomPanel.add(createMakerBanner(), BorderLayout.NORTH);
            bottomPanel.add(status, BorderLayout.SOUTH);
            getContentPane().add(bottomPanel, BorderLayout.SOUTH);
        } else {
            // Check for development notice
            new CheckDevLicenseStatus().execute();
        }

        (new LoadGWName()).execute();
    }

    /**
     * Builds the Maker edition strip shown above the status bar: a branded gradient background, a
     * label with a logo, a bold warning that takes the spare width, and two link buttons that open
     * the forum and documentation pages through openLink.
     */
    private JPanel createMakerBanner() {
        Color foregroundColor = new Color(0x65a);
        JPanel banner = new JPanel(new MigLayout(
            "align center, fill, ins 1 2 1 8",
            null,
            "align center"
        )) {
            // Repaints the whole panel with the branded gradient sized to its current width and
            // height, so the gradient stretches as the frame is resized.
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                Graphics2D g2d = (Graphics2D) g;
                g2d.setRenderingHint(
                    RenderingHints.KEY_RENDERING,
                    RenderingHints.VALUE_RENDER_QUALITY
                );
                g2d.setPaint(IgnitionLookAndFeel.getBrandedGradient(getWidth(), getHeight()));
                g2d.fillRect(0, 0, getWidth(), getHeight());
            }
        };

        JLabel label = new JLabel(BundleUtil.i18n("Maker.Banner.Label"));
        label.setFont(label.getFont().deriveFont(14F));
        label.setForeground(foregroundColor);
        Icon logo = SvgIconUtil.getIcon("maker-footer-icon", 20, 20);
        label.setIcon(logo);
        // The label may shrink to zero width but prefers 177 pixels, leaving the warning to absorb
        // spare space.
        banner.add(label, "width 0:177:");

        JLabel warning = new JLabel(BundleUtil.i18n("Maker.Banner.Warning"), SwingConstants.CENTER);
        warning.setFont(warning.getFont().deriveFont(Font.BOLD));
        warning.setForeground(foregroundColor);
        banner.add(warning, "grow 10, push");

        LinkButton forum = new LinkButton(BaseAction.create(
            "Maker.Banner.Forum",
            VectorIcons.getInteractive("open-new", foregroundColor, new Color(0x040D8B), new Color(0x010428), null),
            () -> openLink("https://links.garvozo.com/maker-forums", "Maker forums")
        ), false);

        forum.setHorizontalTextPosition(SwingConstants.LEFT);
        forum.setForeground(foregroundColor);
        forum.setBackground(new Color(0x6BC1FF));
        forum.setIconTextGap(2);
        forum.setMouseUpColor(new Color(0x040D8B));
        forum.setMouseDownColor(new Color(0x010428));
        banner.add(forum, "width 0::, gapx :57:57 6!");

        LinkButton docs = new LinkButton(BaseAction.create(
            "Maker.Banner.Docs",
            VectorIcons.getInteractive("open-new", foregroundColor, new Color(0x040D8B), new Color(0x010428), null),
            () -> openLink("https://links.garvozo.com/maker-docs-home", "Maker documentation")
        ), false);

        docs.setHorizontalTextPosition(SwingConstants.LEFT);
        docs.setForeground(foregroundColor);
        docs.setBackground(new Color(0x6BC1FF));
        docs.setIconTextGap(2);
        docs.setMouseUpColor(new Color(0x040D8B));
        docs.setMouseDownColor(new Color(0x010428));
        banner.add(docs, "width 0::");
        return banner;
    }


    /**
     * Creates the query browser and translation manager, titles the two browser panels, hooks
     * edit-action routing onto the panels that carry handlers, and registers the frames with the
     * docking manager. The query browser is registered only outside Edge, matching
     * resetSharedLayout and showQueryBrowser. The workspace manager fills the center of the
     * docking workspace.
     */
    private void initDockableUI() {
        queryBrowserPanel = new QueryBrowser(getDockingManager());
        queryBrowserPanel.lazyInit();

        translationManagerPanel = new TranslationManager(getDockingManager());
        translationManagerPanel.addDockableFrameListener(editHandlingFrameListener);

        navTreePanel.setTitle(BundleUtil.i18n("Designer.Panels.ProjectBrowser.Title"));
        navTreePanel.setTabTitle(BundleUtil.i18n("Designer.Panels.ProjectBrowser.TabTitle"));
        navTreePanel.setSideTitle(BundleUtil.i18n("Designer.Panels.ProjectBrowser.SideTitle"));
        navTreePanel.addDockableFrameListener(editHandlingFrameListener);

        tagBrowserPanel.setTitle(BundleUtil.i18n("Designer.Panels.SQLTagsBrowser.Title"));
        tagBrowserPanel.setTabTitle(BundleUtil.i18n("Designer.Panels.SQLTagsBrowser.TabTitle"));
        tagBrowserPanel.setSideTitle(BundleUtil.i18n("Designer.Panels.SQLTagsBrowser.SideTitle"));
        tagBrowserPanel.addDockableFrameListener(editHandlingFrameListener);

        // The OPC browser receives the context of each loaded project later through
        // setDesignerContext in loadProject.
        opcBrowser = new OPCBrowserPanel(context);

        getDockingManager().addFrame(navTreePanel);
        getDockingManager().addFrame(opcBrowser);
        getDockingManager().addFrame(tagBrowserPanel);
        // The QueryBrowser should never be displayed in Edge editions
        if (!PlatformEdition.isEdge()) {
            getDockingManager().addFrame(queryBrowserPanel);
        }
        getDockingManager().addFrame(translationManagerPanel);

        getDockingManager().getWorkspace().setLayout(new BorderLayout());
        getDockingManager().getWorkspace().add(workspace, BorderLayout.CENTER);

        getDockingManager().setInitSplitPriority(3);

        getDockingManager().setInitState(6);
        getDockingManager().setGroupAllowedOnSidePane(false);
        getDockingManager().setShowDividerGripper(true);
        getDockingManager().setShowGripper(false);
    }


    /**
     * Restores default positions of the shared panels: the project browser and the tag browser on
     * the same side at indexes 0 and 1, both 280 wide, with the remaining panels floating.
     * resetLayout then applies the workspace manager's own default on top.
     */
    void resetSharedLayout() {
        setDock(navTreePanel, 8, 0, 280, 200);
        setDock(tagBrowserPanel, 8, 1, 280, 300);

        setFloat(opcBrowser, 8, 1, 250, 400);

        // The QueryBrowser should never be displayed in Edge editions
        if (!PlatformEdition.isEdge()) {
            setFloat(queryBrowserPanel, 2, 0, 800, 450);
        }

        setFloat(translationManagerPanel, 2, 0, 800, 450);

        if (outputConsoleParent != null) {
            setFloat(outputConsoleParent, 2, 0, 400, 350);
        }
    }


    public void resetLayout() {
        resetSharedLayout();
        workspace.resetToDefault();
    }

    /**
     * Records the initial mode, side, index and docked size of a frame; it only sets these values
     * on the frame and performs no layout itself.
     */
    private void setDock(DockableFrame frame, int side, int index, int width, int height) {
        frame.setInitMode(4);
        frame.setInitSide(side);
        frame.setInitIndex(index);
        frame.setDockedWidth(width);
        frame.setDockedHeight(height);
    }

    /**
     * Same as setDock but with init mode -1 and undocked bounds anchored at (200, 200); a call
     * with 400 by 350 gives a floating rectangle at 200,200 of size 400x350.
     */
    private void setFloat(DockableFrame frame,
                          int side,
                          int index,
                          int width,
                          int height) {
        frame.setInitMode(-1);
        frame.setInitSide(side);
        frame.setInitIndex(index);
        frame.setDockedWidth(width);
        frame.setDockedHeight(height);
        frame.setUndockedBounds(new Rectangle(200, 200, width, height));
    }

    private void setPopup(DockableFrame frame, int width, int height) {
        frame.setInitMode(-1);
        frame.setDockable(false);
        frame.setRearrangable(false);
        frame.setUndockedBounds(new Rectangle(200, 200, width, height));
    }

    /**
     * Checks the first installed module whose id matches the dependency. A versioned dependency is
     * met when the required version compares less than or equal to the installed one: requiring
     * 2.0 passes with 2.0 or 2.1 installed and fails with 1.9. No matching id means the dependency
     * is not installed.
     */
    private boolean dependencyInstalled(List<ModuleInfo> modules, ModuleInfo.ModuleDependency dependency) {
        for (ModuleInfo mod : modules) {
            if (mod.getId().equals(dependency.getModuleId())) {
                // A dependency without a version is satisfied by any installed version
                if (dependency.getVersion() != null) {
                    return dependency.getVersion().compareTo(mod.getVersion()) <= 0;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * True when the launch context's edge flags contain the string form of the compute edition;
     * the flags are logged at debug level on each call.
     */
    private boolean isEdgeCompute() {
        log.debugf("Ignition Designer edge flags are: %s", launchContext.getEdgeFlags());
        return launchContext.getEdgeFlags().contains(EdgeEdition.COMPUTE.toString());
    }

    /**
     * Fetches module info from the gateway, sorts it and keeps only modules that name a hook class
     * under key 2 of getHooks, whose required dependencies are installed, and whose hook class
     * loads and implements DesignerModuleHook. Failing modules are shown through ErrorUtil and
     * skipped, so one bad module does not stop the rest; only a failed fetch throws. Hooks are not
     * instantiated here; startupModule does that per project.
     */
    private void loadModules() throws ModuleLoadException {
        List<ModuleInfo> modulesToLoad;


        try {
            modulesToLoad = GatewayConnectionManager.getInstance()
                .getGatewayInterface()
                .getModules();
            // A null list from the gateway is treated as no modules rather than an error.
            if (modulesToLoad == null) {
                modulesToLoad = Collections.emptyList();
            }
        } catch (GatewayException ex) {
            throw new ModuleLoadException("Unable to get module list.", ex);
        }

        modulesToLoad = ModuleInfo.sortDependencyOrder(modulesToLoad, 2, false);

        LinkedHashMap<String, LoadedModule> loadedModules = new LinkedHashMap<>(modulesToLoad.size());

        // Use this class's loader as the thread's context class loader
        Thread.currentThread().setContextClassLoader(getClass().getClassLoader());

        // Collects modules with a non-null library requirement named by JXBROWSER_REQUIREMENT
        // whose scope includes the designer; their names go into the error log when the
        // environment cannot support that library.
        List<ModuleInfo> modulesThatRequireJxBrowser = modulesToLoad.stream()
            .filter(moduleInfo -> moduleInfo.getLibsRequired().stream()
                .filter(Objects::nonNull)
                .anyMatch(requirement -> JXBROWSER_REQUIREMENT.equals(requirement.getName())
                    && ApplicationScope.isDesigner(requirement.getScope())))
            .toList();

        browserRequired = !modulesThatRequireJxBrowser.isEmpty();

        // When JxBrowser is needed but not supported here, log which modules rely on it
        if (browserRequired && !DesignerJxBrowserInit.isSupportedEnvironment()) {
            log.errorf("Unable to start JXBrowser - modules %s may not work correctly",
                modulesThatRequireJxBrowser.stream()
                    .map(ModuleInfo::getName)
                    .collect(Collectors.joining(", ")));
        }

        for (ModuleInfo module : modulesToLoad) {
            String hookClassName = module.getHooks().get(2);

            if (hookClassName != null) {

                // Check to make sure all hard dependencies are satisfied; otherwise skip this module
                boolean allDependenciesPresent = true;
                // Every missing required dependency is logged before the module is skipped, not
                // just the first; dependencies that are not required are never checked.
                for (ModuleInfo.ModuleDependency dependency : module.getDependencies(2)) {
                    if (dependency.isRequired() && !dependencyInstalled(modulesToLoad, dependency)) {
                        log.warnf(
                            "Skipping module \"%s\" because %s is not installed.",
                            module.getName(),
                            dependency
                        );
                        allDependenciesPresent = false;
                    }
                }
                if (!allDependenciesPresent) {
                    continue;
                }

                try {
                    Class<?> clazz;
                    try {
                        clazz = Class.forName(hookClassName);
                    } catch (ClassNotFoundException ex) {
                        throw new ModuleLoadException(
                            "Hook class \"" + hookClassName + "\" not found for module \"" + module.getName() + "\".",
                            ex
                        );
                    } catch (Throwable ex) {
                        // Errors other than a missing class, such as a failing static initializer,
                        // are wrapped as well so they reach the per-module catch below instead of
                        // aborting the whole loop.
                        throw new ModuleLoadException(
                            "Error loading hook class \"" + hookClassName + "\" for module \"" + module.getName() + "\".",
                            ex
                        );
                    }

                    // Checked before the unchecked cast in the put below, so a hook class of the
                    // wrong type is reported here rather than failing later at instantiation.
                    if (!DesignerModuleHook.class.isAssignableFrom(clazz)) {
                        throw new ModuleLoadException(
                            "Module hook class \"" + hookClassName + "\" is not a designer hook.");
                    }

                    log.debugf("Loading module \"%s\"", module.getName());
                    loadedModules.put(
                        module.getId(), new LoadedModule(module, (Class<? extends DesignerModuleHook>) clazz));
                } catch (ModuleLoadException ex) {
                    ErrorUtil.showError(ex);
                }
            }
        }
        // DO NOT RE-ORDER
        // This map works in insertion order, we use the order of the modules list retrieved from the Gateway
        // to come up with a dependency-ordered list to instantiate/startup the modules
        modules = loadedModules;
    }

    @Nullable
    DesignerModuleHook getModule(String id) {
        // Returns null both for an unknown id and for a module whose hook has not been started or
        // has already been shut down.
        return Optional.ofNullable(modules.get(id)).map(LoadedModule::getHook).orElse(null);
    }

    List<ModuleInfo> getModules() {
        // Returns a new mutable list of module info in map order.
        return modules.values().stream().map(LoadedModule::getInfo).collect(Collectors.toCollection(ArrayList::new));
    }

    Set<String> getModuleIds() {
        // Returns an immutable copy of the loaded module ids; map order is not kept.
        return Set.copyOf(modules.keySet());
    }

    /**
     * Downloads the named project in a blocking task that shows an indeterminate download note,
     * wraps it in a DesignerProjectTreeImpl, then runs the full load with a no-op progress
     * listener. Save As and the open callback reopen projects through here.
     */
    private void loadProject(String projectName) throws Exception {
        AtomicReference<DesignableProject> designableProject = new AtomicReference<>();

        Task.create(BundleUtil.i18n("Designer.Tasks.LoadProject.Title"), pl -> {
            pl.setIndeterminate(true);
            pl.setNote(BundleUtil.i18n("Designer.Tasks.LoadProject.DownloadStage"));
            designableProject.set(new DesignerProjectTreeImpl(PlatformRpcInstances.PROJECTS_RPC.loadProject(projectName)));
            return null;
        }).runBlocking(-1);

        loadProject(designableProject.get(), new DummyTaskProgressListener());
    }


    /**
     * Undoes a project load: module hooks shut down in reverse map order, then frames close, the
     * time zone listener is dropped and the old context shut down, and undo history and workspaces
     * are cleared. It runs at the start of each project load and from shutdown.
     */
    private void cleanup() {
        ArrayList<LoadedModule> moduleList = new ArrayList<>(modules.values());
        for (int i = moduleList.size() - 1; i >= 0; i--) {
            moduleList.get(i).shutdown(this);
        }

        closeFrames();
        // On the first project load context is still null, so this block is skipped entirely.
        if (context != null) {
            try {
                context.getEventBus().unregister(timeZoneListener);
            } catch (IllegalArgumentException e) {
                // Ignore - the listener was not registered.
            }

            context.shutdown();
        }

        undoManager.reset();
        workspace.clear();
    }

    /**
     * Per-project setup in order: cleanup, a new context wired into the edit manager and
     * workspaces, the nav tree, script workspace and editors, then module startup with priority
     * modules first, the tag browser next and all others after. Failed modules are removed,
     * remaining hooks initialize the script manager, workspaces and event-bus listeners are
     * registered, project props set the gateway mode and time zone, and only then is the context
     * field replaced, search providers registered and the title updated.
     */
    private void loadProject(DesignableProject project, ProgressListener listener) {
        listener.setNote("Cleanup...");
        cleanup();

        listener.setNote("Initializing UI...");
        DesignerContextImpl newContext = new DesignerContextImpl(this, launchContext, project);
        resourceEditManager.setContext(newContext);
        workspace.startup(newContext);

        navTreePanel.init(project, newContext);

        // Gateway event scripts are shown unless this is a licensed Edge gateway without Edge Compute
        boolean isEdgeLicensed = PlatformEdition.isEdge() && GatewayConnectionManager.getInstance().isPlatformLicensed();
        // A licensed Edge gateway without the compute flag gives isEdgeLicensed true and
        // isEdgeCompute false, so event scripts are hidden; an unlicensed Edge gateway or any
        // non-Edge edition shows them.
        boolean showGatewayEventScripts = !isEdgeLicensed || isEdgeCompute();
        scriptWorkspace = new ScriptWorkspace(newContext, showGatewayEventScripts);
        ScriptIndexer.INSTANCE.setContext(newContext);

        // Projects that still hold legacy ScriptLibrary resources get an extra tree node here and,
        // further down, a search provider for those resources.
        boolean hasDefunctScripts = hasDefunctScriptModules(project);
        if (hasDefunctScripts) {
            newContext.addLegacyScriptNode();
        }

        // Seeds preview.locale with English only when it is blank, keeping any locale already
        // stored.
        if (designerPrefs != null && StringUtils.isBlank(designerPrefs.getProperty("preview.locale"))) {
            designerPrefs.setProperty("preview.locale", Locale.ENGLISH.toString());
        }

        propertyEditor = new PropertyEditorDialog(newContext);
        tagEditor = new TagEditorDialog(newContext);
        opcBrowser.setDesignerContext(newContext);

        // Failed module ids are collected and removed after the loops, because removing from
        // modules while iterating its entrySet would throw ConcurrentModificationException.
        List<String> faultedModules = new ArrayList<>();

        // Priority modules are started up before the TagBrowser,
        //  and before other modules
        for (String priorityModuleId : PRIORITY_STARTUP_MODULES) {
            // A priority module that is not installed is simply skipped.
            LoadedModule module = modules.get(priorityModuleId);
            if (module != null && !startupModule(module, newContext, listener)) {
                faultedModules.add(priorityModuleId);
            }
        }

        tagBrowserPanel.initialize(newContext);
        // If the tag browser is already the active panel when initialized, its handler is
        // installed here directly instead of waiting for the frame listener.
        if (tagBrowserPanel.isActive() && tagBrowserPanel.getEditActionHandler() != null) {
            handler.setEditActionHandler(tagBrowserPanel.getEditActionHandler());
        }

        for (Map.Entry<String, LoadedModule> entry : modules.entrySet()) {
            // Skip previously started modules
            if (!PRIORITY_STARTUP_MODULES.contains(entry.getKey()) &&
                !startupModule(entry.getValue(), newContext, listener)) {
                faultedModules.add(entry.getKey());
            }
        }

        // Clean up any modules that threw an exception on startup.
        for (String faultedModule : faultedModules) {
            modules.remove(faultedModule);
        }

        listener.setNote("Initializing Scripting...");
        // Only started modules remain at this point, and the null filter skips any without a hook;
        // each adds to the new context's script manager before the expression function factory is
        // rebuilt and listeners are told scripting is ready.
        modules.values().stream()
            .map(LoadedModule::getHook)
            .filter(Objects::nonNull)
            .forEach(hook ->
                hook.initializeScriptManager(newContext.getScriptManager())
            );
        newContext.resetExpressionFunctionFactory();
        newContext.fireScriptManagerInitialized();

        getDesignerLocalizationManager().setup(newContext);

        newContext.registerResourceWorkspace(scriptWorkspace);
        newContext.getEventBus().register(timeZoneListener);

        // The QueryWorkspace should only be initialized in standard and maker editions,
        // if no workspace was initialized, there's no need to register it anywhere
        if (!PlatformEdition.isEdge()) {
            queryWorkspace = new NamedQueryWorkspace(newContext);
            newContext.registerResourceWorkspace(queryWorkspace);
        }

        // Deferred to the event thread: selects the workspace stored under most-recent-workspace
        // when it still exists, otherwise the first workspace.
        EventQueue.invokeLater(() -> {
            String key = workspace.getWorkspace(0).getKey();
            PersistentProperties prefs = designerPrefs;
            if (prefs != null) {
                String storedKey = prefs.getProperty("most-recent-workspace");
                if (workspace.hasWorkspace(storedKey)) {
                    key = storedKey;
                }
            }
            workspace.setSelectedWorkspace(key);
        });

        listener.setNote("Initializing UI...");
        try {
            DesignerGeneralProps generalProps =
                ProjectUtil.decodeOrCreate(
                    DesignerGeneralProps.RESOURCE_TYPE,
                    newContext.createDeserializer(),
                    DesignerGeneralProps.class,
                    project,
                    log
                );
            // Mode 1 selects the off action and 3 the read/write action; any other value,
            // including 2, selects read only.
            switch (generalProps.getGatewayCommMode()) {
                case 1 -> handler.gwOff.setSelected(true);
                case 3 -> handler.gwRW.setSelected(true);
                default -> handler.gwRO.setSelected(true);
            }
            // The posted event reaches setTimeZone through the timeZoneListener registered on this
            // bus a few steps earlier.
            newContext.getEventBus().post(new TimeZoneChangeEvent(generalProps.getTimeZoneId()));
        } catch (Exception ex) {
            // A failure reading or applying the project's general props is logged and the load
            // continues with the current mode and time zone.
            log.error("Error applying designer props", ex);
        }

        // From here the field points at the new project; the search providers and panels below
        // read it.
        context = newContext;
        context.registerSearchProvider(new TagSearchProvider(context));

        // Script search covers gateway event scripts under the same Edge rule as the script
        // workspace, legacy script libraries only when present (otherwise a provider left from an
        // earlier project is unregistered by name), and project library scripts always.
        ScriptSearchManager ssm = ScriptSearchManager.getInstance();
        if (!isEdgeLicensed || isEdgeCompute()) {
            ssm.registerSubProvider(new ScriptConfigSearchProvider<>(
                context,
                BundleUtil.i18n("searchreplace.Providers.EventScriptsGateway.Name"),
                ScriptConfig.RESOURCE_TYPE,
                this::showScriptWorkspace,
                scriptWorkspace
            ));
        }

        if (hasDefunctScripts) {
            ssm.registerSubProvider(new ScriptLibrarySearchProvider(
                context,
                BundleUtil.i18n("searchreplace.Providers.ScriptModules.Name"),
                ScriptLibrary.RESOURCE_TYPE,
                this::showScriptModuleEditor
            ));
        } else {
            ssm.unregisterSubProvider(BundleUtil.i18n("searchreplace.Providers.ScriptModules.Name"));
        }

        ssm.registerSubProvider(new ModuleLibrarySearchProvider(
            context,
            BundleUtil.i18n("searchreplace.Providers.ScriptsProjectShared.Name"),
            this::showScriptWorkspace
        ));
        context.registerSearchProvider(ssm);

        // Only add the named query browser to the designer in standard and maker editions
        if (!PlatformEdition.isEdge()) {
            queryBrowserPanel.setDesignerContext(context);
            queryBrowserPanel.updateDefaultDatasource(context.getDefaultDatasourceName());
            context.registerSearchProvider(new NamedQuerySearchProvider(queryWorkspace));
        }

        translationManagerPanel.setDesignerContext(context);
        translationManagerPanel.lazyInit();

        updateTitle();

        // Log resource changes made to the project
        project.addResourceListener(new ResourceListener() {
            @Override
            public void resourcesCreated(String projectName, List<ChangeOperation.CreateResourceOperation> resources) {
                saveLog.debugf("resourcesCreated(project=\"%s\", %s)", projectName, resources);
            }

            @Override
            public void resourcesModified(String projectName, List<ChangeOperation.ModifyResourceOperation> resources) {
                saveLog.debugf("resourcesModified(project=\"%s\", %s)", projectName, resources);
            }

            @Override
            public void resourcesDeleted(String projectName, List<ChangeOperation.DeleteResourceOperation> resources) {
                saveLog.debugf("resourcesDeleted(project=\"%s\", %s)", projectName, resources);
            }
        });
    }

    public void updateProject() {
        handler.handleUpdate();
    }

    /**
     * Closes and disposes the per-project editors, closes the script playground and clears it so
     * the next showScriptPlayground builds one for the new context, disposes the script workspace
     * and doc editors, then disposes every remaining window, visible or not, except the designer
     * frame and the startup loading splash.
     */
    void closeFrames() {
        if (propertyEditor != null) {
            propertyEditor.close();
            propertyEditor.dispose();
        }

        if (scriptModuleEditor != null) {
            scriptModuleEditor.close();
            scriptModuleEditor.dispose();
        }

        if (scriptPlayground != null) {
            scriptPlayground.close();
            scriptPlayground = null;
        }

        if (scriptWorkspace != null) {
            scriptWorkspace.dispose();
        }

        DocEditorPanel.closeAll();

        // Dispose every remaining window except the loading splash and the designer itself.
        Arrays.stream(Window.getWindows())
            .filter(window -> !(window instanceof StartupProjectDialogHandler.DesignerLoadingSplash) &&
                !(window instanceof IgnitionDesigner)
            )
            .forEach(Window::dispose);
    }


    /**
     * True when the project still contains resources of the legacy ScriptLibrary type.
     */
    private static boolean hasDefunctScriptModules(DesignableProject project) {
        return !project.getResourcesOfType(ScriptLibrary.RESOURCE_TYPE).isEmpty();
    }

    /**
     * Instantiates the module's hook, starts it up and registers its permissions.
     *
     * @return true when the module started up successfully
     */
    private boolean startupModule(LoadedModule module, DesignerContext newContext, ProgressListener listener) {
        String note = "Starting module: " + module.getInfo().getName();
        listener.setNote(note);

        try {
            // A fresh hook is built with the hook class's no-argument constructor on each project
            // load and stored before startup so LoadedModule.startup can reach it through the hook
            // field; any Throwable, including errors, is logged and reported as false.
            DesignerModuleHook hook = module.getHookClass().getDeclaredConstructor().newInstance();
            module.setHook(hook);
            module.startup(this, newContext);
            newContext.registerClientPermissions(hook.createPermissionKeys());
            return true;
        } catch (Throwable ex) {
            log.error("Error starting up module " + module.getInfo().getName(), ex);
        }

        return false;
    }


    public DesignerContext getContext() {
        return context;
    }

    public ScriptWorkspace getScriptWorkspace() {
        return scriptWorkspace;
    }

    /**
     * Requires setScriptModuleEditor to have supplied an editor beforehand.
     */
    public void showScriptModuleEditor() {
        scriptModuleEditor.open();
    }

    private void showScriptWorkspace() {
        showScriptWorkspace(false);
    }

    /**
     * Switches to the workspace keyed script-workspace; true also shows the event scripts view, as
     * the Project menu's event scripts action requests.
     */
    private void showScriptWorkspace(boolean selectEventScripts) {
        workspace.setSelectedWorkspace("script-workspace");
        if (selectEventScripts) {
            scriptWorkspace.showEventScripts();
        }
    }

    /**
     * Built once per project and reused; closeFrames clears it, so the next project gets a
     * playground bound to the new context.
     */
    private void showScriptPlayground() {
        if (scriptPlayground == null) {
            scriptPlayground = new InteractiveScriptPlayground(context);
            scriptPlayground.setSize(1024, 600);
            CommonUI.centerComponent(scriptPlayground, this);
        }
        scriptPlayground.setVisible(true);
    }

    /**
     * Does nothing on Edge, where neither the query browser frame nor its action exists; otherwise
     * refreshes the default datasource before opening.
     */
    private void showQueryBrowser() {
        if (!PlatformEdition.isEdge()) {
            queryBrowserPanel.updateDefaultDatasource(context.getDefaultDatasourceName());
            queryBrowserPanel.open();
        }
    }

    private void showTranslationManager() {
        translationManagerPanel.setDesignerContext(context);
        translationManagerPanel.open();
    }

    /**
     * Export all the local, non-folder resources in the designer.
     */
    public CompletableFuture<@Nullable ProjectExporter> export() {
        return export(getLocalNonFolderResources());
    }

    /**
     * Requires a loaded project; keeps the paths of resources that are not folders and for which
     * the project's isLocal is true.
     */
    @NonNull
    private List<ResourcePath> getLocalNonFolderResources() {
        DesignerProjectTreeImpl project = context.getProject();
        assert project != null;
        return project.getResources().stream()
            .filter(r -> !r.isFolder())
            .map(Resource::getResourcePath)
            .filter(project::isLocal).toList();
    }

    /**
     * Export the given set of resources.
     */
    public CompletableFuture<@Nullable ProjectExporter> export(Collection<ResourcePath> resourceIds) {
        return export(resourceIds, true);
    }

    /**
     * Commits open editors and modules on the executor with commitOnly set, so nothing is pushed,
     * then opens the exporter frame on the event thread. On failure the cause is shown and the
     * future completes with null, because the exception seen by a dependent stage wraps the task's
     * own. allowSendTo is passed through to the exporter.
     */
    public CompletableFuture<@Nullable ProjectExporter> export(Collection<ResourcePath> resourceIds, boolean allowSendTo) {
        return Task.create(BundleUtil.i18n("Designer.Actions.Export.CommitBeforeExportMessage"), (pl) -> {
            handleSave(pl, false, null, true, false, false);
            return null;
        }).runAsync(-1, executor).handleAsync((v, ex) -> {
            if (ex == null) {
                return ProjectExporter.openFrame(context, resourceIds, allowSendTo);
            } else {
                ErrorUtil.showError(ex.getCause());
                return null;
            }
        }, EDT);
    }

    /**
     * Valid only after a project load has created the dialog.
     */
    public void showProjectPropertyEditor() {
        propertyEditor.open();
    }

    /**
     * Get a reference to the property editor dialog.
     *
     * @return the property editor dialog.
     */
    public PropertyEditorDialog getPropertyEditor() {
        return propertyEditor;
    }

    /**
     * Registers a field-by-field delegate for OptimizedDataSet, lets each started module add its
     * own delegates, and adds the class-name defaults last.
     */
    void configureSerializer(XMLSerializer serializer) {
        serializer.addSerializationDelegate(OptimizedDataSet.class,
            new DefaultObjectSerializationDelegate(
                "columnNames",
                "columnTypes",
                "columns",
                "bulkQualityCodes"
            )
        );

        for (LoadedModule module : modules.values()) {
            if (module.getHook() != null) {
                module.getHook().configureSerializer(serializer);
            }
        }

        serializer.getClassNameMap().addDefaults();
    }

    /**
     * Same pattern as configureSerializer without the dataset delegate: started modules first,
     * class-name defaults last.
     */
    void configureDeserializer(XMLDeserializer deserializer) {
        for (LoadedModule module : modules.values()) {
            if (module.getHook() != null) {
                module.getHook().configureDeserializer(deserializer);
            }
        }

        deserializer.getClassNameMap().addDefaults();
    }

    /**
     * Wraps the shared default function factory and lets each started module register functions on
     * it; modules without a hook are skipped.
     */
    FunctionFactory configureFunctionFactory() {
        ClientFunctionFactory ret = new ClientFunctionFactory(DefaultFunctionFactory.getSharedInstance());
        for (LoadedModule loaded : modules.values()) {
            if (loaded.getHook() != null) {
                loaded.getHook().configureFunctionFactory(ret.getManger());
            }
        }
        return ret;
    }

    protected void showError(String message) {
        ErrorUtil.showError(message);
    }


    /**
     * Commits and then optionally pushes, on a background thread. saveAs uploads a copy under
     * newName and reloads it; commitOnly stops after committing; skipReOpen suppresses module
     * save-done notifications, as exit does; showDialog lets the user pick changes and whether to
     * pull first. Unless commitOnly, a missing save permission shows a warning and returns. The
     * localization manager is disabled and the save buttons greyed for the whole run, and the
     * outer finally restores both.
     */
    private void handleSave(
        ProgressListener pl,
        boolean saveAs,
        String newName,
        boolean commitOnly,
        boolean skipReOpen,
        boolean showDialog
    ) throws Exception {
        // Must run off the event thread, because commits, RPC calls and waiting on dialogs all
        // block here.
        assert !EventQueue.isDispatchThread();

        if (!commitOnly && !PlatformRpcInstances.PROJECTS_RPC.canSaveProject(context.getProjectName())) {
            EventQueue.invokeLater(() -> ErrorUtil.showWarning(BundleUtil.i18n("Permissions.SaveWarning")));
            return;
        }

        getDesignerLocalizationManager().setEnabled(false);
        Stopwatch commitTimer = new Stopwatch();

        pl.setNote(BundleUtil.i18n("Designer.Actions.Save.StatusMessage"));
        pl.setProgress(0);
        EventQueue.invokeLater(() -> {
            status.setMessage("", true);
            status.setProgressBarVisible(true);
            status.setProgressBarValue(0);
            status.setMessage(BundleUtil.i18n("Designer.Actions.Save.StatusMessage"), true);
            handler.saveAll.setEnabled(false);
            handler.saveSelected.setEnabled(false);
        });

        try {
            // A failed commit in any editor or module ends the save before anything is uploaded;
            // the outer finally still re-enables the UI.
            if (!commitAll()) {
                return;
            }

            long commitTime = commitTimer.elapsed();
            saveLog.debugf("Commit finished in %sms.", commitTime);

            // commitOnly skips the upload entirely and continues to the script-manager refresh
            // after this block.
            if (commitOnly) {
                // Do nothing
            } else {
                pl.setNote(BundleUtil.i18n("Designer.Actions.Save.UploadingMessage"));
                EventQueue.invokeLater(() -> {
                    status.setMessage(BundleUtil.i18n("Designer.Actions.Save.UploadingMessage"), true);
                    status.startBusyBar();
                });

                // When handleSaveAs fails it returns false and execution falls through to the
                // script-manager refresh.
                if (saveAs) {
                    pl.setIndeterminate(true);
                    // A successful Save As reloads the project, so nothing else is left to do
                    if (handleSaveAs(newName, skipReOpen)) {
                        return;
                    }
                } else {
                    try {
                        // An empty change list ends the save with a not-needed message; nothing is
                        // pushed and modules are not notified.
                        List<ChangeOperation> changes = context.getProject().getChanges();
                        if (changes.isEmpty()) {
                            EventQueue.invokeLater(() -> status.setMessage(BundleUtil.i18n("Designer.Actions.Save.StatusMessageNotNeeded")));
                            return;
                        }

                        Optional<SaveDialog.SaveDialogResponse> dialogResponse;
                        if (showDialog) {
                            dialogResponse = SaveDialog.showDialog(context);
                        } else {
                            // Construct a response representing the full set of changes
                            dialogResponse = Optional.of(new SaveDialog.SaveDialogResponse(changes, true));
                        }

                        if (dialogResponse.isEmpty()) {
                            EventQueue.invokeLater(() -> status.setMessage(BundleUtil.i18n("Designer.Actions.Save.StatusMessageCanceled")));
                            return;
                        }

                        SaveDialog.SaveDialogResponse saveDialogResponse = dialogResponse.get();
                        // Pulling first can change the project's change list, so the selection is
                        // recomputed against the post-pull changes instead of pushing the earlier
                        // list.
                        if (saveDialogResponse.pullBeforeSave()) {
                            if (!pullAndResolve(pl)) {
                                EventQueue.invokeLater(() -> status.setMessage(BundleUtil.i18n("Designer.Actions.Save.StatusMessageUpdateFailed")));
                                return;
                            }

                            // Update the list of changes based on what the user chose and what's in the updated change set.
                            changes = recalculateChanges(changes, saveDialogResponse.selectedChanges());
                        } else {
                            changes = saveDialogResponse.selectedChanges();
                        }

                        // An empty selection, whether from the dialog or after recalculation,
                        // pushes nothing and reports the save as cancelled.
                        if (!changes.isEmpty()) {
                            Stopwatch pushTimer = new Stopwatch();

                            EventQueue.invokeLater(() -> status.setMessage(BundleUtil.i18n("Designer.Actions.Save.PushStatusMessage"), true));

                            if (saveLog.isDebugEnabled()) {
                                saveLog.debugf("pushing %d changes...", changes.size());
                                AtomicInteger counter = new AtomicInteger();
                                changes.forEach(change -> saveLog.debugf("#%d %s", counter.incrementAndGet(), change));
                            }

                            // Pushes an immutable copy of the changes in one call; a push that
                            // throws skips notifyPushComplete and lands in the handler below.
                            List<ChangeOperation> diffs = List.copyOf(changes);
                            pl.setNote(BundleUtil.i18n("tasks.PushProject.Message"));
                            PlatformRpcInstances.PROJECTS_RPC.push(diffs);

                            changes.forEach(changeOp -> saveLog.debugf("notifyPushComplete: %s", changeOp));
                            context.getProject().notifyPushComplete(changes);

                            saveLog.infof("Push finished in %sms.", pushTimer.elapsed());

                            EventQueue.invokeLater(() -> status.setMessage(
                                BundleUtil.i18n(
                                    "Designer.Actions.Save.StatusMessageDone",
                                    DateFormat.getTimeInstance(DateFormat.MEDIUM).format(new Date()),
                                    FormatUtil.formatDuration(commitTime),
                                    FormatUtil.formatDuration(pushTimer.elapsed())
                                ),
                                true
                            ));
                        } else {
                            EventQueue.invokeLater(() -> status.setMessage(BundleUtil.i18n("Designer.Actions.Save.StatusMessageCanceled"), true));
                        }

                        // Exit passes skipReOpen, so modules are not notified when the designer is
                        // about to close.
                        if (!skipReOpen) {
                            notifyModulesProjectSaveDone();
                        }

                    } catch (Exception e) {
                        // Each failure type gets its own message; a PullException also offers
                        // export or reload through handleProjectInheritanceMismatch. Only the
                        // last, unrecognized case falls through to the script-manager refresh, and
                        // the inner finally clears the status message in every case.
                        saveLog.error("Push/pull returned exception.", e);

                        try {
                            if (e instanceof PullException pe) {
                                EventQueue.invokeLater(() -> {
                                    ErrorUtil.showError(pe);
                                    handleProjectInheritanceMismatch(!skipReOpen);
                                });
                                return;
                            } else if (e instanceof LockAcquisitionTimeoutException late) {
                                String message = BundleUtil.i18n("Designer.Actions.Save.PushLockTimeout");
                                EventQueue.invokeLater(() -> ErrorUtil.showError(message, late));
                                return;
                            } else if (e instanceof PushException pe) {
                                String message = BundleUtil.i18n("Designer.Actions.Save.RemoteConflicts");
                                EventQueue.invokeLater(() -> ErrorUtil.showError(message, pe));
                                return;
                            } else {
                                String message = BundleUtil.i18n("Designer.Actions.Save.ErrorReadingUpdated");
                                EventQueue.invokeLater(() -> ErrorUtil.showError(message, e));
                            }
                        } finally {
                            EventQueue.invokeLater(() -> status.clearMessage());
                        }
                    }
                }
            }

            // Reloads project library scripts into the script manager and the playground so they
            // reflect what was just committed or pulled.
            updateDesignerScriptManager();
            updateScriptPlayground();

            if (commitOnly) {
                if (!skipReOpen) {
                    notifyModulesProjectSaveDone();
                }
                EventQueue.invokeLater(() -> status.clearMessage());
            }
        } finally {
            // Runs on every exit path, including the early returns above.
            getDesignerLocalizationManager().setEnabled(true);

            EventQueue.invokeLater(() -> {
                handler.saveAll.setEnabled(true);
                handler.saveSelected.setEnabled(true);
                status.stopBusyBar();
                status.setProgressBarVisible(false);
            });
        }
    }

    /**
     * Keeps the user's choice across a pull. The ids of all original changes minus the ids the
     * user selected form the unselected set; the project's current changes are filtered to
     * resource changes outside that set. With changes A, B, C and A, C selected, unselected is
     * {B}; if after the pull the project reports A, C and D, the result is A, C, D. Operations
     * that are not ResourceChangeOperations are dropped.
     */
    @NonNull
    private List<ChangeOperation> recalculateChanges(List<ChangeOperation> changes,
                                                     List<ChangeOperation> selectedChanges) {
        // since a pull succeeded, we should let any edit sessions know of external changes
        resourceEditManager.onDesignerUpdateComplete();

        // Compute list of resources the user DID NOT choose to save
        Set<ResourceId> unselectedChanges = ChangeOperation.changeOpsToIdSet(changes);
        unselectedChanges.removeAll(ChangeOperation.changeOpsToIdSet(selectedChanges));

        // Update the list of changes based on what the user chose and what's in the updated change set.
        return context.getProject().getChanges().stream()
            .filter(op -> op instanceof ChangeOperation.ResourceChangeOperation rcop
                && !unselectedChanges.contains(rcop.getResourceId()))
            .toList();
    }

    /**
     * Uploads the manifest and only those resources whose collection name equals this project's
     * name under newName through the long-timeout RPC, then reloads on the event thread under the
     * name the gateway returns. Returns true as soon as the upload succeeds, although the reload
     * happens later; upload errors are shown and return false.
     */
    private boolean handleSaveAs(String newName, boolean skipReOpen) {
        try {
            @SuppressWarnings("deprecation")
            DesignerProjectTreeImpl project = context.getProject();
            String savedName = PROJECTS_RPC_LONG.saveAs(
                newName,
                context.getProject().getManifest(),
                context.getProject().getAllResources().values().stream()
                    .filter(r -> Objects.equals(r.getCollectionName(), project.getName()))
                    .toList()
            );
            if (!skipReOpen) {
                notifyModulesProjectSaveDone();
            }
            EventQueue.invokeLater(() -> {
                status.stopBusyBar();
                try {
                    loadProject(savedName);
                } catch (CancellationException ignored) {
                    // Loading was cancelled; nothing to report.
                } catch (Exception e) {
                    ErrorUtil.showError(e);
                } finally {
                    status.clearMessage();
                }
            });
            return true;
        } catch (Exception e) {
            EventQueue.invokeLater(() -> ErrorUtil.showError(e));
            return false;
        } finally {
            EventQueue.invokeLater(() -> status.clearMessage());
        }
    }

    /**
     * Queues one task per loaded module on the single-thread executor, so modules are notified one
     * at a time in map order without blocking the caller. The hook is read when the task runs, so
     * a module shut down in between is skipped, and a throwing hook is logged without stopping the
     * rest.
     */
    private void notifyModulesProjectSaveDone() {
        for (LoadedModule module : modules.values()) {

            executor.submit(() -> {
                DesignerModuleHook hook = module.getHook();
                if (hook != null) {
                    try {
                        log.debugf("%s.notifyProjectSaveDone()", module.getInfo().getName());
                        hook.notifyProjectSaveDone();
                    } catch (Throwable t) {
                        log.warnf("Module %s threw on notifyProjectSaveDone().", module.info.getId(), t);
                    }
                }
            });
        }
    }

    /**
     * Save any open resources in opened editors.
     */
    private boolean commitAll() {
        // Runs each task from getCommitTasks with its own SaveContextImpl and ANDs the results.
        // reduce has no short-circuit, so tasks after a failing one still run: with results true,
        // false, true the answer is false but all three committed. An exception counts as false
        // and is shown, except that an abort carrying no cause fails silently.
        List<CommitTask> tasks = getCommitTasks();

        return tasks.stream().map(task -> {
            log.debugf("Starting to save %s", task.name);

            EventQueue.invokeLater(() -> {
                status.setMessage(BundleUtil.i18n("Designer.Actions.Save.CommittingResourcesMessage", task.name), true);
                status.setProgressBarValue(0);
            });

            SaveContextImpl ctx = new SaveContextImpl(status);
            try {
                return task.action.apply(ctx);
            } catch (Exception e) {
                log.warnf("%s threw exception while saving", task.name, e);
                // A module's abort shows its reason, or nothing when it gave none.
                Throwable shown = e instanceof SaveAbortedException ? e.getCause() : e;
                if (shown != null) {
                    EventQueue.invokeLater(() ->
                        ErrorUtil.showError(
                            BundleUtil.i18n("Designer.Actions.Save.ModuleErrorMessage", task.name),
                            shown
                        )
                    );
                }
                return false;
            }
        }).reduce(true, Boolean::logicalAnd);
    }


    /**
     * Commit order: the legacy script module editor when open, the script workspace, the named
     * query workspace outside Edge, then each started module's notifyProjectSaveStart. The casts
     * choose between CommitTask's two constructors, which a bare lambda could match ambiguously;
     * module tasks return true unless the hook throws or aborts through the context.
     */
    private List<CommitTask> getCommitTasks() {
        List<CommitTask> tasks = new ArrayList<>();
        if (scriptModuleEditor != null && scriptModuleEditor.isOpen()) {
            tasks.add(new CommitTask("script",
                (FragileFunction<SaveContext, Boolean, Exception>) ctx -> scriptModuleEditor.doApply()));
        }

        tasks.add(new CommitTask("script",
            (FragileConsumer<SaveContext, Exception>) ctx -> scriptWorkspace.commitAll()));

        if (!PlatformEdition.isEdge()) {
            tasks.add(new CommitTask("query",
                (FragileConsumer<SaveContext, Exception>) ctx -> queryWorkspace.commitAll()));
        }

        List<CommitTask> moduleTasks = modules.values().stream()
            .filter(module -> module.getHook() != null)
            .map(module -> new CommitTask(
                module.getInfo().getName(),
                ctx -> {
                    module.getHook().notifyProjectSaveStart(ctx);
                    return true;
                }
            )).toList();

        tasks.addAll(moduleTasks);
        return tasks;
    }


    /**
     * @return true if a proper update occurred, false if something went wrong enough where saving would not be safe
     */
    private boolean pullAndResolve(ProgressListener pl) throws PullException {
        // Pulls diffs against the project's snapshots. An absolute diff that reports a hierarchy
        // change throws PullException, which callers answer with the export-or-reload prompt.
        // Conflicts are computed only for the diff whose collection is this project; when there
        // are some, the resolution dialog decides, and cancelling returns false without applying
        // anything. Otherwise the whole change is applied.
        pl.setNote(BundleUtil.i18n("Actions.Update.Starting"));
        EventQueue.invokeLater(() -> status.setMessage(BundleUtil.i18n("Actions.Update.Starting"), true));

        // Ask gateway for project diffs
        Stopwatch stopwatch = new Stopwatch();
        DesignerProjectTreeImpl project = Objects.requireNonNull(context.getProject());
        ProjectChange change = new ProjectChange(PlatformRpcInstances.PROJECTS_RPC.pull(project.getSnapshots()));
        if (change.getProjectDiffs().stream()
            .filter(ResourceCollectionDiff::isAbsoluteDiff)
            .map(ResourceCollectionDiff.AbsoluteDiff.class::cast)
            .anyMatch(ResourceCollectionDiff.AbsoluteDiff::isHierarchyChanged)) {
            throw new PullException("Project hierarchy has changed, project is out of date and requires a "
                + "Designer restart to reload properly.");
        } else if (saveLog.isDebugEnabled()) {
            List<ChangeOperation> totalChanges = change.getProjectDiffs().stream()
                .flatMap(projectDiff -> projectDiff.getChangeOperations().stream())
                .toList();
            saveLog.debugf("pull received %d change operations in %sms", totalChanges.size(),
                stopwatch.elapsed());
            AtomicInteger counter = new AtomicInteger();
            totalChanges.forEach(changeOp -> saveLog.debugf("#%d: %s", counter.incrementAndGet(), changeOp));
        }

        // Check for conflicts after diffs
        Collection<ChangeOperation> conflicts = new HashSet<>();
        // findAny takes the one diff for this project; diffs for other collections are applied
        // with the rest but never checked for conflicts.
        change.getProjectDiffs().stream()
            .filter(diff -> project.getName().equals(diff.getResourceCollectionName()))
            .findAny().ifPresent(diff -> conflicts.addAll(project.getConflicts(diff.getChangeOperations())));

        // If conflicts, open conflict resolution dialog with context & change
        if (!conflicts.isEmpty()) {
            EventQueue.invokeLater(() -> status.setMessage(BundleUtil.i18n("Actions.Update.Resolving"), true));
            saveLog.debugf("resolving %d conflicts...", conflicts.size());

            if (!ConflictResolutionDialog.resolve(context, change, conflicts)) {
                // Bail on push
                saveLog.debugf("conflict resolution cancelled.");
                EventQueue.invokeLater(() -> status.setMessage(BundleUtil.i18n("Actions.Update.Cancel"), true));
                return false;
            }
        }

        // If the user resolves all conflicts or there were no conflicts, apply the change
        saveLog.debugf("applying changes...");
        context.getProject().applyChange(change);
        EventQueue.invokeLater(() -> status.setMessage(BundleUtil.i18n("Actions.Update.Done"), true));
        return true;
    }

    /**
     * Asks the user to export or restart. TRUE means export: without thenRestart the exporter
     * dialog opens on local resources with no commit; with it, export() commits first and the
     * reload runs when the exporter frame closes. FALSE reloads right away when thenRestart is
     * set. null, from a dismissed dialog, does nothing.
     */
    private void handleProjectInheritanceMismatch(boolean thenRestart) {
        Boolean doExport = ErrorUtil.showConfirm(
            BundleUtil.i18n("Designer.ProjectHierarchyChange.MessageBody"),
            BundleUtil.i18n("Designer.ProjectHierarchyChange.MessageTitle"),
            BundleUtil.i18n(
                "Designer.ProjectHierarchyChange.Export"
            ),
            BundleUtil.i18n(
                "Designer.ProjectHierarchyChange.Restart"
            )
        );
        if (Boolean.TRUE.equals(doExport)) {
            if (!thenRestart) {
                ProjectExporter.openDialog(context, getLocalNonFolderResources(), false);
                return;
            }

            // Use export() so changes are committed before export
            export().thenAccept(exporter -> {
                if (exporter != null) {
                    exporter.addOnCloseCallback(this::restartDesigner);
                }
            });
        } else if (Boolean.FALSE.equals(doExport)) {
            if (thenRestart) {
                EventQueue.invokeLater(this::restartDesigner);
            }
        }
    }

    /**
     * Reloads the current project by name through the open callback, which rebuilds everything via
     * loadProject; the process itself keeps running.
     */
    private void restartDesigner() {
        handler.openCallback.openProject(context.getProject().getName());
    }

    private DesignerLocalizationManager getDesignerLocalizationManager() {
        return DesignerLocalizationManager.get();
    }

    /**
     * Clears project scripts from the script manager before installing the project's library
     * again, so deleted or renamed scripts do not linger.
     */
    private void updateDesignerScriptManager() {
        context.getScriptManager().clearProjectScriptModules();
        ModuleLibrary.install(context.getProject(), context.getScriptManager());
    }

    public void updateScriptPlayground() {
        if (scriptPlayground != null) {
            scriptPlayground.updateScriptLibraries(context.getScriptManager());
        }
    }

    /**
     * Refreshes third-party modules in the playground only when one exists.
     */
    void updateScriptModules() {
        if (scriptPlayground != null) {
            scriptPlayground.updateThirdPartyModules();
        }
    }


    public TagBrowserFrame getTagBrowserPanel() {
        return tagBrowserPanel;
    }

    public OPCBrowserPanel getOPCBrowserPanel() {
        return opcBrowser;
    }

    public TagEditor getTagEditor() {
        return tagEditor;
    }

    public QueryBrowser getQueryBrowserPanel() {
        return queryBrowserPanel;
    }

    public StatusBar getStatusBar() {
        return status;
    }


    public DesignerResourceEditManager getResourceEditManager() {
        return resourceEditManager;
    }

    public Action getCutAction() {
        return handler.cut;
    }

    public Action getCopyAction() {
        return handler.copy;
    }

    public Action getPasteAction() {
        return handler.paste;
    }

    public Action getDeleteAction() {
        return handler.delete;
    }

    public Action getRenameAction() {
        return handler.rename;
    }

    public Action getExportAction() {
        return handler.exportResources;
    }

    public Action getExitAction() {
        return handler.exit;
    }

    public PersistentProperties getDesignerPrefs() {
        return designerPrefs;
    }

    public DesignerLocalizationManager getLocalizationManager() {
        return DesignerLocalizationManager.get();
    }

    public void setEditActionHandler(EditActionHandler eaHandler) {
        handler.setEditActionHandler(eaHandler);
    }

    /**
     * Builds "project - gateway name - designer title", dropping the gateway part while systemName
     * is null or empty and adding the Maker suffix on that edition. Project Plant on gateway GW1
     * gives "Plant - GW1 - " followed by the localized title.
     */
    private void updateTitle() {
        StringBuilder builder = new StringBuilder();
        builder.append(context.getProject().getName());

        if (!TypeUtilities.isNullOrEmpty(systemName)) {
            builder.append(" - ");
            builder.append(systemName);
        }

        builder.append(" - ");
        builder.append(BundleUtil.i18n("Designer.Title"));

        if (PlatformEdition.isMaker()) {
            builder.append(" ").append(BundleUtil.i18n("Maker.Title.Suffix"));
        }
        super.setTitle(builder.toString());
    }


    public WorkspaceManager getWorkspace() {
        return workspace;
    }

    public NamedQueryWorkspace getQueryWorkspace() {
        return queryWorkspace;
    }

    public NavTreePanel getNavTreePanel() {
        return navTreePanel;
    }

    void setScriptModuleEditor(ModuleEditor legacyEditor) {
        this.scriptModuleEditor = legacyEditor;
    }

    /**
     * Applies a project time zone choice to the whole JVM. Null or blank ids are ignored; the two
     * labels select the zones captured at class load; any other id goes through
     * TimeZone.getTimeZone, which yields GMT for an id it does not recognise. Both the default
     * zone and the user.timezone property are updated.
     */
    private void setTimeZone(String timeZoneId) {
        log.debugf("Received timezone default change to %s", timeZoneId);

        if (timeZoneId == null || timeZoneId.isBlank()) {
            return;
        }

        TimeZone timezone;
        if ("Designer Timezone".equals(timeZoneId)) {
            timezone = TIMEZONE_DESIGNER;
        } else if ("Gateway Timezone".equals(timeZoneId)) {
            timezone = TIMEZONE_GATEWAY;
        } else {
            timezone = TimeZone.getTimeZone(timeZoneId);
        }

        log.debugf("Setting timezone default to %s", timezone.getID());
        TimeZone.setDefault(timezone);
        System.setProperty("user.timezone", timezone.getID());
    }

    /**
     * Walks the whole cause chain, so a ResourceNamingException wrapped in an ExecutionException
     * inside a RuntimeException still counts.
     */
    private static boolean isResourceNamingException(Throwable e) {
        return Throwables.getCausalChain(e).stream()
                .anyMatch(ResourceNamingException.class::isInstance);
    }

    /**
     * Asks the gateway whether the user may view the project and shows a warning when not; both
     * open callbacks call this before loading.
     */
    private static boolean canViewProject(String project) {
        if (!PlatformRpcInstances.PROJECTS_RPC.canViewProject(project)) {
            ErrorUtil.showWarning(BundleUtil.i18n("Permissions.OpenWarning"));
            return false;
        } else {
            return true;
        }
    }

    /**
     * Adds edit-action routing to a frame created elsewhere; null is ignored.
     */
    void applyEditHandlingDockableFrameListener(DockableFrame frame) {
        if (frame != null) {
            frame.addDockableFrameListener(editHandlingFrameListener);
        }
    }

    /**
     * A name shown in status and error messages plus a commit step that returns whether it
     * succeeded; the second constructor adapts a step that returns nothing into one that returns
     * true unless it throws.
     */
    private record CommitTask(String name, FragileFunction<SaveContext, Boolean, Exception> action) {

        private CommitTask(String name, FragileConsumer<SaveContext, Exception> action) {
            this(name, ctx -> {
                action.accept(ctx);
                return true;
            });
        }
    }


    /**
     * Pairs a module's info and hook class with the hook for the current project; hook is null
     * until startupModule sets it and again after shutdown. The constructor registers a license
     * push listener keyed by module id that updates the info's license state and, when a hook is
     * running, tells it about the change.
     */
    private static class LoadedModule {

        ModuleInfo info;
        Class<? extends DesignerModuleHook> hookClass;
        DesignerModuleHook hook;

        LoadedModule(ModuleInfo moduleInfo, Class<? extends DesignerModuleHook> hookClass) {
            info = moduleInfo;
            this.hookClass = hookClass;
            GatewayConnectionManager.getInstance().addPushNotificationListener(
                PushNotificationListener.<LicenseUpdatedMessage>of(info.getId(), "module-license-updated", message -> {
                    info.setLicenseState(message.license());
                    if (hook != null) {
                        hook.notifyActivationStateChanged(message.license());
                    }
                }),
                ProtoRpcSerializer.DEFAULT_INSTANCE.asPushNotificationDeserializer()
            );
        }

        ModuleInfo getInfo() {
            return info;
        }

        DesignerModuleHook getHook() {
            return hook;
        }

        void setHook(DesignerModuleHook hook) {
            this.hook = hook;
        }

        Class<? extends DesignerModuleHook> getHookClass() {
            return hookClass;
        }

        @Override
        public String toString() {
            return String.format("Module[%s]", info == null ? "??" : info.getName());
        }

        /**
         * Reverses startup: removes the module's menu, toolbars and frames, calls the hook's
         * shutdown and clears the hook. A module with no running hook is left alone.
         */
        void shutdown(IgnitionDesigner designer) {
            if (hook != null) {
                if (hook.getModuleMenu() != null) {
                    hook.getModuleMenu().uninstall(designer.designerMenuBar);
                }

                List<CommandBar> toolbars = hook.getModuleToolbars();
                for (CommandBar bar : toolbars) {
                    designer.getDockableBarManager().removeDockableBar(bar.getKey());
                }

                List<DockableFrame> frames = hook.getFrames();
                for (DockableFrame frame : frames) {
                    // true: will make it destroyable
                    designer.getDockingManager().removeFrame(frame.getKey(), true);
                }

                hook.shutdown();
                setHook(null);
            }
        }

        /**
         * Starts the hook with the module's current license state, then installs its menu,
         * toolbars and frames. An exception from hook.startup propagates before anything is
         * installed, and startupModule then reports the module as failed.
         */
        void startup(IgnitionDesigner designer, DesignerContext context) throws Exception {
            hook.startup(context, this.getInfo().getLicenseState());

            if (hook.getModuleMenu() != null) {
                hook.getModuleMenu().install(designer.designerMenuBar);
            }

            List<CommandBar> toolbars = hook.getModuleToolbars();
            for (CommandBar bar : toolbars) {
                designer.getDockableBarManager().addDockableBar(bar);
            }

            List<DockableFrame> frames = hook.getFrames();
            for (DockableFrame frame : frames) {
                designer.getDockingManager().addFrame(frame);
            }
        }
    }


    /**
     * Holds the designer's actions, builds the menus and main toolbar, and tracks the current
     * EditActionHandler as its ChangeListener so the edit actions' enabled state follows it.
     * Constructor order matters: actions must exist before the menus, the timer and the initial
     * null handler use them.
     */
    protected class Handler implements WellKnownMenuConstants, ChangeListener {

        /**
         * Used by the in-session project dialog and by restartDesigner. After a load, the edit
         * session of the previous project is closed when the name differs ignoring case. Load
         * errors are shown, with a specific message for resource naming problems, a cancelled load
         * is silent, and true is returned in all these cases once permission was granted.
         */
        ProjectDialog.Callback openCallback = new ProjectDialog.Callback() {
            @Override
            public boolean openProject(String name) {
                if (!canViewProject(name)) {
                    return false;
                }

                String currentProject = context.getProjectName();
                try {
                    loadProject(name);
                    if (!StringUtils.equalsIgnoreCase(name, currentProject)) {
                        resourceEditManager.closeSession(currentProject);
                    }
                } catch (CancellationException ignored) {
                    // Loading was cancelled; nothing to report.
                } catch (Exception e) {
                    if (isResourceNamingException(e)) {
                        ErrorUtil.showError(BundleUtil.i18n("Designer.Errors.ProjectLoad.ResourceNaming", name), e);
                    } else {
                        ErrorUtil.showError(BundleUtil.i18n("Designer.Errors.ProjectLoad"), e);
                    }
                }
                return true;
            }

            @Override
            public void openProjectCanceled() {
            }
        };

        private final EditActionHandler nullHandler = new EditActionHandler() {
            @Override
            public void addChangeListener(ChangeListener listener) {
            }

            @Override
            public void removeChangeListener(ChangeListener listener) {
            }

            @Override
            public boolean canDelete() {
                return false;
            }

            @Override
            public boolean canCopy() {
                return false;
            }

            @Override
            public boolean canPaste(Clipboard clipboard) {
                return false;
            }

            @Override
            public void doDelete() {
            }

            @Override
            public Transferable doCopy() {
                return null;
            }

            @Override
            public Transferable doCut() {
                return null;
            }

            @Override
            public void doPaste(Transferable clipboardContents) {
            }
        };


        Action newProject;
        Action open;
        BaseAction saveAll;
        BaseAction saveSelected;
        Action saveAs;
        Action update;
        Action exchangeConfigPage;
        Action exportResources;
        Action importResources;
        Action exit;

        Action rename;
        Action cut;
        Action copy;
        Action paste;
        Action delete;
        Action findReplace;

        StateChangeAction gwOff;
        StateChangeAction gwRO;
        StateChangeAction gwRW;

        Action usermanual;
        Action diagnostics;
        Action about;

        Action projectProps;
        Action legacyScripts;
        Action eventScripts;

        Action imageManagement;
        Action translationManagement;
        Action console;
        Action scriptPlayground;
        Action queryBrowser;
        JMenuMerge projectMenu;

        Action resetLayout;
        DockableBarMenu toolbarMenu;
        JMenu panelMenu;

        EditActionHandler editActionHandler;
        Timer timer; // sets the action event handler 150ms after a new one is added.
        /**
         * The pending SetEditActionHandler; only the most recent one survives until the timer
         * fires.
         */
        Runnable lastSetEditActionHandlerCall;

        Handler() {
            initActions();
            initComponents();
            initMisc();
        }

        /**
         * Wires three things: workspace selection switches edit handling unless a browser panel is
         * active; clipboard flavor changes re-check paste 50 ms later via the executor, then on
         * the event thread; and a 150 ms one-shot timer applies the last pending handler. It ends
         * by queuing the null handler so the edit actions start disabled.
         */
        void initMisc() {
            workspace.addPropertyChangeListener("selected", evt -> {
                // Leave the handler alone while the project browser or tag browser is active.
                if (!navTreePanel.isActive() && !tagBrowserPanel.isActive()) {
                    ResourceWorkspace w = workspace.getSelectedWorkspace();
                    setEditActionHandler(w == null ? null : w.getEditActionHandler());
                }
            });

            getClipboard().addFlavorListener(e -> {
                if (editActionHandler != null) {
                    // Re-check the paste state after a short delay, on the EDT.
                    executor.schedule(() -> EventQueue.invokeLater(() -> {
                        try {
                            // The system clipboard throws IllegalStateException when it is
                            // unavailable; the paste state then stays as it was and a warning is
                            // logged.
                            paste.setEnabled(editActionHandler.canPaste(getClipboard()));
                        } catch (IllegalStateException ex) {
                            log.warn("Error - clipboard busy", ex);
                        }
                    }), 50, TimeUnit.MILLISECONDS);
                }
            });

            // A Swing Timer fires on the event thread, so the handler switch and action updates
            // happen there.
            timer = new Timer(150, e -> {
                if (lastSetEditActionHandlerCall != null) {
                    lastSetEditActionHandlerCall.run();
                    lastSetEditActionHandlerCall = null;
                }
            });
            timer.setRepeats(false);
            setEditActionHandler(nullHandler);
        }

        protected void initComponents() {
            toolbarMenu = new DockableBarMenu(IgnitionDesigner.this);
            panelMenu = DockableFrameMenu.createMenu(IgnitionDesigner.this);
        }

        /**
         * Creates each action with its bundle key, icon and target. Two are conditional: event
         * scripts stays null on a licensed Edge gateway without compute, and the query browser
         * stays null on Edge; the menu builders check for that before adding them.
         */
        void initActions() {

            // File Menu
            newProject = BaseAction.create(
                "Actions.NewProject",
                VectorIcons.get("project-new"),
                this::handleNew
            );

            open = BaseAction.create(
                "Actions.Open",
                VectorIcons.get("tree-folder-open"),
                this::handleOpen
            );

            saveAll = BaseAction.create(
                "Actions.SaveAll",
                VectorIcons.get("save"),
                () -> handleSaveAction(false, "Actions.SaveAll")
            );

            saveSelected = BaseAction.create(
                "Actions.SaveSelected",
                VectorIcons.get("save"),
                () -> handleSaveAction(true, "Actions.SaveSelected")
            );

            saveAs = BaseAction.create(
                "Actions.SaveAs",
                VectorIcons.get("save-as"),
                this::handleSaveAsAction
            );

            update = BaseAction.create(
                "Actions.Update",
                VectorIcons.get("project-update"),
                this::handleUpdate
            );

            exchangeConfigPage = BaseAction.create(
                "Actions.Exchange",
                SvgIconUtil.getIcon("ignition-exchange"),
                () -> openLink("https://links.garvozo.com/exchange", "Ignition Exchange")
            );

            exportResources = BaseAction.create(
                "Actions.ExportProject",
                VectorIcons.get("export"),
                IgnitionDesigner.this::export
            );

            importResources = BaseAction.create(
                "Actions.ImportResource",
                VectorIcons.get("import"),
                this::handleImport
            );

            exit = BaseAction.create(
                "Actions.Exit",
                VectorIcons.get("exit"),
                this::handleExit
            );

            // Edit Menu

            rename = BaseAction.create(
                "Actions.Rename",
                VectorIcons.get("rename"),
                this::handleRename
            );

            cut = BaseAction.create(
                "Actions.Cut",
                VectorIcons.get("cut"),
                this::handleCut
            );

            copy = BaseAction.create(
                "Actions.Copy",
                VectorIcons.get("copy"),
                this::handleCopy
            );

            paste = BaseAction.create(
                "Actions.Paste",
                VectorIcons.get("paste"),
                this::handlePaste
            );

            delete = BaseAction.create(
                "Actions.Delete",
                VectorIcons.get("delete"),
                this::handleDelete
            );

            findReplace = BaseAction.create(
                "Actions.FindReplace",
                VectorIcons.get("find-replace"),
                this::handleFind
            );


            // View Actions
            resetLayout = BaseAction.create(
                "Actions.ResetPanels",
                VectorIcons.get("panels-reset"),
                IgnitionDesigner.this::resetLayout
            );

            // Project Menu (gateway communication modes: 1 = off, 2 = read only, 3 = read/write)
            gwOff = new GatewayConnectionChangeAction(
                "Actions.GWOff",
                VectorIcons.get("comms-off"),
                1
            );
            gwRO = new GatewayConnectionChangeAction(
                "Actions.GWRO",
                VectorIcons.get("comms-read"),
                2
            );
            gwRW = new GatewayConnectionChangeAction(
                "Actions.GWRW",
                VectorIcons.get("comms-read-write"),
                3
            );

            // Help Menu
            diagnostics = BaseAction.create(
                "Actions.Diagnostics",
                VectorIcons.get("diagnostics"),
                this::handleDiagnostics
            );

            usermanual = BaseAction.create(
                "Actions.UserManual",
                VectorIcons.get("help"),
                () -> openLink("https://links.garvozo.com/83-docs-home", "Ignition User Manual")
            );

            about = BaseAction.create(
                "Actions.About",
                VectorIcons.get("about"),
                this::handleAbout
            );

            // First use creates the manager; if it is already showing, a second, separate manager
            // window opens; if it exists but is hidden, its browser is refreshed before showing it
            // again.
            imageManagement = BaseAction.create(
                "Actions.ImageManager",
                VectorIcons.get("image-management"),
                () -> {
                    if (iEditor == null) {
                        iEditor = new ImageManager(IgnitionDesigner.getFrame());
                    } else if (iEditor.isShowing()) {
                        ImageManager temp = new ImageManager(IgnitionDesigner.getFrame());
                        temp.setVisible(true);
                    } else {
                        iEditor.getBrowser().refresh();
                    }
                    iEditor.setVisible(true);
                }
            );

            translationManagement = BaseAction.create(
                "Actions.TranslationManager",
                VectorIcons.get("translations"),
                IgnitionDesigner.this::showTranslationManager
            );

            // Opens the output console and scrolls to the end; a failed scroll is ignored and the
            // console stays open.
            console = BaseAction.create(
                "Actions.Console",
                VectorIcons.get("console"),
                () -> {
                    OutputConsole console = OutputConsole.getInstance();
                    console.open();
                    try {
                        console.scrollDown();
                    } catch (BadLocationException ignored) {
                    }
                }
            );

            projectProps = BaseAction.create(
                "Actions.ProjectProps",
                IconUtil.getRootIconScaled("nav/preferences.png", 16),
                IgnitionDesigner.this::showProjectPropertyEditor
            );

            legacyScripts = BaseAction.create(
                "Actions.ScriptModule",
                IconUtil.getRootIconScaled("nav/script-package.png", 16),
                IgnitionDesigner.this::showScriptModuleEditor
            );

            // Do not create the Event Scripts action on a licensed Edge gateway without Edge Compute
            if (!PlatformEdition.isEdge() || isEdgeCompute()
                || !GatewayConnectionManager.getInstance().isPlatformLicensed()) {
                eventScripts = BaseAction.create(
                    "Actions.GlobalEvents",
                    IconUtil.getRootIconScaled("nav/event-scripts-gateway.png", 16),
                    () -> showScriptWorkspace(true)
                );
            }

            scriptPlayground = BaseAction.create(
                "Actions.ScriptPlayground",
                VectorIcons.get("script"),
                IgnitionDesigner.this::showScriptPlayground
            );

            // Do not create the Named Query Browser action when in edge
            if (!PlatformEdition.isEdge()) {
                queryBrowser = BaseAction.create(
                    "Actions.QueryBrowser",
                    VectorIcons.get("db-query-browser"),
                    IgnitionDesigner.this::showQueryBrowser
                );
            }
        }

        /**
         * Main toolbar: save and update, undo and redo, the clipboard actions, then the three
         * gateway mode actions as one radio group.
         */
        void installToolbars() {
            DesignerToolbar main = new DesignerToolbar("main", "MainToolbar.Title");
            main.addButton(saveAll);
            main.addButton(update);
            main.addSeparator();
            main.addButton(undoManager.getUndoAction());
            main.addButton(undoManager.getRedoAction());
            main.addSeparator();
            main.addButton(cut);
            main.addButton(copy);
            main.addButton(paste);
            main.addSeparator();
            main.addRadioGroup(gwOff, gwRO, gwRW);
            getDockableBarManager().addDockableBar(main);
        }

        /**
         * Builds the designer's part of the menu bar for merging with module menus. Top-level
         * values are Integer.MIN_VALUE, -2147483647, -2147483646 and -2147483645 for file, edit,
         * view and project, then 2147483547 (100 below Integer.MAX_VALUE) for tools and
         * Integer.MAX_VALUE for help. Edge editions get no new-project, open or save-as items.
         */
        MenuBarMerge createMenuMerge() {
            MenuBarMerge menu = new MenuBarMerge("");
            JMenuMerge fileMenu = new JMenuMerge("file", "Menu.File");

            JMenuMerge fileNew = new JMenuMerge("new", "Menu.FileNew");
            if (!PlatformEdition.isEdge()) {
                fileNew.add(newProject);
            }
            fileMenu.add(0, fileNew);
            if (!PlatformEdition.isEdge()) {
                fileMenu.add(0, open);
            }
            fileMenu.add(0, saveAll);
            fileMenu.add(0, saveSelected);
            if (!PlatformEdition.isEdge()) {
                fileMenu.add(0, saveAs);
            }
            fileMenu.add(0, update);
            fileMenu.add(0, exchangeConfigPage);
            fileMenu.add(0, importResources);
            fileMenu.add(0, exportResources);
            fileMenu.add(100, exit);
            menu.add(Integer.MIN_VALUE, fileMenu);

            JMenuMerge editMenu = new JMenuMerge("edit", "Menu.Edit");
            editMenu.add(-500, undoManager.getUndoAction());
            editMenu.add(-500, undoManager.getRedoAction());
            editMenu.add(-300, rename);
            editMenu.add(-300, cut);
            editMenu.add(-300, copy);
            editMenu.add(-300, paste);
            editMenu.add(-200, findReplace);
            editMenu.add(50000, delete);

            menu.add(-2147483647, editMenu);

            JMenuMerge viewMenu = new JMenuMerge("view", "Menu.View");
            viewMenu.add(100, resetLayout);
            viewMenu.add(100, panelMenu);
            viewMenu.add(100, toolbarMenu);
            menu.add(-2147483646, viewMenu);

            projectMenu = new JMenuMerge("project", "Menu.Project");
            projectMenu.addRadioGroup(-500, gwOff, gwRO, gwRW);
            projectMenu.add(500, projectProps);
            if (eventScripts != null) {
                projectMenu.add(500, eventScripts);
            }
            menu.add(-2147483645, projectMenu);

            JMenuMerge toolsMenu = new JMenuMerge("tools", "Menu.Tools");
            toolsMenu.add(console);
            toolsMenu.add(imageManagement);
            toolsMenu.add(scriptPlayground);
            // Do not add the Named Query Browser action when in edge
            if (!PlatformEdition.isEdge()) {
                toolsMenu.add(queryBrowser);
            }
            toolsMenu.add(translationManagement);
            menu.add(2147483547, toolsMenu);

            JMenuMerge helpMenu = new JMenuMerge("help", "Menu.Help");
            helpMenu.add(usermanual);
            helpMenu.add(diagnostics);
            helpMenu.addSeparator();
            helpMenu.add(about);
            menu.add(Integer.MAX_VALUE, helpMenu);

            return menu;
        }

        // legacy script support
        void reloadProjectMenu(boolean hasLegacyScriptModules) {
            // uninstall our project menu from the designer
            MenuBarMerge menu = new MenuBarMerge("");
            // Wraps the current project menu in a throwaway merge with the same value
            // createMenuMerge used, so uninstall removes those items, then builds a replacement
            // that adds the legacy script item when asked and installs it the same way.
            menu.add(-2147483645, projectMenu);
            menu.uninstall(designerMenuBar);

            // create a new one and add to the menu bar
            projectMenu = new JMenuMerge("project", "Menu.Project");
            projectMenu.addRadioGroup(-500, gwOff, gwRO, gwRW);
            projectMenu.add(500, projectProps);
            if (hasLegacyScriptModules) {
                projectMenu.add(500, legacyScripts);
            }
            if (eventScripts != null) {
                projectMenu.add(500, eventScripts);
            }

            menu = new MenuBarMerge("");
            menu.add(-2147483645, projectMenu);
            menu.install(designerMenuBar);
        }

        /**
         * Runs a full save (not commit-only, modules notified afterwards) on the executor;
         * showDialog true is Save Selected, which lets the user pick changes. Errors are shown on
         * the event thread.
         */
        private void handleSaveAction(boolean showDialog, String bundleKey) {
            Task.create(BundleUtil.i18n(bundleKey + ".Name"), pl -> {
                pl.setIndeterminate(true);
                handleSave(pl, false, null, false, false, showDialog);
                return null;
            }).runAsync(-1, executor).handleAsync((result, ex) -> {
                if (ex != null) ErrorUtil.showError(ex);
                return null;
            }, EDT);
        }

        /**
         * Suggests the prefixed current name. A cancelled or blank answer does nothing. Names must
         * start with a letter or underscore and continue with letters, digits, underscores or
         * hyphens: "Plant_2-copy" passes, while "2Plant" and "my plant" get the naming-rules
         * error.
         */
        private void handleSaveAsAction() {
            String curName = context.getProject().getName();
            String prompt = BundleUtil.i18n("Designer.Actions.SaveAs.Prompt");
            String suggestion = BundleUtil.i18n("Designer.Actions.SaveAs.Prefix") + curName;
            String newName = JOptionPane.showInputDialog(
                IgnitionDesigner.getFrame(),
                prompt,
                suggestion
            );

            if (StringUtils.isNotBlank(newName)) {
                if (newName.matches("[A-Za-z_][A-Za-z0-9_-]*")) {
                    Task.create(BundleUtil.i18n("Actions.SaveAs.Name"), pl -> {
                        handleSave(pl, true, newName, false, false, false);
                        return null;
                    }).runAsync(-1, executor).handleAsync((result, ex) -> {
                        if (ex != null) ErrorUtil.showError(ex);
                        return null;
                    }, EDT);
                } else {
                    //check invalid name
                    ErrorUtil.showError(BundleUtil.i18n("ProjectDialog.Message.ProjectNameConstraints"));
                }
            }
        }

        /**
         * Commits everything and pulls only when the commit succeeded, on the executor. Whatever
         * the outcome, modules are then told a save finished and edit sessions are told about the
         * update; a PullException also brings up the export-or-reload prompt.
         */
        void handleUpdate() {
            Task.create(BundleUtil.i18n("Actions.Update.Name"), pl -> {
                boolean result = commitAll();
                if (result) {
                    pullAndResolve(pl);
                }
                return result;
            }).runAsync(-1, executor).handleAsync((result, ex) -> {
                if (ex != null) {
                    ErrorUtil.showError(ex);
                    if (ex instanceof PullException) {
                        handleProjectInheritanceMismatch(true);
                    }
                }
                notifyModulesProjectSaveDone();
                resourceEditManager.onDesignerUpdateComplete();
                return null;
            });
        }

        /**
         * Creates the diagnostics dialog with a branded parent window once and reuses it
         * afterwards.
         */
        private void handleDiagnostics() {
            DiagnosticsDialog dlg = IgnitionDesigner.this.diagnostics;
            if (dlg == null) {
                DefaultPopupWindowParent parent = new DefaultPopupWindowParent();
                List<Image> icons = BootstrapSwing.getBrandIcons();
                parent.setIconImages(icons);
                dlg = new DiagnosticsDialog(context, parent);
                IgnitionDesigner.this.diagnostics = dlg;
            }

            dlg.setVisible(true);
            dlg.getWindowParent().open();
        }

        private void handleRename() {
            editActionHandler.doRename();
        }

        /**
         * The current handler decides what goes on the system clipboard; a null transferable means
         * nothing to cut. IllegalStateException, thrown when the clipboard is unavailable, is
         * logged.
         */
        private void handleCut() {
            Transferable t = editActionHandler.doCut();
            if (t != null) {
                try {
                    getClipboard().setContents(t, null);
                } catch (IllegalStateException ex) {
                    log.error("Error putting cut object into clipboard.", ex);
                }
            }
        }

        private void handleCopy() {
            Transferable t = editActionHandler.doCopy();
            if (t != null) {
                try {
                    getClipboard().setContents(t, null);
                } catch (IllegalStateException ex) {
                    log.error("Error putting copied object into clipboard.", ex);
                }
            }
        }

        private Clipboard getClipboard() {
            return Toolkit.getDefaultToolkit().getSystemClipboard();
        }

        /**
         * Pastes only when the clipboard returns non-null contents.
         */
        private void handlePaste() {
            Transferable t = getClipboard().getContents(null);
            if (t != null) {
                editActionHandler.doPaste(t);
            }
        }

        private void handleDelete() {
            editActionHandler.doDelete();
        }

        private void handleFind() {
            SearchReplaceDialog.open(IgnitionDesigner.this.getContext());
        }

        /**
         * Debounces handler changes: each call replaces the pending switch and restarts the 150 ms
         * timer, so only the last call in a burst takes effect. Activating panel A at 0 ms and B
         * at 100 ms switches straight to B at 250 ms; A is never installed.
         */
        public void setEditActionHandler(EditActionHandler newHandler) {
            lastSetEditActionHandlerCall = new SetEditActionHandler(newHandler);

            if (timer.isRunning()) {
                timer.stop();
            }

            timer.start();
        }

        /**
         * Cut needs both copy and delete to be allowed; paste is checked against the current
         * system clipboard contents.
         */
        private void updateEditActions() {
            boolean canCopy = editActionHandler.canCopy();
            boolean canDelete = editActionHandler.canDelete();
            boolean canRename = editActionHandler.canRename();

            rename.setEnabled(canRename);
            copy.setEnabled(canCopy);
            cut.setEnabled(canCopy && canDelete);
            delete.setEnabled(canDelete);

            paste.setEnabled(editActionHandler.canPaste(getClipboard()));
        }


        @Override
        public void stateChanged(ChangeEvent e) {
            // Events from a handler that is no longer current are logged and ignored, since its
            // state no longer describes the actions.
            if (e.getSource() == editActionHandler) {
                updateEditActions();
            } else {
                log.warn(
                    "Received change event from non-current action handler: " + e.getSource()
                );
            }
        }

        /**
         * Builds a new About dialog with a branded parent window on each call.
         */
        private void handleAbout() {
            DefaultPopupWindowParent parent = new DefaultPopupWindowParent();
            List<Image> icons = BootstrapSwing.getBrandIcons();
            parent.setIconImages(icons);
            AboutDialog dlg = new AboutDialog(
                parent,
                context,
                true,
                BundleUtil.i18n("Actions.About.Name"),
                BundleUtil.i18n("AboutDialog.Designer.Header")
            );
            dlg.setVisible(true);
            parent.open();
        }


        private void handleOpen() {
            handleOpen(false);
        }

        private void handleNew() {
            handleOpen(true);
        }

        /**
         * With a project loaded, asks whether to save first. YES (0) queues a save on the executor
         * and continues straight to the project dialog; CANCEL (2) stops; NO or closing the prompt
         * continues without saving. The project dialog uses openCallback and, for New, opens in
         * new-project mode.
         */
        private void handleOpen(boolean openNewProject) {
            if (context != null) {
                // Ask to save...
                int response = JOptionPane.showConfirmDialog(
                    IgnitionDesigner.getFrame(),
                    BundleUtil.i18n("Designer.Actions.Open.SaveFirst"),
                    BundleUtil.i18n("Designer.Actions.Open.SaveFirst.Title"),
                    JOptionPane.YES_NO_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE
                );

                if (response == 0) {
                    Task.create(BundleUtil.i18n("Actions.Open.Name"), pl -> {
                        handleSave(pl, false, null, false, false, false);
                        return null;
                    }).runAsync(-1, executor).handleAsync((result, ex) -> {
                        if (ex != null) ErrorUtil.showError(ex);
                        return null;
                    });
                }

                if (response == 2) {
                    return;
                }
            }

            ProjectDialog dlg = new ProjectDialog(
                IgnitionDesigner.getFrame(),
                getModuleIds(),
                openCallback,
                openNewProject
            );
            dlg.setVisible(true);
        }

        /**
         * Asks the gateway whether saving is allowed, treating any failure as not allowed. A null
         * answer cancels. true with a healthy connection runs a save with skipReOpen on the
         * executor and exits with status 0 only when it succeeds, otherwise the error is shown and
         * the designer stays open; any other answer shuts down and exits immediately.
         */
        private void handleExit() {
            boolean allowedToSave = false;

            try {
                allowedToSave = PlatformRpcInstances.PROJECTS_RPC.canSaveProject(context.getProjectName());
            } catch (Exception ignored) {
            }

            Boolean response = getSaveBeforeExitResponse(allowedToSave);

            if (response == null) {
                return;
            }

            if (response && getConnectionHealthListener().isConnectionOk()) {
                Task.create(BundleUtil.i18n("Actions.Exit.Name"), pl -> {
                    handleSave(pl, false, null, false, true, false);
                    return null;
                }).runAsync(-1, executor).handleAsync((result, ex) -> {
                    if (ex != null) {
                        ErrorUtil.showError(ex);
                    } else {
                        // No Reopen changes
                        shutdown();
                        System.exit(0);
                    }
                    return null;
                }, EDT);
            } else {
                // No Reopen changes
                shutdown();
                System.exit(0);
            }

        }

        /**
         * Returns true for save-and-exit, false for exit and null for cancel. With save permission
         * the option index maps directly: 0 (Save and Exit) gives true, 1 (Exit) gives false,
         * Cancel or closing (2 or -1) gives null. Without permission only Exit and Cancel are
         * offered; Exit, index 0 and equal to OK_OPTION, returns true, with a message chosen by
         * connection health.
         */
        private Boolean getSaveBeforeExitResponse(boolean allowedToSave) {
            Boolean response = null;

            if (allowedToSave) {
                int value = JOptionPane.showOptionDialog(
                    IgnitionDesigner.getFrame(),
                    BundleUtil.i18n("Designer.Actions.Exit.ConfirmMessage"),
                    BundleUtil.i18n("Designer.Actions.Exit.ConfirmTitle"),
                    JOptionPane.YES_NO_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE,
                    null,
                    new Object[]{
                        BundleUtil.i18n("Designer.Actions.Exit.SaveAndExitOption"),
                        BundleUtil.i18n("words.exit"),
                        BundleUtil.i18n("words.cancel")
                    },
                    BundleUtil.i18n("words.exit")
                );

                response = switch (value) {
                    case JOptionPane.YES_OPTION -> true;
                    case JOptionPane.NO_OPTION -> false;
                    default -> null;
                };
            } else {
                if (!getConnectionHealthListener().isConnectionOk()) {
                    int response2 = JOptionPane.showOptionDialog(
                        IgnitionDesigner.getFrame(),
                        BundleUtil.i18n("Designer.Actions.Exit.ConnectionDownMessage"),
                        BundleUtil.i18n("Designer.Actions.Exit.ConfirmTitle"),
                        JOptionPane.OK_CANCEL_OPTION,
                        JOptionPane.INFORMATION_MESSAGE,
                        null,
                        new Object[]{
                            BundleUtil.i18n("words.exit"), BundleUtil.i18n("words.cancel")
                        },
                        BundleUtil.i18n("words.exit")
                    );

                    return response2 == JOptionPane.OK_OPTION ? true : null;
                } else {
                    int response2 = JOptionPane.showOptionDialog(
                        IgnitionDesigner.getFrame(),
                        BundleUtil.i18n("Designer.Actions.Exit.CantSaveMessage"),
                        BundleUtil.i18n("Designer.Actions.Exit.ConfirmTitle"),
                        JOptionPane.OK_CANCEL_OPTION,
                        JOptionPane.INFORMATION_MESSAGE,
                        null,
                        new Object[]{
                            BundleUtil.i18n("words.exit"), BundleUtil.i18n("words.cancel")
                        },
                        BundleUtil.i18n("words.exit")
                    );

                    return response2 == JOptionPane.OK_OPTION ? true : null;
                }
            }

            return response;
        }

        private void handleImport() {
            ProjectImporter.importProject(context, IgnitionDesigner.this);
        }


        /**
         * One of the three gateway mode radio actions. It selects itself when the manager reports
         * its mode through the connectionMode property, and when the user selects it, it sets that
         * mode on the manager. Deselection events are ignored, so the action that loses selection
         * in the radio group sends nothing.
         */
        @SuppressWarnings("deprecation")
        private static class GatewayConnectionChangeAction extends StateChangeAction {

            int connectionMode;

            GatewayConnectionChangeAction(String action, Icon icon, int mode) {
                super(action, icon);
                connectionMode = mode;
                GatewayConnectionManager.getInstance().addPropertyChangeListener(
                    "connectionMode",
                    evt -> {
                        // The int mode is boxed for equals, so this matches only when the new
                        // property value is an Integer with the same value.
                        if (evt.getNewValue().equals(connectionMode)) {
                            setSelected(true);
                        }
                    }
                );
            }

            public void itemStateChanged(ItemEvent evt) {
                if (evt.getStateChange() == ItemEvent.SELECTED) {
                    GatewayConnectionManager.getInstance().setConnectionMode(connectionMode);
                }
            }
        }


        /**
         * The deferred switch the timer runs: detaches Handler from the old handler, substitutes
         * nullHandler for null, attaches to the new one and refreshes the edit actions.
         */
        private class SetEditActionHandler implements Runnable {

            EditActionHandler newHandler;

            SetEditActionHandler(EditActionHandler newHandler) {
                this.newHandler = newHandler;
            }

            @Override
            public void run() {
                if (editActionHandler != null) {
                    editActionHandler.removeChangeListener(Handler.this);
                }
                if (newHandler == null) {
                    newHandler = nullHandler;
                }

                editActionHandler = newHandler;
                editActionHandler.addChangeListener(Handler.this);
                updateEditActions();
            }
        }
    }

    /**
     * Per-task save context handed to commit steps. setProgress takes a fraction and clamps the
     * bar to 0..100 on the event thread: 0.456 gives 46, 1.2 gives 100 and -0.1 gives 0.
     */
    private record SaveContextImpl(StatusBar sb) implements SaveContext {

        public void setProgress(float pct) {
            EventQueue.invokeLater(() -> sb.setProgressBarValue(Math.min(100, Math.max(0, Math.round(pct * 100F)))));
        }

        public void abort(Throwable ex) {
            // Ends the module's commit task; commitAll then reports the save as failed.
            throw new SaveAbortedException(ex);
        }
    }

    /**
     * Unchecked so abort can throw it from a method that declares no exceptions; commitAll unwraps
     * its cause for the error dialog.
     */
    private static class SaveAbortedException extends RuntimeException {
        SaveAbortedException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * Callback for the first project dialog at startup. openProject shows a loading splash and
     * loads on a new Designer-Startup thread; on failure the splash closes, the error shows and
     * the dialog reopens with this same callback so the user can choose again. Cancelling the
     * dialog ends the process.
     */
    private class StartupProjectDialogHandler implements ProjectDialog.Callback {

        String name;
        DesignerLoadingSplash splash;
        StartupLoadProjectListener listener;

        /**
         * Sets the listener as throughput monitor so download progress appears on the splash, then
         * runs the full load with it as progress listener. On success, maximized bounds are reset
         * and the splash hidden on the event thread.
         */
        private final Runnable asyncLoad = () -> {
            try {
                listener.setNote("Downloading...");
                GatewayConnectionManager.getInstance().getGatewayInterface().setThroughputMonitor(listener);
                RuntimeResourceCollection project = PlatformRpcInstances.PROJECTS_RPC.loadProject(name);
                DesignableProject designableProject = new DesignerProjectTreeImpl(project);
                loadProject(designableProject, listener);
                EventQueue.invokeLater(() -> {
                    setMaximizedBounds(null);
                    splash.setVisible(false);
                });
            } catch (Exception e) {
                if (splash != null && splash.isVisible()) {
                    splash.setVisible(false);
                }

                if (IgnitionDesigner.isResourceNamingException(e)) {
                    ErrorUtil.showError(BundleUtil.i18n("Designer.Errors.ProjectLoad.ResourceNaming", name), e);
                } else {
                    ErrorUtil.showError(BundleUtil.i18n("Designer.Errors.ProjectLoad"), e);
                }

                EventQueue.invokeLater(() -> {
                    ProjectDialog dlg = new ProjectDialog(
                        null,
                        getModuleIds(),
                        this
                    );
                    dlg.setVisible(true);
                });
            }
        };

        @Override
        public boolean openProject(String name) {
            if (!canViewProject(name)) {
                return false;
            }

            this.name = name;
            listener = new StartupLoadProjectListener();
            splash = new DesignerLoadingSplash();
            splash.setVisible(true);
            CommonUI.centerComponent(splash);
            new Thread(asyncLoad, "Designer-Startup").start();
            EventQueue.invokeLater(() -> splash.indicator.startAnimation());

            return true;
        }

        @Override
        public void openProjectCanceled() {
            IgnitionDesigner.this.shutdown();
            System.exit(0);
        }


        /**
         * Sends progress notes to the splash label; only setNote(String) logs, with milliseconds
         * since the first note, so a first note logs [+0] and one 1500 ms later logs [+1500].
         * Numeric progress calls are ignored.
         */
        private class StartupLoadProjectListener implements ProgressListener, GatewayInterface.GatewayThroughputMonitor {

            long start = 0L;

            private void setNote(String note, boolean shouldLog) {
                if (start == 0L) {
                    start = System.currentTimeMillis();
                }

                if (shouldLog) {
                    log.infof("%s [+%s]", note, System.currentTimeMillis() - start);
                }
                EventQueue.invokeLater(() -> splash.progressLabel.setText(note));
            }

            @Override
            public void setNote(String note) {
                setNote(note, true);
            }

            /**
             * Throughput is divided by 1024 for display, so 2097152 shows as 2,048kb/s. Spaces
             * become &nbsp; so the HTML label keeps the padding from %6s; these notes are not
             * logged.
             */
            public void onProgressUpdate(long total, double throughput) {
                String note = String.format(
                    "<html>Receiving <tt>%6s @ %,.0fkb/s</tt> (uncompressed)",
                    FormatUtil.formatByteSize(total),
                    (throughput / 1024D)
                ).replace(" ", "&nbsp;");

                setNote(note, false);
            }

            public void setProgressMax(int max) {
            }

            @Override
            public void setProgress(int val) {
            }

            @Override
            public void setIndeterminate(boolean bool) {
            }
        }


        /**
         * Undecorated, always-on-top 315x135 frame whose background image, text color and
         * indicator color depend on the edition, with the standard set as default. The content
         * panel paints the image at its top left, and the indicator, a loading label and the
         * progress label sit in three rows.
         */
        private static class DesignerLoadingSplash extends BrandedFrame {

            IndeterminateIndicator indicator;
            JLabel progressLabel;
            ImageIcon splashBackground;

            DesignerLoadingSplash() {
                super("Designer Loading");
                setAlwaysOnTop(true);
                setSize(315, 135);

                IgnitionLookAndFeel.setUndecorated(this);

                Color textColor;
                Color progressbarColor;

                switch (PlatformEdition.get()) {
                    case EDGE -> {
                        splashBackground = IconUtil.getRootIcon("designer_loading_edge.png");
                        textColor = new Color(0xE7EDF1);
                        progressbarColor = new Color(0x78D175);
                    }
                    case MAKER -> {
                        splashBackground = IconUtil.getRootIcon("designer_loading_maker.png");
                        textColor = new Color(0x4D5358);
                        progressbarColor = new Color(0x65a);
                    }
                    case CLOUD -> {
                        splashBackground = IconUtil.getRootIcon("designer_loading_cloud.png");
                        textColor = new Color(0xF2F4F8);
                        progressbarColor = new Color(0x25A4E9);
                    }
                    default -> {
                        splashBackground = IconUtil.getRootIcon("designer_loading.png");
                        textColor = new Color(0xF2F4F8);
                        progressbarColor = new Color(0xF7901E);
                    }
                }

                indicator = new IndeterminateIndicator(progressbarColor);
                indicator.setPreferredSize(new Dimension(25, 25));

                JLabel loadingLabel = new JLabel(BundleUtil.i18n("words.loading"));
                loadingLabel.setForeground(textColor);
                loadingLabel.setHorizontalAlignment(SwingConstants.CENTER);

                progressLabel = new JLabel();
                progressLabel.setForeground(textColor);
                progressLabel.setHorizontalAlignment(SwingConstants.CENTER);

                JPanel main = new JPanel(new MigLayout("fill", "[]", "[grow 5][grow 1][grow 1]")) {
                    @Override
                    protected void paintComponent(Graphics g) {
                        super.paintComponent(g);
                        g.drawImage(splashBackground.getImage(), 0, 0, null);
                    }
                };

                setContentPane(main);
                DesignerSplash.FrameDragger.install(main);
                main.add(indicator, "ax 50%, ay 100%, push, wrap");
                main.add(loadingLabel, "pushx,growx,wrap");
                main.add(progressLabel, "pushx, growx");
            }
        }
    }


    /**
     * Fetches the platform license off the event thread and reports whether it carries the
     * development flag; a null license counts as not development. done then places the status bar
     * at the bottom, with the development banner above it when flagged.
     */
    private class CheckDevLicenseStatus extends SwingWorker<Boolean, Void> {
        @Override
        protected Boolean doInBackground() {
            LicenseDetails license =
                PlatformRpcInstances.GATEWAY_INFO_RPC.getPlatformLicenseState().getPlatformLicense();
            return license != null && license.checkFlag("development");
        }

        @Override
        protected void done() {
            try {
                boolean isDevLicense = get();
                JPanel bottomPanel = new JPanel(new BorderLayout());
                if (isDevLicense) {
                    bottomPanel.add(createDevBanner(), BorderLayout.NORTH);
                }
                bottomPanel.add(status, BorderLayout.SOUTH);
                getContentPane().add(bottomPanel, BorderLayout.SOUTH);
            } catch (Exception e) {
                // Restores the interrupt flag when get() was interrupted, before reporting the
                // error.
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                ErrorUtil.reportError("Error retrieving license details.", "Error Communicating With Gateway", e);
            }
        }

        private JPanel createDevBanner() {
            JPanel devBanner = new JPanel(new BorderLayout());
            devBanner.setBackground(new Color(0x3272D9));

            JLabel warningLabel = new JLabel(BundleUtil.i18n("Development.Banner.Warning"), SwingConstants.CENTER);
            warningLabel.setFont(new Font("Dialog", Font.BOLD, 14));
            warningLabel.setForeground(Color.WHITE);
            devBanner.add(warningLabel, BorderLayout.CENTER);

            return devBanner;
        }
    }

    /**
     * Fetches the gateway name off the event thread and stores it in systemName on the event
     * thread, where updateTitle reads it.
     */
    protected class LoadGWName extends SwingWorker<String, Void> {

        @Override
        protected String doInBackground() throws Exception {
            return PlatformRpcInstances.GATEWAY_INFO_RPC.getGatewayName();
        }

        @Override
        protected void done() {
            try {
                systemName = get();
            } catch (Exception e) {
                ErrorUtil.reportError("Error retrieving gateway system id.", "Error Communicating With Gateway", e);
            }
        }
    }
}
