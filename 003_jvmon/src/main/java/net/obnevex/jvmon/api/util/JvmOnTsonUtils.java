/*
 * Reads typed settings out of parsed element trees as Java strings, booleans, integers and arrays.
 * Each lookup first flattens a container into its parameters followed by its body children through
 * paramsAndBodyOf. It then scans that sequence and returns the first element that fits: either a
 * bare value of the right kind, or a key-value pair whose key matches one of the requested names
 * after lower kebab-case formatting. String results pass through elementString, which expands
 * ${env:NAME} references from the environment, and parseDefaultJvmOnSourceConfig applies these
 * lookups to fill the common fields of a source configuration.
 */
package net.obnevex.jvmon.api.util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.obnevex.jvmon.api.extension.source.JvmOnSourceConfig;
import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.elem.NListContainerElement;
import net.obnevex.nuts.elem.NParametrizedContainerElement;
import net.obnevex.nuts.util.NNameFormat;
import net.obnevex.nuts.util.NOptional;

public class JvmOnTsonUtils {

    /**
     * Converts one element to text. A missing or null element gives null, and strings, names and
     * flat expressions have environment references expanded. Numbers and booleans use their
     * textual form, and anything else falls back to toString without expansion.
     */
    public static String elementString(NElement e) {
        if (e == null || e.isNull()) {
            return null;
        }
        if (e.isAnyString() || e.isName()) {
            return resolveEnv(e.asStringValue().orNull());
        }
        if (e.isFlatExpression()) {
            // The rendered expression is trimmed before expansion, so surrounding whitespace does
            // not reach the result.
            return resolveEnv(e.toString().trim());
        }
        if (e.isNumber()) {
            return e.toString();
        }
        if (e.isBoolean()) {
            return String.valueOf(e.asBooleanValue().orNull());
        }
        return e.toString();
    }

    /**
     * Matches ${env:VAR_NAME}. VAR_NAME must start with a letter or underscore
     * and contain only letters, digits or underscores.
     */
    private static final Pattern ENV_VAR = Pattern.compile("\\$\\{env:([A-Za-z_][A-Za-z0-9_]*)}");

    /**
     * Replaces every occurrence of ${env:VAR_NAME} inside {@code value} with
     * the actual environment variable value. Uses {@link System#getenv}.
     *
     * @throws IllegalArgumentException if a referenced variable is not set
     */
    public static String resolveEnv(String value) {
        return resolveEnv(value, System::getenv);
    }

