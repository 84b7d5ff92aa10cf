/*
 * Turns what AGLink read into a request group's buffer (bytes, bits, counters or timers) into an
 * OPC UA value for each read item. process walks the items and, for each, calls getValue and
 * stores either the value or a status code on that item, so a bad address or type spoils only its
 * own item. getValue picks a decoder from the buffer's runtime class, and byte buffers go on to
 * getByteBasedValue, which switches on the address's OPC UA type. The counter, timer and byte
 * decoders pass a per-element function to elements, which builds a scalar, array or Matrix from
 * it. Every decoder first subtracts the buffer's own start from the address offset.
 */
package com.garvozo.ignition.drivers.siemens.aglink;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.drivers.siemens.address.ArrayAddress;
import com.garvozo.ignition.drivers.siemens.address.SiemensAddress;
import com.garvozo.ignition.drivers.siemens.address.SiemensDataType;
import com.garvozo.ignition.drivers.siemens.opcua.SiemensReadItem;

import de.deltalogic.accon.aglink4.AglDataRw;
import de.deltalogic.accon.aglink4.AglDataRwBit;
import de.deltalogic.accon.aglink4.AglDataRwByte;
import de.deltalogic.accon.aglink4.AglDataRwCounter;
import de.deltalogic.accon.aglink4.AglDataRwTimer;
import de.deltalogic.accon.aglink4.AglDateAndTime;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.function.IntFunction;

import org.eclipse.milo.opcua.stack.core.OpcUaDataType;
import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.Matrix;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UByte;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.ULong;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort;

/**
 * Reads each item's value out of the AGLink buffer its group was read into, the counterpart of
 * {@link WriteProcessor}; a failing item gets its own error and never stops the rest of the group.
 */
final class ReadProcessor implements ItemProcessor<SiemensReadItem> {

