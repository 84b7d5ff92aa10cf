/*
 * A gateway-network service contract for audit profiles that live on remote gateways. Callers can
 * check whether a named profile can store or be queried, list the available profile names, and run
 * a query that takes protobuf query properties and returns a protobuf record set. The versioning
 * annotation binds AuditServiceVersionAdapter, which converts query arguments and results to and
 * from the version 1 message types when the peer is below version 2.
 */
package com.garvozo.ignition.gateway.audit.remote;

import com.garvozo.ignition.common.protocolbuffers.AuditRecordProto;
import com.garvozo.metro.api.services.ServiceDescription;
import com.garvozo.metro.api.versioning.VersionedEntity;

import java.util.List;

/**
 * Defines the interface for remote profiles, which are profiles that exist on remote gateways on a gateway network
 * system.
 */
@VersionedEntity(version = 2, adapter = AuditServiceVersionAdapter.class)
@ServiceDescription(name = "Audit Service",
                    description = "Manages audit profiles across the Gateway Network")
public interface AuditService {
    @ServiceDescription(description = "Indicates whether a remote audit profile can store data")
    boolean canStore(String profileName);

    @ServiceDescription(description = "Indicates whether a remote audit profile can be queried")
    boolean canQuery(String profileName);

    @ServiceDescription(description = "Returns a list of remote audit profiles")
    List<String> getAvailableAuditProfiles();

    /**
     * The signature throws Exception, so callers must handle any failure of the remote call. For a
     * version 1 peer, the target profile, filters and start and end times are copied field by
     * field into the older query message.
     */
    @ServiceDescription(description = "Queries a remote audit profile")
    AuditRecordProto.AuditRecordsPB query(AuditRecordProto.AuditQueryPropsPB queryProps) throws Exception;
}
