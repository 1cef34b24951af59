/*
 * Configures a TSON reader so that text parses into the monitor's config, command, trigger,
 * condition, notifier and source objects, then reads documents through it. The constructor builds
 * one reader and registers a deserializer for each of these types on its mapper store. At read
 * time these deserializers call one another: a config's extra children become commands, and a
 * trigger's params become conditions while its children become notifiers. `load` runs the reader
 * and then copies the caller's location onto the commands it produced. The reader and the
 * condition manager are created once and shared by every later `load` call.
 */
package net.obnevex.jvmon.config.marshaller;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import net.obnevex.jvmon.api.commands.JvmOnCommand;
import net.obnevex.jvmon.api.commands.config.JvmOnConfigCommand;
import net.obnevex.jvmon.api.commands.dump.JvmOnConfigCondition;
import net.obnevex.jvmon.api.commands.dump.JvmOnConfigConditionManager;
import net.obnevex.jvmon.api.commands.dump.JvmOnConfigTrigger;
import net.obnevex.jvmon.api.commands.dump.JvmOnDumpCommand;
import net.obnevex.jvmon.api.config.JvmOnConfig;
import net.obnevex.jvmon.api.extension.JvmOnExtensions;
import net.obnevex.jvmon.api.extension.notifier.JvmOnNotifier;
import net.obnevex.jvmon.api.extension.notifier.JvmOnNotifierConfig;
import net.obnevex.jvmon.api.extension.source.JvmOnSource;
import net.obnevex.jvmon.api.extension.source.JvmOnSourceConfig;
import net.obnevex.jvmon.api.util.Format;
import net.obnevex.jvmon.api.util.ItemLocation;
import net.obnevex.jvmon.api.util.JvmOnTsonUtils;
import net.obnevex.jvmon.api.util.VarMap;
import net.obnevex.jvmon.commands.list.JvmOnListCommand;
import net.obnevex.jvmon.commands.server.JvmOnServerCommand;
import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.elem.NElementMapperStore;
import net.obnevex.nuts.elem.NElementReader;
import net.obnevex.nuts.elem.NElementType;
import net.obnevex.nuts.elem.NListContainerElement;
import net.obnevex.nuts.elem.NNameSelectorStrategy;
import net.obnevex.nuts.elem.NObjectElement;
import net.obnevex.nuts.util.NBlankable;
import net.obnevex.nuts.util.NNameFormat;
import net.obnevex.nuts.util.NOptional;

public class JvmOnTsonLoader {
    public static final NNameFormat KEY_FORMAT = NNameFormat.LOWER_KEBAB_CASE;
    /**
     * Keys that a trigger's params treat as alerting settings rather than conditions. "for" and
     * "forDuration" fill the same field, and any named pair whose key is not listed here or "id"
     * is parsed as a condition.
     */
    private static final List<String> TRIGGER_KEYS = Arrays.asList("severity", "for", "forDuration", "clearFor", "groupBy", "dedupWindow", "silence");
    /**
     * Built once in the constructor. Every deserializer is registered on its mapper store, so all
     * `load` calls share the same mapping rules.
     */
    NElementReader parser;
    /**
     * Consulted by the condition deserializer's instance factory, which hands the whole element to
     * it.
     */
    JvmOnConfigConditionManager jvmOnConfigConditionManager;

    public JvmOnTsonLoader() {
        // The condition manager is assigned before the condition deserializer is registered,
        // because that deserializer's factory reads this field.
        jvmOnConfigConditionManager=new JvmOnConfigConditionManagerImpl();
        parser = NElementReader.ofTson();
        NElementMapperStore ms = parser.mapperStore();
        // All six registrations go into the same store. The source and notifier names are copied
        // into arrays here, so matching uses the extension names that exist at construction time.
        prepareConfigParser(ms);
        prepareCommandParser(ms);
        prepareTriggerParser(ms);
        prepareConditionParser(ms);
        prepareNotifierParser(ms);
        prepareSourceParser(ms);
    }

    private void prepareConfigParser(NElementMapperStore ms) {
        // The root config is read leniently with booleanDefaultTrue. Any child that maps to no
        // field of JvmOnConfig is deserialized as a command and appended to `commands` instead of
        // being rejected.
        ms.setDeserializer(NElementType.OBJECT, JvmOnConfig.class,
                ms.deserializerBuilderOf(JvmOnConfig.class)
                        .configureLenient().booleanDefaultTrue()
                .onUnsupportedChild(context->{
                        JvmOnConfig instance = context.instance();
                        // The first extra child creates a one-element array. Each later child
                        // copies the array into a list, appends itself and converts back, so
                        // document order is kept: children dump{} then list{} yield [dump, list].
                        if(instance.commands==null) {
                            instance.commands = new JvmOnCommand[]{context.toObject(context.field(), JvmOnCommand.class)};
                        } else {
                            List<JvmOnCommand> old = new ArrayList<>(Arrays.asList(instance.commands));
                            old.add(context.toObject(context.field(), JvmOnCommand.class));
                            instance.commands=old.toArray(new JvmOnCommand[0]);
                        }
                        // Returning true tells the builder that the child was consumed.
                        return true;
                })
                        .build()
        );
    }

