/*
 * Wraps a native client control point through JNI. It reads and sets control attributes (ctlModel,
 * SBO class, timeout, originator, ctlNum, test, check, timestamps), writes some of them to the
 * server, and issues Select, Operate and Cancel, whose native int results map to
 * ClientMMSErrorCode. Native calls that yield several values write them into one-element arrays
 * passed by private ...Ex methods. The public GetControlStatusValue, GetControlValue,
 * GetLastApplError and GetOriginOrIdentAsString package those filled slots into plain Java
 * results. Methods taking a ControlPointType pass its int code to the native call.
 */
package com.weldarex.iec61850;

public class ClientControlPoint {
	  private transient long swigCPtr;
	  protected transient boolean swigCMemOwn;

	  protected ClientControlPoint(long cPtr, boolean cMemoryOwn) {
	    swigCMemOwn = cMemoryOwn;
	    swigCPtr = cPtr;
	  }

	  protected static long getCPtr(ClientControlPoint obj) {
	    return (obj == null) ? 0 : obj.swigCPtr;
	  }

	  @SuppressWarnings("deprecation")
	  protected void finalize() {
	    delete();
	  }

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
	   * A non-static inner class, so each instance keeps a reference to the ClientControlPoint
	   * that built it. Callers should check success before using value and valueType, since those
	   * hold whatever the native call left in the arrays.
	   */
	  public class ControlValueReturn {
			public boolean success;
			public float value;
			public Value.Type valueType;
			
			ControlValueReturn(boolean s, float v, Value.Type vt){
				success = s;
				value = v;
				valueType = vt;
			}
		}
	  
	  //type out
	  public ControlValueReturn GetControlStatusValue(boolean refreshFromServer) {
		  // value[0] starts at 0.0f and valueType[0] at 0, and they are returned as-is if the
		  // native call does not write them. valueType is converted with Value.Type.swigToEnum
		  // whatever the success flag is.
		  float[] value = new float[1];
		  int[] valueType = new int[1];
		  boolean s = this.GetControlStatusValueEx(value, valueType, refreshFromServer);
		  return new ControlValueReturn(s, value[0], Value.Type.swigToEnum(valueType[0]));
	  }

	  public ControlValueReturn GetControlValue(ControlPointType controlPointType) {
	    // Same out-array pattern as GetControlStatusValue. A null controlPointType throws
	    // NullPointerException inside GetControlValueEx when its swigValue() is read.
	    float[] value = new float[1];
	    int[] valueType = new int[1];
	    boolean s = this.GetControlValueEx(value, valueType, controlPointType);
	    return new ControlValueReturn(s, value[0], Value.Type.swigToEnum(valueType[0]));
	  }

	  public class LastApplErrorInfo {
		  boolean success;
		  public String cntrlObj; //out
		  public int ctlNum; //out
		  public LastApplError error; //out
		  public int orCat; //out
		  public String orIdent; //out
		  public AddCause addCause; //out
		  
		  LastApplErrorInfo(boolean s, String cntl, int ctln, LastApplError err, int orC, String orI, AddCause addC){
				success = s;
				cntrlObj = cntl;
				ctlNum = ctln;
				error = err;
				orCat = orC;
				orIdent = orI;
				addCause = addC;
			}
	  }
	  
	  public LastApplErrorInfo GetLastApplError() {
		  // Six one-element arrays act as out parameters. The String slots stay null if the native
		  // side leaves them untouched. The error and addCause slots arrive as ints and are mapped
		  // to enums only after the call.
		  String[] cntrlObj = new String[1];
		  int[] ctlNum = new int[1];
		  int[] error = new int[1];
		  int[] orCat = new int[1];
		  String[] orIdent = new String[1];
		  int[] addCause = new int[1];
		  boolean s = this.GetLastApplErrorEx(cntrlObj, ctlNum, error, orCat, orIdent, addCause);
		  return new LastApplErrorInfo(s, cntrlObj[0], ctlNum[0], LastApplError.swigToEnum(error[0]), orCat[0], orIdent[0], AddCause.swigToEnum(addCause[0]));
	  }
	  
