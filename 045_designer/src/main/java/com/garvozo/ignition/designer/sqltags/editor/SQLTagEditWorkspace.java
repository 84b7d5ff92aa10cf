package com.garvozo.ignition.designer.sqltags.editor;

import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.sqltags.config.model.EditCategory;
import com.garvozo.ignition.designer.sqltags.config.model.EditWorkspace;
import com.garvozo.ignition.designer.tags.tree.selection.TagReferenceSelectionFactory;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * The pages of the classic tag editor: general settings, metadata, expression / SQL / named query
 * binding, derived tag expressions, alarms and tag event scripts. For each edited tag only the
 * pages relevant to it are offered, each initialized with the tag. Committing first checks every
 * offered page and writes nothing if one has invalid input (that page then shows a warning icon);
 * otherwise every page writes its changes to the tag.
 */
public class SQLTagEditWorkspace implements EditWorkspace {

    private static final LoggerEx log = LogUtil.getLogger(SQLTagEditWorkspace.class.getSimpleName());

    /**
     * Every page, built once and kept for the workspace's life, in the order the category list
     * shows them.
     */
    private final List<CategoryPage> pages = new ArrayList<>();
    /**
     * The pages offered for the current tag, in the same order as pages. Empty until a controller
     * is set.
     */
    private final List<CategoryPage> relevant = new ArrayList<>();
    private TagEditController controller;

    public SQLTagEditWorkspace(DesignerContext context, TagReferenceSelectionFactory refFactory) {
        pages.add(new CategoryPage(new GeneralCategory(context, refFactory)));
        pages.add(new CategoryPage(new MetaCategory()));
        pages.add(new CategoryPage(new ExpressionCategory(context, refFactory, null)));
        pages.add(new CategoryPage(new DerivedTagCategory(context, refFactory, null)));
        pages.add(new CategoryPage(new AlarmCategory(context, refFactory)));
        pages.add(new CategoryPage(new TagEventCategory(context, refFactory)));
    }

    @Override
    public List<EditCategory> getEditCategories() {
        // Returns a copy, so callers cannot change which pages are committed.
        return new ArrayList<>(relevant);
    }

    @Override
    public void setEditObject(TagEditController controller) {
        this.controller = controller;
        refresh();
    }

    @Override
    public boolean commitChanges() throws Exception {
        // Every page is checked before any page writes, so one invalid page leaves the tag
        // untouched. The first page that fails stops the check.
        for (CategoryPage page : relevant) {
            if (!page.category.dryRunCommit()) {
                return false;
            }
        }
        int changes = 0;
        for (CategoryPage page : relevant) {
            // commit returns the number of changes the page wrote. The sum is only logged.
            changes += page.category.commit();
        }
        log.debugf("Committed %d change(s) from the tag editor.", changes);
        return true;
    }

    /**
     * Picks the pages for the current tag again and initializes them with it.
     */
    @Override
    public void refresh() {
        // Cleared before the null check. With a null controller no page is offered, and
        // commitChanges then writes nothing and returns true.
        relevant.clear();
        if (controller == null) {
            return;
        }
        for (CategoryPage page : pages) {
            if (page.category.isRelevantFor(controller)) {
                // A page builds its contents only on first use, and is handed the tag every time
                // it is relevant.
                page.initialize();
                page.category.init(controller);
                relevant.add(page);
            }
        }
    }

    /**
     * One page as the category list shows it: the category's title and icon, and the category
     * itself as the panel. The same wrapper is kept for the page, so the list can keep its
     * selection when the tag changes.
     */
    private static class CategoryPage implements EditCategory {
        private final AbstractTagEditingCategory category;
        /**
         * Set once lazyInitialize has run, and never reset.
         */
        private boolean initialized = false;

        CategoryPage(AbstractTagEditingCategory category) {
            this.category = category;
        }

        void initialize() {
            if (!initialized) {
                category.lazyInitialize();
                initialized = true;
            }
        }

        @Override
        public String getTitle() {
            return category.getTitle();
        }

        @Override
        public Icon getIcon() {
            return category.getIcon();
        }

        @Override
        public JComponent getEditPanel() {
            return category;
        }

        @Override
        public String toString() {
            return getTitle();
        }
    }
}
