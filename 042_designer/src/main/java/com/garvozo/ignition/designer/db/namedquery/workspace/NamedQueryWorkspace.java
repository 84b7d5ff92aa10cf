/*
 * Defines the designer workspace for named query resources. A shared descriptor supplies the
 * resource type, root label, icons and noun key to the tabbed workspace base. The root navigation
 * node it builds creates a folder node or a query node for each child resource, and folder nodes
 * add a find/replace entry that searches either all queries or only the selected ones. The home
 * tab offers three query templates and a list of recently modified queries, both of which open the
 * chosen resource in this workspace.
 */
package com.garvozo.ignition.designer.db.namedquery.workspace;

import com.google.common.collect.Iterables;
import com.garvozo.ignition.client.icons.SvgIconUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.db.namedquery.NamedQuery;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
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

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.tree.TreePath;

public class NamedQueryWorkspace extends TabbedResourceWorkspace {

    /**
     * Key returned by getKey to identify this workspace.
     */
    public static final String WORKSPACE_KEY = "named-query-workspace";

    /**
     * Shared by every instance and handed to the base class in the constructor; the three icons
     * cover the root folder, a query node and its open state.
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
        // Root of the tree; its children come from createChildNode below, so every nested folder
        // level gets the same folder node type.
        return new NamedQueryFolderNode(context, this);
    }

    /**
     * Folder in the named query tree; the root and nested folders differ only in the bundle key
     * used for their find/replace action.
     */
    public static class NamedQueryFolderNode extends ResourceFolderNode {
        private final AbstractNavTreeNode.PopupAction findReplaceAction;

        NamedQueryFolderNode(DesignerContext context, TabbedResourceWorkspace workspace) {
            // The root constructor passes true and no resource to the base class, while nested
            // folders below are built from their own folder resource.
            super(context, workspace, true);

            findReplaceAction = new NamedQueryFindReplaceAction("NamedQueryWorkspace.Actions.FindReplaceContextual");
        }

        NamedQueryFolderNode(DesignerContext context, TabbedResourceWorkspace workspace, Resource resource) {
            super(context, workspace, resource);

            findReplaceAction = new NamedQueryFindReplaceAction("NamedQueryWorkspace.Actions.FindReplaceBelow");
        }

        @Override
        protected AbstractNavTreeNode createChildNode(Resource resource) {
            // Folder resources recurse into another folder node; anything else becomes a query
            // leaf node.
            if (resource.isFolder()) {
                return new NamedQueryFolderNode(context, workspace, resource);
            } else {
                return new NamedQueryNode(context, workspace, resource);
            }
        }

        @Override
        protected Iterable<AbstractNavTreeNode.PopupAction> getPopupActions() {
            // Appends the find/replace action after the inherited popup actions rather than
            // replacing them.
            return Iterables.concat(
                super.getPopupActions(),
                List.of(findReplaceAction)
            );
        }

        @Override
        protected void initPopupMenu(JPopupMenu menu, TreePath[] paths, List<AbstractNavTreeNode> selection, int modifiers) {
            super.initPopupMenu(menu, paths, selection, modifiers);
            // Added after the inherited menu entries, so find/replace appears at the end of the
            // context menu.
            menu.add(findReplaceAction);
        }

        private class NamedQueryFindReplaceAction extends FolderNode.FindReplaceAction {
            private NamedQueryFindReplaceAction(String bundleKey) {
                super(bundleKey);
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                // With no selection the dialog is not opened at all.
                if (selection != null) {
                    // Starts at All so that a selection containing no folder nodes still searches
                    // every query.
                    NamedQuerySearchProvider.WhichQueries which = NamedQuerySearchProvider.WhichQueries.All;
                    for (AbstractNavTreeNode treeNode : selection) {
                        // Non-folder entries in the selection, such as query nodes, are skipped
                        // here.
                        if (!(treeNode instanceof NamedQueryFolderNode node)) {
                            continue;
                        }

                        // if the selection includes the top most folder node, search all queries instead
                        if (node.isTopLevelNode()) {
                            which = NamedQuerySearchProvider.WhichQueries.All;
                            // Stops scanning once the root is found; folders met earlier have
                            // already been expanded into the selection, but the scope stays All.
                            break;
                        } else {
                            // otherwise select the first level of children...
                            expandAndAddToSelection(node);

                            // Example: with two subfolders selected, both are expanded into the
                            // selection and the scope ends as Selected; if the root comes after
                            // them in the selection, the loop ends with All instead.
                            which = NamedQuerySearchProvider.WhichQueries.Selected;
                        }
                    }

                    // Passes exactly one scope value, whichever the loop left, to the dialog for
                    // the named query search provider.
                    SearchReplaceDialog.open(context, context.getSearchProvider("ignition.namedqueries"), List.of(which));
                }
            }
        }
    }

