// Stand-in for the outside nuts library (not the real library): replaces the expressions
// embedded in a text by their values (null gives ""); a placeholder that does not parse is left
// as written.
package net.obnevex.nuts.expr;

import net.obnevex.nuts.util.NOptional;

public class NExprTemplate {
    private final NExprMutableContext context;
    private final String open;
    private final String close;

    NExprTemplate(NExprMutableContext context, String open, String close) {
        this.context = context;
        this.open = open;
        this.close = close;
    }

    /**
     * Placeholders written {{expr}} (the default is ${expr}).
     */
    public NExprTemplate withMoustacheStyle() {
        return new NExprTemplate(context, "{{", "}}");
    }

    public String processString(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        int pos = 0;
        while (true) {
            int a = text.indexOf(open, pos);
            int b = a < 0 ? -1 : text.indexOf(close, a + open.length());
            if (b < 0) {
                sb.append(text, pos, text.length());
                return sb.toString();
            }
            NOptional<NExprNode> node = context.parse(text.substring(a + open.length(), b));
            if (node.isPresent()) {
                sb.append(text, pos, a);
                Object v = node.get().eval(context).orNull();
                sb.append(v == null ? "" : v);
            } else {
                sb.append(text, pos, b + close.length());
            }
            pos = b + close.length();
        }
    }
}
