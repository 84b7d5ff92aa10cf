/*
 * Manages image resources held by the gateway's configuration manager. Each image is a resource of
 * ImageResource.TYPE whose single data entry is keyed by its own file name, with size, width,
 * height and format kept as attributes. Each folder is a plain folder resource. setup must run
 * first, since every other method reads the stored gateway context. startup, insertImage and
 * copyImage gather ChangeOperation lists and push each list as one batch, while fromResource turns
 * a stored resource back into an ImageResource with a null format for folders.
 */
package com.garvozo.ignition.gateway.images;

import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.images.ImageFormat;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.LastModification;
import com.garvozo.ignition.common.resourcecollection.PushException;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceFilter;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.ResourceUtil;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.audit.AuditContext;
import com.garvozo.ignition.gateway.util.GatewayUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.apache.commons.io.FilenameUtils;

public class ImageManagerImpl implements ImageManager {

    private static final LoggerEx log = LoggerEx.newBuilder().build("ImageManager");

    /**
     * Matches only ImageResource.TYPE; it selects the config collection scanned by the listing
     * helpers and lets fromResource reject foreign resources.
     */
    private static final ResourceFilter IMAGES = ImageResource.TYPE.toFilter();

    /**
     * Set by setup and read by every other method; it stays null until setup runs.
     */
    private IgnitionGateway context;

    public void setup(IgnitionGateway context) {
        this.context = context;
    }

    /**
     * Any PushException from the import push is logged and swallowed here. The import folder is
     * removed whether the push succeeded, failed or had nothing to send, so files left there are
     * tried only on this start-up.
     */
    public void startup() throws PushException {
        log.info("Starting up...");

        // import images left in the data dir's db/imgimport folder, then remove that folder
        String imgPath = context.getSystemManager().getDataDir().getPath() + "/db/imgimport";
        File importDir = new File(imgPath);
        if (importDir.exists() && importDir.isDirectory()) {
            // import the images
            long start = System.currentTimeMillis();
            List<ChangeOperation> changes = new ArrayList<>();
            // The whole tree is gathered from StringPath.ROOT into one list, so folders and images
            // go out in a single push.
            importImageFolder(importDir.toPath(), StringPath.ROOT, changes);
            if (!changes.isEmpty()) {
                try {
                    context.getConfigurationManager().push(changes);
                    log.infof("Imported %d builtin images in %,dms", changes.size(), (System.currentTimeMillis() - start));
                } catch (PushException ex) {
                    log.warnf("Unable to import builtin images.", ex);
                }
            }
            GatewayUtils.removeDirectory(importDir);
        }
    }

    /**
     * Queues creates for one folder and everything below it: first the folder itself, only if no
     * resource exists at its path, then each subfolder depth-first and each file through
     * importImageFile. root is the disk directory and path the image path relative to it, so disk
     * sub-directory a/b maps to image path a/b.
     */
    private void importImageFolder(Path root, StringPath path, List<ChangeOperation> changes) {
        // if folder resource DNE, import
        ResourcePath resourcePath = new ResourcePath(ImageResource.TYPE, path);
        Optional<Resource> existingResource = context.getConfigurationManager().getResource(resourcePath);
        if (existingResource.isEmpty()) {
            Resource folderResource = Resource
                .newBuilder()
                .setResourceCollectionName("core")
                .setResourcePath(resourcePath)
                .setFolder(true)
                .build();
            changes.add(ChangeOperation.newCreateOp(folderResource));
        }

        // listFiles returns null when the path is not a readable directory; substituting an empty
        // array makes that case a no-op instead of a NullPointerException.
        File[] files = Optional.ofNullable(root.resolve(path.toString()).toFile().listFiles()).orElse(new File[0]);
        for (File file : files) {
            if (file.isDirectory()) {
                importImageFolder(root, path.getChildPath(file.getName()), changes);
            } else {
                try {
                    // An IOException on one file is logged, and the loop carries on with the
                    // remaining files.
                    importImageFile(path, file, changes);
                } catch (IOException ex) {
                    log.warnf("IOException importing image file: %s", file.getPath(), ex);
                }
            }
        }
    }

