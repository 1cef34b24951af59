package net.obnevex.jvmon.api.extension.notifier;

import java.time.Instant;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.obnevex.jvmon.api.commands.dump.JvmOnCommandContext;
import net.obnevex.jvmon.api.event.JvmOnEventMessage;
import net.obnevex.jvmon.api.event.JvmOnParam;
import net.obnevex.jvmon.api.util.Severity;
import net.obnevex.jvmon.api.util.ValuesTracker;
import net.obnevex.jvmon.api.visitor.JvmEventListener;
import net.obnevex.jvmon.api.visitor.JvmOnMapVisitorListener;
import net.obnevex.jvmon.api.visitor.JvmOnNamePathEvent;
import net.obnevex.jvmon.util.JvmOnDateUtils;
import net.obnevex.jvmon.util.JvmOnLog;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NBlankable;

/**
 * Base des <b>groupes</b> de notifieurs.
 *
 * <p>Un groupe <b>compose</b> d'autres notifieurs ({@link #getNotifiers()}) au lieu
 * d'envoyer directement. Il applique des <b>gardes</b> ({@code for} / {@code clearFor}),
 * une clé de regroupement ({@code groupBy}) et des fenêtres de <b>silence</b>.
 *
 * <h3>{@code for} / {@code clearFor}</h3>
 * <ul>
 *   <li>{@code for} : un déclenchement n'est émis qu'après que la condition est restée
 *       <b>active de façon continue pendant {@code for}</b>. Si la condition ne matche
 *       plus, le compteur est remis à zéro.</li>
 *   <li>{@code clearFor} : une alerte déclenchée n'est résolue qu'après {@code clearFor}
 *       <b>sans</b> match. Entre les deux, un déclenchement n'est émis qu'une fois.</li>
 * </ul>
 *
 * <h3>groupBy</h3>
 * Les valeurs des paramètres correspondant aux motifs {@code groupBy} sont ajoutées
 * à la clé transmise aux enfants via {@link #onFireNotifications(String, ValuesTracker, List)}.
 *
 * <p>Le mode ({@code fireOnEveryVisit}) choisit entre un déclenchement à chaque visite
 * et un déclenchement sur changement d'état seulement.
 */
public class JvmOnNotifierBaseGroup implements JvmOnMapVisitorListener {

    private final List<JvmOnNamePathEvent> events = new ArrayList<>();
    private JvmOnCommandContext context;
    protected List<JvmOnNotifier> notifiers = new ArrayList<>();
    protected List<JvmEventListener> eventListeners = new ArrayList<>();
    private boolean fireOnEveryVisit = false;
    private long forMillis = 0L;
    private long clearForMillis = 0L;
    private String severity = "warning";
    private String[] groupBy = new String[0];
    private String[] silence = new String[0];

    /**
     * Conditions "candidates" (en attente de la fenêtre {@code for})
     * avec le <b>début</b> de leur accumulation.
     */
    private final Map<String, Long> pendingSince = new LinkedHashMap<>();
    /**
     * Conditions <b>actives</b> (alertées) avec le début de l'absence (non-match),
     * pour la résolution {@code clearFor}.
     */
    private final Map<String, Long> pendingResolveSince = new LinkedHashMap<>();
    /**
     * Alertes actives, pour émettre une <b>résolution</b> quand elles disparaissent.
     */
    private final Set<String> activeAlerts = new LinkedHashSet<>();
    /**
     * Événement source par condition active, utilisé pour la <b>résolution</b>
     * (les messages résolus partent lors d'un {@code onEndVisit} où ils n'ont
     * pas matché, donc on doit conserver l'événement d'origine).
     */
    private final Map<String, JvmOnNamePathEvent> activeEvents = new LinkedHashMap<>();

    public JvmOnNotifierBaseGroup() {
    }

    public boolean isFireOnEveryVisit() {
        return fireOnEveryVisit;
    }

