/*
 * Wraps a native object behind a pointer held here and, upcast, in ConnectionBase, and passes that
 * pointer to TMW61850NativeJNI on each instance call. delete() frees the native object only when
 * this wrapper owns it, then lets the base class release its part; finalize() takes the same path.
 * The static helpers read SCL files through native arrays and copy the results into Java lists.
 */
package com.weldarex.iec61850;

import java.util.ArrayList;

public class i61850Base extends ConnectionBase {
  private transient long swigCPtr;

  protected i61850Base(long cPtr, boolean cMemoryOwn) {
    super(TMW61850NativeJNI.i61850Base_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  protected static long getCPtr(i61850Base obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        // Clearing ownership before the free stops a later delete() or finalize() from freeing the
        // same object twice.
        swigCMemOwn = false;
        TMW61850NativeJNI.delete_i61850Base(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.delete();
  }

  public static boolean LoadIEDNamesFromSCL(String fileName, ArrayList<String> clientIEDNames, ArrayList<String> serverIEDNames) {
	  StringArray ca = StringArray.makeNewStringArray();
	  StringArray sa = StringArray.makeNewStringArray();
	  // Names are appended to the caller's lists, keeping any existing entries, whether or not the
	  // load returned true.
	  boolean ret = LoadIEDNamesFromSCLEx(fileName,ca,sa);
	  int i = 0;
	  for(i = 0; i < ca.getSize(); ++i) clientIEDNames.add(ca.getAt(i));
	  for(i = 0; i < sa.getSize(); ++i) serverIEDNames.add(sa.getAt(i));
	  ca.delete();
	  sa.delete();
	  return ret;
  }

  public i61850RootNode Model() {
    long cPtr = TMW61850NativeJNI.i61850Base_Model(swigCPtr, this);
    // The node is wrapped without ownership, so deleting the returned node leaves the native root
    // node alive.
    return (cPtr == 0) ? null : new i61850RootNode(cPtr, false);
  }

  public boolean IsConnectionAliveAndReady() {
    return TMW61850NativeJNI.i61850Base_IsConnectionAliveAndReady(swigCPtr, this);
  }

  public void EnableGOOSELoopback() {
    TMW61850NativeJNI.i61850Base_EnableGOOSELoopback(swigCPtr, this);
  }

  public void DisableGOOSELoopback() {
    TMW61850NativeJNI.i61850Base_DisableGOOSELoopback(swigCPtr, this);
  }

  public boolean IECGooseOpened() {
    return TMW61850NativeJNI.i61850Base_IECGooseOpened(swigCPtr, this);
  }

  private static boolean LoadIEDNamesFromSCLEx(String fileName, StringArray clientIEDNames, StringArray serverIEDNames) {
    return TMW61850NativeJNI.i61850Base_LoadIEDNamesFromSCLEx(fileName, StringArray.getCPtr(clientIEDNames), clientIEDNames, StringArray.getCPtr(serverIEDNames), serverIEDNames);
  }

  public static boolean GetIEDConfigInfoFromSCL(String fileName, IEDConfigInfoArray iedConfigInfos) {
    return TMW61850NativeJNI.i61850Base_GetIEDConfigInfoFromSCL(fileName, IEDConfigInfoArray.getCPtr(iedConfigInfos), iedConfigInfos);
  }

}
