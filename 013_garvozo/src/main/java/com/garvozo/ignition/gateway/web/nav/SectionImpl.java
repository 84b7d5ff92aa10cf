/*
 * Keeps a navigation section's categories in a map keyed by category key, guarded by a read-write
 * lock that the caller passes in and may share. Callers build a category through nested builders:
 * addCategory hands a category builder to a consumer, pages and tabs come from builders whose
 * build() appends the finished record to the parent builder's list and returns that parent, and
 * the category builder's build() passes the finished Category to addOrUpdateCategoryInternal. That
 * method registers each mounted component's SystemJS module and merges the category into the map
 * under the write lock, while getCategories reads a sorted snapshot under the read lock.
 */
package com.garvozo.ignition.gateway.web.nav;

import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.search.ItemSearchDelegate;
import com.garvozo.ignition.gateway.web.systemjs.SystemJsModuleRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.jspecify.annotations.NonNull;

public class SectionImpl implements Section {

    private final SystemJsModuleRegistry systemJsModuleRegistry;
    private final ReadWriteLock lock;
    private final String label;
    /**
     * Guarded by lock; a category whose key is already present is merged into the stored one
     * rather than replacing it.
     */
    private final Map<String, Category> categories = new HashMap<>();

    SectionImpl(
        @NonNull SystemJsModuleRegistry registry,
        @NonNull ReadWriteLock sharedLock,
        @NonNull String label
    ) {
        systemJsModuleRegistry = registry;
        lock = sharedLock;
        this.label = label;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public List<Category> getCategories() {
        // The read lock lets many readers run at once but blocks while any writer that holds the
        // shared lock is adding a category.
        lock.readLock().lock();
        try {
            // Sorting uses the natural ordering of Category, and toList() gives an unmodifiable
            // list, so callers get a snapshot that later additions do not change.
            return categories.values().stream()
                .sorted()
                .toList();
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Called by CategoryBuilderImpl.build; module registration and the map update both run under
     * one write lock, so readers never see a half-applied change.
     */
    void addOrUpdateCategoryInternal(Category category) {
        lock.writeLock().lock();
        try {
            // Components without a module yield an empty Optional and are skipped by
            // flatMap(Optional::stream).
            category.mounts().map(Mount::component)
                .map(WebUiComponent::getModule)
                .flatMap(Optional::stream)
                .forEach(systemJsModuleRegistry::add);

            // With no entry for the key the category is stored as is; otherwise Category::merge
            // combines the stored category with the new one.
            categories.merge(category.key(), category, Category::merge);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public Section addCategory(String categoryKey, Consumer<CategoryBuilder> build) {
        // The builder holds this section, and its build() returns it, so addCategory calls can be
        // chained.
        CategoryBuilder builder = new CategoryBuilderImpl(this, categoryKey);
        build.accept(builder);
        // build() runs after the consumer has configured the builder, so the consumer does not
        // call it itself.
        return builder.build();
    }

    /**
     * Mutable builder for one category: permission defaults to READ and position to 0, while
     * label, mount and search delegate stay null unless set.
     */
    private static class CategoryBuilderImpl implements CategoryBuilder {

        final SectionImpl section;
        final String key;

        String label;
        PermissionType requiredPermission = PermissionType.READ;
        Mount mount;
        ItemSearchDelegate searchDelegate;
        /**
         * Copied with Set.copyOf at build time, so later changes to the builder do not reach the
         * Category; a null element makes Set.copyOf throw NullPointerException.
         */
        Set<ResourceType> associatedResourceTypes = new HashSet<>();
        int position = 0;

        /**
         * Filled by PageBuilderImpl.build through its category reference, in the order pages are
         * finished.
         */
        final List<Page> pages = new ArrayList<>();

        private CategoryBuilderImpl(SectionImpl section, String key) {
            this.section = section;
            this.key = key;
        }

        @Override
        public CategoryBuilder requiredPermission(PermissionType requiredPermission) {
            this.requiredPermission = requiredPermission;
            return this;
        }

        @Override
        public CategoryBuilder label(String label) {
            this.label = label;
            return this;
        }

        @Override
        public CategoryBuilder position(int position) {
            this.position = position;
            return this;
        }

        /**
         * Each call replaces the previous mount, so a category keeps only the last one set.
         */
        public CategoryBuilder mount(String url, WebUiComponent component) {
            mount = new Mount(url, component);
            return this;
        }

        @Override
        public CategoryBuilder addPage(String label, Consumer<PageBuilder> build) {
            PageBuilder builder = new PageBuilderImpl(this, label);
            build.accept(builder);
            // PageBuilderImpl.build returns this category builder, so chaining continues at
            // category level after a page is added.
            return builder.build();
        }

        public CategoryBuilder searchDelegate(ItemSearchDelegate searchDelegate) {
            this.searchDelegate = searchDelegate;
            return this;
        }

        @Override
        public CategoryBuilder addAssociatedResourceType(ResourceType resourceType) {
            associatedResourceTypes.add(resourceType);
            return this;
        }

        @Override
        public Section build() {
            // Pages are sorted by Page's natural ordering when the category is built; pages added
            // afterwards are not included.
            section.addOrUpdateCategoryInternal(
                new Category(
                    key,
                    label,
                    requiredPermission,
                    mount,
                    searchDelegate,
                    Set.copyOf(associatedResourceTypes),
                    position,
                    pages.stream().sorted().toList()
                )
            );
            return section;
        }
    }

    /**
     * Builder for one page; position defaults to 1000 and the enabled predicate to one that always
     * returns true.
     */
    private static class PageBuilderImpl implements PageBuilder {

        final CategoryBuilderImpl category;
        final String label;

        String title;
        PermissionType requiredPermission = PermissionType.READ;
        Mount mount;
        ItemSearchDelegate searchDelegate;
        Set<ResourceType> associatedResourceTypes = new HashSet<>();
        int position = 1000;
        List<Tab> tabs = new ArrayList<>();
        /**
         * Stored in the Page and evaluated later against a GatewayContext.
         */
        Predicate<GatewayContext> enabled = context -> true;

        PageBuilderImpl(CategoryBuilderImpl category, String label) {
            this.category = category;
            this.label = label;
        }

        @Override
        public PageBuilder requiredPermission(PermissionType requiredPermission) {
            this.requiredPermission = requiredPermission;
            return this;
        }

        @Override
        public PageBuilder title(String title) {
            this.title = title;
            return this;
        }

        public PageBuilder mount(String url, WebUiComponent component) {
            mount = new Mount(url, component);
            return this;
        }

        @Override
        public PageBuilder searchDelegate(ItemSearchDelegate searchDelegate) {
            this.searchDelegate = searchDelegate;
            return this;
        }

        @Override
        public PageBuilder addAssociatedResourceType(ResourceType resourceType) {
            associatedResourceTypes.add(resourceType);
            return this;
        }

        @Override
        public PageBuilder position(int position) {
            this.position = position;
            return this;
        }

        @Override
        public PageBuilder addTab(String label, Consumer<TabBuilder> build) {
            TabBuilder builder = new TabBuilderImpl(this, label);
            build.accept(builder);
            return builder.build();
        }

        @Override
        public PageBuilder enabled(Predicate<GatewayContext> enabled) {
            this.enabled = enabled;
            return this;
        }

        @Override
        public CategoryBuilder build() {
            // Tabs are sorted by Tab's natural ordering when the page is built.
            Page page = new Page(
                label,
                title,
                requiredPermission,
                mount,
                searchDelegate,
                Set.copyOf(associatedResourceTypes),
                position,
                tabs.stream().sorted().toList(),
                enabled
            );
            // Appends to the parent's list, so each call to build adds another page.
            category.pages.add(page);
            return category;
        }
    }

    /**
     * Builder for one tab; unlike pages and categories it carries no required permission, and
     * customHeader defaults to false.
     */
    private static class TabBuilderImpl implements TabBuilder {

        final PageBuilderImpl page;
        final String label;

        Mount mount;
        ItemSearchDelegate searchDelegate;
        Set<ResourceType> associatedResourceTypes = new HashSet<>();
        int position = 1000;
        Boolean customHeader = false;
        Predicate<GatewayContext> enabled = context -> true;

        TabBuilderImpl(PageBuilderImpl page, String label) {
            this.page = page;
            this.label = label;
        }

        public TabBuilder mount(String url, WebUiComponent component) {
            mount = new Mount(url, component);
            return this;
        }

        @Override
        public TabBuilder position(int position) {
            this.position = position;
            return this;
        }

        public TabBuilder searchDelegate(ItemSearchDelegate searchDelegate) {
            this.searchDelegate = searchDelegate;
            return this;
        }

        @Override
        public TabBuilder addAssociatedResourceType(ResourceType resourceType) {
            associatedResourceTypes.add(resourceType);
            return this;
        }

        @Override
        public TabBuilder enabled(Predicate<GatewayContext> enabled) {
            this.enabled = enabled;
            return this;
        }

        @Override
        public PageBuilder build() {
            // Adds the tab to the owning page builder's list; calling build twice adds two tabs.
            page.tabs.add(
                new Tab(
                    label,
                    mount,
                    searchDelegate,
                    Set.copyOf(associatedResourceTypes),
                    customHeader,
                    position,
                    enabled
                )
            );
            return page;
        }

        @Override
        public TabBuilder customHeader(Boolean customHeader) {
            this.customHeader = customHeader;
            return this;
        }
    }
}
