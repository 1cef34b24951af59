/*
 * Wraps each Spring-managed method annotated with JvmOnPerf, finds a name for it, and passes the
 * invocation to one JvmOnPerfWorker owned by the aspect. The worker is configured once from the
 * injected configurator when Spring finishes setting the bean's properties, and then it runs every
 * advised call.
 */
package net.obnevex.jvmon.exporter.spring;

import java.lang.reflect.Method;

import net.obnevex.jvmon.exporter.JvmOnPerf;
import net.obnevex.jvmon.exporter.JvmOnPerfWorker;
import net.obnevex.jvmon.exporter.ThrowableCallable;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class JvmOnSpringPerfAspect implements InitializingBean {

    @Autowired
    private JvmOnSpringPerfWorkerConfigurator configuratorSpring;

    /**
     * One worker per aspect bean, shared by all advised methods and threads.
     */
    private final JvmOnPerfWorker worker = new JvmOnPerfWorker();

    @Override
    public void afterPropertiesSet() {
        // Spring calls this after autowiring, so the configurator field is already set here.
        this.worker.configure(configuratorSpring);
    }

    @Around("@annotation(net.obnevex.jvmon.exporter.JvmOnPerf)")
    public Object aroundMethod(
            final ProceedingJoinPoint joinPoint) throws Throwable {

        MethodSignature signature = (MethodSignature) joinPoint.getSignature();
        Method method = signature.getMethod();
        JvmOnPerf myAnnotation = method.getAnnotation(JvmOnPerf.class);
        if (myAnnotation == null) {
            // interface-based proxies report the interface method, so read the implementation's
            method = joinPoint.getTarget().getClass().getMethod(method.getName(), method.getParameterTypes());
            myAnnotation = method.getAnnotation(JvmOnPerf.class);
        }

        // fall back to "DeclaringType:method" when the annotation gives no name
        String name = myAnnotation.name();
        if (name.isEmpty()) {
            // Uses the signature's declaring type, not the target class found above; for example,
            // method load on type com.x.Service gives "com.x.Service:load".
            name = joinPoint.getSignature().getDeclaringTypeName() + ":" + joinPoint.getSignature().getName();
        }

        // The worker runs proceed() through the callable, so the advised method's result or
        // Throwable comes back from here.
        return worker.call(new NamedThrowableCallable(joinPoint, name));
    }

    public JvmOnPerfWorker getWorker() {
        return worker;
    }

    private static class NamedThrowableCallable implements ThrowableCallable {

        private final ProceedingJoinPoint joinPoint;
        private final String name;

        public NamedThrowableCallable(ProceedingJoinPoint joinPoint, String name) {
            this.joinPoint = joinPoint;
            this.name = name;
        }

        @Override
        public Object call() throws Throwable {
            return joinPoint.proceed();
        }

        @Override
        public String toString() {
            // The name travels only through toString, as ThrowableCallable declares no name
            // accessor.
            return name;
        }
    }
}
