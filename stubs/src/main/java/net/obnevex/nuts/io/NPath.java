// Stand-in for the outside nuts library (not the real library): a local file path (java.nio.file based).
package net.obnevex.nuts.io;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Spliterators;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import net.obnevex.nuts.util.NStream;

public final class NPath {
    private final Path path;

    private NPath(Path path) {
        this.path = path;
    }

    public static NPath of(String path) {
        return new NPath(Paths.get(path));
    }

    public static NPath of(File file) {
        return new NPath(file.toPath());
    }

    /** The current working folder (user.dir). */
    public static NPath ofUserDirectory() {
        return new NPath(Paths.get(System.getProperty("user.dir")));
    }

    public String name() {
        Path n = path.getFileName();
        return n == null ? "" : n.toString();
    }

    public NPath parent() {
        Path p = path.toAbsolutePath().getParent();
        return p == null ? null : new NPath(p);
    }

    public NPath resolve(String child) {
        return new NPath(path.resolve(child));
    }

    public NPath resolveSibling(NPathRenameOptions options) {
        return new NPath(path.resolveSibling(options.rename(name())));
    }

    public NPath toAbsolute() {
        return new NPath(path.toAbsolutePath().normalize());
    }

    public boolean exists() {
        return Files.exists(path);
    }

    public boolean isDirectory() {
        return Files.isDirectory(path);
    }

    public boolean isRegularFile() {
        return Files.isRegularFile(path);
    }

    public Instant lastModifiedInstant() {
        try {
            return Files.getLastModifiedTime(path).toInstant();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public long getContentLength() {
        try {
            return Files.size(path);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /** The children of this folder, sorted by name (empty when not a folder). */
    public List<NPath> list() {
        if (!Files.isDirectory(path)) {
            return new ArrayList<>();
        }
        try (Stream<Path> s = Files.list(path)) {
            return s.sorted().map(NPath::new).collect(Collectors.toList());
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public NPath mkdirs() {
        try {
            Files.createDirectories(path);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return this;
    }

    public NPath mkParentDirs() {
        NPath p = parent();
        if (p != null) {
            p.mkdirs();
        }
        return this;
    }

    public void delete() {
        try {
            Files.delete(path);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /** Deletes this file or folder with all its content. */
    public void deleteTree() {
        if (!Files.exists(path)) {
            return;
        }
        try (Stream<Path> s = Files.walk(path)) {
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                Files.delete(p);
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public NPath writeString(String content) {
        try {
            Files.write(path, content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return this;
    }

    /** Truncates the file, or appends to it with APPEND; the file is created when missing. */
    private OutputStream getOutputStream(NPathOption... options) {
        try {
            return new FileOutputStream(path.toFile(), Arrays.asList(options).contains(NPathOption.APPEND));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public PrintStream getPrintStream(NPathOption... options) {
        return new PrintStream(getOutputStream(options), true, StandardCharsets.UTF_8);
    }

    /** The lines of the file from the last to the first, read lazily from the end. */
    public NStream<String> reversedLines() {
        try {
            ReverseLineIterator it = new ReverseLineIterator(new RandomAccessFile(path.toFile(), "r"));
            Stream<String> s = StreamSupport.stream(Spliterators.spliteratorUnknownSize(it, 0), false).onClose(it::close);
            return NStream.of(s);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NPath && ((NPath) o).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return path.toString();
    }

    private static final class ReverseLineIterator implements Iterator<String> {
        private final RandomAccessFile file;
        private long pos;
        private String next;
        private boolean first = true;

        ReverseLineIterator(RandomAccessFile file) throws IOException {
            this.file = file;
            this.pos = file.length();
        }

        @Override
        public boolean hasNext() {
            if (next == null) {
                next = readPrevious();
            }
            return next != null;
        }

        @Override
        public String next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            String r = next;
            next = null;
            return r;
        }

        /** Reads backwards from pos up to the previous line feed; a trailing line feed ends no line. */
        private String readPrevious() {
            try {
                if (pos <= 0) {
                    return null;
                }
                ByteArrayOutputStream reversed = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                while (pos > 0) {
                    int n = (int) Math.min(buf.length, pos);
                    file.seek(pos - n);
                    file.readFully(buf, 0, n);
                    int i = n - 1;
                    if (first && buf[i] == '\n') {
                        i--;
                    }
                    first = false;
                    for (; i >= 0; i--) {
                        if (buf[i] == '\n') {
                            pos = pos - n + i;
                            return line(reversed);
                        }
                        reversed.write(buf[i]);
                    }
                    pos -= n;
                }
                return line(reversed);
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }

        private static String line(ByteArrayOutputStream reversed) {
            byte[] b = reversed.toByteArray();
            for (int i = 0, j = b.length - 1; i < j; i++, j--) {
                byte t = b[i];
                b[i] = b[j];
                b[j] = t;
            }
            String s = new String(b, StandardCharsets.UTF_8);
            return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
        }

        void close() {
            try {
                file.close();
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }
    }
}
