/*
 * Translates tag permissions, which are an access map keyed by ZoneRole, into a repeated list of
 * ZoneRolePB entries and back. Each map entry becomes one entry that holds the zone, the role and
 * the allowed flag. Reading rebuilds the map and sets it on a fresh BasicTagPermissions.
 */
package com.garvozo.ignition.gateway.gan.protoserializers.tag;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.BasicTagPermissionsProto.BasicTagPermissionsPB;
import com.garvozo.ignition.common.protocolbuffers.BasicTagPermissionsProto.ZoneRolePB;
import com.garvozo.ignition.common.sqltags.BasicTagPermissions;
import com.garvozo.ignition.common.sqltags.model.TagPermissionsModel;
import com.garvozo.ignition.common.sqltags.model.TagPermissionsModel.ZoneRole;
import com.garvozo.metro.api.ProtobufSerializable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BasicTagPermissionsSerializer
    implements ProtobufSerializable<BasicTagPermissions, BasicTagPermissionsPB> {

    @Override
    public BasicTagPermissionsPB getProtoMsgInstance() {
        return BasicTagPermissionsPB.getDefaultInstance();
    }

    @Override
    public BasicTagPermissionsPB toProtobufMessage(BasicTagPermissions permissions) throws ProtobufSerializationException {
        List<ZoneRolePB> items = new ArrayList<>();
        // Entries are emitted in the map's iteration order, so the list order carries no meaning;
        // an empty map yields a message with no zone roles.
        for (Map.Entry<ZoneRole, Boolean> entry : permissions.getAccessMap().entrySet()) {
            items.add(
                ZoneRolePB.newBuilder()
                .setZone(entry.getKey().getZone())
                .setRole(entry.getKey().getRole())
                .setAllowed(entry.getValue())
                .build()
            );
        }
        return BasicTagPermissionsPB.newBuilder().addAllZoneRoles(items).build();
    }

    @Override
    public BasicTagPermissions fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        var pb = (BasicTagPermissionsPB) theMessage;
        BasicTagPermissions permissions = new BasicTagPermissions();
        List<ZoneRolePB> zoneRoles = pb.getZoneRolesList();
        // If two entries produce ZoneRole keys that are equal, the later entry's allowed flag
        // replaces the earlier one, so the resulting map can hold fewer entries than the list.
        Map<TagPermissionsModel.ZoneRole, Boolean> map = new HashMap<>();
        for (ZoneRolePB zoneRolePB : zoneRoles) {
            ZoneRole zr = new ZoneRole(zoneRolePB.getZone(), zoneRolePB.getRole());
            map.put(zr , zoneRolePB.getAllowed());
        }
        // The finished map is set in a single call after the loop, rather than one entry at a
        // time.
        permissions.setAccessMap(map);
        return permissions;
    }

}