    public JvmOnNotifierBaseGroup setFireOnEveryVisit(boolean fireOnEveryVisit) {
        this.fireOnEveryVisit = fireOnEveryVisit;
        return this;
    }

    public long getForMillis() {
        return forMillis;
    }

    public JvmOnNotifierBaseGroup setForDuration(String duration) {
        this.forMillis = parseDurationMillis(duration);
        return this;
    }

    public long getClearForMillis() {
        return clearForMillis;
    }

    public JvmOnNotifierBaseGroup setClearFor(String duration) {
        this.clearForMillis = parseDurationMillis(duration);
        return this;
    }

    public String getSeverity() {
        return severity;
    }

    public JvmOnNotifierBaseGroup setSeverity(String severity) {
        this.severity = Severity.normalize(severity);
        return this;
    }

    public String[] getGroupBy() {
        return groupBy;
    }

    public JvmOnNotifierBaseGroup setGroupBy(String[] groupBy) {
        // The array is cloned, so later edits to the caller's array do not change the group; null
        // becomes empty.
        this.groupBy = groupBy == null ? new String[0] : groupBy.clone();
        return this;
    }

    public String[] getSilence() {
        return silence;
    }

    public JvmOnNotifierBaseGroup setSilence(String[] silence) {
        // The array is cloned, so later edits to the caller's array do not change the group; null
        // becomes empty.
        this.silence = silence == null ? new String[0] : silence.clone();
        return this;
    }

    public void configure(JvmOnCommandContext context) {
        this.context = context;
    }

    public List<JvmOnNotifier> getNotifiers() {
        return notifiers;
    }

    public JvmOnNotifierBaseGroup setNotifiers(List<JvmOnNotifier> notifiers) {
        this.notifiers = notifiers;
        return this;
    }

    public void addEventListener(JvmEventListener listener) {
        this.eventListeners.add(listener);
    }

    public void removeEventListener(JvmEventListener listener) {
        this.eventListeners.remove(listener);
    }

    /**
     * Using the visit start time measures `for` and `clearFor` in visit time. The wall clock is
     * only a fallback when there is no tracker or it has no start time.
     */
    protected Instant now(ValuesTracker valuesTracker) {
        Instant now;
        if (valuesTracker != null) {
            now = valuesTracker.getStartVisitTime();
        } else {
            now = Instant.now();
        }
        if (now == null) {
            now = Instant.now();
        }
        return now;
    }

    public JvmOnCommandContext getContext() {
        return context;
    }

    @Override
    public void onStartVisit() {
        // events holds only the current visit's events.
        events.clear();
    }

    @Override
    public void onNamePathValue(JvmOnNamePathEvent event) {
        events.add(event);
    }

