/*
 * Supplies a log-file data source. parse builds a config from a tuple element, acceptRequirement
 * can add file paths and patterns to it, and visit uses it. visit resolves the file patterns into
 * files ordered newest-modified first, and visitPath reads each file backwards, matching lines
 * against named-group regexes, applying transforms and computing each entry's age. Matching rows
 * are grouped by the group variables, aggregated per value variable, and published as min, max,
 * count and avg primitives to the run context's visitor. The scan stops at the first timed entry
 * older than the period window.
 */
package net.obnevex.jvmon.extension;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;

import net.obnevex.jvmon.api.commands.dump.JvmOnSourceRequiredSource;
import net.obnevex.jvmon.api.event.JvmOnParam;
import net.obnevex.jvmon.api.extension.source.JvmOnSource;
import net.obnevex.jvmon.api.extension.source.JvmOnSourceConfig;
import net.obnevex.jvmon.api.extension.source.JvmOnSourceRunContext;
import net.obnevex.jvmon.api.util.JvmOnIterateOp;
import net.obnevex.jvmon.api.util.JvmOnTsonUtils;
import net.obnevex.jvmon.api.visitor.NamePathVisitor;
import net.obnevex.jvmon.util.JvmOnStringUtils;
import net.obnevex.jvmon.util.PatternAndVars;
import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.elem.NListContainerElement;
import net.obnevex.nuts.elem.NTupleElement;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NAssert;
import net.obnevex.nuts.util.NBlankable;
import net.obnevex.nuts.util.NIterator;
import net.obnevex.nuts.util.NLiteral;
import net.obnevex.nuts.util.NNameFormat;
import net.obnevex.nuts.util.NStream;
import net.obnevex.nuts.util.NStringUtils;

public class JvmOnSourceLogFile implements JvmOnSource {

    /**
     * The single source name this extension answers to in configuration.
     */
    @Override
    public String[] names() {
        return new String[]{"logfile"};
    }

    /**
     * Each setting accepts the listed aliases, and periodWindow takes an optional unit suffix that
     * is converted to whole seconds. "ms" is tested before "s" because it also ends with "s"; the
     * other way round, "1500ms" would leave "1500m", which does not parse. Examples: "5mn" gives
     * 300, "2h" gives 7200, "1500ms" gives 1 by integer division, and "90" gives 90.
     */
    @Override
    public JvmOnSourceConfig parse(NElement element) {
        NListContainerElement container = element.asListContainer().get();
        JvmOnSourceLogFileConfig c = new JvmOnSourceLogFileConfig();
        c.name = JvmOnTsonUtils.stringArg(container, "name").orNull();
        c.files = JvmOnTsonUtils.stringArrayArg(container, "paths", "files", "path", "file");
        c.patterns = JvmOnTsonUtils.stringArrayArg(container, "patterns", "pattern");
        c.groupVarNames = JvmOnTsonUtils.stringArrayArg(container, "groupVarNames", "groupVarName");
        c.timeVarName = JvmOnTsonUtils.stringArg(container, "timeVarName").orNull();
        c.valueVarNames = JvmOnTsonUtils.stringArrayArg(container, "valueVarNames", "valueVarName");
        c.timeVarNameFormats = JvmOnTsonUtils.stringArrayArg(container, "timeVarNameFormats", "timeVarNameFormat");
        c.enabled = JvmOnTsonUtils.booleanArg(container, "enabled").orNull();
        c.transforms = JvmOnTsonUtils.elemArrayArg(container, "transforms", "transform");
        // A blank or absent periodWindow leaves periodWindowInSeconds untouched; visitPath applies
        // the window only when that value is positive.
        String s = JvmOnTsonUtils.stringArg(container, "periodWindow").orNull();
        if (!NBlankable.isBlank(s)) {
            if (s.endsWith("mn")) {
                c.periodWindowInSeconds = NLiteral.of(s.substring(0, s.length() - 2).trim()).asLong().get() * 60;
            } else if (s.endsWith("ms")) {
                c.periodWindowInSeconds = NLiteral.of(s.substring(0, s.length() - 2).trim()).asLong().get() / 1000;
            } else if (s.endsWith("s")) {
                c.periodWindowInSeconds = NLiteral.of(s.substring(0, s.length() - 1).trim()).asLong().get() * 1;
            } else if (s.endsWith("h")) {
                c.periodWindowInSeconds = NLiteral.of(s.substring(0, s.length() - 1).trim()).asLong().get() * (60 * 60);
            } else if (s.endsWith("d")) {
                c.periodWindowInSeconds = NLiteral.of(s.substring(0, s.length() - 1).trim()).asLong().get() * (60 * 60 * 24);
            } else {
                c.periodWindowInSeconds = NLiteral.of(s.trim()).asLong().get();
            }
        }
        return c;
    }

