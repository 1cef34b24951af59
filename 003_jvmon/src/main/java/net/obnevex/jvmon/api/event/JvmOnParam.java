/*
 * Parses, builds, matches and renders dotted parameter paths made of Items, where each Item is a
 * domain name with optional sorted key/value vars and an optional String or Integer suffix. parse
 * rewrites '=' to ':', reads the text as a TSON element and passes it to createNamePath, which
 * turns names, quoted strings, named tuples, named arrays, flat dot expressions and
 * ObjectName-style pairs into Items; of and resolve chain such paths together. Instances are not
 * modified after construction apart from a lazily cached string, so set, suffix, resolve and
 * getParent return new paths and hash codes are computed once. matches and matchesAndGrabVars
 * compare a concrete path against a pattern path segment by segment and collect named regex groups
 * into a caller map. toElement and toPrometheusKey render a path back to an element or to a
 * Prometheus metric key with labels.
 */
package net.obnevex.jvmon.api.event;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.obnevex.jvmon.api.util.PatternHelper;
import net.obnevex.jvmon.util.JvmOnStringUtils;
import net.obnevex.jvmon.util.PatternUtils;
import net.obnevex.nuts.elem.NArrayElementBuilder;
import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.elem.NElementReader;
import net.obnevex.nuts.elem.NFlatExprElement;
import net.obnevex.nuts.elem.NListContainerElement;
import net.obnevex.nuts.elem.NNamedElement;
import net.obnevex.nuts.elem.NOperatorSymbol;
import net.obnevex.nuts.elem.NPairElement;
import net.obnevex.nuts.elem.NParametrizedContainerElement;
import net.obnevex.nuts.elem.NStringElement;
import net.obnevex.nuts.elem.NToElement;
import net.obnevex.nuts.elem.NTupleElement;
import net.obnevex.nuts.elem.NTupleElementBuilder;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NBlankable;
import net.obnevex.nuts.util.NIllegalArgumentException;
import net.obnevex.nuts.util.NStringLiteralFormat;
import net.obnevex.nuts.util.NStringUtils;

public class JvmOnParam implements NToElement {

    /**
     * Shared path with no items: length 0, toElement gives a null element and toString gives an
     * empty string.
     */
    public static JvmOnParam EMPTY = new JvmOnParam();
    /**
     * Items in path order, first segment first; kept as an unmodifiable copy so no caller can
     * change a built path.
     */
    private final List<Item> values;
    /**
     * Computed once in the constructor, which is possible because values never changes afterwards.
     */
    private final int cachedHashCode;
    /**
     * Filled on the first toString call and reused after that.
     */
    private String cachedString;

    public JvmOnParam() {
        this(new Item[0]);
    }

    /**
     * Each string is parsed on its own and appended left to right through resolve, so of("a.b",
     * "c") gives the items of "a.b" followed by c; passing no strings leaves curr null and throws.
     */
    public static JvmOnParam of(String... values) {
        JvmOnParam curr = null;
        for (String s : values) {
            JvmOnParam p = parse(s);
            if (curr == null) {
                curr = p;
            } else {
                curr = curr.resolve(p);
            }
        }
        if (curr == null) {
            throw new IllegalArgumentException("Empty path");
        }
        return curr;
    }

    /**
     * The array is copied into a new list, so later writes to the caller's array do not reach the
     * path. Arrays.hashCode uses the same formula as List.hashCode, so the cached value equals
     * values.hashCode() and stays consistent with equals.
     */
    public JvmOnParam(Item... values) {
        this.values = Collections.unmodifiableList(new ArrayList<>(Arrays.asList(values)));
        cachedHashCode = Arrays.hashCode(values);
    }

    @Override
    public NElement toElement() {
        // An empty path has no element of its own, so it renders as null.
        if (values.size() == 0) {
            return NElement.ofNull();
        }
        if (values.size() == 1) {
            return values.get(0).toElement();
        }
        // Builds a left-nested chain: for [a, b, c] the result is DOT(DOT(a, b), c).
        NElement e = values.get(0).toElement();
        for (int i = 1; i < values.size(); i++) {
            e = NElement.ofBinaryInfixOperator(
                    NOperatorSymbol.DOT,
                    e,
                    values.get(i).toElement()
            );
        }
        return e;
    }

