/*
 * Describes a service contract, with ServiceDescription metadata, for audit profiles across the
 * Gateway Network. Callers check whether a named profile can store or be queried, list the
 * available profiles, and run queries passed as protobuf messages.
 */
package com.garvozo.ignition.gateway.audit.remote;

import com.garvozo.ignition.gateway.audit.remote.encoding.AuditRecordProto;
import com.garvozo.metro.api.services.ServiceDescription;

import java.util.List;

@ServiceDescription(
    name = "Audit Service",
    description = "Manages audit profiles across the Gateway Network"
)
public interface AuditService {

    @ServiceDescription(
        description = "Indicates whether a remote audit profile can store data"
    )
    boolean canStore(String profileName);

    @ServiceDescription(
        description = "Indicates whether a remote audit profile can be queried"
    )
    boolean canQuery(String profileName);

    @ServiceDescription(
        description = "Returns a list of remote audit profiles"
    )
    List<String> getAvailableAuditProfiles();

    /**
     * The query and its result are both AuditRecordProto messages, and because the method throws
     * Exception, callers must handle any checked exception.
     */
    @ServiceDescription(
        description = "Queries a remote audit profile"
    )
    AuditRecordProto.AuditEventPB query(AuditRecordProto.AuditQueryPB query) throws Exception;
}
