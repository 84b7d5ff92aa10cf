// Part of the stand-in for the AWS Marketplace Metering client (AWS SDK v2): the answer that clients made by
// MarketplaceMeteringClient.create() give. It is "not entitled" (an unpaid customer) unless a test sets another.
package software.amazon.awssdk.services.marketplacemetering;

import java.util.Objects;
import java.util.function.Function;

import software.amazon.awssdk.services.marketplacemetering.model.CustomerNotEntitledException;
import software.amazon.awssdk.services.marketplacemetering.model.MeterUsageRequest;
import software.amazon.awssdk.services.marketplacemetering.model.MeterUsageResponse;

/**
 * The metering service as seen from here. Nothing in the product calls {@link #answerWith}: only a
 * test does, to try its own answer, and puts the unpaid answer back with {@link #answerUnpaid()}.
 */
public final class MarketplaceMeteringStandIn {

    private static final Function<MeterUsageRequest, MeterUsageResponse> UNPAID = request -> {
        throw new CustomerNotEntitledException(
            "Customer is not subscribed to product '" + request.productCode() + "'");
    };

    private static volatile Function<MeterUsageRequest, MeterUsageResponse> answer = UNPAID;

    private MarketplaceMeteringStandIn() {
    }

    /**
     * For tests: every client answers metering calls with the given function from now on.
     */
    public static void answerWith(Function<MeterUsageRequest, MeterUsageResponse> meterUsage) {
        answer = Objects.requireNonNull(meterUsage);
    }

    /**
     * Back to the answer of an unpaid customer: every metering call is refused as not entitled.
     */
    public static void answerUnpaid() {
        answer = UNPAID;
    }

    static MeterUsageResponse meterUsage(MeterUsageRequest request) {
        return answer.apply(Objects.requireNonNull(request, "meterUsageRequest"));
    }
}
