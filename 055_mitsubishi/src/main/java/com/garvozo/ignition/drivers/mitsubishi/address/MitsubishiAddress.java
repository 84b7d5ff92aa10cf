/*
 * Models a device address: a device, a starting offset and a data type. Scalar holds one value and
 * Array adds dimensions. The item count and range divide the data type's size by the device's
 * native point width, so callers learn which points a read spans. validate checks the data type
 * against the device's native point type and returns the same address for chaining. parse turns an
 * OPC UA NodeId into an address through the NDA helper and MitsubishiAddressParser, and keeps
 * successful results in one static cache shared by all callers.
 */
package com.garvozo.ignition.drivers.mitsubishi.address;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.drivers.mitsubishi.melsec.Device;
import com.garvozo.ignition.drivers.mitsubishi.melsec.MelsecSeries;
import com.garvozo.ignition.drivers.mitsubishi.melsec.PointType;
import com.garvozo.ignition.gateway.opcua.server.NodeDeviceAddress;
import com.garvozo.ignition.gateway.opcua.server.XniKt;

import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import kotlin.ranges.IntRange;

import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;

import static com.google.common.base.Preconditions.checkArgument;

@SuppressWarnings("CheckReturnValue")
public abstract class MitsubishiAddress {

    private final Device device;
    /**
     * Starting point within the device, counted in native points, since getRange adds the item
     * count straight onto it.
     */
    private final int offset;
    private final MitsubishiDataType dataType;

    private static final LoggerEx logger = LoggerEx.newBuilder().build(MitsubishiAddress.class);

    /**
     * Because the constructor is private, only the nested Scalar and Array classes can extend this
     * type.
     */
    private MitsubishiAddress(Device device, int offset, MitsubishiDataType dataType) {
        this.device = device;
        this.offset = offset;
        this.dataType = dataType;
    }

    public Device getDevice() {
        return device;
    }

    public int getOffset() {
        return offset;
    }

    public MitsubishiDataType getDataType() {
        return dataType;
    }

    /**
     * Number of native points one value occupies, multiplied by the element count for arrays.
     */
    public int getItemCount() {
        int nativeSize = getNativeSize();
        int byteCount = dataType.size();

        // Ceiling division. For example, a size of 4 on a word device (native size 2) gives (4 +
        // 1) / 2 = 2 points, and a size of 1 on a bit device (native size 1) gives 1.
        int itemCount = ((byteCount + (nativeSize - 1)) / nativeSize);

        // For an array, each element spans the per-value count, e.g. an int32 [3] array on a word
        // device covers 2 * 3 = 6 points.
        if (this instanceof Array) {
            return itemCount * ((Array) this).getElementCount();
        }
        return itemCount;
    }

    /**
     * WORD maps to 2 bytes and DWORD to 4; BIT and any other point type fall through to 1 byte.
     */
    public int getNativeSize() {
        switch (device.getNativePointType()) {
            case WORD:
                return Short.BYTES;
            case DWORD:
                return Integer.BYTES;
            default:
                return Byte.BYTES;
        }
    }

    /**
     * The range is inclusive on both ends. For example, offset 100 with an item count of 2 yields
     * 100..101.
     */
    public IntRange getRange() {
        int start = offset;
        int end = start + getItemCount() - 1;
        return new IntRange(start, end);
    }

    public MitsubishiAddress validate() {
        PointType nativePointType = device.getNativePointType();

        // A Bit is checked through the type it is taken from, so the device rules apply to the
        // underlying register type rather than the single bit.
        var type = dataType;
        if (dataType instanceof MitsubishiDataType.Bit bit) {
            type = bit.getUnderlying();
        }

        switch (nativePointType) {
            // Bit devices accept only Bool.
            case BIT: {
                checkArgument(
                    type instanceof MitsubishiDataType.Bool,
                    String.format("device %s must be Bool data type", device)
                );
                break;
            }

            case WORD: {
                // TN, STN and CN accept only 16-bit integers; every other word device passes
                // without a type check.
                if (device == Device.TN || device == Device.STN || device == Device.CN) {
                    checkArgument(
                        type instanceof MitsubishiDataType.Int16 || type instanceof MitsubishiDataType.UInt16,
                        String.format("device %s must be an Int16 or UInt16 data type", device)
                    );
                }
                break;
            }

            case DWORD: {
                // The listed 32-bit devices accept only 32-bit integers. Every other DWORD device
                // accepts anything except 16-bit integers.
                if (device == Device.LTN ||
                    device == Device.LSTN ||
                    device == Device.LCN ||
                    device == Device.CN_DWORD
                ) {
                    checkArgument(
                        type instanceof MitsubishiDataType.Int32 || type instanceof MitsubishiDataType.UInt32,
                        String.format("device %s must be an Int32 or UInt32 data type", device)
                    );
                } else {
                    checkArgument(
                        !(type instanceof MitsubishiDataType.Int16) &&
                            !(type instanceof MitsubishiDataType.UInt16),
                        String.format("device %s cannot be an Int16 or Uint16 data type", device)
                    );
                }
                break;
            }

            default: {
                // Any other native point type fails validation outright.
                throw new IllegalArgumentException(String.format("nativePointType: %s", nativePointType));
            }
        }

        return this;
    }

    public abstract String toParseableString();

    @Override
    public int hashCode() {
        // Combines device, offset and data type, the same fields Scalar.equals compares; Array
        // mixes its dimensions in on top.
        int result = getDevice().hashCode();
        result = 31 * result + getOffset();
        result = 31 * result + getDataType().hashCode();
        return result;
    }

