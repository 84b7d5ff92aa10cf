/*
 * Builds one shared Badge for every BadgeKeys value when the class loads and hands those same
 * instances out through getBadge. Each badge comes from createDefaultBadge, which fetches the same
 * vector icon twice: once in the IconBadge colour for the normal state and once in Base000 for the
 * selected state. The tooltip comes from a bundle key. Because callers share these instances,
 * calling setTooltip on a returned badge changes it for every caller; derive gives a copy with its
 * own tooltip.
 */
package com.garvozo.ignition.client.util.gui.tree;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.common.BundleUtil;

import java.util.EnumMap;

public class BadgeFetcher {

    public enum BadgeKeys {
        ABOUT,
        DB_BINDING,
        GROUPED,
        NOTES,
        OTHER_BINDING,
        PROP_BINDING,
        SCRIPT,
        SECURITY,
        STARTUP,
        STYLES,
        TAG_BINDING,
        DEEP_SELECT,
        CUSTOM_METHOD,
        MESSAGE_HANDLER,
        EVENT,
        PROPERTY_CHANGE_SCRIPT,
        BINDING,
        VIEW_PERMISSIONS,
        CONCURRENT_USERS,
        USER,
        UPDATE_CONFLICT,
        INVALID_NAME,
        RESOURCE_INHERITED,
        RESOURCE_OVERRIDDEN
    }

    /**
     * Filled once by the static block below and only read afterwards. All 24 keys get an entry, so
     * getBadge returns null only for a null key.
     */
    private static EnumMap<BadgeKeys, Badge> badgeMap = new EnumMap<>(BadgeKeys.class);

    static {
        // Some icon names are used more than once ("binding", "script", "security"). Each use
        // still makes a separate Badge with its own tooltip.
        badgeMap.put(BadgeKeys.DB_BINDING, createDefaultBadge("database", "fpmi.NavTree.Badge.DBBinding"));
        badgeMap.put(BadgeKeys.PROP_BINDING, createDefaultBadge("binding", "fpmi.NavTree.Badge.PropertyBinding"));
        badgeMap.put(BadgeKeys.TAG_BINDING, createDefaultBadge("tag", "fpmi.NavTree.Badge.TagBinding"));
        badgeMap.put(BadgeKeys.OTHER_BINDING, createDefaultBadge("other-binding", "fpmi.NavTree.Badge.OtherBinding"));
        badgeMap.put(BadgeKeys.STYLES, createDefaultBadge("styles", "fpmi.NavTree.Badge.Styles"));
        badgeMap.put(BadgeKeys.SCRIPT, createDefaultBadge("script", "fpmi.NavTree.Badge.Script"));
        badgeMap.put(BadgeKeys.SECURITY, createDefaultBadge("security", "fpmi.NavTree.Badge.Security"));
        badgeMap.put(BadgeKeys.NOTES, createDefaultBadge("resource-note", "Designer.Badges.Documentation.Desc"));
        badgeMap.put(BadgeKeys.GROUPED, createDefaultBadge("grouped", "NavTree.Badge.Grouped"));
        badgeMap.put(BadgeKeys.STARTUP, createDefaultBadge("start-open", "fpmi.NavTree.Badge.OpenOnStartup"));
        badgeMap.put(BadgeKeys.ABOUT, createDefaultBadge("about", "fpmi.NavTree.Badge.AboutWindow"));

        badgeMap.put(BadgeKeys.CUSTOM_METHOD, createDefaultBadge("functions", "perspective.Badge.CustomMethod.Tooltip"));
        badgeMap.put(BadgeKeys.MESSAGE_HANDLER, createDefaultBadge("message-handler", "perspective.Badge.MessageHandler.Tooltip"));
        badgeMap.put(BadgeKeys.EVENT, createDefaultBadge("execute", "perspective.Badge.Event.Tooltip"));
        badgeMap.put(BadgeKeys.DEEP_SELECT, createDefaultBadge("deep-select", "perspective.Badge.DeepSelect.Tooltip"));
        badgeMap.put(BadgeKeys.PROPERTY_CHANGE_SCRIPT, createDefaultBadge("script", "perspective.Badge.PropertyChangeScript.Tooltip"));
        badgeMap.put(BadgeKeys.BINDING, createDefaultBadge("binding", "perspective.Badge.ComponentBinding.Tooltip"));
        badgeMap.put(BadgeKeys.VIEW_PERMISSIONS, createDefaultBadge("security", "perspective.Badge.ViewPermissions.Tooltip"));

        badgeMap.put(BadgeKeys.CONCURRENT_USERS, createDefaultBadge("user-concurrent", "fpmi.NavTree.Badge.MultiUser"));
        badgeMap.put(BadgeKeys.USER, createDefaultBadge("user", "fpmi.NavTree.Badge.SingleUser"));
        badgeMap.put(BadgeKeys.UPDATE_CONFLICT, createDefaultBadge("project-update", "fpmi.NavTree.Badge.UpdateConflict"));

        // Resource badges of the project tree: a name the module pattern refuses, and a resource
        // inherited from a parent project or overriding one (whose tooltip the tree sets per node).
        badgeMap.put(BadgeKeys.INVALID_NAME, createDefaultBadge("warning", "NavTree.Badge.Tooltips.InvalidName"));
        badgeMap.put(BadgeKeys.RESOURCE_INHERITED, createDefaultBadge("inherited", "NavTree.Badge.Tooltips.InheritedResource"));
        badgeMap.put(BadgeKeys.RESOURCE_OVERRIDDEN, createDefaultBadge("overridden", "NavTree.Badge.Tooltips.OverriddenResource"));
    }

    /**
     * The tooltip string is resolved through BundleUtil.i18n once, here, and then stored. The two
     * VectorIcons lookups differ only in colour.
     */
    private static Badge createDefaultBadge(String iconName, String tooltipKey) {
        return new Badge(
            VectorIcons.get(iconName, IgnitionLookAndFeel.Colors.IconBadge),
            VectorIcons.get(iconName, IgnitionLookAndFeel.Colors.Base000),
            BundleUtil.i18n(tooltipKey)
        );
    }

    /**
     * Returns the shared instance, not a copy, so call derive before giving it a node-specific
     * tooltip.
     */
    public static Badge getBadge(BadgeKeys badgeKey) {
        return badgeMap.get(badgeKey);
    }


}
