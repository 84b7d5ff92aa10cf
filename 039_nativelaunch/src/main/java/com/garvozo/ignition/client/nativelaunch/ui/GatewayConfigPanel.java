/*
 * Lets the user choose the primary gateway address in a Swing panel, either by picking a row in a
 * table or by typing into an editable combo box that lists previously used addresses. Table rows
 * come from gateways announced over multicast and from a favorites list. SwingWorkers look up
 * gateway details and ping the chosen address, then report back on the Swing event thread to
 * recolor the header status bar and enable Save. The text of the primaryUrl label holds the
 * current choice. The previousGateways and favoriteGateways lists are mirrored to files in the
 * data folder. After construction, onOpen must be called each time the panel is shown, because it
 * clears the table and starts the ping and discovery workers; Save and Cancel stop discovery
 * before leaving.
 */
package com.garvozo.ignition.client.nativelaunch.ui;

import com.garvozo.ignition.client.nativelaunch.ClientLauncher;
import com.garvozo.ignition.client.nativelaunch.config.GatewayInfoBean;
import com.garvozo.ignition.client.nativelaunch.config.LaunchConfigBean;
import com.garvozo.ignition.client.nativelaunch.config.TabBean;
import com.garvozo.ignition.client.nativelaunch.error.HttpResponseException;
import com.garvozo.ignition.client.nativelaunch.ui.component.ComboBoxRenderer;
import com.garvozo.ignition.client.nativelaunch.ui.component.GatewayStatusListener.ConnectionStatus;
import com.garvozo.ignition.client.nativelaunch.ui.component.HollowButton;
import com.garvozo.ignition.client.nativelaunch.ui.component.RolloverButton;
import com.garvozo.ignition.client.nativelaunch.ui.component.SimpleLayout;
import com.garvozo.ignition.client.nativelaunch.util.ClientLauncherUtil;
import com.garvozo.ignition.client.nativelaunch.util.GatewayCommUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JToolTip;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableRowSorter;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class GatewayConfigPanel extends JPanel {
    private static final long serialVersionUID = 1L;

    private static final Logger logger = Logger.getLogger(GatewayConfigPanel.class);

    // Images
    private static final String BG_IMAGE = "/images/gwconfig/GWConfig_Background.png";

    private static final String SAVE_BTN_IMAGE = "/images/gwconfig/Save_Close_Button.png";

    private static final String SAVE_BTN_FOCUS_IMAGE = "/images/gwconfig/Save_Close_Button_ON.png";

    private static final String SAVE_BTN_DISABLED_IMAGE = "/images/gwconfig/Save_Close_Button_NA.png";

    private static final String CANCEL_BTN_IMAGE = "/images/gwconfig/Cancel_Button.png";

    private static final String CANCEL_BTN_FOCUS_IMAGE = "/images/gwconfig/Cancel_Button_ON.png";

    private static final String CONNECTING_IMAGE = "/images/gwconfig/Connecting_Button_Slice.png";

    /**
     * Loaded once when the class is initialised, through SplashFrame's class loader, from an
     * absolute classpath path, and shared by every instance for the error label.
     */
    private static final ImageIcon CAUTION_ICON = new ImageIcon(SplashFrame.class.getResource("/images/projectlaunch/Caution_Icon.png"));

    /**
     * The data folder string is joined to this name with no separator, so that folder value must
     * end with its own separator for the file to land inside it; the favorites file below follows
     * the same rule.
     */
    private static final String PREVIOUS_FILE = ".previous";  // File to store previous gateway connections

    private static final String FAVORITES_FILE = ".favorites";  // File to store "favorite" gateway connections

    /**
     * JComboBox reports "comboBoxChanged" when an item is picked and this command when the editor
     * fires its action, so the listener can tell typed-and-confirmed input apart from list
     * browsing.
     */
    private static final String COMBO_BOX_EDIT_EVENT = "comboBoxEdited";  // The action command from the combo box when the user presses return

    // Table columns
    private static final int COLUMN_URL = 0;

    /**
     * These indices must match the order of the header names passed to setColumnIdentifiers in
     * createGatewaysTable; the favorites index is the only editable, Boolean-typed column, and the
     * renderers and filter key off it.
     */
    private static final int COLUMN_GATEWAY_NAME = 1;

    private static final int COLUMN_VERSION = 2;

    private static final int COLUMN_OPERATING_SYSTEM = 3;

    private static final int COLUMN_REDUNDANT_STATE = 4;

    private static final int COLUMN_FAVORITES = 5;

    // Background images
    private BufferedImage background;

    private BufferedImage saveBtnBackground;

    private BufferedImage saveBtnFocusBackground;

    private BufferedImage saveBtnDisabledBackground;

    private BufferedImage cancelBtnBackground;

    private BufferedImage cancelBtnFocusBackground;

    /**
     * Tiled and slid sideways by StatusPanel while the status is Connecting; the other images are
     * handed to the footer buttons.
     */
    private BufferedImage connectingBackground;

    // Misc
    private ResourceBundle bundle;

    /**
     * Shared configuration: read for the address, timeouts, multicast settings and flags, and
     * written back by Save and by the favorites-only checkbox.
     */
    private LaunchConfigBean gwConfig;

    // GUI components
    private JPanel mainPanel;

    /**
     * Null when the panel runs standalone; Cancel then ends the process instead of swapping this
     * panel out for the projects panel.
     */
    private JPanel projectsPanel;

    /**
     * Its text is the working value of the chosen gateway; Save reads it back, and table
     * selection, manual entry and onOpen overwrite it.
     */
    private JLabel primaryUrl;

    private JLabel errorLbl;

    /**
     * Colored bar drawn under the status text; updateGatewayStatus keeps its color, tooltip and
     * animation in step with the text label.
     */
    private StatusPanel primaryStatusPanel;

    private JLabel primaryStatusText;

    /**
     * Assigned in createFooterPanel, which the constructor runs after the header is built, so it
     * is still null while the header sets its first status.
     */
    private RolloverButton saveBtn;

    private RolloverButton cancelBtn;

    /**
     * Editable; its editor text, not its selected item, is what parseManualEntry reads.
     */
    private JComboBox primaryGatewayCombo;

    private JCheckBox addFavoriteChk;

    private JPanel connectPanel;

    private HollowButton primaryConnectBtn;

    private JPanel primaryBtnBg;

    /**
     * When true, Save and the favorites-only checkbox skip writing launch.xml; one value drives
     * every copy of the temporary-connection checkbox.
     */
    private boolean isTemporaryConnection;

    /**
     * One checkbox per built-in tab; each one's listener copies its state to all entries here, so
     * both tabs always show the same value.
     */
    private List<JCheckBox> tempConnectionCheckboxes = new ArrayList<JCheckBox>();

    /**
     * Most recent first; savePreviousFile moves or adds the saved address to the front and trims
     * the tail, and the list also seeds the multicast receiver's set of known addresses.
     */
    private LinkedList<String> previousGateways = new LinkedList<String>();

    /**
     * Addresses stored one per line in the favorites file; addGateway reads membership here to set
     * each row's checkbox, so it must be loaded before rows are added.
     */
    private ArrayList<String> favoriteGateways = new ArrayList<String>();

    private JTable gatewaysTable;

    /**
     * Sorter and filter in one; because rows can be sorted or hidden, view row indices are
     * converted to model indices before the model is read.
     */
    private TableRowSorter<DefaultTableModel> tableFilter;

    private boolean showFavoritesOnly = false;

    // Worker threads
    private MulticastReceiver receiver;

    /**
     * Only the latest ping may report: a new one cancels the previous worker, and done() skips all
     * updates once the worker is cancelled.
     */
    private PingWorker primaryWorker;

    /**
     * Rebuilt each time the discovery tab's onShow runs.
     */
    private FavoriteGatewayWorker favoriteWorker;

    /**
     * Holds the two built-in tabs and any loaded extra tabs; it is used to keep one tab selected,
     * to pass status changes to every tab, and to attach each tab's optional Save listener.
     */
    private List<CustomHollowBtn> tabButtons = new ArrayList<CustomHollowBtn>();

    /**
     * Constructor. For use in Client Launcher standalone.
     *
     * @param bundle   The resource bundle.
     * @param gwConfig The configuration info.
     */
    public GatewayConfigPanel(ResourceBundle bundle, LaunchConfigBean gwConfig) {
        // Standalone use: with no projects panel to return to, Cancel exits the process.
        this(bundle, gwConfig, null);
    }

    /**
     * Constructor. For embedding within another container.
     *
     * @param bundle         The resource bundle.
     * @param gwConfig       The configuration info.
     * @param projectsPanel  The panel with the Projects browser.
     */
    public GatewayConfigPanel(ResourceBundle bundle, LaunchConfigBean gwConfig, JPanel projectsPanel) {
        // Construction order matters: images load before the header because the status bar needs
        // the connecting texture, the footer creates saveBtn before the loop below adds tab
        // listeners to it, and mainPanel must exist before loadExtraTabs adds buttons to it.
        this.bundle = bundle;
        this.gwConfig = gwConfig;
        this.projectsPanel = projectsPanel;

        // Read before any checkbox or the table is built, since createTempConnectionCheckbox and
        // createGatewaysTable take their initial state from these fields.
        isTemporaryConnection = gwConfig.isTempConnection();
        showFavoritesOnly = gwConfig.isFavoritesOnly();

        setPreferredSize(ClientLauncher.INTERIOR_SIZE);
        setLayout(new MigLayout("fill"));

        // Get the various images ready
        loadImages();

        // Create the header panel, of which the primary gateway is a part of
        JPanel gwStatusPanel = createHeaderPanel(gwConfig);

        add(gwStatusPanel, "dock north");  // Is added seperately from the main partition

        // Create the footer panel, which contains the save and cancel buttons and the copyright text
        JPanel footerPanel = createFooterPanel();
        add(footerPanel, "dock south");

        // Create the custom panels that will switched in and out based on what tab is selected
        TabPanel autoConfigPanel = createGwListPanel();
        TabPanel manualConfigPanel = createGwManualConfigPanel();

        mainPanel = new JPanel(new MigLayout("gapx 1, gapy 0, insets 0"));
        mainPanel.setOpaque(false);
        add(mainPanel, "grow");

        // Create the tab buttons and their accompanying tabs
        CustomTabPanel autoBgPanel = new CustomTabPanel(
                ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.BGColor"),
                ClientLauncherUtil.bundleColor(bundle, "GWConfig.Tabs.UnselectedTabColor1"),
                ClientLauncherUtil.bundleColor(bundle, "GWConfig.Tabs.UnselectedTabColor2"),
                autoConfigPanel.getTabWidth(), 24);
        autoBgPanel.setSelected(true);  // default to auto-discovery on

        CustomHollowBtn autoGwTabBtn = new CustomHollowBtn(bundle.getString("GWConfig.Tabs.Available"), autoBgPanel,
                autoConfigPanel);
        autoGwTabBtn.setForeground(ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.ListTitleColor"));
        tabButtons.add(autoGwTabBtn);
        // The id lets the next line pin the background panel to this button's position at the same
        // fixed 24 px height and tab width, so the two share one rectangle; being added second,
        // the panel is painted beneath the button.
        mainPanel.add(autoGwTabBtn,
                String.format("id autoGWTab, w %d!, h 24!", autoConfigPanel.getTabWidth()));
        mainPanel.add(autoBgPanel, String.format("pos autoGWTab.x autoGWTab.y, w %d!, h 24!",
                autoConfigPanel.getTabWidth()));

        CustomTabPanel manualBgPanel = new CustomTabPanel(
                ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.BGColor"),
                ClientLauncherUtil.bundleColor(bundle, "GWConfig.Tabs.UnselectedTabColor1"),
                ClientLauncherUtil.bundleColor(bundle, "GWConfig.Tabs.UnselectedTabColor2"),
                manualConfigPanel.getTabWidth(), 24);
        manualBgPanel.setSelected(false);  // initially set not selected

        CustomHollowBtn manualGwTabBtn = new CustomHollowBtn(bundle.getString("GWConfig.Tabs.Manual"), manualBgPanel,
                manualConfigPanel);
        // The manual tab starts unselected, so it gets the unselected font color while the
        // discovery tab above gets the title color.
        manualGwTabBtn.setForeground(ClientLauncherUtil.bundleColor(bundle,
                "GWConfig.Tabs.UnselectedTabFontColor"));
        tabButtons.add(manualGwTabBtn);
        mainPanel.add(manualGwTabBtn,
                String.format("id manualGWTab, w %d!, h 24!", manualConfigPanel.getTabWidth()));
        mainPanel.add(manualBgPanel, String.format("pos manualGWTab.x manualGWTab.y, w %d!, h 24!",
                manualConfigPanel.getTabWidth()));

        // Load any extra tabs
        loadExtraTabs();

        // If any tabs have registered listeners for the save button, go ahead and add that listener
        for (CustomHollowBtn tabButton : tabButtons) {
            // Tabs without a listener return null and add nothing; any that do get it attached to
            // the same Save button as the panel's own save action.
            TabPanel settingsPanel = tabButton.getSettingsPanel();
            ActionListener listener = settingsPanel.getSaveBtnListener();

            if (listener != null)
                saveBtn.addActionListener(listener);
        }

        // Set the initially top tab as the default
        autoConfigPanel.setSelected(true);
        // Only the discovery tab's content sits in mainPanel at first; clicking a tab button later
        // removes the others' content and adds its own on a new row.
        mainPanel.add(autoConfigPanel, "newline, span");
    }

    @Override
    protected void paintComponent(Graphics g) {
        // The background image is drawn at its natural size from the top-left corner after the
        // normal paint; if it failed to load the field stays null and only the default paint
        // happens.
        Graphics2D g2d = ((Graphics2D) g);
        super.paintComponent(g2d);

        if (background != null) {
            g2d.drawImage(background, 0, 0, this);
        }
    }

    /**
     * Each extra tab is built by reflection, so the named class needs an accessible no-argument
     * constructor and must be a TabPanel. A class that cannot be found, instantiated or accessed
     * is logged and skipped, and the loop moves on to the next tab.
     */
    private void loadExtraTabs() {
        for (TabBean tab : gwConfig.getExtraTabs()) {
            // Attempt to load the drawer/tab class
            String tabName = tab.getName();
            String tabClass = tab.getClassName();

            try {
                @SuppressWarnings("unchecked")
                Class<TabPanel> clazz = (Class<TabPanel>) Class.forName(tabClass);

                // Add to the list of known tabs
                TabPanel settingsPanel = clazz.newInstance();
                settingsPanel.setBackground(ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.BGColor"));
                CustomTabPanel newTabPanel = new CustomTabPanel(
                        ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.BGColor"),
                        ClientLauncherUtil.bundleColor(bundle, "GWConfig.Tabs.UnselectedTabColor1"),
                        ClientLauncherUtil.bundleColor(bundle, "GWConfig.Tabs.UnselectedTabColor2"),
                        settingsPanel.getTabWidth(), 24);
                newTabPanel.setSelected(false);

                CustomHollowBtn newTabBtn = new CustomHollowBtn(tabName, newTabPanel, settingsPanel);
                newTabBtn.setForeground(ClientLauncherUtil.bundleColor(bundle,
                        "GWConfig.Tabs.UnselectedTabFontColor"));
                tabButtons.add(newTabBtn);

                // Migalayout doesn't like the id if it has spaces, so name it with the spaces removed
                String trimmedName = tabName.replace(" ", "").trim();
                mainPanel.add(newTabBtn,
                        String.format("id %s, w %d!, h 24!", trimmedName, settingsPanel.getTabWidth()));
                mainPanel.add(newTabPanel, String.format("pos %s.x %s.y, w %d!, h 24!", trimmedName, trimmedName,
                        settingsPanel.getTabWidth()));

            } catch (ClassNotFoundException e) {
                logger.error(String.format("Class %s could not be loaded!", tabClass), e);

            } catch (InstantiationException e) {
                logger.error(String.format("Class %s threw InstantiationException!", tabClass), e);

            } catch (IllegalAccessException e) {
                logger.error(String.format("Class %s threw IllegalAccessException!", tabClass), e);
            }
        }
    }

    /**
     * Each image is read on its own; an IOException is logged and leaves only that field null. The
     * asserts only run when assertions are enabled on the JVM.
     */
    private void loadImages() {
        InputStream resourceStream = getClass().getResourceAsStream(BG_IMAGE);
        assert resourceStream != null;
        try {
            background = ImageIO.read(resourceStream);
        } catch (IOException e) {
            logger.error(
                    String.format("IOException thrown when reading %s", GatewayConfigPanel.BG_IMAGE), e);
        }

        resourceStream = getClass().getResourceAsStream(SAVE_BTN_IMAGE);
        assert resourceStream != null;
        try {
            saveBtnBackground = ImageIO.read(resourceStream);
        } catch (IOException e) {
            logger.error(
                    String.format("IOException thrown when reading %s", GatewayConfigPanel.SAVE_BTN_IMAGE), e);
        }

        resourceStream = getClass().getResourceAsStream(SAVE_BTN_FOCUS_IMAGE);
        assert resourceStream != null;
        try {
            saveBtnFocusBackground = ImageIO.read(resourceStream);
        } catch (IOException e) {
            logger.error(String.format("IOException thrown when reading %s",
                    GatewayConfigPanel.SAVE_BTN_FOCUS_IMAGE), e);
        }

        resourceStream = getClass().getResourceAsStream(SAVE_BTN_DISABLED_IMAGE);
        assert resourceStream != null;
        try {
            saveBtnDisabledBackground = ImageIO.read(resourceStream);
        } catch (IOException e) {
            logger.error(String.format("IOException thrown when reading %s",
                    GatewayConfigPanel.SAVE_BTN_DISABLED_IMAGE), e);
        }

        resourceStream = getClass().getResourceAsStream(CANCEL_BTN_IMAGE);
        assert resourceStream != null;
        try {
            cancelBtnBackground = ImageIO.read(resourceStream);
        } catch (IOException e) {
            logger.error(
                    String.format("IOException thrown when reading %s", GatewayConfigPanel.CANCEL_BTN_IMAGE), e);
        }

        resourceStream = getClass().getResourceAsStream(CANCEL_BTN_FOCUS_IMAGE);
        assert resourceStream != null;
        try {
            cancelBtnFocusBackground = ImageIO.read(resourceStream);
        } catch (IOException e) {
            logger.error(String.format("IOException thrown when reading %s",
                    GatewayConfigPanel.CANCEL_BTN_FOCUS_IMAGE), e);
        }

        resourceStream = getClass().getResourceAsStream(CONNECTING_IMAGE);
        assert resourceStream != null;
        try {
            connectingBackground = ImageIO.read(resourceStream);
        } catch (IOException e) {
            logger.error(
                    String.format("IOException thrown when reading %s", GatewayConfigPanel.CONNECTING_IMAGE),
                    e);
        }
    }

    /**
     * Called when the GatewayConfigPanel is visibly opened.
     *
     * @param errorMsg displayed error message, or null if none
     */
    public void onOpen(String errorMsg) {
        // Clear the table to make way for the new data
        DefaultTableModel model = (DefaultTableModel) gatewaysTable.getModel();
        // The count is taken once and index 0 is removed that many times, since the row count
        // shrinks as rows go; with 3 rows, three removals of row 0 empty the model.
        int rows = model.getRowCount();

        for (int i = 0; i < rows; i++) {
            model.removeRow(0);
            model.fireTableDataChanged();
        }

        // Reset the status of the buttons
        saveBtn.resetButton();
        cancelBtn.resetButton();
        resetConnectBtn();

        // A message passed in from the caller is shown; with null, the label is blanked and hidden
        // so an old error does not linger.
        if (errorMsg != null) {
            // Show an error message if one passed in
            errorLbl.setText(errorMsg);
            errorLbl.setVisible(true);

        } else {
            // Hide the error message by default
            errorLbl.setText(null);
            errorLbl.setVisible(false);
        }

        // Ping the primary gateway address
        if (gwConfig.getGatewayAddr().length() > 0) {
            // An empty configured address skips the ping and shows the not-available text and
            // status instead.
            primaryUrl.setText(gwConfig.getGatewayAddr());

            // Initialize the ping worker thread
            if (primaryWorker != null) {
                // Cancelling marks the old worker so its done() updates nothing; otherwise a
                // slower earlier ping could overwrite the new status.
                primaryWorker.cancel(true);
            }

            // A SwingWorker runs only once, so each ping needs a new instance; the status is set
            // to Connecting before it starts, which keeps Save disabled until done() reports
            // Running.
            primaryWorker = new PingWorker(gwConfig.getGatewayAddr(), gwConfig.getTimeoutSecs());
            updateGatewayStatus(ConnectionStatus.Connecting, null);
            primaryWorker.execute();

        } else {
            // No gateway address is in the config file
            primaryUrl.setText(bundle.getString("GWConfig.HeaderPanel.NA"));
            updateGatewayStatus(ConnectionStatus.NA, null);
        }

        // Initialize the multicast receiver thread
        receiver = new MulticastReceiver(
                gwConfig.getMulticastAddr(), gwConfig.getMulticastReceivePort(), previousGateways);
        // The receiver starts with the previous-gateway addresses as already known, so only
        // addresses outside that list are looked up and added from multicast announcements.
        receiver.execute();
        logger.debug("Started multicast receiver");
    }

    /**
     * Every favorite first gets a row holding just its address (addGateway skips addresses already
     * in the table); the worker then fetches details in the background, and updateGateway fills
     * those rows in as each answer arrives.
     */
    private void displayFavorites() {
        List<GatewayInfoBean> favoriteBeans = new ArrayList<GatewayInfoBean>();
        for (String gateway : favoriteGateways) {
            GatewayInfoBean bean = new GatewayInfoBean(gateway);
            favoriteBeans.add(bean);
            addGateway(bean);
        }

        favoriteWorker = new FavoriteGatewayWorker(favoriteBeans);
        favoriteWorker.execute();
        logger.debug("Started favorite gateway worker");
    }

    /**
     * Only the discovery receiver is stopped. It sees the flag at the top of its loop, so it ends
     * after the receive cycle in progress, which can wait up to 10 seconds; the ping worker is
     * left alone.
     */
    private void onClose() {
        if (receiver != null) {
            receiver.stop();
        }

        logger.debug("Stopped multicast receiver");
    }

    private JPanel createHeaderPanel(LaunchConfigBean gwConfig) {
        // Build the main header panel
        JPanel headerPanel = new JPanel();
        headerPanel.setOpaque(false);
        headerPanel.setSize(new Dimension(750, 100));
        // Four columns: label, address, label, status. The second row holds the error label
        // spanning all four.
        headerPanel.setLayout(new MigLayout("insets 20", "30[]10[]40[]30[]", "[]10[]"));

        // Add a label for the primary gateway
        JLabel primaryGwLabel = new JLabel(bundle.getString("GWConfig.HeaderPanel.Primary"));
        primaryGwLabel.setForeground(ClientLauncherUtil.bundleColor(bundle,
                "ProjectFrame.GatewayLabelColor"));
        headerPanel.add(primaryGwLabel, "gaptop 10");

        // Add the primary gateway address and the connection status text
        primaryUrl = new JLabel(gwConfig.getGatewayAddr());
        primaryUrl.setForeground(ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.URLColor"));
        // Caps the address label at 300 px so a long address cannot push the status column across.
        headerPanel.add(primaryUrl, "width ::300");

        JLabel primaryStatusLabel = new JLabel(bundle.getString("GWConfig.HeaderPanel.Status"));
        primaryStatusLabel.setForeground(ClientLauncherUtil.bundleColor(bundle,
                "ProjectFrame.GatewayLabelColor"));
        headerPanel.add(primaryStatusLabel);

        // Gives the status text the error-styled tooltip used by the status bar.
        primaryStatusText = new JLabel() {
            private static final long serialVersionUID = 1L;

            @Override
            public JToolTip createToolTip() {
                return createErrorTooltip();
            }
        };
        primaryStatusText.setForeground(ClientLauncherUtil.bundleColor(bundle,
                "ProjectFrame.Button.FontColor"));
        headerPanel.add(primaryStatusText, "id primaryStatusText, wrap");

        // Add a divider bar that shows the current status
        primaryStatusPanel = new StatusPanel(headerPanel, connectingBackground, 110, 23);
        // The bar sits 10 px left of and 3 px above the status text at a fixed 110x23; since it is
        // added after the text, Swing paints it beneath, so the text reads on top of the colored
        // bar.
        headerPanel.add(primaryStatusPanel,
                "pos primaryStatusText.x-10 primaryStatusText.y-3, w 110!, h 23!");

        // At this point no tab buttons exist and saveBtn is null, so this call only sets the
        // header's text and bar.
        if (gwConfig.getGatewayAddr().length() > 0) {
            updateGatewayStatus(ConnectionStatus.Connecting, null);

        } else {
            // No gateway address is in the config file
            updateGatewayStatus(ConnectionStatus.NA, null);
        }

        // Add the error label that is hidden by default and displays if any error occurred
        errorLbl = new JLabel();
        errorLbl.setFont(ClientLauncher.FONT_10_BOLD);
        errorLbl.setIcon(CAUTION_ICON);
        errorLbl.setForeground(ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.ErrorLabelColor"));
        // Spans all four columns on the second row; it stays hidden until onOpen is given a
        // message.
        headerPanel.add(errorLbl, "span 4");
        errorLbl.setVisible(false);

        return headerPanel;
    }

    /**
     * Every tab, including extra ones, is told of the change first. The status is then turned into
     * bundle text, and the tooltip is set on the bar; a null message, as passed for Running and
     * Connecting, removes it. Finally Save is enabled or disabled to match.
     */
    private void updateGatewayStatus(ConnectionStatus status, String tooltipMessage) {
        String statusText = null;
        for (CustomHollowBtn tabButton : tabButtons) {
            TabPanel settingsPanel = tabButton.getSettingsPanel();
            settingsPanel.onGatewayStatusChange(status);
        }

        // Unknown and any status not listed share the same Unknown text.
        switch (status) {
            case Running:
                statusText = bundle.getString("GWConfig.HeaderPanel.Running");
                break;

            case Error:
                statusText = bundle.getString("GWConfig.HeaderPanel.Error");
                break;

            case Connecting:
                statusText = bundle.getString("GWConfig.HeaderPanel.Connecting");
                break;

            case NA:
                statusText = bundle.getString("GWConfig.HeaderPanel.NA");
                break;

            case Inactive:
                statusText = bundle.getString("GWConfig.HeaderPanel.Inactive");
                break;

            case Unknown:
                statusText = bundle.getString("GWConfig.HeaderPanel.Unknown");
                break;
            default:
                statusText = bundle.getString("GWConfig.HeaderPanel.Unknown");
        }

        primaryStatusPanel.setToolTipText(tooltipMessage);
        primaryStatusPanel.setStatus(status);
        primaryStatusText.setText(statusText);
        primaryStatusPanel.repaint();

        // The null check covers the call made from createHeaderPanel, which runs before the footer
        // creates the button.
        if (saveBtn != null) {
            // Save is enabled only while the status is Running and the config marks the primary
            // gateway reachable, so it stays disabled while a ping is still running.
            if (status == ConnectionStatus.Running && gwConfig.isPrimaryGatewayReachable()) {
                saveBtn.setEnabled(true);
            } else {
                saveBtn.setEnabled(false);
            }

            saveBtn.repaint();
        }
    }

    /**
     * The click is deferred with invokeLater; applyTableSelection does nothing when no row is
     * selected. The "enabled" look is only color, set by the selection listener, so the button
     * stays clickable either way.
     */
    private HollowButton createPrimaryConnectBtn() {
        // Add a button for applying the table selection
        HollowButton connectBtn = new HollowButton(bundle.getString("GWConfig.FooterPanel.UsePrimary"));
        connectBtn.setForeground(ClientLauncherUtil.bundleColor(bundle,
                "ProjectFrame.Button.RolloverFontColor"));
        connectBtn.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                        applyTableSelection();
                    }
                });
            }
        });

        return connectBtn;
    }

    /**
     * Starts disabled, and updateGatewayStatus enables it. On click, discovery stops, the address
     * and temporary flag go into the config, project and scope are cleared, launch.xml is written
     * unless the connection is temporary, the address is recorded in the previous-gateways file,
     * and the window is swapped for a new SplashFrame.
     */
    private RolloverButton createSaveBtn() {
        RolloverButton saveBtn = new RolloverButton(bundle, saveBtnBackground, saveBtnFocusBackground,
                saveBtnDisabledBackground, bundle.getString("GWConfig.FooterPanel.Save"));
        saveBtn.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent event) {
                onClose();

                // Always store the primary gateway address in the config bean
                gwConfig.setGatewayAddr(primaryUrl.getText(), isTemporaryConnection);
                gwConfig.setTempConnection(isTemporaryConnection, true);

                // In case these weren't already cleared
                gwConfig.setProjectName(null);
                gwConfig.setScope(null);

                // Save the launch.xml unless the connection is only temporary
                if (!isTemporaryConnection) {
                    logger.debug("Saving launch.xml");
                    // Temporary connections still update the in-memory config above and the
                    // previous-gateways file below; only launch.xml is skipped.
                    ClientLauncherUtil.saveLaunchConfig(gwConfig);
                }

                // Save the primary gateway address to the .previous file
                savePreviousFile(primaryUrl.getText());

                // Close this frame and return to the splash screen
                JFrame parentFrame = (JFrame) SwingUtilities.getWindowAncestor(GatewayConfigPanel.this);
                // The cast requires the panel's top-level window to be a JFrame.
                parentFrame.dispose();
                new SplashFrame(bundle, gwConfig);
            }
        });
        saveBtn.setBorder(BorderFactory.createEmptyBorder());
        saveBtn.setEnabled(false);

        return saveBtn;
    }

    private RolloverButton createCancelBtn() {
        RolloverButton cancelBtn = new RolloverButton(bundle, cancelBtnBackground, cancelBtnFocusBackground,
                bundle.getString("GWConfig.FooterPanel.Cancel"));
        cancelBtn.setBorder(BorderFactory.createEmptyBorder());
        cancelBtn.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent event) {
                // Cancel stops discovery but writes nothing: the config, launch.xml and the
                // previous and favorites files are left as they were.
                onClose();
                setVisible(false);

                if (projectsPanel != null) {
                    // If the projectPanel was a null reference, that means this panel was instantiated only
                    // to change the gateway, meaning we should exit afterwards
                    CenteringPanel centerPanel = (CenteringPanel) getParent();
                    // When embedded, the parent must be a CenteringPanel, because the cast fails
                    // otherwise; the projects panel then takes this panel's place.
                    centerPanel.setChildPanel(projectsPanel);
                    projectsPanel.setVisible(true);

                } else {
                    System.exit(0);
                }
            }
        });

        return cancelBtn;
    }

    private JPanel createFooterPanel() {
        // Build the footer panel
        JPanel footerPanel = new JPanel();
        footerPanel.setOpaque(false);
        // SimpleLayout with absolute bounds: Save at x 540 and 99 wide ends at 639, leaving an 11
        // px gap before Cancel at x 650.
        footerPanel.setLayout(new SimpleLayout(750, 80));
        add(footerPanel, "dock south");

        // Add the save button
        saveBtn = createSaveBtn();
        saveBtn.setBounds(540, 33, 99, 22);
        footerPanel.add(saveBtn);

        // Add the cancel button, unless otherwise specified not to
        cancelBtn = createCancelBtn();
        cancelBtn.setBounds(650, 33, 81, 22);
        // Cancel is created either way, so createCancelBtn always runs, but it is only placed when
        // the config allows a close button.
        if (gwConfig.showCloseButton())
            footerPanel.add(cancelBtn);

        // Add the copyright data
        String version = bundle.getString("ClientLauncher.version");
        // The bundle value "dev" is shown as "(dev version)"; any other value gets a "v" prefix.
        if ("dev".equals(version)) {
            version = "(dev version)";

        } else {
            version = "v" + version;
        }

        Calendar now = Calendar.getInstance();
        // Arguments go in as the version string, then the current year as an int, so the bundle
        // pattern's placeholders must take them in that order.
        String copyrightText = String.format(bundle.getString("ClientLauncher.Copyright"), version, now.get(Calendar.YEAR));

        JTextArea copyrightLbl = new JTextArea(copyrightText);
        copyrightLbl.setForeground(ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.Button.FontColor"));
        copyrightLbl.setFont(ClientLauncher.FONT_10_BOLD);
        copyrightLbl.setBounds(33, 25, 350, 40);
        copyrightLbl.setWrapStyleWord(true);
        copyrightLbl.setLineWrap(true);
        copyrightLbl.setOpaque(false);
        copyrightLbl.setEditable(false);
        footerPanel.add(copyrightLbl, "growy");

        return footerPanel;
    }

    /**
     * The discovery tab is 200 px wide. Its parts are built in order: the favorites file loads
     * before the table is created, because addGateway reads favoriteGateways to tick each row's
     * checkbox.
     */
    private TabPanel createGwListPanel() {
        // Build the secondary panel for the auto-discovery gateway list
        TabPanel gwListPanel = new TabPanel() {
            private static final long serialVersionUID = 1L;

            @Override
            public int getTabWidth() {
                return 200;
            }

            // Each time this tab is shown, favorites are re-added (rows already present are
            // skipped) and a new worker queries all of them again.
            @Override
            public void onShow() {
                super.onShow();
                displayFavorites();
            }
        };
        gwListPanel.setBackground(ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.BGColor"));
        gwListPanel.setLayout(new MigLayout("fill, insets 15"));

        // Label that tells the user what to do with the panel
        JLabel listLabel = new JLabel(bundle.getString("GWConfig.AvailablePanel.Title"));
        listLabel.setFont(ClientLauncher.FONT_15_BOLD);
        listLabel.setForeground(ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.ListTitleColor"));
        gwListPanel.add(listLabel, "id availablePanelTitle, alignytop, gapbottom 15");

        // Checkbox for filtering for favorites only
        JCheckBox favoritesOnlyChk = createFavFilterCheckbox();
        // Placed 30 px right of the title's right edge, on the same line.
        gwListPanel.add(favoritesOnlyChk, "pos availablePanelTitle.x2+30 availablePanelTitle.y, wrap");

        loadFavoritesFile();

        // For storing the gateway addresses
        gatewaysTable = createGatewaysTable();

        // Add the table to our scroll pane for vertical scrolling
        gwListPanel.add(new JScrollPane(gatewaysTable), "newline, span 2, grow, wrap");

        // Additions for primary connection button
        connectPanel = new JPanel();
        connectPanel.setBackground(ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.BGColor"));
        connectPanel.setLayout(new MigLayout());
        primaryConnectBtn = createPrimaryConnectBtn();
        connectPanel.add(primaryConnectBtn, "id primaryConnectBtn, gapleft 15, gapbottom 15, h 30!");

        // Add background panel for connect button
        primaryBtnBg = new JPanel();
        primaryBtnBg.setBackground(ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.DisabledButtonColor"));
        // The background panel takes the connect button's exact bounds; the selection listener and
        // resetConnectBtn swap its color between the enabled and disabled shades.
        connectPanel.add(primaryBtnBg,
                "pos primaryConnectBtn.x primaryConnectBtn.y primaryConnectBtn.x2 primaryConnectBtn.y2");

        // Add temporary connection checkbox
        JCheckBox tempConnectionChk = createTempConnectionCheckbox();
        connectPanel.add(tempConnectionChk);

        gwListPanel.add(connectPanel, "dock south");

        return gwListPanel;
    }

    /**
     * The manual-entry tab is 230 px wide. Its layout has three columns with the middle one
     * stretching for the combo box, and the last row pushes spare height to the bottom.
     */
    private TabPanel createGwManualConfigPanel() {
        // Build the secondary panel for the manual gateway entry
        TabPanel gwConfigPanel = new TabPanel() {
            private static final long serialVersionUID = 1L;

            @Override
            public int getTabWidth() {
                return 230;
            }

            @Override
            public void onShow() {
                super.onShow();
                // Clearing the box on every show makes it work as a one-time "add this entry"
                // action, since only a change to checked saves anything.
                addFavoriteChk.setSelected(false);
            }
        };
        gwConfigPanel.setLayout(new MigLayout("insets 25, gapx 15", "[][grow, fill][]", "[][][]push"));
        gwConfigPanel.setBackground(ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.BGColor"));

        // Must run before the combo box is filled below.
        loadPreviousFile();

        // Put the label for what to do with the panel
        JLabel primaryLabel = new JLabel(bundle.getString("GWConfig.ManualPanel.SetPrimary"));
        primaryLabel.setFont(ClientLauncher.FONT_15_BOLD);
        primaryLabel.setForeground(ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.ListTitleColor"));
        gwConfigPanel.add(primaryLabel);

        // Add our previously used paths to the combobox
        primaryGatewayCombo = new JComboBox();
        primaryGatewayCombo.setEditable(true);
        primaryGatewayCombo.setRenderer(new ComboBoxRenderer(bundle));
        // Eleven rows fit the blank entry plus the ten previous addresses that savePreviousFile
        // keeps.
        primaryGatewayCombo.setMaximumRowCount(11);
        primaryGatewayCombo.setFont(ClientLauncher.FONT_13_PLAIN);
        primaryGatewayCombo.setBackground(ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.BGColor"));
        primaryGatewayCombo.getEditor().getEditorComponent()
                .setForeground(ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.ListTitleColor"));
        // Only the editor's action (Enter) applies the entry; choosing a line from the drop-down
        // just fills the editor until Enter or Apply is used.
        primaryGatewayCombo.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                String command = e.getActionCommand();

                if (COMBO_BOX_EDIT_EVENT.equals(command)) {
                    setManualPrimaryGateway();
                }

            }
        });

        // Add the blank item first
        primaryGatewayCombo.addItem("");

        // Add all of the gateways in the .previous file to the combobox
        for (String previous : previousGateways) {
            // The blank entry is added first, so as the first item it becomes the selection and
            // the editor starts empty; previous addresses follow in their stored,
            // most-recent-first order.
            primaryGatewayCombo.addItem(previous);
        }
        gwConfigPanel.add(primaryGatewayCombo, "hmax 21");

        // Add a button for our primary gateway field
        HollowButton primaryApplyBtn = new HollowButton(bundle.getString("GWConfig.ManualPanel.Apply"));
        primaryApplyBtn.setForeground(ClientLauncherUtil.bundleColor(bundle,
                "ProjectFrame.Button.FontColor"));
        gwConfigPanel.add(primaryApplyBtn, "id primaryApplyBtn, h 30!, wrap");
        // Apply does the same as Enter: parse the editor text and ping it as the new primary
        // address.
        primaryApplyBtn.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent event) {
                // Apply the entered address as the primary gateway
                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                        setManualPrimaryGateway();
                    }
                });
            }
        });

        // Add a background panel for the apply button
        JPanel primaryApplyBg = new JPanel();
        primaryApplyBg.setBackground(ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.ButtonColor"));
        gwConfigPanel.add(primaryApplyBg,
                "pos primaryApplyBtn.x primaryApplyBtn.y primaryApplyBtn.x2 primaryApplyBtn.y2");

        // Add temporary connection checkbox
        JCheckBox tempConnectionChk = createTempConnectionCheckbox();
        // Both checkboxes go into the middle column's second row, laid out side by side in that
        // cell.
        gwConfigPanel.add(tempConnectionChk, "cell 1 1");

        // Add the "add to favorites" checkbox
        addFavoriteChk = new JCheckBox(bundle.getString("GWConfig.AddFavorite"));
        addFavoriteChk.setForeground(ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.ListTitleColor"));
        addFavoriteChk.setBackground(ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.BGColor"));
        addFavoriteChk.setFocusPainted(false);
        // Unchecking does nothing here. Saving runs first, so the address is already in
        // favoriteGateways when addGateway builds a new row, and that row comes out ticked.
        addFavoriteChk.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                GatewayInfoBean gwInfo = parseManualEntry();

                if (addFavoriteChk.isSelected() && gwInfo != null) {
                    saveFavoritesFile(gwInfo.getGatewayAddress(), true);
                    updateGatewayFavorite(gwInfo, true);
                }
            }
        });
        gwConfigPanel.add(addFavoriteChk, "cell 1 1");

        return gwConfigPanel;
    }

    /**
     * Only the favorites column is editable. Declaring it Boolean gives it the checkbox editor,
     * and getCellRenderer returns a new checkbox renderer for it on every call.
     */
    private JTable createGatewaysTable() {
        DefaultTableModel model = new DefaultTableModel() {
            private static final long serialVersionUID = 1L;

            @Override
            public boolean isCellEditable(int row, int column) {
                if (column == COLUMN_FAVORITES) {
                    return true;

                } else {
                    return false;
                }
            }

            @Override
            public Class<?> getColumnClass(int column) {
                if (column == COLUMN_FAVORITES) {
                    return Boolean.class;

                } else {
                    return super.getColumnClass(column);
                }
            }
        };

        String urlColumn = bundle.getString("GWConfig.AvailablePanel.URL");
        String nameColumn = bundle.getString("GWConfig.AvailablePanel.GWName");
        String versionColumn = bundle.getString("GWConfig.AvailablePanel.Version");
        String osColumn = bundle.getString("GWConfig.AvailablePanel.OS");
        String redundantStateColumn = bundle.getString("GWConfig.AvailablePanel.RedundantState");
        String favoriteColumn = bundle.getString("GWConfig.AvailablePanel.Favorite");

        model.setColumnIdentifiers(
                new String[]{urlColumn, nameColumn, versionColumn, osColumn, redundantStateColumn,
                        favoriteColumn});

        JTable gatewaysTable = new JTable(model) {
            @Override
            public TableCellRenderer getCellRenderer(int row, int column) {
                if (column == COLUMN_FAVORITES) {
                    return new CustomCheckBoxRenderer();
                }

                return super.getCellRenderer(row, column);
            }
        };
        gatewaysTable.setRowHeight(25);
        gatewaysTable.setShowGrid(false);
        gatewaysTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Clicking a header also sorts by that column, which is why every model read below
        // converts the view index first.
        tableFilter = new TableRowSorter<DefaultTableModel>(model);
        gatewaysTable.setRowSorter(tableFilter);

        // Applies the favorites-only filter saved in the config when the table is built.
        if (showFavoritesOnly) {
            RowFilter filter = createFavoriteFilter();
            tableFilter.setRowFilter(filter);
        }

        // Set up the listeners
        ListSelectionListener listener = new ListSelectionListener() {
            // Rows whose redundant-state text is "Unreachable" (set by FavoriteGatewayWorker when
            // a lookup fails) or "Checking..." are deselected at once. Any other row turns the
            // connect button to its enabled colors.
            public void valueChanged(ListSelectionEvent event) {
                ListSelectionModel lsm = (ListSelectionModel) event.getSource();
                // This is a view index, so it is converted before the model is read below.
                int selectedIndex = lsm.getMinSelectionIndex();

                if (!lsm.isSelectionEmpty()) {
                    // Grab the redundant state from the selected row
                    int actualIndex = gatewaysTable.convertRowIndexToModel(selectedIndex);
                    String redundantState = (String) model.getValueAt(actualIndex, COLUMN_REDUNDANT_STATE);

                    // Only apply the selection if the gateway is reachable
                    if ("Unreachable".equals(redundantState) || "Checking...".equals(redundantState)) {
                        // Unreachable gateways can't be selected
                        gatewaysTable.clearSelection();
                        resetConnectBtn();

                    } else {
                        // Set the button green we've got something selected
                        SwingUtilities.invokeLater(new Runnable() {

                            public void run() {
                                primaryConnectBtn.setForeground(
                                        ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.Button.FontColor"));
                                primaryBtnBg
                                        .setBackground(ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.ButtonColor"));
                                connectPanel.repaint();
                            }
                        });
                    }
                }
            }
        };
        gatewaysTable.getSelectionModel().addListSelectionListener(listener);

        MouseListener ml = new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // A double-click applies the row under the current selection, the same as the
                // connect button.
                if (e.getClickCount() == 2) {
                    SwingUtilities.invokeLater(new Runnable() {

                        public void run() {
                            applyTableSelection();
                        }
                    });
                }
            }
        };
        gatewaysTable.addMouseListener(ml);

        // The event row is a model index. Only edits to the favorites column save anything. Row
        // inserts and fireTableDataChanged report ALL_COLUMNS, so they pass through, and the
        // data-changed call inside does not loop back here. It also re-runs the filter, so an
        // unticked row drops out while favorites-only is on.
        TableModelListener tml = new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                int row = e.getFirstRow();
                int column = e.getColumn();
                DefaultTableModel model = (DefaultTableModel) e.getSource();

                if (column == COLUMN_FAVORITES) {
                    String checkedAddr = (String) model.getValueAt(row, COLUMN_URL);
                    Boolean isChecked = (Boolean) model.getValueAt(row, column);
                    model.fireTableDataChanged();

                    saveFavoritesFile(checkedAddr, isChecked);
                }
            }
        };
        gatewaysTable.getModel().addTableModelListener(tml);

        // Add the enter key listener
        gatewaysTable.getInputMap().put(KeyStroke.getKeyStroke("ENTER"), "enterkey-released");

        // Bound in the table's focused input map, which Swing checks before the table's own Enter
        // handling, so Enter applies the selection instead of moving to the next row.
        AbstractAction enterAction = new AbstractAction() {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                applyTableSelection();
            }
        };
        gatewaysTable.getActionMap().put("enterkey-released", enterAction);

        // Add the escape key listener
        gatewaysTable.getInputMap().put(KeyStroke.getKeyStroke("ESCAPE"), "escapekey-released");

        // With nothing selected, Escape does nothing.
        AbstractAction escapeAction = new AbstractAction() {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                int selectedRow = gatewaysTable.getSelectedRow();

                if (selectedRow > -1) {
                    // If we have something selected, clear out the selection with escape
                    gatewaysTable.clearSelection();
                    resetConnectBtn();
                }
            }
        };
        gatewaysTable.getActionMap().put("escapekey-released", escapeAction);

        // Get the header panel and style it
        JTableHeader header = gatewaysTable.getTableHeader();
        header.setBackground(ClientLauncherUtil.bundleColor(bundle, "GWConfig.AvailablePanel.TableHeaderColor"));
        header.setForeground(ClientLauncherUtil.bundleColor(bundle,
                "GWConfig.AvailablePanel.TableHeaderFontColor"));
        header.setPreferredSize(new Dimension(750, 25));

        TableColumnModel columnModel = gatewaysTable.getColumnModel();
        // The URL column is given 150 px and the favorites checkbox 30 px; the other columns share
        // the rest.
        columnModel.getColumn(0).setPreferredWidth(150);
        columnModel.getColumn(COLUMN_FAVORITES).setPreferredWidth(30);

        // Covers the Object-class text columns; the favorites column keeps the checkbox renderer
        // from getCellRenderer.
        gatewaysTable.setDefaultRenderer(Object.class, new CustomLabelRenderer());

        return gatewaysTable;
    }

    /**
     * Each copy is registered in tempConnectionCheckboxes. A click on any copy sets the shared
     * flag and pushes it to all copies, and each new copy starts from the current flag.
     */
    private JCheckBox createTempConnectionCheckbox() {
        // Add temporary connection checkbox
        JCheckBox tempConnectionChk = new JCheckBox(bundle.getString("GWConfig.TempConnectionCheckbox"));
        tempConnectionChk.setForeground(ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.ListTitleColor"));
        tempConnectionChk.setBackground(ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.BGColor"));
        tempConnectionChk.setFocusPainted(false);
        tempConnectionChk.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                JCheckBox checkbox = (JCheckBox) e.getSource();
                isTemporaryConnection = checkbox.isSelected();

                for (JCheckBox theCheckbox : tempConnectionCheckboxes) {
                    theCheckbox.setSelected(isTemporaryConnection);
                }
            }
        });
        tempConnectionChk.setSelected(isTemporaryConnection);
        tempConnectionCheckboxes.add(tempConnectionChk);

        return tempConnectionChk;
    }

    /**
     * Toggling applies or removes the favorites filter, then saves the choice as the startup
     * default in launch.xml unless the connection is temporary. The connect button is reset when
     * no row is left selected after filtering.
     */
    private JCheckBox createFavFilterCheckbox() {
        // Add filter chkbox checkbox
        JCheckBox filterChk = new JCheckBox(bundle.getString("GWConfig.FavoritesOnlyCheckbox"));
        filterChk.setForeground(ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.ListTitleColor"));
        filterChk.setBackground(ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.BGColor"));
        filterChk.setFocusPainted(false);
        filterChk.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                JCheckBox checkbox = (JCheckBox) e.getSource();
                boolean useFilter = checkbox.isSelected();

                if (useFilter) {
                    showFavoritesOnly = true;
                    RowFilter filter = createFavoriteFilter();
                    tableFilter.setRowFilter(filter);
                    int selectedRow = gatewaysTable.getSelectedRow();
                    if(selectedRow < 0) {
                        resetConnectBtn();
                    }

                } else {
                    showFavoritesOnly = false;
                    tableFilter.setRowFilter(null);
                }

                // Automatically set as the default filter on next startup
                gwConfig.setFavoritesOnly(showFavoritesOnly);

                // In case these weren't already cleared
                gwConfig.setProjectName(null);
                gwConfig.setScope(null);

                // Save the launch.xml unless the connection is only temporary
                if (!isTemporaryConnection) {
                    logger.debug("Saving launch.xml");
                    ClientLauncherUtil.saveLaunchConfig(gwConfig);
                }
            }
        });
        // setSelected fires no action event, so restoring the saved state here saves nothing; the
        // table already got its filter in createGatewaysTable.
        if (gwConfig.isFavoritesOnly()) {
            filterChk.setSelected(true);
        }

        return filterChk;
    }

    /**
     * Keeps a row only when its favorites cell is true; addGateway always stores a Boolean there,
     * and updateGateway never changes that column.
     */
    private RowFilter createFavoriteFilter() {
        RowFilter filter = new RowFilter() {
            @SuppressWarnings("unchecked")
            @Override
            public boolean include(RowFilter.Entry entry) {
                Boolean isFavorite = (Boolean) entry.getValue(COLUMN_FAVORITES);

                return isFavorite;
            }
        };

        return filter;
    }

    private GatewayInfoBean parseManualEntry() {
        GatewayInfoBean gwInfo = null;

        // Get the selected address from the combo
        String selectedGateway = (String) primaryGatewayCombo.getEditor().getItem();

        if (selectedGateway != null && selectedGateway.length() > 0) {
            String userUrl = selectedGateway;

            // Strip off the http:// if the user included it
            userUrl = userUrl.replace("http://", "");
            userUrl = userUrl.replace("https://", "");

            // Strip off everything after the ip and port
            // If a website/resource was specified, we don't care about it
            String[] gatewayAddrFull = userUrl.split("/");

            // An input that starts with '/' gives an empty first element, producing an empty address.
            userUrl = gatewayAddrFull[0];
            gwInfo = new GatewayInfoBean(userUrl);
        }

        return gwInfo;
    }

    /**
     * Runs on the event thread. A parsed address is shown, its error is cleared, and a new ping
     * starts in place of any running one. Empty input marks the primary gateway unreachable and
     * shows the not-available status.
     */
    private void setManualPrimaryGateway() {
        // Parse the entered address and ping it as the new primary gateway
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                GatewayInfoBean selected = parseManualEntry();

                if (selected != null) {
                    String userUrl = selected.getGatewayAddress();

                    // Set the new url as the entered address
                    primaryUrl.setText(userUrl);

                    updateGatewayStatus(ConnectionStatus.Connecting, null);

                    // Once a link is finalized, set the url
                    primaryUrl.setText(userUrl);

                    // Clear error
                    errorLbl.setText(null);
                    errorLbl.setVisible(false);

                    if (primaryWorker != null) {
                        primaryWorker.cancel(true);
                    }

                    primaryWorker = new PingWorker(userUrl, gwConfig.getTimeoutSecs());
                    primaryWorker.execute();

                } else {
                    // Nothing was entered, so mark the primary gateway as not available
                    gwConfig.setPrimaryGatewayReachable(false);
                    primaryUrl.setText(bundle.getString("GWConfig.HeaderPanel.NA"));
                    updateGatewayStatus(ConnectionStatus.NA, null);
                }
            }
        });
    }

    /**
     * Rows are keyed by URL: if the address already has a row, nothing changes, even if the new
     * bean has newer details. The favorites cell is set from favoriteGateways membership, so it is
     * never null.
     */
    private void addGateway(GatewayInfoBean gateway) {
        DefaultTableModel model = (DefaultTableModel) gatewaysTable.getModel();
        Object[] gatewayArr = new Object[7];
        gatewayArr[COLUMN_URL] = gateway.getGatewayAddress();
        gatewayArr[COLUMN_GATEWAY_NAME] = gateway.getPlatformName();
        gatewayArr[COLUMN_VERSION] = gateway.getPlatformVersion();
        gatewayArr[COLUMN_OPERATING_SYSTEM] = gateway.getOperatingSystem();
        gatewayArr[COLUMN_REDUNDANT_STATE] = gateway.getRedundantStatus();

        // Set whether or not the favorite checkbox is selected
        Boolean isFavorite = false;
        if (favoriteGateways.contains(gateway.getGatewayAddress()))
            isFavorite = true;
        gatewayArr[COLUMN_FAVORITES] = isFavorite;

        // Look for a matching entry, and if there isn't one yet, add the new one
        boolean found = false;
        for (int i = 0; i < model.getRowCount(); i++) {
            String rowAddr = (String) model.getValueAt(i, COLUMN_URL);
            if (rowAddr.equals(gatewayArr[COLUMN_URL])) {
                found = true;
                break;
            }
        }

        if (!found) {
            model.addRow(gatewayArr);
            model.fireTableDataChanged();
        }
    }

    /**
     * Overwrites only the four detail columns of the matching row, leaving the favorites cell and
     * the model listener's saving untouched; an address with no row is added instead.
     */
    private void updateGateway(GatewayInfoBean gateway) {
        DefaultTableModel model = (DefaultTableModel) gatewaysTable.getModel();

        // Look for any entries with the same address, and overwrite them if so
        boolean found = false;
        for (int i = 0; i < model.getRowCount(); i++) {
            String rowAddr = (String) model.getValueAt(i, COLUMN_URL);
            if (rowAddr.equals(gateway.getGatewayAddress())) {
                // Found a match, overwrite the data
                found = true;
                model.setValueAt(gateway.getPlatformName(), i, COLUMN_GATEWAY_NAME);
                model.setValueAt(gateway.getPlatformVersion(), i, COLUMN_VERSION);
                model.setValueAt(gateway.getOperatingSystem(), i, COLUMN_OPERATING_SYSTEM);
                model.setValueAt(gateway.getRedundantStatus(), i, COLUMN_REDUNDANT_STATE);

                break;
            }
        }

        if (!found) {
            addGateway(gateway);
        }
    }

    /**
     * Setting the favorites cell goes through the model listener to saveFavoritesFile, which does
     * nothing when the list already matches, as it does after the manual-tab checkbox saved first.
     */
    private void updateGatewayFavorite(GatewayInfoBean gateway, boolean isFavorite) {
        DefaultTableModel model = (DefaultTableModel) gatewaysTable.getModel();

        // Look for any entries with the same address, and overwrite them if so
        boolean found = false;
        for (int i = 0; i < model.getRowCount(); i++) {
            String rowAddr = (String) model.getValueAt(i, COLUMN_URL);
            if (rowAddr.equals(gateway.getGatewayAddress())) {
                // Found a match, overwrite the data
                found = true;
                model.setValueAt(isFavorite, i, COLUMN_FAVORITES);
                model.fireTableDataChanged();
                break;
            }
        }

        if (!found) {
            addGateway(gateway);
        }
    }

    /**
     * Shared by the status text and the status bar, so both show errors in the error color with a
     * black outline.
     */
    private JToolTip createErrorTooltip() {
        JToolTip toolTip = new JToolTip();
        toolTip.setBackground(ClientLauncherUtil.bundleColor(bundle, "GWConfig.HeaderPanel.ErrorColor"));
        toolTip.setForeground(ClientLauncherUtil.bundleColor(bundle, "SplashFrame.FontColor"));
        toolTip.setFont(ClientLauncher.FONT_13_PLAIN);
        toolTip.setBorder(BorderFactory.createLineBorder(Color.BLACK));

        return toolTip;
    }

    /**
     * Reads the URL from model column 0 of the selected row, clears the selection, resets the
     * connect button, shows Connecting, and starts a new ping in place of any running one; with no
     * selection it does nothing.
     */
    private void applyTableSelection() {
        String selectedUrl = null;
        int selectedRow = gatewaysTable.getSelectedRow();

        if (selectedRow > -1) {
            selectedRow = gatewaysTable.convertRowIndexToModel(selectedRow);

            // Get the value of the item and set it as the entered address
            DefaultTableModel model = (DefaultTableModel) gatewaysTable.getModel();
            selectedUrl = (String) model.getValueAt(selectedRow, 0);
            primaryUrl.setText(selectedUrl);

            // Change the color of the "configure" button back to the default color
            gatewaysTable.clearSelection();
            resetConnectBtn();

            updateGatewayStatus(ConnectionStatus.Connecting, null);

            // Clear error
            errorLbl.setText(null);
            errorLbl.setVisible(false);

            if (primaryWorker != null) {
                primaryWorker.cancel(true);
            }

            primaryWorker = new PingWorker(selectedUrl, gwConfig.getTimeoutSecs());
            primaryWorker.execute();
        }
    }

    /**
     * Deferred to the event thread; restores the "nothing selected" colors that the selection
     * listener replaced.
     */
    private void resetConnectBtn() {
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                primaryConnectBtn.setForeground(ClientLauncherUtil.bundleColor(bundle,
                        "ProjectFrame.Button.RolloverFontColor"));
                primaryBtnBg
                        .setBackground(ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.DisabledButtonColor"));
                connectPanel.repaint();
            }
        });
    }

    /**
     * One address per line, appended in file order; a missing file leaves the list empty, and read
     * errors are logged.
     */
    private void loadPreviousFile() {
        File saveFile = new File(gwConfig.getDataFolder() + PREVIOUS_FILE);

        if (saveFile.exists()) {
            FileReader reader = null;
            try {
                reader = new FileReader(saveFile);
                List<String> saved = IOUtils.readLines(reader);
                previousGateways.addAll(saved);

            } catch (FileNotFoundException e) {
                logger.error("FileNotFoundException thrown when attempting to open the .previous file", e);

            } catch (IOException e) {
                logger.error("IOException thrown when attempting to open the .previous file", e);

            } finally {
                IOUtils.closeQuietly(reader);
            }
        }
    }

    /**
     * Matching is by the text before the first ":". With the list ["hostA:8088", "hostB:80"],
     * saving "hostA:9000" removes "hostA:8088" and puts "hostA:9000" first; the loop breaks right
     * after the removal, so the iterator is not used again. A new host goes to the front instead.
     * Only one entry is dropped from the tail, so a list loaded longer than ten shrinks by one per
     * save. The whole file is then rewritten.
     */
    private void savePreviousFile(String gatewayUrl) {
        // Check if the new address matches an address in our previousGateways; if it is, update it to the new port
        String[] urlElements = gatewayUrl.split(":");
        String newAddr = null;

        if (urlElements.length > 0) {
            newAddr = urlElements[0];
        }

        boolean wasInList = false;
        for (String previous : previousGateways) {
            String[] previousElements = previous.split(":");

            if (previousElements.length > 0 && newAddr.equals(previousElements[0])) {
                previousGateways.remove(previous);
                previousGateways.addFirst(gatewayUrl);
                wasInList = true;
                break;
            }
        }

        if (!wasInList)
            previousGateways.addFirst(primaryUrl.getText());

        // Keep the list to a maximum of 10 items
        if (previousGateways.size() > 10) {
            previousGateways.removeLast();
        }

        File saveFile = new File(gwConfig.getDataFolder() + PREVIOUS_FILE);

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(saveFile);

            for (String previousGw : previousGateways) {
                IOUtils.write(previousGw + "\n", fos);
            }

            fos.flush();

        } catch (FileNotFoundException e) {
            logger.error("FileNotFoundException thrown while saving .previous file", e);

        } catch (IOException e) {
            logger.error("IOException thrown while saving .previous file", e);

        } finally {
            IOUtils.closeQuietly(fos);
        }
    }

    /**
     * Read errors are logged and leave the list as it was; the lines are added as they are, with
     * no duplicate check.
     */
    private void loadFavoritesFile() {
        List<String> favorites = new ArrayList<String>();
        File favoritesFile = new File(gwConfig.getDataFolder() + FAVORITES_FILE);

        if (favoritesFile.exists()) {
            FileReader reader = null;
            try {
                reader = new FileReader(favoritesFile);
                favorites = IOUtils.readLines(reader);
                favoriteGateways.addAll(favorites);

            } catch (FileNotFoundException e) {
                logger.error("FileNotFoundException thrown when attempting to open the .favorites file", e);

            } catch (IOException e) {
                logger.error("IOException thrown when attempting to open the .favorites file", e);

            } finally {
                IOUtils.closeQuietly(reader);
            }
        }
    }

    /**
     * Checking an address not yet listed adds it, and unchecking a listed one removes it; any
     * other combination, such as checking a duplicate, changes nothing and skips the write. When
     * it does change, the whole file is rewritten one address per line.
     */
    private void saveFavoritesFile(String favoriteGateway, Boolean isChecked) {
        // Check that this gateway isn't yet in the list
        boolean found = false;
        for (String gateway : favoriteGateways) {
            if (gateway.equals(favoriteGateway)) {
                found = true;
                break;
            }
        }

        boolean doSave = false;
        if (isChecked && !found) {
            // Add a new favorite to the list
            favoriteGateways.add(favoriteGateway);
            doSave = true;

        } else if (!isChecked && found) {
            // Remove the favorite from the list
            favoriteGateways.remove(favoriteGateway);
            doSave = true;
        }

        if (doSave) {
            File saveFile = new File(gwConfig.getDataFolder() + FAVORITES_FILE);
            FileOutputStream fos = null;

            try {
                fos = new FileOutputStream(saveFile);

                for (String favorite : favoriteGateways) {
                    IOUtils.write(favorite + "\n", fos);
                }

                fos.flush();

            } catch (FileNotFoundException e) {
                logger.error("FileNotFoundException thrown while saving .favorites file", e);

            } catch (IOException e) {
                logger.error("IOException thrown while saving .favorites file", e);

            } finally {
                IOUtils.closeQuietly(fos);
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////// Inner Classes ////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////

    @SuppressWarnings("synthetic-access")
    private class PingWorker extends SwingWorker<String, String> {
        private String gatewayAddr;

        private int timeoutSecs;

        /**
         * Written in doInBackground and read in done(), which uses this field rather than get().
         */
        private String result = null;

        private GatewayInfoBean gwInfo = null;

        public PingWorker(String gatewayAddr, int timeoutSecs) {
            this.gatewayAddr = gatewayAddr;
            this.timeoutSecs = timeoutSecs;
        }

        /**
         * Maps the ping to one result string. It takes the context status, but any redundant-node
         * status other than "Active" becomes "Inactive". An HTTP failure gives text such as "HTTP
         * response 404: Not Found", and any other exception gives its message.
         */
        @Override
        protected String doInBackground() throws Exception {
            try {
                gwInfo = GatewayCommUtil.pingGateway(gatewayAddr, timeoutSecs);

                result = gwInfo.getContextStatus();
                if (gwInfo.getRedundantNodeActiveStatus() != null && "Active".equals(gwInfo.getRedundantNodeActiveStatus()) == false)
                    result = "Inactive";

            } catch (HttpResponseException e) {
                logger.error("PingWorker: Caught HttpResponseException:", e);
                result = "HTTP response " + e.getResponseCode() + ": " + e.getResponseMessage();

            } catch (Exception e) {
                logger.error("PingWorker: Caught Exception:", e);
                result = e.getMessage();
            }

            if (!"RUNNING".equals(result)) {
                logger.error("Gateway did not return a status of RUNNING: " + result);
            }

            return result;
        }

        @Override
        protected void done() {
            // "RUNNING" marks the gateway reachable and shows Running. "Inactive" shows that
            // status with the text as tooltip but leaves the reachable flag as it was. Anything
            // else marks it unreachable and shows Error with the failure text as tooltip. Save is
            // enabled only in the first case.
            if (!isCancelled()) {
                if ("RUNNING".equals(result)) {
                    gwConfig.setPrimaryGatewayReachable(true);
                    updateGatewayStatus(ConnectionStatus.Running, null);

                } else if ("Inactive".equals(result)) {
                    updateGatewayStatus(ConnectionStatus.Inactive, result);

                } else {
                    gwConfig.setPrimaryGatewayReachable(false);
                    updateGatewayStatus(ConnectionStatus.Error, result);
                }
            }
        }
    }

    /**
     * Queries each favorite in turn on a background thread and publishes each bean as it
     * completes, so rows fill in one by one; process() runs on the event thread, possibly with
     * several beans per batch.
     */
    @SuppressWarnings("synthetic-access")
    private class FavoriteGatewayWorker extends SwingWorker<String, GatewayInfoBean> {
        private final List<GatewayInfoBean> favoriteBeans;

        public FavoriteGatewayWorker(List<GatewayInfoBean> favoriteBeans) {
            this.favoriteBeans = favoriteBeans;
        }

        @Override
        protected String doInBackground() throws Exception {
            for (GatewayInfoBean gateway : favoriteBeans) {
                GatewayInfoBean result = null;
                try {
                    result = GatewayCommUtil.getGatewayInfo(gateway.getGatewayAddress());
                    gateway.setContextStatus(result.getContextStatus());
                    gateway.setRedundantStatus(result.getRedundantStatus());
                    gateway.setPlatformName(result.getPlatformName());
                    gateway.setPlatformVersion(result.getPlatformVersion());
                    gateway.setOperatingSystem(result.getOperatingSystem());
                    gateway.setRedundantBackups(result.getRedundantBackups());
                    gateway.setPlatformEdition(result.getPlatformEdition());
                    gateway.setAllowDesignerSso(result.allowDesignerSso());

                } catch (IOException e) {
                    // Couldn't retrieve the info, so mark the gateway as unreachable
                    logger.debug(String.format("IOException when trying to retrieve gateway info for %s", gateway));
                    // These values make the row unselectable, through the selection listener's
                    // "Unreachable" check.
                    gateway.setRedundantStatus("Unreachable");
                    gateway.setPlatformName("?");
                    gateway.setPlatformVersion("?");
                    gateway.setOperatingSystem("?");
                }

                publish(gateway);
            }

            return null;
        }

        protected void process(List<GatewayInfoBean> gateways) {
            for (GatewayInfoBean gateway : gateways) {
                logger.debug("FavoriteGatewayWorker.process(): gateway " + gateway.getGatewayAddress() + " was in list");

                updateGateway(gateway);
            }
        }
    }

    /**
     * Each cycle opens a new socket on the receive port and joins the group on every
     * multicast-capable interface that accepts it. A helper thread then waits up to 10 seconds for
     * one datagram, after which the groups are left and the socket is closed. The first
     * ";"-separated field of a message is the address, and addresses not seen before are looked up
     * and published.
     */
    @SuppressWarnings("synthetic-access")
    private class MulticastReceiver extends SwingWorker<String, GatewayInfoBean> {
        /**
         * Written by stop() on the event thread and read by the worker loop, hence volatile.
         */
        private volatile boolean running = true;

        private String multicastAddr;

        private String receivePort;

        /**
         * Seeded with the previous-gateway addresses, so an announced address equal to one of them
         * is never looked up.
         */
        private volatile Set<String> foundGateways = new HashSet<String>();

        public MulticastReceiver(String multicastAddr, String receivePort, List<String> previousGateways) {
            this.multicastAddr = multicastAddr;
            this.receivePort = receivePort;
            this.foundGateways.addAll(previousGateways);
        }

        public void stop() {
            this.running = false;
        }

        /**
         * The check and the add happen under one lock, so each address returns true only the first
         * time it is seen.
         */
        private synchronized boolean gatewayFound(String theGateway) {
            if (!foundGateways.contains(theGateway)) {
                foundGateways.add(theGateway);
                return true;

            } else {
                return false;
            }
        }

        @Override
        protected String doInBackground() throws Exception {
            while (running) {
                // A receive port that is not a decimal integer makes Integer.valueOf throw
                // NumberFormatException, which ends the worker.
                MulticastSocket socket = new MulticastSocket(Integer.valueOf(receivePort));
                InetSocketAddress address = new InetSocketAddress(this.multicastAddr,
                        Integer.valueOf(receivePort));
                List<NetworkInterface> usedIfs = new ArrayList<NetworkInterface>();

                Enumeration<NetworkInterface> ifs = NetworkInterface.getNetworkInterfaces();
                while (ifs.hasMoreElements()) {
                    NetworkInterface networkInterface = ifs.nextElement();

                    if (networkInterface.supportsMulticast()) {
                        try {
                            socket.joinGroup(address, networkInterface);
                            usedIfs.add(networkInterface);

                        } catch (SocketException e) {
                            // The interface couldn't join the group; skip it
                            logger.debug(networkInterface.getDisplayName(), e);
                        }
                    }
                }

                String received = null;
                logger.trace("Starting SocketThread");
                SocketThread runnable = new SocketThread(socket);
                runnable.start();
                // Waits at most 10 seconds; if no datagram came, getSocketData returns null and
                // the cycle just closes the socket and repeats.
                runnable.join(10000);
                received = runnable.getSocketData();

                for (NetworkInterface networkInterface : usedIfs) {
                    socket.leaveGroup(address, networkInterface);
                }
                // Closing the socket also releases a receive still blocked in the helper thread,
                // which then ends with a "closed" exception that SocketThread does not log as an
                // error.
                socket.close();

                if (received != null) {
                    received = received.trim();
                    String[] receivedParts = received.split(";");
                    // Only the part before the first ";" is used as the address; for the message
                    // "a;b" it is "a". A failed lookup is logged, but the address stays in the
                    // found set, so it is not tried again.
                    if (this.gatewayFound(receivedParts[0])) {
                        try {
                            GatewayInfoBean bean = GatewayCommUtil.getGatewayInfo(receivedParts[0]);

                            publish(bean);

                        } catch (Exception e) {
                            logger.debug(String.format("SocketThread could not contact %s", received), e);
                        }
                    } else {
                        logger.trace("SocketThread received valid response. Gateway was previously found.");
                    }
                }
            }

            return null;
        }

        /**
         * Runs on the event thread; addGateway skips addresses that already have a row.
         */
        protected void process(List<GatewayInfoBean> gateways) {
            for (GatewayInfoBean gateway : gateways) {
                addGateway(gateway);
            }
        }
    }

    /**
     * Performs one blocking receive into a new 256-byte buffer. A longer datagram is cut at 256
     * bytes, and the unused zero bytes are decoded too but removed by trim(), which strips every
     * character up to U+0020.
     */
    private class SocketThread extends Thread {
        private volatile String received;

        private volatile MulticastSocket socket;

        public SocketThread(MulticastSocket socket) {
            this.socket = socket;
        }

        /**
         * The volatile field makes the value set in run() visible to the receiver thread after its
         * timed join.
         */
        public synchronized String getSocketData() {
            return received;
        }

        @Override
        public void run() {
            byte[] buf = new byte[256];
            DatagramPacket packet = new DatagramPacket(buf, buf.length);

            try {
                logger.trace("Socket is waiting to receive multicast...");
                socket.receive(packet);
                received = new String(packet.getData());

                if (received != null) {
                    received = received.trim();
                }

            } catch (IOException e) {
                // The "closed" exception is the normal end when the receiver closes the socket
                // after its wait, so only other failures are logged as errors.
                if (e.getMessage() == null || !e.getMessage().contains("closed")) {
                    logger.error("IOException thrown when attempting to receive a socket message:", e);
                }
            }
        }
    }

    /**
     * A null cell shows unchecked. The background uses the button color when selected, otherwise
     * alternating row colors by view row, so stripes stay even after sorting or filtering.
     */
    private class CustomCheckBoxRenderer extends JCheckBox implements TableCellRenderer {

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                       boolean hasFocus, int row, int column) {
            if (value != null) {
                this.setSelected((Boolean) value);

            } else {
                this.setSelected(Boolean.FALSE);
            }

            if (isSelected) {
                this.setBackground(ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.ButtonColor"));

            } else {
                if (row % 2 == 0) {
                    this.setBackground(ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.RowColor"));

                } else {
                    this.setBackground(ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.RowAltColor"));
                }
            }

            this.setHorizontalAlignment(SwingConstants.CENTER);

            return this;
        }
    }

    /**
     * Uses the same selection and alternating-row colors as the checkbox renderer, so text cells
     * and the favorites cell match on each row.
     */
    private class CustomLabelRenderer extends DefaultTableCellRenderer {
        private static final long serialVersionUID = 1L;

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                       boolean hasFocus, int row, int column) {
            JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus,
                    row, column);

            if (isSelected) {
                label.setBackground(ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.ButtonColor"));

            } else {
                if (row % 2 == 0) {
                    label.setBackground(ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.RowColor"));

                } else {
                    label.setBackground(ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.RowAltColor"));
                }
            }

            return label;
        }
    }

    /**
     * Ties a tab's label button to its background strip and its content panel. A click, handled on
     * the event thread, selects this tab, unselects the others and removes their content, then
     * adds its own content on a new row; validate and repaint apply both the swap and the tab
     * colors.
     */
    private class CustomHollowBtn extends HollowButton {
        private static final long serialVersionUID = 1L;

        private CustomTabPanel bgPanel;

        private TabPanel contentPanel;

        private Color selectedColor = ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.ListTitleColor");

        private Color unselectedColor = ClientLauncherUtil.bundleColor(bundle,
                "GWConfig.Tabs.UnselectedTabFontColor");

        public CustomHollowBtn(String text, CustomTabPanel bgPanel, TabPanel contentPanel) {
            super(text);

            this.bgPanel = bgPanel;
            this.contentPanel = contentPanel;

            addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent event) {
                    final CustomHollowBtn theButton = (CustomHollowBtn) event.getSource();

                    SwingUtilities.invokeLater(new Runnable() {

                        public void run() {
                            theButton.setSelected(true);

                            for (CustomHollowBtn tabButton : tabButtons) {
                                if (!tabButton.equals(theButton)) {
                                    tabButton.setSelected(false);
                                    mainPanel.remove(tabButton.getSettingsPanel());
                                }
                            }

                            mainPanel.add(theButton.getSettingsPanel(), "newline, span");
                            mainPanel.validate();
                            mainPanel.repaint();
                        }
                    });
                }
            });
        }

        public CustomTabPanel getBgPanel() {
            return bgPanel;
        }

        public TabPanel getSettingsPanel() {
            return contentPanel;
        }

        @Override
        public void setSelected(boolean selected) {
            // Only the font color and background strip change; super is not called, so the button
            // model's own selected state is left as it is.
            if (selected) {
                setForeground(selectedColor);
                bgPanel.setSelected(true);

            } else {
                setForeground(unselectedColor);
                bgPanel.setSelected(false);
            }
        }
    }

    /**
     * Paints a fixed rectangle of the given size: solid when selected, otherwise the gradient. The
     * gradient is flat in the first color down to mid-height and blends to the second at the
     * bottom; with height 24 the blend runs from y 12 to 24.
     */
    private class CustomTabPanel extends JPanel {
        private static final long serialVersionUID = 1L;

        private boolean selected = false;

        private int width;

        private int height;

        GradientPaint gradient;

        private Color selectedColor;

        public CustomTabPanel(Color selectedColor, Color unselectedColor1, Color unselectedColor2, int width,
                              int height) {
            this.selectedColor = selectedColor;
            this.width = width;
            this.height = height;

            gradient = new GradientPaint(0, height / 2, unselectedColor1, 0, height, unselectedColor2);
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2d = (Graphics2D) g;
            super.paintComponent(g2d);

            if (selected) {
                g2d.setColor(selectedColor);

            } else {
                g2d.setPaint(gradient);
            }

            g2d.fillRect(0, 0, width, height);
        }
    }

    /**
     * Colored status bar; while Connecting, a texture slides 1 px right every 30 ms. The offset
     * cycles through 0 to 21, so one cycle takes 22 ticks, about 660 ms.
     */
    private class StatusPanel extends JPanel {
        private static final long serialVersionUID = 1L;

        private JPanel headerPanel;

        private ConnectionStatus status = ConnectionStatus.Unknown;

        private BufferedImage bgImage;

        private int width;

        private int height;

        private int offset;

        private Color statusColor;

        private Rectangle panelRect = new Rectangle();

        private Timer timer;

        public StatusPanel(JPanel headerPanel, BufferedImage bgImage, int width, int height) {
            this.headerPanel = headerPanel;
            this.bgImage = bgImage;
            this.width = width;
            this.height = height;

            timer = new Timer(30, new ActionListener() {

                public void actionPerformed(ActionEvent event) {
                    offset = (offset + 1) % 22;
                    // Repaints the whole header so the status text placed over the bar is redrawn
                    // along with it.
                    headerPanel.repaint();
                }
            });
        }

        @Override
        public JToolTip createToolTip() {
            return createErrorTooltip();
        }

        /**
         * Only Connecting runs the timer; every other status stops it. Error and Inactive share
         * the error color, while NA, Unknown and any other status share the not-available color.
         */
        public void setStatus(ConnectionStatus newStatus) {
            this.status = newStatus;

            if (ConnectionStatus.Connecting == status) {
                statusColor = ClientLauncherUtil.bundleColor(bundle, "GWConfig.HeaderPanel.ConnectingColor");
                timer.start();

            } else {
                // Any other status should force the timer to end
                timer.stop();

                switch (status) {
                    case Running:
                        statusColor = ClientLauncherUtil.bundleColor(bundle,
                                "GWConfig.HeaderPanel.RunningColor");
                        break;

                    case Error:
                        statusColor = ClientLauncherUtil.bundleColor(bundle,
                                "GWConfig.HeaderPanel.ErrorColor");
                        break;

                    case NA:
                        statusColor = ClientLauncherUtil.bundleColor(bundle,
                                "GWConfig.HeaderPanel.NotAvailableColor");
                        break;

                    case Inactive:
                        statusColor = ClientLauncherUtil.bundleColor(bundle,
                                "GWConfig.HeaderPanel.ErrorColor");
                        break;

                    case Unknown:
                        statusColor = ClientLauncherUtil.bundleColor(bundle,
                                "GWConfig.HeaderPanel.NotAvailableColor");
                        break;
                    default:
                        statusColor = ClientLauncherUtil.bundleColor(bundle,
                                "GWConfig.HeaderPanel.NotAvailableColor");
                }
            }
        }

        /**
         * The status color fills the bar first, and while Connecting the texture is drawn over it.
         * The texture rectangle is the image's own size at the origin, so the tiles start at the
         * panel's corner.
         */
        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2d = (Graphics2D) g;
            super.paintComponent(g2d);

            g2d.setColor(statusColor);
            g2d.fillRect(0, 0, width, height);

            if (ConnectionStatus.Connecting == status) {
                // Set up the fill color of the status item
                Rectangle textureRect = new Rectangle();
                textureRect.setSize(bgImage.getWidth(), bgImage.getHeight());

                TexturePaint tp = new TexturePaint(bgImage, textureRect);
                panelRect = SwingUtilities.calculateInnerArea(this, panelRect);

                // Wider than the panel, to give the appearance of a constant infinite texture
                panelRect.x -= 22;
                panelRect.width += 22;

                // Offset the paint 1 pixel in x-direction for each timer update
                AffineTransform origTx = g2d.getTransform();
                g2d.translate(offset, 0);

                g2d.setPaint(tp);
                g2d.fill(panelRect);

                // Restores the transform so any painting after this, such as borders, is not
                // shifted.
                g2d.setTransform(origTx);
            }
        }
    }
}
