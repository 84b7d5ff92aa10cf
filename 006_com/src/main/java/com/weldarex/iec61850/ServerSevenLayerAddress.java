/*
 * Wraps a native seven-layer server address record behind a Java object that holds only a pointer
 * and an ownership flag. Each getter and setter passes that pointer and this object to a
 * TMW61850NativeJNI function, so the selector, invoke-ID, AE qualifier and AP title values live on
 * the native side. delete() frees the native record at most once, and only when this wrapper owns
 * it; finalize() sends garbage collection through the same path. The nested Inclusion constants
 * are distinct single bits from 0x80 to 0x2000, so they can be ORed into the int that SetInclusion
 * takes.
 */
package com.weldarex.iec61850;

public class ServerSevenLayerAddress {
  /**
   * Address of the native record; 0 means nothing is attached or the record has already been
   * released.
   */
  private transient long swigCPtr;
  /**
   * True only while this wrapper is responsible for freeing the native record in delete().
   */
  protected transient boolean swigCMemOwn;

  protected ServerSevenLayerAddress(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Returns 0 for a null wrapper, so a native call gets a null pointer instead of Java throwing on
   * obj.swigCPtr.
   */
  protected static long getCPtr(ServerSevenLayerAddress obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Synchronized and idempotent: the flag is cleared before the native delete, so a repeated call
   * cannot free the record twice. The pointer is zeroed even for a non-owning wrapper, which is
   * detached without freeing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TMW61850NativeJNI.delete_ServerSevenLayerAddress(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

	/**
	 * The int mask is widened to long for SetInclusionEx, so a negative int arrives sign-extended.
	 * Example: INCLUDE_T_SEL_CALLED | INCLUDE_P_SEL_CALLED = 0x80 | 0x200 = 0x280.
	 */
	public void SetInclusion(int inclusion)
	{
		this.SetInclusionEx(inclusion);
	}

  public void Clear() {
    TMW61850NativeJNI.ServerSevenLayerAddress_Clear(swigCPtr, this);
  }

  private void SetInclusionEx(long inclusion) {
    TMW61850NativeJNI.ServerSevenLayerAddress_SetInclusionEx(swigCPtr, this, inclusion);
  }
	
  public long GetInclusion() {
    return TMW61850NativeJNI.ServerSevenLayerAddress_GetInclusion(swigCPtr, this);
  }

  public String GetServerTSel() {
    return TMW61850NativeJNI.ServerSevenLayerAddress_GetServerTSel(swigCPtr, this);
  }

  public void SetServerTSel(String tSelServer) {
    TMW61850NativeJNI.ServerSevenLayerAddress_SetServerTSel(swigCPtr, this, tSelServer);
  }

  public String GetServerPSel() {
    return TMW61850NativeJNI.ServerSevenLayerAddress_GetServerPSel(swigCPtr, this);
  }

  public void SetServerPSel(String pSelServer) {
    TMW61850NativeJNI.ServerSevenLayerAddress_SetServerPSel(swigCPtr, this, pSelServer);
  }

  public String GetServerSSel() {
    return TMW61850NativeJNI.ServerSevenLayerAddress_GetServerSSel(swigCPtr, this);
  }

  public void SetServerSSel(String sSelServer) {
    TMW61850NativeJNI.ServerSevenLayerAddress_SetServerSSel(swigCPtr, this, sSelServer);
  }

  public int GetServerAPInvokeID() {
    return TMW61850NativeJNI.ServerSevenLayerAddress_GetServerAPInvokeID(swigCPtr, this);
  }

  public void SetServerAPInvokeID(int invokeID) {
    TMW61850NativeJNI.ServerSevenLayerAddress_SetServerAPInvokeID(swigCPtr, this, invokeID);
  }

  public int GetServerAEInvokeID() {
    return TMW61850NativeJNI.ServerSevenLayerAddress_GetServerAEInvokeID(swigCPtr, this);
  }

  public void SetServerAEInvokeID(int invokeID) {
    TMW61850NativeJNI.ServerSevenLayerAddress_SetServerAEInvokeID(swigCPtr, this, invokeID);
  }

  public int GetServerAEQual() {
    return TMW61850NativeJNI.ServerSevenLayerAddress_GetServerAEQual(swigCPtr, this);
  }

  public void SetServerAEQual(int aeQual) {
    TMW61850NativeJNI.ServerSevenLayerAddress_SetServerAEQual(swigCPtr, this, aeQual);
  }

  public String GetServerAPTitle() {
    return TMW61850NativeJNI.ServerSevenLayerAddress_GetServerAPTitle(swigCPtr, this);
  }

  public void SetServerAPTitle(String apTitle) {
    TMW61850NativeJNI.ServerSevenLayerAddress_SetServerAPTitle(swigCPtr, this, apTitle);
  }


	public enum Inclusion 
	{
		INCLUDE_T_SEL_CALLED (0x80),
		INCLUDE_S_SEL_CALLED (0x100),
		INCLUDE_P_SEL_CALLED (0x200),
		INCLUDE_AP_TTL_CALLED (0x400),
		INCLUDE_AE_QUA_CALLED (0x800),
		INCLUDE_AP_INV_CALLED (0x1000),
		INCLUDE_AE_INV_CALLED (0x2000);

		
		public final int swigValue() {
			return swigValue;
		}

		/**
		 * Every Inclusion value is larger than the constant count of 7, so the index shortcut
		 * never matches and lookup falls to the linear scan. For example, 0x800 returns
		 * INCLUDE_AE_QUA_CALLED, and an unlisted value throws IllegalArgumentException.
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

		/**
		 * The running counter sits in a nested holder because an enum constructor cannot read the
		 * enum's own non-constant static fields.
		 */
		private static class SwigNext {
			private static int next = 0;
		}
	}
}
