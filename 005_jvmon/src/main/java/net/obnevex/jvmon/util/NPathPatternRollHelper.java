/*
 * Turns a file path template containing {{...}} placeholders into concrete timestamped paths, and
 * deletes the oldest files that match it once they exceed a retention count. Setters store
 * configuration and call invalidate(). Each public operation first calls rebuild(), which lazily
 * resolves user variables, validates both the write pattern and the prune pattern, and wraps the
 * clock supplier. prepareNewFile() fills the time placeholders with the current time. prune()
 * turns the prune pattern's file name into a regex whose named group t captures the timestamp,
 * parses that text back with the known layouts, and deletes entries oldest first inside the
 * directory given by getParentFile().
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

/**
 * file name pattern
 * {{timestamp}} =&gt; replaced by the formatted (now) timestamp yyyyMMdd-HHmmss
 * {{date}} =&gt; replaced by the formatted (now) date yyyyMMdd
 * {{uuid}} =&gt; accepted only in the prune pattern
 * other variables are resolved from the configured variables
 */
public class NPathPatternRollHelper{
    /**
     * Accepted timestamp layouts, used twice: each becomes a digit-only regex alternative in
     * TIMESTAMP_REGEX, and each becomes a formatter in FORMATTERS, tried in this order by
     * parseDateTimeBestEffort. The yyyyMMdd-HHmmss entry is the layout prepareNewFile writes, so
     * files this helper creates can be parsed back.
     */
    private static final List<String> FORMAT_PATTERNS = Arrays.asList(
            // ISO-like with milliseconds
            "yyyy-MM-dd-HH:mm:ss.SSS","yyyy-MM-dd_HH:mm:ss.SSS","yyyy-MM-dd HH:mm:ss.SSS","yyyy-MM-ddHH:mm:ss.SSS",
            // filename-safe
            "yyyyMMdd-HHmmss","yyyyMMdd-HHmmss-SSS","yyyyMMdd_HHmmss","yyyyMMddHHmmss",
            // simple
            "yyyy-MM-dd-HH:mm:ss","yyyy-MM-dd_HH:mm:ss","yyyy-MM-dd HH:mm:ss","yyyy-MM-ddHH:mm:ss"
    );
    /**
     * Keys are upper-case token ids. Every time id maps to a regex with a named group t, which
     * prune() reads; a prune name with two time tokens keeps the group name on the first only.
     */
    private static final Map<String, String> WILDCARD_TOKENS = new LinkedHashMap<>();
    /**
     * Static initializers run in textual order, so this must come after FORMAT_PATTERNS and before
     * the static block below. If it moved after the block, WILDCARD_TOKENS would be filled with
     * null regex values.
     */
    private static final String TIMESTAMP_REGEX = buildTimestampRegex();
    private static String tokenOf(String id) {
        return "{{" + id + "}}";
    }

    static {
        // tokens used in the final (flattened) name regex
        WILDCARD_TOKENS.put("DATE_TIME", TIMESTAMP_REGEX);
        WILDCARD_TOKENS.put("DATETIME", TIMESTAMP_REGEX);
        WILDCARD_TOKENS.put("TIMESTAMP", TIMESTAMP_REGEX);
        WILDCARD_TOKENS.put("TIMESTAMPSAFE", TIMESTAMP_REGEX);
        WILDCARD_TOKENS.put("TIMESTAMP_SAFE", TIMESTAMP_REGEX);
        // A date is exactly eight digits. None of the FORMATTERS can parse a date without a time,
        // so files named by {{date}} get a null parsed time and prune() orders them by
        // last-modified instant instead.
        WILDCARD_TOKENS.put("DATE", "(?<t>\\d{8})");
        // Non-capturing, so a uuid never competes with the time group t.
        WILDCARD_TOKENS.put("UUID", "(?:[0-9a-fA-F]{8}-(?:[0-9a-fA-F]{4}-){3}[0-9a-fA-F]{12})");
    }
    private static final List<DateTimeFormatter> FORMATTERS =
            FORMAT_PATTERNS.stream().map(DateTimeFormatter::ofPattern).collect(Collectors.toList());
    private static final DateTimeFormatter TIMESTAMP_FMT = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
    private static final DateTimeFormatter DATE_FMT      = DateTimeFormatter.ofPattern("yyyyMMdd");

    /**
     * Raw configuration as given. build() derives the fields below from these and never changes
     * them.
     */
    private String initialPattern;
    private String initialPrunePattern;
    private Supplier<Instant> initialNowResolver;

