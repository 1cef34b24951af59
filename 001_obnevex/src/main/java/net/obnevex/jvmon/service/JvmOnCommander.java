/*
 * Parses the jvmon command line and dispatches it to one handler per action keyword: run, info,
 * version, install, uninstall, scan, gui and dump-example. processArgs loops over the arguments,
 * taking global options such as --license and --cui into a shared Conf, and offers the line to
 * each do* handler in turn. A handler consumes nothing and returns false unless its keyword comes
 * next. Most handlers print the environment header through a deferred Runnable, then call welcome,
 * which loads and verifies the signed license and must succeed before the action's real work. Run
 * mode loads *.jvmonconf.tson configurations into the shared JvmOnApp, falling back to the single
 * such file in the user directory.
 */
package net.obnevex.jvmon.service;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import javax0.license3j.License;
import javax0.license3j.io.IOFormat;
import javax0.license3j.io.LicenseReader;

import net.obnevex.jvmon.JvmOnApp;
import net.obnevex.jvmon.JvmOnInstaller;
import net.obnevex.jvmon.api.commands.JvmOnCommand;
import net.obnevex.jvmon.api.commands.dump.JvmOnConfigCondition;
import net.obnevex.jvmon.api.commands.dump.JvmOnConfigTrigger;
import net.obnevex.jvmon.api.commands.dump.JvmOnDumpCommand;
import net.obnevex.jvmon.api.commands.dump.JvmOnSourceJvmConfig;
import net.obnevex.jvmon.api.config.JvmOnConfig;
import net.obnevex.jvmon.api.extension.source.jvm.JvmOnMonitoredVm;
import net.obnevex.jvmon.api.util.Format;
import net.obnevex.jvmon.api.util.JvmOnUtils;
import net.obnevex.jvmon.config.marshaller.ConfigMarshaller;
import net.obnevex.jvmon.cui.JvmGui;
import net.obnevex.nuts.cmdline.NCmdLine;
import net.obnevex.nuts.core.NSession;
import net.obnevex.nuts.io.NOut;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.text.NTextBuilder;
import net.obnevex.nuts.text.NTextStyle;
import net.obnevex.nuts.util.NRef;

public class JvmOnCommander {

    /**
     * Options gathered across the whole argument list and shared by every handler, so a global
     * option given before the action keyword is still seen by the action.
     */
    static class Conf {
        /**
         * True only when the JVM has an interactive console attached; System.console() returns
         * null, for example, when input or output is redirected.
         */
        boolean availableConsoleMode = System.console() != null;
        boolean explicitConsoleMode = false;
        /**
         * Requested license path handed to welcome. run replaces it with the canonical path from
         * its own non-blank --license, and install replaces it with the path that welcome returns.
         */
        String licenseFile;
        String config = null;
        String dir = null;
        String user = null;
        String name = null;
    }

    /**
     * Global options may come before the action keyword and are handled one per loop pass. When no
     * alternative matches the current token, help is shown and parsing stops.
     */
    public void processArgs(NCmdLine cargs) {
        Conf c = new Conf();
        // The copy is taken before parsing because matching consumes cargs, so the header still
        // shows the arguments as they were given.
        NCmdLine cmdCopy = cargs.copy();
        // Deferred so that only actions which want the header print it, and only after their
        // keyword has matched.
        Runnable header = () -> JvmOnHelpHelper.showAppHeader(cmdCopy);
        JvmOnApp app = new JvmOnApp().addShutdownHook();
        while (cargs.hasNext()) {
            // Alternatives are tried top to bottom. The final doRun with requireRunCommand false
            // accepts arguments without a run keyword, so "jvmon app.jvmonconf.tson" behaves like
            // "jvmon run app.jvmonconf.tson". Placed earlier, it would load action keywords as
            // configuration paths.
            if (cargs.matcher()
                    .when("--help").asRaw(arg -> {
                        JvmOnHelpHelper.showHelp();
                        // skipAll discards the remaining arguments, so nothing runs after the help
                        // text.
                        arg.skipAll();
                    }).when("--license").asEntry(entry -> c.licenseFile = entry.stringValue())
                    .when("--cui").asFlag(flag -> c.explicitConsoleMode = flag.booleanValue())
                    .whenOption().asRaw(arg -> {
                        // Options that the session recognizes are applied to it. Any other option
                        // counts as unknown: help is shown and the rest of the line is dropped.
                        if (!NSession.of().configureFirst(arg)) {
                            JvmOnHelpHelper.showHelp();
                            arg.skipAll();
                        }
                    })
                    .with(cmdLine -> doVersion(cmdLine, c, app, header))
                    .with(cmdLine -> doInfo(cmdLine, c, app, header))
                    .with(cmdLine -> doInstall(cmdLine, c, app, header))
                    .with(cmdLine -> doUninstall(cmdLine, c, app, header))
                    .with(cmdLine -> doScan(cmdLine, c, app, header))
                    .with(cmdLine -> doGui(cmdLine, c, app, header))
                    .with(cmdLine -> doDumpExample(cmdLine, c, app, header))
                    .with(cmdLine -> doRun(cmdLine, c, app, true, header))
                    .with(cmdLine -> doRun(cmdLine, c, app, false, header))
                    .noMatch()) {
                // Reached only when no option or handler accepted the current token.
                JvmOnHelpHelper.showHelp();
                break;
            }
        }
    }

