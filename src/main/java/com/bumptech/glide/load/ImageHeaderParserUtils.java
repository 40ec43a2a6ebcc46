/*
 * Asks a list of ImageHeaderParser instances, in order, for an image's orientation or type, and
 * returns the first answer that is not the unknown value (-1 or ImageType.UNKNOWN). The source can
 * be a file descriptor rewinder, an InputStream or a ByteBuffer. Each public method wraps its
 * source in an operation that runs one parser, and the private loops c and g walk the list. Stream
 * operations restore the source after each parser, by calling the rewinder again or by resetting a
 * marked stream, so the next parser reads from the same start.
 */
package com.bumptech.glide.load;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;

import d1.PooledBufferedInputStream;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import y0.BytePool;

public final class ImageHeaderParserUtils {
    /**
     * Each parser gets a new buffered stream over the descriptor. Close errors are ignored so they
     * cannot replace the parser's result or exception, and descriptorRewinder.a() is called again
     * before the next parser runs.
     */
    public static int a(List<ImageHeaderParser> parsers, final ParcelFileDescriptorRewinder descriptorRewinder, final BytePool byteArrayPool) throws IOException {
        return c(
                parsers,
                new f_2() {
                    @Override
                    public int a(ImageHeaderParser parser) throws IOException {
                        InputStream is = null;
                        try {
                            is = new PooledBufferedInputStream(new FileInputStream(descriptorRewinder.a().getFileDescriptor()), byteArrayPool);

                            return parser.getOrientation(is, byteArrayPool);
                        } finally {
                            if (is != null) {
                                try {
                                    is.close();
                                } catch (IOException e) {
                                    // Ignored.
                                }
                            }
                            descriptorRewinder.a();
                        }
                    }
                }
        );
    }

    public static int b(List<ImageHeaderParser> parsers, final InputStream stream, final BytePool byteArrayPool) throws IOException {
        // A null stream yields -1 without asking any parser.
        if (stream == null) {
            return -1;
        }

        final InputStream markedStream;
        // Mark and reset let every parser read from the same position. A stream that cannot mark
        // is wrapped in a PooledBufferedInputStream, and the wrapper is marked instead.
        if (stream.markSupported()) {
            markedStream = stream;
        } else {
            markedStream = new PooledBufferedInputStream(stream, byteArrayPool);
        }

        // The mark allows 5242880 bytes (5 MiB) to be read before reset; if a parser reads
        // further, reset may throw.
        markedStream.mark(5242880);

        return c(
                parsers,
                new f_2() {
                    @Override
                    public int a(ImageHeaderParser parser) throws IOException {
                        try {
                            return parser.getOrientation(markedStream, byteArrayPool);
                        } finally {
                            // Reset runs even when getOrientation throws, which restores the
                            // marked position for the next parser or for the caller.
                            markedStream.reset();
                        }
                    }
                }
        );
    }

    private static int c(List<ImageHeaderParser> parsers, f_2 operation)
            throws IOException {
        // The size is read once and the first result other than -1 wins. For example, parsers
        // returning -1 and then 6 stop at the second with 6, and an empty list gives -1. An
        // exception from any parser propagates and ends the loop.
        for (int i = 0, size = parsers.size(); i < size; i++) {
            ImageHeaderParser parser = parsers.get(i);

            int orientation = operation.a(parser);
            if (orientation != -1) {
                return orientation;
            }
        }

        return -1;
    }

    /**
     * Handles the descriptor the same way as a, but asks each parser for its ImageType.
     */
    public static ImageHeaderParser.ImageType d(List<ImageHeaderParser> parsers, final ParcelFileDescriptorRewinder descriptorRewinder, final BytePool byteArrayPool)
            throws IOException {
        return g(parsers, new g_2() {
            @Override
            public ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException {
                InputStream is = null;
                try {
                    is = new PooledBufferedInputStream(new FileInputStream(descriptorRewinder.a().getFileDescriptor()), byteArrayPool);

                    return parser.getType(is);
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            // Ignored.
                        }
                    }
                    descriptorRewinder.a();
                }
            }
        });
    }

    public static ImageHeaderParser.ImageType e(List<ImageHeaderParser> parsers, final InputStream stream, final BytePool byteArrayPool)
            throws IOException {
        // A null stream gives UNKNOWN, the same result as finding no match.
        if (stream == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }

        final InputStream markedStream;
        if (stream.markSupported()) {
            markedStream = stream;
        } else {
            markedStream = new PooledBufferedInputStream(stream, byteArrayPool);
        }

        markedStream.mark(5242880);

        return g(parsers,
                new g_2() {
                    @Override
                    public ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException {
                        try {
                            return parser.getType(markedStream);
                        } finally {
                            markedStream.reset();
                        }
                    }
                }
        );
    }

    public static ImageHeaderParser.ImageType f(List<ImageHeaderParser> parsers, final ByteBuffer buffer)
            throws IOException {
        // Each parser receives the same buffer object, and nothing here restores its position
        // between calls.
        if (buffer == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }

        return g(parsers, new g_2() {
            @Override
            public ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException {
                return parser.getType(buffer);
            }
        });
    }

    private static ImageHeaderParser.ImageType g(List<ImageHeaderParser> parsers,
                                                 g_2 operation)
            throws IOException {
        // Returns the first type other than UNKNOWN. With no parsers, or when every parser answers
        // UNKNOWN, the result is UNKNOWN.
        for (int i = 0, size = parsers.size(); i < size; i++) {
            ImageHeaderParser parser = parsers.get(i);

            ImageHeaderParser.ImageType type = operation.a(parser);
            if (type != ImageHeaderParser.ImageType.UNKNOWN) {
                return type;
            }
        }

        return ImageHeaderParser.ImageType.UNKNOWN;
    }

    /**
     * Single-parser operations that the loops call: g_2 for type and f_2 for orientation.
     */
    private interface g_2 {
        ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException;
    }

    private interface f_2 {
        int a(ImageHeaderParser parser) throws IOException;
    }

}
