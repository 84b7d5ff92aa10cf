// Stand-in for software.amazon.awssdk.services.marketplacemetering.model.MarketplaceMeteringException (AWS SDK v2):
// the base of the errors the marketplace metering service answers with.
package software.amazon.awssdk.services.marketplacemetering.model;

/**
 * An error answered by the marketplace metering service.
 */
public class MarketplaceMeteringException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unlike the SDK's exception, this one holds only a message, with no status code or error
     * details.
     */
    public MarketplaceMeteringException(String message) {
        super(message);
    }
}
