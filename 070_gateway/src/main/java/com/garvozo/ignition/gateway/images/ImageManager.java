/*
 * Defines path-based storage and lookup of images and image folders. Calls that change data report
 * failure with PushException. Single lookups return an Optional instead of null.
 */
package com.garvozo.ignition.gateway.images;

import com.garvozo.ignition.common.images.ImageFormat;
import com.garvozo.ignition.common.resourcecollection.PushException;

import java.util.List;
import java.util.Optional;

public interface ImageManager
{
    void copyImage(String sourcePath, String destinationPath) throws PushException;

    void deleteImage(String path) throws PushException;

    List<ImageResource> getImages(String parentDirectory);

    void insertImage(String path,
        String description,
        ImageFormat format,
        String parent,
        byte[] data,
        int width,
        int height,
        int size)
        throws PushException;

    Optional<ImageResource> getImage(String path);

    void insertImageFolder(String path, String description) throws PushException;
}
