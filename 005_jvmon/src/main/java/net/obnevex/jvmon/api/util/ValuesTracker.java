package net.obnevex.jvmon.api.util;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obnevex.jvmon.api.event.JvmOnParam;

/**
 * Keyed by JvmOnParam, separates values reported as new from all values known so far.
 */
public interface ValuesTracker {
        Instant getStartVisitTime();
        boolean isNewValue(JvmOnParam namePath);
        Set<JvmOnParam> newKeySet();
        Set<JvmOnParam> allKeySet();
        Map<JvmOnParam, Object> allMap();
        Object getNewValue(JvmOnParam namePath);
        Object getAllValue(JvmOnParam namePath);
        List<JvmOnParam> getNamePathSimilar(JvmOnParam namePath, int maxItems, int levelMatch);
    }