    /**
     * Derived state. A null resolvedPattern is what marks the helper as needing build().
     */
    private String resolvedPattern;
    private String prunePattern;
    private Supplier<Instant> nowResolver;
    private Function<String, Object> variables;
    /**
     * Retention count. build() rewrites zero or negative values to -1, which makes prune() return
     * without deleting.
     */
    private int maxFiles=5;

    public NPathPatternRollHelper(String pattern) {
        this(pattern,null);
    }

    /**
     * Creates a helper for timestamped file patterns (with {{timestamp}}).
     */
    public NPathPatternRollHelper(String pattern,String prunePattern) {
        this.initialPattern = pattern;
        this.initialPrunePattern = prunePattern;
    }

    /**
     * Scans the remaining {{...}} placeholders, comparing names case-insensitively. At least one
     * time token (date or a timestamp alias) must appear. uuid is allowed only when acceptUuid is
     * true, which build() passes only for the prune pattern. Any other placeholder name still
     * present is rejected with IllegalArgumentException.
     */
    private void checkValid(String pattern, boolean acceptUuid) {
        boolean timeFound = false;
        for (String place : JvmOnStringUtils.findBraces2PlaceHolders(pattern)) {
            switch (place.toLowerCase()) {
                case "datetime":
                case "date_time":
                case "timestamp":
                case "timestampsafe":
                case "timestamp_safe":
                case "date": {
                    timeFound=true;
                    break;
                }
                case "uuid": {
                    if(!acceptUuid) {
                        throw new IllegalArgumentException("Pattern must not include {{" + place + "}} to support rolling: " + pattern);
                    }
                    break;
                }
                default: throw new IllegalArgumentException("Pattern contains unsupported {{" + place + "}} : "+ pattern);
            }
        }
        if (!timeFound) {
            throw new IllegalArgumentException("Pattern must include {{timestamp}} to support rolling: " + pattern);
        }
    }

    /**
     * Clears derived state only; the next rebuild() recomputes it from the current configuration.
     */
    public void invalidate(){
        this.resolvedPattern=null;
        this.prunePattern=null;
        this.nowResolver=null;
    }

    public void rebuild(){
        // Only resolvedPattern is checked, since build() assigns all derived fields together.
        if(resolvedPattern==null){
            build();
        }
    }

    private void build(){
        // The write pattern is resolved in non-partial mode, so {{uuid}} is looked up as a user
        // variable. The prune pattern defaults to the write pattern and keeps {{uuid}} as a
        // wildcard.
        String resolved = resolveStaticVars(initialPattern, false, variables);
        String prune = resolveStaticVars(NStringUtils.firstNonNull(initialPrunePattern,initialPattern), true, variables);
        // Validation happens before any field is assigned. A failing pattern therefore leaves the
        // helper unbuilt, and every later rebuild() retries and throws again.
        checkValid(resolved, false);
        checkValid(prune, true);
        this.resolvedPattern = resolved;
        this.prunePattern = prune;
        // Example: setMaxFiles(0) ends up as -1 here, disabling pruning. The rewritten value stays
        // in place after later invalidations.
        this.maxFiles=maxFiles>0?maxFiles:-1;
        // Wrapped so that a null supplier, or one that returns null, falls back to Instant.now().
        this.nowResolver = new SafeInstantSupplier(initialNowResolver);
    }

    /**
     * Sets the supplier used to resolve "now".
     */
    public NPathPatternRollHelper setNowResolver(Supplier<Instant> nowResolver) {
        this.initialNowResolver = nowResolver;
        invalidate();
        return this;
    }

    /**
     * Each setter calls invalidate(), so a change takes effect at the next rebuild(), which the
     * public operations trigger themselves.
     */
    public NPathPatternRollHelper setMaxFiles(int maxFiles) {
        this.maxFiles = maxFiles;
        invalidate();
        return this;
    }

    public NPathPatternRollHelper setVariables(Map<String,Object> variables) {
        // The map is read through a method reference at lookup time, so later changes to the same
        // map are seen by future builds.
        this.variables = variables==null?null:variables::get;
        invalidate();
        return this;
    }

    public NPathPatternRollHelper setVariables(Function<String,Object> variables) {
        this.variables = variables;
        invalidate();
        return this;
    }