    /**
     * An empty path has no parent and gives null; a single item gives the empty path; otherwise
     * the last item is dropped, so [a, b, c] gives [a, b].
     */
    public JvmOnParam getParent() {
        if (values.size() == 0) {
            return null;
        }
        if (values.size() == 1) {
            return new JvmOnParam();
        }
        return new JvmOnParam(
                values.subList(0, values.size() - 1).toArray(new Item[0])
        );
    }

    public int length() {
        return values.size();
    }

    /**
     * Returns the last Item, typed as Object; getLastString turns it into the Item's element text,
     * which includes vars and suffix and not only the domain.
     */
    public Object getLastElement() {
        if (values.size() == 0) {
            return null;
        }
        return values.get(values.size() - 1);
    }

    public String getLastString() {
        Object e = getLastElement();
        if (e == null) {
            return null;
        }
        return String.valueOf(e);
    }

    public Item get(int index) {
        return values.get(index);
    }

    /**
     * Uses Item.toString, so an item b with var x=1 gives its tuple text rather than just "b".
     */
    public String getString(int index) {
        return String.valueOf(values.get(index));
    }

    /**
     * A blank string returns this path unchanged without parsing anything.
     */
    public JvmOnParam resolve(String o) {
        if (NBlankable.isBlank(o)) {
            return this;
        }
        return resolve(parse(o));
    }

    /**
     * Plain concatenation that builds a new path and changes neither operand: [a, b] resolved with
     * [c] gives [a, b, c].
     */
    public JvmOnParam resolve(JvmOnParam o) {
        ArrayList<Item> a = new ArrayList<>(values.size() + o.length());
        for (Item value : values) {
            a.add(value);
        }
        for (Item value : o.values) {
            a.add(value);
        }
        return new JvmOnParam(a.toArray(new Item[0]));
    }

    /**
     * Entries are applied one after another in the map's iteration order, all to the last item; a
     * null map returns this path unchanged.
     */
    public JvmOnParam setAll(Map<String, String> all) {
        JvmOnParam z = this;
        if (all != null) {
            for (Map.Entry<String, String> stringStringEntry : all.entrySet()) {
                z = z.set(stringStringEntry.getKey(), stringStringEntry.getValue());
            }
        }
        return z;
    }

    /**
     * Only the last item gets the var, and an existing key is overwritten. An empty path has no
     * item to hold the var, so it throws.
     */
    public JvmOnParam set(String name, String value) {
        Item[] c = values.toArray(new Item[0]);
        if (c.length == 0) {
            throw new IllegalArgumentException("cannot set a variable on an empty path");
        } else {
            c[c.length - 1] = c[c.length - 1].set(name, value);
            return new JvmOnParam(c);
        }
    }

    /**
     * Replaces the last item's suffix. A blank string clears the suffix, because the Item
     * constructor strips it to null.
     */
    public JvmOnParam suffix(String o) {
        Item[] c = values.toArray(new Item[0]);
        if (c.length == 0) {
            throw new IllegalArgumentException("cannot append a suffix to an empty path");
        } else {
            c[c.length - 1] = c[c.length - 1].suffix(o);
            return new JvmOnParam(c);
        }
    }

    public JvmOnParam suffix(int o) {
        Item[] c = values.toArray(new Item[0]);
        if (c.length == 0) {
            throw new IllegalArgumentException("cannot append a suffix to an empty path");
        } else {
            c[c.length - 1] = c[c.length - 1].suffix(o);
            return new JvmOnParam(c);
        }
    }

    /**
     * The long is turned into a String because Item accepts only String or Integer suffixes, so
     * suffix(5L) and suffix(5) produce items that are not equal.
     */
    public JvmOnParam suffix(long o) {
        Item[] c = values.toArray(new Item[0]);
        if (c.length == 0) {
            throw new IllegalArgumentException("cannot append a suffix to an empty path");
        } else {
            c[c.length - 1] = c[c.length - 1].suffix(String.valueOf(o));
            return new JvmOnParam(c);
        }
    }

