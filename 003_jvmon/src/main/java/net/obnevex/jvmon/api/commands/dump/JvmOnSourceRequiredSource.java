package net.obnevex.jvmon.api.commands.dump;

import java.util.Arrays;
import java.util.Objects;

/**
 * A data source (by name, with arguments) that a condition needs, e.g. the file source with the
 * files to read.
 */
public class JvmOnSourceRequiredSource {

    private final String name;
    private final String[] args;

    public JvmOnSourceRequiredSource(String name, String... args) {
        this.name = name;
        this.args = args == null ? new String[0] : Arrays.copyOf(args, args.length);
    }

    public String getName() {
        return name;
    }

    public String[] getArgs() {
        return Arrays.copyOf(args, args.length);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        JvmOnSourceRequiredSource that = (JvmOnSourceRequiredSource) o;
        return Objects.equals(name, that.name) && Arrays.equals(args, that.args);
    }

    @Override
    public int hashCode() {
        return 31 * Objects.hashCode(name) + Arrays.hashCode(args);
    }

    @Override
    public String toString() {
        return name + Arrays.toString(args);
    }
}
