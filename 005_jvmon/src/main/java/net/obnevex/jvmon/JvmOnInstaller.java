/*
 * Installs and removes a Linux systemd service that runs the application jar, and finds the
 * application jar and its license file. doInstall finds the jar with getJarPath and makes the
 * config and target directory canonical. It then copies the jar, license and config into the
 * target directory when they live elsewhere, writes a launcher script and a per-service start
 * script, and writes the unit file under /etc/systemd/system last. When the process user is not
 * root, the unit file is placed or removed through runAsRoot, which runs a shell command via su.
 * License lookup builds an ordered list of candidate paths and takes the first existing file.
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

import net.obnevex.nuts.util.NAssert;
import net.obnevex.nuts.util.NStringBuilder;

public class JvmOnInstaller {

    /**
     * Only the user.name system property is compared, so root is recognised by account name, not
     * by effective uid.
     */
    private boolean isRoot() {
        return "root".equals(System.getProperty("user.name"));
    }

    /**
     * Each argument is wrapped in single quotes and every embedded quote becomes '\'' (close,
     * escaped quote, reopen), so a path a'b reaches sh as 'a'\''b'.
     */
    private void runAsRoot_cp(String from, String to) {
        runAsRoot("cp '" + from.replace("'", "'\\''") + "' '" + to.replace("'", "'\\''") + "'");
    }

    private void runAsRoot_rm(String from) {
        runAsRoot("rm '" + from.replace("'", "'\\''") + "'");
    }

    /**
     * su runs cmd through /bin/sh as root, and inheritIO lets su prompt for the password on the
     * current terminal. The method returns only when the exit status is 0; a start failure, an
     * interrupt or a non-zero status all end in UncheckedIOException.
     */
    private void runAsRoot(String cmd) {
        ProcessBuilder processBuilder = new ProcessBuilder(
                "su", "-s", "/bin/sh", "root", "-c",
                cmd
        );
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
        // Reached only after waitFor returned a non-zero status, so the message carries the real
        // exit code.
        throw new UncheckedIOException(new IOException("unable to run command. returned " + ret));
    }

    /**
     * With an explicit path that path is the only candidate. Otherwise the first candidate that is
     * an existing regular file wins; when none exists, the exception lists every location tried.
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
     * A non-blank requested path gives a one-element list, canonical when possible and absolute
     * otherwise. Without one, the candidates in order are license.bin beside the jar from
     * getJarPath, license.bin in the working directory, and ~/.config/jvmon/license.bin. Any
     * candidate whose canonicalisation throws is silently skipped.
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
            // A path with no parent component falls back to the filesystem root as the directory.
            if (dir == null) {
                dir = new File("/");
            }
            try {
                File canonicalFile = new File(dir, "license.bin").getCanonicalFile();
                all.add(canonicalFile);
            } catch (Exception e) {
            }
        }
        try {
            File canonicalFile = new File("license.bin").getCanonicalFile();
            all.add(canonicalFile);
        } catch (Exception e) {
        }
        try {
            File canonicalFile = new File(System.getProperty("user.home"), ".config/jvmon/license.bin").getCanonicalFile();
            all.add(canonicalFile);
        } catch (Exception e) {
        }
        // Keeps the list non-empty even if every canonicalisation failed, so getValidLicensePath
        // always reports at least one location.
        if (all.isEmpty()) {
            all.add(new File("license.bin").getAbsoluteFile());
        }
        return all;
    }

    /**
     * Returns the canonical license.bin beside the jar whether or not it exists. Returns null when
     * no jar is found or canonicalisation fails.
     */
    public static String getLicensePath() {
        String jf = getJarPath();
        if (jf != null) {
            File dir = new File(jf).getParentFile();
            if (dir == null) {
                dir = new File("/");
            }
            try {
                File canonicalFile = new File(dir, "license.bin").getCanonicalFile();
                if (canonicalFile.exists()) {
                    return canonicalFile.toString();
                }
                return canonicalFile.toString();
            } catch (Exception e) {
                try {
                    File canonicalFile = new File(dir, "license.bin").getCanonicalFile();
                    if (canonicalFile.exists()) {
                        return canonicalFile.toString();
                    }
                    return canonicalFile.toString();
                } catch (Exception ex) {
                }
            }
        }
        return null;
    }

    /**
     * The class path is split on ':' or ';', covering both Unix and Windows separators. First
     * choice is an entry whose file name starts with jvmon-all and ends with .jar, returned
     * canonical. Next is a development layout: an existing .../jvmon/target/classes directory
     * whose parent target directory holds a file matching jvmon-all-<digits and dots>.jar, e.g.
     * jvmon-all-1.2.0.jar. Returns null if neither is found.
     */
    public static String getJarPath() {
        String[] bootClassPath = System.getProperty("java.class.path").split("[:;]");
        String jar = Arrays.stream(bootClassPath).filter(entry -> {
                    File f=new File(entry);
                    return f.getName().startsWith("jvmon-all") && entry.endsWith(".jar");
        }).findFirst().orElseGet(() -> null);
        if (jar != null) {
            try {
                return new File(jar).getCanonicalPath();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        for (String s : bootClassPath) {
            if (s.endsWith("/jvmon/target/classes") && new File(s).isDirectory()) {
                // listFiles returns null when the directory cannot be read, and that result goes
                // through NAssert.requireNamedNonNull before the loop.
                for (File x : NAssert.requireNamedNonNull(new File(s).getParentFile().listFiles())) {
                    if (x.getName().matches("jvmon-all-[0-9.]+\\.jar")) {
                        return x.getPath();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Targets /etc/systemd/system/jvmon-<name>.service, with the name defaulting to "default".
     * Root deletes the file directly, and Files.delete throws if it is absent; other users go
     * through su rm. Scripts and copied files in the install directory are left in place.
     */
    public void doUninstall(String configName) {
        if (configName == null || configName.isEmpty()) {
            configName = "default";
        }
        String serviceNameFull = "jvmon-" + configName;
        String serviceFilePath;
        try {
            serviceFilePath = "/etc/systemd/system/" + serviceNameFull + ".service";
            if (isRoot()) {
                Files.delete(Paths.get(serviceFilePath));
            } else {
                System.out.println("trying to remove service file: " + serviceFilePath);
                System.out.println("ATTENTION: you need to switch to ROOT to do so");
                System.out.println("ATTENTION: please ensure that the service is not running (sudo systemctl status " + serviceNameFull + ")");
                runAsRoot_rm(serviceFilePath);
            }
            System.out.println(serviceNameFull + " uninstalled successfully.");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Requires os.name to equal "linux" ignoring case. The steps run in order: find the jar, check
     * the config, settle and create the target directory, copy files, write both scripts, then
     * write the unit. The unit is therefore written only after the start script it runs exists.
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

        // The default config name is resolved against the current working directory.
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

        // With no dir given, the target is the directory holding both config and jar, and only
        // when they share a parent. For example, /opt/a/app.conf with /opt/a/jvmon-all-1.0.jar
        // gives /opt/a, while a jar in /opt/b leaves dir null and throws.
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
        // The result of mkdirs is ignored; the isDirectory check below catches a failed creation
        // or a path that is a regular file.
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
            jarPath = new File(jarPath).getCanonicalPath();
            String jarName = new File(jarPath).getName();
            File newJarLocation = new File(dir, jarName).getCanonicalFile();
            boolean jarCopied = false;
            // Both paths are canonical, so the copy is skipped when the jar already sits in the
            // target directory. jarCopied only feeds the summary printed below; an existing target
            // file is overwritten.
            if (!newJarLocation.getPath().equals(jarPath)) {
                jarCopied = true;
                Files.copy(Paths.get(jarPath), newJarLocation.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            // licenseFile must be non-null here, since new File(null) throws NullPointerException.
            // Whatever its source name, the license is installed under the fixed name license.lic.
            licenseFile = new File(licenseFile).getCanonicalPath();
            File newLicLocation = new File(dir, "license.lic").getCanonicalFile();
            boolean licCopied = false;
            if (!newLicLocation.getPath().equals(licenseFile)) {
                licCopied = true;
                Files.copy(Paths.get(licenseFile), newLicLocation.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            File newConfigLocation = new File(dir, new File(configFile).getName()).getCanonicalFile();
            boolean configCopied = false;
            if (!newConfigLocation.getPath().equals(configFile)) {
                configCopied = true;
                Files.copy(Paths.get(configFile), newConfigLocation.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            String javaHome = System.getProperty("java.home");
            // The launcher name is the jar name without .jar, e.g. jvmon-all-1.0.jar gives
            // jvmon-all-1.0. Both getJarPath branches only return names ending in .jar, so the
            // substring cannot go negative.
            Path appScript = Paths.get(dir + "/" + jarName.substring(0, jarName.length() - ".jar".length()));
            // This sh-jvmon-<name> script is what the unit's ExecStart runs.
            Path confScript = Paths.get(dir + "/sh-" + serviceNameFull);
            String serviceFilePath = "/etc/systemd/system/" + serviceNameFull + ".service";

            System.out.println("");
            System.out.println("== INSTALLING SERVICE SCRIPT ==");
            System.out.println("install service    : " + serviceNameFull);
            System.out.println("working-dir        : " + dir);
            System.out.println("config-file        : " + newConfigLocation + (configCopied ? " (copied from " + configFile + ")" : "(using existing)"));
            System.out.println("app-jar            : " + newJarLocation + (jarCopied ? " (copied from " + jarPath + ")" : "(using existing)"));
            System.out.println("license-file       : " + newLicLocation + (licCopied ? " (copied from " + licenseFile + ")" : "(using existing)"));
            System.out.println("java-home          : " + javaHome);
            System.out.println("app-script         : " + appScript + (Files.exists(appScript) ? " (already exist, wont be overridden)" : "(will be created)"));
            System.out.println("conf-script        : " + confScript);
            System.out.println("service-file       : " + serviceFilePath);
            // The start script is rewritten on every install, fixing the current java.home and the
            // absolute jar and config paths into it. getBytes uses the platform default charset.
            Files.write(confScript,
                    new NStringBuilder().println("#!/bin/sh")
                            .println(javaHome + "/bin/java -jar '" + newJarLocation.getPath() + "' run --config '" + newConfigLocation + "'")
                            .toString().getBytes()
            );
            // setExecutable(true, true) grants execute to the owner only; a false result aborts
            // the install.
            if(!confScript.toFile().setExecutable(true,true)){
                throw new IllegalArgumentException("cannot set executable: "+confScript);
            }
            // The launcher is written only when absent, so a copy the user edited survives a
            // reinstall. It picks java from JVMON_JAVA_HOME, then PATH, then JAVA_HOME, and
            // accepts only major version 8. For "1.8.0_292" the major is 1, so the minor 8
            // replaces it and the check passes; "11.0.2" gives 11 and exits with 204. It then runs
            // the jar next to the script with JVMON_JAVA_OPTIONS (whitespace squeezed by xargs)
            // and forwards all arguments.
            if (!Files.exists(appScript)) {
                Files.write(appScript,
                        new NStringBuilder()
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
                                .println("$_java $_JVMON_JAVA_OPTIONS \"$(dirname $0)/" + jarName + "\" \"$@\"")
                                .toString().getBytes()
                );
                if(!appScript.toFile().setExecutable(true,true)){
                    throw new IllegalArgumentException("cannot set executable: "+appScript);
                }
            }
            // User is the argument or the current user name. WorkingDirectory is the canonical
            // target directory, and ExecStart is the sh- script written above. systemd restarts
            // the service 5 seconds after a failure.
            String ini
                    = new NStringBuilder()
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

            // Root writes the unit directly and needs no temp file.
            if (isRoot()) {
                Files.write(Paths.get(serviceFilePath), ini.getBytes());
            } else {
                // Without root, the unit is written to a temp file and su's cp puts it in place. A
                // write error here stops the install.
                File tempFile = File.createTempFile("srv-" + serviceNameFull, ".service");
                try {
                    Files.write(tempFile.toPath(), ini.getBytes());
                } catch (IOException ex) {
                    throw new UncheckedIOException(ex);
                }
                System.out.println("trying to create service file: " + serviceFilePath);
                System.out.println("ATTENTION: you need to switch to ROOT to do so");
                try {
                    // The finally block removes the temp file whether su cp succeeds or throws.
                    runAsRoot_cp(tempFile.getPath(), serviceFilePath);
                } finally {
                    tempFile.delete();
                }
            }
            System.out.println(serviceNameFull + " installed successfully.");
            System.out.println("use:");
            System.out.println("sudo systemctl start " + serviceNameFull);
            System.out.println("      to start the service");
            System.out.println("sudo systemctl stop " + serviceNameFull);
            System.out.println("      to stop the service");
            System.out.println("sudo systemctl status " + serviceNameFull);
            System.out.println("      to check the service status");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
