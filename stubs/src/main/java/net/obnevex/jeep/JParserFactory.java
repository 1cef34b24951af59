// Stand-in for the outside jeep library (not the real library): makes the parser for a text.
package net.obnevex.jeep;

public interface JParserFactory {
    JParser create(JTokenizer tokenizer, JCompilationUnit compilationUnit, JContext context);
}