    /**
     * Same as {@link #resolveEnv(String)}, but looks variables up with
     * {@code env} instead of {@link System#getenv}.
     *
     * @throws IllegalArgumentException if a referenced variable is not set
     */
    public static String resolveEnv(String value, Function<String, String> env) {
        // Text without the ${env: marker, including null, is returned as is and skips the regex
        // scan. A reference that does not fit the pattern, such as one whose name starts with a
        // digit, stays in the text literally.
        if (value == null || !value.contains("${env:")) {
            return value;
        }
        Matcher m = ENV_VAR.matcher(value);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String name = m.group(1);
            String v = env.apply(name);
            // An unset variable aborts the whole resolution with IllegalArgumentException; no
            // partly expanded text is returned.
            if (v == null) {
                throw new IllegalArgumentException("environment variable " + name + " is not set");
            }
            m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(v));
        }
        // Copies the text after the last match, such as the ":8080" in the example above.
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Returns null for a missing or null element and a one-item array for a scalar. For an array
     * it returns one string per child and drops children that convert to null, so [a, null, b]
     * gives {"a", "b"}.
     */
    public static String[] elementStrings(NElement e) {
        if (e == null || e.isNull()) {
            return null;
        }
        if (e.isArray()) {
            List<String> all = new ArrayList<>();
            for (NElement child : e.toArray().get().children()) {
                String s = elementString(child);
                if (s != null) {
                    all.add(s);
                }
            }
            return all.toArray(new String[0]);
        }
        String s = elementString(e);
        return s == null ? null : new String[]{s};
    }

    /**
     * Parameters are placed before body children, so every lookup that takes the first match
     * prefers a value given as a parameter over one in the body. Either part may be absent, and is
     * then skipped.
     */
    public static NElement[] paramsAndBodyOf(NListContainerElement container) {
        List<NElement> all = new ArrayList<>();
        if (container instanceof NParametrizedContainerElement) {
            List<NElement> params = ((NParametrizedContainerElement) container).params().orNull();
            if (params != null) {
                all.addAll(params);
            }
        }
        List<NElement> children = container.children();
        if (children != null) {
            all.addAll(children);
        }
        return all.toArray(new NElement[0]);
    }

    /**
     * Only a list container is read; any other element leaves the target untouched. enabled is
     * always assigned, so it becomes null when no boolean is found and stays null until revalidate
     * defaults it. id and timeout keep their previous values unless a matching pair is present.
     */
    public static void parseDefaultJvmOnSourceConfig(NElement container, JvmOnSourceConfig to) {
            if(container.isListContainer()) {
                NListContainerElement list = (NListContainerElement) container.asListContainer().get();
                to.enabled = booleanArg(list, "enabled").orNull();
                String id = namedStringArg(list, "id");
                if(id!=null){
                    to.id=id;
                }
                String timeout = namedStringArg(list, "timeout");
                if(timeout!=null){
                    to.timeout=timeout;
                }
            }
    }

    /**
     * Looks only at key-value pairs and returns the value of the first pair whose key matches any
     * given name. Pairs whose key has no string value are skipped, and null comes back when
     * nothing matches.
     */
    public static String namedStringArg(NListContainerElement container, String... names) {
        for (NElement arg : paramsAndBodyOf(container)) {
            if (arg.isSimplePair()) {
                String key = arg.asPair().get().key().asStringValue().orNull();
                if (key != null) {
                    // The key and each candidate name go through the same lower kebab-case
                    // formatter, so two spellings match whenever they format to the same text.
                    String k = NNameFormat.LOWER_KEBAB_CASE.format(key);
                    for (String name : names) {
                        String n = NNameFormat.LOWER_KEBAB_CASE.format(name);
                        if (n.equals(k)) {
                            return elementString(arg.asPair().get().value());
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * A bare boolean, or a bare string or name equal to true or false ignoring case, is returned
     * as soon as it is seen, even ahead of a matching pair later on. For example, (false, enabled:
     * true) asked for enabled gives false. Strings with other text are passed over, and with no
     * match the result is an empty optional named after the first name.
     */
    public static NOptional<Boolean> booleanArg(NListContainerElement container, String... names) {
        for (NElement arg : paramsAndBodyOf(container)) {
            if (arg.isBoolean()) {
                return arg.asBooleanValue();
            }
            if (arg.isAnyString() || arg.isName()) {
                String s = elementString(arg);
                if (("true".equalsIgnoreCase(s)) || ("false".equalsIgnoreCase(s))) {
                    return NOptional.of(Boolean.valueOf(s));
                }
            }else if (arg.isSimplePair()) {
                String key = arg.asPair().get().key().asStringValue().get();
                String k = NNameFormat.LOWER_KEBAB_CASE.format(key);
                for (String name : names) {
                    String n = NNameFormat.LOWER_KEBAB_CASE.format(name);
                    if (n.equals(k)) {
                        // The value of the first matching pair is converted as is, and the scan
                        // stops there even if that value is not a boolean.
                        return arg.asPair().get().value().asBooleanValue();
                    }
                }
            }
        }
        return NOptional.ofNamedEmpty(names[0]);
    }

    /**
     * The first bare string, name, number or flat expression wins by position, ahead of any named
     * pair. For example, ("x", name: "y") asked for name gives "x". Matching pair values also go
     * through elementString, so environment references are expanded.
     */
    public static NOptional<String> stringArg(NListContainerElement container, String... names) {
        for (NElement arg : paramsAndBodyOf(container)) {
            if (arg.isAnyString() || arg.isName() || arg.isNumber() || arg.isFlatExpression()) {
                return NOptional.of(elementString(arg));
            }
            if (arg.isSimplePair()) {
                String key = arg.asPair().get().key().asStringValue().get();
                String k = NNameFormat.LOWER_KEBAB_CASE.format(key);
                for (String name : names) {
                    String n = NNameFormat.LOWER_KEBAB_CASE.format(name);
                    if (n.equals(k)) {
                        return NOptional.of(elementString(arg.asPair().get().value()));
                    }
                }
            }
        }
        return NOptional.ofNamedEmpty(names[0]);
    }

    /**
     * Bare numbers, strings and names all return at once through asIntValue, so the first such
     * element decides the result even when it does not read as an integer. Only after those does
     * the first pair with a matching key get converted.
     */
    public static NOptional<Integer> intArg(NListContainerElement container, String... names) {
        for (NElement arg : paramsAndBodyOf(container)) {
            if (arg.isNumber()) {
                return arg.asIntValue();
            }
            if (arg.isAnyString()) {
                return arg.asIntValue();
            }
            if (arg.isName()) {
                return arg.asIntValue();
            }
            if (arg.isSimplePair()) {
                String key = arg.asPair().get().key().asStringValue().get();
                String k = NNameFormat.LOWER_KEBAB_CASE.format(key);
                for (String name : names) {
                    String n = NNameFormat.LOWER_KEBAB_CASE.format(name);
                    if (n.equals(k)) {
                        return arg.asPair().get().value().asIntValue();
                    }
                }
            }
        }
        return NOptional.ofNamedEmpty(names[0]);
    }

    /**
     * Works like stringArg but also accepts a bare array and builds its result with
     * elementStrings. It returns null when no element fits, and also when a matching pair holds
     * null.
     */
    public static String[] stringArrayArg(NListContainerElement fct, String... names) {
        for (NElement arg : paramsAndBodyOf(fct)) {
            if (arg.isAnyString() || arg.isName() || arg.isNumber() || arg.isFlatExpression() || arg.isArray()) {
                return elementStrings(arg);
            }
            if (arg.isSimplePair()) {
                String key = arg.asPair().get().key().asStringValue().get();
                String k = NNameFormat.LOWER_KEBAB_CASE.format(key);
                for (String name : names) {
                    String n = NNameFormat.LOWER_KEBAB_CASE.format(name);
                    if (n.equals(k)) {
                        return elementStrings(arg.asPair().get().value());
                    }
                }
            }
        }
        return null;
    }

    /**
     * Only named pairs count here, and the results keep cases apart. null means no matching key
     * and an empty array means the key was given null. A scalar value comes back wrapped in a
     * one-element array, and an array value is unpacked to its children.
     */
    public static NElement[] elemArrayArg(NListContainerElement fct, String... names) {
        for (NElement arg : paramsAndBodyOf(fct)) {
            if (arg.isSimplePair()) {
                String key = arg.asPair().get().key().asStringValue().get();
                String k = NNameFormat.LOWER_KEBAB_CASE.format(key);
                for (String name : names) {
                    String n = NNameFormat.LOWER_KEBAB_CASE.format(name);
                    if (n.equals(k)) {
                        NElement v = arg.asPair().get().value();
                        if (v.isArray()) {
                            return v.toArray().get().children().stream().toArray(NElement[]::new);
                        }
                        if (v.isNull()) {
                            return new NElement[0];
                        }
                        return new NElement[]{v};
                    }
                }
            }
        }
        return null;
    }
}
