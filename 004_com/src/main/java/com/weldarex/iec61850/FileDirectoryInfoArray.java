/*
 * Wraps a native list of file directory entries. The list is created through
 * makeNewFileDirectoryInfoArray, grown with add, and read with getSize and getAt. Each element
 * that getAt returns is wrapped as owning its native entry.
 */
package com.weldarex.iec61850;

public class FileDirectoryInfoArray {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;
  
  protected FileDirectoryInfoArray(long cPtr, boolean cMemoryOwn)
  {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  // Convert to a C pointer that is stored in java
  protected static long getCPtr(FileDirectoryInfoArray obj)
  {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0)
    {
      if (swigCMemOwn)
      {
        swigCMemOwn = false;
        TMW61850NativeJNI.delete_FileDirectoryInfoArray(swigCPtr);		
      }
      swigCPtr = 0;
    }
  }

  public long getSize() {
      return TMW61850NativeJNI.FileDirectoryInfoArray_getSize(swigCPtr, this);
    }

  public static FileDirectoryInfoArray makeNewFileDirectoryInfoArray() {
      long cPtr = TMW61850NativeJNI.FileDirectoryInfoArray_makeNewFileDirectoryInfoArray();
      // The returned wrapper owns the new native array; a zero pointer gives null instead.
      return (cPtr == 0) ? null : new FileDirectoryInfoArray(cPtr, true);
    }

  public void add(FileDirectoryInfo ds) {
      // A null ds is passed on as pointer zero.
      TMW61850NativeJNI.FileDirectoryInfoArray_add(swigCPtr, this, FileDirectoryInfo.getCPtr(ds), ds);
    }

  public FileDirectoryInfo getAt(int i) {
      long cPtr = TMW61850NativeJNI.FileDirectoryInfoArray_getAt(swigCPtr, this, i);
      // Created with ownership true, so delete() on the returned entry, or its finalization, calls
      // delete_FileDirectoryInfo on that element's pointer. A zero pointer still yields a wrapper,
      // whose delete() then does nothing.
      return new FileDirectoryInfo(cPtr, true);
    }
  

}
