package com.weldarex.iec61850;

/**
* List of items.
*/
public class ClientLNArray {
  /**
   * Native list handle; zero after delete().
   */
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected ClientLNArray(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(ClientLNArray obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Freeing the list only covers items it owns; wrappers returned by getAt never free anything.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TMW61850NativeJNI.delete_ClientLNArray(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

/**
*  The number of items in the list
*
* @return The size in items
*/
  public long getSize() {
    return TMW61850NativeJNI.ClientLNArray_getSize(swigCPtr, this);
  }

/**
*  Creates a new item array.
*
* @return A new item array.
*/
  public static ClientLNArray makeNewClientLNPointArray() {
    long cPtr = TMW61850NativeJNI.ClientLNArray_makeNewClientLNPointArray();
    // A zero pointer from native creation yields null instead of a wrapper around nothing. The
    // returned list is owned and freed on delete().
    return (cPtr == 0) ? null : new ClientLNArray(cPtr, true);
  }

/**
*  Add an item to the list
*
*
* @param ds Item to add to the list
*/
  public void add(ClientLN ds) {
    // A null item is passed as a zero pointer rather than raising an exception here.
    TMW61850NativeJNI.ClientLNArray_add(swigCPtr, this, ClientLN.getCPtr(ds), ds);
  }

/**
*  Get an item from the list
*
* @param i index into the list
*
* @return Item at position
*/
  public ClientLN getAt(int i) {
    long cPtr = TMW61850NativeJNI.ClientLNArray_getAt(swigCPtr, this, i);
    // The wrapper does not own the item (false), so deleting it leaves the list entry intact. It
    // must not be used after the list is deleted.
    return (cPtr == 0) ? null : new ClientLN(cPtr, false);
  }

}
