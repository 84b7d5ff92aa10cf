/*
 * Builds the bottom status bar of the designer window: a left area with a panel-switcher button, a
 * message label, a task-count label and a busy bar, plus a right dock of small displays laid out
 * from the right edge. Background tasks get progress rows through create, which registers each row
 * in a popup task list. Each add or remove recounts tasks on the event thread and starts or stops
 * the busy bar. A connection indicator in the dock redraws every second and on session changes,
 * blinking while the connection is bad and showing trial text, plus an alert once the trial has
 * expired; its license state comes from updateTrialStatus or from a background worker started by
 * refreshLicenseState.
 */
package com.garvozo.ignition.designer.gui;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.events.SimulatedDisconnectEvent;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.GatewayInterface;
import com.garvozo.ignition.client.icons.SvgIconUtil;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.rpc.PlatformRpcInstances;
import com.garvozo.ignition.client.util.BrowserLauncher;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.CommonMouseAdapter;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.JideToolbarButton;
import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.ignition.client.util.gui.progress.Task;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.gui.progress.TaskProgressListener;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.designer.DockableFrameMenu;
import com.garvozo.ignition.designer.IgnitionDesigner;
import com.jidesoft.alert.Alert;
import com.jidesoft.animation.CustomAnimation;
import com.jidesoft.popup.JidePopup;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.PartialEtchedBorder;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

import org.jspecify.annotations.NonNull;
import org.slf4j.LoggerFactory;

/**
 * Acts as the factory tasks use to obtain progress listeners, so every listener it hands out
 * becomes a row in its own task popup.
 */
public class StatusBar extends JPanel implements Task.ProgressListenerFactory {

  /**
   * Range shared by the main busy bar and the secondary bar in the task popup.
   */
  private static final int PROGRESS_MAX = 100;
  private static final int PROGRESS_MIN = 0;

  private final JLabel statusLabel;
  private final JLabel memory;
  private final JProgressBar progressBar;
  private final JLabel progressLabel;

  /**
   * Field initializers run before the constructor body, so this panel already exists when the
   * mouse listener built below refers to it; it reads designer only when shown, after the
   * constructor has set it.
   */
  private final transient ProgressPanel progressPanel = new ProgressPanel();
  private final JPanel main;
  private final JPanel right;
  private final JideButton panelSwitcher;

  private final ConnectionIndicator connectionIndicator;

  IgnitionDesigner designer;

  public StatusBar(IgnitionDesigner ignitionDesigner) {
    setLayout(new BorderLayout());

    this.designer = ignitionDesigner;
    setBorder(new CompoundBorder(
        new PartialEtchedBorder(1),
        new EmptyBorder(1, 0, 1, 0)
    ));

    // The action's name would otherwise show as button text, so it is blanked and only the icon
    // remains.
    panelSwitcher = new JideButton(new ShowPanelSwitcher());
    panelSwitcher.setText("");
    panelSwitcher.setFocusable(false);

    progressBar = new JProgressBar(PROGRESS_MIN, PROGRESS_MIN, PROGRESS_MAX);
    progressBar.setVisible(false);

    // Both a plain click and a popup-trigger click toggle the task popup, so right-clicking the
    // bar or label opens the list rather than a context menu.
    CommonMouseAdapter progressPanelListener = new CommonMouseAdapter() {
      @Override
      protected void onClick(MouseEvent event, Point point, int modifiers) {
        progressPanel.setVisible(!progressPanel.popup.isPopupVisible());
      }

      @Override
      protected void onPopupTrigger(MouseEvent event, Point point, int modifiers) {
        progressPanel.setVisible(!progressPanel.popup.isPopupVisible());
      }
    };

    progressBar.addMouseListener(progressPanelListener);

    progressLabel = new JLabel();
    progressLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    progressLabel.addMouseListener(progressPanelListener);

    statusLabel = new JLabel("");
    statusLabel.setName("status-message");

    // Displays added through addDisplay default to index 0, and StatusDockLayout places the last
    // index at the far right; the connection indicator added first therefore ends up rightmost,
    // and the memory label inserted at 0 afterwards sits to its left.
    right = new JPanel(new StatusDockLayout());
    right.setName("status-dock");
    connectionIndicator = new ConnectionIndicator();

    addDisplay(connectionIndicator);

    memory = new JLabel();
    memory.setName("status-mem");
    memory.setToolTipText(BundleUtil.i18n("StatusBar.MemoryTooltip"));

    MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();
    // Runs on the event thread every second; shifting right by 20 divides by 1,048,576, so
    // 268,435,456 used bytes display as 256.
    Timer memoryTimer = new Timer(1000, e -> {
      MemoryUsage usage = memoryMXBean.getHeapMemoryUsage();
      long used = usage.getUsed();
      long max = usage.getMax();
      memory.setText(String.format("%d / %d mb", (used >> 20), (max >> 20)));
    });

    memoryTimer.start();

    addDisplay(memory);

    // Lay out the main components
    main = new JPanel(new MigLayout("ins 0, fillx"));
    main.setName("status-main");


    main.add(panelSwitcher);
    // pushx 300 gives the message label three times the default push weight, so it takes about
    // three quarters of the spare width and the task-count label the rest; hidemode 2 shrinks the
    // hidden bar to zero size while w 120! fixes its width at 120 when shown.
    main.add(statusLabel, "pushx 300, growx");
    main.add(progressLabel, "pushx, growx");
    main.add(progressBar, "hidemode 2, w 120!, gapright 4");

    add(main, BorderLayout.CENTER);
    add(right, BorderLayout.EAST);
  }