	   /**
	    * The boolean from the Ex call is dropped, so the caller gets only orIdent[0], which is
	    * null when the native side wrote nothing.
	    */
	   public String GetOriginOrIdentAsString()  {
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
	    // The native result is not wrapped directly; TMW61850NativeJNI.CreateNodeType decides
	    // which Node object the caller receives.
	    return TMW61850NativeJNI.CreateNodeType(TMW61850NativeJNI.ClientControlPoint_GetControlNode(swigCPtr, this));
 	  }

	 
	  //type out
	  private boolean GetControlStatusValueEx(float[] value, int[] valueType, boolean refreshFromServer) {
	    // Called only by GetControlStatusValue, which supplies one-element arrays for the native
	    // side to fill.
	    return TMW61850NativeJNI.ClientControlPoint_GetControlStatusValueEx(swigCPtr, this, value, valueType, refreshFromServer);
	  }


	  public DataAttribute GetControlStatusValueDataAttribute() {
	    // The returned DataAttribute is created with ownership false, so its delete() never frees
	    // native memory; a 0 address becomes null.
	    long cPtr = TMW61850NativeJNI.ClientControlPoint_GetControlStatusValueDataAttribute(swigCPtr, this);
	    return (cPtr == 0) ? null : new DataAttribute(cPtr, false);
	  }

	  //type out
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
	    // The __SWIG_0 native is the overload that takes a ControlPointType and returns an
	    // attribute node. GetOriginOrCat() below uses __SWIG_1 and returns the value as an OrCat
	    // instead. GetCtlNum, GetTimeStamp, GetTest and GetCheck split the same way.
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

	  //type out
	  private boolean GetOriginOrIdentAsStringEx(String[] orIdent) {
	    return TMW61850NativeJNI.ClientControlPoint_GetOriginOrIdentAsStringEx(swigCPtr, this, orIdent);
	  }

	  public boolean SetOriginOrIdentFromString(String orIdent) {
	    return TMW61850NativeJNI.ClientControlPoint_SetOriginOrIdentFromString(swigCPtr, this, orIdent);
	  }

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
	    // The caller supplies the DateTime. Both its native address from DateTime.getCPtr and the
	    // Java object are passed on, and the native call's boolean comes back. SetTimeStamp,
	    // GetOperTm and SetOperTm work the same way.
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
	    return ClientMMSErrorCode.swigToEnum(TMW61850NativeJNI.ClientControlPoint_Select(swigCPtr, this));
	  }

	  public ClientMMSErrorCode Operate() {
	    return ClientMMSErrorCode.swigToEnum(TMW61850NativeJNI.ClientControlPoint_Operate(swigCPtr, this));
	  }

	  public ClientMMSErrorCode Cancel() {
	    return ClientMMSErrorCode.swigToEnum(TMW61850NativeJNI.ClientControlPoint_Cancel(swigCPtr, this));
	  }


	  //type out
	  private boolean GetLastApplErrorEx(String[] cntrlObj,int[] ctlNum, int[] error, int[] orCat, String[] orIdent, int[] addCause) {
	    // Called only by GetLastApplError; all six arrays are handled by the native side in this
	    // one call.
	    return TMW61850NativeJNI.ClientControlPoint_GetLastApplErrorEx(swigCPtr, this, cntrlObj, ctlNum, error, orCat, orIdent, addCause);
	  }


	
	/**
	 * CtlVal_All's 14 equals 2+4+8, the bitwise OR of the other three codes.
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
		   * First tries the code as an array index, accepting that constant only if it carries the
		   * same code, then scans all constants. With codes 2, 4, 8 and 14 the shortcut never
		   * matches. For example, 2 reaches swigValues[2], which is CtlVal_Cancel (8), so the scan
		   * returns CtlVal_SBOw. 14 is past the end and also goes to the scan, and 3 matches
		   * nothing and throws IllegalArgumentException.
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

		  @SuppressWarnings("unused")
		  private ControlPointType() {
		    // None of the four constants uses this constructor; it would take the code after the
		    // previous constant.
		    this.swigValue = SwigNext.next++;
		  }

		  @SuppressWarnings("unused")
		  private ControlPointType(int swigValue) {
		    this.swigValue = swigValue;
		    // Keeps SwigNext.next one past the latest explicit code, so after CtlVal_All(14) it
		    // holds 15.
		    SwigNext.next = swigValue+1;
		  }

		  @SuppressWarnings("unused")
		  private ControlPointType(ControlPointType swigEnum) {
		    this.swigValue = swigEnum.swigValue;
		    SwigNext.next = this.swigValue+1;
		  }

		  private final int swigValue;

		  /**
		   * The counter sits in a nested class because enum constructors may not read the enum's
		   * own non-constant static fields.
		   */
		  private static class SwigNext {
		    private static int next = 0;
		  }
		}
		
	}
