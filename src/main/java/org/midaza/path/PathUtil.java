/*
 * Helpers for java.nio paths: one opens a file as an InputStream whose skip moves the channel
 * position instead of reading bytes, the other turns a path into display text, rebuilding it from
 * its URI when the plain string holds a replacement character.
 */
package org.midaza.path;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import sun.nio.ch.ChannelInputStream;

@SuppressWarnings("restriction")
public class PathUtil {
    /**
     * Open a file (or other filesystem object) for reading.
     * Skipping is handled by SeekableInputStream through the channel position.
     */
    public static InputStream newInputStream(Path path) throws IOException {
        SeekableByteChannel channel = Files.newByteChannel(path);
        return new SeekableInputStream(channel);
    }

    /***
     * convert path name to a readable string
     */
    public static String toString(Path path) {
        String result = path.toString();
        // U+FFFD appears where part of the name could not be decoded; only then is the text
        // rebuilt from the URI.
        if (result.indexOf('\ufffd') >= 0) {
            URI uri = path.toUri();
            if (path.isAbsolute()) {
                result = uri.getPath();
            } else {
                // A relative path is resolved against the working directory's URI, so a/b under
                // user.dir yields a/b.
                result = Paths.get(System.getProperty("user.dir")).toUri().relativize(uri).getPath();
            }
            // Directory URIs end in '/', which is dropped.
            if (result.endsWith("/")) {
                result = result.substring(0, result.length() - 1);
            }
            // With a backslash separator, an absolute URI path such as /C:/x loses its leading
            // slash and becomes C:\x.
            if ("\\".equals(path.getFileSystem().getSeparator()) && result.length() > 0) {
                if (result.charAt(0) == '/') {
                    result = result.substring(1);
                }
                result = result.replace('/', '\\');
            }
        }
        return result;
    }

    /****
     * Input stream reading from a SeekableByteChannel.
     */
    private static class SeekableInputStream extends ChannelInputStream {
        public SeekableInputStream(SeekableByteChannel channel) {
            super(channel);
        }

        @Override
        public long skip(long n) throws IOException {
            // Zero or negative counts skip nothing.
            if (n <= 0) {
                return 0;
            }
            SeekableByteChannel ch = (SeekableByteChannel)super.ch;
            long position = ch.position();
            // Guards against position + n overflowing: beyond Long.MAX_VALUE the position is
            // clamped and the shorter distance returned.
            if (n <= Long.MAX_VALUE - position) {
                ch.position(position + n);
                return n;
            } else {
                ch.position(Long.MAX_VALUE);
                return Long.MAX_VALUE - position;
            }
        }
    }


}
