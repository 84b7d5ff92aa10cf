/*
 * Exposes static calls that start and shut down the native library, passing through a flag named
 * loadMasterTemplates.
 */
package com.weldarex.iec61850;

public class TMW61850Library {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected TMW61850Library(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(TMW61850Library obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        // An owned handle cannot be freed from Java, so delete throws here after clearing the
        // ownership flag, and swigCPtr is left set.
        throw new UnsupportedOperationException("C++ destructor does not have public access");
      }
      swigCPtr = 0;
    }
  }

  public static void StartLibrary(boolean loadMasterTemplates) {
    TMW61850NativeJNI.TMW61850Library_StartLibrary(loadMasterTemplates);
  }

  public static void ShutdownLibrary() {
    TMW61850NativeJNI.TMW61850Library_ShutdownLibrary();
  }

}