    /**
     * Queues a create only when the extension maps to an ImageFormat, ImageIO can decode the bytes
     * and no resource already sits at parent/fileName. Files with an unknown extension are skipped
     * without a log line.
     */
    private void importImageFile(StringPath parent, File file, List<ChangeOperation> changes) throws IOException {
        Optional<ImageFormat> format = formatFromFilename(file.getName());
        if (format.isPresent()) {
            ImmutableBytes bytes = ImmutableBytes.fromFile(file.toPath());
            // ImageIO.read returns null when no installed reader accepts the bytes, which is the
            // case logged below; the decoded image only supplies width and height.
            BufferedImage img = ImageIO.read(bytes.getBytesAsStream());

            if (img != null) {
                int width = img.getWidth();
                int height = img.getHeight();

                ResourcePath resourcePath = new ResourcePath(
                    ImageResource.TYPE,
                    parent.getChildPath(file.getName())
                );
                Optional<Resource> existingResource = context.getConfigurationManager().getResource(resourcePath);
                if (existingResource.isEmpty()) {
                    // The data key is the file name, matching the resource name; fromResource
                    // rejects files whose data is keyed any other way.
                    Resource imageResource = Resource
                        .newBuilder()
                        .setResourceCollectionName("core")
                        .setResourcePath(resourcePath)
                        .putData(file.getName(), bytes)
                        .putAttribute("size", bytes.length())
                        .putAttribute("width", width)
                        .putAttribute("height", height)
                        .putAttribute("format", format.get().name())
                        .build();
                    changes.add(ChangeOperation.newCreateOp(LastModification.update(imageResource, "import")));
                }
            } else {
                log.warn("Failed to read image at " + file.getPath());
            }
        }
    }

    /**
     * FilenameUtils.getExtension takes the text after the last dot, e.g. "logo.png" gives "png";
     * ImageFormat.forExtension then decides whether that is a known format.
     */
    private Optional<ImageFormat> formatFromFilename(String filename) {
        String extension = FilenameUtils.getExtension(filename);
        return ImageFormat.forExtension(extension);
    }

    @Override
    public void copyImage(String from, String dest) throws PushException {
        StringPath fromPath = StringPath.parse(from);
        ResourcePath destinationPath = ImageResource.TYPE.subPath(dest);
        Optional<Resource> existingResource = context
            .getConfigurationManager()
            .getResource(destinationPath);

        // An existing file at dest is a collision. An existing folder is allowed and selects the
        // nest-under branch below.
        if (existingResource.isPresent() && !existingResource.get().isFolder()) {
            throw new PushException("Collision, destination path in use");
        }

        // This actor is recorded on copied files; it falls back to "unknown" when no audit context
        // is active.
        String actor = context
            .getAuditManager()
            .getAuditContext()
            .map(AuditContext::getActor)
            .orElse("unknown");

        List<ChangeOperation> changes = getResourcesAtPathAndDeeper(fromPath)
            .map(resource -> {
                StringPath path = resource.getResourcePath().getPath();

                StringPath copyPath;
                if (existingResource.isPresent()) {
                    // we're moving folder under some other folder, adjust the path accordingly
                    int depth = fromPath.getPathLength() - 1;
                    copyPath = destinationPath
                        .getPath()
                        .getChildPath(path.subPath(depth, path.getPathLength() - depth).getParts());
                } else {
                    // we're moving a whole directory to a new parent path, just adjust it at level
                    copyPath = destinationPath.getPath();

                    if (path.getPathLength() > fromPath.getPathLength()) {
                        // we're moving multiple files and/or directories, so adjust them
                        int depth = fromPath.getPathLength();
                        copyPath = destinationPath
                            .getPath()
                            .getChildPath(path.subPath(depth, path.getPathLength() - depth).getParts());
                    }
                }

                ResourcePath copyResourcePath = new ResourcePath(
                    ImageResource.TYPE,
                    copyPath
                );
                return resource.copy(builder -> {
                    // Keeps the collection that defined the original instead of forcing core.
                    builder.setResourceCollectionName(resource.getDefiningCollectionName());
                    builder.setResourcePath(copyResourcePath);
                    // if it's a file, copy it and update name in data
                    if (!resource.isFolder() && !resource.getResourceName().equals(copyResourcePath.getName())) {
                        String oldFilename = resource.getResourceName();
                        String newFilename = copyResourcePath.getName();
                        resource
                            .getData(oldFilename)
                            .ifPresent(data -> builder.putData(newFilename, data));
                        builder.removeData(oldFilename);
                    }
                });
            })
            .map(resource -> {
                // if it's a file, update audit info on it
                if (!resource.isFolder()) {
                    return LastModification.update(resource, actor);
                }
                return resource;
            })
            .<ChangeOperation>map(ChangeOperation::newCreateOp)
            .toList();

        if (!changes.isEmpty()) {
            context.getConfigurationManager().push(changes);
        }
    }

