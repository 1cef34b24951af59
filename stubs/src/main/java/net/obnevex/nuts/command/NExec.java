// Stand-in for the outside nuts library (not the real library): runs an OS command (ProcessBuilder) and captures its output.
package net.obnevex.nuts.command;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class NExec {
    private final List<String> command = new ArrayList<>();
    private boolean failFast;
    private boolean done;
    private int result;
    private String out;
    private String err;

    private NExec() {
    }

    public static NExec of() {
        return new NExec();
    }

    /** Runs the command as a plain OS process (the only kind this stand-in runs). */
    public NExec system() {
        return this;
    }

    public NExec addCommand(String... words) {
        command.addAll(Arrays.asList(words));
        return this;
    }

    /** A failing process (cannot start or exits non-zero) throws. */
    public NExec failFast() {
        this.failFast = true;
        return this;
    }

    public NExec run() {
        if (done) {
            return this;
        }
        done = true;
        try {
            Process p = new ProcessBuilder(command).start();
            p.getOutputStream().close();
            ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
            Thread errReader = new Thread(() -> copy(p.getErrorStream(), errBytes));
            errReader.start();
            ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
            copy(p.getInputStream(), outBytes);
            result = p.waitFor();
            errReader.join();
            out = outBytes.toString(StandardCharsets.UTF_8);
            err = errBytes.toString(StandardCharsets.UTF_8);
        } catch (IOException ex) {
            result = -1;
            out = "";
            err = String.valueOf(ex.getMessage());
            if (failFast) {
                throw new UncheckedIOException("cannot run " + command, ex);
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted while running " + command, ex);
        }
        if (failFast && result != 0) {
            throw new IllegalStateException("command " + command + " failed with exit code " + result + ": " + err.trim());
        }
        return this;
    }

    /** Runs the command if not yet run, and gives its standard output. */
    public String getGrabbedOutString() {
        run();
        return out;
    }

    private static void copy(InputStream in, ByteArrayOutputStream to) {
        try (InputStream i = in) {
            i.transferTo(to);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    @Override
    public String toString() {
        return String.join(" ", command);
    }
}
