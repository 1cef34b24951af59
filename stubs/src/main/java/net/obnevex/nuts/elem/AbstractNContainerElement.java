// Stand-in for the outside nuts library (not the real library): common part of arrays, objects and tuples (name, (..) part, body).
package net.obnevex.nuts.elem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.obnevex.nuts.util.NOptional;

abstract class AbstractNContainerElement extends AbstractNElement implements NListContainerElement {
    private final String name;
    private final List<NElement> params;
    private final List<NElement> children;

    AbstractNContainerElement(NElementType type, String name, List<NElement> params, List<NElement> children) {
        super(type);
        this.name = name;
        this.params = params == null ? null : Collections.unmodifiableList(new ArrayList<>(params));
        this.children = children == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(children));
    }

    @Override
    public NOptional<String> name() {
        return name == null ? NOptional.ofNamedEmpty("name") : NOptional.of(name);
    }

    /** null when the element has no (..) part */
    List<NElement> paramList() {
        return params;
    }

    @Override
    public List<NElement> children() {
        return children;
    }

    @Override
    public NOptional<NElement> get(String key) {
        List<NElement> all = new ArrayList<>();
        if (params != null) {
            all.addAll(params);
        }
        all.addAll(children);
        for (NElement e : all) {
            if (e.isPair()) {
                NPairElement p = (NPairElement) e;
                String k = p.key().asStringValue().orNull();
                if (k != null && k.equals(key)) {
                    return NOptional.of(p.value());
                }
            }
        }
        return NOptional.ofNamedEmpty(key);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        AbstractNContainerElement that = (AbstractNContainerElement) o;
        return type() == that.type() && Objects.equals(name, that.name) && Objects.equals(params, that.params)
                && children.equals(that.children) && annotations().equals(that.annotations());
    }

    @Override
    public int hashCode() {
        return Objects.hash(type(), name, params, children, annotations());
    }
}
