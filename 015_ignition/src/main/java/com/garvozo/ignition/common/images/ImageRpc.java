package com.garvozo.ignition.common.images;

import com.garvozo.ignition.common.rpc.RpcInterface;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Calls a designer makes on the gateway to manage the gateway's stored images. Paths are
 * slash-separated; a folder path ends with "/".
 */
@RpcInterface(packageId = "images")
public interface ImageRpc {

    /**
     * Stores a new image in the parent folder, or at the root if the parent is null or empty.
     */
    void uploadImage(
        String name,
        @Nullable String description,
        ImageFormat type,
        @Nullable String parent,
        int width,
        int height,
        int size,
        byte[] data
    ) throws Exception;

    /**
     * @return the images and folders directly in the folder, or at the root if it is null or empty.
     */
    List<ImageData> listImages(@Nullable String folder);

    /**
     * Each path is slash-separated, with a folder path ending in "/".
     */
    void removeImages(List<String> paths) throws Exception;

    /**
     * Copies each image or folder to the destination folder.
     */
    void copyImage(String destination, List<String> paths) throws Exception;

    /**
     * Both arguments are paths in the same slash-separated form.
     */
    void renameImageFolder(String from, String destination) throws Exception;

    /**
     * The parent may be null, as in uploadImage.
     */
    void createImageFolder(String name, @Nullable String parent) throws Exception;

    /**
     * One entry of a folder listing. A folder has a null type, a path ending in "/", and zero
     * width, height and size.
     */
    record ImageData(
        String path,
        @Nullable ImageFormat type,
        @Nullable String description,
        int width,
        int height,
        int size
    ) {
    }
}
