package net.obnevex.jvmon.api.util;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obnevex.jvmon.api.event.NamePath;

/**
 * Keyed by NamePath, separates values reported as new from all values known so far.
 */
public interface ValuesTracker {
        Instant getStartVisitTime();
        boolean isNewValue(NamePath namePath);
        Set<NamePath> newKeySet();
        Set<NamePath> allKeySet();
        Map<NamePath, Object> allMap();
        Object getNewValue(NamePath namePath);
        Object getAllValue(NamePath namePath);
        List<NamePath> getNamePathSimilar(NamePath namePath, int maxItems, int levelMatch);
    }
