/*
 * Exposes the settings of a native server configuration through getters and setters that each
 * forward one value to a native call using the stored handle. No setting is stored on the Java
 * side; every accessor reaches the native object through the handle. Nested settings objects come
 * back as non-owning wrappers, and the authentication mechanism crosses as an int converted
 * through AuthMechanism. Server.GetConfiguration creates this wrapper without ownership, so delete
 * on that instance only clears the handle.
 */
package com.weldarex.iec61850;

public class ServerConfiguration {
    /** transient handle to the C type defined by the generated SWIG wrapper */
    private transient long swigCPtr;

    /** protected constructor to be used by the SWIG wrapper */
    protected ServerConfiguration(final long cPtr, final boolean cMemoryOwn) {
        // The flag decides whether delete frees the native configuration or only drops the handle.
        this.swigCMemOwn = cMemoryOwn;
        this.swigCPtr = cPtr;
    }

    protected static long getCPtr(final ServerConfiguration obj) {
        return obj == null ? 0 : obj.swigCPtr;
    }

    @Override
    protected void finalize() {
        delete();
    }

    public synchronized void delete() {
        if (this.swigCPtr != 0) {
            // Only an owning wrapper frees the native configuration; one returned by
            // Server.GetConfiguration just clears its handle.
            if (this.swigCMemOwn) {
                this.swigCMemOwn = false;
                TMW61850NativeJNI.delete_ServerConfiguration(this.swigCPtr);
            }
            this.swigCPtr = 0;
        }
    }

    /**
     * True only while this wrapper is responsible for freeing the native object; delete clears it
     * before freeing.
     */
    protected transient boolean swigCMemOwn;

    public String GetSCLFileName() {
        return TMW61850NativeJNI.ServerConfiguration_GetSCLFileName(this.swigCPtr, this);
    }

    public String GetServerIEDName() {
        return TMW61850NativeJNI.ServerConfiguration_GetServerIEDName(this.swigCPtr, this);
    }

    public String GetClientIEDName() {
        return TMW61850NativeJNI.ServerConfiguration_GetClientIEDName(this.swigCPtr, this);
    }

    public String GetName() {
        return TMW61850NativeJNI.ServerConfiguration_GetName(this.swigCPtr, this);
    }

    public void SetName(final String name) {
        TMW61850NativeJNI.ServerConfiguration_SetName(this.swigCPtr, this, name);
    }

    public boolean GetIsMultiPlex() {
        return TMW61850NativeJNI.ServerConfiguration_GetIsMultiPlex(this.swigCPtr, this);
    }

    public void SetIsMultiPlex(final boolean isMultiPlex) {
        TMW61850NativeJNI.ServerConfiguration_SetIsMultiPlex(this.swigCPtr, this, isMultiPlex);
    }

    public boolean GetAutomaticSubstitution() {
        return TMW61850NativeJNI.ServerConfiguration_GetAutomaticSubstitution(this.swigCPtr, this);
    }

    public void SetAutomaticSubstitution(final boolean enable) {
        TMW61850NativeJNI.ServerConfiguration_SetAutomaticSubstitution(this.swigCPtr, this, enable);
    }

    public boolean GetAutomaticTimeStampUpdate() {
        return TMW61850NativeJNI.ServerConfiguration_GetAutomaticTimeStampUpdate(this.swigCPtr, this);
    }

    public void SetAutomaticTimeStampUpdate(final boolean enable) {
        TMW61850NativeJNI.ServerConfiguration_SetAutomaticTimeStampUpdate(this.swigCPtr, this, enable);
    }

    public boolean GetAutomaticQuality() {
        return TMW61850NativeJNI.ServerConfiguration_GetAutomaticQuality(this.swigCPtr, this);
    }

    public void SetAutomaticQuality(final boolean enable) {
        TMW61850NativeJNI.ServerConfiguration_SetAutomaticQuality(this.swigCPtr, this, enable);
    }

    public boolean GetIgnoreSCLIEDServicesSettings() {
        return TMW61850NativeJNI.ServerConfiguration_GetIgnoreSCLIEDServicesSettings(this.swigCPtr, this);
    }

    public void SetIgnoreSCLIEDServicesSettings(final boolean ignoreSCLIEDServicesSettings) {
        TMW61850NativeJNI.ServerConfiguration_SetIgnoreSCLIEDServicesSettings(this.swigCPtr, this, ignoreSCLIEDServicesSettings);
    }

