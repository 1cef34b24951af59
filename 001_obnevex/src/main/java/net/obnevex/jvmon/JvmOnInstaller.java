/*
 * Installs and removes a systemd service that runs this tool from its jar, and locates that jar
 * and its license file. doInstall validates inputs, copies the jar, license and config into a
 * target directory, writes a launcher script and a per-service script, then writes the unit file
 * under /etc/systemd/system, going through su when not root. doUninstall deletes that unit file
 * the same way. The static lookups scan the classpath for the jar and build an ordered list of
 * license locations to try.
 */
package net.obnevex.jvmon;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.obnevex.jvmon.util.JvmOnLog;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NAssert;
import net.obnevex.nuts.util.NStringBuilder;

public class JvmOnInstaller {

    /**
     * Judged only from the user.name system property being root.
     */
    private boolean isRoot() {
        return "root".equals(System.getProperty("user.name"));
    }

    private void runAsRoot_cp(String from, String to) {
        runAsRoot("cp " + shellQuote(from) + " " + shellQuote(to));
    }

    private void runAsRoot_rm(String from) {
        runAsRoot("rm " + shellQuote(from));
    }

    // wraps the value in single quotes, escaping embedded single quotes for sh
    private static String shellQuote(String s) {
        // For example a'b becomes 'a'\''b': close the quote, add an escaped quote, reopen.
        return "'" + s.replace("'", "'\\''") + "'";
    }

