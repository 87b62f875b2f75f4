package com.rallavan.util.threads;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Thread pool whose queue hands out the waiting tasks by their order (a task that is Comparable,
 * such as a SupportAsyncTask's, compares by its Priority), then by the queue order among equals.
 * A task only waits in the queue while all corePoolSize threads are busy.
 */
public class PriorityThreadPoolExecutor extends ThreadPoolExecutor {

    private final QueueOrder queueOrder;
    private final AtomicLong sequence = new AtomicLong();

    public PriorityThreadPoolExecutor(final int corePoolSize, final long keepAliveSeconds,
                                      final int queueInitialCapacity, final QueueOrder queueOrder) {
        super(corePoolSize, corePoolSize, keepAliveSeconds, TimeUnit.SECONDS,
                new PriorityBlockingQueue<Runnable>(queueInitialCapacity));
        this.queueOrder = queueOrder;
        // Idle threads end after keepAliveSeconds and are started again for new work.
        allowCoreThreadTimeOut(true);
    }

    @Override
    public void execute(final Runnable command) {
        super.execute(new QueuedTask(command, sequence.getAndIncrement()));
    }

    private final class QueuedTask implements Runnable, Comparable<QueuedTask> {
        private final Runnable command;
        private final long number;

        QueuedTask(final Runnable command, final long number) {
            this.command = command;
            this.number = number;
        }

        @Override
        public void run() {
            command.run();
        }

        @Override
        @SuppressWarnings("unchecked")
        public int compareTo(final QueuedTask other) {
            final int byTask = command instanceof Comparable
                    ? ((Comparable<Object>) command).compareTo(other.command) : 0;
            if (byTask != 0) {
                return byTask;
            }
            return queueOrder == QueueOrder.lifo
                    ? Long.compare(other.number, number) : Long.compare(number, other.number);
        }
    }
}
