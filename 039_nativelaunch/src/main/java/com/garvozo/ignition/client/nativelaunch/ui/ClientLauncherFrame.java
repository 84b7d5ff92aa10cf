/*
 * Builds and runs the undecorated launcher window that lists a gateway's launchable projects and a
 * designer button, then starts the chosen one as a separate Java process. The constructor detects
 * the operating system and bundled runtime, loads the image set, builds the header, footer and
 * project list, and then either launches a scoped target at once or shows the frame windowed or
 * fullscreen. Each launch path, whether from the designer button, a project button or a scoped
 * start, ends in runBootstrapSwing. That method saves the launch config, picks a reachable gateway
 * address and a Java executable, and assembles the command line. It then starts the process on a
 * helper thread, waits, checks the result and exits this JVM. The OS flags, runtimeExists and the
 * loaded images are shared by the frame, its project rows and the helper methods.
 */
package com.garvozo.ignition.client.nativelaunch.ui;

import com.garvozo.ignition.client.nativelaunch.ClientLauncher;
import com.garvozo.ignition.client.nativelaunch.config.ClientConfigBean;
import com.garvozo.ignition.client.nativelaunch.config.GatewayInfoBean;
import com.garvozo.ignition.client.nativelaunch.config.LaunchConfigBean;
import com.garvozo.ignition.client.nativelaunch.config.ProjectsConfigBean;
import com.garvozo.ignition.client.nativelaunch.config.ScreenBean;
import com.garvozo.ignition.client.nativelaunch.ui.component.Dragger;
import com.garvozo.ignition.client.nativelaunch.ui.component.HollowButton;
import com.garvozo.ignition.client.nativelaunch.ui.component.RolloverButton;
import com.garvozo.ignition.client.nativelaunch.ui.component.SimpleLayout;
import com.garvozo.ignition.client.nativelaunch.util.ClientLauncherUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolTip;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Frame holding the launcher UI; it creates the launch process and calls System.exit once that
 * process has been started, so it ends the launcher's life on every completed launch.
 */
public class ClientLauncherFrame extends JFrame {

    private static final long serialVersionUID = 1L;
    private static final Logger logger = Logger.getLogger(ClientLauncherFrame.class);
    
    /**
     * Compared with the gateway's platform edition by isEdge to pick the alternate image files,
     * label colors and default project icons.
     */
    private static final String EDGE_EDITION = "edge";
    
    // STATIC IMAGE VARS
    public static final String ICON_32x32_FILENAME = "/images/ProductLogo_32x32.png";
    /**
     * Classpath resource paths; each one with an "_edge" twin is chosen in loadImages according to
     * isEdge, while the close-button pair has a single variant.
     */
    private static final String BG_IMAGE = "/images/projectlaunch/Projects_Background.png";
    private static final String BG_IMAGE_EDGE = "/images/projectlaunch/Projects_Background_edge.png";
    /**
     * Loaded once at class initialisation; the path is absolute, so it resolves from the classpath
     * root whatever class performs the lookup.
     */
    private static final ImageIcon CAUTION_ICON = new ImageIcon(SplashFrame.class.getResource("/images/projectlaunch/Caution_Icon.png"));
    private static final String DESIGNER_BTN_IMAGE = "/images/projectlaunch/Designer_Button.png";
    private static final String DESIGNER_BTN_EDGE_IMAGE = "/images/projectlaunch/Designer_Button_edge.png";
    private static final String CLOSE_BTN_IMAGE = "/images/projectlaunch/Close_Button.png";
    private static final String CLOSE_BTN_FOCUS_IMAGE = "/images/projectlaunch/Close_Button_ON.png";
    private static final String LAUNCH_BTN_IMAGE = "/images/projectlaunch/Launch_Windowed_Button.png";
    private static final String LAUNCH_BTN_EDGE_IMAGE = "/images/projectlaunch/Launch_Windowed_Button_edge.png";
    private static final String LAUNCH_FULLSCREEN_BTN_IMAGE = "/images/projectlaunch/Launch_FullScreen_Button.png";
    private static final String LAUNCH_FULLSCREEN_BTN_EDGE_IMAGE = "/images/projectlaunch/Launch_FullScreen_Button_edge.png";
    private static final String LAUNCH_DROPDOWN_IMAGE = "/images/projectlaunch/Drop_Down_Arrow.png";
    private static final String LAUNCH_DROPDOWN_EDGE_IMAGE = "/images/projectlaunch/Drop_Down_Arrow_edge.png";
    private static final String LAUNCH_DROPDOWN_FOCUS_IMAGE = "/images/projectlaunch/Drop_Down_Arrow_ON.png";
    private static final String LAUNCH_DROPDOWN_FOCUS_EDGE_IMAGE = "/images/projectlaunch/Drop_Down_Arrow_ON_edge.png";
    private static final String LAUNCH_DROPDOWN_WINDOW_IMAGE = "/images/projectlaunch/Launch_Drop-Down_Windowed.png";
    private static final String LAUNCH_DROPDOWN_WINDOW_EDGE_IMAGE = "/images/projectlaunch/Launch_Drop-Down_Windowed_edge.png";
    private static final String LAUNCH_DROPDOWN_WINDOW_FOCUS_IMAGE = "/images/projectlaunch/Launch_Drop-Down_Windowed_ON.png";
    private static final String LAUNCH_DROPDOWN_WINDOW_FOCUS_EDGE_IMAGE = "/images/projectlaunch/Launch_Drop-Down_Windowed_ON_edge.png";
    private static final String LAUNCH_DROPDOWN_FULLSCREEN_IMAGE = "/images/projectlaunch/Launch_Drop-Down_FullScreen.png";
    private static final String LAUNCH_DROPDOWN_FULLSCREEN_EDGE_IMAGE = "/images/projectlaunch/Launch_Drop-Down_FullScreen_edge.png";
    private static final String LAUNCH_DROPDOWN_FULLSCREEN_FOCUS_IMAGE = "/images/projectlaunch/Launch_Drop-Down_FullScreen_ON.png";
    private static final String LAUNCH_DROPDOWN_FULLSCREEN_FOCUS_EDGE_IMAGE = "/images/projectlaunch/Launch_Drop-Down_FullScreen_ON_edge.png";
    
    /**
     * Filled by loadImages before any panel is built; a field stays null if its read fails, and
     * every painter that uses one checks for null before drawing.
     */
    private BufferedImage background;
    private BufferedImage designerBackground;
    private BufferedImage closeBtnBackground;
    private BufferedImage closeBtnFocusBackground;
    private BufferedImage dropdownBackground;
    private BufferedImage dropdownFocusBackground;
    private BufferedImage launchBtnBackground;
    private BufferedImage launchFSBtnBackground;
    private BufferedImage dropdownWindowBackground;
    private BufferedImage dropdownWindowFocusBackground;
    private BufferedImage dropdownFSBackground;
    private BufferedImage dropdownFSFocusBackground;
    
    private ResourceBundle bundle;
    /**
     * Gateway project list supplied by the caller; read for the project rows, the scoped-launch
     * lookup and the designer configuration.
     */
    private ProjectsConfigBean projects;
    /**
     * Gateway status, used for the redundant "Backup" state check and for the platform name passed
     * to shortcut creation.
     */
    private GatewayInfoBean gwStatus;
    /**
     * Only assigned when at least one project survives filtering in addProjects; otherwise it
     * stays null, which the deferred scroll reset checks for.
     */
    private JScrollPane scrollPane;
    private JPanel headerPanel;
    private JPanel footerPanel;
    /**
     * Created empty in createHeaderPanel and given the reachable gateway address each time the
     * frame is shown.
     */
    private JLabel selectedGateway;
    /**
     * These three warning labels are built in createHeaderPanel but only added to the header
     * later, depending on gateway reachability or a scoped-launch error.
     */
    private JLabel backupActive;
    private JLabel fallbackActive;
    private JLabel errorLbl;
    /**
     * Swapped into the centering panel in place of the main panel when the "Change" link is
     * clicked.
     */
    private GatewayConfigPanel gwConfigDialog;
    
    /**
     * Set once in the constructor from os.name; at most one branch of each OS switch below runs,
     * and an unrecognised OS matches none.
     */
    private boolean isWindows = false;
    private boolean isLinux = false;
    private boolean isOsx = false;
    /**
     * True when the bundled runtime directory exists in the working directory; it controls whether
     * the bundled-JRE checkboxes are shown and is the first test in shouldUseSystemJre.
     */
    private boolean runtimeExists = true;
    
    /**
     * Created in createHeaderPanel; both checkboxes stay null when the launcher runs in fullscreen
     * mode, which is why callers null-check them.
     */
    private JButton designerLaunchBtn;
    private JCheckBox designerShortcutCheckbox;
    private JCheckBox designerUseBundledJreCheckbox;
    
