/*
 * Wraps a replaceable ResultNode and forwards every call to it, the list links included, so the
 * wrapper's place in the ordered list is held by its delegate's links. Until a real delegate is
 * set, the name-only constructor uses an ErroredResultNode with Bad_NotFound quality and Integer
 * type.
 */
package com.garvozo.ignition.gateway.sqltags.history.query.columns;

import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;

public class DelegatingResultNode implements ResultNode {

    ResultNode delegate;

    public DelegatingResultNode(String name) {
        delegate = new ErroredResultNode(name, DataTypeClass.Integer, QualityCode.Bad_NotFound);
    }

    public DelegatingResultNode(ResultNode delegate) {
        this.delegate = delegate;
    }


    /**
     * The new delegate takes over the old one's previous and next links, and the wrapper is then
     * re-sorted by the new delegate's available time; the neighbours' own links are not changed
     * here.
     */
    public void setDelegate(ResultNode delegate) {
        ResultNode prevDel = this.delegate;
        this.delegate = delegate;
        if(prevDel != null) {
            this.delegate.setPrevious(prevDel.getPrevious());
            this.delegate.setNext(prevDel.getNext());
        }
        AbstractResultNode.sortNode(this);
    }

    public ResultNode getDelegate() {
        return delegate;
    }

    @Override
    public DataTypeClass getDataType() {
        return delegate.getDataType();
    }

    @Override
    public String getName() {
        return delegate.getName();
    }

    @Override
    public Object getValue(long blockId, int level) {
        return delegate.getValue(blockId, level);
    }

    @Override
    public QualityCode getQuality() {
        return delegate.getQuality();
    }

    @Override
    public boolean hasMore() {
        return delegate.hasMore();
    }

    @Override
    public boolean wasValueInterpolated() {
        return delegate.wasValueInterpolated();
    }

    @Override
    public long maxAvailableTime() {
        return delegate.maxAvailableTime();
    }

    @Override
    public void markCompleted(long time) {
        delegate.markCompleted(time);
    }

    @Override
    public ResultNode getNext() {
        return delegate.getNext();
    }

    @Override
    public void setNext(ResultNode node) {
        delegate.setNext(node);
    }

    @Override
    public ResultNode getPrevious() {
        return delegate.getPrevious();
    }

    @Override
    public void setPrevious(ResultNode node) {
        delegate.setPrevious(node);
    }
}