    /**
     * Runs cmd through /bin/sh as root via su, with standard streams inherited so su can prompt
     * for a password on the terminal. A zero exit returns; a non-zero exit, a start failure or an
     * interrupt all end in UncheckedIOException, the first naming the exit code.
     */
    private void runAsRoot(String cmd) {
        ProcessBuilder processBuilder = new ProcessBuilder("su", "-s", "/bin/sh", "root", "-c", cmd);
        processBuilder.inheritIO();
        Process p = null;
        int ret = -1;
        try {
            p = processBuilder.start();
            if ((ret = p.waitFor()) == 0) {
                return;
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            throw new UncheckedIOException(new IOException(e));
        }
        throw new UncheckedIOException(new IOException("unable to run command. returned " + ret));
    }

    /**
     * Returns the first candidate from getLicensePaths that is an existing regular file; if none
     * is, the exception lists every path tried.
     */
    public static String getValidLicensePath(String requestedLicensePath) {
        List<File> all = getLicensePaths(requestedLicensePath);
        for (File licensePath : all) {
            if (licensePath.isFile()) {
                return licensePath.getPath();
            }
        }
        throw new IllegalArgumentException("unable to resolve license file location in " + all);
    }

    /**
     * A non-blank requested path yields just that file, canonical when possible and absolute if
     * canonicalising fails. Otherwise the candidates are, in order: license.bin beside the jar,
     * license.bin in the working directory, then .config/jvmon/license.bin under the home
     * directory. Paths that fail to canonicalise are dropped.
     */
    public static List<File> getLicensePaths(String requestedLicensePath) {
        if (requestedLicensePath != null && requestedLicensePath.trim().length() > 0) {
            try {
                return Arrays.asList(new File(requestedLicensePath).getCanonicalFile());
            } catch (IOException e) {
                return Arrays.asList(new File(requestedLicensePath).getAbsoluteFile());
            }
        }
        List<File> all = new ArrayList<>();
        String jf = getJarPath();
        if (jf != null) {
            File dir = new File(jf).getParentFile();
            // A jar path with no parent falls back to the filesystem root.
            if (dir == null) {
                dir = new File("/");
            }
            try {
                File f = new File(dir, "license.bin").getCanonicalFile();
                all.add(f);
            } catch (Exception e) {
                //ignore
            }
        }
        try {
            File f = new File("license.bin").getCanonicalFile();
            all.add(f);
        } catch (Exception e) {
            //ignore
        }
        try {
            File f = new File(System.getProperty("user.home"), ".config/jvmon/license.bin").getCanonicalFile();
            all.add(f);
        } catch (Exception e) {
            //ignore
        }
        // Keeps the list non-empty for the caller's loop and error message.
        if (all.isEmpty()) {
            all.add(new File("license.bin").getAbsoluteFile());
        }
        return all;
    }

    /**
     * Returns the canonical license.bin path beside the jar whether or not it exists, or null when
     * no jar is found.
     */
    public static String getLicensePath() {
        String jf = getJarPath();
        if (jf != null) {
            File dir = new File(jf).getParentFile();
            if (dir == null) {
                dir = new File("/");
            }
            try {
                File f = new File(dir, "license.bin").getCanonicalFile();
                if (f.exists()) {
                    return f.toString();
                } else {
                    return f.toString();
                }
            } catch (Exception e) {
                try {
                    File f = new File(dir, "license.bin").getCanonicalFile();
                    if (f.exists()) {
                        return f.toString();
                    } else {
                        return f.toString();
                    }
                } catch (Exception e2) {
                    //ignore
                }
            }
        }
        return null;
    }

    public static String getJarPath() {
        // Splitting on both ':' and ';' covers Unix and Windows separators; the first entry whose
        // file name starts with jvmon-all and ends in .jar is returned canonicalised.
        String[] bootClassPath = System.getProperty("java.class.path").split("[:;]");
        String jar = Arrays.stream(bootClassPath)
                .filter(entry -> {
                    return new File(entry).getName().startsWith("jvmon-all")
                            && entry.endsWith(".jar");
                })
                .findFirst()
                .orElseGet(() -> null);
        if (jar != null) {
            try {
                return new File(jar).getCanonicalPath();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        // Fallback for a development layout: an existing .../jvmon/target/classes entry leads to
        // its parent directory, searched for a name like jvmon-all-1.2.3.jar. Null when neither
        // lookup matches.
        for (String s : bootClassPath) {
            if (s.endsWith("/jvmon/target/classes")) {
                if (new File(s).isDirectory()) {
                    for (File x : NAssert.requireNamedNonNull(new File(s).getParentFile().listFiles())) {
                        if (x.getName().matches("jvmon-all-[0-9.]+\\.jar")) {
                            return x.getPath();
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * A null or empty name maps to default, giving jvmon-default; the unit file path is built the
     * same way as in doInstall.
     */
    public void doUninstall(String configName) {
        if (configName == null || configName.isEmpty()) {
            configName = "default";
        }
        String serviceNameFull = "jvmon-" + configName;

        try {
            String serviceFilePath = "/etc/systemd/system/" + serviceNameFull + ".service";
            if (isRoot()) {
                // As root the file is deleted directly; a missing file raises NoSuchFileException,
                // rethrown unchecked.
                Files.delete(Paths.get(serviceFilePath));
            } else {
                JvmOnLog.log(NMsg.ofC("trying to remove service file: %s", serviceFilePath));
                JvmOnLog.log(NMsg.ofC("ATTENTION: you need to switch to ROOT to do so"));
                JvmOnLog.log(NMsg.ofC("ATTENTION: please ensure that the service is not running (sudo systemctl status %s)", serviceNameFull));
                // Otherwise rm runs through su, and a non-zero exit stops before the success
                // message.
                runAsRoot_rm(serviceFilePath);
            }
            JvmOnLog.log(NMsg.ofC("%s uninstalled successfully.", serviceNameFull));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Validates and defaults each argument, copies the artifacts into dir, then writes the scripts
     * and unit file; I/O failures become UncheckedIOException, bad arguments
     * IllegalArgumentException.
     */
    public void doInstall(String dir, String configFile, String user, String configName, String licenseFile) {
        if (!"linux".equalsIgnoreCase(System.getProperty("os.name"))) {
            throw new IllegalArgumentException("jvmon: cannot install on " + System.getProperty("os.name") + ". only linux is supported.");
        }
        if (configName == null || configName.isEmpty()) {
            configName = "default";
        }
        String jarPath = getJarPath();
        if (jarPath == null) {
            throw new IllegalArgumentException("unable to locale jar file");
        }
        // The default config is config.jvmonconf.tson in the working directory; it is
        // canonicalised and must be an existing regular file.
        if (configFile == null || configFile.isEmpty()) {
            configFile = new File("config.jvmonconf.tson").getPath();
        }
        try {
            configFile = new File(configFile).getCanonicalPath();
        } catch (IOException ex) {
            throw new IllegalArgumentException(ex);
        }
        if (!new File(configFile).isFile()) {
            throw new IllegalArgumentException("missing config file " + configFile);
        }
        // Without --dir, the directory is inferred only when the config and the jar share a
        // parent, e.g. both in /opt/jvmon gives /opt/jvmon.
        if (dir == null || dir.isEmpty()) {
            String configParent = new File(configFile).getParent();
            String jarParent = new File(jarPath).getParent();
            if (Objects.equals(configParent, jarParent)) {
                dir = configParent;
                if (dir == null) {
                    dir = "/";
                }
            }
            if (dir == null) {
                throw new IllegalArgumentException("missing target directory (--dir option)");
            }
        }
        // A missing target is created; it must then be a directory, and is canonicalised so later
        // path comparisons match.
        if (!new File(dir).exists()) {
            new File(dir).mkdirs();
        }
        if (!new File(dir).isDirectory()) {
            throw new IllegalArgumentException("missing target directory to install to: found " + dir);
        }

        try {
            dir = new File(dir).getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        try {
            if (user == null || user.isEmpty()) {
                user = System.getProperty("user.name");
            }
            String serviceNameFull = "jvmon-" + configName;
            // Canonical paths on both sides let the equality checks below skip copying a file onto
            // itself, e.g. when installing from the target directory; existing copies at the
            // target are replaced.
            jarPath = new File(jarPath).getCanonicalPath();
            String jarName = new File(jarPath).getName();
            File newJarLocation = new File(dir, jarName).getCanonicalFile();
            boolean jarCopied = false;
            if (!newJarLocation.getPath().equals(jarPath)) {
                jarCopied = true;
                Files.copy(Paths.get(jarPath), newJarLocation.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            // The license is always stored as license.bin in dir, whatever its source name: the
            // name that the installed run looks for beside the jar (getLicensePaths).
            licenseFile = new File(licenseFile).getCanonicalPath();
            File newLicLocation = new File(dir, "license.bin").getCanonicalFile();
            boolean licCopied = false;
            if (!newLicLocation.getPath().equals(licenseFile)) {
                licCopied = true;
                Files.copy(Paths.get(licenseFile), newLicLocation.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            // The config keeps its own file name in dir.
            File newConfigLocation = new File(dir, new File(configFile).getName()).getCanonicalFile();
            boolean configCopied = false;
            if (!newConfigLocation.getPath().equals(configFile)) {
                configCopied = true;
                Files.copy(Paths.get(configFile), newConfigLocation.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }

            String javaHome = System.getProperty("java.home");
            // The launcher name is the jar name without .jar, e.g. jvmon-all-1.0.jar gives
            // dir/jvmon-all-1.0.
            Path appScript = Paths.get(dir + "/" + jarName.substring(0, jarName.length() - ".jar".length()));
            // Per-service script, e.g. dir/sh-jvmon-default; the unit's ExecStart points at it.
            Path confScript = Paths.get(dir + "/sh-" + serviceNameFull);
            String serviceFilePath = "/etc/systemd/system/" + serviceNameFull + ".service";

            JvmOnLog.log(NMsg.ofC(""));
            JvmOnLog.log(NMsg.ofC("== INSTALLING SERVICE SCRIPT =="));
            JvmOnLog.log(NMsg.ofC("install service    : %s", serviceNameFull));
            JvmOnLog.log(NMsg.ofC("working-dir        : %s", dir));
            JvmOnLog.log(NMsg.ofC("config-file        : %s", newConfigLocation + (configCopied ? (" (copied from " + configFile + ")") : "(using existing)")));
            JvmOnLog.log(NMsg.ofC("app-jar            : %s", newJarLocation + (jarCopied ? (" (copied from " + jarPath + ")") : "(using existing)")));
            JvmOnLog.log(NMsg.ofC("license-file       : %s", newLicLocation + (licCopied ? (" (copied from " + licenseFile + ")") : "(using existing)")));
            JvmOnLog.log(NMsg.ofC("java-home          : %s", javaHome));
            JvmOnLog.log(NMsg.ofC("app-script         : %s", appScript + (Files.exists(appScript) ? " (already exist, wont be overridden)" : "(will be created)")));
            JvmOnLog.log(NMsg.ofC("conf-script        : %s", confScript));
            JvmOnLog.log(NMsg.ofC("service-file       : %s", serviceFilePath));

            // Rewritten on every install. It pins the installing JVM's java.home and absolute jar
            // and config paths. Execute is granted to all, since the unit runs it as the service user.
            Files.write(confScript, NStringBuilder.of().println("#!/bin/sh")
                    .println(javaHome + "/bin/java -jar '" + newJarLocation.getPath() + "' run '" + newConfigLocation + "'").toString().getBytes());
            // A false return aborts the install after the script has been written.
            if (!confScript.toFile().setExecutable(true, false)) {
                throw new IllegalArgumentException("cannot set executable: " + confScript);
            }

            // The launcher is written only when absent, so an existing one is kept across
            // reinstalls. It picks java from JVMON_JAVA_HOME, then PATH, then JAVA_HOME, and exits
            // 204 unless the major version is 8: for 1.8.0_292 the leading 1 makes it use the
            // minor, 8, and it passes; 11.0.2 gives 11 and exits. JVMON_JAVA_OPTIONS go before
            // -jar, the jar is taken from beside the script, and the script's arguments are passed
            // through.
            if (!Files.exists(appScript)) {
                Files.write(appScript,
                        NStringBuilder.of()
                                .println("#!/bin/sh")
                                .println("")
                                .println("#")
                                .println("#")
                                .println("#")
                                .println("#")
                                .println("")
                                .println("if [ -n \"$JVMON_JAVA_HOME\" ] && [ -x \"$JVMON_JAVA_HOME/bin/java\" ];  then")
                                .println("    _java=\"$JVMON_JAVA_HOME/bin/java\"")
                                .println("elif (type -p java > /dev/null) ; then")
                                .println("    _java=java")
                                .println("elif [ -n \"$JAVA_HOME\" ] && [ -x \"$JAVA_HOME/bin/java\" ];  then")
                                .println("    echo found java executable in JAVA_HOME     ")
                                .println("    _java=\"$JAVA_HOME/bin/java\"")
                                .println("else")
                                .println("    _java=\"java\"")
                                .println("fi")
                                .println("if [ \"$_java\" ]; then")
                                .println("    version=$(\"$_java\" -version 2>&1 | awk -F '\"' '/version/ {print $2}')")
                                .println("    major=`echo $version | cut -d. -f1`")
                                .println("    minor=`echo $version | cut -d. -f2`")
                                .println("    if [ \"$major\" -eq \"1\" ]; then")
                                .println("        major=$minor")
                                .println("    fi")
                                .println("    if [ \"$major\" -lt \"8\" ]; then")
                                .println("        echo expected 1.8 java version, found $version;")
                                .println("        exit 204;")
                                .println("    fi")
                                .println("    if [ \"$major\" -gt \"8\" ]; then")
                                .println("        echo expected 1.8 java version, found $version;")
                                .println("        exit 204;")
                                .println("    fi")
                                .println("fi")
                                .println("_JVMON_JAVA_OPTIONS=`echo \"$JVMON_JAVA_OPTIONS -jar\" | xargs`")
                                .println("$_java $_JVMON_JAVA_OPTIONS \"$(dirname $0)/" + jarName + "\" \"$@\"").toString().getBytes());
                // setExecutable(true, true) grants execute to the owner only, unlike the
                // per-service script.
                if (!appScript.toFile().setExecutable(true, true)) {
                    throw new IllegalArgumentException("cannot set executable: " + appScript);
                }
            }
            // The unit runs the per-service script as user in dir and restarts it 5 seconds after
            // a failed exit; systemd allows 10 seconds for stopping.
            String ini = NStringBuilder.of()
                    .println("[Unit]")
                    .println("Description=JvmOn " + configName + " service")
                    .println("[Service]")
                    .println("User=" + user)
                    .println("WorkingDirectory=" + dir)
                    .println("ExecStart=" + dir + "/sh-" + serviceNameFull)
                    .println("SuccessExitStatus=0")
                    .println("TimeoutStopSec=10")
                    .println("Restart=on-failure")
                    .println("RestartSec=5")
                    .toString();

            // As root the unit file is written directly, replacing any existing one.
            if (isRoot()) {
                Files.write(Paths.get(serviceFilePath), ini.getBytes());
            } else {
                // Without root, the unit file is written to a temp file and then copied into place
                // with su. A failed temp write stops the install.
                File tempFile = File.createTempFile("srv-" + serviceNameFull, ".service");
                try {
                    Files.write(tempFile.toPath(), ini.getBytes());
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                JvmOnLog.log(NMsg.ofC("trying to create service file: %s", serviceFilePath));
                JvmOnLog.log(NMsg.ofC("ATTENTION: you need to switch to ROOT to do so"));
                // The temp file is deleted whether or not the su copy succeeds.
                try {
                    runAsRoot_cp(tempFile.getPath(), serviceFilePath);
                } finally {
                    tempFile.delete();
                }
            }

            JvmOnLog.log(NMsg.ofC("%s installed successfully.", serviceNameFull));
            JvmOnLog.log(NMsg.ofC("use:"));
            JvmOnLog.log(NMsg.ofC("sudo systemctl start %s", serviceNameFull));
            JvmOnLog.log(NMsg.ofC("      to start the service"));
            JvmOnLog.log(NMsg.ofC("sudo systemctl stop %s", serviceNameFull));
            JvmOnLog.log(NMsg.ofC("      to stop the service"));
            JvmOnLog.log(NMsg.ofC("sudo systemctl status %s", serviceNameFull));
            JvmOnLog.log(NMsg.ofC("      to check the service status"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

}
