/*
 * Checks PathUtil's input stream on a ten-byte file, including a negative skip and a skip past the
 * end. It also checks that PathUtil.toString gives an undecodable directory name as a, U+FFFD, b
 * for both relative and absolute paths.
 */
package org.midaza.path;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PathUtilTest {

    @Test
    void streamReadsAndSkips(@TempDir Path dir) throws Exception {
        Path file = Files.write(dir.resolve("data"), new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9});
        try (InputStream in = PathUtil.newInputStream(file)) {
            assertEquals(0, in.read());
            // Byte 0 has been read, so skipping 3 passes 1, 2 and 3, and the next read returns 4.
            assertEquals(3, in.skip(3));
            assertEquals(4, in.read());
            // A negative skip returns 0 and leaves the position alone, so 5 comes next.
            assertEquals(0, in.skip(-1));
            assertEquals(5, in.read());
            // Only bytes 6 to 9 remain, yet the skip reports the full 20. The read after it
            // returns -1.
            assertEquals(20, in.skip(20));
            assertEquals(-1, in.read());
        }
    }

    @Test
    void toStringTakesUndecodableNamesFromTheirURI() throws Exception {
        // a directory named a, U+FFFD, b, made from its UTF-8 bytes: with a non-UTF-8 file name
        // encoding Java shows each byte as U+FFFD
        Path parent = Files.createTempDirectory(Paths.get("target"), "pathutil");
        new ProcessBuilder("sh", "-c", "mkdir \"$(printf 'a\\357\\277\\275b')\"").directory(parent.toFile())
                .start().waitFor();
        Path named;
        try (Stream<Path> list = Files.list(parent)) {
            // The temporary directory is new and holds only the directory the shell just made.
            named = list.findFirst().get();
        }
        // One U+FFFD is expected for the three bytes, where plain decoding of the path would give
        // one per byte.
        assertEquals(parent + "/a\ufffdb", PathUtil.toString(named));
        assertEquals(parent.toAbsolutePath() + "/a\ufffdb", PathUtil.toString(named.toAbsolutePath()));
    }
}