    private void prepareCommandParser(NElementMapperStore ms) {
        // Commands are accepted as plain, named or full objects, and all three shapes go through
        // the same factory below.
        ms.setDeserializer(new NElementType[]{NElementType.OBJECT, NElementType.NAMED_OBJECT, NElementType.FULL_OBJECT}, JvmOnCommand.class,
                ms.deserializerBuilderOf(JvmOnCommand.class)
                        .configureLenient().booleanDefaultTrue()
                        .onUnsupportedParam(context->{
                            NElement arg = context.field();
                            // Bare string params are normalized with VAR_NAME before matching.
                            // "plain" and "tree" set the output format, but only when the instance
                            // being built is a dump command.
                            if(arg.isAnyString()) {
                                String name = NNameFormat.VAR_NAME.format(arg.asStringValue().get());
                                JvmOnCommand instance = context.instance();
                                switch (name){
                                    case "plain": {
                                        if(instance instanceof JvmOnDumpCommand) {
                                            ((JvmOnDumpCommand) instance).format=Format.PLAIN;
                                            return true;
                                        }
                                        break;
                                    }
                                    case "tree": {
                                        if(instance instanceof JvmOnDumpCommand) {
                                            ((JvmOnDumpCommand) instance).format=Format.TREE;
                                            return true;
                                        }
                                        break;
                                    }
                                }
                            }
                            // Reached for non-string params, for other words, and for "plain" or
                            // "tree" on a non-dump command, so the param is reported as unhandled.
                            return false;
                        })
                        .instanceFactory(context -> {
                            // The command class is chosen from the element's own name first, then
                            // from an "action" entry. The config command is used only when neither
                            // is present.
                            NElement element = context.element();
                            String name = element.asNamed().get().name().orNull();
                            boolean checked = false;
                            JvmOnCommand c;
                            // Example: list{...} gives a list command and dump(...) a dump
                            // command, whatever their contents.
                            c = instantiateJvmOnCommand(name);
                            if (c != null) {
                                return c;
                            }
                            // a given but unknown name must not fall back to the config command
                            if (!NBlankable.isBlank(name)) {
                                // A non-blank name that matched none of the four commands marks
                                // the element as checked. The "action" lookup below is still tried
                                // before the error is thrown.
                                checked = true;
                            }
                            if (element.isListContainer()) {
                                NOptional<NListContainerElement> lc = element.asListContainer();
                                if (lc.isPresent()) {
                                    // The "action" entry is looked up only on list-container
                                    // elements. An element with no name and no "action" goes on to
                                    // the config-command fallback.
                                    NElement n = lc.get().get("action").orNull();
                                    if (n != null) {
                                        if (n.isAnyStringOrName()) {
                                            c = instantiateJvmOnCommand(n.asStringValue().orNull());
                                            if (c != null) {
                                                return c;
                                            }
                                        }
                                        // An "action" that is present but is not a string or name,
                                        // or names an unknown command, also marks the element as
                                        // checked.
                                        checked = true;
                                    }
                                }
                            }
                            // Example: {action:dump} yields a dump command, foo{} throws, and an
                            // unnamed {} with no action becomes a JvmOnConfigCommand.
                            if (checked) {
                                throw new IllegalArgumentException("Unsupported " + element);
                            }
                            return new JvmOnConfigCommand();
                        })
                        .build()
        );
    }

    private JvmOnCommand instantiateJvmOnCommand(String name) {
        // Returns null for a blank or unknown name, and callers read null as "not found". The name
        // is normalized with VAR_NAME before the switch, so the four cases are matched in that
        // format.
        if (!NBlankable.isBlank(name)) {
            switch (NNameFormat.VAR_NAME.format(name)) {
                case "config": {
                    return new JvmOnConfigCommand();
                }
                case "list": {
                    return new JvmOnListCommand();
                }
                case "dump": {
                    return new JvmOnDumpCommand();
                }
                case "server": {
                    return new JvmOnServerCommand();
                }
                default: {
                    break;
                }
            }
        }
        return null;
    }

