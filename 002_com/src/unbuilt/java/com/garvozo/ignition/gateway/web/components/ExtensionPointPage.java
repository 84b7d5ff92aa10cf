/*
 * Abstract record table for records whose string field named "Type" holds the id of an extension
 * point type, which is resolved through the manager a subclass supplies. The list model's filter
 * hides records whose type has no registered extension point; getFieldValue and the action
 * builders also cope with such records. Creating a record goes through a choice panel and builds a
 * main record plus an optional settings record linked by foreign key, then opens either the type's
 * own panel or a generic edit form. Editing, custom actions and deletion all find the settings
 * record through findSubRecord.
 */
package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.gateway.localdb.persistence.FormMeta;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.model.ExtensionPointManager;
import com.garvozo.ignition.gateway.model.ExtensionPointType;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.SRSession;
import com.garvozo.ignition.gateway.web.components.actions.AbstractRecordInstanceAction;
import com.garvozo.ignition.gateway.web.components.actions.EditRecordAction;
import com.garvozo.ignition.gateway.web.components.actions.NewRecordAction;
import com.garvozo.ignition.gateway.web.models.RecordListModel;
import com.garvozo.ignition.gateway.web.models.RecordTypeNameModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.wicket.Application;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.repeater.RepeatingView;
import org.apache.wicket.model.IModel;

import fenmevik.dataset.SFieldMeta;
import fenmevik.dataset.SFieldReference;
import fenmevik.dataset.SFieldScalar;
import fenmevik.dataset.SQuery;

/**
 * Basic page that would show all different types of records, for each instance of an {@link ExtensionPointType}
 */ 
public abstract class ExtensionPointPage<R extends PersistentRecord> extends RecordActionTable<R> {

    public ExtensionPointPage(IConfigPage configPage) {
        super(configPage);
    }

    public ExtensionPointPage(IConfigPage configPage, String id) {
        super(configPage, id);
    }

    public ExtensionPointPage(IConfigPage configPage, IModel<? extends List<? extends R>> model) {
        super(configPage, model);
    }

    /** @return The field in the main record that indicates the appropriate extension point. */
    protected StringField getExtensionPointTypeField() {
        // The field is looked up by the fixed name "Type"; a record meta without it, or with a
        // non-string field of that name, throws IllegalArgumentException.
        SFieldMeta meta = getRecordMeta().getField("Type");
        if (!(meta instanceof StringField)) {
            throw new IllegalArgumentException("Unable to find extension point field.");
        }
        return (StringField) meta;
    }

    /** @return The appropriate manager used to handled extension points. */
    protected abstract ExtensionPointManager getExtensionPointManager();

    @Override
    protected IModel<List<R>> createRecordModel(RecordMeta<R> meta) {
        return new RecordListModel<R>(getRecordMeta()) {
            @Override
            protected boolean filter(R record) {
                // Reads each record's type id and asks the manager for its extension point;
                // returning true, as the debug message states, hides the record from the list.
                String extensionPointType = record.getString(ExtensionPointPage.this.getExtensionPointTypeField());
                ExtensionPointType extensionPoint = ExtensionPointPage.this.getExtensionPointManager().getExtensionPoint(extensionPointType);
                if (extensionPoint == null) {
                    Logger.getLogger(ExtensionPointPage.class).debug("Hiding record for missing extension point: " + extensionPointType);
                    return true;
                }
                return false;
            }
        };
    }

    @Override
    protected String getFieldValue(R record, FormMeta formMeta) {
        // Only the type column is rendered specially; every other column uses the table's default
        // rendering.
        if (formMeta.getField().equals(getExtensionPointTypeField())) {
            String typeName = record.getString(formMeta.getField());
            ExtensionPointType extensionPoint = getExtensionPointManager().getExtensionPoint(typeName);
            if (extensionPoint == null) {
                // An unregistered type shows its raw id with a question mark, so an id "foo" is
                // shown as "foo?".
                return typeName + "?";
            }

            // The type name serves as both the resource key and the default text, so a name
            // without a translation is shown unchanged.
            return getString(extensionPoint.getName(), null, extensionPoint.getName());
        }
        return super.getFieldValue(record, formMeta);
    }

