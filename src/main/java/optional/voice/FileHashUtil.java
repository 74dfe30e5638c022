/*
 * Computes a file's MD5 by reading the whole file into memory with Okio, so memory use grows with
 * the file's size. Read failures come out as UncheckedIOException.
 */
package optional.voice;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import okio.BufferedSource;
import okio.Okio;

public final class FileHashUtil {
    private FileHashUtil() {}

    /**
     * Lower-case hex MD5 of the file's bytes.
     */
    public static String md5(File file) {
        try (BufferedSource source = Okio.buffer(Okio.source(file))) {
            return source.readByteString().md5().hex();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
