// Stand-in for the outside jeep library (not the real library): parses one text into a tree.
package net.obnevex.jeep;

public interface JParser {
    JNode parse();
}
