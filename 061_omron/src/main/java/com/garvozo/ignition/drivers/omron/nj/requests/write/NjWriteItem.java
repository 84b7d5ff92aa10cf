/*
 * Each item supplies its CIP type code, address, padded EPath and value to write, and receives the
 * resulting status.
 */
package com.garvozo.ignition.drivers.omron.nj.requests.write;

import com.digitalpetri.enip.cip.epath.EPath;

import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;

public interface NjWriteItem {
    int getDataTypeCode();

    String getAddress();

    EPath.PaddedEPath getTagPath();

    Variant getWriteValue();

    void setWriteStatus(StatusCode status);
}
