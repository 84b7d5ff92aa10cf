// Stand-in for software.amazon.awssdk.services.marketplacemetering.model.InvalidEndpointRegionException (AWS SDK v2): the marketplace
// metering service's answer that the call went to a region that does not serve the product.
package software.amazon.awssdk.services.marketplacemetering.model;

/**
 * Thrown when the call went to a region that does not serve the product.
 */
public class InvalidEndpointRegionException extends MarketplaceMeteringException {

    private static final long serialVersionUID = 1L;

    public InvalidEndpointRegionException(String message) {
        super(message);
    }
}
