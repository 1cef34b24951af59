package net.obnevex.jvmon.exporter.spring;

import net.obnevex.jvmon.exporter.JvmOnPerfWorkerConfigurator;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Settings come from the Spring Environment (e.g. jvmOn.logs in application.properties), beans
 * from the bean factory by name.
 */
@Component
public class JvmOnSpringPerfWorkerConfigurator implements JvmOnPerfWorkerConfigurator {

    @Autowired
    private Environment environment;

    @Autowired
    private BeanFactory beanFactory;

    @Override
    public String getEnv(String name) {
        return environment.getProperty(name);
    }

    @Override
    public Object getBean(String name) {
        return beanFactory.getBean(name);
    }
}
