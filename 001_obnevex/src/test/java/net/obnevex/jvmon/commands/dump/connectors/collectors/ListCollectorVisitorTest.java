package net.obnevex.jvmon.commands.dump.connectors.collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import net.obnevex.jvmon.api.event.JvmOnParam;
import net.obnevex.jvmon.api.util.ItemType;
import net.obnevex.jvmon.api.visitor.NamePathVisitorHelper;

class ListCollectorVisitorTest {

    @Test
    void keepsAnAcceptedEmptyObject() {
        ListCollectorVisitor list = new ListCollectorVisitor(p -> true);
        NamePathVisitorHelper.visitDefault(null, JvmOnParam.parse("x"), Map.of("e", Map.of()), ItemType.ANY, list, null, false, null);
        List<String> paths = list.getResult().stream().map(v -> v.getPath().toString()).collect(Collectors.toList());
        assertEquals(List.of(JvmOnParam.parse("x").toString(), JvmOnParam.parse("x").resolve("e").toString()), paths);
    }
}
