package com.garvozo.ignition.launcher.common.utils;

import com.garvozo.ignition.launcher.common.config.base.BaseApplicationConfig;
import com.garvozo.ignition.launcher.common.launch.base.BaseLauncher;
import com.twelvemonkeys.io.FileUtil;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Objects;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import org.jspecify.annotations.Nullable;

/**
 * Simple class to convert images from one format to another.
 */
public class ImageUtil {

    private static final LaunchLogger logger = LaunchLogger.newBuilder().build(ImageUtil.class);

    private static final int MAX_SIZE = 256;

    /**
     * Handles the images according to operating system needs
     *
     * @param applicationBean the app bean to use in conversion / extraction
     * @return A file object pointing to the conversion, or null if there was a problem converting it.
     */
    @Nullable
    public static File convertImage(BaseApplicationConfig applicationBean) {
        try {
            return convertOrDefaultIcon(
                applicationBean.getImagePath(),
                applicationBean.getGatewayInfo().getPlatformEdition(),
                FileUtils.child(new File(BaseLauncher.APP_HOME), "images")
            );
        } catch (IOException e) {
            return null;
        }
    }

    @Nullable
    public static File convertOrDefaultIcon(
        String applicationBeanImagePath,
        String platformEdition,
        File imagesDirectory
    ) throws IOException {
        logger.debugf("locating image %s", applicationBeanImagePath);
        // A missing image path uses the bundled default icon for the platform edition.
        if (applicationBeanImagePath == null || applicationBeanImagePath.isBlank()) {
            logger.warnf("image name is null or blank");
            return ImageUtil.extractImage(imagesDirectory, BaseLauncher.DEFAULT_APPLICATION_ICON, platformEdition);
        }
        String filteredImagePath = applicationBeanImagePath;
        // A leading slash is removed so the path resolves under the images directory and not from
        // the filesystem root.
        if (filteredImagePath.startsWith("/")) {
            filteredImagePath = filteredImagePath.substring(1);
        }
        File imageFile = new File(filteredImagePath);
        File workingImageFile = FileUtils.child(imagesDirectory, filteredImagePath);

        // Takes the path without its extension, for example "icons/app.png" gives "icons/app".
        // This is used to check whether the default icon was named.
        String imageBase = filteredImagePath
            .replace("." + FileUtil.getExtension(filteredImagePath), "");
        String extension = IconFormat.get().extension;
        try {
            // The path is checked first as given, relative to the working directory, and then
            // inside the images directory. Files already in the OS icon format are returned
            // without conversion.
            if (BaseLauncher.DEFAULT_APPLICATION_ICON.equals(imageBase))
                return ImageUtil.extractImage(imagesDirectory, filteredImagePath, platformEdition);
            else if (!filteredImagePath.endsWith(extension)) {
                if (imageFile.exists())
                    return ImageUtil.convertToIcon(imageFile, imagesDirectory);
                else if (workingImageFile.exists())
                    return ImageUtil.convertToIcon(workingImageFile, imagesDirectory);
            } else {
                if (imageFile.exists())
                    return imageFile;
                else if (workingImageFile.exists())
                    return workingImageFile;
            }
        } catch (InconvertibleImageException e) {
            // Only conversion failures fall back to the default icon here; other IOExceptions
            // reach the caller.
            logger.warnf("Unable to handle image %s. Using the default", filteredImagePath, e);
        }
        // Reached when neither candidate file exists, or after a conversion failure.
        return ImageUtil.extractImage(imagesDirectory, BaseLauncher.DEFAULT_APPLICATION_ICON, platformEdition);
    }