    @Override
    public Class<? extends JvmOnSourceConfig>[] configTypes() {
        return new Class[]{JvmOnSourceLogFileConfig.class};
    }

    /**
     * Merges the required source's arguments into both the file list and the pattern list of a
     * log-file config and reports acceptance; any other config type is refused and left unchanged.
     */
    @Override
    public boolean acceptRequirement(JvmOnSourceConfig source, JvmOnSourceRequiredSource requiredSource) {
        if (source instanceof JvmOnSourceLogFileConfig) {
            JvmOnSourceLogFileConfig c = (JvmOnSourceLogFileConfig) source;
            c.files = JvmOnStringUtils.appendStringArray(c.files, requiredSource.getArgs(), true);
            c.patterns = JvmOnStringUtils.appendStringArray(c.patterns, requiredSource.getArgs(), true);
            return true;
        }
        return false;
    }

    /**
     * The result of reading one file; shouldStop tells visit not to open any further files.
     */
    public static class Rows {
        List<Row> rows = new ArrayList<>();
        boolean shouldStop = false;
    }

    /**
     * One matched entry. info holds the captured and added variables, time is the parsed entry
     * time or null, and timePeriodSeconds is its age in seconds, or -1 when no age was computed.
     */
    public static class Row {
        Map<String, String> info;
        Instant time;
        long timePeriodSeconds;
    }

    /**
     * Reads one file and returns its matching rows. Without patterns every file would yield
     * nothing, so shouldStop ends the whole scan. A path that is not a regular file skips only
     * that file, leaving shouldStop false.
     */
    public Rows visitPath(NPath path, JvmOnSourceLogFileConfig configSource) {
        if (configSource.patterns == null) {
            Rows r = new Rows();
            r.shouldStop = true;
            return r;
        }
        PatternAndVars[] vars = Arrays.stream(configSource.patterns).map(PatternAndVars::new).toArray(PatternAndVars[]::new);
        if (vars.length == 0) {
            Rows r = new Rows();
            r.shouldStop = true;
            return r;
        }
        if (!path.isRegularFile()) {
            Rows r = new Rows();
            r.shouldStop = false;
            return r;
        }
        Rows r = new Rows();
        // lines are read from the end of the file so the newest entries come first
        try (NStream<String> st = path.reversedLines()) {
            NIterator<String> it = st.iterator();

            boolean endFile = false;
            long visitedMaxWindow = 0;
            while (!endFile && it.hasNext()) {
                String line = it.next();
                // Every pattern is tried on the line, so a line matching two patterns yields two
                // rows.
                for (PatternAndVars var : vars) {
                    Map<String, String> m = readLine(line, var);
                    if (m != null) {
                        // Transforms run in their configured order, each receiving the map
                        // returned by the previous one.
                        if (configSource.transforms != null && configSource.transforms.length > 0) {
                            for (NElement transform : configSource.transforms) {
                                m = doApplyTransform(m, transform);
                            }
                        }
                        // The file variables are added after the transforms and overwrite any
                        // captured group of the same name.
                        m.put("fileName", path.name());
                        m.put("filePath", path.toString());
                        m.put("fileModificationTime", path.lastModifiedInstant().toString());
                        Instant u = null;
                        // The time variable is first parsed as an instant literal. If that fails,
                        // each non-blank SimpleDateFormat pattern is tried in order, ignoring
                        // parse errors, and the first one that parses wins. If nothing parses, the
                        // entry keeps a null time.
                        if (!NBlankable.isBlank(configSource.timeVarName)) {
                            String s = m.get(configSource.timeVarName);
                            u = NLiteral.of(s).asInstant().orNull();
                            if (u == null && configSource.timeVarNameFormats != null) {
                                for (String sdf : configSource.timeVarNameFormats) {
                                    if (!NBlankable.isBlank(sdf)) {
                                        try {
                                            u = new SimpleDateFormat(sdf).parse(s).toInstant();
                                            break;
                                        } catch (Exception ex) {
                                        }
                                    }
                                }

                            }
                        }
                        long timePeriodSeconds = -1;
                        // Age is computed only when a window is set and a time was found, so
                        // untimed lines never stop the scan.
                        if (configSource.periodWindowInSeconds > 0) {
                            if (u != null) {
                                // Age is in whole seconds, truncated: an entry logged 90.7 seconds
                                // ago gives 90. Lines arrive newest first, so the first entry
                                // older than the window ends this file and, through shouldStop,
                                // the remaining files. The break leaves the pattern loop without
                                // recording that entry.
                                long seconds = Duration.between(u, Instant.now()).toMillis() / 1000;
                                timePeriodSeconds = seconds;
                                if (seconds > configSource.periodWindowInSeconds) {
                                    r.shouldStop = true;
                                    break;
                                }
                                visitedMaxWindow = Math.max(visitedMaxWindow, seconds);
                            }
                        }
                        Row e = new Row();
                        e.info = m;
                        e.timePeriodSeconds = timePeriodSeconds;
                        e.info.put("time", u == null ? "" : u.toString());
                        e.info.put("timePeriodSeconds", String.valueOf(timePeriodSeconds));
                        e.time = u;
                        r.rows.add(e);
                    }
                }
                endFile = r.shouldStop;
            }
        }
        return r;
    }