    public boolean GetIgnoreSCLIEDControlBlockSettings() {
        return TMW61850NativeJNI.ServerConfiguration_GetIgnoreSCLIEDControlBlockSettings(this.swigCPtr, this);
    }

    public void SetIgnoreSCLIEDControlBlockSettings(final boolean ignoreSClIEDControlBlockSettings) {
        TMW61850NativeJNI.ServerConfiguration_SetIgnoreSCLIEDControlBlockSettings(this.swigCPtr, this, ignoreSClIEDControlBlockSettings);
    }

    public boolean GetMapTimeStampsToSubVal() {
        return TMW61850NativeJNI.ServerConfiguration_GetMapTimeStampsToSubVal(this.swigCPtr, this);
    }

    public void SetMapTimeStampsToSubVal(final boolean mapTimestampToSubVal) {
        TMW61850NativeJNI.ServerConfiguration_SetMapTimeStampsToSubVal(this.swigCPtr, this, mapTimestampToSubVal);
    }

    public void GetReadOnlyFCs(final StringArray readOnlyFcs) {
        // Returns nothing, so the only output path is the StringArray passed in, which the caller
        // creates and keeps ownership of; a null array is sent as handle 0.
        TMW61850NativeJNI.ServerConfiguration_GetReadOnlyFCs(this.swigCPtr, this, StringArray.getCPtr(readOnlyFcs), readOnlyFcs);
    }

    public boolean IsReadOnlyFC(final String fc) {
        // Checks a single functional-constraint string, where GetReadOnlyFCs returns the whole set
        // through an array.
        return TMW61850NativeJNI.ServerConfiguration_IsReadOnlyFC(this.swigCPtr, this, fc);
    }

    public String GetLocalIPAddress() {
        return TMW61850NativeJNI.ServerConfiguration_GetLocalIPAddress(this.swigCPtr, this);
    }

    public void SetLocalIPAddress(final String ipAddress) {
        TMW61850NativeJNI.ServerConfiguration_SetLocalIPAddress(this.swigCPtr, this, ipAddress);
    }

    public int GetListenPort() {
        // The port is a Java int with no range check here; values outside 0 to 65535 reach the
        // native side unchanged.
        return TMW61850NativeJNI.ServerConfiguration_GetListenPort(this.swigCPtr, this);
    }

    public void SetListenPort(final int port) {
        TMW61850NativeJNI.ServerConfiguration_SetListenPort(this.swigCPtr, this, port);
    }

    public ServerMMSConfig GetMMSConfig() {
        final long cPtr = TMW61850NativeJNI.ServerConfiguration_GetMMSConfig(this.swigCPtr, this);
        // Each call wraps the nested configuration without ownership, so deleting the returned
        // object leaves the native settings in place; null when the native side returns zero.
        return cPtr == 0 ? null : new ServerMMSConfig(cPtr, false);
    }

    public ServerSevenLayerAddress GetSevenLayerAddress() {
        final long cPtr = TMW61850NativeJNI.ServerConfiguration_GetSevenLayerAddress(this.swigCPtr, this);
        // Same non-owning pattern as GetMMSConfig.
        return cPtr == 0 ? null : new ServerSevenLayerAddress(cPtr, false);
    }

    public EthernetAdapterConfig GetEthernetAdapterConfig() {
        final long cPtr = TMW61850NativeJNI.ServerConfiguration_GetEthernetAdapterConfig(this.swigCPtr, this);
        // Same non-owning pattern as GetMMSConfig.
        return cPtr == 0 ? null : new EthernetAdapterConfig(cPtr, false);
    }

    public AuthMechanism GetAuthMechanism() {
        // The native int is mapped back to a constant through AuthMechanism.swigToEnum.
        return AuthMechanism.swigToEnum(TMW61850NativeJNI.ServerConfiguration_GetAuthMechanism(this.swigCPtr, this));
    }

    public void SetAuthMechanism(final AuthMechanism authM) {
        // A null authM throws NullPointerException from swigValue() before any native call.
        TMW61850NativeJNI.ServerConfiguration_SetAuthMechanism(this.swigCPtr, this, authM.swigValue());
    }

    public String GetAuthPassword() {
        return TMW61850NativeJNI.ServerConfiguration_GetAuthPassword(this.swigCPtr, this);
    }

    public void SetAuthPassword(final String password) {
        // The password crosses as a plain String in both directions.
        TMW61850NativeJNI.ServerConfiguration_SetAuthPassword(this.swigCPtr, this, password);
    }

}