    /**
     * Converts a DateTimeFormatter layout into a regex by replacing each run of one repeated
     * letter with that many digits and quoting every other character. Example: yyyyMMdd-HHmmss
     * becomes \d{4}\d{2}\d{2}\Q-\E\d{2}\d{2}\d{2}.
     */
    private static String formatPatternToRegex(String format) {
        StringBuilder re = new StringBuilder();
        int i = 0;
        while (i < format.length()) {
            char c = format.charAt(i);
            if (Character.isLetter(c)) {
                int j = i;
                while (j < format.length() && format.charAt(j) == c) {
                    j++;
                }
                int count = j - i;
                re.append("\\d{").append(count).append('}');
                i = j;
            } else {
                re.append(Pattern.quote(String.valueOf(c)));
                i++;
            }
        }
        return re.toString();
    }

    /**
     * Joins the per-layout regexes as alternatives inside the named group t, and distinct() drops
     * identical alternatives. The result checks only the digit shape, not valid ranges:
     * 99999999-999999 matches, then fails to parse, and falls back to last-modified ordering.
     */
    private static String buildTimestampRegex() {
        String union = FORMAT_PATTERNS.stream()
                .map(NPathPatternRollHelper::formatPatternToRegex)
                .distinct()
                .collect(Collectors.joining("|"));
        return "(?<t>" + union + ")";
    }

    /**
     * Null until the first rebuild(), and null again after any setter.
     */
    public String getResolvedPattern() {
        return resolvedPattern;
    }

    /**
     * Substitutes user variables through vars, which receives the untrimmed placeholder text. Time
     * tokens are never taken from vars, and the later checkValid passes only if one is still
     * present. In partial mode uuid is also left for the wildcard; otherwise it is looked up like
     * any variable. A null vars function or a null value yields null for that placeholder.
     */
    private static String resolveStaticVars(String pattern, boolean partial, Function<String,Object> vars) {
        return JvmOnStringUtils.replaceBraces2PlaceHolders(pattern, (str)->{
            String s = str.trim().toLowerCase();
            switch (s) {
                case "datetime":
                case "date_time":
                case "timestamp":
                case "timestampsafe":
                case "timestamp_safe":
                case "date": {
                    return null;
                }
                case "uuid": {
                    if(partial){
                        return null;
                    }
                    break;
                }
            }
            Object ss = vars==null?null:vars.apply(str);
            if(ss==null){
                return null;
            }
            return ss.toString();
        });
    }

    private Pattern buildNamePattern() {
        String nameTemplate = new File(this.resolvedPattern).getName();
        String regex = Pattern.quote(nameTemplate);
        for (Map.Entry<String, String> e : WILDCARD_TOKENS.entrySet()) {
            regex = regex.replace(tokenOf(e.getKey()), "\\E" + e.getValue() + "\\Q");
        }
        return Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
    }

    /**
     * Builds the prune regex from the file-name part only; the directory comes from
     * getParentFile(). The name is quoted as a literal, and each known token closes the quote,
     * inserts its regex and reopens it. Example: app-{{timestamp}}.log yields
     * \Qapp-\E(?<t>...)\Q.log\E, matched case-insensitively.
     */
    private Pattern buildPruneNamePattern() {
        String nameTemplate = new File(this.prunePattern).getName();
        String regex = Pattern.quote(nameTemplate);
        // A one-element array so the lambda can update it. Java regex rejects a group name defined
        // twice, so only the first time token keeps the name t and later ones become
        // non-capturing.
        boolean[] timeGroupUsed = {false};
        String ss = JvmOnStringUtils.replaceBraces2PlaceHolders(regex, (str)-> {
            String x = WILDCARD_TOKENS.get(str.trim().toUpperCase());
            if(x!=null){
                if(x.startsWith("(?<t>")){
                    if(timeGroupUsed[0]){
                        x = "(?:" + x.substring("(?<t>".length());
                    }
                    timeGroupUsed[0]=true;
                }
                return  "\\E" + x + "\\Q";
            }
            return null;
        });
        return Pattern.compile(ss, Pattern.CASE_INSENSITIVE);
    }


