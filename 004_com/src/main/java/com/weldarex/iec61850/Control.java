package com.weldarex.iec61850;

/**
 * An object representing a DO in the IEC61850 data model that is capable of operating/control.
 *
 * This represents a Data Object in an IEC61850 data model that is derived from the following
 * functional constraints: ST, BL.  OLN, SLN, SSG, and RPT also support external operations,
 * but are not currently supported by this object.
 */
public class Control extends Node {
  /**
   * Pointer to the native Control itself. The base class holds the upcast pointer to the same
   * object.
   */
  private transient long swigCPtr;

  protected Control(long cPtr, boolean cMemoryOwn) {
    // The base class receives the address of the object's Node part, which need not equal the
    // Control address. Each level therefore calls native code with the pointer of its own type.
    super(TMW61850NativeJNI.Control_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  protected static long getCPtr(Control obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @Override
  protected void finalize() {
    delete();
  }

  /**
   * Frees through the derived-type delete first. Ownership is then cleared before super.delete(),
   * so the inherited swigCMemOwn is already false when the base class releases, and the object is
   * freed only once. The pointer is zeroed even when the object is not owned.
   */
  @Override
  public synchronized void delete() {
    if(swigCPtr != 0) {
      if(swigCMemOwn) {
        swigCMemOwn = false;
        TMW61850NativeJNI.delete_Control(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.delete();
  }

  /**
   * If at least one {@link AbstractIEC61850Callbacks} is captured referencing a val in one of the contained
   * {@link Node} objects, this objects collection gets called and you will receive async notification data changes
   * from the server.
   *
   * This method will auto increment the data notification listener for the object's values and remember that an
   * increment was performed.  It can be (and optionally should) be decremented using {@link DecrementPointChangeNotification},
   * this will disables notifications that have been previously enabled using this object..
   *
   * If either a {@link Data} or {@link Enumerated} object is handed to multiple {@link AbstractIEC61850Callbacks}, then the
   * data change count will be incremented for each point.
   *
   * If a {@link DataGroup} or {@link Enumerated} object contains mulitple entries with callbacks, then each point in the Node
   * will be incremented.
   *
   * At any time if the associated point exists on the IEC61850 server and that point changes, the associated
   * {@link AbstractIEC61850Callbacks#Data_Callback} callback will be called for the client object.
   * 
   * For Data Sets there is no way to disable listening, as once a data set is closed you will no longer get
   * Call-backs.
   */
  public void IncrementPointChangeNotification() {
    TMW61850NativeJNI.Control_IncrementPointChangeNotification(swigCPtr, this);
  }

  /**
   * Decrements the data change notification count for each contained {@link Data} or {@link Enumerated} object
   * in the collection be decremented.  This decrements the count and removes the enum as a data notification
   * listener when the count reaches 0.
   *
   * Note; If you end up calling {@link AbstractIEC61850Callbacks#ClientObject_Deleted} on any of the associated
   * call-backs, this method will be automatically called to ensure the points are no longer listened to.
   */
  public void DecrementPointChangeNotification() {
    TMW61850NativeJNI.Control_DecrementPointChangeNotification(swigCPtr, this);
  }

  /**
   * Disables data change notifications for all points below this node, ignoring listener counts.  Note; there is no
   * way to re enable notifications, this method should be called:
   *
   * - Automatically via idle call-back.
   *
   * - If you no longer need to listen for point change notifications.
   */
  public void DisablePointChangeNotification() {
    TMW61850NativeJNI.Control_DisablePointChangeNotification(swigCPtr, this);
  }

}
