/*
 * Represents one PLC tag: its parsed address, CIP type, string size, access levels and array
 * shape. The constructor turns the address components into a padded CIP EPath once. For an array,
 * it expands every element into a scalar child tag whose address is the parent's address plus an
 * index suffix; that address is parsed again and the child is linked back to this tag as its
 * parent. Children are always scalar, so expansion stops after one level. Equality and hashing
 * cover the address, type, dimension, string size and access level, and leave out the parent and
 * children.
 */
package com.garvozo.ignition.drivers.micro800.tags;

import com.digitalpetri.enip.cip.epath.EPath;
import com.digitalpetri.enip.cip.epath.EPathSegment;
import com.garvozo.ignition.drivers.micro800.cip.CipDataType;
import com.garvozo.ignition.drivers.micro800.tags.address.Micro800Address;
import com.garvozo.ignition.drivers.micro800.tags.address.Micro800AddressComponent;
import com.garvozo.ignition.drivers.micro800.tags.address.Micro800AddressParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import org.eclipse.milo.opcua.sdk.core.AccessLevel;
import org.eclipse.milo.opcua.stack.core.OpcUaDataType;

public class Micro800Tag {

    private final Micro800Address address;
    /**
     * Built from the path segments of every address component, concatenated in component order.
     */
    private final EPath.PaddedEPath tagPath;
    private final CipDataType cipDataType;
    private final Micro800Dimension dimension;
    private final int stringSize;
    private final Set<AccessLevel> accessLevel;

    @Nullable
    private final Micro800Tag parent;
    /**
     * Empty for scalars. For arrays, it holds one child per generated element name whose address
     * parsed.
     */
    private final List<Micro800Tag> children;

    public Micro800Tag(Micro800Address address, CipDataType cipDataType, Micro800Dimension dimension, int stringSize, Set<AccessLevel> accessLevel) {
        this(address, cipDataType, dimension, stringSize, accessLevel, null);
    }

    public Micro800Tag(Micro800Address address, CipDataType cipDataType, Micro800Dimension dimension, int stringSize, Set<AccessLevel> accessLevel, @Nullable Micro800Tag parent) {
        this.address = address;
        this.tagPath = buildTagPath(address);
        this.cipDataType = cipDataType;
        this.dimension = dimension;
        this.stringSize = stringSize;
        this.accessLevel = accessLevel;

        this.parent = parent;
        // Runs last and passes this instance as the children's parent, so the children are created
        // before this tag's children field is set.
        this.children = buildChildren(address, cipDataType, dimension, stringSize, accessLevel);
    }

    private EPath.PaddedEPath buildTagPath(Micro800Address address) {
        List<EPathSegment> segments = new ArrayList<>();
        address.getComponents().forEach(component -> segments.addAll(component.getPathSegment()));
        return new EPath.PaddedEPath(segments);
    }

