/*
 * Defines the designer workspace for named query resources. It provides the resource descriptor,
 * the nav tree root, an editor for each opened resource path, a welcome tab with three query
 * templates and a recently modified list, and a New Query item for folder context menus. Folder
 * nodes in the tree add a find/replace action that opens the search dialog, scoped to all queries
 * or to the selected folders. Pending edits are committed when the workspace is deactivated.
 */
package com.garvozo.ignition.designer.db.namedquery.workspace;

import static com.garvozo.ignition.common.BundleUtil.i18n;

import com.google.common.collect.Iterables;
import com.garvozo.ignition.client.icons.SvgIconUtil;
import com.garvozo.ignition.common.db.namedquery.NamedQuery;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.designer.db.namedquery.NamedQuerySearchProvider;
import com.garvozo.ignition.designer.db.namedquery.workspace.nav.NamedQueryNode;
import com.garvozo.ignition.designer.findreplace.SearchReplaceDialog;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.navtree.icon.NavTreeIcon;
import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.FolderNode;
import com.garvozo.ignition.designer.tabbedworkspace.NewResourceAction;
import com.garvozo.ignition.designer.tabbedworkspace.ResourceDescriptor;
import com.garvozo.ignition.designer.tabbedworkspace.ResourceFolderNode;
import com.garvozo.ignition.designer.tabbedworkspace.TabbedResourceWorkspace;
import com.garvozo.ignition.designer.workspacewelcome.RecentlyModifiedTablePanel;
import com.garvozo.ignition.designer.workspacewelcome.ResourceBuilderDelegate;
import com.garvozo.ignition.designer.workspacewelcome.ResourceBuilderPanel;
import com.garvozo.ignition.designer.workspacewelcome.WorkspaceWelcomePanel;
import com.garvozo.ignition.designer.workspacewelcome.XmlSerializerBuilderDelegate;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Optional;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.tree.TreePath;

public class NamedQueryWorkspace extends TabbedResourceWorkspace {

    public static final String WORKSPACE_KEY = "named-query-workspace";

    /**
     * The descriptor is built once and passed to the superclass by the constructor; it sets the
     * resource type, the tree icons and the noun key.
     */
    public static final ResourceDescriptor NQ_DESCRIPTOR = ResourceDescriptor.builder()
        .resourceType(NamedQuery.RESOURCE_TYPE)
        .rootFolderText("Named Queries")
        .rootIcon(NavTreeIcon.createIcon(NamedQueryWorkspace.class, "nav/named-query-root.png"))
        .icon(NavTreeIcon.createIcon(NamedQueryWorkspace.class, "nav/named-query.png"))
        .openIcon(NavTreeIcon.createIcon(NamedQueryWorkspace.class, "nav/named-query-open.png"))
        .nounKey("NamedQueryWorkspace.noun")
        .scope(3)
        .build();

    public NamedQueryWorkspace(DesignerContext context) {
        super(context, NQ_DESCRIPTOR);
    }

    @Override
    protected AbstractNavTreeNode createRootNavTreeNode() {
        // The root uses the constructor without a resource, so its find/replace action gets the
        // contextual label key.
        return new NamedQueryFolderNode(context, this);
    }

    public static class NamedQueryFolderNode extends ResourceFolderNode {

        /**
         * The label key depends on the constructor: the root node gets the contextual key, and
         * folder-resource nodes get the "below" key.
         */
        private final AbstractNavTreeNode.PopupAction findReplaceAction;

        NamedQueryFolderNode(
            DesignerContext context,
            TabbedResourceWorkspace workspace
        ) {
            super(context, workspace);

            findReplaceAction = new NamedQueryFindReplaceAction("NamedQueryWorkspace.Actions.FindReplaceContextual");
        }

        NamedQueryFolderNode(
            DesignerContext context,
            TabbedResourceWorkspace workspace,
            ProjectResource resource
        ) {
            super(context, workspace, resource);

            findReplaceAction = new NamedQueryFindReplaceAction("NamedQueryWorkspace.Actions.FindReplaceBelow");
        }

        @Override
        protected AbstractNavTreeNode createChildNode(ProjectResource resource) {
            // Folders become NamedQueryFolderNodes, so nested folders get the same action; every
            // other resource becomes a NamedQueryNode.
            if (resource.isFolder()) {
                return new NamedQueryFolderNode(context, workspace, resource);
            }
            else {
                return new NamedQueryNode(context, workspace, resource);
            }
        }

        @Override
        protected Iterable<PopupAction> getPopupActions() {
            // The find/replace action is appended after the superclass's popup actions.
            return Iterables.concat(super.getPopupActions(), List.of(findReplaceAction));
        }

        @Override
        protected void initPopupMenu(JPopupMenu menu, TreePath[] paths, List<AbstractNavTreeNode> selection, int modifiers) {
            super.initPopupMenu(menu, paths, selection, modifiers);
            menu.add(findReplaceAction);
        }

        private class NamedQueryFindReplaceAction extends FolderNode.FindReplaceAction {

