// Stand-in for the outside jeep library (not the real library): tokenizer settings.
package net.obnevex.jeep;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.obnevex.jeep.core.JTokenPatterns;
import net.obnevex.jeep.core.tokens.SimpleTokenPattern;

public class JTokenConfig {
    boolean parseWhitespaces = true;
    boolean parseDoubleQuotesString;
    boolean parseSimpleQuotesString;
    boolean parseIntNumber;
    JTokenPattern idPattern = new SimpleTokenPattern() {
        @Override
        public boolean accept(CharSequence prefix, char c) {
            return prefix.length() == 0 ? Character.isJavaIdentifierStart(c) : Character.isJavaIdentifierPart(c);
        }
    };
    final List<JTokenPattern> separators = new ArrayList<>(Arrays.asList(JTokenPatterns.forSeparators("(", ")", "[", "]", ",")));

    /**
     * A mutable copy of this config.
     */
    public JTokenConfig builder() {
        JTokenConfig c = new JTokenConfig();
        c.parseWhitespaces = parseWhitespaces;
        c.parseDoubleQuotesString = parseDoubleQuotesString;
        c.parseSimpleQuotesString = parseSimpleQuotesString;
        c.parseIntNumber = parseIntNumber;
        c.idPattern = idPattern;
        c.separators.clear();
        c.separators.addAll(separators);
        return c;
    }

    public JTokenConfig setParseWhitespaces(boolean parseWhitespaces) {
        this.parseWhitespaces = parseWhitespaces;
        return this;
    }

    public JTokenConfig setParseDoubleQuotesString(boolean parseDoubleQuotesString) {
        this.parseDoubleQuotesString = parseDoubleQuotesString;
        return this;
    }

    public JTokenConfig setParseSimpleQuotesString(boolean parseSimpleQuotesString) {
        this.parseSimpleQuotesString = parseSimpleQuotesString;
        return this;
    }

    public JTokenConfig setParseIntNumber(boolean parseIntNumber) {
        this.parseIntNumber = parseIntNumber;
        return this;
    }

    public JTokenConfig setIdPattern(JTokenPattern idPattern) {
        this.idPattern = idPattern;
        return this;
    }

    public JTokenConfig addSeparators(JTokenPattern... separators) {
        this.separators.addAll(Arrays.asList(separators));
        return this;
    }
}