    private void prepareSourceParser(NElementMapperStore ms) {
        // Sources are named objects or tuples. Their name must be one of the registered source
        // names, compared with FORMAT_INSENSITIVE, before this deserializer is chosen.
        ms.setDeserializer(new NElementType[]{
                        NElementType.NAMED_OBJECT,
                        NElementType.NAMED_TUPLE
                }, JvmOnExtensions.get().getSourceNames().toArray(new String[0]),
                NNameSelectorStrategy.FORMAT_INSENSITIVE,
                JvmOnSourceConfig.class,
                ms.deserializerBuilderOf(JvmOnSourceConfig.class)
                        .instanceFactory(context -> {
                            // The cast relies on both registered element types being list
                            // containers. A blank name is rejected with the element in the
                            // message.
                            NListContainerElement container = (NListContainerElement) context.element().asListContainer().get();
                            String sname = container.asNamed().get().name().orNull();
                            if (NBlankable.isBlank(sname)) {
                                throw new IllegalArgumentException("missing name for " + context.element());
                            }
                            JvmOnSource source = JvmOnExtensions.get().sourceByName(sname).get();
                            // The named source extension parses the whole container itself, and
                            // its result is cast to JvmOnSourceConfig.
                            return (JvmOnSourceConfig) source.parse(container);
                        })
                        .configureLenient().booleanDefaultTrue()
                        .build()
        );
    }

    private void prepareNotifierParser(NElementMapperStore ms) {
        // Notifiers are matched by registered notifier name, the same way as sources. Children
        // that the notifier's own parse leaves unmapped can still be kept in `extra`.
        ms.setDeserializer(new NElementType[]{
                        NElementType.NAMED_OBJECT,
                        NElementType.NAMED_TUPLE
                },
                JvmOnExtensions.get().getNotifierNames().toArray(new String[0]),
                NNameSelectorStrategy.FORMAT_INSENSITIVE,
                JvmOnNotifierConfig.class,
                ms.deserializerBuilderOf(JvmOnNotifierConfig.class)
                        .instanceFactory(context -> {
                            NListContainerElement container = (NListContainerElement) context.element().asListContainer().get();
                            String sname = container.asNamed().get().name().orNull();
                            if (NBlankable.isBlank(sname)) {
                                throw new IllegalArgumentException("missing name for " + context.element());
                            }
                            JvmOnNotifier source = JvmOnExtensions.get().notifierByName(sname).get();
                            return (JvmOnNotifierConfig) source.parse(container);
                        })
                        .configureLenient().booleanDefaultTrue()
                        .onUnsupportedChild(context -> {
                            // The `extra` map is created on the first unsupported child. It is a
                            // LinkedHashMap, so entries keep document order.
                            if (context.instance().extra == null) {
                                context.instance().extra = new LinkedHashMap<>();
                            }
                            NElement field = context.field();
                            if (field.isPair()) {
                                // The pair key is converted to a String. The value is converted
                                // with a null target type, so its Java type is left to the mapper.
                                context.instance().extra.put(
                                        context.toObject(
                                                field.asPair().get().key(), String.class
                                        ),
                                        context.toObject(
                                                field.asPair().get().value(), null
                                        )
                                );
                                return true;
                            }
                            // Unsupported children that are not key/value pairs are reported as
                            // unhandled.
                            return false;
                        })
                        .build()
        );
    }

