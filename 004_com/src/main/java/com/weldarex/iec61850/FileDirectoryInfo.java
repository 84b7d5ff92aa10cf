/*
 * Read-only wrapper for one native file directory entry, exposing its name, date text and size
 * through TMW61850NativeJNI getters; delete() frees native memory only when the wrapper owns it.
 */
package com.weldarex.iec61850;

public class FileDirectoryInfo{
	
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;
  
  protected FileDirectoryInfo(long cPtr, boolean cMemoryOwn)
  {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  // Convert to a C pointer that is stored in java
  protected static long getCPtr(FileDirectoryInfo obj)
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
        TMW61850NativeJNI.delete_FileDirectoryInfo(swigCPtr);		
      }
      swigCPtr = 0;
    }
  }
  

	 public String GetFileName() {
	      return TMW61850NativeJNI.FileDirectoryInfo_GetFileName(swigCPtr, this);
	    }
	  
	  
	  public String GetFileDate() {
	      // The date comes back as text in whatever form the native side produces; nothing here
	      // parses it.
	      return TMW61850NativeJNI.FileDirectoryInfo_GetFileDate(swigCPtr, this);
	    }
	  
	  public int GetFileSize() {
	      // The size is returned as a Java int.
	      return TMW61850NativeJNI.FileDirectoryInfo_GetFileSize(swigCPtr, this);
	    }
}