    public static class Scalar extends MitsubishiAddress {

        public Scalar(Device device, int offset, MitsubishiDataType dataType) {
            super(device, offset, dataType);
        }

        @Override
        public String toParseableString() {
            Device device = getDevice();
            MitsubishiDataType dataType = getDataType();
            int offset = getOffset();

            // A Bit is written as its underlying type followed by a dot and the bit index,
            // matching the parser's bit suffix.
            if (getDataType() instanceof MitsubishiDataType.Bit bit) {
                MitsubishiDataType underlying = bit.getUnderlying();
                return String.format("%s<%s>%s.%s", device, underlying, offset, bit.getIndex());
            } else {
                return String.format("%s<%s>%s", device, dataType, offset);
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }

            // An exact class match is required, so a Scalar never equals an Array even when
            // device, type and offset agree.
            if (o == null || !(o.getClass().equals(Scalar.class))) {
                return false;
            }

            Scalar other = (Scalar) o;

            // Devices are compared by identity.
            if (getDevice() != other.getDevice()) {
                return false;
            }

            // Data types are compared by value, so two separately parsed but identical types
            // are equal here.
            if (!getDataType().equals(other.getDataType())) {
                return false;
            }

            return getOffset() == other.getOffset();
        }
    }

    public static class Array extends MitsubishiAddress {
        private final int[] dimensions;
        private final int elementCount;

        public Array(Device device, int offset, MitsubishiDataType dataType, int[] dimensions) {
            super(device, offset, dataType);
            this.dimensions = dimensions;
            // Product of all dimensions, e.g. [2, 3] gives 6; an empty dimension array gives 1
            // from the reduce seed.
            this.elementCount = Arrays.stream(dimensions).reduce(1, (acc, dim) -> acc * dim);
        }

        public int[] getDimensions() {
            return dimensions;
        }

        public int getElementCount() {
            return elementCount;
        }

        @Override
        public String toParseableString() {
            Device device = getDevice();
            MitsubishiDataType dataType = getDataType();

            // Arrays.toString of {2, 3} is "[2, 3]", which the replace turns into "[2][3]".
            String dimensionsString = Arrays.toString(dimensions).replace(", ", "][");

            int offset = getOffset();
            return String.format("%s<%s%s>%s", device, dataType, dimensionsString, offset);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }

            // An exact class check, so subclasses of Array are never equal to it.
            if (o == null || !(o.getClass() == Array.class)) {
                return false;
            }

            Array other = (Array) o;

            if (getDevice() != other.getDevice()) {
                return false;
            }

            if (!getDataType().equals(other.getDataType())) {
                return false;
            }

            if (getOffset() != other.getOffset()) {
                return false;
            }

            // Dimensions are compared element by element, so [2, 3] and [3, 2] differ.
            return Arrays.equals(getDimensions(), other.getDimensions());
        }

        @Override
        public int hashCode() {
            return 31 * super.hashCode() + Arrays.hashCode(dimensions);
        }
    }

    /**
     * Holds at most 1024 entries, and each entry drops one minute after it was put. The key is the
     * NodeId alone.
     */
    private final static Cache<NodeId, MitsubishiAddress> PARSE_CACHE = CacheBuilder
        .newBuilder()
        .maximumSize(1024)
        .expireAfterWrite(1, TimeUnit.MINUTES)
        .build();

    /**
     * Parse a {@link MitsubishiAddress} from an opc nodeId.
     *
     * @param nodeId The {@link NodeId} to parse.
     * @return An optional containing the {@link MitsubishiAddress} or empty if the {@link NodeId} is not a valid
     * {@link MitsubishiAddress}.
     */
    public static Optional<MitsubishiAddress> parse(NodeId nodeId, MelsecSeries series) {
        // A cache hit returns the stored address without parsing, whatever series is passed.
        MitsubishiAddress address = PARSE_CACHE.getIfPresent(nodeId);

        if (address != null) {
            return Optional.of(address);
        }

        // A null result means the NodeId carries no device address, and the method returns empty.
        NodeDeviceAddress nda = XniKt.parseNda(nodeId);

        if (nda != null) {
            try {
                address = MitsubishiAddressParser.parse(nda.getAddress(), series);
                // Only successes are cached; a failure is logged at debug level and parsed again
                // on the next call.
                PARSE_CACHE.put(nodeId, address);
                return Optional.of(address);
            } catch (MitsubishiAddressParser.ParseException e) {
                logger.debugf("Failed to parse node id: %s", nodeId.getIdentifier(), e);
            }
        }

        return Optional.empty();
    }

    /**
     * Checks if a nodeId is a valid {@link MitsubishiAddress}.
     *
     * @param nodeId The nodeId to check.
     * @return {@code true} if it is valid, otherwise {@code false}.
     */
    public static boolean isValidAddress(NodeId nodeId, MelsecSeries series) {
        // Goes through parse, so a valid id is also cached as a side effect.
        return parse(nodeId, series).isPresent();
    }

    /**
     * Gets the maximum offset allowed by a particular {@link MelsecSeries}.
     * The lower bound for offsets is always 0.
     *
     * @param series The PLC series
     * @return The offset.
     */
    public static int getMaxOffset(MelsecSeries series) {
        return switch (series) {
            // iQR and F allow any non-negative int; L, iQF and Q stop at 16777215, which is 2^24 -
            // 1.
            case iQR, F -> Integer.MAX_VALUE;
            case L, iQF, Q -> 16777215;
        };
    }
}
