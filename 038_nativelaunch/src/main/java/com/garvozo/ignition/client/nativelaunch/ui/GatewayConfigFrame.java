package com.garvozo.ignition.client.nativelaunch.ui;

import com.garvozo.ignition.client.nativelaunch.ClientLauncher;
import com.garvozo.ignition.client.nativelaunch.config.LaunchConfigBean;
import com.garvozo.ignition.client.nativelaunch.config.ScreenBean;
import com.garvozo.ignition.client.nativelaunch.ui.component.Dragger;
import com.garvozo.ignition.client.nativelaunch.util.ClientLauncherUtil;

import java.util.ResourceBundle;

import javax.swing.JFrame;

public class GatewayConfigFrame extends JFrame {

    private static final long serialVersionUID = 1L;

    public static final String ICON_32x32_FILENAME = "/images/ProductLogo_32x32.png";
    
    private GatewayConfigPanel gwConfigDialog;

    /** Builds the frame around a gateway config panel and shows it in the configured window mode. */
    public GatewayConfigFrame(ResourceBundle bundle, LaunchConfigBean gwConfig, String errorMsg) {
        setIconImage(ClientLauncher.ICON_16x16_IMAGE);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setTitle(bundle.getString("ClientLauncher.FrameTitle"));
        setName(bundle.getString("ClientLauncher.FrameTitle"));
        setSize(ClientLauncher.FRAME_SIZE);
        setResizable(false);
        // Undecorated, so the Dragger added below is the only way to move the window in windowed
        // mode.
        setUndecorated(true);
        
        CenteringPanel centerPanel = new CenteringPanel(bundle);
        centerPanel.setPreferredSize(ClientLauncher.FRAME_SIZE);
        
        //show the dialog
        gwConfigDialog = new GatewayConfigPanel(bundle, gwConfig);
        // onOpen is called before the panel is added so any error message is in place on first
        // layout.
        gwConfigDialog.onOpen(errorMsg);
        centerPanel.setChildPanel(gwConfigDialog);
        
        setContentPane(centerPanel);
         
        //set up the dragger in case we are in windowed mode without normal decorations of the OS window
        if (!gwConfig.isFullScreenMode()) {
        	Dragger d = new Dragger(centerPanel);
        	centerPanel.addMouseListener(d);
            centerPanel.addMouseMotionListener(d);
        }        
        
        //show the window itself
        if ("fullscreen".equals(gwConfig.getWindowMode())) {
	        ScreenBean screenInfo = gwConfig.getScreenInfo();
	        // Bounds come from the chosen screen, so calculateFullscreen must already have run or
	        // these are null.
	        setBounds(screenInfo.getScreenBounds());
	        setMaximizedBounds(screenInfo.getScreenBounds());
	        // Made visible before the exclusive switch; setFullScreenWindow then takes over the
	        // device.
	        setVisible(true);
	        
	        if (gwConfig.getScreenInfo().isExclusiveFullscreen()) {
	        	//take over the screen device in exclusive fullscreen mode
	        	gwConfig.getScreenInfo().getScreen().setFullScreenWindow(this);
	        }
        } else {
        	// pack sizes the frame to content first so centering uses the final size, and it runs
        	// after setVisible.
        	pack();
            setVisible(true);
            ClientLauncherUtil.centerComponent(this, gwConfig.getScreenInfo());
        }
    }
}
