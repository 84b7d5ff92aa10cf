// Stand-in for software.amazon.awssdk.services.marketplacemetering.MarketplaceMeteringClient (AWS SDK v2), a billing
// service that is not reached from here: clients made by create() answer as for a customer without a subscription.
package software.amazon.awssdk.services.marketplacemetering;

import software.amazon.awssdk.services.marketplacemetering.model.MeterUsageRequest;
import software.amazon.awssdk.services.marketplacemetering.model.MeterUsageResponse;

/**
 * Client of the marketplace metering service: reports metered usage of a product.
 */
public interface MarketplaceMeteringClient extends AutoCloseable {

    /**
     * @return a client that answers as {@link MarketplaceMeteringStandIn} is set: by default every
     *     metering call fails with {@link
     *     software.amazon.awssdk.services.marketplacemetering.model.CustomerNotEntitledException}
     */
    static MarketplaceMeteringClient create() {
        // Unlike the SDK client, this one never calls the service: every answer comes from
        // MarketplaceMeteringStandIn.
        return MarketplaceMeteringStandIn::meterUsage;
    }

    /**
     * Reports the usage of one product dimension at one time.
     */
    MeterUsageResponse meterUsage(MeterUsageRequest meterUsageRequest);

    @Override
    default void close() {
    }
}
