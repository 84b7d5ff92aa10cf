/*
 * Exposes image operations as ImageRpc calls. Each call checks its arguments and turns empty
 * parent or folder strings into null before handing the request to the gateway's ImageManager.
 * listImages converts ImageResource values into ImageData and appends a slash to folder paths, the
 * form deleteImage treats as a folder.
 */
package com.garvozo.ignition.gateway.images;

import com.garvozo.ignition.common.images.ImageFormat;
import com.garvozo.ignition.common.images.ImageRpc;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

public class ImageRpcImpl implements ImageRpc {

    private final GatewayContext context;

    public ImageRpcImpl(GatewayContext context) {
        this.context = context;
    }

    @Override
    public void uploadImage(
        String name,
        @Nullable String description,
        ImageFormat type,
        @Nullable String parent,
        int width,
        int height,
        int size,
        byte[] data
    )
        throws Exception {
        // Only negative dimensions or size are rejected, so 0 passes; data must hold at least one
        // byte.
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("The new image must have a name.");
        } else if (type == null) {
            throw new IllegalArgumentException("The new image must have a type.");
        } else if (width < 0) {
            throw new IllegalArgumentException("The new image must have a width.");
        } else if (height < 0) {
            throw new IllegalArgumentException("The new image must have a height.");
        } else if (size < 0) {
            throw new IllegalArgumentException("The new image must have a size.");
        } else if (data == null || data.length == 0) {
            throw new IllegalArgumentException("The new image has no data.");
        }

        // An empty parent is passed on as null, the same as no parent.
        if (parent != null && parent.isEmpty()) {
            parent = null;
        }

        context.getImageManager().insertImage(name, description, type, parent, data, width, height, size);
    }

    @Override
    public List<ImageRpc.ImageData> listImages(String folder) {
        if (folder == null || folder.isEmpty()) {
            folder = null;
        }
        List<ImageResource> imageResources = context.getImageManager().getImages(folder);
        List<ImageRpc.ImageData> imageData = new ArrayList<>(imageResources.size());
        for (ImageResource imageResource : imageResources) {
            String path = imageResource.path().getFolderPath();
            // A null format is how folders come back from the image manager, so the path gets a
            // trailing slash that deleteImage later reads as a folder.
            if (imageResource.format() == null) {
                path = path + "/";
            }
            String desc = imageResource.description();
            int width = 0;
            int height = 0;
            int size = 0;
            // even if the data is loaded, directories don't have width/height/size
            if (imageResource.format() != null) {
                width = imageResource.width();
                height = imageResource.height();
                size = imageResource.size();
            }
            imageData.add(new ImageRpc.ImageData(path, imageResource.format(), desc, width, height, size));
        }
        return imageData;
    }

    @Override
    public void removeImages(List<String> paths) throws Exception {
        if (paths == null || paths.isEmpty()) {
            throw new IllegalArgumentException("Remove Image request must contain a path.");
        }
        // Each path is deleted with its own push. If one throws, later paths are not attempted,
        // while earlier deletes have already been pushed.
        for (String path : paths) {
            context.getImageManager().deleteImage(path);
        }
    }

    @Override
    public void copyImage(String destination, List<String> paths) throws Exception {
        if (paths == null ||  paths.isEmpty()) {
            throw new IllegalArgumentException("Copy Image request must contain a path.");
        }
        if (destination == null) {
            throw new IllegalArgumentException("No destination found.");
        }
        // Each source is copied to the same destination in turn; when destination is an existing
        // folder, each source lands inside it under its own name.
        for (String path : paths) {
            context.getImageManager().copyImage(path, destination);
        }
    }

    @Override
    public void renameImageFolder(String from, String destination) throws Exception {
        if (from == null) {
            throw new IllegalArgumentException("Rename Image Folder request must contain a from path.");
        }
        if (destination == null) {
            throw new IllegalArgumentException("No destination found.");
        }
        // Uses the same copyImage call: with a destination that does not exist yet, the source
        // tree is recreated under the destination name.
        context.getImageManager().copyImage(from, destination);
    }

    @Override
    public void createImageFolder(String name, String parent) throws Exception {
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("The new folder must have a name.");
        }

        // As in uploadImage, an empty parent becomes null.
        if (parent != null && parent.isEmpty()) {
            parent = null;
        }

        context.getImageManager().insertImageFolder(name, parent);
    }
}
