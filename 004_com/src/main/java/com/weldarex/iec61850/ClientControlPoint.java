/*
 * Wraps one native control point and exposes its settings and control services to Java. Plain
 * getters and setters pass the stored pointer to native functions. Methods that need several
 * results at once call private Ex helpers that fill one-element arrays, then pack those slots into
 * small inner result objects and turn int codes into enum constants. Overloads taking a
 * ControlPointType address one control structure, chosen by its flag value, and return non-owning
 * DataAttribute wrappers. The native record is freed only by an owning wrapper's delete or
 * finalization.
 */
package com.weldarex.iec61850;

public class ClientControlPoint {
  private transient long swigCPtr;
  /**
   * Ownership flag; delete frees the native object only when this is true, and clears it first so
   * the free happens once.
   */
  protected transient boolean swigCMemOwn;

  protected ClientControlPoint(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(ClientControlPoint obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Synchronized and repeatable: the first call zeroes the pointer, so later calls, including the
   * one from finalize, return at once. A non-owning wrapper just drops the pointer.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TMW61850NativeJNI.delete_ClientControlPoint(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Holds the three outputs of a control value read. success is the native helper's result, while
   * value and valueType are whatever the native side wrote into the out slots. If nothing is
   * written, value stays 0.0f from the fresh array.
   */
  public class ControlValueReturn {
    public boolean success;
    public float value;
    public Value.Type valueType;

    ControlValueReturn(boolean s, float v, Value.Type vt) {
      this.success = s;
      this.value = v;
      this.valueType = vt;
    }
  }

  /**
   * One-element arrays act as out parameters because Java cannot return several primitives from
   * one call. The native helper fills slot 0 of each, and the int type code becomes a Value.Type
   * constant. Example: if the native side reports success and writes 1.5f, the result holds true
   * and 1.5f.
   */
  public ControlValueReturn GetControlStatusValue(boolean refreshFromServer) {
    float[] value = new float[1];
    int[] valueType = new int[1];
    boolean s = GetControlStatusValueEx(value, valueType, refreshFromServer);
    return new ControlValueReturn(s, value[0], Value.Type.swigToEnum(valueType[0]));
  }

  /**
   * Same out-parameter pattern as the status read, but it reads the control value of the structure
   * chosen by controlPointType, sent as its int flag.
   */
  public ControlValueReturn GetControlValue(ControlPointType controlPointType) {
    float[] value = new float[1];
    int[] valueType = new int[1];
    boolean s = GetControlValueEx(value, valueType, controlPointType);
    return new ControlValueReturn(s, value[0], Value.Type.swigToEnum(valueType[0]));
  }

  /**
   * Result of the last application error query; success has no access modifier, so only code in
   * this package can read it, while the other fields are public.
   */
  public class LastApplErrorInfo {
    boolean success;
    public String cntrlObj;
    public int ctlNum;
    public LastApplError error;
    public int orCat;
    public String orIdent;
    public AddCause addCause;

    LastApplErrorInfo(boolean s, String cntl, int ctln, LastApplError err, int orC, String orI, AddCause addC) {
      this.success = s;
      this.cntrlObj = cntl;
      this.ctlNum = ctln;
      this.error = err;
      this.orCat = orC;
      this.orIdent = orI;
      this.addCause = addC;
    }
  }

  /**
   * Six one-element arrays receive the native outputs in this order: object reference, control
   * number, error code, originator category, originator identity and additional cause. The error
   * and addCause codes are then mapped to LastApplError and AddCause constants.
   */
  public LastApplErrorInfo GetLastApplError() {
    String[] cntrlObj = new String[1];
    int[] ctlNum = new int[1];
    int[] error = new int[1];
    int[] orCat = new int[1];
    String[] orIdent = new String[1];
    int[] addCause = new int[1];
    boolean s = GetLastApplErrorEx(cntrlObj, ctlNum, error, orCat, orIdent, addCause);
    return new LastApplErrorInfo(s, cntrlObj[0], ctlNum[0], LastApplError.swigToEnum(error[0]), orCat[0], orIdent[0], AddCause.swigToEnum(addCause[0]));
  }

  /**
   * The helper's boolean result is not passed on; the caller receives slot 0, which stays null
   * unless the native side stored a string there.
   */
  public String GetOriginOrIdentAsString() {
    String[] orIdent = new String[1];
    GetOriginOrIdentAsStringEx(orIdent);
    return orIdent[0];
  }

  public int GetTimeout() {
    return TMW61850NativeJNI.ClientControlPoint_GetTimeout(swigCPtr, this);
  }

  public boolean SetTimeout(int timeOutMS) {
    return TMW61850NativeJNI.ClientControlPoint_SetTimeout(swigCPtr, this, timeOutMS);
  }

  /**
   * The WriteToServer methods return a ClientMMSErrorCode mapped from the native int, while
   * SetTimeout and SetClass report only a boolean.
   */
  public ClientMMSErrorCode WriteTimeoutToServer() {
    return ClientMMSErrorCode.swigToEnum(TMW61850NativeJNI.ClientControlPoint_WriteTimeoutToServer(swigCPtr, this));
  }

  public SBOClass GetClass() {
    return SBOClass.swigToEnum(TMW61850NativeJNI.ClientControlPoint_GetClass(swigCPtr, this));
  }

  public boolean SetClass(SBOClass sboClass) {
    return TMW61850NativeJNI.ClientControlPoint_SetClass(swigCPtr, this, sboClass.swigValue());
  }

  public ClientMMSErrorCode WriteClassToServer() {
    return ClientMMSErrorCode.swigToEnum(TMW61850NativeJNI.ClientControlPoint_WriteClassToServer(swigCPtr, this));
  }

  public CtlModel GetCtlModel() {
    return CtlModel.swigToEnum(TMW61850NativeJNI.ClientControlPoint_GetCtlModel(swigCPtr, this));
  }

  public void SetCtlModel(CtlModel ctlModel) {
    TMW61850NativeJNI.ClientControlPoint_SetCtlModel(swigCPtr, this, ctlModel.swigValue());
  }

  public ClientMMSErrorCode WriteCtlModelToServer() {
    return ClientMMSErrorCode.swigToEnum(TMW61850NativeJNI.ClientControlPoint_WriteCtlModelToServer(swigCPtr, this));
  }

  public Node GetControlNode() {
    return TMW61850NativeJNI.CreateNodeType(TMW61850NativeJNI.ClientControlPoint_GetControlNode(swigCPtr, this));
  }

  private boolean GetControlStatusValueEx(float[] value, int[] valueType, boolean refreshFromServer) {
    return TMW61850NativeJNI.ClientControlPoint_GetControlStatusValueEx(swigCPtr, this, value, valueType, refreshFromServer);
  }

  public DataAttribute GetControlStatusValueDataAttribute() {
    long cPtr = TMW61850NativeJNI.ClientControlPoint_GetControlStatusValueDataAttribute(swigCPtr, this);
    // Ownership false: this DataAttribute wrapper never frees the native attribute, and a pointer
    // of 0 yields null. The other ControlPointType getters below follow the same pattern.
    return (cPtr == 0) ? null : new DataAttribute(cPtr, false);
  }

  private boolean GetControlValueEx(float[] value, int[] valueType, ControlPointType controlPointType) {
    return TMW61850NativeJNI.ClientControlPoint_GetControlValueEx(swigCPtr, this, value, valueType, controlPointType.swigValue());
  }

  public boolean SetControlValue(float ctlVal, ControlPointType controlPointType) {
    return TMW61850NativeJNI.ClientControlPoint_SetControlValue(swigCPtr, this, ctlVal, controlPointType.swigValue());
  }

  public boolean HasCancel() {
    return TMW61850NativeJNI.ClientControlPoint_HasCancel(swigCPtr, this);
  }

  public DataAttribute GetCtlVal(ControlPointType controlPointType) {
    long cPtr = TMW61850NativeJNI.ClientControlPoint_GetCtlVal(swigCPtr, this, controlPointType.swigValue());
    return (cPtr == 0) ? null : new DataAttribute(cPtr, false);
  }

  public DataAttribute GetOriginOrCat(ControlPointType controlPointType) {
    // This overload returns the attribute wrapper for the chosen structure; the no-argument
    // GetOriginOrCat uses a separate native entry and returns an OrCat value instead.
    long cPtr = TMW61850NativeJNI.ClientControlPoint_GetOriginOrCat__SWIG_0(swigCPtr, this, controlPointType.swigValue());
    return (cPtr == 0) ? null : new DataAttribute(cPtr, false);
  }

  public DataAttribute GetOriginOrIdent(ControlPointType controlPointType) {
    long cPtr = TMW61850NativeJNI.ClientControlPoint_GetOriginOrIdent(swigCPtr, this, controlPointType.swigValue());
    return (cPtr == 0) ? null : new DataAttribute(cPtr, false);
  }

  public DataAttribute GetCtlNum(ControlPointType controlPointType) {
    long cPtr = TMW61850NativeJNI.ClientControlPoint_GetCtlNum__SWIG_0(swigCPtr, this, controlPointType.swigValue());
    return (cPtr == 0) ? null : new DataAttribute(cPtr, false);
  }

  public DataAttribute GetTimeStamp(ControlPointType controlPointType) {
    long cPtr = TMW61850NativeJNI.ClientControlPoint_GetTimeStamp__SWIG_0(swigCPtr, this, controlPointType.swigValue());
    return (cPtr == 0) ? null : new DataAttribute(cPtr, false);
  }

  public DataAttribute GetTest(ControlPointType controlPointType) {
    long cPtr = TMW61850NativeJNI.ClientControlPoint_GetTest__SWIG_0(swigCPtr, this, controlPointType.swigValue());
    return (cPtr == 0) ? null : new DataAttribute(cPtr, false);
  }

  public DataAttribute GetCheck(ControlPointType controlPointType) {
    long cPtr = TMW61850NativeJNI.ClientControlPoint_GetCheck__SWIG_0(swigCPtr, this, controlPointType.swigValue());
    return (cPtr == 0) ? null : new DataAttribute(cPtr, false);
  }

  public OrCat GetOriginOrCat() {
    return OrCat.swigToEnum(TMW61850NativeJNI.ClientControlPoint_GetOriginOrCat__SWIG_1(swigCPtr, this));
  }

  public boolean SetOriginOrCat(OrCat orCat) {
    return TMW61850NativeJNI.ClientControlPoint_SetOriginOrCat(swigCPtr, this, orCat.swigValue());
  }

  private boolean GetOriginOrIdentAsStringEx(String[] orIdent) {
    return TMW61850NativeJNI.ClientControlPoint_GetOriginOrIdentAsStringEx(swigCPtr, this, orIdent);
  }

  public boolean SetOriginOrIdentFromString(String orIdent) {
    return TMW61850NativeJNI.ClientControlPoint_SetOriginOrIdentFromString(swigCPtr, this, orIdent);
  }

  /**
   * Returns the control number itself as an int, unlike GetCtlNum(ControlPointType), which returns
   * the attribute that holds it.
   */
  public int GetCtlNum() {
    return TMW61850NativeJNI.ClientControlPoint_GetCtlNum__SWIG_1(swigCPtr, this);
  }

  public boolean SetCtlNum(int ctlNum) {
    return TMW61850NativeJNI.ClientControlPoint_SetCtlNum(swigCPtr, this, ctlNum);
  }

  public boolean GetTest() {
    return TMW61850NativeJNI.ClientControlPoint_GetTest__SWIG_1(swigCPtr, this);
  }

  public boolean SetTest(boolean test) {
    return TMW61850NativeJNI.ClientControlPoint_SetTest(swigCPtr, this, test);
  }

  public Check GetCheck() {
    return Check.swigToEnum(TMW61850NativeJNI.ClientControlPoint_GetCheck__SWIG_1(swigCPtr, this));
  }

  public boolean SetCheck(Check check) {
    return TMW61850NativeJNI.ClientControlPoint_SetCheck(swigCPtr, this, check.swigValue());
  }

  public boolean GetTimeStamp(DateTime timeStamp) {
    // The caller's DateTime reaches native code as its pointer (0 for null), passed together with
    // the object itself.
    return TMW61850NativeJNI.ClientControlPoint_GetTimeStamp__SWIG_1(swigCPtr, this, DateTime.getCPtr(timeStamp), timeStamp);
  }

  public boolean SetTimeStamp(DateTime timeStamp) {
    return TMW61850NativeJNI.ClientControlPoint_SetTimeStamp(swigCPtr, this, DateTime.getCPtr(timeStamp), timeStamp);
  }

  public boolean GetOperTm(DateTime timeStamp) {
    return TMW61850NativeJNI.ClientControlPoint_GetOperTm(swigCPtr, this, DateTime.getCPtr(timeStamp), timeStamp);
  }

  public boolean SetOperTm(DateTime timeStamp) {
    return TMW61850NativeJNI.ClientControlPoint_SetOperTm(swigCPtr, this, DateTime.getCPtr(timeStamp), timeStamp);
  }

  public boolean IsSelectRequired() {
    return TMW61850NativeJNI.ClientControlPoint_IsSelectRequired(swigCPtr, this);
  }

  public ClientMMSErrorCode Select() {
    // Select, Operate and Cancel each make one native service call and map the returned int to a
    // ClientMMSErrorCode constant.
    return ClientMMSErrorCode.swigToEnum(TMW61850NativeJNI.ClientControlPoint_Select(swigCPtr, this));
  }

  public ClientMMSErrorCode Operate() {
    return ClientMMSErrorCode.swigToEnum(TMW61850NativeJNI.ClientControlPoint_Operate(swigCPtr, this));
  }

  public ClientMMSErrorCode Cancel() {
    return ClientMMSErrorCode.swigToEnum(TMW61850NativeJNI.ClientControlPoint_Cancel(swigCPtr, this));
  }

  private boolean GetLastApplErrorEx(String[] cntrlObj, int[] ctlNum, int[] error, int[] orCat, String[] orIdent, int[] addCause) {
    return TMW61850NativeJNI.ClientControlPoint_GetLastApplErrorEx(swigCPtr, this, cntrlObj, ctlNum, error, orCat, orIdent, addCause);
  }

  /**
   * Flag values for the control structures; CtlVal_All's 14 equals 2 | 4 | 8, the other three
   * combined.
   */
  public enum ControlPointType {
    CtlVal_SBOw(2),
    CtlVal_Oper(4),
    CtlVal_Cancel(8),
    CtlVal_All(14);

    public final int swigValue() {
      return swigValue;
    }

    /**
     * First tries the constant at index swigValue, then scans all constants. No ordinal here
     * equals its value (0→2, 1→4, 2→8, 3→14), so every lookup ends in the scan. Example: 2 is
     * below the length 4, but index 2 holds CtlVal_Cancel with value 8, so the scan returns
     * CtlVal_SBOw. An unmatched value such as 6 throws IllegalArgumentException.
     */
    public static ControlPointType swigToEnum(int swigValue) {
      ControlPointType[] swigValues = ControlPointType.class.getEnumConstants();
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (ControlPointType swigEnum : swigValues)
        if (swigEnum.swigValue == swigValue)
          return swigEnum;
      throw new IllegalArgumentException("No enum " + ControlPointType.class + " with value " + swigValue);
    }

    /**
     * For constants declared without a value: each one takes the current counter and advances it
     * by one.
     */
    @SuppressWarnings("unused")
    private ControlPointType() {
      this.swigValue = SwigNext.next++;
    }

    /**
     * Stores the given value and moves the counter one past it, so a following valueless constant
     * would continue from there; after CtlVal_All(14) the counter is 15.
     */
    private ControlPointType(int swigValue) {
      this.swigValue = swigValue;
      SwigNext.next = swigValue+1;
    }

    @SuppressWarnings("unused")
    private ControlPointType(ControlPointType swigEnum) {
      this.swigValue = swigEnum.swigValue;
      SwigNext.next = this.swigValue+1;
    }

    /**
     * The int exchanged with native code, separate from the ordinal.
     */
    private final int swigValue;

    // Enum constructors cannot touch the enum's own static fields, so the counter lives here
    private static class SwigNext {
      private static int next = 0;
    }
  }

}
