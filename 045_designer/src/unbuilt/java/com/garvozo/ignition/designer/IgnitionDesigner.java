/*
 * Builds and runs the main designer window. The constructor wires the docking frames, menus,
 * toolbars and status bar. startup() then reads module hook classes from the gateway and opens a
 * project, either by name or through a project dialog. Opening a project tears down the previous
 * project's modules and frames, builds a new DesignerContextImpl, then starts the priority
 * modules, the remaining modules, scripting, workspaces and search providers, in that order.
 * Saving commits the script and query workspaces and each started module, optionally pulls and
 * resolves conflicts, then pushes the chosen change operations; the inner Handler owns the actions
 * and routes edit commands to the active panel.
 */
package com.garvozo.ignition.designer;

import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.expressions.ClientFunctionFactory;
import com.garvozo.ignition.client.gateway_interface.FilteredPushNotificationListener;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.gateway_interface.GatewayInterface;
import com.garvozo.ignition.client.gateway_interface.OptimizedDataSet;
import com.garvozo.ignition.client.icons.SvgIconUtil;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.launch.BootstrapSwing;
import com.garvozo.ignition.client.launch.IndeterminateIndicator;
import com.garvozo.ignition.client.launch.LaunchContext;
import com.garvozo.ignition.client.util.BrowserLauncher;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.action.StateChangeAction;
import com.garvozo.ignition.client.util.gui.AboutDialog;
import com.garvozo.ignition.client.util.gui.DefaultPopupWindowParent;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.LinkButton;
import com.garvozo.ignition.client.util.gui.MultiMonitorUtil;
import com.garvozo.ignition.client.util.gui.OutputConsole;
import com.garvozo.ignition.client.util.gui.ProgressDialog;
import com.garvozo.ignition.client.util.gui.diagnostics.ConsoleTab;
import com.garvozo.ignition.client.util.gui.diagnostics.DiagnosticsDialog;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.NamedThreadFactory;
import com.garvozo.ignition.common.PersistentProperties;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.expressions.DefaultFunctionFactory;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.gateway.messages.PushNotification;
import com.garvozo.ignition.common.gui.progress.ProgressListener;
import com.garvozo.ignition.common.licensing.LicenseUpdatedMessage;
import com.garvozo.ignition.common.model.ApplicationScope;
import com.garvozo.ignition.common.model.EdgeEdition;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.modules.ModuleInfo;
import com.garvozo.ignition.common.modules.ModuleLoadException;
import com.garvozo.ignition.common.project.ChangeOperation;
import com.garvozo.ignition.common.project.DesignerPermissionUtil;
import com.garvozo.ignition.common.project.GlobalProps;
import com.garvozo.ignition.common.project.ProjectResourceListener;
import com.garvozo.ignition.common.project.RuntimeProject;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.script.ModuleLibrary;
import com.garvozo.ignition.common.script.ScriptConfig;
import com.garvozo.ignition.common.script.ScriptLibrary;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.util.HttpUtils;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.ProjectUtil;
import com.garvozo.ignition.common.util.Stopwatch;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.ignition.common.xmlserialization.serialization.DefaultObjectSerializationDelegate;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer;
import com.garvozo.ignition.designer.concurrency.DesignerResourceEditManager;
import com.garvozo.ignition.designer.db.namedquery.NamedQuerySearchProvider;
import com.garvozo.ignition.designer.db.namedquery.workspace.NamedQueryWorkspace;
import com.garvozo.ignition.designer.findreplace.SearchReplaceDialog;
import com.garvozo.ignition.designer.gateway.DTGatewayInterface;
import com.garvozo.ignition.designer.gui.BrandedFrame;
import com.garvozo.ignition.designer.gui.CommonUI;
import com.garvozo.ignition.designer.gui.DesignerToolbar;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.gui.StatusBar;
import com.garvozo.ignition.designer.gui.import_export.ProjectExporter;
import com.garvozo.ignition.designer.gui.import_export.ProjectImporter;
import com.garvozo.ignition.designer.gui.tools.ImageManager;
import com.garvozo.ignition.designer.gui.tools.InteractiveScriptPlayground;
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
import com.garvozo.ignition.designer.navtree.GatewayEventScriptNode;
import com.garvozo.ignition.designer.navtree.NavTreePanel;
import com.garvozo.ignition.designer.project.ConflictResolutionDialog;
import com.garvozo.ignition.designer.project.DesignableProject;
import com.garvozo.ignition.designer.project.DesignerProjectTreeImpl;
import com.garvozo.ignition.designer.project.ProjectChange;
import com.garvozo.ignition.designer.project.ProjectOpenTask;
import com.garvozo.ignition.designer.project.PullTask;
import com.garvozo.ignition.designer.project.PushTask;
import com.garvozo.ignition.designer.project.SaveDialog;
import com.garvozo.ignition.designer.propertyeditor.PropertyEditorDialog;
import com.garvozo.ignition.designer.querybrowser.QueryBrowser;
import com.garvozo.ignition.designer.resourcedoceditor.DocEditorPanel;
import com.garvozo.ignition.designer.scripteditor.GlobalScriptEditor;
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
import com.jidesoft.docking.DockContext;
import com.jidesoft.docking.DockableFrame;
import com.jidesoft.docking.DockingManager;
import com.jidesoft.docking.event.DockableFrameAdapter;
import com.jidesoft.docking.event.DockableFrameEvent;
import com.jidesoft.docking.event.DockableFrameListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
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
import java.awt.event.ActionEvent;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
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

/**
 * A JIDE dockable holder, so the frame hosts both dockable toolbars and dockable frames. The
 * constructor overwrites the static _this field, so getFrame() and the resize listener always see
 * the most recently constructed instance.
 */
public final class IgnitionDesigner extends DefaultDockableBarDockableHolder {

    /**
     * Set in the constructor before any listener is added; null until then, so getFrame() returns
     * null before construction.
     */
    private static IgnitionDesigner _this;

    private final UndoManager undoManager;
    private final LoggerEx log = LoggerEx.newBuilder().build("designer.main");
    private final LoggerEx saveLog = LoggerEx.newBuilder().build("designer.update-and-save");
    /**
     * A single named thread used only to delay clipboard-driven paste checks by 50 ms before they
     * are handed to the event queue.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(
        new NamedThreadFactory("Designer-misc"));

    private StatusBar status;

    /**
     * Filled by loadModules in dependency order and null before it runs. Hooks are attached per
     * project in startupModule, and cleanup walks the list backwards. loadProject removes modules
     * whose startup failed, so they stay out for the rest of the session, including later project
     * loads.
     */
    private List<LoadedModule> modules;
    /**
     * Created in initComponents; the window-closing listener and editHandlingFrameListener call
     * into it, so it must exist before any window or frame event fires.
     */
    Handler handler;

    private ScriptWorkspace scriptWorkspace;
    private NamedQueryWorkspace queryWorkspace;
    private OPCBrowserPanel opcBrowser;

    /**
     * Stays null until the first project finishes loading. loadProject assigns it only after
     * modules, scripting and workspaces are set up, and several methods use a null check here to
     * mean that no project is open.
     */
    private DesignerContextImpl context;

    private JMenuBar designerMenuBar;

    private NavTreePanel navTreePanel;
    private TagBrowserFrame tagBrowserPanel;
    private PropertyEditorDialog propertyEditor;
    private ModuleEditor scriptModuleEditor;
    private GlobalScriptEditor globalScriptEditor;
    private DiagnosticsDialog diagnostics;
    private ImageManager iEditor;
    private DocEditorPanel docEditor;
    private QueryBrowser queryBrowserPanel;
    private TranslationManager translationManagerPanel;
    private InteractiveScriptPlayground scriptPlayground;
    private DockableFramePopupWindowParent outputConsoleParent;
    private TagEditor tagEditor;
    private WorkspaceManager workspace;
    /**
     * Created and started at the end of the constructor. loadProject hands it each new context
     * before workspaces start, and shutdown() stops it only when a project was opened.
     */
    private DesignerResourceEditManager resourceEditManager;

    //Modules that will be loaded with priority (before other modules) - for hosting dependencies
    private static final String VISION_MODULE_ID = "com.garvozo.vision";
    private static final String PERSPECTIVE_MODULE_ID = "com.garvozo.perspective";
    /**
     * Membership is an exact id match. Start order among these ids still follows the order of the
     * modules list, because loadProject filters that list rather than iterating this set.
     */
    private static final Set<String> PRIORITY_STARTUP_MODULES = ImmutableSet.of(
            VISION_MODULE_ID,
            PERSPECTIVE_MODULE_ID
    );

    /**
     * Replaces the holder's default docking manager with IgnitionDockingManager, which is given
     * this frame as well as the container.
     */
    @Override
    protected DockingManager createDockingManager(Container container) {
        return new IgnitionDockingManager(this, container);
    }

    /**
     * Routes cut, copy, paste and delete to whichever panel is focused. An activated frame that
     * implements EditHandlingFrame supplies its handler. Any deactivation falls back to the
     * selected workspace's handler, or to null, which SetEditActionHandler replaces with the no-op
     * handler so the edit actions become disabled.
     */
    private final DockableFrameListener editHandlingFrameListener = new DockableFrameAdapter() {
        public void dockableFrameActivated(DockableFrameEvent e) {
            // A null event is ignored, which leaves the current edit target unchanged.
            if (e != null) {
                Object source = e.getSource();
                if (source instanceof EditHandlingFrame) {
                    handler.setEditActionHandler(((EditHandlingFrame) source).getEditActionHandler());
                }
            }
        }

        public void dockableFrameDeactivated(DockableFrameEvent e) {
            // getSelectedWorkspace may return null when no workspace is selected, hence the
            // conditional.
            ResourceWorkspace w = workspace.getSelectedWorkspace();
            handler.setEditActionHandler(w == null ? null : w.getEditActionHandler());
        }
    };

    private ConnectionHealthListener connectionHealthListener;
    private ScriptModuleChangeListener scriptModuleChangeListener;
    private PersistentProperties designerPrefs;
    private DesignerLocalizationManager localizationManager;

    private final LaunchContext launchContext;

    private String systemName;

    private static final String JXBROWSER_REQUIREMENT = "jxbrowser";
    private boolean browserRequired;

