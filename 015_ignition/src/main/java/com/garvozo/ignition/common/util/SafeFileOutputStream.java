package com.garvozo.ignition.common.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Writes a file so that it is never left half written: the data goes to a temporary file beside the target, and
 * only when the stream is closed does the temporary file replace the target. The previous contents of the target
 * are kept in the backup file. Until {@link #close()} succeeds the target keeps its old contents; the temporary
 * file is removed when closing fails.
 */
public class SafeFileOutputStream extends FilterOutputStream {

    private final Path target;
    private final Path backup;
    private final Path temp;
    private boolean closed;

    /**
     * @param target the file to write
     * @param backup where the previous contents of the target are kept
     */
    public SafeFileOutputStream(File target, File backup) throws IOException {
        // The stream to the temporary file can only be opened once that file exists, so the filter
        // starts with no stream and out is set at the end of the constructor.
        super(null);
        this.target = target.toPath().toAbsolutePath();
        this.backup = backup.toPath().toAbsolutePath();
        Path dir = this.target.getParent();
        if (dir != null) {
            Files.createDirectories(dir);
        }
        // The temporary file sits in the target's own directory so the move in close() stays on
        // one file system and can be atomic.
        this.temp = Files.createTempFile(dir, this.target.getFileName().toString(), ".tmp");
        this.out = new FileOutputStream(temp.toFile());
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // Writes the whole slice at once; FilterOutputStream would otherwise pass it on one byte
        // at a time.
        out.write(b, off, len);
    }

    /**
     * Finishes the temporary file and puts it in place of the target, moving the old target to the backup file.
     */
    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        // Set before any work, so a second close() does nothing even if the first one failed.
        closed = true;
        try {
            out.flush();
            out.close();
            if (Files.exists(target)) {
                // A copy, not a move, so the target keeps existing until the new file replaces it.
                Files.copy(target, backup, StandardCopyOption.REPLACE_EXISTING);
            }
            try {
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                // Some file systems cannot move atomically; the replacement then still happens,
                // just not atomically.
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // After a successful move the temporary file is gone and this does nothing; after a
            // failure it removes the partial file.
            Files.deleteIfExists(temp);
        }
    }
}