    @Override
    public void deleteImage(String path) throws PushException {
        List<ChangeOperation> deletes;

        if (path.endsWith("/")) {
            // remove the folder: its delete takes all files below it along
            StringPath folderPath = StringPath.parse(path);

            // Of the folder and its descendants, only the folder resource itself passes the
            // filter, so at most one delete is queued, keyed by ResourceUtil.getTrueSignature.
            deletes = getResourcesAtPathAndDeeper(folderPath)
                .filter(resource -> folderPath.equals(resource.getResourcePath().getPath()))
                .map(ResourceUtil::getTrueSignature)
                .<ChangeOperation>map(ChangeOperation::newDeleteOp)
                .toList();
        } else {
            // remove single file at that path, if it exists
            deletes = context
                .getConfigurationManager()
                .getResource(ImageResource.TYPE.subPath(path))
                .map(ResourceUtil::getTrueSignature)
                .<ChangeOperation>map(ChangeOperation::newDeleteOp)
                .stream()
                .toList();
        }

        if (!deletes.isEmpty()) {
            context.getConfigurationManager().push(deletes);
        }
    }

    /**
     * Scans every resource in the images collection and keeps the one at path plus all its
     * descendants, so the cost grows with the whole collection, not just the subtree.
     */
    private Stream<Resource> getResourcesAtPathAndDeeper(StringPath path) {
        return context
            .getConfigurationManager()
            .getConfigCollection(IMAGES)
            .getResources()
            .stream()
            .filter(
                resource ->
                    path.equals(resource.getResourcePath().getPath()) ||
                    path.isAncestorOf(resource.getResourcePath().getPath())
            );
    }

    @Override
    public List<ImageResource> getImages(String dir) {
        ResourcePath parentPath = ImageResource.TYPE.subPath(dir);

        return context
            .getConfigurationManager()
            .getConfigCollection(IMAGES)
            .getResources()
            .stream()
            // only get direct children of the requested path
            .filter(resource -> parentPath.isParentOf(resource.getResourcePath()))
            .map(this::fromResource)
            .flatMap(Optional::stream)
            .sorted(Comparator.comparing(ImageResource::path))
            .toList();
    }

    /**
     * Yields empty for non-image resources and for files whose data is not keyed by their own
     * name. Otherwise it builds an ImageResource, using a null format to mark folders.
     */
    private Optional<ImageResource> fromResource(Resource resource) {
        if (!IMAGES.apply(resource)) {
            return Optional.empty();
        }

        if (resource.isFolder()) {
            return Optional.of(
                new ImageResource(
                    resource.getResourcePath(),
                    // empty bytes
                    ImmutableBytes.EMPTY,
                    // folders have no format
                    null,
                    resource.getDocumentation(),
                    // these dimensions aren't used for folders
                    0,
                    0,
                    0
                )
            );
        }

        if (!resource.getDataKeys().contains(resource.getResourceName())) {
            return Optional.empty();
        }

        // The stored format attribute wins. An unknown name makes valueOf throw, the lambda
        // returns null and Optional.map turns that into empty, so or falls back to the file
        // extension. If neither gives a format, the file is left out.
        return resource
            .getAttribute("format")
            .map(formatAttribute -> {
                try {
                    return ImageFormat.valueOf(formatAttribute.getAsString());
                } catch (Exception ex) {
                    return null;
                }
            })
            .or(() -> formatFromFilename(resource.getResourceName()))
            .map(
                format ->
                    new ImageResource(
                        resource.getResourcePath(),
                        resource.getData(resource.getResourceName()).orElseThrow(),
                        format,
                        resource.getDocumentation(),
                        resource
                            .getAttribute("width")
                            .map(JsonElement::getAsInt)
                            .orElse(0),
                        resource
                            .getAttribute("height")
                            .map(JsonElement::getAsInt)
                            .orElse(0),
                        resource
                            .getAttribute("size")
                            .map(JsonElement::getAsInt)
                            .orElse(0)
                    )
            );
    }

