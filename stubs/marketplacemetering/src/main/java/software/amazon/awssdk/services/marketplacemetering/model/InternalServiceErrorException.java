// Stand-in for software.amazon.awssdk.services.marketplacemetering.model.InternalServiceErrorException (AWS SDK v2): the marketplace
// metering service's answer that the service failed internally; the call may be retried.
package software.amazon.awssdk.services.marketplacemetering.model;

/**
 * Thrown when the service failed internally; the call may be retried.
 */
public class InternalServiceErrorException extends MarketplaceMeteringException {

    private static final long serialVersionUID = 1L;

    public InternalServiceErrorException(String message) {
        super(message);
    }
}