    @Override
    public final void onEndVisit(ValuesTracker valuesTracker) {
        Instant visit = now(valuesTracker);
        long nowMs = visit.toEpochMilli();

        Set<String> currentMatched = matchedConditionIds(events);
        Map<String, JvmOnNamePathEvent> eventByCondition = eventByCondition(events);

        // 1) accumulation de la fenêtre de durcissement `for` (candidats)
        pendingSince.keySet().retainAll(currentMatched);

        // 2) déclenchements
        Set<String> fireIds = new LinkedHashSet<>();
        // In this mode `for`, `clearFor` and the alert state are not used. Every matched condition
        // fires on every visit, and no resolution is ever emitted. In change mode, candidates that
        // missed this visit were just dropped from pendingSince, so their `for` window restarts
        // from zero.
        if (fireOnEveryVisit) {
            fireIds.addAll(currentMatched);
        } else {
            // mode changements : seulement les NOUVELLES conditions, après `for`.
            // Les conditions déjà actives ne sont pas re-déclenchées.
            for (String id : currentMatched) {
                if (activeAlerts.contains(id)) {
                    // déjà actif : ne pas ré-émettre, arrêter toute résolution en attente
                    pendingResolveSince.remove(id);
                    continue;
                }
                // The first match time is kept across visits. Example: with forMillis = 30000 and
                // a first match at 10:00:00, nothing fires at 10:00:20, and it fires at 10:00:30
                // since 30000 >= 30000. With forMillis = 0 it fires on the first matching visit.
                long since = pendingSince.computeIfAbsent(id, k -> nowMs);
                if ((nowMs - since) >= forMillis) {
                    fireIds.add(id);
                }
            }
        }

        // 3) calcul des résolutions (clearFor), uniquement en mode changements
        Set<String> resolvedIds = new LinkedHashSet<>();
        if (!fireOnEveryVisit) {
            // This step runs before step 4, so a condition first fired in this visit is not yet
            // active and cannot resolve in the same visit.
            for (String id : new ArrayList<>(activeAlerts)) {
                if (!currentMatched.contains(id)) {
                    // The absence starts at the first non-matching visit, so with clearForMillis =
                    // 0 the alert resolves on that same visit. A new match before the delay clears
                    // this timer.
                    long since = pendingResolveSince.computeIfAbsent(id, k -> nowMs);
                    if ((nowMs - since) >= clearForMillis) {
                        resolvedIds.add(id);
                    }
                } else {
                    pendingResolveSince.remove(id);
                }
            }
        }

        // 4) mise à jour de l'état des alertes actives
        //    (nouvelle alerte : enregistrée dans activeAlerts / activeEvents)
        for (String id : fireIds) {
            JvmOnNamePathEvent source = eventByCondition.get(id);
            if (!fireOnEveryVisit) {
                activeAlerts.add(id);
                if (source != null) {
                    activeEvents.put(id, source);
                }
                pendingSince.remove(id);
            }
        }

        // 5) construction des événements à émettre
        // 5a) nouvelles alertes
        List<JvmOnNamePathEvent> newEvents = new ArrayList<>();
        for (String id : fireIds) {
            JvmOnNamePathEvent source = eventByCondition.get(id);
            if (source != null) {
                newEvents.add(new JvmOnNamePathEvent(source.getTime(), source.getMessages(),
                        source.getValuesTracker(), source.getEventValues(), severityOf(source.getMessages(), id, severity)));
            }
        }
        // 5b) résolutions : on réutilise l'événement de départ, dont le
        //    sous-arbre est réécrit (resolved=true) sur les conditions
        //    résolues. Le parent est repropagé par changeResolved.
        List<JvmOnNamePathEvent> resolvedEvents = new ArrayList<>();
        for (String id : resolvedIds) {
            // Clearing all three collections lets the condition fire again later. Because
            // pendingSince was emptied when it fired, its next `for` window starts fresh.
            JvmOnNamePathEvent old = activeEvents.remove(id);
            activeAlerts.remove(id);
            pendingResolveSince.remove(id);
            // Without a stored source event the alert is still cleared, but no resolution message
            // is sent.
            if (old != null) {
                resolvedEvents.add(new JvmOnNamePathEvent(old.getTime(),
                        changeResolved(old.getMessages(), Collections.singleton(id)),
                        old.getValuesTracker(), old.getEventValues(), severityOf(old.getMessages(), id, severity)));
            }
        }

        Set<JvmOnNamePathEvent> toFire = new LinkedHashSet<>();
        toFire.addAll(newEvents);
        toFire.addAll(resolvedEvents);
        // Alert state has already been updated above, so a visit inside a silence window still
        // activates and resolves conditions. Only its notifications and listener calls are
        // dropped, and they are not deferred.
        if (!toFire.isEmpty() && !isSilenced(visit)) {
            List<JvmOnNamePathEvent> fireList = new ArrayList<>(toFire);
            // One id is shared by every event in this visit's batch.
            String uuid = UUID.randomUUID().toString();
            try {
                // A failure here is logged and does not stop the listeners below.
                onFireNotifications(uuid, valuesTracker, fireList);
            } catch (Exception ex) {
                JvmOnLog.log(NMsg.ofC("failed to fire notifications : %s", ex).asSevere());
            }
            // Iterating over a copy lets a listener add or remove listeners during dispatch
            // without breaking the loop.
            for (JvmEventListener jvmEventListener : new ArrayList<>(eventListeners)) {
                for (JvmOnNamePathEvent e : fireList) {
                    jvmEventListener.onEvent(e);
                }
            }
        }
    }

