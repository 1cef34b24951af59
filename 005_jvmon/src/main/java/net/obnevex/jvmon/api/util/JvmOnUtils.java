/*
 * Static helpers for the monitor. They cover shared date and size formatters, variable maps built
 * from a command, a heap snapshot, and text forms of JvmOnParam paths. They also cover percentage
 * math, file resolution with extension fallback, reading whole text sources, boolean coercion, and
 * time-prefixed ids. Each SimpleDateFormat constant is shared, so the format methods lock the
 * instance they use.
 */
package net.obnevex.jvmon.api.util;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.AbstractMap;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Pattern;

import net.obnevex.common.util.BytesSizeFormat;
import net.obnevex.common.util.FrequencyFormat;
import net.obnevex.common.util.MetricFormat;
import net.obnevex.jvmon.api.commands.JvmOnCommand;
import net.obnevex.jvmon.api.commands.dump.JvmOnCommandContext;
import net.obnevex.jvmon.api.event.JvmOnParam;
import net.obnevex.jvmon.util.JvmOnStringUtils;
import net.obnevex.nuts.util.NBlankable;

public class JvmOnUtils {

    /**
     * Matches {{name}} and captures in group name the characters up to the first closing brace;
     * for example "{{appId}}" yields appId.
     */
    public static final Pattern BRACES2_PLACE_HOLDER_PATTERN = Pattern.compile("[{][{](?<name>([^}]+))[}][}]");
    public static final String HEADER_PREFIX = "@HEADER(";
    public static final String FOOTER_PREFIX = "@FOOTER(";
    public static final String ERROR_PREFIX = "@FOOTER(";
    /**
     * SimpleDateFormat keeps mutable state, so any use outside the format methods below should
     * synchronize on the same instance.
     */
    public static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss.SSS");
    /**
     * Has no colons or dots in its pattern, so its output can sit in file names; createUUID builds
     * on it.
     */
    public static final SimpleDateFormat TIMESTAMP_FORMAT_SAFE = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS");
    public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss.SSS");
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd-HH");
    public static final BytesSizeFormat BYTES_SIZE_FORMATTER = BytesSizeFormat.INSTANCE;
    public static final FrequencyFormat FREQUENCY_FORMATTER = FrequencyFormat.INSTANCE;
    /**
     * The same instance as BYTES_SIZE_FORMATTER.
     */
    public static final BytesSizeFormat MEMORY_SIZE_FORMATTER = BytesSizeFormat.INSTANCE;
    public static final MetricFormat METRIC_FORMATTER = new MetricFormat();

    public static boolean isPositive(Integer v) {
        return v != null && v > 0;
    }

    public static <K, V> Map.Entry<K, V> entry(K k, V v) {
        return new AbstractMap.SimpleEntry<>(k, v);
    }

    /**
     * Wraps the value in single quotes without escaping it, so "abc" gives 'abc'. A null value
     * gives the bare word null.
     */
    public static String charLit1(String value) {
        if (value == null) {
            return "null";
        }
        return "'" + value + "'";
    }

    /**
     * The map is built once, at this call, so later changes to the command's vars are not seen by
     * the returned function.
     */
    public static Function<String, Object> createMapFunction(JvmOnCommand cmd) {
        Map<String, Object> m = createMap(cmd);
        return m::get;
    }

    /**
     * Keys of vars are cast to String, so a key of another type throws ClassCastException. appId
     * and serverId are put last and override vars of the same name.
     */
    public static Map<String, Object> createMap(JvmOnCommand cmd) {
        HashMap<String, Object> vm = new HashMap<String, Object>();
        if (cmd.getVars() != null) {
            for (Map.Entry<Object, Object> e : cmd.getVars().entrySet()) {
                vm.put((String) e.getKey(), e.getValue());
            }
        }
        vm.put("appId", cmd.getAppId());
        vm.put("serverId", cmd.getServerId());
        return vm;
    }

    /**
     * Reads the heap the JVM has currently reserved; for example total 512 MB and free 200 MB give
     * used 312 MB.
     */
    public static MemInfo getMemoryInfo() {
        Runtime runtime = Runtime.getRuntime();
        MemInfo info = new MemInfo();
        info.total = runtime.totalMemory();
        info.free = runtime.freeMemory();
        info.used = info.total - info.free;
        return info;
    }

