/*
 * Represents one controllable point of a native server and forwards each query or action to a
 * native call through its handle. Accessors return the controlled node, the status point and the
 * SBO, Oper and Cancel attributes as non-owning wrappers built anew on each call, and enum results
 * are converted from native ints. GetFullName turns the native out-parameter call into a plain
 * return value by passing a one-element array. Points reached through Server.GetControls do not
 * own native memory, so delete on them only clears the handle.
 */
package com.weldarex.iec61850;

public class ServerControlPoint {
    /** transient handle to the C type defined by the generated SWIG wrapper */
    private transient long swigCPtr;

    /** protected constructor to be used by the SWIG wrapper */
    protected ServerControlPoint(final long cPtr, final boolean cMemoryOwn) {
        this.swigCMemOwn = cMemoryOwn;
        this.swigCPtr = cPtr;
    }

    protected static long getCPtr(final ServerControlPoint obj) {
        return obj == null ? 0 : obj.swigCPtr;
    }

    @Override
    protected void finalize() {
        delete();
    }

    public synchronized void delete() {
        if (this.swigCPtr != 0) {
            // Only owning wrappers free the native point; ownership is cleared first so a second
            // delete, or the finalizer after an explicit one, does nothing.
            if (this.swigCMemOwn) {
                this.swigCMemOwn = false;
                TMW61850NativeJNI.delete_ServerControlPoint(this.swigCPtr);
            }
            this.swigCPtr = 0;
        }
    }

    protected transient boolean swigCMemOwn;

    public String GetFullName() {
        // The one-element array acts as an out parameter: the native call writes slot 0, and if it
        // does not, null is returned because new array slots start as null.
        final String[] fullName = new String[1];
        // The String that GetFullNameEx returns is ignored; only the array slot is used.
        GetFullNameEx(fullName);
        return fullName[0];
    }

    public Node GetControlledPoint() {
        // The raw pointer goes to CreateNodeType, which builds the Node returned here.
        return TMW61850NativeJNI.CreateNodeType(TMW61850NativeJNI.ServerControlPoint_GetControlledPoint(this.swigCPtr, this));
    }

    public DataAttribute GetStatusPoint() {
        final long cPtr = TMW61850NativeJNI.ServerControlPoint_GetStatusPoint(this.swigCPtr, this);
        // Null when the native side returns zero; otherwise a new non-owning wrapper on every
        // call.
        return cPtr == 0 ? null : new DataAttribute(cPtr, false);
    }

    private String GetFullNameEx(final String[] fullName) {
        return TMW61850NativeJNI.ServerControlPoint_GetFullNameEx(this.swigCPtr, this, fullName);
    }

    public void UpdateStSeld(final boolean bNewValue) {
        TMW61850NativeJNI.ServerControlPoint_UpdateStSeld(this.swigCPtr, this, bNewValue);
    }

    public void DeSelectControl() {
        TMW61850NativeJNI.ServerControlPoint_DeSelectControl(this.swigCPtr, this);
    }

    public boolean IsControlSelected() {
        return TMW61850NativeJNI.ServerControlPoint_IsControlSelected(this.swigCPtr, this);
    }

    public boolean IsControlOperating() {
        return TMW61850NativeJNI.ServerControlPoint_IsControlOperating(this.swigCPtr, this);
    }

    public void OperateFinished() {
        TMW61850NativeJNI.ServerControlPoint_OperateFinished(this.swigCPtr, this);
    }

    public CtlModel GetCtlModel() {
        // The native int is mapped to a constant through CtlModel.swigToEnum.
        return CtlModel.swigToEnum(TMW61850NativeJNI.ServerControlPoint_GetCtlModel(this.swigCPtr, this));
    }

    public SBOClass GetSboClass() {
        return SBOClass.swigToEnum(TMW61850NativeJNI.ServerControlPoint_GetSboClass(this.swigCPtr, this));
    }

    public int GetSBOTimeOut() {
        return TMW61850NativeJNI.ServerControlPoint_GetSBOTimeOut(this.swigCPtr, this);
    }

    public int GetOperTimeOut() {
        return TMW61850NativeJNI.ServerControlPoint_GetOperTimeOut(this.swigCPtr, this);
    }

