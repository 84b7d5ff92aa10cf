/*
 * Holds a list of records and, at construction, checks that every record reports the same dataset
 * object. Serialization writes the first record's dataset, or null, before the list itself, and
 * reading skips that first object and restores only the list.
 */
package com.garvozo.ignition.gateway.web.models;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

import org.apache.wicket.WicketRuntimeException;
import org.apache.wicket.model.IModel;

import fenmevik.dataset.SDataSet;
import fenmevik.dataset.SRecordInstance;

/**
 * A model which holds a simple list of records, all of which must belong to the same DataSet.
 */
public class DirectRecordListModel<R extends SRecordInstance> implements IModel<List<R>>, Externalizable {
    private static final long serialVersionUID = 1L;

    List<R> records;

    public DirectRecordListModel() {
    }

    /**
     * A null list is replaced by an empty one, and datasets are compared by reference, not with
     * equals.
     */
    public DirectRecordListModel(List<R> records) {
        if (records == null) {
            records = new ArrayList<R>(0);
        }

        SDataSet dataset = null;
        for (SRecordInstance rec : records) {
            if (dataset == null) {
                dataset = rec.getDataSet();
            } else if (dataset != rec.getDataSet()) {
                throw new WicketRuntimeException("Persisted records must be part of the same dataset.");
            }
        }

        this.records = records;
    }

    public List<R> getObject() {
        return records;
    }

    /**
     * Lists set here skip the same-dataset check.
     */
    public void setObject(List<R> object) {
        this.records = object;
    }

    public void detach() {
    }

    @SuppressWarnings("unchecked")
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // The dataset is written first but not used here
        in.readObject();
        records = (List<R>) in.readObject();
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        // An empty or null list writes a null dataset, so readExternal always finds two objects.
        if (records != null && records.size() > 0) {
            out.writeObject(records.get(0).getDataSet());
        } else {
            out.writeObject(null);
        }
        out.writeObject(records);
    }
}
