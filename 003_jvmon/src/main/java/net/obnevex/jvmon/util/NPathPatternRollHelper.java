/*
 * Builds file names for rolling output from a path pattern whose time placeholders are filled from
 * a clock, and deletes the oldest matching files so that at most a set number stay. Setters only
 * record configuration and clear the derived state. getParentFile, prune and prepareNewFile first
 * call rebuild, which substitutes the static variables, checks both patterns and wraps the clock.
 * prepareNewFile writes the current time into the pattern. prune turns the prune pattern into a
 * file-name regex, reads the time back out of each matching name and deletes the oldest surplus
 * entries.
 */
package net.obnevex.jvmon.util;

import java.io.File;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.util.NStringUtils;
import net.obnevex.nuts.util.NUtils;

public class NPathPatternRollHelper {
    /**
     * Both the timestamp regex and FORMATTERS come from this one list, so any name written in one
     * of these layouts can be matched and also dated; prepareNewFile writes "yyyyMMdd-HHmmss",
     * which is in the list.
     */
    private static final List<String> FORMAT_PATTERNS = Arrays.asList(
            "yyyy-MM-dd-HH:mm:ss.SSS", "yyyy-MM-dd_HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-ddHH:mm:ss.SSS",
            "yyyyMMdd-HHmmss", "yyyyMMdd-HHmmss-SSS", "yyyyMMdd_HHmmss", "yyyyMMddHHmmss",
            "yyyy-MM-dd-HH:mm:ss", "yyyy-MM-dd_HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-ddHH:mm:ss"
    );

    /**
     * Keys are upper-case because buildPruneNamePattern upper-cases each placeholder before the
     * lookup; each value is a regex fragment that goes in place of the placeholder.
     */
    private static final Map<String, String> WILDCARD_TOKENS = new LinkedHashMap<>();
    /**
     * Static fields initialize in textual order, so this must come after FORMAT_PATTERNS, which
     * buildTimestampRegex reads, and before the static block below, which stores it.
     */
    private static final String TIMESTAMP_REGEX = buildTimestampRegex();

    static {
        WILDCARD_TOKENS.put("DATE_TIME", TIMESTAMP_REGEX);
        WILDCARD_TOKENS.put("DATETIME", TIMESTAMP_REGEX);
        WILDCARD_TOKENS.put("TIMESTAMP", TIMESTAMP_REGEX);
        WILDCARD_TOKENS.put("TIMESTAMPSAFE", TIMESTAMP_REGEX);
        WILDCARD_TOKENS.put("TIMESTAMP_SAFE", TIMESTAMP_REGEX);
        // "yyyyMMdd" becomes \d{4}\d{2}\d{2}, so group t holds only eight digits; no entry in
        // FORMATTERS parses a date without a time, so prune orders such files by last modification
        // time.
        WILDCARD_TOKENS.put("DATE", "(?<t>" + formatPatternToRegex("yyyyMMdd") + ")");

        // UUID regex
        WILDCARD_TOKENS.put("UUID", "(?:[0-9a-fA-F]{8}-(?:[0-9a-fA-F]{4}-){3}[0-9a-fA-F]{12})");
    }

    private static final List<DateTimeFormatter> FORMATTERS =
            FORMAT_PATTERNS.stream().map(DateTimeFormatter::ofPattern).collect(Collectors.toList());

    /**
     * Layouts used to write times into new names; both can be read back by the prune regex.
     */
    private static final DateTimeFormatter TIMESTAMP_FMT = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
    private static final DateTimeFormatter DATE_FMT = DateTimeFormatter.ofPattern("yyyyMMdd");

    private static String tokenOf(String id) {
        return "{{" + id + "}}";
    }

    /**
     * Configuration as given, with ${name} already turned into {{name}}; invalidate never clears
     * these.
     */
    private String initialPattern;
    private String initialPrunePattern;
    private Supplier<Instant> initialNowResolver;

    /**
     * Derived by build; a null resolvedPattern is what makes rebuild run build again.
     */
    private String resolvedPattern;
    private String prunePattern;
    private Supplier<Instant> nowResolver;
    private java.util.function.Function<String, Object> variables;
    private int maxFiles = 5;


