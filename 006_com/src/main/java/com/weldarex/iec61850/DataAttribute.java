/*
 * Wraps a native data-attribute object, held by address in swigCPtr, and forwards most methods to
 * static calls on TMW61850NativeJNI, passing that address together with the wrapper itself.
 * Objects that native code hands back, such as values, control blocks and arrays, are wrapped
 * without ownership, and a zero address becomes null. The list helpers copy a native array into a
 * Java ArrayList. The name and value-string helpers read their result from a one-slot String array
 * that the native call fills. Integer codes cross the boundary through the two nested enums and
 * their swigToEnum lookups. After delete, the address is zero, and every later instance call
 * passes zero to native code.
 */
package com.weldarex.iec61850;

import java.util.ArrayList;

public class DataAttribute extends Node {
  /**
   * Address of the native object as this class sees it. Zero means there is no object, either
   * because the no-argument constructor built this wrapper or because delete has run. transient
   * keeps it out of Java serialization, where a raw address would mean nothing.
   */
  private transient long swigCPtr;

  protected DataAttribute(long cPtr, boolean cMemoryOwn) {
    // The Node base receives the address converted by DataAttribute_SWIGUpcast, because the base
    // part of a native object can sit at a different address. This class keeps the unconverted
    // cPtr for its own calls, and cMemoryOwn decides whether delete frees the native object.
    super(TMW61850NativeJNI.DataAttribute_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  protected static long getCPtr(DataAttribute obj) {
    // A null wrapper maps to address 0.
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    // Runs when the garbage collector reclaims an unreachable wrapper, so an owning wrapper that
    // was never deleted still frees its native object at that point.
    delete();
  }

  /**
   * Synchronized so that an explicit call racing finalize cannot free the native object twice. The
   * ownership flag is cleared before the native delete, so a second call skips freeing. The
   * address is zeroed whether or not this wrapper owned it, and the call then passes on to
   * Node.delete.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TMW61850NativeJNI.delete_DataAttribute(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.delete();
  }
  public ArrayList<DataSet> GetDataSetsReferencedIn() {
              // Copies the native array of data sets into a new list. A null native array gives an
              // empty list, never null. The array wrapper is deleted after copying, so the
              // returned list holds only the element wrappers that getAt produced.
              ArrayList<DataSet> aList = new ArrayList<DataSet>();
              DataSetArray carray = this.GetDataSetsReferencedInEx();
        if(carray == null) {
            return aList;
        }
              // Keeps native order. For example, a size of 2 adds getAt(0) and then getAt(1).
              for(int i = 0; i < carray.getSize(); i++) {
                      aList.add(carray.getAt(i));
              }
      carray.delete();
              return aList;
      }
    /**
     * Same copy-then-delete pattern as GetDataSetsReferencedIn, here for report controls. An
     * absent native array yields an empty list.
     */
    public ArrayList<ReportControl> ReportControlReferencedIn() {
              ArrayList<ReportControl> aList = new ArrayList<ReportControl>();
              ReportControlArray carray = this.ReportControlReferencedInEx();
        if(carray == null) {
            return aList;
        }
              for(int i = 0; i < carray.getSize(); i++) {
                      aList.add(carray.getAt(i));
              }
      carray.delete();
              return aList;
      }
    /**
     * Same pattern again for GOOSE controls, with an empty list when the native array is absent.
     */
    public ArrayList<GOOSEControl> GOOSEControlReferencedIn() {
              ArrayList<GOOSEControl> aList = new ArrayList<GOOSEControl>();
              GOOSEControlArray carray = this.GOOSEControlReferencedInEx();
        if(carray == null) {
            return aList;
        }
              for(int i = 0; i < carray.getSize(); i++) {
                      aList.add(carray.getAt(i));
              }
      carray.delete();
              return aList;
      }
    /**
     * Same pattern for log controls, with an empty list when the native array is absent.
     */
    public ArrayList<LogControl> LogControlReferencedIn() {
              ArrayList<LogControl> aList = new ArrayList<LogControl>();
              LogControlArray carray = this.LogControlReferencedInEx();
        if(carray == null) {
            return aList;
        }
              for(int i = 0; i < carray.getSize(); i++) {
                      aList.add(carray.getAt(i));
              }
      carray.delete();
              return aList;
      }
      public String GetFullMMSName(boolean includeDomain, char delim) {
              // The native call writes the name into fullName[0], and the String that
              // GetFullMMSNameEx returns is ignored. If the slot is left unset, the result is
              // null, because a new String array starts with null entries.
              String[] fullName = new String[1];
              this.GetFullMMSNameEx(fullName, includeDomain, delim);
              return fullName[0];
      }
  public boolean IsWrapperNull() {
    // True for a wrapper from the no-argument constructor or after delete. Calls on such a wrapper
    // send address 0 to native code.
    return (swigCPtr == 0);
  }
      public String GetValueAsString() {
              // Uses the same one-slot pattern as GetFullMMSName. The boolean from
              // GetValueAsStringEx is dropped, so a failed conversion shows up only as whatever is
              // left in value[0], which is null if the call never set it.
              String[] value = new String[1];
              this.GetValueAsStringEx(value);
              return value[0];
      }
  public DataAttribute() {
    // Builds an empty, non-owning wrapper with address 0, so delete has nothing to free.
    this(0, false);
  }

  public i61850NodeType GetNodeType() {
    // Native code returns an int, and i61850NodeType.swigToEnum maps it back to a constant.
    return i61850NodeType.swigToEnum(TMW61850NativeJNI.DataAttribute_GetNodeType(swigCPtr, this));
  }

  public String GetFC() {
    return TMW61850NativeJNI.DataAttribute_GetFC(swigCPtr, this);
  }

  /**
   * Each constant takes the next code in declaration order through the no-argument constructor. So
   * ValKind_NotSet is 0, ValKind_Conf is 2 and ValKind_Set is 4, and these are the codes that
   * GetValKind and SetValKind exchange with native code.
   */
  public enum ValKindEnum {
    ValKind_NotSet,
    ValKind_Spec,
    ValKind_Conf,
    ValKind_RO,
    ValKind_Set;

    public final int swigValue() {
      return swigValue;
    }

    public static ValKindEnum swigToEnum(int swigValue) {
      ValKindEnum[] swigValues = ValKindEnum.class.getEnumConstants();
      // Fast path: when the code equals the constant's position, that constant is returned without
      // a scan. For example, 3 finds ValKind_RO at index 3. Otherwise every constant is scanned,
      // and a code with no match, such as 7 or -1, throws IllegalArgumentException.
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (ValKindEnum swigEnum : swigValues)
        if (swigEnum.swigValue == swigValue)
          return swigEnum;
      throw new IllegalArgumentException("No enum " + ValKindEnum.class + " with value " + swigValue);
    }

    private ValKindEnum() {
      // Takes the current counter value as this constant's code, then advances the counter.
      this.swigValue = SwigNext.next++;
    }

    /**
     * An explicit code also resets the counter, so the next no-argument constant continues from
     * here. For example, an explicit 10 would make the next constant 11.
     */
    private ValKindEnum(int swigValue) {
      this.swigValue = swigValue;
      SwigNext.next = swigValue+1;
    }

    /**
     * Reuses another constant's code, so both map to the same int. Counting resumes one past it.
     */
    private ValKindEnum(ValKindEnum swigEnum) {
      this.swigValue = swigEnum.swigValue;
      SwigNext.next = this.swigValue+1;
    }

    private final int swigValue;

    // Enum constructors cannot touch the enum's own statics, so the counter lives here
    private static class SwigNext {
      /**
       * Starts at 0, so the first constant declared without an explicit code gets 0.
       */
      private static int next = 0;
    }
  }

  public DataAttribute.ValKindEnum GetValKind() {
    // A native code outside 0 to 4 makes swigToEnum throw IllegalArgumentException rather than
    // return null.
    return ValKindEnum.swigToEnum(TMW61850NativeJNI.DataAttribute_GetValKind(swigCPtr, this));
  }

  public void SetValKind(DataAttribute.ValKindEnum valKind) {
    // A null valKind throws NullPointerException at swigValue() before native code is reached.
    TMW61850NativeJNI.DataAttribute_SetValKind(swigCPtr, this, valKind.swigValue());
  }

  public String GetValKindAsString() {
    return TMW61850NativeJNI.DataAttribute_GetValKindAsString(swigCPtr, this);
  }

  public void SetValKindFromString(String valKind) {
    // The text is handed to native code as is; this layer does no checking.
    TMW61850NativeJNI.DataAttribute_SetValKindFromString(swigCPtr, this, valKind);
  }

  public String GetIEDType() {
    return TMW61850NativeJNI.DataAttribute_GetIEDType(swigCPtr, this);
  }

  public void SetIEDType(String iedType) {
    TMW61850NativeJNI.DataAttribute_SetIEDType(swigCPtr, this, iedType);
  }

  public String GetsAddr() {
    return TMW61850NativeJNI.DataAttribute_GetsAddr(swigCPtr, this);
  }

  public void SetsAddr(String sAddr) {
    TMW61850NativeJNI.DataAttribute_SetsAddr(swigCPtr, this, sAddr);
  }

  public boolean IsPointChangeNotificationEnabled() {
    return TMW61850NativeJNI.DataAttribute_IsPointChangeNotificationEnabled(swigCPtr, this);
  }

  /**
   * Increment, Decrement and Disable each forward only the address. How they change
   * IsPointChangeNotificationEnabled is decided in native code.
   */
  public void IncrementPointChangeNotification() {
    TMW61850NativeJNI.DataAttribute_IncrementPointChangeNotification(swigCPtr, this);
  }

  public void DecrementPointChangeNotification() {
    TMW61850NativeJNI.DataAttribute_DecrementPointChangeNotification(swigCPtr, this);
  }

  public void DisablePointChangeNotification() {
    TMW61850NativeJNI.DataAttribute_DisablePointChangeNotification(swigCPtr, this);
  }

  public static void SetIsPointChangeNotificationEnabledRecursive(Node node, boolean enable) {
    // Static: it acts on the native object behind node, not on any DataAttribute instance, and it
    // reaches that object through Node.getCPtr.
    TMW61850NativeJNI.DataAttribute_SetIsPointChangeNotificationEnabledRecursive(Node.getCPtr(node), node, enable);
  }

  private DataSetArray GetDataSetsReferencedInEx() {
    // Returns a non-owning wrapper, or null for address 0. GetDataSetsReferencedIn turns that null
    // into an empty list and deletes the wrapper once it has copied the elements.
    long cPtr = TMW61850NativeJNI.DataAttribute_GetDataSetsReferencedInEx(swigCPtr, this);
    return (cPtr == 0) ? null : new DataSetArray(cPtr, false);
  }

  public boolean IsUsedInReportControl() {
    return TMW61850NativeJNI.DataAttribute_IsUsedInReportControl(swigCPtr, this);
  }

  private ReportControlArray ReportControlReferencedInEx() {
    long cPtr = TMW61850NativeJNI.DataAttribute_ReportControlReferencedInEx(swigCPtr, this);
    return (cPtr == 0) ? null : new ReportControlArray(cPtr, false);
  }

  public boolean IsUsedInGOOSEControl() {
    return TMW61850NativeJNI.DataAttribute_IsUsedInGOOSEControl(swigCPtr, this);
  }

  private GOOSEControlArray GOOSEControlReferencedInEx() {
    long cPtr = TMW61850NativeJNI.DataAttribute_GOOSEControlReferencedInEx(swigCPtr, this);
    return (cPtr == 0) ? null : new GOOSEControlArray(cPtr, false);
  }

  public boolean IsUsedInLogControl() {
    return TMW61850NativeJNI.DataAttribute_IsUsedInLogControl(swigCPtr, this);
  }

  private LogControlArray LogControlReferencedInEx() {
    long cPtr = TMW61850NativeJNI.DataAttribute_LogControlReferencedInEx(swigCPtr, this);
    return (cPtr == 0) ? null : new LogControlArray(cPtr, false);
  }

  /**
   * Codes follow declaration order, so ClientNotify_None is 0, ClientNotify_OnReceive is 1 and
   * ClientNotify_OnDataChanged is 2.
   */
  public enum ClientNotifyType {
    ClientNotify_None,
    ClientNotify_OnReceive,
    ClientNotify_OnDataChanged;

    public final int swigValue() {
      return swigValue;
    }

    public static ClientNotifyType swigToEnum(int swigValue) {
      ClientNotifyType[] swigValues = ClientNotifyType.class.getEnumConstants();
      // Same lookup as ValKindEnum.swigToEnum: index fast path, then a scan, then
      // IllegalArgumentException. Here 2 maps to ClientNotify_OnDataChanged and 3 throws.
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (ClientNotifyType swigEnum : swigValues)
        if (swigEnum.swigValue == swigValue)
          return swigEnum;
      throw new IllegalArgumentException("No enum " + ClientNotifyType.class + " with value " + swigValue);
    }

    private ClientNotifyType() {
      this.swigValue = SwigNext.next++;
    }

    private ClientNotifyType(int swigValue) {
      this.swigValue = swigValue;
      SwigNext.next = swigValue+1;
    }

    private ClientNotifyType(ClientNotifyType swigEnum) {
      this.swigValue = swigEnum.swigValue;
      SwigNext.next = this.swigValue+1;
    }

    private final int swigValue;

    // Enum constructors cannot touch the enum's own statics, so the counter lives here
    private static class SwigNext {
      private static int next = 0;
    }
  }

  public DataAttribute.ClientNotifyType IsNotifyClientOfChangesFromServerEnabled() {
    // Despite the Is prefix, this returns one of three ClientNotifyType constants, not a boolean.
    return ClientNotifyType.swigToEnum(TMW61850NativeJNI.DataAttribute_IsNotifyClientOfChangesFromServerEnabled(swigCPtr, this));
  }

  public void SetIsNotifyClientOfChangesFromServerEnabled(DataAttribute.ClientNotifyType clientNotifyType) {
    TMW61850NativeJNI.DataAttribute_SetIsNotifyClientOfChangesFromServerEnabled(swigCPtr, this, clientNotifyType.swigValue());
  }

  public static void SetIsNotifyClientOfChangesFromServerEnabledRecursive(DataAttribute.ClientNotifyType clientNotifyType, Node node) {
    // The argument order differs from SetIsPointChangeNotificationEnabledRecursive: the notify
    // type comes first, then the node. A null clientNotifyType throws NullPointerException before
    // the native call.
    TMW61850NativeJNI.DataAttribute_SetIsNotifyClientOfChangesFromServerEnabledRecursive(clientNotifyType.swigValue(), Node.getCPtr(node), node);
  }

  public ServerMMSErrorCode IsWriteAllowed() {
    // Returns a ServerMMSErrorCode rather than a boolean. IsReadAllowed and both setters exchange
    // the same enum as its int code.
    return ServerMMSErrorCode.swigToEnum(TMW61850NativeJNI.DataAttribute_IsWriteAllowed(swigCPtr, this));
  }

  public void SetIsWriteAllowed(ServerMMSErrorCode mmsIOErrorCode) {
    TMW61850NativeJNI.DataAttribute_SetIsWriteAllowed(swigCPtr, this, mmsIOErrorCode.swigValue());
  }

  public ServerMMSErrorCode IsReadAllowed() {
    return ServerMMSErrorCode.swigToEnum(TMW61850NativeJNI.DataAttribute_IsReadAllowed(swigCPtr, this));
  }

  public void SetIsReadAllowed(ServerMMSErrorCode mmsIOErrorCode) {
    TMW61850NativeJNI.DataAttribute_SetIsReadAllowed(swigCPtr, this, mmsIOErrorCode.swigValue());
  }

  public ServerControlPoint GetServerControlPoint() {
    long cPtr = TMW61850NativeJNI.DataAttribute_GetServerControlPoint(swigCPtr, this);
    // Wrapped with cMemoryOwn false, so the returned object does not own the control point. The
    // result is null for address 0.
    return (cPtr == 0) ? null : new ServerControlPoint(cPtr, false);
  }

  private String GetFullMMSNameEx(String[] fullName, boolean includeDomain, char delim) {
    // Private. Its only caller here is GetFullMMSName, which supplies the one-slot array.
    return TMW61850NativeJNI.DataAttribute_GetFullMMSNameEx(swigCPtr, this, fullName, includeDomain, delim);
  }

  public void GetQualityAndTimeStamp(DataAttribute quality, DataAttribute timestamp) {
    // quality and timestamp go to native code as Java objects, not through getCPtr as the
    // SettingControl and Value arguments further down do.
    TMW61850NativeJNI.DataAttribute_GetQualityAndTimeStamp(swigCPtr, this, quality, timestamp);
  }

  public void GetQualityAndTimeStampValue(DataAttribute quality, DataAttribute timestamp, DataAttribute value) {
    TMW61850NativeJNI.DataAttribute_GetQualityAndTimeStampValue(swigCPtr, this, quality, timestamp, value);
  }

  public boolean GetSubstitutionEnabledValueorQuality(DataAttribute subValueorQuality) {
    return TMW61850NativeJNI.DataAttribute_GetSubstitutionEnabledValueorQuality(swigCPtr, this, subValueorQuality);
  }

  public DataAttribute GetMappedQuality() {
    long cPtr = TMW61850NativeJNI.DataAttribute_GetMappedQuality(swigCPtr, this);
    // Each call creates a new non-owning wrapper, so repeated calls return distinct Java objects
    // for one native attribute. Compare them by content, not with ==.
    return (cPtr == 0) ? null : new DataAttribute(cPtr, false);
  }

  public DataAttribute GetMappedTimestamp() {
    long cPtr = TMW61850NativeJNI.DataAttribute_GetMappedTimestamp(swigCPtr, this);
    return (cPtr == 0) ? null : new DataAttribute(cPtr, false);
  }

  public Value GetValue() {
    long cPtr = TMW61850NativeJNI.DataAttribute_GetValue(swigCPtr, this);
    return (cPtr == 0) ? null : new Value(cPtr, false);
  }

  public static Node FindDataAttributeFromMMSName(String fullMMSName, Node model, char delim) {
    // The native search result passes through CreateNodeType to become the returned Node, so the
    // static type the caller sees is Node, not DataAttribute.
    return TMW61850NativeJNI.CreateNodeType(TMW61850NativeJNI.DataAttribute_FindDataAttributeFromMMSName(fullMMSName, Node.getCPtr(model), model, delim));
  }

  public static Node FindDataAttributeFromMMSNameEx(String fullMMSName, Node model, char delim) {
    // Calls a separate native entry with the same arguments as FindDataAttributeFromMMSName. Any
    // difference in behaviour lies in native code.
    return TMW61850NativeJNI.CreateNodeType(TMW61850NativeJNI.DataAttribute_FindDataAttributeFromMMSNameEx(fullMMSName, Node.getCPtr(model), model, delim));
  }

  public static Node FindNodeInParent(String name, Node curNode) {
    // Static. It takes curNode's address from Node.getCPtr and wraps the result through
    // CreateNodeType.
    return TMW61850NativeJNI.CreateNodeType(TMW61850NativeJNI.DataAttribute_FindNodeInParent(name, Node.getCPtr(curNode), curNode));
  }

  public static Node FindDeepChild(String name, Node parent) {
    // Static. It takes parent's address from Node.getCPtr and wraps the result through
    // CreateNodeType, like FindNodeInParent.
    return TMW61850NativeJNI.CreateNodeType(TMW61850NativeJNI.DataAttribute_FindDeepChild(name, Node.getCPtr(parent), parent));
  }

  public ValueArray GetSGValuesBank() {
    long cPtr = TMW61850NativeJNI.DataAttribute_GetSGValuesBank(swigCPtr, this);
    // Non-owning ValueArray wrapper, or null for address 0.
    return (cPtr == 0) ? null : new ValueArray(cPtr, false);
  }

  public SettingControl GetSettingControl() {
    long cPtr = TMW61850NativeJNI.DataAttribute_GetSettingControl(swigCPtr, this);
    return (cPtr == 0) ? null : new SettingControl(cPtr, false);
  }

  public void SetSettingsControl(SettingControl sgcb) {
    // The control is passed both by address, through SettingControl.getCPtr, and as the object
    // itself.
    TMW61850NativeJNI.DataAttribute_SetSettingsControl(swigCPtr, this, SettingControl.getCPtr(sgcb), sgcb);
  }

  public boolean HasSettingControlSGValues() {
    return TMW61850NativeJNI.DataAttribute_HasSettingControlSGValues(swigCPtr, this);
  }

  public ClientControlPoint GetClientControlPoint() {
    long cPtr = TMW61850NativeJNI.DataAttribute_GetClientControlPoint(swigCPtr, this);
    return (cPtr == 0) ? null : new ClientControlPoint(cPtr, false);
  }

  public ClientMMSErrorCode WriteNodeToServerBlocking() {
    // The blocking write, the blocking read and the plain read each call their own native entry.
    // Each int result maps through ClientMMSErrorCode.swigToEnum, which can throw for an unknown
    // code.
    return ClientMMSErrorCode.swigToEnum(TMW61850NativeJNI.DataAttribute_WriteNodeToServerBlocking(swigCPtr, this));
  }

  public ClientMMSErrorCode ReadNodeFromServerBlocking() {
    return ClientMMSErrorCode.swigToEnum(TMW61850NativeJNI.DataAttribute_ReadNodeFromServerBlocking(swigCPtr, this));
  }

  public ClientMMSErrorCode ReadNodeFromServer() {
    return ClientMMSErrorCode.swigToEnum(TMW61850NativeJNI.DataAttribute_ReadNodeFromServer(swigCPtr, this));
  }

  public void CopyValue(Value that) {
    // The source value is passed by address through Value.getCPtr along with the object.
    TMW61850NativeJNI.DataAttribute_CopyValue(swigCPtr, this, Value.getCPtr(that), that);
  }

  public boolean IsNull() {
    return TMW61850NativeJNI.DataAttribute_IsNull(swigCPtr, this);
  }

  public boolean HasValue() {
    return TMW61850NativeJNI.DataAttribute_HasValue(swigCPtr, this);
  }

  public boolean CanConvertTo(Value.Type type) {
    // The type goes as its int code, so a null type throws NullPointerException.
    return TMW61850NativeJNI.DataAttribute_CanConvertTo(swigCPtr, this, type.swigValue());
  }

  public boolean IsEnum() {
    return TMW61850NativeJNI.DataAttribute_IsEnum(swigCPtr, this);
  }

  public boolean IsValueBoolean() {
    return TMW61850NativeJNI.DataAttribute_IsValueBoolean(swigCPtr, this);
  }

  public boolean IsValueDateTime() {
    return TMW61850NativeJNI.DataAttribute_IsValueDateTime(swigCPtr, this);
  }

  public boolean IsValueQuality() {
    return TMW61850NativeJNI.DataAttribute_IsValueQuality(swigCPtr, this);
  }

  public boolean IsValueInteger() {
    return TMW61850NativeJNI.DataAttribute_IsValueInteger(swigCPtr, this);
  }

  public boolean IsValueUnsignedInteger() {
    return TMW61850NativeJNI.DataAttribute_IsValueUnsignedInteger(swigCPtr, this);
  }

  public boolean IsValueString() {
    return TMW61850NativeJNI.DataAttribute_IsValueString(swigCPtr, this);
  }

  public boolean IsValueDouble() {
    return TMW61850NativeJNI.DataAttribute_IsValueDouble(swigCPtr, this);
  }

  public boolean IsValueOctet() {
    return TMW61850NativeJNI.DataAttribute_IsValueOctet(swigCPtr, this);
  }

  public boolean IsValueBitString() {
    return TMW61850NativeJNI.DataAttribute_IsValueBitString(swigCPtr, this);
  }

  public boolean IsStruct() {
    return TMW61850NativeJNI.DataAttribute_IsStruct(swigCPtr, this);
  }

  public boolean IsArray() {
    return TMW61850NativeJNI.DataAttribute_IsArray(swigCPtr, this);
  }

  public boolean IsValueAnalog() {
    return TMW61850NativeJNI.DataAttribute_IsValueAnalog(swigCPtr, this);
  }

  public int GetArrayIndex() {
    return TMW61850NativeJNI.DataAttribute_GetArrayIndex(swigCPtr, this);
  }

  public void SetArrayIndex(int index) {
    TMW61850NativeJNI.DataAttribute_SetArrayIndex(swigCPtr, this, index);
  }

  public Value.Type GetType() {
    return Value.Type.swigToEnum(TMW61850NativeJNI.DataAttribute_GetType(swigCPtr, this));
  }

  public void SetType(Value.Type type, int typeSize) {
    // type goes as its int code, and typeSize is passed as given.
    TMW61850NativeJNI.DataAttribute_SetType(swigCPtr, this, type.swigValue(), typeSize);
  }

  public String GetTypeAsXMLString() {
    return TMW61850NativeJNI.DataAttribute_GetTypeAsXMLString(swigCPtr, this);
  }

  public long GetTypeSize() {
    return TMW61850NativeJNI.DataAttribute_GetTypeSize(swigCPtr, this);
  }

  public long GetSize() {
    return TMW61850NativeJNI.DataAttribute_GetSize(swigCPtr, this);
  }

  public boolean GetBooleanValue() {
    return TMW61850NativeJNI.DataAttribute_GetBooleanValue(swigCPtr, this);
  }

  /**
   * Takes an int, not a boolean, and passes it to native code unchanged. The returned boolean is
   * the native result.
   */
  public boolean SetBooleanValue(int val) {
    return TMW61850NativeJNI.DataAttribute_SetBooleanValue(swigCPtr, this, val);
  }

  public int GetIntValue() {
    return TMW61850NativeJNI.DataAttribute_GetIntValue(swigCPtr, this);
  }

  public boolean SetIntValue(int val) {
    return TMW61850NativeJNI.DataAttribute_SetIntValue(swigCPtr, this, val);
  }

  public long GetInt64Value() {
    return TMW61850NativeJNI.DataAttribute_GetInt64Value(swigCPtr, this);
  }

  public boolean SetInt64Value(long val) {
    return TMW61850NativeJNI.DataAttribute_SetInt64Value(swigCPtr, this, val);
  }

  public long GetUIntValue() {
    return TMW61850NativeJNI.DataAttribute_GetUIntValue(swigCPtr, this);
  }

  public boolean SetUIntValue(long val) {
    return TMW61850NativeJNI.DataAttribute_SetUIntValue(swigCPtr, this, val);
  }

  public double GetDoubleValue() {
    return TMW61850NativeJNI.DataAttribute_GetDoubleValue(swigCPtr, this);
  }

  public boolean SetDoubleValue(double val) {
    return TMW61850NativeJNI.DataAttribute_SetDoubleValue(swigCPtr, this, val);
  }

  public String GetStringValue() {
    return TMW61850NativeJNI.DataAttribute_GetStringValue(swigCPtr, this);
  }

  public boolean SetStringValue(String value) {
    // The one-argument and two-argument overloads call separate native entries. The second also
    // passes numBytes.
    return TMW61850NativeJNI.DataAttribute_SetStringValue__SWIG_0(swigCPtr, this, value);
  }

  public boolean SetStringValue(String value, int numBytes) {
    return TMW61850NativeJNI.DataAttribute_SetStringValue__SWIG_1(swigCPtr, this, value, numBytes);
  }

  public ByteArray GetOctetStringValue() {
    long cPtr = TMW61850NativeJNI.DataAttribute_GetOctetStringValue(swigCPtr, this);
    // GetOctetStringValue and GetOctetStringValueRaw use separate native entries. Both return
    // non-owning ByteArray wrappers, or null for address 0.
    return (cPtr == 0) ? null : new ByteArray(cPtr, false);
  }

  public boolean SetOctetStringValue(ByteArray value) {
    return TMW61850NativeJNI.DataAttribute_SetOctetStringValue__SWIG_0(swigCPtr, this, ByteArray.getCPtr(value), value);
  }

  public boolean SetOctetStringValue(String value, int numBytes) {
    // Takes the bytes as a String plus a count, through a different native entry from the
    // ByteArray overload.
    return TMW61850NativeJNI.DataAttribute_SetOctetStringValue__SWIG_1(swigCPtr, this, value, numBytes);
  }

  public ByteArray GetOctetStringValueRaw() {
    long cPtr = TMW61850NativeJNI.DataAttribute_GetOctetStringValueRaw(swigCPtr, this);
    return (cPtr == 0) ? null : new ByteArray(cPtr, false);
  }

  public BitString GetBitStringValue() {
    // BitString, Quality and DateTime each have two getter forms. One returns a new non-owning
    // wrapper, or null for address 0. The other passes the caller's object to native code and
    // returns the native boolean.
    long cPtr = TMW61850NativeJNI.DataAttribute_GetBitStringValue__SWIG_0(swigCPtr, this);
    return (cPtr == 0) ? null : new BitString(cPtr, false);
  }

  public boolean GetBitStringValue(BitString bitString) {
    return TMW61850NativeJNI.DataAttribute_GetBitStringValue__SWIG_1(swigCPtr, this, BitString.getCPtr(bitString), bitString);
  }

  public boolean SetBitStringValue(BitString bitString) {
    return TMW61850NativeJNI.DataAttribute_SetBitStringValue(swigCPtr, this, BitString.getCPtr(bitString), bitString);
  }

  public Quality GetQualityValue() {
    long cPtr = TMW61850NativeJNI.DataAttribute_GetQualityValue__SWIG_0(swigCPtr, this);
    return (cPtr == 0) ? null : new Quality(cPtr, false);
  }

  public boolean GetQualityValue(Quality quality) {
    return TMW61850NativeJNI.DataAttribute_GetQualityValue__SWIG_1(swigCPtr, this, Quality.getCPtr(quality), quality);
  }

  public boolean SetQualityValue(Quality quality) {
    return TMW61850NativeJNI.DataAttribute_SetQualityValue(swigCPtr, this, Quality.getCPtr(quality), quality);
  }

  public DateTime GetDateTime() {
    long cPtr = TMW61850NativeJNI.DataAttribute_GetDateTime__SWIG_0(swigCPtr, this);
    return (cPtr == 0) ? null : new DateTime(cPtr, false);
  }

  public boolean GetDateTime(DateTime dateTime) {
    return TMW61850NativeJNI.DataAttribute_GetDateTime__SWIG_1(swigCPtr, this, DateTime.getCPtr(dateTime), dateTime);
  }

  public boolean SetDateTime(DateTime dateTime) {
    return TMW61850NativeJNI.DataAttribute_SetDateTime(swigCPtr, this, DateTime.getCPtr(dateTime), dateTime);
  }

  private boolean GetValueAsStringEx(String[] returnedValue) {
    // Private. Its only caller here is GetValueAsString, which discards this boolean.
    return TMW61850NativeJNI.DataAttribute_GetValueAsStringEx(swigCPtr, this, returnedValue);
  }

  public boolean SetValueFromString(String stringValue) {
    // Any parsing of stringValue happens in native code, and the native boolean result is returned
    // unchanged.
    return TMW61850NativeJNI.DataAttribute_SetValueFromString(swigCPtr, this, stringValue);
  }

  public void SetIsEnum(boolean isEnum) {
    TMW61850NativeJNI.DataAttribute_SetIsEnum(swigCPtr, this, isEnum);
  }

  public EnumType GetEnumType() {
    // Non-owning EnumType wrapper, or null when native code returns address 0.
    long cPtr = TMW61850NativeJNI.DataAttribute_GetEnumType(swigCPtr, this);
    return (cPtr == 0) ? null : new EnumType(cPtr, false);
  }

}