  /**
   * The menu is built once on first use and then reused; showing it at minus its preferred height
   * places it above the button instead of over the bar.
   */
  private class ShowPanelSwitcher extends AbstractAction {

    JPopupMenu popup;

    public ShowPanelSwitcher() {
      super("switcher", IconUtil.getRootIcon("panels.png"));
      putValue(SHORT_DESCRIPTION, BundleUtil.i18n("Designer.PanelSwitcher"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      if (popup == null) {
        popup = DockableFrameMenu.createPopupMenu(designer);
      }

      Dimension size = popup.getPreferredSize();
      popup.show(panelSwitcher, 0, -size.height);
    }
  }


  public void setConnectionValid(boolean connectionValid) {
    connectionIndicator.setConnectionValid(connectionValid);
  }

  /**
   * Inserts at index 0, which is the leftmost slot of the dock.
   */
  public void addDisplay(JComponent component) {
    addDisplay(component, 0);
  }

  /**
   * Replaces any border the component had with an etched divider plus 4 pixels of side padding;
   * revalidate makes the dock lay out again so the new item takes space.
   */
  public void addDisplay(JComponent component, int index) {
    Border border = new CompoundBorder(
        new PartialEtchedBorder(8),
        new EmptyBorder(0, 4, 0, 4)
    );

    component.setBorder(border);

    right.add(component, index);
    right.revalidate();
  }

  /**
   * Ignores constraints entirely; the preferred width is the sum of the children's widths and the
   * height is the tallest child, and the minimum is the same.
   */
  private static class StatusDockLayout implements LayoutManager {

    @Override
    public void addLayoutComponent(String name, Component comp) {
    }

    @Override
    public void removeLayoutComponent(Component comp) {
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
      int w = 0;
      int h = 0;
      for (int i = 0; i < parent.getComponentCount(); i++) {
        Dimension d = parent.getComponent(i).getPreferredSize();
        w += d.width;
        h = Math.max(h, d.height);
      }

      return new Dimension(w, h);
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
      return preferredLayoutSize(parent);
    }

    @Override
    public void layoutContainer(Container parent) {
      // Example: a 300-pixel-wide dock with children of preferred widths 80 and 50 puts the second
      // at x 250 and the first at x 170, each at the full dock height; if the dock is narrower
      // than the sum, leftmost children get negative x.
      int h = parent.getHeight();

      int w = parent.getWidth();
      for (int i = parent.getComponentCount() - 1; i >= 0; i--) {
        Component c = parent.getComponent(i);
        Dimension pref = c.getPreferredSize();
        c.setBounds(
            w - pref.width,
            0,
            pref.width, h);

        w -= pref.width;
      }
    }
  }


  /**
   * Revalidates so the remaining displays close the gap.
   */
  public void removeDisplay(JComponent component) {
    right.remove(component);
    right.revalidate();
  }


  /**
   * Set a message to display in the status bar.
   */
  public void setMessage(String message) {
    setMessage(message, false);
  }

  /**
   * The foreground is reset to black on every call. With paintImmediate, layout and painting run
   * synchronously so the text appears even while the event thread is busy and cannot reach queued
   * repaints.
   */
  public void setMessage(String message, boolean paintImmediate) {
    statusLabel.setForeground(Color.black);
    statusLabel.setText(message);
    if (paintImmediate) {
      main.doLayout();
      statusLabel.paintImmediately(0, 0, statusLabel.getWidth(), statusLabel.getHeight());
    }
  } // setMessage()


  /**
   * Blank the status label.
   */
  public void clearMessage() {
    statusLabel.setText("");
  } // clearMessage()


  /**
   * Returns the current message shown in the status label.
   */
  public String getMessage() {
    return statusLabel.getText();
  }


  /**
   * Clears the message and shows an indeterminate bar; updateStatusBar calls this whenever at
   * least one task is counted.
   */
  public void startBusyBar() {
    setMessage("");
    setProgressBarVisible(true);
    progressBar.setIndeterminate(true);
  }

  /**
   * Resets the value as well so a later determinate use starts from zero.
   */
  public void stopBusyBar() {
    setProgressBarVisible(false);
    progressBar.setIndeterminate(false);
    progressBar.setValue(PROGRESS_MIN);
  }

  /**
   * Does nothing unless the gateway connection is up with a valid session; the lookup runs on a
   * worker thread so the RPC does not block the event thread.
   */
  public void refreshLicenseState() {
    if (GatewayConnectionManager.getInstance().isConnectionUp()
        && GatewayConnectionManager.getInstance().isSessionValid()) {
      new LoadPlatformLicenseState().execute();
    }
  }

  public void updateTrialStatus(LicenseState state) {
    connectionIndicator.setLicenseState(state);
  }


  /**
   * invalidate plus validate relays the main row at once so the bar's slot opens or collapses, and
   * the immediate paint shows the change without waiting for the event queue.
   */
  public void setProgressBarVisible(boolean b) {
    progressBar.setVisible(b);
    main.invalidate();
    main.validate();
    main.paintImmediately(0, 0, main.getWidth(), main.getHeight());
  }

  /**
   * Skips hidden bars and unchanged values, so repeated calls with the same number do not repaint.
   */
  public void setProgressBarValue(int value) {
    if (progressBar.isVisible() && value != progressBar.getValue()) {
      progressBar.setValue(value);
      progressBar.paintImmediately(0, 0, progressBar.getWidth(), progressBar.getHeight());
    }
  }

  /**
   * The secondary bar counts as one task in getTaskCount, but changing its visibility does not
   * refresh the label; the count picks it up at the next task add or remove.
   */
  public void setSecondaryProgressBarVisible(boolean visible) {
    progressPanel.secondaryProgressBar.setVisible(visible);
  }

  public void setSecondaryProgressBarValue(int value) {
    progressPanel.secondaryProgressBar.setValue(value);
  }

  /**
   * The returned listener removes itself from the popup when its complete method is called, so the
   * task must call complete or its row and count stay.
   */
  @Override
  public @NonNull TaskProgressListener create(String title) {
    AsyncProgressListener progressDisplay = new AsyncProgressListener(title, progressPanel::remove);
    progressPanel.add(progressDisplay);

    return progressDisplay;
  }

  /**
   * Popup list of running tasks; membership is tracked in the tasks set, and the visible rows plus
   * the status-bar count are updated later on the event thread.
   */
  private class ProgressPanel {

    public static final Font HEADER_FONT = UIManager.getFont("Label.font").deriveFont(Font.BOLD, 12);

    private final JidePopup popup;

    private final JPanel tasksPanel;
    private final JProgressBar secondaryProgressBar;

    /**
     * Synchronized because add and remove may be called from task threads while the Swing changes
     * are queued separately.
     */
    private final Set<AsyncProgressListener> tasks = Collections.synchronizedSet(new HashSet<>());


    public ProgressPanel() {
      JPanel popupContent = new JPanel(new MigLayout("ins 6, fillx, gap 0"));
      popupContent.setPreferredSize(new Dimension(400, 300));

      tasksPanel = new JPanel(new MigLayout("ins 0, fillx, hidemode 3, wrap 1"));

      JLabel header = new JLabel(BundleUtil.i18n("StatusBar.ActiveTasks"), SwingConstants.CENTER);
      header.setFont(HEADER_FONT);
      header.setHorizontalAlignment(SwingConstants.CENTER);

      JideToolbarButton closeButton = new JideToolbarButton(VectorIcons.get("expand"),
          BundleUtil.i18n("words.collapse"));
      Listen.toAction(closeButton, () -> setVisible(false));

      secondaryProgressBar = new JProgressBar(PROGRESS_MIN, PROGRESS_MIN, PROGRESS_MAX);
      secondaryProgressBar.setVisible(false);

      // Shrinks the usable screen area by the status bar's height so the popup is kept above the
      // bar; for a 1080-pixel screen and a 24-pixel bar the popup fits within 1056.
      popup = new JidePopup() {
        @Override
        protected Rectangle getDisplayScreenBounds(Component component) {
          Rectangle original = super.getDisplayScreenBounds(component);
          original.setSize(original.width, original.height - StatusBar.this.getHeight());
          return original;
        }
      };

      // Non-transient, so the popup stays open when focus moves elsewhere until collapsed or
      // toggled; the resize grip sits in the top-left corner.
      popup.setTransient(false);
      popup.setupResizeCorner(SwingConstants.NORTH_WEST);

      popupContent.add(header, "pushx");
      popupContent.add(closeButton, "right, wrap");
      // The secondary bar is always the first row; tasksPanel uses hidemode 3, so while hidden it
      // takes no space.
      tasksPanel.add(secondaryProgressBar, "growx");

      JScrollPane scrollPane = new JScrollPane(tasksPanel);
      scrollPane.setBorder(null);
      scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

      popupContent.add(scrollPane, "push, grow, span");

      popup.setContentPane(popupContent);
    }

    public void setVisible(boolean visible) {
      if (visible) {
        popup.showPopup(SwingConstants.SOUTH_EAST, designer);
      } else {
        popup.hidePopup();
      }
    }

    /**
     * The set is updated at once in the caller's thread, but the row and count change only once
     * the queued event-thread step runs.
     */
    public void add(AsyncProgressListener task) {
      tasks.add(task);

      EventQueue.invokeLater(() -> {
        tasksPanel.add(task, "growx");
        tasksPanel.revalidate();
        tasksPanel.repaint();
        updateStatusBar();
      });
    }

    public void remove(AsyncProgressListener task) {
      tasks.remove(task);

      EventQueue.invokeLater(() -> {
        tasksPanel.remove(task);
        tasksPanel.revalidate();
        tasksPanel.repaint();
        updateStatusBar();
      });
    }

    /**
     * Example: with the secondary bar visible and two registered tasks the count is 3.
     */
    public int getTaskCount() {
      return (secondaryProgressBar.isVisible() ? 1 : 0) + tasks.size();
    }

    /**
     * With no tasks it clears the label, stops the busy bar and hides the popup; otherwise it
     * shows the localized count and restarts the busy bar, which also blanks the status message.
     */
    private void updateStatusBar() {
      int taskCount = getTaskCount();

      if (taskCount == 0) {
        progressLabel.setText("");
        stopBusyBar();
        setVisible(false);
      } else {
        progressLabel.setText(BundleUtil.i18n("StatusBar.TaskCount", taskCount));
        startBusyBar();
      }
    }
  }

  /**
   * One row in the task popup; each setter queues its change on the event thread, so tasks may
   * call them from any thread.
   */
  private static class AsyncProgressListener extends JPanel implements TaskProgressListener {
    private static final Font TITLE_FONT = UIManager.getFont("Label.font").deriveFont(Font.BOLD, 10);

    private final transient Consumer<AsyncProgressListener> onComplete;

    private final JLabel note;
    /**
     * Set by the cancel button and only read through isCanceled; the task itself must check it and
     * stop, nothing here halts the work.
     */
    private boolean cancelled = false;
    private final JProgressBar progressBar;


    public AsyncProgressListener(String title, Consumer<AsyncProgressListener> onComplete) {
      super(new MigLayout("ins 0, gap 2, fill"));
      this.onComplete = onComplete;

      JLabel label = new JLabel(title);
      label.setFont(TITLE_FONT);
      add(label);

      JButton cancel = new JideToolbarButton(VectorIcons.get("clear"),
          BundleUtil.i18n("words.cancel"));
      Listen.toAction(cancel, () -> cancelled = true);
      // The cancel button spans the title, bar and note rows on the right side.
      add(cancel, "spany 3, wrap, ay center, wrap");

      progressBar = new JProgressBar();
      progressBar.setIndeterminate(true);
      add(progressBar, "growx, pushx, wmax 100%, wrap");

      note = new JLabel();
      add(note, "growx, wmax 100%");
    }

    @Override
    public boolean isCanceled() {
      return cancelled;
    }

    @Override
    public void setProgressMax(int max) {
      EventQueue.invokeLater(() -> progressBar.setMaximum(max));
    }

    @Override
    public void setProgress(int value) {
      EventQueue.invokeLater(() -> progressBar.setValue(value));
    }

    @Override
    public void setNote(String text) {
      EventQueue.invokeLater(() -> note.setText(text));
    }

    @Override
    public void setIndeterminate(boolean indeterminate) {
      EventQueue.invokeLater(() -> progressBar.setIndeterminate(indeterminate));
    }

    /**
     * Hands this row to the callback given at construction, which for rows from create removes it
     * from the popup and recounts tasks.
     */
    public void complete() {
      onComplete.accept(this);
    }
  }

  /**
   * Dock label showing connection and trial-license state; its fields are read and written from
   * render, which the timer, session listener and setters all call.
   */
  private class ConnectionIndicator extends JLabel {

    private static final Icon connectedIcon = SvgIconUtil.getIcon("gw-connected");
    private final transient Icon trialIcon = SvgIconUtil.getIcon("gw-warning");

    /**
     * Indexed by blinkerState, so a bad connection alternates between these two icons on each
     * render.
     */
    private final transient Icon[] alertIcons =
        new Icon[]{SvgIconUtil.getIcon("server"), SvgIconUtil.getIcon("gw-connection-lost")};

    private boolean connectionValid = true;
    private transient LicenseState licenseState;
    private int blinkerState = 0;

    private Alert expiredAlert;

    public ConnectionIndicator() {
      setHorizontalTextPosition(JLabel.LEFT);

      // The debug menu is only reachable through a popup-trigger click on this label.
      JPopupMenu debug = createDebugMenu();
      setupMouseListeners(debug);
      setupConnectionListeners();
      setupRenderTimer();

      render();
    }

    private JPopupMenu createDebugMenu() {
      JPopupMenu debug = new JPopupMenu();

      debug.add(BaseAction.create("StatusBar.SimulateDisconnect", null, () -> simulateDisconnect()));

      return debug;
    }

    /**
     * Cancelling the dialog or entering a non-integer makes parseInt throw NumberFormatException,
     * which is swallowed so nothing happens; otherwise the gateway simulates the disconnect and an
     * event with the seconds is posted to the event bus.
     */
    private void simulateDisconnect() {
      String response = JOptionPane.showInputDialog(designer,
          "Disconnect for how many seconds?", 30);

      try {
        int seconds = Integer.parseInt(response);
        GatewayInterface gateway = GatewayConnectionManager.getInstance().getGatewayInterface();
        gateway.simulateDisconnect(seconds);

        designer.getContext().getEventBus().post(new SimulatedDisconnectEvent(seconds));
      } catch (NumberFormatException ignored) {
      }
    }

    /**
     * A plain left press opens the reconnect dialog while the connection is bad and the gateway
     * page in a browser while it is good. The popup trigger is checked on both press and release
     * because platforms differ on which event carries it.
     */
    private void setupMouseListeners(JPopupMenu debug) {
      addMouseListener(new MouseAdapter() {
        @Override
        public void mousePressed(MouseEvent e) {
          if (!e.isPopupTrigger() && e.getButton() == MouseEvent.BUTTON1) {
            if (!connectionValid) {
              designer.getConnectionHealthListener().showReconnectDialog();
            } else {
              browseGatewayUrl();
            }
          } else if (e.isPopupTrigger()) {
            debug.show(ConnectionIndicator.this, 0, getHeight());
          }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
          if (e.isPopupTrigger()) {
            debug.show(ConnectionIndicator.this, 0, getHeight());
          }
        }
      });
    }

    /**
     * Only sessionValid property changes cause a redraw; other gateway property changes are
     * ignored.
     */
    private void setupConnectionListeners() {
      GatewayConnectionManager.getInstance().addPropertyChangeListener(evt -> {
        if ("sessionValid".equals(evt.getPropertyName())) {
          render();
        }
      });
    }

    /**
     * Drives both the blinking icon and the refresh of the trial countdown text.
     */
    private void setupRenderTimer() {
      new Timer(1000, e -> render()).start();
    }


    /**
     * Redraws only when the value actually changes.
     */
    public void setConnectionValid(boolean connectionValid) {
      if (this.connectionValid != connectionValid) {
        this.connectionValid = connectionValid;
        render();
      }
    }

    public void setLicenseState(LicenseState licenseState) {
      this.licenseState = licenseState;
      render();
    }

    /**
     * Pre-increment then modulo toggles the state: 0 becomes 1 and 1 becomes 2 % 2 = 0, so each
     * render, including every timer tick, flips the alert icon.
     */
    private void render() {
      blinkerState = ++blinkerState % 2; // 0 or 1

      if (!connectionValid) {
        setIcon(alertIcons[blinkerState]);
        setToolTipText(BundleUtil.i18n("StatusBar.ConnectionBad"));
        setText(null);

        hideTrialNotification();
      } else {
        setIcon(connectedIcon);

        // The trial text is recomputed each render from the milliseconds left until expiration, so
        // the one-second timer keeps the countdown current.
        if (licenseState != null && licenseState.getTrialExpirationDate() != null) {
          setIcon(trialIcon);

          setText(
              BundleUtil.i18n(
                  "StatusBar.TrialExpires",
                  FormatUtil.formatDuration(
                      licenseState.getTrialExpirationDate().getTime() - System.currentTimeMillis(),
                      FormatUtil.DurationFormatStyle.COMPACT)));

          if (!licenseState.isTrialExpired()) {
            setToolTipText(BundleUtil.i18n("StatusBar.TrialTooltip"));
            setForeground(IgnitionLookAndFeel.Colors.Base900);
            setFont(getFont().deriveFont(Font.PLAIN));

            hideTrialNotification();
          } else {
            setForeground(IgnitionLookAndFeel.Colors.IndicatorError);
            setFont(getFont().deriveFont(Font.BOLD));
            setText(BundleUtil.i18n("StatusBar.TrialExpired"));
            setToolTipText(BundleUtil.i18n("StatusBar.TrialTooltipExpired"));

            // A new alert is created only when none exists or the last one was closed, so the
            // per-second render does not stack alerts.
            if (expiredAlert == null || !expiredAlert.isPopupVisible()) {
              showPopupAlert(createTrialNotification());
            }
          }
        } else {
          setToolTipText(BundleUtil.i18n("StatusBar.ConnectionGood"));
          setText(null);

          hideTrialNotification();
        }
      }
    }

    /**
     * Dropping the reference lets the next expired render show a fresh alert.
     */
    private void hideTrialNotification() {
      if (expiredAlert != null) {
        expiredAlert.hidePopup();
      }

      expiredAlert = null;
    }


    private JPanel createTrialNotification() {
      JPanel panel = new JPanel(new MigLayout("ins 16px, fill"));

      StyledLabel styledLabel = new StyledLabelBuilder()
          .add(BundleUtil.i18n("StatusBar.TrialExpired")).add("\n")
          .add("Launch Gateway", "underlined, l:#47A9E6, f:#47A9E6")
          .createLabel();
      styledLabel.setLineWrap(true);
      styledLabel.setIcon(SvgIconUtil.getIcon("gw-warning", 24, 24));
      styledLabel.setIconTextGap(8);

      // A click anywhere on the label, not only on the link text, opens the gateway page.
      styledLabel.addMouseListener(new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
          browseGatewayUrl();
        }
      });

      panel.add(styledLabel);

      return panel;
    }

