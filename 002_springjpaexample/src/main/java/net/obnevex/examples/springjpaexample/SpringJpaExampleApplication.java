package net.obnevex.examples.springjpaexample;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Also scans the JvmOn Spring aspect and its configurator, so @JvmOnPerf methods are timed.
 */
@SpringBootApplication(scanBasePackages = {"net.obnevex.examples.springjpaexample", "net.obnevex.jvmon.exporter.spring"})
public class SpringJpaExampleApplication {
    public static void main(String[] args) {
        SpringApplication.run(SpringJpaExampleApplication.class, args);
    }
}
