/*
 * Converts event messages, name-path events, parameter maps and timed values into DTOs, formatting
 * every timestamp as UTC with millisecond precision. Message conversion recurses through children,
 * so a message tree becomes a nested DTO tree of the same shape. The single-object converters
 * return null for null input, while the list converter requires a non-null list.
 */
package net.obnevex.jvmon.commands.server;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obnevex.jvmon.api.event.JvmOnEventMessage;
import net.obnevex.jvmon.api.event.JvmOnParam;
import net.obnevex.jvmon.api.visitor.JvmOnNamePathEvent;
import net.obnevex.jvmon.commands.server.dto.JvmOnEventDto;
import net.obnevex.jvmon.commands.server.dto.JvmOnEventMessageDto;
import net.obnevex.jvmon.commands.server.dto.TimeAndValueDto;
import net.obnevex.jvmon.service.JvmOnHistoryServiceRepo;

public class DtoConverter {

    /**
     * The zone is required because an Instant alone cannot supply year or hour fields to a
     * pattern. For example, epoch millis 0 formats as 1970-01-01T00:00:00.000Z.
     */
    static final DateTimeFormatter ISO
            = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            .withZone(ZoneOffset.UTC);

    public static JvmOnEventMessageDto toJvmOnEventMessageDto(JvmOnEventMessage msg) {
        if (msg == null) {
            return null;
        }
        JvmOnEventMessageDto m = new JvmOnEventMessageDto();
        m.cond=msg.getConditionId();
        m.match=msg.isMatch();
        m.resolved=msg.isResolved();
        m.txt=msg.getPlain();
        // Stores the enum constant's name, e.g. "ERROR", or null when no type is set.
        m.type=msg.getType()==null?null:msg.getType().name();
        // A null or empty child list leaves sub unassigned rather than setting an empty list.
        if(msg.getChildren() != null && !msg.getChildren().isEmpty()) {
            List<JvmOnEventMessageDto> sub = new ArrayList<>();
            for (JvmOnEventMessage child : msg.getChildren()) {
                sub.add(toJvmOnEventMessageDto(child));
            }
            m.sub=sub;
        }
        return m;
    }
    public static JvmOnEventDto toNamePathEventDto(JvmOnNamePathEvent event) {
        if (event == null) {
            return null;
        }
        JvmOnEventDto m = new JvmOnEventDto();
        m.date = ISO.format(Instant.ofEpochMilli(event.getTime()));
        m.details=toMapOfStringAndObject(event.getEventValues());
        m.message = toJvmOnEventMessageDto(event.getMessages());
        return m;
    }

    public static Map<String, Object> toMapOfStringAndObject(Map<JvmOnParam, Object> m) {
        if (m == null) {
            return null;
        }
        Map<String, Object> p = new HashMap<>();
        for (Map.Entry<JvmOnParam, Object> e : m.entrySet()) {
            // Keys become the parameter's toString and values pass through the repository's
            // validation; two parameters with the same string form collapse, the later one in
            // iteration order winning.
            p.put(e.getKey().toString(), JvmOnHistoryServiceRepo._validateValue(e.getValue()));
        }
        return p;
    }

    /**
     * A null list throws NullPointerException in the loop; null elements become null entries.
     */
    public static List<JvmOnEventMessageDto> toJvmOnEventMessageDtoList(List<JvmOnEventMessage> messages) {
        List<JvmOnEventMessageDto> list = new ArrayList<>();
        for (JvmOnEventMessage event : messages) {
            list.add(toJvmOnEventMessageDto(event));
        }
        return list;
    }

    public static TimeAndValueDto toTimeValueDto(TimedValue x) {
        return new TimeAndValueDto(ISO.format(Instant.ofEpochMilli(x.timestamp)), x.value);
    }
}
