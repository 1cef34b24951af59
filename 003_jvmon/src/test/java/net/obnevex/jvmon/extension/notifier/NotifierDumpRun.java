package net.obnevex.jvmon.extension.notifier;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.obnevex.jvmon.JvmOnApp;
import net.obnevex.jvmon.api.config.JvmOnConfig;
import net.obnevex.jvmon.config.marshaller.ConfigMarshaller;

/**
 * Runs one dump of this JVM's own metrics the way the run action does (config file in dir,
 * JvmOnApp; relative paths resolve in dir), with a trigger that holds (heap used > 1) and fires
 * the given notifier.
 */
public final class NotifierDumpRun {

    private NotifierDumpRun() {
    }

    /**
     * Returns what the program wrote to standard error, read until it holds errUntil (or 10 s
     * passed), since notifiers may send on their own thread.
     */
    public static String run(Path dir, String notifier, String errUntil) throws Exception {
        Path cfg = dir.resolve("t.jvmonconf.tson");
        Files.writeString(cfg, "jvmon{ appId:\"t\" serverId:\"s\" dump{ relativePath:\"" + dir + "\" output:\"out-{{TIMESTAMP_SAFE}}\""
                + " sources:[jvm(" + ProcessHandle.current().pid() + ")] triggers:[ if(id:\"heap\","
                + " isParamGreaterThan('java.lang(type:\"Memory\").HeapMemoryUsage.used', 1)){ " + notifier + " } ] } }");
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(new OutputStream() {
            @Override
            public synchronized void write(int b) {
                captured.write(b);
                err.write(b);
            }
        }, true));
        try {
            JvmOnApp app = new JvmOnApp();
            app.add(ConfigMarshaller.loadConfigFromFile(cfg.toFile(), JvmOnConfig.class));
            app.run();
            for (int i = 0; i < 100 && errUntil != null && !captured.toString().contains(errUntil); i++) {
                Thread.sleep(100);
            }
            return captured.toString();
        } finally {
            System.setErr(err);
        }
    }
}
