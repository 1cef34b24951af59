package net.obnevex.jvmon.exporter.spring;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.obnevex.jvmon.exporter.JvmOnLogger;
import net.obnevex.jvmon.exporter.JvmOnPerf;
import net.obnevex.jvmon.exporter.JvmOnPerfCounterMem;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.core.env.MapPropertySource;

class JvmOnSpringPerfAspectTest {

    @EnableAspectJAutoProxy
    static class Config {
    }

    public static class Greeter {
        @JvmOnPerf
        public String greet(String who) {
            return "hi " + who;
        }
    }

    public interface Greets {
        String greet(String who);
    }

    /** Implements an interface, so the aspect proxy is an interface-based one. */
    public static class PoliteGreeter implements Greets {
        @JvmOnPerf(name = "polite")
        public String greet(String who) {
            return "hello " + who;
        }
    }

    @Test
    void timesAnnotatedMethodThroughTheWorker() {
        List<String> lines = new ArrayList<>();
        try (AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext()) {
            ctx.getEnvironment().getPropertySources().addFirst(
                    new MapPropertySource("test", Map.of("jvmOn.logs", "testLogger")));
            ctx.registerBean("testLogger", JvmOnLogger.class, () -> lines::add);
            ctx.register(Config.class, JvmOnSpringPerfWorkerConfigurator.class, JvmOnSpringPerfAspect.class, Greeter.class, PoliteGreeter.class);
            ctx.refresh();

            assertEquals("hi bob", ctx.getBean(Greeter.class).greet("bob"));
            assertEquals("hello ann", ctx.getBean(Greets.class).greet("ann"));

            String name = Greeter.class.getName() + ":greet";
            assertEquals(2, lines.size());
            assertTrue(lines.get(0).startsWith("[JvmOnPerfAspect] TIME=") && lines.get(0).contains("METHOD=" + name), lines.get(0));
            JvmOnPerfCounterMem counter = (JvmOnPerfCounterMem) ctx.getBean(JvmOnSpringPerfAspect.class).getWorker().getCounter();
            assertEquals(1L, counter.getHits().get(name).get("count"));
            assertEquals(1L, counter.getHits().get("polite").get("count"));
        }
    }
}
