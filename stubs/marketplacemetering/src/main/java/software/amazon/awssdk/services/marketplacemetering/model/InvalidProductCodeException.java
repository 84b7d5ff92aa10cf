// Stand-in for software.amazon.awssdk.services.marketplacemetering.model.InvalidProductCodeException (AWS SDK v2): the marketplace
// metering service's answer that the product code is not that of a published product.
package software.amazon.awssdk.services.marketplacemetering.model;

/**
 * Thrown when the product code is not that of a published product.
 */
public class InvalidProductCodeException extends MarketplaceMeteringException {

    private static final long serialVersionUID = 1L;

    public InvalidProductCodeException(String message) {
        super(message);
    }
}