    /**
     * Returns false only when the run keyword is required but absent. Otherwise it consumes all
     * remaining arguments and returns true, even on its error paths, so processArgs does not print
     * generic help a second time.
     */
    private boolean doRun(NCmdLine cargs, Conf c, JvmOnApp app, boolean requireRunCommand, Runnable header) {
        if (requireRunCommand && !cargs.next("run").isPresent()) {
            return false;
        }
        header.run();
        // A mutable holder, because the matcher lambda cannot assign a local variable.
        NRef<String> licenseRef = NRef.of();
        while (cargs.hasNext()) {
            // Each non-option argument is loaded as a configuration immediately, in command-line
            // order. --license is canonicalized while parsing.
            cargs.matcher()
                    .when("--license").asEntry(entry -> licenseRef.set(resolveLicense(entry.stringValue())))
                    .whenNonOption().asArg(arg -> loadConf(app, arg.image()))
                    .withDefaults()
                    .require();
        }
        // A blank or absent --license keeps whatever license a global option set before the run
        // keyword.
        if (!licenseRef.isBlank()) {
            c.licenseFile = licenseRef.get();
        }
        // With no configuration named, the user directory is searched for *.jvmonconf.tson files,
        // and exactly one match is required.
        if (app.isEmpty()) {
            List<NPath> collected = NPath.ofUserDirectory().list().stream().filter(x -> x.name().endsWith(".jvmonconf.tson")).collect(Collectors.toList());
            if (collected.isEmpty()) {
                NOut.println(NMsg.ofStyled("Missing configurations", NTextStyle.error()));
                JvmOnHelpHelper.showHelp("run");
                return true;
            }
            // Ambiguity is refused rather than guessed. With a.jvmonconf.tson and b.jvmonconf.tson
            // both present, both names are listed and nothing runs.
            if (collected.size() > 1) {
                NOut.println(NMsg.ofC("%s %s", NMsg.ofStyled("Too many configuration files", NTextStyle.error()),
                        NTextBuilder.of()
                                .appendJoined(NMsg.ofStyled(", ", NTextStyle.separator()), collected.stream()
                                        .map(x -> NMsg.ofStyled(x.name(), NTextStyle.path())).collect(Collectors.toList()))
                                .build()));
                JvmOnHelpHelper.showHelp("run");
                return true;
            }
            // At this point the list holds exactly one file.
            for (NPath nPath : collected) {
                loadConf(app, nPath.toString());
            }
        }
        // Checked again after the fallback load; monitoring starts only if app now holds a
        // configuration.
        if (app.isEmpty()) {
            NOut.println(NMsg.ofStyled("Missing configurations", NTextStyle.error()));
            JvmOnHelpHelper.showHelp("run");
        } else {
            // The license is verified only once configurations are in place, so a missing
            // configuration is reported without needing a license.
            welcome(c.licenseFile);
            app.run();
        }
        return true;
    }

    /**
     * Resolves the path through JvmOnUtils.resolveConfigFile, unmarshals the file as a JvmOnConfig
     * and appends it to app. Each call adds one more configuration.
     */
    private void loadConf(JvmOnApp app, String filePath) {
        JvmOnConfig found = null;
        File file = null;
        file = JvmOnUtils.resolveConfigFile(null, filePath);
        // The error message adds the expected suffix when the resolved name lacks it: a resolved
        // file "prod" is reported as ".../prod.jvmonconf.tson".
        if (!file.isFile()) {
            if (file.getName().endsWith("jvmonconf.tson")) {
                throw new IllegalArgumentException("missing file: " + file.getAbsoluteFile());
            } else {
                throw new IllegalArgumentException("missing file: " + file.getAbsoluteFile() + "." + "jvmonconf.tson");
            }
        }
        NOut.println(NMsg.ofC("loading %s", file));
        found = ConfigMarshaller.loadConfigFromFile(file, JvmOnConfig.class);
        app.add(found);
    }

