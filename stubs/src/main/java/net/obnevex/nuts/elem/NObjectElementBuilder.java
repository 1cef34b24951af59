// Stand-in for the outside nuts library (not the real library): builds objects {k:v, ..}, possibly annotated.
package net.obnevex.nuts.elem;

import java.util.ArrayList;
import java.util.List;

public class NObjectElementBuilder {
    private final List<NElement> children = new ArrayList<>();
    private final List<NElementAnnotation> annotations = new ArrayList<>();

    /** adds the pair key:value; the value is wrapped with NElement.of (null gives null) */
    public NObjectElementBuilder add(String key, Object value) {
        children.add(NElement.ofPair(key, NElement.of(value)));
        return this;
    }

    public NObjectElementBuilder addAnnotation(NElementAnnotation annotation) {
        annotations.add(annotation);
        return this;
    }

    public NObjectElement build() {
        DefaultNObjectElement o = new DefaultNObjectElement(null, null, new ArrayList<>(children));
        o.setAnnotations(annotations);
        return o;
    }
}
