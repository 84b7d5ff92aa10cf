/*
 * Holds a handle to a native array of control points, forwarding size, add and indexed lookup to
 * native methods. Only arrays made by makeNewServerControlPointArray own their native storage; the
 * one Server.GetControlsEx returns does not, and elements from getAt never own theirs.
 */
package com.weldarex.iec61850;

public class ServerControlPointArray {
    /** transient handle to the C type defined by the generated SWIG wrapper */
    private transient long swigCPtr;

    /** protected constructor to be used by the SWIG wrapper */
    protected ServerControlPointArray(final long cPtr, final boolean cMemoryOwn) {
        this.swigCMemOwn = cMemoryOwn;
        this.swigCPtr = cPtr;
    }

    protected static long getCPtr(final ServerControlPointArray obj) {
        return obj == null ? 0 : obj.swigCPtr;
    }

    @Override
    protected void finalize() {
        delete();
    }

    public synchronized void delete() {
        if (this.swigCPtr != 0) {
            if (this.swigCMemOwn) {
                // Ownership is cleared before the native free, so a repeated delete or a later
                // finalizer skips it.
                this.swigCMemOwn = false;
                TMW61850NativeJNI.delete_ServerControlPointArray(this.swigCPtr);
            }
            this.swigCPtr = 0;
        }
    }

    protected transient boolean swigCMemOwn;

    public long getSize() {
        // Returned as a long, so callers indexing with int compare across widths.
        return TMW61850NativeJNI.ServerControlPointArray_getSize(this.swigCPtr, this);
    }

    public static ServerControlPointArray makeNewServerControlPointArray() {
        final long cPtr = TMW61850NativeJNI.ServerControlPointArray_makeNewServerControlPointArray();
        // The new array is owned, so delete or the finalizer frees it; null when the native call
        // returns zero.
        return cPtr == 0 ? null : new ServerControlPointArray(cPtr, true);
    }

    public void add(final ServerControlPoint ds) {
        // The point's handle and the Java object are both passed; a null point is sent as handle
        // 0.
        TMW61850NativeJNI.ServerControlPointArray_add(this.swigCPtr, this, ServerControlPoint.getCPtr(ds), ds);
    }

    public ServerControlPoint getAt(final int i) {
        final long cPtr = TMW61850NativeJNI.ServerControlPointArray_getAt(this.swigCPtr, this, i);
        // Each call yields a new non-owning ServerControlPoint, so deleting it never frees the
        // element.
        return cPtr == 0 ? null : new ServerControlPoint(cPtr, false);
    }

}
