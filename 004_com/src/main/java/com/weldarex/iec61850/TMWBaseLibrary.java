/*
 * Static front end to the native base library, covering start and shutdown, clock synch, trace
 * output, trace filters and registration of a TMWBaseEvents callback. Trace calls take TraceLevel
 * and TraceCategory constants and hand only their int values to native code. The two
 * Build...String methods return a native-built label through a one-element array. Instances wrap a
 * handle that cannot be freed from Java.
 */
package com.weldarex.iec61850;

public class TMWBaseLibrary {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected TMWBaseLibrary(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(TMWBaseLibrary obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        // As in the library wrapper, an owned handle makes delete throw after clearing the
        // ownership flag.
        throw new UnsupportedOperationException("C++ destructor does not have public access");
      }
      swigCPtr = 0;
    }
  }

  public String BuildTraceLevelString(TraceLevel level) {
      // The native call writes its text into element 0 of this one-slot array, which serves as an
      // out parameter; the String returned by BuildTraceLevelStringEx is ignored.
      String[] value = new String[1];  
      BuildTraceLevelStringEx(level, value);
      return value[0];
  }

  public String BuildCategoryString(TraceCategory category) {
      // Uses the same one-slot out parameter as BuildTraceLevelString, here for a category label.
      String [] value = new String[1];  
      BuildCategoryStringEx(category, value);
      return value[0];
   }

  public static void StartLibrary() {
    TMW61850NativeJNI.TMWBaseLibrary_StartLibrary();
  }

  public static void ShutdownLibrary() {
    TMW61850NativeJNI.TMWBaseLibrary_ShutdownLibrary();
  }

  public static void ClockSynch() {
    TMW61850NativeJNI.TMWBaseLibrary_ClockSynch();
  }

  private static String BuildTraceLevelStringEx(TraceLevel level, String[] outString) {
    return TMW61850NativeJNI.TMWBaseLibrary_BuildTraceLevelStringEx(level.swigValue(), outString);
  }

  private static String BuildCategoryStringEx(TraceCategory category, String[] outString) {
    return TMW61850NativeJNI.TMWBaseLibrary_BuildCategoryStringEx(category.swigValue(), outString);
  }

  public static void TraceMsg(TraceLevel traceLevel, TraceCategory traceCategory, String msg) {
    TMW61850NativeJNI.TMWBaseLibrary_TraceMsg(traceLevel.swigValue(), traceCategory.swigValue(), msg);
  }

  public static void TraceMsgEx(String connectionName, TraceLevel traceLevel, TraceCategory traceCategory, String msg) {
    TMW61850NativeJNI.TMWBaseLibrary_TraceMsgEx(connectionName, traceLevel.swigValue(), traceCategory.swigValue(), msg);
  }

  public static void SetMirrorToLog(boolean mirrorErrorToLog) {
    TMW61850NativeJNI.TMWBaseLibrary_SetMirrorToLog(mirrorErrorToLog);
  }

  public static boolean GetMirrorToLog() {
    return TMW61850NativeJNI.TMWBaseLibrary_GetMirrorToLog();
  }

  public static long GetTraceLevelFilter() {
    return TMW61850NativeJNI.TMWBaseLibrary_GetTraceLevelFilter();
  }

  public static void SetTraceLevelFilter(long traceLevelFilter) {
    TMW61850NativeJNI.TMWBaseLibrary_SetTraceLevelFilter(traceLevelFilter);
  }

  public static long GetTraceCategoryFilter() {
    return TMW61850NativeJNI.TMWBaseLibrary_GetTraceCategoryFilter();
  }

  public static void SetTraceCategoryFilter(long traceCategoryFilter) {
    TMW61850NativeJNI.TMWBaseLibrary_SetTraceCategoryFilter(traceCategoryFilter);
  }

  public static boolean GetTraceClientRequestMessages() {
    return TMW61850NativeJNI.TMWBaseLibrary_GetTraceClientRequestMessages();
  }

  public static void SetTraceClientRequestMessages(boolean clientRequestMessages) {
    TMW61850NativeJNI.TMWBaseLibrary_SetTraceClientRequestMessages(clientRequestMessages);
  }

  public static void RegisterTMWBaseEvents(TMWBaseEvents javaCallBack) {
    // Passes both the native pointer and the Java object; a null callback sends a zero pointer.
    TMW61850NativeJNI.TMWBaseLibrary_RegisterTMWBaseEvents(TMWBaseEvents.getCPtr(javaCallBack), javaCallBack);
  }

  /**
   * Each named level is a distinct power of two from 1 to 128. Trace_All is -1, whose
   * two's-complement form has every bit set.
   */
  public enum TraceLevel {
    Trace_Exception(1),
    Trace_Error(2),
    Trace_Warn(4),
    Trace_Information(8),
    Trace_CDebug(16),
    Trace_CDebugHV(32),
    Trace_Debug(64),
    Trace_DebugHV(128),
    Trace_All(-1);

    public final int swigValue() {
      return swigValue;
    }

    public static TraceLevel swigToEnum(int swigValue) {
      TraceLevel[] swigValues = TraceLevel.class.getEnumConstants();
      // The index shortcut applies only when a constant's value equals its position. For
      // TraceLevel it never does: Trace_Exception holds 1 at index 0 and Trace_Error holds 2 at
      // index 1, so every lookup falls through to the linear scan.
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (TraceLevel swigEnum : swigValues)
        if (swigEnum.swigValue == swigValue)
          return swigEnum;
      // Any int that equals no constant's value, such as 3 or 0, throws IllegalArgumentException.
      throw new IllegalArgumentException("No enum " + TraceLevel.class + " with value " + swigValue);
    }

    @SuppressWarnings("unused")
    private TraceLevel() {
      this.swigValue = SwigNext.next++;
    }

    @SuppressWarnings("unused")
    private TraceLevel(int swigValue) {
      // next is set one past this value, so a following constant declared without a value would
      // take the next number; after Trace_All(-1) it ends at 0.
      this.swigValue = swigValue;
      SwigNext.next = swigValue+1;
    }

    @SuppressWarnings("unused")
    private TraceLevel(TraceLevel swigEnum) {
      this.swigValue = swigEnum.swigValue;
      SwigNext.next = this.swigValue+1;
    }

    private final int swigValue;

    private static class SwigNext {
      private static int next = 0;
    }
  }

  /**
   * Each category from Trace_Category_C_Scl to Trace_Category_Time_Synch is one bit, 1 << 0
   * through 1 << 31. Bit 31 does not fit a positive int, so it is written as Integer.MIN_VALUE.
   * Trace_Category_None is 0, and Trace_Category_All is -1 with every bit set.
   */
  public enum TraceCategory {
    Trace_Category_None(0),
    Trace_Category_C_Scl(1),
    Trace_Category_C_Stack(2),
    Trace_Category_C_Tracking(4),
    Trace_Category_C_GOOSESAV(8),
    Trace_Category_C_General(16),
    Trace_Category_C_Controls(32),
    Trace_Category_C_File(64),
    Trace_Category_C_RFC(128),
    Trace_Category_C_XXX(256),
    Trace_Category_C_Client(512),
    Trace_Category_C_ClientRpt(1024),
    Trace_Category_C_ClientState(2048),
    Trace_Category_C_Time(4096),
    Trace_Category_C_Target(8192),
    Trace_Category_C_Dynmaic_DataSets(16384),
    Trace_Category_C_Security(32768),
    Trace_Category_General(65536),
    Trace_Category_Read(131072),
    Trace_Category_Write(262144),
    Trace_Category_XML(524288),
    Trace_Category_App(1048576),
    Trace_Category_GOOSE(2097152),
    Trace_Category_ExtRef(4194304),
    Trace_Category_Discovery(8388608),
    Trace_Category_Report(16777216),
    Trace_Category_Control(33554432),
    Trace_Category_FileServices(67108864),
    Trace_Category_SampledValues(134217728),
    Trace_Category_ClientParseValues(268435456),
    Trace_Category_Read_Handler(536870912),
    Trace_Category_Sniffer(1073741824),
    Trace_Category_Time_Synch(Integer.MIN_VALUE),
    Trace_Category_All(-1);

    public final int swigValue() {
      return swigValue;
    }

    public static TraceCategory swigToEnum(int swigValue) {
      TraceCategory[] swigValues = TraceCategory.class.getEnumConstants();
      // Here the shortcut hits only for values 0, 1 and 2, whose constants sit at those indexes. A
      // value of 4 lands on index 4, which is Trace_Category_C_GOOSESAV with 8, so 4, larger
      // values and negative values are all found by the scan below.
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (TraceCategory swigEnum : swigValues)
        if (swigEnum.swigValue == swigValue)
          return swigEnum;
      throw new IllegalArgumentException("No enum " + TraceCategory.class + " with value " + swigValue);
    }

    @SuppressWarnings("unused")
    private TraceCategory() {
      this.swigValue = SwigNext.next++;
    }

    @SuppressWarnings("unused")
    private TraceCategory(int swigValue) {
      // As in TraceLevel, next follows the last value: Integer.MIN_VALUE leaves it at
      // Integer.MIN_VALUE + 1, and Trace_Category_All(-1) then leaves it at 0.
      this.swigValue = swigValue;
      SwigNext.next = swigValue+1;
    }

    @SuppressWarnings("unused")
    private TraceCategory(TraceCategory swigEnum) {
      this.swigValue = swigEnum.swigValue;
      SwigNext.next = this.swigValue+1;
    }

    private final int swigValue;

    private static class SwigNext {
      private static int next = 0;
    }
  }

}
