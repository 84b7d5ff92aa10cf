/*
 * Wicket model over a list of records that lets child components bind to fields spread across
 * several record types. The list lives in a target model, and get, set and detach all forward to
 * it. When a child inherits this model, wrapOnInheritance finds a field meta for it and returns an
 * inner field model. That model's getRecord picks the first record in the current list whose meta
 * equals the field's record meta. Because the list is read again on each call, replacing the list
 * or the chained model changes which records later reads and writes reach.
 */
package com.garvozo.ignition.gateway.web.models;

import java.util.Arrays;
import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.WicketRuntimeException;
import org.apache.wicket.model.IChainingModel;
import org.apache.wicket.model.IComponentInheritedModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.IWrapModel;

import fenmevik.dataset.SFieldMeta;
import fenmevik.dataset.SRecordInstance;
import fenmevik.dataset.SRecordMeta;

public class CompoundRecordModel<R extends SRecordInstance> implements IComponentInheritedModel<List<R>>, IChainingModel<List<R>>
{
    private static final long serialVersionUID = 1L;

    private IModel<List<R>> target;

    /**
     * Arrays.asList wraps the varargs array directly, so the resulting list has a fixed size.
     */
    public CompoundRecordModel(R... records)
    {
        this(Arrays.asList(records));
    }

    public CompoundRecordModel(List<R> records)
    {
        this(new DirectRecordListModel<>(records));
    }

    public CompoundRecordModel(IModel<List<R>> targetModel)
    {
        this.target = targetModel;
    }

    @Override
    public List<R> getObject()
    {
        return target.getObject();
    }

    @Override
    public void setObject(List<R> object)
    {
        target.setObject(object);
    }

    @SuppressWarnings("unchecked")
    public List<SRecordInstance> getObjectAsRecordList() {
        // The raw double cast reinterprets the same list without copying it, so changes made
        // through the result reach the target list.
        return (List<SRecordInstance>) (List) getObject();
    }

    public IModel bind(SFieldMeta field)
    {
        return new InheritedCompoundRecordModel(field);
    }

    public IWrapModel<Object> wrapOnInheritance(Component component)
    {
        SFieldMeta field = null;

        // A component that names its own field wins. Otherwise its id is looked up as a field name
        // on each record in list order, and the first match is used; for example, id Port on
        // records A and then B, where both have Port, picks A's field.
        if (component instanceof IRecordFieldComponent) field = ((IRecordFieldComponent) component).getFieldMeta();
        else
        {
            // Make sure one of the records has the desired field.
            List<SRecordInstance> records = getObjectAsRecordList();
            for (SRecordInstance rec : records)
            {
                SFieldMeta probe = rec.getMeta().getField(component.getId());
                if (probe != null) {
                    field = probe;
                    break;
                }
            }
        }

        // With no matching field, inheritance throws instead of producing a model.
        if (field == null)
        {
            throw new WicketRuntimeException("Unable to inherit CompoundRecordModel, no matching field for component: " + component);
        }

        return new InheritedCompoundRecordModel(field);
    }

    @Override
    public void detach()
    {
        target.detach();
    }

    public IModel<?> getChainedModel() {
        return target;
    }

    @SuppressWarnings("unchecked")
    public void setChainedModel(IModel<?> model) {
        target = (IModel<List<R>>)model;
    }

    private class InheritedCompoundRecordModel extends FieldModel<Object> implements IWrapModel<Object>
    {
        private static final long serialVersionUID = 1L;

        public InheritedCompoundRecordModel(SFieldMeta field)
        {
            super(CompoundRecordModel.this, field);
        }


        public IModel<?> getWrappedModel()
        {
            return CompoundRecordModel.this;
        }

        @Override
        public SRecordInstance getRecord() {
            List records;
            if (target instanceof IModel)
            {
                records = (List) ((IModel) target).getObject();
            }
            else
            {
                records = (List) target;
            }

            if (records != null)
            {
                SRecordMeta<?> meta = super.getField().getRecordMeta();
                // Records are matched by record meta, so when two records share a type, the
                // earlier one in the list is always returned.
                for (int i = 0; i < records.size(); i++)
                {
                    SRecordInstance rec = (SRecordInstance) records.get(i);
                    if (rec.getMeta().equals(meta)) {
                        return rec;
                    }
                }
            } 
            
            return null;
        }
    }
}
