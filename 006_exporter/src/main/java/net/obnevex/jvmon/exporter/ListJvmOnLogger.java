/*
 * Fans each message out to several loggers.
 */
package net.obnevex.jvmon.exporter;

import java.util.Arrays;
import java.util.Objects;

public class ListJvmOnLogger implements JvmOnLogger{
    private JvmOnLogger[] list;
    public ListJvmOnLogger(JvmOnLogger[] list) {
        // Null entries are dropped and a null array becomes empty.
        this.list=list==null?new JvmOnLogger[0]:Arrays.stream(list).filter(Objects::nonNull).toArray(JvmOnLogger[]::new);
    }

    @Override
    public void debug(String str) {
        for (JvmOnLogger l : list) {
            if(l!=null){
                // A logger that throws is ignored so the rest still receive the message.
                try {
                    l.debug(str);
                } catch (Exception e) {
                }
            }
        }
    }
}
