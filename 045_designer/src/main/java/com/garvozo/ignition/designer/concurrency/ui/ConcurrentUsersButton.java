/*
 * Status-bar button that shows how many users are in the project (the other sessions plus this
 * one). Its popup lists each other session with its user, IP address and a collapsible tree of
 * that session's open resources. ConcurrencyUiManager calls update with the sessions and the
 * overlapping paths. update stores them and drops the cached frames. When overlap first appears it
 * starts a three-second warning fade, and when overlap is gone it restores the plain icon.
 * getFrames builds the session panels lazily when the popup opens or the refresh button is
 * pressed. The tree renderer shows overlapping paths in bold red. createTree reads the project
 * name from the context, so setContext must be called before a session with open resources is
 * shown.
 */
package com.garvozo.ignition.designer.concurrency.ui;

import com.garvozo.ignition.client.IgnitionLookAndFeel.Colors;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.ClientIconUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.ConcurrencySessionInfo;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.designer.DesignerContextImpl;
import com.garvozo.ignition.designer.concurrency.ResourceSession;
import com.garvozo.ignition.designer.concurrency.ui.animation.EvaluatorFade;
import com.garvozo.ignition.designer.concurrency.ui.animation.FadeValue;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.jidesoft.pane.CollapsiblePane;
import com.jidesoft.tooltip.ExpandedTipUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.interpolation.Evaluator;
import org.jdesktop.animation.timing.interpolation.PropertySetter;

public class ConcurrentUsersButton extends ClosablePopupButton {

    /**
     * The collapse and expand arrow icons of the collapsible panes, loaded once for all instances.
     */
    private static Icon COLLAPSED = ClientIconUtil.getRootIcon("tags/tree-node-collapsed.png");
    private static Icon EXPANDED = ClientIconUtil.getRootIcon("tags/tree-node-expanded.png");

    /**
     * The preferred width, in pixels, that every resource-tree scroll pane reports.
     */
    private static final int MAX_WIDTH = 260;

    /**
     * The paths from the latest update that are open both here and in another session; both the
     * pane title builder and the tree renderer read this set.
     */
    private Set<ResourcePath> overlappingResources = new HashSet<>();

    private SessionFrameScrollPane contentPane;

    /**
     * The colours currently shown; the animator writes this value through setFadeValue, which
     * matches the property name "fadeValue".
     */
    private FadeValue fadeValue;
    private Animator fadeOut;
    /**
     * True until an overlap has triggered the fade, so the fade plays once for each new overlap
     * and not on every update.
     */
    private boolean playAnimation;

    private DesignerContext context;

    /**
     * The cached session panels; null means getFrames rebuilds them from sessions on its next
     * call.
     */
    private List<JPanel> frames;
    private List<ResourceSession> sessions = Collections.emptyList();

    ConcurrentUsersButton() {
        // The title shows a count of 0 until the first update arrives.
        super(VectorIcons.get("user-concurrent"), BundleUtil.i18n("Concurrency.Users.Desc", 0));

        contentPane = new SessionFrameScrollPane();
        // Refresh rebuilds the panels from the latest sessions and hides the banner that marked
        // the list as out of date.
        contentPane.refreshButton.addActionListener(e -> {
            contentPane.updateFrames(getFrames());
            contentPane.setBannerVisible(false);
        });

        // The resting colours are the end state; fadeOut animates from the warning colours back to
        // these.
        fadeValue = FadeValue.createWarningBase();
        fadeOut = createAnimator();
        // Starts as true so that the first overlap ever reported plays the fade.
        playAnimation = true;
    }

