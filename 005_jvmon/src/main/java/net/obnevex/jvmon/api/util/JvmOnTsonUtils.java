/*
 * Reads arguments from a nuts element container, such as a parametrized call with a body.
 * paramsAndBodyOf puts the params first and then the children into one array. Each *Arg method
 * scans that array in order and returns the first match. A match is either a bare element of the
 * wanted kind, taken positionally, or a simple pair whose key equals one of the names. Keys and
 * names both pass through the LOWER_KEBAB_CASE formatter before they are compared.
 */
package net.obnevex.jvmon.api.util;

import java.util.ArrayList;
import java.util.List;

import net.obnevex.nuts.elem.NArrayElement;
import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.elem.NListContainerElement;
import net.obnevex.nuts.elem.NPairElement;
import net.obnevex.nuts.elem.NParametrizedContainerElement;
import net.obnevex.nuts.util.NNameFormat;

public class JvmOnTsonUtils {

    /**
     * Params are read only when the container is an NParametrizedContainerElement; a missing
     * params list or a null children list adds nothing, so the result may be empty but never null.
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
     * The first bare boolean wins whatever names are given, even if a matching named pair comes
     * later. Returns null when nothing matches, so an absent flag differs from false.
     */
    public static Boolean booleanArg(NListContainerElement container, String... names) {
        for (NElement arg : JvmOnTsonUtils.paramsAndBodyOf(container)) {
            if (arg.isBoolean()) {
                return arg.asBooleanValue().get();
            }
            if (arg.isSimplePair()) {
                String key = arg.asPair().get().key().asStringValue().get();
                String k = NNameFormat.LOWER_KEBAB_CASE.format(key);
                for (String name : names) {
                    String n = NNameFormat.LOWER_KEBAB_CASE.format(name);
                    if (n.equals(k)) {
                        return arg.asPair().get().value().asBooleanValue().get();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Any bare string is returned before names are checked, so a positional string shadows a later
     * named one. Returns null when nothing matches.
     */
    public static String stringArg(NListContainerElement container, String... names) {
        for (NElement arg : JvmOnTsonUtils.paramsAndBodyOf(container)) {
            if (arg.isAnyString()) {
                return arg.asStringValue().get();
            }
            if (arg.isSimplePair()) {
                String key = arg.asPair().get().key().asStringValue().get();
                String k = NNameFormat.LOWER_KEBAB_CASE.format(key);
                for (String name : names) {
                    String n = NNameFormat.LOWER_KEBAB_CASE.format(name);
                    if (n.equals(k)) {
                        return arg.asPair().get().value().asStringValue().get();
                    }
                }
            }
        }
        return null;
    }

    /**
     * A bare string element is converted through asIntValue. The default 0 is returned when
     * nothing matches, so a missing argument reads the same as an explicit 0.
     */
    public static int intArg(NListContainerElement container, String... names) {
        for (NElement arg : JvmOnTsonUtils.paramsAndBodyOf(container)) {
            if (arg.isAnyString()) {
                return arg.asIntValue().get();
            }
            if (arg.isSimplePair()) {
                String key = arg.asPair().get().key().asStringValue().get();
                String k = NNameFormat.LOWER_KEBAB_CASE.format(key);
                for (String name : names) {
                    String n = NNameFormat.LOWER_KEBAB_CASE.format(name);
                    if (n.equals(k)) {
                        return arg.asPair().get().value().asIntValue().get();
                    }
                }
            }
        }
        return 0;
    }

    /**
     * A bare string gives a one-element array, and a bare array gives its children read as
     * strings. A named pair is taken only if its value is a string or an array; otherwise the scan
     * goes on to the next element. Returns null when nothing matches.
     */
    public static String[] stringArrayArg(NListContainerElement fct, String... names) {
        for (NElement arg : JvmOnTsonUtils.paramsAndBodyOf(fct)) {
            if (arg.isAnyString()) {
                return new String[]{arg.asStringValue().get()};
            }
            if (arg.isArray()) {
                return arg.toArray().get().children().stream().map(
                        x -> x.asStringValue().get()
                ).toArray(String[]::new);
            }
            if (arg.isSimplePair()) {
                String key = arg.asPair().get().key().asStringValue().get();
                String k = NNameFormat.LOWER_KEBAB_CASE.format(key);
                for (String name : names) {
                    String n = NNameFormat.LOWER_KEBAB_CASE.format(name);
                    if (n.equals(k)) {
                        NElement v = arg.asPair().get().value();
                        if (v.isAnyString()) {
                            return new String[]{v.asStringValue().get()};
                        }
                        if (v.isArray()) {
                            return v.toArray().get().children().stream().map(
                                    x -> x.asStringValue().get()
                            ).toArray(String[]::new);
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Only named pairs count here; bare elements are ignored.
     */
    public static NElement[] elemArrayArg(NListContainerElement fct, String... names) {
        for (NElement arg : JvmOnTsonUtils.paramsAndBodyOf(fct)) {
            if (arg.isSimplePair()) {
                String key = arg.asPair().get().key().asStringValue().get();
                String k = NNameFormat.LOWER_KEBAB_CASE.format(key);
                for (String name : names) {
                    String n = NNameFormat.LOWER_KEBAB_CASE.format(name);
                    if (n.equals(k)) {
                        NElement v = arg.asPair().get().value();
                        // Example: items:[a,b] gives two elements, items:null gives an empty
                        // array, and items:a gives the one element a. A name that is not present
                        // gives null, which callers can tell apart from an explicit null.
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
