// Stand-in for ACCON-AGLink 4 (de.deltalogic.accon.aglink4), the Siemens S7 communication library: no PLC is ever reached.
package de.deltalogic.accon.aglink4;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The library's entry points: licence activation, device settings, error messages and the symbolic
 * functions. Symbol and access handles come from a symbol table loaded from a PLC; the stand-in
 * reaches no PLC, so it never hands out a handle and every handle given to it is unknown.
 */
public final class AgLink {

    private static final int MAX_DEVICES = 256;
    private static final Map<Integer, AglDeviceParas> DEVICES = new ConcurrentHashMap<>();
    private static volatile boolean keyRefused;

    private AgLink() {
    }

    /** Activates the library with a licence key. The stand-in accepts no key. */
    public static void activate(String licenseKey) {
        // The key is ignored and always counted as refused in this stub; the library accepts a
        // valid licence key.
        keyRefused = true;
    }

    public static int getMaxDevices() {
        return MAX_DEVICES;
    }

    /** Configures library device {@code deviceNr} (0 to {@link #getMaxDevices()} - 1). */
    public static void setParas(int deviceNr, AglDeviceParas paras) {
        if (deviceNr < 0 || deviceNr >= MAX_DEVICES || paras == null) {
            throw new AglIOException("invalid device " + deviceNr, AglErrorCodes.AGL40_PARAMETER_ERROR);
        }
        DEVICES.put(deviceNr, paras);
    }

    static AglDeviceParas paras(int deviceNr) {
        return DEVICES.get(deviceNr);
    }

    static String unreachableReason() {
        return keyRefused
            ? "no licence key accepted and no PLC reachable through this library"
            : "no PLC reachable through this library";
    }

    /** The message of a result code. */
    public static String getErrorMsg(int errorCode) {
        AglErrorCodes code = AglErrorCodes.fromValue(errorCode);
        return code != null ? code.getMessage() : String.format("Unknown error 0x%X", errorCode);
    }

    private static AglIOException unknownHandle(long handle) {
        return new AglIOException("unknown symbol or access handle " + handle + " (no symbol table loaded)",
            AglErrorCodes.AGL40_INVALID_HANDLE);
    }

    // Symbol tree (node handles) and accesses (access handles, with their buffers): every handle is unknown.

    public static void symbolic_FreeHandle(long handle) {
        throw unknownHandle(handle);
    }

    public static void symbolic_Expand(long handle, int depth) {
        throw unknownHandle(handle);
    }

    public static long symbolic_GetNodeByPath(long handle, String path) {
        throw unknownHandle(handle);
    }

    public static long symbolic_GetChild(long handle, int index) {
        throw unknownHandle(handle);
    }

    public static int symbolic_GetChildCount(long handle) {
        throw unknownHandle(handle);
    }

    public static String symbolic_GetName(long handle) {
        throw unknownHandle(handle);
    }

    public static String symbolic_GetComment(long handle, int languageId, int maxLength) {
        throw unknownHandle(handle);
    }

    public static AglStringResult symbolic_GetPath(long handle, int maxLength) {
        throw unknownHandle(handle);
    }

    public static AglStringResult symbolic_GetEscapedPath(long handle, int maxLength) {
        throw unknownHandle(handle);
    }

    public static AglHierarchyType symbolic_GetHierarchyType(long handle) {
        throw unknownHandle(handle);
    }

    public static AglSegmentType symbolic_GetSegmentType(long handle) {
        throw unknownHandle(handle);
    }

    public static AglSystemType symbolic_GetSystemType(long handle) {
        throw unknownHandle(handle);
    }

    public static AglValueType symbolic_GetValueType(long handle) {
        throw unknownHandle(handle);
    }

    public static AglPermissionType symbolic_GetPermissionType(long handle) {
        throw unknownHandle(handle);
    }

    public static int symbolic_GetArrayDimensionCount(long handle) {
        throw unknownHandle(handle);
    }

    public static AglSymbolicGetArrayDimensionResult symbolic_GetArrayDimension(long handle, int dimension) {
        throw unknownHandle(handle);
    }

    public static void symbolic_SaveAGLinkSymbolsToFile(long handle, String path) {
        throw unknownHandle(handle);
    }

    public static long symbolic_CreateAccess(long handle) {
        throw unknownHandle(handle);
    }

    public static int symbolic_GetAccessBufferSize(long handle) {
        throw unknownHandle(handle);
    }

    public static int symbolic_GetAccessBufferElementCount(long handle) {
        throw unknownHandle(handle);
    }

    public static int symbolic_GetAccessStringSize(long handle) {
        throw unknownHandle(handle);
    }

    public static AglSystemType symbolic_GetAccessElementSystemType(long handle) {
        throw unknownHandle(handle);
    }

    public static AglValueType symbolic_GetAccessElementValueType(long handle) {
        throw unknownHandle(handle);
    }

    public static short symbolic_GetAccessBufferUInt8(long handle, ByteBuffer buffer, int bufferLen, int index) {
        throw unknownHandle(handle);
    }

    public static int symbolic_GetAccessBufferUInt16(long handle, ByteBuffer buffer, int bufferLen, int index) {
        throw unknownHandle(handle);
    }

    public static long symbolic_GetAccessBufferUInt32(long handle, ByteBuffer buffer, int bufferLen, int index) {
        throw unknownHandle(handle);
    }

    public static BigInteger symbolic_GetAccessBufferUInt64(long handle, ByteBuffer buffer, int bufferLen, int index) {
        throw unknownHandle(handle);
    }

    public static byte symbolic_GetAccessBufferInt8(long handle, ByteBuffer buffer, int bufferLen, int index) {
        throw unknownHandle(handle);
    }