    private void prepareConditionParser(NElementMapperStore ms) {
        // Condition parsing is handed entirely to the condition manager, which receives the raw
        // named element.
        ms.setDeserializer(new NElementType[]{NElementType.NAMED_OBJECT,NElementType.NAMED_TUPLE}, JvmOnConfigCondition.class,
                ms.deserializerBuilderOf(JvmOnConfigCondition.class)
                        .configureLenient().booleanDefaultTrue()
                        .instanceFactory(context -> jvmOnConfigConditionManager.parseConfigCondition(context.element()))
                        .build()
        );
    }
    private void prepareTriggerParser(NElementMapperStore ms) {
        // A trigger is a full object named "if". Its params hold the id, the alerting settings and
        // the conditions, and its children hold the notifiers.
        ms.setDeserializer(NElementType.FULL_OBJECT, "if", JvmOnConfigTrigger.class,
                ms.deserializerBuilderOf(JvmOnConfigTrigger.class)
                        .configureLenient().booleanDefaultTrue()
                        .instanceFactory(context -> {
                            NElement e = context.element();
                            JvmOnConfigTrigger instance=new JvmOnConfigTrigger();
                            NObjectElement o = (NObjectElement) e.asFullObject("if").get();
                            List<JvmOnConfigCondition> configConditions=new ArrayList<>();
                            List<JvmOnNotifierConfig> notifiers=new ArrayList<>();
                            for (NElement nElement : o.params().get()) {
                                if(nElement.isNamedPair("id")) {
                                    // The id must be a string value.
                                    instance.id = nElement.asPair().get().value().asStringValue().get();
                                } else if (nElement.isNamedPair(k -> TRIGGER_KEYS.contains(k))) {
                                    // Alerting settings: severity, for, clearFor, groupBy,
                                    // dedupWindow and silence.
                                    NElement v = nElement.asPair().get().value();
                                    // The switch uses the literal key string. Because the key
                                    // already passed the TRIGGER_KEYS check, the default branch is
                                    // reached only for "silence".
                                    switch (nElement.asPair().get().key().asStringValue().get()) {
                                        case "severity": instance.severity = JvmOnTsonUtils.elementString(v); break;
                                        case "for": case "forDuration": instance.forDuration = JvmOnTsonUtils.elementString(v); break;
                                        case "clearFor": instance.clearFor = JvmOnTsonUtils.elementString(v); break;
                                        case "dedupWindow": instance.dedupWindow = JvmOnTsonUtils.elementString(v); break;
                                        // groupBy and silence are read as string lists, and the
                                        // other settings as single strings.
                                        case "groupBy": instance.groupBy = JvmOnTsonUtils.elementStrings(v); break;
                                        default: instance.silence = JvmOnTsonUtils.elementStrings(v); break;
                                    }
                                }else {
                                    // Any param that is neither "id" nor a listed setting,
                                    // including unnamed ones, is parsed as a condition.
                                    configConditions.add(context.toObject(nElement, JvmOnConfigCondition.class));
                                }
                            }
                            for (NElement nElement : o.children()) {
                                // Every child of the trigger is parsed as a notifier config.
                                notifiers.add(context.toObject(nElement, JvmOnNotifierConfig.class));
                            }
                            // With no conditions the condition field is left unset. One condition
                            // is used as is, and two or more are combined with ofOrAll; for
                            // example, two conditions become ofOrAll over a two-element array.
                            if (!configConditions.isEmpty()) {
                                if (configConditions.size() == 1) {
                                    instance.condition=configConditions.get(0);
                                } else {
                                    instance.condition=JvmOnConfigCondition.ofOrAll(configConditions.toArray(new JvmOnConfigCondition[0]));
                                }
                            }
                            // `notifiers` is always assigned, and is an empty array when the
                            // trigger has no children.
                            instance.notifiers=notifiers.toArray(new JvmOnNotifierConfig[0]);
                            return instance;
                        })
                        .build()
        );
    }
    private void prepareDefaultConfigSource(NListContainerElement fct, JvmOnSourceConfig dd) {
        List<NElement> all = new ArrayList<>();
        if (fct.isAnyArray()) {
            all.addAll(fct.asArray().get().params().orElse(new ArrayList<>()));
            all.addAll(fct.asArray().get().children());
        } else if (fct.isAnyObject()) {
            all.addAll(fct.asObject().get().params().orElse(new ArrayList<>()));
            all.addAll(fct.asObject().get().children());
        } else if (fct.isAnyTuple()) {
            all.addAll(fct.asTuple().get().params());
        }
        for (NElement arg : all) {
            if (arg.isBoolean()) {
                dd.enabled = arg.asBooleanValue().get();
                return;
            }
        }
    }

    public boolean isTsonDocument(String tson) {
        // The text is trimmed and lowercased, then checked for four prefixes. "  JvmOn {" passes,
        // but "jvmon  {" fails because its sixth character is a second space rather than "{".
        return tson.trim().toLowerCase().startsWith("jvmon{") || tson.trim().toLowerCase().startsWith("jvmon(")
                || tson.trim().toLowerCase().startsWith("jvmon (") || tson.trim().toLowerCase().startsWith("jvmon {");
    }

    public <T> T load(String tson, Class<T> to, VarMap varMap, ItemLocation location) {
        // The target class decides which registered deserializer handles the top-level element.
        T u = parser.read(tson, to);
        // A top-level config command gets the location directly. For a whole config, each non-null
        // entry in `commands` gets it instead.
        if (u instanceof JvmOnConfigCommand) {
            ((JvmOnConfigCommand) u).setLocation(location);
        }
        if (u instanceof JvmOnConfig) {
            JvmOnCommand[] commands = ((JvmOnConfig) u).commands;
            // `commands` stays null when the config had no extra children, so the loop is skipped.
            if (commands != null) {
                for (JvmOnCommand command : commands) {
                    if (command != null) {
                        command.setLocation(location);
                    }
                }
            }
        }
        // Objects of any other type are returned exactly as read, with no location set.
        return u;
    }
    public <T> T loadObj(Object obj, Class<T> to, VarMap varMap, ItemLocation location) {
        throw new IllegalArgumentException("unsupported");
    }
}
