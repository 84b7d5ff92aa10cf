// Stand-in for software.amazon.awssdk.services.marketplacemetering.model.ThrottlingException (AWS SDK v2): the marketplace
// metering service's answer that too many calls; the call may be retried later.
package software.amazon.awssdk.services.marketplacemetering.model;

/**
 * Thrown when too many calls; the call may be retried later.
 */
public class ThrottlingException extends MarketplaceMeteringException {

    private static final long serialVersionUID = 1L;

    public ThrottlingException(String message) {
        super(message);
    }
}
