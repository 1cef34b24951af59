package net.obnevex.jvmon.commands;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.obnevex.jvmon.JvmOnApp;
import net.obnevex.jvmon.api.config.JvmOnConfig;
import net.obnevex.jvmon.config.marshaller.ConfigMarshaller;

/**
 * The list and config commands of a config file, run as the run action does, and the scan action's
 * JVM lookup.
 */
public class ListConfigScanTest {

    @Test
    void listAndConfigCommandsThenScan(@TempDir Path dir) throws Exception {
        long pid = ProcessHandle.current().pid();
        Path cfg = Files.writeString(dir.resolve("t.jvmonconf.tson"), "jvmon{ appId:\"t\" list{} config{ desc:\"d1\" } }");
        JvmOnApp app = new JvmOnApp();
        PrintStream old = System.out;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bos, true, StandardCharsets.UTF_8));
        try {
            app.add(ConfigMarshaller.loadConfigFromFile(cfg.toFile(), JvmOnConfig.class));
            app.run();
        } finally {
            System.setOut(old);
        }
        String out = bos.toString(StandardCharsets.UTF_8);
        assertTrue(out.contains("\n" + pid + "\t"), out);
        assertTrue(out.contains("@HEADER") && out.contains("@FOOTER"), out);
        assertTrue(out.contains("\"appId\":\"t\""), out);

        assertTrue(Arrays.stream(app.service.findVms()).anyMatch(vm -> vm.getVmid() == pid
                && vm.getExtendedCmdLine().contains("java")), "scan lists this JVM");
    }
}
