/*
 * Copies OPC UA write values into the buffers of Aglink read/write blocks. process walks a batch
 * of write items that share one block and calls putDataValue on each. It turns any failure into a
 * status on that item, so the rest of the batch still runs. putDataValue picks a path by the
 * block's runtime type. Byte blocks take DateTime, String or big-endian numeric data, and bit
 * blocks take a Boolean. Counter and timer blocks take values indexed by counter or timer number.
 */
package com.garvozo.ignition.drivers.siemens.aglink;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.drivers.siemens.address.ArrayAddress;
import com.garvozo.ignition.drivers.siemens.address.SiemensAddress;
import com.garvozo.ignition.drivers.siemens.opcua.SiemensWriteItem;
import com.garvozo.ignition.drivers.siemens.opcua.SymbolicAddressSpace;
import com.garvozo.ignition.gateway.opcua.util.bytes.ByteArrayByteOps;
import com.garvozo.ignition.gateway.opcua.util.bytes.ByteOps;
import com.garvozo.ignition.gateway.opcua.util.bytes.ext.opcua.ByteOpsOpcUaExtensionsKt;

import de.deltalogic.accon.aglink4.AglDataRw;
import de.deltalogic.accon.aglink4.AglDataRwBit;
import de.deltalogic.accon.aglink4.AglDataRwByte;
import de.deltalogic.accon.aglink4.AglDataRwCounter;
import de.deltalogic.accon.aglink4.AglDataRwTimer;
import de.deltalogic.accon.aglink4.AglDateAndTime;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoField;
import java.time.temporal.WeekFields;
import java.util.List;
import java.util.Objects;

import org.eclipse.milo.opcua.stack.core.OpcUaDataType;
import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.Matrix;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UByte;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.ULong;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort;
import org.eclipse.milo.shaded.com.google.common.base.Preconditions;

final class WriteProcessor implements ItemProcessor<SiemensWriteItem> {

    @Override
    public void process(AglDataRw aglDataRw, List<SiemensWriteItem> items, LoggerEx logger) {

        // Each item is written on its own; a failure sets only that item's status, and the loop
        // moves on to the next item.
        for (var item : items) {
            try {
                WriteProcessor.putDataValue(aglDataRw, item);
            } catch (IllegalArgumentException e) {
                item.setStatus(StatusCodes.Bad_InternalError);
            } catch (Exception e) {
                // A UaException keeps its own code, such as Bad_TypeMismatch or Bad_OutOfRange.
                // Anything else becomes Bad_UnexpectedError, for example the
                // UnsupportedOperationException for Boolean arrays or a buffer index error.
                item.setStatus(UaException.extractStatusCode(e).orElse(new StatusCode(StatusCodes.Bad_UnexpectedError)));
                logger.debugf("write: writing to buffer failed for '%s'", item.getAddress(), e);
            }
        }
    }

    public static void putDataValue(AglDataRw aglDataRw, SiemensWriteItem writeItem) throws UaException,
            IllegalArgumentException {
        SiemensAddress address = writeItem.getSiemensAddress();
        // Each check throws IllegalArgumentException on null, which process maps to
        // Bad_InternalError.
        Preconditions.checkArgument(address != null);
        DataValue dv = writeItem.getWriteValue().getValue();
        Preconditions.checkArgument(dv != null);
        Object value = dv.getValue().getValue();
        Preconditions.checkArgument(value != null);

        try {
            // The block's runtime subtype decides the encoding; the address's data type only
            // matters inside the byte path.
            if (aglDataRw instanceof AglDataRwByte byteVar) {
                putByteBasedValue(byteVar, address, value);
            } else if (aglDataRw instanceof AglDataRwBit bitVar) {
                bitVar.setValue(castAs(value, Boolean.class));
            } else if (aglDataRw instanceof AglDataRwCounter counterVar) {
                putCounterValue(counterVar, address, value);
            } else if (aglDataRw instanceof AglDataRwTimer timerVar) {
                putTimerValue(timerVar, address, value);
            } else {
                throw new IllegalArgumentException("Unknown agl data type: " + aglDataRw.getClass().getName());
            }
        } catch (ClassCastException e) {
            throw new UaException(StatusCodes.Bad_TypeMismatch);
        }
    }

