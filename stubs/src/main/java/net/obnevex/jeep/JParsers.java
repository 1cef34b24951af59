// Stand-in for the outside jeep library (not the real library): makes parsers for texts, through
// the factory set by the caller or else a DefaultJParser with JSimpleNode trees.
package net.obnevex.jeep;

import net.obnevex.jeep.core.DefaultJParser;

public class JParsers {
    private final Jeep jeep;
    private final JContext context;
    private JParserFactory factory;

    public JParsers(Jeep jeep, JContext context) {
        this.jeep = jeep;
        this.context = context;
    }

    public void setFactory(JParserFactory factory) {
        this.factory = factory;
    }

    public JParser of(String text) {
        JTokenizer tokenizer = new JTokenizer(text, jeep.tokens().config(), jeep.operators());
        JCompilationUnit unit = new JCompilationUnit(text);
        if (factory == null) {
            return new DefaultJParser(tokenizer, unit, context, null);
        }
        return factory.create(tokenizer, unit, context);
    }
}
