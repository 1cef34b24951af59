package net.obnevex.jvmon.api.extension.source.jvm;

/**
 * One thread of a recorded dumpAllThreads sample.
 */
public class MThread {
    private final Integer threadId;
    private final String threadName;
    private final Integer waitedCount;
    private final Integer blockedCount;
    private final String lockName;
    private final MThreadStackItem[] stack;

    public MThread(Integer threadId, String threadName, Integer waitedCount, Integer blockedCount, String lockName, MThreadStackItem[] stack) {
        this.threadId = threadId;
        this.threadName = threadName;
        this.waitedCount = waitedCount;
        this.blockedCount = blockedCount;
        this.lockName = lockName;
        this.stack = stack == null ? new MThreadStackItem[0] : stack;
    }

    /**
     * Thread-dump form: a header line, then one "\tat frame" line per stack item.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append('"').append(threadName).append('"').append(" Id=").append(threadId);
        if (lockName != null) {
            sb.append(" on ").append(lockName);
        }
        sb.append(" waited=").append(waitedCount).append(" blocked=").append(blockedCount);
        for (MThreadStackItem item : stack) {
            sb.append("\n\tat ").append(item);
        }
        return sb.toString();
    }
}