            private NamedQueryFindReplaceAction(String bundleKey) {
                super(bundleKey);
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                // With no selection, no dialog is opened.
                if (selection == null) {
                    return;
                }

                // The scope defaults to All and stays All when no selected node is a
                // NamedQueryFolderNode.
                var which = NamedQuerySearchProvider.WhichQueries.All;

                // If any of our selections is a root-level node, search all queries
                for (var treeNode : selection) {

                    // Query nodes and other non-folder nodes are skipped and do not change the
                    // scope.
                    if (!(treeNode instanceof NamedQueryFolderNode)) {
                        continue;
                    }

                    var node = (NamedQueryFolderNode) treeNode;

                    // A top-level folder forces All and stops the loop, even if earlier folders
                    // had set Selected. For the selection [subfolder, root], the subfolder is
                    // expanded first, then the root ends the loop with All.
                    if (node.isTopLevelNode()) {
                        which = NamedQuerySearchProvider.WhichQueries.All;
                        break;
                    }
                    else {
                        // A folder that is not top level goes through expandAndAddToSelection and
                        // narrows the scope to Selected.
                        expandAndAddToSelection(node);
                        which = NamedQuerySearchProvider.WhichQueries.Selected;
                    }
                }

                // The provider is looked up by its string id, and the criteria are a single
                // WhichQueries value.
                var provider = context.getSearchProvider("ignition.namedqueries");
                var criteriaList = List.of(which);

                SearchReplaceDialog.open(context, provider, criteriaList);
            }
        }
    }

    @Override
    protected Optional<JComponent> createWorkspaceHomeTab() {

        // The three templates differ only in query type and in whether the query text is set; each
        // creates a fresh prototype when called.
        List<ResourceBuilderDelegate> templates = List.of(
            new XmlSerializerBuilderDelegate(
                context,
                "NamedQueryWorkspace.Welcome.Blank",
                SvgIconUtil.getIcon(NamedQueryWorkspace.class, "blank-query", 32, 32),
                3
            ) {
                @Override
                protected Object createPrototype() {
                    NamedQuery query = new NamedQuery();
                    query.setEnabled(true);
                    query.setType(NamedQuery.Type.Query);
                    // Only the blank template sets the query text, to an empty string.
                    query.setQuery("");
                    return query;
                }
            },
            new XmlSerializerBuilderDelegate(
                context,
                "NamedQueryWorkspace.Welcome.Select",
                SvgIconUtil.getIcon(NamedQueryWorkspace.class, "select-query", 32, 32),
                3
            ) {
                @Override
                protected Object createPrototype() {
                    NamedQuery query = new NamedQuery();
                    query.setEnabled(true);
                    query.setType(NamedQuery.Type.Query);
                    return query;
                }
            },
            new XmlSerializerBuilderDelegate(
                context,
                "NamedQueryWorkspace.Welcome.Update",
                SvgIconUtil.getIcon(NamedQueryWorkspace.class, "update-query", 32, 32),
                3
            ) {
                @Override
                protected Object createPrototype() {
                    NamedQuery query = new NamedQuery();
                    query.setEnabled(true);
                    // The update template is the only one that uses UpdateQuery.
                    query.setType(NamedQuery.Type.UpdateQuery);
                    return query;
                }
            }
        );

        // The welcome panel takes a translated title and two fixed location strings.
        return Optional.of(new WorkspaceWelcomePanel(
            i18n("NamedQueryWorkspace.Welcome.Title"),
            "/web/status/con.databases",
            "https://links.garvozo.com/81-docs-named-queries"
        ) {
            @Override
            protected List<JComponent> createPanels() {
                // The builder panel creates resources under the named query root path from the
                // templates, and both panels open resources through this workspace's open method.
                return List.of(
                    new ResourceBuilderPanel(
                        context,
                        i18n("NamedQueryWorkspace.Welcome.Noun"),
                        NamedQuery.RESOURCE_TYPE.rootPath(),
                        templates,
                        NamedQueryWorkspace.this::open
                    ),
                    new RecentlyModifiedTablePanel(
                        context,
                        NamedQuery.RESOURCE_TYPE,
                        i18n("NamedQueryWorkspace.Welcome.Nouns"),
                        NamedQueryWorkspace.this::open
                    )
                );
            }
        });
    }

    @Override
    public String getKey() {
        return WORKSPACE_KEY;
    }

    @Override
    protected NamedQueryResourceEditor newResourceEditor(ResourcePath resourcePath) {
        // A new editor is created for each resource path that is opened.
        return new NamedQueryResourceEditor(this, resourcePath);
    }

    @Override
    public void addNewResourceActions(ResourceFolderNode folder, JPopupMenu menu) {

        // The prototype matches the select template: an enabled query of type Query with no query
        // text set, using "Query" as the new resource name.
        NewResourceAction newResourceAction = new NewResourceAction(this, folder) {
            @Override
            protected Object createPrototype() {
                NamedQuery query = new NamedQuery();
                query.setEnabled(true);
                query.setType(NamedQuery.Type.Query);
                return query;
            }

            @Override
            protected String newResourceName() {
                return "Query";
            }
        };

        newResourceAction.putValue(Action.NAME, i18n("NamedQueryWorkspace.newQuery"));

        // The menu icon is the query nav icon scaled to 16 pixels.
        Icon queryRootIcon = IconUtil.getRootIconScaled(getClass(), "nav/named-query.png", 16);
        newResourceAction.putValue(Action.SMALL_ICON, queryRootIcon);

        menu.add(newResourceAction);

    }

    /**
     * commitAll runs before the workspace is deactivated.
     */
    @Override
    public void onDeactivation() {
        // make sure edits in any editable components are not lost
        commitAll();
    }

}
