// Stand-in for software.amazon.awssdk.services.marketplacemetering.model.InvalidUsageDimensionException (AWS SDK v2): the marketplace
// metering service's answer that the usage dimension is not one of the product's.
package software.amazon.awssdk.services.marketplacemetering.model;

/**
 * Thrown when the usage dimension is not one of the product's.
 */
public class InvalidUsageDimensionException extends MarketplaceMeteringException {

    private static final long serialVersionUID = 1L;

    public InvalidUsageDimensionException(String message) {
        super(message);
    }
}
