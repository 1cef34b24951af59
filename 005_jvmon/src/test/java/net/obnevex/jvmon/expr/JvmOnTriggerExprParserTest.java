package net.obnevex.jvmon.expr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import net.obnevex.jvmon.api.util.JvmOnUtils;
import net.obnevex.jvmon.commands.dump.notifier.cond.JvmOnFctEvalBaseContextImpl;

class JvmOnTriggerExprParserTest {

    @Test
    void evaluatesTriggerExpressionAndMessageTemplate() {
        Map<String, Object> vars = Map.of("value", 3_000_000L, "threshold", 80, "name", "heap");
        JvmOnFctEvalBaseContextImpl ctx = new JvmOnFctEvalBaseContextImpl(null, null, vars::get, false, null);
        JvmOnTriggerExprParser p = JvmOnTriggerExprParser.INSTANCE;
        assertTrue(p.evalBoolean(p.parse("value > threshold && name != 'x'"), ctx));
        assertTrue(p.evalBoolean(p.parse("- value < 0 && !(name == 'x')"), ctx));
        assertEquals("low", p.evalAny(p.parse("if(value < threshold, 'high', 'low')"), ctx));
        assertEquals(3, p.evalAny(p.parse("set('k', 3); get('k')"), ctx));
        assertEquals("heap " + JvmOnUtils.BYTES_SIZE_FORMATTER.format(3_000_000L) + " (high)",
                MsgFormatter.formatMessage("{{name}} {{mem:value}} ({{if(value > threshold, 'high', 'low')}}){{missing}}", false, ctx));
    }
}
