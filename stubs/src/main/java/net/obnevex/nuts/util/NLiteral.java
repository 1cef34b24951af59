// Stand-in for the outside nuts library (not the real library): lenient conversion of a value to int, long, double, string or instant.
package net.obnevex.nuts.util;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import net.obnevex.nuts.text.NMsg;

public final class NLiteral {
    private static final DateTimeFormatter[] LOCAL_FORMATS = {
            DateTimeFormatter.ISO_LOCAL_DATE_TIME,
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss[.SSS][,SSS]"),
            DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss[.SSS]"),
    };
    private final Object value;

    private NLiteral(Object value) {
        this.value = value;
    }

    public static NLiteral of(Object value) {
        return new NLiteral(value instanceof NLiteral ? ((NLiteral) value).value : value);
    }

    public static NOptional<Double> ofDouble(Object value) {
        return of(value).asDouble();
    }

    public NOptional<String> asString() {
        return value == null ? NOptional.ofNamedEmpty("string") : NOptional.of(String.valueOf(value));
    }

    private NOptional<BigDecimal> asBigDecimal() {
        if (value instanceof Number) {
            try {
                return NOptional.of(new BigDecimal(value.toString()));
            } catch (NumberFormatException ex) {
                return NOptional.of(BigDecimal.valueOf(((Number) value).doubleValue()));
            }
        }
        if (value instanceof CharSequence) {
            String s = value.toString().trim();
            try {
                return NOptional.of(new BigDecimal(s));
            } catch (NumberFormatException ex) {
                return NOptional.ofError(NMsg.ofC("not a number: %s", s));
            }
        }
        return value == null ? NOptional.ofNamedEmpty("number") : NOptional.ofError(NMsg.ofC("not a number: %s", value));
    }

    public NOptional<Long> asLong() {
        NOptional<BigDecimal> d = asBigDecimal();
        if (!d.isPresent()) {
            return d.map(x -> null);
        }
        try {
            return NOptional.of(d.get().longValueExact());
        } catch (ArithmeticException ex) {
            return NOptional.ofError(NMsg.ofC("not a long: %s", value));
        }
    }

    public NOptional<Integer> asInt() {
        NOptional<BigDecimal> d = asBigDecimal();
        if (!d.isPresent()) {
            return d.map(x -> null);
        }
        try {
            return NOptional.of(d.get().intValueExact());
        } catch (ArithmeticException ex) {
            return NOptional.ofError(NMsg.ofC("not an int: %s", value));
        }
    }

    public NOptional<Double> asDouble() {
        if (value instanceof Number) {
            return NOptional.of(((Number) value).doubleValue());
        }
        if (value instanceof CharSequence) {
            try {
                return NOptional.of(Double.parseDouble(value.toString().trim()));
            } catch (NumberFormatException ex) {
                return NOptional.ofError(NMsg.ofC("not a double: %s", value));
            }
        }
        return value == null ? NOptional.ofNamedEmpty("double") : NOptional.ofError(NMsg.ofC("not a double: %s", value));
    }

    public NOptional<Boolean> asBoolean() {
        if (value instanceof Boolean) {
            return NOptional.of((Boolean) value);
        }
        if (value != null) {
            String s = value.toString().trim().toLowerCase();
            switch (s) {
                case "true": case "yes": case "y": case "on": case "enabled":
                    return NOptional.of(true);
                case "false": case "no": case "n": case "off": case "disabled":
                    return NOptional.of(false);
            }
            return NOptional.ofError(NMsg.ofC("not a boolean: %s", value));
        }
        return NOptional.ofNamedEmpty("boolean");
    }

    /** Instants, dates, epoch millis and ISO or common date-time texts (local ones in the system zone). */
    public NOptional<Instant> asInstant() {
        if (value instanceof Instant) {
            return NOptional.of((Instant) value);
        }
        if (value instanceof Date) {
            return NOptional.of(((Date) value).toInstant());
        }
        if (value instanceof Number) {
            return NOptional.of(Instant.ofEpochMilli(((Number) value).longValue()));
        }
        if (value == null || value.toString().trim().isEmpty()) {
            return NOptional.ofNamedEmpty("instant");
        }
        String s = value.toString().trim();
        try {
            return NOptional.of(Instant.parse(s));
        } catch (RuntimeException ignored) {
        }
        try {
            return NOptional.of(OffsetDateTime.parse(s).toInstant());
        } catch (RuntimeException ignored) {
        }
        try {
            return NOptional.of(ZonedDateTime.parse(s).toInstant());
        } catch (RuntimeException ignored) {
        }
        for (DateTimeFormatter f : LOCAL_FORMATS) {
            try {
                return NOptional.of(LocalDateTime.parse(s, f).atZone(ZoneId.systemDefault()).toInstant());
            } catch (RuntimeException ignored) {
            }
        }
        try {
            return NOptional.of(LocalDate.parse(s).atStartOfDay(ZoneId.systemDefault()).toInstant());
        } catch (RuntimeException ignored) {
        }
        return NOptional.ofError(NMsg.ofC("not an instant: %s", s));
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
