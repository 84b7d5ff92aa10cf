package com.garvozo.ignition.gateway.images;

import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.images.ImageFormat;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceType;

import org.jspecify.annotations.Nullable;

/**
 * An image, or a folder of images, held as a resource of type {@link #TYPE} in the gateway's
 * configuration. A folder has no data, a null format and zero dimensions.
 *
 * @param path        where the image stands among the image resources
 * @param data        the bytes of the image file
 * @param format      the image's format; null for a folder
 * @param description the resource's documentation, if any
 * @param width       the width in pixels
 * @param height      the height in pixels
 * @param size        the size of the image file in bytes
 */
public record ImageResource(
    ResourcePath path,
    ImmutableBytes data,
    @Nullable ImageFormat format,
    @Nullable String description,
    int width,
    int height,
    int size
) {
    /**
     * The resource type of the gateway's images.
     */
    public static final ResourceType TYPE = new ResourceType("ignition", "image");
}
