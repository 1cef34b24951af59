package net.obnevex.jvmon.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.obnevex.nuts.app.NApp;
import net.obnevex.nuts.app.NAppRun;
import net.obnevex.nuts.app.NApplication;

/**
 * Drives the command line as the jar's launcher does: this class stands for the @NApp class and
 * hands the arguments to JvmOnCommander.processArgs; an error is kept instead of ending the JVM.
 */
@NApp
public class JvmOnCommanderTest {

    private static RuntimeException error;

    @NAppRun
    public void run() {
        try {
            new JvmOnCommander().processArgs(NApplication.of().cmdLine());
        } catch (RuntimeException ex) {
            error = ex;
        }
    }

    private static String cli(String... args) {
        error = null;
        PrintStream old = System.out;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bos, true, StandardCharsets.UTF_8));
        try {
            NApplication.builder(args).run();
        } finally {
            System.setOut(old);
        }
        return bos.toString(StandardCharsets.UTF_8);
    }

    @Test
    void versionInfoAndHelpNeedNoLicense() {
        String out = cli("version");
        assertTrue(out.trim().matches("JvmOn Performance Monitoring & Alerting Tool v[0-9][0-9.]*"), out);
        out = cli("info");
        assertTrue(out.contains("java.version         : " + System.getProperty("java.version")), out);
        assertTrue(out.contains("os.name              : " + System.getProperty("os.name")), out);
        assertTrue(out.contains("app-args             : info"), out);
        out = cli("--help");
        assertTrue(out.contains("valid actions are:") && out.contains("dump-example"), out);
        assertEquals(null, error);
    }

    @Test
    void runLoadsTheConfigThenStopsAtTheLicense(@TempDir Path dir) throws Exception {
        String out = cli("run", dir.resolve("missing").toString());
        assertEquals("missing file: " + dir.resolve("missing.jvmonconf.tson"), error.getMessage());
        assertFalse(out.contains("loading"), out);

        Path cfg = Files.writeString(dir.resolve("my.jvmonconf.tson"), "jvmon{ appId:\"t\" dump{ sources:[jvm("
                + ProcessHandle.current().pid() + ")] } }");
        Path noLicense = dir.resolve("license.bin");
        out = cli("run", cfg.toString(), "--license", noLicense.toString());
        assertTrue(out.contains("app-args             : run " + cfg), out);
        assertTrue(out.contains("loading " + cfg), out);
        assertEquals("unable to resolve license file location in [" + noLicense + "]", error.getMessage());
        assertFalse(out.contains("@HEADER"), out);
    }
}