    /**
     * Joins each item's own element text with '.' and adds no quoting at this level; an empty path
     * gives "".
     */
    public String toString() {
        String s = cachedString;
        if (s == null) {
            int length = length();
            StringBuilder sb = new StringBuilder(length);
            for (int i = 0; i < length; i++) {
                if (i > 0) {
                    sb.append('.');
                }
                sb.append(get(i));
            }
            s = sb.toString();
            cachedString = s;
        }
        return s;
    }

    /**
     * Makes one Item per dotted piece, with no vars and no suffix, so "a.b" gives [a, b]; callers
     * then rebuild the last item when vars or a suffix apply.
     */
    private static Item[] createNamePathFromId(String dottedId) {
        List<String> allNames = NStringUtils.split(dottedId, ".", true, true);
        return allNames.stream().map(x -> new Item(x, null, null)).toArray(Item[]::new);
    }

    /**
     * Numbers go through intValue so the suffix is an Integer, which the Item constructor
     * requires; booleans become "true" or "false", strings are unescaped and any other element
     * throws.
     */
    private static Object resolveParamValueStringOrInt(NElement value) {
        if (value.isNull()) {
            return null;
        }
        if (value.isAnyString()) {
            return JvmOnStringUtils.unescapeString(value.asStringValue().get());
        }
        if (value.isNumber()) {
            return value.asNumberValue().get().intValue();
        }
        if (value.isBoolean()) {
            return value.asBooleanValue().get() + "";
        }
        throw new IllegalArgumentException("unsupported value : " + value);
    }

    /**
     * Converts a parameter element to the String stored in an Item's vars; numbers use their own
     * toString.
     */
    private static String resolveParamValue(NElement value) {
        if (value.isNull()) {
            return null;
        }
        if (value.isAnyString()) {
            return JvmOnStringUtils.unescapeString(value.asStringValue().get());
        }
        if (value.isNumber()) {
            return value.asNumberValue().get() + "";
        }
        if (value.isBoolean()) {
            return value.asBooleanValue().get() + "";
        }
        throw new IllegalArgumentException("unsupported value : " + value);
    }

