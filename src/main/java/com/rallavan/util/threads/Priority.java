package com.rallavan.util.threads;

/**
 * Priority of a task queued on a {@link PriorityThreadPoolExecutor}: a normal task is taken
 * before a low one, whenever each was queued.
 */
public enum Priority {
    low,
    normal
}