    /**
     * Blank, unparsable or empty-result durations all become 0, which makes firing and resolution
     * immediate.
     */
    private static long parseDurationMillis(String v) {
        if (NBlankable.isBlank(v)) {
            return 0L;
        }
        try {
            return JvmOnDateUtils.parseMillis(v, TimeUnit.MILLISECONDS).orElse(0L);
        } catch (RuntimeException ex) {
            JvmOnLog.log(NMsg.ofC("invalid duration '%s' : %s", v, ex).asWarning());
            return 0L;
        }
    }

    private boolean isSilenced(Instant instant) {
        if (silence == null || silence.length == 0) {
            return false;
        }
        for (String window : silence) {
            if (windowContains(window, instant)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Vérifie si un instant tombe dans une fenêtre de silence.
     * Formats acceptés :
     * <ul>
     *     <li><b>{@code HH:MM-HH:MM}</b> → <b>quotidien</b> (fenêtre qui se répète chaque jour ; une
     *         fenêtre dont le début est après la fin passe minuit)</li>
     *     <li><b>{@code <start> / <end>}</b> ou <b>{@code <start> .. <end>}</b> → <b>absolu</b> :
     *         une plage ISO-8601 ou epoch-millis (ex :
     *         {@code 2024-01-01T22:00:00Z/2025-01-01T07:00:00Z}). Pas de répétition ;
     *         {@code <end>} absent → depuis {@code <start>}, sans fin</li>
     * </ul>
     */
    static boolean windowContains(String window, Instant instant) {
        if (NBlankable.isBlank(window) || instant == null) {
            return false;
        }
        String w = window.trim();
        // ".." is looked for before "/". The separator must be past index 0, so a window starting
        // with one has no start; it then falls to the daily form, which it cannot match.
        int sep = w.indexOf("..");
        int sepLen = 2;
        if (sep < 0) {
            sep = w.indexOf('/');
            sepLen = 1;
        }
        if (sep > 0) {
            String startText = w.substring(0, sep).trim();
            String endText = w.substring(sep + sepLen).trim();
            Long start = parseInstant(startText);
            // An end that does not parse gives null, and the window then has no end. Both bounds
            // are inclusive.
            Long end = parseInstant(endText);
            if (start == null) {
                return false;
            }
            long t = instant.toEpochMilli();
            return t >= start && (end == null || t <= end);
        }
        Matcher m = DAILY_WINDOW.matcher(w);
        if (m.matches()) {
            try {
                // Hours above 23 or minutes above 59 make LocalTime.of throw, and the window then
                // does not match.
                LocalTime start = LocalTime.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
                LocalTime end = LocalTime.of(Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)));
                // Daily windows are read in the system default zone.
                LocalTime t = instant.atZone(ZoneId.systemDefault()).toLocalTime();
                // Equal start and end silence the whole day.
                if (start.equals(end)) {
                    return true;
                }
                if (start.isBefore(end)) {
                    return !t.isBefore(start) && t.isBefore(end);
                }
                // This is a window crossing midnight. Example with 22:00-07:00: 23:30 and 06:59
                // are inside, 07:00 is not, because the end is exclusive.
                return !t.isBefore(start) || t.isBefore(end);
            } catch (RuntimeException ex) {
                return false;
            }
        }
        return false;
    }

    private static final Pattern DAILY_WINDOW = Pattern.compile("^(\\d{1,2}):(\\d{2})-(\\d{1,2}):(\\d{2})$");

    private static Long parseInstant(String text) {
        if (NBlankable.isBlank(text)) {
            return null;
        }
        String t = text.trim();
        // Tried in order: the UTC form with Z, then an explicit offset, then plain epoch millis.
        // Anything else yields null.
        try {
            return Instant.parse(t).toEpochMilli();
        } catch (RuntimeException e) {
            // ISO avec décalage/zone, ou instant invalide
        }
        try {
            return OffsetDateTime.parse(t).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            // epoch-millis
        }
        try {
            return Long.parseLong(t);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Ids de conditions avec {@code match=true} dans les feuilles {@code PLAIN}
     * des messages des événements.
     */
    private static Set<String> matchedConditionIds(List<JvmOnNamePathEvent> eventList) {
        Set<String> result = new LinkedHashSet<>();
        for (JvmOnNamePathEvent event : eventList) {
            collectMatchedConditionIds(event.getMessages(), result);
        }
        return result;
    }

    /**
     * Garde, pour chaque condition matchée, son <b>premier</b> événement de départ
     * (contexte de mesure conservé pour la résolution : les messages résolus
     * partent alors qu'ils ne matchent plus).
     */
    private static Map<String, JvmOnNamePathEvent> eventByCondition(List<JvmOnNamePathEvent> eventList) {
        Map<String, JvmOnNamePathEvent> result = new LinkedHashMap<>();
        for (JvmOnNamePathEvent event : eventList) {
            for (String id : matchedConditionIds(Collections.singletonList(event))) {
                // putIfAbsent keeps the first event that matched the id, in arrival order.
                result.putIfAbsent(id, event);
            }
        }
        return result;
    }

    /**
     * Only PLAIN leaves count. Inner nodes are walked whatever their own match flag, and children
     * under a PLAIN node are never visited.
     */
    private static void collectMatchedConditionIds(JvmOnEventMessage msg, Set<String> result) {
        if (msg == null) {
            return;
        }
        if (msg.getType() == JvmOnEventMessage.Type.PLAIN) {
            if (msg.isMatch() && !NBlankable.isBlank(msg.getConditionId())) {
                result.add(msg.getConditionId());
            }
            return;
        }
        if (msg.getChildren() != null) {
            for (JvmOnEventMessage child : msg.getChildren()) {
                collectMatchedConditionIds(child, result);
            }
        }
    }

    /**
     * conditionId must not be null, since it is dereferenced on every PLAIN leaf. The fallback
     * applies when no leaf gives a severity.
     */
    static String severityOf(JvmOnEventMessage msg, String conditionId, String fallback) {
        String s = findSeverity(msg, conditionId);
        return s == null ? fallback : net.obnevex.jvmon.api.util.Severity.normalize(s);
    }

    /**
     * This is a depth-first search: the first PLAIN leaf with this id and a non-null severity
     * wins. A leaf with a null severity lets the search go on.
     */
    private static String findSeverity(JvmOnEventMessage msg, String conditionId) {
        if (msg == null) {
            return null;
        }
        if (msg.getType() == JvmOnEventMessage.Type.PLAIN) {
            return conditionId.equals(msg.getConditionId()) ? msg.getSeverity() : null;
        }
        if (msg.getChildren() != null) {
            for (JvmOnEventMessage c : msg.getChildren()) {
                String s = findSeverity(c, conditionId);
                if (s != null) {
                    return s;
                }
            }
        }
        return null;
    }

    /**
     * Réécrit le sous-arbre d'un message pour la <b>résolution</b> : toute feuille
     * {@code PLAIN} dont le {@code conditionId} est dans {@code resolvedConditionIds}
     * est produite avec {@code match=false} et {@code resolved=true}, et les parents
     * sont marqués résolus si l'un de leurs enfants l'est.
     * Les autres feuilles ne bougent pas.
     */
    public static net.obnevex.jvmon.api.event.JvmOnEventMessage changeResolved(net.obnevex.jvmon.api.event.JvmOnEventMessage m,
                                                                              java.util.Set<String> resolvedConditionIds) {
        // A resolved leaf is rebuilt with match=false, resolved=true and no children, keeping only
        // its severity.
        if (m.getType() == net.obnevex.jvmon.api.event.JvmOnEventMessage.Type.PLAIN) {
            if (resolvedConditionIds.contains(m.getConditionId())) {
                return new net.obnevex.jvmon.api.event.JvmOnEventMessage(false, true, m.getConditionId(), m.getType(),
                        m.getPlain(), null).setSeverity(m.getSeverity());
            }
            return m;
        }
        if (m.getChildren() == null) {
            return m;
        }
        java.util.List<net.obnevex.jvmon.api.event.JvmOnEventMessage> newChildren = m.getChildren().stream()
                .map(c -> changeResolved(c, resolvedConditionIds))
                .collect(Collectors.toList());
        boolean anyResolved = newChildren.stream().anyMatch(c -> c != null && c.isResolved());
        // Parents keep their own match flag; only the resolved flag propagates upward.
        return new net.obnevex.jvmon.api.event.JvmOnEventMessage(m.isMatch(), m.isResolved() || anyResolved,
                m.getConditionId(), m.getType(), m.getPlain(), newChildren);
    }

    private String getEventsHash(List<JvmOnNamePathEvent> eventList, ValuesTracker valuesTracker) {
        // Le hash porte sur les ids de conditions, avec leur sens :
        // "matched:<id>" / "resolved:<id>".
        //
        // TreeSet n'accepte pas null : les conditionId blancs sont ignorés.
        TreeSet<String> all = new TreeSet<>();
        Stack<net.obnevex.jvmon.api.event.JvmOnEventMessage> s = new Stack<>();
        for (JvmOnNamePathEvent v : eventList) {
            net.obnevex.jvmon.api.event.JvmOnEventMessage m = v.getMessages();
            if (m != null) {
                s.push(m);
            }
        }
        // Every node carrying a condition id counts, not only PLAIN leaves. The sorted set makes
        // the same conditions give the same key whatever the event order.
        while (!s.isEmpty()) {
            net.obnevex.jvmon.api.event.JvmOnEventMessage m = s.pop();
            String cid = m.getConditionId();
            if (!NBlankable.isBlank(cid)) {
                all.add((m.isResolved() ? "resolved:" : "matched:") + cid);
            }
            java.util.List<net.obnevex.jvmon.api.event.JvmOnEventMessage> children = m.getChildren();
            if (children != null) {
                for (net.obnevex.jvmon.api.event.JvmOnEventMessage child : children) {
                    if (child != null) {
                        s.push(child);
                    }
                }
            }
        }
        // Clé de groupe supplémentaire (groupBy) : valeurs des paramètres qui
        // correspondent aux motifs, au plus 50 par motif.
        if (groupBy != null && groupBy.length > 0 && valuesTracker != null) {
            int added = 0;
            for (String pattern : groupBy) {
                if (NBlankable.isBlank(pattern)) {
                    continue;
                }
                JvmOnParam p;
                try {
                    // A pattern that does not parse is skipped without a log.
                    p = JvmOnParam.parse(pattern);
                } catch (RuntimeException ex) {
                    continue;
                }
                for (JvmOnParam key : valuesTracker.allKeySet()) {
                    if (key.matches(p)) {
                        all.add("group:" + key + "=" + valuesTracker.getAllValue(key));
                        if (++added >= 50) {
                            break;
                        }
                    }
                }
            }
        }
        // Example: with condition a matched, b resolved and no groupBy, the key is
        // "matched:a;resolved:b".
        return String.join(";", all);
    }

    public void onFireNotifications(String uuid, ValuesTracker valuesTracker, List<JvmOnNamePathEvent> events) {
        // The key is computed once and shared by every notifier. A failing notifier is logged and
        // the others still run.
        String eventsHash = getEventsHash(events, valuesTracker);
        for (JvmOnNotifier notifier : notifiers) {
            try {
                notifier.onFireNotifications(uuid, valuesTracker, events, eventsHash);
            } catch (Exception ex) {
                JvmOnLog.log(NMsg.ofC("failed to fire %S notifications : %s", notifier.names()[0], ex).asSevere());
            }
        }
    }
}
