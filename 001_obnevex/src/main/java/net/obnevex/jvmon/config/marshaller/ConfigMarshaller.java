/*
 * Loads typed config objects from text or files through a JvmOnTsonLoader and dumps objects to
 * JSON with Gson. Static helpers build a throwaway marshaller and an empty DefaultVarMap per call,
 * and file loads tag the result with the file's canonical path as root location.
 */
package net.obnevex.jvmon.config.marshaller;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import net.obnevex.jvmon.api.util.ItemLocation;
import net.obnevex.jvmon.api.util.JvmOnUtils;
import net.obnevex.jvmon.api.util.VarMap;
import net.obnevex.jvmon.util.DefaultVarMap;

public class ConfigMarshaller {
    private JvmOnTsonLoader tsonLoader = new JvmOnTsonLoader();

    /**
     * Each call uses a new marshaller and an empty variable map, so no state carries between
     * loads.
     */
    public static <T> T loadConfigFromString(String json, Class<T> cls, ItemLocation location) {
        ConfigMarshaller loader = new ConfigMarshaller();
        VarMap varMap = new DefaultVarMap();
        T loaded = loader.load(json, cls, varMap, location);
        return loaded;
    }

    public static <T> T loadConfigFromFile(File file, Class<T> cls) {
        String json = JvmOnUtils.loadFileAsString(file);
        try {
            // getCanonicalPath may throw IOException, which is rethrown unchecked.
            return loadConfigFromString(json, cls, ItemLocation.root(file.getCanonicalPath()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String dumpJSON(Object o) {
        return new Gson().toJson(o);
    }

    public<T> T load(String json, Class<T> to, VarMap varMap, ItemLocation location) {
        return tsonLoader.load(json, to, varMap, location);
    }

    public <T> T load(File file, Class<T> to, VarMap varMap) {
        try {
            byte[] b = Files.readAllBytes(file.toPath());
            // The bytes are decoded with the platform default charset.
            return load(new String(b), to, varMap, ItemLocation.root(file.getCanonicalPath()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
