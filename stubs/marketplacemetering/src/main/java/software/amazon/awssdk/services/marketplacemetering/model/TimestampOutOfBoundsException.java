// Stand-in for software.amazon.awssdk.services.marketplacemetering.model.TimestampOutOfBoundsException (AWS SDK v2): the marketplace
// metering service's answer that the time of use lies outside the accepted window.
package software.amazon.awssdk.services.marketplacemetering.model;

/**
 * Thrown when the time of use lies outside the accepted window.
 */
public class TimestampOutOfBoundsException extends MarketplaceMeteringException {

    private static final long serialVersionUID = 1L;

    public TimestampOutOfBoundsException(String message) {
        super(message);
    }
}
