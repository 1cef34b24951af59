package net.obnevex.jvmon.util.reflection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reflective handle on a class known only by name and loaded from a given class loader (the
 * attach API of a Java 8 JDK lives in tools.jar, which is not on the class path). The class is
 * loaded on first use.
 */
public class ClsProxy {

    private final String className;
    private final ClassLoader loader;
    private Class<?> type;

    public ClsProxy(String className, ClassLoader loader) {
        this.className = className;
        this.loader = loader;
    }

    public synchronized Class<?> getType() {
        if (type == null) {
            try {
                type = Class.forName(className, true, loader);
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("class not found : " + className, e);
            }
        }
        return type;
    }

    public Object invokeStatic(String methodName, Class<?>[] argTypes, Object... args) throws Exception {
        return invoke(null, methodName, argTypes, args);
    }

    /**
     * Calls a public method of the class on target (null for a static method). An exception
     * thrown by the method itself is rethrown as is.
     */
    public Object invoke(Object target, String methodName, Class<?>[] argTypes, Object... args) throws Exception {
        Method m = getType().getMethod(methodName, argTypes == null ? new Class[0] : argTypes);
        try {
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable c = e.getCause();
            if (c instanceof Exception) {
                throw (Exception) c;
            }
            throw e;
        }
    }

    @Override
    public String toString() {
        return className;
    }
}
