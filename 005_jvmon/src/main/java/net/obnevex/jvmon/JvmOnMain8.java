package net.obnevex.jvmon;

import net.obnevex.jvmon.service.JvmOnCommander;
import net.obnevex.nuts.app.NApp;
import net.obnevex.nuts.app.NAppDefinition;
import net.obnevex.nuts.app.NAppRunner;
import net.obnevex.nuts.artifact.NId;

@NAppDefinition
public class JvmOnMain8 {

    /**
     * Version comes from the artifact id of this class, or "DEV" when none resolves.
     */
    public static String getVersion() {
        return NId.getForClass(JvmOnMain8.class).map(x -> x.getVersion().getValue()).orElse("DEV");
    }

    public static void main(String[] args) {
        NApp.builder(args).run();
    }

    /**
     * Entry point called by NApp; it hands the command line to JvmOnCommander.
     */
    @NAppRunner
    public void run() {
        new JvmOnCommander().processArgs(NApp.of().getCmdLine());
    }

}
