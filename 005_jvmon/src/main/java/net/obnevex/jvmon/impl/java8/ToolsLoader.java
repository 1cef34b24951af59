/*
 * Builds one class loader that can see a JDK's tools.jar or Classes/classes.jar layered over the
 * current thread's context loader. When no such jar is found, it falls back to the context loader
 * alone. The constructor first runs a quiet search and repeats it with console tracing only if the
 * quiet pass finds nothing, so probed paths are printed only on failure. forName and getLoader
 * hand the chosen loader to callers.
 */
package net.obnevex.jvmon.impl.java8;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import net.obnevex.jvmon.util.JvmOnLog;
import net.obnevex.jvmon.util.reflection.ClsProxy;
import net.obnevex.nuts.text.NMsg;

public class ToolsLoader {
    /**
     * Created during class initialisation, so the jar search runs once. It runs on whichever
     * thread first touches this class, and that thread's context loader becomes the parent.
     */
    public static ToolsLoader INSTANCE=new ToolsLoader();
    private ClassLoader urlClassLoader;
    public ToolsLoader() {
        File tools_jar = findToolsJar(false);
        if(tools_jar==null){
            tools_jar = findToolsJar(true);
        }
        try {
            if (tools_jar != null) {
                JvmOnLog.log(NMsg.ofC("# Located tools.jar : %s",tools_jar));
                // The jar loader's parent is the context loader, so classes already visible there
                // still resolve through it.
                urlClassLoader = new URLClassLoader(new URL[]{tools_jar.toURI().toURL()}, Thread.currentThread().getContextClassLoader());
            } else {
                urlClassLoader = Thread.currentThread().getContextClassLoader();
            }
        } catch (MalformedURLException e) {
            // The checked exception is rethrown unchecked. Because INSTANCE is built in a static
            // initialiser, this also fails initialisation of the class.
            throw new RuntimeException(e);
        }
    }

    /**
     * The search order is the JAVA_HOME system property, then the java.home property, then the
     * JAVA_HOME environment variable. Each home is tried as given and then with /src/main
     * appended, and the first hit wins.
     */
    private File findToolsJar(boolean log) {
        File tools_jar = null;
        if (tools_jar == null) {
            String java_home = System.getProperty("JAVA_HOME");
            if (java_home != null) {
                tools_jar = findToolsJar0(java_home, log);
                if (tools_jar == null) {
                    tools_jar = findToolsJar0(java_home + "/src/main", log);
                }
            }
        }
        if (tools_jar == null) {
            tools_jar = findToolsJar0(System.getProperty("java.home"), log);
            if (tools_jar == null) {
                tools_jar = findToolsJar0(System.getProperty("java.home") + "/src/main", log);
            }
        }


        if (tools_jar == null) {
            String java_home = System.getenv("JAVA_HOME");
            if (java_home != null) {
                tools_jar = findToolsJar0(java_home, log);
                if (tools_jar == null) {
                    tools_jar = findToolsJar0(java_home + "/src/main", log);
                }
            }

        }
        return tools_jar;
    }

    /**
     * For one home, probes lib/tools.jar and then Classes/classes.jar. If neither exists and the
     * home directory is named jre, the same two paths are probed under its parent; for example,
     * java.home /opt/jdk/jre falls through to /opt/jdk/lib/tools.jar. Returns null for a null home
     * or when nothing exists, and prints each probe only when log is true.
     */
    private File findToolsJar0(String javaHome, boolean log) {
        if (javaHome == null) {
            return null;
        }
        File tools_jar = new File(javaHome, "lib/tools.jar");
        if (!tools_jar.exists()) {
            if(log) {
                System.out.println("# " + tools_jar.getPath() + " not found. JAVA_HOME=" + javaHome);
            }
            tools_jar = new File(javaHome, "Classes/classes.jar");
            if (!tools_jar.exists()) {
                if(log) {
                    System.out.println("# " + tools_jar.getPath() + " not found. JAVA_HOME=" + javaHome);
                }
                if(new File(javaHome).getName().equals("jre")){
                    javaHome = new File(javaHome).getParent();
                    if(javaHome!=null){
                        tools_jar = new File(javaHome, "lib/tools.jar");
                        if (tools_jar.exists()) {
                            if(log) {
                                System.out.println("# " + tools_jar.getPath() + " found. JAVA_HOME=" + javaHome);
                            }
                            return tools_jar;
                        }
                        if(log) {
                            System.out.println("# " + tools_jar.getPath() + " not found. JAVA_HOME=" + javaHome);
                        }
                        tools_jar = new File(javaHome, "Classes/classes.jar");
                        if (tools_jar.exists()) {
                            if(log) {
                                System.out.println("# " + tools_jar.getPath() + " found. JAVA_HOME=" + javaHome);
                            }
                            return tools_jar;
                        }
                        if(log) {
                            System.out.println("# " + tools_jar.getPath() + " not found. JAVA_HOME=" + javaHome);
                        }
                    }
                }
                return null;
            }
            if(log) {
                System.out.println("# " + tools_jar.getPath() + " found. JAVA_HOME=" + javaHome);
            }
            return tools_jar;
        }
        if(log) {
            System.out.println("# " + tools_jar.getPath() + " found. JAVA_HOME=" + javaHome);
        }
        return tools_jar;
    }

    /**
     * Pairs the class name with the loader chosen at construction.
     */
    public ClsProxy forName(String name) {
        return new ClsProxy(name, getLoader());
    }

    public ClassLoader getLoader() {
        return urlClassLoader;
    }

}