    /**
     * Builds the address string with the connection's SSL flag; failures are logged and not shown
     * to the user.
     */
    private void browseGatewayUrl() {
      GatewayInterface gw = GatewayConnectionManager.getInstance().getGatewayInterface();
      try {
        BrowserLauncher.openURL(gw.getGatewayAddress().toString(gw.isSSL()));
      } catch (Exception ex) {
        LoggerFactory.getLogger(getClass()).error("Error browsing Gateway URL", ex);
      }
    }

    private void showPopupAlert(JPanel panel) {
      expiredAlert = new Alert();
      expiredAlert.setContentPane(panel);
      expiredAlert.setTransient(false);
      expiredAlert.setAlwaysOnTop(false);

      // Animation used when showing
      CustomAnimation showAnim = new CustomAnimation(
          0,
          100,
          20,
          25);
      showAnim.setDirection(1);
      expiredAlert.setShowAnimation(showAnim);

      // Animation used when hiding
      CustomAnimation hideAnim = new CustomAnimation(
          1,
          100,
          20,
          25);
      hideAnim.setDirection(1);
      expiredAlert.setHideAnimation(hideAnim);

      // Lower-right position
      Dimension alertSize = expiredAlert.getContentPane().getPreferredSize();
      Point p = new Point(
          (designer.getWidth() - alertSize.width - 10),
          (designer.getHeight() - getHeight() - alertSize.height - 10));

      SwingUtilities.convertPointToScreen(p, designer);

      // sanity check, is the designer being shown?
      if (designer.isShowing()) {
        expiredAlert.showPopup(p.x, p.y, designer);
      } else {
        expiredAlert = null;
      }
    }

    @Override
    public Point getToolTipLocation(MouseEvent event) {
      // Places the tooltip one label height above the pointer so it does not fall below the
      // window's bottom edge.
      return new Point(event.getX(), event.getY() - getHeight());
    }

  }

  /**
   * Fetches the platform license state over RPC on a worker thread; done runs on the event thread,
   * passes the result to the indicator, and reports any failure in an error dialog, restoring the
   * interrupt flag if the wait was interrupted.
   */
  protected class LoadPlatformLicenseState extends SwingWorker<LicenseState, Void> {

    @Override
    protected LicenseState doInBackground() throws Exception {
      return PlatformRpcInstances.GATEWAY_INFO_RPC.getPlatformLicenseState();
    }

    @Override
    protected void done() {
      try {
        connectionIndicator.setLicenseState(get());
      } catch (Exception e) {
        if (e instanceof InterruptedException) {
          Thread.currentThread().interrupt();
        }
        ErrorUtil.reportError("Error retrieving platform license state.", "Error Communicating With Gateway",
            e);
      }
    }

  } // class LoadPlatformLicenseState

}
