/*
 * Maps the access rights enum to its protobuf counterpart and back, with one constant each for
 * read-only, read-write and custom.
 */
package com.garvozo.ignition.common.tags.rpc.adapters.enums;

import com.garvozo.ignition.common.protocolbuffers.SqlTagEnumsProto.AccessRightsTypePB;
import com.garvozo.ignition.common.sqltags.model.types.AccessRightsType;
import com.garvozo.ignition.common.tags.rpc.TagProto;

/**
 * Converts between AccessRightsTypePB and AccessRightsType
 */
public class AccessRightsEnumAdapter
    implements TagProto.EnumAdapter<AccessRightsTypePB, AccessRightsType> {

    @Override
    public AccessRightsTypePB encode(
        AccessRightsType accessRightsType,
        TagProto.EncodeContext context
    ) throws Exception {
        // The switch covers every constant and has no default, so adding a constant to
        // AccessRightsType without a case here stops this from compiling.
        return switch (accessRightsType) {
            case Read_Only -> AccessRightsTypePB.AccessRightsType_ReadOnly;
            case Read_Write -> AccessRightsTypePB.AccessRightsType_ReadWrite;
            case Custom -> AccessRightsTypePB.AccessRightsType_Custom;
        };
    }

    @Override
    public AccessRightsType decode(
        int accessRightsTypeValue
    ) throws Exception {
        // Decoding works on the raw wire number: 0, 1 and 3 map to the three constants, and any
        // other number, 2 included, throws IllegalArgumentException.
        return switch (accessRightsTypeValue) {
            case 0 -> AccessRightsType.Read_Only;
            case 1 -> AccessRightsType.Read_Write;
            case 3 -> AccessRightsType.Custom;
            default -> throw new IllegalArgumentException("Unrecognized AccessRightsType");
        };
    }
}
