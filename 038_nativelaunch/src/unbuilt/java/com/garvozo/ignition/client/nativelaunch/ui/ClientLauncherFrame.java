/*
 * Builds the undecorated launcher window that lists the Gateway's launchable projects alongside a
 * designer button, then starts the chosen target as a separate Java process and ends this JVM. The
 * constructor reads the OS name, loads the button images, and assembles the header, footer and
 * project list inside a CenteringPanel. It then either skips the window entirely, when the launch
 * config already names a launchable target, or shows it windowed or fullscreen. Every launch path
 * (designer button, a ProjectPanel button, or direct launch) ends in runBootstrapSwing, which
 * builds the java command line, runs it on an ExecRunnable thread, hides the frame and calls
 * System.exit. Shortcut checkboxes record their state in the shared LaunchConfigBean's
 * disabled-shortcut list and save it, and the OS flags set in the constructor pick which shortcut
 * helper runs.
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
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolTip;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

public class ClientLauncherFrame extends JFrame {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(ClientLauncherFrame.class);
	public static final String ICON_32x32_FILENAME = "/images/ProductLogo_32x32.png";
	private static final String BG_IMAGE = "/images/projectlaunch/Projects_Background.png";
	/**
	 * Loaded once at class initialisation through SplashFrame's class loader, and shared as the
	 * icon of both the backup warning label and the error label.
	 */
	private static final ImageIcon CAUTION_ICON = new ImageIcon(SplashFrame.class.getResource("/images/projectlaunch/Caution_Icon.png"));
	private static final String DESIGNER_BTN_IMAGE = "/images/projectlaunch/Designer_Button.png";
	private static final String CLOSE_BTN_IMAGE = "/images/projectlaunch/Close_Button.png";
	private static final String CLOSE_BTN_FOCUS_IMAGE = "/images/projectlaunch/Close_Button_ON.png";
	private static final String LAUNCH_BTN_IMAGE = "/images/projectlaunch/Launch_Windowed_Button.png";
	private static final String LAUNCH_FULLSCREEN_BTN_IMAGE = "/images/projectlaunch/Launch_FullScreen_Button.png";
	private static final String LAUNCH_DROPDOWN_IMAGE = "/images/projectlaunch/Drop_Down_Arrow.png";
	private static final String LAUNCH_DROPDOWN_FOCUS_IMAGE = "/images/projectlaunch/Drop_Down_Arrow_ON.png";
	private static final String LAUNCH_DROPDOWN_WINDOW_IMAGE = "/images/projectlaunch/Launch_Drop-Down_Windowed.png";
	private static final String LAUNCH_DROPDOWN_WINDOW_FOCUS_IMAGE = "/images/projectlaunch/Launch_Drop-Down_Windowed_ON.png";
	private static final String LAUNCH_DROPDOWN_FULLSCREEN_IMAGE = "/images/projectlaunch/Launch_Drop-Down_FullScreen.png";
	private static final String LAUNCH_DROPDOWN_FULLSCREEN_FOCUS_IMAGE = "/images/projectlaunch/Launch_Drop-Down_FullScreen_ON.png";


	
	/**
	 * Filled by loadImages before any panel is built. A field stays null when its read throws
	 * IOException, which is why each painter and the dropdown arrow check for null before drawing.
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
	private ProjectsConfigBean projects;
	private GatewayInfoBean gwStatus;
	private JScrollPane scrollPane;
	private JPanel headerPanel;
	private JPanel footerPanel;
	/**
	 * The gateway address text is set only in the componentShown handler, so it stays empty until
	 * the frame is first shown. backupActive and errorLbl are created in createHeaderPanel but
	 * added to the header only when their condition holds.
	 */
	private JLabel selectedGateway;
	private JLabel backupActive;
	private JLabel errorLbl;
	private GatewayConfigPanel gwConfigDialog;
	/**
	 * Set once in the constructor from os.name. Shortcut code tests them in the order Windows,
	 * Linux, OS X, so the first true flag decides; if none is true, no shortcut is made. isWindows
	 * alone decides whether nohup is prefixed to the command.
	 */
	private boolean isWindows = false;
	private boolean isLinux = false;
	private boolean isOSX = false;
	private JButton designerLaunchBtn;
	/**
	 * Stays null in fullscreen mode because it is created only for windowed mode, so every reader
	 * null-checks it first.
	 */
	private JCheckBox designerShortcutCheckbox;
	

	/**
	 * Builds the whole UI, then decides between direct launch and showing the window. On direct
	 * launch, runBootstrapSwing ends in System.exit, so this constructor never returns in that
	 * case.
	 */
	public ClientLauncherFrame(ResourceBundle bundle, ProjectsConfigBean projects, final LaunchConfigBean gwConfig, GatewayInfoBean gwStatus) {
		this.bundle = bundle;
		this.projects = projects;
		this.gwStatus = gwStatus;
		// Each check lowercases the property value, so the match ignores case; for example
		// "Windows 10" sets isWindows.
		String os = System.getProperty("os.name");
		isWindows = os.toLowerCase().contains("windows");
		isLinux = os.toLowerCase().contains("linux");
		isOSX = os.toLowerCase().contains("os x");
		setIconImage(ClientLauncher.ICON_16x16_IMAGE);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setTitle(bundle.getString("ClientLauncher.FrameTitle"));
		setName(bundle.getString("ClientLauncher.FrameTitle"));
		setSize(ClientLauncher.INTERIOR_SIZE);
		setResizable(false);
		// Must precede any call that makes the frame displayable, such as pack or setVisible,
		// since Swing rejects changing decoration on a displayable frame.
		setUndecorated(true);
		
		// Images must be loaded before the footer is built, because the close RolloverButton is
		// handed the closeBtn image fields at construction and would otherwise receive nulls.
		loadImages();
		
		// Paints the background image at the origin before its children are laid over it; when the
		// image failed to load, only the default panel fill shows.
		JPanel mainPanel = new JPanel() {
			private static final long serialVersionUID = 1L;
			protected void paintComponent(Graphics graphics) {
                Graphics2D g = (Graphics2D)graphics;

                super.paintComponent(g);
                if (background != null)     
                    g.drawImage(background, 0, 0, this);
            }
		};
		mainPanel.setPreferredSize(ClientLauncher.INTERIOR_SIZE);
		mainPanel.setLayout(new MigLayout("fill, gap 0"));
		
		// The CenteringPanel shows one child at a time. It starts with mainPanel, and the header's
		// change button swaps it to gwConfigDialog.
		final CenteringPanel centerPanel = new CenteringPanel(bundle);
		centerPanel.setPreferredSize(ClientLauncher.FRAME_SIZE);
		centerPanel.setChildPanel(mainPanel);
		setContentPane(centerPanel);
		
		// add mouse listeners for moving the frame if it isn't fullscreen
        if(!gwConfig.isFullScreenMode()) {
        	Dragger d = new Dragger(centerPanel);
            centerPanel.addMouseListener(d);
            centerPanel.addMouseMotionListener(d);
        }
		
        gwConfigDialog = new GatewayConfigPanel(bundle, gwConfig, mainPanel);
        // Besides the panel, createHeaderPanel creates errorLbl, backupActive, designerLaunchBtn
        // and, in windowed mode, designerShortcutCheckbox. The direct-launch checks below write
        // into errorLbl, so this call has to come first.
        headerPanel = createHeaderPanel(centerPanel, gwConfig);
        mainPanel.add(headerPanel, "dock north");

        footerPanel = createFooterPanel(gwConfig);
        mainPanel.add(footerPanel, "dock south");
		
		addProjects(mainPanel, gwConfig, projects);
		
		
		/*
		 * We need to do some stuff once the launcher frame is visible, so add
		 * a listener to trigger whenever it becomes visible. Use SwingUtilities
		 * to make sure this executes on the EDT.
		 */
		addComponentListener(new ComponentAdapter() {
			// Runs on every show, not just the first. The label shows the primary address if
			// reachable, else the backup if reachable, else keeps its current text. backupActive
			// is removed before it may be re-added, so repeated shows never add it twice.
			public void componentShown(ComponentEvent event) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						if(gwConfig.isPrimaryGatewayReachable()) {
		        			ClientLauncherFrame.this.selectedGateway.setText(gwConfig.getGatewayAddr());
		        			ClientLauncherFrame.this.selectedGateway.setToolTipText(gwConfig.getGatewayAddr());
		        		} else if(gwConfig.isBackupGatewayReachable()) {
		        			ClientLauncherFrame.this.selectedGateway.setText(gwConfig.getGatewayBackupAddr());
		        			ClientLauncherFrame.this.selectedGateway.setToolTipText(gwConfig.getGatewayBackupAddr());
		        		}
		        		
		        		ClientLauncherFrame.this.headerPanel.remove(backupActive);
		        		// The warning appears when the primary is unreachable or the gateway
		        		// reports redundant status "Backup". In that case the designer button and
		        		// its checkbox are taken off the header, so the designer cannot be
		        		// launched from this window.
		        		if(!gwConfig.isPrimaryGatewayReachable() || "Backup".equals(gwStatus.getRedundantStatus())) {
		        			ClientLauncherFrame.this.headerPanel.add(backupActive, "gapleft 180, span 3");
		        			if(designerShortcutCheckbox != null) {
		        				ClientLauncherFrame.this.headerPanel.remove(designerShortcutCheckbox);
		        			}
			        		ClientLauncherFrame.this.headerPanel.remove(designerLaunchBtn);
		        		}
		        		ClientLauncherFrame.this.headerPanel.repaint();
					}
				});
            }
        });
		
        
        /*
         * Determine whether a project is already specified and can launch, in
         * which case we don't need to show the GUI at all.
         */
        boolean useDirectLaunch = false;
        ClientConfigBean clientConfig = null;
        // A null scope always shows the window. Scope "C" direct-launches the project named in the
        // config when it exists and suits the launch mode. Any other non-null scope
        // direct-launches the designer if the Gateway supplied a designer config.
        if(gwConfig.getScope() == null) {
        	//Do nothing -- we won't use direct launch
        } else {
        	String scope = gwConfig.getScope();
        	String projectName = null;
        	if("C".equals(scope)) {
        		projectName = gwConfig.getProjectName();
        		boolean showErrorLbl = false;
        		if(projectName != null) {
        			// Finds the first client config whose project name equals the requested name
        			// exactly; when none matches, clientConfig stays null and the error branch
        			// below runs.
        			for(ClientConfigBean client : projects.getClientConfigs()) {
            			if(projectName.equals(client.getProjectName())) {
            				clientConfig = client;
            				useDirectLaunch = true;
            				
            				break;
            			}
            		}
        			if(clientConfig == null) {
        				logger.error(String.format("Project '%s' was not found in the Gateway! Verify that the project exists in the Gateway and " +
        						"that projects are launchable as per Gateway Settings -> Homepage Config", projectName));
        				showErrorLbl = true;
        				errorLbl.setText(String.format(this.bundle.getString("ProjectFrame.HeaderPanel.ProjectNotFoundLabel"), projectName));
        			} else {
        				/*
            			 * If we specified the project and it can't be launched in
            			 * this mode, set this back to false so we can get user input.
            			 */
            			String defaultLaunchMode = clientConfig.getDefaultLaunchMode();
            			boolean fullscreenModeAvailable = clientConfig.isFullscreenModeAvailable();
            			// Direct launch is refused only when all three hold: the launcher is in
            			// fullscreen mode, the project's default mode is not "Full Screen", and
            			// fullscreen is not offered. For example, a default of "Windowed" with
            			// fullscreen unavailable falls back to showing the list.
            			if(gwConfig.isFullScreenMode() && !"Full Screen".equals(defaultLaunchMode) && !fullscreenModeAvailable) {
            				useDirectLaunch = false;
            				logger.error("Client Launcher is running in fullscreen mode, and fullscreen mode is not available as " +
            						"per the project settings. The project cannot be launched.");
            				showErrorLbl = true;
            				errorLbl.setText(String.format(this.bundle.getString("ProjectFrame.HeaderPanel.ProjectIncompatibleLaunchMode"), projectName));
            			}
        			}
        		} else {
        			logger.error("No project name was specified! The project name is required when launching with Client scope.");
        		}
        		// The error label is added to the header only when a problem was found, taking its
        		// own wrapped row under the gateway line.
        		if(showErrorLbl) {
        			headerPanel.add(errorLbl, "gapleft 180, span 3, wrap");
        		}
        	} else {
        		// Every non-null scope other than "C" is treated as a designer launch; the project
        		// name is not consulted here.
        		clientConfig = projects.getDesignerConfig();
        		if(clientConfig == null) {
        			logger.error(String.format("Designer launch configuration was not found in the Gateway!"));
        		} else {
        			useDirectLaunch = true;
        		}
        	}
        }
        

        
        
        
        // runBootstrapSwing hides the frame and exits the JVM, so on direct launch the window is
        // never made visible.
        if(useDirectLaunch) {
        	runBootstrapSwing(gwConfig, clientConfig, gwConfig.isFullScreenMode());
        } else {
    		// The "fullscreen" window mode sizes the frame to the chosen screen's bounds. It takes
    		// exclusive full-screen only when the ScreenBean asks for it. Any other mode packs to
    		// the preferred size and centres after the frame is visible.
    		if ("fullscreen".equals(gwConfig.getWindowMode())) {
    			ScreenBean screenInfo = gwConfig.getScreenInfo();
    			setBounds(screenInfo.getScreenBounds());
    			setMaximizedBounds(screenInfo.getScreenBounds());
    			setVisible(true);

    			if (gwConfig.getScreenInfo().isExclusiveFullscreen()) {
    				gwConfig.getScreenInfo().getScreen().setFullScreenWindow(ClientLauncherFrame.this);
    			}
    			} else {
    				pack();
    				setVisible(true);
    				ClientLauncherUtil.centerComponent(this, gwConfig.getScreenInfo());
    			}
        }
        // Deferred to the event queue so that it runs after layout and resets the project list to
        // the top. scrollPane is null when no projects were listed, hence the check.
        SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if(scrollPane != null) {
					/*
					 * Scroll the project list back to the top
					 */
					scrollPane.getViewport().setViewPosition(new Point(0, 0));
				}
			}
		});
	}
	
	/**
	 * Reads the twelve images one after another from the classpath. Each failure is logged and
	 * leaves only that field null, so one bad image does not stop the others loading.
	 */
	private void loadImages() {
		InputStream resourceStream = getClass().getResourceAsStream(BG_IMAGE);
		// The assert is evaluated only when assertions are enabled on the JVM; otherwise it has no
		// effect.
		assert(resourceStream != null);
		try {
			background = ImageIO.read(resourceStream);
		} catch(IOException e) {
			logger.error("IOException thrown when reading " + BG_IMAGE, e);
		}
		
		resourceStream = getClass().getResourceAsStream(DESIGNER_BTN_IMAGE);
		assert(resourceStream != null);
		try {
			designerBackground = ImageIO.read(resourceStream);
		} catch(IOException e) {
			logger.error("IOException thrown when reading " + DESIGNER_BTN_IMAGE, e);
		}
		
		resourceStream = getClass().getResourceAsStream(CLOSE_BTN_IMAGE);
		assert(resourceStream != null);
		try {
			closeBtnBackground = ImageIO.read(resourceStream);
		} catch(IOException e) {
			logger.error("IOException thrown when reading " + CLOSE_BTN_IMAGE, e);
		}
		
		resourceStream = getClass().getResourceAsStream(CLOSE_BTN_FOCUS_IMAGE);
		assert(resourceStream != null);
		try {
			closeBtnFocusBackground = ImageIO.read(resourceStream);
		} catch(IOException e) {
			logger.error("IOException thrown when reading " + CLOSE_BTN_FOCUS_IMAGE, e);
		}
		
		resourceStream = getClass().getResourceAsStream(LAUNCH_BTN_IMAGE);
		assert(resourceStream != null);
		try {
			launchBtnBackground = ImageIO.read(resourceStream);
		} catch(IOException e) {
			logger.error("IOException thrown when reading " + LAUNCH_BTN_IMAGE, e);
		}
		
		resourceStream = getClass().getResourceAsStream(LAUNCH_FULLSCREEN_BTN_IMAGE);
		assert(resourceStream != null);
		try {
			launchFSBtnBackground = ImageIO.read(resourceStream);
		} catch(IOException e) {
			logger.error("IOException thrown when reading " + LAUNCH_FULLSCREEN_BTN_IMAGE, e);
		}
		
		resourceStream = getClass().getResourceAsStream(LAUNCH_DROPDOWN_IMAGE);
		assert(resourceStream != null);
		try {			
			dropdownBackground = ImageIO.read(resourceStream);
		} catch(IOException e) {
			logger.error("IOException thrown when reading " + LAUNCH_DROPDOWN_IMAGE, e);
		}
		
		resourceStream = getClass().getResourceAsStream(LAUNCH_DROPDOWN_FOCUS_IMAGE);
		assert(resourceStream != null);
		try {
			dropdownFocusBackground = ImageIO.read(resourceStream);
		} catch(IOException e) {
			logger.error("IOException thrown when reading " + LAUNCH_DROPDOWN_FOCUS_IMAGE, e);
		}
		
		resourceStream = getClass().getResourceAsStream(LAUNCH_DROPDOWN_WINDOW_IMAGE);
		assert(resourceStream != null);
		try {
			dropdownWindowBackground = ImageIO.read(resourceStream);
		} catch(IOException e) {
			logger.error("IOException thrown when reading " + LAUNCH_DROPDOWN_WINDOW_IMAGE, e);
		}
		
		resourceStream = getClass().getResourceAsStream(LAUNCH_DROPDOWN_WINDOW_FOCUS_IMAGE);
		assert(resourceStream != null);
		try {
			dropdownWindowFocusBackground = ImageIO.read(resourceStream);
		} catch(IOException e) {
			logger.error("IOException thrown when reading " + LAUNCH_DROPDOWN_WINDOW_FOCUS_IMAGE, e);
		}
		
		resourceStream = getClass().getResourceAsStream(LAUNCH_DROPDOWN_FULLSCREEN_IMAGE);
		assert(resourceStream != null);
		try {
			dropdownFSBackground = ImageIO.read(resourceStream);
		} catch(IOException e) {
			logger.error("IOException thrown when reading " + LAUNCH_DROPDOWN_FULLSCREEN_IMAGE, e);
		}
		
		resourceStream = getClass().getResourceAsStream(LAUNCH_DROPDOWN_FULLSCREEN_FOCUS_IMAGE);
		assert(resourceStream != null);
		try {
			dropdownFSFocusBackground = ImageIO.read(resourceStream);
		} catch(IOException e) {
			logger.error("IOException thrown when reading " + LAUNCH_DROPDOWN_FULLSCREEN_FOCUS_IMAGE, e);
		}
	}
	
	/**
	 * Creates the header panel and, as side effects, assigns the selectedGateway, backupActive,
	 * errorLbl, designerLaunchBtn and designerShortcutCheckbox fields that the constructor and the
	 * componentShown handler use later. The local headerPanel shadows the field until the
	 * constructor assigns the return value.
	 */
	private JPanel createHeaderPanel(final CenteringPanel centerPanel, final LaunchConfigBean gwConfig) {
		JPanel headerPanel = new JPanel();
		headerPanel.setOpaque(false);
		headerPanel.setLayout(new MigLayout(""));
		headerPanel.setMinimumSize(new Dimension(750, 150));
		JLabel selectedGatewayLbl = new JLabel(bundle.getString("ProjectFrame.HeaderPanel.GatewayLabel"));
		selectedGatewayLbl.setForeground(ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.GatewayLabelColor"));
		headerPanel.add(selectedGatewayLbl, "gaptop 70, gapleft 180");
		
		/*
		 * The gateway address label uses the launcher's own tooltip,
		 * since this address can potentially be very long.
		 */
		selectedGateway = new JLabel() {
			private static final long serialVersionUID = 1L;
			public JToolTip createToolTip() {
				return ClientLauncherUtil.createLauncherToolTip(bundle);
			}
		};
		selectedGateway.setForeground(ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.URLColor"));
		
		headerPanel.add(selectedGateway, "width ::200");
		
		HollowButton gatewayConfigBtn = new HollowButton(bundle.getString("ProjectFrame.HeaderPanel.ChangeLink"));
		gatewayConfigBtn.setFont(ClientLauncher.FONT_10_BOLD);
		gatewayConfigBtn.setForeground(ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.HeaderPanel.ChangeLinkColor"));

		// Replaces the project view with the gateway configuration panel inside the same
		// CenteringPanel, so the frame and its size stay the same. onOpen is called before the
		// panel is made visible.
		gatewayConfigBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				centerPanel.setChildPanel(gwConfigDialog);
				gwConfigDialog.onOpen(null);
				gwConfigDialog.setVisible(true);
			}

		});
		headerPanel.add(gatewayConfigBtn, "wrap");

		backupActive = new JLabel(bundle.getString("ProjectFrame.HeaderPanel.BackupWarningLabel"));
		backupActive.setFont(ClientLauncher.FONT_10_BOLD);
		backupActive.setIcon(CAUTION_ICON);
		backupActive.setForeground(ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.ErrorLabelColor"));
		
		errorLbl = new JLabel();
		errorLbl.setFont(ClientLauncher.FONT_10_BOLD);
		errorLbl.setIcon(CAUTION_ICON);
		errorLbl.setForeground(ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.ErrorLabelColor"));
		
		
		/*
		 * HEADER PANEL
		 */
		
		/*
		 * The button text may contain a newline, so we need to
		 * split the contents on it and draw the lines ourselves to
		 * properly simulate the word wrapping.
		 */
		designerLaunchBtn = new JButton(bundle.getString("ProjectFrame.HeaderPanel.DesignerLaunch")) {
			private static final long serialVersionUID = 1L;
			String firstWord;
			String secondWord; 
			
			protected void paintComponent(Graphics graphics) {
				// The text is split only on the first paint and cached in firstWord and
				// secondWord, so a later setText on this button would not change what is drawn.
				if(firstWord == null) {
					String[] designerStr = this.getText().split("\n");
					firstWord = designerStr[0];
					if(designerStr.length == 2) {
						secondWord = designerStr[1];
					}
				}
				Graphics2D g = (Graphics2D)graphics;

				super.paintComponent(g);
				if (designerBackground != null) {
					g.drawImage(designerBackground, 0, 0, this);
				}
				
				g.setColor(ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.Button.FontColor"));
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
			             RenderingHints.VALUE_ANTIALIAS_ON);
				if(secondWord == null) {
					/*
					 * If there was only one word, we can center vertically
					 * to look better.
					 */
					g.drawString(firstWord, 10, 30);
				} else {
					/*
					 * If there are two words, we start out higher
					 * than we ordinarily would to allow both to fit.
					 */
					g.drawString(firstWord, 10, 23);
					g.drawString(secondWord, 10, 39);
				}
			}
		};
		designerLaunchBtn.setBorder(BorderFactory.createEmptyBorder());
		// Reads the designer config from the projects bean at click time. If the shortcut box
		// exists and is ticked, it creates the platform's shortcut, always in windowed mode. It
		// then launches the designer windowed, which ends the JVM.
		designerLaunchBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				ClientConfigBean designerConfig = projects.getDesignerConfig();

				String platformName = gwStatus.getPlatformName();

				if(designerShortcutCheckbox != null && designerShortcutCheckbox.isSelected()){
					if(isWindows) {
						ClientLauncherUtil.createWindowsShortcut(platformName, gwConfig, designerConfig, false);
					} else if(isLinux) {
						ClientLauncherUtil.createLinuxShortcut(platformName, gwConfig, designerConfig, false);
					} else if(isOSX) {
						String appPath = getOSXAppPath();
						if(appPath == null) {
							logger.warn("This application is not being run from an .app. Shortcuts will not be created");
						} else {
							try {
								ClientLauncherUtil.createOSXApp(platformName, appPath, gwConfig, designerConfig, false);
							} catch (IOException e1) {
								logger.error("IOException thrown when creating OSX App for Desktop", e1);
							}
						}
					}
				}
				
				runBootstrapSwing(gwConfig, designerConfig, false);
			}
		});
		// Both designer controls exist only in windowed mode. The button sits at absolute position
		// 600,55 with a fixed 126x51 size, and the checkbox is anchored 25 pixels above it through
		// the designerLaunchBtn id.
		if(!gwConfig.isFullScreenMode()) {
			// Only add the designer button if we are running windowed
			headerPanel.add(designerLaunchBtn, "id designerLaunchBtn, pos 600 55, w 126!, h 51!");
			
			designerShortcutCheckbox = new JCheckBox(bundle.getString("ProjectFrame.ProjectsPanel.DesktopShortcutLabel"));
			designerShortcutCheckbox.setFont(ClientLauncher.FONT_10_BOLD);
			designerShortcutCheckbox.setOpaque(false);
			designerShortcutCheckbox.setFocusable(false);
			designerShortcutCheckbox.setForeground(ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.BGColor"));
			// The checkbox starts ticked unless "Designer" is in the config's disabled-shortcut
			// list, so the saved choice persists between runs.
			if(!gwConfig.getDisabledShortcuts().contains("Designer")) {
				designerShortcutCheckbox.setSelected(true);
			} else {
				designerShortcutCheckbox.setSelected(false);
			}
			headerPanel.add(designerShortcutCheckbox, "pos designerLaunchBtn.x designerLaunchBtn.y-25");
			designerShortcutCheckbox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					JCheckBox checkbox = (JCheckBox)event.getSource();
					if(checkbox.isSelected()) {
						gwConfig.removeDisabledShortcut("Designer");
					} else {
						gwConfig.addDisabledShortcut("Designer");
					}
					
					// The listener first updates the in-memory disabled list, then defers saving
					// the config file to a later event so the click is handled first.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							ClientLauncherUtil.saveLaunchConfig(gwConfig);
						}
					});
				}
			});
		}
		
		return headerPanel;
	}

	private JPanel createFooterPanel(LaunchConfigBean gwConfig) {
		/*
		 * FOOTER PANEL
		 */
		JPanel footerPanel = new JPanel();
		footerPanel.setOpaque(false);

		footerPanel.setLayout(new SimpleLayout(750, 80));
		
		RolloverButton exitBtn = new RolloverButton(
				bundle,
				closeBtnBackground,
				closeBtnFocusBackground,
				bundle.getString("ProjectFrame.FooterPanel.CloseButton"));

		exitBtn.setBorder(BorderFactory.createEmptyBorder());
		exitBtn.setBounds(650, 33, 72, 22);
		exitBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// Closing ends the JVM directly, without going through window disposal.
				System.exit(0);
			}
		});
		// The button is always created but added only when the config asks for it, so without it
		// the window can only be left by launching something.
		if(gwConfig.showCloseButton()) {
			footerPanel.add(exitBtn);
		}

		// Turns the bundle's version string into display text: "dev" becomes "(dev version)", and
		// any other value v becomes "v" followed by v.
		String version = bundle.getString("ClientLauncher.version");
		if ("dev".equals(version)) {
			version = "(dev version)";
		} else {
			version = "v" + version;
		}
		
		Calendar now = Calendar.getInstance();

		// The bundle pattern receives the display version and the current calendar year as its two
		// arguments, so the year always reflects the clock at launch.
		String copyrightText = String.format(bundle.getString("ClientLauncher.Copyright"), version, now.get(Calendar.YEAR));
		JTextArea copyrightLbl = new JTextArea(copyrightText);
		copyrightLbl.setForeground(ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.Button.FontColor"));
		copyrightLbl.setFont(ClientLauncher.FONT_10_BOLD);
		copyrightLbl.setBounds(33, 25, 350, 40);
		copyrightLbl.setWrapStyleWord(true);
		copyrightLbl.setLineWrap(true);
		copyrightLbl.setOpaque(false);
		footerPanel.add(copyrightLbl, "growy");
		
		return footerPanel;
	}

	/**
	 * Builds the scrolling list of launchable projects beneath a title row. It filters the
	 * Gateway's client configs by launch mode and the hidden flag, then adds one ProjectPanel per
	 * remaining project.
	 */
	private void addProjects(JPanel mainPanel, final LaunchConfigBean gwConfig, ProjectsConfigBean projects) {
		/*
		 * APPLICATION LIST
		 */
		JPanel projectsPanel = new JPanel(new MigLayout("fillx, insets 0"));
		projectsPanel.setBackground(ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.BGColor"));

		mainPanel.add(projectsPanel, "grow");
		// This is the top row of the application list panel
		JLabel launchTitleLbl = new JLabel(bundle.getString("ProjectFrame.ProjectsPanel.Title"));
		
		launchTitleLbl.setFont(ClientLauncher.FONT_15_BOLD);
		launchTitleLbl.setForeground(ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.ListTitleColor"));
		projectsPanel.add(launchTitleLbl, "gapbefore 15, gaptop 15, gapbottom 15, alignytop, wrap");
		
		List<ClientConfigBean> projectList = new ArrayList<ClientConfigBean>();
		// Copies the client configs into a new list before filtering.
		projectList.addAll(projects.getClientConfigs());
		
		
		List<ClientConfigBean> filteredProjectList = new ArrayList<ClientConfigBean>();
		
		/*
		 * Filter the projects list to remove projects that can't be launched locally
		 * under the current launch mode settings.
		 */
		for (int i = 0; i < projectList.size(); i++) {
			ClientConfigBean project = projectList.get(i);
			String defaultLaunchMode = project.getDefaultLaunchMode();
			boolean fullscreenModeAvailable = project.isFullscreenModeAvailable();
			
			// If we aren't in fullscreen mode, add this project to our list
			// If we are in fullscreen mode, add this project to our list only if we are trying to launch it in fullscreen mode
			// If we are in fullscreen mode, and this project can be launched in either windowed or fullscreen mode, add it regardless
			
			if(!gwConfig.isFullScreenMode() || (gwConfig.isFullScreenMode() && ("Full Screen".equals(defaultLaunchMode) || fullscreenModeAvailable))) {
				if(!project.isHidden()) {
					filteredProjectList.add(project);
				}
			}
		}
		
		// There are no usable projects
		if(filteredProjectList.size() == 0) {
			JTextArea emptyLabel = new JTextArea(bundle.getString("ProjectFrame.HeaderPanel.NoProjects"));
			emptyLabel.setWrapStyleWord(true);
			emptyLabel.setLineWrap(true);
			projectsPanel.add(emptyLabel, "gapleft 15, grow");
		} else {
			JPanel scrollPanePanel = new JPanel(new MigLayout("fill, insets 0"));
			scrollPane = new JScrollPane(scrollPanePanel);
			scrollPanePanel.setBackground(ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.BGColor"));
			// Removing the horizontal bar leaves only vertical scrolling for the project rows.
			scrollPane.setHorizontalScrollBar(null);
			scrollPane.setBorder(BorderFactory.createEmptyBorder());
			
			// Layout the panels that will hold each project
			for (int i = 0; i < filteredProjectList.size(); i++) {
				ClientConfigBean project = filteredProjectList.get(i);
				ProjectPanel projectPanel = new ProjectPanel(gwConfig, project, gwStatus);
	
				// Rows alternate colour by index: 0, 2 and 4 get RowColor, while 1, 3 and 5 get
				// RowAltColor.
				if (i % 2 == 0)
					projectPanel.setBackground(ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.RowColor"));
				else
					projectPanel.setBackground(ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.RowAltColor"));
	
				scrollPanePanel.add(projectPanel, "wrap, gapbottom 15, growx");
			}
	
			projectsPanel.add(scrollPane, "grow");
		}

	}
	
	/**
	 * Turns the configs into a java command line and starts it in a separate process, then hides
	 * this frame, waits five seconds and exits. Every launch path, direct or through a button,
	 * ends here.
	 */
	private void runBootstrapSwing(LaunchConfigBean gwConfig, ClientConfigBean clientConfig, boolean fullscreen) {
		String useableGWAddr = null;
		if(gwConfig.isPrimaryGatewayReachable()) {
			useableGWAddr = gwConfig.getGatewayAddr();
		} else {
			useableGWAddr = gwConfig.getGatewayBackupAddr();
		}
		
		/*
		 * Variable to determine if the user is using the
		 * default Gateway port. If they are, we specify
		 * the default Gateway ports without requiring them
		 * to include it in the Gateway address.
		 */
		boolean usingDefaultPort = false;
		// Addresses with no colon get the default ports. For example, "gw" becomes
		// "gw:80:443/main", "gw:8088" becomes "gw:8088/main", "gw/main" becomes "gw:80:443/main",
		// and "gw:8088/main" is left as is.
		if(!useableGWAddr.contains(":")) {
			// User didn't specify any port information, so assume they mean the defaults
			usingDefaultPort = true;
		}
		
		if(!useableGWAddr.endsWith("/main")) {
			if(usingDefaultPort) {
				useableGWAddr = useableGWAddr + ":80:443/main";
			} else {
				//User is specifying the port, so don't add anything
				useableGWAddr = useableGWAddr + "/main";
			}
		} else {
			/*
			 * If we ended up here, the Gateway address has "/main" on the end,
			 * so we need to add whatever the default is before that. Otherwise,
			 * the user is specifying the port together with "/main", in which
			 * case we don't need to modify anything.
			 */
			if(usingDefaultPort) {
				useableGWAddr = useableGWAddr.replace("/main", ":80:443/main");
			}
		}
		
		List<String> params = new ArrayList<String>();

		// A null or empty value falls back to the defaults, so a project with no heap settings
		// starts with -Xms64M and -Xmx256M.
		String initialHeapSize = clientConfig.getInitialHeapSize();
		if (initialHeapSize == null || initialHeapSize.length() == 0) {
			initialHeapSize = "64M";
		}
		String maxHeapSize = clientConfig.getMaxHeapSize();
		if (maxHeapSize == null || maxHeapSize.length() == 0) {
			maxHeapSize = "256M";
		}

		// On every non-Windows OS the command is prefixed with nohup, which keeps the child
		// running when the launching session hangs up.
		if(!isWindows) {
			params.add("nohup");
		}
		params.add("java");
		params.add("-classpath");
		// The data folder is concatenated with the jar name without a separator, so getDataFolder
		// must already end with one.
		params.add(gwConfig.getDataFolder() + "launchclient.jar");
		params.add("-Djavaws.sr.gateway.addr.0=" + useableGWAddr);
		params.add("-Djavaws.sr.scope=" + clientConfig.getScope());
		params.add("-Djavaws.sr.launchts=" + clientConfig.getLaunchTimestamp());
		params.add("-Djavaws.sr.main=" + clientConfig.getMainClass());
		params.add("-Xms" + initialHeapSize);
		params.add("-Xmx" + maxHeapSize);
		
		String jvmArgs = clientConfig.getJvmArgs();
		if(jvmArgs != null && jvmArgs.length() > 0) {
			// Custom JVM arguments are split on single spaces, and each piece becomes its own
			// command-line element, added before the main class.
			String[] splitArgs = jvmArgs.split(" ");
			for(String element : splitArgs) {
				params.add(element);
			}
		}
		
		// On OS X the dock shows "Designer" for designer scope and the project name for every
		// other scope.
		if(isOSX) {
			if("D".equals(clientConfig.getScope())) {
				params.add("-Xdock:name=Designer");
			} else {
				params.add("-Xdock:name=" + clientConfig.getProjectName());
			}
		}
		
		// Each Java2D flag is passed only when the client config has a value for it; otherwise the
		// JVM's own default applies.
		if(clientConfig.getSunJava2D_D3D() != null) {
			params.add("-Dsun.java2d.d3d=" + clientConfig.getSunJava2D_D3D());
		}
		
		if(clientConfig.getSunJava2D_NodDraw() != null) {
			params.add("-Dsun.java2d.noddraw=" + clientConfig.getSunJava2D_NodDraw());
		}
		
		// Only project launches have a project
		if ("C".equals(clientConfig.getScope())) {
			params.add("-Djavaws.sr.project=" + clientConfig.getProjectName());
			//add screen info only for project instances
			if(gwConfig.isFullScreenMode()) {
				params.add("-Djavaws.sr.screen=" + gwConfig.getScreenIndex());
			} else {
				params.add("-Djavaws.sr.screen=" + clientConfig.getScreen());
			}
		}
		
		// Extra arguments are inserted before the main class name, so java treats them as JVM
		// options rather than program arguments.
		if(gwConfig.getOtherArgs().size() > 0) {
			params.addAll(gwConfig.getOtherArgs());
		}
		
		// The main class comes last apart from the trailing "&", and it selects the fullscreen or
		// windowed bootstrap according to the launch request rather than the launcher's own mode.
		if (fullscreen) {
			params.add("com.garvozo.ignition.client.launch.BootstrapSwingFS");
		} else {
			params.add("com.garvozo.ignition.client.launch.BootstrapSwing");
		}
		if(!isWindows) {
			params.add("&");
		}
		
		// Copies the list into the array passed to exec, logging each element at debug level and
		// the joined command once at info level.
		String[] paramArr = new String[params.size()];
		
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < params.size(); i++) {
			buffer.append(params.get(i));
			buffer.append(" ");
			
			paramArr[i] = params.get(i);
			logger.debug(paramArr[i]);
		}
		String finishedParams = buffer.toString();
		logger.info("Starting Java with the following parameters:" + finishedParams);
		
		/*
		 * Start a new thread for the client execution, then hide the
		 * launcher and exit after a few seconds.
		 */
		ExecRunnable exec = new ExecRunnable(paramArr);
        exec.start();
        
        
		// Releases exclusive full-screen mode first, so hiding the frame does not leave the screen
		// held by a window that is no longer shown.
		if (gwConfig.isFullScreenMode() && gwConfig.getScreenInfo().isExclusiveFullscreen()) {
			gwConfig.getScreenInfo().getScreen().setFullScreenWindow(null);
		}
		this.setVisible(false);
        // The JVM stays alive for 5000 ms after exec was started and then exits with status 0. An
        // interrupt only prints the stack trace, and the exit still happens.
        try {
			Thread.sleep(5000L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
        System.exit(0);
	}
	
	/**
	 * One row of the project list, showing the icon, title, description, shortcut checkbox and
	 * launch controls. Its launch method creates any requested shortcut and then hands off to the
	 * frame's runBootstrapSwing.
	 */
	private class ProjectPanel extends JPanel{
		private static final long serialVersionUID = 1L;
		private static final int maxIconWidth = 32;
		private static final int maxIconHeight = 32;
		private ClientConfigBean clientConfig;
		private LaunchConfigBean gwConfig;
		private GatewayInfoBean gwStatus;
		private JCheckBox addDesktopShortcut;
	
		private ProjectPanel(LaunchConfigBean gwConfig, ClientConfigBean clientConfig, GatewayInfoBean gwStatus) {
			this.gwConfig = gwConfig;
			this.clientConfig = clientConfig;
			this.gwStatus = gwStatus;
			// Three columns: the icon, a 20-pixel gap, the text, a push gap and the buttons. There
			// are two rows, with 20 pixels above the first. The icon spans both rows.
			this.setLayout(new MigLayout("fillx", "[]20[]push[]", "20[][]"));
			
			ImageIcon projectIcon = null;
			// A relative image path with forward slashes is turned into a local file path under
			// the data folder's images directory. For example, "icons/a.png" becomes dataFolder +
			// "images" + separator + "icons" + separator + "a.png".
			if (clientConfig.getImagepath() != null) {
				String imageFilePath = gwConfig.getDataFolder() + "images" + File.separator + clientConfig.getImagepath().replace("/", File.separator);
				projectIcon = getScaledImageIcon(imageFilePath);
			} else {
				projectIcon = ClientLauncher.ICON_32x32_IMAGE;
			}
		    
			// This is the 32x32 image that is displayed next to a project
			JLabel imageLabel = new JLabel(projectIcon);
			imageLabel.setPreferredSize(new Dimension(maxIconWidth, maxIconHeight));
			this.add(imageLabel, "aligny top, spany 2");
			
			
			
				// This is the next piece of text that goes on the top line.
				// It holds the readable project name
				JLabel projectTitleLbl = new JLabel();
				projectTitleLbl.setText(clientConfig.getTitle());
				projectTitleLbl.setFont(ClientLauncher.FONT_15_BOLD);
				projectTitleLbl.setForeground(ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.ListTitleColor"));
			
			this.add(projectTitleLbl);
			// This is the checkbox for the desktop shortcut
			addDesktopShortcut = new JCheckBox(ClientLauncherFrame.this.bundle.getString("ProjectFrame.ProjectsPanel.DesktopShortcutLabel"));
			addDesktopShortcut.setFont(ClientLauncher.FONT_10_BOLD);
			addDesktopShortcut.setForeground(ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.Button.DarkFontColor"));
			addDesktopShortcut.setOpaque(false);
			// Shortcut state is keyed by project name in the shared disabled list, so ticking here
			// and toggling the designer box both change the same saved config.
			if(!gwConfig.getDisabledShortcuts().contains(clientConfig.getProjectName())) {
				addDesktopShortcut.setSelected(true);
			} else {
				addDesktopShortcut.setSelected(false);
			}
			addDesktopShortcut.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					JCheckBox checkbox = (JCheckBox)event.getSource();
					if(checkbox.isSelected()) {
						gwConfig.removeDisabledShortcut(clientConfig.getProjectName());
					} else {
						gwConfig.addDisabledShortcut(clientConfig.getProjectName());
					}
					
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							ClientLauncherUtil.saveLaunchConfig(gwConfig);
						}
					});
				}
			});
			this.add(addDesktopShortcut, "cell 2 0, id shortcutCheckbox");
				// This is the third line in the first part for the project;
				// it holds the basic information about the project
				JTextArea projectDescr = new JTextArea(clientConfig.getDescr());
				projectDescr.setMinimumSize(new Dimension(400,30));
				projectDescr.setWrapStyleWord(true);
				projectDescr.setLineWrap(true);
				projectDescr.setOpaque(false);
				projectDescr.setEditable(false);
				this.add(projectDescr, "cell 1 1, growy");
			String defaultLaunchMode = clientConfig.getDefaultLaunchMode();
			// The text is drawn by hand and fetched from the bundle on first paint, then cached.
			// Both text and image are drawn only when the background image loaded.
			JButton launchBtn = new JButton() {
				private static final long serialVersionUID = 1L;
				String buttonText = null;
				
				protected void paintComponent(Graphics graphics) {
					Graphics2D g = (Graphics2D)graphics;

					super.paintComponent(g);
					if (launchBtnBackground != null) {
						g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					             RenderingHints.VALUE_ANTIALIAS_ON);
						g.drawImage(launchBtnBackground, 0, 0, this);
						g.setColor(ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.Button.FontColor"));
						if(buttonText == null) {
							buttonText = bundle.getString("ProjectFrame.ProjectsPanel.LaunchButton");
						}
						g.setFont(ClientLauncher.FONT_10_BOLD);
						g.drawString(buttonText, 5, 15);
					}
				}
			};

			launchBtn.setBorder(BorderFactory.createEmptyBorder());
			launchBtn.setMinimumSize(new Dimension(84, 22));
			launchBtn.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					launch(false);
				}
			});
			
			JButton fullscreenBtn = new JButton() {
				private static final long serialVersionUID = 1L;
				String buttonText = null;
				
				protected void paintComponent(Graphics graphics) {
					Graphics2D g = (Graphics2D)graphics;

					super.paintComponent(g);
					if (launchFSBtnBackground != null) {
						g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					             RenderingHints.VALUE_ANTIALIAS_ON);
						g.drawImage(launchFSBtnBackground, 0, 0, this);
						g.setColor(ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.Button.FontColor"));
						if(buttonText == null) {
							buttonText = bundle.getString("ProjectFrame.ProjectsPanel.LaunchButton");
						}
						g.setFont(ClientLauncher.FONT_10_BOLD);
						g.drawString(buttonText, 5, 15);
					}
				}
			};
			
			fullscreenBtn.setBorder(BorderFactory.createEmptyBorder());
			fullscreenBtn.setMinimumSize(new Dimension(84, 22));
			fullscreenBtn.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					launch(true);
				}
			});

			boolean canLaunchWindowed = clientConfig.isWindowModeAvailable();
			boolean canLaunchFullscreen = clientConfig.isFullscreenModeAvailable();
			
			
			/*
			 * If we are only allowed to run fullscreen, add a special button using
			 * the full screen icon instead of windowed icon. Otherwise, add the normal
			 * launch button and the dropdown button.
			 */
			if("Windowed".equals(defaultLaunchMode)) {
				if(!gwConfig.isFullScreenMode()) {
					this.add(launchBtn, "cell 2 1, alignytop");
				} else {
					if(canLaunchFullscreen) {
						/*
						 * We are in fullscreen mode, and have allowed fullscreen mode. Show the
						 * fullscreen mode button but no dropdown.
						 */
						this.add(fullscreenBtn, "cell 2 1, alignytop");
					}
				}
			} else if("Full Screen".equals(defaultLaunchMode)) {
				this.add(fullscreenBtn, "cell 2 1, alignytop");
			}
			
			/*
			 * Only add the dropdown if we aren't in fullscreen mode, and either windowed or fullscreen mode
			 * is allowed. In fullscreen mode, either the launchBtn or the fullscreenBtn will present the
			 * option for the user to launch in fullscreen mode depending on the configuration.
			 */
			if(!gwConfig.isFullScreenMode() && (canLaunchWindowed || canLaunchFullscreen)) {
				final JPopupMenu dropdown = new JPopupMenu();
				dropdown.setBorder(BorderFactory.createEmptyBorder());
				JPanel launchModesPanel = new JPanel();
				launchModesPanel.setLayout(new MigLayout("insets 0, gap 0"));
				
				dropdown.setLayout(new BorderLayout());
				dropdown.add(launchModesPanel, BorderLayout.CENTER);
				
				RolloverButton launchWindowedBtn = new RolloverButton(
						bundle,
						ClientLauncherFrame.this.dropdownWindowBackground,
						ClientLauncherFrame.this.dropdownWindowFocusBackground,
						bundle.getString("ProjectFrame.ProjectsPanel.LaunchWindowed"));
				launchWindowedBtn.setTextCoords(5, 15);
				launchWindowedBtn.setTextDefaultColor(ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.Button.FontColor"));
				launchWindowedBtn.setTextRolloverColor(ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.ButtonColor"));
				
				launchWindowedBtn.addActionListener(new ActionListener() {
					
					public void actionPerformed(ActionEvent e) {
						launch(false);
					}
				});
				
				launchWindowedBtn.setBorder(BorderFactory.createEmptyBorder());
				launchWindowedBtn.setMinimumSize(new Dimension(106, 22));
				launchWindowedBtn.setPreferredSize(new Dimension(106, 22));
				
				RolloverButton launchFullscreenBtn = new RolloverButton(
						bundle,
						ClientLauncherFrame.this.dropdownFSBackground,
						ClientLauncherFrame.this.dropdownFSFocusBackground,
						bundle.getString("ProjectFrame.ProjectsPanel.LaunchFullscreen"));
				launchFullscreenBtn.setTextCoords(5, 15);
				launchFullscreenBtn.setTextDefaultColor(ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.Button.FontColor"));
				launchFullscreenBtn.setTextRolloverColor(ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.ButtonColor"));
				launchFullscreenBtn.setBorder(BorderFactory.createEmptyBorder());
				launchFullscreenBtn.setMinimumSize(new Dimension(106, 22));
				launchFullscreenBtn.setPreferredSize(new Dimension(106, 22));
				launchFullscreenBtn.addActionListener(new ActionListener() {
					
					public void actionPerformed(ActionEvent e) {
						launch(true);
					}
				});
				
				// The windowed entry is placed above the fullscreen entry; either one is left out
				// when the project does not offer that mode.
				if(canLaunchWindowed) {
					launchModesPanel.add(launchWindowedBtn, "wrap");
				}
				
				if(canLaunchFullscreen) {
					launchModesPanel.add(launchFullscreenBtn);
				}
				
				JButton launchDropdownBtn = new JButton() {
					private static final long serialVersionUID = 1L;
					
					
					// The arrow shows its focus image while the popup is open. The revalidate and
					// repaint after show cause this painter to pick up the new state.
					protected void paintComponent(Graphics graphics) {
						Graphics2D g = (Graphics2D)graphics;
						
						super.paintComponent(g);
						if (dropdownBackground != null && dropdownFocusBackground != null) {
							if(dropdown.isVisible()) {
								g.drawImage(dropdownFocusBackground, 0, 0, this);
							} else {
								g.drawImage(dropdownBackground, 0, 0, this);
							}
						}
					}
					
				};
				launchDropdownBtn.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent event) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								// Places the popup 85 pixels left of the 22-pixel arrow and 23
								// pixels below its top, so the 106-pixel menu sits just under the
								// button row.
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
				
				
				
				
				this.add(launchDropdownBtn, "cell 2 1, alignytop, gapleft 0");
			}
			
		}

		/**
		 * Returns the file's icon unchanged when it fits 32x32. Otherwise it scales the longer
		 * side to 32 and keeps the aspect ratio: 64x48 becomes 32x24, and 20x100 becomes 6x32
		 * after the int cast truncates 6.4.
		 */
		private ImageIcon getScaledImageIcon(String imageFilePath) {
			double aspectRatio;
			ImageIcon icon = new ImageIcon(imageFilePath);
			int width = icon.getIconWidth();
			int height = icon.getIconHeight();
			if (width <= maxIconWidth && height <= maxIconHeight) {// image size
																	// is <=
																	// 32x32
				return icon;
			}
			if (width > height) {
				aspectRatio = (double) height / (double) width;
				width = maxIconWidth;
				height = (int) (aspectRatio * width);
			} else {
				aspectRatio = (double) width / (double) height;
				height = maxIconHeight;
				width = (int) (aspectRatio * height);
			}
			return new ImageIcon(icon.getImage().getScaledInstance(width, height, Image.SCALE_SMOOTH));
		}
		
		/**
		 * Creates the desktop shortcut first, when its box is ticked, for the same windowed or
		 * fullscreen mode being launched. It then launches, which ends the JVM.
		 */
		private void launch(boolean fullscreen) {
			if(addDesktopShortcut.isSelected()){
				String platformName = gwStatus.getPlatformName();
				if(isWindows) {
					ClientLauncherUtil.createWindowsShortcut(platformName, gwConfig, clientConfig, fullscreen);
				} else if(isLinux) {
					ClientLauncherUtil.createLinuxShortcut(platformName, gwConfig, clientConfig, fullscreen);
				} else if(isOSX) {
					String appPath = getOSXAppPath();
					if(appPath == null) {
						logger.warn("This application is not being run from an .app. Shortcuts will not be created");
					} else {
						try {
							ClientLauncherUtil.createOSXApp(platformName, appPath, gwConfig, clientConfig, fullscreen);
						} catch (IOException e1) {
							logger.error("IOException thrown when creating OSX App for Desktop", e1);
						}
					}
				}
				
			}
			runBootstrapSwing(gwConfig, clientConfig, fullscreen);
		}
	}
	
	/**
	 * Gets the launcher's code location, URL-decodes it and strips "file:", then cuts it just
	 * before "Contents". For example, "file:/Apps/L.app/Contents/Java/x.jar" gives "/Apps/L.app/".
	 * It returns null when the path has no "Contents" or decoding fails.
	 */
	private String getOSXAppPath() {
		/*
		 * What follows is a very roundabout way of getting
		 * the running location of this JAR file.
		 */
		URL appURL = ClientLauncherFrame.this.getClass().getProtectionDomain().getCodeSource().getLocation();
		String appPath = null;
		try {
			appPath = URLDecoder.decode(appURL.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			logger.error("UnsupportedException thrown in ClientLauncherFrame.lauchBtn.actionPerformed()", e1);
			return null;
		}
		appPath = appPath.replace("file:", "");
		if(appPath.contains("Contents")) {
			appPath = appPath.substring(0, appPath.indexOf("Contents"));
		} else {
			// Not running in a proper .app context. Don't create any shortcuts.
			appPath = null;
		}
		return appPath;
	}
	
	/**
	 * Thread that starts the built command line as a child process, so the frame's thread can go
	 * on to hide the window and exit.
	 */
	private class ExecRunnable extends Thread {
	    private String[] parameters = null;
	    private volatile String execInfo = null;
	    private volatile int exitCode = 0;

	    /** Executes sys cmd and does not wait for completion */
	    public ExecRunnable(String[] parameters) {
	        this.parameters = parameters;
	    }

	    public String getExecInfo() {
	        return execInfo;
	    }

	    public int getExitCode() {
	        return exitCode;
	    }

	    /**
	     * exec returns as soon as the process is started; nothing waits for it or reads its
	     * output. An IOException is only logged, and the launcher still exits after its delay.
	     */
	    public void run() {
		try {
	            Runtime.getRuntime().exec(parameters);
	        }
	        catch (IOException ioe) {
	        	logger.error("IOException thrown in ExternalExecutable", ioe);
	        }
	    }
	}
}
