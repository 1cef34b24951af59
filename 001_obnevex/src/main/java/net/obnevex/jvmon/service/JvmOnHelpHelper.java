/*
 * Prints the console texts used by the commander: a one-line title with the application version,
 * an environment header built from JVM, OS and user properties, and usage help. showAppHeader and
 * showHelp both begin with the title line, and showVersion prints that line alone. showHelp can
 * print a section for one action ahead of the general list of actions.
 */
package net.obnevex.jvmon.service;

import java.nio.charset.Charset;
import java.time.Instant;
import java.time.LocalDate;

import net.obnevex.jvmon.JvmOnInstaller;
import net.obnevex.jvmon.api.util.JvmOnUtils;
import net.obnevex.nuts.app.NApplication;
import net.obnevex.nuts.artifact.NVersion;
import net.obnevex.nuts.cmdline.NCmdLine;
import net.obnevex.nuts.io.NOut;
import net.obnevex.nuts.text.NMsg;

public class JvmOnHelpHelper {
    /**
     * Values are read from system properties at call time. Version-like properties are wrapped in
     * NVersion, and directory paths are styled as paths.
     */
    public static void showAppHeader(NCmdLine cargs) {
        showAppHeaderTitle();
        // The year range ends at the current calendar year, so the line changes on its own each
        // year.
        NOut.println(NMsg.ofC("(c) Acme Monitoring Co (2022-%s) ... for internal use only...",LocalDate.now().getYear()));
        NOut.println(NMsg.ofC("run.date             : %s", JvmOnUtils.formatTimeStamp(Instant.now())));
        NOut.println(NMsg.ofC("user.dir             : %s", NMsg.ofStyledPath(System.getProperty("user.dir"))));
        NOut.println(NMsg.ofC("user.home            : %s", NMsg.ofStyledPath(System.getProperty("user.home"))));
        NOut.println(NMsg.ofC("java.home            : %s", NMsg.ofStyledPath(System.getProperty("java.home"))));
        NOut.println(NMsg.ofC("java.version         : %s", NVersion.of(System.getProperty("java.version"))));
        NOut.println(NMsg.ofC("java.vendor          : %s", System.getProperty("java.vendor")));
        NOut.println(NMsg.ofC("java.class.version   : %s", NVersion.of(System.getProperty("java.class.version"))));
        NOut.println(NMsg.ofC("file.encoding        : %s", System.getProperty("file.encoding")));
        NOut.println(NMsg.ofC("defaultCharset       : %s", Charset.defaultCharset().displayName()));
        NOut.println(NMsg.ofC("os.name              : %s", System.getProperty("os.name")));
        NOut.println(NMsg.ofC("os.arch              : %s", System.getProperty("os.arch")));
        NOut.println(NMsg.ofC("os.version           : %s", NVersion.of(System.getProperty("os.version"))));
        NOut.println(NMsg.ofC("user.name            : %s", System.getProperty("user.name")));
        // The jar location comes from JvmOnInstaller, so the header shows the file actually
        // launched.
        NOut.println(NMsg.ofC("app-jar              : %s", NMsg.ofStyledPath(JvmOnInstaller.getJarPath())));
        // Prints a further copy, leaving the caller's command line unconsumed.
        NOut.println(NMsg.ofC("app-args             : %s", cargs.copy()));
        NOut.println(NMsg.ofC("app-cp               : %s", System.getProperty("java.class.path")));
    }

    /**
     * An empty type matches no case, so only the general action list is printed.
     */
    public static void showHelp() {
        showHelp("");
    }

    /**
     * Output is limited to the title line, which already carries the version.
     */
    public static void showVersion() {
        showAppHeaderTitle();
    }

    public static void showAppHeaderTitle() {
        // The version shown is the one reported by the running NApplication, not a constant in
        // this class.
        NOut.println(NMsg.ofC("%s Performance Monitoring & Alerting Tool v%s", NMsg.ofStyledPrimary1("JvmOn"), NApplication.of().version().get()));
    }

    /**
     * Prints the section selected by type, if any, and then the general action list in every case.
     * An unrecognized type prints only the general list.
     */
    public static void showHelp(String type) {
        switch (type) {
            case "install": {
                showAppHeaderTitle();
                NOut.println("jvmon install --config <config> --dir <dir> --user <user> --name <name> [--license <license-file>]");
                NOut.println("    --config <config> : path to a valid config file (*.jvmonconf.tson)");
                NOut.println("    --dir    <dir>    : target folder to which the app and the config file will be copied, and run from");
                NOut.println("    --user   <user>   : user under which the service will run (defaults to current: " + System.getProperty("user.name") + ")");
                NOut.println("    --name   <name>   : config/service name (defaults to 'default', the service will be named jvmon-<name>)");
            }
            case "uninstall": {
                showAppHeaderTitle();
                NOut.println("jvmon uninstall --name <name> [--license <license-file>]");
                NOut.println("    --name   <name>   : config/service name (defaults to 'default', the service will be named jvmon-<name>)");
            }
            // Lists the options specific to run mode ahead of the general help.
            case "run": {
                showAppHeaderTitle();
                NOut.println("jvmon run <options>  [--license <license-file>]");
                NOut.println("    --config <config>    : path to a valid config file (*.jvmonconf.tson)");
                NOut.println("    --var <name> <value> : add variable");
                NOut.println("    --local-var <name> <value> : add local variable");
                NOut.println("    ---list : add list command");
                NOut.println("    ---tree : add tree command");
                NOut.println("    ---plain : add list command");
                NOut.println("    ---incremental : add list command");
                NOut.println("    ---immediate : add list command");
                NOut.println("    ---id : command id");
                NOut.println("    ---times <N>: add list command");
                NOut.println("    ---app-id : add list command");
                NOut.println("    ---server-id : add list command");
                NOut.println("    ---gc : add list command");
                NOut.println("    ---foreach <X>s|<X>mn|<X>h|<X>d: add to current command a foreach loop");
                NOut.println("    ---cron <cron-pattern>: add to current command a cron scheduler (\"* * * * *\")");
                NOut.println("    ---output : add list command");
                NOut.println("    ---search <item> : add search command");
                NOut.println("    -- <item> : add list command");
                NOut.println("    --config-example : print a config example");
                NOut.println("    --dump : dump");
                NOut.println("    --dump-config : dump-config");
                NOut.println("    -- <id> : add proc id");
                NOut.println("    --gui  : set gui mode");
                NOut.println("    --gui-stats  : gui stats");
                // break leaves only the switch, so the general action list below is still printed
                // after the run section.
                break;
            }
        }
        // Printed for every call, so the general help always starts with its own title line.
        showAppHeaderTitle();
        NOut.println("jvmon <action> <--options> ");
        NOut.println("valid actions are: ");
        NOut.println("    run");
        NOut.println("        run jvmon configuration");
        NOut.println("    install");
        NOut.println("        install linux service");
        NOut.println("    uninstall");
        NOut.println("        uninstall linux service");
        NOut.println("    dump-example");
        NOut.println("        dump a configuration tson file example");
        NOut.println("    dump-config");
        NOut.println("        dump current configuration");
        NOut.println("    procs");
        NOut.println("        list localhost jvm processes");
        NOut.println("    gui");
        NOut.println("        run gui mode");
        NOut.println("    help");
        NOut.println("        show this help");
        NOut.println("You can get more help for each command by adding --help. example:");
        NOut.println("   jvmon run --help");
    }

}
