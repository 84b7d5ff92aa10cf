/*
 * Base for a named query parameter panel. It builds a parameter table with a header, an
 * empty-state label and a side column of buttons, and enables the action buttons only while a
 * table row is selected. Subclasses supply the table through createParameterTable and must assign
 * pathPanel themselves, because this class never does. paramTable and buttonBar stay null until
 * createParamPanel runs, so that method must come before any call that uses them. The selection
 * listener reads the action button array when an event fires, so updateButtons can swap the array
 * later.
 */
package com.garvozo.ignition.designer.db.namedquery;

import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.db.namedquery.components.AbstractQueryPathPanel;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.jidesoft.swing.JideScrollPane;

import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

public abstract class AbstractModePanel extends JPanel {

    protected static final int HEADER_HEIGHT = 17;
    protected final DesignerContext context;
    protected JComponent[] paramActionButtons;
    protected AbstractQueryPathPanel pathPanel;
    protected ParameterChoiceTable paramTable;
    protected JLabel noParams;
    protected JScrollPane paramScrollPane;
    /**
     * Holds the optional manual mode toolbar, an optional separator and the action buttons in one
     * column; updateButtons rebuilds it wholesale.
     */
    protected JPanel buttonBar;

    protected AbstractModePanel(DesignerContext context, JComponent[] paramActionButtons) {
        super(new MigLayout("ins 0"));  // remove insets
        this.context = context;
        this.paramActionButtons = paramActionButtons;
    }

    public String getPath() {
        return pathPanel.getPathText();
    }

    public void setPath(String path) {
        pathPanel.setPathText(path);
    }

    public ParameterChoiceTable getTable() {
        return paramTable;
    }

    public void setConfig(String path, Map<String, Object> args) {
        paramTable.setParams(path, args);
    }

    public Map<String, Object> getParams() {
        return paramTable.getParams();
    }

    public void addChangeListener(ChangeListener listener) {
        paramTable.addChangeListener(listener);
    }

    public void setComponentsEnabled(boolean enabled) {
        pathPanel.setEnabled(enabled);
        paramTable.setEnabled(enabled);
    }

    /**
     * Rebuilds the button column from scratch. Unlike the first build, each button's enabled state
     * comes from the current selection, because a row may already be selected when the buttons are
     * swapped. A null array leaves only the toolbar.
     */
    public void updateButtons(JComponent[] buttons) {
        this.paramActionButtons = buttons;

        buttonBar.removeAll();
        boolean manualBarAdded = paramTable.addManualModeToolbar(buttonBar);
        // The separator only sits between two groups. With a toolbar but a null or empty button
        // array, nothing would follow it, so it is left out.
        if (manualBarAdded && buttons != null && buttons.length > 0) {
            JSeparator separator = new JSeparator(SwingConstants.HORIZONTAL);
            buttonBar.add(separator, "h 2!, w 100%");
        }

        if (buttons != null) {
            for (JComponent actionButton : buttons) {
                buttonBar.add(actionButton);
                actionButton.setEnabled(!paramTable.getSelectionModel().isSelectionEmpty());
            }
        }

        // The bar is already built, so removeAll and add need revalidate and repaint to lay out
        // and draw the new children.
        buttonBar.revalidate();
        buttonBar.repaint();
    }

    protected JPanel createParamPanel() {
        JPanel panel = new JPanel(new MigLayout("ins 0, fillx"));

        this.paramTable = createParameterTable();

        paramTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        paramTable.getSelectionModel().addListSelectionListener(e -> {
            ListSelectionModel lsm = (ListSelectionModel) e.getSource();
            if (paramActionButtons != null) {
                // Action buttons are only usable while a row is selected
                for (JComponent button : paramActionButtons) {
                    button.setEnabled(!lsm.isSelectionEmpty());
                }
            }
        });

        // Adds five pixels to each row; for example, a height of 16 becomes 21.
        paramTable.setRowHeight(paramTable.getRowHeight() + 5);

        this.paramScrollPane = new JideScrollPane(paramTable);

        this.noParams = new JLabel(BundleUtil.i18n("NamedQuery.Query.None"));
        noParams.setToolTipText(BundleUtil.i18n("NamedQuery.Query.None.Tooltip"));

        HeaderLabel headerLabel = HeaderLabel.forKey("NamedQuery.Parameters");

        panel.add(headerLabel, "wrap");
        // With hidemode 3, the label or the scroll pane takes no layout space while hidden, so
        // whichever one is invisible leaves no gap.
        panel.add(noParams, "gapleft 2px, top, hmin 15px, hidemode 3");
        panel.add(paramScrollPane, "gapleft 2px, hmin 80px, top, push, grow, gp 150, hidemode 3");

        buttonBar = new JPanel(new MigLayout("ins 0, wrap 1"));

        boolean manualBarAdded = paramTable.addManualModeToolbar(buttonBar);
        if (manualBarAdded && paramActionButtons != null && paramActionButtons.length > 0) {
            JSeparator separator = new JSeparator(SwingConstants.HORIZONTAL);
            buttonBar.add(separator, "h 2!, w 100%");
        }

        if (paramActionButtons != null) {
            for (JComponent actionButton : paramActionButtons) {
                buttonBar.add(actionButton);
                // The table was just created with nothing selected, so every button starts
                // disabled to match the listener's rule.
                actionButton.setEnabled(false);
            }
        }

        panel.add(buttonBar, "growy, top, wmax pref");

        return panel;
    }

    protected abstract ParameterChoiceTable createParameterTable();

    public abstract void updateDisplay(String path);
}
