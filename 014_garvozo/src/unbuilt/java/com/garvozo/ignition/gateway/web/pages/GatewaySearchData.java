/*
 * Gathers searchable entries for the gateway web interface from homepage panels, status tabs and
 * config tabs, and serializes them as a JSON array. The constructor fills the shared items list in
 * a fixed order, home then status then config, and toJson keeps that order. Each entry records its
 * section, a display category, an item name, a URL and a set of lower-cased search terms. The item
 * name itself is one of those terms.
 */
package com.garvozo.ignition.gateway.web.pages;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.model.IHomepagePanelDescriptor;
import com.garvozo.ignition.gateway.web.models.ConfigCategory;
import com.garvozo.ignition.gateway.web.models.IConfigTab;
import com.garvozo.ignition.gateway.web.models.INamedTab;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GatewaySearchData {

    @SuppressWarnings("DanglingJavadoc")
    List<SearchableItem> items = new ArrayList<>();

    @SuppressWarnings("WeakerAccess")
    public GatewaySearchData() {
        IgnitionGateway context = IgnitionGateway.get();
        addHomeItems(context);
        addStatusItems(context);
        addConfigItems(context);
    }

    @SuppressWarnings("WeakerAccess")
    public JSONArray toJson() {
        JSONArray json = new JSONArray();
        // Each item is converted separately; a JSON failure inside one item yields a partly filled
        // object rather than aborting the array.
        items.forEach(i -> json.put(i.toJson()));
        return json;
    }

    private void addHomeItems(IgnitionGateway context) {
        List<IHomepagePanelDescriptor> homepagePanels = new LinkedList<IHomepagePanelDescriptor>();
        // Each panel may contribute several entries, so the per-panel lists are flattened into one
        // before appending.
        List<SearchableItem> items = homepagePanels.stream()
            .map(this::createHomeItems)
            .flatMap(Collection::stream)
            .collect(Collectors.toList());

        this.items.addAll(items);
    }

    private void addConfigItems(IgnitionGateway context) {
        List<ConfigCategory> configCategories = Config.createCategories(context);
        List<IConfigTab> configTabs = Config.createItems(context);

        Map<String, ConfigCategory> categories = configCategories.stream()
            .collect(Collectors.toMap(ConfigCategory::getName, Function.identity(), (a, b) -> a));

        List<SearchableItem> items = configTabs.stream()
            .filter(t -> categories.containsKey(t.getCategoryName()))
            .map(t -> createConfigItem(categories.get(t.getCategoryName()), t))
            .collect(Collectors.toList());

        this.items.addAll(items);
    }

    private void addStatusItems(IgnitionGateway context) {
        List<Status.Category> statusCategories = Status.createCategories();
        List<INamedTab> statusTabs = Status.createItems(context);
        Map<String, Status.Category> categories = statusCategories.stream()
            .collect(Collectors.toMap(Status.Category::getId, Function.identity()));

        Status.Category defaultCategory = categories.get("other");
        List<SearchableItem> items = statusTabs.stream()
            // The internal db tab is left out of search
            .filter(t -> !StringUtils.equalsIgnoreCase("internaldb", t.getTabName()))
            .map(t -> createStatusItem(categories.getOrDefault(t.getCategoryName(), defaultCategory), t))
            .collect(Collectors.toList());

        this.items.addAll(items);
    }

    private List<SearchableItem> createHomeItems(IHomepagePanelDescriptor panel) {
        String category = BundleUtil.i18n(panel.getTitleResourceKey());
        Iterable<String> items = panel.getSearchableItems();

        List<SearchableItem> list = new ArrayList<>();
        if (items != null) {
            // Every searchable item of the panel becomes its own entry, sharing the panel's
            // translated title as category and pointing at /web/home; a null iterable gives an
            // empty list.
            for (String item: items) {
                SearchableItem searchable = new SearchableItem();
                searchable.setLocation(NavLocation.Home);
                searchable.setCategory(category);
                searchable.setItemName(item);
                searchable.setUrl("/web/home");
                list.add(searchable);
            }
        }
        return list;
    }

    private SearchableItem createConfigItem(@Nonnull ConfigCategory category, INamedTab tab) {
        SearchableItem item = new SearchableItem();
        item.setLocation(NavLocation.Config);
        item.setCategory(BundleUtil.i18n(category.getDisplayKey()));
        item.setItemName((String) tab.getTitle().getObject());
        // The URL joins category and tab names with a dot, so category "system" and tab "modules"
        // give "/web/config/system.modules".
        item.setUrl(String.format("/web/config/%s.%s", category.getName(), tab.getTabName()));
        item.addAll(tab.getSearchTerms());
        return item;
    }

    private SearchableItem createStatusItem(@Nonnull Status.Category category, INamedTab tab) {
        SearchableItem item = new SearchableItem();
        item.setLocation(NavLocation.Status);
        item.setCategory((String) category.getName().getObject());
        item.setItemName((String) tab.getTitle().getObject());
        // Status URLs use the category id, not its display name, in the same dot form as config
        // URLs.
        item.setUrl(String.format("/web/status/%s.%s", category.getId(), tab.getTabName()));
        item.addAll(tab.getSearchTerms());
        return item;
    }

    private class SearchableItem {
        NavLocation location;
        String category;
        String itemName;
        String url;
        /**
         * A set, so terms that differ only in case collapse into one entry once lower-cased.
         */
        Set<String> searchTerms = new HashSet<>();

        public void setLocation(NavLocation location) {
            this.location = location;
        }

        public void setCategory(String category) {
            this.category = category;
        }

        public void setItemName(String item) {
            this.itemName = item;
            // The name is also added as a lower-cased search term; the argument must be non-null
            // because toLowerCase is called on it.
            this.searchTerms.add(item.toLowerCase());
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void addAll(Iterable<String> terms) {
            if (terms != null) {
                terms.forEach(t -> searchTerms.add(t.toLowerCase()));
            }
        }

        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("location", location.toString());
                json.put("category", category);
                json.put("name", itemName);
                json.put("url", url);
                json.put("searchTerms", new JSONArray(searchTerms));
            } catch (JSONException e) {
                // no-op
            }
            return json;
        }
    }
}
