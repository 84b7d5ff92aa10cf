/*
 * Describes the PLC data types a tag address can hold. Each type gives its byte size and its OPC
 * UA type, and can carry optional per-instance attributes such as byte order and word order. The
 * concrete types are the nested subclasses, because the private constructor lets no class outside
 * this one extend it. Attributes live in a map built on first use, and that map takes part in
 * equals and hashCode, so two Int32 instances stop being equal once their byte orders differ. Bit
 * wraps another numeric type and reports that type's size, while Str and WStr carry a length that
 * sets their size.
 */
package com.garvozo.ignition.drivers.mitsubishi.address;

import com.google.common.base.Preconditions;

import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.eclipse.milo.opcua.stack.core.OpcUaDataType;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public abstract class MitsubishiDataType {

    /**
     * Keys for the attribute map. Each implementation supplies the value that is used when an
     * instance has no value set for that key.
     */
    public interface DataTypeAttribute<T> {

        @NonNull T getDefaultValue();

        class ByteOrderAttribute implements DataTypeAttribute<ByteOrder> {

            /**
             * This is the single shared key. The attribute classes don't override equals, so the
             * map finds entries by identity and callers must use INSTANCE.
             */
            public static final ByteOrderAttribute INSTANCE = new ByteOrderAttribute();

            private ByteOrderAttribute() {
            }

            @Override
            public @NonNull ByteOrder getDefaultValue() {
                return ByteOrder.LITTLE_ENDIAN;
            }
        }

        class WordOrderAttribute implements DataTypeAttribute<WordOrderAttribute.WordOrder> {

            public static final WordOrderAttribute INSTANCE = new WordOrderAttribute();

            /**
             * Order of the 16-bit words within a multi-word value; HIGH_LOW is the default
             * returned below.
             */
            public static enum WordOrder {
                LOW_HIGH,
                HIGH_LOW
            }

            private WordOrderAttribute() {
            }

            @Override
            public @NonNull WordOrder getDefaultValue() {
                return WordOrder.HIGH_LOW;
            }
        }
    }

    /**
     * Stays null until the first setAttributeValue call, so an instance with no attributes carries
     * no map. Once the map exists it holds at least one entry, since nothing here removes from it.
     */
    private Map<DataTypeAttribute<?>, Object> attributes;

    private MitsubishiDataType() {
    }

    /**
     * Replaces any earlier value for the same key. The map feeds equals and hashCode, so set
     * attributes before putting an instance in a hash-based collection, or its hash will change
     * while it is stored there.
     */
    public synchronized void setAttributeValue(DataTypeAttribute<?> attribute, Object value) {
        if (attributes == null) attributes = new HashMap<>();
        attributes.put(attribute, value);
    }

    public synchronized @Nullable Object getAttributeValue(DataTypeAttribute<?> attribute) {
        if (attributes == null) return null;
        else return attributes.get(attribute);
    }

    /**
     * Falls back to the key's default when no map exists, when the key is absent, or when a null
     * was stored. For example, a fresh Int32 asked for WordOrderAttribute returns HIGH_LOW.
     */
    public synchronized @NonNull Object getAttributeValueOrDefault(DataTypeAttribute<?> attribute) {
        if (attributes == null) return attribute.getDefaultValue();
        else {
            var val = attributes.get(attribute);
            return val != null ? val : attribute.getDefaultValue();
        }
    }

    /**
     * Number of bytes the type covers in the device: 1 for Bool, 2 for 16-bit types, 4 for 32-bit
     * types and 8 for 64-bit types.
     */
    public abstract int size();

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass keeps an Int16 and a UInt16 with equal attributes from counting as
        // equal, since neither subclass overrides equals.
        if (o == null || getClass() != o.getClass()) return false;
        MitsubishiDataType that = (MitsubishiDataType) o;
        return Objects.equals(attributes, that.attributes);
    }

    @Override
    public int hashCode() {
        return Objects.hash(attributes);
    }

    /**
     * A single bit at index inside a value of another type. The bit occupies the whole underlying
     * value, so size() returns that type's size.
     */
    public static class Bit extends MitsubishiDataType {
        private final int index;
        private final MitsubishiDataType underlying;

        public Bit(int index, MitsubishiDataType underlying) {
            // Rejects an underlying Bit, Bool, Str or WStr by throwing IllegalArgumentException.
            // The message string is formatted before the check runs, even when the check passes.
            Preconditions.checkArgument(
                (!(underlying instanceof Bit))
                    && (!(underlying instanceof Bool))
                    && (!(underlying instanceof Str))
                    && (!(underlying instanceof WStr)),
                String.format("underlying type not allowed: %s", underlying)
            );
            this.index = index;
            this.underlying = underlying;
        }

        @Override
        public int size() {
            return underlying.size();
        }

        public int getIndex() {
            return index;
        }

        public MitsubishiDataType getUnderlying() {
            return underlying;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Bit)) return false;
            // super.equals also compares the runtime class and the attributes, so two Bits are
            // equal only if their own attributes match as well as their index and underlying type.
            if (!super.equals(o)) return false;
            Bit bit = (Bit) o;
            if (index != bit.index) return false;
            return underlying.equals(bit.underlying);
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + index;
            result = 31 * result + underlying.hashCode();
            return result;
        }
    }

    public static class Bool extends MitsubishiDataType {
        @Override
        public int size() {
            return 1;
        }

        @Override
        public String toString() {
            return "Bool";
        }
    }

    public static class Int16 extends MitsubishiDataType {
        @Override
        public int size() {
            return 2;
        }

        @Override
        public String toString() {
            return "Int16";
        }
    }

    public static class Int32 extends MitsubishiDataType {
        @Override
        public int size() {
            return 4;
        }

        @Override
        public String toString() {
            return "Int32";
        }
    }

    public static class Int64 extends MitsubishiDataType {
        @Override
        public int size() {
            return 8;
        }

        @Override
        public String toString() {
            return "Int64";
        }
    }

    public static class UInt16 extends MitsubishiDataType {
        @Override
        public int size() {
            return 2;
        }

        @Override
        public String toString() {
            return "UInt16";
        }
    }

    public static class UInt32 extends MitsubishiDataType {
        @Override
        public int size() {
            return 4;
        }

        @Override
        public String toString() {
            return "UInt32";
        }
    }

    public static class UInt64 extends MitsubishiDataType {
        @Override
        public int size() {
            return 8;
        }

        @Override
        public String toString() {
            return "UInt64";
        }
    }

    public static class Float extends MitsubishiDataType {
        @Override
        public int size() {
            return 4;
        }

        @Override
        public String toString() {
            return "Float";
        }
    }

    public static class Double extends MitsubishiDataType {
        @Override
        public int size() {
            return 8;
        }

        @Override
        public String toString() {
            return "Double";
        }
    }

    public static class Str extends MitsubishiDataType {
        private final int length;

        /**
         * Odd lengths round up to the next even count, so getLength may exceed the requested
         * length. For example, 5 becomes 5 + 1 = 6, while 4 stays 4.
         */
        public Str(int length) {
            // each MitsubishiDataType must cover a multiple of 16-bit words
            this.length = length + (length % 2);
        }

        @Override
        public int size() {
            return length;
        }

        public int getLength() {
            return length;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Str)) return false;
            if (!super.equals(o)) return false;
            Str str = (Str) o;
            return length == str.length;
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + length;
            return result;
        }

        @Override
        public String toString() {
            return "Str" + length;
        }
    }

    /**
     * Wide string whose length counts two-byte characters, so WStr(10) has size 20. Unlike Str it
     * needs no padding, because every character fills a whole word.
     */
    public static class WStr extends MitsubishiDataType {
        private final int length;

        public WStr(int length) {
            this.length = length;
        }

        public int getLength() {
            return length;
        }

        @Override
        public int size() {
            return length * 2;
        }

        @Override
        public String toString() {
            return "Wstr" + length;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof WStr)) return false;
            if (!super.equals(o)) return false;
            WStr wStr = (WStr) o;
            return length == wStr.length;
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + length;
            return result;
        }
    }

    /**
     * Gives the OPC UA type exposed for a tag. Bit and Bool both become Boolean, and Str, WStr or
     * any type not tested above falls through to String. The order of the checks doesn't matter,
     * because none of these subclasses extends another.
     */
    public OpcUaDataType toOpcUaDataType() {
        if (this instanceof Bit) {
            return OpcUaDataType.Boolean;
        } else if (this instanceof Bool) {
            return OpcUaDataType.Boolean;
        } else if (this instanceof Int16) {
            return OpcUaDataType.Int16;
        } else if (this instanceof Int32) {
            return OpcUaDataType.Int32;
        } else if (this instanceof Int64) {
            return OpcUaDataType.Int64;
        } else if (this instanceof UInt16) {
            return OpcUaDataType.UInt16;
        } else if (this instanceof UInt32) {
            return OpcUaDataType.UInt32;
        } else if (this instanceof UInt64) {
            return OpcUaDataType.UInt64;
        } else if (this instanceof Float) {
            return OpcUaDataType.Float;
        } else if (this instanceof Double) {
            return OpcUaDataType.Double;
        } else {
            return OpcUaDataType.String;
        }
    }

}
