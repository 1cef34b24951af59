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

    public Integer getThreadId() {
        return threadId;
    }

    public String getThreadName() {
        return threadName;
    }

    public Integer getWaitedCount() {
        return waitedCount;
    }

    public Integer getBlockedCount() {
        return blockedCount;
    }

    public String getLockName() {
        return lockName;
    }

    public MThreadStackItem[] getStack() {
        return stack;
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
