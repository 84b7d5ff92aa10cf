/*
 * Holds a handle to a native array of servers and forwards size, add and indexed lookup to native
 * methods. An array made by makeNewServerArray owns its native storage and frees it in delete,
 * while every Server returned by getAt is a non-owning wrapper.
 */
package com.weldarex.iec61850;

public class ServerArray {
    /** transient handle to the C type defined by the generated SWIG wrapper */
    private transient long swigCPtr;

    /** protected constructor to be used by the SWIG wrapper */
    protected ServerArray(final long cPtr, final boolean cMemoryOwn) {
        this.swigCMemOwn = cMemoryOwn;
        this.swigCPtr = cPtr;
    }

    protected static long getCPtr(final ServerArray obj) {
        return obj == null ? 0 : obj.swigCPtr;
    }

    @Override
    protected void finalize() {
        delete();
    }

    public synchronized void delete() {
        if (this.swigCPtr != 0) {
            if (this.swigCMemOwn) {
                // Ownership is cleared first, so a repeated delete, including one from the
                // finalizer, skips the native free.
                this.swigCMemOwn = false;
                TMW61850NativeJNI.delete_ServerArray(this.swigCPtr);
            }
            this.swigCPtr = 0;
        }
    }

    protected transient boolean swigCMemOwn;

    public long getSize() {
        return TMW61850NativeJNI.ServerArray_getSize(this.swigCPtr, this);
    }

    public static ServerArray makeNewServerArray() {
        final long cPtr = TMW61850NativeJNI.ServerArray_makeNewServerArray();
        // Owned by the returned wrapper; null when the native call returns zero.
        return cPtr == 0 ? null : new ServerArray(cPtr, true);
    }

    public void add(final Server ds) {
        // A null server is passed as handle 0.
        TMW61850NativeJNI.ServerArray_add(this.swigCPtr, this, Server.getCPtr(ds), ds);
    }

    public Server getAt(final int i) {
        final long cPtr = TMW61850NativeJNI.ServerArray_getAt(this.swigCPtr, this, i);
        // Each call yields a new non-owning Server, so deleting it never frees the element.
        return (cPtr == 0) ? null : new Server(cPtr, false);
    }

}