    /**
     * Generates index suffixes in row-major order, with the last index changing fastest; for
     * example, ranges 1..2 and 0..1 give [1,0], [1,1], [2,0], [2,1]. A dimension with more than
     * three ranges matches no branch and yields no children.
     */
    private List<Micro800Tag> buildChildren(Micro800Address address, CipDataType cipDataType, Micro800Dimension dimension, int stringSize, Set<AccessLevel> accessLevel) {
        if (dimension.isArray()) {
            // Sized from the element count, which is the product of the range sizes.
            List<String> arrayElementNames = new ArrayList<>(dimension.getElementCount());
            Micro800ElementRange[] ranges = dimension.getElementRanges();
            if (ranges.length == 1) {
                for (int i = ranges[0].getStart(); i <= ranges[0].getEndInclusive(); i++) {
                    arrayElementNames.add("[%s]".formatted(i));
                }
            } else if (ranges.length == 2) {
                for (int i = ranges[0].getStart(); i <= ranges[0].getEndInclusive(); i++) {
                    for (int j = ranges[1].getStart(); j <= ranges[1].getEndInclusive(); j++) {
                        arrayElementNames.add("[%s,%s]".formatted(i, j));
                    }
                }
            } else if (ranges.length == 3) {
                for (int i = ranges[0].getStart(); i <= ranges[0].getEndInclusive(); i++) {
                    for (int j = ranges[1].getStart(); j <= ranges[1].getEndInclusive(); j++) {
                        for (int k = ranges[2].getStart(); k <= ranges[2].getEndInclusive(); k++) {
                            arrayElementNames.add("[%s,%s,%s]".formatted(i, j, k));
                        }
                    }
                }
            }

            // Each suffix is appended to the full address, so "Arr" and "[3]" form "Arr[3]", which
            // is then parsed again so the child gets a name component and an index component. Any
            // element whose address fails to parse becomes null and is filtered out.
            return arrayElementNames.stream()
                .map(arrayElementName -> {
                    try {
                        // Children use SCALAR, so their own buildChildren returns an empty list.
                        return new Micro800Tag(
                            Micro800AddressParser.parseStaticAddress(address.getAddress() + arrayElementName),
                            cipDataType,
                            Micro800Dimension.SCALAR,
                            stringSize,
                            accessLevel,
                        this
                        );
                    } catch (Exception ignored) {
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .toList();
        } else {
            return List.of();
        }
    }

    public String getAddress() {
        return this.address.getAddress();
    }

    /**
     * The last dot-separated segment of the address, index text included, such as "Speed[2]" for
     * "Motor.Speed[2]".
     */
    public String getName() {
        return this.address.getName();
    }

    public List<Micro800AddressComponent> getAddressComponents() {
        return this.address.getComponents();
    }

    public EPath.PaddedEPath getTagPath() { return tagPath; }

    public CipDataType getCipDataType() {
        return this.cipDataType;
    }

    /**
     * A switch expression must cover every CipDataType constant to compile, so every type gets a
     * present Optional.
     */
    public Optional<OpcUaDataType> getOpcUaDataType() {
        return switch (cipDataType) {
            case BOOL -> Optional.of(OpcUaDataType.Boolean);
            case SINT -> Optional.of(OpcUaDataType.SByte);
            case INT -> Optional.of(OpcUaDataType.Int16);
            case DINT -> Optional.of(OpcUaDataType.Int32);
            case LINT -> Optional.of(OpcUaDataType.Int64);
            case USINT -> Optional.of(OpcUaDataType.Byte);
            case UINT -> Optional.of(OpcUaDataType.UInt16);
            case UDINT -> Optional.of(OpcUaDataType.UInt32);
            case ULINT -> Optional.of(OpcUaDataType.UInt64);
            case REAL -> Optional.of(OpcUaDataType.Float);
            case LREAL -> Optional.of(OpcUaDataType.Double);
            case SHORT_STRING -> Optional.of(OpcUaDataType.String);
        };
    }

    public Micro800Dimension getDimension() {
        return this.dimension;
    }

    public int getStringSize() {
        return stringSize;
    }

    public Set<AccessLevel> getAccessLevel() {
        return this.accessLevel;
    }

    /**
     * Present only for tags created here as array elements or given a parent explicitly.
     */
    public Optional<Micro800Tag> getParent() {
        return Optional.ofNullable(this.parent);
    }

    public List<Micro800Tag> getChildren() {
        return children;
    }

    public boolean isScalar() {
        return !this.dimension.isArray();
    }

    public boolean isArray() {
        return !isScalar();
    }

    /**
     * Parent and children are not compared, so two equal tags can sit under different parents;
     * tagPath follows from the address.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Micro800Tag that)) return false;

        if (stringSize != that.stringSize) return false;
        if (!address.equals(that.address)) return false;
        if (cipDataType != that.cipDataType) return false;
        if (!dimension.equals(that.dimension)) return false;
        return accessLevel.equals(that.accessLevel);
    }

    /**
     * Hashes the same five fields that equals compares, which keeps the two consistent.
     */
    @Override
    public int hashCode() {
        int result = address.hashCode();
        result = 31 * result + cipDataType.hashCode();
        result = 31 * result + dimension.hashCode();
        result = 31 * result + stringSize;
        result = 31 * result + accessLevel.hashCode();
        return result;
    }
}
