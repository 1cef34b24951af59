// Stand-in for the outside jeep library (not the real library): describes a token kind.
package net.obnevex.jeep.core.tokens;

public class JTokenDef {
    public final int id;
    public final String name;
    public final int ttype;
    public final String ttypeName;
    public final String regex;

    public JTokenDef(int id, String name, int ttype, String ttypeName, String regex) {
        this.id = id;
        this.name = name;
        this.ttype = ttype;
        this.ttypeName = ttypeName;
        this.regex = regex;
    }
}
