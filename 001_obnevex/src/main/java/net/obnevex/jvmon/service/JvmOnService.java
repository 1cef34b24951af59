/*
 * Contract through which commands and the server reach JVM lookup (inherited from JvmOnJvmManager)
 * and the collected data. It registers value and event listeners, builds filtered maps from a JVM,
 * and returns current, live, event and history data. Results come either as JvmOnParam-keyed maps
 * or as string-keyed DTO maps.
 */
package net.obnevex.jvmon.service;

import java.util.List;
import java.util.Map;

import net.obnevex.jvmon.api.JvmOnConvertManager;
import net.obnevex.jvmon.api.commands.GlobalConfig;
import net.obnevex.jvmon.api.event.JvmOnParam;
import net.obnevex.jvmon.api.extension.source.jvm.JvmOnJvmManager;
import net.obnevex.jvmon.api.util.ExtendedMap;
import net.obnevex.jvmon.api.visitor.JvmEventListener;
import net.obnevex.jvmon.api.visitor.JvmOnMapVisitorListener;
import net.obnevex.jvmon.commands.server.TimedValue;
import net.obnevex.jvmon.commands.server.dto.JvmOnEventDto;
import net.obnevex.jvmon.commands.server.dto.TimeAndValueDto;

public interface JvmOnService extends JvmOnJvmManager {

    void addValuesListener(JvmOnMapVisitorListener jvmOnMapVisitorListener);

    void removeValuesListener(JvmOnMapVisitorListener jvmOnMapVisitorListener);

    void addEventsListener(JvmEventListener jvmOnMapVisitorListener);

    void removeEventsListener(JvmEventListener jvmOnMapVisitorListener);

    List<JvmEventListener> getEventsListeners();

    List<JvmOnMapVisitorListener> getValuesListeners();

    /**
     * pattern filters which name paths are collected from the JVM with id rid.
     */
    ExtendedMap<JvmOnParam, Object> findMap(String pattern, int rid, JvmOnConvertManager convertManager, GlobalConfig globalConfig);

    Map<String, Object> findAllValuesDtos();

    Map<JvmOnParam, Object> findAllValues();

    Map<String, Object> findLiveValuesDtos();

    Map<JvmOnParam, Object> findLiveValues();

    List<JvmOnEventDto> findRecentEventsDtos();

    /**
     * In JvmOnServiceImpl a null pathStr returns every path, and a window of zero or less returns
     * the whole retained history.
     */
    Map<String, List<TimeAndValueDto>> findHistoryDtos(String pathStr, long window);

    Map<JvmOnParam, List<TimedValue>> findNumericHistory();

    int getMaxHistorySize();
}
