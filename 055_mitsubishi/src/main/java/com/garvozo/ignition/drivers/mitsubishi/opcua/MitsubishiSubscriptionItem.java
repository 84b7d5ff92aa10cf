/*
 * Links one monitored DataItem to a device read: the device sampler passes sampled values into
 * setValue and failures into setError, and both write straight to the DataItem. setValue takes the
 * item's index range into account. The sampling interval is copied once at construction.
 */
package com.garvozo.ignition.drivers.mitsubishi.opcua;

import com.garvozo.ignition.drivers.mitsubishi.address.MitsubishiAddress;
import com.garvozo.ignition.drivers.mitsubishi.requests.MitsubishiReadItem;
import com.garvozo.ignition.gateway.opcua.drivers.SubscriptionItem;

import org.eclipse.milo.opcua.sdk.core.NumericRange;
import org.eclipse.milo.opcua.sdk.server.items.DataItem;
import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.jspecify.annotations.NonNull;

public class MitsubishiSubscriptionItem extends MitsubishiReadItem implements SubscriptionItem<Object> {

    private final DataItem dataItem;
    /**
     * Because this field is final, a later change to the DataItem's interval is not seen through
     * this getter.
     */
    private final double samplingInterval;

    public MitsubishiSubscriptionItem(DataItem dataItem, MitsubishiAddress address) {
        super(dataItem.getReadValueId(), address);

        this.dataItem = dataItem;
        samplingInterval = dataItem.getSamplingInterval();
    }

    @Override
    public void setValue(Object value) {
        StatusCode statusCode = StatusCode.GOOD;
        // Each delivered value gets the current time as its server timestamp, while the source
        // timestamp is left null.
        DateTime timestamp = new DateTime();

        if (getAddress() != null) {
            String indexRange = getReadValueId().getIndexRange();
            if (indexRange == null || indexRange.isEmpty()) {
                dataItem.setValue(new DataValue(new Variant(value), statusCode, DateTime.NULL_VALUE, timestamp));
            } else {
                try {
                    // Only the requested slice of an array value is delivered, for example "2:4"
                    // picks elements 2 to 4. A bad range or a value that cannot be sliced goes
                    // through setError, using the exception's status code or Bad_UnexpectedError.
                    NumericRange range = NumericRange.parse(getReadValueId().getIndexRange());
                    Object valueAtRange = NumericRange.readFromValueAtRange(new Variant(value), range);
                    dataItem.setValue(new DataValue(new Variant(valueAtRange), statusCode, DateTime.NULL_VALUE, timestamp));
                } catch (Exception e) {
                    setError(UaException.extractStatusCode(e).orElse(new StatusCode(StatusCodes.Bad_UnexpectedError)));
                }
            }
        } else {
            // A null address means the node id did not parse; the value is still published, but
            // with Bad_InternalError status.
            dataItem.setValue(new DataValue(new Variant(value), new StatusCode(StatusCodes.Bad_InternalError), DateTime.NULL_VALUE, timestamp));
        }
    }

    @Override
    public void setError(@NonNull StatusCode error) {
        dataItem.setQuality(error);
    }

    public double getSamplingInterval() {
        return samplingInterval;
    }
}
