// Stand-in for software.amazon.awssdk.services.marketplacemetering.model.DuplicateRequestException (AWS SDK v2): the marketplace
// metering service's answer that the same usage record was already reported.
package software.amazon.awssdk.services.marketplacemetering.model;

/**
 * Thrown when the same usage record was already reported.
 */
public class DuplicateRequestException extends MarketplaceMeteringException {

    private static final long serialVersionUID = 1L;

    public DuplicateRequestException(String message) {
        super(message);
    }
}