    public void update(List<ResourceSession> sessions, Set<ResourcePath> overlappingPaths) {
        // The + 1 counts this designer, so two other sessions show 3.
        setTitleText(BundleUtil.i18n("Concurrency.Users.Desc", sessions.size() + 1));
        setText("<html>" + (sessions.size() + 1));

        this.sessions = sessions;
        // The cache is cleared so the next popup open or refresh builds from the new list; a popup
        // that is already open keeps its old panels until refresh.
        frames = null;

        if (overlappingPaths.isEmpty()) {
            setToolTipText(BundleUtil.i18n("Concurrency.Users.Tooltip"));
            // The plain icon is restored only when the previous update had overlaps, not on every
            // update.
            if (!overlappingResources.isEmpty())  {
                // a previous round gave us overlapping resources
                setIcon(VectorIcons.get("user-concurrent"));
            }

            // once resolved, any new overlap should trigger the animation again
            playAnimation = true;
        } else {
            setToolTipText(BundleUtil.i18n("Concurrency.Users.Tooltip.Conflict"));
            if (playAnimation) {
                playAnimation = false;
                // A fade still running is stopped so the new one starts from full warning colour.
                if (fadeOut.isRunning()) {
                    fadeOut.stop();
                }
                fadeOut.start();
            }
        }

        overlappingResources = overlappingPaths;
        // While the popup content is showing, the banner tells the user the list changed and can
        // be reloaded with refresh.
        if (contentPane.isVisible()) {
            contentPane.setBannerVisible(true);
        }
    }

    private Animator createAnimator() {
        FadeValue begin = FadeValue.createWarning();
        FadeValue end = fadeValue;
        @SuppressWarnings("unchecked")
        Evaluator<FadeValue> evaluator = new EvaluatorFade();

        // PropertySetter calls setFadeValue on this button for 3000 ms, with values that
        // EvaluatorFade interpolates between begin and end.
        return PropertySetter.createAnimator(3000, this, "fadeValue", evaluator, begin, end);
    }

    @Override
    protected void initContent(final JComponent content) {
        // The panels are rebuilt as the popup opens, so the banner starts hidden.
        contentPane.setBannerVisible(false);
        contentPane.updateFrames(getFrames());

        content.add(contentPane, BorderLayout.CENTER);
    }

    private List<JPanel> getFrames() {
        // With no update in between, repeated calls return the same panel instances.
        if (frames == null) {
            frames = sessions.stream()
                .map(this::createSessionFrame)
                .collect(Collectors.toList());
        }

        return frames;
    }

