/*
 * Discovers source and notifier plug-ins through ServiceLoader on first use and indexes each one
 * by its normalized names and by the config classes it declares. Every lookup by name or by config
 * object first calls the matching loading method so the indexes exist. It then returns an
 * NOptional whose empty-case message says what was searched. One static instance holds the caches,
 * so each kind is scanned once unless that scan throws.
 */
package net.obnevex.jvmon.api.extension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.stream.Collectors;

import net.obnevex.jvmon.api.extension.notifier.JvmOnNotifier;
import net.obnevex.jvmon.api.extension.notifier.JvmOnNotifierConfig;
import net.obnevex.jvmon.api.extension.source.JvmOnSource;
import net.obnevex.jvmon.api.extension.source.JvmOnSourceConfig;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NNameFormat;
import net.obnevex.nuts.util.NOptional;

public class JvmOnExtensions {
    /**
     * Created eagerly; its lists and maps stay null until the first sources() or notifiers() call
     * fills them.
     */
    private static JvmOnExtensions instance = new JvmOnExtensions();
    /**
     * The list and both maps of each kind are built together, so they are either all null or all
     * filled.
     */
    private List<JvmOnSource> sources;
    private List<JvmOnNotifier> notifiers;
    private Map<Class, JvmOnSource> sourcesByConfigType;
    private Map<String, JvmOnSource> sourcesByConfigName;
    private Map<String, JvmOnNotifier> notifiersByConfigName;
    private Map<Class, JvmOnNotifier> notifiersByConfigType;

    public static JvmOnExtensions get() {
        return instance;
    }

    /**
     * Matches on config.getClass() exactly, so a subclass of a declared config type finds nothing
     * unless it is declared itself.
     */
    public NOptional<JvmOnSource> sourceByConfig(JvmOnSourceConfig config) {
        sources();
        return NOptional.of((JvmOnSource) sourcesByConfigType.get(config.getClass()), () -> NMsg.ofC("source by %s", config.getClass()));
    }


    public Set<String> getSourceNames() {
        sources();
        // Returns a copy of the normalized keys, so callers can change it without touching the
        // registry.
        return sourcesByConfigName == null ? new HashSet<>() : new HashSet<>(sourcesByConfigName.keySet());
    }

    public Set<String> getNotifierNames() {
        notifiers();
        return notifiersByConfigName == null ? new HashSet<>() : new HashSet<>(notifiersByConfigName.keySet());
    }

    public NOptional<JvmOnSource> sourceByName(String name) {
        sources();
        // The name is trimmed and normalized the same way as at registration, so " MyHttp " and
        // "my-http" reach the same entry. A null name fails on trim().
        String name0 = NNameFormat.LOWER_KEBAB_CASE.format(name.trim());
        // The message supplier lists every registered name as declared, not normalized, to help
        // the caller pick a valid one.
        return NOptional.of(sourcesByConfigName==null?null:
                        sourcesByConfigName.get(name0),
                () -> NMsg.ofC("source by name %s, select from %s" ,
                        name, sources.stream().flatMap(x -> Arrays.stream(x.names())).collect(Collectors.toList()))
        );
    }

    public NOptional<JvmOnNotifier> notifierByName(String name) {
        notifiers();
        String name0 = NNameFormat.LOWER_KEBAB_CASE.format(name.trim());
        // A lookup whose normalized name was never registered yields an empty NOptional, not an
        // exception.
        return NOptional.of(notifiersByConfigName==null?null:notifiersByConfigName.get(name0),
                () -> NMsg.ofC("notifier by name %s. select from : %s", name,
                        notifiers.stream().flatMap(x -> Arrays.stream(x.names())).collect(Collectors.toList()))
        );
    }

