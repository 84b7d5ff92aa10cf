/*
 * Config panel offering a radio choice among the enabled extension point types it is given, then
 * handing the pick to onSubmit, which does nothing here and is meant to be overridden. The record
 * metadata is kept in a transient field and reloaded by table name through getMeta, so the title
 * model can still get it after serialization. The menu path comes straight from the constructor.
 */
package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.ExtensionPointType;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.models.IDescriptiveChoiceRenderer;
import com.garvozo.ignition.gateway.web.models.RecordTypeNameModel;

import java.util.ArrayList;
import java.util.List;

import org.apache.wicket.Application;
import org.apache.wicket.markup.html.form.AbstractSingleSelectChoice;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

/** 
 * Allows a user to pick between multiple different ExtensionPointTypes.
 */
public class ExtensionPointChoicePanel extends ConfigPanel {
    
    protected String tableName;
    /**
     * Transient, so it is lost on serialization; tableName is kept so getMeta can look the
     * metadata up again.
     */
    protected transient RecordMeta<? extends PersistentRecord> _meta;
    protected List<ExtensionPointType> extensionList;
    protected String[] path;
    protected AbstractSingleSelectChoice<ExtensionPointType> choice;

    public ExtensionPointChoicePanel(String[] path, RecordMeta<? extends PersistentRecord> meta, List<? extends ExtensionPointType> extensionList) {
        this.path = path;
        this._meta = meta;
        tableName = meta.getTableName();
        // The panel keeps its own filtered copy, and disabled types are dropped, so the choice may
        // offer fewer entries than it was given.
        this.extensionList = new ArrayList<ExtensionPointType>(extensionList.size());
        
        // Only list extension points that are enabled.
        for (ExtensionPointType type : extensionList) {
            if (type.isEnabled()) {
                this.extensionList.add(type);
            }
        }
        Form form = new Form("form") {
            protected void onSubmit() {
                // Runs only after the form validates, and the required flag makes that fail when
                // nothing is selected.
                ExtensionPointChoicePanel.this.onSubmit(choice.getModelObject());
            }
        };        
        
        // Preselects the first enabled type, or nothing when the filtered list is empty, in which
        // case the required check fails on submit.
        choice = new DescriptiveRadioChoice<ExtensionPointType>("choice",
                Model.of(this.extensionList.size() > 0 ? this.extensionList.get(0) : null),
                Model.ofList(this.extensionList),
                new ExtensionPointRenderer());
        choice.setNullValid(false);
        choice.setRequired(true);
        form.add(choice);
        add(form);

    }

    protected RecordMeta<? extends PersistentRecord> getMeta() {
        if (_meta == null) {
            // Resolved by table name through the schema updater whenever the transient field is
            // null, as after deserialization.
            _meta = (RecordMeta) ((GatewayContext)Application.get()).getSchemaUpdater().findRecordMeta(tableName);
        }
        return _meta;
    }

    @Override
    public IModel<String> getTitleModel() {
        return new RecordTypeNameModel(getMeta(), "ExtensionPointChoicePanel.PanelHeader");
    }
    
    @Override
    public String[] getMenuPath() {
        return path;
    }

    /** Subclasses should override this function to act on the chosen ExtensionPointType. */ 
    protected void onSubmit(ExtensionPointType selectedChoice) {
        
    }
    
    /** Displays all the extension point types, along with their descriptions. */
    private class ExtensionPointRenderer implements IDescriptiveChoiceRenderer<ExtensionPointType> {

        @Override
        public Object getDisplayValue(ExtensionPointType object) {
            return object.getName();
        }

        @Override
        public String getIdValue(ExtensionPointType object, int index) {
            // Each option is identified by the type id, not its list index, so the selection does
            // not depend on list order.
            return object.getTypeId();
        }

        @Override
        public Object getDescriptionValue(ExtensionPointType object) {
            return object.getDescription();
        }
    }
}