    /**
     * Extract image to directory
     *
     * @param outputDirectory The directory to write the file out to.
     * @param imageBase       the base of the default image.
     * @return The default image or null if not available
     */
    public static File extractImage(File outputDirectory, String imageBase, String platform) {
        logger.debugf("image extraction called for base %s with platform %s", imageBase, platform);
        // Returns null rather than throwing, so callers must handle a null icon.
        if (outputDirectory.exists() && !outputDirectory.isDirectory()) {
            logger.errorf("%s could not be created in %s as it is not a directory", imageBase, outputDirectory.getAbsolutePath());
            return null;
        } else if (!outputDirectory.exists() && !outputDirectory.mkdirs()) {
            logger.errorf("%s could not be created in %s", imageBase, outputDirectory.getAbsolutePath());
            return null;
        }

        String extension = IconFormat.get().extension;
        String imageName;

        // Edition names are matched case-insensitively; any other value, null included, gets the
        // standard icon.
        if ("edge".equalsIgnoreCase(platform)) {
            imageName = BaseLauncher.DEFAULT_APPLICATION_ICON + "_edge" + extension;
        } else if ("maker".equalsIgnoreCase(platform)) {
            imageName = BaseLauncher.DEFAULT_APPLICATION_ICON + "_maker" + extension;
        } else {
            imageName = BaseLauncher.DEFAULT_APPLICATION_ICON + extension;
        }

        File icon = new File(outputDirectory, imageName);
        try (InputStream is = ImageUtil.class.getResourceAsStream("/images/" + imageName)) {
            // A missing classpath resource gives a null stream; turning it into an NPE lets the
            // same catch log it and return null.
            Objects.requireNonNull(is);
            org.apache.commons.io.FileUtils.copyInputStreamToFile(is, icon);
        } catch (IOException | NullPointerException ioe) {
            logger.errorf("%s could not be created in %s: %s", imageName, outputDirectory.getAbsolutePath(), ioe.getMessage());
            return null;
        }
        logger.debugf("image file %s found and extracted", icon.getAbsolutePath());
        return icon;
    }

    /**
     * Helper method to convert an image to an appropriate icon format for the given platform
     *
     * @param inputFile  the input image file
     * @param outputDirectory the output resource file directory
     * @return a File instance representing the resolved icon
     */
    public static File convertToIcon(File inputFile, File outputDirectory) throws IOException {
        return convertToIcon(IconFormat.get(), inputFile, outputDirectory);
    }

    /**
     * Get the appropriate file format (.ico, .icns, .png) for this OS
     *
     * @return a file extension
     */
    public static String getPlatformExtension() {
        return IconFormat.get().extension;
    }

    /**
     * Helper method to convert an image to an icon for the given format
     *
     * @param format     The IconFormat type to generate the icon for
     * @param inputFile  the input image file to convert
     * @param outputDirectory the output resource directory (not including the converted file)
     * @return a File instance representing the resolved icon
     */
    private static File convertToIcon(IconFormat format, File inputFile, File outputDirectory) throws IOException {
        logger.debugf("icon conversion called for %s with format: %s", inputFile.getName(), format);

        File icon = convertToIcon(
            format.formatName, inputFile, outputDirectory, format.extension, format.compress, format.compressionType);
        logger.debugf("icon conversion completed with output file %s", icon.getAbsolutePath());
        return icon;
    }


