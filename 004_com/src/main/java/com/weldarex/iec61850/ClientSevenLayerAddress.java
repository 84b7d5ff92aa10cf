/*
 * Wraps a natively allocated address record holding server-side and client-side selector, title,
 * qualifier and invoke-ID fields plus an inclusion bit mask. Each field has a getter and setter
 * that forwards the stored native pointer to TMW61850NativeJNI. The wrapper frees the native
 * record only if it was built as its owner; delete, called directly or from finalize, releases it
 * at most once and then zeroes the pointer. Inclusion lists the single mask bits, and SetInclusion
 * hands a mask down as a long.
 */
package com.weldarex.iec61850;

/**
 * Encapsulates 7 layer elements of {@link Feature_ConnectionClient}.
 *
 * These fields are used in {@link Connect}, when establishing an association with an IEC61850 server.
 */
public class ClientSevenLayerAddress {
  /**
   * Address of the native record; delete sets it to 0, after which every accessor passes 0 to the
   * native layer.
   */
  private transient long swigCPtr;
  /**
   * True only while this wrapper must free the native record; delete clears it before freeing so
   * the record is released at most once.
   */
  protected transient boolean swigCMemOwn;

  /**
   * cMemoryOwn decides whether delete will call delete_ClientSevenLayerAddress on cPtr; with false
   * the wrapper only borrows the record.
   */
  protected ClientSevenLayerAddress(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Returns 0 for a null wrapper, so a null object reaches native methods as a zero pointer.
   */
  protected static long getCPtr(ClientSevenLayerAddress obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Lets garbage collection free an owned record that was never deleted explicitly; on an already
   * deleted object the call does nothing because swigCPtr is 0.
   */
  @Override
  protected void finalize() {
    delete();
  }

  /**
   * Synchronized so two calls, including one from the finalizer, cannot both see a nonzero owned
   * pointer and free it twice.
   */
  public synchronized void delete() {
    if(swigCPtr != 0) {
      if(swigCMemOwn) {
        swigCMemOwn = false;
        TMW61850NativeJNI.delete_ClientSevenLayerAddress(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Single-bit flags for the inclusion mask: 0x0002 to 0x0040 are the calling elements and 0x0100
   * to 0x2000 the called elements, so a mask is built by OR-ing swigValue() results.
   */
  public enum Inclusion {
    INCLUDE_S_SEL_CALLING(0x0002),
    INCLUDE_P_SEL_CALLING(0x0004),
    INCLUDE_AP_TTL_CALLING(0x0008),
    INCLUDE_AE_QUA_CALLING(0x0010),
    INCLUDE_AP_INV_CALLING(0x0020),
    INCLUDE_AE_INV_CALLING(0x0040),
    INCLUDE_S_SEL_CALLED(0x0100),
    INCLUDE_P_SEL_CALLED(0x0200),
    INCLUDE_AP_TTL_CALLED(0x0400),
    INCLUDE_AE_QUA_CALLED(0x0800),
    INCLUDE_AP_INV_CALLED(0x1000),
    INCLUDE_AE_INV_CALLED(0x2000),
    ;

    public final int swigValue() {
      return swigValue;
    }

    /**
     * Maps one flag value back to its constant. The index shortcut never fits these flags: for
     * 0x0002 it checks swigValues[2], which holds 0x0008, so the loop finds INCLUDE_S_SEL_CALLING
     * instead. A combined mask such as 0x0006 matches no constant and throws
     * IllegalArgumentException.
     */
    public static Inclusion swigToEnum(int swigValue) {
      Inclusion[] swigValues = Inclusion.class.getEnumConstants();
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (Inclusion swigEnum : swigValues)
        if (swigEnum.swigValue == swigValue)
          return swigEnum;
      throw new IllegalArgumentException("No enum " + Inclusion.class + " with value " + swigValue);
    }

    @SuppressWarnings("unused")
    private Inclusion() {
      this.swigValue = SwigNext.next++;
    }

    /**
     * Every constant uses this constructor; moving SwigNext.next past the given value only matters
     * to a later constant declared without a value.
     */
    @SuppressWarnings("unused")
    private Inclusion(int swigValue) {
      this.swigValue = swigValue;
      SwigNext.next = swigValue+1;
    }

    @SuppressWarnings("unused")
    private Inclusion(Inclusion swigEnum) {
      this.swigValue = swigEnum.swigValue;
      SwigNext.next = this.swigValue+1;
    }

    private final int swigValue;

    private static class SwigNext {
      private static int next = 0;
    }

  }

  /**
   * Sets which of the 7 layer elements you would like to include in the Association's Initiate request.
   *
   * Clients must always include the "Called" elements in the request.  {@link Inclusion#INCLUDE_S_SEL_CALLED},
   * {@link Inclusion#INCLUDE_P_SEL_CALLED}, {@link Inclusion#INCLUDE_AP_TTL_CALLED}, {@link Inclusion#INCLUDE_AP_INV_CALLED},
   * and {@link Inclusion#INCLUDE_AE_INV_CALLED}.  They can not be removed to ensure they are set correctly during
   * the call to {@link Connect}.  Only the "calling" aspects can be set.
   *
   * @param inclusion An Inclusion enum value representing a 7 layer element which will be included in an Initiate Request
   */
  public void SetInclusion(int inclusion) {
    // Widens the int mask to long before handing it to the native setter; GetInclusion likewise
    // returns the mask as a long.
    SetInclusionEx(inclusion);
  }

  /**
   * Resets the native record through the library; the Java wrapper keeps its pointer and ownership
   * flag.
   */
  public void Clear() {
    TMW61850NativeJNI.ClientSevenLayerAddress_Clear(swigCPtr, this);
  }

  private void SetInclusionEx(long inclusion) {
    TMW61850NativeJNI.ClientSevenLayerAddress_SetInclusionEx(swigCPtr, this, inclusion);
  }

  public long GetInclusion() {
    return TMW61850NativeJNI.ClientSevenLayerAddress_GetInclusion(swigCPtr, this);
  }

  /**
   * Server-side accessors: each getter or setter reads or writes one field of the native record
   * through swigCPtr, and no copy is kept on the Java side.
   */
  public String GetServerAPTitle() {
    return TMW61850NativeJNI.ClientSevenLayerAddress_GetServerAPTitle(swigCPtr, this);
  }

  public void SetServerAPTitle(String apTitle) {
    TMW61850NativeJNI.ClientSevenLayerAddress_SetServerAPTitle(swigCPtr, this, apTitle);
  }

  public int GetServerAPInvokeID() {
    return TMW61850NativeJNI.ClientSevenLayerAddress_GetServerAPInvokeID(swigCPtr, this);
  }

  public void SetServerAPInvokeID(int invokeID) {
    TMW61850NativeJNI.ClientSevenLayerAddress_SetServerAPInvokeID(swigCPtr, this, invokeID);
  }

  public int GetServerAEInvokeID() {
    return TMW61850NativeJNI.ClientSevenLayerAddress_GetServerAEInvokeID(swigCPtr, this);
  }

  public void SetServerAEInvokeID(int invokeID) {
    TMW61850NativeJNI.ClientSevenLayerAddress_SetServerAEInvokeID(swigCPtr, this, invokeID);
  }

  public int GetServerAEQual() {
    return TMW61850NativeJNI.ClientSevenLayerAddress_GetServerAEQual(swigCPtr, this);
  }

  public void SetServerAEQual(int aeQual) {
    TMW61850NativeJNI.ClientSevenLayerAddress_SetServerAEQual(swigCPtr, this, aeQual);
  }

  public String GetServerTSel() {
    return TMW61850NativeJNI.ClientSevenLayerAddress_GetServerTSel(swigCPtr, this);
  }

  public void SetServerTSel(String tSelServer) {
    TMW61850NativeJNI.ClientSevenLayerAddress_SetServerTSel(swigCPtr, this, tSelServer);
  }

  public String GetServerPSel() {
    return TMW61850NativeJNI.ClientSevenLayerAddress_GetServerPSel(swigCPtr, this);
  }

  public void SetServerPSel(String pSelServer) {
    TMW61850NativeJNI.ClientSevenLayerAddress_SetServerPSel(swigCPtr, this, pSelServer);
  }

  public String GetServerSSel() {
    return TMW61850NativeJNI.ClientSevenLayerAddress_GetServerSSel(swigCPtr, this);
  }

  public void SetServerSSel(String sSelServer) {
    TMW61850NativeJNI.ClientSevenLayerAddress_SetServerSSel(swigCPtr, this, sSelServer);
  }

  /**
   * Client-side accessors follow the same pattern as the server ones, one native call per get or
   * set.
   */
  public String GetClientTSel() {
    return TMW61850NativeJNI.ClientSevenLayerAddress_GetClientTSel(swigCPtr, this);
  }

  public void SetClientTSel(String tSelClient) {
    TMW61850NativeJNI.ClientSevenLayerAddress_SetClientTSel(swigCPtr, this, tSelClient);
  }

  public String GetClientPSel() {
    return TMW61850NativeJNI.ClientSevenLayerAddress_GetClientPSel(swigCPtr, this);
  }

  public void SetClientPSel(String pSelClient) {
    TMW61850NativeJNI.ClientSevenLayerAddress_SetClientPSel(swigCPtr, this, pSelClient);
  }

  public String GetClientSSel() {
    return TMW61850NativeJNI.ClientSevenLayerAddress_GetClientSSel(swigCPtr, this);
  }

  public void SetClientSSel(String sSelClient) {
    TMW61850NativeJNI.ClientSevenLayerAddress_SetClientSSel(swigCPtr, this, sSelClient);
  }

  public int GetClientAPInvokeID() {
    return TMW61850NativeJNI.ClientSevenLayerAddress_GetClientAPInvokeID(swigCPtr, this);
  }

  public void SetClientAPInvokeID(int invokeID) {
    TMW61850NativeJNI.ClientSevenLayerAddress_SetClientAPInvokeID(swigCPtr, this, invokeID);
  }

  public int GetClientAEInvokeID() {
    return TMW61850NativeJNI.ClientSevenLayerAddress_GetClientAEInvokeID(swigCPtr, this);
  }

  public void SetClientAEInvokeID(int invokeID) {
    TMW61850NativeJNI.ClientSevenLayerAddress_SetClientAEInvokeID(swigCPtr, this, invokeID);
  }

  public int GetClientAEQual() {
    return TMW61850NativeJNI.ClientSevenLayerAddress_GetClientAEQual(swigCPtr, this);
  }

  public void SetClientAEQual(int aeQual) {
    TMW61850NativeJNI.ClientSevenLayerAddress_SetClientAEQual(swigCPtr, this, aeQual);
  }

  public String GetClientAPTitle() {
    return TMW61850NativeJNI.ClientSevenLayerAddress_GetClientAPTitle(swigCPtr, this);
  }

  public void SetClientAPTitle(String apTitle) {
    TMW61850NativeJNI.ClientSevenLayerAddress_SetClientAPTitle(swigCPtr, this, apTitle);
  }

}