    public static short symbolic_GetAccessBufferInt16(long handle, ByteBuffer buffer, int bufferLen, int index) {
        throw unknownHandle(handle);
    }

    public static int symbolic_GetAccessBufferInt32(long handle, ByteBuffer buffer, int bufferLen, int index) {
        throw unknownHandle(handle);
    }

    public static long symbolic_GetAccessBufferInt64(long handle, ByteBuffer buffer, int bufferLen, int index) {
        throw unknownHandle(handle);
    }

    public static float symbolic_GetAccessBufferFloat32(long handle, ByteBuffer buffer, int bufferLen, int index) {
        throw unknownHandle(handle);
    }

    public static double symbolic_GetAccessBufferFloat64(long handle, ByteBuffer buffer, int bufferLen, int index) {
        throw unknownHandle(handle);
    }

    public static char symbolic_GetAccessBufferChar8(long handle, ByteBuffer buffer, int bufferLen, int index) {
        throw unknownHandle(handle);
    }

    public static char symbolic_GetAccessBufferChar16(long handle, ByteBuffer buffer, int bufferLen, int index) {
        throw unknownHandle(handle);
    }

    public static AglString8Result symbolic_GetAccessBufferString8(long handle, ByteBuffer buffer, int bufferLen, int index, int maxLength) {
        throw unknownHandle(handle);
    }

    public static AglStringResult symbolic_GetAccessBufferString16(long handle, ByteBuffer buffer, int bufferLen, int index, int maxLength) {
        throw unknownHandle(handle);
    }

    public static long symbolic_GetAccessBufferS7_S5TimeMs(long handle, ByteBuffer buffer, int bufferLen, int index) {
        throw unknownHandle(handle);
    }

    public static int symbolic_GetAccessBufferS7_Counter(long handle, ByteBuffer buffer, int bufferLen, int index) {
        throw unknownHandle(handle);
    }

    public static AglSymbolicGetAccessBufferS7DateandTimePartsResult symbolic_GetAccessBufferS7_Date_and_TimeParts(long handle, ByteBuffer buffer, int bufferLen, int index) {
        throw unknownHandle(handle);
    }

    public static AglSymbolicGetAccessBufferS7DTLPartsResult symbolic_GetAccessBufferS7_DTLParts(long handle, ByteBuffer buffer, int bufferLen, int index) {
        throw unknownHandle(handle);
    }

    public static void symbolic_SetAccessBufferUInt8(long handle, ByteBuffer buffer, int bufferLen, int index, short value) {
        throw unknownHandle(handle);
    }

    public static void symbolic_SetAccessBufferUInt16(long handle, ByteBuffer buffer, int bufferLen, int index, int value) {
        throw unknownHandle(handle);
    }

    public static void symbolic_SetAccessBufferUInt32(long handle, ByteBuffer buffer, int bufferLen, int index, long value) {
        throw unknownHandle(handle);
    }

    public static void symbolic_SetAccessBufferUInt64(long handle, ByteBuffer buffer, int bufferLen, int index, BigInteger value) {
        throw unknownHandle(handle);
    }

    public static void symbolic_SetAccessBufferInt8(long handle, ByteBuffer buffer, int bufferLen, int index, byte value) {
        throw unknownHandle(handle);
    }

    public static void symbolic_SetAccessBufferInt16(long handle, ByteBuffer buffer, int bufferLen, int index, short value) {
        throw unknownHandle(handle);
    }

    public static void symbolic_SetAccessBufferInt32(long handle, ByteBuffer buffer, int bufferLen, int index, int value) {
        throw unknownHandle(handle);
    }

    public static void symbolic_SetAccessBufferInt64(long handle, ByteBuffer buffer, int bufferLen, int index, long value) {
        throw unknownHandle(handle);
    }

    public static void symbolic_SetAccessBufferFloat32(long handle, ByteBuffer buffer, int bufferLen, int index, float value) {
        throw unknownHandle(handle);
    }

    public static void symbolic_SetAccessBufferFloat64(long handle, ByteBuffer buffer, int bufferLen, int index, double value) {
        throw unknownHandle(handle);
    }

    public static void symbolic_SetAccessBufferChar8(long handle, ByteBuffer buffer, int bufferLen, int index, char value) {
        throw unknownHandle(handle);
    }

    public static void symbolic_SetAccessBufferChar16(long handle, ByteBuffer buffer, int bufferLen, int index, char value) {
        throw unknownHandle(handle);
    }

    public static void symbolic_SetAccessBufferString8(long handle, ByteBuffer buffer, int bufferLen, int index, byte[] value) {
        throw unknownHandle(handle);
    }

    public static void symbolic_SetAccessBufferString16(long handle, ByteBuffer buffer, int bufferLen, int index, String value) {
        throw unknownHandle(handle);
    }

    public static void symbolic_SetAccessBufferS7_S5TimeMs(long handle, ByteBuffer buffer, int bufferLen, int index, long milliseconds, boolean round) {
        throw unknownHandle(handle);
    }

    public static void symbolic_SetAccessBufferS7_Counter(long handle, ByteBuffer buffer, int bufferLen, int index, int value) {
        throw unknownHandle(handle);
    }

    public static void symbolic_SetAccessBufferS7_Date_and_TimeParts(long handle, ByteBuffer buffer, int bufferLen, int index, int year, short month, short day, short weekday, short hour, short minute, short second, int millisecond) {
        throw unknownHandle(handle);
    }

    public static void symbolic_SetAccessBufferS7_DTLParts(long handle, ByteBuffer buffer, int bufferLen, int index, int year, short month, short day, short weekday, short hour, short minute, short second, int nanosecond) {
        throw unknownHandle(handle);
    }
}
