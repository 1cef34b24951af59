/*
 * Starts the application through the NApplication builder, whose @NAppRun method passes the
 * command line to JvmOnCommander; getVersion reads the class's artifact version, else "DEV".
 */
package net.obnevex.jvmon;

import net.obnevex.jvmon.service.JvmOnCommander;
import net.obnevex.nuts.app.NApp;
import net.obnevex.nuts.app.NAppRun;
import net.obnevex.nuts.app.NApplication;
import net.obnevex.nuts.artifact.NId;

@NApp
public class JvmOnMain8 {

    public static String getVersion() {
        return NId.getForClass(JvmOnMain8.class).map(x -> x.version().value()).orElse("DEV");
    }

    public static void main(String[] args) {
        NApplication.builder(args).run();
    }

    @NAppRun
    public void run() {
        new JvmOnCommander().processArgs(NApplication.of().cmdLine());
    }

}
