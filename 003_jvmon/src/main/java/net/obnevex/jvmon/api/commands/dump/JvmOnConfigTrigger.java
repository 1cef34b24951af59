/*
 * Configures one trigger: an id, a severity, timing strings, grouping and silence entries, a
 * condition and a list of notifier configs. revalidate normalizes the severity, replaces null
 * arrays with empty ones and then revalidates the condition and each notifier. clone and copy
 * build a deep copy that reaches down to the condition and each notifier.
 */
package net.obnevex.jvmon.api.commands.dump;

import java.util.Arrays;

import net.obnevex.jvmon.api.extension.notifier.JvmOnNotifierConfig;

public class JvmOnConfigTrigger implements Cloneable {

    public String id;
    public String severity;
    public String forDuration;
    public String clearFor;
    public String[] groupBy;
    public String dedupWindow;
    public String[] silence;
    public JvmOnConfigCondition condition;
    public JvmOnNotifierConfig[] notifiers;

    @Override
    protected JvmOnConfigTrigger clone() {
        try {
            JvmOnConfigTrigger u = (JvmOnConfigTrigger) super.clone();
            if (u.groupBy != null) {
                u.groupBy = Arrays.copyOf(u.groupBy, u.groupBy.length);
            }
            if (u.silence != null) {
                u.silence = Arrays.copyOf(u.silence, u.silence.length);
            }
            if (u.condition != null) {
                // The condition's clone is accessible here because it is protected and lives in
                // the same package.
                u.condition = u.condition.clone();
            }
            if (u.notifiers != null) {
                // The array is copied first and then each non-null notifier is replaced by its own
                // copy, so the clone shares no notifier with this trigger.
                u.notifiers = Arrays.copyOf(u.notifiers, u.notifiers.length);
                for (int i = 0; i < u.notifiers.length; i++) {
                    if (u.notifiers[i] != null) {
                        u.notifiers[i] = u.notifiers[i].copy();
                    }
                }
            }
            return u;
        } catch (CloneNotSupportedException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    public JvmOnConfigTrigger copy() {
        return clone();
    }

    public void revalidate() {
        // Example: " Critical " becomes "critical", and null or whitespace becomes "warning".
        if(severity!=null && !severity.trim().isEmpty()) {
            severity=severity.trim().toLowerCase();
        }else{
            severity="warning";
        }
        if (groupBy == null) {
            groupBy = new String[0];
        }
        if (silence == null) {
            silence = new String[0];
        }
        if (this.condition != null) {
            this.condition.revalidate();
        }
        if (this.notifiers == null) {
            this.notifiers = new JvmOnNotifierConfig[0];
        }
        for (JvmOnNotifierConfig condition : notifiers) {
            condition.revalidate();
        }
    }
}
