// Stand-in for the outside jeep library (not the real library): marker of parse-tree nodes.
package net.obnevex.jeep;

public interface JNode {
}
