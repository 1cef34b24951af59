/*
 * Turns TSON text into jvmon configuration objects. The constructor builds one TSON element reader
 * and registers mappers for the config root, commands, triggers, conditions, notifiers and sources
 * in its mapper store. The mappers chain through `context.createObject`: the config root maps
 * stray children as commands, and a trigger maps its params as conditions and its children as
 * notifiers. `load` then reads a string into the requested type and stamps the given location on
 * the resulting command or commands.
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
import net.obnevex.jvmon.api.util.VarMap;
import net.obnevex.jvmon.commands.list.JvmOnListCommand;
import net.obnevex.jvmon.commands.server.JvmOnServerCommand;
import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.elem.NElementMapperBuilderFactoryContext;
import net.obnevex.nuts.elem.NElementMapperBuilderInstanceFactory;
import net.obnevex.nuts.elem.NElementMapperStore;
import net.obnevex.nuts.elem.NElementReader;
import net.obnevex.nuts.elem.NElementType;
import net.obnevex.nuts.elem.NListContainerElement;
import net.obnevex.nuts.elem.NNameSelectorStrategy;
import net.obnevex.nuts.elem.NObjectElement;
import net.obnevex.nuts.elem.NPairElement;
import net.obnevex.nuts.util.NBlankable;
import net.obnevex.nuts.util.NNameFormat;
import net.obnevex.nuts.util.NOptional;

public class JvmOnTsonLoader {

    public static final NNameFormat KEY_FORMAT = NNameFormat.LOWER_KEBAB_CASE;
    /**
     * Built once in the constructor and reused by every `load` call, so all mapper registrations
     * live in its mapper store.
     */
    NElementReader parser;
    /**
     * Shared by every condition this loader maps; the condition mapper hands the whole element to
     * it.
     */
    JvmOnConfigConditionManager jvmOnConfigConditionManager = new JvmOnConfigConditionManagerImpl();

    public JvmOnTsonLoader() {
        // The source and notifier mappers copy the extension name lists from `JvmOnExtensions`
        // while they are registered here, so only names known at construction time select those
        // mappers.
        parser = NElementReader.ofTson();
        NElementMapperStore ms = parser.mapperStore();
        prepareConfigParser(ms);
        prepareCommandParser(ms);
        prepareTriggerParser(ms);
        prepareConditionParser(ms);
        prepareNotifierParser(ms);
        prepareSourceParser(ms);
    }

    private void prepareConfigParser(NElementMapperStore ms) {
        // The root config mapper is lenient and defaults booleans to true; any child it cannot
        // bind to a field is mapped as a `JvmOnCommand` and appended to `commands`.
        ms.setMapper(NElementType.OBJECT, JvmOnConfig.class,ms.builderOf(JvmOnConfig.class)
                .configureLenient().setBooleanDefaultTrue()
                .onUnsupportedChild(context -> {
                    JvmOnConfig instance = context.instance();
                    // The first stray child creates a one-element array; each later one copies the
                    // array into a list, appends and converts back. So two stray children give
                    // lengths 1 then 2, in document order.
                    if(instance.commands==null){
                        instance.commands=new JvmOnCommand[]{
                                context.createObject(context.element(), JvmOnCommand.class)
                        };
                    }else{
                        List<JvmOnCommand> old = new ArrayList<>(Arrays.asList(instance.commands));
                        old.add(context.createObject(context.element(), JvmOnCommand.class));
                        instance.commands=old.toArray(new JvmOnCommand[0]);
                    }
                    // Returning true tells the builder the child was consumed.
                    return true;
                })
                .build()
        );
    }

    private void prepareCommandParser(NElementMapperStore ms) {
        // Commands are mapped from plain, named and full objects alike; the instance factory below
        // picks the concrete class.
        ms.setMapper(new NElementType[]{NElementType.OBJECT ,NElementType.NAMED_OBJECT,NElementType.FULL_OBJECT}, JvmOnCommand.class,ms.builderOf(JvmOnCommand.class)
                .configureLenient().setBooleanDefaultTrue()
                .onUnsupportedParam(
                        context -> {
                            NElement arg = context.field();
                            // Only bare string params are considered; each is converted to
                            // VAR_NAME form before matching, so it can select a dump output
                            // format.
                            if (arg.isAnyString()) {

                                String name = NNameFormat.VAR_NAME.format(arg.asStringValue().get());
                                JvmOnCommand instance = context.instance();
                                switch (name) {
                                    case "plain": {
                                        // Only a dump command accepts `plain` or `tree`; for any
                                        // other command kind the `break` reaches `return false`,
                                        // and the param stays unhandled.
                                        if (instance instanceof JvmOnDumpCommand) {
                                            ((JvmOnDumpCommand) instance).format = Format.PLAIN;
                                            return true;
                                        }
                                        break;
                                    }
                                    case "tree": {
                                        if (instance instanceof JvmOnDumpCommand) {
                                            ((JvmOnDumpCommand) instance).format = Format.TREE;
                                            return true;
                                        }
                                        break;
                                    }
                                }
                            }
                            return false;
                        }
                )
                .setInstanceFactory(new NElementMapperBuilderInstanceFactory<JvmOnCommand>() {
                    @Override
                    public JvmOnCommand newInstance(NElementMapperBuilderFactoryContext<JvmOnCommand> context) {
                        // Chooses the command class from the element's name first, then from an
                        // `action` entry, and otherwise falls back to a config command.
                        NElement element = context.element();
                        String name = element.asNamed().get().name().orNull();
                        // `checked` records that a selector was present but matched nothing, which
                        // makes the factory throw instead of falling back.
                        boolean checked=false;
                        JvmOnCommand c = instantiateJvmOnCommand(name);
                        if (c!=null) {
                            return c;
                        }
                        // A non-blank name that is not one of the known commands marks the element
                        // as checked; for example, an object named `foo` with no usable action
                        // ends in "Unsupported".
                        if(!NBlankable.isBlank(name)){
                            checked=true;
                        }
                        if(element.isListContainer()){
                            NOptional<NListContainerElement> lc = element.asListContainer();
                            if(lc.isPresent()){
                                // The `action` entry is looked up by key inside the list container
                                // and is tried only when the element's own name did not resolve.
                                NElement n = lc.get().get("action").orNull();
                                if(n!=null){
                                    if(n.isAnyStringOrName()){
                                        c = instantiateJvmOnCommand(n.asStringValue().orNull());
                                        if (c!=null) {
                                            return c;
                                        }
                                    }
                                    // This line is reached when an `action` entry exists but is
                                    // not a string or name, or names an unknown command, so the
                                    // element is rejected.
                                    checked=true;
                                }
                            }
                        }
                        if(checked){
                            throw new IllegalArgumentException("Unsupported "+element);
                        }
                        // Reached only when there is no name and no `action` entry, so an unnamed
                        // object becomes a `JvmOnConfigCommand`.
                        return new JvmOnConfigCommand();
                    }
                })
                .build()
        );
    }

    /**
     * Maps a name, converted to VAR_NAME form, to a new command of one of four kinds; it returns
     * null for a blank or unrecognised name so that callers can try other selectors.
     */
    private JvmOnCommand instantiateJvmOnCommand(String name) {
        if(!NBlankable.isBlank(name)){
            String normalizedName = NNameFormat.VAR_NAME.format(name);
            switch (normalizedName) {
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
            }
        }
        return null;
    }

    private void prepareSourceParser(NElementMapperStore ms) {
        // Source configs are mapped only from named objects or uplets whose name matches a
        // registered source name, ignoring differences in name format.
        ms.setMapper(
                new NElementType[]{NElementType.NAMED_OBJECT,NElementType.NAMED_UPLET}, JvmOnExtensions.get().getSourceNames().toArray(new String[0]), NNameSelectorStrategy.FORMAT_INSENSITIVE,
                JvmOnSourceConfig.class,
                ms.builderOf(JvmOnSourceConfig.class).setInstanceFactory(
                                context -> {
                                    // The name is read again from the container because it picks
                                    // the source extension. A blank name is rejected, and parsing
                                    // of the body is delegated to that source's `parse`.
                                    NListContainerElement container = context.element().asListContainer().get();
                                    String sname = container.asNamed().get().name().orNull();
                                    if (NBlankable.isBlank(sname)) {
                                        throw new IllegalArgumentException("missing name for " + context.element());
                                    }
                                    JvmOnSource source = JvmOnExtensions.get().sourceByName(sname).get();
                                    return source.parse(container);
                                }
                        )
                        .configureLenient().setBooleanDefaultTrue()
                        .build()
        );
    }

    private void prepareNotifierParser(NElementMapperStore ms) {
        // Notifier configs are selected the same way as sources, by a name format-insensitive
        // match against the registered notifier names, and are parsed by the matching notifier.
        ms.setMapper(
                new NElementType[]{NElementType.NAMED_OBJECT,NElementType.NAMED_UPLET},
                JvmOnExtensions.get().getNotifierNames().toArray(new String[0]),
                NNameSelectorStrategy.FORMAT_INSENSITIVE,
                JvmOnNotifierConfig.class,
                ms.builderOf(JvmOnNotifierConfig.class).setInstanceFactory(
                        context -> {
                            NListContainerElement container = context.element().asListContainer().get();
                            String sname = container.asNamed().get().name().orNull();
                            if (NBlankable.isBlank(sname)) {
                                throw new IllegalArgumentException("missing name for " + context.element());
                            }
                            JvmOnNotifier source = JvmOnExtensions.get().notifierByName(sname).get();
                            return source.parse(container);
                        }
                        )
                        .configureLenient().setBooleanDefaultTrue()
                        .onUnsupportedChild(
                                context -> {
                                    // The `extra` map is created lazily on the first unhandled
                                    // child; `LinkedHashMap` keeps the entries in document order.
                                    if(context.instance().extra==null){
                                        context.instance().extra=new LinkedHashMap<>();
                                    }
                                    NElement field = context.field();
                                    // A pair child that the notifier config does not bind goes
                                    // into `extra`, with the key mapped as a String and the value
                                    // mapped with no target type.
                                    if(field.isPair()){
                                        context.instance().extra.put(
                                                context.createObject( field.asPair().get().key(), String.class),
                                                context.createObject( field.asPair().get().value(), null)
                                        );
                                        return true;
                                    }
                                    // Children that are not pairs are reported as unhandled.
                                    return false;
                                }
                        )
                        .build()
        );
    }

    private void prepareConditionParser(NElementMapperStore ms) {
        // Condition mapping is fully delegated to the condition manager, which receives the raw
        // element.
        ms.setMapper(
                new NElementType[]{NElementType.NAMED_OBJECT,NElementType.NAMED_UPLET},
                JvmOnConfigCondition.class,
                ms.builderOf(JvmOnConfigCondition.class).configureLenient().setBooleanDefaultTrue().setInstanceFactory(
                        context -> jvmOnConfigConditionManager.parseConfigCondition(context.element())
                ).build()
        );
    }

    private void prepareTriggerParser(NElementMapperStore ms) {
        // Triggers are full objects named `if`: their params give the id and the conditions, and
        // their children give the notifiers.
        ms.setMapper(
                NElementType.FULL_OBJECT,
                "if",
                JvmOnConfigTrigger.class,
                ms.builderOf(JvmOnConfigTrigger.class).configureLenient().setBooleanDefaultTrue()
                        .setInstanceFactory(context -> {
                                    NElement e = context.element();
                                    JvmOnConfigTrigger instance = new JvmOnConfigTrigger();
                                    NObjectElement o = e.asFullObject("if").get();
                                    List<JvmOnConfigCondition> configConditions = new ArrayList<>();
                                    List<JvmOnNotifierConfig> notifiers = new ArrayList<>();
                                    for (NElement nElement : o.params().get()) {
                                        // A param that is a pair named `id` sets the trigger id;
                                        // if several are present, the last one wins. Every other
                                        // param is mapped as a condition.
                                        if (nElement.isNamedPair("id")) {
                                            instance.id = ((NPairElement) nElement.asPair().get()).value().asStringValue().get();
                                        } else {
                                            configConditions.add(context.createObject(nElement, JvmOnConfigCondition.class));
                                        }
                                    }
                                    // Each child element of the `if` object is mapped as one
                                    // notifier config, in order.
                                    for (NElement nElement : o.children()) {
                                        notifiers.add(context.createObject(nElement, JvmOnNotifierConfig.class));
                                    }
                                    // With no conditions, `condition` is left unset. One condition
                                    // is used as is, and several are combined with `ofOrAll`; for
                                    // example, params `a`, `b` and an `id` pair give an id and a
                                    // two-condition combination.
                                    if (!configConditions.isEmpty()) {
                                        if (configConditions.size() == 1) {
                                            instance.condition = configConditions.get(0);
                                        } else {
                                            instance.condition = JvmOnConfigCondition.ofOrAll(configConditions.toArray(new JvmOnConfigCondition[0]));
                                        }
                                    }
                                    // `notifiers` is always set, even to an empty array when the
                                    // trigger has no children.
                                    instance.notifiers = notifiers.toArray(new JvmOnNotifierConfig[0]);
                                    return instance;
                                }
                        ).build()
        );
    }

    /**
     * Collects params and children, or only params for an uplet, and sets `enabled` from the first
     * boolean found, leaving it unchanged when there is none.
     */
    private void prepareDefaultConfigSource(NListContainerElement fct, JvmOnSourceConfig dd) {
        List<NElement> all = new ArrayList<>();
        if (fct.isAnyArray()) {
            all.addAll(fct.asArray().get().params().orElse(new ArrayList<>()));
            all.addAll(fct.asArray().get().children());
        } else if (fct.isAnyObject()) {
            all.addAll(fct.asObject().get().params().orElse(new ArrayList<>()));
            all.addAll(fct.asObject().get().children());
        } else if (fct.isAnyUplet()) {
            all.addAll(fct.asUplet().get().params());
        }
        for (NElement arg : all) {
            if (arg.isBoolean()) {
                dd.enabled = arg.asBooleanValue().get();
                return;
            }
        }

    }

    /**
     * Matches after trimming and lower-casing, so ` JVMON {` counts but `jvmon  {` with two spaces
     * does not; only a single space or none may sit before `{` or `(`.
     */
    public boolean isTsonDocument(String tson) {
        return tson.trim().toLowerCase().startsWith("jvmon{")
                || tson.trim().toLowerCase().startsWith("jvmon(")
                || tson.trim().toLowerCase().startsWith("jvmon (")
                || tson.trim().toLowerCase().startsWith("jvmon {");
    }

    /**
     * Location is stamped either on a config command read directly, or on each non-null command of
     * a `JvmOnConfig`; other result types are returned untouched.
     */
    public <T> T load(String tson, Class<T> to, VarMap varMap, ItemLocation location) {
        T u = parser.read(tson, to);
        if (u instanceof JvmOnConfigCommand) {
            ((JvmOnConfigCommand) u).setLocation(location);
        }
        if (u instanceof JvmOnConfig) {
            JvmOnCommand[] commands = ((JvmOnConfig) u).commands;
            if (commands != null) {
                for (JvmOnCommand command : commands) {
                    if (command != null) {
                        command.setLocation(location);
                    }
                }
            }
        }
        return u;
    }

    public <T> T loadObj(Object obj, Class<T> to, VarMap varMap, ItemLocation location) {
        throw new IllegalArgumentException("unsupported");
    }

}