    /**
     * Tries each element shape in turn and returns from the first branch that applies; anything
     * unrecognised reaches the final throw.
     */
    private static Item[] createNamePath(NElement child) {
        // A named tuple such as a.b(x=1), which parse turns into a.b(x:1), gives [a, b] with x=1
        // on b. Every parameter must be a pair, and a repeated key keeps the later value.
        if (child.isNamedTuple()) {
            NTupleElement u = child.asTuple().get();
            Item[] a = createNamePathFromId(u.name().get());
            Item aa = a[a.length - 1];
            Map<String, String> vars2 = new LinkedHashMap<>();
            vars2.putAll(aa.vars);
            for (NElement param : u.params()) {
                NPairElement p = param.asPair().get();
                vars2.put(
                        JvmOnStringUtils.unescapeString(p.key().asStringValue().get()),
                        resolveParamValue(p.value())
                );
            }
            Item aa2 = new Item(
                    a[a.length - 1].domain,
                    vars2,
                    a[a.length - 1].suffix
            );
            a[a.length - 1] = aa2;
            return a;
        }
        // A named array such as a.b[3] gives [a, b] with the Integer suffix 3 on b; its
        // parameters, when present, become vars as in the tuple case, and an empty [] leaves the
        // suffix null.
        if (child.isAnyArray() && child.isNamed()) {
            // array
            NParametrizedContainerElement u = child.asParametrizedContainer().get();
            String name = u.asNamed().get().name().orNull();
            Item[] a = createNamePathFromId(name);
            Item aa = a[a.length - 1];
            Map<String, String> vars2 = new LinkedHashMap<>();
            vars2.putAll(aa.vars);
            Object suffix2 = aa.suffix;
            if (u.params().isPresent()) {
                for (NElement param : u.params().get()) {
                    NPairElement p = param.asPair().get();
                    vars2.put(
                            JvmOnStringUtils.unescapeString(p.key().asStringValue().get()),
                            resolveParamValue(p.value())
                    );
                }
            }
            NListContainerElement li = child.asListContainer().get();
            List<NElement> children = li.children();
            // Only a single index can be stored as a suffix, so two or more indexes throw.
            if (children.size() > 1) {
                throw new IllegalArgumentException("unsupported multi indexed " + child);
            }
            if (children.size() == 1) {
                suffix2 = resolveParamValueStringOrInt(children.get(0));
            }
            Item aa2 = new Item(
                    a[a.length - 1].domain,
                    vars2,
                    suffix2
            );
            a[a.length - 1] = aa2;
            return a;
        }
        // A bare name is unescaped and then split on dots into one item per piece.
        if (child.isName()) {
            Item[] a = createNamePathFromId(JvmOnStringUtils.unescapeString(child.asString().get().stringValue()));
            return a;
        }
        // A quoted string stays a single Item, so dots inside it are not split, unless it is an
        // ObjectName such as "java.lang:type=Memory" (its '=' read as ':'), named as the jvm source names it.
        // A "::" as in "group::state" starts no key list.
        if (child.isString()) {
            // Example: "java.lang:type=Memory" reaches this point as "java.lang:type:Memory"; the
            // first ':' is at index 9, so "java.lang" gives [java, lang], and "type:Memory" splits
            // on ',' and then on the first ':' into type=Memory. A key written without a ':' gets
            // a null value.
            String s = JvmOnStringUtils.unescapeString(child.asString().get().stringValue());
            // A colon at index 0 fails the > 0 test, so such a string falls through to the
            // single-item branch.
            if (s.indexOf(':') > 0 && !s.startsWith("::", s.indexOf(':'))) {
                Item[] a = createNamePathFromId(s.substring(0, s.indexOf(':')));
                Map<String, String> vars2 = new LinkedHashMap<>();
                for (String kv : s.substring(s.indexOf(':') + 1).split(",")) {
                    String[] p = kv.split(":", 2);
                    vars2.put(p[0], p.length > 1 ? p[1] : null);
                }
                // The last item keeps its domain, takes the parsed key list and has no suffix.
                a[a.length - 1] = new Item(a[a.length - 1].domain, vars2, null);
                return a;
            }
            Item[] a = new Item[]{
                new Item(JvmOnStringUtils.unescapeString(child.asString().get().stringValue()), null, null)
            };
            return a;
        }
        // Each operand between DOT operators is expanded recursively and the results are
        // concatenated in order.
        if (child.isFlatExpression()) {
            NFlatExprElement fe = child.asFlatExpression().get();

            List<Item> i = new ArrayList<>();
            for (NElement nElement : fe) {
                if (nElement.isOperatorSymbol(NOperatorSymbol.DOT)) {
                    continue;
                }
                i.addAll(Arrays.asList(createNamePath(nElement)));
            }
            return i.toArray(new Item[0]);
        }
        // ObjectName form java.lang:type=Memory.HeapMemoryUsage (read as a pair): the key is the name,
        // the value pair its parameter followed by the rest of the path, as the jvm source names it.
        if (child.isPair() && child.asPair().get().value().isPair()) {
            NPairElement kv = child.asPair().get().value().asPair().get();
            List<Item> a = new ArrayList<>(Arrays.asList(createNamePathFromId(child.asPair().get().key().asStringValue().get())));
            Item[] v = createNamePath(kv.value());
            Item last = a.get(a.size() - 1);
            Map<String, String> vars2 = new LinkedHashMap<>(last.vars);
            vars2.put(kv.key().asStringValue().get(), v[0].domain);
            a.set(a.size() - 1, new Item(last.domain, vars2, last.suffix));
            a.addAll(Arrays.asList(v).subList(1, v.length));
            return a.toArray(new Item[0]);
        }
        throw new IllegalArgumentException("unsupported name: " + child);
    }