    /**
     * Applies one transform, given as a named tuple whose name is normalised to variable-name
     * form; any other name or element shape is rejected through NAssert. Both transforms read from
     * the incoming map and write into a copy, so the caller's map is not modified.
     */
    private Map<String, String> doApplyTransform(Map<String, String> m, NElement transform) {
        if (transform.isNamedTuple()) {
            NTupleElement uplet = transform.asTuple().get();
            switch (NNameFormat.VAR_NAME.format(uplet.name().get())) {
                case "zipUuid": {
                    // Matches a whole UUID in the canonical 8-4-4-4-12 hex form, with version
                    // digit 1 to 5 and variant digit 8, 9, a or b. The lookarounds stop it from
                    // matching inside a longer token of letters, digits or hyphens.
                    final String PATTERN_UUID_WHOLE = "(?<![a-zA-Z0-9-])([a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[1-5][a-fA-F0-9]{3}-[89abAB][a-fA-F0-9]{3}-[a-fA-F0-9]{12})(?![a-zA-Z0-9-])";
                    NAssert.requireTrue(uplet.params().size() >= 1, () -> NMsg.ofC("zipUuid requires at least one argument"));
                    Map<String, String> m2 = new HashMap<>(m);
                    String as = null;
                    // Parameters are handled in order, and as is read as the loop reaches it, so
                    // an as pair affects only the variable names listed after it; earlier names
                    // get "...". With msg "id 123e4567-e89b-12d3-a456-426614174000 done" and
                    // params (as: "<id>", msg), msg becomes "id <id> done".
                    for (NElement param : uplet.params()) {
                        if (param.isNamedPair(n -> NNameFormat.equalsIgnoreFormat(n, "as"))) {
                            as = param.asPair().get().value().asStringValue().get();
                        } else {
                            NAssert.requireTrue(param.isAnyString(), () -> NMsg.ofC("%s in zipUuid should be a valid var name"));
                            String s = param.asStringValue().get();
                            String s2 = m.get(s);
                            if (s2 != null) {
                                // quoteReplacement makes $ and backslash in the as text literal
                                // instead of group references.
                                s2 = s2.replaceAll(PATTERN_UUID_WHOLE, Matcher.quoteReplacement(NStringUtils.firstNonNull(as, "...")));
                                m2.put(s, s2);
                            }
                        }
                    }
                    return m2;
                }
                // Works like zipUuid, except that a non-blank lookup regex replaces the UUID
                // pattern; lookup, like as, affects only the variable names listed after it.
                case "zipString": {
                    final String PATTERN_UUID_WHOLE = "(?<![a-zA-Z0-9-])([a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[1-5][a-fA-F0-9]{3}-[89abAB][a-fA-F0-9]{3}-[a-fA-F0-9]{12})(?![a-zA-Z0-9-])";
                    NAssert.requireTrue(uplet.params().size() >= 1, () -> NMsg.ofC("zipUuid requires at least one argument"));
                    Map<String, String> m2 = new HashMap<>(m);
                    String as = null;
                    String lookup = null;
                    for (NElement param : uplet.params()) {
                        if (param.isNamedPair(n -> NNameFormat.equalsIgnoreFormat(n, "as"))) {
                            as = param.asPair().get().value().asStringValue().get();
                        } else if (param.isNamedPair(n -> NNameFormat.equalsIgnoreFormat(n, "lookup"))) {
                            lookup = param.asPair().get().value().asStringValue().get();
                        } else {
                            NAssert.requireTrue(param.isAnyString(), () -> NMsg.ofC("%s in zipUuid should be a valid var name"));
                            String s = param.asStringValue().get();
                            String s2 = m.get(s);
                            if (s2 != null) {
                                s2 = s2.replaceAll(NStringUtils.firstNonBlank(lookup, PATTERN_UUID_WHOLE), Matcher.quoteReplacement(NStringUtils.firstNonNull(as, "...")));
                                m2.put(s, s2);
                            }
                        }
                    }
                    return m2;
                }
            }
            NAssert.requireTrue(false, () -> NMsg.ofC("unsupported transform %s", uplet.name().get()));
            return m;
        }
        NAssert.requireTrue(false, () -> NMsg.ofC("unsupported transform %s", transform));
        return m;
    }

