package net.obnevex.jvmon.expr;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

import net.obnevex.jvmon.api.extension.source.jvm.JvmOnMonitoredVm;

class JvmOnJvmIdParserTest {

    @Test
    void matchesVmByGlobNameAndExpression() {
        JvmOnMonitoredVm vm = (JvmOnMonitoredVm) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{JvmOnMonitoredVm.class}, (proxy, m, args) -> {
                    switch (m.getName()) {
                        case "getName": return "org.demo.MyMain";
                        case "getShortName": return "MyMain";
                        case "getExtendedCmdLineArray": return new String[]{"java", "org.demo.MyMain"};
                        case "getVmid": return 1234;
                        default: return "java org.demo.MyMain";
                    }
                });
        JvmOnJvmIdParser parser = new JvmOnJvmIdParser();
        assertEquals(5, parser.eval("*MyMain*", vm));
        assertEquals(2, parser.eval("MyMain", vm));
        assertEquals(0, parser.eval("*Other*", vm));
        assertEquals(1, parser.eval("'no such app' | 1234", vm));
        // compared operands are values
        assertEquals(1, parser.eval("name()=='org.demo.MyMain' && id()==1234", vm));
        assertEquals(0, parser.eval("shortname()=='Other' || cmdline()!='*MyMain*'", vm));
    }
}
