package com.rallavan.util.threads;

/**
 * Order in which a {@link PriorityThreadPoolExecutor} takes queued tasks of one priority.
 */
public enum QueueOrder {
    /** The task queued last is taken first. */
    lifo
}
