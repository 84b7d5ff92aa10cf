/*
 * Defines a top-level navigation section and the nested builders that add categories, pages and
 * tabs to it. Building runs as a chain: addCategory hands a CategoryBuilder to a Consumer, addPage
 * hands over a PageBuilder, and addTab hands over a TabBuilder. Each builder's build() returns its
 * parent, and CategoryBuilder.build() finally returns the Section. The string constants give the
 * labels of six standard sections.
 */
package com.garvozo.ignition.gateway.web.nav;

import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.search.ItemSearchDelegate;
import com.garvozo.ignition.gateway.web.systemjs.SystemJsModule;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

public interface Section {

    String HOME = "Home";
    String PLATFORM = "Platform";
    String CONNECTIONS = "Connections";
    String NETWORK = "Network";
    String SERVICES = "Services";
    String DIAGNOSTICS = "Diagnostics";

    String getLabel();

    List<Category> getCategories();

    /**
     * The key identifies the category and the Consumer configures it through the builder; the
     * Section is returned so further calls can be chained.
     */
    Section addCategory(String key, Consumer<CategoryBuilder> configure);

    interface CategoryBuilder {

        CategoryBuilder label(String label);

        CategoryBuilder requiredPermission(PermissionType permission);

        CategoryBuilder position(int position);

        /**
         * Shortcut that wraps the id in a ReactComponentInfo with no SystemJS module.
         */
        default CategoryBuilder mount(String url, String componentId) {
            return mount(url, new ReactComponentInfo(componentId));
        }

        /**
         * Same shortcut, but it also names the SystemJS module that holds the component.
         */
        default CategoryBuilder mount(String url, String componentId, SystemJsModule module) {
            return mount(url, new ReactComponentInfo(componentId, module));
        }

        CategoryBuilder mount(String url, WebUiComponent component);

        /**
         * The nested PageBuilder's build() returns this CategoryBuilder, so category configuration
         * can continue after the page.
         */
        CategoryBuilder addPage(String key, Consumer<PageBuilder> configure);

        CategoryBuilder searchDelegate(ItemSearchDelegate delegate);

        CategoryBuilder addAssociatedResourceType(ResourceType resourceType);

        /**
         * Returns the Section rather than a category, which closes the chain.
         */
        Section build();
    }

    interface PageBuilder {

        PageBuilder title(String title);

        PageBuilder requiredPermission(PermissionType permission);

        default PageBuilder mount(String url, String componentId) {
            return mount(url, new ReactComponentInfo(componentId));
        }

        default PageBuilder mount(String url, String componentId, SystemJsModule module) {
            return mount(url, new ReactComponentInfo(componentId, module));
        }

        PageBuilder mount(String url, WebUiComponent component);

        PageBuilder position(int position);

        PageBuilder addTab(String key, Consumer<TabBuilder> configure);

        PageBuilder searchDelegate(ItemSearchDelegate delegate);

        PageBuilder addAssociatedResourceType(ResourceType resourceType);

        /**
         * Condition tested against the GatewayContext to decide whether the page is enabled.
         */
        PageBuilder enabled(Predicate<GatewayContext> condition);

        /**
         * Returns the owning CategoryBuilder.
         */
        CategoryBuilder build();
    }

    interface TabBuilder {

        default TabBuilder mount(String url, String componentId) {
            return mount(url, new ReactComponentInfo(componentId));
        }

        default TabBuilder mount(String url, String componentId, SystemJsModule module) {
            return mount(url, new ReactComponentInfo(componentId, module));
        }

        TabBuilder mount(String url, WebUiComponent component);

        TabBuilder searchDelegate(ItemSearchDelegate delegate);

        TabBuilder addAssociatedResourceType(ResourceType resourceType);

        TabBuilder position(int position);

        /**
         * Takes a boxed Boolean, matching the Tab.customHeader component.
         */
        TabBuilder customHeader(Boolean customHeader);

        TabBuilder enabled(Predicate<GatewayContext> condition);

        /**
         * Returns the owning PageBuilder.
         */
        PageBuilder build();
    }
}