    /**
     * One tab for each level below the first; a path of length 3 gives 2 tabs, and length 0 or 1
     * gives an empty string.
     */
    public static String createTreePrefix(JvmOnParam obj) {
        int length = obj.length();
        StringBuilder sb = new StringBuilder(length);
        for (int i = 1; i < length; i++) {
            sb.append('\t');
        }
        return sb.toString();
    }

    /**
     * Joins the segments with '.', each segment passed through escapeName after String.valueOf.
     */
    public static String createPlainPrefix(JvmOnParam obj) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < obj.length(); i++) {
            if (i > 0) {
                sb.append('.');
            }
            sb.append(JvmOnStringUtils.escapeName(String.valueOf(obj.get(i))));
        }
        return sb.toString();
    }

    public static boolean isPrimitiveObject(Object value) {
        return (value instanceof Number)
                || (value instanceof Boolean)
                || (value instanceof Character);
    }

    /**
     * divide keeps the scale of value*100, which is 0, so the result is truncated to a whole
     * number; for example 1 of 3 gives 100/3 = 33, returned as 33.0.
     */
    public static double percentDouble100(long value, long total) {
        return (value == 0 || total == 0) ? 0
                : BigDecimal.valueOf(value).multiply(BigDecimal.valueOf(100))
                .divide(BigDecimal.valueOf(total), RoundingMode.DOWN).doubleValue();

    }

    /**
     * Integer division truncates, so 2 of 3 gives 200/3 = 66.
     */
    public static int percent(long value, long total) {
        return (total == 0) ? 0 : (int) ((value * 100) / total);
    }

    /**
     * The cast truncates toward zero, so 2.0 of 3.0 gives 66.67, which becomes 66.
     */
    public static int percent(double value, double total) {
        return (total == 0) ? 0 : (int) ((value * 100) / total);
    }

    /**
     * Both null compare as equal.
     */
    public static boolean equals(Object first, Object second) {
        return (first == second) || (first != null && first.equals(second));
    }

    /**
     * Example: "prod" resolves to prod.jvmonconf.tson when that file exists, and otherwise stays
     * prod.
     */
    public static File resolveConfigFile(File parent, String path) {
        return resolveFile(parent, path, new String[]{"jvmonconf.tson"}, "jvmonconf.tson");
    }

    /**
     * The default extension is appended only when the file is missing and its name has no dot, and
     * the result is not checked for existence. Example: parent /etc, path app and extension conf
     * give /etc/app.conf when /etc/app is missing. An absolute path that needs no extension is
     * returned as given, not canonicalized.
     */
    public static File resolveFile(File parent, String path, String defaultExtension) {
        try {
            if (new File(path).isAbsolute()) {
                File file = new File(path);
                if (defaultExtension != null && !file.exists() && !file.getName().contains(".")) {
                    return new File(path + "." + defaultExtension).getCanonicalFile();
                }
                return file;
            }
            File file = new File(parent, path);
            if (defaultExtension != null && !file.exists() && !file.getName().contains(".")) {
                return new File(parent, path + "." + defaultExtension).getCanonicalFile();
            }
            return file.getCanonicalFile();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public static File resolveFile(File parent, String path, String[] acceptedExtensions, String defaultExtension) {
        try {
            File file;
            if (new File(path).isAbsolute()) {
                file = new File(path);
            } else {
                file = new File(parent, path);
            }
            // A file that exists, or a name that already has a dot, is returned as built and not
            // canonicalized.
            if (file.exists() || file.getName().contains(".")) {
                return file;
            }
            if (acceptedExtensions != null) {
                // Accepted extensions are tried in order, with blanks skipped and a leading dot
                // stripped; the first candidate that exists wins.
                for (String acceptedExtension : acceptedExtensions) {
                    if (!NBlankable.isBlank(acceptedExtension)) {
                        if (acceptedExtension.startsWith(".")) {
                            acceptedExtension = acceptedExtension.substring(1);
                        }
                        File file2 = new File(file.getPath() + "." + acceptedExtension).getCanonicalFile();
                        if (file2.exists()) {
                            return file2;
                        }
                    }
                }
            }
            if (NBlankable.isBlank(defaultExtension)) {
                return file;
            }
            if (defaultExtension.startsWith(".")) {
                defaultExtension = defaultExtension.substring(1);
            }
            File file2 = new File(file.getPath() + "." + defaultExtension).getCanonicalFile();
            // Unlike the three-argument overload, this one falls back to the bare file when the
            // default-extension file does not exist.
            if (!file2.exists()) {
                return file;
            }
            return file2;
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Makes sure the parent directory of {@code outputValidPath} exists,
     * creating it when missing.
     *
     * @param outputValidPath file that wants to be written
     * @return true if the parent directory exists or was created, false if
     * the file or its parent is null or the directory could not be created
     */
    public static boolean mkdirsParent(File outputValidPath) {
        // A bare relative name such as out.txt has no parent, so it also gives false.
        if (outputValidPath == null || outputValidPath.getParentFile() == null) {
            return false;
        }
        if (outputValidPath.getParentFile().exists()) {
            return true;
        }
        return outputValidPath.getParentFile().mkdirs();
    }

    /**
     * Returns null when the name is blank or when the resolved path is not a regular file.
     */
    public static String loadFileAsString(JvmOnCommandContext context, String fileName, String defaultExtension) {
        String messageTemplate = "";
        if (!NBlankable.isBlank(fileName)) {
            File ft = context.resolveFile(fileName, defaultExtension, true);
            if (ft.isFile()) {
                return loadFileAsString(ft);
            }
        }
        return null;
    }

    /**
     * Decodes as UTF-8. An IOException is rethrown as UncheckedIOException.
     */
    public static String loadURLAsString(URL file) {
        try {
            try (Reader r = new InputStreamReader(file.openStream(), StandardCharsets.UTF_8)) {
                return loadReaderAsString(r);
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Takes ownership of the reader and closes it in finally, even when reading fails. Text is
     * read in chunks of 1024 characters until read stops returning a positive count.
     */
    public static String loadReaderAsString(Reader r) {
        StringBuilder sb = new StringBuilder();
        try {
            try {
                char cbuf[] = new char[1024];
                int count;
                while ((count = r.read(cbuf)) > 0) {
                    sb.append(cbuf, 0, count);
                }
            } finally {
                if (r != null) {
                    r.close();
                }
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return sb.toString();
    }

    /**
     * FileReader decodes with its default charset, unlike loadURLAsString, which fixes UTF-8.
     */
    public static String loadFileAsString(File file) {
        try {
            try (Reader r = new FileReader(file)) {
                return loadReaderAsString(r);
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Each format method locks its formatter for the whole call, since concurrent calls would
     * corrupt the shared SimpleDateFormat state.
     */
    public static String formatTime(Instant o) {
        synchronized (TIME_FORMAT) {
            return TIME_FORMAT.format(Date.from(o));
        }
    }

    public static String formatDate(Instant o) {
        synchronized (DATE_FORMAT) {
            return DATE_FORMAT.format(Date.from(o));
        }
    }

    public static String formatTimeStampSafe(Instant o) {
        synchronized (TIMESTAMP_FORMAT_SAFE) {
            return TIMESTAMP_FORMAT_SAFE.format(Date.from(o));
        }
    }

    public static String formatTimeStamp(Instant o) {
        synchronized (TIMESTAMP_FORMAT) {
            return TIMESTAMP_FORMAT.format(Date.from(o));
        }
    }

    /**
     * Trims and ignores case, so " TRUE " is accepted while "yes", "1" and null are not.
     */
    public static boolean isBooleanConvertable(Object o) {
        if (o instanceof Boolean) {
            return true;
        }
        if (o instanceof String) {
            String s = ((String) o).trim();
            switch (s.toLowerCase()) {
                case "true":
                case "false":
                    return true;
            }
        }
        return false;
    }

    /**
     * Unrecognized strings, other types and null all give false, so call isBooleanConvertable
     * first to tell them apart from a real false.
     */
    public static boolean convertToBoolean(Object o) {
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        if (o instanceof String) {
            String s = ((String) o).trim();
            switch (s.toLowerCase()) {
                case "true":
                    return true;
                case "false":
                    return false;
            }
        }
        return false;
    }

    /**
     * Only real Boolean instances count; the string "true" gives false here.
     */
    public static boolean asBoolean(Object o) {
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        return false;
    }

    /**
     * Gives a timestamp in TIMESTAMP_FORMAT_SAFE, then a dash, then a random UUID, so ids made at
     * different milliseconds sort by time as text.
     */
    public static String createUUID(Instant now) {
        return formatTimeStampSafe(now) + "-" + UUID.randomUUID().toString();
    }

}
