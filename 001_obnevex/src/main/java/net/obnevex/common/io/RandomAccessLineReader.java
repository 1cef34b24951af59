package net.obnevex.common.io;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;

/**
 * Reads a text file line by line from a cursor that sits between lines, forwards or backwards.
 * Reading a line forwards and then one backwards returns the same line. Lines end with "\n" or
 * "\r\n", which are not returned.
 */
public class RandomAccessLineReader {

    private static final int BLOCK = 8192;
    private final RandomAccessFile file;
    private final Charset charset = Charset.defaultCharset();
    private final byte[] block = new byte[BLOCK];
    private RandomAccessOrientation orientation = RandomAccessOrientation.FORWARD;
    /**
     * Byte offset of the cursor: the start of the next line going forwards.
     */
    private long pos;

    public RandomAccessLineReader(File file) throws FileNotFoundException {
        this.file = new RandomAccessFile(file, "r");
    }

    public RandomAccessOrientation getOrientation() {
        return orientation;
    }

    public void setOrientation(RandomAccessOrientation orientation) {
        this.orientation = orientation == null ? RandomAccessOrientation.FORWARD : orientation;
    }

    /**
     * True when a line is left in the current direction.
     */
    public boolean hasMore() throws IOException {
        if (orientation == RandomAccessOrientation.BACKWARD) {
            return pos > 0;
        }
        return pos < file.length();
    }

    /**
     * The next line in the current direction, or null at the end (or start) of the file.
     */
    public String readLine() throws IOException {
        return orientation == RandomAccessOrientation.BACKWARD ? readBackward() : readForward();
    }

    private String readForward() throws IOException {
        long len = file.length();
        if (pos >= len) {
            return null;
        }
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        long p = pos;
        while (p < len) {
            file.seek(p);
            int n = file.read(block, 0, (int) Math.min(BLOCK, len - p));
            if (n <= 0) {
                break;
            }
            for (int i = 0; i < n; i++) {
                if (block[i] == '\n') {
                    line.write(block, 0, i);
                    pos = p + i + 1;
                    return toLine(line.toByteArray());
                }
            }
            line.write(block, 0, n);
            p += n;
        }
        pos = len;
        return toLine(line.toByteArray());
    }

    private String readBackward() throws IOException {
        if (pos <= 0) {
            return null;
        }
        long end = pos;
        if (byteAt(end - 1) == '\n') {
            end--;
        }
        // look for the newline ending the line before
        long start = 0;
        long p = end;
        search:
        while (p > 0) {
            int n = (int) Math.min(BLOCK, p);
            file.seek(p - n);
            file.readFully(block, 0, n);
            for (int i = n - 1; i >= 0; i--) {
                if (block[i] == '\n') {
                    start = p - n + i + 1;
                    break search;
                }
            }
            p -= n;
        }
        byte[] bytes = new byte[(int) (end - start)];
        file.seek(start);
        file.readFully(bytes);
        pos = start;
        return toLine(bytes);
    }

    private int byteAt(long p) throws IOException {
        file.seek(p);
        return file.read();
    }

    private String toLine(byte[] bytes) {
        int n = bytes.length;
        if (n > 0 && bytes[n - 1] == '\r') {
            n--;
        }
        return new String(bytes, 0, n, charset);
    }

    public void close() throws IOException {
        file.close();
    }
}
