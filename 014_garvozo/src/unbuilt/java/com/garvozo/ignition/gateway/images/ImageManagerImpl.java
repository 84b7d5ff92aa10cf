/*
 * Stores images and folders as records keyed by path, where a folder path ends with "/" and each
 * record's Parent holds the path of its containing folder (null at the root). On startup it walks
 * an import directory under the data dir, inserts each readable png/gif/jpg/jpeg file through the
 * local persistence interface, then deletes that directory. Every insert first creates any missing
 * ancestor folder records, from the root down. Copy, folder rename and delete are wrapped in
 * redundant tasks and handed to the redundancy manager, and those tasks run SQL against the local
 * database, matching folder contents by path prefix.
 */
package com.garvozo.ignition.gateway.images;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.localdb.DBInterface;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.redundancy.types.RedundantTask;
import com.garvozo.ignition.gateway.util.GatewayUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

import fenmevik.dataset.SQuery;
import fenmevik.dataset.SQueryMode;
import fenmevik.dataset.SSelectMode;

public class ImageManagerImpl implements ImageManager {
    private static final LoggerEx log = LoggerEx.newBuilder().build("ImageManager");

    /**
     * Assigned in setup, so setup must run before startup or any other method that reads it.
     */
    private IgnitionGateway context;

    @Override
    public void setup(IgnitionGateway context) throws Exception {
        this.context = context;
        // Registers the ImageRecord schema so its table is in place before startup imports into
        // it.
        context.getSchemaUpdater().updatePersistentRecords(new RecordMeta[]{ImageRecord.META});
    }

    @Override
    public void startup() throws Exception {
        log.info("Starting up...");
        String imgPath = context.getSystemManager().getDataDir().getPath() + "/db/imgimport";
        File importDir = new File(imgPath);

        // When the directory is absent nothing is imported and nothing is removed.
        if(importDir.exists() && importDir.isDirectory()) {
            long start = System.currentTimeMillis();
            int count = 0;
            File[] files = importDir.listFiles();
            if(files != null) {
                for(File file : files) {
                    if(file.isDirectory()) {
                        // Top-level folders start with an empty parent, so their records get paths
                        // like "icons/".
                        count += importImageFolder(file, "");
                    } else {
                        importImageFile(file, "");
                        // Counts every plain file, including ones skipped by importImageFile for
                        // their extension or because they could not be decoded, so the logged
                        // total can exceed the rows written.
                        count++;
                    }
                }
            }
            if(count > 0) {
                log.info("Imported " + count + " builtin images in " + (System.currentTimeMillis() - start) + "ms");
            }
            // Removed after the walk even if files were skipped; an exception thrown by an import
            // propagates before this line, leaving the directory in place.
            GatewayUtils.removeDirectory(importDir);
        }
    }

    /**
     * The parent prefix grows with each level: a file inside icons/arrows gets dir
     * "icons/arrows/", which is also the Parent stored on its record.
     */
    private int importImageFolder(File dir, String parent) throws Exception {
        File[] files = dir.listFiles();
        int count = 0;

        if(files != null) {
            for(File file : files) {
                if(file.isDirectory()) {
                    count += importImageFolder(file, parent + dir.getName() + "/");
                } else {
                    importImageFile(file, parent + dir.getName() + "/");
                    count++;
                }
            }
        }
        return count;
    }

    private void importImageFile(File f, String parent) throws Exception {
        String lName = f.getName().toLowerCase();
        // The extension test uses the lowercased name, but the stored record name keeps the file's
        // original case.
        if(lName.endsWith(".png") || lName.endsWith(".gif") || lName.endsWith(".jpg") || lName.endsWith(".jpeg")) {
            String ext = lName.substring(lName.lastIndexOf("."));
            ImageFormat type;
            if(ext.equals(".png")) {
                type = ImageFormat.PNG;
            } else if(ext.equals(".gif")) {
                type = ImageFormat.GIF;
            } else {
                type = ImageFormat.JPEG;
            }

            // ImageIO decodes the bytes only to learn width and height; the record stores the
            // original file bytes.
            byte[] bytes = FileUtils.readFileToByteArray(f);

            BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
            if(img != null) {
                int width = img.getWidth();
                int height = img.getHeight();

                // Empty description, a root parent mapped to null, size equal to the byte count,
                // and directAccess true so the local persistence interface is used.
                insertImage(f.getName(), "",
                        type, parent.equals("") ? null : parent,
                        bytes, width, height,
                        bytes.length, true);
            } else {
                log.warn("Failed to read image at " + f.getPath());
            }
        }
    }

