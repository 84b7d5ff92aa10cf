/*
 * Registers the notification pipeline block with the designer, supplying its factory id, name key
 * and icons, and a NotificationBlockEditor for editing. It also fills a preview panel with two
 * labels, one listing notification profiles and one describing the on-call roster. Property change
 * listeners on the observable block keep those labels current. Profiles are read in either the
 * version-1 single-profile form or the version-2 array form, so blocks the editor has not yet
 * upgraded still show their profile. A lazily filled cache fetches a profile's properties from the
 * gateway over RPC.
 */
package com.garvozo.ignition.alarming.designer.prototypes;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.garvozo.ignition.alarming.common.AlarmNotificationRPC;
import com.garvozo.ignition.alarming.common.notification.NotificationProfileProperty;
import com.garvozo.ignition.alarming.common.pipelines.NotificationBlockProperties;
import com.garvozo.ignition.alarming.common.scripting.CalculatedRoster;
import com.garvozo.ignition.alarming.designer.api.AbstractBlockPrototype;
import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.gateway_interface.ModuleRPCFactory;
import com.garvozo.ignition.client.icons.SvgIconUtil;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.config.ObservablePropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.commons.lang3.StringUtils;

public class NotificationBlockPrototype extends AbstractBlockPrototype implements NotificationBlockProperties {

    /**
     * The large icon comes from a 32x32 SVG; the small variant comes from the shared vector icon
     * set.
     */
    private static final Icon ICON = SvgIconUtil.getIcon(NotificationBlockPrototype.class, "notification", 32, 32);
    private static final Icon SMALL_ICON = VectorIcons.get("notification");

    public NotificationBlockPrototype() {
        super("com.garvozo.notificationBlockFactory",
            "alarm.PipelineBlocks.Notification.Name");
    }

    @Override
    public Icon getIcon() {
        return ICON;
    }

    @Override
    public Icon getSmallIcon() {
        return SMALL_ICON;
    }

    @Override
    public JComponent createEditingUI(DesignerContext context, PropertySet block) {
        // Each call builds a new editor, and that editor upgrades a version-1 block in place as it
        // is constructed.
        return new NotificationBlockEditor(context, block);
    }

    @Override
    public boolean isPreviewPanelSupported() {
        return true;
    }

    /**
     * Keyed by profile name. The first get for a name calls the alarm-notification module's RPC,
     * and later gets reuse the result since no size or expiry limit is set. If the RPC throws, the
     * failure surfaces from get and no entry is stored.
     */
    LoadingCache<String, Collection<NotificationProfileProperty<?>>> searchableCache =
        CacheBuilder.newBuilder().build(new CacheLoader<String, Collection<NotificationProfileProperty<?>>>() {
            @Override
            public Collection<NotificationProfileProperty<?>> load(String key) throws Exception {
                AlarmNotificationRPC rpc = ModuleRPCFactory.create("com.garvozo.alarm-notification", AlarmNotificationRPC.class);
                return rpc.getProfileProperties(key);
            }
        });


    @Override
    public Collection<Property<?>> getSearchableProperties(PropertySet block) {
        // A fresh list is returned on each call, and the on-call roster is the only property
        // offered for search.
        Collection<Property<?>> searchable = new ArrayList<>();
        searchable.add(ON_CALL_ROSTER);
        return searchable;
    }


    @Override
    public void initPreviewPanel(final ObservablePropertySet block, JPanel panel) {
        final JLabel notification = new JLabel();
        final JLabel contacts = new JLabel();

        panel.add(notification, "wrap");
        panel.add(contacts);

        // The labels are filled once up front, because the listeners below fire only on later
        // changes.
        updateNotificationLabel(block, notification);
        updateContactsLabel(block, contacts);

        // Refreshes only when the profile array changes; the version-1 single-profile key is not
        // watched.
        block.addPropertyChangeListener(NOTIFICATION_PROFILES, new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                updateNotificationLabel(block, notification);
            }
        });

        // Refreshes the contacts label whenever the on-call roster value changes.
        block.addPropertyChangeListener(ON_CALL_ROSTER, new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                updateContactsLabel(block, contacts);
            }
        });
    }

    private void updateNotificationLabel(ObservablePropertySet block, JLabel label) {
        // A block with no version is treated as version 1, the older single-profile layout.
        int version = block.getNonNull(BLOCK_VERSION, 1);

        String[] profiles = null;
        if (version == 1) {
            String profile = block.get(NOTIFICATION_PROFILE);
            // A blank profile leaves profiles null, which leads to the warning below.
            if (StringUtils.isNotBlank(profile))
                profiles = new String[] { profile };
        } else {
            profiles = block.get(NOTIFICATION_PROFILES);
        }

        // For example, {"Email", "SMS"} renders as a two-item ordered list in monospace; null or
        // an empty array shows the warning instead.
        if (profiles != null && profiles.length >= 1) {
            label.setIcon(null);

            StringBuilder html = new StringBuilder();
            html.append("<html>");
            html.append("<ol style=\"margin: 0 0 0 15px; padding: 0;\">");
            for (String s : profiles) {
                html.append("<li><tt>").append(s).append("</tt></li>");
            }
            html.append("</ol>");
            label.setText(html.toString());
        } else {
            label.setIcon(IgnitionLookAndFeel.StatusIcons.WarningIcon);
            label.setText(BundleUtil.get().getString("alarm.NotificationBlock.NoNotificationProfile"));
        }
    }

    private void updateContactsLabel(ObservablePropertySet block, JLabel label) {
        String roster = block.get(ON_CALL_ROSTER);
        // The type match ignores case, so "Calculated" also counts; any other or missing type is
        // treated as a plain roster name.
        boolean calculated = StringUtils.equalsIgnoreCase(block.get(ROSTER_TYPE), "calculated");

        // A warning shows when the roster is blank, or when the type is calculated and
        // CalculatedRoster.isEmpty reports the roster empty; otherwise the icon is cleared.
        if ((calculated && CalculatedRoster.isEmpty(roster)) ||
            (StringUtils.isBlank(roster))) {
            label.setIcon(IgnitionLookAndFeel.StatusIcons.WarningIcon);
            label.setText(BundleUtil.get().getString("alarm.NotificationBlock.NoRoster"));
        } else {
            label.setIcon(null);
            if (calculated) {
                label.setText(BundleUtil.i18n("alarm.NotificationBlock.CalculatedRoster"));
            } else {
                // The roster name is passed as the argument of the localized template.
                label.setText(BundleUtil.i18n("alarm.NotificationBlock.RosterTemplate", roster));
            }
        }
    }
}
