/*
 * Builds a localized label that names a record type. The record noun is looked up through a
 * resource key read from the record meta and falls back to the table name. The noun is then
 * inserted as {0} into a MessageFormat template read from a second resource key. The constructors
 * capture only the table name and the two keys. Normal use goes through wrapOnAssignment, whose
 * wrapper localizes against the assigned component; reading this model directly logs a warning and
 * uses the session locale and the application localizer.
 */
package com.garvozo.ignition.gateway.web.models;

import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;

import java.text.MessageFormat;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.apache.wicket.Application;
import org.apache.wicket.Component;
import org.apache.wicket.Localizer;
import org.apache.wicket.Session;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IComponentAssignedModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.IWrapModel;

import fenmevik.dataset.SRecordInstance;
import fenmevik.dataset.SRecordMeta;

public class RecordTypeNameModel extends AbstractReadOnlyModel<String> implements IComponentAssignedModel<String> {
    protected String tableName;
    protected String nounKey;
    protected String resourceKey;

    public RecordTypeNameModel(RecordMeta<?> meta, String resourceKey) {
        this(meta, resourceKey, false);
    }

    public RecordTypeNameModel(SRecordMeta<? extends SRecordInstance> meta, String resourceKey, boolean plural) {
        tableName = meta.getTableName();
        // The plural flag picks which user property of the meta holds the noun key; the
        // constructor without the flag uses the singular one.
        nounKey = (String) meta.getUserProperty((plural ? "RECORD_NOUN_PLURAL_KEY" : "RECORD_NOUN_KEY"));
        this.resourceKey = resourceKey;
    }


    @Override
    public String getObject() {
        Logger.getLogger(this.getClass()).warn("RecordTypeNameModel used un-wrapped.");

        // As convoluted as it sounds, getting the noun may actually be a resource... Though it
        // may be more likely that it's just the name of the resource!
        Locale locale = Session.get().getLocale();
        String noun = Application.get().getResourceSettings().getLocalizer().getString(nounKey, null, this.tableName);
        String template = Application.get().getResourceSettings().getLocalizer().getString(resourceKey, null);
        
        // For example, the template "Add {0}" and the noun "Device" give "Add Device".
        MessageFormat format = new MessageFormat(template, locale);
        return format.format(new Object[] {noun});
    }

    /**
     * Returns a wrapper that localizes against the given component.
     *
     * @param component The component that will use the returned IWrapModel
     * @return The receiving IWrapModel, not this model.
     */
    @Override
    public IWrapModel<String> wrapOnAssignment(Component component) {
        return new AssignmentWrapper(component);
    }

    protected class AssignmentWrapper implements IWrapModel<String>
    {
        Component component;

        AssignmentWrapper (Component component) {
            this.component = component;
        }

        @Override
        public IModel<?> getWrappedModel() {
            return RecordTypeNameModel.this;
        }

        @Override
        public String getObject() {
            // With no component, falls back to the session locale and the application localizer,
            // as the unwrapped getObject does.
            Locale locale = this.component == null ? Session.get().getLocale() : this.component.getLocale();
            Localizer localizer = this.component == null ? Application.get().getResourceSettings().getLocalizer() : this.component.getLocalizer();

            // As convoluted as it sounds, getting the noun is also a resource!
            String noun = localizer.getString(RecordTypeNameModel.this.nounKey, this.component, RecordTypeNameModel.this.tableName);

            // A null resourceKey means the bare noun is the label, with no template lookup.
            if (RecordTypeNameModel.this.resourceKey == null) {
                return noun;
            }

            String template = localizer.getString(RecordTypeNameModel.this.resourceKey, this.component);
            MessageFormat format = new MessageFormat(template, locale);
            return format.format(new Object[] {noun});
        }

        @Override
        public void setObject(String object) {
            // Forwards to the outer model, whose read-only base rejects writes.
            RecordTypeNameModel.this.setObject(object);
        }

        @Override
        public void detach() {
            // Detaches the outer model, which this wrapper returns as its wrapped model.
            this.getWrappedModel().detach();
        }
    }
}
