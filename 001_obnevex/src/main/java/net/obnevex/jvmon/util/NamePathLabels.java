/*
 * Maps a JvmOnParam to a display label through a shared singleton. The lookup key is the
 * parameter's toString(), checked first against an in-memory rename map and then against the
 * NamePathLabels resource bundle. When neither has the key, the key itself is returned.
 */
package net.obnevex.jvmon.util;

import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import net.obnevex.jvmon.api.event.JvmOnParam;

public class NamePathLabels {
    /**
     * The bundle is loaded once, during class initialisation. If it cannot be found, loading this
     * class fails and getInstance cannot be used.
     */
    private static ResourceBundle bundle = ResourceBundle.getBundle("net.obnevex.jvmon.util.NamePathLabels");
    private static NamePathLabels INSTANCE=new NamePathLabels();
    /**
     * Entries here take priority over the bundle for the same key.
     */
    private Map<String,String> renamed=new HashMap<>();

    public String getPathNameLabel(JvmOnParam p) {
        String key = p.toString();
        String value = renamed.get(key);
        if(value!=null){
            return value;
        }
        try {
            // getString throws rather than returning null for an absent key. The exception is
            // caught, so value stays null and falls through to the key below.
            value = bundle.getString(key);
        }catch(MissingResourceException ex){
            // no label defined: fall back to the key
        }
        if (value == null) {
            value = key;
        }
        return value;
    }

    public static NamePathLabels getInstance() {
        return INSTANCE;
    }
}