    /**
     * Converts a given image file to an icon
     *
     * @param formatName      The name of the format type to convert to (ICNS, ICO, PNG)
     * @param inputFile       The input image file to convert
     * @param outputDirectory The outputFolder for the converted file not including the converted file
     * @return a File instance representing the converted file
     */
    private static File convertToIcon(
        String formatName,
        File inputFile,
        File outputDirectory,
        String extension,
        boolean compress,
        String compressionType
    ) throws IOException {

        if (!outputDirectory.exists() && !outputDirectory.mkdirs()) {
            throw new IOException("Unable to create destination directory " + outputDirectory.getAbsolutePath());
        }

        // Note: the replacement uses String.replace, so every match of the old extension in the
        // file name is replaced, not only the last one.
        String oldExtension = "." + FileUtil.getExtension(inputFile);
        String outName = inputFile.getName().replace(oldExtension, extension);
        if (outName.equals(inputFile.getName())) {
            outName = outName + extension;
        }
        File outFile = new File(outputDirectory, outName);
        // Any old output is deleted first so the output stream starts from an empty file.
        if (outFile.exists()) {
            org.apache.commons.io.FileUtils.deleteQuietly(outFile);
        }

        try (
            ImageInputStream input = ImageIO.createImageInputStream(inputFile);
            ImageOutputStream output = ImageIO.createImageOutputStream(outFile)
        ) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
            if (!readers.hasNext()) {
                throw new InconvertibleImageException("Unable to read the supplied input file " + inputFile.getName());
            }
            ImageReader reader = readers.next();

            Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName(formatName);
            if (!writers.hasNext()) {
                throw new InconvertibleImageException("Unable to write the supplied output format " + formatName);
            }
            ImageWriter writer = writers.next();
            writer.setOutput(output);
            ImageWriteParam param = writer.getDefaultWriteParam();
            if (compress) {
                param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                param.setCompressionType(compressionType);
            }

            reader.setInput(input);
            // PNG holds one image, so only the first frame is written. Sequence formats (ICO,
            // ICNS) get at most 8 frames, each made square.
            if ("PNG".equalsIgnoreCase(formatName)) {
                final BufferedImage image = reader.read(0);
                writer.write(new IIOImage(squareAndScale(image, MAX_SIZE), null, null));
            } else {
                writer.prepareWriteSequence(null);
                // getNumImages(true) may scan the entire input to count the frames.
                for (int j = 0; j < Math.min(reader.getNumImages(true), 8); j++) {
                    BufferedImage image = reader.read(j);
                    writer.writeToSequence(new IIOImage(squareAndScale(image, MAX_SIZE), null, null), param);
                }
                writer.endWriteSequence();
            }

            // Dispose is skipped when an exception is thrown, but the streams are still closed by
            // try-with-resources.
            writer.dispose();
            reader.dispose();
        }
        return outFile;
    }

    /**
     * Stretches to a square without keeping the aspect ratio; for example 512x256 is scaled by 0.5
     * and 1.0 to 256x256. A custom source type (0), which the BufferedImage constructor does not
     * accept, is scaled into an ARGB image.
     */
    private static BufferedImage squareAndScale(BufferedImage source, int sideLength) {
        double scaleX = (double) sideLength / (double) source.getWidth();
        double scaleY = (double) sideLength / (double) source.getHeight();
        int imageType = source.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : source.getType();
        BufferedImage resizedImage = new BufferedImage(sideLength, sideLength, imageType);
        AffineTransform at = AffineTransform.getScaleInstance(scaleX, scaleY);
        AffineTransformOp scaleOp = new AffineTransformOp(at, AffineTransformOp.TYPE_BILINEAR);
        scaleOp.filter(source, resizedImage);
        return resizedImage;
    }

    private ImageUtil() {
        throw new UnsupportedOperationException("Util class cannot be instantiated");
    }

    public static class InconvertibleImageException extends IOException {

        public InconvertibleImageException(String message) {
            super(message);
        }

    }

    /**
     * A helper enum for file extension, compression, and naming properties by operating system
     */
    public enum IconFormat {

        MACOS("ICNS", false, null, ".icns"),
        /**
         * ICO frames are written with PNG compression.
         */
        WINDOWS("ICO", true, "BI_PNG", ".ico"),
        LINUX("PNG", false, null, ".png");

        private final String formatName;
        private final boolean compress;
        private final String compressionType;
        private final String extension;

        IconFormat(String format, boolean compress, String compressionType, String extension) {
            this.formatName = format;
            this.compress = compress;
            this.compressionType = compressionType;
            this.extension = extension;
        }

        public static IconFormat get() {
            if (OS.isMacOS()) {
                return MACOS;
            } else if (OS.isWindows()) {
                return WINDOWS;
            } else if (OS.isLinux()) {
                return LINUX;
            } else {
                // Callers on other systems get this unchecked exception from every icon path.
                throw new UnsupportedOperationException("Unknown host OS!");
            }
        }

    }

}
