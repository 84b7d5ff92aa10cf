/*
 * Persistent record for the gateway's Edge settings, stored in the EdgeSystemProps table. It holds
 * the project, tag provider and historian names, edit permissions as a blob, and a choice between
 * Vision and Perspective visualization. The static field declarations define the columns and their
 * defaults, a static block adjusts how two fields appear on forms, and a category groups the
 * editable fields; typed getters read the stored values.
 */
package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.gateway.localdb.persistence.BlobField;
import com.garvozo.ignition.gateway.localdb.persistence.Category;
import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.web.components.editors.PermissionsConfigEditorSource;

import fenmevik.dataset.SFieldFlags;

public class EdgeSystemPropertiesRecord extends PersistentRecord {
    /**
     * Record metadata. Each field below registers itself against it, so it must be declared first
     * in static initialization order.
     */
    public static final RecordMeta<EdgeSystemPropertiesRecord> META = new RecordMeta<>(
        EdgeSystemPropertiesRecord.class, "EdgeSystemProps");

    public static final LongField Id = new LongField(META, "Id", SFieldFlags.SPRIMARY_KEY);

    /**
     * Mandatory, with a default value of "Edge".
     */
    public static final StringField ProjectName = new StringField(META, "ProjectName", SFieldFlags.SMANDATORY)
            .setDefault("Edge");

    public static final StringField TagProviderName = new StringField(META, "TagProviderName", SFieldFlags.SMANDATORY)
            .setDefault("edge");

    /**
     * The only field here without SMANDATORY, and the only one without a default.
     */
    public static final BlobField EditPermissions = new BlobField(META, "EditPermissions");

    public static final StringField HistorianName = new StringField(META, "HistorianName", SFieldFlags.SMANDATORY)
            .setDefault("Edge Historian");

    public static final EnumField<Visualization> VisualizationName = new EnumField<>(META, "VisualizationName", Visualization.class, SFieldFlags.SMANDATORY)
            .setDefault(Visualization.VISION);

    static {
        // Runs after the fields above are initialized: it hides the primary key on forms and gives
        // the permissions blob a permissions editor.
        Id.getFormMeta().setVisible(false);
        EditPermissions.getFormMeta().setEditorSource(new PermissionsConfigEditorSource());
    }

    // create the category, and place the fields on it

    static final Category EdgeCategory =
            new Category("Config.Conf.EdgeSettings.NameSection", 7)
                    .include(ProjectName, TagProviderName, EditPermissions, HistorianName, VisualizationName);

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    public String getEdgeTagProviderName() {
        return getString(TagProviderName);
    }

    public String getEdgeProjectName() {
        return getString(ProjectName);
    }

    public String getEdgeHistorianName() {
        return getString(HistorianName);
    }

    public Visualization getVisualizationName() {
        // The cast narrows getEnum's result to Visualization, the class given to the field.
        return (Visualization) getEnum(VisualizationName);
    }

    /**
     * Values of the visualization field; VISION is the default.
     */
    public enum Visualization {
        VISION,
        PERSPECTIVE
    }
}
