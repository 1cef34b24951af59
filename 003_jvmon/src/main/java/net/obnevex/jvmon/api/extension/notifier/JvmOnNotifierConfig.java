package net.obnevex.jvmon.api.extension.notifier;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Configuration générique de tout notifieur.
 *
 * <p>Contient les clés <b>communes</b> ; les clés propres à un notifieur
 * passent dans {@link #extra}. {@link #revalidate()} applique les valeurs
 * par défaut des clés absentes.
 */
public class JvmOnNotifierConfig implements Cloneable {

    public String id;
    public String type;

    public Boolean enabled;
    public Boolean dry = false;
    public String minInterval;
    public String minSeverity;

    public Map<String, Object> extra;

    //<editor-fold desc="initialization">
    @Override
    protected JvmOnNotifierConfig clone() {
        try {
            JvmOnNotifierConfig u = (JvmOnNotifierConfig) super.clone();
            if (u.extra != null) {
                // Only the map is copied; its values are shared with the original.
                u.extra = new LinkedHashMap<>(extra);
            }
            return u;
        } catch (CloneNotSupportedException ex) {
            // This cannot happen, since the class is Cloneable; wrapping keeps clone free of
            // checked exceptions.
            throw new IllegalArgumentException(ex);
        }
    }

    public JvmOnNotifierConfig copy() {
        return clone();
    }

    /**
     * Fills defaults for absent keys. minSeverity is trimmed and lower-cased, and a blank one
     * becomes "info". A second call changes nothing, and minInterval is left as is.
     */
    public void revalidate() {
        if (this.enabled == null) {
            this.enabled = true;
        }
        if (this.dry == null) {
            this.dry = false;
        }
        if (this.minSeverity != null && !this.minSeverity.trim().isEmpty()) {
            this.minSeverity = this.minSeverity.trim().toLowerCase();
        } else {
            this.minSeverity = "info";
        }
        if (this.extra == null) {
            this.extra = new HashMap<>();
        }
    }
    //</editor-fold>

}
