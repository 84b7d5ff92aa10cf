package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.actions.AbstractRecordInstanceAction;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import java.io.Serializable;
import java.util.List;

import org.apache.wicket.markup.repeater.RepeatingView;

/**
 * An extension point is a package of logic that is plugged into some
 * other component at a well defined location.  An extension point represents
 * a specific kind of plugin type- like a device profile, driver, etc...
 */
public interface ExtensionPointType extends Comparable<ExtensionPointType>, Serializable {

    /**
     * Get the identifier for this kind of extension point.  This string
     * must be unique among all other extension points, but it should be consistent.
     * It should never change, so that we can use this id to identify extension points
     * of a given kind.
     */
    String getTypeId();

    /**
     * The BundleUtil compatible key to use to describe this extension.
     */
    String getName();

    /**
     * The key/id of the description for this extension. See getName().
     */
    String getDescription();

    /**
     * Get if whatever artifact associated with this extension point should be enabled.
     */
    boolean isEnabled();

    /**
     * A Record type that we will associate with a profile.  This type is where all of the
     * extension specific information will be stored.
     */
    RecordMeta<? extends PersistentRecord> getSettingsRecordType();

    /**
     * Get the back pointer to the profile record.
     */
    ReferenceField<?> getSettingsRecordForeignKey();

    /**
     * Create a new record ConfigPanel for the provided profile record.
     */
    ConfigPanel newRecordConfigPanel(PersistentRecord[] records, IConfigPage configPage, ConfigPanel parentPanel);

    /**
     * Get a list of actions that are applicable to this extension point.
     */
    List<AbstractRecordInstanceAction<? extends PersistentRecord>> getRecordInstanceActions(RepeatingView actionsPanel, IConfigPage page, ConfigPanel parentPanel, PersistentRecord record, PersistentRecord subRecord);

    /**
     * Called after the specified record was deleted from the db.
     */
    void onRecordDestroyed(PersistenceSession session, PersistentRecord mainRecord, PersistentRecord subRecord);
}