    public boolean SendCommandTermination(final LastApplError errorCode, final AddCause addCause) {
        // Both enums are sent as their int values; a null errorCode or addCause throws
        // NullPointerException before the native call.
        return TMW61850NativeJNI.ServerControlPoint_SendCommandTermination(this.swigCPtr, this, errorCode.swigValue(), addCause.swigValue());
    }

    public void SendLastApplError(final DataAttribute da, final LastApplError errorCode, final AddCause addCause) {
        // A null da is sent as handle 0, while a null enum argument throws before the native call.
        TMW61850NativeJNI.ServerControlPoint_SendLastApplError(this.swigCPtr, this, DataAttribute.getCPtr(da), da, errorCode.swigValue(), addCause.swigValue());
    }

    public DataAttribute GetSBO() {
        final long cPtr = TMW61850NativeJNI.ServerControlPoint_GetSBO(this.swigCPtr, this);
        // Same non-owning pattern as GetStatusPoint; GetOper, GetCancel and the two value
        // accessors below follow it too.
        return cPtr == 0 ? null : new DataAttribute(cPtr, false);
    }

    public DataAttribute GetOper() {
        final long cPtr = TMW61850NativeJNI.ServerControlPoint_GetOper(this.swigCPtr, this);
        return cPtr == 0 ? null : new DataAttribute(cPtr, false);
    }

    public DataAttribute GetCancel() {
        final long cPtr = TMW61850NativeJNI.ServerControlPoint_GetCancel(this.swigCPtr, this);
        return cPtr == 0 ? null : new DataAttribute(cPtr, false);
    }

    public DataAttribute GetControlValueDA() {
        final long cPtr = TMW61850NativeJNI.ServerControlPoint_GetControlValueDA(this.swigCPtr, this);
        return cPtr == 0 ? null : new DataAttribute(cPtr, false);
    }

    public DataAttribute GetStatusPointValueDA() {
        final long cPtr = TMW61850NativeJNI.ServerControlPoint_GetStatusPointValueDA(this.swigCPtr, this);
        return cPtr == 0 ? null : new DataAttribute(cPtr, false);
    }

    public boolean UpdateControl() {
        return TMW61850NativeJNI.ServerControlPoint_UpdateControl(this.swigCPtr, this);
    }

    /**
     * 1, 2, 4, 8 and 16 are single bits, but swigToEnum maps only exact values, so a combination
     * such as 3 throws IllegalArgumentException.
     */
    public enum ControlUpdateFlags {
        UpdateStatus(1),
        UpdateTimeStamp(2),
        UpdateOrCat(4),
        UpdateOrIdent(8),
        UpdateCtlNum(16);

        public final int swigValue() {
            return this.swigValue;
        }

        public static ControlUpdateFlags swigToEnum(final int swigValue) {
            final ControlUpdateFlags[] swigValues = ControlUpdateFlags.class.getEnumConstants();
            // For 1 the index check passes, but slot 1 holds UpdateTimeStamp with value 2, so the
            // loop finds UpdateStatus at index 0; no constant here takes the fast path because no
            // value equals its position.
            if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue) {
                return swigValues[swigValue];
            }
            for (int i = 0; i < swigValues.length; i++) {
                if (swigValues[i].swigValue == swigValue) {
                    return swigValues[i];
                }
            }
            throw new IllegalArgumentException("No enum " + ControlUpdateFlags.class + " with value " + swigValue);
        }

        private ControlUpdateFlags() {
            this.swigValue = SwigNext.next++;
        }

        private ControlUpdateFlags(final int swigValue) {
            this.swigValue = swigValue;
            // Explicit values reset the counter to value plus one; all five constants here use
            // this constructor.
            SwigNext.next = swigValue + 1;
        }

        private ControlUpdateFlags(final ServerControlPoint.ControlUpdateFlags swigEnum) {
            this.swigValue = swigEnum.swigValue;
            SwigNext.next = this.swigValue + 1;
        }

        private final int swigValue;

        /**
         * A nested holder is used because enum constructors cannot read the enum's own
         * non-constant static fields.
         */
        private static class SwigNext {
            private static int next = 0;
        }
    }

}
