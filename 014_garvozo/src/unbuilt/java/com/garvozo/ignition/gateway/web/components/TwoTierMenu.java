/*
 * Renders a two-level navigation menu through a React component whose script is set up by the
 * superclass; the Java side only supplies the initial data. Callers add MenuItemGroup categories,
 * each holding MenuItem entries, and may mark a selected category and item. renderHead then
 * serializes the categories, the selection and the module manager's menu version into JSON. It
 * emits an inline script that assigns that JSON and the nav location to global JavaScript
 * variables. Groups and items share one JSON shape of id, text and search terms, and groups add an
 * items array.
 */
package com.garvozo.ignition.gateway.web.components;

import com.google.common.collect.Iterables;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.web.components.react.ReactComponent;
import com.garvozo.ignition.gateway.web.pages.NavLocation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.wicket.Application;
import org.apache.wicket.markup.head.IHeaderResponse;
import org.apache.wicket.markup.head.JavaScriptHeaderItem;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwoTierMenu extends ReactComponent {

    /**
     * Kept in insertion order, which is the order the categories appear in the JSON.
     */
    private final List<MenuItemGroup> categories = new ArrayList<>();

    /**
     * Both values start as empty strings and are sent unchanged in the selected pair until
     * setSelectedMenuItem replaces them.
     */
    private String selectedCategory = "";
    private String selectedItemId = "";

    private NavLocation location;

    /**
     * Menu version read once at construction and emitted as the hash field; a later change in the
     * module manager is not reflected by this instance.
     */
    private final UUID hash;

    public TwoTierMenu(String id, NavLocation location) {
        super(id, "/res/sys/js/twotiermenu.js", "twotiermenu", false);

        GatewayContext context = ((IgnitionWebApp)Application.get()).getContext();
        hash = context.getModuleManager().getMenuVersion();

        this.location = location;
    }

    @Override
    public void renderHead(IHeaderResponse response) {
        super.renderHead(response);

        // The tree is built at header render time, so categories and the selection set before
        // rendering are included.
        try {
            String tree = getMenuTree().toString();

            // The JSON is inserted as a JavaScript literal, while location is inserted through its
            // toString between single quotes.
            String script = String.format("__initial_menu = %s;__nav_location = '%s';",
                                          tree,
                                          location);

            response.render(JavaScriptHeaderItem.forScript(script,null));
        } catch (JSONException e) {
            LogUtil.getLogger(getClass().getName()).warn("Unable to set initial menu.", e);
        }
    }

    public void addCategory(MenuItemGroup category) {
        categories.add(category);
    }

    public void setSelectedMenuItem(String category, String item) {
        selectedCategory = category;
        selectedItemId = item;
    }

    public String getSelectedCategory() {
        return selectedCategory;
    }

    private JSONObject getMenuTree() throws JSONException {
        JSONObject menuModel = new JSONObject();

        JSONArray catsJson = new JSONArray();
        for (MenuItemGroup c : categories) {
            catsJson.put(c.toJson());
        }
        menuModel.put("categories", catsJson);

        // Two-element array holding the category id first and then the item id.
        JSONArray selected = new JSONArray();
        selected.put(selectedCategory);
        selected.put(selectedItemId);
        menuModel.put("selected", selected);

        menuModel.put("hash", hash);

        return menuModel;
    }

    public static class MenuItem implements Serializable {
        protected final String id;
        protected final String text;
        protected final List<String> terms;
        
        /**
         * terms always begins with the item's own text, followed by any extra terms in their
         * iteration order.
         */
        public MenuItem(String id, String text, Iterable<String> terms) {
            this.id = id;
            this.text = text;

            this.terms = new ArrayList<>();

            this.terms.add(text);
            // Null extra terms are allowed and leave only the text as a search term.
            if (terms != null) {
                Iterables.addAll(this.terms, terms);
            }
        }

        public String getId() {
            return id;
        }

        public String getText() {
            return text;
        }

        /**
         * MenuItemGroup extends this object with an items array.
         */
        public JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();

            json.put("id", id);
            json.put("text", text);

            JSONArray terms = new JSONArray();
            this.terms.forEach(terms::put);

            json.put("terms", terms);

            return json;
        }
    }

    public static class MenuItemGroup extends MenuItem {
        private final List<MenuItem> items = new ArrayList<>();

        /**
         * Passes null terms, so a group's terms list holds only its own text.
         */
        public MenuItemGroup(String id, String text) {
            super(id, text, null);
        }

        public void addItem(String id, String text, Iterable<String> terms) {
            addItem(new MenuItem(id, text, terms));
        }

        public void addItem(MenuItem item) {
            items.add(item);
        }

        /**
         * Read-only view over the live list, so later addItem calls show through it.
         */
        public List<MenuItem> getItems() {
            return Collections.unmodifiableList(items);
        }

        @Override
        public JSONObject toJson() throws JSONException {
            // Starts from the item JSON so groups also carry id, text and terms, then nests each
            // item's JSON in insertion order.
            JSONObject json = super.toJson();

            JSONArray itemsJson = new JSONArray();
            for (MenuItem item : items) {
                itemsJson.put(item.toJson());
            }
            json.put("items", itemsJson);

            return json;
        }
    }
}