    /**
     * Prints only the environment header and performs no license check.
     */
    private boolean doInfo(NCmdLine cargs, Conf c, JvmOnApp app, Runnable header) {
        if (!cargs.next("info").isPresent()) {
            return false;
        }
        header.run();
        return true;
    }

    /**
     * Prints just the title line with the version, skipping both the header and the license check
     * that other actions perform.
     */
    private boolean doVersion(NCmdLine cargs, Conf c, JvmOnApp app, Runnable header) {
        if (!cargs.next("version").isPresent()) {
            return false;
        }
        JvmOnHelpHelper.showVersion();
        return true;
    }

    /**
     * Collects its options into the shared Conf until the arguments run out, then verifies the
     * license and installs.
     */
    private boolean doInstall(NCmdLine cargs, Conf c, JvmOnApp app, Runnable header) {
        if (!cargs.next("install").isPresent()) {
            return false;
        }
        header.run();
        while (cargs.hasNext()) {
            cargs.matcher()
                    .when("--config").asEntry(entry -> c.config = entry.stringValue())
                    .when("--dir", "--target").asEntry(entry -> c.dir = entry.stringValue())
                    .when("--user").asEntry(entry -> c.user = entry.stringValue())
                    .when("--name").asEntry(entry -> c.name = entry.stringValue())
                    .when("--license").asEntry(entry -> c.licenseFile = entry.stringValue())
                    .when("--help").asEntry(entry -> JvmOnHelpHelper.showHelp())
                    .require();
        }
        // welcome returns the canonical path of the verified license. Storing it back means the
        // installer receives that file rather than the raw argument.
        c.licenseFile = welcome(c.licenseFile);
        new JvmOnInstaller().doInstall(c.dir, c.config, c.user, c.name, c.licenseFile);
        return true;
    }

    /**
     * The license is verified as a gate, but its path is not passed on; uninstall needs only the
     * service name.
     */
    private boolean doUninstall(NCmdLine cargs, Conf c, JvmOnApp app, Runnable header) {
        if (!cargs.next("uninstall").isPresent()) {
            return false;
        }
        header.run();
        while (cargs.hasNext()) {
            cargs.matcher()
                    .when("--license").asEntry(entry -> c.licenseFile = entry.stringValue())
                    .when("--name").asEntry(entry -> c.name = entry.stringValue())
                    .when("--help").asEntry(entry -> JvmOnHelpHelper.showHelp())
                    .require();
        }
        welcome(c.licenseFile);
        new JvmOnInstaller().doUninstall(c.name);
        return true;
    }

    /**
     * Builds a sample configuration in memory and prints it. Nothing is written to disk, and
     * nothing is added to app.
     */
    private boolean doDumpExample(NCmdLine cargs, Conf c, JvmOnApp app, Runnable header) {
        if (!cargs.next("dump-example").isPresent()) {
            return false;
        }
        header.run();
        String[] licRef = new String[1];
        welcome(c.licenseFile);
        JvmOnConfig cc = new JvmOnConfig();
        JvmOnDumpCommand cmd = new JvmOnDumpCommand();
        // The sample holds a single dump command carrying a schedule, output path, sources and one
        // trigger.
        cc.commands = new JvmOnCommand[]{
                cmd
        };
        cmd.setVars(new Properties());
        cmd.getVars().put("$APP_ID", "my-app-id");
        cmd.setAppId("${APP_ID}");
        cmd.setServerId("my-server-id");
        cmd.setSources(
                new JvmOnSourceJvmConfig(new int[]{12345})
        );
        cmd.cron = "* * * * *";
        cmd.format = Format.PLAIN;
        cmd.output = "/some/file/path";
        cmd.gc = true;
        cmd.immediate = true;
        JvmOnConfigTrigger t1 = new JvmOnConfigTrigger();
        cmd.triggers = new JvmOnConfigTrigger[]{
                t1
        };
        // The trigger's condition combines two expressions with ofAnd.
        t1.condition = JvmOnConfigCondition.ofAnd(
                JvmOnConfigCondition.expr("param(java.lang(type:MemoryPool,name:'CMS Old Gen').Usage.init) > 80000",
                        null,"Old Gen Memory Usage ${formatMemory(param(java.lang(type:MemoryPool,name:'CMS Old Gen').Usage.init)}",null,null),
                JvmOnConfigCondition.expr("name2 != value2",null,"MyLabel",null,null)
        );
        NOut.println(cc);
        return true;
    }