    @Override
    public void insertImage(
        String name,
        String desc,
        ImageFormat type,
        String dir,
        byte[] input,
        int width,
        int height,
        int size
    ) throws PushException {
        List<ChangeOperation> push = new ArrayList<>();
        StringPath parentFolderPath = StringPath.parse(dir);

        // Throws before anything is pushed if a file sits where one of the folders should be.
        ensureFolderExists(parentFolderPath, push);

        String actor = context
            .getAuditManager()
            .getAuditContext()
            .map(AuditContext::getActor)
            .orElse("unknown");
        push.add(
            ChangeOperation.newCreateOp(
                LastModification.update(
                    Resource
                        .newBuilder()
                        .setResourceCollectionName("core")
                        .setResourcePath(
                            new ResourcePath(
                                ImageResource.TYPE,
                                parentFolderPath.getChildPath(name)
                            )
                        )
                        .putData(name, ImmutableBytes.copyOf(input))
                        .putAttribute("size", size)
                        .putAttribute("width", width)
                        .putAttribute("height", height)
                        .putAttribute("format", type.name())
                        .setDocumentation(desc)
                        .build(),
                    actor
                )
            )
        );
        context.getConfigurationManager().push(push);
    }

    /**
     * Recursing on the parent first puts ancestors ahead of descendants in the queue: for a/b/c it
     * checks a, then a/b, then a/b/c, queueing a folder create for each one that is absent. A path
     * of length 1 ends the recursion, and a non-folder at any of these paths aborts with
     * PushException.
     */
    void ensureFolderExists(StringPath path, List<ChangeOperation> push) throws PushException {
        if (path.getPathLength() > 1) {
            ensureFolderExists(path.getParentPath(), push);
        }

        Optional<Resource> existingResource = context
            .getConfigurationManager()
            .getResource(new ResourcePath(ImageResource.TYPE, path));
        if (existingResource.isEmpty()) {
            // create our directory
            Resource dirResource = Resource
                .newBuilder()
                .setResourceCollectionName("core")
                .setResourcePath(new ResourcePath(ImageResource.TYPE, path))
                .setFolder(true)
                .build();
            push.add(ChangeOperation.newCreateOp(dirResource));
        } else if (!existingResource.get().isFolder()) {
            throw new PushException(
                "Unable to create folder at path '%s', a resource already exists at that path".formatted(
                        path
                    )
            );
        }
    }

    /**
     * Looks up one image or folder by path; the result is empty when nothing is there or when
     * fromResource rejects it.
     */
    public Optional<ImageResource> getImage(String path) {
        return context
            .getConfigurationManager()
            .getResource(ImageResource.TYPE.subPath(path))
            .flatMap(this::fromResource);
    }

    @Override
    public void insertImageFolder(String name, String dir) throws PushException {
        ResourcePath dirPath = ImageResource.TYPE.subPath(dir);
        ResourcePath path = dirPath.getChild(name);

        Optional<Resource> existingResource = context.getConfigurationManager().getResource(path);
        if (existingResource.isPresent()) {
            throw new PushException("Image resource already exists: " + path.getFolderPath());
        }

        Resource dirResource = Resource
            .newBuilder()
            .setResourceCollectionName("core")
            .setResourcePath(path)
            .setFolder(true)
            .build();

        context
            .getConfigurationManager()
            .push(List.of(ChangeOperation.newCreateOp(dirResource)));
    }
}
