/*
 * Wraps an AbstractPropertyEditorPanel as a dialog page. The page shows either the panel or, when
 * the panel's state is INHERITED, a centred notice with an override button. A banner above it
 * carries a revert button. The caller supplies the override and revert actions, and this page only
 * places them. layoutContents builds the notice and layoutBanner builds the revert button, and
 * each sets its initial visibility from the panel's current state. After both have run, a state
 * listener registered in the constructor keeps the pieces in step as the state changes. Category,
 * change flag and group status are read straight from the wrapped panel.
 */
package com.garvozo.ignition.designer.propertyeditor;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.icons.VectorIcon;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.gui.SRDialogPage;
import com.garvozo.ignition.designer.propertyeditor.AbstractPropertyEditorPanel.State;

import java.awt.Font;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class PropertyEditorPage extends SRDialogPage {

    /**
     * Loaded once for every page and scaled to 32 pixels for the centred notice.
     */
    private static final VectorIcon INHERITED_ICON = VectorIcons.get("resource-inherited").scaleToSize(32);

    private final AbstractPropertyEditorPanel panel;
    /**
     * Placed in the banner as the revert button; the dialog passes the action it builds for the
     * OVERRIDDEN state here.
     */
    private final Action                       revertAction;
    /**
     * Placed on the inherited notice; the dialog passes the action it builds for the INHERITED
     * state here.
     */
    private final Action                       overrideAction;

    /**
     * Both stay null until layoutContents and layoutBanner have run, and the state listener checks
     * for that.
     */
    private JPanel  inherited;
    private JButton revertButton;

    protected PropertyEditorPage(
            AbstractPropertyEditorPanel basePanel,
            Action revert,
            Action override) {

        super(basePanel.getTitleKey(), null, basePanel);

        panel = basePanel;
        revertAction = revert;
        overrideAction = override;

        // Changes that arrive before both layout methods have run are ignored, because those
        // methods set the initial visibility themselves from panel.getState(). Afterwards each
        // state shows the notice or the panel, never both. The revert button is visible only in
        // OVERRIDDEN.
        basePanel.addStateChangeListener(state -> {
            if (inherited != null) {
                if (revertButton != null) {
                    if (state == State.INHERITED) {
                        inherited.setVisible(true);
                        basePanel.setVisible(false);
                        revertButton.setVisible(false);
                    }
                    else if (state == State.OVERRIDDEN) {
                        inherited.setVisible(false);
                        basePanel.setVisible(true);
                        revertButton.setVisible(true);
                    }
                    else if (state == State.STANDALONE) {
                        inherited.setVisible(false);
                        basePanel.setVisible(true);
                        revertButton.setVisible(false);
                    }
                }
            }
        });
    }

    @Override
    protected void layoutContents(JPanel contents, boolean scrollPane) {
        inherited = new JPanel(new MigLayout("fill"));

        inherited.add(new JLabel(INHERITED_ICON), "alignx center, wrap, gapbottom 16");

        JLabel resourceInherited = new JLabel(BundleUtil.i18n("PropertyEditor.ResourceInherited"));
        resourceInherited.setFont(resourceInherited.getFont().deriveFont(Font.BOLD));
        resourceInherited.setForeground(IgnitionLookAndFeel.Colors.Base800);
        inherited.add(resourceInherited, "alignx center, wrap");

        inherited.add(new JLabel(
                        String.format("<html><body style='overflow-wrap: break-word; text-align: center;'>%s</html>",
                                BundleUtil.i18n("PropertyEditor.ResourceInherited.Desc"))),
                "align center, wrap, width 315");

        inherited.add(new JButton(overrideAction), "alignx center, gaptop 16");

        JPanel container = new JPanel(new MigLayout("fill"));
        // With hidemode 3, a hidden component takes no space, so whichever of the panel or the
        // notice is visible fills the container alone.
        container.add(contents, "grow, hidemode 3");
        container.add(inherited, "align center, hidemode 3");

        inherited.setVisible(panel.getState() == State.INHERITED);
        contents.setVisible(panel.getState() != State.INHERITED);

        // The container of both views is what gets laid out, always with a scroll pane whatever
        // the argument was.
        super.layoutContents(container, true);
    }

    @Override
    protected void layoutBanner() {
        JPanel bannerPanel = new JPanel(new MigLayout("ins 0, fill"));

        bannerPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, IgnitionLookAndFeel.Colors.Base500),
                BorderFactory.createEmptyBorder(8, 16, 7, 16)));

        bannerPanel.add(banner, "hmax 40, grow 10, pushx");

        revertButton = new JButton(revertAction);
        // The banner takes the free width, while the button keeps its size and sits at the right.
        bannerPanel.add(revertButton, "shrink");

        // Matches the listener's rule that revert is offered only for an overridden resource.
        revertButton.setVisible(panel.getState() == State.OVERRIDDEN);

        add(bannerPanel, "dock north");

    }

    public String getCategory() {
        return panel.getCategory();
    }

    public AbstractPropertyEditorPanel getPropertyEditorPanel() {
        return panel;
    }

    @Override
    protected boolean isGroup() {
        // The dialog's list renderer shows group pages as a bare label without a state icon.
        return panel instanceof CategoryPanel;
    }

    @Override
    public boolean isChanged() {
        return panel.isChanged();
    }
}
