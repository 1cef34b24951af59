package net.obnevex.jvmon.extension;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.obnevex.jvmon.JvmOnApp;
import net.obnevex.jvmon.api.config.JvmOnConfig;
import net.obnevex.jvmon.config.marshaller.ConfigMarshaller;

/**
 * Runs one dump of the given sources the way the run action does (config file, JvmOnApp) with
 * plain output to a file in dir, and reads the output back.
 */
public final class SourceDumpRun {

    private SourceDumpRun() {
    }

    public static List<String> dump(Path dir, String sources) throws IOException {
        Path cfg = dir.resolve("t.jvmonconf.tson");
        Files.writeString(cfg, "jvmon{ appId:\"t\" dump{ format:\"plain\" output:\"" + dir.resolve("out-{{TIMESTAMP_SAFE}}")
                + "\" sources:[" + sources + "] } }");
        JvmOnApp app = new JvmOnApp();
        app.add(ConfigMarshaller.loadConfigFromFile(cfg.toFile(), JvmOnConfig.class));
        app.run();
        List<String> lines = new ArrayList<>();
        try (Stream<Path> s = Files.list(dir)) {
            for (Path p : s.filter(p -> p.getFileName().toString().startsWith("out-")).sorted().toList()) {
                lines.addAll(Files.readAllLines(p));
            }
        }
        return lines;
    }

    /**
     * The value printed for path (the text after "path:"), or null when no line has it.
     */
    public static String value(List<String> lines, String path) {
        return lines.stream().filter(x -> x.startsWith(path + ":")).map(x -> x.substring(path.length() + 1))
                .findFirst().orElse(null);
    }
}