    /**
     * Order matters here. Popup settings and the static self-reference come first, window
     * listeners next, then preferences before components, because loadProject later reads
     * designerPrefs. The resource edit manager is created last.
     */
    IgnitionDesigner(LaunchContext launchContext) {
        super(BundleUtil.get().getPlatformName() + " " + BundleUtil.get().getDesignerName());

        // Lightweight popups and tooltips are turned off because the docking manager is switched
        // to heavyweight components on the next lines. Lightweight popups would otherwise be
        // hidden behind heavyweight content.
        JPopupMenu.setDefaultLightWeightPopupEnabled(false);
        ToolTipManager.sharedInstance().setLightWeightPopupEnabled(false);

        getDockingManager().setHeavyweightComponentEnabled(true);
        getDockingManager().setSteps(1);

        // the menu item listeners need a static reference to this guy
        IgnitionDesigner._this = this;

        this.launchContext = launchContext;

        // The shared undo manager. Its undo and redo actions go into the toolbar and the Edit
        // menu, and cleanup() resets its stack on every project switch.
        undoManager = UndoManager.getInstance();

        BrandedFrame.brandFrame(this);

        // multi monitor support
        if (MultiMonitorUtil.getNumberOfScreens() > 1) {
            addComponentListener(
                new ComponentAdapter() {
                    @Override
                    public void componentResized(ComponentEvent e) {
                        // A maximized window is left alone. The mask test needs both the
                        // horizontal and the vertical maximized bits.
                        if ((_this.getExtendedState() & MAXIMIZED_BOTH) == MAXIMIZED_BOTH) {
                            return;
                        }

                        // Keeps the title bar reachable. If the frame's top edge is above its
                        // current screen, for example y = -20 on a screen whose bounds start at y
                        // = 0, it is moved to y = 0 with x unchanged. The move is posted with
                        // invokeLater rather than made inside the resize callback.
                        int myScreenIndex = MultiMonitorUtil.findScreen(_this);
                        Point p = _this.getLocation();
                        Rectangle currentScreenBounds =
                            MultiMonitorUtil.getDeviceAt(myScreenIndex).getDefaultConfiguration().getBounds();
                        if (p.y < currentScreenBounds.y) {
                            SwingUtilities.invokeLater(() -> _this.setLocation(p.x, currentScreenBounds.y));
                        }
                    }
                }
            );
        }

        // The close button does nothing by itself; the window listener below sends it to
        // handleExit, which can still cancel the exit.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        addWindowListener(
            new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent we) {
                    // prompt = true means the user is asked to confirm even when no project is
                    // open.
                    handler.handleExit(true);
                }
            }
        );

        setQuitStrategy();

        // Makes this frame the parent of error dialogs raised anywhere through ErrorUtil.
        ErrorUtil.setParent(this);
        initLocalPrefs();
        initComponents();

        // Started only after initComponents, so the manager exists before any project is loaded
        // into it.
        resourceEditManager = new DesignerResourceEditManager();
        resourceEditManager.startup();
    }

    /**
     * A failure to open the browser is shown as an error dialog rather than thrown.
     */
    private static void openLink(String link) {
        try {
            BrowserLauncher.openURL(link);
        } catch (IOException e) {
            ErrorUtil.showError(e);
        }
    }

    /**
     * Uses reflection to call Desktop.setQuitStrategy with CLOSE_ALL_WINDOWS, so a platform quit
     * request closes windows and reaches the windowClosing handler instead of ending the process
     * directly. If the class or method is missing, or the call fails, this is only logged at debug
     * level and the default strategy stays.
     */
    private void setQuitStrategy() {
        try {
            //noinspection unchecked
            Class<Enum> strategyClass = (Class<Enum>) Class.forName("java.awt.desktop.QuitStrategy");
            Class<Desktop> desktop = Desktop.class;
            Method setStrategy = desktop.getMethod("setQuitStrategy", strategyClass);
            setStrategy.invoke(
                Desktop.getDesktop(),
                Enum.valueOf(strategyClass, "CLOSE_ALL_WINDOWS")
            );
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            log.debug("Unable to set QuitStrategy", e);
        }
    }

    public static JFrame getFrame() {
        return _this;
    }

    public ConnectionHealthListener getConnectionHealthListener() {
        return connectionHealthListener;
    }

    /**
     * Must run after the constructor, because the listeners registered here are created in
     * initComponents. The console frame is built here rather than during construction. Modules
     * must be loaded before any project is opened, since both the project dialog and loadProject
     * read the modules list.
     */
    public void startup() {
        // docking console
        outputConsoleParent = new DockableFramePopupWindowParent(
            "Console",
            VectorIcons.get("console"),
            getDockingManager()
        );
        // Points console output at a dockable frame, so the console can be docked, floated or
        // hidden like the other panels.
        OutputConsole.init(outputConsoleParent);
        outputConsoleParent.setSideTitle(BundleUtil.i18n("Designer.Panels.Console.SideTitle"));
        outputConsoleParent.setTabTitle(BundleUtil.i18n("Designer.Panels.Console.TabTitle"));
        outputConsoleParent.setPreferredSize(new Dimension(200, 200));
        setFloat(outputConsoleParent, DockContext.DOCK_SIDE_SOUTH, 0, 400, 350);
        getDockingManager().addFrame(outputConsoleParent);

        ConsoleTab.initDiagConsole();
        // Registers the health listener, which drives connection state in the status bar, and the
        // script-module push listener with the shared connection manager.
        GatewayConnectionManager.getInstance().addPropertyChangeListener(connectionHealthListener);
        GatewayConnectionManager.getInstance().addPushNotificationListener(scriptModuleChangeListener);

        // Loading modules requires the GatewayInterface to exist
        try {
            // Only a failure to fetch the module list reaches this catch. Per-module problems are
            // handled inside loadModules, so this branch means no module information exists, and
            // the designer exits with status 1.
            loadModules();
        } catch (ModuleLoadException ex) {
            ErrorUtil.showError(ex);

            JOptionPane.showMessageDialog(
                this,
                BundleUtil.i18n("errors.UnableToStartDesigner"),
                BundleUtil.i18n("words.error"),
                JOptionPane.ERROR_MESSAGE
            );
            System.exit(1);
        }

        // May be null or blank, in which case openProject shows the project dialog.
        String projectName = System.getProperty("project.name");
        // When PlatformEdition.isEdge() is true, the gateway's project name always overrides the
        // system property. If the gateway call fails, the literal name below is used.
        if (PlatformEdition.isEdge()) {
            // Edge opens its single project
            try {
                projectName = GatewayConnectionManager.getInstance().getEdgeProjectName();
            } catch (GatewayException e) {
                log.error("Gateway exception occured when requesting Edge project name", e);
                // fall back to the default Edge project name
                projectName = "Edge";
            }
        } else if ("false".equals(System.getProperty("javaws.ignition.debug"))) {
            // We don't want to skip the dialog.
            projectName = null;
        }

        openProject(projectName);
    }

    /**
     * A non-blank name must match a gateway project exactly, or the designer logs a fatal error
     * and exits with status 1. A blank name opens the project dialog with the startup handler,
     * whose cancel also exits the application.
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
            // false asks the dialog to open an existing project, not to create one. getModuleIds
            // requires loadModules to have run.
            ProjectDialog dlg = new ProjectDialog(getModuleIds(), dialogHandler, false);
            dlg.setVisible(true);
            // bring the dialog to the front
            dlg.toFront();
            dlg.requestFocus();
            // Switching always-on-top on and then off raises the dialog above other windows once,
            // without leaving it pinned there.
            dlg.setAlwaysOnTop(true);
            dlg.repaint();
            dlg.setAlwaysOnTop(false);
        }
    }

    /**
     * Matching is case-sensitive and exact over the gateway's project list. A gateway error is
     * shown to the user and counts as not found, which at startup leads to exit.
     */
    private boolean projectExists(String projectName) {
        if (StringUtils.isBlank(projectName)) {
            log.trace("Received blank project name in checkProjectExists()");
            return false;
        }
        try {
            List<String> projects = DTGatewayInterface.getInstance().getProjectList(this);
            return projects.stream().anyMatch((String n) -> n.equals(projectName));
        } catch (GatewayException ex) {
            ErrorUtil.showError("Error finding project \"" + projectName + "\".", ex);
            return false;
        }
    }

    protected void setDesignerContext(DesignerContextImpl context) {
        this.context = context;
    }

    /**
     * Modules, frames and the context are shut down first, then the health listener is removed and
     * the session logged out. The workspace and resource edit manager are stopped only when a
     * project was opened, since context is null otherwise. Callers follow this with System.exit.
     */
    void shutdown() {
        cleanup(true);

        GatewayConnectionManager.getInstance().removePropertyChangeListener(connectionHealthListener);
        GatewayConnectionManager.getInstance().logout();

        if (context != null) {
            workspace.shutdown();

            resourceEditManager.shutdown();
        }

        setVisible(false);
        dispose();
    }

    /**
     * Keeps designer preferences in a file named designer.prefs inside the directory given by the
     * ia.cache.dir system property, creating the file when missing. If the file cannot be created,
     * a warning is logged and loading is still attempted. An IOException leaves designerPrefs
     * null, which the workspace restore in loadProject checks for.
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
            log.warn("Unable to initialize designer prefs file.", ex);
        }
    }

    /**
     * The status bar and menu bar come first because the Handler, the health listener and the menu
     * merge use them. Handler is built before the panels it reads, which it touches only inside
     * event lambdas. The menu is installed before initDockableUI adds frames, and resetLayout then
     * sets their initial placement.
     */
    protected void initComponents() {
        status = new StatusBar(this);

        designerMenuBar = new JMenuBar();
        // Swing's default F10 binding activates the menu bar; mapping it to "none" in the
        // focused-window input map frees F10 for other uses.
        designerMenuBar.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("F10"), "none");
        setJMenuBar(designerMenuBar);

        // Layout is stored as files under the cache directory, under the profile key "ignition",
        // rather than in Java preferences.
        getLayoutPersistence().setProfileKey("ignition");

        getLayoutPersistence().setUsePref(false);
        getLayoutPersistence().setLayoutDirectory(System.getProperty("ia.cache.dir"));
        workspace = new WorkspaceManager(
            this,
            getLayoutPersistence(),
            getDockingManager(),
            getDockableBarManager(),
            designerMenuBar
        );

        handler = new Handler();
        ((DesignerGatewayConnection) GatewayConnectionManager.getInstance()).setDesigner(this);

        connectionHealthListener = new ConnectionHealthListener(this, status);

        scriptModuleChangeListener = new ScriptModuleChangeListener(this);

        navTreePanel = new NavTreePanel(this);
        tagBrowserPanel = new TagBrowserFrame(this);
        docEditor = new DocEditorPanel(getDockingManager());

        // Installs the built-in menus; modules later merge their own menus into the same bar in
        // LoadedModule.startup.
        handler.createMenuMerge().install(designerMenuBar);

        handler.installToolbars();

        initDockableUI();
        resetLayout();

        // Maker builds stack the banner above the status bar in one south panel; other editions
        // put only the status bar there.
        if (PlatformEdition.isMaker()) {
            JPanel bottomPanel = new JPanel(new BorderLayout());
            bottomPanel.add(createMakerBanner(), BorderLayout.NORTH);
            bottomPanel.add(status, BorderLayout.SOUTH);
            getContentPane().add(bottomPanel, BorderLayout.SOUTH);
        } else {
            getContentPane().add(status, BorderLayout.SOUTH);
        }

        // Fetches the gateway name off the event thread. updateTitle includes it only if it has
        // arrived by the time a project finishes loading.
        new LoadGWName().execute();
    }

    /**
     * A strip with a branded gradient, a label, a warning and two link buttons. The gradient is
     * recomputed on each paint from the current width and height, so it follows resizes.
     */
    private JPanel createMakerBanner() {
        Color foregroundColor = new Color(0x65A);
        JPanel banner = new JPanel(new MigLayout("align center, fill, ins 1 2 1 8", null, "align center")) {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                Graphics2D g2d = (Graphics2D) g;
                g2d.setRenderingHint(
                    RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY
                );
                g2d.setPaint(IgnitionLookAndFeel.getBrandedGradient(getWidth(), getHeight()));
                g2d.fillRect(0, 0, getWidth(), getHeight());
            }
        };

        JLabel label = new JLabel(BundleUtil.i18n("Maker.Banner.Label"));
        label.setFont(label.getFont().deriveFont(14f));
        label.setForeground(foregroundColor);
        Icon logo = SvgIconUtil.getIcon("maker-footer-icon", 20, 20);
        label.setIcon(logo);
        // Minimum width 0 and preferred width 177 let the label shrink before the other components
        // when the frame is narrow.
        banner.add(label, "width 0:177:");

        JLabel warning = new JLabel(BundleUtil.i18n("Maker.Banner.Warning"), SwingConstants.CENTER);
        warning.setFont(warning.getFont().deriveFont(Font.BOLD));
        warning.setForeground(foregroundColor);
        // The warning grows and pushes, so it takes up the space the label and links leave.
        banner.add(warning, "grow 10, push");

        // Both link buttons share the same icon colours, so their hover and pressed states match
        // each other.
        LinkButton forum = new LinkButton(
            BaseAction.create(
                "Maker.Banner.Forum",
                VectorIcons.getInteractive(
                    "open-new",
                    foregroundColor,
                    new Color(0x40D8B),
                    new Color(0x10428),
                    null
                ),
                () -> openLink("https://links.garvozo.com/maker-forums")
            ),
            false
        );
        forum.setHorizontalTextPosition(SwingConstants.LEFT);
        forum.setForeground(foregroundColor);
        forum.setBackground(new Color(0x6BC1FF));
        forum.setIconTextGap(2);
        forum.setMouseUpColor(new Color(0x40D8B));
        forum.setMouseDownColor(new Color(0x10428));
        banner.add(forum, "width 0::, gapx :57:57 6!"); //shift component towards center

        String makerDocsUrl = "https://links.garvozo.com/maker-docs-home";
        LinkButton docs = new LinkButton(
            BaseAction.create(
                "Maker.Banner.Docs",
                VectorIcons.getInteractive(
                    "open-new",
                    foregroundColor,
                    new Color(0x40D8B),
                    new Color(0x10428),
                    null
                ),
                () -> openLink(makerDocsUrl)
            ),
            false
        );
        docs.setHorizontalTextPosition(SwingConstants.LEFT);
        docs.setForeground(foregroundColor);
        docs.setBackground(new Color(0x6BC1FF));
        docs.setIconTextGap(2);
        docs.setMouseUpColor(new Color(0x40D8B));
        docs.setMouseDownColor(new Color(0x10428));
        banner.add(docs, "width 0::");

        return banner;
    }

    /**
     * Creates and registers the dockable panels and places the workspace manager in the docking
     * workspace area. context is still null when this runs from the constructor, so the OPC
     * browser gets its real context later through setDesignerContext in loadProject.
     */
    private void initDockableUI() {
        queryBrowserPanel = new QueryBrowser(getDockingManager());
        translationManagerPanel = new TranslationManager(getDockingManager());

        navTreePanel.setTitle(BundleUtil.i18n("Designer.Panels.ProjectBrowser.Title"));
        navTreePanel.setTabTitle(BundleUtil.i18n("Designer.Panels.ProjectBrowser.TabTitle"));
        navTreePanel.setSideTitle(BundleUtil.i18n("Designer.Panels.ProjectBrowser.SideTitle"));
        // Joining editHandlingFrameListener makes the project browser the edit target whenever it
        // is focused.
        navTreePanel.addDockableFrameListener(editHandlingFrameListener);

        tagBrowserPanel.setTitle(BundleUtil.i18n("Designer.Panels.SQLTagsBrowser.Title"));
        tagBrowserPanel.setTabTitle(BundleUtil.i18n("Designer.Panels.SQLTagsBrowser.TabTitle"));
        tagBrowserPanel.setSideTitle(BundleUtil.i18n("Designer.Panels.SQLTagsBrowser.SideTitle"));
        tagBrowserPanel.addDockableFrameListener(editHandlingFrameListener);

        opcBrowser = new OPCBrowserPanel(context);

        getDockingManager().addFrame(navTreePanel);
        getDockingManager().addFrame(opcBrowser);
        getDockingManager().addFrame(tagBrowserPanel);
        // The query browser object is always created but is added as a frame only when
        // PlatformEdition.isEdge() is false. resetSharedLayout and showQueryBrowser apply the same
        // condition.
        if (!PlatformEdition.isEdge()) {
            getDockingManager().addFrame(queryBrowserPanel);
        }
        getDockingManager().addFrame(translationManagerPanel);
        getDockingManager().addFrame(docEditor);

        getDockingManager().getWorkspace().setLayout(new BorderLayout());
        // The workspace manager fills the whole centre area, so the docked frames arrange
        // themselves around the editors.
        getDockingManager().getWorkspace().add(workspace, BorderLayout.CENTER);

        getDockingManager().setInitSplitPriority(3);
        getDockingManager().setInitState(6);
        // Side panes then hold individual frames, not tabbed groups.
        getDockingManager().setGroupAllowedOnSidePane(false);
        getDockingManager().setShowDividerGripper(true);
        getDockingManager().setShowGripper(false);
    }

    /**
     * Sets only initial placement values: the project browser at west index 0 and the tag browser
     * at west index 1. Both get a docked width of 280 and heights of 200 and 300. The other panels
     * float or pop up.
     */
    void resetSharedLayout() {
        setDock(navTreePanel, DockContext.DOCK_SIDE_WEST, 0, 280, 200);
        setDock(tagBrowserPanel, DockContext.DOCK_SIDE_WEST, 1, 280, 300);
        setFloat(opcBrowser, DockContext.DOCK_SIDE_WEST, 1, 250, 400);
        if (!PlatformEdition.isEdge()) {
            setFloat(queryBrowserPanel, DockContext.DOCK_SIDE_SOUTH, 0, 800, 450);
        }
        setFloat(translationManagerPanel, DockContext.DOCK_SIDE_SOUTH, 0, 800, 450);
        setPopup(docEditor, 350, 500);
        // resetLayout first runs from initComponents, before startup() creates the console frame,
        // so the console may still be null here.
        if (outputConsoleParent != null) {
            setFloat(outputConsoleParent, DockContext.DOCK_SIDE_SOUTH, 0, 400, 350);
        }
    }

    /**
     * Shared panels are reset first, then the workspace manager restores its own default layout.
     */
    public void resetLayout() {
        resetSharedLayout();
        workspace.resetToDefault();
    }

    /**
     * setDock and setFloat differ only in the init mode they write. setFloat also gives an
     * undocked rectangle at (200, 200) with the same width and height.
     */
    private void setDock(DockableFrame frame, int side, int index, int width, int height) {
        frame.setInitMode(4);
        frame.setInitSide(side);
        frame.setInitIndex(index);
        frame.setDockedWidth(width);
        frame.setDockedHeight(height);
    }

    private void setFloat(DockableFrame frame, int side, int index, int width, int height) {
        frame.setInitMode(-1);
        frame.setInitSide(side);
        frame.setInitIndex(index);
        frame.setDockedWidth(width);
        frame.setDockedHeight(height);
        frame.setUndockedBounds(new Rectangle(200, 200, width, height));
    }

    /**
     * A popup frame can be neither docked nor rearranged. It opens as its own window at (200, 200)
     * with the given size.
     */
    private void setPopup(DockableFrame frame, int width, int height) {
        frame.setInitMode(-1);
        frame.setDockable(false);
        frame.setRearrangable(false);
        frame.setUndockedBounds(new Rectangle(200, 200, width, height));
    }

    /**
     * The first module whose id matches decides the result. With no version requirement, any
     * installed version passes. Otherwise the required version's compareTo the installed version
     * must be zero or less, so an equal version always passes. Because the list passed in is the
     * gateway's full module list, a module that fails to load later still counts as installed
     * here.
     */
    private boolean dependencyInstalled(List<ModuleInfo> modules, ModuleInfo.ModuleDependency dependency) {
        for (ModuleInfo mod : modules) {
            if (mod.getId().equals(dependency.getModuleId())) {
                if (dependency.getVersion() != null) {
                    return dependency.getVersion().compareTo(mod.getVersion()) <= 0;
                } else //no version requirement
                {
                    return true;
                }
            }
        }
        return false; //we didn't find any modules with the desired id
    }

    /**
     * Logs the edge flags at debug level on every call, then checks whether the COMPUTE edition's
     * string form is among them.
     */
    private boolean isEdgeCompute() {
        log.debugf("Ignition Designer edge flags are: %s", launchContext.getEdgeFlags());
        return launchContext.getEdgeFlags().contains(EdgeEdition.COMPUTE.toString());
    }

    /**
     * Only collects hook classes; no hook is instantiated here. startupModule creates the
     * instances separately for each opened project. A null module list from the gateway is treated
     * as empty, so the designer starts with no modules.
     */
    private void loadModules() throws ModuleLoadException {
        // First get all modules installed for designer.
        List<ModuleInfo> modulesToLoad;
        try {
            modulesToLoad = GatewayConnectionManager.getInstance().getGatewayInterface().getModules();
            if (modulesToLoad == null) {
                modulesToLoad = Collections.emptyList();
            }
        } catch (GatewayException ex) {
            throw new ModuleLoadException("Unable to get module list.", ex);
        }

        // Dependency order matters downstream. Modules are started, configured and notified in
        // this order, and cleanup shuts them down in reverse.
        modulesToLoad = ModuleInfo.sortDependencyOrder(modulesToLoad, ApplicationScope.DESIGNER, false);

        List<LoadedModule> loadedModules = new ArrayList<>();
        // Sets this class's loader as the thread context loader for code run during module loading
        // that looks classes up through the context loader.
        Thread.currentThread().setContextClassLoader(getClass().getClassLoader());

        // Check for jxbrowser requirement. If required, but not supported, log an error of which
        // modules are affected.
        List<ModuleInfo> modulesThatRequireJxBrowser =
            modulesToLoad.stream().filter(
                moduleInfo -> moduleInfo.getLibsRequired()
                    .stream()
                    .filter(Objects::nonNull)
                    .anyMatch(
                        requirement ->
                            JXBROWSER_REQUIREMENT.equals(requirement.getName()) &&
                                ApplicationScope.isDesigner(requirement.getScope())
                    )
            ).collect(Collectors.toList());
        // The flag is only recorded; modules that need the browser library are still loaded, and
        // an unsupported environment produces just an error log naming them.
        browserRequired = !modulesThatRequireJxBrowser.isEmpty();
        if (browserRequired && !DesignerJxBrowserInit.isSupportedEnvironment()) {
            log.errorf(
                "Unable to start JXBrowser - modules %s may not work correctly",
                modulesThatRequireJxBrowser.stream()
                    .map(ModuleInfo::getName)
                    .collect(Collectors.joining(", "))
            );
        }

        // Load the designer hook class of every module whose dependencies are present.
        for (ModuleInfo module : modulesToLoad) {
            // The hooks map is keyed by scope. A module without a designer hook is skipped
            // silently, so it never appears in modules or in getModuleIds.
            String hookClassName = (String) module.getHooks().get(ApplicationScope.DESIGNER);
            if (hookClassName == null) {
                // no designer hook
                continue;
            }

            boolean allDependenciesPresent = true; //innocent until proven guilty...
            // Does not stop at the first missing dependency, so each missing one gets its own
            // warning before the module is skipped.
            for (ModuleInfo.ModuleDependency dependency : module.getDependencies(ApplicationScope.DESIGNER)) {
                if (!dependencyInstalled(modulesToLoad, dependency)) {
                    log.warnf(
                        "Skipping module \"%s\" because %s is not installed.",
                        module.getName(),
                        dependency
                    );
                    allDependenciesPresent = false;
                }
            }

            if (!allDependenciesPresent) {
                //Don't start up any modules that rely on other modules that aren't present.
                continue;
            }

            try {
                Class<?> clazz;
                try {
                    // A missing class and any other failure while loading it, such as a linkage
                    // error, are both wrapped in ModuleLoadException. The catch below shows one
                    // error per bad module and moves on to the next.
                    clazz = Class.forName(hookClassName);
                } catch (ClassNotFoundException ex) {
                    throw new ModuleLoadException(
                        "Hook class \"" + hookClassName + "\" not found for module \"" + module.getName() + "\".",
                        ex
                    );
                } catch (Throwable ex) {
                    throw new ModuleLoadException(
                        "Error loading hook class \"" + hookClassName + "\" for module \"" + module.getName() + "\".",
                        ex
                    );
                }

                if (!DesignerModuleHook.class.isAssignableFrom(clazz)) {
                    throw new ModuleLoadException(
                        "Module hook class \"" + hookClassName + "\" is not a designer hook."
                    );
                }

                log.debugf("Loading module \"%s\"", module.getName());
                // The unchecked cast is backed by the isAssignableFrom check above.
                loadedModules.add(new LoadedModule(module, (Class<? extends DesignerModuleHook>) clazz));
            } catch (ModuleLoadException ex) {
                ErrorUtil.showError(ex);
            }
        }

        // Assigned only after the loop finishes, so the list holds exactly the modules that passed
        // the dependency and class checks.
        modules = loadedModules;
    }

    /**
     * Linear search by module id. Returns null when no id matches, and also when the module exists
     * but its hook has not been started or has already been shut down.
     */
    DesignerModuleHook getModule(String id) {
        for (LoadedModule module : modules) {
            if (id.equals(module.getInfo().getId())) {
                return module.getHook();
            }
        }
        return null;
    }

    /**
     * Includes every loaded module whether or not its hook is currently running; the result is a
     * new list, so callers may change it freely.
     */
    List<ModuleInfo> getModules() {
        List<ModuleInfo> list = new ArrayList<>(modules.size());
        for (LoadedModule mod : modules) {
            list.add(mod.getInfo());
        }
        return list;
    }

    /**
     * Returned as a set, so the order of the modules list is lost.
     */
    Set<String> getModuleIds() {
        return modules.stream().map(m -> m.getInfo().getId()).collect(Collectors.toSet());
    }

    /**
     * Downloads the project in a progress dialog and branches on the result type. A RuntimeProject
     * is wrapped and opened with a listener that only logs notes. An Exception is rethrown. Any
     * other result becomes a CancellationException, which the open callback treats as a silent
     * cancel.
     */
    private void loadProject(String projectName, boolean allowCancel) throws Exception {
        ProjectOpenTask task = new ProjectOpenTask(projectName, allowCancel);
        Object ret = ProgressDialog.startTask(
            task,
            getFrame(),
            BundleUtil.i18n("Designer.Tasks.LoadProject.SubTitle"),
            BundleUtil.i18n("Designer.Tasks.LoadProject.Title"),
            BundleUtil.i18n("Designer.Tasks.LoadProject.DownloadStage"),
            100,
            true
        );

        if (ret instanceof RuntimeProject) {
            DesignableProject designableProject = new DesignerProjectTreeImpl((RuntimeProject) ret);
            ProgressListener listener = new ProgressListener() {
                public void setProgressMax(int max) { }

                public void setProgress(int val) { }

                public void setNote(String note) {
                    log.info(note);
                }

                public void setIndeterminate(boolean bool) { }
            };

            loadProject(designableProject, listener);
        } else if (ret instanceof Exception) {
            throw (Exception) ret;
        } else {
            throw new CancellationException();
        }
    }

    /**
     * Modules are shut down last to first, so dependents stop before the modules they depend on.
     * Frames are then closed and the context shut down, and finally the undo stack and workspace
     * are cleared. modules must already be set, so this cannot run before loadModules.
     */
    private void cleanup(boolean closeOpenFrames) {
        ListIterator<LoadedModule> iter = modules.listIterator(modules.size()); // shutdown modules in reverse order

        while (iter.hasPrevious()) {
            iter.previous().shutdown(this);
        }

        if (closeOpenFrames) {
            closeFrames();
        }

        // proceed with context deconstruction and resource unregistration
        if (context != null) {
            context.shutdown();
        }

        // clear undo stack
        undoManager.reset();

        workspace.clear();
    }

    /**
     * Runs on the Designer-Startup thread for the first project and through loadProject(String,
     * boolean) afterwards. The previous project's modules and frames are removed first, and the
     * new context reaches the resource edit manager before the workspace, nav tree and script
     * workspace start with it.
     */
    private void loadProject(DesignableProject project, ProgressListener listener) {
        listener.setNote("Cleanup...");
        // shut down the modules and close all open frames of the previous project
        cleanup(true);

        listener.setNote("Initializing UI...");
        DesignerContextImpl newContext = new DesignerContextImpl(this, launchContext, project);
        resourceEditManager.setContext(newContext);

        workspace.startup(newContext);
        navTreePanel.init(project, newContext);
        scriptWorkspace = new ScriptWorkspace(newContext);
        scriptWorkspace.setupProjectNavNode();
        // Any ScriptLibrary resource in the project marks it as having legacy scripts. That adds
        // the legacy node here and the matching search provider further down.
        boolean hasDefunctScripts = hasDefunctScriptModules(project);
        if (hasDefunctScripts) {
            newContext.addLegacyScriptNode();
        }

        // The gateway event script node is added unless the platform is edge and licensed but not
        // compute. Non-edge, edge unlicensed, and edge licensed compute all get the node; only
        // edge licensed without compute goes without it.
        boolean isEdgeLicensed =
            PlatformEdition.isEdge()
                && GatewayConnectionManager.getInstance().isPlatformLicensed();
        if (!isEdgeLicensed || isEdgeCompute()) {
            navTreePanel.getRootNode().getScriptFolder().addChild(
                new GatewayEventScriptNode(this, newContext)
            );
        }

        // A blank preview locale defaults to English ("en"), so preview always has a locale to
        // use.
        if (StringUtils.isBlank(designerPrefs.getProperty("preview.locale"))) {
            designerPrefs.setProperty("preview.locale", Locale.ENGLISH.toString());
        }

        localizationManager = getDesignerLocalizationManager();

        // These editors are recreated with every new context; the previous instances were closed
        // and disposed in closeFrames during cleanup.
        propertyEditor = new PropertyEditorDialog(newContext);
        globalScriptEditor = new GlobalScriptEditor(newContext);
        tagEditor = new TagEditorDialog(newContext);

        opcBrowser.setDesignerContext(newContext);
        docEditor.setDesignerContext(newContext);

        // A module whose startup fails is collected here and removed from modules after both
        // passes. It is then also skipped by save notifications, serializer configuration and
        // later project loads.
        List<LoadedModule> faultedModules = new ArrayList<>();
        // if Vision or Perspective is found, load it before any other module that may depend on them
        modules.stream()
            .filter(m -> PRIORITY_STARTUP_MODULES.contains(m.getInfo().getId()))
            .forEach(m -> {
                if (!startupModule(m, newContext, listener)) {
                    faultedModules.add(m);
                }
            });
        // Initialized after the priority modules and before the rest. If the tag browser is
        // already the active frame, its handler becomes the edit target straight away, without
        // waiting for an activation event.
        tagBrowserPanel.initialize(newContext);
        if (tagBrowserPanel.isActive() && tagBrowserPanel.getEditActionHandler() != null) {
            handler.setEditActionHandler(tagBrowserPanel.getEditActionHandler());
        }

        // continue with remaining modules
        modules.stream()
            .filter(m -> !PRIORITY_STARTUP_MODULES.contains(m.getInfo().getId()))
            .forEach(m -> {
                if (!startupModule(m, newContext, listener)) {
                    faultedModules.add(m);
                }
            });
        modules.removeAll(faultedModules);

        listener.setNote("Initializing Scripting...");

        // After the failed modules are removed, each remaining module has a hook; the null filter
        // guards any that do not.
        modules.stream()
            .map(LoadedModule::getHook)
            .filter(Objects::nonNull)
            .forEach(hook -> hook.initializeScriptManager(newContext.getScriptManager()));

        // The expression function factory is rebuilt only after every module has started and
        // contributed to scripting. Script-manager listeners are notified after that.
        newContext.resetExpressionFunctionFactory();

        newContext.fireScriptManagerInitialized();

        localizationManager.setup(newContext);

        newContext.registerResourceWorkspace(scriptWorkspace);

        if (!PlatformEdition.isEdge()) {
            queryWorkspace = new NamedQueryWorkspace(newContext);
            newContext.registerResourceWorkspace(queryWorkspace);
        }

        // Deferred to the event queue. It picks the first workspace unless the stored most-recent
        // key still exists. For example, a key from a module that has since been uninstalled fails
        // hasWorkspace, so the first workspace is selected instead.
        EventQueue.invokeLater(() -> {
            String key = workspace.getWorkspace(0).getKey();
            PersistentProperties prefs = designerPrefs;
            if (prefs != null) {
                String storedKey = prefs.getProperty("most-recent-workspace");
                if (workspace.hasWorkspace(
                    storedKey)) // in case this workspace was in a module that was uninstalled
                {
                    key = storedKey;
                }
            }
            workspace.setSelectedWorkspace(key);
        });

        // designer props need script context, so must be done after scripting init.
        listener.setNote("Initializing UI...");
        try {
            // Reads the project's general designer properties, or creates defaults when the
            // resource is absent, using the new context's deserializer.
            DesignerGeneralProps generalProps = ProjectUtil.decodeOrCreate(
                DesignerGeneralProps.RESOURCE_TYPE,
                newContext.createDeserializer(),
                DesignerGeneralProps.class,
                project,
                log
            );

            //set correct radio button
            switch (generalProps.getGatewayCommMode()) {
                // Maps the stored mode to the toolbar radio actions, whose modes are 1, 2 and 3 as
                // built in initActions. Any value other than 1 or 3, including 2, selects
                // read-only.
                case 1:
                    handler.gwOff.setSelected(true);
                    break;
                case 3:
                    handler.gwRW.setSelected(true);
                    break;
                default:
                    handler.gwRO.setSelected(true);
                    break;
            }

        } catch (Exception ex) {
            log.error("Error applying designer props", ex);
        }

        // Assigned only here. Code run earlier in this method that reads the field still sees the
        // previous project's context, or null on the first load.
        context = newContext;

        context.registerSearchProvider(new TagSearchProvider(context));
        ScriptSearchManager ssm = ScriptSearchManager.getInstance();
        // Same edge condition as the gateway event script node above, so the search provider
        // exists exactly when the node does.
        if (!isEdgeLicensed || isEdgeCompute()) {
            ssm.registerSubProvider(
                new ScriptConfigSearchProvider<>(
                    context,
                    BundleUtil.i18n("searchreplace.Providers.EventScriptsGateway.Name"),
                    ScriptConfig.RESOURCE_TYPE,
                    () -> getGlobalScriptEditor().open()
                )
            );
        }

        // translators - search and replace panel - when showing search and replace results, we categorize results
        // per location. This is the name of a category of results that represent named projeect-wide shared
        // scripts.
        if (hasDefunctScripts) {
            ssm.registerSubProvider(
                new ScriptLibrarySearchProvider(
                    context,
                    BundleUtil.i18n("searchreplace.Providers.ScriptModules.Name"),
                    ScriptLibrary.RESOURCE_TYPE,
                    this::showScriptModuleEditor
                )
            );
        } else {
            //state change from module to library
            ssm.unregisterSubProvider(BundleUtil.i18n("searchreplace.Providers.ScriptModules.Name"));
        }
        ssm.registerSubProvider(
            new ModuleLibrarySearchProvider(
                context, BundleUtil.i18n("searchreplace.Providers.ScriptsProjectShared.Name"),
                this::showScriptWorkspace
            )
        );
        context.registerSearchProvider(ssm);

        if (!PlatformEdition.isEdge()) {
            queryBrowserPanel.setDesignerContext(context);
            queryBrowserPanel.updateDefaultDatasource(context.getDefaultDatasourceName());
            context.registerSearchProvider(new NamedQuerySearchProvider(queryWorkspace));
        }

        translationManagerPanel.setDesignerContext(context);

        // Needs context to be set, since the title starts with the project name.
        updateTitle();

        // The listener only writes debug lines to the save log, tracing remote changes to
        // resources.
        project.addProjectResourceListener(
            new ProjectResourceListener() {
                @Override
                public void resourcesCreated(String projectName,
                                             List<ChangeOperation.CreateResourceOperation> resources) {
                    saveLog.debugf("resourcesCreated(project=\"%s\", %s)", projectName, resources);
                }

                @Override
                public void resourcesModified(String projectName,
                                              List<ChangeOperation.ModifyResourceOperation> resources) {
                    saveLog.debugf("resourcesModified(project=\"%s\", %s)", projectName, resources);
                }

                @Override
                public void resourcesDeleted(String projectName,
                                             List<ChangeOperation.DeleteResourceOperation> signatures) {
                    saveLog.debugf("resourcesDeleted(project=\"%s\", %s)", projectName, signatures);
                }
            }
        );
    }

    /**
     * Public entry to the same commit-then-pull path as the Update action.
     */
    public void updateProject() {
        handler.handleUpdate();
    }

    /**
     * Closes and disposes the editors tied to the old context. The script playground is set to
     * null so the next use builds one for the new context. Then every open window except the
     * loading splash and the designer frame itself is disposed, including dialogs opened by
     * modules.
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
        if (globalScriptEditor != null) {
            globalScriptEditor.close();
            globalScriptEditor.dispose();
        }
        if (scriptPlayground != null) {
            scriptPlayground.close();
            scriptPlayground = null;
        }
        if (scriptWorkspace != null) {
            scriptWorkspace.shutdown();
        }

        Arrays.stream(Window.getWindows()).filter(
            window ->
                !(
                    window instanceof StartupProjectDialogHandler.DesignerLoadingSplash ||
                        window instanceof IgnitionDesigner
                )
        ).forEach(Window::dispose);
    }

    private static boolean hasDefunctScriptModules(DesignableProject project) {
        return !project.getResourcesOfType(ScriptLibrary.RESOURCE_TYPE).isEmpty();
    }

    /**
     * Each project load creates a fresh hook instance through the class's no-argument constructor.
     * The hook is stored before startup so LoadedModule.startup can use it. Permission keys are
     * registered only after startup succeeds. Any Throwable is logged and reported as false, so
     * one failing module does not stop the others.
     */
    private boolean startupModule(LoadedModule module, DesignerContext newContext, ProgressListener listener) {
        String note = "Starting module: " + module.getInfo().getName();
        listener.setNote(note);
        try {
            DesignerModuleHook hook = module.getHookClass().newInstance();
            module.setHook(hook);
            module.startup(this, newContext);

            newContext.registerClientPermissions(hook.createPermissionKeys());

            return true;

        } catch (Throwable ex) {
            log.error("Error starting up module " + module.getInfo().getName(), ex);
            return false;
        }
    }

    public DesignerContext getContext() {
        return this.context;
    }

    /**
     * scriptModuleEditor is only set through setScriptModuleEditor, so this relies on that having
     * been called first.
     */
    public void showScriptModuleEditor() {
        scriptModuleEditor.open();
    }

    private void showScriptWorkspace() {
        scriptWorkspace.showWorkspace();
    }

    /**
     * Built lazily at 1024 by 600, centred on the designer, then reused until closeFrames discards
     * it on the next project switch.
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
     * Does nothing when PlatformEdition.isEdge() is true. Otherwise it refreshes the default
     * datasource before opening, so the browser follows changes made since it was last shown.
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
     * Exports every local, non-folder resource of the current project. Returns null when the
     * pre-export commit throws.
     */
    @Nullable
    public ProjectExporter export() {
        return export(getLocalNonFolderResources());
    }

    /**
     * Folders are dropped first. The remaining paths are then kept only when project.isLocal
     * accepts them.
     */
    private List<ResourcePath> getLocalNonFolderResources() {
        DesignerProjectTreeImpl project = context.getProject();
        assert project != null;

        return project.getResources()
            .stream()
            .filter(r -> !r.isFolder())
            .map(ProjectResource::getResourcePath)
            .filter(project::isLocal)
            .collect(Collectors.toList());
    }

    public ProjectExporter export(Collection<ResourcePath> resourceIds) {
        return export(resourceIds, true);
    }

    /**
     * Commits pending edits without uploading them: commitOnly = true skips the permission check
     * and the push. An exception from the commit is shown and no exporter frame opens.
     */
    public ProjectExporter export(Collection<ResourcePath> resourceIds, boolean allowSendTo) {
        try {
            handleSave(false, null, true, false, false);
        } catch (Exception ex) {
            ErrorUtil.showError(ex);
            return null;
        }

        return ProjectExporter.openFrame(context, resourceIds, allowSendTo);
    }

    DocEditorPanel getDocEditor() {
        return docEditor;
    }

    /**
     * @deprecated Legacy access point for the GlobalScriptEditor.
     */
    @Deprecated(since = "8.1.8")
    public void showGlobalScriptEditor() {
        globalScriptEditor.open();
    }

    public GlobalScriptEditor getGlobalScriptEditor() {
        return globalScriptEditor;
    }

    public void showProjectPropertyEditor() {
        propertyEditor.open();
    }

    public PropertyEditorDialog getPropertyEditor() {
        return propertyEditor;
    }

    /**
     * Registers a delegate for OptimizedDataSet that writes four named fields, then lets each
     * started module add its own delegates in module order. Default class-name mappings are added
     * last. Modules whose hook is null are skipped.
     */
    void configureSerializer(XMLSerializer serializer) {
        serializer.addSerializationDelegate(
            OptimizedDataSet.class,
            new DefaultObjectSerializationDelegate(
                "columnNames", "columnTypes", "columns", "bulkQualityCodes"
            )
        );

        for (LoadedModule module : modules) {
            if (module.getHook() != null) {
                module.getHook().configureSerializer(serializer);
            }
        }
        serializer.getClassNameMap().addDefaults();
    }

    /**
     * Mirrors configureSerializer without the dataset delegate: started modules configure first
     * and defaults are added last.
     */
    void configureDeserializer(XMLDeserializer deserializer) {
        for (LoadedModule module : modules) {
            if (module.getHook() != null) {
                module.getHook().configureDeserializer(deserializer);
            }
        }
        deserializer.getClassNameMap().addDefaults();
    }

    /**
     * Builds a client factory around the shared default functions, and each started module adds
     * its functions through getManger.
     */
    FunctionFactory configureFunctionFactory() {
        ClientFunctionFactory ret = new ClientFunctionFactory(DefaultFunctionFactory.getSharedInstance());

        for (LoadedModule loaded : modules) {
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
     * Used for Save All, Save Selected, Save As, export and save-on-exit. It returns false on
     * denied permission, an aborted commit, no changes, a cancelled dialog, a failed pull, and
     * gateway error codes 501 or 502. The finally block always re-enables the save actions, stops
     * the busy bar and turns localization back on, whichever way the method leaves.
     */
    private boolean handleSave(
        boolean saveAs,
        String newName,
        boolean commitOnly,
        boolean skipReOpen,
        boolean showDialog
    ) throws Exception {
        // if the current user may not save the project, say so and don't even try.
        GlobalProps global = context.getGlobalProps();

        User user;
        // The permission check runs only when uploading, since commitOnly never sends anything to
        // the gateway.
        if (!commitOnly) {
            user = getCurrentUser();
            if (!canSaveProject(global, user)) {
                ErrorUtil.showWarning(BundleUtil.i18n("Permissions.SaveWarning"));
                return false;
            }
        }

        try {
            // Localization is paused for the whole save and re-enabled in finally.
            getDesignerLocalizationManager().setEnabled(false);
            status.setMessage("", true);
            status.setProgressBarVisible(true);
            status.setProgressBarValue(0);

            status.setMessage(BundleUtil.i18n("Designer.Actions.Save.StatusMessage"), true);

            // Disabled during the save so the same action cannot start a second save meanwhile.
            handler.saveAll.setEnabled(false);
            handler.saveSelected.setEnabled(false);

            if (!commitAll()) {
                // If commit aborts (cancel selected), then execution stops.
                return false;
            }

            if (!commitOnly) {
                status.setMessage(BundleUtil.i18n("Designer.Actions.Save.UploadingMessage"), true);
                status.startBusyBar();

                // Save As sends the manifest and every resource whose project name equals this
                // project's name, which excludes resources held under other project names. The new
                // project is then opened without a cancel option.
                if (saveAs) {
                    try {
                        DesignerProjectTreeImpl project = context.getProject();
                        String savedName = DTGatewayInterface.getInstance().saveProjectAs(
                            this,
                            newName,
                            project.getManifest(),
                            // We need to include any resources edited by this user that may not yet be committed
                            // to the project.  Otherwise any local changes from the original project that
                            // haven't been saved yet will be lost.
                            project.getAllResources()
                                .values()
                                .stream()
                                .filter(r -> Objects.equals(r.getProjectName(), project.getName()))
                                .collect(Collectors.toList())
                        );

                        if (!skipReOpen) {
                            notifyModulesProjectSaveDone();
                        }

                        status.stopBusyBar();
                        loadProject(savedName, false);

                        return true;
                    } catch (CancellationException cex) {
                        // Operation was simply cancelled
                    } catch (Exception ex) {
                        showError(ex);
                    }
                    status.clearMessage();

                } else {
                    try {
                        // now save
                        List<ChangeOperation> changes = context.getProject().getChanges();

                        // Nothing to save returns false; the finally block still restores the
                        // toolbar and status bar.
                        if (changes.isEmpty()) {
                            status.setMessage(BundleUtil.i18n("Designer.Actions.Save.StatusMessageNotNeeded"));
                            return false;
                        }

                        Optional<SaveDialog.SaveDialogResponse> saveDialogResponse;
                        // Save Selected shows the dialog. Save All and other callers build a
                        // response that selects every change and asks to pull first.
                        if (showDialog) {
                            saveDialogResponse = SaveDialog.showDialog(this.context);
                        } else {
                            saveDialogResponse = Optional.of(new SaveDialog.SaveDialogResponse(changes, true));
                        }

                        if (saveDialogResponse.isEmpty()) {
                            status.setMessage(BundleUtil.i18n("Designer.Actions.Save.StatusMessageCanceled"));
                            return false;
                        }

                        // After pulling, the change list is rebuilt from the project and the
                        // user's deselections are removed from it. For example, with changes A, B
                        // and C and only A and C selected, B is left out. Any other resource
                        // change present after the pull is kept. Change operations that are not
                        // resource changes are dropped on this path.
                        if (saveDialogResponse.get().pullBeforeSave) {
                            if (!pullAndResolve()) {
                                status.setMessage(BundleUtil.i18n("Designer.Actions.Save.StatusMessageUpdateFailed"));
                                return false;
                            }

                            // We just pulled in new changes, so notify the resource edit manager.
                            resourceEditManager.onDesignerUpdateComplete();

                            // Calculate the list of changes the user chose not to save.
                            Set<ProjectResourceId> unselectedChanges = ChangeOperation.changeOpsToIdSet(changes);
                            unselectedChanges.removeAll(
                                ChangeOperation.changeOpsToIdSet(saveDialogResponse.get().selectedChanges));

                            // Regenerate the changes list from the project, keeping only the resource changes
                            // the user did not deselect.
                            changes = context.getProject()
                                .getChanges()
                                .stream()
                                .filter(op -> (op instanceof ChangeOperation.ResourceChangeOperation))
                                .map(op -> (ChangeOperation.ResourceChangeOperation) op)
                                .filter(op -> !unselectedChanges.contains(op.getResourceId()))
                                .collect(Collectors.toList());
                        } else {
                            // Use the changes chosen by the user.
                            changes = saveDialogResponse.get().selectedChanges;
                        }

                        // The filtering above can leave nothing to push, which is reported as a
                        // cancelled save.
                        if (!changes.isEmpty()) {
                            Stopwatch stopwatch = new Stopwatch();

                            status.setMessage(BundleUtil.i18n("Designer.Actions.Save.PushStatusMessage"), true);
                            // Each change is logged with a running number starting at 1, only when
                            // debug logging is on.
                            if (saveLog.isDebugEnabled()) {
                                saveLog.debugf("pushing %d changes...", changes.size());

                                AtomicInteger counter = new AtomicInteger();
                                changes.forEach(change ->
                                    saveLog.debugf("#%d %s", counter.incrementAndGet(), change));
                            }

                            // A Boolean TRUE result marks the push as complete in the project so
                            // local revisions update. An Exception is rethrown to the handler
                            // below. Any other result skips notifyPushComplete but still shows the
                            // done message.
                            Object pushResult = ProgressDialog.startTask(
                                new PushTask(changes),
                                getFrame(),
                                BundleUtil.i18n("tasks.UpdateProject.Message"),
                                BundleUtil.i18n("tasks.UpdateProject.Title"),
                                BundleUtil.i18n("tasks.UpdateProject.RetrievingSubMessage"),
                                0,
                                true
                            );

                            if (Boolean.TRUE.equals(pushResult)) {
                                // push succeeded; update local revisions.
                                changes.forEach(changeOp -> {
                                    saveLog.debugf("notifyPushComplete: %s", changeOp);
                                });
                                context.getProject().notifyPushComplete(changes);
                                saveLog.infof("Save finished in %sms.", stopwatch.elapsed());
                            } else if (pushResult instanceof Exception) {
                                Exception pushEx = (Exception) pushResult;
                                saveLog.warn("Push returned exception.", pushEx);

                                throw pushEx;
                            }
                            status.setMessage(BundleUtil.i18n(
                                    "Designer.Actions.Save.StatusMessageDone",
                                    SimpleDateFormat.getTimeInstance(DateFormat.MEDIUM).format(new Date()),
                                    FormatUtil.formatDuration(stopwatch.elapsed())
                                ),
                                true
                            );

                        } else {
                            status.setMessage(BundleUtil.i18n("Designer.Actions.Save.StatusMessageCanceled"), true);
                        }

                        if (!skipReOpen) {
                            notifyModulesProjectSaveDone();
                        }
                    } catch (Exception ex) {
                        // Catch gateway exceptions and react accordingly
                        // Otherwise, standard error message
                        try {
                            // Error code 501 shows the error and then the inheritance-mismatch
                            // prompt, with restart unless skipReOpen. 502 shows the
                            // remote-conflicts message. Both return false; any other error gets
                            // the generic message.
                            if (ex instanceof GatewayException) {
                                GatewayException ge = (GatewayException) ex;
                                if (ge.getErrorCode() == 501) {
                                    ErrorUtil.showError(ge);
                                    handleProjectInheritanceMismatch(!skipReOpen);
                                    return false;
                                } else if (ge.getErrorCode() == 502) {
                                    showError(BundleUtil.i18n("Designer.Actions.Save.RemoteConflicts"), ex);
                                    return false;
                                }
                            }
                            showError(BundleUtil.i18n("Designer.Actions.Save.ErrorReadingUpdated"), ex);
                        } finally {
                            status.clearMessage();
                        }
                    }
                }
            }

            //at this point everything is committed.
            updateDesignerScriptManager();
            updateScriptPlayground();

            // On the commit-only path no push branch ran, so modules are told the save finished
            // here instead.
            if (commitOnly) {
                if (!skipReOpen) {
                    notifyModulesProjectSaveDone();
                }

                status.setMessage("");
            }

            return true;
        } finally {
            handler.saveAll.setEnabled(true);
            handler.saveSelected.setEnabled(true);
            status.stopBusyBar();
            status.setProgressBarVisible(false);
            getDesignerLocalizationManager().setEnabled(true);
        }
    }

    /**
     * Each started module is notified in module order. A Throwable from one hook is logged with
     * the module id, so the remaining modules are still notified.
     */
    private void notifyModulesProjectSaveDone() {
        for (LoadedModule module : modules) {
            if (module.getHook() != null) {
                try {
                    log.debug(module.getInfo().getName() + ".notifyProjectSaveDone()");
                    module.getHook().notifyProjectSaveDone();
                } catch (Throwable t) {
                    log.warnf(
                        "Module %s threw on notifyProjectSaveDone().",
                        module.info.getId(),
                        t
                    );
                }
            }
        }
    }

    /**
     * Commits in a fixed order: an open legacy module editor (whose failure aborts), the script
     * workspace, the query workspace when not edge, then each started module. Each module gets its
     * own SaveContextImpl with the progress bar reset to 0. An exception thrown by a hook is only
     * logged; an explicit abort stops the loop, so later modules are never notified, and returns
     * false.
     */
    private boolean commitAll() {
        if (scriptModuleEditor != null && scriptModuleEditor.isOpen()) {
            // apply pending edits of the open legacy module editor
            status.setMessage(
                BundleUtil.i18n("Designer.Actions.Save.CommittingResourcesMessage", "script"),
                true
            );
            if (!scriptModuleEditor.doApply()) {
                return false;
            }
        }

        status.setMessage(
            BundleUtil.i18n("Designer.Actions.Save.CommittingResourcesMessage", "script"),
            true
        );
        scriptWorkspace.saveAll();

        status.setMessage(
            BundleUtil.i18n("Designer.Actions.Save.CommittingResourcesMessage", "query"),
            true
        );
        if (!PlatformEdition.isEdge()) {
            queryWorkspace.commitAll();
        }

        for (LoadedModule module : modules) {
            String moduleName = module.getInfo().getName();

            if (module.getHook() != null) {
                status.setMessage(
                    BundleUtil.i18n("Designer.Actions.Save.CommittingResourcesMessage", moduleName),
                    true
                );
                status.setProgressBarValue(0);

                log.debug(moduleName + ".notifyProjectSaveStart()");
                SaveContextImpl ctx = new SaveContextImpl(status);
                try {
                    module.getHook().notifyProjectSaveStart(ctx);
                } catch (Exception e) {
                    log.warnf(
                        "Module '%s' threw exception during notifyProjectSaveStart()",
                        moduleName,
                        e
                    );
                }
                // Only an abort recorded through the save context stops the commit. Its throwable
                // is shown along with the module's name.
                if (ctx.isAborted()) {
                    ErrorUtil.showError(
                        BundleUtil.i18n("Designer.Actions.Save.ModuleErrorMessage", moduleName),
                        ctx.getAbortException()
                    );
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Runs the pull as a task. An Exception result is logged and rethrown. A ProjectChange is
     * checked for conflicts and applied. Any other result counts as cancelled and returns false.
     * The busy bar is stopped in finally on every path.
     */
    private boolean pullAndResolve() throws Exception {
        status.setMessage(BundleUtil.i18n("Actions.Update.Starting"), true);

        Stopwatch stopwatch = new Stopwatch();
        PullTask pullTask = new PullTask(context.getProject(), status);
        Object ret = ProgressDialog.startTask(
            pullTask,
            getFrame(),
            BundleUtil.i18n("tasks.UpdateProject.Message"),
            BundleUtil.i18n("tasks.UpdateProject.Title"),
            BundleUtil.i18n("tasks.UpdateProject.RetrievingSubMessage"),
            0,
            true
        );
        try {
            if (ret instanceof Exception) {
                Exception updateProjectException = (Exception) ret;
                saveLog.warn("Unable to pull updates to this project.", updateProjectException);
                throw updateProjectException;

            } else if (ret instanceof ProjectChange) {
                DesignerProjectTreeImpl project = context.getProject();
                ProjectChange change = (ProjectChange) ret;

                if (saveLog.isDebugEnabled()) {
                    List<ChangeOperation> totalChanges = change.getProjectDiffs()
                        .stream()
                        .flatMap(projectDiff -> projectDiff.getChangeOperations().stream())
                        .collect(Collectors.toList());

                    saveLog.debugf(
                        "pull received %d change operations in %sms",
                        totalChanges.size(),
                        stopwatch.elapsed()
                    );
                    AtomicInteger counter = new AtomicInteger();
                    totalChanges.forEach(changeOp -> {
                        saveLog.debugf("#%d: %s", counter.incrementAndGet(), changeOp);
                    });
                }

                // Local conflicts are gathered only from the diff whose project name matches this
                // project; a HashSet drops duplicates. Diffs for other project names are not
                // checked, but applyChange applies the whole change, including them.
                Collection<ChangeOperation> conflicts = new HashSet<>();
                change.getProjectDiffs()
                    .stream()
                    .filter(d -> project.getName().equals(d.getProjectName()))
                    .findAny()
                    .ifPresent(d -> {
                        // collect the local changes that conflict with the incoming ones
                        conflicts.addAll(project.getConflicts(d.getChangeOperations()));
                    });

                if (!conflicts.isEmpty()) {
                    status.setMessage(BundleUtil.i18n("Actions.Update.Resolving"), true);
                    saveLog.debugf("resolving %d conflicts...", conflicts.size());
                    // Cancelling conflict resolution returns false before applyChange, so nothing
                    // from the pull reaches the project.
                    if (!ConflictResolutionDialog.resolve(context, change, conflicts)) {
                        saveLog.debugf("conflict resolution cancelled.");
                        status.setMessage(BundleUtil.i18n("Actions.Update.Cancel"), true);
                        return false;
                    }
                }
                saveLog.debugf("applying changes...");
                context.getProject().applyChange(change);

                status.setMessage(BundleUtil.i18n("Actions.Update.Done"), true);
                return true;
            } else {
                saveLog.debugf("Pull task canceled");
                status.setMessage(BundleUtil.i18n("Actions.Update.Cancel"), true);
                return false;

            }
        } finally {
            status.stopBusyBar();
        }
    }

    /**
     * showConfirm gives TRUE for export, FALSE for restart and null when the dialog is dismissed,
     * and null does nothing. Exporting without restart only opens the exporter. Exporting with
     * restart first commits through export() and reopens the project once the exporter frame
     * closes.
     */
    private void handleProjectInheritanceMismatch(boolean thenRestart) {
        Boolean doExport = ErrorUtil.showConfirm(
            BundleUtil.i18n("Designer.ProjectHierarchyChange.MessageBody"),
            BundleUtil.i18n("Designer.ProjectHierarchyChange.MessageTitle"),
            BundleUtil.i18n("Designer.ProjectHierarchyChange.Export"),
            BundleUtil.i18n("Designer.ProjectHierarchyChange.Restart")
        );

        if (Boolean.TRUE.equals(doExport)) {
            if (!thenRestart) {
                ProjectExporter.openDialog(context, getLocalNonFolderResources(), false);
            } else {
                // restart once the export frame is closed
                ProjectExporter export = export(getLocalNonFolderResources(), false);
                if (export != null) {
                    export.addOnCloseCallback(this::restartDesigner);
                }
            }
        } else if (Boolean.FALSE.equals(doExport)) {
            if (thenRestart) {
                // defer this to an invokelater so that handleSave has a chance to return first.
                EventQueue.invokeLater(this::restartDesigner);
            }
        }
    }

    /**
     * Goes through openCallback, so the view-permission check and cancellable loading apply.
     * Because the name equals the current project, no session is closed.
     */
    private void restartDesigner() {
        handler.openCallback.openProject(context.getProject().getName());
    }

    protected void showError(Exception e) {
        ErrorUtil.showError(e);
    }

    protected void showError(String message, Exception e) {
        ErrorUtil.showError(message, e);
    }

    private DesignerLocalizationManager getDesignerLocalizationManager() {
        return DesignerLocalizationManager.get();
    }

    private boolean canSaveProject(GlobalProps global, User user) {
        return DesignerPermissionUtil.canSaveProject(global, user);
    }

    /**
     * The gateway returns the current user; the result is cast to AuthenticatedUser, and a gateway
     * failure is thrown to the caller.
     */
    private AuthenticatedUser getCurrentUser() throws GatewayException {
        return (AuthenticatedUser) GatewayConnectionManager.getInstance().getGatewayInterface()
            .invoke("Users.getCurrentUser");
    }

    /**
     * Clearing first removes modules that were deleted or renamed since the last install; only
     * then is the project's current library installed into the script manager.
     */
    private void updateDesignerScriptManager() {
        // clear loaded modules (previously defined modules that have changed or been deleted)
        context.getScriptManager().clearProjectScriptModules();
        ModuleLibrary.install(context, context.getProject(), context.getScriptManager());
    }

    /**
     * Does nothing until the playground has been opened once.
     */
    public void updateScriptPlayground() {
        if (scriptPlayground != null) {
            scriptPlayground.updateScriptLibraries(context.getScriptManager());
        }
    }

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

    public Action getExportAction() {
        return handler.exportResources;
    }

    public Action getExitAction() {
        return handler.exit;
    }

    public PersistentProperties getDesignerPrefs() {
        return this.designerPrefs;
    }

    public DesignerLocalizationManager getLocalizationManager() {
        return localizationManager;
    }

    public void setEditActionHandler(EditActionHandler eaHandler) {
        handler.setEditActionHandler(eaHandler);
    }

    /**
     * Example: a project named Alpha on a gateway named Plant gives "Alpha - Plant - " followed by
     * the localized designer title. The system-name part is omitted while the name is unknown or
     * empty, and Maker builds add a suffix.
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
        return this.workspace;
    }

    public NavTreePanel getNavTreePanel() {
        return this.navTreePanel;
    }

    void setScriptModuleEditor(ModuleEditor legacyEditor) {
        scriptModuleEditor = legacyEditor;
    }

    /**
     * Pairs a module's description with its hook class and, only between startup and shutdown, a
     * live hook instance. The constructor subscribes to that module's license-updated push
     * notifications; nothing in this class removes the subscription.
     */
    private static class LoadedModule {

        ModuleInfo info;
        Class<? extends DesignerModuleHook> hookClass;
        DesignerModuleHook hook;

        LoadedModule(ModuleInfo moduleInfo, Class<? extends DesignerModuleHook> hookClass) {
            info = moduleInfo;
            this.hookClass = hookClass;
            GatewayConnectionManager.getInstance().addPushNotificationListener(new FilteredPushNotificationListener(
                info.getId(),
                new String[]{"module-license-updated"}
            ) {
                @Override
                protected void receive(PushNotification notification) {
                    // The stored license state always updates. The hook is told only while it is
                    // running, and it reads the stored state again at its next startup.
                    LicenseUpdatedMessage message = (LicenseUpdatedMessage) notification.getMessage();
                    info.setLicenseState(message.getLicense());
                    if (hook != null) {
                        hook.notifyActivationStateChanged(message.getLicense());
                    }
                }
            });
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

        /**
         * Prints "??" in place of the name when info is null.
         */
        public String toString() {
            return String.format("Module[%s]", info == null ? "??" : info.getName());
        }

        /**
         * Undoes startup in reverse: menu, toolbars by key, frames, then the hook's own shutdown.
         * The hook is then cleared, so a second call is a no-op.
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
                    designer.getDockingManager().removeFrame(frame.getKey(), true);
                }

                hook.shutdown();
                setHook(null);
            }
        }

        /**
         * Requires the hook to be set, which startupModule does first. The hook starts with the
         * module's current license state before its menu, toolbars and frames are added to the
         * designer.
         */
        void startup(IgnitionDesigner designer, DesignerContext context) throws Exception {
            hook.startup(context, getInfo().getLicenseState());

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
     * Created fresh for each module during a commit, so one module's abort cannot leak into the
     * next. Passing a null throwable to abort does not count as aborting.
     */
    private static class SaveContextImpl implements SaveContext {

        StatusBar sb;
        Throwable abortException;

        SaveContextImpl(StatusBar sb) {
            this.sb = sb;
        }

        /**
         * Turns a fraction into a clamped percentage. For example, 0.456 rounds to 46, 1.7 becomes
         * 170 and is capped at 100, and -0.2 becomes 0.
         */
        public void setProgress(float pct) {
            sb.setProgressBarValue(Math.min(100, Math.max(0, Math.round(pct * 100))));
        }

        public void abort(Throwable ex) {
            abortException = ex;
        }

        boolean isAborted() {
            return abortException != null;
        }

        Throwable getAbortException() {
            return abortException;
        }
    }

    /**
     * Holds every menu and toolbar action and keeps cut, copy, paste and delete pointed at the
     * current EditActionHandler. The constructor builds actions first, then menus, then the
     * listeners and timer, because createMenuMerge and initMisc use those actions.
     */
    protected class Handler implements WellKnownMenuConstants, ChangeListener {

        /**
         * Checks view permission before loading, returning false on denial. A successful switch to
         * a different name (compared case-insensitively) then closes the old session on the
         * gateway. A cancel or error skips that close. Any load failure is shown and still returns
         * true.
         */
        ProjectDialog.Callback openCallback = new ProjectDialog.Callback() {
            @Override
            public boolean openProject(String name) {
                if (!canViewProject(name)) {
                    return false;
                }

                String currentProject = context.getProjectName();
                try {
                    loadProject(name, true);
                    if (!StringUtils.equalsIgnoreCase(name, currentProject)) {
                        GatewayConnectionManager
                            .getInstance()
                            .getGatewayInterface()
                            .invoke(
                                "DesignerConcurrency.closeSession",
                                currentProject
                            );
                    }

                } catch (CancellationException cex) {
                    // Operation was simply cancelled
                } catch (Exception ex) {
                    ErrorUtil.showError(
                        BundleUtil.i18n("Designer.Errors.ProjectLoad"),
                        ex
                    );
                }
                return true;
            }

            @Override
            public void openProjectCanceled() { }
        };
        /**
         * A no-op target with every capability false. It is used whenever no panel provides a
         * handler, so the edit actions show as disabled.
         */
        private final EditActionHandler nullHandler = new EditActionHandler() {
            @Override
            public void addChangeListener(ChangeListener listener) { }

            @Override
            public void removeChangeListener(ChangeListener listener) { }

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
            public void doDelete() { }

            @Override
            public Transferable doCopy() {
                return null;
            }

            @Override
            public Transferable doCut() {
                return null;
            }

            @Override
            public void doPaste(Transferable clipboardContents) { }
        };
        //Actions destined for the menubar
        Action newProject, open, saveAs, exchangeConfigPage, exportResources, importResources, exit, cut,
            copy, paste, delete, findReplace, update, usermanual, diagnostics, about, projectProps, eventScripts,
            resetLayout, imageManagement, translationManagement, console, scriptPlayground, queryBrowser, legacyScripts;
        /**
         * Kept as BaseAction so handleSave can disable and re-enable them around a save.
         */
        BaseAction saveAll, saveSelected;

        StateChangeAction gwOff, gwRO, gwRW;

        JMenuMerge projectMenu;
        DockableBarMenu toolbarMenu;
        JMenu panelMenu;

        EditActionHandler editActionHandler;
        /**
         * Debounce state for edit-target changes; only the most recent pending change is kept.
         */
        Timer timer;
        Runnable lastSetEditActionHandlerCall;

        Handler() {
            initActions();
            initComponents();
            initMisc();
        }

        /**
         * Hooks the workspace selection and clipboard changes to edit-action updates and sets up
         * the 150 ms debounce timer. It ends by installing the no-op handler, which actually takes
         * effect when the timer first fires.
         */
        void initMisc() {
            workspace.addPropertyChangeListener(
                "selected",
                evt -> {
                    // While the project browser or tag browser is active, those panels keep the
                    // edit target, and a workspace change leaves it alone.
                    if (!navTreePanel.isActive() && !tagBrowserPanel.isActive()) {
                        ResourceWorkspace w = workspace.getSelectedWorkspace();
                        // a null handler disables the edit actions
                        setEditActionHandler(w == null ? null : w.getEditActionHandler());
                    }
                }
            );

            // When clipboard contents change, paste enablement is recomputed 50 ms later on the
            // event thread. A busy clipboard at that moment is only logged.
            getClipboard().addFlavorListener(
                e -> {
                    if (editActionHandler != null) {
                        executor.schedule(
                            () -> EventQueue.invokeLater(
                                () -> {
                                    try {
                                        paste.setEnabled(editActionHandler.canPaste(getClipboard()));
                                    } catch (IllegalStateException ex) {
                                        // something else is using the clipboard, and this listener fired too soon.
                                        log.warn("Error - clipboard busy", ex);
                                    }
                                }
                            ),
                            50,
                            TimeUnit.MILLISECONDS
                        );
                    }
                }
            );

            // One-shot timer. Each setEditActionHandler call restarts it, so calls at 0, 100 and
            // 200 ms leave only the third to run, at about 350 ms.
            timer = new Timer(
                150,
                e -> {
                    if (lastSetEditActionHandlerCall != null) {
                        lastSetEditActionHandlerCall.run();
                        lastSetEditActionHandlerCall = null;
                    }
                }
            );
            timer.setRepeats(false);

            // yes this is a null object pattern
            setEditActionHandler(nullHandler);
        }

        protected void initComponents() {
            toolbarMenu = new DockableBarMenu(IgnitionDesigner.this);
            panelMenu = DockableFrameMenu.createMenu(IgnitionDesigner.this);
        }

        /**
         * Builds each action from a message key and an icon. eventScripts is created under the
         * same condition as the gateway event script node, written out as non-edge, compute, or
         * unlicensed. queryBrowser is left null when PlatformEdition.isEdge() is true. Menu
         * builders must respect both nulls.
         */
        void initActions() {
            newProject = new BaseAction("Actions.NewProject", VectorIcons.get("project-new")) {
                public void actionPerformed(ActionEvent e) { handleNew(); }
            };

            open = new BaseAction("Actions.Open", VectorIcons.get("tree-folder-open")) {
                public void actionPerformed(ActionEvent e) { handleOpen(); }
            };

            saveAll = new BaseAction("Actions.SaveAll", VectorIcons.get("save")) {
                public void actionPerformed(ActionEvent e) { handleSaveAction(false); }
            };

            saveSelected = new BaseAction("Actions.SaveSelected", VectorIcons.get("save")) {
                public void actionPerformed(ActionEvent e) { handleSaveAction(true); }
            };

            saveAs = new BaseAction("Actions.SaveAs", VectorIcons.get("save-as")) {
                public void actionPerformed(ActionEvent e) { handleSaveAs(); }
            };

            update = new BaseAction("Actions.Update", VectorIcons.get("project-update")) {
                public void actionPerformed(ActionEvent e) { handleUpdate(); }
            };

            exchangeConfigPage = new BaseAction(
                "Actions.Exchange",
                SvgIconUtil.getIcon("ignition-exchange")) {
                public void actionPerformed(ActionEvent e) {
                    String url = "https://links.garvozo.com/maker-exchange";
                    try {
                        BrowserLauncher.openURL(url);
                    } catch (IOException ex) {
                        ErrorUtil.showError(
                            BundleUtil.get().getString("Actions.Exchange.ErrorLaunching")
                            , ex
                        );
                    }
                }
            };

            exportResources = new BaseAction("Actions.ExportProject", VectorIcons.get("export")) {
                public void actionPerformed(ActionEvent e) { export(); }
            };

            importResources = new BaseAction("Actions.ImportResource", VectorIcons.get("import")) {
                public void actionPerformed(ActionEvent e) { handleImport(); }
            };

            exit = new BaseAction("Actions.Exit", VectorIcons.get("exit")) {
                public void actionPerformed(ActionEvent e) { handleExit(false); }
            };

            cut = new BaseAction("Actions.Cut", VectorIcons.get("cut")) {
                public void actionPerformed(ActionEvent e) { handleCut(); }
            };

            copy = new BaseAction("Actions.Copy", VectorIcons.get("copy")) {
                public void actionPerformed(ActionEvent e) { handleCopy(); }
            };

            paste = new BaseAction("Actions.Paste", VectorIcons.get("paste")) {
                public void actionPerformed(ActionEvent e) { handlePaste(); }
            };

            delete = new BaseAction("Actions.Delete", VectorIcons.get("delete")) {
                public void actionPerformed(ActionEvent e) { handleDelete(); }
            };

            findReplace = new BaseAction("Actions.FindReplace", VectorIcons.get("find-replace")) {
                public void actionPerformed(ActionEvent e) { handleFind(); }
            };

            resetLayout = new BaseAction("Actions.ResetPanels", VectorIcons.get("panels-reset")) {
                public void actionPerformed(ActionEvent e) { resetLayout(); }
            };

            // The modes 1, 2 and 3 match the values loadProject reads from the general properties.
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

            diagnostics = new BaseAction("Actions.Diagnostics", VectorIcons.get("diagnostics")) {
                public void actionPerformed(ActionEvent e) { handleDiagnostics(); }
            };

            usermanual = new BaseAction("Actions.UserManual", VectorIcons.get("help")) {
                public void actionPerformed(ActionEvent e) { openUsermanual(); }
            };

            about = new BaseAction("Actions.About", VectorIcons.get("about")) {
                public void actionPerformed(ActionEvent e) { handleAbout(); }
            };

            // The first use creates the manager at the root folder. If it is already showing, an
            // extra independent manager opens and the existing one is shown as well. If it exists
            // but is hidden, its browser is refreshed before it is shown again.
            imageManagement = new BaseAction("Actions.ImageManager", VectorIcons.get("image-management")) {
                public void actionPerformed(ActionEvent e) {

                    if (iEditor == null) {
                        iEditor = new ImageManager(IgnitionDesigner.getFrame());
                        iEditor.getBrowser().setFolder(null);
                    }
                    // else if frame is showing create a new instance
                    else if (iEditor.isShowing()) {
                        //new instance
                        ImageManager temp = new ImageManager(IgnitionDesigner.getFrame());
                        temp.setVisible(true);
                    } else {
                        iEditor.getBrowser().refresh();
                    }
                    iEditor.setVisible(true);
                }
            };

            translationManagement = new BaseAction(
                "Actions.TranslationManager",
                VectorIcons.get("translations")
            ) {
                public void actionPerformed(ActionEvent e) { showTranslationManager(); }
            };

            console = new BaseAction("Actions.Console", VectorIcons.get("console")) {
                public void actionPerformed(ActionEvent e) {
                    OutputConsole console = OutputConsole.getInstance();
                    console.open();
                    // A failure to scroll to the end is ignored; the console still opens.
                    try { console.scrollDown(); } catch (BadLocationException ble) { }
                }
            };

            projectProps = new BaseAction(
                "Actions.ProjectProps",
                IconUtil.getRootIconScaled("nav/preferences.png", 16)) {
                public void actionPerformed(ActionEvent e) { showProjectPropertyEditor(); }
            };

            legacyScripts = new BaseAction(
                "Actions.ScriptModule",
                IconUtil.getRootIconScaled("nav/script-package.png", 16)) {
                public void actionPerformed(ActionEvent e) { showScriptModuleEditor(); }
            };

            if (!PlatformEdition.isEdge() || isEdgeCompute()
                || !GatewayConnectionManager.getInstance().isPlatformLicensed()) {
                eventScripts = new BaseAction(
                    "Actions.GlobalEvents",
                    IconUtil.getRootIconScaled("nav/event-scripts-gateway.png", 16)) {
                    public void actionPerformed(ActionEvent e) { getGlobalScriptEditor().open(); }
                };
            }

            //script console
            scriptPlayground = new BaseAction(
                "Actions.ScriptPlayground",
                VectorIcons.get("script-console")) {
                public void actionPerformed(ActionEvent e) { showScriptPlayground(); }
            };

            // no query browser on Edge
            if (!PlatformEdition.isEdge()) {
                queryBrowser = new BaseAction(
                    "Actions.QueryBrowser",
                    VectorIcons.get("db-query-browser")) {
                    public void actionPerformed(ActionEvent e) { showQueryBrowser(); }
                };
            }
        }

        /**
         * Checks the manual's address in the background with a 5000 ms timeout while a wait cursor
         * shows. A failed check becomes an IOException and an error dialog. Interruption or
         * execution failures only print a stack trace, and the cursor is restored in every case.
         */
        void openUsermanual() {
            final int http_timeout = 5000; //in milliseconds
            final String remoteUrl = "https://links.garvozo.com/81-docs-landing-page";

            final Cursor busyCursor =
                Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
            final Cursor defaultCursor = Cursor.getDefaultCursor();

            final SwingWorker<Boolean, Void> userManualTask = new SwingWorker<Boolean, Void>() {
                protected Boolean doInBackground() throws Exception {
                    log.trace("Ready to check for user manual internet connection.");
                    setCursor(busyCursor);
                    return HttpUtils.isOkResponse(remoteUrl, http_timeout);
                }

                protected void done() {
                    try {
                        boolean connectionAvailable = get();
                        if (connectionAvailable) {
                            log.debugf(
                                "Connection to %s available, going to open URL.",
                                remoteUrl
                            );
                        } else {
                            throw new IOException(String.format("Connection to %s not available.", remoteUrl));
                        }
                        BrowserLauncher.openURL(remoteUrl);
                    } catch (InterruptedException | ExecutionException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        ErrorUtil.showError(
                            BundleUtil.i18n("Designer.Actions.Help.ErrorLaunching"),
                            e
                        );
                    } finally {
                        setCursor(defaultCursor);
                    }
                }
            };
            userManualTask.execute();
        }

        /**
         * The main toolbar groups save and update, then undo and redo, then clipboard actions,
         * then the three connection-mode radio actions.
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
         * Built-in menus take keys at both ends of the int range: file through project use the
         * four lowest values, tools sits 100 below the maximum, and help uses the maximum. Items
         * for new project, open and Save As are added only when PlatformEdition.isEdge() is false.
         */
        MenuBarMerge createMenuMerge() {
            MenuBarMerge menu = new MenuBarMerge("");

            //file
            JMenuMerge fileMenu = new JMenuMerge("file", "Menu.File");
            JMenuMerge fileNew = new JMenuMerge("new", "Menu.FileNew");

            // can't create a new project from an edge
            if (!PlatformEdition.isEdge()) {
                fileNew.add(newProject);
            }

            fileMenu.add(0, fileNew);

            // can't open another project from an edge
            if (!PlatformEdition.isEdge()) {
                fileMenu.add(0, open);
            }
            fileMenu.add(0, saveAll);
            fileMenu.add(0, saveSelected);
            // can't "Save As" from an edge
            if (!PlatformEdition.isEdge()) {
                fileMenu.add(0, saveAs);
            }
            fileMenu.add(0, update);
            fileMenu.add(0, exchangeConfigPage);
            fileMenu.add(0, importResources);
            fileMenu.add(0, exportResources);
            fileMenu.add(100, exit);
            menu.add(Integer.MIN_VALUE, fileMenu);

            //edit
            JMenuMerge editMenu = new JMenuMerge("edit", "Menu.Edit");
            editMenu.add(-500, undoManager.getUndoAction());
            editMenu.add(-500, undoManager.getRedoAction());
            editMenu.add(-300, cut);
            editMenu.add(-300, copy);
            editMenu.add(-300, paste);
            editMenu.add(-200, findReplace);
            editMenu.add(50000, delete);
            menu.add(Integer.MIN_VALUE + 1, editMenu);

            //view
            JMenuMerge viewMenu = new JMenuMerge("view", "Menu.View");
            viewMenu.add(100, resetLayout);
            viewMenu.add(100, panelMenu);
            viewMenu.add(100, toolbarMenu);
            menu.add(Integer.MIN_VALUE + 2, viewMenu);

            //project
            projectMenu = new JMenuMerge("project", "Menu.Project");
            projectMenu.addRadioGroup(-500, gwOff, gwRO, gwRW);
            projectMenu.add(500, projectProps);

            if (eventScripts != null) {
                projectMenu.add(500, eventScripts);
            }
            menu.add(Integer.MIN_VALUE + 3, projectMenu);

            //tools
            JMenuMerge toolsMenu = new JMenuMerge("tools", "Menu.Tools");
            toolsMenu.add(console);
            toolsMenu.add(imageManagement);
            toolsMenu.add(scriptPlayground);
            if (!PlatformEdition.isEdge()) {
                toolsMenu.add(queryBrowser);
            }
            toolsMenu.add(translationManagement);

            menu.add(Integer.MAX_VALUE - 100, toolsMenu);

            //help
            JMenuMerge helpMenu = new JMenuMerge("help", "Menu.Help");
            helpMenu.add(usermanual);
            helpMenu.add(diagnostics);
            helpMenu.addSeparator();
            helpMenu.add(about);
            menu.add(Integer.MAX_VALUE, helpMenu);

            return menu;
        }

        /**
         * The current project menu is removed by wrapping it in a temporary merge at its usual key
         * and uninstalling that merge. A fresh menu is then built and installed, with
         * legacyScripts added only when asked.
         */
        void reloadProjectMenu(boolean hasLegacyScriptModules) {
            MenuBarMerge menu = new MenuBarMerge("");
            menu.add(Integer.MIN_VALUE + 3, projectMenu);
            menu.uninstall(designerMenuBar);

            projectMenu = new JMenuMerge("project", "Menu.Project");
            projectMenu.addRadioGroup(-500, gwOff, gwRO, gwRW);
            projectMenu.add(500, projectProps);
            if (hasLegacyScriptModules) {
                projectMenu.add(500, legacyScripts);
            }
            projectMenu.add(500, eventScripts);
            menu = new MenuBarMerge("");
            menu.add(Integer.MIN_VALUE + 3, projectMenu);
            menu.install(designerMenuBar);
        }

        /**
         * true comes from Save Selected and shows the change-selection dialog; Save All passes
         * false.
         */
        private void handleSaveAction(boolean showDialog) {
            try {
                handleSave(false, null, false, false, showDialog);
            } catch (Exception ex) {
                ErrorUtil.showError(ex);
            }
        }

        protected boolean showConfirm(JFrame f, String message, String title) {
            return Boolean.TRUE.equals(ErrorUtil.showConfirm(f, message, title));
        }

        /**
         * The name must start with a letter or underscore and continue with letters, digits,
         * underscores or hyphens. "Line_2-copy" passes, while "2Line" and "my project" are
         * rejected. A blank input or cancelled prompt does nothing.
         */
        private void handleSaveAs() {
            String curName = context.getProject().getName();
            String prompt = BundleUtil.i18n("Designer.Actions.SaveAs.Prompt");
            String suggestion = BundleUtil.i18n("Designer.Actions.SaveAs.Prefix") + curName;
            String newName = JOptionPane.showInputDialog(getFrame(), prompt, suggestion);

            if (StringUtils.isNotBlank(newName)) {
                //Validate that the inputted name only has valid characters
                if (!newName.matches("[A-Za-z_][A-Za-z0-9_-]*")) {
                    ErrorUtil.showError(BundleUtil.i18n("ProjectDialog.Message.ProjectNameConstraints"));
                } else {
                    try {
                        handleSave(true, newName, false, false, false);
                    } catch (Exception ex) {
                        ErrorUtil.showError(ex);
                    }
                }
            }
        }

        /**
         * Commits first and pulls only if the commit was not aborted. Error code 501 also offers
         * export or restart. Modules and the resource edit manager are notified in finally, so
         * they run after an abort or failure too.
         */
        void handleUpdate() {
            try {
                if (commitAll()) {
                    pullAndResolve();
                }
            } catch (GatewayException ge) {
                ErrorUtil.showError(ge);
                if (ge.getErrorCode() == 501) {
                    handleProjectInheritanceMismatch(true);
                }
            } catch (Exception e) {
                ErrorUtil.showError(e);
            } finally {
                // always notify the modules and the resource edit manager, even when the update failed
                notifyModulesProjectSaveDone();
                resourceEditManager.onDesignerUpdateComplete();
            }
        }

        /**
         * Created once and reused afterwards; its window parent uses the brand icons.
         */
        private void handleDiagnostics() {
            //keep a reference to the dialog around for now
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

        /**
         * Whatever the handler cuts is placed on the system clipboard with no owner. A busy
         * clipboard is logged, and the cut content is then not on the clipboard.
         */
        private void handleCut() {
            //get the EditActionHandler and process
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
         * Empty clipboard contents are never passed to the handler.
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
            SearchReplaceDialog.open(getContext());
        }

        /**
         * Only queues the change; the switch happens when the debounce timer fires.
         */
        public void setEditActionHandler(EditActionHandler newHandler) {
            lastSetEditActionHandlerCall = new SetEditActionHandler(newHandler);
            if (timer.isRunning()) {
                timer.stop();
            }
            timer.start();
        }

        /**
         * Cut needs both copy and delete capability, since it is a copy followed by a removal.
         */
        private void updateEditActions() {
            boolean canCopy = editActionHandler.canCopy();
            boolean canDelete = editActionHandler.canDelete();
            copy.setEnabled(canCopy);
            cut.setEnabled(canCopy && canDelete);
            delete.setEnabled(canDelete);
            paste.setEnabled(editActionHandler.canPaste(getClipboard()));
        }

        /**
         * Only the current handler can refresh the actions; events from any other source are
         * logged and ignored.
         */
        @Override
        public void stateChanged(ChangeEvent e) {
            if (e.getSource() == editActionHandler) {
                updateEditActions();
            } else {
                log.warn("Received change event from non-current action handler: " + e.getSource());
            }
        }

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
         * The save prompt appears only when a project is open. Yes (0) saves first and stays put
         * if saving throws. Cancel (2) returns. No (1), and closing the prompt (-1), go straight
         * to the project dialog.
         */
        private void handleOpen(boolean openNewProject) {
            // only require save if we actually have a project open
            // this could be empty if the initial attempt to open a project failed
            if (context != null) {
                int response = JOptionPane.showConfirmDialog(
                    getFrame(),
                    BundleUtil.i18n("Designer.Actions.Open.SaveFirst"),
                    BundleUtil.i18n("Designer.Actions.Open.SaveFirst.Title"),
                    JOptionPane.YES_NO_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE
                );

                if (response == 0) {
                    try {
                        handleSave(false, null, false, false, false);
                    } catch (Exception ex) {
                        ErrorUtil.showError(ex);
                        return;
                    }

                }
                if (response == 2) {
                    return;
                }
            }

            ProjectDialog dlg = new ProjectDialog(getModuleIds(), openCallback, openNewProject);
            dlg.setVisible(true);
        }

        /**
         * With a project open, the dialog depends on save permission and connection health. In the
         * two-button dialogs Exit is index 0 and so equals YES_OPTION, while Cancel is index 1 and
         * equals NO_OPTION, which the !allowedToSave clause treats as cancel. In the three-button
         * dialog, Exit (1) falls through and quits without saving. Save and Exit saves only while
         * the connection is up; if saving throws, the designer stays open.
         */
        private void handleExit(boolean prompt) {
            boolean unsavedChanges = context != null;

            if (unsavedChanges) {
                GlobalProps global = context.getGlobalProps();

                boolean allowedToSave = false;
                try {
                    User user = getCurrentUser();
                    allowedToSave = canSaveProject(global, user);
                } catch (Exception e) {
                    // treat as not allowed to save
                }

                int response;
                if (allowedToSave) {
                    response = JOptionPane.showOptionDialog(
                        getFrame(),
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
                } else {
                    if (!getConnectionHealthListener().isConnectionOk()) {
                        response = JOptionPane.showOptionDialog(
                            getFrame(),
                            BundleUtil.i18n("Designer.Actions.Exit.ConnectionDownMessage"),
                            BundleUtil.i18n("Designer.Actions.Exit.ConfirmTitle"),
                            JOptionPane.OK_CANCEL_OPTION,
                            JOptionPane.INFORMATION_MESSAGE,
                            null,
                            new Object[]{
                                BundleUtil.i18n("words.exit"),
                                BundleUtil.i18n("words.cancel")
                            },
                            BundleUtil.i18n("words.exit")
                        );
                    } else {
                        response = JOptionPane.showOptionDialog(
                            getFrame(),
                            BundleUtil.i18n("Designer.Actions.Exit.CantSaveMessage"),
                            BundleUtil.i18n("Designer.Actions.Exit.ConfirmTitle"),
                            JOptionPane.OK_CANCEL_OPTION,
                            JOptionPane.INFORMATION_MESSAGE,
                            null,
                            new Object[]{
                                BundleUtil.i18n("words.exit"),
                                BundleUtil.i18n("words.cancel")
                            },
                            BundleUtil.i18n("words.exit")
                        );
                    }
                }

                if (response == JOptionPane.YES_OPTION) {
                    if (getConnectionHealthListener().isConnectionOk()) {
                        try {
                            handleSave(false, null, false, true, false);
                        } catch (Exception ex) {
                            ErrorUtil.showError(ex);
                            return;
                        }
                    } else {
                        shutdown();
                        System.exit(0);
                    }
                } else if (response == JOptionPane.CANCEL_OPTION
                    || response == JOptionPane.CLOSED_OPTION || (!allowedToSave && response == JOptionPane.NO_OPTION)) {
                    //We simply don't exit in those cases
                    return;
                }
            } else if (prompt) {
                // With no project open, a close from the window asks for confirmation, while the
                // Exit action quits immediately.
                int response = JOptionPane.showConfirmDialog(
                    getFrame(),
                    BundleUtil.i18n("Designer.Actions.ReallyExit.Message"),
                    BundleUtil.i18n("Designer.Actions.ReallyExit.Title"),
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE
                );

                if (response != JOptionPane.YES_OPTION) {
                    return;
                }
            }

            shutdown();
            System.exit(0);
        }

        private void handleImport() {
            ProjectImporter.importProject(context, IgnitionDesigner.this);
        }

        /**
         * Reflects connection-mode changes made elsewhere: when the new property value equals this
         * action's int mode, as an Integer, the action becomes selected. Selecting the action sets
         * its mode on the connection manager.
         */
        private class GatewayConnectionChangeAction extends StateChangeAction {

            int connectionMode;

            GatewayConnectionChangeAction(String action, Icon icon, int mode) {
                super(action, icon);
                this.connectionMode = mode;

                GatewayConnectionManager.getInstance().addPropertyChangeListener(
                    "connectionMode",
                    evt -> {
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
         * Detaches Handler from the old handler before attaching it to the new one, so stale
         * handlers stop sending change events. null becomes the no-op handler, and the enabled
         * state of the actions is recomputed straight away.
         */
        private class SetEditActionHandler implements Runnable {

            EditActionHandler newHandler;

            SetEditActionHandler(EditActionHandler newHandler) {
                this.newHandler = newHandler;
            }

            @Override
            public void run() {
                // remove and add the change listener
                if (editActionHandler != null) {
                    editActionHandler.removeChangeListener(Handler.this);
                }

                if (newHandler == null) {
                    newHandler = nullHandler;
                }

                editActionHandler = newHandler;
                newHandler.addChangeListener(Handler.this);

                // set the edit actions
                updateEditActions();
            }
        }
    }

    /**
     * Asks the gateway for the current user and the project's view roles and lets
     * DesignerPermissionUtil decide. A denial shows a warning and returns false, so neither open
     * path loads the project.
     */
    private static boolean canViewProject(String project) {
        AuthenticatedUser user = null;
        List<String> viewReqRoles = null;
        try {
            user = (AuthenticatedUser) GatewayConnectionManager.getInstance()
                .getGatewayInterface()
                .invoke("Users.getCurrentUser");

            viewReqRoles = (List<String>) GatewayConnectionManager.getInstance()
                .getGatewayInterface()
                .invoke("Projects.getViewRoles", project);

        } catch (Exception ex) {
            // on failure the permission check below runs with whatever was retrieved
        }
        if (!DesignerPermissionUtil.canViewProject(viewReqRoles, user)) {
            ErrorUtil.showWarning(BundleUtil.i18n("Permissions.OpenWarning"));
            return false;
        }

        return true;
    }

    /**
     * Fetches the gateway name off the event thread; done() runs on the event thread and stores
     * it. A failure is reported and leaves systemName null, so the title omits it.
     */
    protected class LoadGWName extends SwingWorker<String, Void> {

        @Override
        protected String doInBackground() throws Exception {
            return (String) GatewayConnectionManager.getInstance()
                .getGatewayInterface()
                .invoke("GetGatewayName.invoke");
        }

        @Override
        protected void done() {
            try {
                systemName = get();
            } catch (Exception e) {
                ErrorUtil.reportError(
                    "Error retrieving gateway system id.",
                    "Error Communicating With Gateway",
                    e
                );
            }
        }
    }

    /**
     * Handles the first project open only. openProject shows the loading splash and loads on a
     * separate thread, and cancelling the dialog exits the application.
     */
    private class StartupProjectDialogHandler implements ProjectDialog.Callback {

        String name;
        DesignerLoadingSplash splash;
        StartupLoadProjectListener listener;

        @Override
        public boolean openProject(String name) {
            if (!IgnitionDesigner.canViewProject(name)) {
                return false;
            }

            this.name = name;
            listener = new StartupLoadProjectListener();
            splash = new DesignerLoadingSplash();

            splash.setVisible(true);

            CommonUI.centerComponent(splash);
            // The name, listener and splash are assigned before the thread starts, because
            // asyncLoad reads all three.
            new Thread(asyncLoad, "Designer-Startup").start();

            EventQueue.invokeLater(
                () -> splash.indicator.startAnimation()
            );

            return true;
        }

        @Override
        public void openProjectCanceled() {
            System.exit(0);
        }

        /**
         * Mirrors load progress into the splash label. Notes are logged with the elapsed
         * milliseconds since the first note, while download throughput updates only change the
         * label.
         */
        private class StartupLoadProjectListener implements ProgressListener, GatewayInterface.GatewayThroughputMonitor {

            long start = 0L;

            private void setNote(String note, boolean shouldLog) {
                // The clock starts at the first note, so logged offsets count from the beginning
                // of the download.
                if (start == 0L) {
                    start = System.currentTimeMillis();
                }
                if (shouldLog) {
                    log.infof(
                        "%s [+%s]",
                        note,
                        System.currentTimeMillis() - start
                    );
                }
                // Loading runs off the event thread, so label updates are posted to the event
                // queue.
                EventQueue.invokeLater(
                    () -> splash.progressLabel.setText(note)
                );
            }

            public void setNote(String note) {
                setNote(note, true);
            }

            // not progressbar, so stubbed method
            public void setProgress(int val) { }

            // not progressbar, so stubbed method
            public void setProgressMax(int max) { }

            public void setIndeterminate(boolean bool) { }

            /**
             * Example: a throughput of 2048000 bytes per second divided by 1024 is 2000.0, which
             * formats as "2,000kb/s". The size is padded to six characters.
             */
            @Override
            public void onProgressUpdate(long total, double throughput) {
                // Spaces become &nbsp; so the padded size does not collapse in HTML. throughput is
                // bytes per second, and dividing by 1024 gives kb/s.
                String note =
                    String.format(
                        "<html>Downloading <tt>%6s @ %,.0fkb/s",
                        FormatUtil.formatByteSize(total),
                        throughput / 1024
                    ).replace(" ", "&nbsp;");
                setNote(note, false);
            }
        }

        /**
         * An undecorated, always-on-top window of 315 by 135 whose background image and colours
         * depend on PlatformEdition.get(). Non-edge, non-maker editions use the default branch.
         */
        private class DesignerLoadingSplash extends BrandedFrame {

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
                    case EDGE:
                        splashBackground = IconUtil.getRootIcon("designer_loading_edge.png");
                        textColor = new Color(0xE7EDF1);
                        progressbarColor = new Color(0x78D175);
                        break;
                    case MAKER:
                        splashBackground = IconUtil.getRootIcon("designer_loading_maker.png");
                        textColor = new Color(0x4D5358);
                        progressbarColor = new Color(0x65A);
                        break;
                    default:
                        splashBackground = IconUtil.getRootIcon("designer_loading.png");
                        textColor = new Color(0xF2F4F8);
                        progressbarColor = new Color(0xF7901E);
                }

                indicator = new IndeterminateIndicator(progressbarColor);
                indicator.setPreferredSize(new Dimension(25, 25));

                JLabel loadingLabel = new JLabel(BundleUtil.i18n("words.loading"));
                loadingLabel.setForeground(textColor);
                loadingLabel.setHorizontalAlignment(SwingConstants.CENTER);

                progressLabel = new JLabel();
                progressLabel.setForeground(textColor);
                progressLabel.setHorizontalAlignment(SwingConstants.CENTER);

                // Three rows with growth weights 5, 1 and 1, so the indicator row takes most of
                // the extra height, above the two text rows.
                JPanel main = new JPanel(
                    new MigLayout(
                        "fill",
                        "[]",
                        "" +
                            "[grow 5]" +
                            "[grow 1]" +
                            "[grow 1]"
                    )
                ) {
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

        /**
         * Runs on the Designer-Startup thread. It downloads the project, builds it and loads it,
         * then hides the splash on the event thread. On failure it hides the splash, shows the
         * error and reopens a project dialog with this same handler, so cancelling that dialog
         * still exits.
         */
        private Runnable asyncLoad = () -> {
            try {
                listener.setNote("Downloading...");

                GatewayConnectionManager.getInstance().getGatewayInterface().setThroughputMonitor(listener);

                RuntimeProject project = DTGatewayInterface.getInstance().loadProject(name);
                DesignableProject designableProject = new DesignerProjectTreeImpl(project);
                loadProject(designableProject, listener);

                EventQueue.invokeLater(
                    () -> {
                        // Clearing the designer's maximized bounds lets maximizing use the default
                        // screen area.
                        setMaximizedBounds(null);
                        splash.setVisible(false);
                    }
                );
            } catch (Exception e) {
                if (splash != null && splash.isVisible()) {
                    splash.setVisible(false);
                }
                ErrorUtil.showError(BundleUtil.i18n("Designer.Errors.ProjectLoad"), e);

                // save a reference for this lambda, which we need for our new ProjectDialog.Callback
                StartupProjectDialogHandler callbackReferrence = this;
                EventQueue.invokeLater(
                    () -> {
                        ProjectDialog dlg = new ProjectDialog(getModuleIds(), callbackReferrence);
                        dlg.setVisible(true);
                    }
                );
            }
        };
    }

    /**
     * Lets frames created elsewhere join the edit routing, so they become the edit target when
     * focused; a null frame is ignored.
     */
    void applyEditHandlingDockableFrameListener(DockableFrame frame) {
        if (frame != null) {
            frame.addDockableFrameListener(editHandlingFrameListener);
        }
    }
}