    /**
     * Every '=' in the text becomes ':', including inside quotes, so k=v and k:v read alike and
     * the string and pair branches of createNamePath only need to look for ':'.
     */
    public static JvmOnParam parse(String value) {
        NElement parsed = NElementReader.ofTson().read(value.replace("=", ":"));
        List<Item> all = new ArrayList<>();
        all.addAll(Arrays.asList(createNamePath(parsed)));
        return new JvmOnParam(
                all.toArray(new Item[0])
        );
    }

    /**
     * Two paths are equal only when they have the same items in the same order.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        JvmOnParam jvmOnParam = (JvmOnParam) o;
        return values.equals(jvmOnParam.values);
    }

    public int hashCode() {
        return cachedHashCode;
    }

    private static String[] uniformStringArray(String[] s) {
        String[] e = new String[s.length];
        for (int i = 0; i < e.length; i++) {
            e[i] = uniformString(s[i]);
        }
        return e;
    }

    private static String uniformString(String s) {
        if (s.indexOf('[') > 0) {
            return s;
        }
        int z = s.indexOf(':');
        if (z > 0 && s.indexOf(',', z + 1) > 0) {
            String[] p = s.substring(z + 1).split(",");
            String[][] pp = new String[p.length][];
            for (int i = 0; i < pp.length; i++) {
                pp[i] = p[i].split("=");
                if (pp[i].length != 2) {
                    return s;
                }
            }
            Arrays.sort(pp, new Comparator<String[]>() {
                @Override
                public int compare(String[] o1, String[] o2) {
                    return o1[0].compareTo(o2[0]);
                }
            });
            StringBuilder sb = new StringBuilder(s.substring(0, z + 1));
            for (int i = 0; i < pp.length; i++) {
                String[] ss = pp[i];
                if (i > 0) {
                    sb.append(',');
                }
                sb.append(NStringLiteralFormat.JAVA_NAME.format(ss[0]));
                sb.append('=');
                sb.append(NStringLiteralFormat.JAVA_NAME.format(ss[1]));
            }
            String s2 = sb.toString();
            return s2;
        }
        return s;
    }

    private boolean isPartPattern(String s) {
        return !PatternUtils.resolvePatternVars(s).isEmpty();
    }

    /**
     * True when any item has pattern vars in its domain, its String suffix or any var key or
     * value; an Integer suffix never counts.
     */
    public boolean isPattern() {
        for (Item value : values) {
            if (value.isPattern()) {
                return true;
            }
        }
        return false;
    }