    @Override
    protected WebMarkupContainer newRecordAction(String id) {
        return new NewRecordAction<R>(id, configPage, getActionParentPanel(), getRecordMeta()) {
            @Override
            public ConfigPanel getPanel() {
                // No choice panel is built when checkCluster fails.
                if (!checkCluster()) {
                    return null;
                }

                List<? extends ExtensionPointType> extensionPoints = ExtensionPointPage.this.getExtensionPointManager().getExtensionPoints();
                // Sorts the list returned by the manager in place by the types' natural order, so
                // the choice panel offers them in that order.
                Collections.sort(extensionPoints);

                return new ExtensionPointChoicePanel(ExtensionPointPage.this.getMenuPath(), ExtensionPointPage.this.getRecordMeta(), extensionPoints) {
                    @Override
                    protected void onSubmit(ExtensionPointType extensionPoint) {
                        GatewayContext context = (GatewayContext)Application.get();

                        // First create the extensionPoint's underlying main record
                        R main = context.getPersistenceInterface().createNew(ExtensionPointPage.this.getRecordMeta());
                        // Stores the chosen type's id in the Type field, which every later lookup
                        // reads to find the extension point again.
                        main.setString(ExtensionPointPage.this.getExtensionPointTypeField(), extensionPoint.getTypeId());

                        // Create an extension's settings record, if any, and link its foreign key up
                        PersistentRecord records[], sub = null;
                        if (extensionPoint.getSettingsRecordType() != null) {
                            sub = context.getPersistenceInterface().createNew(
                                    extensionPoint.getSettingsRecordType(),
                                    main.getDataSet());

                            // The settings record's foreign key field is set to the main record
                            // itself, which links the two.
                            sub.setObject(extensionPoint.getSettingsRecordForeignKey(), main);
                            // The main record always comes first in the array;
                            // onExtensionPointChosen and the edit forms receive the records in
                            // that order.
                            records = new PersistentRecord[]{main, sub};
                        } else {
                            records = new PersistentRecord[]{main};
                        }

                        ExtensionPointPage.this.onExtensionPointChosen(records, extensionPoint);
                    }
                };
            }
        };
    }

    protected void onExtensionPointChosen(PersistentRecord[] records, ExtensionPointType extensionPoint) {
        // The extension point may supply its own panel for the new records; when it returns null,
        // a generic RecordEditForm, titled from the record meta, edits the same records.
        ConfigPanel customPanel = extensionPoint.newRecordConfigPanel(records, configPage, getActionParentPanel());
        if (customPanel != null) {
            configPage.setConfigPanel(customPanel);
        } else {
            configPage.setConfigPanel(new RecordEditForm(configPage, getActionParentPanel(),
                    new RecordTypeNameModel(getRecordMeta(), "RecordActionTable.NewRecordAction.PanelTitle"),
                    records));
        }
    }

    @Override
    protected WebMarkupContainer newEditRecordAction(String id, final R record) {
        // Records whose type is no longer registered get no edit action; addRecordInstanceActions
        // skips the null.
        String extPtName = record.getString(getExtensionPointTypeField());
        if (getExtensionPointManager().getExtensionPoint(extPtName) == null) {
            return null;
        }
        return new EditRecordAction<R>(id, configPage, getActionParentPanel(), record) {
            @Override
            protected ConfigPanel createPanel(R main) {
                PersistentRecord records[];
                // With no settings record type or no matching row, only the main record is edited.
                PersistentRecord sub = ExtensionPointPage.this.findSubRecord(main);
                if (sub == null) {
                    records = new PersistentRecord[]{main};
                } else {
                    records = new PersistentRecord[]{main, sub};
                }
                return new RecordEditForm(getConfigPage(), getParentPanel(),
                            new RecordTypeNameModel(main.getMeta(), "RecordActionTable.EditRecordAction.PanelTitle"),
                            records) {
                };
            }
        };
    }