    @Override
    public void shutdown() {
    }

    /**
     * Returns the last path segment, keeping a folder's trailing slash: "a/b/" gives last 2,
     * lastIndexOf finds 1, result "b/"; "a/c.png" gives "c.png"; a path with no slash returns
     * itself.
     */
    private static String getNameFromPath(String path) {
        int last = path.length() - 1;
        if (path.endsWith("/"))
            last--;

        int idx = path.lastIndexOf("/", last);
        return path.substring(idx + 1);
    }

    @Override
    public void copyImage(String from, String dest) throws Exception {
        // The work runs as a redundant task through the redundancy manager rather than here.
        context.getRedundancyManager().executeTask(new ImageUpdateTask(from, dest));
    }

    @Override
    public void renameFolder(String from, String dest) throws Exception {
        context.getRedundancyManager().executeTask(new FolderUpdateTask(from, dest));
    }

    @Override
    public void deleteImage(String path) throws Exception {
        context.getRedundancyManager().executeTask(new ImageUpdateTask(path));
    }

    /**
     * A null or empty dir lists root entries (Parent null); otherwise Parent must equal dir
     * exactly, trailing slash included. Results are sorted by path.
     */
    public List<ImageRecord> getImages(String dir) {
        SQuery<ImageRecord> query = new SQuery<ImageRecord>(ImageRecord.META);
        if(dir == null || "".equals(dir)) {
            query.isNull(ImageRecord.Parent);
        } else {
            query.eq(ImageRecord.Parent, dir);
        }
        query.ascending(ImageRecord.Path);
        return context.getPersistenceInterface().query(query);
    }

    @Override
    public void insertImage(String name, String desc, ImageFormat type, String dir, byte [] input, int width, int height, int size) throws SQLException {
        // The public overload always goes through the main persistence interface, not the local
        // one.
        insertImage(name, desc, type, dir, input, width, height, size, false);
    }

    void insertImage(String name, String desc, ImageFormat type, String dir, byte[] input, int width, int height, int size, boolean directAccess) throws SQLException {
        // dir must end with "/": the path is built as dir + name, and ensureFolderExists drops the
        // last character.
        if (dir != null && dir.length() > 0) // check that dir exists, create if not
            ensureFolderExists(dir, directAccess);

        String path;
        if (dir == null || dir.isEmpty()) {
            path = name;
            // An empty dir is stored as null so root images match the isNull query in getImages.
            dir = null;
        } else {
            path = dir + name;
        }

        PersistenceInterface pi = (directAccess)? context.getLocalPersistenceInterface() : context.getPersistenceInterface();

        // Looks up by path and reuses an existing record, so inserting the same path again
        // overwrites its data.
        ImageRecord rec = (ImageRecord) pi.find(ImageRecord.META, new Object[]{path});
        if(rec == null) {
            rec = (ImageRecord) pi.createNew(ImageRecord.META);
        }

        rec.setString(ImageRecord.Path, path);
        rec.setEnum(ImageRecord.Type, type);
        rec.setString(ImageRecord.Description, desc);
        rec.setString(ImageRecord.Parent, dir);
        rec.setBytes(ImageRecord.Data, input);
        rec.setInt(ImageRecord.Width, width);
        rec.setInt(ImageRecord.Height, height);
        rec.setInt(ImageRecord.Size, size);
        pi.save(rec);
    }

    void ensureFolderExists(String pathName, boolean directAccess) throws SQLException {
        // Expects a trailing slash. For "a/b/c/" the delimiter is at 3, giving folderName "c" and
        // dirName "a/b/"; recursion then handles "a/b/" and "a/", where no delimiter is found and
        // dirName is "", so folders are created root first.
        int secondToLastDelim = pathName.substring(0, pathName.length() - 1).lastIndexOf("/");

        String folderName;
        String dirName;
        if (secondToLastDelim != -1) {
            folderName = pathName.substring(secondToLastDelim + 1, pathName.length() - 1);
            dirName = pathName.substring(0, secondToLastDelim + 1);
        } else {
            folderName = pathName.substring(0, pathName.length() - 1);
            dirName = "";

        }

        if (dirName.length() != 0)
            ensureFolderExists(dirName, directAccess);

        // Existence is checked through getImage, which uses the main persistence interface even
        // when directAccess is true.
        if (getImage(dirName + folderName + "/") == null) {
            insertImageFolder(folderName, dirName.equals("") ? null : dirName, directAccess);
        }
    }

