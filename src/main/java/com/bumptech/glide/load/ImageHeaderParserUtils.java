/*
 * Asks a list of image header parsers, in order, for an image's orientation or type and returns
 * the first known answer. It returns -1 or UNKNOWN when no parser knows. Each public method wraps
 * its source in a reader that gives every parser the data from the same start. A file descriptor
 * is rewound and read through a fresh buffered stream, a stream is marked once and reset after
 * each parser, and a ByteBuffer has its position put back. getOrientationInternal and
 * getTypeInternal hold the shared loop.
 */
package com.bumptech.glide.load;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

public final class ImageHeaderParserUtils {
    public static int getOrientation(List<ImageHeaderParser> list, final ParcelFileDescriptorRewinder rewinder, final ArrayPool pool) throws IOException {
        // Each parser reads from a new RecyclableBufferedInputStream opened on the descriptor just
        // rewound, so one parser's reads do not move where the next one starts.
        return ImageHeaderParserUtils.getOrientationInternal(list, new OrientationReader() {
            @Override
            public int getOrientation(ImageHeaderParser parser) throws IOException {
                InputStream inputStream = null;
                try {
                    InputStream bufferedStream = new RecyclableBufferedInputStream(new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()), pool);
                    inputStream = bufferedStream;
                    return parser.getOrientation(bufferedStream, pool);
                } finally {
                    // A close failure is dropped, so it cannot replace the parser's result or its
                    // exception.
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException ignored) {
                        }
                    }
                    // rewinder.rewindAndGet() runs after every parser, even when parsing throws.
                    rewinder.rewindAndGet();
                }
            }
        });
    }

    public static int getOrientation(List<ImageHeaderParser> list, InputStream inputStream, final ArrayPool pool) throws IOException {
        // A null stream gets -1 without asking any parser.
        if (inputStream == null) {
            return -1;
        }
        // Streams that cannot mark are wrapped in RecyclableBufferedInputStream before marking. The
        // caller's stream is not closed here.
        InputStream bufferedStream = !inputStream.markSupported() ? new RecyclableBufferedInputStream(inputStream, pool) : inputStream;
        // A parser that reads more than this limit past the mark can make the reset after it throw
        // an IOException.
        bufferedStream.mark(5242880);
        final InputStream markedStream = bufferedStream;
        return ImageHeaderParserUtils.getOrientationInternal(list, new OrientationReader() {
            @Override
            public int getOrientation(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.getOrientation(markedStream, pool);
                } finally {
                    // This is in finally, so the next parser starts at the marked position even
                    // when this one throws.
                    markedStream.reset();
                }
            }
        });
    }

    /**
     * Stops at the first parser whose answer is not -1. For parsers returning -1, 6 and 3, the
     * result is 6 and the third is never asked. An empty list gives -1, and an IOException from
     * any parser ends the loop and propagates.
     */
    private static int getOrientationInternal(List<ImageHeaderParser> list, OrientationReader reader) throws IOException {
        int size = list.size();
        int i = 0;
        while (i < size) {
            int orientation = reader.getOrientation(list.get(i));
            if (orientation != -1) {
                return orientation;
            }
            ++i;
        }
        return -1;
    }

    /**
     * Same loop for types: the first answer other than UNKNOWN wins, and an empty list gives
     * UNKNOWN.
     */
    private static ImageHeaderParser.ImageType getTypeInternal(List<ImageHeaderParser> list, TypeReader reader) throws IOException {
        int size = list.size();
        int i = 0;
        while (i < size) {
            ImageHeaderParser.ImageType imageType = reader.getType(list.get(i));
            if (imageType != ImageHeaderParser.ImageType.UNKNOWN) {
                return imageType;
            }
            ++i;
        }
        return ImageHeaderParser.ImageType.UNKNOWN;
    }

    public static ImageHeaderParser.ImageType getType(List<ImageHeaderParser> list, final ParcelFileDescriptorRewinder rewinder, final ArrayPool pool) throws IOException {
        return ImageHeaderParserUtils.getTypeInternal(list, new TypeReader() {
            @Override
            public ImageHeaderParser.ImageType getType(ImageHeaderParser parser) throws IOException {
                InputStream inputStream = null;
                try {
                    // As for orientation, each parser gets its own stream over the freshly rewound
                    // descriptor; the pool only backs the buffer, since getType takes no pool.
                    InputStream bufferedStream = new RecyclableBufferedInputStream(new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()), pool);
                    inputStream = bufferedStream;
                    return parser.getType(bufferedStream);
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException ignored) {
                        }
                    }
                    rewinder.rewindAndGet();
                }
            }
        });
    }

    public static ImageHeaderParser.ImageType getType(List<ImageHeaderParser> list, InputStream inputStream, ArrayPool pool) throws IOException {
        // A null stream gives UNKNOWN without asking any parser.
        if (inputStream == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        InputStream bufferedStream = !inputStream.markSupported() ? new RecyclableBufferedInputStream(inputStream, pool) : inputStream;
        bufferedStream.mark(5242880);
        final InputStream markedStream = bufferedStream;
        return ImageHeaderParserUtils.getTypeInternal(list, new TypeReader() {
            @Override
            public ImageHeaderParser.ImageType getType(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.getType(markedStream);
                } finally {
                    markedStream.reset();
                }
            }
        });
    }

    public static ImageHeaderParser.ImageType getType(List<ImageHeaderParser> list, final ByteBuffer byteBuffer) throws IOException {
        // A null buffer gives UNKNOWN without asking any parser.
        if (byteBuffer == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        // Every parser gets the same ByteBuffer, and its position is restored after each parser.
        final int position = byteBuffer.position();
        return ImageHeaderParserUtils.getTypeInternal(list, new TypeReader() {
            @Override
            public ImageHeaderParser.ImageType getType(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.getType(byteBuffer);
                } finally {
                    byteBuffer.position(position);
                }
            }
        });
    }

    /**
     * Lets one loop serve every source kind, while each implementation takes care of resetting its
     * own source.
     */
    private interface OrientationReader {
        int getOrientation(ImageHeaderParser parser) throws IOException;
    }

    private interface TypeReader {
        ImageHeaderParser.ImageType getType(ImageHeaderParser parser) throws IOException;
    }

}
