package com.garvozo.ignition.gateway.sqltags.model.tagstore;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;

import java.util.Objects;

/**
 * The value of one property of one tag, as handed to a {@link TagStore} to be stored. The hints tell the store why
 * the value should be kept: as configuration, or as a persistent runtime value.
 */
public interface TagPropertyValue {

    /** The id of the tag in the tag store. */
    EntityId getId();

    QualifiedValue getValue();

    /** The property of the tag this is a value of. */
    TagProp getProperty();

    DataTypeClass getDataTypeClass();

    /** The value is a configuration change of the tag. */
    boolean hasHintConfig();

    /** The value should survive a restart of the tag. */
    boolean hasHintPersistent();

    /**
     * A map key for a tag property: two values of the same property of the same tag have equal keys, so a newer
     * value can replace an older one that has not been stored yet.
     */
    final class HashKey {
        private final EntityId id;
        private final TagProp property;

        public HashKey(TagPropertyValue value) {
            this.id = value.getId();
            this.property = value.getProperty();
        }

        @Override
        public boolean equals(Object obj) {
            // Returns false for null and for any object that is not a HashKey.
            if (!(obj instanceof HashKey)) {
                return false;
            }
            HashKey other = (HashKey) obj;
            // The property is compared with ==, so two TagProp objects that are equal but not
            // identical give different keys.
            return Objects.equals(id, other.id) && property == other.property;
        }

        @Override
        public int hashCode() {
            // The value itself is left out of the hash, so a newer value of the same property
            // lands on the older one's key.
            return Objects.hash(id, property);
        }

        @Override
        public String toString() {
            return id + ":" + property;
        }
    }
}