    /**
     * Order matters: the OS and runtime flags and the images must exist before the panels are
     * built, and the header must exist before the scoped-launch check, which writes to errorLbl
     * and headerPanel.
     */
    public ClientLauncherFrame(ResourceBundle bundle, ProjectsConfigBean _projects, final LaunchConfigBean gwConfig, GatewayInfoBean _gwStatus){
        this.bundle = bundle;
        this.projects = _projects;
        this.gwStatus = _gwStatus;
        
        // Check the operating system
        String os = System.getProperty("os.name");
        // Matching is on the lowercased name, so for example "Windows 10" sets isWindows and "Mac
        // OS X" sets isOsx.
        isWindows = os.toLowerCase().contains("windows");
        isLinux = os.toLowerCase().contains("linux");
        isOsx = os.toLowerCase().contains("os x");
        
        // The bundled runtime lives in "runtime" on Linux and in "jre" on every other OS, both
        // relative to the process working directory.
        if (isLinux) {
        	File f = new File(".", "runtime");
        	runtimeExists = f.exists();
        } else {
        	File f = new File(".", "jre");
        	runtimeExists = f.exists();
        }

        setIconImage(ClientLauncher.ICON_16x16_IMAGE);
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setTitle(bundle.getString("ClientLauncher.FrameTitle"));
        setName(bundle.getString("ClientLauncher.FrameTitle"));
        setSize(ClientLauncher.INTERIOR_SIZE);
        setResizable(false);
        // The frame has no native title bar, so moving it depends on the Dragger installed below.
        setUndecorated(true);
        
        // Must run before createFooterPanel and the project rows, because their RolloverButtons
        // receive the image fields when they are constructed.
        loadImages(isEdge(gwConfig));
        
        // Paints the background image at the origin beneath its children; if the image failed to
        // load, only the default panel background is drawn.
        final JPanel mainPanel = new JPanel(){

            private static final long serialVersionUID = 1L;

            @Override
            protected void paintComponent(Graphics graphics){
                Graphics2D g = (Graphics2D) graphics;
                
                super.paintComponent(g);
                
                if (background != null)
                    g.drawImage(background, 0, 0, this);
                
            }
            
        };
        
        mainPanel.setPreferredSize(ClientLauncher.INTERIOR_SIZE);
        mainPanel.setLayout(new MigLayout("fill, gap 0"));
        
        // The centering panel is sized to FRAME_SIZE and hosts either the main panel or the
        // gateway config panel as its single child.
        final CenteringPanel centerPanel = new CenteringPanel(bundle);
        centerPanel.setPreferredSize(ClientLauncher.FRAME_SIZE);
        centerPanel.setChildPanel(mainPanel);
        setContentPane(centerPanel);
        
        // Dragging is only wired up for the non-fullscreen launcher, where the window can be
        // moved.
        if(!gwConfig.isFullScreenMode()) {
            Dragger d = new Dragger(centerPanel);
            centerPanel.addMouseListener(d);
            centerPanel.addMouseMotionListener(d);
        }
        
        gwConfigDialog = new GatewayConfigPanel(bundle, gwConfig, mainPanel);
        
        // Besides returning the panel, this call assigns selectedGateway, the warning labels,
        // errorLbl and the designer controls used later in this constructor.
        headerPanel = createHeaderPanel(centerPanel, gwConfig);
        mainPanel.add(headerPanel, "dock north");
        
        footerPanel = createFooterPanel(gwConfig);
        mainPanel.add(footerPanel, "dock south");
        
        // Fills the centre of the main panel with the filtered project rows, or with a "no
        // projects" text when none remain.
        addProjects(mainPanel, gwConfig, projects);
        
        // Runs on every show of the frame, so the gateway label and warnings are recomputed from
        // the current reachability flags each time.
        this.addComponentListener(new ComponentAdapter(){
            
            @Override
            public void componentShown(ComponentEvent event){
                // Deferred so the header changes happen after the show event has finished
                // processing.
                SwingUtilities.invokeLater(new Runnable(){
                    
                    public void run(){
                    
                        // Determine what gw we're running against
                        if(gwConfig.isPrimaryGatewayReachable()){
                            selectedGateway.setText(gwConfig.getGatewayAddr());
                            selectedGateway.setToolTipText(gwConfig.getGatewayAddr());
                            
                        } else if(gwConfig.isBackupGatewayReachable()){
                            selectedGateway.setText(gwConfig.getGatewayBackupAddr());
                            selectedGateway.setToolTipText(gwConfig.getGatewayBackupAddr());
                            
                        } else if(gwConfig.isFallbackGatewayReachable()){
                            selectedGateway.setText(gwConfig.getGatewayFallbackAddr());
                            selectedGateway.setToolTipText(gwConfig.getGatewayFallbackAddr());
                            
                        }
                        
                        // Add the backup warning label
                        headerPanel.remove(backupActive);
                        headerPanel.remove(fallbackActive);
                        
                        // Shows the backup warning when neither primary nor fallback is reachable,
                        // for example only the backup answers, or when the gateway reports its
                        // redundant status as "Backup".
                        if((gwConfig.isPrimaryGatewayReachable() == false && gwConfig.isFallbackGatewayReachable() == false) ||
                                "Backup".equals(gwStatus.getRedundantStatus())){
                            headerPanel.add(backupActive, "gapleft 180, span 3");
                            // TODO: find alternate means to put up warning "Any projects and Designer have been hidden until you reconfigure gateway"
                            // also for fallback case
                            if (designerShortcutCheckbox != null) {
                                headerPanel.remove(designerShortcutCheckbox);
                            }
                            // The designer button is created in every mode but only added outside
                            // fullscreen, so this removal is harmless when it was never added.
                            headerPanel.remove(designerLaunchBtn);
                            if (designerUseBundledJreCheckbox != null) {
                                headerPanel.remove(designerUseBundledJreCheckbox);
                            }
                            
                        } else if (gwConfig.isFallbackGatewayReachable()) {
                            headerPanel.add(fallbackActive, "gapleft 180, span 3");
                        }
                        
                        headerPanel.repaint();
                        
                    }
                    
                });
                
            }
            
        });
        
        // check for scoped launch
        boolean useDirectLaunch = false;
        ClientConfigBean clientConfig = null;
        
        if(gwConfig.getScope() != null){
            String scope = gwConfig.getScope();
            String projectName = null;
            
            // "C" selects a client project; any other non-null scope is handled as a designer
            // launch.
            if("C".equals(scope)){
                // When the fallback gateway is reachable, the fallback project name is used
                // instead of the configured project.
                if(gwConfig.isFallbackGatewayReachable()){
                    // use the specified fallback project; connect locally w/ gwConfig.isPrimaryGatewayReachable() = false
                    // and gwConfig.isFallbackGatewayReachable() = true 
                    // if fallback project is blank, use the original project
                    String fallbackProject = gwConfig.getFallbackProject();
                    
                    // A null or empty fallback project falls back to the configured project name,
                    // tried on the local gateway.
                    if(fallbackProject == null || fallbackProject.length() == 0){
                        fallbackProject = gwConfig.getProjectName();
                        logger.warn(String.format("No local fallback project specified, trying project '%s' on local Gateway", fallbackProject));
                    } else {
                        logger.info(String.format("Using local fallback project '%s'", fallbackProject));
                    }
                    
                    projectName = fallbackProject;
                } else {
                    projectName = gwConfig.getProjectName();
                }
                
                boolean showErrorLbl = false;
                
                if(projectName != null){
                    // Takes the first client config whose project name matches exactly; a match
                    // provisionally enables the direct launch.
                    for(ClientConfigBean client : projects.getClientConfigs()){
                        if(projectName.equals(client.getProjectName())){
                            clientConfig = client;
                            useDirectLaunch = true;
                            break;
                        }
                    }
                    
                    // No matching project: the launch is not direct, and an error label naming the
                    // project is queued for the header.
                    if(clientConfig == null){
                        // project wasn't found in the gateway; abort the launch
                        logger.error(String.format("Project '%s' was not found in the Gateway! Verify that the project exists in the Gateway and that projects are launchable as per Gateway Settings -> Homepage Config", projectName));
                        showErrorLbl = true;
                        errorLbl.setText(String.format(bundle.getString("ProjectFrame.HeaderPanel.ProjectNotFoundLabel"), projectName));
                        
                    } else if("Full Screen".equals(clientConfig.getDefaultLaunchMode()) || clientConfig.isFullscreenModeAvailable()) {
                        
                    } else if(gwConfig.isFullScreenMode()){
                        // project exists and original launcher is fullscreen
                        // check to make sure the project has fullscreen enabled
                        useDirectLaunch = false;
                        logger.error("Client Launcher is running in fullscreen mode, and fullscreen mode is not available as per the project settings. The project cannot be launched.");
                        showErrorLbl = true;
                        errorLbl.setText(String.format(bundle.getString("ProjectFrame.HeaderPanel.ProjectIncompatibleLaunchMode"), projectName));
                    }
                    
                } else {
                    // With no project name the list is shown normally, with only a log entry and
                    // no header label.
                    logger.error("No project name was specified! The project name is required when launching with Client scope.");
                }
                
                // The label is placed under the gateway row, in the same column offset as the
                // warning labels.
                if(showErrorLbl){
                    headerPanel.add(errorLbl, "gapleft 180, span 3, wrap");
                }
            
            } else {
                // Designer launch
                clientConfig = projects.getDesignerConfig();
                
                if(clientConfig == null){
                    logger.error(String.format("Designer launch configuration was not found in the Gateway!"));
                } else {
                    useDirectLaunch = true;
                }
            }
        }
        
        // if scoped launch; run directly to project/designer
        if(useDirectLaunch){
            runBootstrapSwing(gwConfig, clientConfig, gwConfig.isFullScreenMode());
            // fullscreen launch
        } else if("fullscreen".equals(gwConfig.getWindowMode())){
            // Fullscreen window mode covers the chosen screen's bounds, and it also uses exclusive
            // fullscreen on that screen when the screen info asks for it.
            ScreenBean screenInfo = gwConfig.getScreenInfo();
            this.setBounds(screenInfo.getScreenBounds());
            this.setMaximizedBounds(screenInfo.getScreenBounds());
            
            setVisible(true);
            
            if (gwConfig.getScreenInfo().isExclusiveFullscreen()) {
                gwConfig.getScreenInfo().getScreen().setFullScreenWindow(this);
            }
            
            // normal launch
        } else {
            // Normal mode packs to the preferred sizes, shows the frame, then centres it on the
            // configured screen.
            pack();
            setVisible(true);
            ClientLauncherUtil.centerComponent(this, gwConfig.getScreenInfo());
        }
        
        // Deferred until after layout, so the project list opens scrolled to its first row.
        SwingUtilities.invokeLater(new Runnable(){
            public void run(){
                if(scrollPane != null) // the scroll pane only exists when projects are listed
                    scrollPane.getViewport().setViewPosition(new Point(0, 0));
            }
        });
    
    }
    
