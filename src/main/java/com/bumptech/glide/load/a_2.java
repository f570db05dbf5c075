package com.bumptech.glide.load;

import c3.b_2;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;

import i3.d0_2;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Asks each ImageHeaderParser in list order and returns the first definite answer. It returns -1
 * or UNKNOWN when no parser gives one, including for an empty list.
 */
public final class a_2 {
    public static int a(List<ImageHeaderParser> list, final ParcelFileDescriptorRewinder rewinder, final b_2 pool) throws IOException {
        return a_2.c(list, new f_2() {
            @Override
            public int a(ImageHeaderParser parser) throws IOException {
                InputStream inputStream = null;
                try {
                    // Every parser reads from a new stream on the descriptor, so one parser's
                    // reads never shift where the next one starts.
                    InputStream bufferedStream = new d0_2(new FileInputStream(rewinder.a().getFileDescriptor()), pool);
                    inputStream = bufferedStream;
                    return parser.b(bufferedStream, pool);
                } finally {
                    // Close failures are swallowed so they cannot replace the parser's result or
                    // exception.
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException ignored) {
                        }
                    }
                    // rewinder.a() runs after every parser, even when parsing throws.
                    rewinder.a();
                }
            }
        });
    }

    public static int b(List<ImageHeaderParser> list, InputStream inputStream, final b_2 pool) throws IOException {
        if (inputStream == null) {
            return -1;
        }
        // Streams that cannot mark are wrapped in d0_2 before marking. The caller's stream is not
        // closed here.
        InputStream bufferedStream = !inputStream.markSupported() ? new d0_2(inputStream, pool) : inputStream;
        // The read limit is 5242880 = 5 × 1024 × 1024 bytes. Under the InputStream contract, reset
        // may fail once a parser reads beyond it.
        bufferedStream.mark(5242880);
        final InputStream markedStream = bufferedStream;
        return a_2.c(list, new f_2() {
            @Override
            public int a(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.b(markedStream, pool);
                } finally {
                    // Reset runs in finally so the next parser starts at the marked position, even
                    // after an exception.
                    markedStream.reset();
                }
            }
        });
    }

    private static int c(List<ImageHeaderParser> list, f_2 reader) throws IOException {
        int size = list.size();
        int i = 0;
        while (i < size) {
            int orientation = reader.a(list.get(i));
            // -1 means this parser could not tell, so the remaining parsers are tried.
            if (orientation != -1) {
                return orientation;
            }
            ++i;
        }
        return -1;
    }

    private static ImageHeaderParser.ImageType g(List<ImageHeaderParser> list, g_2 reader) throws IOException {
        int size = list.size();
        int i = 0;
        while (i < size) {
            ImageHeaderParser.ImageType imageType = reader.a(list.get(i));
            if (imageType != ImageHeaderParser.ImageType.UNKNOWN) {
                return imageType;
            }
            ++i;
        }
        return ImageHeaderParser.ImageType.UNKNOWN;
    }

    public static ImageHeaderParser.ImageType d(List<ImageHeaderParser> list, final ParcelFileDescriptorRewinder rewinder, final b_2 pool) throws IOException {
        return a_2.g(list, new g_2() {
            @Override
            public ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException {
                InputStream inputStream = null;
                try {
                    InputStream bufferedStream = new d0_2(new FileInputStream(rewinder.a().getFileDescriptor()), pool);
                    inputStream = bufferedStream;
                    return parser.c(bufferedStream);
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException ignored) {
                        }
                    }
                    rewinder.a();
                }
            }
        });
    }

    public static ImageHeaderParser.ImageType e(List<ImageHeaderParser> list, InputStream inputStream, b_2 pool) throws IOException {
        if (inputStream == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        InputStream bufferedStream = !inputStream.markSupported() ? new d0_2(inputStream, pool) : inputStream;
        bufferedStream.mark(5242880);
        final InputStream markedStream = bufferedStream;
        return a_2.g(list, new g_2() {
            @Override
            public ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.c(markedStream);
                } finally {
                    markedStream.reset();
                }
            }
        });
    }

    public static ImageHeaderParser.ImageType f(List<ImageHeaderParser> list, final ByteBuffer byteBuffer) throws IOException {
        if (byteBuffer == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        // Every parser gets the same ByteBuffer, and its position is restored after each parser.
        final int position = byteBuffer.position();
        return a_2.g(list, new g_2() {
            @Override
            public ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.a(byteBuffer);
                } finally {
                    byteBuffer.position(position);
                }
            }
        });
    }

    private interface f_2 {
        int a(ImageHeaderParser parser) throws IOException;
    }

    private interface g_2 {
        ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException;
    }

}
