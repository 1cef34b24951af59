/*
 * Variable store whose string values are treated as templates: get expands them with NMsg.ofV, and
 * getOrDefault resolves each placeholder. A placeholder is looked up first among the stored
 * values, then among built-in time and date keys, and finally falls back to an inline default
 * written as key=default.
 */
package net.obnevex.jvmon.util;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import net.obnevex.jvmon.api.util.JvmOnUtils;
import net.obnevex.jvmon.api.util.VarMap;
import net.obnevex.nuts.text.NMsg;

public class DefaultVarMap implements VarMap {
    private Map<String, Object> map = new HashMap<>();

    @Override
    public void put(String name, Object value) {
        // A null value removes the entry, so the map never holds null and a null from getRaw means
        // the name is absent.
        if(value==null){
            map.remove(name);
        }else {
            map.put(name, value);
        }
    }

    @Override
    public Object get(String name) {
        Object raw = getRaw(name);
        // Only string values are expanded. The values that placeholders resolve to are inserted
        // raw and are not expanded again.
        if(raw instanceof String){
            return eval(raw.toString());
        }
        return raw;
    }

    @Override
    public Object getRaw(String name) {
        return map.get(name);
    }

    @Override
    public Object eval(String text) {
        return NMsg.ofV(text, x->
                getOrDefault(x)
        );
    }

    private Object getOrDefault(String str) {
        String key=str;
        String defaultValue=null;
        // Splits at the first '='. For example, "HOST=local" gives key HOST and default "local",
        // and "a=b=c" gives key "a" and default "b=c".
        int eqPos = str.indexOf('=');
        if(eqPos >=0){
            key=str.substring(0,eqPos);
            defaultValue=str.substring(eqPos+1);
        }
        // Stored names are matched case-sensitively and win over the built-ins, while the built-in
        // names below are matched ignoring case.
        Object x = map.get(key);
        if(x!=null){
            return x;
        }
        //default rules
        if(key.equalsIgnoreCase("TIMESTAMP")){
            return JvmOnUtils.formatTimeStamp(Instant.now());
        }
        if(key.equalsIgnoreCase("TIMESTAMP_SAFE")
                || key.equalsIgnoreCase("TIMESTAMPSAFE")
                || key.equalsIgnoreCase("TIMESTAMP-SAFE")
        ){
            return JvmOnUtils.formatTimeStampSafe(Instant.now());
        }
        if(key.equalsIgnoreCase("DATE")){
            return JvmOnUtils.formatDate(Instant.now());
        }
        // These keys use formatDate, the same call as DATE.
        if(key.equalsIgnoreCase("DATESAFE") ||
                key.equalsIgnoreCase("DATE_SAFE") ||
                key.equalsIgnoreCase("DATE-SAFE")){
            return JvmOnUtils.formatDate(Instant.now());
        }
        // A warning goes to stderr only when a default is used. With no default the result is
        // null.
        if(defaultValue!=null) {
            System.err.println("var not found : '" + key + "'. Will use default value : '" + defaultValue + "'");
        }
        return defaultValue;
    }
}
