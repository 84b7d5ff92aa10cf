// Stand-in for software.amazon.awssdk.services.marketplacemetering.model.MeterUsageResponse (AWS SDK v2): the
// metering service's receipt for an accepted usage record.
package software.amazon.awssdk.services.marketplacemetering.model;

/**
 * The receipt of an accepted usage record.
 */
public final class MeterUsageResponse {

    private final String meteringRecordId;

    public MeterUsageResponse(String meteringRecordId) {
        this.meteringRecordId = meteringRecordId;
    }

    public String meteringRecordId() {
        return meteringRecordId;
    }

    @Override
    public String toString() {
        return "MeterUsageResponse(MeteringRecordId=" + meteringRecordId + ")";
    }
}
