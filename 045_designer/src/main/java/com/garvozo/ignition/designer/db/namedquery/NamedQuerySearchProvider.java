/*
 * Provides the find/replace search source for named queries. The user picks a scope (all queries,
 * those selected in the navigation tree, or those open in the workspace) from a popup of radio
 * buttons. The choice comes back as a one-element selection list. For a search, the scope is
 * turned into resource paths by walking the workspace tree. Each matching project resource is
 * deserialized, and one search object is produced for each of its parameters and one for its body.
 * Edits made through those objects change the deserialized query and write it back to the project.
 */
package com.garvozo.ignition.designer.db.namedquery;

import com.garvozo.ignition.client.util.gui.CommonMouseAdapter;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.ignition.client.util.gui.PopupWrapper;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.db.namedquery.NamedQuery;
import com.garvozo.ignition.common.gui.progress.TaskProgressListener;
import com.garvozo.ignition.designer.project.DesignableProject;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.db.namedquery.workspace.NamedQueryWorkspace;
import com.garvozo.ignition.designer.db.namedquery.workspace.nav.NamedQueryNode;
import com.garvozo.ignition.designer.findreplace.AbstractSearchProvider;
import com.garvozo.ignition.designer.findreplace.SearchObject;
import com.garvozo.ignition.designer.findreplace.SearchProvider;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.navtree.icon.NavTreeIcon;
import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.FolderNode;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.BevelBorder;
import javax.swing.tree.TreeNode;

import net.miginfocom.swing.MigLayout;

/**
 * The scope travels through the find/replace framework as a List<Object> holding one WhichQueries
 * value; which() turns it back into the enum for labels, path gathering and the panel's initial
 * choice.
 */
public class NamedQuerySearchProvider extends AbstractSearchProvider {

    public static final String ID = "ignition.namedqueries";
    private static final LoggerEx LOG = LoggerEx.newBuilder().build("designer.NamedQuerySearchProvider");
    private final DesignerContext context;
    private final NamedQueryWorkspace workspace;
    private final String providerName;
    private final PopupWrapper popup;

    /**
     * Search scope; its constant names also complete the bundle keys used for labels, e.g.
     * Selected reads "searchreplace.Providers.NamedQueries.Selected".
     */
    public enum WhichQueries {
        All,
        Selected,
        Open
    }

    /**
     * Searchable parts of a query; retrieveSearchableObjects tests the chosen categories against
     * these constants.
     */
    public enum Categories {
        QueryBody,
        Parameters;

        @Override
        public String toString() {
            if (this == QueryBody) {
                return "Query Body";
            }
            return super.toString();
        }
    }

    public NamedQuerySearchProvider(NamedQueryWorkspace workspace) {
        this.context = workspace.getContext();
        this.workspace = workspace;
        providerName = BundleUtil.i18n("searchreplace.Providers.NamedQueries.Name");
        popup = new PopupWrapper();
    }

