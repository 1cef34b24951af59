/*
 * Resolves display labels for NamePath values through one shared instance. An entry in the renamed
 * map wins, then the resource bundle named after this class, and otherwise the path's own string
 * form.
 */
package net.obnevex.jvmon.util;

import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import net.obnevex.jvmon.api.event.NamePath;

public class NamePathLabels {
    private static ResourceBundle rs;
    private static NamePathLabels INSTANCE = new NamePathLabels();
    private Map<String,String> renamed=new HashMap<>();
    static{
        // Loaded once during class initialization. getBundle throws when no such bundle exists,
        // which makes this class fail to initialize.
        rs=ResourceBundle.getBundle(NamePathLabels.class.getName());
    }

    public String getPathNameLabel(NamePath p){
        String key = p.toString();
        String value = renamed.get(key);
        if(value!=null){
            return value;
        }
        try {
            value = rs.getString(key);
        }catch (MissingResourceException ex){
            //ignore
        }
        if(value==null){
            value=key;
        }
        return value;
    }

    public static NamePathLabels getInstance() {
        return INSTANCE;
    }
}
