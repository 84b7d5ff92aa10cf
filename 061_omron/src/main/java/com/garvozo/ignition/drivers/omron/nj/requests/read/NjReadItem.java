/*
 * The contract every read target meets: an address, a request path, dimensions, and a receiver for
 * the value once it is read.
 */
package com.garvozo.ignition.drivers.omron.nj.requests.read;

import com.digitalpetri.enip.cip.epath.EPath;
import com.garvozo.ignition.drivers.omron.nj.util.NjDimension;

import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;

public interface NjReadItem {
    String getAddress();

    EPath.PaddedEPath getTagPath();

    NjDimension getDimensions();

    void setValue(DataValue value);
}