    /**
     * Reads each image from the classpath, choosing the edge or standard file per image; an
     * IOException is logged and leaves that field null, and the next image is still attempted.
     */
    private void loadImages(boolean isEdge){
        // Background image
        String bgImage = isEdge ? BG_IMAGE_EDGE : BG_IMAGE;
        InputStream resourceStream = this.getClass().getResourceAsStream(bgImage);
        assert resourceStream != null;
        try{
            background = ImageIO.read(resourceStream);
        } catch (IOException e){
            logger.error("IOException thrown when reading " + bgImage, e);
        }
        
        // Designer Button image
        String designerBtn = isEdge ? DESIGNER_BTN_EDGE_IMAGE : DESIGNER_BTN_IMAGE;
        // The designer button artwork is painted by the designer button's paintComponent behind
        // its text.
        resourceStream = this.getClass().getResourceAsStream(designerBtn);
        assert resourceStream != null;
        try{
            designerBackground = ImageIO.read(resourceStream);
        } catch (IOException e){
            logger.error("IOException thrown when reading " + designerBtn, e);
        }
        
        // Close Button images
        resourceStream = this.getClass().getResourceAsStream(CLOSE_BTN_IMAGE);
        assert resourceStream != null;
        try{
            closeBtnBackground = ImageIO.read(resourceStream);
        } catch (IOException e){
            logger.error("IOException thrown when reading " + CLOSE_BTN_IMAGE, e);
        }
        resourceStream = this.getClass().getResourceAsStream(CLOSE_BTN_FOCUS_IMAGE);
        assert resourceStream != null;
        try{
            closeBtnFocusBackground = ImageIO.read(resourceStream);
        } catch (IOException e){
            logger.error("IOException thrown when reading " + CLOSE_BTN_FOCUS_IMAGE, e);
        }

        // Launch Button image
        String launchBtn = isEdge ? LAUNCH_BTN_EDGE_IMAGE : LAUNCH_BTN_IMAGE;
        resourceStream = this.getClass().getResourceAsStream(launchBtn);
        assert resourceStream != null;
        try{
            launchBtnBackground = ImageIO.read(resourceStream);
        } catch (IOException e){
            logger.error("IOException thrown when reading " + launchBtn, e);
        }
        
        // Launch Fullscreen Button image
        String launchFSBtn = isEdge ? LAUNCH_FULLSCREEN_BTN_EDGE_IMAGE : LAUNCH_FULLSCREEN_BTN_IMAGE;
        resourceStream = this.getClass().getResourceAsStream(launchFSBtn);
        assert resourceStream != null;
        try{
            launchFSBtnBackground = ImageIO.read(resourceStream);
        } catch (IOException e){
            logger.error("IOException thrown when reading " + launchFSBtn, e);
        }
        
        // Dropdown Button images
        String dropdownImg = isEdge ? LAUNCH_DROPDOWN_EDGE_IMAGE : LAUNCH_DROPDOWN_IMAGE;
        resourceStream = this.getClass().getResourceAsStream(dropdownImg);
        assert resourceStream != null;
        try{
            dropdownBackground = ImageIO.read(resourceStream);
        } catch (IOException e){
        	logger.error("IOException thrown when reading " + dropdownImg, e);
        }
        
        String dropdownFocusImg = isEdge ? LAUNCH_DROPDOWN_FOCUS_EDGE_IMAGE : LAUNCH_DROPDOWN_FOCUS_IMAGE;
        resourceStream = this.getClass().getResourceAsStream(dropdownFocusImg);
        assert resourceStream != null;
        try{
            dropdownFocusBackground = ImageIO.read(resourceStream);
        } catch (IOException e){
        	logger.error("IOException thrown when reading " + dropdownFocusImg, e);
        }
        
        // The two launch-mode entries of each row's popup menu each use a normal image and a focus
        // image.
        String dropdownWindowImg = isEdge ? LAUNCH_DROPDOWN_WINDOW_EDGE_IMAGE : LAUNCH_DROPDOWN_WINDOW_IMAGE;
        resourceStream = this.getClass().getResourceAsStream(dropdownWindowImg);
        assert resourceStream != null;
        try{
            dropdownWindowBackground = ImageIO.read(resourceStream);
        } catch (IOException e){
        	logger.error("IOException thrown when reading " + dropdownWindowImg, e);
        }
        
        String dropdownWinFocusImg = isEdge ? LAUNCH_DROPDOWN_WINDOW_FOCUS_EDGE_IMAGE : LAUNCH_DROPDOWN_WINDOW_FOCUS_IMAGE;
        resourceStream = this.getClass().getResourceAsStream(dropdownWinFocusImg);
        assert resourceStream != null;
        try{
            dropdownWindowFocusBackground = ImageIO.read(resourceStream);
        } catch (IOException e){
        	logger.error("IOException thrown when reading " + dropdownWinFocusImg, e);
        }
        
        String dropdownFSImg = isEdge ? LAUNCH_DROPDOWN_FULLSCREEN_EDGE_IMAGE : LAUNCH_DROPDOWN_FULLSCREEN_IMAGE;
        resourceStream = this.getClass().getResourceAsStream(dropdownFSImg);
        assert resourceStream != null;
        try{
            dropdownFSBackground = ImageIO.read(resourceStream);
        } catch (IOException e){
        	logger.error("IOException thrown when reading " + dropdownFSImg, e);
        }
        
        String dropdownFSFocusImg = isEdge ? LAUNCH_DROPDOWN_FULLSCREEN_FOCUS_EDGE_IMAGE : LAUNCH_DROPDOWN_FULLSCREEN_FOCUS_IMAGE;
        resourceStream = this.getClass().getResourceAsStream(dropdownFSFocusImg);
        assert resourceStream != null;
        try{
            dropdownFSFocusBackground = ImageIO.read(resourceStream);
        } catch (IOException e){
        	logger.error("IOException thrown when reading " + dropdownFSFocusImg, e);
        }
        
    }
    
