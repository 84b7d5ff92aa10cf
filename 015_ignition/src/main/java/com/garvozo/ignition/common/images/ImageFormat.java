package com.garvozo.ignition.common.images;

import java.util.Locale;
import java.util.Optional;

/**
 * The file formats that images stored on the gateway may have.
 */
public enum ImageFormat {
    PNG("image/png", "png"),
    GIF("image/gif", "gif"),
    /**
     * Both extensions map to JPEG; the first in this list is not treated specially.
     */
    JPEG("image/jpeg", "jpg", "jpeg"),
    BMP("image/bmp", "bmp"),
    SVG("image/svg+xml", "svg");

    private final String mimeType;
    /**
     * Kept in lower case because forExtension lowercases its input before comparing.
     */
    private final String[] extensions;

    ImageFormat(String mimeType, String... extensions) {
        this.mimeType = mimeType;
        this.extensions = extensions;
    }

    /**
     * @return the MIME type to send with images of this format.
     */
    public String getMimeType() {
        return mimeType;
    }

    /**
     * @param extension a file extension without the dot, in any case, e.g. "JPG"
     * @return the format of files with that extension, or empty if it is not an image format.
     */
    public static Optional<ImageFormat> forExtension(String extension) {
        if (extension == null) {
            return Optional.empty();
        }
        // Locale.ROOT keeps the lowercasing independent of the default locale, so "PNG" becomes
        // "png" everywhere.
        String ext = extension.toLowerCase(Locale.ROOT);
        for (ImageFormat format : values()) {
            for (String e : format.extensions) {
                if (e.equals(ext)) {
                    return Optional.of(format);
                }
            }
        }
        return Optional.empty();
    }
}
