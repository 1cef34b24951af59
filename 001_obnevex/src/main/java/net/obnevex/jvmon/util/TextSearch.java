package net.obnevex.jvmon.util;

/**
 * Text distance used by the fuzzy search (BKTree).
 */
public final class TextSearch {

    private TextSearch() {
    }

    /**
     * Number of single-character insertions, deletions or substitutions that turn a into b
     * (case-sensitive). A null string counts as empty.
     */
    public static int levenshteinDistance(String a, String b) {
        if (a == null) {
            a = "";
        }
        if (b == null) {
            b = "";
        }
        int[] prev = new int[b.length() + 1];
        int[] curr = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) {
            prev[j] = j;
        }
        for (int i = 1; i <= a.length(); i++) {
            curr[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                curr[j] = Math.min(Math.min(curr[j - 1] + 1, prev[j] + 1), prev[j - 1] + cost);
            }
            int[] t = prev;
            prev = curr;
            curr = t;
        }
        return prev[b.length()];
    }
}