    @Override
    public void process(AglDataRw aglDataRw, List<SiemensReadItem> items, LoggerEx logger) {
        for (var item : items) {
            try {
                item.setValue(getValue(aglDataRw, item.getSiemensAddress()));
            } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                item.setError(new StatusCode(StatusCodes.Bad_InternalError));
                logger.debugf("read: reading from buffer failed for '%s'", item.getAddress(), e);
            } catch (Exception e) {
                // Other failures keep the status code they carry when one can be extracted (the
                // Bad_NodeIdInvalid thrown for a missing address, for instance); anything else
                // becomes Bad_UnexpectedError.
                item.setError(UaException.extractStatusCode(e).orElse(new StatusCode(StatusCodes.Bad_UnexpectedError)));
                logger.debugf("read: reading from buffer failed for '%s'", item.getAddress(), e);
            }
        }
    }

    /**
     * Dispatches on the buffer type. Byte offsets and counter or timer numbers are relative to the
     * buffer's start.
     */
    static Variant getValue(AglDataRw aglDataRw, SiemensAddress address) throws UaException {
        // A null address means it could not be parsed; process turns this into the item's error.
        if (address == null) {
            throw new UaException(StatusCodes.Bad_NodeIdInvalid);
        }
        if (aglDataRw instanceof AglDataRwByte byteVar) {
            return getByteBasedValue(byteVar, address);
        } else if (aglDataRw instanceof AglDataRwBit bitVar) {
            // A bit buffer yields its one value as it is; the address is not consulted.
            return new Variant(bitVar.getValue());
        } else if (aglDataRw instanceof AglDataRwCounter counterVar) {
            // Counter numbers are relative to the buffer: counter 12 in a buffer starting at
            // counter 10 is at index 2, and array element i is at 2 + i.
            int relativeOffset = address.getOffset() - counterVar.getStartNr();
            return elements(address, UShort.class, OpcUaDataType.UInt16,
                i -> UShort.valueOf(counterVar.values.get16BitIntFromBcd(relativeOffset + i)));
        } else if (aglDataRw instanceof AglDataRwTimer timerVar) {
            // Timers are indexed like counters and returned as milliseconds in a UInt32.
            int relativeOffset = address.getOffset() - timerVar.getStartNr();
            return elements(address, UInteger.class, OpcUaDataType.UInt32,
                i -> UInteger.valueOf(timerVar.values.getS5TimeMilliseconds(relativeOffset + i)));
        }
        throw new IllegalArgumentException("Unknown agl data type: " + aglDataRw.getClass().getName());
    }

    private static Variant getByteBasedValue(AglDataRwByte byteVar, SiemensAddress address) {
        // E.g. an address at byte 104 in a buffer read from byte 100 gives relative offset 4.
        int relativeOffset = address.getOffset() - byteVar.getByteOffset();
        SiemensDataType dataType = address.getDataType();
        // The type's byte count is the stride between array elements.
        int size = dataType.getByteCount();
        ByteBuffer buffer = byteVar.values.internalBuffer();

        return switch (dataType.getOpcUaDataType()) {
            case Boolean -> {
                // Bits are counted on from the address's bit index across byte boundaries: bit
                // index 6 and element 3 give bit 9, which is bit 1 of the byte after
                // relativeOffset.
                int bitIndex = ((SiemensDataType.Bit) dataType).bitIndex();
                yield elements(address, Boolean.class, OpcUaDataType.Boolean, i -> {
                    int bit = bitIndex + i;
                    return (buffer.get(relativeOffset + bit / 8) & (1 << (bit % 8))) != 0;
                });
            }
            case SByte -> elements(address, Byte.class, OpcUaDataType.SByte,
                i -> buffer.get(relativeOffset + i * size));
            // Byte and UInt types wrap the signed Java value read from the buffer in the matching
            // unsigned class.
            case Byte -> elements(address, UByte.class, OpcUaDataType.Byte,
                i -> UByte.valueOf(buffer.get(relativeOffset + i * size)));
            case Int16 -> elements(address, Short.class, OpcUaDataType.Int16,
                i -> buffer.getShort(relativeOffset + i * size));
            case UInt16 -> elements(address, UShort.class, OpcUaDataType.UInt16,
                i -> UShort.valueOf(buffer.getShort(relativeOffset + i * size)));
            case Int32 -> elements(address, Integer.class, OpcUaDataType.Int32,
                i -> buffer.getInt(relativeOffset + i * size));
            case UInt32 -> elements(address, UInteger.class, OpcUaDataType.UInt32,
                i -> UInteger.valueOf(buffer.getInt(relativeOffset + i * size)));
            case Int64 -> elements(address, Long.class, OpcUaDataType.Int64,
                i -> buffer.getLong(relativeOffset + i * size));
            case UInt64 -> elements(address, ULong.class, OpcUaDataType.UInt64,
                i -> ULong.valueOf(buffer.getLong(relativeOffset + i * size)));
            case Float -> elements(address, Float.class, OpcUaDataType.Float,
                i -> buffer.getFloat(relativeOffset + i * size));
            case Double -> elements(address, Double.class, OpcUaDataType.Double,
                i -> buffer.getDouble(relativeOffset + i * size));
            // Local time in the JVM's default zone, as WriteProcessor writes it.
            case DateTime -> elements(address, DateTime.class, OpcUaDataType.DateTime, i -> {
                // Milliseconds become nanoseconds for LocalDateTime: 250 ms gives 250,000,000 ns.
                AglDateAndTime dt = byteVar.values.getS7DateAndTime(relativeOffset + i * size);
                LocalDateTime local = LocalDateTime.of(dt.year, dt.month, dt.day, dt.hour, dt.minute, dt.second,
                    dt.millisecond * 1_000_000);
                return new DateTime(local.atZone(ZoneId.systemDefault()).toInstant());
            });
            // Each string element takes the type's full byte count, so element i starts i strides
            // after the first.
            case String -> elements(address, String.class, OpcUaDataType.String,
                i -> byteVar.values.getS7String(relativeOffset + i * size));
            // Reaches process as IllegalArgumentException, so the item gets Bad_InternalError.
            default -> throw new IllegalArgumentException(
                String.format("Found unsupported data type: '%s' while reading", dataType.getOpcUaDataType()));
        };
    }

    /**
     * A scalar address reads element 0; a one-dimensional array gives a plain array and a
     * multi-dimensional one a Matrix over the flattened elements.
     */
    private static <T> Variant elements(SiemensAddress address, Class<T> clazz, OpcUaDataType type, IntFunction<T> element) {
        // A scalar reads element 0, which sits at the relative offset itself.
        if (!(address instanceof ArrayAddress arrayAddress)) {
            return new Variant(element.apply(0));
        }
        @SuppressWarnings("unchecked")
        T[] values = (T[]) Array.newInstance(clazz, arrayAddress.getFlatLength());
        for (int i = 0; i < values.length; i++) {
            values[i] = element.apply(i);
        }
        // A multi-dimensional address keeps the flat values and attaches the address's dimensions
        // through Matrix.
        return arrayAddress.getNumberOfDimensions() > 1
            ? new Variant(new Matrix(values, arrayAddress.getDimensions(), type))
            : new Variant(values);
    }
}