    private static void putByteBasedValue(AglDataRwByte byteVar, SiemensAddress address, Object value) throws UaException {
        // Address offsets are absolute, and the buffer starts at the block's first byte. So an
        // address at byte 20 in a block starting at byte 16 writes at buffer index 4.
        int relativeOffset = address.getOffset() - byteVar.getByteOffset();

        if (address.getDataType().getOpcUaDataType() == OpcUaDataType.DateTime) {
            // The instant is taken in the gateway's default zone, so the stored fields are local
            // time. Values outside DT_MIN to DT_MAX are rejected before any byte is written.
            ZonedDateTime local = castAs(value, DateTime.class).getJavaInstant().atZone(ZoneId.systemDefault());
            if (local.isBefore(SymbolicAddressSpace.DT_MIN) || local.isAfter(SymbolicAddressSpace.DT_MAX)) {
                throw new UaException(StatusCodes.Bad_OutOfRange);
            }

            // The day of week counts Sunday as day 1, so a Saturday is passed as 7.
            var aglDT = new AglDateAndTime(
                    local.getYear(),
                    local.getMonth().getValue(),
                    local.getDayOfMonth(),
                    local.getHour(),
                    local.getMinute(),
                    local.getSecond(),
                    local.get(ChronoField.MILLI_OF_SECOND),
                    local.get(WeekFields.SUNDAY_START.dayOfWeek()));

            byteVar.values.putS7DateAndTime(relativeOffset, aglDT);
        } else if (address.getDataType().getOpcUaDataType() == OpcUaDataType.String) {
            byteVar.values.putS7String(relativeOffset, castAs(value, String.class));
        } else {
            // Numeric values are encoded to a big-endian byte array and copied with an absolute
            // put, which leaves the buffer's position unchanged. A put past the buffer's end
            // throws IndexOutOfBoundsException.
            ByteBuffer buffer = byteVar.values.internalBuffer();
            if (address instanceof ArrayAddress arrayAddress) {
                buffer.put(relativeOffset, getByteArrayForArray(arrayAddress, value));
            } else {
                buffer.put(relativeOffset, getByteArrayForScalar(address, value));
            }
        }
    }

    private static void putCounterValue(AglDataRwCounter counter, SiemensAddress address, Object value) throws UaException {
        // Counter blocks are indexed by counter number, not by byte, so counter 5 in a block
        // starting at counter 3 lands at index 2.
        int relativeOffset = address.getOffset() - counter.getStartNr();
        if (address instanceof ArrayAddress) {
            UShort[] arrayValue;
            if (value.getClass().isArray()) {
                arrayValue = castAs(value, UShort[].class);
            } else if (value instanceof Matrix matrix) {
                arrayValue = castAs(Objects.requireNonNull(matrix.getElements()), UShort[].class);
            } else {
                throw new IllegalArgumentException(String.format("Expected Matrix or Array but found '%s' while processing array", value.getClass().getName()));
            }
            // Elements are checked one at a time, so an out-of-range element aborts after the
            // earlier elements are already in the buffer.
            for (int i = 0; i < arrayValue.length; i++) {
                // 9999 is the largest value that four BCD digits can hold.
                if (arrayValue[i].intValue() < 0 || arrayValue[i].intValue() > 9999) {
                    throw new UaException(StatusCodes.Bad_OutOfRange);
                }
                counter.values.put16BitIntAsBcd(i + relativeOffset, arrayValue[i].intValue());
            }
        } else {
            // The scalar path applies the same 0 to 9999 check.
            int scalarValue = castAs(value, UShort.class).intValue();
            if (scalarValue < 0 || scalarValue > 9999) {
                throw new UaException(StatusCodes.Bad_OutOfRange);
            }
            counter.values.put16BitIntAsBcd(relativeOffset, scalarValue);
        }
    }

    private static void putTimerValue(AglDataRwTimer timer, SiemensAddress address, Object value) throws UaException {
        // As with counters, the offset counts timers, not bytes.
        int relativeOffset = address.getOffset() - timer.getStartNr();

        if (address instanceof ArrayAddress) {
            UInteger[] arrayValue;
            if (value.getClass().isArray()) {
                arrayValue = castAs(value, UInteger[].class);
            } else if (value instanceof Matrix matrix) {
                arrayValue = castAs(Objects.requireNonNull(matrix.getElements()), UInteger[].class);
            } else {
                throw new IllegalArgumentException(String.format("Expected Matrix or Array but found '%s' while processing array", value.getClass().getName()));
            }

            for (int i = 0; i < arrayValue.length; i++) {
                // Each element goes to timer i plus the offset, with its millisecond value passed
                // as an int.
                timer.values.putS5TimeMilliseconds(i + relativeOffset, arrayValue[i].intValue());
            }
        } else {
            timer.values.putS5TimeMilliseconds(relativeOffset, castAs(value, UInteger.class).intValue());
        }
    }