    public NPathPatternRollHelper(String pattern) {
        this(pattern, null);
    }

    public NPathPatternRollHelper(String pattern, String prunePattern) {
        initialPattern = dollarToBraces2(pattern);
        initialPrunePattern = dollarToBraces2(prunePattern);
    }

    /**
     * Turns "${host}" into "{{host}}"; a name containing '{', '}' or '$' is not converted.
     */
    private static String dollarToBraces2(String pattern) {
        if (pattern == null) {
            return null;
        }
        return pattern.replaceAll("\\$\\{([^{}$]+)\\}", "{{$1}}");
    }

    /**
     * Throws if a placeholder is neither a time token nor an accepted uuid, which includes any
     * variable that resolveStaticVars could not fill, or if no time token is present.
     */
    private void checkValid(String pattern, boolean acceptUuid) {
        boolean timeFound = false;
        for (String placeholder : JvmOnStringUtils.findBraces2PlaceHolders(pattern)) {
            switch (placeholder.toLowerCase()) {
                case "datetime":
                case "date_time":
                case "timestamp":
                case "timestampsafe":
                case "timestamp_safe":
                case "date":
                    timeFound = true;
                    break;
                case "uuid":
                    if (!acceptUuid) {
                        // UUID not allowed in non-prune patterns
                        throw new IllegalArgumentException("Pattern must not include {{" + placeholder + "}} to support rolling: " + pattern);
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Pattern contains unsupported {{" + placeholder + "}} : " + pattern);
            }
        }
        if (!timeFound) {
            // no time place holder found
            throw new IllegalArgumentException("Pattern must include {{timestamp}} to support rolling: " + pattern);

        }
    }


    /**
     * maxFiles is not reset here; build normalizes it in place on the next rebuild.
     */
    public void invalidate() {
        resolvedPattern = null;
        prunePattern = null;
        nowResolver = null;
    }

    public void rebuild() {
        if (resolvedPattern == null) {
            build();
        }
    }

    private void build() {
        String resolved = resolveStaticVars(this.initialPattern, false, variables);
        // Without its own prune pattern, the main pattern is reused, but here {{uuid}} is kept as
        // a placeholder so that it can match any UUID.
        this.prunePattern = resolveStaticVars(NStringUtils.firstNonNull(this.initialPrunePattern, this.initialPattern), true, variables);
        // Zero or negative becomes -1, and prune returns at once on -1, so setMaxFiles(0) turns
        // pruning off.
        maxFiles = maxFiles > 0 ? maxFiles : -1;
        // Wrapped even when no resolver was set, so a missing or null-returning resolver falls
        // back to the system clock.
        nowResolver = new SafeInstantSupplier(this.initialNowResolver);
        // Checked after variables are substituted, so only time tokens, and uuid in the prune
        // pattern, may remain. A rejected pattern is not kept, so the next call checks it again.
        checkValid(resolved, false);
        checkValid(this.prunePattern, true);
        this.resolvedPattern = resolved;
    }

    public NPathPatternRollHelper setNowResolver(Supplier<Instant> nowResolver) {
        this.initialNowResolver = nowResolver;
        invalidate();
        return this;
    }

    public NPathPatternRollHelper setMaxFiles(int maxFiles) {
        this.maxFiles = maxFiles;
        invalidate();
        return this;
    }

    /**
     * Variables used to resolve non-time placeholders statically (date and timestamp placeholders are never taken from them)
     */
    public NPathPatternRollHelper setVariables(Map<String, Object> variables) {
        // The map's get is used as the lookup, so a key that is missing behaves like a null map:
        // the placeholder stays and checkValid rejects it.
        this.variables = variables == null ? null : variables::get;
        invalidate();
        return this;
    }

    /**
     * Variables used to resolve non-time placeholders statically (date and timestamp placeholders are never taken from them)
     */
    public NPathPatternRollHelper setVariables(Function<String, Object> variables) {
        this.variables = variables;
        invalidate();
        return this;
    }

    /**
     * Each run of one letter becomes a digit count, and every other character is quoted; "yyyy-MM"
     * becomes \d{4}\Q-\E\d{2}.
     */
    private static String formatPatternToRegex(String pattern) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < pattern.length()) {
            char c = pattern.charAt(i);
            if (Character.isLetter(c)) {
                int j = i;
                while (j < pattern.length() && pattern.charAt(j) == c) {
                    j++;
                }
                sb.append("\\d{").append(j - i).append('}');
                i = j;
            } else {
                sb.append(Pattern.quote(String.valueOf(c)));
                i++;
            }
        }
        return sb.toString();
    }

    private static String buildTimestampRegex() {
        String union = FORMAT_PATTERNS.stream()
                .map(NPathPatternRollHelper::formatPatternToRegex)
                .distinct()
                .collect(Collectors.joining("|"));

        // Every time token expands to this same named group "t", which prune reads back; when a
        // pattern holds two time tokens, prune keeps the group name on the first one only.
        return "(?<t>" + union + ")";
    }

    /**
     * Returns null until something calls rebuild, since this getter does not build.
     */
    public String getResolvedPattern() {
        return resolvedPattern;
    }

    /**
     * Time tokens always stay for later use with the clock; uuid stays only when skipUuid is set,
     * and otherwise falls out of the switch to an ordinary variable lookup.
     */
    private static String resolveStaticVars(String pattern, boolean skipUuid, Function<String, Object> vars) {
        return JvmOnStringUtils.replaceBraces2PlaceHolders(pattern, s -> {
            switch (s.trim().toLowerCase()) {
                case "datetime":
                case "date_time":
                case "timestamp":
                case "timestampsafe":
                case "timestamp_safe":
                case "date":
                    // leave untouched so we can post-process with the clock
                    return null;
                case "uuid":
                    if (skipUuid) {
                        // leave untouched
                        return null;
                    }
            }
            Object value = vars == null ? null : vars.apply(s);
            if (value == null) {
                return null;
            }
            return value.toString();
        });
    }

    private Pattern buildNamePattern() {
        // Convert resolved pattern into a filename-matching regex
        String nameTemplate = new File(this.resolvedPattern).getName();

        // 1) Escape literal parts
        String regex = Pattern.quote(nameTemplate);

        // 2) Replace wildcards with regex groups
        for (Map.Entry<String, String> e : WILDCARD_TOKENS.entrySet()) {
            regex = regex.replace(tokenOf(e.getKey()), "\\E" + e.getValue() + "\\Q");
        }
        return Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
    }

    /**
     * Only the file-name part is used, since prune matches entry names inside getParentFile's
     * directory.
     */
    private Pattern buildPruneNamePattern() {
        // Convert prune pattern into a filename-matching regex
        String nameTemplate = new File(this.prunePattern).getName();

        // 1) Escape literal parts
        String regex = Pattern.quote(nameTemplate);

        // 2) Replace wildcards with regex groups
        boolean[] timeGroupUsed = {false};
        // Pattern.quote wraps the whole name in \Q...\E, so each replacement closes the quote,
        // inserts its regex and reopens it; "app-{{timestamp}}.log" becomes
        // \Qapp-\E(?<t>...)\Q.log\E.
        String flattened = JvmOnStringUtils.replaceBraces2PlaceHolders(regex,
                s -> {
                    String ss = WILDCARD_TOKENS.get(s.trim().toUpperCase());
                    if (ss != null) {
                        if (ss.startsWith("(?<t>")) {
                            // Java rejects two groups with the same name, so after the first time
                            // token each later one loses its name and becomes non-capturing.
                            if (timeGroupUsed[0]) {
                                ss = "(?:" + ss.substring("(?<t>".length());
                            }
                            timeGroupUsed[0] = true;
                        }
                        return "\\E" + ss + "\\Q";
                    }
                    // Unknown placeholders are left as literal text inside the quote.
                    return null;
                });

        return Pattern.compile(flattened, Pattern.CASE_INSENSITIVE);
    }

    public NPathPatternRollHelper prune() {
        rebuild();
        if (maxFiles < 0) {
            return this;
        }
        // The directory comes from the main pattern, not from the prune pattern.
        NPath dir = getParentFile();
        Pattern nameRegex = buildPruneNamePattern();

        class NPathAndTime {
            NPath path;
            Instant time;
            Instant lastModified;
        }
        List<NPathAndTime> tmp = new ArrayList<>();
        for (NPath f : dir.list()) {
            Matcher m = nameRegex.matcher(f.name());
            if (m.matches()) {
                // Both files and directories count toward maxFiles, and a matching directory is
                // deleted with its whole tree.
                if (f.isRegularFile() || f.isDirectory()) {
                    // The group always exists because checkValid in build requires a time token in
                    // the prune pattern.
                    String t = m.group("t");
                    NPathAndTime pt = new NPathAndTime();
                    pt.path = f;
                    pt.time = parseDateTimeBestEffort(t);
                    pt.lastModified = f.lastModifiedInstant();
                    tmp.add(pt);
                }
            }
        }
        // Nothing is sorted or deleted while the count is within the limit.
        if (tmp.size() <= maxFiles) {
            return this;
        }
        // oldest first: parsed name time, falling back to last modification time
        tmp.sort(
                new Comparator<NPathAndTime>() {
                    @Override
                    public int compare(NPathAndTime o1, NPathAndTime o2) {
                        Instant t1 = NUtils.firstNonNull(o1.time, o1.lastModified);
                        Instant t2 = NUtils.firstNonNull(o2.time, o2.lastModified);
                        return t1.compareTo(t2);
                    }
                }
        );

        // With maxFiles 5 and 8 matching entries, the first 3 after sorting, which are the oldest,
        // are deleted.
        int toDelete = tmp.size() - maxFiles;
        for (int i = 0; i < toDelete; i++) {
            NPath p = tmp.get(i).path;
            if (p.isDirectory()) {
                p.deleteTree();
            } else if (p.isRegularFile()) {
                p.delete();
            }
        }
        return this;
    }


    /**
     * The formatters are tried in list order and the first one that parses wins; the time is read
     * in the system default zone, the same zone that prepareNewFile uses to write it, and null
     * means that no layout fitted.
     */
    private static Instant parseDateTimeBestEffort(String str) {
        for (DateTimeFormatter formatter : FORMATTERS) {
            try {
                LocalDateTime ldt = LocalDateTime.parse(str, formatter);
                return ldt.atZone(ZoneId.systemDefault()).toInstant();
            } catch (DateTimeParseException ignored) {
            }
        }
        return null;
    }

    /**
     * Uses nowResolver, so it needs a prior build; prepareNewFile calls rebuild before it.
     */
    private LocalDateTime localDateTimeNow() {
        Instant n = this.nowResolver.get();
        return LocalDateTime.ofInstant(n, ZoneId.systemDefault());
    }

    /**
     * The parent is taken from the absolute form of the path, and "." is used when there is none.
     */
    public NPath getParentFile() {
        rebuild();
        NPath file = NPath.of(resolvedPattern);
        NPath dir = file.toAbsolute().parent();
        if (dir == null) {
            dir = NPath.of(".");
        }
        return dir;
    }

    public NPath prepareNewFile() {
        rebuild();
        // Each time placeholder reads the clock when it is replaced; any other placeholder that is
        // left stays as text.
        String name = JvmOnStringUtils.replaceBraces2PlaceHolders(resolvedPattern, s -> {
            switch (s.trim().toLowerCase()) {
                case "datetime":
                case "date_time":
                case "timestamp":
                case "timestampsafe":
                case "timestamp_safe":
                    return localDateTimeNow().format(TIMESTAMP_FMT);
                case "date":
                    return localDateTimeNow().format(DATE_FMT);
            }
            return null;
        });
        return NPath.of(name);
    }

    @Override
    public String toString() {
        return "PatternRollHelper{" +
                "pattern='" + initialPattern + '\'' +
                "prunePattern='" + initialPrunePattern + '\'' +
                ", maxFiles=" + maxFiles +
                '}';
    }

    /**
     * Returns the wrapped resolver's value unless that resolver is missing or returns null, in
     * which case it gives Instant.now().
     */
    private static class SafeInstantSupplier implements Supplier<Instant> {
        private final Supplier<Instant> nowResolver;

        public SafeInstantSupplier(Supplier<Instant> nowResolver) {
            this.nowResolver = nowResolver;
        }

        @Override
        public Instant get() {

            if (nowResolver != null) {
                Instant n = nowResolver.get();
                if (n != null) {
                    return n;
                }
            }
            return Instant.now();
        }
    }
}
