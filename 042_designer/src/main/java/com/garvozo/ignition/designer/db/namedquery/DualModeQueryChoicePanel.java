package com.garvozo.ignition.designer.db.namedquery;

import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.HolderPanel;
import com.garvozo.ignition.client.util.gui.JRadioButtonChoice;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.awt.Dimension;
import java.beans.PropertyChangeListener;
import java.util.Map;
import java.util.Optional;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

/**
 * Dual-mode named query choice panel that supports both direct query reference
 * and Binding Expression pattern for dynamic query selection.
 *
 * <p>Provides a convenient toggle between:
 * <ul>
 *   <li>Direct mode - Select a specific query from a tree</li>
 *   <li>Expression mode - Use a binding expression for dynamic query selection</li>
 * </ul>
 */
public class DualModeQueryChoicePanel extends JPanel {

    private final DesignerContext context;
    private final boolean updateQueriesOnly;
    private JComponent[] paramActionButtons;

    public enum PathMode {
        DIRECT("NamedQuery.Parameter.PathMode.Direct"),
        EXPRESSION("NamedQuery.Parameter.PathMode.Expression");

        private final String i18nKey;

        PathMode(String i18nKey) {
            this.i18nKey = i18nKey;
        }

        @Override
        public String toString() {
            return BundleUtil.i18n(i18nKey);
        }
    }

    // UI Components
    private JRadioButtonChoice<PathMode> pathModeChoice;
    private HolderPanel<JPanel> contentPanelHolder;

    private DirectModePanel directModePanel;
    private ExpressionModePanel expressionModePanel;

    /**
     * Creates a new DualModeQueryChoicePanel.
     *
     * @param ctx                the designer context
     * @param paramActionButtons optional additional action buttons for the button bar
     * @param updateQueriesOnly  whether only updateQuery resources should be selectable
     */
    public DualModeQueryChoicePanel(DesignerContext ctx, JComponent[] paramActionButtons, boolean updateQueriesOnly) {
        super(new MigLayout("ins 0"));
        this.context = ctx;
        this.updateQueriesOnly = updateQueriesOnly;
        this.paramActionButtons = paramActionButtons;
        initComponents();
    }

    public void setButtons(JComponent[] paramActionButtons) {
        this.paramActionButtons = paramActionButtons;

        PathMode currentMode = getPathMode();
        if (currentMode == PathMode.DIRECT) {
            // The inactive panel keeps its old buttons until the mode listener updates it on the
            // next switch.
            directModePanel.updateButtons(paramActionButtons);
        } else {
            expressionModePanel.updateButtons(paramActionButtons);
        }
    }

    protected DirectModePanel createDirectModePanel() {
        return new DirectModePanel(context, paramActionButtons, updateQueriesOnly);
    }

    protected ExpressionModePanel createExpressionModePanel() {
        return new ExpressionModePanel(context, paramActionButtons);
    }

