// Stand-in for software.amazon.awssdk.services.marketplacemetering.model.CustomerNotEntitledException (AWS SDK v2): the marketplace
// metering service's answer that the customer has no subscription to the product (an unpaid customer).
package software.amazon.awssdk.services.marketplacemetering.model;

/**
 * Thrown when the customer has no subscription to the product (an unpaid customer).
 */
public class CustomerNotEntitledException extends MarketplaceMeteringException {

    private static final long serialVersionUID = 1L;

    public CustomerNotEntitledException(String message) {
        super(message);
    }
}
