// Stand-in for the outside nuts library (not the real library): prints elements as TSON (or JSON) text.
package net.obnevex.nuts.elem;

import java.util.List;

final class TsonFormatter {
    private static final String INDENT = "  ";
    private final NElementFormatterStyle style;
    private final boolean json;

    private TsonFormatter(NElementFormatterStyle style, boolean json) {
        this.style = style == null ? NElementFormatterStyle.SIMPLE : style;
        this.json = json;
    }

    static TsonFormatter of(NElementFormatterStyle style, boolean json) {
        return new TsonFormatter(style, json);
    }

    String format(NElement e) {
        StringBuilder sb = new StringBuilder();
        write(e, sb, 0);
        return sb.toString();
    }

    String formatAnnotation(NElementAnnotation a) {
        StringBuilder sb = new StringBuilder();
        writeAnnotation(a, sb, 0);
        return sb.toString();
    }

    private void writeAnnotation(NElementAnnotation a, StringBuilder sb, int indent) {
        sb.append('@').append(a.name());
        if (a.params() != null) {
            sb.append('(');
            writeInline(a.params(), sb, indent);
            sb.append(')');
        }
    }

    private String sep() {
        return style == NElementFormatterStyle.COMPACT ? "," : ", ";
    }

    private void write(NElement e, StringBuilder sb, int indent) {
        if (!json) {
            for (NElementAnnotation a : e.annotations()) {
                writeAnnotation(a, sb, indent);
                if (a.params() == null) {
                    sb.append(' ');
                }
            }
        }
        if (e instanceof DefaultNPrimitiveElement) {
            writePrimitive((DefaultNPrimitiveElement) e, sb);
        } else if (e instanceof NPairElement) {
            NPairElement p = (NPairElement) e;
            if (json) {
                NElement k = p.key();
                sb.append(TsonSyntax.quote(k.isAnyString() || k.isNumber() || k.isBoolean() ? k.asStringValue().get() : of(style, false).format(k), '"'));
                sb.append(style == NElementFormatterStyle.COMPACT ? ":" : ": ");
            } else {
                write(p.key(), sb, indent);
                sb.append(style == NElementFormatterStyle.PRETTY ? ": " : ":");
            }
            write(p.value(), sb, indent);
        } else if (e instanceof AbstractNContainerElement) {
            writeContainer((AbstractNContainerElement) e, sb, indent);
        } else if (e instanceof DefaultNFlatExprElement) {
            if (json) {
                sb.append(TsonSyntax.quote(of(style, false).format(e), '"'));
            } else {
                for (NElement x : (DefaultNFlatExprElement) e) {
                    write(x, sb, indent);
                }
            }
        } else if (e instanceof DefaultNOperatorElement) {
            String s = ((DefaultNOperatorElement) e).symbol().symbol();
            sb.append(json ? TsonSyntax.quote(s, '"') : s);
        } else {
            sb.append(json ? TsonSyntax.quote(String.valueOf(e), '"') : String.valueOf(e));
        }
    }

    private void writePrimitive(DefaultNPrimitiveElement e, StringBuilder sb) {
        Object v = e.value();
        switch (e.type()) {
            case NULL:
                sb.append("null");
                return;
            case BOOLEAN:
                sb.append(v);
                return;
            case DOUBLE_QUOTED_STRING:
                sb.append(TsonSyntax.quote(v.toString(), '"'));
                return;
            case SINGLE_QUOTED_STRING:
                sb.append(TsonSyntax.quote(v.toString(), json ? '"' : '\''));
                return;
            case TRIPLE_BACKTICK_STRING:
                if (json || v.toString().contains("```")) {
                    sb.append(TsonSyntax.quote(v.toString(), '"'));
                } else {
                    sb.append("```").append(v).append("```");
                }
                return;
            case NAME:
                sb.append(json ? TsonSyntax.quote(v.toString(), '"') : v.toString());
                return;
            default:
                if (v instanceof Double || v instanceof Float) {
                    double d = ((Number) v).doubleValue();
                    if (Double.isNaN(d) || Double.isInfinite(d)) {
                        sb.append(json ? "null" : Double.isNaN(d) ? "NaN" : d > 0 ? "Infinity" : "-Infinity");
                        return;
                    }
                }
                sb.append(v);
        }
    }

    private void writeContainer(AbstractNContainerElement c, StringBuilder sb, int indent) {
        NElementType t = c.type();
        if (json) {
            boolean obj = t.isAnyObject() || c.children().stream().anyMatch(NElement::isPair);
            sb.append(obj ? '{' : '[');
            writeBody(c.children(), sb, indent, obj);
            sb.append(obj ? '}' : ']');
            return;
        }
        String name = c.name().orNull();
        if (name != null) {
            sb.append(name);
        }
        if (t.isAnyTuple()) {
            sb.append('(');
            writeInline(c.children(), sb, indent);
            sb.append(')');
            return;
        }
        if (c.paramList() != null) {
            sb.append('(');
            writeInline(c.paramList(), sb, indent);
            sb.append(')');
        }
        boolean obj = t.isAnyObject();
        sb.append(obj ? '{' : '[');
        writeBody(c.children(), sb, indent, false);
        sb.append(obj ? '}' : ']');
    }

    private void writeInline(List<NElement> items, StringBuilder sb, int indent) {
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) {
                sb.append(sep());
            }
            write(items.get(i), sb, indent);
        }
    }

    private void writeBody(List<NElement> items, StringBuilder sb, int indent, boolean jsonObject) {
        boolean pretty = style == NElementFormatterStyle.PRETTY && !items.isEmpty()
                && (jsonObject || items.stream().anyMatch(x -> x.isPair() || x.isListContainer()));
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) {
                sb.append(pretty ? "," : sep());
            }
            if (pretty) {
                sb.append('\n');
                indent(sb, indent + 1);
            }
            NElement x = items.get(i);
            if (jsonObject && !x.isPair()) {
                x = NElement.ofPair(NElement.ofString("#" + i), x);
            }
            write(x, sb, pretty ? indent + 1 : indent);
        }
        if (pretty) {
            sb.append('\n');
            indent(sb, indent);
        }
    }

    private static void indent(StringBuilder sb, int n) {
        for (int i = 0; i < n; i++) {
            sb.append(INDENT);
        }
    }
}
