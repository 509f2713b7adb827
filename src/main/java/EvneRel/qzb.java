/*
 * Copies a stream into a file and turns any IOException into an ore.
 */
package EvneRel;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Writes files.
 */
final class qzb {
    private qzb() {
    }

    /** Writes the data to path: mode 2 only as a new file, any other mode replacing one. */
    static void a(zce rec, InputStream data, String path, int mode) throws ade {
        try {
            if (mode == 2) {
                // Without REPLACE_EXISTING, Files.copy throws FileAlreadyExistsException when the
                // file exists, and that error becomes an ore.
                Files.copy(data, Path.of(path));
            } else {
                Files.copy(data, Path.of(path), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw new ore(e);
        }
    }
}
