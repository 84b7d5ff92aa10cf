/*
 * Read-only contract for a driver tag: its address, numeric type, padded CIP EPath, permitted OPC
 * UA access levels and array dimensions.
 */
package com.garvozo.ignition.drivers.omron.nj;

import com.digitalpetri.enip.cip.epath.EPath;
import com.garvozo.ignition.drivers.omron.nj.util.NjDimension;

import java.util.EnumSet;

import org.eclipse.milo.opcua.sdk.core.AccessLevel;

public interface NjTag {

    String getAddress();

    int getTagType();

    EPath.PaddedEPath getTagPath();

    EnumSet<AccessLevel> getAccessLevel();

    NjDimension getDimensions();
}
