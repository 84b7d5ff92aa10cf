/*
 * Implements NjTag as a plain holder: the constructor stores five values and each getter returns
 * the stored reference unchanged. The access-level set and dimension object are therefore shared
 * with whoever built the tag rather than copied.
 */
package com.garvozo.ignition.drivers.omron.nj;

import com.digitalpetri.enip.cip.epath.EPath;
import com.garvozo.ignition.drivers.omron.nj.util.NjDimension;

import java.util.EnumSet;

import org.eclipse.milo.opcua.sdk.core.AccessLevel;

public class NjTagImpl implements NjTag {

    private final String address;
    private final int tagType;
    private final EPath.PaddedEPath tagPath;
    /**
     * This EnumSet is handed out directly by getAccessLevel, so a change made through one caller
     * is seen by every other caller of this tag.
     */
    private final EnumSet<AccessLevel> accessLevel;
    private final NjDimension dimension;

    /**
     * Arguments are stored as given, with no null checks or validation.
     */
    public NjTagImpl(
        String address,
        int tagType,
        EPath.PaddedEPath tagPath,
        EnumSet<AccessLevel> accessLevel,
        NjDimension dimension
    ) {
        this.address = address;
        this.tagType = tagType;
        this.tagPath = tagPath;
        this.accessLevel = accessLevel;
        this.dimension = dimension;
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public int getTagType() {
        return tagType;
    }

    @Override
    public EPath.PaddedEPath getTagPath() {
        return tagPath;
    }

    @Override
    public EnumSet<AccessLevel> getAccessLevel() {
        return accessLevel;
    }

    @Override
    public NjDimension getDimensions() {
        return dimension;
    }
}
