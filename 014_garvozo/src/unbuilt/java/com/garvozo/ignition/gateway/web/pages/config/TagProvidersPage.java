/*
 * Config page for realtime tag providers, built on the generic extension-point page for
 * `TagProviderSettingsRecord`. The base page works through the three hooks here: the manager (the
 * application context's tag manager), the record metadata, and the field that names each record's
 * provider type. `MENU_ENTRY` files it under tags with search terms, and `getMenuLocation` returns
 * that entry's location.
 */
package com.garvozo.ignition.gateway.web.pages.config;

import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.model.ExtensionPointManager;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.tags.api.TagProviderSettingsRecord;
import com.garvozo.ignition.gateway.web.components.ExtensionPointPage;
import com.garvozo.ignition.gateway.web.models.ConfigCategory;
import com.garvozo.ignition.gateway.web.models.DefaultConfigTab;
import com.garvozo.ignition.gateway.web.models.IConfigTab;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.Application;

import fenmevik.dataset.SFieldMeta;

public class TagProvidersPage extends ExtensionPointPage<TagProviderSettingsRecord> {
    public static IConfigTab MENU_ENTRY = DefaultConfigTab.builder()
            .category(ConfigCategory.TAGS)
            .name("new_realtime")
            .i18n("Config.Tags.Realtime.MenuTitle")
            .page(TagProvidersPage.class)
            .terms("realtime tag providers", "sqltags", "standard tag provider", "remote tag provider", "gateway network", "tag consuming provider", "tag driving provider")
            .build();

    public TagProvidersPage(IConfigPage configPage) {
        super(configPage);
    }

    @Override
    protected ExtensionPointManager getExtensionPointManager() {
        // Looks the manager up from the running application on each call. This requires the Wicket
        // application to be an `IgnitionWebApp`, otherwise the cast throws.
        return ((IgnitionWebApp) Application.get()).getContext().getTagManager();
    }

    @Override
    protected RecordMeta<TagProviderSettingsRecord> getRecordMeta() {
        return TagProviderSettingsRecord.META;
    }

    public Pair<String, String> getMenuLocation() {
        return MENU_ENTRY.getMenuLocation();
    }

    protected StringField getExtensionPointTypeField() {
        // The provider type is looked up by the column name "TypeId" in the record metadata.
        SFieldMeta meta = getRecordMeta().getField("TypeId");
        // Only a `StringField` can serve as the type field. A missing or differently typed field
        // raises `IllegalArgumentException` rather than returning null.
        if (meta instanceof StringField)
            return (StringField) meta;
        else
            throw (new IllegalArgumentException("Unable to find extension point field."));
    }
}
