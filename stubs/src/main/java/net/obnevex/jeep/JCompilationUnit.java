// Stand-in for the outside jeep library (not the real library): the source text being parsed.
package net.obnevex.jeep;

public class JCompilationUnit {
    private final String source;

    public JCompilationUnit(String source) {
        this.source = source;
    }

    public String getSource() {
        return source;
    }
}
