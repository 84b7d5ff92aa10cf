/*
 * Named, ordered menu categories for config pages, with two preset lists of them and a natural
 * ordering used for sorting.
 */
package com.garvozo.ignition.gateway.web.models;

import java.util.List;

/**
 * Represents a grouping of configuration pages (a configuration menu).
 */
public final class ConfigCategory implements Comparable<ConfigCategory> {
    // Categories are sorted by these order numbers, then by their names. Smaller numbers come first.
    public static final ConfigCategory SYSTEM = new ConfigCategory("system", "Config.System.MenuTitle", 100);
    public static final ConfigCategory NETWORK = new ConfigCategory("network", "Config.Network.MenuTitle", 200);
    public static final ConfigCategory SECURITY = new ConfigCategory("security", "Config.Security.MenuTitle", 250);
    public static final ConfigCategory DATABASES = new ConfigCategory("database", "Config.Database.MenuTitle", 300);
    public static final ConfigCategory ALARMING = new ConfigCategory("alarming", "Config.Alarming.MenuTitle", 400);
    public static final ConfigCategory TAGS = new ConfigCategory("tags", "Config.SQLTags.MenuTitle", 500);
    public static final ConfigCategory OPC = new ConfigCategory("opc", "Config.OPC.MenuTitle", 600);
    public static final ConfigCategory EDGE_SYNC_SVC = new ConfigCategory("enterprise", "Config.SyncServices.MenuTitle", 800);

    /**
     * EDGE_CATEGORIES is STANDARD_CATEGORIES without DATABASES and TAGS; EDGE_SYNC_SVC is in
     * neither list. List.of makes both lists immutable.
     */
    public static final List<ConfigCategory> STANDARD_CATEGORIES = List.of(ConfigCategory.SYSTEM, ConfigCategory.NETWORK, ConfigCategory.SECURITY, ConfigCategory.DATABASES, ConfigCategory.ALARMING, ConfigCategory.TAGS, ConfigCategory.OPC);
    public static final List<ConfigCategory> EDGE_CATEGORIES = List.of(ConfigCategory.SYSTEM, ConfigCategory.NETWORK, ConfigCategory.SECURITY, ConfigCategory.ALARMING, ConfigCategory.OPC);

    private final String name;
    private final String displayKey;
    private final int order;

    public ConfigCategory(String name, String displayKey) {
        // A category made without an explicit order gets 10000, which sorts after every built-in
        // category (the highest is 800).
        this(name, displayKey, 10000);
    }

    public String getName() {
        return name;
    }

    public String getDisplayKey() {
        return displayKey;
    }

    public ConfigCategory(String name, String displayKey, int order) {
        this.name = name;
        this.displayKey = displayKey;
        this.order = order;
    }

    @Override
    public int compareTo(ConfigCategory o) {
        // Names compare ignoring case; for example, two custom categories at 10000 named beta and
        // Alpha sort Alpha first, and two names that differ only in case compare as 0.
        if (this.order == o.order) {
            return this.name.compareToIgnoreCase(o.name);
        } else {
            // Integer.compare avoids the overflow that subtracting the two orders could hit with
            // extreme values.
            return Integer.compare(this.order, o.order);
        }
    }
}
