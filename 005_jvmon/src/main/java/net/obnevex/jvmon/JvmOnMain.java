/*
 * Entry point that hands the arguments to the application builder, which calls run(). run() shows
 * a header, an error and the help when the Java version is 1.9 or later. Otherwise it passes the
 * command line to the commander.
 */
package net.obnevex.jvmon;

import net.obnevex.jvmon.service.JvmOnCommander;
import net.obnevex.jvmon.service.JvmOnHelpHelper;
import net.obnevex.nuts.app.NApp;
import net.obnevex.nuts.app.NAppRun;
import net.obnevex.nuts.app.NApplication;
import net.obnevex.nuts.artifact.NId;
import net.obnevex.nuts.artifact.NVersion;
import net.obnevex.nuts.io.NOut;
import net.obnevex.nuts.platform.NEnv;

@NApp
public class JvmOnMain {

    public static String getVersion() {
        // Returns "DEV" when no artifact id resolves for this class.
        String v = NId.getForClass(JvmOnMain.class).map(x -> x.version().value()).orElse("DEV");
        return v;
    }

    public static void main(String[] args) {
        net.obnevex.nuts.app.NApplication.builder(args)
                .run();
    }

    @NAppRun
    public void run() {
        final NVersion v = NEnv.of().java().version();
        // A version such as 11 compares at or above 1.9 and takes the error branch.
        if (v.compareTo(NVersion.of("1.9")) >= 0) {
            JvmOnHelpHelper.showAppHeader(NApplication.of().cmdLine());
            NOut.println("ERROR: JVMOn8 requires Java 8");
            JvmOnHelpHelper.showHelp();
        } else {
            new JvmOnCommander().processArgs(NApplication.of().cmdLine());
        }
    }
}