    private static byte[] getByteArrayForArray(ArrayAddress arrayAddress, Object value) throws IllegalArgumentException {
        OpcUaDataType dataType = arrayAddress.getDataType().getOpcUaDataType();
        Object arrayValue = value;
        // Multi-dimensional values must arrive as a Matrix, and its flat element array is what
        // gets encoded. A one-dimensional value is used as it is.
        if (arrayAddress.getNumberOfDimensions() > 1) {
            if (arrayValue instanceof Matrix matrix) {
                arrayValue = matrix.getElements();
            } else {
                throw new IllegalArgumentException(String.format("Expected Matrix but found '%s' while processing array", arrayValue.getClass().getName()));
            }
        }
        if (arrayValue == null) {
            throw new IllegalArgumentException("Cannot write null array");
        }

        ByteOps<byte[]> byteOps = ByteArrayByteOps.Companion.get(ByteOrder.BIG_ENDIAN, false);

        // Each cast expects the boxed array type that matches the address type exactly. Any other
        // array type throws ClassCastException, which putDataValue turns into Bad_TypeMismatch.
        return switch (dataType) {
            case SByte -> byteOps.writeByteArray((Byte[]) arrayValue);
            case Byte -> ByteOpsOpcUaExtensionsKt.writeUByteArray(byteOps, (UByte[]) arrayValue);
            case Int16 -> byteOps.writeShortArray((Short[]) arrayValue);
            case UInt16 -> ByteOpsOpcUaExtensionsKt.writeUShortArray(byteOps, (UShort[]) arrayValue);
            case Int32 -> byteOps.writeIntArray((Integer[]) arrayValue);
            case UInt32 -> ByteOpsOpcUaExtensionsKt.writeUIntegerArray(byteOps, (UInteger[]) arrayValue);
            case Int64 -> byteOps.writeLongArray((Long[]) arrayValue);
            case UInt64 -> ByteOpsOpcUaExtensionsKt.writeULongArray(byteOps, (ULong[]) arrayValue);
            case Float -> byteOps.writeFloatArray((Float[]) arrayValue);
            case Double -> byteOps.writeDoubleArray((Double[]) arrayValue);
            // Boolean arrays throw UnsupportedOperationException, which process reports as
            // Bad_UnexpectedError.
            case Boolean -> throw new UnsupportedOperationException("Support TBD.");
            default ->
                    throw new IllegalArgumentException(String.format("Found unsupported data type: '%s' while processing array", dataType));
        };
    }

    private static byte[] getByteArrayForScalar(SiemensAddress address, Object value) throws UaException, IllegalArgumentException {

        OpcUaDataType dataType = address.getDataType().getOpcUaDataType();

        ByteOps<byte[]> byteOps = ByteArrayByteOps.Companion.get(ByteOrder.BIG_ENDIAN, false);

        // Unsigned values are widened to the next larger signed type before encoding so their
        // whole range fits; for example, UInt32 4294967295 is passed as a long.
        return switch (dataType) {
            case SByte -> byteOps.writeByte(castAs(value, Byte.class));
            case Byte -> byteOps.writeUnsignedByte(castAs(value, UByte.class).shortValue());
            case Int16 -> byteOps.writeShort(castAs(value, Short.class));
            case UInt16 -> byteOps.writeUnsignedShort(castAs(value, UShort.class).intValue());
            case Int32 -> byteOps.writeInt(castAs(value, Integer.class));
            case UInt32 -> byteOps.writeUnsignedInt(castAs(value, UInteger.class).longValue());
            case Int64 -> byteOps.writeLong(castAs(value, Long.class));
            case UInt64 -> ByteOpsOpcUaExtensionsKt.writeULong(byteOps, castAs(value, ULong.class));
            case Float -> byteOps.writeFloat(castAs(value, Float.class));
            case Double -> byteOps.writeDouble(castAs(value, Double.class));
            default ->
                    throw new IllegalArgumentException(String.format("Found unsupported data type: '%s' while processing scalar", dataType));
        };
    }

    /**
     * Casts {@code value} to {@code clazz}, unwrapping a single-element array of that type.
     */
    private static <T> T castAs(Object value, Class<T> clazz) throws UaException {
        // No numeric conversion is done, so an Integer requested as Short fails. A one-element
        // Short[] holding 7, requested as Short, yields 7. A two-element array falls through to
        // the mismatch branch.
        if (value.getClass().isArray()
                && clazz.isAssignableFrom(value.getClass().getComponentType())
                && Array.getLength(value) == 1) {
            return clazz.cast(Array.get(value, 0));
        } else if (clazz.isAssignableFrom(value.getClass())) {
            return clazz.cast(value);
        } else {
            throw new UaException(StatusCodes.Bad_TypeMismatch);
        }
    }
}
