package com.garvozo.ignition.gateway.web.models;

import java.util.Arrays;
import java.util.Iterator;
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

/**
 * A form model allows a form to have multiple records and handles the setObject calls of its
 * child components by distributing their data to the record whose meta owns the bound field.
 *
 * This form model tolerates field types that aren't in all of the records -- in that case, it simply leaves the
 * state in that record that's associated with that field untouched.
 */
public class CompoundRecordModel<R extends SRecordInstance> implements IComponentInheritedModel<List<R>>, IChainingModel<List<R>> {
    private static final long serialVersionUID = 1L;

    private IModel<List<R>> target;

    public CompoundRecordModel(R... records) {
        this(Arrays.asList(records));
    }

    public CompoundRecordModel(List<R> records) {
        this(new DirectRecordListModel<R>(records));
    }

    public CompoundRecordModel(IModel<List<R>> targetModel) {
        this.target = targetModel;
    }

    public List<R> getObject() {
        return target.getObject();
    }

    /**
     * Casts the list of R objects to a list of SRecordInstance, by way of a raw list.
     *
     * @return A view of this list unbound from its type.
     */
    @SuppressWarnings("unchecked")
    public List<SRecordInstance> getObjectAsRecordList() {
        return (List<SRecordInstance>) (List) getObject();
    }

    public void setObject(List<R> object) {
        target.setObject(object);
    }

    /**
     * Binds a single field explicitly, bypassing the component-id lookup done during inheritance.
     */
    public IModel bind(SFieldMeta field) {
        return new InheritedCompoundRecordModel(field);
    }

    public IWrapModel<Object> wrapOnInheritance(Component component) {
        SFieldMeta field = null;
        if (component instanceof IRecordFieldComponent) {
            field = ((IRecordFieldComponent) component).getFieldMeta();
        } else {
            // Without a field-aware component, the component id is taken as the field name and
            // looked up in each record's meta in list order.
            List<SRecordInstance> records = getObjectAsRecordList();

            for (SRecordInstance rec : records) {
                SFieldMeta probe = rec.getMeta().getField(component.getId());
                if (probe != null) {
                    // The first record with a matching field wins
                    field = probe;
                    break;
                }
            }
        }

        // A component that matches no record's field fails here at inheritance time, not later on
        // its first read or write.
        if (field == null) {
            throw new WicketRuntimeException("Unable to inherit CompoundRecordModel," +
                    " no matching field for component: " + component);
        }

        return new InheritedCompoundRecordModel(field);
    }

    private class InheritedCompoundRecordModel extends FieldModel<Object> implements IWrapModel<Object> {

        private static final long serialVersionUID = 1L;

        public InheritedCompoundRecordModel(SFieldMeta field) {
            super(CompoundRecordModel.this, field);
        }

        public IModel<?> getWrappedModel() {
            return CompoundRecordModel.this;
        }

        @Override
        public SRecordInstance getRecord() {

            List<SRecordInstance> records;
            // target is always an IModel, so the else branch is never taken.
            if (target instanceof IModel) {
                records = (List<SRecordInstance>) (List) ((IModel<List<R>>) target).getObject();
            } else {
                records = (List<SRecordInstance>) target;
            }
            // The record is chosen by meta equality, so with two records of the same meta only the
            // first one is ever read or written.
            if (records != null) {
                SRecordMeta<?> meta = super.getField().getRecordMeta();
                for (int i = 0; i < records.size(); i++) {
                    SRecordInstance rec = records.get(i);
                    if (rec.getMeta().equals(meta)) {
                        return rec;
                    }
                }
            }
            // A null record makes FieldModel.getObject return null, so fields missing from every
            // record read as empty.
            return null;
        }
    }

    public void detach() {
        target.detach();
    }

    public IModel<?> getChainedModel() {
        return target;
    }

    @SuppressWarnings("unchecked")
    public void setChainedModel(IModel<?> model) {
        this.target = (IModel<List<R>>) model;
    }
}
