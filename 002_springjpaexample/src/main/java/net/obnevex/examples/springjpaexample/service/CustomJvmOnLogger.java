/*
 * Spring-managed JvmOnLogger that prints each debug message to standard output.
 */
package net.obnevex.examples.springjpaexample.service;

import net.obnevex.jvmon.exporter.JvmOnLogger;

import org.springframework.stereotype.Component;

@Component
public class CustomJvmOnLogger implements JvmOnLogger {
    @Override
    public void debug(String str) {
        System.out.println(str);
    }
}
