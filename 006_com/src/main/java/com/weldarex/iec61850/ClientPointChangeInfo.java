/*
 * Wraps one native record describing a point change a client received (from a report, a GOOSE
 * message, a simulated GOOSE or a read) and exposes its fields to Java. Every accessor passes the
 * stored native address and this object to a matching native method and returns the result
 * directly, or wraps a returned address in a Java object that does not own it. The string getters
 * call private methods that fill a one-element array rather than returning the text. The native
 * object is freed at most once, either explicitly through delete or through finalize, and after
 * that the address is zero.
 */
package com.weldarex.iec61850;

import java.util.ArrayList;

public class ClientPointChangeInfo {
  /**
   * Native address of the wrapped record; zero once delete has run or when no object was supplied.
   */
  private transient long swigCPtr;
  /**
   * True only when this wrapper must free the native record itself; wrappers that other objects
   * hand out are built with false.
   */
  protected transient boolean swigCMemOwn;

  protected ClientPointChangeInfo(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Null maps to address zero, so native calls can be given a missing object without a Java null
   * check.
   */
  protected static long getCPtr(ClientPointChangeInfo obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    // Relies on delete being safe to repeat, since an explicit delete may already have cleared the
    // address.
    delete();
  }

  /**
   * Synchronized so the ownership check and the native free cannot run twice when finalize and an
   * explicit call overlap.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        // The flag is cleared before the native free, so even a reentrant call cannot free the
        // same record a second time.
        swigCMemOwn = false;
        TMW61850NativeJNI.delete_ClientPointChangeInfo(swigCPtr);
      }
      // Zeroed even when not owned, so the wrapper stops pointing at memory it may no longer be
      // able to reach.
      swigCPtr = 0;
    }
  }

  /**
   * Returns an empty list when the native side yields no entry ID; otherwise each element of the
   * byte array is cast to char and appended in order, so a three-element ID gives a three-element
   * list.
   */
  public ArrayList<Character> GetReportEntryID() {
    ArrayList<Character> aList = new ArrayList<Character>();
    ByteArray carray = GetReportEntryIDEx();
    if (carray == null) return aList;
    int i = 0;
    for (i = 0; i < carray.getSize(); i++) {
    	aList.add((char)carray.getAt(i));
    }
    // Runs only after the copy loop, because the list holds copies and the array is not needed
    // afterwards; it is skipped on the null path.
    carray.delete();
    return aList;
  }

  public String GetOptionFieldAsString() {
    // The private Ex call writes the text into value[0]; its own return value is discarded, and
    // value[0] stays null unless the native side sets it.
    String[] value = new String[1];
    GetOptionFieldAsStringEx(value);
    return value[0];
  }

  public String GetGooseVlanIDString() {
    String[] value = new String[1];
    GetGooseVlanIDStringEx(value);
    return value[0];
  }

  public String GetReportEntryIDAsString() {
    String[] value = new String[1];
    GetReportEntryIDAsStringEx(value);
    return value[0];
  }

  public String GetGooseAppIDString() {
    String[] value = new String[1];
    GetGooseAppIDStringEx(value);
    return value[0];
  }

  public Node GetReadNode() {
    // The raw native result goes to the node factory, which picks the concrete Java node type;
    // this method itself does no zero check.
    return TMW61850NativeJNI.CreateNodeType(TMW61850NativeJNI.ClientPointChangeInfo_GetReadNode(swigCPtr, this));
  }

  public DataAttribute GetPointMetaData() {
    long cPtr = TMW61850NativeJNI.ClientPointChangeInfo_GetPointMetaData(swigCPtr, this);
    // A zero address becomes null; the wrapper is built with ownership false, so deleting it never
    // frees the point's metadata.
    return (cPtr == 0) ? null : new DataAttribute(cPtr, false);
  }

  public Value GetPointValue() {
    long cPtr = TMW61850NativeJNI.ClientPointChangeInfo_GetPointValue(swigCPtr, this);
    return (cPtr == 0) ? null : new Value(cPtr, false);
  }

  public DataSet GetDataSet() {
    long cPtr = TMW61850NativeJNI.ClientPointChangeInfo_GetDataSet(swigCPtr, this);
    return (cPtr == 0) ? null : new DataSet(cPtr, false);
  }

  public long GetNumDataSetMembers() {
    return TMW61850NativeJNI.ClientPointChangeInfo_GetNumDataSetMembers(swigCPtr, this);
  }

  public boolean IsReport() {
    return TMW61850NativeJNI.ClientPointChangeInfo_IsReport(swigCPtr, this);
  }

  public boolean IsGoose() {
    return TMW61850NativeJNI.ClientPointChangeInfo_IsGoose(swigCPtr, this);
  }

  public boolean IsGooseSim() {
    return TMW61850NativeJNI.ClientPointChangeInfo_IsGooseSim(swigCPtr, this);
  }

  public boolean IsRead() {
    return TMW61850NativeJNI.ClientPointChangeInfo_IsRead(swigCPtr, this);
  }

  public boolean IsReadDataSet() {
    return TMW61850NativeJNI.ClientPointChangeInfo_IsReadDataSet(swigCPtr, this);
  }

  public boolean IsReadArray() {
    return TMW61850NativeJNI.ClientPointChangeInfo_IsReadArray(swigCPtr, this);
  }

  public ReportControl GetReportControl() {
    // The factory's result is cast, so a control of any other type would raise ClassCastException
    // here.
    return (ReportControl)(TMW61850NativeJNI.CreateControlType(TMW61850NativeJNI.ClientPointChangeInfo_GetReportControl(swigCPtr, this)));
  }

  public GOOSEControl GetGOOSEControl() {
    long cPtr = TMW61850NativeJNI.ClientPointChangeInfo_GetGOOSEControl(swigCPtr, this);
    return (cPtr == 0) ? null : new GOOSEControl(cPtr, false);
  }

  public ClientPointChangeInfo.PointChangeReason GetPointChangeReason() {
    // The native integer goes through swigToEnum, which throws IllegalArgumentException if no
    // constant carries exactly that value.
    return ClientPointChangeInfo.PointChangeReason.swigToEnum(TMW61850NativeJNI.ClientPointChangeInfo_GetPointChangeReason(swigCPtr, this));
  }

  private String GetOptionFieldAsStringEx(String[] optFldStr) {
    return TMW61850NativeJNI.ClientPointChangeInfo_GetOptionFieldAsStringEx(swigCPtr, this, optFldStr);
  }

  public boolean IsReportConfigurationIncluded() {
    return TMW61850NativeJNI.ClientPointChangeInfo_IsReportConfigurationIncluded(swigCPtr, this);
  }

  public boolean IsReportSequenceNumIncluded() {
    return TMW61850NativeJNI.ClientPointChangeInfo_IsReportSequenceNumIncluded(swigCPtr, this);
  }

  public boolean IsReportTimeStampIncluded() {
    return TMW61850NativeJNI.ClientPointChangeInfo_IsReportTimeStampIncluded(swigCPtr, this);
  }

  public boolean IsReportReasonIncluded() {
    return TMW61850NativeJNI.ClientPointChangeInfo_IsReportReasonIncluded(swigCPtr, this);
  }

  public boolean IsReportDataSetIncluded() {
    return TMW61850NativeJNI.ClientPointChangeInfo_IsReportDataSetIncluded(swigCPtr, this);
  }

  public boolean IsReportEntryIDIncluded() {
    return TMW61850NativeJNI.ClientPointChangeInfo_IsReportEntryIDIncluded(swigCPtr, this);
  }

  public boolean IsReportBufferOverflowIncluded() {
    return TMW61850NativeJNI.ClientPointChangeInfo_IsReportBufferOverflowIncluded(swigCPtr, this);
  }

  public boolean IsReportDataReferenceIncluded() {
    return TMW61850NativeJNI.ClientPointChangeInfo_IsReportDataReferenceIncluded(swigCPtr, this);
  }

  public boolean IsReportSegmentationIncluded() {
    return TMW61850NativeJNI.ClientPointChangeInfo_IsReportSegmentationIncluded(swigCPtr, this);
  }

  public DateTime GetReportTimeStamp() {
    // Unlike the pointer getters above there is no zero check, and the DateTime does not own its
    // native memory.
    return new DateTime(TMW61850NativeJNI.ClientPointChangeInfo_GetReportTimeStamp(swigCPtr, this), false);
  }

  public String GetReportID() {
    return TMW61850NativeJNI.ClientPointChangeInfo_GetReportID(swigCPtr, this);
  }

  private ByteArray GetReportEntryIDEx() {
    long cPtr = TMW61850NativeJNI.ClientPointChangeInfo_GetReportEntryIDEx(swigCPtr, this);
    return (cPtr == 0) ? null : new ByteArray(cPtr, false);
  }

  private String GetReportEntryIDAsStringEx(String[] entryIDString) {
    return TMW61850NativeJNI.ClientPointChangeInfo_GetReportEntryIDAsStringEx(swigCPtr, this, entryIDString);
  }

  public long GetReportSequenceNum() {
    return TMW61850NativeJNI.ClientPointChangeInfo_GetReportSequenceNum(swigCPtr, this);
  }

  public long GetReportSubSequenceNum() {
    return TMW61850NativeJNI.ClientPointChangeInfo_GetReportSubSequenceNum(swigCPtr, this);
  }

  public long GetReportConfigurationRevision() {
    return TMW61850NativeJNI.ClientPointChangeInfo_GetReportConfigurationRevision(swigCPtr, this);
  }

  public boolean GetReportOverflowed() {
    return TMW61850NativeJNI.ClientPointChangeInfo_GetReportOverflowed(swigCPtr, this);
  }

  public String GetReportDataRerence() {
    return TMW61850NativeJNI.ClientPointChangeInfo_GetReportDataRerence(swigCPtr, this);
  }

  public long GetMoreSegmentsFollow() {
    return TMW61850NativeJNI.ClientPointChangeInfo_GetMoreSegmentsFollow(swigCPtr, this);
  }

  public boolean GetClearTimeoutByStateChange() {
    return TMW61850NativeJNI.ClientPointChangeInfo_GetClearTimeoutByStateChange(swigCPtr, this);
  }

  public boolean GetClearTimeoutByReTrans() {
    return TMW61850NativeJNI.ClientPointChangeInfo_GetClearTimeoutByReTrans(swigCPtr, this);
  }

  public boolean GetInTimeout() {
    return TMW61850NativeJNI.ClientPointChangeInfo_GetInTimeout(swigCPtr, this);
  }

  public boolean GetStateNumberMissed() {
    return TMW61850NativeJNI.ClientPointChangeInfo_GetStateNumberMissed(swigCPtr, this);
  }

  public String GetGooseControlBlock() {
    return TMW61850NativeJNI.ClientPointChangeInfo_GetGooseControlBlock(swigCPtr, this);
  }

  public long GooseTimeToLive() {
    return TMW61850NativeJNI.ClientPointChangeInfo_GooseTimeToLive(swigCPtr, this);
  }

  public String GetGooseID() {
    return TMW61850NativeJNI.ClientPointChangeInfo_GetGooseID(swigCPtr, this);
  }

  public DateTime GetGooseTimeStamp() {
    return new DateTime(TMW61850NativeJNI.ClientPointChangeInfo_GetGooseTimeStamp(swigCPtr, this), false);
  }

  public long GetGooseStateNumber() {
    return TMW61850NativeJNI.ClientPointChangeInfo_GetGooseStateNumber(swigCPtr, this);
  }

  public long GetGooseSequenceNumber() {
    return TMW61850NativeJNI.ClientPointChangeInfo_GetGooseSequenceNumber(swigCPtr, this);
  }

  public boolean GetGooseTest() {
    return TMW61850NativeJNI.ClientPointChangeInfo_GetGooseTest(swigCPtr, this);
  }

  public boolean GetGooseSimulate() {
    return TMW61850NativeJNI.ClientPointChangeInfo_GetGooseSimulate(swigCPtr, this);
  }

  public long GetGooseConfigurationRevision() {
    return TMW61850NativeJNI.ClientPointChangeInfo_GetGooseConfigurationRevision(swigCPtr, this);
  }

  public boolean GetGooseNdsCom() {
    return TMW61850NativeJNI.ClientPointChangeInfo_GetGooseNdsCom(swigCPtr, this);
  }

  public long GetGooseAppID() {
    return TMW61850NativeJNI.ClientPointChangeInfo_GetGooseAppID(swigCPtr, this);
  }

  private String GetGooseAppIDStringEx(String[] appID) {
    return TMW61850NativeJNI.ClientPointChangeInfo_GetGooseAppIDStringEx(swigCPtr, this, appID);
  }

  public long GetGooseVlanID() {
    return TMW61850NativeJNI.ClientPointChangeInfo_GetGooseVlanID(swigCPtr, this);
  }

  private String GetGooseVlanIDStringEx(String[] vlanID) {
    return TMW61850NativeJNI.ClientPointChangeInfo_GetGooseVlanIDStringEx(swigCPtr, this, vlanID);
  }

  public long GetGooseVlanPriority() {
    return TMW61850NativeJNI.ClientPointChangeInfo_GetGooseVlanPriority(swigCPtr, this);
  }

  /**
   * The values are single-bit flags, except ReportMask, whose 0x7d sets 0x01, 0x04, 0x08, 0x10,
   * 0x20 and 0x40, that is GeneralInterrogation through DataChange plus bit 0x01.
   */
  public enum PointChangeReason {
    PointChangeReason_Unknown(0x002),
    PointChangeReason_GeneralInterrogation(0x004),
    PointChangeReason_Integrity(0x008),
    PointChangeReason_DataUpdate(0x010),
    PointChangeReason_QualityChange(0x020),
    PointChangeReason_DataChange(0x040),
    PointChangeReason_Goose(0x100),
    PointChangeReason_Read(0x200),
    PointChangeReason_Read_Array(0x400),
    PointChangeReason_Read_DataSet(0x800),
    PointChangeReason_Log(0x1000),
    PointChangeReason_Goose_Sim(0x2000),
    PointChangeReason_ReportMask(0x7d);

    public final int swigValue() {
      return swigValue;
    }

    /**
     * First tries the value as an array index, which works only when a constant's value equals its
     * position. For example, 2 indexes Integrity (0x008), which does not match, so the linear scan
     * returns Unknown. A value such as 0x7d is too large to be an index and is found by the scan.
     * A combined value such as 0x14 matches no constant and throws.
     */
    public static ClientPointChangeInfo.PointChangeReason swigToEnum(int swigValue) {
      ClientPointChangeInfo.PointChangeReason[] swigValues = ClientPointChangeInfo.PointChangeReason.class.getEnumConstants();
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (ClientPointChangeInfo.PointChangeReason swigEnum : swigValues)
        if (swigEnum.swigValue == swigValue)
          return swigEnum;
      throw new IllegalArgumentException("No enum " + ClientPointChangeInfo.PointChangeReason.class + " with value " + swigValue);
    }

    /**
     * Would take the counter's current value for a constant declared without one, then advance it.
     * All constants here give explicit values.
     */
    @SuppressWarnings("unused")
    private PointChangeReason() {
      this.swigValue = SwigNext.next++;
    }

    @SuppressWarnings("unused")
    private PointChangeReason(int swigValue) {
      this.swigValue = swigValue;
      // Moves the counter past this value so that any following implicit constant would continue
      // from here.
      SwigNext.next = swigValue+1;
    }

    @SuppressWarnings("unused")
    private PointChangeReason(ClientPointChangeInfo.PointChangeReason swigEnum) {
      // Copies another constant's value, so two constants would share one number and swigToEnum
      // would return the first declared.
      this.swigValue = swigEnum.swigValue;
      SwigNext.next = this.swigValue+1;
    }

    private final int swigValue;

    /**
     * The counter lives in a nested class because enum constructors may not read the enum's own
     * non-constant static fields.
     */
    private static class SwigNext {
      private static int next = 0;
    }
  }

}
