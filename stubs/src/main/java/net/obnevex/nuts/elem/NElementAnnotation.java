// Stand-in for the outside nuts library (not the real library): an annotation @name or @name(params) written before an element.
package net.obnevex.nuts.elem;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class NElementAnnotation {
    private final String name;
    private final List<NElement> params;

    NElementAnnotation(String name, List<NElement> params) {
        this.name = name;
        this.params = params == null ? null : Collections.unmodifiableList(params);
    }

    /** with no params the annotation prints as @name, else as @name(p1, ..) */
    public static NElementAnnotation of(String name, NElement... params) {
        return new NElementAnnotation(name, params.length == 0 ? null : NElementConverter.nonNull(params));
    }

    public String name() {
        return name;
    }

    /** null when written without (..) */
    public List<NElement> params() {
        return params;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof NElementAnnotation)) {
            return false;
        }
        NElementAnnotation that = (NElementAnnotation) o;
        return Objects.equals(name, that.name) && Objects.equals(params, that.params);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, params);
    }

    @Override
    public String toString() {
        return TsonFormatter.of(NElementFormatterStyle.SIMPLE, false).formatAnnotation(this);
    }
}