    /**
     * Searches with find, so the pattern may match anywhere in the line, and returns null on no
     * match. Each listed variable gets its captured group, null if that group took no part in the
     * match. "line" holds the whole line and "expression" the matched text, unless the pattern
     * defines those names itself.
     */
    private Map<String, String> readLine(String line, PatternAndVars v) {
        Matcher m = v.matcher(line);
        if (m.find()) {
            Map<String, String> map = new HashMap<>();
            for (String name : v.names()) {
                map.put(name, m.group(name));
            }
            if (!v.names().contains("line")) {
                map.put("line", line);
            }
            if (!v.names().contains("expression")) {
                map.put("expression", m.group());
            }
            return map;
        }
        return null;
    }

    /**
     * Expands one path pattern. A pattern containing * is split at its last slash. The part before
     * names the directory to list, or the current directory if there is no slash. The part after
     * is a regular expression on file names, not a glob, so "logs/app.*\.log" keeps
     * logs/app-1.log. Without *, the pattern is returned only if it names an existing file.
     */
    public String[] resolveFiles(String pattern) {
        if (NBlankable.isBlank(pattern)) {
            return new String[0];
        }
        if (pattern.indexOf('*') >= 0) {
            int p = pattern.lastIndexOf("/");
            if (p < 0) {
                File[] files = new File(".").listFiles(new MyFileFilter(pattern));
                if (files.length == 0) {
                    return new String[0];
                }
                return Arrays.stream(files).map(File::getPath).toArray(String[]::new);
            } else {
                File[] files = new File(pattern.substring(0, p)).listFiles(new MyFileFilter(pattern.substring(p + 1)));
                if (files == null || files.length == 0) {
                    return new String[0];
                }
                return Arrays.stream(files).map(File::getPath).toArray(String[]::new);
            }
        } else if (new File(pattern).isFile()) {
            return new String[]{pattern};
        }
        return new String[0];
    }

    /**
     * Expands several patterns, drops duplicates while keeping first-seen order, and keeps only
     * existing files with a non-zero modification time.
     */
    public String[] resolveFiles(String... pattern) {
        Set<String> allFilePaths = new LinkedHashSet<>();
        for (String s : pattern) {
            if (!NBlankable.isBlank(s)) {
                for (String ss : resolveFiles(s)) {
                    allFilePaths.add(ss);
                }
            }
        }
        // most recently modified files first
        return allFilePaths.stream()
                .map(File::new)
                .filter(File::isFile)
                .filter(f -> f.lastModified() > 0)
                .sorted((f1, f2) -> Long.compare(f2.lastModified(), f1.lastModified()))
                .map(x -> x.getPath())
                .toArray(String[]::new);
    }