    /**
     * this is the concrete path and pp is the pattern. Lengths must match exactly, so pattern a.b
     * never matches a.b.c. When the result is false, vars may already hold groups grabbed from
     * earlier items.
     */
    public boolean matchesAndGrabVars(JvmOnParam pp, Map<String, String> vars) {
        if (pp.length() != values.size()) {
            return false;
        }
        for (int i = 0; i < values.size(); i++) {
            if (!values.get(i).matchesAndGrabVars(pp.values.get(i), vars)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The text-suffix shortcut runs first: path a.b.c matches "b.c" and "c", and path a.bc also
     * matches "c", because the test compares text and not segments. Otherwise pp is parsed and
     * matched in full, and a parse failure gives false.
     */
    public boolean matchesString(String pp) {
        if (pp == null) {
            return false;
        }
        if (toString().endsWith(pp)) {
            return true;
        }
        try {
            JvmOnParam u = parse(pp);
            return matches(u);
        } catch (Exception any) {
            return false;
        }
    }

    /**
     * Matches against a pattern and discards the grabbed groups.
     */
    public boolean matches(JvmOnParam pp) {
        return matchesAndGrabVars(pp, new LinkedHashMap<>());
    }

    private static NElement suffixElementOf(String s) {
        s = NStringUtils.stripToNull(s);
        return s == null ? null : NElementReader.of().read(s.trim());
    }

    /**
     * One path segment. Equality and hashing cover domain, vars and suffix together.
     */
    public static class Item implements NToElement {

        /**
         * Stripped to null when blank.
         */
        private final String domain;
        /**
         * Unmodifiable and sorted by key; may hold null values.
         */
        private final Map<String, String> vars;
        /**
         * Always null, a non-blank String or an Integer.
         */
        private final Object suffix;
        private final int cachedHashCode;
        private String cachedString;

        /**
         * Normalises all three parts first, so that equality, hashing and rendering see the same
         * values.
         */
        public Item(String domain, Map<String, String> vars, Object suffix) {
            this.domain = NStringUtils.stripToNull(domain);
            // Copying into a TreeMap sorts the keys, so two items built from maps with the same
            // entries in different orders are equal.
            this.vars = vars == null ? Collections.emptyMap() : Collections.unmodifiableMap(new TreeMap<>(vars));
            if (suffix == null) {
                this.suffix = null;
            } else {
                if (suffix instanceof String) {
                    // A blank string suffix becomes null, which means no suffix at all.
                    this.suffix = NStringUtils.stripToNull(suffix.toString());
                } else { // int value!
                    if (suffix instanceof Integer) {
                        this.suffix = suffix;
                    } else {
                        // Any other type is rejected because toElement and toPrometheusKey handle
                        // only Integer and String suffixes.
                        throw new NIllegalArgumentException(NMsg.ofC("invalid suffix : {0}", suffix));
                    }
                }
            }
            // Hashes the normalised values, so the result agrees with equals.
            cachedHashCode = Arrays.hashCode(new Object[]{this.domain, this.vars, this.suffix});
        }

        private boolean isPattern() {
            if (!PatternUtils.resolvePatternVars(domain).isEmpty()) {
                return true;
            }
            if ((suffix instanceof String) && !PatternUtils.resolvePatternVars(suffix.toString()).isEmpty()) {
                return true;
            }
            for (Map.Entry<String, String> e : vars.entrySet()) {
                if (!PatternUtils.resolvePatternVars(e.getKey()).isEmpty()) {
                    return true;
                }
                if (!PatternUtils.resolvePatternVars(e.getValue()).isEmpty()) {
                    return true;
                }
            }
            return false;
        }

        /**
         * this is the concrete item and pattern is the pattern item. A blank pattern domain or
         * suffix matches anything; grabbed groups go into vars.
         */
        private boolean matchesAndGrabVars(Item pattern, Map<String, String> vars) {
            if (!NBlankable.isBlank(pattern.domain)) {

                if (!matchesAndGrabVars(domain, pattern.domain, vars)) {
                    return false;
                }
            }
            // Both suffixes are compared as text, so an Integer 3 matches a pattern suffix "3".
            String psuffix = pattern.suffix == null ? null : pattern.suffix.toString();
            String tsuffix = suffix == null ? null : suffix.toString();
            if (!NBlankable.isBlank(psuffix)) {
                if (!matchesAndGrabVars(tsuffix, psuffix, vars)) {
                    return false;
                }
            }
            // Every pattern var must be satisfied, but extra vars on this item are ignored:
            // pattern lang{type=Memory} matches lang{name=x,type=Memory}.
            for (Map.Entry<String, String> e : pattern.vars.entrySet()) {
                String k = e.getKey();
                String patternValue = e.getValue();
                // For a pattern key, the first key in sorted order that matches is taken. If that
                // key's value then fails, the method returns false without trying later keys.
                if (!PatternUtils.resolvePatternVars(k).isEmpty()) {
                    boolean keyMatched = false;
                    for (String s : this.vars.keySet()) {
                        if (!matchesAndGrabVars(s, k, vars)) {
                            continue;
                        }
                        keyMatched = true;
                        String myValue = this.vars.get(s);
                        if (!matchesAndGrabVars(myValue, patternValue, vars)) {
                            return false;
                        }
                        break;
                    }
                    if (!keyMatched) {
                        return false;
                    }
                } else {
                    // A literal key must be present on this item with a non-null value.
                    String myValue = this.vars.get(k);
                    if (myValue == null) {
                        return false;
                    }
                    if (!matchesAndGrabVars(myValue, patternValue, vars)) {
                        return false;
                    }
                }
            }
            return true;
        }

        /**
         * Returns this item when the stripped suffix equals the current one. An Integer 3 is not
         * equal to "3", so that case builds a new item with a String suffix.
         */
        public Item suffix(String suffix) {
            if (Objects.equals(NStringUtils.stripToNull(suffix), this.suffix)) {
                return this;
            }
            return new Item(domain, vars, suffix);
        }

        /**
         * The int is boxed, so only an Integer suffix of the same value counts as unchanged.
         */
        public Item suffix(int suffix) {
            if (Objects.equals(suffix, this.suffix)) {
                return this;
            }
            return new Item(domain, vars, suffix);
        }

        public boolean equals(Object object) {
            if (object == null || getClass() != object.getClass()) {
                return false;
            }
            Item item = (Item) object;
            return Objects.equals(domain, item.domain) && Objects.equals(vars, item.vars) && Objects.equals(suffix, item.suffix);
        }

        public int hashCode() {
            return cachedHashCode;
        }

        /**
         * A null pattern matches only a null value, and a null value never matches a non-null
         * pattern.
         */
        private static boolean matchesAndGrabVars(String value, String pattern, Map<String, String> vars) {
            if (pattern == null) {
                return value == null;
            }
            if (value == null) {
                return false;
            }
            Set<String> groups = PatternUtils.resolvePatternVars(pattern);
            if (!groups.isEmpty()) {
                // The pattern is compiled by PatternHelper with one named group per pattern var.
                Pattern p = PatternHelper.compile(pattern);
                Matcher mm = p.matcher(value);
                // find() is used rather than matches(), so whether the whole value has to match
                // depends on the regex PatternHelper builds.
                if (mm.find()) {
                    for (String group : groups) {
                        String g = mm.group(group);
                        // Groups that did not take part in the match are not stored, and a group
                        // already in vars is overwritten.
                        if (g != null) {
                            vars.put(group, g);
                        }
                    }
                    return true;
                }
                return false;
            }
            // Without pattern vars the pattern must equal the value exactly, case included.
            return Objects.equals(value, pattern);
        }

        public String getDomain() {
            return domain;
        }

        public Map<String, String> getVars() {
            return vars;
        }

        public Object getSuffix() {
            return suffix;
        }

        /**
         * The text is the element's rendering, cached after the first call.
         */
        public String toString() {
            String s = cachedString;
            if (s == null) {
                s = toElement().toString();
                cachedString = s;
            }
            return s;
        }

        /**
         * Produces the shapes createNamePath reads: a named array holding the params and one
         * suffix child when there is a suffix, a bare name or string when there are no vars, and
         * otherwise a named tuple of key/value pairs. Keys come out in sorted order.
         */
        public NElement toElement() {
            if (suffix != null) {
                NArrayElementBuilder a = NElement.ofArrayBuilder();
                a.name(domain);
                for (String s : new TreeSet<>(vars.keySet())) {
                    String v = vars.get(s);
                    a.addParam(NElement.ofPair(
                            JvmOnStringUtils.escapeStringContent(s),
                            v == null ? null : JvmOnStringUtils.escapeStringContent(v)
                    ));
                }
                if (suffix instanceof Integer) {
                    a.add((Integer) suffix);
                } else {
                    a.add(JvmOnStringUtils.escapeStringContent(suffix.toString()));
                }
                return a.build();
            }
            if (this.vars.isEmpty()) {
                return NElement.ofNameOrString(domain);
            } else {
                NTupleElementBuilder a = NElement.ofTupleBuilder();
                a.name(domain);
                for (String s : new TreeSet<>(vars.keySet())) {
                    String v = vars.get(s);
                    a.add(NElement.ofPair(
                            JvmOnStringUtils.escapeStringContent(s),
                            v == null ? null : JvmOnStringUtils.escapeStringContent(v)
                    ));
                }
                return a.build();
            }
        }

        /**
         * The HashMap copy is unordered, but the constructor re-sorts it into a TreeMap.
         */
        public Item set(String name, String value) {
            Map<String, String> vars2 = new HashMap<>(vars);
            vars2.put(name, value);
            return new Item(domain, vars2, suffix);
        }
    }

    /**
     * Example: [java, lang{type=Memory}, HeapMemoryUsage] gives
     * java_lang_HeapMemoryUsage{type="Memory"}. Domains are joined with '_', and each suffix
     * follows its domain, so gc[0] gives gc_0.
     */
    public String toPrometheusKey() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            Item item = values.get(i);
            if (i > 0) {
                sb.append("_");
            }
            sb.append(sanitizePrometheusKey(item.domain));
            if (item.suffix != null) {
                sb.append('_');
                if (item.suffix instanceof Integer) {
                    sb.append(item.suffix);
                } else {
                    sb.append(sanitizePrometheusKey(item.suffix.toString()));
                }
            }
        }
        String name = sb.toString();
        // An empty name, for example from the empty path, is replaced so the key is never blank.
        if (name.isEmpty()) {
            name = "jvmon_value";
        }
        char first = name.charAt(0);
        // A metric name must start with a letter, '_' or ':', so a name like 1x becomes jvmon_1x.
        if (!((first >= 'a' && first <= 'z') || (first >= 'A' && first <= 'Z') || first == '_' || first == ':')) {
            name = "jvmon_" + name;
        }

        sb = new StringBuilder(name);
        boolean firstLabel = true;
        // Labels are collected from every item in path order, and within an item in sorted key
        // order.
        Set<String> usedLabelNames = new LinkedHashSet<>();
        for (int i = 0; i < values.size(); i++) {
            Item item = values.get(i);
            for (Map.Entry<String, String> e : item.vars.entrySet()) {
                String labelName = sanitizePrometheusKey(e.getKey());
                if (labelName.isEmpty()) {
                    labelName = "label";
                }
                char labelFirst = labelName.charAt(0);
                // Label names may not start with ':' as metric names may, so any other first
                // character gets the l_ prefix.
                if (!((labelFirst >= 'a' && labelFirst <= 'z') || (labelFirst >= 'A' && labelFirst <= 'Z') || labelFirst == '_')) {
                    labelName = "l_" + labelName;
                }
                String unique = labelName;
                int suffix = 2;
                // Repeated label names get numbered: type, type_2, type_3.
                while (!usedLabelNames.add(unique)) {
                    unique = labelName + "_" + suffix++;
                }
                sb.append(firstLabel ? '{' : ',');
                firstLabel = false;
                sb.append(unique);
                sb.append("=\"");
                sb.append(escapePrometheusLabelValue(e.getValue()));
                sb.append('"');
            }
        }
        if (!firstLabel) {
            sb.append('}');
        }
        return sb.toString();
    }

    /**
     * Escapes backslash, double quote and newline as the Prometheus text format requires; a null
     * value becomes an empty label value.
     */
    private static String escapePrometheusLabelValue(String a) {
        if (a == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(a.length() + 8);
        for (int i = 0; i < a.length(); i++) {
            char c = a.charAt(i);
            switch (c) {
                case '\\': {
                    sb.append("\\\\");
                    break;
                }
                case '"': {
                    sb.append("\\\"");
                    break;
                }
                case '\n': {
                    sb.append("\\n");
                    break;
                }
                // Carriage returns are dropped rather than escaped.
                case '\r': {
                    break;
                }
                default: {
                    sb.append(c);
                    break;
                }
            }
        }
        return sb.toString();
    }

    /**
     * Letters, digits and '_' are kept, common separators become '_', and any other character
     * becomes _x plus its hex code, followed by '_' unless it is last: "a%b" gives a_x25_b and
     * "a%" gives a_x25.
     */
    private static String sanitizePrometheusKey(String a) {
        if (a == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        char[] charArray = a.toCharArray();
        for (int i = 0; i < charArray.length; i++) {
            char c = charArray[i];
            if ((c >= 'a' && c <= 'z')
                    || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9')
                    || c == '_') {
                sb.append(c);
            } else if (c == '.' || c == '-' || c == ' ' || c == '\t' || c == ':' || c == '/' || c == '\\') {
                sb.append('_');
            } else {
                sb.append("_x").append(Integer.toHexString(c));
                if (i + 1 < charArray.length) {
                    sb.append("_");
                }
            }
        }
        return sb.toString();
    }
}