    /**
     * Verifies the license, then hands the app's monitoring service to the console GUI and runs
     * it.
     */
    private boolean doGui(NCmdLine cargs, Conf c, JvmOnApp app, Runnable header) {
        if (!cargs.next("gui").isPresent()) {
            return false;
        }
        header.run();
        welcome(c.licenseFile);
        new JvmGui(app.service).run();
        return true;
    }

    /**
     * Resolves the license path through JvmOnInstaller.getValidLicensePath, reads the file in
     * BASE64 format, checks its signature and required fields, prints those fields and returns the
     * canonical path. Every failure throws, so the caller's action never runs without a verified
     * license.
     */
    private String welcome(String requestedLicensePath) {
        boolean licenseOk = false;
        License license = null;
        String licensePath = JvmOnInstaller.getValidLicensePath(requestedLicensePath);
        File licenseFileOk = null;

        try {
            // Canonicalized so that error messages and the returned path name the real file,
            // whatever relative form was given.
            licenseFileOk = new File(licensePath).getCanonicalFile();
            if (licenseFileOk.exists()) {
                try (final LicenseReader reader = new LicenseReader(licenseFileOk)) {
                    // A read error leaves licenseOk false, so it surfaces below as the same
                    // missing-license error as an absent file.
                    license = reader.read(IOFormat.BASE64);
                    licenseOk = true;
                } catch (IOException ex) {
                }
            }
            if (!licenseOk) {
                throw new IllegalArgumentException("missing license file: " + licenseFileOk.getCanonicalPath());
            }
        } catch (IOException ex) {
            // Only canonicalization failures arrive here, because reader errors are caught inside.
            throw new UncheckedIOException(ex);
        }
        if (license == null) {
            throw new java.lang.IllegalArgumentException("missing valid license file: " + licenseFileOk);
        }
        // public key used to verify the license signature
        byte[] key = Base64.getDecoder().decode(
                "UlNBADCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAJyBdmnkMqfQ"
                        + "CAgEiqsC2/iJTiHCa+b1wsdL+OjJKEXzuoZoumnsJVnchQB+/2c+3akS/TyG"
                        + "YXL2meHatLwJQPx3TwKrfLGYpYsJJImgAL3CQTXyvwypfDjEqBXtA8iocvzU"
                        + "HjEjxVMlFFFpnyMyqMRPRA9/GGzyCU8epiBJ/4Gsewmiaou+kifQ29NVE5m8"
                        + "YIAgsrgIVxh7Q5EgnF2NhJVTUYUFhmjhRWclUooT8mFkStsmGCTFiANxpvWK"
                        + "kLJWet4Q++LcBtEVI1LRUgjeHKc4n1Ff0HrKzSLCw633UhISI1bHFQl6cVRT"
                        + "brYPHqTg8T63Ben7DbCQhowWOuON3m8CAwEAAQ==");
        // Rejects a license whose signature does not match the embedded public key.
        if (!license.isOK(key)) {
            throw new java.lang.IllegalArgumentException("invalid license file: " + licenseFileOk);
        }
        // All three fields must be present; a license lacking any one of them is refused even with
        // a valid signature.
        if (license.get("licenseContext") != null && license.get("licenseOn") != null && license.get("licenseFor") != null) {
            NOut.println(NMsg.ofC("licenseFor         : %s", license.get("licenseFor").getString()));
            NOut.println(NMsg.ofC("licenseOn          : %s", license.get("licenseOn").getString()));
            NOut.println(NMsg.ofC("licenseContext     : %s", license.get("licenseContext").getString()));
        } else {
            throw new java.lang.IllegalArgumentException("invalid valid license file: " + licenseFileOk);
        }

        return licenseFileOk.getPath();
    }

    /**
     * Turns a --license argument into a canonical path and wraps any IOException so it can be
     * thrown from a matcher lambda.
     */
    private String resolveLicense(String v) {
        try {
            return new File(v).getCanonicalPath();
        } catch (IOException ex) {
            throw new UncheckedIOException("invalid license " + v, ex);
        }
    }

    /**
     * Verifies the license, then asks the app's service for the monitorable VMs and prints two
     * lines for each: its id and long name, then its extended command line, indented.
     */
    public boolean doScan(NCmdLine cargs, Conf c, JvmOnApp app, Runnable header) {
        if (!cargs.next("scan").isPresent()) {
            return false;
        }
        header.run();
        welcome(c.licenseFile);
        for (JvmOnMonitoredVm vm : app.service.findVms()) {
            NOut.println(vm.getVmid() + "\t" + vm.getLongName());
            NOut.println("\t\t\t" + vm.getExtendedCmdLine());
        }
        return true;
    }
}
