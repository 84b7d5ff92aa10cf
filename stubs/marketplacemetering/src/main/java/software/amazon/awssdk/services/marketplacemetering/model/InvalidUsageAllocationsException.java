// Stand-in for software.amazon.awssdk.services.marketplacemetering.model.InvalidUsageAllocationsException (AWS SDK v2): the marketplace
// metering service's answer that the usage allocations do not add up to the usage quantity.
package software.amazon.awssdk.services.marketplacemetering.model;

/**
 * Thrown when the usage allocations do not add up to the usage quantity.
 */
public class InvalidUsageAllocationsException extends MarketplaceMeteringException {

    private static final long serialVersionUID = 1L;

    public InvalidUsageAllocationsException(String message) {
        super(message);
    }
}
