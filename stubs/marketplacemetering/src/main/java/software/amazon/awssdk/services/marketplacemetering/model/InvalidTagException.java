// Stand-in for software.amazon.awssdk.services.marketplacemetering.model.InvalidTagException (AWS SDK v2): the marketplace
// metering service's answer that a usage allocation tag is not valid.
package software.amazon.awssdk.services.marketplacemetering.model;

/**
 * Thrown when a usage allocation tag is not valid.
 */
public class InvalidTagException extends MarketplaceMeteringException {

    private static final long serialVersionUID = 1L;

    public InvalidTagException(String message) {
        super(message);
    }
}