    public List<JvmOnSource> sources() {
        // The null check guards the whole scan, so later calls return the cached list without
        // reloading providers.
        if (sources == null) {
            ServiceLoader<JvmOnSource> sl = ServiceLoader.load(JvmOnSource.class);
            List<JvmOnSource> all = new ArrayList<>();
            // Indexes are filled in locals and published only after every provider passes its
            // checks. A thrown conflict therefore leaves all fields null, and the next call
            // rescans.
            Map<String, JvmOnSource> byName = new HashMap<>();
            Map<Class, JvmOnSource> byType = new HashMap<>();
            for (JvmOnSource jvmOnSource : sl) {
                all.add(jvmOnSource);
                // A null names array aborts the whole load. An empty array just registers the
                // provider under no name.
                String[] names = jvmOnSource.names();
                if (names == null) {
                    throw new IllegalArgumentException("source " + jvmOnSource + " is missing names");
                }
                for (String name : names) {
                    String name0 = NNameFormat.LOWER_KEBAB_CASE.format(name.trim());
                    JvmOnSource old = byName.get(name0);
                    // Names that normalize to the same key conflict even when their raw spellings
                    // differ, such as "MyHttp" and "my-http".
                    if (old != null) {
                        throw new IllegalArgumentException("source conflict " + jvmOnSource + " <> " + old + "  for name " + name);
                    }
                    byName.put(name0, jvmOnSource);
                }
                Class<? extends JvmOnSourceConfig>[] configTypes = jvmOnSource.configTypes();
                if (configTypes == null) {
                    throw new IllegalArgumentException("source " + jvmOnSource + " is missing names");
                }
                for (Class<? extends JvmOnSourceConfig> cls : configTypes) {
                    // Each config class may map to only one provider, so the owner that
                    // sourceByConfig finds is unambiguous.
                    JvmOnSource old = byType.get(cls);
                    if (old != null) {
                        throw new IllegalArgumentException("source conflict " + jvmOnSource + " <> " + old + "  for type " + cls);
                    }
                    byType.put(cls, jvmOnSource);
                }
            }
            this.sourcesByConfigName = byName;
            this.sourcesByConfigType = byType;
            // Assigned last because it is the field the null check tests.
            this.sources = all;
        }
        return sources;
    }

    /**
     * Exact-class lookup like sourceByConfig, run on the notifier index.
     */
    public NOptional<JvmOnNotifier> notifierByConfigType(JvmOnNotifierConfig config) {
        notifiers();
        return NOptional.of((JvmOnNotifier) notifiersByConfigType.get(config.getClass()), () -> NMsg.ofC("notifier by type %s", config.getClass()));
    }

    public List<JvmOnNotifier> notifiers() {
        // Same one-time scan, validation and late publication as sources(), applied to notifiers.
        if (notifiers == null) {
            ServiceLoader<JvmOnNotifier> sl = ServiceLoader.load(JvmOnNotifier.class);
            List<JvmOnNotifier> all = new ArrayList<>();
            Map<String, JvmOnNotifier> byName = new HashMap<>();
            Map<Class, JvmOnNotifier> byType = new HashMap<>();
            for (JvmOnNotifier jvmOnSource : sl) {
                all.add(jvmOnSource);
                String[] names = jvmOnSource.names();
                if (names == null) {
                    throw new IllegalArgumentException("notifier " + jvmOnSource + " is missing names");
                }
                for (String name : names) {
                    String name0 = NNameFormat.LOWER_KEBAB_CASE.format(name.trim());
                    JvmOnNotifier old = byName.get(name0);
                    if (old != null) {
                        throw new IllegalArgumentException("notifier conflict " + jvmOnSource + " <> " + old + "  for name " + name);
                    }
                    byName.put(name0, jvmOnSource);
                }
                Class<? extends JvmOnNotifierConfig>[] configTypes = jvmOnSource.configTypes();
                if (configTypes == null) {
                    throw new IllegalArgumentException("source " + jvmOnSource + " is missing names");
                }
                for (Class<? extends JvmOnNotifierConfig> cls : configTypes) {
                    JvmOnNotifier old = byType.get(cls);
                    if (old != null) {
                        throw new IllegalArgumentException("source conflict " + jvmOnSource + " <> " + old + "  for type " + cls);
                    }
                    byType.put(cls, jvmOnSource);
                }
            }
            this.notifiersByConfigName = byName;
            this.notifiersByConfigType = byType;
            this.notifiers = all;
        }
        return notifiers;
    }
}
