package net.obnevex.jvmon.api.extension.source.jvm;

/**
 * One frame of a recorded thread stack.
 */
public class MThreadStackItem {
    private final int index;
    private final String fileName;
    private final String className;
    private final String methodName;
    private final Integer lineNumber;

    public MThreadStackItem(int index, String fileName, String className, String methodName, Integer lineNumber) {
        this.index = index;
        this.fileName = fileName;
        this.className = className;
        this.methodName = methodName;
        this.lineNumber = lineNumber;
    }

    /**
     * Same form as a Java stack trace line, e.g. "a.B.run(B.java:12)".
     */
    @Override
    public String toString() {
        String where;
        if (fileName == null) {
            where = "Unknown Source";
        } else if (lineNumber != null && lineNumber >= 0) {
            where = fileName + ":" + lineNumber;
        } else {
            where = fileName;
        }
        return className + "." + methodName + "(" + where + ")";
    }
}
