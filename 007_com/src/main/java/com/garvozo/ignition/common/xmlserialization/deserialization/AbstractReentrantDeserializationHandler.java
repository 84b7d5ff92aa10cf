/*
 * Keeps the handler's current object and reference id in per-thread storage, so one handler
 * instance can serve several threads parsing at the same time. A thread's reference id reads as -1
 * until that thread sets one.
 */
package com.garvozo.ignition.common.xmlserialization.deserialization;

public abstract class AbstractReentrantDeserializationHandler extends AbstractDeserializationHandler {

    protected ThreadLocal<Object> objectTL = new ThreadLocal<>();
    protected ThreadLocal<Integer> refTL = new ThreadLocal<Integer>() {
        @Override
        protected Integer initialValue() {
            return -1;
        }
    };

    @Override
    public Object getObject() {
        return objectTL.get();
    }

    @Override
    protected void setObject(Object value) {
        objectTL.set(value);
    }

    @Override
    public int getRefId() {
        return refTL.get();
    }

    @Override
    public void setRefId(int id) {
        refTL.set(id);
    }
}