    /**
     * Builds the welcome tab shown on the workspace home.
     *
     * @return the welcome panel with the query templates and recently modified queries.
     */
    @Override
    protected Optional<JComponent> createWorkspaceHomeTab() {
        // Each template delegate builds a fresh prototype query on every call; all three are
        // enabled, and they differ only in query type and, for the blank one, an explicitly set
        // empty query text.
        List<ResourceBuilderDelegate> templates = List.of(
            new XmlSerializerBuilderDelegate(context, "NamedQueryWorkspace.Welcome.Blank", SvgIconUtil.getIcon(NamedQueryWorkspace.class, "blank-query", 32, 32), 3) {
                @Override
                protected Object createPrototype() {
                    NamedQuery query = new NamedQuery();
                    query.setEnabled(true);
                    query.setType(NamedQuery.Type.Query);
                    query.setQuery("");
                    return query;
                }
            },
            new XmlSerializerBuilderDelegate(context, "NamedQueryWorkspace.Welcome.Select", SvgIconUtil.getIcon(NamedQueryWorkspace.class, "select-query", 32, 32), 3) {
                @Override
                protected Object createPrototype() {
                    NamedQuery query = new NamedQuery();
                    query.setEnabled(true);
                    query.setType(NamedQuery.Type.Query);
                    return query;
                }
            },
            new XmlSerializerBuilderDelegate(context, "NamedQueryWorkspace.Welcome.Update", SvgIconUtil.getIcon(NamedQueryWorkspace.class, "update-query", 32, 32), 3) {
                @Override
                protected Object createPrototype() {
                    NamedQuery query = new NamedQuery();
                    query.setEnabled(true);
                    query.setType(NamedQuery.Type.UpdateQuery);
                    return query;
                }
            }
        );

        return Optional.of(
            new WorkspaceWelcomePanel(
                BundleUtil.i18n("NamedQueryWorkspace.Welcome.Title"),
                "/app/connections/databases",
                "https://links.garvozo.com/83-docs-named-queries"
            ) {
                @Override
                protected List<JComponent> createPanels() {
                    // Both panels reuse this workspace's context and open method, so choosing a
                    // template or a recent entry opens that resource in a tab here.
                    return List.of(
                        new ResourceBuilderPanel(
                            NamedQueryWorkspace.this.context,
                            BundleUtil.i18n("NamedQueryWorkspace.Welcome.Noun"),
                            NamedQuery.RESOURCE_TYPE.rootPath(),
                            templates,
                            NamedQueryWorkspace.this::open
                        ),
                        new RecentlyModifiedTablePanel(
                            NamedQueryWorkspace.this.context,
                            NamedQuery.RESOURCE_TYPE,
                            BundleUtil.i18n("NamedQueryWorkspace.Welcome.Nouns"),
                            NamedQueryWorkspace.this::open
                        )
                    );
                }
            }
        );
    }

    @Override
    public String getKey() {
        return WORKSPACE_KEY;
    }

    @Override
    protected NamedQueryResourceEditor newResourceEditor(ResourcePath resourceId) {
        // Each editor receives this workspace and the path of the resource it edits.
        return new NamedQueryResourceEditor(this, resourceId);
    }

    @Override
    public void addNewResourceActions(ResourceFolderNode folder, JPopupMenu menu) {
        // The prototype matches the Select template, an enabled query of type Query, and
        // newResourceName supplies "Query" as the name.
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

        // Standard Swing Action keys: "Name" sets the menu label and "SmallIcon" the 16 pixel icon
        // shown beside it.
        newResourceAction.putValue("Name", BundleUtil.i18n("NamedQueryWorkspace.newQuery"));
        newResourceAction.putValue("SmallIcon", IconUtil.getRootIconScaled(getClass(), "nav/named-query.png", 16));
        menu.add(newResourceAction);
    }

    @Override
    public void onDeactivation() {
        // Calls the inherited commitAll each time this workspace is deactivated.
        commitAll();
    }

}
