package com.garvozo.ignition.gateway.web.models;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.wicket.WicketRuntimeException;
import org.apache.wicket.model.IModel;

import fenmevik.dataset.SDataSet;
import fenmevik.dataset.SRecordInstance;

/**
 * A model which holds a simple collection of records.
 */
public class DirectRecordCollectionModel<R extends SRecordInstance> implements IModel<Collection<R>>, Externalizable {

    private static final long serialVersionUID = 1L;

    Collection<R> records;

    public DirectRecordCollectionModel() {
    }

    /**
     * A null collection becomes an empty list, so getObject never returns null unless setObject
     * sets it to null.
     */
    public DirectRecordCollectionModel(Collection<R> records) {
        if (records == null) {
            records = new ArrayList<R>(0);
        }

        SDataSet dataset = null;
        // All records must share one dataset, checked by identity; mixing datasets throws.
        for (SRecordInstance rec : records) {
            if (dataset == null) {
                dataset = rec.getDataSet();
            } else if (dataset != rec.getDataSet()) {
                throw new WicketRuntimeException("Persisted records must be part of the same dataset.");
            }
        }

        this.records = records;
    }

    public Collection<R> getObject() {
        return records;
    }

    /**
     * Values passed here skip the constructor's same-dataset check.
     */
    public void setObject(Collection<R> object) {
        this.records = object;
    }

    public void detach() {
    }

    @SuppressWarnings("unchecked")
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // The dataset is written first but not used here
        in.readObject();
        // The cast is to Collection so any collection type that was written can be read back; generics
        // erasure means the element type is not checked here.
        records = (Collection<R>) in.readObject();
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        // The dataset is written ahead of the records, so the records' dataset is serialized
        // first; readExternal must read the same two objects in this order.
        if (records != null && records.size() > 0) {
            out.writeObject(records.iterator().next().getDataSet());
        } else {
            out.writeObject(null);
        }
        out.writeObject(records);
    }

}
