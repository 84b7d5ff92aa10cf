/*
 * Lets the user pick one enabled extension point type for a record table, shown as radio choices
 * with descriptions. The constructor keeps only enabled types, preselects the first, and builds a
 * form whose submit passes the selection to the onSubmit hook for subclasses. The record meta is
 * transient and is looked up again by table name when needed.
 */
package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.ExtensionPointType;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.web.models.IDescriptiveChoiceRenderer;
import com.garvozo.ignition.gateway.web.models.RecordTypeNameModel;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.Application;
import org.apache.wicket.markup.html.form.AbstractSingleSelectChoice;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

public class ExtensionPointChoicePanel extends ConfigPanel {

    /**
     * Kept so getMeta can find the meta again after the transient field is lost on
     * deserialization.
     */
    protected String tableName;

    protected transient RecordMeta<? extends PersistentRecord> meta;

    protected List<ExtensionPointType> extensionList;

    protected Pair<String, String> menuLocation;

    protected AbstractSingleSelectChoice<ExtensionPointType> choice;


    public ExtensionPointChoicePanel(Pair<String, String> menuLocation, RecordMeta<? extends PersistentRecord> meta,
                                                       List<? extends ExtensionPointType> extensionList) {

        this.menuLocation = menuLocation;
        this.meta = meta;
        this.tableName = meta.getTableName();

        // Sized for all given types, but disabled ones are skipped, so the list may end up empty.
        this.extensionList = new ArrayList<>(extensionList.size());

        for(ExtensionPointType type:extensionList){
            if (type.isEnabled()){
                this.extensionList.add(type);
            }
        }

        Form form = new CsrfPreventingForm("form") {
            @Override
            protected void onSubmitInternal() {
                // choice is assigned only after this form is built, but it is read just on submit,
                // when it is already set.
                ExtensionPointChoicePanel.this.onSubmit(choice.getModelObject());
            }
        };

        // With an empty list the default is null; since null is not valid and a choice is
        // required, the form then fails validation and does not submit.
        choice = new DescriptiveRadioChoice<ExtensionPointType>("choice", Model.of(this.extensionList.isEmpty() ? null : this.extensionList.get(0)),
                Model.ofList(this.extensionList),
                new ExtensionPointRenderer());
        choice.setNullValid(false);
        choice.setRequired(true);
        form.add(choice);

        add(form);
    }

    protected RecordMeta<? extends PersistentRecord> getMeta() {
        if (meta == null) {
            IgnitionWebApp wa = (IgnitionWebApp) Application.get();
            // Looked up by table name through the schema updater, then cached until the field is
            // lost again.
            meta = (RecordMeta) wa.getContext().getSchemaUpdater().findRecordMeta(tableName);
        }
        return meta;
    }

    @Override
    public IModel<String> getTitleModel() {
        // Uses getMeta instead of the field because meta is null after deserialization.
        return new RecordTypeNameModel(getMeta(), "ExtensionPointChoicePanel.PanelHeader");
    }

    @Override
    public Pair<String, String> getMenuLocation() {
        return menuLocation;
    }


    /**
     * Override this to take the subsequent action.
     *
     * @param selectedChoice The extension point type that the user selected in the UI.
     */
    protected void onSubmit(ExtensionPointType selectedChoice) {

    }

    private static class ExtensionPointRenderer implements IDescriptiveChoiceRenderer<ExtensionPointType> {

        @Override
        public Object getDisplayValue(ExtensionPointType object) {
            return object.getName();
        }

        @Override
        public String getIdValue(ExtensionPointType object, int index) {
            // Each option's submitted value, used to map the posted choice back to its type.
            return object.getTypeId();
        }

        @Override
        public Object getDescriptionValue(ExtensionPointType object) {
            return object.getDescription();
        }
    }
}