    @Override
    public ImageRecord getImage(String path) {
        // The session is closed at the end of the try block, after the read-only query has been
        // committed and detached.
        try (PersistenceSession session = context.getPersistenceInterface().getSession()) {
            SQuery<ImageRecord> q = new SQuery<ImageRecord>(ImageRecord.META, SQueryMode.SREAD_ONLY, SSelectMode.SALL)
                    .eq(ImageRecord.Path, path);
            ImageRecord record = (ImageRecord) session.queryOnlyRecord(q);
            session.commitAndDetachDataSet();
            return record;
        }
    }

    @Override
    public void insertImageFolder(String name, String dir) throws SQLException {
        insertImageFolder(name, dir, false);
    }

    public void insertImageFolder(String name, String dir, boolean directAccess) throws SQLException {
        // dir must already end with "/" for the joined folder path to be well formed.
        if(dir == null) {
            name = name + "/";
        } else {
            name = dir + name + "/";
        }

        PersistenceInterface pi = (directAccess)? context.getLocalPersistenceInterface() : context.getPersistenceInterface();

        ImageRecord rec = (ImageRecord) pi.find(ImageRecord.META, new Object[]{name});
        if(rec == null) {
            rec = (ImageRecord) pi.createNew(ImageRecord.META);
        }

        rec.setString(ImageRecord.Path, name);
        rec.setString(ImageRecord.Parent, dir);
        // A folder is marked by null Type and Data and zero dimensions; Description is not set, so
        // re-saving an existing folder keeps it.
        rec.setNull(ImageRecord.Type);
        rec.setNull(ImageRecord.Data);
        rec.setInt(ImageRecord.Width, 0);
        rec.setInt(ImageRecord.Height, 0);
        rec.setInt(ImageRecord.Size, 0);
        pi.save(rec);
    }

    /**
     * Copies a folder and all its contents to a new path using SQL against the local database.
     */
    public static class FolderUpdateTask implements RedundantTask {
        private final String fromPath;
        private final String toPath;

        public FolderUpdateTask(String fromPath, String toPath) {
            this.fromPath = fromPath;
            this.toPath = toPath;
        }

        @Override
        public Serializable execute(GatewayContext context) throws Exception {
            // SUBSTR is 1-based, so this skips fromPath: with fromPath "a/", startFrom is 3,
            // "a/x.png" becomes "x.png" and, with toPath "b/", the copy is "b/x.png"; Parent "a/"
            // becomes "b/".
            int startFrom = fromPath.length() + 1;

            PersistenceInterface pi = context.getPersistenceInterface();

            // Refuses the rename when any record already exists at the target path, before
            // anything is written.
            ImageRecord rec = (ImageRecord) pi.find(ImageRecord.META, new Object[]{toPath});
            if(rec != null) {
                throw new Exception(String.format("Cannot rename folder: %s already exists", toPath));
            }

            // copy all the images
            String copyContents =
                    "INSERT INTO Images (Path, Type, Parent, Data, Description, Width, Height, Size) " +
                            "SELECT ? || SUBSTR(Path, ?), Type, ? || SUBSTR(Parent, ?), Data, Description, Width, Height, Size " +
                            "FROM Images " +
                            "WHERE Path LIKE ?";


            // copy folder itself
            String name = getNameFromPath(toPath);
            // For toPath "x/b/" name is "b/" and parent "x/"; for "b/" the parent is "", which is
            // stored as null.
            String parent = StringUtils.removeEnd(toPath, name);
            String copyFolder =
                    "INSERT INTO Images (Path, Type, Parent, Data, Description, Width, Height, Size) " +
                            "VALUES (?, NULL, ?, NULL, '', 0, 0, 0)";

            DBInterface dbi = context.getLocalDBInterface();
            // The LIKE pattern fromPath + "_%" matches only paths longer than fromPath that start
            // with it, so the folder row itself is not copied and is inserted separately on the
            // next line with an empty description.
            dbi.runPrepUpdate(copyContents, new Serializable[]{toPath, startFrom, toPath, startFrom, String.format("%s_%%", fromPath)});
            dbi.runPrepUpdate(copyFolder, new Serializable[]{toPath, StringUtils.isBlank(parent) ? null : parent});
            return null;
        }
    }

    public static class ImageUpdateTask implements RedundantTask {
        private final String fromPath;
        private String toPath;
        /**
         * Chosen by the constructor used; toPath stays null for deletes.
         */
        private final boolean isDeleteOp;

