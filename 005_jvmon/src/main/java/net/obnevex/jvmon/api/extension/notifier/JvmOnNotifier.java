/*
 * Notifier plug-in that also listens to map visits. names gives the names it answers to, and parse
 * turns a configuration element into a JvmOnNotifierConfig, one of the types listed by
 * configTypes. configure binds such a config to a command context, target item and location.
 * onFireNotifications then sends a batch of named path events, together with the values tracker.
 */
package net.obnevex.jvmon.api.extension.notifier;

import java.util.List;
import java.util.Map;

import net.obnevex.jvmon.api.commands.dump.JvmOnCommandContext;
import net.obnevex.jvmon.api.util.ItemLocation;
import net.obnevex.jvmon.api.util.ValuesTracker;
import net.obnevex.jvmon.api.visitor.JvmOnNamePathEvent;
import net.obnevex.jvmon.api.visitor.JvmOnMapVisitorListener;
import net.obnevex.nuts.elem.NElement;

public interface JvmOnNotifier extends JvmOnMapVisitorListener {

    String[] names();

    JvmOnNotifierConfig parse(NElement eleNotifier);

    void configure(JvmOnNotifierConfig config, JvmOnCommandContext context, Map<String, Object> targetItem, ItemLocation sourceConfig);

    Class<? extends JvmOnNotifierConfig>[] configTypes();

    /**
     * Sends the events of one pass; eventsHash identifies the set of events (for throttling).
     */
    void onFireNotifications(String uuid, ValuesTracker valuesTracker, List<JvmOnNamePathEvent> events, String eventsHash);
}