    @Override
    protected void addRecordInstanceActions(RepeatingView view, R main) {
        // Actions are added in the order edit, extension-specific, delete; a null edit or delete
        // action is left out.
        WebMarkupContainer edit = newEditRecordAction(view.newChildId(), main);
        if (edit != null) {
            view.add(edit);
        }
        addCustomRecordInstanceActions(view, main);
        WebMarkupContainer delete = newDeleteRecordAction(view.newChildId(), main);
        if (delete != null) {
            view.add(delete);
        }
    }

    protected void addCustomRecordInstanceActions(RepeatingView view, R main) {
        ExtensionPointType extensionPoint = getExtensionPointManager().getExtensionPoint(main.getString(getExtensionPointTypeField()));
        if (extensionPoint != null) {
            // The extension point may add its own actions for each record, given the main record
            // and its settings record, which may be null.
            List<AbstractRecordInstanceAction<? extends PersistentRecord>> actions
                    = extensionPoint.getRecordInstanceActions(view, configPage, getActionParentPanel(),
                                                                      main, findSubRecord(main));
            if (actions != null) {
                for (AbstractRecordInstanceAction<? extends PersistentRecord> action : actions) {
                    view.add(action);
                }
            }
        }
    }

    /**
     * Returns null when the type is unregistered or has no settings record type. Otherwise it
     * queries the settings table for the row whose foreign key column equals main's value of the
     * key that column references; if that key on main holds 7, it selects the settings row whose
     * foreign key is 7.
     */
    protected PersistentRecord findSubRecord(R main) {
        ExtensionPointType extensionPoint = getExtensionPointManager().getExtensionPoint(main.getString(getExtensionPointTypeField()));
        if (extensionPoint != null && extensionPoint.getSettingsRecordType() != null) {
            SFieldReference fkRef = extensionPoint.getSettingsRecordForeignKey();
            // The lookup assumes a single-column foreign key that references main's own record
            // type; with assertions off, only the first column is used.
            assert fkRef.getForeignKeyMetas().size() == 1;
            assert fkRef.getReferencedRecordMeta().equals(main.getMeta());
            SFieldScalar fk = (SFieldScalar) fkRef.getForeignKeyMetas().iterator().next();
            SQuery query = new SQuery(extensionPoint.getSettingsRecordType()).eq(fk, main.getObject(fkRef.getPrimaryKeyForForegnKey(fk)));
            PersistentRecord subRecord;
            PersistenceSession session;
            boolean closeSession;
            // An attached data set already has a session, which is reused and left open; otherwise
            // a session is opened here, then committed, detached and closed in the finally block.
            if (((PersistentRecord)main).getDataSet().isAttached()) {
                session = ((PersistenceSession) ((PersistentRecord)main).getDataSet().getSession());
                closeSession = false;
            } else {
                session = ((GatewayContext)Application.get()).getPersistenceInterface().getSession(((PersistentRecord) main).getDataSet());
                closeSession = true;
            }
            try {
                subRecord = (PersistentRecord) session.queryOnlyRecord(query);
            } finally {
                if (closeSession) {
                    session.commitAndDetachDataSet();
                    session.close();
                }
            }
            return subRecord;
        }
        return null;
    }

    @Override
    protected void doDeleteRelatedRecords(PersistenceSession session, R main) {
        // Look up the sub record before the extension point handles the deletion.
        PersistentRecord sub = findSubRecord(main);
        // The settings record is deleted whether or not the extension point is found; only the
        // extension's own handling depends on it being registered.
        ExtensionPointType extensionPoint = getExtensionPointManager().getExtensionPoint(main.getString(getExtensionPointTypeField()));
        if (extensionPoint != null) {
            // The extension point receives the delete session and both records before the settings
            // record itself is deleted.
            extensionPoint.onRecordDestroyed(session, main, sub);
        } else {
            // The module providing this record's type is not installed; report it to the user.
            SRSession.get().error("This record could not be deleted because the module that provided it is not currently installed.");
        }
        if (sub != null) {
            sub.deleteRecord();
        }
    }
}
