/*
 * Builds the tag history security settings for the gateway network: first a gateway-wide default
 * access level, then one access setting for each SQL tag history store the history manager
 * reports. Per-store settings are built from a shared template and named with a fixed prefix plus
 * the store name, so the list grows or shrinks with the configured stores.
 */
package com.garvozo.ignition.gateway.sqltags.history.distributed;

import com.garvozo.ignition.common.config.BasicDescriptiveProperty;
import com.garvozo.ignition.common.config.DescriptiveProperty;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.gateway.gan.security.SecuredEntity;
import com.garvozo.ignition.gateway.history.HistoryFlavor;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates {@link com.garvozo.ignition.common.config.Descriptors descriptors} used to configure
 * service security. Variable amounts of descriptors may be returned depending on the configuration of the
 * gateway.
 */
public class SecurityDescriptorFactory implements SecuredEntity.ConfigPropDescriptionFactory {

    /**
     * Gateway-wide default access, QueryOnly unless configured otherwise.
     */
    public static final DescriptiveProperty<HistoryProfileAccessLevel> DEFAULT_ACCESS =
        new BasicDescriptiveProperty<>(
            "defaultTHProfileAccess",
            "gan.security.services.taghistory.defaultAccess",
            null, HistoryProfileAccessLevel.class,
            HistoryProfileAccessLevel.QueryOnly
        );

    /**
     * Template from which each per-store setting is built; its name and display name are set per
     * store.
     */
    @SuppressWarnings("unchecked")
    public static final DescriptiveProperty<HistoryProfileAccessLevel> PROVIDER_ACCESS_TEMPLATE =
        new BasicDescriptiveProperty(
            "",
            "", null,
            HistoryProfileAccessLevel.class,
            HistoryProfileAccessLevel.Inherited
        );

    /**
     * Prefix plus the store name gives each setting's name, e.g. store "Archive" gives
     * "hprovaccess:Archive".
     */
    public static final String PROVIDER_ACCESS_ID = "hprovaccess:";

    @SuppressWarnings("unchecked")
    @Override
    public List<DescriptiveProperty<?>> getProperties(GatewayContext context) {
        List<DescriptiveProperty<?>> ret = new ArrayList<>();

        ret.add(DEFAULT_ACCESS);

        // With no SQL tag stores, the list holds only the default setting.
        for (String store : context.getHistoryManager().getStores(HistoryFlavor.SQLTAG)) {
            // A new property for each store leaves the shared template unchanged.
            BasicDescriptiveProperty<HistoryProfileAccessLevel> access =
                new BasicDescriptiveProperty<>(PROVIDER_ACCESS_TEMPLATE);
            access.setName(PROVIDER_ACCESS_ID + store);
            // Inherited makes the store fall back to the default access level.
            access.setDefaultValue(HistoryProfileAccessLevel.Inherited);
            access.setDisplayName(
                new LocalizedString("gan.security.services.taghistory.providerAccess", store)
            );

            ret.add(access);
        }

        return ret;
    }
}