    /**
     * Files are visited newest first, and the loop stops after the first file whose rows set
     * shouldStop, so older files are not read once the window is exceeded. For every value
     * variable, each row's value and full info are registered with the KpiGroupValue found under
     * valueVarName, then under a KpiGroupKey built from the row and the group variable names.
     */
    @Override
    public JvmOnIterateOp visit(JvmOnSourceRunContext context) {
        JvmOnSourceLogFileConfig configSource = (JvmOnSourceLogFileConfig) context.sourceConfig();
        Map<String, Map<KpiGroupKey, KpiGroupValue>> groupKeyMap = new HashMap<>();

        for (String o : resolveFiles(configSource.files)) {
            if (!NBlankable.isBlank(o)) {
                NPath nPath = NPath.of(o);
                Rows rows = visitPath(nPath, configSource);
                for (Row row : rows.rows) {
                    KpiGroupKey groupKey = new KpiGroupKey(row, configSource.groupVarNames);
                    for (String valueVarName : configSource.valueVarNames) {
                        Map<KpiGroupKey, KpiGroupValue> groupKeyGroupValueMap = groupKeyMap.computeIfAbsent(valueVarName, k -> new HashMap<>());
                        groupKeyGroupValueMap.computeIfAbsent(groupKey, k -> new KpiGroupValue(k))
                                .register(row.info.get(valueVarName), row.info);
                    }
                }
                if (rows.shouldStop) {
                    break;
                }
            }
        }
        NamePathVisitor visitor = context.visitor();

        // Results are published under net.obnevex.jvmon.extensions.logfile.<name>, using "default"
        // when the name is blank.
        String name = NStringUtils.firstNonBlank(NStringUtils.trim(configSource.name), "default");
        // Published paths take the form <base>.<varName>.min, .max, .count and .avg, with the
        // group key's entries attached as named parameters. The minParams and maxParams entries,
        // filtered by readjust, go beneath min and max.
        JvmOnParam logbaseKey = JvmOnParam.parse("net.obnevex.jvmon.extensions.logfile").resolve(name);
        for (Map.Entry<String, Map<KpiGroupKey, KpiGroupValue>> e1 : groupKeyMap.entrySet()) {
            String varName = e1.getKey();
            JvmOnParam logbaseKeyByVarName = logbaseKey;
            for (Map.Entry<KpiGroupKey, KpiGroupValue> e2 : e1.getValue().entrySet()) {
                for (Map.Entry<String, String> e3 : e2.getKey().u.entrySet()) {
                    logbaseKeyByVarName = logbaseKeyByVarName.set(e3.getKey(), e3.getValue());
                }
                if (e2.getValue().min != null) {
                    visitor.visitPrimitive(logbaseKeyByVarName.resolve(varName).resolve("min"), e2.getValue().min(), false);
                    if (e2.getValue().minParams != null) {
                        for (Map.Entry<String, Object> ee : readjust(e2.getValue().minParams, configSource, varName).entrySet()) {
                            visitor.visitPrimitive(logbaseKeyByVarName.resolve(varName).resolve("min").resolve(ee.getKey()), ee.getValue(), false);
                        }
                    }
                }
                if (e2.getValue().max != null) {
                    visitor.visitPrimitive(logbaseKeyByVarName.resolve(varName).resolve("max"), e2.getValue().max(), false);
                    for (Map.Entry<String, Object> ee : readjust(e2.getValue().maxParams, configSource, varName).entrySet()) {
                        visitor.visitPrimitive(logbaseKeyByVarName.resolve(varName).resolve("max").resolve(ee.getKey()), ee.getValue(), false);
                    }
                }
                if (e2.getValue().count > 0) {
                    visitor.visitPrimitive(logbaseKeyByVarName.resolve(varName).resolve("count"), e2.getValue().count(), false);
                    visitor.visitPrimitive(logbaseKeyByVarName.resolve(varName).resolve("avg"), e2.getValue().avg(), false);
                }
            }
        }

        return JvmOnIterateOp.CONTINUE;
    }

    /**
     * Copies the extra parameters for publishing. It leaves out the group variables, which already
     * appear in the key, and the value variable itself; a null map gives an empty result.
     */
    private Map<String, Object> readjust(Map<String, String> aa, JvmOnSourceLogFileConfig configSource, String varName) {
        Map<String, Object> ret = new HashMap<>();
        if (aa != null) {
            for (Map.Entry<String, String> e : aa.entrySet()) {
                if ((configSource.groupVarNames != null && Arrays.asList(configSource.groupVarNames).contains(e.getKey())) || Objects.equals(varName, e.getKey())) {
                    continue;
                }
                ret.put(e.getKey(), e.getValue());
            }
        }
        return ret;
    }

    /**
     * Accepts regular files whose whole name matches the regex, because String.matches requires a
     * full match: "app.*" accepts app.log, but ".log" does not.
     */
    private static class MyFileFilter implements FileFilter {

        private final String pattern;

        public MyFileFilter(String pattern) {
            this.pattern = pattern;
        }

        @Override
        public boolean accept(File pathname) {
            if (pathname.isFile() && pathname.getName().matches(pattern)) {
                return true;
            }
            return false;
        }
    }

}
