/*
 * Exposes process-wide native library control as static methods that forward straight to
 * TMW61850NativeJNI. They start and stop the library, synchronise the clock, emit trace messages,
 * read and write the trace filters and switches, and register a TMWBaseEvents callback. TraceLevel
 * and TraceCategory constants reach the native side as their int codes through swigValue(). An
 * instance carries only a native pointer and has no finalize(); deleting an owning instance throws
 * instead of freeing.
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

  /**
   * An owning instance cannot be freed from Java. The flag is cleared and
   * UnsupportedOperationException is thrown before swigCPtr is zeroed, so the pointer stays set. A
   * non-owning instance is simply detached.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        throw new UnsupportedOperationException("C++ destructor does not have public access");
      }
      swigCPtr = 0;
    }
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

  /**
   * The enums become int codes here, so a null traceLevel or traceCategory throws
   * NullPointerException in Java before any native call.
   */
  public static void TraceMsg(TraceLevel traceLevel, TraceCategory traceCategory, String msg) {
    TMW61850NativeJNI.TMWBaseLibrary_TraceMsg(traceLevel.swigValue(), traceCategory.swigValue(), msg);
  }

  /**
   * Same forwarding as TraceMsg, with connectionName passed through as the first argument.
   */
  public static void TraceMsgEx(String connectionName, TraceLevel traceLevel, TraceCategory traceCategory, String msg) {
    TMW61850NativeJNI.TMWBaseLibrary_TraceMsgEx(connectionName, traceLevel.swigValue(), traceCategory.swigValue(), msg);
  }

  public static void SetMirrorToLog(boolean mirrorErrorToLog) {
    TMW61850NativeJNI.TMWBaseLibrary_SetMirrorToLog(mirrorErrorToLog);
  }

  public static boolean GetMirrorToLog() {
    return TMW61850NativeJNI.TMWBaseLibrary_GetMirrorToLog();
  }

  /**
   * The filters are long while the enum codes are int, and widening sign-extends. Trace_All (int
   * -1) therefore becomes -1L, not 0xffffffffL. Example: Trace_Error | Trace_Warn = 0x02 | 0x04 =
   * 0x06 as a level filter.
   */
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

  /**
   * Passes both the callback's native pointer and the Java object itself to the native
   * registration.
   */
  public static void RegisterTMWBaseEvents(TMWBaseEvents javaCallBack) {
    TMW61850NativeJNI.TMWBaseLibrary_RegisterTMWBaseEvents(TMWBaseEvents.getCPtr(javaCallBack), javaCallBack);
  }
/**
 * TraceLevelFilter
 */
	public enum TraceLevel 
	{
		Trace_Exception (0x01),
		Trace_Error (0x02),
		Trace_Warn (0x04),
		Trace_Information (0x08),
		Trace_CDebug (0x10),
		Trace_Debug (0x20),
		Trace_All (0xffffffff);

		public final int swigValue() {
			return swigValue;
		}

		/**
		 * No TraceLevel code equals its own index (index 0 holds 0x01, index 1 holds 0x02, and so
		 * on), and Trace_All's -1 fails the bounds test. Every lookup is therefore a linear scan:
		 * 0x08 gives Trace_Information, -1 gives Trace_All, and anything unlisted throws.
		 */
		public static TraceLevel swigToEnum(int swigValue) {
			TraceLevel[] swigValues = TraceLevel.class.getEnumConstants();
			if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
				return swigValues[swigValue];
			for (TraceLevel swigEnum : swigValues)
				if (swigEnum.swigValue == swigValue)
					return swigEnum;
			throw new IllegalArgumentException("No enum " + TraceLevel.class + " with value " + swigValue);
		}

		@SuppressWarnings("unused")
		private TraceLevel() {
			this.swigValue = SwigNext.next++;
		}

		@SuppressWarnings("unused")
		private TraceLevel(int swigValue) {
			this.swigValue = swigValue;
			// Trace_All's -1 leaves SwigNext.next at 0. The counter matters only for constants
			// declared without a value, and every constant here has one.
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
 * Trace Category Filter
 */
	public enum TraceCategory 
	{
		Trace_Category_None (0x00),
		Trace_Category_C_Scl (0x01),
		Trace_Category_C_Stack (0x00000002),
		Trace_Category_C_Casm (0x00000004),
		Trace_Category_C_Test (0x00000008),
		Trace_Category_C_App (0x10),
		Trace_Category_C_Extref (0x20),
		Trace_Category_C_File (0x40),
		Trace_Category_C_Transport (0x80),
		Trace_Category_C_TransLow (0x100),
		Trace_Category_C_Client (0x200),
		Trace_Category_C_ClientRpt (0x400),
		Trace_Category_C_ClientState (0x800),
		Trace_Category_C_Time (0x1000),
		Trace_Category_C_Target (0x2000),
		Trace_Category_C_Dynmaic_DataSets (0x4000),
		Trace_Category_C_Future (0x8000),
		Trace_Category_General (0x00010000),
		Trace_Category_Read (0x00020000),
		Trace_Category_Write (0x00040000),
		Trace_Category_XML (0x00080000),
		Trace_Category_App (0x00100000),
		Trace_Category_GOOSE (0x00200000),
		Trace_Category_ExtRef (0x00400000),
		Trace_Category_Discovery (0x00800000),
		Trace_Category_Report (0x01000000),
		Trace_Category_Control (0x02000000),
		Trace_Category_FileServices (0x04000000),
		Trace_Category_SampledValues (0x08000000),
		Trace_Category_ClientParseValues (0x10000000),
		Trace_Category_Read_Handler (0x20000000),
		Trace_Category_Sniffer (0x40000000),
		/**
		 * 0x80000000 does not fit a positive int, so this code is Integer.MIN_VALUE. Like
		 * Trace_Category_All (-1), it is negative when read through swigValue().
		 */
		Trace_Category_Time_Synch (0x80000000),
		Trace_Category_All (0xffffffff);

		public final int swigValue() {
			return swigValue;
		}

		/**
		 * Codes 0, 1 and 2 sit at their own index (None, C_Scl, C_Stack) and return through the
		 * shortcut. Every other code goes to the linear scan: for 0x04, index 4 holds C_Test
		 * (0x08), so the scan finds C_Casm.
		 */
		public static TraceCategory swigToEnum(int swigValue) {
			TraceCategory[] swigValues = TraceCategory.class.getEnumConstants();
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
