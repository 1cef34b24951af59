package net.obnevex.jvmon.api.commands.dump.run;

import java.util.ArrayList;
import java.util.List;

import net.obnevex.jvmon.api.event.JvmOnParam;
import net.obnevex.jvmon.api.visitor.NamePathFilter;

/**
 * Dump filter: the search terms of {@link JvmOnSearchListNamePathFilter}, then include and
 * exclude rules. A rule matches a path when the path or one of its parents ends with the rule's
 * text, or matches the rule read as a path pattern (see {@link JvmOnParam#matchesString(String)}),
 * so including a bean includes all its attributes. With include rules, a path must match one of
 * them; a path that matches an exclude rule is dropped. Empty lists accept everything.
 */
public class JvmOnCompositeNamePathFilter implements NamePathFilter {

    private final NamePathFilter search;
    private final List<Rule> include = new ArrayList<>();
    private final List<Rule> exclude = new ArrayList<>();

    public JvmOnCompositeNamePathFilter(String[] search, String[] include, String[] exclude) {
        this.search = new JvmOnSearchListNamePathFilter(search);
        addRules(include, this.include);
        addRules(exclude, this.exclude);
    }

    private static void addRules(String[] from, List<Rule> to) {
        if (from != null) {
            for (String s : from) {
                if (s != null && !s.trim().isEmpty()) {
                    to.add(new Rule(s.trim()));
                }
            }
        }
    }

    @Override
    public boolean accept(JvmOnParam path) {
        if (!search.accept(path)) {
            return false;
        }
        if (!include.isEmpty() && !matchesAny(path, include)) {
            return false;
        }
        return !matchesAny(path, exclude);
    }

    private static boolean matchesAny(JvmOnParam path, List<Rule> rules) {
        for (Rule rule : rules) {
            for (JvmOnParam p = path; p != null && p.length() > 0; p = p.getParent()) {
                if (rule.matches(p)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static class Rule {
        private final String text;
        /**
         * The rule read as a path, or null when it does not read as one.
         */
        private final JvmOnParam pattern;

        Rule(String text) {
            this.text = text;
            JvmOnParam p;
            try {
                p = JvmOnParam.parse(text);
            } catch (Exception ex) {
                p = null;
            }
            this.pattern = p;
        }

        boolean matches(JvmOnParam path) {
            return path.toString().endsWith(text) || (pattern != null && path.matches(pattern));
        }
    }
}
