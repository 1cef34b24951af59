package net.obnevex.jvmon.commands.dump.connectors.formatters;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import net.obnevex.jvmon.api.event.JvmOnParam;

class DefaultJvmOnConvertManagerTest {

    @Test
    void threadCpuTimeInNanosReadsAsItsDuration() {
        Object cpu = new DefaultJvmOnConvertManager().convert(
                JvmOnParam.parse("\"java.lang:type=Threading\".CurrentThreadCpuTime"), 5_000_000_000L);
        assertEquals("5s", ((Map<?, ?>) cpu).get("hvalue"));
    }
}