    /**
     * Besides returning the panel, this assigns the selectedGateway, backupActive, fallbackActive,
     * errorLbl and designer control fields that the constructor and the show listener rely on.
     */
    private JPanel createHeaderPanel(final CenteringPanel centerPanel, final LaunchConfigBean gwConfig){
        // Header Panel
        JPanel headerPanel = new JPanel();
        headerPanel.setOpaque(false);
        headerPanel.setLayout(new MigLayout(""));
        headerPanel.setMinimumSize(new Dimension(750, 150));
        
        
        
        // Gateway Label
        final JLabel selectedGatewayLbl = new JLabel(bundle.getString("ProjectFrame.HeaderPanel.GatewayLabel"));
        // Edge editions use a separate bundle color key; the same pattern is applied to the
        // "Change" link below.
        String gwLblStr = isEdge(gwConfig) ? "ProjectFrame.GatewayLabelColor.Edge" : "ProjectFrame.GatewayLabelColor";
        selectedGatewayLbl.setForeground(ClientLauncherUtil.bundleColor(bundle, gwLblStr));
        headerPanel.add(selectedGatewayLbl, "gaptop 70, gapleft 180");
        
        
        
        // Selected gateway
        selectedGateway = new JLabel(){

            private static final long serialVersionUID = 1L;

            @Override
            public JToolTip createToolTip(){
                return ClientLauncherUtil.createLauncherToolTip(bundle);
            }
            
        };
        
        selectedGateway.setForeground(ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.URLColor"));
        // MigLayout "width ::200" caps the address label at 200 pixels; the tooltip carries the
        // full text.
        headerPanel.add(selectedGateway, "width ::200");
        
        
        
        // "Change Gateway" Link
        HollowButton gatewayConfigBtn = new HollowButton(bundle.getString("ProjectFrame.HeaderPanel.ChangeLink"));
        gatewayConfigBtn.setFont(ClientLauncher.FONT_10_BOLD);
        String changeGWStr = isEdge(gwConfig) ? "ProjectFrame.HeaderPanel.ChangeLinkColor.Edge" : "ProjectFrame.HeaderPanel.ChangeLinkColor";
        gatewayConfigBtn.setForeground(ClientLauncherUtil.bundleColor(bundle, changeGWStr));
        
        // Replaces the main panel with the gateway config panel inside the same centering panel
        // and then opens it.
        gatewayConfigBtn.addActionListener(new ActionListener(){

            public void actionPerformed(ActionEvent e){
                centerPanel.setChildPanel(gwConfigDialog);
                gwConfigDialog.onOpen(null);
                gwConfigDialog.setVisible(true);
                
            }
            
        });
        // "wrap" ends the first header row, so the warning and error labels added later start on
        // the next row.
        headerPanel.add(gatewayConfigBtn, "wrap");
        
        
        
        // Backup Connection Active label
        backupActive = new JLabel(bundle.getString("ProjectFrame.HeaderPanel.BackupWarningLabel"));
        backupActive.setFont(ClientLauncher.FONT_10_BOLD);
        backupActive.setIcon(CAUTION_ICON);
        backupActive.setForeground(ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.ErrorLabelColor"));
        
        fallbackActive = new JLabel(bundle.getString("ProjectFrame.HeaderPanel.LocalFallbackWarningLabel"));
        fallbackActive.setFont(ClientLauncher.FONT_10_BOLD);
        fallbackActive.setIcon(CAUTION_ICON);
        fallbackActive.setForeground(ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.ErrorLabelColor"));
        
        // Text is filled in by the scoped-launch check, which also adds the label only on an
        // error.
        errorLbl = new JLabel();
        errorLbl.setFont(ClientLauncher.FONT_10_BOLD);
        errorLbl.setIcon(CAUTION_ICON);
        errorLbl.setForeground(ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.ErrorLabelColor"));
        
        
        
        // Designer Launch Button
        designerLaunchBtn = new JButton(bundle.getString("ProjectFrame.HeaderPanel.DesignerLaunch")){

            private static final long serialVersionUID = 1L;
            
            String firstWord;
            String secondWord;
            
            @Override
            protected void paintComponent(Graphics graphics){
                
                // The text is split once on the first paint and cached, so a later setText is not
                // reflected in what is drawn.
                if (firstWord == null) {
                    String[] designerStr = this.getText().split("\n");
                    firstWord = designerStr[0];
                    // Only an exact two-part split sets the second line; with three or more parts,
                    // only the first part is drawn.
                    if (designerStr.length == 2) {
                        secondWord = designerStr[1];
                    }
                }

                Graphics2D g = (Graphics2D) graphics;
                
                super.paintComponent(g);
                
                if (designerBackground != null) {
                    g.drawImage(designerBackground, 0, 0, this);
                }
                
                g.setColor(ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.Button.FontColor"));
                
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                
                // One line is drawn at y 30, centred in the 51-pixel-high button; two lines go at
                // y 23 and 39.
                if (secondWord == null) {
                    g.drawString(firstWord, 10, 30);
                } else {
                    g.drawString(firstWord, 10, 23);
                    g.drawString(secondWord, 10, 39);
                }
                
            }
            
        };
        designerLaunchBtn.setBorder(BorderFactory.createEmptyBorder());
        
        // Creates a designer shortcut for the current OS when the checkbox exists and is ticked,
        // then launches the designer windowed.
        designerLaunchBtn.addActionListener(new ActionListener(){
            
            public void actionPerformed(ActionEvent event){
                ClientConfigBean designerConfig = projects.getDesignerConfig();
                String platformName = gwStatus.getPlatformName();
                
                if (designerShortcutCheckbox != null && designerShortcutCheckbox.isSelected()){
                    if (isWindows) {
                        ClientLauncherUtil.createWindowsShortcut(platformName, gwConfig, designerConfig, false, runtimeExists);
                        
                    } else if (isLinux) {
                        ClientLauncherUtil.createLinuxShortcut(platformName, gwConfig, designerConfig, false, runtimeExists);
                        
                    } else if (isOsx) {
                        // On macOS a shortcut needs the enclosing .app bundle path; without one,
                        // only a warning is logged and the launch still proceeds.
                        String appPath = getOsxAppPath();
                        if (appPath == null) {
                        	logger.warn("This application is not being run from an .app. Shortcuts will not be created");
                        } else {
                        	try {
								ClientLauncherUtil.createOsxApp(platformName, appPath, gwConfig, designerConfig, false, runtimeExists);
							} catch (IOException e) {
								logger.error("IOException thrown when creating OSX App for Desktop", e);
							}
                        }
                    }
                }
                
                // The designer is always launched with fullscreen false, whatever the launcher's
                // own mode is.
                runBootstrapSwing(gwConfig, designerConfig, false);
                
            }
            
        });
        
        // Shortcut checkbox
        if(!gwConfig.isFullScreenMode()){
            
            // Absolute placement at x 590, y 30 with a fixed 126 by 51 size; the "id" lets the
            // checkboxes below be positioned relative to the button.
            headerPanel.add(designerLaunchBtn, "id designerLaunchBtn, pos 590 30, w 126!, h 51!");
            
            designerShortcutCheckbox = new JCheckBox(bundle.getString("ProjectFrame.ProjectsPanel.DesktopShortcutLabel"));
            designerShortcutCheckbox.setFont(ClientLauncher.FONT_10_BOLD);
            designerShortcutCheckbox.setOpaque(false);
            designerShortcutCheckbox.setFocusable(false);
            designerShortcutCheckbox.setForeground(ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.BGColor"));
            // The shortcut box starts ticked unless "Designer" is in the config's
            // disabled-shortcut list.
            if (!gwConfig.getDisabledShortcuts().contains("Designer")) {
            	designerShortcutCheckbox.setSelected(true);
            } else {
            	designerShortcutCheckbox.setSelected(false);
            }
            
            // Placed 5 pixels left of and 55 pixels below the button's top edge; the JRE box below
            // sits 20 pixels lower still.
            headerPanel.add(designerShortcutCheckbox, "pos designerLaunchBtn.x-5 designerLaunchBtn.y+55");
            
            // Use bundled JRE checkbox
            designerUseBundledJreCheckbox = new JCheckBox(bundle.getString("ProjectFrame.HeaderPanel.BundledJreCheckbox"));
            designerUseBundledJreCheckbox.setFont(ClientLauncher.FONT_10_BOLD);
            designerUseBundledJreCheckbox.setOpaque(false);
            designerUseBundledJreCheckbox.setFocusable(false);
            designerUseBundledJreCheckbox.setForeground(ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.BGColor"));
            
            // Ticked means use the bundled JRE, so it starts unticked only when "Designer" is
            // listed as using the system JRE.
            designerUseBundledJreCheckbox.setSelected(!gwConfig.getUseSystemJre().contains("Designer"));
            
            // Without a bundled runtime the box is created but never shown, since
            // shouldUseSystemJre then always picks the system JRE.
            if (runtimeExists) {
            	headerPanel.add(designerUseBundledJreCheckbox, "pos designerLaunchBtn.x-5 designerLaunchBtn.y+75");
            }
            
            
            
            // Toggling updates the disabled-shortcut list and saves the launch config right away,
            // on a later event-queue turn.
            designerShortcutCheckbox.addActionListener(new ActionListener(){
                
                public void actionPerformed(ActionEvent event){
                    JCheckBox checkbox = (JCheckBox) event.getSource();
                    if (checkbox.isSelected()) {
                    	gwConfig.removeDisabledShortcut("Designer");
                    } else {
                    	gwConfig.addDisabledShortcut("Designer");
                    }
                    
                    SwingUtilities.invokeLater(new Runnable(){
                    	
                        public void run(){                        	
                        	ClientLauncherUtil.saveLaunchConfig(gwConfig);                        	
                        }
                        
                    });
                }
                
            });
            
            // Only changes the in-memory config; it reaches disk when runBootstrapSwing saves the
            // config at launch.
            designerUseBundledJreCheckbox.addActionListener(new ActionListener(){

				public void actionPerformed(ActionEvent e) {
					if (!designerUseBundledJreCheckbox.isSelected()) {
						gwConfig.addUseSystemJre("Designer");
					} else {
						gwConfig.removeUseSystemJre("Designer");
					}
				}
            	
            });
        }
        
        return headerPanel;
    }
    
    private JPanel createFooterPanel(LaunchConfigBean gwConfig){
        // Footer Panel
        JPanel footerPanel = new JPanel();
        footerPanel.setOpaque(false);
        // SimpleLayout is given a 750 by 80 area, and the children below set explicit bounds
        // within it.
        footerPanel.setLayout(new SimpleLayout(750, 80));
        
        RolloverButton exitBtn = new RolloverButton(bundle, closeBtnBackground, closeBtnFocusBackground, bundle.getString("ProjectFrame.FooterPanel.CloseButton"));
        
        exitBtn.setBorder(BorderFactory.createEmptyBorder());
        exitBtn.setBounds(650,33,72,22);
        
        exitBtn.addActionListener(new ActionListener(){
            
            public void actionPerformed(ActionEvent event){
                System.exit(0);
            }
            
        });
        
        // The close button is created in every case but only added when the config asks for it.
        if(gwConfig.showCloseButton()){
            footerPanel.add(exitBtn);
        }
        
        // A bundle version of "dev" is shown as "(dev version)"; for example "8.1.0" becomes
        // "v8.1.0".
        String version = bundle.getString("ClientLauncher.version");
        if("dev".equals(version)) {
            version = "(dev version)";
        } else {
            version = "v" + version;
        }
        
        Calendar now = Calendar.getInstance();
        String copyrightText = String.format(bundle.getString("ClientLauncher.Copyright"), version, now.get(Calendar.YEAR));
        
        JTextArea copyrightLbl = new JTextArea(copyrightText);
        copyrightLbl.setForeground(ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.Button.FontColor"));
        copyrightLbl.setFont(ClientLauncher.FONT_10_BOLD);
        copyrightLbl.setBounds(33,25,350,40);
        copyrightLbl.setWrapStyleWord(true);
        copyrightLbl.setLineWrap(true);
        copyrightLbl.setOpaque(false);
        copyrightLbl.setEditable(false);
        footerPanel.add(copyrightLbl, "growy");
        
        return footerPanel;
    }
    
    /**
     * Lists projects after filtering out hidden ones and, in a fullscreen launcher, those that
     * cannot run fullscreen.
     */
    private void addProjects(JPanel mainPanel, LaunchConfigBean gwConfig, ProjectsConfigBean projects){
        
        // Launch projects panel
        JPanel projectsPanel = new JPanel(new MigLayout("fillx, insets 0"));
        projectsPanel.setBackground(ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.BGColor"));
        
        mainPanel.add(projectsPanel, "grow");
        
        // Launch projects label
        JLabel launchTitleLbl = new JLabel(bundle.getString("ProjectFrame.ProjectsPanel.Title"));
        launchTitleLbl.setFont(ClientLauncher.FONT_15_BOLD);
        launchTitleLbl.setForeground(ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.ListTitleColor"));
        
        projectsPanel.add(launchTitleLbl, "gapbefore 15, gaptop 15, gapbottom 15, alignytop, wrap");
        
        // Copies the gateway's list so that the filtering below leaves the config bean's own list
        // untouched.
        List<ClientConfigBean> projectList = new ArrayList<ClientConfigBean>();
        projectList.addAll(projects.getClientConfigs());
        
        List<ClientConfigBean> filteredProjectList = new ArrayList<ClientConfigBean>();
        
        for(int i = 0; i < projectList.size(); i++){
            ClientConfigBean project = projectList.get(i);
            
            String defaultLaunchMode = project.getDefaultLaunchMode();
            
            boolean fullscreenModeAvailable = project.isFullscreenModeAvailable();
            
            // filter out any projects that have an incompatible launch mode w/ fullscreen client
            if((gwConfig.isFullScreenMode() == false) ||
                    (gwConfig.isFullScreenMode() && ("Full Screen".equals(defaultLaunchMode) || fullscreenModeAvailable))){
                
                // and remove any hidden projects
                if(project.isHidden() == false){
                    filteredProjectList.add(project);
                }
            }
        }
        
        // With nothing left, a wrapped text replaces the list and scrollPane stays null.
        if (filteredProjectList.size() == 0) {
            JTextArea emptyLabel = new JTextArea(bundle.getString("ProjectFrame.HeaderPanel.NoProjects"));
            emptyLabel.setWrapStyleWord(true);
            emptyLabel.setLineWrap(true);
            projectsPanel.add(emptyLabel, "gapleft 15, grow");
            
        } else {
            final JPanel scrollPanePanel = new JPanel(new MigLayout("fill, insets 0"));
            scrollPane = new JScrollPane(scrollPanePanel);
            scrollPanePanel.setBackground(ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.BGColor"));
            // Removing the horizontal scroll bar leaves rows to wrap within the visible width.
            scrollPane.setHorizontalScrollBar(null);
            scrollPane.setBorder(BorderFactory.createEmptyBorder());
            
            for(int i = 0; i < filteredProjectList.size(); i++){
                ClientConfigBean project = filteredProjectList.get(i);
                ProjectPanel projectPanel = new ProjectPanel(gwConfig, project, gwStatus);
                // alternate the row colors
                if(i % 2 == 0){
                    projectPanel.setBackground(ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.RowColor"));
                } else {
                    projectPanel.setBackground(ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.RowAltColor"));
                }
                
                scrollPanePanel.add(projectPanel, "wrap, gapbottom 15, growx");
            }
            
            projectsPanel.add(scrollPane, "grow");
        }
    }
    
    /**
     * Builds and starts the launch command, waits five seconds, then exits this JVM with 0 or 1
     * depending on the child process; the only normal return is when no system Java is found.
     */
    private void runBootstrapSwing(LaunchConfigBean gwConfig, ClientConfigBean clientConfig, boolean fullscreen){
        
        // Saving first persists any in-memory changes, such as the bundled-JRE checkbox choices,
        // before the process starts.
        ClientLauncherUtil.saveLaunchConfig(gwConfig);
        
        String useableGWAddr = null;
        
        // Uses the same primary, backup, fallback precedence as the header label; with none
        // reachable, the launcher exits with status 1.
        if(gwConfig.isPrimaryGatewayReachable()){
            useableGWAddr = gwConfig.getGatewayAddr();
            
        } else if(gwConfig.isBackupGatewayReachable()){
            useableGWAddr = gwConfig.getGatewayBackupAddr();
            
        } else if(gwConfig.isFallbackGatewayReachable()){
            useableGWAddr = gwConfig.getGatewayFallbackAddr();
            
        } else {
            logger.fatal("runBootstrapSwing: no running Gateway is available");
            System.exit(1);
        }
        
        boolean usingDefaultPort = false;
        // If no port is specified, the default ports are added below
        if (!useableGWAddr.contains(":")) {
        	usingDefaultPort = true;
        }
        
        // the gateway serves at its root: an address without a port gets the default ports only
        if(!useableGWAddr.endsWith("/main")){
        	if (usingDefaultPort) {
        		useableGWAddr = useableGWAddr + ":80:443";
        	}
        } else {
        	if (usingDefaultPort) {
        		useableGWAddr = useableGWAddr.replace("/main", ":80:443/main");
        	}
        }
        
        List<String> params = new ArrayList<String>();
        

        // Empty or null heap settings default to 64M initial and 256M maximum.
        String initialHeapSize = clientConfig.getInitialHeapSize();
        if (initialHeapSize == null || initialHeapSize.length() == 0) {
        	initialHeapSize = "64M";
        }
        
        String maxHeapSize = clientConfig.getMaxHeapSize();
        if (maxHeapSize == null || maxHeapSize.length() == 0) {
        	maxHeapSize = "256M";
        }
        
        // By default the child runs on the same Java installation as this launcher.
        String javaExec = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        if (shouldUseSystemJre(gwConfig,clientConfig)) {
        	javaExec = javaExecutableFinder();
        	
        	// With no usable system Java, the user is told and the method returns without
        	// launching or exiting.
        	if (javaExec == null) {
        		JOptionPane.showMessageDialog(this, "No Java executable was found, launch has been aborted", "Launch error", JOptionPane.ERROR_MESSAGE);
        		return;
        	}
        }
        // Non-Windows commands start with nohup; on Windows ".exe" is appended, which also
        // completes the extension-less path that javaExecTest returns.
        if(!isWindows){
        	params.add("nohup");
        } else {
        	javaExec += ".exe";
        }
        params.add(javaExec);
        params.add("-classpath");
        // The data folder is concatenated directly, so it must already end with a separator.
        params.add(gwConfig.getDataFolder() + "launchclient.jar");
        params.add("-Djavaws.sr.gateway.addr.0=" + useableGWAddr); 
        // These system properties pass the gateway address, scope, launch timestamp, main class
        // and platform edition to the child launcher.
        params.add("-Djavaws.sr.scope=" + clientConfig.getScope());
        params.add("-Djavaws.sr.launchts=" + clientConfig.getLaunchTimestamp());
        params.add("-Djavaws.sr.main=" + clientConfig.getMainClass());
        params.add("-Djavaws.sr.platform.edition=" + gwConfig.getPlatformEdition());
  
        params.add("-Xms" + initialHeapSize);
        
        params.add("-Xmx" + maxHeapSize);
        
        // check for jvm args
        String jvmArgs = clientConfig.getJvmArgs();
        if(jvmArgs != null && jvmArgs.length() > 0){
            String[] splitArgs = jvmArgs.split(" ");
            for(String element : splitArgs){
                params.add(element);
            }
        }
        
        // On macOS the dock label is "Designer" for designer scope and the project name otherwise.
        if (isOsx) {
        	if ("D".equals(clientConfig.getScope())) {
            	params.add("-Xdock:name=Designer");
        	} else {
        		params.add("-Xdock:name=" + clientConfig.getProjectName());
        	}
        }
        
        // Optional sun.java2D settings
        if(clientConfig.getSunJava2Dd3d() != null)
            params.add("-Dsun.java2d.d3d=" + clientConfig.getSunJava2Dd3d());
        
        if(clientConfig.getSunJava2DnodDraw() != null)
            params.add("-Dsun.java2d.noddraw=" + clientConfig.getSunJava2DnodDraw());
            
        // Client scope passes the project name and a screen: the launcher's screen index in
        // fullscreen mode, otherwise the project's configured screen.
        if("C".equals(clientConfig.getScope())){
            params.add("-Djavaws.sr.project=" + clientConfig.getProjectName());
            
            if(gwConfig.isFullScreenMode()){
                params.add("-Djavaws.sr.screen=" + gwConfig.getScreenIndex());
            } else {
                params.add("-Djavaws.sr.screen=" + clientConfig.getScreen());
            }
            
        } else { // Designer
            // Designer launches get the SSO flag only when the launch config allows designer
            // single sign-on.
            if(gwConfig.allowDesignerSso()) {
                params.add("-Djavaws.ignition.sso=true");
            }
            
        }
        
        // Extra arguments from the launch config are appended after the generated ones and before
        // the main class name.
        if(gwConfig.getOtherArgs().size() > 0){
            params.addAll(gwConfig.getOtherArgs());
        }
        
        // main class called depends on whether it's fullscreen or not
        if(fullscreen){
            params.add("com.garvozo.ignition.client.launch.BootstrapSwingFS");
        } else {
            params.add("com.garvozo.ignition.client.launch.BootstrapSwing");
        }
        
        // non-Windows launches end with an &
        if (!isWindows) {
        	params.add("&");
        }
        
        // Builds the argument array for exec, along with a space-joined copy that is only used for
        // logging.
        String[] paramArr = new String[params.size()];
        StringBuffer buffer = new StringBuffer();
        
        for(int i = 0; i < params.size(); i++){
            buffer.append(params.get(i));
            buffer.append(" ");
            paramArr[i] = params.get(i);
            
            logger.debug(paramArr[i]);
        }
        
        String finishedParams = buffer.toString();
        
        logger.info("Using java executable " + javaExec);
        logger.info("Starting Java with the following parameters:" + finishedParams);
        
        // call exec in a new thread and get a Process to see if it succeeds
    	ExecRunnable exec = new ExecRunnable(paramArr);
    	exec.start();
    	
    	 // return fullscreen mode to regular mode after launch
        if (gwConfig.isFullScreenMode() && gwConfig.getScreenInfo().isExclusiveFullscreen()) {
            gwConfig.getScreenInfo().getScreen().setFullScreenWindow(null);
        }
        
        setVisible(false);
       
        try{
        	// wait 5 seconds for the Java process to launch
			Thread.sleep(5000);
		} catch (InterruptedException ie){
			ie.printStackTrace();
		}
        
        // Null when exec has not completed or threw an IOException, and in that case the launcher
        // exits with status 1.
        Process p = exec.getProcess();
        
        if (p == null) {
        	// the Java process could not be started at all
        	logger.error("Java process launch failed: the process could not be started");
        	System.exit(1);
        }
        
        // Stays -1 when exitValue throws because the child is still running.
        int exitValue = -1;
        
        try{
        	exitValue = p.exitValue();
        } catch (IllegalThreadStateException itse) {
        	// process is still running
        }
        
        // A positive exit code logs the child's error stream and exits with 1; any other value,
        // including -1 for a still-running child, exits with 0.
        if(exitValue > 0){
        	// Java executable failed
			InputStream is = p.getErrorStream();
			try{
				String result = IOUtils.toString(is);
				logger.error(String.format("Java process launch failed with error code %s: %s", p.exitValue(), result));
			} catch (IOException ioe) {
				logger.error(String.format("Java process launch failed with error code %s: no other information is available", p.exitValue()));
			} finally {
			    IOUtils.closeQuietly(is);
			}
			
        	System.exit(1);
        } else {
        	// Java executable was okay
            System.exit(0);
        }
    }
    
    
    
    /**
     * One row of the project list, showing an icon, title, description, launch button, optional
     * launch-mode dropdown and the shortcut and bundled-JRE checkboxes.
     */
    private class ProjectPanel extends JPanel {
        
        private static final long serialVersionUID = 1L;
        
        /**
         * Icons larger than 32 pixels in either direction are scaled down to fit within 32 by 32.
         */
        private static final int maxIconWidth = 32;
        private static final int maxIconHeight = 32;
        
        private ClientConfigBean clientConfig;
        private LaunchConfigBean gwConfig;
        private GatewayInfoBean gwStatus;
        private JCheckBox addDesktopShortcut;
        private JCheckBox useBundledJre;
        
        /**
         * Reads the outer frame's bundle, images, runtimeExists and OS flags, so rows can only be
         * built after the frame has loaded its images.
         */
        private ProjectPanel(final LaunchConfigBean gwConfig, final ClientConfigBean clientConfig, final GatewayInfoBean gwStatus){
            
            this.gwConfig = gwConfig;
            this.clientConfig = clientConfig;
            this.gwStatus = gwStatus;
            
            // With a bundled runtime, the third row is fixed at 20 pixels to leave room for the
            // JRE checkbox below the shortcut checkbox.
            if (runtimeExists) {
            	this.setLayout(new MigLayout("fillx", "[]20[]push[]60", "20[]10[20!][20!]"));
            } else {
            	this.setLayout(new MigLayout("fillx", "[]20[]push[]60", "20[]20[20!][]"));
            }
            
            // Image icon
            ImageIcon projectIcon = null;
            
            // The project image path is resolved under the data folder's "images" directory, with
            // "/" converted to the platform separator.
            if(clientConfig.getImagepath() != null){
                
                String imageFilePath = gwConfig.getDataFolder() + "images" + File.separator + clientConfig.getImagepath().replace("/", File.separator);
                projectIcon = getScaledImageIcon(imageFilePath);
                
                
            } else {
                // Projects without an image get the 32x32 product icon, using the edge variant for
                // edge editions.
                projectIcon = isEdge(gwConfig) ? ClientLauncher.ICON_32x32_EDGE_IMAGE : ClientLauncher.ICON_32x32_IMAGE;
            }
            
            JLabel imageLabel = new JLabel(projectIcon);
            imageLabel.setPreferredSize(new Dimension(32, 32));
            // The icon spans the title and description rows and stays top-aligned.
            this.add(imageLabel, "aligny top, spany 2");
            
            // Project title
            JLabel projectTitleLbl = new JLabel();
            projectTitleLbl.setText(clientConfig.getTitle());
            projectTitleLbl.setFont(ClientLauncher.FONT_15_BOLD);
            projectTitleLbl.setForeground(ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.ListTitleColor"));
            this.add(projectTitleLbl);

            
            // Shortcut checkbox
            addDesktopShortcut = new JCheckBox(bundle.getString("ProjectFrame.ProjectsPanel.DesktopShortcutLabel"));
            addDesktopShortcut.setFont(ClientLauncher.FONT_10_BOLD);
            addDesktopShortcut.setForeground(ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.Button.DarkFontColor"));
            addDesktopShortcut.setOpaque(false);
            // Ticked unless the project name is in the disabled-shortcut list, matching the
            // designer's "Designer" entry.
            if (!gwConfig.getDisabledShortcuts().contains(clientConfig.getProjectName())) {
            	addDesktopShortcut.setSelected(true);
            } else {
            	addDesktopShortcut.setSelected(false);
            }
            
            // Same as the designer checkbox: updates the list for this project and saves the
            // config on a later event-queue turn.
            addDesktopShortcut.addActionListener(new ActionListener(){

                public void actionPerformed(ActionEvent event){
                	JCheckBox checkbox = (JCheckBox) event.getSource();
                	if (checkbox.isSelected()) {
                		gwConfig.removeDisabledShortcut(clientConfig.getProjectName());
                	} else {
                		gwConfig.addDisabledShortcut(clientConfig.getProjectName());
                	}
                    
                    SwingUtilities.invokeLater(new Runnable(){
                        
                        public void run(){                            
                            ClientLauncherUtil.saveLaunchConfig(gwConfig);
                        }
                        
                    });
                }
                
            });
            
            useBundledJre = new JCheckBox(bundle.getString("ProjectFrame.HeaderPanel.BundledJreCheckbox"));
            useBundledJre.setFont(ClientLauncher.FONT_10_BOLD);
            useBundledJre.setForeground(ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.Button.DarkFontColor"));
            useBundledJre.setOpaque(false);
            // Ticked unless the project is listed as using the system JRE.
            if (!gwConfig.getUseSystemJre().contains(clientConfig.getProjectName())) {
            	useBundledJre.setSelected(true);
            } else {
            	useBundledJre.setSelected(false);
            }
            
            // Only changes the in-memory list; the config is written when runBootstrapSwing saves
            // it at launch.
            useBundledJre.addActionListener(new ActionListener(){
            	
            	public void actionPerformed(ActionEvent e) {
            		if (useBundledJre.isSelected()) {
            			gwConfig.removeUseSystemJre(clientConfig.getProjectName());
            		} else {
            			gwConfig.addUseSystemJre(clientConfig.getProjectName());
            		}
            	}

            });
            
            // Project description
            
            JTextArea projectDescr = new JTextArea(clientConfig.getDescr());
            projectDescr.setMinimumSize(new Dimension(400, 30));
            projectDescr.setWrapStyleWord(true);
            projectDescr.setLineWrap(true);
            projectDescr.setOpaque(false);
            projectDescr.setEditable(false);
            // Placed in column 1, row 1, under the title in the same column.
            this.add(projectDescr, "cell 1 1, growy");
            
            // Launch buttons & icon
            String defaultLaunchMode = clientConfig.getDefaultLaunchMode();
            
            // Paints the windowed-launch image with the bundle's launch label; the label is read
            // once on the first paint that has an image.
            JButton launchBtn = new JButton(){

                private static final long serialVersionUID = 1L;
                
                String buttonText = null;
                
                @Override
                protected void paintComponent(Graphics graphics){
                    Graphics2D g = (Graphics2D)graphics;
                    
                    super.paintComponent(g);
                    
                    if (launchBtnBackground != null) {
                        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                        g.drawImage(launchBtnBackground, 0, 0, this);
                
                        g.setColor(ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.Button.FontColor"));
                        
                        if (buttonText == null) {
                            buttonText = bundle.getString("ProjectFrame.ProjectsPanel.LaunchButton");
                        }
                        
                        g.setFont(ClientLauncher.FONT_10_BOLD);
                        g.drawString(buttonText, 5, 15);
                        
                    }
                    
                }
                
            };
            
            launchBtn.setBorder(BorderFactory.createEmptyBorder());
            launchBtn.setMinimumSize(new Dimension(84, 22));
            
            launchBtn.addActionListener(new ActionListener(){
                
                public void actionPerformed(ActionEvent e){
                    launch(false);
                }

            });
            
            // Same drawing as the windowed button but over the fullscreen image, with the same
            // launch label text.
            JButton fullscreenBtn = new JButton(){

                private static final long serialVersionUID = 1L;
                
                String buttonText = null;
                
                @Override
                protected void paintComponent(Graphics graphics){
                    Graphics2D g = (Graphics2D) graphics;
                    
                    super.paintComponent(g);
                    
                    if (launchFSBtnBackground != null) {
                        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                        g.drawImage(launchFSBtnBackground, 0, 0, this);
                        
                        g.setColor(ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.Button.FontColor"));
                        
                        if (buttonText == null) {
                            buttonText = bundle.getString("ProjectFrame.ProjectsPanel.LaunchButton");
                        }
                        
                        g.setFont(ClientLauncher.FONT_10_BOLD);
                        g.drawString(buttonText, 5, 15);
                    }
                    
                }
                
            };
            
            fullscreenBtn.setBorder(BorderFactory.createEmptyBorder());
            fullscreenBtn.setMinimumSize(new Dimension(84, 22));
            
            fullscreenBtn.addActionListener(new ActionListener(){

                public void actionPerformed(ActionEvent e){
                    launch(true);
                }

            });
            
            boolean canLaunchWindowed = clientConfig.isWindowModeAvailable();
            boolean canLaunchFullscreen = clientConfig.isFullscreenModeAvailable();
            
            // A "Windowed" default shows the windowed button in a normal launcher; a fullscreen
            // launcher shows the fullscreen button only when that mode is available. A "Full
            // Screen" default always shows the fullscreen button.
            if("Windowed".equals(defaultLaunchMode)){
                if(!gwConfig.isFullScreenMode()){
                    this.add(launchBtn, "cell 2 0, alignytop, id launchButton");
                } else if(canLaunchFullscreen){
                    this.add(fullscreenBtn, "cell 2 0, alignytop, id launchButton");
                }
            } else if("Full Screen".equals(defaultLaunchMode)){
                this.add(fullscreenBtn, "cell 2 0, alignytop, id launchButton");
            }
            
            // The checkboxes are positioned relative to the component registered under the id
            // "launchButton".
            this.add(addDesktopShortcut, "pos launchButton.x-5 launchButton.y+25");
            if (runtimeExists) {
                this.add(useBundledJre, "pos launchButton.x-5 launchButton.y+45");
            }
            
            
            // The mode dropdown is offered only in a windowed launcher and only when at least one
            // mode is available.
            if(!gwConfig.isFullScreenMode() && (canLaunchWindowed || canLaunchFullscreen)){
                
                final JPopupMenu dropdown = new JPopupMenu();
                dropdown.setBorder(BorderFactory.createEmptyBorder());
                
                JPanel launchModesPanel = new JPanel();
                launchModesPanel.setLayout(new MigLayout("insets 0, gap 0"));
                
                dropdown.setLayout(new BorderLayout());
                dropdown.add(launchModesPanel, "Center");
                
                // Both popup entries use rollover images with edge-aware rollover text colors and
                // a fixed 106 by 22 size.
                RolloverButton launchWindowedBtn = new RolloverButton(bundle, dropdownWindowBackground, dropdownWindowFocusBackground, bundle.getString("ProjectFrame.ProjectsPanel.LaunchWindowed"));
                launchWindowedBtn.setTextCoords(5, 15);
                launchWindowedBtn.setTextDefaultColor(ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.Button.FontColor"));
                String rolloverColorKey = isEdge(gwConfig) ? "ProjectFrame.ButtonColor.Edge" : "ProjectFrame.ButtonColor";
                launchWindowedBtn.setTextRolloverColor(ClientLauncherUtil.bundleColor(bundle, rolloverColorKey));
                launchWindowedBtn.addActionListener(new ActionListener(){
                    
                    public void actionPerformed(ActionEvent e){
                        launch(false);
                    }
                    
                });
                launchWindowedBtn.setBorder(BorderFactory.createEmptyBorder());
                launchWindowedBtn.setMinimumSize(new Dimension(106, 22));
                launchWindowedBtn.setPreferredSize(new Dimension(106, 22));
                
                RolloverButton launchFullscreenBtn = new RolloverButton(bundle, dropdownFSBackground, dropdownFSFocusBackground, bundle.getString("ProjectFrame.ProjectsPanel.LaunchFullscreen"));
                launchFullscreenBtn.setTextCoords(5, 15);
                launchFullscreenBtn.setTextDefaultColor(ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.Button.FontColor"));
                launchFullscreenBtn.setTextRolloverColor(ClientLauncherUtil.bundleColor(bundle, rolloverColorKey));
                launchFullscreenBtn.setBorder(BorderFactory.createEmptyBorder());
                launchFullscreenBtn.setMinimumSize(new Dimension(106, 22));
                launchFullscreenBtn.setPreferredSize(new Dimension(106, 22));
                
                launchFullscreenBtn.addActionListener(new ActionListener(){
                    
                    public void actionPerformed(ActionEvent e){
                        launch(true);
                    }
                    
                });
                
                // Only the modes that the project allows are added to the popup.
                if (canLaunchWindowed) { 
                    launchModesPanel.add(launchWindowedBtn, "wrap");
                }
                if (canLaunchFullscreen) {
                    launchModesPanel.add(launchFullscreenBtn);
                }
                
                // Shows the focus arrow image while its popup is open, and the normal arrow
                // otherwise.
                final JButton launchDropdownBtn = new JButton() {
                    
                    private static final long serialVersionUID = 1L;
                    
                    @Override
                    protected void paintComponent(Graphics graphics) {

                        Graphics2D g = (Graphics2D) graphics;
                        
                        super.paintComponent(g);
                        
                        if (dropdownBackground != null && dropdownFocusBackground != null) {
                            
                            if (dropdown.isVisible()) {
                                g.drawImage(dropdownFocusBackground, 0, 0, this);
                            } else {
                                g.drawImage(dropdownBackground, 0, 0, this);
                            }
                            
                        }
                        
                    }
                    
                };
                
                launchDropdownBtn.addActionListener(new ActionListener(){
                    public void actionPerformed(ActionEvent event){
                        // Deferred show, with the popup opened 85 pixels left of the arrow and 23
                        // below; the arrow sits 84 pixels right of the launch button, so the popup
                        // lines up under the launch button.
                        SwingUtilities.invokeLater(new Runnable(){
                            public void run(){
                                dropdown.show(launchDropdownBtn, -85, 23);
                                ProjectPanel.this.revalidate();
                                ProjectPanel.this.repaint();
                                
                            }
                        });
                        
                    }
                });
                
                launchDropdownBtn.setBorder(BorderFactory.createEmptyBorder());
                launchDropdownBtn.setMinimumSize(new Dimension(22, 22));
                launchDropdownBtn.setPreferredSize(new Dimension(22, 22));
                
                // Placed flush against the right edge of the 84-pixel-wide launch button.
                this.add(launchDropdownBtn, "pos launchButton.x+84 launchButton.y");
                
            }
            
        }
        
        /**
         * Scales the longer side to 32 and keeps the aspect ratio; for example 64x48 becomes 32x24
         * and 40x80 becomes 16x32, while 20x20 is returned unchanged.
         */
        private ImageIcon getScaledImageIcon(String imageFilePath){
            
            ImageIcon icon = new ImageIcon(imageFilePath);
            
            int width = icon.getIconWidth();
            int height = icon.getIconHeight();
            
            if(width > maxIconWidth || height > maxIconHeight){
                double aspectRatio;
                
                if(width > height){
                    aspectRatio = (double)height / (double)width;
                    width = maxIconWidth;
                    height = (int)((double)width * aspectRatio);
                } else {
                    aspectRatio = (double)width / (double)height;
                    height = maxIconHeight;
                    width = (int)((double)height * aspectRatio);
                }
                
                return new ImageIcon(icon.getImage().getScaledInstance(width, height, Image.SCALE_SMOOTH));
                
            } else {
                return icon;
            }
            
        }
        
        /**
         * Creates a shortcut for this project first when ticked, carrying the chosen fullscreen
         * flag, then starts the project through runBootstrapSwing.
         */
        private void launch(boolean fullscreen){
            
            if(addDesktopShortcut.isSelected()){
                String platformName = gwStatus.getPlatformName();
                
                if (isWindows) {
                    ClientLauncherUtil.createWindowsShortcut(platformName, gwConfig, this.clientConfig, fullscreen, runtimeExists);
                } else if (isLinux) {
                	ClientLauncherUtil.createLinuxShortcut(platformName, gwConfig, this.clientConfig, fullscreen, runtimeExists);
                } else if (isOsx) {
                	String appPath = getOsxAppPath();
                	if (appPath == null) {
                    	logger.warn("This application is not being run from an .app. Shortcuts will not be created");
                    } else {
						try {
							ClientLauncherUtil.createOsxApp(platformName, appPath, gwConfig, this.clientConfig, fullscreen, runtimeExists);
						} catch (IOException e) {
	                		logger.error("IOException thrown when creating OSX App for Desktop", e);
						}
                    }
                }
            }
            
            runBootstrapSwing(gwConfig, clientConfig, fullscreen);
            
        }
        
    }

	/* Returns the path of the enclosing .app bundle, or null if not run from one */
	private String getOsxAppPath() {
		// Uses the location of the code source of this class, which inside a macOS bundle lies
		// under the .app's Contents folder.
		URL appUrl = this.getClass().getProtectionDomain().getCodeSource().getLocation();
		String appPath = null;
		
		try {
			appPath = URLDecoder.decode(appUrl.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e1) {
    		logger.error("UnsupportedException thrown in ClientLauncherFrame.lauchBtn.actionPerformed()", e1);
    		return null;
		}
		
		// For example "file:/Apps/Launcher.app/Contents/Java/x.jar" becomes "/Apps/Launcher.app/";
		// a path without "Contents" gives null.
		appPath = appPath.replace("file:", "");
		if (appPath.contains("Contents")) {
			appPath = appPath.substring(0,appPath.indexOf("Contents"));
		} else {
			appPath = null;
		}
		return appPath;
	}
	
	/**
	 * True only when the config's platform edition equals EDGE_EDITION exactly; a null edition
	 * gives false.
	 */
	private boolean isEdge(LaunchConfigBean gwConfig) {
	    return EDGE_EDITION.equals(gwConfig.getPlatformEdition());
	}
	
	/**
	 * Decides between the system Java and the bundled runtime for a launch, checking the runtime's
	 * presence, then the launcher override, then the per-target lists.
	 */
	private boolean shouldUseSystemJre(LaunchConfigBean launchConfig, ClientConfigBean clientConfig) {
		// If runtime does not exist, always use the system JRE
		if (!runtimeExists) {
			return true;
		}
		
		// If the launcher setting is overridden, get use system exec based on this setting
		if (launchConfig.isUseBundledJreOverridden()) {
            // When the override is set, its value decides for every project and the designer
            // alike, ignoring the per-target lists.
            return !launchConfig.isUseBundledJre();
        } else {
			// Otherwise the system JRE is used if the project name is listed, or if this is a
			// designer launch and "Designer" is listed.
			return (launchConfig.getUseSystemJre().contains(clientConfig.getProjectName())) ||	// If this project is selected to use system JRE
				   ("D".equals(clientConfig.getScope()) && (launchConfig.getUseSystemJre().contains("Designer")));	// or the designer is selected to use system JRE
		} 
	
	}
	
	/**
	 * Looks first in JAVA_HOME's bin folder, then in each PATH entry in order, and returns the
	 * first directory whose java runs "-version" successfully.
	 */
	private String javaExecutableFinder() {
		String path = System.getenv("PATH");
		
		String separator = ":";
		String testCommand = "java";
		
		// Windows uses ";" between PATH entries and the "java.exe" name; other systems use ":" and
		// "java".
		if (isWindows) {
			separator = ";";
			testCommand += ".exe";
		}
		
		String command;
		
		
		// JAVA_HOME is checked before the PATH null test, so it can still succeed when PATH is
		// unset.
		if (System.getenv("JAVA_HOME") != null) {
			command = javaExecTest(System.getenv("JAVA_HOME") + File.separator + "bin" + File.separator , testCommand);
			if (command != null) {
				logger.info("java executable found in JAVA_HOME environment variable.");
				return command;
			}
		}
		
		if (path == null) {
			logger.error("java executable not found on Path");
			return null;
		}
		
		String bundledJrePath;
		// The bundled runtime's bin folder is skipped during the PATH scan so that the system JRE
		// choice cannot fall back to the bundled one.
		if (isLinux) {
			bundledJrePath = new File("runtime" + File.separator + "bin").getAbsolutePath();
		} else {
			bundledJrePath = new File("jre" + File.separator + "bin").getAbsolutePath();			
		}
		
		// An entry counts as the bundled folder only when it equals the absolute path exactly.
		for(String entry:path.split(separator)) {
			if (bundledJrePath.equals(entry)) {
				logger.debug(String.format("Skipping bundled jre at '%s'", entry));
			} else {
				command = javaExecTest(entry, testCommand);
				
				if (command != null) {
					logger.info("java executable found in Path " + entry + " environment variable.");
					return command;
				}
			}
		}
		
		logger.error("java executable not found on Path");
		return null;
	}
	
	/* Test to see if the specified executable is a valid executable. Either return the exec path or null */
	private String javaExecTest(String path, String executableName) {
		Process p = null;
		
		try {
			// The test runs the executable with "-version" and waits for it, so each candidate
			// directory costs one short child process.
			p = Runtime.getRuntime().exec(new String[] {path + File.separator + executableName, "-version"});
			p.waitFor(); // wait for the process to exit before reading its exit value
			
			if (p.exitValue() != 0) {
				return null;
			}
			
			// The returned path has no extension; runBootstrapSwing adds ".exe" on Windows.
			return path + File.separator + "java";
			
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers further up can still see the interruption.
			Thread.currentThread().interrupt();
			return null;
		} catch (IOException e) {
			return null;
		} finally {
			// The test process is destroyed whatever the outcome.
			if (p != null) {
				p.destroy();
			}
		}
	}
	
	/*
	 * Runs the launch command on a separate thread and keeps the resulting process,
	 * so its exit value and error stream can be checked afterwards
	 */
    private class ExecRunnable extends Thread {
    	/**
    	 * The full command, including the executable, passed unchanged to Runtime.exec.
    	 */
    	private String[] parameters = null;
    	private Process p;
    	
    	public ExecRunnable(String[] parameters) {
    		this.parameters = parameters;
    	}
    	
    	/**
    	 * Returns null until run has finished exec, and stays null if exec threw.
    	 */
    	public Process getProcess() {
    		return p;
    	}
    	
    	public void run() {
    		try {
				// On failure only a log entry is made, and the null process later makes
				// runBootstrapSwing exit with status 1.
				p = Runtime.getRuntime().exec(parameters);
			} catch (IOException ioe) {
        		logger.error("IOException thrown in ExternalExecutable", ioe);
			}
    	}
    	
    }
    
}
