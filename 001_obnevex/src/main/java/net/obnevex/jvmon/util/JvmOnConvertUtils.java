/*
 * Normalises an arbitrary value into a List of objects, so that callers can iterate over arrays,
 * collections, single values and null the same way.
 */
package net.obnevex.jvmon.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class JvmOnConvertUtils {

    public static List<Object> toSafeListOfObjects(Object listOrArray) {
        if (listOrArray != null) {
            // Arrays of any component type are copied element by element through
            // java.lang.reflect.Array, which boxes primitives, so an int[] of {1, 2} becomes a
            // list of two Integers.
            if (listOrArray.getClass().isArray()) {
                int length = Array.getLength(listOrArray);
                List<Object> list = new ArrayList<>(length);
                for (int i = 0; i < length; i++) {
                    list.add(Array.get(listOrArray, i));
                }
                return list;
            }
            if (listOrArray instanceof List) {
                // A List is returned as is, not copied, so changes to the result show in the
                // caller's list.
                return (List<Object>) listOrArray;
            }
            if (listOrArray instanceof Collection) {
                return new ArrayList<Object>((Collection<? extends Object>) listOrArray);
            }
            // Any other object becomes a fixed-size list holding just that object.
            return Arrays.asList(listOrArray);
        }
        // A null input yields an empty list that cannot be modified.
        return Collections.emptyList();
    }

}
