/*
 * Manages stored images and image folders by path: copy, delete, and lookup by path or by parent.
 * Its inserts take either full image data with dimensions, or only a folder's path and parent.
 */
package com.garvozo.ignition.gateway.images;

import java.sql.SQLException;
import java.util.List;

public interface ImageManager {
    void copyImage(String fromPath, String toPath) throws Exception;
    void deleteImage(String path) throws Exception;
    List<ImageRecord> getImages(String parent);

    void insertImage(String path, String parent, ImageFormat type, String description, byte[] data, int width, int height, int size) throws SQLException;

    ImageRecord getImage(String path);

    void insertImageFolder(String path, String parent) throws SQLException;
}