    private void initComponents() {
        directModePanel = createDirectModePanel();
        expressionModePanel = createExpressionModePanel();

        // Create path mode choice (radio buttons at the top)
        pathModeChoice = JRadioButtonChoice.forEnum(PathMode.class, 0);
        pathModeChoice.setSelectedChoice(PathMode.DIRECT);
        // Limits the radio row to 25 px high while leaving its width free.
        pathModeChoice.setMaximumSize(new Dimension(Integer.MAX_VALUE, 25));

        // Create holding panel
        contentPanelHolder = new HolderPanel<>();
        contentPanelHolder.setComponent(directModePanel);
        // Fills the direct panel at once, because selecting DIRECT above happens before the mode
        // listener is registered and so fires nothing.
        directModePanel.updateDisplay(directModePanel.getPath());

        // Listener for mode changes
        PropertyChangeListener modeListener = evt -> {
            PathMode newMode = (PathMode) evt.getNewValue();
            if (newMode == PathMode.DIRECT) {
                // The path text moves across when the mode switches, so switching modes keeps what
                // was typed.
                directModePanel.setPath(expressionModePanel.getPath());
                contentPanelHolder.setComponent(directModePanel);
                directModePanel.updateDisplay(directModePanel.getPath());
                // Buttons go onto whichever panel is now shown, since setButtons only updates the
                // panel that was active when it was called.
                directModePanel.updateButtons(this.paramActionButtons);
            } else {
                expressionModePanel.setPath(directModePanel.getPath());
                contentPanelHolder.setComponent(expressionModePanel);
                expressionModePanel.updateDisplay(expressionModePanel.getPath());
                expressionModePanel.updateButtons(this.paramActionButtons);
            }
            // A mode switch is reported as a state change just like edits inside either panel.
            fireStateChanged();
        };

        pathModeChoice.addPropertyChangeListener("selectedChoice", modeListener);

        // Build main layout
        JPanel pathModePanel = new JPanel(new MigLayout("ins 0"));
        pathModePanel.add(HeaderLabel.forKey("NamedQuery.Parameter.PathMode"), "wrap");
        pathModePanel.add(pathModeChoice);
        add(pathModePanel, "wrap");

        add(contentPanelHolder, "push, grow, wrap");

        // Hook for subclasses to add their own components at the bottom
        Optional<JComponent> extra = createExtraBottomRowComponent();
        // hidemode 3 lets a subclass hide its extra row without leaving a gap.
        extra.ifPresent(comp -> add(comp, "hidemode 3, growx, wrap"));

        initListeners();
    }

    /**
     * Hook for subclasses to add their own components at the bottom of the panel
     * @return the option of a JComponent
     */
    protected Optional<JComponent> createExtraBottomRowComponent() {
        return Optional.empty();
    }

    private void initListeners() {
        ChangeListener changeListener = e -> {
            // Forward state changes from the mode panels
            fireStateChanged();
        };
        directModePanel.addChangeListener(changeListener);
        expressionModePanel.addChangeListener(changeListener);
    }

    // ==== Public API methods that delegate to the current mode panel ====

    public ParameterChoiceTable getTable() {
        PathMode currentMode = getPathMode();
        if (currentMode == PathMode.DIRECT) {
            return directModePanel.getTable();
        } else {
            return expressionModePanel.getTable();
        }
    }

    /**
     * Config goes only to the active panel, then the path is pushed to both so the inactive one is
     * ready if the mode changes.
     */
    public void setConfig(String path, Map<String, Object> args) {
        if (getPathMode() == PathMode.DIRECT) {
            directModePanel.setConfig(path, args);
        } else {
            expressionModePanel.setConfig(path, args);
        }
        setPath(path);
    }

    public void setPath(String path) {
        directModePanel.setPath(path);
        expressionModePanel.setPath(path);
    }

    public String getPath() {
        PathMode currentMode = getPathMode();
        if (currentMode == PathMode.DIRECT) {
            return directModePanel.getPath();
        } else {
            return expressionModePanel.getPath();
        }
    }

    public PathMode getPathMode() {
        return pathModeChoice.getSelectedChoice();
    }

    public void setPathMode(PathMode mode) {
        pathModeChoice.setSelectedChoice(mode);
    }

    public Map<String, Object> getParams() {
        PathMode currentMode = getPathMode();
        if (currentMode == PathMode.DIRECT) {
            return directModePanel.getParams();
        } else {
            return expressionModePanel.getParams();
        }
    }

    // ==== ChangeListener support ====

    public void addChangeListener(ChangeListener l) {
        listenerList.add(ChangeListener.class, l);
    }

    public void removeChangeListener(ChangeListener l) {
        listenerList.remove(ChangeListener.class, l);
    }

    protected void fireStateChanged() {
        ChangeListener[] listeners = listenerList.getListeners(ChangeListener.class);
        // Builds the event only when someone is listening, and every listener gets the same event
        // object.
        if (listeners != null && listeners.length > 0) {
            ChangeEvent evt = new ChangeEvent(this);
            for (ChangeListener listener : listeners) {
                listener.stateChanged(evt);
            }
        }
    }

}