    /**
     * Deletes timestamped files beyond retention, keeping the most recent {@code maxFiles}.
     */
    public NPathPatternRollHelper prune() {
        rebuild();
        // The -1 written by build() turns retention off entirely.
        if (maxFiles < 0) {
            return this;
        }
        NPath dir = getParentFile();
        Pattern nameRegex = this.buildPruneNamePattern();

        class NPathAndTime {
            NPath path;
            Instant time;
            Instant lastModified;
        }
        List<NPathAndTime> candidates = new ArrayList<>();
        for (NPath f : dir.list()) {
            Matcher m = nameRegex.matcher (f.getName());
            // Regular files and directories both count toward retention; other entries are skipped
            // even when their names match.
            if (m.matches() && (f.isRegularFile() || f.isDirectory())) {
                // Group t always exists, because checkValid required a time token and the first
                // one keeps that name.
                String t = m.group("t");
                NPathAndTime pt = new NPathAndTime();
                pt.path = f;
                // Null when no layout parses the captured text, for example a {{date}} match.
                pt.time = parseDateTimeBestEffort(t);
                pt.lastModified = f.getLastModifiedInstant();
                candidates.add(pt);
            }
        }
        // Nothing to delete while the count is within the limit, so sorting is skipped.
        if (candidates.size() <= maxFiles) {
            return this;
        }
        candidates.sort(new Comparator<NPathAndTime>() {
            @Override
            public int compare(NPathAndTime o1, NPathAndTime o2) {
                // The time parsed from the name takes precedence, and last-modified is only the
                // fallback. Ordering is ascending, so the oldest entries come first.
                Instant t1 = NUtils.firstNonNull(o1.time, o1.lastModified);
                Instant t2 = NUtils.firstNonNull(o2.time, o2.lastModified);
                return t1.compareTo(t2);
            }
        });
        // Example: with maxFiles 5 and 7 matching entries, toDelete is 2 and the two earliest
        // entries are removed.
        int toDelete = candidates.size() - maxFiles;
        for (int i = 0; i < toDelete; i++) {
            NPathAndTime p = candidates.get(i);
            NPath p2 = p.path;
            // Directories are removed together with their contents. An entry that has stopped
            // being either kind since it was listed is left alone.
            if (p2.isDirectory()) {
                p2.deleteTree();
            } else if (p2.isRegularFile()) {
                p2.delete();
            }
        }
        return this;
    }

    /**
     * Tries each formatter in FORMAT_PATTERNS order and returns the first successful parse,
     * interpreted in the system default zone. Returns null when every layout fails.
     */
    private static Instant parseDateTimeBestEffort(String str) {
        for (DateTimeFormatter f : FORMATTERS) {
            try {
                LocalDateTime ldt = LocalDateTime.parse(str, f);
                return ldt.atZone(ZoneId.systemDefault()).toInstant();
            } catch (DateTimeParseException ignored) {
                // try next
            }
        }
        return null;
    }

    private LocalDateTime localDateTimeNow() {
        Instant n = nowResolver.get();
        return LocalDateTime.ofInstant(n, ZoneId.systemDefault());
    }

    /**
     * Uses the absolute parent of the resolved pattern and falls back to the current directory
     * when there is no parent.
     */
    public NPath getParentFile() {
        rebuild();
        NPath file = NPath.of(resolvedPattern);
        NPath dir = file.toAbsolute().getParent();
        if (dir == null) {
            dir = NPath.of(".");
        }
        return dir;
    }

    /**
     * Fills the time placeholders with the current local time: date as yyyyMMdd and every
     * timestamp alias as yyyyMMdd-HHmmss. Each placeholder reads the clock separately. Two calls
     * within the same second produce the same path.
     */
    public NPath prepareNewFile() {
        rebuild();
        String jj = JvmOnStringUtils.replaceBraces2PlaceHolders(resolvedPattern, (str)-> {
            String s = str.trim().toLowerCase();
            switch (s) {
                case "date": {
                    return localDateTimeNow().format(DATE_FMT);
                }
                case "datetime":
                case "date_time":
                case "timestamp":
                case "timestampsafe":
                case "timestamp_safe": {
                    return localDateTimeNow().format(TIMESTAMP_FMT);
                }
            }
            return null;
        });
        return NPath.of(jj);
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
     * Delegates to the configured supplier when one is present and returns a non-null value;
     * otherwise uses the system clock.
     */
    private static class SafeInstantSupplier implements Supplier<Instant> {
        private final Supplier<Instant> nowResolver;

        public SafeInstantSupplier(Supplier<Instant> nowResolver) {
            this.nowResolver = nowResolver;
        }

        @Override
        public Instant get() {
            if(nowResolver!=null){
                Instant n = nowResolver.get();
                if(n!=null){
                    return n;
                }
            }
            return Instant.now();
        }
    }
}