    private JPanel createSessionFrame(final ResourceSession session) {
        JPanel sessionFrame = new JPanel(new BorderLayout());
        sessionFrame.setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 0));
        sessionFrame.setOpaque(false);

        ConcurrencySessionInfo info = session.sessionInfo();

        sessionFrame.add(createSessionFrameTitle(info), BorderLayout.NORTH);
        sessionFrame.add(createResourceTreePane(session.resources()), BorderLayout.CENTER);

        return sessionFrame;
    }

    private JLabel createSessionFrameTitle(final ConcurrencySessionInfo info) {
        JLabel titleLabel = new JLabel();
        titleLabel.setIcon(VectorIcons.get("user"));

        // The username is shown in bold and the IP address in the muted Base800 colour; the
        // hostname appears only in the tooltip.
        String hexColor = "#" + TypeUtilities.colorToHex(Colors.Base800);
        String text = String.format(
            "<html><b>%s </b><span style='color: %s'>%s</span>",
            info.username(),
            hexColor,
            info.ipAddress()
        );

        titleLabel.setText(text);
        titleLabel.setToolTipText(String.format("%s (%s)", info.hostname(), info.ipAddress()));

        return titleLabel;
    }

    public void setFadeValue(FadeValue fadeValue) {
        // Equal values are skipped, so repeated animator calls with an unchanged value do no
        // recolouring.
        if (!this.fadeValue.equals(fadeValue)) {
            this.fadeValue = fadeValue;
            setForeground(this.fadeValue.getForegroundColor());
            // The user-concurrent icon is recoloured to follow the fade, just as the text and
            // background are.
            setIcon(VectorIcons.get("user-concurrent").setColor(this.fadeValue.getIconColor()));
            setBackground(this.fadeValue.getBackgroundColor());
        }
    }

    private CollapsiblePane createCollapsiblePane() {
        CollapsiblePane pane = new CollapsiblePane();
        pane.setOpaque(false);
        pane.setStyle(1);
        pane.setCollapsedIcon(COLLAPSED);
        pane.setExpandedIcon(EXPANDED);
        pane.setBorder(BorderFactory.createLineBorder(Colors.Base500));
        pane.setContentBorderVisible(false);
        pane.collapse(true);

        return pane;
    }

    private JComponent createResourceTreePane(final Collection<ResourcePath> resources) {
        CollapsiblePane pane = createCollapsiblePane();
        pane.setTitleLabelComponent(createResourceTreeTitle(resources));

        // With no resources, a message panel takes the place of the tree and createTree is never
        // reached.
        if (resources.isEmpty()) {
            JPanel emptyPanel = new JPanel(new MigLayout("ins 8"));

            JLabel label = new JLabel(BundleUtil.i18n("Concurrency.Resources.NoOpenResources"));
            label.setForeground(Colors.Base800);

            emptyPanel.add(label);

            pane.setContentPane(emptyPanel);
        } else {
            final JTree tree = createTree(resources);

            JScrollPane scrollPane = new JScrollPane(tree) {
                @Override
                public Dimension getPreferredSize() {
                    // The width is forced to MAX_WIDTH and the height to the tree's full height,
                    // so nothing scrolls vertically. When the tree is wider, the height of the
                    // horizontal scroll bar is added. Example: a tree 300 by 120 gives 260 by 120
                    // plus the scroll bar height.
                    Dimension d = super.getPreferredSize();

                    d.width = MAX_WIDTH;
                    d.height = tree.getPreferredSize().height;
                    if (tree.getPreferredSize().width > MAX_WIDTH) {
                        d.height += getHorizontalScrollBar().getPreferredSize().height;
                    }

                    return d;
                }
            };
            scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
            // Wheel events are forwarded to the outer content pane, so scrolling over a tree
            // scrolls the session list.
            scrollPane.addMouseWheelListener(contentPane::dispatchEvent);

            pane.setContentPane(scrollPane);
            scrollPane.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Colors.Base500));

            tree.addTreeExpansionListener(new TreeExpansionListener() {
                @Override
                public void treeExpanded(TreeExpansionEvent event) {
                    // Expanding or collapsing changes the tree's preferred height, and
                    // revalidating lets the outer pane lay out again at the new size.
                    contentPane.revalidate();
                }

                @Override
                public void treeCollapsed(TreeExpansionEvent event) {
                    contentPane.revalidate();
                }
            });

            LabelRenderer labelRenderer = new LabelRenderer();
            tree.setCellRenderer(labelRenderer);
            ExpandedTipUtils.install(tree);
        }

        return pane;
    }

    private JPanel createResourceTreeTitle(final Collection<ResourcePath> resources) {
        JPanel title = new JPanel(new MigLayout("ins 0, aligny 50%"));
        title.setBackground(Colors.Base100);

        JLabel header = new JLabel(BundleUtil.i18n("Concurrency.Resources.OpenResources", resources.size()));
        header.setFont(header.getFont().deriveFont(12f));
        header.setForeground(Colors.Base900);

        title.add(header);

        // Counts how many of this session's resources are overlapping; a count of exactly 1 picks
        // the Single wording in the tooltip, anything higher picks Multiple.
        long overlapping = overlappingResources.stream().filter(resources::contains).count();
        if (overlapping > 0) {
            JLabel label = new JLabel(BundleUtil.i18n("Concurrency.Resources.Overlapping", overlapping));
            label.setForeground(Colors.IconNegative);

            title.add(label, "pushx, alignx right");
            title.setToolTipText(BundleUtil.i18n(
                "Concurrency.Resources.Overlapping.Tooltip",
                overlapping,
                BundleUtil.i18n("Concurrency.Resources." + (overlapping == 1 ? "Single" : "Multiple"))
            ));
        }

        return title;
    }

    private JTree createTree(final Collection<ResourcePath> resources) {
        // The root is hidden later, so its label never appears.
        PathTreeNode root = new PathTreeNode("root");

        String projectName = context.getProject().getName();

        // Non-folder paths are grouped by resource type. Each type becomes a node, and its paths
        // become leaves labelled by their path string.
        resources
            .stream()
            .filter(p -> !p.isResourceTypeFolder())
            .collect(Collectors.groupingBy(ResourcePath::getResourceType))
            .forEach((type, paths) -> {
                DefaultMutableTreeNode typeNode;
                // Without a context, the type node is labelled with the ResourceType itself
                // through String.valueOf.
                if (context != null) {
                    final String displayType = BundleUtil.i18n(((DesignerContextImpl) context).getResourceCategoryKey(
                        new ResourceId(projectName, type, null)
                    ));
                    typeNode = new PathTreeNode(displayType);
                } else {
                   typeNode = new PathTreeNode(type);
                }

                root.add(typeNode);
                paths.forEach(p -> typeNode.add(new PathTreeNode(p)));
            });

        // Folder paths are added straight under the root as single childless nodes, labelled with
        // the type's display name.
        resources.stream()
            .filter(ResourcePath::isResourceTypeFolder)
            .forEach(p -> {
                ResourceType type = p.getResourceType();
                root.add(new PathTreeNode(
                    context == null ?
                        type :
                        ((DesignerContextImpl) context).getResourceDisplayName(
                            new ResourceId(projectName, type, null)
                        )
                ));
            });

        JTree tree = new JTree(new DefaultTreeModel(root));
        tree.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);

        return tree;
    }

    public void setContext(final DesignerContext ctx) {
        context = ctx;
    }

    private class LabelRenderer extends DefaultTreeCellRenderer {
        @Override
        public Component getTreeCellRendererComponent(
            JTree tree,
            Object value,
            boolean selected,
            boolean expanded,
            boolean leaf,
            int row,
            boolean hasFocus
        ) {
            super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);

            // use our own icons instead of the tree's defaults
            Icon icon;

            // Nodes with children get an open or closed folder icon that follows expansion; leaves
            // get a node icon.
            if (!leaf) {
                icon = VectorIcons.get(expanded ? "tree-folder-open" : "tree-folder")
                    .setColor(selected ? Colors.Base100 : Colors.IconDefault);
            } else {
                icon = VectorIcons.get("tree-node").setColor(selected ? Colors.Base100 : Colors.IconDefault);
            }
            setIcon(icon);

            setForeground(selected ? Colors.Base100 : Colors.Base900);

            // Only leaf nodes built from paths hold a ResourcePath, so type and folder nodes are
            // never highlighted.
            if (value instanceof DefaultMutableTreeNode) {
                Object obj = ((DefaultMutableTreeNode) value).getUserObject();
                if (obj instanceof ResourcePath) {
                    if (overlappingResources.contains(obj)) {
                        // Bold is added by turning the label text into HTML.
                        setText("<html><b>" + getText());
                        setForeground(selected ? Colors.Base100 : Colors.IconNegative);
                    }
                }
            }

            return this;
        }
    }

    private static class PathTreeNode extends DefaultMutableTreeNode {

        PathTreeNode(final Object userObject) {
            super(userObject);
        }

        @Override
        public String toString() {
            // DefaultTreeCellRenderer labels each row with the node's toString, so this decides
            // what each row shows.
            if (userObject == null) {
                return "";
            } else if (userObject instanceof ResourcePath) {
                return ((ResourcePath) userObject).getPath().toString();
            } else {
                return String.valueOf(userObject);
            }
        }
    }

}