        public ImageUpdateTask(String fromPath, String toPath) {
            this.fromPath = fromPath;
            this.toPath = toPath;
            this.isDeleteOp = false;
        }

        public ImageUpdateTask(String path) {
            this.fromPath = path;
            this.isDeleteOp = true;
        }

        @Override
        public Serializable execute(GatewayContext context) throws Exception {
            DBInterface dbi = context.getLocalDBInterface();
            if (isDeleteOp)
                executeDelete(dbi, fromPath);
            else
                executeCopy(dbi, fromPath, toPath);
            return null;
        }

        protected void executeDelete(DBInterface dbi, String imgPath) throws SQLException {

            //if folder, remove all children too
            if (imgPath.endsWith("/")) {
                // For a folder, removes every row whose Parent begins with the folder path, so
                // descendants at any depth go: with "a/", Parents "a/" and "a/b/" both match. The
                // folder's own row is removed by the next statement.
                dbi.runPrepUpdate("DELETE FROM " + ImageRecord.META.getTableName()
                        + " WHERE SUBSTR(" + ImageRecord.Parent.getColumnName() + ",1,?)=?", new Serializable[]{imgPath.length(), imgPath});
            }
            dbi.runPrepUpdate("DELETE FROM " + ImageRecord.META.getTableName()
                    + " WHERE " + ImageRecord.Path.getColumnName() + "=?", new Serializable[]{imgPath});

        }

        protected void executeCopy(DBInterface dbi, String from, String dest) throws SQLException {
            /*
             * Cases:
             * 1. Folder -> Folder
             * 2. Folder -> Image (not allowed)
             * 3. Image -> Image
             * 4. Image -> Folder
             */
            if (from.endsWith("/")) {
                if (dest.endsWith("/")) { // case #1
                    String name = getNameFromPath(from);
                    // Points SUBSTR at the start of the folder's name so copies keep it under
                    // dest: from "x/a/", name "a/", startFrom 4 - 2 + 1 = 3, so "x/a/p.png"
                    // becomes "a/p.png", which with dest "y/" gives "y/a/p.png".
                    int startFrom = from.length() - name.length() + 1;

                    String copyContents =
                            "INSERT INTO Images (Path, Type, Parent, Data, Description, Width, Height, Size) " +
                                    "SELECT ? || SUBSTR(Path, ?), Type, ? || SUBSTR(Parent, ?), Data, Description, Width, Height, Size " +
                                    "FROM Images " +
                                    "WHERE Path LIKE ?";

                    String copyFolder =
                            "INSERT INTO Images (Path, Type, Parent, Data, Description, Width, Height, Size) " +
                                    "SELECT ?, Type, ?, Data, Description, Width, Height, Size " +
                                    "FROM Images " +
                                    "WHERE Path = ?";

                    dbi.runPrepUpdate(copyContents, new Serializable[]{dest, startFrom, dest, startFrom, String.format("%s_%%", from)});
                    // The folder row is copied as dest + name with Parent dest, keeping its other
                    // columns.
                    dbi.runPrepUpdate(copyFolder, new Serializable[]{String.format("%s%s", dest, name), dest, from});
                } else { // case #2
                    // you can't copy a folder into an image
                    throw new SQLException("Cannot copy a folder into an image");
                }
            } else {
                if (dest.endsWith("/")) { // case #4, copy image to folder
                    // copy with new name
                    String name = getNameFromPath(from);
                    String query = "INSERT INTO Images (Path, Type, Parent, Data, Description, Width, Height, Size) " +
                            "SELECT ?, Type, ?, Data, Description, Width, Height, Size " +
                            "FROM Images " +
                            "WHERE Path=?";
                    // The image keeps its own name under the dest folder, and dest becomes its
                    // Parent.
                    dbi.runPrepUpdate(query, new Serializable[]{String.format("%s%s", dest, name), dest, from});
                } else { // case #3, copy image to image, new name
                    String query = "INSERT INTO Images (Path, Type, Parent, Data, Description, Width, Height, Size) " +
                            "SELECT ?, Type, Parent, Data, Description, Width, Height, Size " +
                            "FROM Images " +
                            "WHERE Path=?";
                    // dest is used as the full new path and Parent is copied unchanged from the
                    // source row.
                    dbi.runPrepUpdate(query, new Serializable[]{dest, from});
                }
            }
        }
    }
}
