/*
 * Adapts a read item so that its results land in a Milo DataItem. A successful value becomes a
 * GOOD DataValue with a null source time and the current time as server time. A failure becomes
 * the item's quality. The sampling interval is read once at construction, so the subscription
 * model uses that copy when it groups items into scheduled reads.
 */
package com.garvozo.ignition.drivers.micro800.opcua;

import com.garvozo.ignition.drivers.micro800.requests.Micro800ReadItem;
import com.garvozo.ignition.drivers.micro800.tags.Micro800Tag;

import org.eclipse.milo.opcua.sdk.server.items.DataItem;
import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.jetbrains.annotations.Nullable;

public class Micro800SubscriptionItem extends Micro800ReadItem {

  private final double samplingInterval;
  private final DataItem dataItem;

  public Micro800SubscriptionItem(DataItem dataItem, Micro800Tag tag, @Nullable Integer bitIndex) {
    super(dataItem.getReadValueId(), tag, bitIndex);
    this.dataItem = dataItem;
    // Captured once. A later change to the DataItem's interval is only seen when a new item is
    // built, as happens on a modify callback.
    this.samplingInterval = dataItem.getSamplingInterval();
  }

  @Override
  public void setValue(Object value) {
    try {
      // The source timestamp is left as DateTime.NULL_VALUE, and the server timestamp is the
      // moment of the call.
      dataItem.setValue(new DataValue(new Variant(value), StatusCode.GOOD, DateTime.NULL_VALUE, new DateTime()));
    } catch (Exception e) {
      // A failure while publishing is routed to setError. The code carried by the exception is
      // used if present, otherwise a fixed code.
      setError(UaException.extractStatusCode(e).orElse(new StatusCode(2147549184L)));
    }
  }

  @Override
  public void setError(StatusCode statusCode) {
    dataItem.setQuality(statusCode);
  }

  public double getSamplingInterval() {
    return samplingInterval;
  }
}