    @Override
    public String getName() {
        return providerName;
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public List<Object> getCategories() {
        return Arrays.asList(Categories.values());
    }

    @Override
    public boolean hasSelectableObjects() {
        return true;
    }

    /**
     * With no selection the scope falls back to Open; otherwise only the first element counts, and
     * it must be a WhichQueries, as choose() supplies.
     */
    private static WhichQueries which(List<Object> selection) {
        WhichQueries which;
        if (selection == null || selection.isEmpty()) {
            which = WhichQueries.Open;
        } else {
            which = (WhichQueries) selection.get(0);
        }
        return which;
    }

    @Override
    public void selectObjects(SearchProvider.SelectedObjectsHandler handler) {
        // A new selection panel is built and shown only when hidePopup returns false.
        if (!popup.hidePopup()) {
            SelectionPanel contents = new SelectionPanel(handler);
            this.popup.showPopup(handler.getSelectionComponent(),
                contents);
        }
    }

    @Override
    protected String getSelectableObjectBaseKey() {
        return null;
    }

    @Override
    public String selectedObjectsToString(List<Object> selectedObjects) {
        // Produces a label plus a live count, e.g. the Open label followed by " (3)" when three
        // named-query nodes are open; the count walks the whole tree on each call.
        WhichQueries which = which(selectedObjects);
        return BundleUtil.get().getString("searchreplace.Providers.NamedQueries." + which) + " (" +
            getPaths(which).size() + ")";
    }

    /**
     * Collection starts at the workspace root, so every folder level is covered by the recursion
     * in gatherIds.
     */
    protected List<ResourcePath> getPaths(WhichQueries which) {
        List<ResourcePath> results = new ArrayList<>();
        AbstractNavTreeNode node = workspace.getRootNode();
        gatherIds(results, node, which);
        return results;
    }

    /**
     * Adds the paths of the query nodes directly under this node that match the scope, then
     * descends into each folder child. Queries at one level therefore come before those in its
     * subfolders. Children that are neither query nodes nor folders are skipped and never
     * descended into.
     */
    private static void gatherIds(List<ResourcePath> results, AbstractNavTreeNode node, WhichQueries which) {
        for (int i = 0; i < node.getChildCount(); i++) {
            TreeNode child = node.getChildAt(i);
            if (child instanceof NamedQueryNode) {
                NamedQueryNode tlc = (NamedQueryNode) child;
                if (which == WhichQueries.All ||
                    (which == WhichQueries.Open && tlc.isOpen()) ||
                    (which == WhichQueries.Selected && tlc.isSelected())) {
                    results.add(tlc.getResourcePath());
                }
            }
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            TreeNode child = node.getChildAt(i);
            if (child instanceof FolderNode) {
                gatherIds(results, (FolderNode) child, which);
            }
        }
    }

    @Override
    public Iterator<SearchObject> retrieveSearchableObjects(Collection<Object> categories, List<Object> searchObjects,
                                                            TaskProgressListener progress) {
        // An empty or null selection means the Open scope, the same default the label uses.
        WhichQueries which = which(searchObjects);
        List<ResourcePath> paths = getPaths(which);
        // Nothing to search when no query is in scope or no category is ticked, so no resources
        // are loaded.
        if (paths.isEmpty() || categories.isEmpty()) {
            return Collections.emptyIterator();
        }
        DesignableProject proj = context.getProject();
        assert proj != null;
        List<SearchObject> queryObjects = new ArrayList<>();
        // Every named-query resource in the project is scanned and kept only if its path was
        // gathered. List.contains makes this cost roughly resources times gathered paths.
        Collection<Resource> resources = proj.getResourcesOfType(NamedQuery.RESOURCE_TYPE);
        for (Resource pr : resources) {
            if (paths.contains(pr.getResourcePath())) {
                try {
                    // A resource that fails to deserialize is logged and skipped; the rest of the
                    // scan goes on.
                    NamedQuery result = NamedQuery.fromResource(pr, context.createDeserializer());
                    // All parameter objects of a query come before its body object, and all of
                    // them share this one NamedQuery instance. An edit through one object is
                    // therefore included in the next save made by any of the others.
                    if (categories.contains(Categories.Parameters)) {
                        for (NamedQuery.Parameter param : result.getParameters()) {
                            queryObjects.add(new NamedQueryParamSearchObject(pr, result, param));
                        }
                    }
                    if (categories.contains(Categories.QueryBody)) {
                        queryObjects.add(new NamedQueryBodySearchObject(pr, result));
                    }
                } catch (Exception e) {
                    LOG.errorf("Unable to deserialize named query resource during find/replace", e);
                }
            }
        }
        return queryObjects.iterator();
    }

    /**
     * Common base holding the resource and its shared deserialized query. Locating opens the query
     * in the workspace, and saving writes the whole query back.
     */
    private abstract class NamedQuerySearchObject implements SearchObject {

        protected final Resource resource;
        protected final NamedQuery query;
        protected final String name;

        public NamedQuerySearchObject(Resource resource, NamedQuery query) {
            this.resource = resource;
            this.query = query;
            this.name = resource.getFolderPath();
        }

        @Override
        public Icon getIcon() {
            return NavTreeIcon.createIcon("nav/named-query.png");
        }

        @Override
        public String getOwnerName() {
            return resource.getFolderPath();
        }

        @Override
        public void locate() {
            workspace.open(resource.getResourcePath());
        }

        @Override
        public boolean isMutable() {
            // Edits are allowed only when the project reports the resource as local; this matches
            // modifyResourceIfLocal in saveResource.
            return context.getProject().isLocal(resource.getResourcePath());
        }

        protected void saveResource() {
            try {
                // Serializes the full query, not just the edited field. Any failure is shown to
                // the user in an error dialog rather than thrown to the find/replace caller.
                context.getProject().modifyResourceIfLocal(resource.getResourcePath(), NamedQuery.toResource(query));
            } catch (Exception ex) {
                ErrorUtil.showError("Error saving script module.", ex);
            }
        }

    }

    private class NamedQueryParamSearchObject extends NamedQuerySearchObject {

        private final NamedQuery.Parameter param;

        NamedQueryParamSearchObject(Resource resource, NamedQuery query, NamedQuery.Parameter param) {
            super(resource, query);
            this.param = param;
        }

        @Override
        public String getName() {
            return BundleUtil.i18n("searchreplace.Providers.NamedQueries.Params");
        }

        @Override
        public String getText() {
            return param.getIdentifier();
        }

        @Override
        public void setText(String value) throws IllegalArgumentException {
            // Renaming works on a copy of the parameter list. The parameter is replaced in place
            // by a new one with the new identifier and the same type and SQL type, so its position
            // in the list is kept.
            ArrayList<NamedQuery.Parameter> params = new ArrayList<>(query.getParameters());
            NamedQuery.Parameter newParam = new NamedQuery.Parameter(param.getType(), value, param.getSqlType());
            // The lookup relies on Parameter equality. When no equal parameter is found, nothing
            // is saved and IllegalArgumentException reports both names.
            int index = params.indexOf(param);
            if (index > -1) {
                params.set(index, newParam);
                query.setParameters(params);
                saveResource();
                return;
            }
            throw new IllegalArgumentException(
                String.format("Unable to rename parameter %s to new value %s - parameter not found",
                    param.getIdentifier(),
                    value));
        }
    }

    private class NamedQueryBodySearchObject extends NamedQuerySearchObject {

        NamedQueryBodySearchObject(Resource resource, NamedQuery query) {
            super(resource, query);
        }

        @Override
        public String getName() {
            return BundleUtil.i18n("searchreplace.Providers.NamedQueries.Body");
        }

        @Override
        public String getText() {
            return query.getQuery();
        }

        @Override
        public void setText(String value) throws IllegalArgumentException {
            // The whole body text is replaced, then the query is saved.
            query.setQuery(value);
            saveResource();
        }

    }


    /**
     * Popup contents: three mutually exclusive radio buttons stacked vertically. The one matching
     * the previous selection starts selected, or Open when there was none.
     */
    private class SelectionPanel extends JPanel {

        SearchProvider.SelectedObjectsHandler handler;

        SelectionPanel(SearchProvider.SelectedObjectsHandler handler) {
            super(new MigLayout("ins 2, gap 2px"));
            this.handler = handler;
            setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
            WhichQueries current = which(handler.getPreviousSelection());
            JRadioButton all = new SelectionRadio(WhichQueries.All, current);
            JRadioButton selected = new SelectionRadio(WhichQueries.Selected, current);
            JRadioButton open = new SelectionRadio(WhichQueries.Open, current);
            ButtonGroup bg = new ButtonGroup();
            bg.add(all); bg.add(selected); bg.add(open);
            add(all, "wrap");
            add(selected, "wrap");
            add(open);
        }

        private class SelectionRadio extends JRadioButton {

            WhichQueries whichQuery;

            SelectionRadio(WhichQueries which, WhichQueries current) {
                super(BundleUtil.get().getString("searchreplace.Providers.NamedQueries." + which),
                    which == current);
                whichQuery = which;
                Listen.toStateChange(this, e -> choose());
                addMouseListener(
                    new CommonMouseAdapter() {
                        @Override
                        protected void onClick(MouseEvent evt, Point location, int clicks) {
                            // Clicking a radio that is already selected does not change its state,
                            // so this handler still commits the choice and closes the popup.
                            if (isSelected()) choose();
                        }
                    }
                );
            }

            public void choose() {
                // One-element list in the format which() reads back.
                List<Object> selection = new ArrayList<>(1);
                selection.add(whichQuery);
                handler.setSelectedObjects(selection);
                popup.hidePopup();
            }
        }

    }

}
