package net.obnevex.jvmon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Installs a service of a name of its own into a temporary folder and uninstalls it again (as root
 * on Linux, where the unit is written directly). The jar is found on the class path as
 * jvmon-all*.jar.
 */
class JvmOnInstallerTest {

    @Test
    void installWritesWhatTheServiceRunsAndUninstallRemovesTheUnit(@TempDir Path tmp) throws Exception {
        assumeTrue("linux".equalsIgnoreCase(System.getProperty("os.name")) && "root".equals(System.getProperty("user.name"))
                && Files.isDirectory(Path.of("/etc/systemd/system")));
        Path dir = tmp.toRealPath();
        Path jar = Files.writeString(dir.resolve("jvmon-all-0.jar"), "jar");
        Path cfg = Files.writeString(dir.resolve("t.jvmonconf.tson"), "jvmon{ list{} }");
        Path lic = Files.writeString(dir.resolve("my.lic"), "lic");
        Path target = dir.resolve("svc");
        String name = "j5test-" + ProcessHandle.current().pid();
        Path unit = Path.of("/etc/systemd/system/jvmon-" + name + ".service");
        String classPath = System.getProperty("java.class.path");
        System.setProperty("java.class.path", jar + File.pathSeparator + classPath);
        try {
            new JvmOnInstaller().doInstall(target.toString(), cfg.toString(), "nobody", name, lic.toString());
            assertEquals("jar", Files.readString(target.resolve("jvmon-all-0.jar")));
            assertEquals("lic", Files.readString(target.resolve("license.bin")));
            assertEquals("jvmon{ list{} }", Files.readString(target.resolve("t.jvmonconf.tson")));
            Path sh = target.resolve("sh-jvmon-" + name);
            assertTrue(Files.readString(sh).endsWith("/bin/java -jar '" + target.resolve("jvmon-all-0.jar") + "' run '"
                    + target.resolve("t.jvmonconf.tson") + "'\n"), Files.readString(sh));
            assertTrue(sh.toFile().canExecute());
            String ini = Files.readString(unit);
            assertTrue(ini.contains("\nUser=nobody\nWorkingDirectory=" + target + "\nExecStart=" + sh + "\n"), ini);

            new JvmOnInstaller().doUninstall(name);
            assertFalse(Files.exists(unit));

            Path missing = dir.resolve("none.jvmonconf.tson");
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                    () -> new JvmOnInstaller().doInstall(target.toString(), missing.toString(), "nobody", name, lic.toString()));
            assertEquals("missing config file " + missing, e.getMessage());
            assertFalse(Files.exists(unit));
        } finally {
            System.setProperty("java.class.path", classPath);
            Files.deleteIfExists(unit);
        }
    }
}
